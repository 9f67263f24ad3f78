/*
 * Runs after a cover page is selected and steps playback one track toward that page. A page past
 * the queue's current index sends code 205, the code the next button sends, and an earlier page
 * sends 204, the previous button's code.
 */
package com.music.library.manager.musicaf;

import java.util.Calendar;

import com.music.library.manager.musicaf.media.MusicaIntents;
import com.music.library.manager.musicaf.core.PlaybackQueue;

class PageSyncRunnable implements Runnable {

    final int position;
    final PageChangeListener listener;

        PageSyncRunnable(PageChangeListener listener, int position) {
        this.listener = listener;
        this.position = position;
    }

    @Override
    public void run() {
        final long now = Calendar.getInstance().getTimeInMillis();

        // Throttle of one step per second: a run 600 ms after the last broadcast sends nothing,
        // even if the page still differs.
        if ((now - listener.lastChangeMillis) >= 1000L )
        {

            int current = PlaybackQueue.getInstance(listener.playerFragment.context).getCurrentIndex();

            if (position  == current) return;

            if (position  >  current) {
                // The timestamp is only updated when a broadcast actually goes out.
                listener.lastChangeMillis = now;
                listener.playerFragment.context.sendBroadcast(MusicaIntents.createPlayControlIntent(205));
            } else if (position  < current) {
                listener.lastChangeMillis = now;
                listener.playerFragment.context.sendBroadcast(MusicaIntents.createPlayControlIntent(204));
            }
        }

    }
}
