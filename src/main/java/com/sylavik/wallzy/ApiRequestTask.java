/*
 * Runs one HTTP request off the main thread and hands the result to a ResponseCallback on the main
 * thread. doInBackground builds a fresh OkHttp client, resets the retry count and sends a GET or
 * POST to the base URL from the wallzy.api system property plus path. onPostExecute then calls
 * onSuccess with the body or onError. Each task object runs only once, as with any AsyncTask.
 */
package com.sylavik.wallzy;

import android.os.AsyncTask;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class ApiRequestTask extends AsyncTask<Void, Void, String> {
    private String path;
    /**
     * Null until a request finishes; true after an error status or when retries run out.
     */
    private Boolean failed;
    /**
     * With 5, retryCount++ < maxRetries lets counts 0 through 4 retry, so one request is tried at
     * most six times.
     */
    private int maxRetries = 5;
    private int retryCount = 0;
    private boolean usePost = false;
    private OkHttpClient httpClient;
    private String postBody;
    private static final MediaType JSON_MEDIA_TYPE
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * Both methods are called on the main thread after the request ends.
     */
    interface ResponseCallback {
        void onSuccess(String response);
        void onError(Response response);
    }
    ResponseCallback callback;

    ApiRequestTask(String path, ResponseCallback callback) {
        this.path = path;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... voids) {
        return executeRequest();
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    protected String executeRequest() {
        httpClient = new OkHttpClient.Builder()
                .followSslRedirects(true)
                .followRedirects(true)
                .build();

        retryCount = 0;

        if (usePost) {
            return sendPost();
        } else {
            return sendGet();
        }
    }

    private String sendGet() {
        String response = null;
        try {
            Request request = new Request.Builder()
                    .url(System.getProperty("wallzy.api", "https://api.example/wallzy") + path)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();
            // Only exceptions trigger a retry. An HTTP error status fails at once, through
            // onError.
            Response httpResponse = httpClient.newCall(request).execute();
            failed = !httpResponse.isSuccessful();
            // The body is read in full before the response is closed; on an error status it is
            // left unread and null is returned.
            response = failed ? null : httpResponse.body().string();
            httpResponse.close();
        } catch (Exception e) {
            // Retries by recursion, each attempt a new call built from the same settings and
            // sharing retryCount.
            if (retryCount++ < maxRetries) {
                return sendGet();
            } else {
                e.printStackTrace();
                failed = true;
                return null;
            }
        }
        return response;
    }

    private String sendPost() {
        String response = null;
        try {
            // postBody is sent with the JSON media type in UTF-8.
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, postBody);
            Request request = new Request.Builder()
                    .url(System.getProperty("wallzy.api", "https://api.example/wallzy") + path)
                    .post(body)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();
            Response httpResponse = httpClient.newCall(request).execute();
            failed = !httpResponse.isSuccessful();
            response = failed ? null : httpResponse.body().string();
            httpResponse.close();
        } catch (Exception e) {
            if (retryCount++ < maxRetries) {
                return sendPost();
            } else {
                e.printStackTrace();
                failed = true;
                return null;
            }
        }
        return response;
    }

    protected void deliverResult(String result) {
        // failed is true when every attempt threw or the server answered an error status.
        // onError always receives null.
        if (failed!=null && failed) {
            // A null failed counts as success here.
            callback.onError(null);
        } else {
            callback.onSuccess(result);
        }
        super.onPostExecute(result);
    }
}
