package com.music.library.manager.musicaf.callback;

import com.music.library.manager.musicaf.core.Track;

/**
 * Gets the new track, whether to play it next, and the selection count.
 */
public interface SongChangeListener {
    void onSongChanged(Track newTrack, boolean playNext);
    void onQueueEvent(int selectionCount);
}
