/*
 * Debug helpers that print an HttpURLConnection's request headers, the installed response cache's
 * counters, the response headers and status, and long response bodies in chunks. Every line goes
 * through the log overloads, whose bodies are empty, so these calls produce no output. Their
 * arguments, including the getResponseCode call, are still evaluated, and only the stack trace
 * printed when that call fails reaches standard error.
 */
package com.samsung.samsungupick.utilities;

import android.net.http.HttpResponseCache;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LogUtil {

    public static final String
            LOGUTIL_TAG = "LogUtil Samsung uPick";

    public static void log(String label, String message) {
    }

    public static void log(Exception e) {
    }

    public static void log(Throwable e) {
    }

    /**
     * HttpURLConnection refuses getRequestProperties with IllegalStateException once connected, so
     * call this before connect or any read of the response.
     */
    public static void printURLConnection(HttpURLConnection urlConnection) throws IOException {
        log(LOGUTIL_TAG, "---Printing URLConnection method---");
        log(LOGUTIL_TAG, "requestMethod: " + urlConnection.getRequestMethod());
        log(LOGUTIL_TAG, "URL: " + urlConnection.getURL());
        Map<String, List<String>> reqHeaders = urlConnection.getRequestProperties();
        Set<String> reqKeys = reqHeaders.keySet();
        Iterator<String> reqIterator = reqKeys.iterator();
        while (reqIterator.hasNext()) {
            String key = reqIterator.next();
            List<String> list = reqHeaders.get(key);
            for (int i = 0; i < list.size(); i++) {
                log(LOGUTIL_TAG, key + ": " + list.get(i));
            }
        }
    }

    public static void printURLResponse(HttpURLConnection urlConnection, String response) {
        log(LOGUTIL_TAG, "---CacheInfo---");
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            // For example, prints "networkCalls: 3/5 cacheHits: 2/5" when 3 of 5 requests went to
            // the network and 2 were served from the cache.
            log(LOGUTIL_TAG, "networkCalls: " + cache.getNetworkCount() + "/" + cache.getRequestCount() + " cacheHits: " + cache.getHitCount() + "/" + cache.getRequestCount());
        }

        log(LOGUTIL_TAG, "---Response---");
        Map<String, List<String>> headers = urlConnection.getHeaderFields();
        Set<String> keys = headers.keySet();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            List<String> list = headers.get(key);
            for (int i = 0; i < list.size(); i++) {
                log(LOGUTIL_TAG, key + ": " + list.get(i));
            }
        }

        try {
            log(LOGUTIL_TAG, "responseCode: " + urlConnection.getResponseCode());
        } catch (IOException e) {
            e.printStackTrace();
        }
        printResponse(response);
    }

    /**
     * Splits r into 4000-character pieces tagged with their start offset. A 9000-character string
     * logs offsets 0, 4000 and 8000, with the last piece holding 1000 characters, while exactly
     * 4000 characters is one untagged line. r must not be null, since its length is read first.
     */
    public static void printResponse(String r) {
        if (r.length() > 4000) {
            for (int i = 0; i < r.length(); i = i + 4000) {
                if ((i + 4000) < r.length()) {
                    log(LOGUTIL_TAG + " " + i, r.substring(i, i + 4000));
                } else {
                    log(LOGUTIL_TAG + " " + i, r.substring(i, r.length()));
                }
            }
        } else {
            log(LOGUTIL_TAG, r);
        }
    }

}
