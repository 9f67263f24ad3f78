/*
 * Reads the external storage directory's absolute path once, when the class loads, into a public
 * static string.
 */
package com.music.library.manager.musicaf.core;

import android.os.Environment;

public class StoragePaths {

    public static String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();

    static {
        Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
