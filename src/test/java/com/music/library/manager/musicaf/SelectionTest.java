/*
 * Robolectric tests drive the Songs list on the home screen the way a user would. A long-press
 * starts selection, and after that each tap toggles a row. Toolbar actions then act on the
 * selected songs. The checks read the toolbar title, the menu titles, the row checkboxes and the
 * shared PlaybackQueue singleton. Between steps the main looper is run (idle, idleUntil) so that
 * posted UI work and the start of playback settle before anything is asserted. playNextOrder uses
 * the queue alone, with no screen, to trace the order that addNext produces.
 */
package com.music.library.manager.musicaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.music.library.manager.musicaf.core.PlaybackQueue;

import org.jaudiotagger.tag.FieldKey;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import host.AppStart;

/** Selection (long-press, toolbar count and menu, Back and close) and the row menu, on the Songs tab. */
public class SelectionTest extends AppTestBase {

    /**
     * Each test gets a new folder that is deleted afterwards; only rowMenuAddsToQueueAndPlaysNext
     * uses it, to hold its three-song library.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void longPressStartsSelectionWithCountAndSelectionMenu() throws Exception {
        MusicaHomeActivity home = start();

        // The long-press checks First Light. Selection is then on, so the tap on Second Wind that
        // follows toggles that row instead of playing it, and the count becomes 2.
        songRow(home, "First Light").performLongClick();
        songRow(home, "Second Wind").performClick();
        // Lets the toolbar take the new count and selection menu before they are read.
        idle(300);

        assertEquals("2", toolbar(home).getTitle().toString());
        // In selection mode these three items replace the Search and Refresh menu.
        assertEquals(List.of("Play now", "Add to queue", "Edit tags"), menuTitles(home));
        assertEquals(View.VISIBLE, songRow(home, "Second Wind").findViewById(R.id.checkboxImageView).getVisibility());
    }

    @Test
    public void playNowMakesTheSelectionTheQueueAndPlaysIt() throws Exception {
        MusicaHomeActivity home = start();
        // Second Wind is selected first on purpose: the queue below keeps the selection order, not
        // the order of the list.
        songRow(home, "Second Wind").performLongClick();
        songRow(home, "First Light").performClick();

        toolbarAction(home, R.id.menu_play_now);
        // Waits until both songs are queued, then gives playback 1500 ms to start before checking
        // it.
        idleUntil(() -> PlaybackQueue.getInstance(home).getQueueSize() == 2);
        idle(1500);

        assertEquals("[second_wind.mp3, first_light.mp3]", PlaybackQueue.getInstance(home).getQueue().toString());
        assertPlaying(home, "Second Wind");
        // Play now also ends selection, which is why the title goes back to the plain app title.
        assertEquals("Musica", toolbar(home).getTitle().toString());
    }

    @Test
    public void addToQueueAppendsTheSelection() throws Exception {
        MusicaHomeActivity home = start();
        // Outside selection a tap plays the song, so Second Wind is queued and current before the
        // long-press starts a selection.
        songRow(home, "Second Wind").performClick();
        idle(1500);
        songRow(home, "First Light").performLongClick();

        // Add to queue appends First Light after the song that is playing and leaves the current
        // song as it was.
        toolbarAction(home, R.id.menu_add_to_queue);
        idleUntil(() -> PlaybackQueue.getInstance(home).getQueueSize() == 2);

        assertEquals("[second_wind.mp3, first_light.mp3]", PlaybackQueue.getInstance(home).getQueue().toString());
        assertEquals("Second Wind", PlaybackQueue.getInstance(home).getCurrentSong().getTitle());
    }

    @Test
    public void editTagsOpensTheTagEditor() throws Exception {
        MusicaHomeActivity home = start();
        songRow(home, "First Light").performLongClick();

        toolbarAction(home, R.id.menu_edit_tag);
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
        // still returns it.
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);

        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(TagEditorActivity.class.getName(), editor.getComponent().getClassName());
    }

    @Test
    public void backEndsSelectionAndTheSongCanBeSelectedAgain() throws Exception {
        MusicaHomeActivity home = start();
        songRow(home, "First Light").performLongClick();
        idle(300);

        // Back ends the selection and keeps the screen open.
        home.onBackPressed();
        idle(300);
        assertEquals("Musica", toolbar(home).getTitle().toString());
        assertEquals(List.of("Search", "Refresh"), menuTitles(home));
        // The row checkbox is hidden again once selection ends.
        assertEquals(View.GONE, songRow(home, "First Light").findViewById(R.id.checkboxImageView).getVisibility());

        // A new long-press starts a fresh selection with a count of 1. This shows the old selected
        // set was cleared and not just hidden.
        songRow(home, "First Light").performLongClick();
        idle(300);
        assertEquals("1", toolbar(home).getTitle().toString());
    }

    @Test
    public void closeButtonEndsSelection() throws Exception {
        MusicaHomeActivity home = start();
        songRow(home, "First Light").performLongClick();
        idle(300);

        // While selection is on, the toolbar's navigation button acts as the close button.
        navigationButton(toolbar(home)).performClick();
        idle(300);

        assertEquals("Musica", toolbar(home).getTitle().toString());
        assertEquals(List.of("Search", "Refresh"), menuTitles(home));
        // With selection closed, a tap plays the song instead of toggling it.
        songRow(home, "Second Wind").performClick();
        idle(1500);
        assertPlaying(home, "Second Wind");
    }

    /** In selection mode a tap toggles the row; deselecting the last row ends the mode. */
    @Test
    public void tapsToggleTheSelectionUntilItIsEmpty() throws Exception {
        MusicaHomeActivity home = start();
        songRow(home, "First Light").performLongClick();
        songRow(home, "Second Wind").performClick();
        // The second tap on First Light deselects it, leaving only Second Wind. Taps made during
        // selection queue nothing, so the queue stays empty.
        songRow(home, "First Light").performClick();
        idle(300);
        assertEquals("1", toolbar(home).getTitle().toString());
        assertTrue(PlaybackQueue.getInstance(home).isQueueEmpty());

        // Deselecting Second Wind empties the selection, and that ends selection mode.
        songRow(home, "Second Wind").performClick();
        idle(300);
        assertEquals("Musica", toolbar(home).getTitle().toString());

        // Selection is off now, so this tap plays First Light, and the queue holds only that song.
        songRow(home, "First Light").performClick();
        idle(1500);
        assertEquals("[first_light.mp3]", PlaybackQueue.getInstance(home).getQueue().toString());
    }

    @Test
    public void rowMenuAddsToQueueAndPlaysNext() throws Exception {
        // The third song is a copy of first_light.mp3 retitled "Third Day", so that it shows as a
        // row of its own.
        File music = withTestSongs(folder.newFolder());
        File third = new File(music, "third_day.mp3");
        Files.copy(new File(AUDIO, "first_light.mp3").toPath(), third.toPath());
        retag(third, FieldKey.TITLE, "Third Day");
        MusicaHomeActivity home = AppStart.launch(music);
        // Playing First Light makes it the current song at index 0 before the row menus are used.
        songRow(home, "First Light").performClick();
        idle(1500);

        // Add to queue puts Second Wind at the end. Play next then places Third Day right after
        // the current song, ahead of Second Wind, which gives [first, third, second].
        rowMenu(songRow(home, "Second Wind"), R.id.add_to_queue, 300, 300);
        rowMenu(songRow(home, "Third Day"), R.id.play_next, 300, 300);

        assertEquals("[first_light.mp3, third_day.mp3, second_wind.mp3]",
                PlaybackQueue.getInstance(home).getQueue().toString());
        assertEquals("First Light", PlaybackQueue.getInstance(home).getCurrentSong().getTitle());
    }

    /** Play next puts the song right after the current one, moving it if already queued. */
    @Test
    public void playNextOrder() {
        // The queue is a process-wide singleton. The first assertion only passes if the queue
        // starts this test empty.
        PlaybackQueue queue = PlaybackQueue.getInstance(RuntimeEnvironment.getApplication());
        // On an empty queue addNext simply adds the track and makes index 0 current.
        queue.addNext(track("a"));
        assertEquals("[a.mp3]", queue.getQueue().toString());
        assertEquals(0, queue.getCurrentIndex());

        queue.addSong(track("b"), false);
        queue.addSong(track("c"), false);
        // The current index is 0 (a), so d goes into index 1, ahead of b and c.
        queue.addNext(track("d"));
        assertEquals("[a.mp3, d.mp3, b.mp3, c.mp3]", queue.getQueue().toString());

        // c is already queued at index 3. It is moved to index 1, not added a second time, and d
        // and b each shift back by one.
        queue.addNext(track("c"));
        assertEquals("[a.mp3, c.mp3, d.mp3, b.mp3]", queue.getQueue().toString());

        // With b current at index 3, the slot after it is index 4, the end, so e is appended.
        queue.setCurrentIndex(3);
        queue.addNext(track("e"));
        assertEquals("[a.mp3, c.mp3, d.mp3, b.mp3, e.mp3]", queue.getQueue().toString());
        assertEquals("b.mp3", queue.getCurrentSong().toString());

        // A song queued before the playing one moves to follow it; the playing one stays current.
        queue.addNext(track("a"));
        // Taking a out of index 0 moves b from 3 to 2, so a lands at index 3. The current index
        // must follow b down to 2 for getCurrentSong to still return b.
        assertEquals("[c.mp3, d.mp3, b.mp3, a.mp3, e.mp3]", queue.getQueue().toString());
        assertEquals("b.mp3", queue.getCurrentSong().toString());
    }

    /** Picks the item from the toolbar's menu. */
    private static void toolbarAction(MusicaHomeActivity home, int itemId) throws Exception {
        // Gives the toolbar time to build the current menu. performIdentifierAction returns false
        // when the item is missing, so the assertion fails if the menu is in the wrong mode.
        idle(300);
        assertTrue(toolbar(home).getMenu().performIdentifierAction(itemId, 0));
    }
}
