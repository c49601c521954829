/*
 * Sends form-encoded POSTs and plain GETs through one OkHttp client and returns at once; the
 * response or failure arrives later in the given Callback.
 */
package com.ralneno.siyouquan;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Asynchronous calls to the app's server on one shared client; the callback runs on OkHttp's
 * thread.
 */
public class OkHttp3Util {
    private static final OkHttpClient client = new OkHttpClient();

    public static void doPost(String url, Map<String, String> params, Callback callback) {
        FormBody.Builder body = new FormBody.Builder();
        // Every map entry becomes one form field, added in the map's iteration order.
        for (Map.Entry<String, String> param : params.entrySet()) {
            body.add(param.getKey(), param.getValue());
        }
        client.newCall(new Request.Builder().url(url).post(body.build()).build()).enqueue(callback);
    }

    public static void doGet(String url, Callback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }
}
