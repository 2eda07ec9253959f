/*
 * Base for background tasks that records any Throwable thrown by saveDoInBackground instead of
 * letting it escape the worker thread.
 */
package com.beldario.appid413.map_module;

import android.os.AsyncTask;

public abstract class GHAsyncTask<A, B, C>
        extends AsyncTask<A, B, C> {
    private Throwable error;

    @Override
    protected C doInBackground(A... args) {
        try {
            return saveDoInBackground(args);
        } catch (Throwable e) {
            // The task then returns null, so hasError is how a failure is told apart from a null
            // result; getErrorMessage can still return null when the Throwable has no message.
            error = e;
        }
        return null;
    }

    protected abstract C saveDoInBackground(A... params)
            throws Exception;

    public boolean hasError() {
        return error != null;
    }

    public String getErrorMessage() {
        if (hasError())
            return error.getMessage();

        return "No Error";
    }
}
