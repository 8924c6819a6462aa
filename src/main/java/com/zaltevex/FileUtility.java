/*
 * Resolves the app's external-storage folder as a path string that callers can append to.
 */
package com.zaltevex;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtility {

    /**
     * The app's own folder on external storage, made when missing. The path ends with a separator.
     */
    public static String getAppPath(Context context) {
        File folder = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
        folder.mkdirs();
        // With the trailing separator, callers can add a bare file name, as the test's copyOf does
        // with label + ".apk".
        return folder.getAbsolutePath() + File.separator;
    }
}
