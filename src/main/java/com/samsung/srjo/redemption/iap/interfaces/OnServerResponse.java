package com.samsung.srjo.redemption.iap.interfaces;

import android.os.Parcelable;

/**
 * Server response callback for requests extended from ServerHit.
 */
public interface OnServerResponse extends Parcelable {

    /**
     * Each callback carries the request id, so one handler can serve several requests.
     */
    void onSuccess(int requestId, Object json);

    void onFailure(int requestId, int errorCode);

    void onCancel(int requestId);

}
