/*
 * Runs the app once under Robolectric as a scripted session. It starts a local PushTokenServer,
 * stores its URL as MGT_URL, fixes the device id, then starts the app and replays the bridge calls
 * read from the file named by the calls property. After each call it idles one second and prints
 * the URLs loaded, the activities started, the broadcasts sent and the dialogs shown. Finally it
 * starts the app again. If the page saved a userIdx, it waits for that push registration, and then
 * it prints every registration the server received.
 */
package com.zenberia.egomoney_user;

import static com.zenberia.egomoney_user.AppHost.app;
import static com.zenberia.egomoney_user.AppHost.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.zenberia.mgt.PushTokenServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/*
 * The app's start in its host, Robolectric: not a test (mvn test does not run it).
 * mvn -q test-compile exec:exec@start -Dcalls=FILE, FILE holding the page's bridge calls, one a line:
 * function, JSON param, callback, tab-separated.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.RecordingWebView.class)
public class AppStart {
    /**
     * Static so the shadow instance and the test share it; it is cleared before each call so only
     * that call's loads are printed.
     */
    static final List<String> loads = new ArrayList<>();

    /* The web view as Robolectric has it, keeping every URL that the app loads. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            loads.add(url);
            super.loadUrl(url);
        }
    }

    public static void main(String[] args) {
        // JUnitCore cannot pass arguments to a test, so the file path is handed over as a system
        // property.
        System.setProperty("calls", args[0]);
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when the run passed; each failure's trace is printed first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static String describe(Intent intent) {
        // Prints one line per intent; getExtras prints the Bundle, or null when there are no
        // extras.
        return intent.getAction() + " " + intent.getDataString() + " type=" + intent.getType() + " " + intent.getExtras();
    }

    @Test
    public void start() throws Exception {
        PushTokenServer mgt = new PushTokenServer();
        try {
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("MGT_URL", mgt.url()).commit();
            Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
            MainActivity main = AppHost.start();
            System.out.println("loaded: " + AppHost.loaded(main.webView));

            int broadcasts = 0;
            int dialogs = 0;
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The two appended tabs give a line holding only a function name three fields, and
                // limit -1 keeps trailing empties; e.g. "getDeviceType" gives getDeviceType, "",
                // "".
                String[] call = (line + "\t\t").split("\t", -1);
                System.out.println("> " + call[0] + " " + call[1] + " " + call[2]);
                loads.clear();
                AppHost.bridge(main).NativeCall(call[0], call[1], call[2]);
                // One second of main-looper time lets delayed replies, such as the screen shot's
                // 500 ms one, arrive before printing.
                idle(1000);

                for (String url : loads) {
                    System.out.println("  loaded: " + url);
                }
                // Drains every started activity, not just the first.
                for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) {
                    System.out.println("  started: " + describe(intent));
                }
                List<Intent> sent = shadowOf(app()).getBroadcastIntents();
                // The broadcast and dialog lists grow for the whole run, so the counters carry
                // across calls and only new entries are printed.
                for (; broadcasts < sent.size(); broadcasts++) {
                    System.out.println("  broadcast: " + describe(sent.get(broadcasts)));
                }
                List<Dialog> shown = ShadowDialog.getShownDialogs();
                for (; dialogs < shown.size(); dialogs++) {
                    ShadowAlertDialog dialog = shadowOf((AlertDialog) shown.get(dialogs));
                    System.out.println("  dialog: " + dialog.getTitle() + " / " + dialog.getMessage());
                }
            }

            // A second start is when a saved userIdx leads to the push registration.
            MainActivity again = AppHost.start();
            System.out.println("reopened, loaded: " + again.webView.getOriginalUrl());
            String userIdx = PreferenceManager.getDefaultSharedPreferences(app()).getString("userIdx", "");
            if (!userIdx.isEmpty()) {
                // Waits up to 5 s, since the registration is posted from a background thread.
                mgt.awaitRegistration(userIdx, 5000);
            }
            for (JsonObject registration : mgt.registrations().values()) {
                System.out.println("push registration: " + registration);
            }
        } finally {
            // Stopped even when a step throws.
            mgt.stop();
        }
    }
}
