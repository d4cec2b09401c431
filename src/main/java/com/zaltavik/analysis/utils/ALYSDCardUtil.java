package com.zaltavik.analysis.utils;

import android.content.Context;

import java.io.File;

public class ALYSDCardUtil {

    /**
     * The app's folder on external storage, where a log.txt turns logging on; "" when there is
     * none.
     */
    public static String getExternalSDPath(Context context) {
        // A null context and external storage that isn't available both give "".
        File dir = context == null ? null : context.getExternalFilesDir(null);
        return dir == null ? "" : dir.getAbsolutePath();
    }
}
