/*
 * Sends JSON requests to a portal through one shared OkHttp client and attaches a bearer token
 * kept in the private "ralsara" preferences. saveToken stores the token, get and post read it
 * again on every call, and clearToken wipes it. Requests run synchronously through execute(), so
 * callers must call get and post off the main thread and close the returned Response.
 */
package com.ralsara.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ApiClient {

    // The system property ralsara.api.base points the app at another portal, such as the stand-in.
    public static final String BASE = System.getProperty("ralsara.api.base", "https://portal.example/api");
    /**
     * One client is shared by every call so connections are pooled, and each connect or read waits
     * at most 20 seconds.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public static void saveToken(Context ctx, String token) {
        SharedPreferences p = ctx.getSharedPreferences("ralsara", Context.MODE_PRIVATE);
        p.edit().putString("token", token).apply();
    }

    public static String getToken(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("ralsara", Context.MODE_PRIVATE);
        return p.getString("token", null);
    }

    public static void clearToken(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("ralsara", Context.MODE_PRIVATE);
        // clear() removes every key in the "ralsara" file, not only the token.
        p.edit().clear().apply();
    }

    public static Response get(Context ctx, String path) throws Exception {
        Request.Builder rb = new Request.Builder().url(BASE + path).get();
        String t = getToken(ctx);
        // With no stored token the request goes out without an Authorization header instead of
        // failing.
        if (t != null) rb.addHeader("Authorization", "Bearer " + t);
        return client.newCall(rb.build()).execute();
    }

    public static Response post(Context ctx, String path, JSONObject body) throws Exception {
        // The charset in JSON makes OkHttp encode the serialized body as UTF-8.
        RequestBody requestBody = RequestBody.create(body.toString(), JSON);
        Request.Builder rb = new Request.Builder().url(BASE + path).post(requestBody);
        String t = getToken(ctx);
        if (t != null) rb.addHeader("Authorization", "Bearer " + t);
        return client.newCall(rb.build()).execute();
    }

    public static void openPlansPage(Context ctx) {
        String token = getToken(ctx);
        // The token goes into the URL fragment after #, and if none is stored, string
        // concatenation yields "token=null".
        String url = "https://portal.example/plans.html#token=" + token;
        // ACTION_VIEW hands the URL to whichever app handles it, usually a browser.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ctx.startActivity(i);
    }
}
