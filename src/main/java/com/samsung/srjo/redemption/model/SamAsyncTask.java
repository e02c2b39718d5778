package com.samsung.srjo.redemption.model;

import android.os.AsyncTask;

/**
 * AsyncTask of the screens that load server data; it keeps the error of a failed load for the
 * error screen.
 */
public abstract class SamAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected ResponseError responseError;
}
