/*
 * Builds bare Intents, each with one int extra. A receiver must match the action string exactly
 * and read the extra under the matching key.
 */
package com.music.library.manager.musicaf.media;

import android.content.Intent;

public class MusicaIntents {

    public static Intent createPlayControlIntent(int controlParam) {
        Intent i = new Intent();
        i.setAction("MUSICA_PLAY_CONTROL");
        i.putExtra("CONTROL_PLAY_SELECTED_ACTION", controlParam);
        return i;
    }

    public static Intent createSeekProgressIntent(int seekProgress) {
        Intent i = new Intent();
        i.setAction("MUSICA_SONG_SEEK_PROGRESS");
        // The extra key here is the same string as the action.
        i.putExtra("MUSICA_SONG_SEEK_PROGRESS", seekProgress);
        return i;
    }

    public static Intent createSongStatusIntent(int songIndex) {
        Intent intent = new Intent();
        intent.setAction("SONG_STATUS");
        // Only this intent adds CATEGORY_DEFAULT, and its int goes under the key "songfileindex".
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("songfileindex", songIndex);
        return intent;
    }
}
