package com.mivorio.dev245803.app705674;

import android.os.Environment;

/**
 * The state of the shared storage that downloads go to.
 */
final class StorageUtils {

    /** True when the storage is there to read and write. */
    static boolean isAvailable() {
        // A read-only mount counts as unavailable, because downloads need to write.
        return isWritable();
    }

    static boolean isReadable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount counts as readable here, unlike in isWritable.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
