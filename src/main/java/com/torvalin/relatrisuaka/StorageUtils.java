package com.torvalin.relatrisuaka;

import android.os.Environment;

public class StorageUtils {

    static boolean isAvailable() {
        // true when external storage is mounted
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
