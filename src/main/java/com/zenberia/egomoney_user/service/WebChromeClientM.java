/*
 * Answers a page's file input by starting a system chooser for images, with a camera capture added
 * when a temp file can be made. The callback from either entry point is kept in a public field,
 * together with the camera file path, so the activity that receives the chooser's result can
 * complete it.
 */
package com.zenberia.egomoney_user.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;

/* 웹뷰의 파일 선택(input file): 갤러리 또는 카메라, 결과는 MainActivity.onActivityResult(1)로 */
public class WebChromeClientM extends WebChromeClient {
    static final String TAG = WebChromeClientM.class.getName();
    public static final int FILE_CHOOSER_REQUEST = 1;

    private final Activity activity;
    public ValueCallback<Uri[]> mFilePathCallback;
    public ValueCallback<Uri> mUploadMessage;
    public String mCameraPhotoPath;

    public WebChromeClientM(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        mFilePathCallback = filePathCallback;
        startChooser();
        // Returning true takes ownership of the callback, which must later be answered, with null
        // on cancel.
        return true;
    }

    // 롤리팝 미만
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        mUploadMessage = uploadMsg;
        startChooser();
    }

    private void startChooser() {
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.addCategory(Intent.CATEGORY_OPENABLE);
        gallery.setType("image/*");

        Intent chooser = Intent.createChooser(gallery, "사진 선택");
        Intent camera = cameraIntent();
        if (camera != null) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        }
        activity.startActivityForResult(chooser, FILE_CHOOSER_REQUEST);
    }

    private Intent cameraIntent() {
        // Cleared first so a failed camera setup leaves no path from an earlier pick.
        mCameraPhotoPath = null;
        try {
            File photo = File.createTempFile("IMG_", ".jpg", Environment.getExternalStorageDirectory());
            // The authority is the package name plus .fileprovider; a file outside the provider's
            // configured roots throws IllegalArgumentException, which is caught below and drops
            // only the camera option.
            Uri output = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photo);
            // This file: form is what the result side can hand back as the photo Uri when the
            // camera returns no data.
            mCameraPhotoPath = "file:" + photo.getAbsolutePath();

            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, output);
            // Lets the camera app write the photo through the content Uri.
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return camera;
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "camera file", e);
            return null;
        }
    }
}
