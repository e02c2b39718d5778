/*
 * Callback reporting which dialog button was pressed, with an arbitrary payload object.
 */
package com.samsung.srjo.redemption.interfaces;

public interface DialogCallBack {
    void dialogButtonPositiveClicked(Object data);

    void dialogButtonNegativeClicked(Object data);
}
