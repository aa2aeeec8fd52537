/*
 * Bridges page script to native code: the page calls NativeCall with a method name, a parameter
 * string and an optional callback name, and the bridge finds a method of that name by reflection
 * and invokes it. A call that carries a callback is recorded in mParamInfo, which blocks further
 * callback-bearing calls until returnJavaScript(res, callback) clears it. Results go back to the
 * page by loading a javascript: URL on the WebView's thread, wrapped in a JSON envelope with
 * errmsg, result and a return code of "0", "-1" or "1". Listener fields with getters and setters
 * hold handlers that other code registers and that bridge methods can invoke.
 */
package com.zenberia.android.api.webview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zenberia.android.api.webview.AndroidAction.OnCallBadgeCountListener;
import com.zenberia.android.api.webview.AndroidAction.OnCallFaceBookLoginListener;
import com.zenberia.android.api.webview.AndroidAction.OnCallGoogleLoginListener;
import com.zenberia.android.api.webview.AndroidAction.OnCallGoogleLogoutListener;
import com.zenberia.android.api.webview.AndroidAction.OnCallKakaoLoginListener;
import com.zenberia.android.api.webview.AndroidAction.OnCallWebviewPageFinishListener;
import com.zenberia.android.api.webview.AndroidAction.OnCallWebviewPageStartListener;
import com.zenberia.android.api.webview.AndroidAction.OnSelectGalleryListener;
import com.zenberia.android.api.webview.AndroidAction.OnUUIDInfoListener;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;

/**
 * NativeCall looks methods up with getDeclaredMethod on the runtime class, which finds only
 * methods declared by that exact class, not inherited ones, so callable methods must be declared
 * in the concrete bridge class being used.
 */
public class AndroidBridge {
    /**
     * Used as the log tag when returnJavaScript logs the script it is about to run.
     */
    final String TAG = "AndroidBridge";
    protected Context mContext;
    protected Activity activity;
    protected WebView CommonWebView;
    protected Handler mHandler;
    /**
     * The pending asynchronous call: non-null while a callback-bearing call is outstanding, and
     * set back to null only inside returnJavaScript(res, callback).
     */
    protected ParamInfo mParamInfo = null;

    // WebView, Activity, Handler를 받아 브릿지를 생성한다.
    public AndroidBridge(WebView mWebview, Activity activity, Handler handler) {
        super();
        this.CommonWebView = mWebview;
        // Both fields hold the same Activity, one typed as Context.
        this.mContext = activity;
        this.activity = activity;
        this.mHandler = handler;
    }

    /*
     * Javascript에서 온 메세지를 알아서 native method와 매칭합니다. Native method 이름이 일치하는게 없다면
     * 에러메세지 반환
     * funcName과 같은 이름의 메서드를 리플렉션으로 찾아 호출한다.
     * params: method, param, callback
     * return: 없음
     */

    @JavascriptInterface
    public void NativeCall(String funcName, String param, String callback) {
        /* 기존 작업 중인 함수가 있는지 확인 */
        if (callback != null && !callback.isEmpty() && mParamInfo != null) {
            // The rejected call's error goes out through returnJavaScript(String), which uses the
            // earlier call's stored callback and also clears mParamInfo, so the earlier call
            // receives this error and the slot becomes free.
            String vErrorResult = errorReturnCallback("먼저 호출한 API가 진행중입니다.");
            returnJavaScript(vErrorResult);
        } else {

            /* 비동기작업에 필요한 Function의 이름과 Param, callback을 담아둠 */
            if (callback != null && !callback.isEmpty()) {
                // Calls without a callback leave mParamInfo untouched, so they can run while
                // another call is pending.
                mParamInfo = new ParamInfo(funcName, param, callback);
            }

            /* Function Name을 통해 실행할 함수 찾기 */
            try {
                System.out.println("funcName : " + funcName);

                System.out.println("param first : " + param);

                Class<?> cls = this.getClass();

                // 메소드 호출. 오버로딩 될 수 있으므로 파라미터 유무로 구분하여 호출
                Class[] noparams = new Class[] {};
                Class[] paramString = new Class[]{String.class};
                // An empty string, null or "{}" selects the no-argument overload; anything else,
                // such as {"id":3}, selects the overload taking one String and passes the raw text
                // unparsed.
                if(param == null || "".equals(param) || "{}".equals(param)){

                    // A missing method throws NoSuchMethodException, and failures inside the
                    // invoked method arrive wrapped by invoke; both land in the catch below.
                    Method method = cls.getDeclaredMethod(funcName, noparams);
                    method.invoke(this);
                }else {

                    Method method = cls.getDeclaredMethod(funcName, paramString);
                    method.invoke(this, param);
                }

                System.out.println("callback : " + callback);
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null && !callback.isEmpty()) { // callback 없는 호출의 에러를 진행중인 다른 호출로 보내지 않음
                    // Because this call's callback was just stored in mParamInfo, the error is
                    // delivered to this call's own callback.
                    String vErrorResult = errorReturnCallback(e.getMessage());
                    returnJavaScript(vErrorResult);
                }
            }

        }
    }

    /*
     * Javascript에서 callback함수의 이름과 Native에서 가져온 데이터를 
     * 가져와서 callback() 함수를 WebView에서 수행
     * params: res, callback //callback() 함수의 파라미터
     * return: 없음
     */
    public void returnJavaScript(final String res, final String callback) {
        // Cleared before the checks, so even an empty result or a blank callback frees the slot
        // for the next call.
        mParamInfo = null;
        if (res != null && !res.isEmpty() && callback != null && !callback.trim().isEmpty()) {
            // For callback "onResult" and res {"errmsg":"","result":"","return":"0"}, this builds
            // javascript:onResult('{"errmsg":"","result":"","return":"0"}'); the JSON's double
            // quotes sit inside the single-quoted script string.
            final String scriptLoadUrlString = "javascript:" + callback + "('" +
                    res + "');";

            Log.e(TAG, scriptLoadUrlString);
            // JavascriptInterface methods run on a background thread, while the WebView must be
            // driven from its own thread, so loadUrl is posted to it.
            CommonWebView.post(new Runnable() {
                public void run() {
                    CommonWebView.loadUrl(scriptLoadUrlString);
                }
            });
        }
    }

    /**
     * Sends the result to the pending call's callback; when nothing is pending, the result is
     * dropped.
     */
    public void returnJavaScript(String res) {
        if (mParamInfo != null) {
            returnJavaScript(res, mParamInfo.callback);
        }
    }

    /**
     * Hands the back key to the page by calling its global onBackPressed function.
     */
    public void onBackPressed() {
        try {
            CommonWebView.post(new Runnable() {
                public void run() {
                    CommonWebView.loadUrl("javascript:onBackPressed();");
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // param string을 json객체로 가져온다.
    protected JsonObject stringToJson(String jsonParam) {
        // A string that is not valid JSON, or whose top level is not an object, makes Gson throw
        // here.
        return new JsonParser().parse(jsonParam).getAsJsonObject();
    }

    // 입력한 resultValue를 callback으로 리턴 Success code = 0이다. 
    protected String returnCallback(LinkedHashMap<String, Object> resultValue) {
        Gson gson = new Gson();
        // LinkedHashMap keeps insertion order, so the JSON always lists errmsg, result and return
        // in that order.
        LinkedHashMap<String, Object> baseReturn = new LinkedHashMap<String, Object>();
        try {
            baseReturn.put("errmsg", "");
            baseReturn.put("result", resultValue);
            // The code is the string "0", not a number, matching the "-1" and "1" written by the
            // other envelope builders.
            baseReturn.put("return", "0");
        } catch (Exception e) {
            baseReturn.put("errmsg", e.getMessage());
            baseReturn.put("result", "");
            baseReturn.put("return", "-1");
        }
        // Converts to a tree first, so the nested resultValue map is serialized as a nested JSON
        // object.
        JsonElement jsonElement = gson.toJsonTree(baseReturn);
        return gson.toJson(jsonElement);
    }

    // errorMsg를 Return합니다. Error code = -1이다.
    protected String errorReturnCallback(String errorMsg) {
        Gson gson = new Gson();
        LinkedHashMap<String, Object> baseReturn = new LinkedHashMap<String, Object>();

        // The message may be an exception's getMessage text passed in from NativeCall.
        baseReturn.put("errmsg", errorMsg);
        baseReturn.put("result", "");
        baseReturn.put("return", "-1");

        JsonElement jsonElement = gson.toJsonTree(baseReturn);
        return gson.toJson(jsonElement);
    }

    // 사용자 취소
    protected String userCancelReturnCallback(){
        Gson gson = new Gson();
        LinkedHashMap<String, Object> baseReturn = new LinkedHashMap<String, Object>();

        baseReturn.put("errmsg", "사용자 취소");
        baseReturn.put("result", "");
        // Return code "1" lets the page tell a user cancel apart from success ("0") and error
        // ("-1").
        baseReturn.put("return", "1");

        JsonElement jsonElement = gson.toJsonTree(baseReturn);
        return gson.toJson(jsonElement);
    }

    /* 호출한 메소드의 정보를 담고 있는 객체 */
    public class ParamInfo {

        private String funcName;
        private String param;
        private String callback;

        /**
         * An inner class instance, tied to the bridge that created it; the bridge reads the
         * callback field directly.
         */
        public ParamInfo(String funcName, String param, String callback) {
            this.funcName = funcName;
            this.param = param;
            this.callback = callback;
        }

        public String getFuncName() {
            return funcName;
        }

        public String getParam() {
            return param;
        }

        public String getCallback() {
            return callback;
        }
    }

    /* 갤러리에서 사진 선택 했을 때 리스너 */
    protected OnSelectGalleryListener onSelectGalleryListener;

    /**
     * The listener types come from AndroidAction; these fields stay null until a setter is called,
     * so code that invokes them has to cope with an unset listener.
     */
    public OnSelectGalleryListener getOnSelectGalleryListener() {
        return onSelectGalleryListener;
    }

    public void setOnSelectGalleryListener(OnSelectGalleryListener onSelectGalleryListener) {
        this.onSelectGalleryListener = onSelectGalleryListener;
    }

    /* uuid 정보 리스너 */
    protected OnUUIDInfoListener onUUIDInfoListener;

    public OnUUIDInfoListener getOnUUIDInfoListener() {
        return onUUIDInfoListener;
    }

    public void setOnUUIDInfoListener(OnUUIDInfoListener onUUIDInfoListener) {
        this.onUUIDInfoListener = onUUIDInfoListener;
    }

    /* 페이스북 로그인 호출 리스너 */
    protected OnCallFaceBookLoginListener onCallFaceBookLoginListener;

    public OnCallFaceBookLoginListener getOnCallFaceBookLoginListener() {
        return onCallFaceBookLoginListener;
    }

    public void setOnCallFaceBookLoginListener(OnCallFaceBookLoginListener onCallFaceBookLoginListener) {
        this.onCallFaceBookLoginListener = onCallFaceBookLoginListener;
    }

    /* 카카오 로그인 호출 리스너 */
    protected OnCallKakaoLoginListener onCallKakaoLoginListener;

    public OnCallKakaoLoginListener getOnCallKakaoLoginListener() {
        return onCallKakaoLoginListener;
    }

    public void setOnCallKakaoLoginListener(OnCallKakaoLoginListener onCallKakaoLoginListener) {
        this.onCallKakaoLoginListener = onCallKakaoLoginListener;
    }

    /* 구글 로그인 호출 리스너 */
    protected OnCallGoogleLoginListener onCallGoogleLoginListener;

    public OnCallGoogleLoginListener getOnCallGoogleLoginListener() {
        return onCallGoogleLoginListener;
    }

    public void setOnCallGoogleLoginListener(OnCallGoogleLoginListener onCallGoogleLoginListener) {
        this.onCallGoogleLoginListener = onCallGoogleLoginListener;
    }

    /* 구글 로그아웃 호출 리스너 */
    protected OnCallGoogleLogoutListener onCallGoogleLogoutListener;

    public OnCallGoogleLogoutListener getOnCallGoogleLogoutListener() {
        return onCallGoogleLogoutListener;
    }

    public void setOnCallGoogleLogoutListener(OnCallGoogleLogoutListener onCallGoogleLogoutListener) {
        this.onCallGoogleLogoutListener = onCallGoogleLogoutListener;
    }

    /* 웹뷰 페이지 시작 콜백 리스너 */
    protected OnCallWebviewPageStartListener onCallWebviewPageStartListener;

    public OnCallWebviewPageStartListener getOnCallWebviewPageStartListener() {
        return onCallWebviewPageStartListener;
    }

    public void setOnCallWebviewPageStartListener(OnCallWebviewPageStartListener onCallWebviewPageStartListener) {
        this.onCallWebviewPageStartListener = onCallWebviewPageStartListener;
    }

    /* 웹뷰 페이지 완료 콜백 리스너 */
    protected OnCallWebviewPageFinishListener onCallWebviewPageFinishListener;

    public OnCallWebviewPageFinishListener getOnCallWebviewPageFinishListener() {
        return onCallWebviewPageFinishListener;
    }

    public void setOnCallWebviewPageFinishListener(OnCallWebviewPageFinishListener onCallWebviewPageFinishListener) {
        this.onCallWebviewPageFinishListener = onCallWebviewPageFinishListener;
    }

    /* 배지 카운트 리스너 */
    protected OnCallBadgeCountListener onCallBadgeCountListener;

    /**
     * Like the other listener fields, this one is protected, so subclasses can reach it directly
     * without going through the getter.
     */
    public OnCallBadgeCountListener getOnCallBadgeCountListener() {
        return onCallBadgeCountListener;
    }

    public void setOnCallBadgeCountListener(OnCallBadgeCountListener onCallBadgeCountListener) {
        this.onCallBadgeCountListener = onCallBadgeCountListener;
    }
}
