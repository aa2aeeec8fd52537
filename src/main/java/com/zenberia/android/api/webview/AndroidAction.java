/*
 * Groups single-method listener interfaces through which the web bridge hands native work to the
 * host: gallery pick, device UUID, sign-in and sign-out calls, and page start and finish. The
 * badge listener is the only one that carries a value, an int count.
 */
package com.zenberia.android.api.webview;

/* AndroidBridge가 호출하는 네이티브 동작 리스너 */
public interface AndroidAction {

    interface OnSelectGalleryListener {
        void onSelectGallery();
    }

    interface OnUUIDInfoListener {
        void onUUIDInfo();
    }

    interface OnCallFaceBookLoginListener {
        void onCallFaceBookLogin();
    }

    interface OnCallKakaoLoginListener {
        void onCallKakaoLogin();
    }

    interface OnCallGoogleLoginListener {
        void onCallGoogleLogin();
    }

    interface OnCallGoogleLogoutListener {
        void onCallGoogleLogout();
    }

    interface OnCallWebviewPageStartListener {
        void onCallWebviewPageStart();
    }

    interface OnCallWebviewPageFinishListener {
        void onCallWebviewPageFinish();
    }

    interface OnCallBadgeCountListener {
        void onCallBadgeCount(int badgeCount);
    }
}
