package com.music.library.manager.musicaf.media;

import com.music.library.manager.musicaf.core.AppState;

public class StorageChecks {

    /**
     * Checks whether a non-empty SD card tree Uri is saved under sdCardPermittedKey.
     */
    public static boolean hasSdCardPermission(MusicaStorage storage) {
        String encodedRootFolder = storage.getStringPref(AppState.sdCardPermittedKey);
        // An empty string counts the same as no stored value.
        if (encodedRootFolder == null || encodedRootFolder.length() == 0) {
            return false;
        }
        return true;
    }
}
