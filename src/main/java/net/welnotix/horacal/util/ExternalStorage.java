/*
 * Reports whether external storage is mounted for writing. The state is read again on every call
 * and kept in one static flag, which is true only for MEDIA_MOUNTED.
 */
package net.welnotix.horacal.util;

import android.os.Environment;

public class ExternalStorage {
    private static boolean writable = false;

    private static void updateWritableState() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            writable = true;
        } else if (state.equals(Environment.MEDIA_MOUNTED)){
            writable = false;
        } else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            writable = false;
        } else {
            writable = false;
        }
    }

    public static boolean isExternalStorageWritable() {
        updateWritableState();
        return writable;
    }
}
