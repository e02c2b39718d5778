/*
 * Outcome categories: success, or a network, timeout or general failure.
 */
package com.samsung.srjo.redemption.model;

public enum ErrorType {
    SUCCESS, NETWORK, TIMEOUT, GENERAL
}
