/*
 * Callback that receives a text view's line count when that count changes.
 */
package com.samsung.srjo.redemption.interfaces;

public interface TextViewLineChangeCallBack {
    void onLineChanged(int lineCount);
}
