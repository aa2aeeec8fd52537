/*
 * Checks the app's lifecycle under Robolectric. The tests cover splash timing and its intent, the
 * start page chosen by the saved AutoLogin flag, web view settings, permissions, push
 * registration, deep-link moves, the badge broadcast, back handling, file chooser results and the
 * page-load timeout. A custom WebView shadow records the remote debugging switch and counts
 * stopLoading calls. Most tests start through AppHost, which grants permissions and reports a page
 * load.
 */
package com.zenberia.egomoney_user;

import static com.zenberia.egomoney_user.AppHost.app;
import static com.zenberia.egomoney_user.AppHost.call;
import static com.zenberia.egomoney_user.AppHost.idle;
import static com.zenberia.egomoney_user.AppHost.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonObject;
import com.zenberia.egomoney_user.service.WebChromeClientM;
import com.zenberia.mgt.PushTokenServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.WebViewRecorder.class)
public class AppTest {

    /* The web view as Robolectric has it, keeping the remote debugging switch and the stopped loads. */
    @Implements(WebView.class)
    public static class WebViewRecorder extends ShadowWebView {
        /**
         * Static because the switch is set through a static method; the test that reads it resets
         * it to null first.
         */
        static Boolean debugging;
        /**
         * Counts calls without stopping anything, so a test can prove that no load was stopped.
         */
        int stops;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }

        @Implementation
        protected void stopLoading() {
            stops++;
        }
    }

    @Test
    public void splashStartsMainActivityAfterTwoSeconds() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The splash shows a single content view.
        assertEquals(1, ((ViewGroup) splash.findViewById(android.R.id.content)).getChildCount());
        idle(1000);
        // Nothing has started at 1 s; the intent appears only once the second full second has
        // passed.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        idle(1000);

        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Exactly these two flags, so MainActivity starts a fresh task and the splash is not kept
        // beneath it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertTrue(intent.hasExtra(MainActivity.SHARE_URL));
    }

    @Test
    public void startPageIsTheLoginUntilThePageSavesAutoLogin() {
        WebViewRecorder.debugging = null;
        MainActivity main = AppHost.start();
        assertEquals("https://web.example/#/member_login", main.webView.getOriginalUrl());
        // Remote debugging must be switched off explicitly, not just left unset.
        assertEquals(Boolean.FALSE, WebViewRecorder.debugging);
        assertTrue(main.webView.getSettings().getJavaScriptEnabled());
        assertTrue(main.webView.getSettings().getUserAgentString().endsWith(" TwoApp"));
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertSame(main.androidBridgeFunction, AppHost.bridge(main));

        // Saving AutoLogin Y through the bridge makes the next start open the main page instead of
        // the login.
        call(main, "setString", "{\"key\":\"AutoLogin\",\"value\":\"Y\"}", "saved");
        MainActivity again = AppHost.startMain(AppHost.splash()).get();
        assertEquals("https://web.example/#/main", again.webView.getOriginalUrl());
    }

    @Test
    public void permissionsHeldGoOnAndNotHeldKillTheProcess() {
        MainActivity held = AppHost.start();
        // With permissions held, start saves a push key.
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(held).getString("PUSH_KEY", null));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // Cleared preferences and denied permissions give a start with neither.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
        shadowOf(app()).denyPermissions(AppHost.PERMISSIONS);
        MainActivity denied = AppHost.startMain(new Intent(app(), MainActivity.class)).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.permissions_msg), shadowOf(dialog).getMessage().toString());
        assertNull(PreferenceManager.getDefaultSharedPreferences(denied).getString("PUSH_KEY", null));
        // Nothing loads while the permission message is up; dismissing it kills the process.
        assertNull(loaded(denied.webView));

        dialog.dismiss();
        idle(0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void initPushSendsTheRegistrationOnlyOnceUserIdxIsSaved() throws Exception {
        PushTokenServer mgt = new PushTokenServer();
        try {
            // A fixed ANDROID_ID, which is expected back as deviceKey.
            Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("MGT_URL", mgt.url()).commit();
            MainActivity main = AppHost.start();

            // The registration goes out at the next start after userIdx is saved, and only for
            // that user.
            call(main, "setString", "{\"key\":\"userIdx\",\"value\":\"7\"}", "saved");
            AppHost.startMain(AppHost.splash());
            // Waits for the background post to reach the server.
            JsonObject sent = mgt.awaitRegistration("7", 5000);

            assertNotNull(sent);
            assertEquals(Collections.singleton("7"), mgt.registrations().keySet());
            assertEquals("YOUR_APP_KEY", sent.get("appKey").getAsString());
            assertEquals("SP_PUSH_U", sent.get("type").getAsString());
            assertEquals(PreferenceManager.getDefaultSharedPreferences(main).getString("PUSH_KEY", null),
                    sent.get("pushKey").getAsString());
            assertEquals("device-1", sent.get("deviceKey").getAsString());
            // mobileType and appVersion are read from preferences by DeviceInfoService.
            assertEquals("A", sent.get("mobileType").getAsString());
            assertEquals("1", sent.get("appVersion").getAsString());
        } finally {
            mgt.stop();
        }
    }

    @Test
    public void redirectExtraAndSchemeIntentEachMoveThePageOnce() {
        AppHost.grantPermissions();
        // redirect_url on the splash intent becomes one callSchemeMove call once the page loads,
        // with idx and contentidx as the number 0.
        Intent intent = AppHost.splash().putExtra("redirect_url", "notice");
        ActivityController<MainActivity> controller = AppHost.startMain(intent);
        MainActivity main = controller.get();
        AppHost.pageLoaded(main);
        String moved = "javascript:callSchemeMove('{\"scheme\":\"egomoneyuser\",\"page\":\"notice\","
                + "\"type\":\"empty\",\"idx\":0,\"contentidx\":0}');";
        assertEquals(moved, loaded(main.webView));

        main.webView.loadUrl("https://web.example/#/notice");
        // A pause and resume after an ordinary load must not replay the move.
        controller.pause().resume();
        idle(0);
        assertEquals("https://web.example/#/notice", loaded(main.webView));

        // A scheme URI carries its query values as strings, unlike the numbers from the redirect
        // extra.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("egomoneyuser://open?page=event&type=list&idx=3&contentidx=9")));
        controller.pause().resume();
        idle(0);
        assertEquals("javascript:callSchemeMove('{\"scheme\":\"egomoneyuser\",\"page\":\"event\","
                + "\"type\":\"list\",\"idx\":\"3\",\"contentidx\":\"9\"}');", loaded(main.webView));
    }

    @Test
    public void callBadgeBroadcastsTheCount() {
        MainActivity main = AppHost.start();
        // badgeCount is given as a JSON number.
        call(main, "callBadge", "{\"badgeCount\":5}", "");

        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        Intent badge = broadcasts.get(broadcasts.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(5, badge.getIntExtra("badge_count", 0));
        assertEquals("com.zenberia.egomoney_user", badge.getStringExtra("badge_count_package_name"));
        // The broadcast names the splash as the launcher class.
        assertEquals(SplashActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
    }

    @Test
    public void backAsksToQuitOnMainAndGoesBackInThePageElsewhere() {
        MainActivity main = AppHost.start();
        // Away from the main page, back is passed to the page's onBackPressed and no dialog
        // appears.
        main.onBackPressed();
        idle(0);
        assertEquals("javascript:onBackPressed();", loaded(main.webView));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // On the main page, back asks to quit instead.
        main.webView.loadUrl("https://web.example/#/main");
        main.onBackPressed();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(main.getString(R.string.popup_msg_title), dialog.getTitle().toString());
        assertEquals(main.getString(R.string.popup_msg_content), dialog.getMessage().toString());
    }

    @Test
    public void fileChooserAnswersThePickThePhotoOrNothing() {
        MainActivity main = AppHost.start();
        WebChromeClientM chrome = (WebChromeClientM) shadowOf(main.webView).getWebChromeClient();
        // A one-slot holder so the anonymous callback can record what it got.
        final Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                received[0] = value;
            }
        };

        chrome.onShowFileChooser(main.webView, callback, null);
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // 1 is FILE_CHOOSER_REQUEST.
        assertEquals(1, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri picked = Uri.parse("content://media/external/images/media/12");
        // A picked content Uri comes back as the single array element.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received[0][0]);

        chrome.onShowFileChooser(main.webView, callback, null);
        chooser = shadowOf(main).getNextStartedActivityForResult();
        assertTrue(chrome.mCameraPhotoPath.startsWith("file:/"));
        // OK with no data means the camera wrote the temp file, so its file: path is answered.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(Uri.parse(chrome.mCameraPhotoPath), received[0][0]);

        chrome.onShowFileChooser(main.webView, callback, null);
        chooser = shadowOf(main).getNextStartedActivityForResult();
        // A cancel must still answer the callback, with null.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void noPageFinishWithinTwentySecondsShowsTheConnectionFailure() {
        MainActivity main = AppHost.start();
        // After the finished load reported at start, no timeout is pending, even after 20 s.
        idle(20000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        WebViewClient client = shadowOf(main.webView).getWebViewClient();
        AppHost.pageLoaded(main);
        idle(19000);
        WebResourceRequest image = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://web.example/logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.<String, String>emptyMap(); }
        };
        // An error for a request that is not the main frame must not stop the load.
        client.onReceivedError(main.webView, image, null);
        assertEquals(0, ((WebViewRecorder) Shadow.extract(main.webView)).stops);
        // A new page start restarts the 20 s timer, so the dialog is timed from here and not from
        // the earlier load.
        client.onPageStarted(main.webView, main.webView.getUrl(), null);
        idle(19999);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The last millisecond reaches 20 000 ms after that start and brings the connection
        // failure message.
        idle(1);
        assertEquals("서버 접속에 실패하였습니다.\n앱을 종료합니다.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
