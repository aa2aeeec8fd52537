/*
 * Resolves a content Uri to the file path stored in the media DATA column. It falls back to the
 * Uri's own path when the query gives no cursor, no row or a null value, and the cursor is closed
 * before either return.
 */
package com.zenberia.egomoney_user.service;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class RealPathUtil {

    /* 선택한 content Uri의 실제 파일 경로 (없으면 Uri의 경로) */
    public static String getRealPath(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return uri.getPath();
    }
}
