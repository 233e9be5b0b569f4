/*
 * Builds File objects in the public Pictures/VisualMemo folder, creating the folder first when it
 * is missing. Only the path is built; no file is created.
 */
package com.solrilix.visualmemo.util;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileUtil {

    private static File createDirectory() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "VisualMemo");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    public static File generateNewFile() {
        Date now = new Date();
        // Timestamp precise to the second, so two calls within one second return the same path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault()).format(now);
        return new File(createDirectory().getPath() + "/DSC_" + timeStamp + ".jpg");
    }

    public static File generateNewFile(String fileName) {
        // The name is used as given, with no timestamp or extension added.
        return new File(createDirectory().getPath() + "/" + fileName);
    }

}
