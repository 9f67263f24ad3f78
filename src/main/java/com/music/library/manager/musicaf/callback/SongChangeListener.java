package com.music.library.manager.musicaf.callback;

import com.music.library.manager.musicaf.core.Track;

/**
 * Gets the new track, whether to play it now, and queue events.
 */
public interface SongChangeListener {
    void onSongChanged(Track newTrack, boolean playNow);
    void onQueueEvent(int event);
}
