/*
 * Watches page loads in a WebView and closes the app when the server cannot be reached.
 * onPageStarted notifies the bridge, sets the shared timeout flag, cancels any earlier pending
 * check and posts a new check that runs after delay milliseconds. onPageFinished notifies the
 * bridge and clears the flag, so a check that fires later does nothing. If the page does not
 * finish in time, the check stops loading and shows the quit dialog. onReceivedError stops failing
 * main-frame loads and quits only when the failing URL equals firstUrl; other errors get the
 * default handling.
 */
package com.zenberia.android.api.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ExtWebViewClient extends WebViewClient {

    final String TAG = "ExtWebViewClient";
    private Activity activity = null;
    private AndroidBridgeFunction androidBridgeFunction;
    /**
     * Shared by the callbacks and the delayed check: true means the last started page has not yet
     * finished.
     */
    boolean timeout = true;
    private String firstUrl = null;
    /**
     * Timeout in milliseconds passed to postDelayed; MainActivity passes 20000, which gives 20
     * seconds.
     */
    int delay = 0;
    /**
     * Bound to the looper of the thread that builds this client, so the timeout check runs on that
     * thread.
     */
    private final Handler myHandler = new Handler(Looper.myLooper());

    public ExtWebViewClient(Activity activity, String firstUrl, int delay) {
        this.activity = activity;
        this.firstUrl = firstUrl;
        this.delay = delay;
    }

    public ExtWebViewClient(Activity activity, String firstUrl, int delay, AndroidBridgeFunction androidBridgeFunction) {
        this.activity = activity;
        this.firstUrl = firstUrl;
        this.delay = delay;
        this.androidBridgeFunction = androidBridgeFunction;
    }

    @Override
    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
//        webview 접속
        Log.e(TAG, "onPageStarted");
        if (androidBridgeFunction != null) {
            androidBridgeFunction.callWebviewStart();
        }
//        webview 접속 실패 확인
        timeout = true;   // set timeout flag
        Runnable run = new Runnable() {
            @Override
            public void run() {
                if (timeout) {
                    view.stopLoading();
                    quitApp();
                }
            }
        };

        // Passing null drops every pending runnable of this handler, so a new page start, such as
        // a redirect, restarts the countdown instead of leaving an older check pending.
        myHandler.removeCallbacksAndMessages(null); // 이전 페이지의 타임아웃은 취소
        myHandler.postDelayed(run, delay);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.e(TAG, "onPageFinished");
        if (androidBridgeFunction != null) {
            androidBridgeFunction.callWebviewFinish();
        }
        timeout = false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.e(TAG, "onReceivedError");
        if (request.isForMainFrame()) { // 이미지, 스크립트 등 하위 리소스 오류로는 페이지를 멈추지 않음
            view.stopLoading();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Exact string match against the constructor's firstUrl; a failure on any other URL
            // only gets the default handling.
            if (!request.getUrl().toString().equals(firstUrl)) {
                super.onReceivedError(view, request, error);
            } else {
                quitApp();
            }
        } else {
            super.onReceivedError(view, request, error);
        }
    }

    /**
     * The dialog offers only Yes, which finishes every activity in this task's affinity and then
     * ends the process.
     */
    private void quitApp() {
        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("종료")
                .setMessage("서버 접속에 실패하였습니다.\n앱을 종료합니다.")
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // 프로세스 종료
                                ActivityCompat.finishAffinity(activity);
                                System.runFinalizersOnExit(true);
                                System.exit(0);
                            }
                        }
                ).show();
    }
}
