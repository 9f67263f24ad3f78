package com.music.library.manager.musicaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.music.library.manager.musicaf.adapter.FileBrowserAdapter;
import com.music.library.manager.musicaf.core.AppState;
import com.music.library.manager.musicaf.core.FavoriteManager;
import com.music.library.manager.musicaf.core.PlaybackQueue;
import com.music.library.manager.musicaf.core.Song;
import com.music.library.manager.musicaf.core.Track;
import com.music.library.manager.musicaf.media.FileUtils;
import com.music.library.manager.musicaf.media.InAppBillingHelper;
import com.music.library.manager.musicaf.service.MusicaPlayerService;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.AppStart;
import host.Phone;
import host.ShadowDecoderWithFiles;
import host.ShadowRetrieverWithArt;
import host.ShadowScannerConnection;

/**
 * Runs a test on the phone of the host (host.Phone) with the two tagged MP3s of
 * src/test/resources/audio: "First Light" (Test Band, Dawn, with cover) and "Second Wind"
 * (Other Artist, Dusk).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRetrieverWithArt.class, ShadowScannerConnection.class, ShadowDecoderWithFiles.class})
public abstract class AppTestBase {

    protected static final File AUDIO = new File("src/test/resources/audio");

    /** Starts each test in a new process: the app's statics are as a cold start leaves them. */
    @Before
    public void newProcess() throws Exception {
        killProcess();
    }

    /** Puts the test MP3s on the phone and starts the app from its launcher. */
    protected MusicaHomeActivity start() throws Exception {
        return AppStart.launch(AUDIO);
    }

    /** The app is killed and started again from the launcher; storage and settings stay. */
    protected MusicaHomeActivity restart() throws Exception {
        killProcess();
        return AppStart.launchHome();
    }

    protected static void idle(long millis) throws Exception {
        AppStart.idle(Duration.ofMillis(millis));
    }

    /** Lets the app run until the condition holds; background work takes its own time. */
    protected static void idleUntil(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle(50);
        }
        assertTrue("Timed out waiting", condition.getAsBoolean());
    }

    /** The text of the TextView with this id under the view. */
    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with this id on the activity's screen. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first view of the type under the view (itself included), depth first; null if none. */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The home screen's toolbar. */
    protected static Toolbar toolbar(MusicaHomeActivity home) {
        return home.findViewById(R.id.toolbar);
    }

    /** The titles of the toolbar's menu items, in order. */
    protected static List<String> menuTitles(MusicaHomeActivity home) {
        Menu menu = toolbar(home).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Types the query into the toolbar's search field. */
    protected static void typeSearch(MusicaHomeActivity home, String query) {
        MenuItem item = toolbar(home).getMenu().findItem(R.id.menu_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, false);
    }

    /** The toolbar's first image button: the drawer button, or the close button of a selection. */
    protected static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("The toolbar has no navigation button");
    }

    /** Taps the toolbar's drawer button and lets the drawer slide open. */
    protected static void openDrawer(MusicaHomeActivity home) throws Exception {
        navigationButton(toolbar(home)).performClick();
        frames(home);
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(home.findViewById(R.id.nav_view)));
    }

    /** Taps the item of the open drawer and lets the drawer slide. */
    protected static void tapDrawerItem(MusicaHomeActivity home, int id) throws Exception {
        home.findViewById(R.id.nav_view).findViewById(id).performClick();
        frames(home);
    }

    /** Draws the screen a few times, as the phone does while the drawer slides. */
    protected static void frames(MusicaHomeActivity home) throws Exception {
        View screen = home.getWindow().getDecorView();
        for (int i = 0; i < 5; i++) {
            idle(100);
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** The home screen's tab at this index: 0 Songs, 1 Files, 2 Favourites, 3 Albums. */
    protected static View tab(MusicaHomeActivity home, int index) {
        return ((ViewGroup) ((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(index);
    }

    /** The state of the player sheet (a BottomSheetBehavior state). */
    protected static int sheetState(MusicaHomeActivity home) {
        return BottomSheetBehavior.from(home.findViewById(R.id.playerControllerView)).getState();
    }

    /** The song's row in the Songs tab, or null while the list does not show it. */
    protected static View findSongRow(MusicaHomeActivity home, String title) {
        ListView list = home.findViewById(R.id.songsList);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.songTitleTextView).equals(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The song's row in the Songs tab, once the list (loaded in the background) shows it. */
    protected static View songRow(MusicaHomeActivity home, String title) throws Exception {
        idleUntil(() -> findSongRow(home, title) != null);
        return findSongRow(home, title);
    }

    /** The titles the Songs tab shows, top to bottom. */
    protected static List<String> songTitles(MusicaHomeActivity home) {
        ListView songs = home.findViewById(R.id.songsList);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < songs.getChildCount(); i++) {
            titles.add(text(songs.getChildAt(i), R.id.songTitleTextView));
        }
        return titles;
    }

    /** The list of the popup menu on screen. */
    protected static ListView popupMenu() {
        return find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
    }

    /** Taps the item of the popup menu on screen that has this title. */
    protected static void choose(String title) {
        ListView items = popupMenu();
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().equals(title)) {
                items.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    /** Opens the row's menu (its "more" button), lets it open for openMs, taps the item, then runs thenMs. */
    protected static void rowMenu(View row, int itemId, long openMs, long thenMs) throws Exception {
        row.findViewById(R.id.optionsImageView).performClick();
        idle(openMs);
        ListView items = popupMenu();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(items.getChildAt(i - items.getFirstVisiblePosition()), i, items.getItemIdAtPosition(i));
                idle(thenMs);
                return;
            }
        }
        throw new AssertionError("The popup has no item " + itemId);
    }

    /** The player shows the song, the player service was started and told to play (201). */
    protected static void assertPlaying(MusicaHomeActivity home, String title) {
        assertEquals(title, PlaybackQueue.getInstance(home).getCurrentSong().getTitle());
        assertEquals(title, text(home, R.id.songTitleTextViewHeader));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertTrue(app.getAllStartedServices().stream().anyMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(MusicaPlayerService.class.getName())));
        assertTrue(app.getBroadcastIntents().stream().anyMatch(i -> "MUSICA_PLAY_CONTROL".equals(i.getAction())
                && i.getIntExtra("CONTROL_PLAY_SELECTED_ACTION", 0) == 201));
    }

    /** Hands a finished activity's result back to the activity that started it. */
    protected static void returnResult(Activity finished, Activity caller) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** The file of this name in the phone's Music folder. */
    protected static File music(String name) {
        return new File(Phone.storage(), "Music/" + name);
    }

    /** Copies the test MP3s into the folder and returns it. */
    protected static File withTestSongs(File folder) throws Exception {
        for (File f : AUDIO.listFiles()) {
            Files.copy(f.toPath(), new File(folder, f.getName()).toPath());
        }
        return folder;
    }

    /** The titles of the queued tracks, in order. */
    protected static List<String> queueTitles() {
        List<String> titles = new ArrayList<>();
        for (Track track : PlaybackQueue.getInstance(RuntimeEnvironment.getApplication()).getQueue()) {
            titles.add(track.getTitle());
        }
        return titles;
    }

    /** A queue track for a file /music/NAME.mp3 that need not exist. */
    protected static Track track(String name) {
        return new Track(new File("/music/" + name + ".mp3"), new Song());
    }

    /** Sets one tag of the audio file. */
    protected static void retag(File file, FieldKey key, String value) throws Exception {
        AudioFile audio = AudioFileIO.read(file);
        audio.getTag().setField(key, value);
        audio.commit();
    }

    /** Clears what the app keeps in static fields, as the end of its process does. */
    protected static void killProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{MusicaHomeActivity.class, MainFragment.class,
                SongBrowserFragment.class, FileBrowserFragment.class, FavouritesBrowserFragment.class,
                AlbumsFragment.class, AlbumDetailFragment.class, PlaybackQueue.class, AppState.class,
                InAppBillingHelper.class, OnlinePhotoSearchActivity.class, MusicaPlayerService.class,
                TagEditorActivity.class, FileUtils.class, FileBrowserAdapter.class}) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                String type = f.getType().getName();
                if (java.lang.reflect.Modifier.isStatic(m) && !java.lang.reflect.Modifier.isFinal(m)
                        && (type.startsWith("com.music.") || type.startsWith("android")
                        || type.startsWith("c.a.") || f.getName().equals("musicFiles"))) {
                    f.setAccessible(true);
                    f.set(null, null);
                } else if (java.lang.reflect.Modifier.isStatic(m) && f.getType() == boolean.class) {
                    f.setAccessible(true);
                    f.set(null, false);
                }
            }
        }
        Field favourites = FavoriteManager.class.getDeclaredField("favorites");
        favourites.setAccessible(true);
        favourites.set(FavoriteManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()), null);
        FileBrowserFragment.currentPath = null;
        AppState.setCurrentFolder("");
        AppState.selectedIndex = 0;
    }
}
