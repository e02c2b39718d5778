/*
 * Fixed integer error codes for invalid data and invalid transactions.
 */
package com.samsung.srjo.redemption.model;

public class ErrorCodes {
    public static final int ERR_INVALID_DATA = 706;
    public static final int ERR_INVALID_TRANSACTION = 707;
}
