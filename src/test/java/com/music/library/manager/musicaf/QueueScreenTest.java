package com.music.library.manager.musicaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.music.library.manager.musicaf.core.AppState;
import com.music.library.manager.musicaf.service.MusicaPlayerService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The queue screen: header, counter, rows, playing a row, removing, dragging and clearing. */
public class QueueScreenTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();
    private ServiceController<MusicaPlayerService> service;
    private MusicaHomeActivity home;

    @After
    public void endService() {
        if (service != null) service.destroy();
    }

    @Test
    public void queueButtonShowsThePlayingSongTheCounterAndTheRowsAndTheToolbarHidesThem() throws Exception {
        playBothEndingOn("First Light");
        openQueue();
        assertEquals("First Light", text(queue(), R.id.songTitleTextViewHeader));
        assertEquals("Test Band", text(queue(), R.id.artistNameTextViewHeader));
        assertEquals("02/02", text(queue(), R.id.queueCounterTextView));
        assertEquals(List.of("Second Wind", "First Light"), column(R.id.songNameTextView));
        assertEquals(List.of("Other Artist", "Test Band"), column(R.id.songArtistTextView));
        assertEquals(List.of("00:01", "00:01"), column(R.id.songTimeTextView));
        assertEquals(R.drawable.ic_music_gray, shadowOf(((ImageView) row(0).findViewById(R.id.coverArtImageView)).getDrawable()).getCreatedFromResId());
        assertTrue(((ImageView) row(1).findViewById(R.id.coverArtImageView)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.progressBar).getVisibility());

        Toolbar toolbar = home.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_songs_queue, 0);
        run(600);
        assertNull(queueFragment());
    }

    @Test
    public void tappingARowPlaysThatSong() throws Exception {
        playBothEndingOn("First Light");
        openQueue();
        row(0).findViewById(R.id.row_layout).performClick();
        run(200);
        assertEquals("Second Wind", text(queue(), R.id.songTitleTextViewHeader));
        assertEquals("01/02", text(queue(), R.id.queueCounterTextView));
        assertEquals("Second Wind", notificationTitle());
        assertTrue(mediaPlayer().isPlaying());
    }

    @Test
    public void rowMenuRemovesASongAndThePlayingSongPlaysOn() throws Exception {
        playBothEndingOn("First Light");
        openQueue();
        row(0).findViewById(R.id.optionsImageView).performClick();
        choose("Remove from queue");
        run(600);
        assertEquals(List.of("First Light"), column(R.id.songNameTextView));
        assertEquals("01/01", text(queue(), R.id.queueCounterTextView));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.progressBar).getVisibility());
        assertEquals("First Light", notificationTitle());
        assertTrue(mediaPlayer().isPlaying());
    }

    @Test
    public void draggingARowReordersTheQueueAndThePlayingSongStaysCurrent() throws Exception {
        playBothEndingOn("First Light");
        openQueue();
        awaitSongStartingOver();
        dragRow(1, -1);
        assertEquals(List.of("First Light", "Second Wind"), column(R.id.songNameTextView));
        assertEquals("01/02", text(queue(), R.id.queueCounterTextView));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.progressBar).getVisibility());
        assertEquals("First Light", notificationTitle());
        assertTrue(mediaPlayer().isPlaying());
    }

    @Test
    public void clearEmptiesTheQueueAndStopsPlayback() throws Exception {
        playBothEndingOn("First Light");
        openQueue();
        queue().findViewById(R.id.clearQueueTextView).performClick();
        run(1000);
        assertFalse(mediaPlayer().isPlaying());
        assertNull(notificationTitle());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.playerControllerView).getVisibility());
        assertTrue(com.music.library.manager.musicaf.core.PlaybackQueue.getInstance(app).isQueueEmpty());
    }

    /**
     * Starts the app, taps the other song, then this one: both are queued and this one plays. Repeat
     * song is on, so that the short test songs stay current through the steps.
     */
    private void playBothEndingOn(String title) throws Exception {
        home = start();
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        tapSong(title.equals("First Light") ? "Second Wind" : "First Light");
        run(1100);
        View loop = home.getSupportFragmentManager().findFragmentByTag("TAG_NOW_PLAYING").getView().findViewById(R.id.loopImageView);
        loop.performClick();
        loop.performClick();
        tapSong(title);
        run(300);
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

    /** Expands the sheet and taps its queue button. */
    private void openQueue() {
        View player = home.getSupportFragmentManager().findFragmentByTag("TAG_NOW_PLAYING").getView();
        player.findViewById(R.id.play_controller_header).performClick();
        run(500);
        player.findViewById(R.id.showQueueButtonHeader).performClick();
        run(700);
    }

    private Fragment queueFragment() {
        return home.getSupportFragmentManager().findFragmentByTag("TAG_PLAY_QUEUE");
    }

    private View queue() {
        return queueFragment().getView();
    }

    private View row(int position) {
        RecyclerView rows = queue().findViewById(R.id.songsQueueRecyclerView);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> column(int id) {
        RecyclerView rows = queue().findViewById(R.id.songsQueueRecyclerView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) texts.add(text(row(i), id));
        return texts;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps the item of the popup menu on screen. */
    private void choose(String title) {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView items = find(popup.getContentView(), ListView.class);
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().equals(title)) {
                items.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Holds the row's handle and drags it past the given number of rows. */
    private void dragRow(int position, int rows) {
        RecyclerView list = queue().findViewById(R.id.songsQueueRecyclerView);
        View handle = row(position).findViewById(R.id.handle);
        int[] at = new int[2], origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        float step = row(position).getHeight() * rows * 1.5f / 10f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            run(16);
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + step * i, 0));
        }
        run(16);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + step * 10, 0));
        run(600);
    }

    /** Runs until the playing song starts over (repeat song), so that the next steps fit in it. */
    private void awaitSongStartingOver() {
        int starts = songStarts();
        for (int t = 0; t < 2000 && songStarts() == starts; t += 10) run(10);
        assertTrue(songStarts() > starts);
        run(50);
    }

    private int songStarts() {
        int count = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("SONG_STATUS".equals(sent.getAction())) count++;
        }
        return count;
    }

    private String notificationTitle() {
        android.app.Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(AppState.requestCode);
        return shown == null ? null : shown.extras.getString(android.app.Notification.EXTRA_TITLE);
    }

    private MediaPlayer mediaPlayer() {
        return players.get(players.size() - 1);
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
