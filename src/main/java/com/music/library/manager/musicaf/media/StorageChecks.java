package com.music.library.manager.musicaf.media;

import com.music.library.manager.musicaf.core.AppState;

public class StorageChecks {

    /**
     * Checks whether a non-empty value is saved under the stored value key.
     */
    public static boolean hasStoredValue(MusicaStorage storage) {
        String encodedRootFolder = storage.getStringPref(AppState.sdCardPermittedKey);
        // An empty string counts the same as no stored value.
        if (encodedRootFolder == null || encodedRootFolder.length() == 0) {
            return false;
        }
        return true;
    }
}
