/*
 * Answers where external storage is, whether it is mounted, and whether it has room.
 */
package com.fenrelia.appcenter.download2;

import android.os.Environment;

import java.io.File;

/**
 * SD卡工具类
 */
public class StorageUtil {

    /**
     * The external storage folder, ending in "/".
     */
    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }

    public static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether the external storage has room for the given number of bytes.
     */
    public static boolean hasEnoughSpace(long bytes) {
        // getUsableSpace gives 0 when the path names no partition, so any positive request then
        // fails; a request for 0 bytes always passes.
        return new File(getRootPath()).getUsableSpace() >= bytes;
    }
}
