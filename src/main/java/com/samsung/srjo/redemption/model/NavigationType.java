/*
 * Holds an integer constant for the sliding navigation type.
 */
package com.samsung.srjo.redemption.model;

public class NavigationType {
    public static final int NAVIGATION_TYPE_SLIDING = 1;
}
