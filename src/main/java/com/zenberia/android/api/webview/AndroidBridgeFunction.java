/*
 * Exposes device actions to a web page shown in a WebView. Each public method takes an optional
 * JSON string parsed by stringToJson and either performs an Android action (share, SMS/MMS, file
 * write, preferences, screenshot) or forwards the request to a listener inherited from
 * AndroidBridge. Results go back by filling the shared resultValue map, turning it into a string
 * with returnCallback and handing that string to returnJavaScript. Methods that delegate to a
 * listener, such as the login and gallery ones, have a matching callback method that later sends
 * the answer. Most failures go out through callbackCommonError, but callBrowser, callShare,
 * callBadge and the outer catch in callFileWriteTXT only print the stack trace.
 */
package com.zenberia.android.api.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;

public class AndroidBridgeFunction extends AndroidBridge {

    /**
     * Shared scratch map reused by every result-producing method, which clears and refills it
     * before calling returnCallback. LinkedHashMap iterates in put order. Because the same
     * instance is reused, each method must clear it first, or keys from an earlier call would leak
     * into the next result.
     */
    LinkedHashMap<String, Object> resultValue = new LinkedHashMap<>();

    /**
     * Passes the WebView, activity and handler to AndroidBridge; CommonWebView, activity and
     * mHandler used below are not declared in this class.
     */
    public AndroidBridgeFunction(WebView CommonWebView, Activity activity, Handler mHandler) {
        super(CommonWebView, activity, mHandler);
    }

    /**
     * Test 정보 받음
     */
    public String Test() {
        // Returns a fixed string directly, unlike most methods here, which answer through
        // returnJavaScript.
        return "TestCallback";
    }

    /**
     * Test 정보 받음
     */
    public String TestJson(String jsonValue) {
        // Prints the parsed and raw input, then returns the callback string to the caller instead
        // of sending it through returnJavaScript.
        System.out.println(stringToJson(jsonValue));
        System.out.println("jsonParam : " + jsonValue);
        resultValue.clear();
        resultValue.put("test", "testreturn1111");
        return returnCallback(resultValue);
    }

    /**
     * 디바이스 타입 전송 받음
     */
    public void getDeviceType() {
        // Always reports "Android" under the deviceType key.
        resultValue.clear();
        resultValue.put("deviceType", "Android");
        String vCallback = returnCallback(resultValue);
        returnJavaScript(vCallback);
    }

    /**
     * 디바이스 UUID 전송 받음
     */
    public void getDeviceUUID() {
        // Nothing is sent back here; callbackUUID is the method that delivers the uuid. If no
        // listener is set, the page gets no answer.
        if (onUUIDInfoListener != null) {
            onUUIDInfoListener.onUUIDInfo();
        }
    }

    /**
     * 디바이스 uuid 전송
     *
     * @param uuid
     */
    public void callbackUUID(String uuid) {
        resultValue.clear();
        resultValue.put("uuid", uuid);
        String vCallback = returnCallback(resultValue);
        returnJavaScript(vCallback);
    }

    public void openGallery() {
        // Same pattern as getDeviceUUID; callbackGallery is the matching method that sends an
        // image string back.
        if (onSelectGalleryListener != null) {
            onSelectGalleryListener.onSelectGallery();
        }
    }

    /**
     * 화면 캡쳐후 자바스크립트로 base64 값 보냄
     */
    public void screenShot() {
        // Capture runs on mHandler after a 500 ms delay rather than inside this call, so the page
        // receives the result asynchronously.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = null;
                    // Drawing errors are only printed; bitmap then stays null and is reported as a
                    // capture failure below.
                    try {
                        CommonWebView.setDrawingCacheEnabled(true);
                        float scale = CommonWebView.getScale();
                        // Page content height is scaled to pixels and rounded: content height 333
                        // at scale 1.5 gives (int)(499.5 + 0.5) = 500. Width is the view's current
                        // width, so the bitmap covers the full scrollable height but only the
                        // visible width.
                        int height = (int) (CommonWebView.getContentHeight() * scale + 0.5);
                        bitmap = Bitmap.createBitmap(CommonWebView.getWidth(), height, Bitmap.Config.ARGB_8888);
                        CommonWebView.draw(new Canvas(bitmap));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // Drawing cache is turned off again whether or not the capture succeeded.
                        CommonWebView.setDrawingCacheEnabled(false);

                        if (bitmap == null) {
                            callbackCommonError("캡쳐 실패");
                            return;
                        }

                        ByteArrayOutputStream byteArraystream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArraystream);
                        byte[] byteArray = byteArraystream.toByteArray();
                        // Base64.DEFAULT wraps output lines at 76 characters, so the image string
                        // sent to the page contains newlines.
                        String base64Array = Base64.encodeToString(byteArray, Base64.DEFAULT);
                        byteArraystream.close();
                        resultValue.clear();
                        resultValue.put("image", base64Array);
                        String vCallback = returnCallback(resultValue);
                        returnJavaScript(vCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callbackCommonError(e.getMessage());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    callbackCommonError(e.getMessage());
                }
            }
        }, 500);
    }

    public void callbackGallery(String base64Image) {
        resultValue.clear();
        // Uses the same "image" key as screenShot, so the page can handle both results the same
        // way.
        resultValue.put("image", base64Image);
        String vCallback = returnCallback(resultValue);
        returnJavaScript(vCallback);
    }

    /**
     * SMS 전송
     */
    public void sendSMS(String jsonValue) {
        try {
            // Expects phone and text keys. A missing key makes json.get return null, and the
            // resulting exception is reported through callbackCommonError.
            JsonObject json = stringToJson(jsonValue);
            //전달 받은 파라미터
            String phone = json.get("phone").getAsString();
            String text = json.get("text").getAsString();
            // An smsto: URI with ACTION_SENDTO opens a messaging app with the number and sms_body
            // prefilled. The message is not sent here, and success is reported as soon as
            // startActivity returns.
            Uri uri = Uri.parse("smsto:" + phone);
            Intent i = new Intent(Intent.ACTION_SENDTO, uri);
            i.putExtra("sms_body", text);
            activity.startActivity(i);
            callbackCommonSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            callbackCommonError(e.getMessage());
        }
    }

    /**
     * MMS 전송
     */
    public void sendMMS(String jsonValue) {
        try {
            JsonObject json = stringToJson(jsonValue);
            //전달 받은 파라미터
            String phone = json.get("phone").getAsString();
            String text = json.get("text").getAsString();
            String type = json.get("type").getAsString();
            String contents = json.get("contents").getAsString();

            // Only type "0" is accepted; any other value is rejected before an intent is built, so
            // the attachment branch below always runs.
            if (!type.equals("0")) {
                callbackCommonError("MMS TYPE을 확인하여 주세요.");
                return;
            }

            Intent i = null;
            // From KitKat on, the intent is pinned to the default SMS app when one is reported.
            // Older versions use the mms-sms directory type instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // 킷캣 이상일 때
                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(activity);
                i = new Intent(Intent.ACTION_SEND, Uri.parse("mmsto:" + Uri.encode(phone)));
                i.putExtra("address", phone);
                i.putExtra("sms_body", text);
                if (defaultSmsPackageName != null) {
                    i.setPackage(defaultSmsPackageName);
                }
            } else { // 킷캣 미만일 때
                i = new Intent(Intent.ACTION_VIEW);
                i.setType("vnd.android-dir/mms-sms");
                i.putExtra("address", phone);
                i.putExtra("sms_body", text);
            }

            if (type.equals("0")) {
                // Strips a data-URL prefix: "data:image/png;base64,XYZ" splits into
                // ["data:image/png;", "XYZ"], and index 1 is the raw base64 payload.
                if (contents.indexOf("base64,") >= 0) {
                    String[] cntntList = contents.split("base64,");
                    contents = cntntList[1];
                }

                byte[] decodedString = Base64.decode(contents, Base64.DEFAULT);

                // Fixed file name at the external storage root, so each call overwrites the
                // previous attachment. getUriForFile throws if the <package>.fileprovider
                // authority is not configured to serve this path, and that exception becomes an
                // error callback.
                File f = new File(Environment.getExternalStorageDirectory() + File.separator + "mms_image.png");
                f.createNewFile();
                FileOutputStream fo = new FileOutputStream(f);
                fo.write(decodedString);
                fo.close();

                // Uri
                Uri smsUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", f);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.setType("image/*");
                i.putExtra(Intent.EXTRA_STREAM, smsUri);
            }
            // If no app handles the intent, startActivity throws, and the catch reports it through
            // callbackCommonError.
            activity.startActivity(i);
            callbackCommonSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            callbackCommonError(e.getMessage());
        }
    }

    /**
     * 브라우저 호출
     */
    public void callBrowser(String jsonValue) {
        try {
            // The url is parsed unchanged. Any failure, including no app being able to open it, is
            // only printed, and no callback reaches the page.
            JsonObject json = stringToJson(jsonValue);
            //전달 받은 파라미터
            String url = json.get("url").getAsString();

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(i);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 카카오톡 로그인
     */
    public void callKakaoLogin() {
        System.out.println("카카오 로그인 실행");
        // Starts the login through the listener; callbackKakaoLogin later returns the id tagged
        // with type "K".
        if (onCallKakaoLoginListener != null) {
            onCallKakaoLoginListener.onCallKakaoLogin();
        }
    }

    /**
     * 카카오 로그인 결과값
     *
     * @param id
     */
    public void callbackKakaoLogin(String id) {
        resultValue.clear();
        // The type key tells the page which login produced the id: "K" here, "F" in
        // callbackFacebookLogin.
        resultValue.put("type", "K");
        resultValue.put("id", id);
        String vCallback = returnCallback(resultValue);
        returnJavaScript(vCallback);
    }

    /**
     * 페이스북 로그인
     */
    public void callFaceBookLogin() {
        System.out.println("페이스북 로그인 실행");
        if (onCallFaceBookLoginListener != null) {
            onCallFaceBookLoginListener.onCallFaceBookLogin();
        }
    }

    /**
     * callbackFacebookLogin 로그인 결과값
     *
     * @param id
     */
    public void callbackFacebookLogin(String id) {
        resultValue.clear();
        // "F" marks this login, as opposed to the "K" sent by callbackKakaoLogin.
        resultValue.put("type", "F");
        resultValue.put("id", id);
        String vCallback = returnCallback(resultValue);
        returnJavaScript(vCallback);
    }

    /**
     * 구글 로그인
     */
    public void callGoogleLogin() {
        System.out.println("구글 로그인 실행");
        if (onCallGoogleLoginListener != null) {
            onCallGoogleLoginListener.onCallGoogleLogin();
        }
    }

    /**
     * 구글 로그인 결과값
     *
     * @param id
     */
    public void callbackGoogleLogin(String id) {
        // Unlike the other two login callbacks, no type key is added, so the page receives only
        // the id entry.
        resultValue.clear();
        resultValue.put("id", id);
        String vCallback = returnCallback(resultValue);
        returnJavaScript(vCallback);
    }

    /**
     * 구글 로그아웃
     */
    public void callGoogleLogout() {
        System.out.println("구글 로그아웃 실행");
        if (onCallGoogleLogoutListener != null) {
            onCallGoogleLogoutListener.onCallGoogleLogout();
        }
    }

    /**
     * 구글 로그아웃 결과값
     */
    public void callbackGoogleLogout() {
        // Sends an empty result map, which signals success with no data, the same as
        // callbackCommonSuccess.
        resultValue.clear();
        String vCallback = returnCallback(resultValue);
        returnJavaScript(vCallback);
    }

    /**
     * 어플리케이션 종료 (Yes/No 창 띄우고)
     */
    public void quitApp() {

        // Choosing No just dismisses the dialog; only Yes ends the app.
        new AlertDialog.Builder(mContext)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("종료").setMessage("앱을 종료하시겠습니까?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    // Yes finishes this activity and every activity below it with the same
                    // affinity, then ends the process with exit code 0.
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        //전체 스택에 쌓여있는 Activity 종료
                        ActivityCompat.finishAffinity(activity);

                        //어플리케이션 종료
                        System.runFinalizersOnExit(true);
                        System.exit(0);
                    }
                })
                .setNegativeButton("No", null)
                .show();

    }

    /**
     * 카카오톡으로 공유 하기
     */
    public void callKakaoTalkShare(String jsonValue) {
        try {
            // type, text and contents are all read up front, so contents must be present even for
            // text-only sharing, or the lookup throws.
            JsonObject json = stringToJson(jsonValue);
            //전달 받은 파라미터
            String type = json.get("type").getAsString();
            String text = json.get("text").getAsString();
            String contents = json.get("contents").getAsString();

            // Type "0" shares text only; type "1" adds a base64 image. Any other value is reported
            // as an error.
            if (!type.equals("0") && !type.equals("1")) {
                callbackCommonError("공유 TYPE을 확인하여 주세요.");
                return;
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text);

            if (type.equals("0")) { // 텍스트 만
                intent.setType("text/plain");
            } else if (type.equals("1")) { // 이미지
                if (contents.indexOf("base64,") >= 0) {
                    String[] cntntList = contents.split("base64,");
                    contents = cntntList[1];
                }

                byte[] decodedString = Base64.decode(contents, Base64.DEFAULT);

                // Same fixed share_image.png as callShare, overwritten on each call.
                File f = new File(Environment.getExternalStorageDirectory() + File.separator + "share_image.png");
                f.createNewFile();
                FileOutputStream fo = new FileOutputStream(f);
                fo.write(decodedString);
                fo.close();

                // Uri
                Uri imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", f);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            }

            List<Intent> targetShareIntents = new ArrayList<>();

            // Resolves every activity that can take the send intent, then keeps those whose
            // package contains the target id and whose class lies in its activity package. Each
            // kept target gets its own copy of the intent with an explicit component.
            List<ResolveInfo> resInfos = mContext.getPackageManager().queryIntentActivities(intent, 0);
            String targetApp = "com.kakao.talk";

            for (ResolveInfo resInfo : resInfos) {
                String packageName = resInfo.activityInfo.packageName;
                String className = resInfo.activityInfo.name;

                if (packageName.contains(targetApp) && className.contains("com.kakao.talk.activity")) {
                    Intent targetIntent = new Intent(intent);
                    targetIntent.setComponent(new ComponentName(packageName, className));
                    targetShareIntents.add(targetIntent);
                }
            }

            // With no matching activity, the target app is reported as not installed.
            if (targetShareIntents.isEmpty()) {
                callbackCommonError("카카오톡이 설치되어 있지 않습니다.");
            } else {
                // The first match becomes the chooser's main intent and the rest are offered as
                // extra initial intents. With one match, the chooser holds only that target.
                Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "공유하기");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
                activity.startActivity(chooserIntent);
                callbackCommonSuccess();
            }

        } catch (Exception e) {
            e.printStackTrace();
            callbackCommonError(e.getMessage());
        }
    }

    /**
     * 공유 하기
     */
    public void callShare(String jsonValue) {
        try {
            // Same input and image handling as callKakaoTalkShare, but every app is offered
            // through a system chooser. Errors are only printed, and no success callback is sent.
            JsonObject json = stringToJson(jsonValue);
            //전달 받은 파라미터
            String type = json.get("type").getAsString();
            String text = json.get("text").getAsString();
            String contents = json.get("contents").getAsString();

            if (!type.equals("0") && !type.equals("1")) {
                callbackCommonError("공유 TYPE을 확인하여 주세요.");
                return;
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text);

            if (type.equals("0")) { // 텍스트 만
                intent.setType("text/plain");
            } else if (type.equals("1")) { // 이미지
                if (contents.indexOf("base64,") >= 0) {
                    String[] cntntList = contents.split("base64,");
                    contents = cntntList[1];
                }

                byte[] decodedString = Base64.decode(contents, Base64.DEFAULT);

                File f = new File(Environment.getExternalStorageDirectory() + File.separator + "share_image.png");
                f.createNewFile();
                FileOutputStream fo = new FileOutputStream(f);
                fo.write(decodedString);
                fo.close();

                // Uri
                Uri imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", f);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            }

            Intent chooser = Intent.createChooser(intent, "공유하기");
            activity.startActivity(chooser);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 뱃지 정보 호출
     */
    public void callBadge(String jsonValue) {
        try {
            // getAsInt accepts a JSON number or a numeric string such as "5". Anything else
            // throws, and the error is only printed.
            JsonObject json = stringToJson(jsonValue);
            //전달 받은 파라미터
            int badgeCount = json.get("badgeCount").getAsInt();
            onCallBadgeCount(badgeCount);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param jsonValue {"contents": , 저장할 컨텐츠
     *                  "directoryName": , directory 명
     *                  "fileName": , 파일이름
     *                  "fileShow": } 찾아서 열기 여부
     */
    public void callFileWriteTXT(String jsonValue) {

        try {
            JsonObject json = stringToJson(jsonValue);
            //전달 받은 파라미터
            String contents = json.get("contents").getAsString(); // 저장할 컨텐츠
            String directoryName = json.get("directoryName").getAsString(); // directory 명
            String fileName = json.get("fileName").getAsString(); // 파일이름
            String fileShow = json.get("fileShow").getAsString(); // 찾아서 열기 여부 (0:아니오, 1:예)


            try {
                // Example: directoryName "notes" and fileName "a" give <external>/notes and
                // <external>/notes/a.txt.
                File folderPath = new File(String.format("%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), directoryName));

                String filePath = String.format("%s/%s.txt", folderPath.getAbsolutePath(),
                        fileName);

                // Canonical paths resolve ".." and symbolic links. A directoryName such as "../x"
                // that escapes external storage, or a fileName such as "../y" that leaves the
                // folder, fails here and reaches callbackCommonError as an IOException.
                if (!isWithinDirectory(Environment.getExternalStorageDirectory(), folderPath)
                        || !isWithinDirectory(folderPath, new File(filePath))) {
                    throw new IOException("Invalid path: " + filePath);
                }

                if (!folderPath.exists()) {
                    // mkdir creates only the last level. For directoryName "a/b" with "a" missing
                    // it fails, the FileWriter below then throws, and the error is reported.
                    folderPath.mkdir(); //폴더 생성합니다.
                    System.out.println("callFileWriteTXT 폴더없음 : " + folderPath.exists());
                } else {
                    System.out.println("callFileWriteTXT 폴더있음 : " + filePath);
                }

                // false means the file is overwritten rather than appended to. Try-with-resources
                // closes the writer even if write throws.
                try (BufferedWriter bw = new BufferedWriter(new FileWriter(filePath, false))) {
                    bw.write(contents); //bw.write(text)는 마지막에 \n을 붙이지 않는다. 줄변경이 없다.
                }

                // 파일을 쓴 뒤에 경로를 반환
                resultValue.clear();
                // The path is sent before the optional viewer opens, so the page gets the result
                // even if no app can show the file.
                resultValue.put("path", filePath);
                String vCallback = returnCallback(resultValue);
                returnJavaScript(vCallback);

                // Only the string "1" opens the file; any other value, including "0", skips it.
                if (fileShow.equals("1")) {
                    showDocumentFile(folderPath.getAbsolutePath(), fileName + ".txt");
                }

            } catch (IOException e) {
                e.printStackTrace();
                callbackCommonError(e.getMessage());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isWithinDirectory(File base, File target) throws IOException {
        // Comparing against the base plus a separator rejects siblings that share a prefix: with
        // base /s/notes, /s/notes2/a.txt fails and /s/notes/a.txt passes. The base itself passes
        // through the equality test.
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    //확장자에 맞는 타입으로 파일을 엶.
    public void showDocumentFile(String _strPath, String _strFileName) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        File file = new File(_strPath + "/" + _strFileName);

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }

        // Type is chosen by suffix in this order, without a dot, so "report_pdf" also matches. The
        // checks are case-sensitive apart from "JPG", so "x.PNG" matches nothing and the intent
        // then carries no data or type.
        if (_strFileName.endsWith("mp3")) {
            i.setDataAndType(uri, "audio/*");
        } else if (_strFileName.endsWith("mp4")) {
            i.setDataAndType(uri, "video/*");
        } else if (_strFileName.endsWith("jpg") || _strFileName.endsWith("jpeg") || _strFileName.endsWith("JPG") || _strFileName.endsWith("gif") || _strFileName.endsWith("png") || _strFileName.endsWith("bmp")) {
            i.setDataAndType(uri, "image/*");
        } else if (_strFileName.endsWith("txt")) {
            i.setDataAndType(uri, "text/*");
        } else if (_strFileName.endsWith("doc") || _strFileName.endsWith("docx")) {
            i.setDataAndType(uri, "application/msword");
        } else if (_strFileName.endsWith("xls") || _strFileName.endsWith("xlsx")) {
            i.setDataAndType(uri, "application/vnd.ms-excel");
        } else if (_strFileName.endsWith("ppt") || _strFileName.endsWith("pptx")) {
            i.setDataAndType(uri, "application/vnd.ms-powerpoint");
        } else if (_strFileName.endsWith("pdf")) {
            i.setDataAndType(uri, "application/pdf");
        }

        PackageManager pm = activity.getPackageManager();
        // Starts only when some app can handle the intent; otherwise nothing happens and no error
        // is reported.
        if (i.resolveActivity(pm) != null) {
            activity.startActivity(i);
        }
    }


    /**
     * @param jsonValue {"key": , 키 값
     *                  "value": } 저장값
     */
    public void setString(String jsonValue) {
        try {
            JsonObject json = stringToJson(jsonValue);
            //전달 받은 파라미터
            String key = json.get("key").getAsString(); // 키
            String value = json.get("value").getAsString(); // 값

            // commit writes synchronously and its boolean result is not checked. The stored pair
            // is echoed back to the page.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, value);
            editor.commit();

            resultValue.clear();
            resultValue.put("key", key);
            resultValue.put("value", value);
            String vCallback = returnCallback(resultValue);
            returnJavaScript(vCallback);

        } catch (Exception e) {
            e.printStackTrace();
            callbackCommonError(e.getMessage());
        }
    }

    /**
     * @param jsonValue {"key": , 키 값
     *                  "value": } 저장값
     */
    public void getString(String jsonValue) {
        try {
            JsonObject json = stringToJson(jsonValue);
            //전달 받은 파라미터
            String key = json.get("key").getAsString(); // 키
            // The value from the input is the default returned when key has no stored entry:
            // {"key":"k","value":"none"} with nothing stored sends back "none". A stored
            // non-string under key makes getString throw, which becomes an error callback.
            String value = json.get("value").getAsString(); // 값

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            value = pref.getString(key, value);

            resultValue.clear();
            resultValue.put("key", key);
            resultValue.put("value", value);
            String vCallback = returnCallback(resultValue);
            returnJavaScript(vCallback);

        } catch (Exception e) {
            e.printStackTrace();
            callbackCommonError(e.getMessage());
        }
    }

    /**
     * 문자열 배열값 저장
     *
     * @param jsonValue {"key": , 키 값
     *                  "value": } 저장값
     */
    public void setStringArray(String jsonValue) {
        try {
            JsonObject json = stringToJson(jsonValue);
            //전달 받은 파라미터
            String key = json.get("key").getAsString(); // 키
            // value must be a JSON array. It is stored as its JSON text, for example ["a","b"] is
            // saved as that string, which getStringArray parses back.
            JsonArray value = json.get("value").getAsJsonArray(); // 값

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, value.toString());
            editor.commit();

            resultValue.clear();
            resultValue.put("key", key);
            // The JsonArray itself goes into the result, whereas getStringArray returns a List of
            // strings.
            resultValue.put("value", value);
            String vCallback = returnCallback(resultValue);
            returnJavaScript(vCallback);

        } catch (Exception e) {
            e.printStackTrace();
            callbackCommonError(e.getMessage());
        }
    }

    /**
     * 문자령 배열값 호출
     *
     * @param jsonValue {"key": , 키 값
     *                  "value": } 저장값
     */
    public void getStringArray(String jsonValue) {
        try {
            JsonObject json = stringToJson(jsonValue);
            //전달 받은 파라미터
            String key = json.get("key").getAsString(); // 키
            // The input value is a JSON-array string used as the default. Both it and any stored
            // text must parse as a JSON array, or JSONException goes to callbackCommonError.
            String value = json.get("value").getAsString(); // 값

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            value = pref.getString(key, value);

            JSONArray jsoArray = new JSONArray(value);
            List<String> listItem = new ArrayList<>();
            // getString converts non-string elements, so a stored ["a",1] yields the list
            // ["a","1"].
            for (int i = 0; i < jsoArray.length(); i++) {
                listItem.add(jsoArray.getString(i));
            }

            resultValue.clear();
            resultValue.put("key", key);
            resultValue.put("value", listItem);
            String vCallback = returnCallback(resultValue);
            returnJavaScript(vCallback);

        } catch (Exception e) {
            e.printStackTrace();
            callbackCommonError(e.getMessage());
        }
    }

    public void callbackCommonUserCancel() {
        //사용자 취소 리턴
        String vCallback = userCancelReturnCallback();
        returnJavaScript(vCallback);
    }

    public void callbackCommonError(String errMsg) {
        //에러 리턴
        String vErrorResult = errorReturnCallback(errMsg);
        returnJavaScript(vErrorResult);
    }

    /**
     * 일반 콜백 결과 리턴
     */
    public void callbackCommonSuccess() {

        // An empty map means success with no payload. sendSMS, sendMMS and callKakaoTalkShare call
        // this after startActivity returns.
        resultValue.clear();
        String vCallback = returnCallback(resultValue);
        returnJavaScript(vCallback);

    }

    /**
     * 웹뷰 페이지 로딩시작
     */
    public void callWebviewStart() {
        // Page load start and finish are forwarded only to listeners; nothing is returned to the
        // page.
        if (onCallWebviewPageStartListener != null) {
            onCallWebviewPageStartListener.onCallWebviewPageStart();
        }
    }

    /**
     * 웹뷰 페이지 로딩끝
     */
    public void callWebviewFinish() {
        if (onCallWebviewPageFinishListener != null) {
            onCallWebviewPageFinishListener.onCallWebviewPageFinish();
        }
    }

    public void onCallBadgeCount(int badgeCount) {
        // Called by callBadge after parsing; does nothing when no badge listener is set.
        if (onCallBadgeCountListener != null) {
            onCallBadgeCountListener.onCallBadgeCount(badgeCount);
        }
    }
}
