/*
 * Holds server hosts, endpoint paths and preference key names as instance fields, so callers
 * create an instance, as MainActivity does with sv. The dev flag chooses between the development
 * and production hosts.
 */
package com.zenberia.egomoney_user;

public class SettingValue {

    // 운영 & 개발 서버 설정
    public final boolean dev = false;

    // 운영 & 개발 서비스 URL 설정
    public final String serviceUrl = dev ? "https://dev-web.example" : "https://web.example";

    // 운영&개발 MGT 서버 설정
    public final String mgtUrl = dev ? "https://dev-api.example" : "https://api.example";

    public final String pushTokenUrl = "/putPushToken";
    public final String deviceInfoUrl = "/TWOAPPBASE/deviceInfo";

    public final String appKey = "YOUR_APP_KEY";
    public final String SP_PUSH_U = "SP_PUSH_U";

    public final String PREF_KEY_SERVICE_URL = "SERVICE_URL";
    public final String PREF_KEY_MGT_URL = "MGT_URL";
    /**
     * MainActivity stores the push token, device ID, mobile type "A" and version code under these
     * PREF_KEY names.
     */
    public final String PREF_KEY_PUSH_KEY = "PUSH_KEY";
    public final String PREF_KEY_DEVICE_KEY = "DEVICE_KEY";
    public final String PREF_KEY_MOBILE_TYPE = "MOBILE_TYPE";
    public final String PREF_KEY_APP_VERSION = "APP_VERSION";
}
