/*
 * Opens the queue fragment (tag "TAG_PLAY_QUEUE") from the expanded sheet and checks its header,
 * counter and rows. It also plays, removes, drags and clears rows through the fragment's own
 * views. Rows are read through the RecyclerView's view holders, and the playing song is read from
 * the notification title. playBothEndingOn here turns repeat song on first, so the short test
 * songs stay current across the steps.
 */
package com.music.library.manager.musicaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.music.library.manager.musicaf.core.AppState;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The queue screen: header, counter, rows, playing a row, removing, dragging and clearing. */
public class QueueScreenTest extends PlaybackTestBase {

    @Test
    public void queueButtonShowsThePlayingSongTheCounterAndTheRowsAndTheToolbarHidesThem() throws Exception {
        playBothEndingOn("First Light");
        openQueue();
        assertEquals("First Light", text(queue(), R.id.songTitleTextViewHeader));
        assertEquals("Test Band", text(queue(), R.id.artistNameTextViewHeader));
        // "02/02" means the current song is second of two: First Light is queued after Second
        // Wind.
        assertEquals("02/02", text(queue(), R.id.queueCounterTextView));
        assertEquals(List.of("Second Wind", "First Light"), column(R.id.songNameTextView));
        assertEquals(List.of("Other Artist", "Test Band"), column(R.id.songArtistTextView));
        // Both test songs are under two seconds, so each formats as 00:01.
        assertEquals(List.of("00:01", "00:01"), column(R.id.songTimeTextView));
        // Second Wind's row shows the ic_music_gray resource while First Light's shows a bitmap
        // cover.
        assertEquals(R.drawable.ic_music_gray, shadowOf(((ImageView) row(0).findViewById(R.id.coverArtImageView)).getDrawable()).getCreatedFromResId());
        assertTrue(((ImageView) row(1).findViewById(R.id.coverArtImageView)).getDrawable() instanceof BitmapDrawable);
        // Only the playing row shows its progress bar.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.progressBar).getVisibility());

        // The same toolbar action toggles the queue; once it closes, the fragment is gone from the
        // manager.
        toolbar(home).getMenu().performIdentifierAction(R.id.action_songs_queue, 0);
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
        // Playing row 0 moves the counter to 01/02 and the notification follows.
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
        // The surviving row is the playing one, so its progress bar stays visible.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.progressBar).getVisibility());
        assertEquals("First Light", notificationTitle());
        assertTrue(mediaPlayer().isPlaying());
    }

    @Test
    public void draggingARowReordersTheQueueAndThePlayingSongStaysCurrent() throws Exception {
        playBothEndingOn("First Light");
        openQueue();
        // Starting right after a restart keeps the drag inside one play-through of the repeated
        // song.
        awaitSongStartingOver();
        // Dragging row 1 up by one row puts First Light first; the counter becomes 01/02 because
        // the playing song moved with it.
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
        // The shared queue itself is empty, not just the screen.
        assertTrue(com.music.library.manager.musicaf.core.PlaybackQueue.getInstance(app).isQueueEmpty());
    }

    @Test
    public void queueSitsWholeBelowTheAppBarAndClearTakesATouchAtItsPlace() throws Exception {
        playBothEndingOn("First Light");
        openQueue();
        // Both the sheet and the queue's counter must start at or below the app bar's bottom edge.
        int appBarBottom = inWindow(home.findViewById(R.id.appbar)).bottom;
        assertTrue(inWindow(home.findViewById(R.id.playerControllerView)).top >= appBarBottom);
        assertTrue(inWindow(queue().findViewById(R.id.queueCounterTextView)).top >= appBarBottom);
        Rect clear = inWindow(queue().findViewById(R.id.clearQueueTextView));
        long now = SystemClock.uptimeMillis();
        View screen = home.getWindow().getDecorView();
        // The touch goes to the whole window at the clear button's centre, so it counts only if
        // nothing lying over the button takes it.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, clear.centerX(), clear.centerY(), 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, clear.centerX(), clear.centerY(), 0));
        run(1000);
        assertTrue(com.music.library.manager.musicaf.core.PlaybackQueue.getInstance(app).isQueueEmpty());
    }

    /** Where the view lies in the window. */
    private static Rect inWindow(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window position plus the view's size gives its rectangle in window coordinates.
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /**
     * Starts the app, taps the other song, then this one: both are queued and this one plays. Repeat
     * song is on, so that the short test songs stay current through the steps.
     */
    private void playBothEndingOn(String title) throws Exception {
        playTheOtherOf(title);
        View loop = playerView().findViewById(R.id.loopImageView);
        // Two clicks take the loop button from off through repeat queue to repeat song.
        loop.performClick();
        loop.performClick();
        playNow(title, 300);
    }

    /** Expands the sheet and taps its queue button. */
    private void openQueue() {
        View player = playerView();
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
        // findViewHolderForAdapterPosition returns null for a row that is not laid out; with only
        // two rows, both are.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> column(int id) {
        RecyclerView rows = queue().findViewById(R.id.songsQueueRecyclerView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) texts.add(text(row(i), id));
        return texts;
    }

    /** Holds the row's handle and drags it past the given number of rows. */
    private void dragRow(int position, int rows) {
        RecyclerView list = queue().findViewById(R.id.songsQueueRecyclerView);
        View handle = row(position).findViewById(R.id.handle);
        int[] at = new int[2], origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // The handle's centre is made relative to the list, because the events are dispatched to
        // the list in its own coordinates.
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        // The drag covers 1.5 row heights per row asked for, spread over 10 moves. For example,
        // rows = -1 with 100-pixel rows gives steps of -15 and -150 in all, upward past one row.
        float step = row(position).getHeight() * rows * 1.5f / 10f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // About one frame between moves, so the drag helper sees a steady motion.
            run(16);
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + step * i, 0));
        }
        run(16);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + step * 10, 0));
        // 600 ms lets the drop finish and the list redraw before columns are read.
        run(600);
    }

    /** Runs until the playing song starts over (repeat song), so that the next steps fit in it. */
    private void awaitSongStartingOver() {
        int starts = broadcasts("SONG_STATUS");
        // Polls for up to 2000 ms in 10 ms steps until a new "SONG_STATUS" broadcast marks the
        // song starting again.
        for (int t = 0; t < 2000 && broadcasts("SONG_STATUS") == starts; t += 10) run(10);
        assertTrue(broadcasts("SONG_STATUS") > starts);
        run(50);
    }

    private String notificationTitle() {
        android.app.Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(AppState.notificationId);
        // Gives null when no notification is posted, as after clearing the queue.
        return shown == null ? null : shown.extras.getString(android.app.Notification.EXTRA_TITLE);
    }
}
