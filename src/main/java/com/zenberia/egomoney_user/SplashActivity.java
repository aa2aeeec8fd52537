/*
 * Shows the splash layout, then starts MainActivity in a fresh task after SPLASH_TIME milliseconds
 * and passes sharedURL under MainActivity.SHARE_URL. Leaving the splash first cancels that pending
 * start.
 */
package com.zenberia.egomoney_user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zenberia.android.api.util.SPUtilManager;

public class SplashActivity extends Activity {
    static final String TAG = SplashActivity.class.getName();
    /**
     * Milliseconds, so the splash lasts 2 seconds.
     */
    static final int SPLASH_TIME = 2000;
    String sharedURL = "";

    SPUtilManager spUtilManager = new SPUtilManager(this);
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        spUtilManager.getAll();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() { // 일정시간 이후에 MainActivity 시작
                Intent i = new Intent(SplashActivity.this.getApplication(), MainActivity.class);
                // NEW_TASK together with CLEAR_TASK clears the existing task, including this
                // splash, so Back in MainActivity never returns here.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra(MainActivity.SHARE_URL, sharedURL);
                startActivity(i);
            }
        }, SPLASH_TIME);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null); // 스플래시를 떠나면 MainActivity를 시작하지 않음
        super.onDestroy();
    }
}
