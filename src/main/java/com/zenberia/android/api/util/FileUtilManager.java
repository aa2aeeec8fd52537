/*
 * Holds nothing: the constructor takes a Context and ignores it.
 */
package com.zenberia.android.api.util;

import android.content.Context;

public class FileUtilManager {

    public FileUtilManager(Context context) {
    }
}
