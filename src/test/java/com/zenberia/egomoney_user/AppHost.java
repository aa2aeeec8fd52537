package com.zenberia.egomoney_user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenberia.android.api.webview.AndroidBridge;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/* Starts the app as a device would: SplashActivity, its 2 s, then the MainActivity that it asked for. */
public final class AppHost {
    public static final String[] PERMISSIONS = {
            "android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /* One external storage for the whole run, as a device has (FileProvider keeps its root for the process). */
    private static Path storage;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
    }

    /** The intent that SplashActivity starts once its 2 s have passed. */
    public static Intent splash() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        idle(SplashActivity.SPLASH_TIME);
        return shadowOf(splash).getNextStartedActivity();
    }

    public static ActivityController<MainActivity> startMain(Intent intent) {
        try {
            if (storage == null) {
                storage = Files.createTempDirectory("external-storage");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(0);
        return main;
    }

    /** The app from its start, then the page load as the WebView engine reports it. */
    public static MainActivity start() {
        grantPermissions();
        MainActivity main = startMain(splash()).get();
        pageLoaded(main);
        return main;
    }

    /** The engine's report of a page load to the web view's client. */
    public static void pageLoaded(MainActivity main) {
        WebViewClient client = shadowOf(main.webView).getWebViewClient();
        client.onPageStarted(main.webView, main.webView.getUrl(), null);
        client.onPageFinished(main.webView, main.webView.getUrl());
        idle(0);
    }

    public static AndroidBridge bridge(MainActivity main) {
        return (AndroidBridge) shadowOf(main.webView).getJavascriptInterface("TWOAPP");
    }

    /** The page's TWOAPP.NativeCall; answers the URL that the web view loaded last. */
    public static String call(MainActivity main, String func, String param, String callback) {
        bridge(main).NativeCall(func, param, callback);
        idle(0);
        return loaded(main.webView);
    }

    public static String loaded(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private AppHost() {
    }
}
