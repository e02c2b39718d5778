/*
 * Callback for integer error codes; -1, ERR_ALREADY_DOWNLOADED, is the only code declared.
 */
package com.samsung.srjo.redemption.iap.interfaces;

public interface OnErrorListener {

    int ERR_ALREADY_DOWNLOADED = -1;

    void onError(int errorCode);

}
