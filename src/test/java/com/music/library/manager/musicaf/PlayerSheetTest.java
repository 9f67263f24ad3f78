package com.music.library.manager.musicaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.music.library.manager.musicaf.core.FavoriteManager;
import com.music.library.manager.musicaf.service.MusicaPlayerService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player sheet: header, controls, seek bar, toggles, heart and the cover pager. */
public class PlayerSheetTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();
    private ServiceController<MusicaPlayerService> service;
    private MusicaHomeActivity home;

    @After
    public void endService() {
        if (service != null) service.destroy();
    }

    @Test
    public void sheetAppearsCollapsedWithTheSongAndItsHeaderExpandsAndCollapsesIt() throws Exception {
        openApp();
        View sheet = home.findViewById(R.id.playerControllerView);
        assertEquals(View.INVISIBLE, sheet.getVisibility());

        tapSong("First Light");
        run(1200);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());
        assertEquals("First Light", text(player(), R.id.songTitleTextViewHeader));
        assertEquals("Test Band", text(player(), R.id.artistNameTextViewHeader));
        ImageView cover = player().findViewById(R.id.songCoverArtHeader);
        assertEquals(16, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());

        tap(R.id.play_controller_header, 600);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState());
        tap(R.id.play_controller_header, 600);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());
    }

    @Test
    public void previousNextAndPlayPauseButtonsControlPlayback() throws Exception {
        playBothEndingOn("First Light");
        run(500);
        tap(R.id.previousButton, 500);
        assertEquals("Second Wind", text(player(), R.id.songTitleTextViewHeader));
        tap(R.id.nextButton, 100);
        assertEquals("First Light", text(player(), R.id.songTitleTextViewHeader));
        assertTrue(mediaPlayer().isPlaying());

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
        SeekBar seekBar = player().findViewById(R.id.playbackSeekBar);
        assertEquals(1567, seekBar.getMax());
        awaitProgress();
        assertNear(mediaPlayer().getCurrentPosition(), seekBar.getProgress());

        long now = SystemClock.uptimeMillis();
        float x = seekBar.getWidth() * 0.75f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        run(20);
        assertTrue(seekBar.getProgress() > 1000);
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
        File song = new File(host.Phone.storage(), "Music/first_light.mp3");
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
        ViewPager pager = player().findViewById(R.id.playControllerViewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        swipe(pager, +1);
        assertEquals("Second Wind", text(player(), R.id.songTitleTextViewHeader));
        assertTrue(mediaPlayer().isPlaying());
        Thread.sleep(1000); // the pager takes one step a second
        swipe(pager, -1);
        assertEquals("First Light", text(player(), R.id.songTitleTextViewHeader));
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void tappingTheCoverFlipsItToTheSongsTags() throws Exception {
        playBothEndingOn("First Light");
        View page = flipCover("First Light");
        assertEquals(View.VISIBLE, page.findViewById(R.id.flippedCoverArtParentLayout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.coverArtImageView).getVisibility());
        assertEquals(List.of("First Light", "Test Band", "Dawn", "2020", "Rock"),
                List.of(text(page, R.id.titleTextView), text(page, R.id.artistTextView), text(page, R.id.albumTextView),
                        text(page, R.id.yearTextView), text(page, R.id.genreTextView)));
    }

    @Test
    public void editTagsOpensTheTagEditorOnThePlayingSong() throws Exception {
        playBothEndingOn("First Light");
        View page = flipCover("First Light");
        page.findViewById(R.id.editSongTagsButton).performClick();

        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(TagEditorActivity.class.getName(), editor.getComponent().getClassName());
        TagEditorActivity tagEditor = Robolectric.buildActivity(TagEditorActivity.class, editor).setup().get();
        assertEquals("First Light", text(tagEditor.getWindow().getDecorView(), R.id.titleEditText));
        assertEquals("Dawn", text(tagEditor.getWindow().getDecorView(), R.id.albumEditText));
        assertEquals("2020", text(tagEditor.getWindow().getDecorView(), R.id.yearEditText));
    }

    private void openApp() throws Exception {
        home = start();
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Starts the app, taps the other song, then this one: both are queued and this one plays. */
    private void playBothEndingOn(String title) throws Exception {
        openApp();
        tapSong(title.equals("First Light") ? "Second Wind" : "First Light");
        run(1100);
        tapSong(title);
        run(100);
        assertTrue(mediaPlayer().isPlaying());
    }

    private void tapSong(String title) {
        ListView songs = home.findViewById(R.id.songsList);
        for (int i = 0; i < songs.getChildCount(); i++) {
            View row = songs.getChildAt(i);
            if (text(row, R.id.songTitleTextView).equals(title)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("No row " + title);
    }

    private View player() {
        return home.getSupportFragmentManager().findFragmentByTag("TAG_NOW_PLAYING").getView();
    }

    private void tap(int id, long thenRun) {
        player().findViewById(id).performClick();
        run(thenRun);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        return shadowOf(((ImageView) player().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int sheetState() {
        return BottomSheetBehavior.from(home.findViewById(R.id.playerControllerView)).getState();
    }

    /** Expands the sheet and taps the cover of the song's page; returns that page. */
    private View flipCover(String title) {
        tap(R.id.play_controller_header, 600);
        ViewGroup pager = player().findViewById(R.id.playControllerViewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (text(page, R.id.titleTextView).equals(title)) {
                page.findViewById(R.id.coverArtParentLayout).performClick();
                run(800);
                return page;
            }
        }
        throw new AssertionError("No page " + title);
    }

    /** Drags the pager by most of its width: +1 towards the previous page, -1 towards the next. */
    private void swipe(ViewPager pager, int direction) {
        pager.beginFakeDrag();
        for (int i = 0; i < 10; i++) {
            pager.fakeDragBy(direction * pager.getWidth() * 0.07f);
            run(10);
        }
        pager.endFakeDrag();
        run(600);
    }

    private MediaPlayer mediaPlayer() {
        return players.get(players.size() - 1);
    }

    /** Positions within a few frames of each other. */
    private static void assertNear(int expected, int actual) {
        assertTrue(expected + " vs " + actual, Math.abs(expected - actual) <= 50);
    }

    /** Waits, with the app's clock near the wall clock, until the service's position timer has reported once. */
    private void awaitProgress() throws InterruptedException {
        int before = progressReports();
        long end = System.currentTimeMillis() + 3000;
        while (progressReports() == before && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            run(10);
        }
        assertTrue(progressReports() > before);
    }

    private int progressReports() {
        int count = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("SONG_SEEK_PROGRESS".equals(sent.getAction())) count++;
        }
        return count;
    }

    /** Lets the app run; services are started and stopped as the app asks, as the system does. */
    private void run(long millis) {
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, millis - t)));
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent() == null
                        || !started.getComponent().getClassName().equals(MusicaPlayerService.class.getName())) continue;
                if (service == null) service = Robolectric.buildService(MusicaPlayerService.class, started).create();
                service.get().onStartCommand(started, 0, 1);
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }
}
