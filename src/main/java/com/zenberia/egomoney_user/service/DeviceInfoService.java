/*
 * Builds a JSON registration body from the given push fields and from values kept in the default
 * preferences, then posts it on a new thread to the management base URL plus the push-token path.
 * The base URL is read from the preferences and falls back to the SettingValue default. The caller
 * returns at once. The outcome, either the status code and body or the exception, goes only to the
 * log.
 */
package com.zenberia.egomoney_user.service;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.zenberia.android.api.util.SPUtilManager;
import com.zenberia.egomoney_user.SettingValue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/* MGT 서버로 단말 정보(푸시 토큰)를 전송한다. */
public class DeviceInfoService {
    static final String TAG = DeviceInfoService.class.getName();
    private final SPUtilManager spUtilManager;
    private final SettingValue sv = new SettingValue();

    public DeviceInfoService(Context context) {
        this.spUtilManager = new SPUtilManager(context);
    }

    public void sendPushToServer(String type, String idx, String pushKey, String deviceKey) {
        final JsonObject body = new JsonObject();
        body.addProperty("appKey", sv.appKey);
        body.addProperty("type", type);
        body.addProperty("idx", idx);
        body.addProperty("pushKey", pushKey);
        body.addProperty("deviceKey", deviceKey);
        // These fields are empty strings when the preferences do not hold the keys.
        body.addProperty("mobileType", spUtilManager.getValue(sv.PREF_KEY_MOBILE_TYPE, ""));
        body.addProperty("appVersion", spUtilManager.getValue(sv.PREF_KEY_APP_VERSION, ""));
        // Read on the calling thread at call time, so a base URL saved before this call is the one
        // used.
        final String url = spUtilManager.getValue(sv.PREF_KEY_MGT_URL, sv.mgtUrl) + sv.pushTokenUrl;

        // Network I/O is not allowed on the Android main thread, so the request runs on its own
        // thread and nothing comes back to the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e(TAG, "sendPushToServer : " + url + " " + post(url, body.toString()));
                } catch (Exception e) {
                    Log.e(TAG, "sendPushToServer failed : " + url, e);
                }
            }
        }).start();
    }

    /**
     * Sends json as a UTF-8 POST and returns the status code and body joined by a space, e.g. "200
     * ok"; a connection failure or a 10 s timeout throws to the caller.
     */
    private String post(String url, String json) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();

            int code = conn.getResponseCode();
            // For status 400 and above the body comes from the error stream, which may be null;
            // the loop below then reads nothing and only the code is returned.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Stops at end of stream, where read returns -1.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            return code + " " + answer.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
