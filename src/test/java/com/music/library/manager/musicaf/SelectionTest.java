package com.music.library.manager.musicaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.music.library.manager.musicaf.core.PlaybackQueue;
import com.music.library.manager.musicaf.core.Song;
import com.music.library.manager.musicaf.core.Track;
import com.music.library.manager.musicaf.service.MusicaPlayerService;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.AppStart;

/** Selection (long-press, toolbar count and menu, Back and close) and the row menu, on the Songs tab. */
public class SelectionTest extends AppTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void longPressStartsSelectionWithCountAndSelectionMenu() throws Exception {
        MusicaHomeActivity home = start();

        row(home, "First Light").performLongClick();
        row(home, "Second Wind").performClick();
        idle(300);

        assertEquals("2", toolbar(home).getTitle().toString());
        assertEquals(List.of("Play now", "Add to queue", "Edit tags"), menuTitles(home));
        assertEquals(View.VISIBLE, row(home, "Second Wind").findViewById(R.id.checkboxImageView).getVisibility());
    }

    @Test
    public void playNowMakesTheSelectionTheQueueAndPlaysIt() throws Exception {
        MusicaHomeActivity home = start();
        row(home, "Second Wind").performLongClick();
        row(home, "First Light").performClick();

        choose(home, R.id.menu_play_now);
        idleUntil(() -> PlaybackQueue.getInstance(home).getQueueSize() == 2);
        idle(1500);

        assertEquals("[second_wind.mp3, first_light.mp3]", PlaybackQueue.getInstance(home).getQueue().toString());
        assertPlaying(home, "Second Wind");
        assertEquals("Musica", toolbar(home).getTitle().toString());
    }

    @Test
    public void addToQueueAppendsTheSelection() throws Exception {
        MusicaHomeActivity home = start();
        row(home, "Second Wind").performClick();
        idle(1500);
        row(home, "First Light").performLongClick();

        choose(home, R.id.menu_add_to_queue);
        idleUntil(() -> PlaybackQueue.getInstance(home).getQueueSize() == 2);

        assertEquals("[second_wind.mp3, first_light.mp3]", PlaybackQueue.getInstance(home).getQueue().toString());
        assertEquals("Second Wind", PlaybackQueue.getInstance(home).getCurrentSong().getTitle());
    }

    @Test
    public void editTagsOpensTheTagEditor() throws Exception {
        MusicaHomeActivity home = start();
        row(home, "First Light").performLongClick();

        choose(home, R.id.menu_edit_tag);
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);

        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(TagEditorActivity.class.getName(), editor.getComponent().getClassName());
    }

    @Test
    public void backEndsSelectionAndTheSongCanBeSelectedAgain() throws Exception {
        MusicaHomeActivity home = start();
        row(home, "First Light").performLongClick();
        idle(300);

        home.onBackPressed();
        idle(300);
        assertEquals("Musica", toolbar(home).getTitle().toString());
        assertEquals(List.of("Search", "Refresh"), menuTitles(home));
        assertEquals(View.GONE, row(home, "First Light").findViewById(R.id.checkboxImageView).getVisibility());

        row(home, "First Light").performLongClick();
        idle(300);
        assertEquals("1", toolbar(home).getTitle().toString());
    }

    @Test
    public void closeButtonEndsSelection() throws Exception {
        MusicaHomeActivity home = start();
        row(home, "First Light").performLongClick();
        idle(300);

        navigationButton(toolbar(home)).performClick();
        idle(300);

        assertEquals("Musica", toolbar(home).getTitle().toString());
        assertEquals(List.of("Search", "Refresh"), menuTitles(home));
    }

    /** In selection mode a tap toggles the row; deselecting the last row ends the mode. */
    @Test
    public void tapsToggleTheSelectionUntilItIsEmpty() throws Exception {
        MusicaHomeActivity home = start();
        row(home, "First Light").performLongClick();
        row(home, "Second Wind").performClick();
        row(home, "First Light").performClick();
        idle(300);
        assertEquals("1", toolbar(home).getTitle().toString());
        assertTrue(PlaybackQueue.getInstance(home).isQueueEmpty());

        row(home, "Second Wind").performClick();
        idle(300);
        assertEquals("Musica", toolbar(home).getTitle().toString());

        row(home, "First Light").performClick();
        idle(1500);
        assertEquals("[first_light.mp3]", PlaybackQueue.getInstance(home).getQueue().toString());
    }

    @Test
    public void rowMenuAddsToQueueAndPlaysNext() throws Exception {
        File music = folder.newFolder();
        for (File f : AUDIO.listFiles()) {
            Files.copy(f.toPath(), new File(music, f.getName()).toPath());
        }
        File third = new File(music, "third_day.mp3");
        Files.copy(new File(AUDIO, "first_light.mp3").toPath(), third.toPath());
        AudioFile audio = AudioFileIO.read(third);
        audio.getTag().setField(FieldKey.TITLE, "Third Day");
        audio.commit();
        MusicaHomeActivity home = AppStart.launch(music);
        row(home, "First Light").performClick();
        idle(1500);

        rowMenu(home, "Second Wind", R.id.add_to_queue);
        rowMenu(home, "Third Day", R.id.play_next);

        assertEquals("[first_light.mp3, third_day.mp3, second_wind.mp3]",
                PlaybackQueue.getInstance(home).getQueue().toString());
        assertEquals("First Light", PlaybackQueue.getInstance(home).getCurrentSong().getTitle());
    }

    /** Play next puts the song right after the current one, moving it if already queued. */
    @Test
    public void playNextOrder() {
        PlaybackQueue queue = PlaybackQueue.getInstance(RuntimeEnvironment.getApplication());
        queue.addNext(track("a"));
        assertEquals("[a.mp3]", queue.getQueue().toString());
        assertEquals(0, queue.getCurrentIndex());

        queue.addSong(track("b"), false);
        queue.addSong(track("c"), false);
        queue.addNext(track("d"));
        assertEquals("[a.mp3, d.mp3, b.mp3, c.mp3]", queue.getQueue().toString());

        queue.addNext(track("c"));
        assertEquals("[a.mp3, c.mp3, d.mp3, b.mp3]", queue.getQueue().toString());

        queue.setCurrentIndex(3);
        queue.addNext(track("e"));
        assertEquals("[a.mp3, c.mp3, d.mp3, b.mp3, e.mp3]", queue.getQueue().toString());
        assertEquals("b.mp3", queue.getCurrentSong().toString());

        // A song queued before the playing one moves to follow it; the playing one stays current.
        queue.addNext(track("a"));
        assertEquals("[c.mp3, d.mp3, b.mp3, a.mp3, e.mp3]", queue.getQueue().toString());
        assertEquals("b.mp3", queue.getCurrentSong().toString());
    }

    private static Track track(String name) {
        return new Track(new File("/music/" + name + ".mp3"), new Song());
    }

    private static Toolbar toolbar(MusicaHomeActivity home) {
        return home.findViewById(R.id.toolbar);
    }

    private static List<String> menuTitles(MusicaHomeActivity home) {
        Menu menu = toolbar(home).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Picks the item from the toolbar's menu. */
    private static void choose(MusicaHomeActivity home, int itemId) throws Exception {
        idle(300);
        assertTrue(toolbar(home).getMenu().performIdentifierAction(itemId, 0));
    }

    private static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("The toolbar has no navigation button");
    }

    /** The song's row, once the list (loaded in the background) shows it. */
    private static View row(MusicaHomeActivity home, String title) throws Exception {
        ListView list = home.findViewById(R.id.songsList);
        idleUntil(() -> findRow(list, title) != null);
        return findRow(list, title);
    }

    private static View findRow(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.songTitleTextView)).getText().toString().equals(title)) {
                return row;
            }
        }
        return null;
    }

    /** Lets the app run until the condition holds; background work takes its own time. */
    private static void idleUntil(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle(50);
        }
        assertTrue("Timed out waiting", condition.getAsBoolean());
    }

    /** Opens the row's menu (its "more" button) and taps the item in the popup that shows. */
    private static void rowMenu(MusicaHomeActivity home, String title, int itemId) throws Exception {
        row(home, title).findViewById(R.id.optionsImageView).performClick();
        idle(300);
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView items = listIn(windows.get(windows.size() - 1));
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                idle(300);
                return;
            }
        }
        throw new AssertionError("The popup has no item " + itemId);
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The player shows the song, the player service was started and told to play (201). */
    private static void assertPlaying(MusicaHomeActivity home, String title) {
        assertEquals(title, PlaybackQueue.getInstance(home).getCurrentSong().getTitle());
        assertEquals(title, ((TextView) home.findViewById(R.id.songTitleTextViewHeader)).getText().toString());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertTrue(app.getAllStartedServices().stream().anyMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(MusicaPlayerService.class.getName())));
        assertTrue(app.getBroadcastIntents().stream().anyMatch(i -> "MUSICA_PLAY_CONTROL".equals(i.getAction())
                && i.getIntExtra("CONTROL_PLAY_SELECTED_ACTION", 0) == 201));
    }
}
