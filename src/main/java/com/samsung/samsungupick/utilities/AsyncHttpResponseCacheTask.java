/*
 * Runs one HTTP request off the UI thread and hands a Response holding the status code and body
 * text to the subclass's onPostExecute. The Request enum's name is used as the HTTP method, and
 * only PUT and POST send params as a JSON body. Any exception is logged and swallowed, so a
 * Response always comes back. If nothing was received it has status 0 and a null body; for an
 * error such as 404 it has that status with a null body, because getInputStream throws for error
 * statuses after getResponseCode has already returned.
 */
package com.samsung.samsungupick.utilities;

import android.os.AsyncTask;

import com.samsung.samsungupick.enums.Request;
import com.samsung.samsungupick.models.Response;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class AsyncHttpResponseCacheTask extends AsyncTask<Void, Void, Response> {
    private String url;
    private String params;
    private Request request;

    public AsyncHttpResponseCacheTask(String url, String params, Request request) {
        this.url = url;
        this.params = params;
        this.request = request;
    }

    @Override
    protected Response doInBackground(Void... params) {
        // A null body becomes empty, so PUT and POST send a zero-length body rather than failing
        // in write.
        if (this.params == null) this.params = "";
        int statusCode = 0;
        String result = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(this.url);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(request.name());
            urlConnection.addRequestProperty("Content-type", "application/json; charset=UTF-8");
            // Lets the installed HTTP response cache serve or store this request.
            urlConnection.setUseCaches(true);

            switch (request) {
                case PUT:
                    urlConnection.setDoOutput(true);
                    OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                    out.write(this.params);
                    out.close();
                    break;
                case POST:
                    urlConnection.setDoOutput(true);
                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(this.params);
                    writer.flush();
                    writer.close();
                    break;
            }

            urlConnection.connect();

            statusCode = urlConnection.getResponseCode();
            InputStream is = urlConnection.getInputStream();
            result = UPickApplication.convertStreamToString(is);

            LogUtil.printURLResponse(urlConnection, result);
        } catch (Exception e) {
            LogUtil.log(e);
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
            // Runs after every attempt, whether it succeeded or threw.
            UPickApplication.flushHttpResponseCache();
        }
        return new Response(statusCode, result);
    }

    protected abstract void onPostExecute(Response result);
}
