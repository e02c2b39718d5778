package com.samsung.srjo.redemption.utilities;

import android.os.Handler;
import android.os.Looper;

/**
 * Thread will be used to make logic async
 */
public abstract class CustomThread extends Thread {

    /**
     * used as handle to run using UI thread
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * refers to cancelled thread or not
     */
    private volatile boolean cancelled;
    /**
     * refers to running thread or not
     */
    private volatile boolean running;

    public CustomThread() {

    }

    /**
     * Override this method to add the pre process.
     */
    protected void onPreExecute() {

    }

    /**
     * This method should be override and called the background computation.
     */
    protected abstract void doInBackground();


    /**
     * Override this method to post handling logic
     */
    protected void onPostExecute() {

    }

    /**
     * Posts the given progress values to onProgressUpdate on the UI thread.
     */
    @SafeVarargs
    protected final <Progress> void publishProgress(final Progress... values) {

        // The cancel check runs when the runnable executes on the main thread, so values posted
        // before cancel() are still dropped if cancel() lands first.
        runRunnable(new Runnable() {
            public void run() {
                if (!isCancelled()) {
                    onProgressUpdate(values);
                }
            }
        });
    }

    /**
     * Override this method to add some code that will be called to update the progress.
     *
     * @param values array of progress values
     */
    protected <Progress> void onProgressUpdate(Progress... values) {
    }

    /**
     * run - Main method used to delegate the execution to doInBackground and onPostExecute.
     */
    public void run() {
        // Thread.run() does nothing here because no Runnable target is given to the constructor.
        super.run();
        doInBackground();
        // running is cleared before onPostExecute is posted. If doInBackground throws, running
        // stays true and onPostExecute is never posted.
        setRunning(false);

        runRunnable(new Runnable() {
            public void run() {
                // Cancelling only suppresses the UI callbacks. doInBackground keeps running unless
                // it polls isCancelled() itself.
                if (!isCancelled()) {
                    onPostExecute();
                }
            }
        });
    }

    /**
     * Checks that the handler is bound to the main looper.
     */
    private boolean isValidHandler() {
        // The field is built on the main looper and never reassigned, so this returns true.
        return uiHandler.getLooper() == Looper.getMainLooper();
    }

    /**
     * Method used to run runnable using the UI thread handler.
     */
    private boolean runRunnable(Runnable runnable) {
        boolean isValid = isValidHandler();
        if (isValid)
            uiHandler.post(runnable);
        return isValid;
    }

    /**
     * Method used to cancel the thread after calling the start method.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Return true if the thread cancelled.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Return true if the thread running.
     */
    public boolean isRunning() {
        // A cancelled thread reports not running even while doInBackground is still executing.
        return running && !isCancelled();
    }


    /**
     * Change the running state.
     */
    private void setRunning(boolean run) {
        running = run;
    }

    /**
     * This method should be called to start the thread.
     */
    public void start() {
        // onPreExecute runs on the caller's thread and finishes before doInBackground starts. A
        // second start() runs onPreExecute again before Thread.start() throws.
        setRunning(true);
        onPreExecute();
        super.start();
    }

    /**
     * Method used to cancel the thread after calling the start method.
     */
    public static final void cancelTask(CustomThread customThread) {
        if (customThread != null) {
            customThread.cancel();
        }
    }

    /**
     * Method used to check if thread is still running or not.
     */
    public static final boolean isRunning(CustomThread customThread) {
        if (customThread != null) {
            return customThread.isRunning();
        }
        return false;
    }


}
