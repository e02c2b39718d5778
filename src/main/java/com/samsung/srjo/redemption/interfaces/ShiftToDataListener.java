/*
 * Single callback reporting a boolean result named shown.
 */
package com.samsung.srjo.redemption.interfaces;

public interface ShiftToDataListener {
    void ShiftToDataResult(boolean shown);
}
