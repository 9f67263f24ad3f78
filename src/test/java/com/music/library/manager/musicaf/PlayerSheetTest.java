/*
 * Exercises the bottom player sheet on the home screen through clicks, touch events and ViewPager
 * fake drags. Each test checks both the sheet's views and the shared media player. Where the
 * service works on its own timer, tests count its broadcasts by action name to know when it has
 * reported, as with "SONG_SEEK_PROGRESS", or how often the app asked it to play, as with
 * "MUSICA_PLAY_CONTROL". playBothEndingOn here settles for only 100 ms, because the sheet stays
 * collapsed unless a test taps the header.
 */
package com.music.library.manager.musicaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.music.library.manager.musicaf.core.FavoriteManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import host.AppStart;

/** The player sheet: header, controls, seek bar, toggles, heart and the cover pager. */
public class PlayerSheetTest extends PlaybackTestBase {

    @Test
    public void sheetAppearsCollapsedWithTheSongAndItsHeaderExpandsAndCollapsesIt() throws Exception {
        openApp();
        View sheet = home.findViewById(R.id.playerControllerView);
        // Before any song is chosen, the sheet is laid out but INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, sheet.getVisibility());

        tapSong("First Light");
        run(1200);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState(home));
        assertEquals("First Light", text(playerView(), R.id.songTitleTextViewHeader));
        assertEquals("Test Band", text(playerView(), R.id.artistNameTextViewHeader));
        ImageView cover = playerView().findViewById(R.id.songCoverArtHeader);
        // The header cover is a bitmap read for the song, recognised by its 16-pixel width.
        assertEquals(16, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());

        // tap clicks the view and then runs the looper for the given milliseconds; 600 ms lets the
        // sheet finish moving.
        tap(R.id.play_controller_header, 600);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState(home));
        tap(R.id.play_controller_header, 600);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState(home));
    }

    @Test
    public void previousNextAndPlayPauseButtonsControlPlayback() throws Exception {
        playBothEndingOn("First Light");
        run(500);
        tap(R.id.previousButton, 500);
        assertEquals("Second Wind", text(playerView(), R.id.songTitleTextViewHeader));
        tap(R.id.nextButton, 100);
        assertEquals("First Light", text(playerView(), R.id.songTitleTextViewHeader));
        assertTrue(mediaPlayer().isPlaying());

        // Waits for the service's position timer to report once before the play button is toggled.
        awaitProgress();
        tap(R.id.playButton, 50);
        assertFalse(mediaPlayer().isPlaying());
        assertEquals(R.drawable.ic_play, icon(R.id.playButton));
        tap(R.id.playButton, 50);
        assertTrue(mediaPlayer().isPlaying());
        assertEquals(R.drawable.ic_pause, icon(R.id.playButton));
    }

    @Test
    public void seekBarShowsThePositionAndSeeksWhereTapped() throws Exception {
        playBothEndingOn("First Light");
        tap(R.id.play_controller_header, 600);
        SeekBar seekBar = playerView().findViewById(R.id.playbackSeekBar);
        // The seek bar maximum is the song's duration in milliseconds.
        assertEquals(1567, seekBar.getMax());
        awaitProgress();
        // assertNear allows 50 ms between the player position and the bar, since the bar is
        // updated by periodic broadcasts.
        assertNear(mediaPlayer().getCurrentPosition(), seekBar.getProgress());

        long now = SystemClock.uptimeMillis();
        // Three quarters of the width maps to about 0.75 × 1567 ≈ 1175 ms, hence the check that
        // progress is above 1000.
        float x = seekBar.getWidth() * 0.75f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        run(20);
        assertTrue(seekBar.getProgress() > 1000);
        // The bar and the player agree afterwards, so the touch really seeked the player and did
        // not only move the thumb.
        assertNear(seekBar.getProgress(), mediaPlayer().getCurrentPosition());
    }

    @Test
    public void shuffleAndRepeatTogglesTellAndShowTheirState() throws Exception {
        playBothEndingOn("First Light");
        tap(R.id.shuffleImageView, 50);
        assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_shuffle_on, icon(R.id.shuffleImageView));
        tap(R.id.shuffleImageView, 50);
        assertEquals("Shuffle off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_shuffle_off, icon(R.id.shuffleImageView));

        // The loop button's states run queue, song, off, each with its own toast and icon.
        tap(R.id.loopImageView, 50);
        assertEquals("Repeat queue", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_loop_song_on, icon(R.id.loopImageView));
        tap(R.id.loopImageView, 50);
        assertEquals("Repeat current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_loop_song_on_1, icon(R.id.loopImageView));
        tap(R.id.loopImageView, 50);
        assertEquals("Repeat off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_loop_song_off, icon(R.id.loopImageView));
    }

    @Test
    public void heartAddsAndRemovesThePlayingSongFromFavourites() throws Exception {
        playBothEndingOn("First Light");
        File song = music("first_light.mp3");
        tap(R.id.favImageView, 50);
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        assertTrue(FavoriteManager.getInstance(app).isFavorite(song));
        tap(R.id.favImageView, 50);
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
        assertFalse(FavoriteManager.getInstance(app).isFavorite(song));
    }

    @Test
    public void coverPagerHasAPagePerSongAndSwipingStepsThroughThem() throws Exception {
        playBothEndingOn("First Light");
        tap(R.id.play_controller_header, 600);
        ViewPager pager = playerView().findViewById(R.id.playControllerViewPager);
        // One page per queued song; page 1 is First Light, the second song in the queue.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // A positive drag pulls the pages right, showing the previous page, Second Wind, which
        // starts playing.
        swipe(pager, +1);
        assertEquals("Second Wind", text(playerView(), R.id.songTitleTextViewHeader));
        assertTrue(mediaPlayer().isPlaying());
        Thread.sleep(1000); // the pager takes one step a second
        swipe(pager, -1);
        assertEquals("First Light", text(playerView(), R.id.songTitleTextViewHeader));
        // Swiping back lands on page 1 again, matching the playing song.
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void tappingTheCoverFlipsItToTheSongsTags() throws Exception {
        playBothEndingOn("First Light");
        View page = flipCover("First Light");
        assertEquals(View.VISIBLE, page.findViewById(R.id.flippedCoverArtParentLayout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.coverArtImageView).getVisibility());
        // The flipped side lists title, artist, album, year and genre in that order.
        assertEquals(List.of("First Light", "Test Band", "Dawn", "2020", "Rock"),
                List.of(text(page, R.id.titleTextView), text(page, R.id.artistTextView), text(page, R.id.albumTextView),
                        text(page, R.id.yearTextView), text(page, R.id.genreTextView)));
    }

    @Test
    public void editTagsOpensTheTagEditorOnThePlayingSong() throws Exception {
        playBothEndingOn("First Light");
        View page = flipCover("First Light");
        // The edit button starts the tag editor. Building that activity from the captured intent
        // checks it was given the playing song.
        page.findViewById(R.id.editSongTagsButton).performClick();

        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(TagEditorActivity.class.getName(), editor.getComponent().getClassName());
        TagEditorActivity tagEditor = Robolectric.buildActivity(TagEditorActivity.class, editor).setup().get();
        assertEquals("First Light", text(tagEditor, R.id.titleEditText));
        assertEquals("Dawn", text(tagEditor, R.id.albumEditText));
        assertEquals("2020", text(tagEditor, R.id.yearEditText));
    }

    @Test
    public void anAppLeftAndOpenedAgainAsksForEachSongOnce() throws Exception {
        playTheOtherOf("Second Wind");
        // Counts the play requests sent so far, so "once" is the number a single play causes on a
        // fresh home.
        int before = broadcasts("MUSICA_PLAY_CONTROL");
        playNow("Second Wind", 600);
        int once = broadcasts("MUSICA_PLAY_CONTROL") - before;

        // Back leaves the app; the queue lives on and the app is opened again.
        home.onBackPressed();
        assertTrue(home.isFinishing());
        // Destroys the finished home and launches a new one, as a user reopening the app would.
        AppStart.destroyFinishedHome();
        home = AppStart.launchHome();
        songRow(home, "First Light");
        before = broadcasts("MUSICA_PLAY_CONTROL");
        playNow("First Light", 600);
        // The reopened home sends the same number of play requests per song as the first did, and
        // no more.
        assertEquals(once, broadcasts("MUSICA_PLAY_CONTROL") - before);
    }

    /** Starts the app, taps the other song, then this one: both are queued and this one plays. */
    private void playBothEndingOn(String title) throws Exception {
        playBothEndingOn(title, 100);
    }

    /** Expands the sheet and taps the cover of the song's page; returns that page. */
    private View flipCover(String title) {
        tap(R.id.play_controller_header, 600);
        ViewGroup pager = playerView().findViewById(R.id.playControllerViewPager);
        // Pages are searched by their title text, so the result does not depend on child order.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (text(page, R.id.titleTextView).equals(title)) {
                page.findViewById(R.id.coverArtParentLayout).performClick();
                run(800);
                return page;
            }
        }
        // Fails the test when no page shows the title.
        throw new AssertionError("No page " + title);
    }

    /** Drags the pager by most of its width: +1 towards the previous page, -1 towards the next. */
    private void swipe(ViewPager pager, int direction) {
        // Ten steps of 7% of the width each drag the pager 70% in all, enough to change page. The
        // run(10) between steps gives the pager time to follow, and run(600) lets it settle after
        // release.
        pager.beginFakeDrag();
        for (int i = 0; i < 10; i++) {
            pager.fakeDragBy(direction * pager.getWidth() * 0.07f);
            run(10);
        }
        pager.endFakeDrag();
        run(600);
    }

    /** Positions within a few frames of each other. */
    private static void assertNear(int expected, int actual) {
        // 50 ms covers the gap between position broadcasts.
        assertTrue(expected + " vs " + actual, Math.abs(expected - actual) <= 50);
    }

    /** Waits, with the app's clock near the wall clock, until the service's position timer has reported once. */
    private void awaitProgress() throws InterruptedException {
        // The position timer runs on real time, so this sleeps on the wall clock and also runs the
        // looper, for up to 3000 ms. It fails if no new "SONG_SEEK_PROGRESS" broadcast arrives by
        // then.
        int before = broadcasts("SONG_SEEK_PROGRESS");
        long end = System.currentTimeMillis() + 3000;
        while (broadcasts("SONG_SEEK_PROGRESS") == before && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            run(10);
        }
        assertTrue(broadcasts("SONG_SEEK_PROGRESS") > before);
        // The timer's broadcast reaches the player on the main looper.
        run(10);
    }
}
