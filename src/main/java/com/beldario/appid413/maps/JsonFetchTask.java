/*
 * Downloads a URL on a background thread, parses the response body as JSON, and hands the result
 * to subclass callbacks on the main thread. Callers pass the URL as the first argument to execute;
 * any failure ends in onFailure instead of an exception.
 */
package com.beldario.appid413.maps;

import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class JsonFetchTask extends AsyncTask {
    @Override
    protected void onPreExecute() {
    }

    @Override
    public Object doInBackground(Object[] args) {
        return fetch((String) args[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        dispatchResult((JsonElement) result);
    }

    /**
     * Returns null for an unsuccessful HTTP status or for any exception, including a parse
     * failure; only params[0] is used, and each call builds its own OkHttpClient.
     */
    public JsonElement fetch(String... params) {
        OkHttpClient httpClient = new OkHttpClient();

        try {
            Request request = new Request.Builder().url(params[0]).build();

            Response response = httpClient.newCall(request).execute();

            if (response.isSuccessful()) {
                String json = response.body().string();

                return new JsonParser().parse(json);
            } else {
                response.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null result, from any fetch failure, goes to onFailure; otherwise onSuccess receives the
     * parsed element.
     */
    protected void dispatchResult(JsonElement result) {
        super.onPostExecute(result);

        if (result != null) {
            onSuccess(result);
        } else {
            onFailure();
        }
    }

    public abstract void onSuccess(JsonElement data);

    public abstract void onFailure();
}
