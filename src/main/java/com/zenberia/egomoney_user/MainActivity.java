/*
 * Hosts the app's web interface in a WebView and links it to native features. onCreate picks the
 * start route from the stored AutoLogin value and builds the JavaScript bridge. On Android M and
 * later it asks for runtime permissions and kills the process if they are denied. initPush then
 * stores push and device identifiers, registers them with the server for a known user, and calls
 * initWebView to configure and load the page. When the bridge reports that a page has finished,
 * goPageMove sends pending redirect extras or deep-link parameters to page script. onResume
 * repeats that step, and onActivityResult returns file-chooser results to WebChromeClientM.
 */
package com.zenberia.egomoney_user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.zenberia.android.api.util.FileUtilManager;
import com.zenberia.android.api.util.SPUtilManager;
import com.zenberia.android.api.webview.AndroidAction;
import com.zenberia.android.api.webview.AndroidBridgeFunction;
import com.zenberia.android.api.webview.ExtWebViewClient;
import com.zenberia.egomoney_user.service.DeviceInfoService;
import com.zenberia.egomoney_user.service.RealPathUtil;
import com.zenberia.egomoney_user.service.WebChromeClientM;
import com.google.firebase.iid.FirebaseInstanceId;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements
        AndroidAction.OnCallWebviewPageFinishListener,
        AndroidAction.OnCallBadgeCountListener{

    /**
     * Set in onCreate, so it refers to the most recently created instance.
     */
    public static MainActivity mainActivity;
    static final String TAG = MainActivity.class.getName();
    /**
     * Extra key under which SplashActivity passes its shared URL.
     */
    public static String SHARE_URL = "shareUrl";

    @InjectView(R.id.web_view)
    WebView webView;

    public AndroidBridgeFunction androidBridgeFunction;
    ExtWebViewClient extWebViewClient;
    WebChromeClientM webChromeViewClient;
    DeviceInfoService deviceInfoService;
    /**
     * Set only when the bridge reports a finished page; onResume checks it so intent data goes to
     * page script only after the page can receive it.
     */
    private boolean webviewPageFinish = false;
    SPUtilManager spUtilManager = new SPUtilManager(this);
    FileUtilManager fileUtilManager = new FileUtilManager(this);

    /**
     * Chosen in onCreate and also given to ExtWebViewClient as firstUrl, so a main-frame error on
     * exactly this URL quits the app.
     */
    String URL = "";

    SettingValue sv = new SettingValue();
    Handler handler = new Handler();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must run before any WebView is created, which is why it comes before setContentView
        // inflates the layout.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }

        super.onCreate(savedInstanceState);
        mainActivity = this;
        // FLAG_SECURE blocks screenshots and showing the window on non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_main);
        // Assigns webView from the layout, so it must follow setContentView.
        ButterKnife.inject(this);

        spUtilManager.getAll();

        if (spUtilManager.getValue("AutoLogin", "").equals("Y")) {
            URL = sv.serviceUrl + "/#/main";
        } else {
            URL = sv.serviceUrl + "/#/member_login";
        }

        // The bridge is built here, before the WebView is configured, and this activity registers
        // for its page-finish and badge-count callbacks.
        androidBridgeFunction = new AndroidBridgeFunction(webView, MainActivity.this, handler);
        androidBridgeFunction.setOnCallWebviewPageFinishListener(MainActivity.this);
        androidBridgeFunction.setOnCallBadgeCountListener(MainActivity.this);

        deviceInfoService = new DeviceInfoService(this);

        // On M and later, initPush, and with it the page load, runs only after both permissions
        // are granted. Below M, install-time grants apply, so it runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionListener permissionlistener = new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    Log.e(TAG, "권한있음");
                    initPush();
                }

                @Override
                public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                    Log.e(TAG, "권한없음");
                    Process.killProcess(Process.myPid());
                }
            };

            new TedPermission(this)
                    .setPermissionListener(permissionlistener)
                    .setDeniedMessage(getResources().getString(R.string.permissions_msg))
                    .setPermissions("android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE")
                    .check();
        } else {
            initPush();
        }
    }

    private void initPush(){
        Log.e(TAG, "initPush Ing,,,,,");
        // The token can be null if none exists yet; the log shows only whether one was received,
        // and the stored value is whatever came back.
        String pushToken = FirebaseInstanceId.getInstance().getToken();
        Log.e(TAG, "PushKey : " + (pushToken != null ? "received" : "null"));

        @SuppressLint("HardwareIds")
        String deviceKey = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.e(TAG, "DeviceKey : " + deviceKey);

        spUtilManager.setValue(sv.PREF_KEY_PUSH_KEY, pushToken);
        spUtilManager.setValue(sv.PREF_KEY_DEVICE_KEY, deviceKey);
        spUtilManager.setValue(sv.PREF_KEY_MOBILE_TYPE, "A");

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            int verCode = pInfo.versionCode;
            Log.e("version", version);
            Log.e("verCode", String.valueOf(verCode));
            // Stores versionCode, not versionName: a versionCode of 12 is stored as "12". If the
            // lookup fails, the key keeps its earlier value and setup goes on.
            spUtilManager.setValue(sv.PREF_KEY_APP_VERSION, String.valueOf(verCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Registers with the server only when a userIdx was saved before. It reads the push and
        // device keys back from the preferences just written.
        if (!spUtilManager.getValue("userIdx", "").equals("")) {
            String P_IDX = spUtilManager.getValue("userIdx", "");
            deviceInfoService.sendPushToServer(sv.SP_PUSH_U, P_IDX,
                    spUtilManager.getValue(sv.PREF_KEY_PUSH_KEY, ""), spUtilManager.getValue(sv.PREF_KEY_DEVICE_KEY, ""));
        }

        // Runs last, so the preferences above are filled before the page loads.
        initWebView();
    }

    private void initWebView() {

        /* 웹뷰 설정 시작 */
        extWebViewClient = new ExtWebViewClient(this, URL, 20000, androidBridgeFunction);
        webView.setWebViewClient(extWebViewClient);   // WebViewClient 지정
        webChromeViewClient = new WebChromeClientM(this);
        webView.setWebChromeClient(webChromeViewClient);
        // Renders the WebView into a hardware layer.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);     //자바스크립트 허용
        // LOAD_NO_CACHE makes every resource load from the network, never from cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);    //브라우져 캐쉬를 사용하지 않는다.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }
        // Page script can detect the app by this suffix, for example "... Mobile Safari/537.36
        // TwoApp".
        String TwoAppSettingString = webSettings.getUserAgentString() + " TwoApp";
        webSettings.setUserAgentString(TwoAppSettingString);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //크롬 개발자모드 사용 환경 설정 (디버그 빌드에서만)
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

//        AndroidBridge를 추가
        webView.addJavascriptInterface(androidBridgeFunction, "TWOAPP");
//        URL 호출
        webView.loadUrl(URL);
    }

    @Override
    public void onCallWebviewPageFinish() {
        Log.e(TAG, "onCallWebviewPageFinish : " + webView.getUrl());
        // The flag is set before goPageMove, so later onResume calls also forward new intents.
        webviewPageFinish = true;
        goPageMove();
    }

    @Override
    public void onCallBadgeCount(int badgeCnt) {
        Log.e(TAG, "onCallBadgeCount : " + badgeCnt);
        // Broadcasts the badge count for this package and names SplashActivity as the component
        // that shows it.
        Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badgeIntent.putExtra("badge_count", badgeCnt);
        badgeIntent.putExtra("badge_count_package_name", getPackageName());
        badgeIntent.putExtra("badge_count_class_name", "com.zenberia.egomoney_user.SplashActivity");
        sendBroadcast(badgeIntent);
    }

    @Override
    public void onBackPressed() {
        // Shows the exit dialog when there is no bridge, no URL, or the URL contains "/login" or
        // "/main". For example, ".../#/main" matches. In every other case the bridge handles back
        // navigation.
        String url = webView.getUrl();
        if (androidBridgeFunction == null || url == null
                || (url.indexOf("/login") > -1 ||
                url.indexOf("/main") > -1)) {
            final Activity activity = this;
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getResources().getString(R.string.popup_msg_title))
                    .setMessage(getResources().getString(R.string.popup_msg_content))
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
                    )
                    .setNegativeButton("No", null)
                    .show();
        } else {
            androidBridgeFunction.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the file chooser delivers a Uri. Cancellations and other request
        // codes answer any pending callback with null. Each callback is then cleared so a later
        // result is not delivered to it again.
        if (requestCode == WebChromeClientM.FILE_CHOOSER_REQUEST && resultCode == RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Lollipop and later use the array callback mFilePathCallback; older versions use
                // the single-Uri mUploadMessage.
                if (webChromeViewClient.mFilePathCallback == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }

                // A one-element array, whose element is null if getResultUri found nothing.
                Uri[] results = {getResultUri(data)};

                webChromeViewClient.mFilePathCallback.onReceiveValue(results);
                webChromeViewClient.mFilePathCallback = null;
            } else {
                if (webChromeViewClient.mUploadMessage == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                Uri result = getResultUri(data);
                Log.e(getClass().getName(), "openFileChooser : " + result);
                webChromeViewClient.mUploadMessage.onReceiveValue(result);
                webChromeViewClient.mUploadMessage = null;
            }

        } else {
            if (webChromeViewClient.mFilePathCallback != null)
                webChromeViewClient.mFilePathCallback.onReceiveValue(null);
            if (webChromeViewClient.mUploadMessage != null)
                webChromeViewClient.mUploadMessage.onReceiveValue(null);
            webChromeViewClient.mFilePathCallback = null;
            webChromeViewClient.mUploadMessage = null;
        }
    }

    /**
     * With no intent data, the result is the camera photo path, or null if there is none.
     * Otherwise Lollipop and later parse the data string as it is, while older versions resolve a
     * real path and add "file:". Example: "/storage/emulated/0/a.jpg" becomes
     * "file:/storage/emulated/0/a.jpg".
     */
    private Uri getResultUri(Intent data) {
        Uri result = null;
        if (data == null || TextUtils.isEmpty(data.getDataString())){
            // camera 결과 리턴
            if (webChromeViewClient.mCameraPhotoPath != null) {
                result = Uri.parse(webChromeViewClient.mCameraPhotoPath);
            }
        } else {
            String filePath = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                filePath = data.getDataString();
            } else {
                filePath = "file:" + RealPathUtil.getRealPath(this, data.getData());
            }
            result = Uri.parse(filePath);
        }

        return result;
    }

    /**
     * Both sources call the page function callSchemeMove with a JSON string, and both can fire in
     * one call. A redirect_url extra is sent with type "empty" and 0 for both indexes. Deep-link
     * query values are sent as strings, and JSONObject.put drops any parameter that is absent,
     * because its value is null.
     */
    private void goPageMove(){
        if (getIntent().hasExtra("redirect_url")) {
            Log.e(TAG, getIntent().getExtras().getString("redirect_url"));
            try {
                JSONObject json = new JSONObject();
                json.put("scheme", "egomoneyuser");
                json.put("page", getIntent().getExtras().getString("redirect_url"));
                json.put("type", "empty");
                json.put("idx", 0);
                json.put("contentidx", 0);

                // Sends, for example,
                // {"scheme":"egomoneyuser","page":"notice","type":"empty","idx":0,"contentidx":0}.
                androidBridgeFunction.returnJavaScript(String.valueOf(json), "callSchemeMove");
                // Removing the extra stops the next onResume from sending the same redirect again.
                getIntent().removeExtra("redirect_url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Null unless the activity was opened with a data URI, such as a deep link.
        @SuppressLint("RestrictedApi") Uri param = getIntent().getData();
        if(param != null){

            Log.e(TAG, "getQueryParameter page : " + param.getQueryParameter("page"));
            Log.e(TAG, "getQueryParameter type : " + param.getQueryParameter("type"));
            Log.e(TAG, "getQueryParameter idx : " + param.getQueryParameter("idx"));
            Log.e(TAG, "getQueryParameter contentidx : " + param.getQueryParameter("contentidx"));
            try {
                JSONObject json = new JSONObject();
                json.put("scheme", "egomoneyuser");
                json.put("page", param.getQueryParameter("page"));
                json.put("type", param.getQueryParameter("type"));
                json.put("idx", param.getQueryParameter("idx"));
                json.put("contentidx", param.getQueryParameter("contentidx"));

                androidBridgeFunction.returnJavaScript(String.valueOf(json), "callSchemeMove");
                // Clearing the data stops a resend on the next onResume.
                getIntent().setData(null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 앱이 이미 실행 중일 경우 처리
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent runs before onResume, so replacing the intent here lets goPageMove read the
        // new extras and data.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Before the first page finishes, onCallWebviewPageFinish calls goPageMove itself.
        if(webviewPageFinish){
            goPageMove();
        }
    }
}
