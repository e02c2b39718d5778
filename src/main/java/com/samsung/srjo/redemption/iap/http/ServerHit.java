/*
 * Base for the app's server calls, run as an AsyncTask. Subclasses build and post a request in
 * doInBackground. This class shows an optional blocking progress dialog before the work, then
 * dismisses it and routes the result to an OnServerResponse receiver by request id. A result
 * counts as success only when its text parses as JSON.
 */
package com.samsung.srjo.redemption.iap.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.iap.interfaces.OnServerResponse;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import org.json.JSONObject;

/**
 * implements helping functionality for executing calls to the subscriptions server.
 */
public abstract class ServerHit<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected OnServerResponse receiver;
    protected Context context;
    protected int requestId;

    protected ProgressDialog progressDialog;

    protected boolean showOfflineToast;

    public String uniqueItemId;

    /**
     * Builds a non-cancelable dialog that onPreExecute shows. progressTitle is passed as a
     * resource id, while progressDesc is resolved to a string first.
     */
    public ServerHit(Context context, int requestId, OnServerResponse receiver, int progressTitle,
                     int progressDesc) {
        this.context = context;
        this.requestId = requestId;
        this.receiver = receiver;

        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(progressTitle);
        progressDialog.setMessage(context.getString(progressDesc));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * No dialog is created, so progressDialog stays null and no progress UI appears.
     */
    public ServerHit(Context context, int requestId, OnServerResponse receiver) {
        this.context = context;
        this.requestId = requestId;
        this.receiver = receiver;
    }

    public void setShowOfflineToast(boolean showOfflineToast) {
        this.showOfflineToast = showOfflineToast;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressDialog != null)
            progressDialog.show();
    }

    @Override
    protected void onPostExecute(Result ret) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Without a receiver the result is dropped once the dialog is closed.
        if (receiver == null) {
            return;
        }
        if (isCancelled()) {
            receiver.onCancel(requestId);
        } else {
            try {
                // only used to check that the response is valid JSON
                JSONObject object = new JSONObject(ret.toString());
                // Cancellation is checked again so a task cancelled meanwhile reports nothing.
                if (!isCancelled()) {
                    receiver.onSuccess(requestId, ret);
                }
            } catch (Exception e) {
                // A null result also ends up here, because calling toString on it throws. Failure
                // is always reported with code -1.
                if (showOfflineToast && context != null) {
                    UIUtils.showToast(context, R.string.msg_failed_to_connect_to_server);
                }
                if (!isCancelled()) {
                    receiver.onFailure(requestId, -1);
                }
            }
        }
    }
}
