/*
 * Drives the page-to-native bridge through AppHost the way a page would: each call names a
 * function, passes a JSON param and a callback name, and then reads the javascript: URL that the
 * web view loaded last. Helpers build the expected answer shapes. A success has an empty errmsg,
 * the result object and return 0. An error has the message, an empty result and return -1. Other
 * checks look at side effects: started intents, files written under external storage, preferences
 * and dialogs. Each test starts the app fresh with permissions granted and a page load reported.
 */
package com.zenberia.android.api.webview;

import static com.zenberia.egomoney_user.AppHost.call;
import static com.zenberia.egomoney_user.AppHost.idle;
import static com.zenberia.egomoney_user.AppHost.loaded;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import com.zenberia.egomoney_user.AppHost;
import com.zenberia.egomoney_user.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Base64 text used as image contents; tests compare written files with its decoded bytes.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUg";

    MainActivity main;
    AndroidBridgeFunction bridge;

    @Before
    public void startApp() {
        main = AppHost.start();
        bridge = (AndroidBridgeFunction) AppHost.bridge(main);
    }

    /**
     * Wraps json in a call to the named page function, e.g. answer("a", "{}") gives
     * javascript:a('{}');.
     */
    static String answer(String callback, String json) {
        return "javascript:" + callback + "('" + json + "');";
    }

    static String success(String callback, String result) {
        // result is spliced in raw, so callers pass JSON text such as {"deviceType":"Android"},
        // not a quoted string.
        return answer(callback, "{\"errmsg\":\"\",\"result\":" + result + ",\"return\":\"0\"}");
    }

    static String error(String callback, String message) {
        return answer(callback, "{\"errmsg\":\"" + message + "\",\"result\":\"\",\"return\":\"-1\"}");
    }

    /**
     * The content Uri that the app must give other apps for a file, under the package's file
     * provider authority.
     */
    Uri shared(File file) {
        return FileProvider.getUriForFile(main, "com.zenberia.egomoney_user.fileprovider", file);
    }

    Intent nextStarted() {
        // Pops the next started intent, or null when none is left, which the MMS type check relies
        // on.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void nativeCallFindsTheMethodWithOrWithoutParamAndRefusesOthers() {
        assertEquals(success("a", "{\"deviceType\":\"Android\"}"), call(main, "getDeviceType", "", "a"));
        // An empty param and an empty object are both accepted by a function that needs no input.
        assertEquals(success("b", "{\"deviceType\":\"Android\"}"), call(main, "getDeviceType", "{}", "b"));
        assertEquals(success("c", "{\"key\":\"k\",\"value\":\"v\"}"),
                call(main, "setString", "{\"key\":\"k\",\"value\":\"v\"}", "c"));

        // An unknown function still answers its callback, with return -1, instead of dropping the
        // call.
        String unknown = call(main, "noSuchFunction", "", "d");
        assertTrue(unknown, unknown.startsWith("javascript:d('{\"errmsg\":") && unknown.endsWith("\"return\":\"-1\"}');"));

        // No UUID listener is set here, so this call stays open and the next call is refused as
        // busy.
        call(main, "getDeviceUUID", "", "waiting");
        String busy = call(main, "getDeviceType", "", "e");
        assertTrue(busy, busy.contains("\"errmsg\":\"먼저 호출한 API가 진행중입니다.\"") && busy.contains("\"return\":\"-1\""));
    }

    @Test
    public void getDeviceUUIDAndOpenGalleryAnswerThroughTheirListeners() {
        // These listeners answer at once, so the bridge's reply is loaded before call returns.
        bridge.setOnUUIDInfoListener(new AndroidAction.OnUUIDInfoListener() {
            @Override
            public void onUUIDInfo() {
                bridge.callbackUUID("uuid-1");
            }
        });
        bridge.setOnSelectGalleryListener(new AndroidAction.OnSelectGalleryListener() {
            @Override
            public void onSelectGallery() {
                bridge.callbackGallery(PNG);
            }
        });
        assertEquals(success("u", "{\"uuid\":\"uuid-1\"}"), call(main, "getDeviceUUID", "", "u"));
        assertEquals(success("g", "{\"image\":\"" + PNG + "\"}"), call(main, "openGallery", "", "g"));
    }

    @Test
    public void screenShotAnswersAfterHalfASecond() {
        // Nothing is answered at once; the reply comes only after 500 ms of main-looper time.
        call(main, "screenShot", "", "shot");
        assertFalse(loaded(bridge.CommonWebView).startsWith("javascript:shot"));
        idle(500);
        assertEquals(error("shot", "캡쳐 실패"), loaded(bridge.CommonWebView));
    }

    @Test
    public void sendSMSStartsTheMessageApp() {
        assertEquals(success("s", "{}"), call(main, "sendSMS", "{\"phone\":\"01012345678\",\"text\":\"hi\"}", "s"));
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:01012345678"), sms.getData());
        assertEquals("hi", sms.getStringExtra("sms_body"));
    }

    @Test
    public void sendMMSWritesTheImageAndChecksItsType() throws Exception {
        // Type 0 with a data URL is the accepted form; the base64 part after the comma is written
        // to mms_image.png in external storage.
        String mms = "{\"phone\":\"010\",\"text\":\"hi\",\"type\":\"0\",\"contents\":\"data:image/png;base64," + PNG + "\"}";
        assertEquals(success("m", "{}"), call(main, "sendMMS", mms, "m"));
        File image = new File(Environment.getExternalStorageDirectory(), "mms_image.png");
        assertArrayEquals(Base64.decode(PNG, Base64.DEFAULT), Files.readAllBytes(image.toPath()));
        Intent send = nextStarted();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(shared(image), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The receiving app can read the content Uri only with this grant.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("hi", send.getStringExtra("sms_body"));

        // Changing type to 1 gives the type error and starts no activity.
        assertEquals(error("t", "MMS TYPE을 확인하여 주세요."), call(main, "sendMMS", mms.replace("\"0\"", "\"1\""), "t"));
        assertNull(nextStarted());
    }

    @Test
    public void callBrowserViewsTheUrl() {
        // The callback name is empty; only the started intent is checked.
        call(main, "callBrowser", "{\"url\":\"http://web.example/notice\"}", "");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://web.example/notice"), view.getData());
    }

    @Test
    public void signInCallsReachTheirListenersAndAnswerTheirIds() {
        final List<String> called = new ArrayList<>();
        // One local class serves all four listeners and records the order in which they were
        // reached.
        class SignIns implements AndroidAction.OnCallKakaoLoginListener, AndroidAction.OnCallFaceBookLoginListener,
                AndroidAction.OnCallGoogleLoginListener, AndroidAction.OnCallGoogleLogoutListener {
            public void onCallKakaoLogin() {
                called.add("kakao");
                bridge.callbackKakaoLogin("k1");
            }

            public void onCallFaceBookLogin() {
                called.add("facebook");
                bridge.callbackFacebookLogin("f1");
            }

            public void onCallGoogleLogin() {
                called.add("google");
                bridge.callbackGoogleLogin("g1");
            }

            public void onCallGoogleLogout() {
                called.add("logout");
                bridge.callbackGoogleLogout();
            }
        }
        SignIns signIns = new SignIns();
        bridge.setOnCallKakaoLoginListener(signIns);
        bridge.setOnCallFaceBookLoginListener(signIns);
        bridge.setOnCallGoogleLoginListener(signIns);
        bridge.setOnCallGoogleLogoutListener(signIns);

        assertEquals(success("k", "{\"type\":\"K\",\"id\":\"k1\"}"), call(main, "callKakaoLogin", "", "k"));
        assertEquals(success("f", "{\"type\":\"F\",\"id\":\"f1\"}"), call(main, "callFaceBookLogin", "", "f"));
        // The Google sign-in answer has only the id, without the type field that the other two
        // sign-ins add.
        assertEquals(success("g", "{\"id\":\"g1\"}"), call(main, "callGoogleLogin", "", "g"));
        assertEquals(success("o", "{}"), call(main, "callGoogleLogout", "", "o"));
        assertEquals(java.util.Arrays.asList("kakao", "facebook", "google", "logout"), called);
    }

    @Test
    public void quitAppAsksFirst() {
        call(main, "quitApp", "", "");
        assertEquals("앱을 종료하시겠습니까?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void kakaoTalkShareNeedsKakaoTalkAndAKnownType() {
        String text = "{\"type\":\"0\",\"text\":\"hello\",\"contents\":\"\"}";
        // Until a matching share target is registered, the call fails with the not-installed
        // error.
        assertEquals(error("n", "카카오톡이 설치되어 있지 않습니다."), call(main, "callKakaoTalkShare", text, "n"));

        // Registers a SEND target for plain text under the package and activity that the bridge
        // looks for.
        ResolveInfo kakao = new ResolveInfo();
        kakao.activityInfo = new ActivityInfo();
        kakao.activityInfo.packageName = "com.kakao.talk";
        kakao.activityInfo.name = "com.kakao.talk.activity.IntentFilterActivity";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), kakao);
        assertEquals(success("y", "{}"), call(main, "callKakaoTalkShare", text, "y"));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share intent is aimed at that exact component and wrapped in a chooser.
        assertEquals(new ComponentName("com.kakao.talk", "com.kakao.talk.activity.IntentFilterActivity"), share.getComponent());
        assertEquals("hello", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/*"), kakao);
        // Type 1 writes the decoded contents to share_image.png and shares its content Uri.
        call(main, "callKakaoTalkShare", "{\"type\":\"1\",\"text\":\"\",\"contents\":\"" + PNG + "\"}", "i");
        share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(shared(new File(Environment.getExternalStorageDirectory(), "share_image.png")),
                share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Type 2 is outside the accepted types 0 and 1.
        assertEquals(error("t", "공유 TYPE을 확인하여 주세요."), call(main, "callKakaoTalkShare", text.replace("\"0\"", "\"2\""), "t"));
    }

    @Test
    public void callShareOffersTheWrittenImage() throws Exception {
        // Here contents is plain base64 with no data: prefix, and the callback is empty.
        call(main, "callShare", "{\"type\":\"1\",\"text\":\"hello\",\"contents\":\"" + PNG + "\"}", "");
        File image = new File(Environment.getExternalStorageDirectory(), "share_image.png");
        assertArrayEquals(Base64.decode(PNG, Base64.DEFAULT), Files.readAllBytes(image.toPath()));

        Intent chooser = nextStarted();
        assertEquals("공유하기", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(shared(image), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void fileWriteTXTWritesInsideExternalStorageAndShowsTheFile() throws Exception {
        ComponentName viewer = new ComponentName("text.viewer", "text.viewer.View");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/*");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        File storage = Environment.getExternalStorageDirectory();
        // directoryName memo and fileName note become memo/note.txt under external storage; the
        // bridge adds the .txt suffix.
        String path = new File(storage, "memo/note.txt").getAbsolutePath();
        assertEquals(success("w", "{\"path\":\"" + path + "\"}"), call(main, "callFileWriteTXT",
                "{\"contents\":\"line\",\"directoryName\":\"memo\",\"fileName\":\"note\",\"fileShow\":\"1\"}", "w"));
        assertEquals("line", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        Intent show = nextStarted();
        assertEquals(Intent.ACTION_VIEW, show.getAction());
        // The file is shown through a content Uri, not a file path.
        assertEquals("content", show.getData().getScheme());
        assertEquals("text/*", show.getType());

        call(main, "callFileWriteTXT",
                "{\"contents\":\"x\",\"directoryName\":\"../escaped\",\"fileName\":\"note\",\"fileShow\":\"0\"}", "x");
        // A directory name that climbs above the storage root must not create a folder beside it.
        assertFalse(new File(storage.getParentFile(), "escaped").exists());

        // A nested directory whose parent does not exist fails, and the error text names the
        // intended path.
        String failed = call(main, "callFileWriteTXT",
                "{\"contents\":\"x\",\"directoryName\":\"new/memo\",\"fileName\":\"note\",\"fileShow\":\"0\"}", "f");
        assertTrue(failed, failed.startsWith("javascript:f('{\"errmsg\":\"") && failed.contains("new/memo/note.txt")
                && failed.endsWith("\"return\":\"-1\"}');"));
    }

    @Test
    public void stringsAreKeptInThePreferences() {
        // setString writes to the app's default preferences.
        call(main, "setString", "{\"key\":\"name\",\"value\":\"kim\"}", "s");
        assertEquals("kim", PreferenceManager.getDefaultSharedPreferences(main).getString("name", null));
        // The value field of a getString param is the default, and it is returned when the key is
        // missing.
        assertEquals(success("g", "{\"key\":\"name\",\"value\":\"kim\"}"),
                call(main, "getString", "{\"key\":\"name\",\"value\":\"none\"}", "g"));
        assertEquals(success("d", "{\"key\":\"other\",\"value\":\"none\"}"),
                call(main, "getString", "{\"key\":\"other\",\"value\":\"none\"}", "d"));
    }

    @Test
    public void stringArraysAreKeptAsJsonArrays() {
        // Arrays are stored as JSON text under the key and come back as a real JSON array.
        call(main, "setStringArray", "{\"key\":\"list\",\"value\":[\"a\",\"b\"]}", "s");
        assertEquals("[\"a\",\"b\"]", PreferenceManager.getDefaultSharedPreferences(main).getString("list", null));
        assertEquals(success("g", "{\"key\":\"list\",\"value\":[\"a\",\"b\"]}"),
                call(main, "getStringArray", "{\"key\":\"list\",\"value\":\"[]\"}", "g"));
    }
}
