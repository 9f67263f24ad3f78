/*
 * Watches page selections in the cover pager and, 300 ms after each one, hands the selected
 * position to a PageSyncRunnable that may move playback to match.
 */
package com.music.library.manager.musicaf;

import android.os.Handler;

import androidx.viewpager.widget.ViewPager;

class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        /**
         * Time of the last broadcast sent by PageSyncRunnable, shared by all its runs.
         */
        long lastChangeMillis = 0L;
        final PlayerFragment playerFragment;

        PageChangeListener(PlayerFragment fragment) {
        playerFragment = fragment;
    }

        /* sync the playing track with the selected page after 300ms */
        @Override
        public void onPageSelected(final int position) {
        super.onPageSelected(position);
        final Handler h = new Handler();
        h.postDelayed(new PageSyncRunnable(this, position), 300L);
    }

}
