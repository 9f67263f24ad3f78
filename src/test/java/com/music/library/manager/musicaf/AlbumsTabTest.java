/*
 * Drives the Albums tab through the real home screen and checks what a user sees. This covers the
 * two albums of the test MP3s, search by name or artist, a refresh that picks up a new file, an
 * album's detail, playback from it, the long-press selection and the favourite hearts. Each test
 * starts the app with start() or with a folder built by dawnAlbum. It reaches the grid through
 * openAlbumsTab and an album through openAlbum, and both wait until background loading fills the
 * list. A recording media provider checks that cursors and cover files are closed.
 */
package com.music.library.manager.musicaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.music.library.manager.musicaf.core.FavoriteManager;
import com.music.library.manager.musicaf.core.PlaybackQueue;

import org.jaudiotagger.tag.FieldKey;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import host.AppStart;
import host.Phone;

/** The Albums tab: the grid, its search and refresh, an album's detail, Play all and the hearts. */
public class AlbumsTabTest extends AppTestBase {

    /**
     * Gives each test that calls dawnAlbum a fresh folder, which is deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void gridShowsEachAlbumWithArtistAndArt() throws Exception {
        RecyclerView grid = openAlbumsTab(start());

        assertEquals(List.of("Dawn / Test Band", "Dusk / Other Artist"), albums(grid));
        // Two columns: the second album sits beside the first.
        assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(1).getTop());
        assertTrue(grid.getChildAt(1).getLeft() >= grid.getChildAt(0).getRight());
        // Dawn shows its track's embedded cover, Dusk (no cover) the fallback art.
        Bitmap fallback = BitmapFactory.decodeResource(grid.getResources(), R.drawable.ic_app_icon_flat_gray_512);
        assertEquals(16, art(grid.getChildAt(0)).getWidth());
        // sameAs compares size and pixels, so Dawn's art must differ from the fallback resource
        // and Dusk's art must equal it.
        assertFalse(art(grid.getChildAt(0)).sameAs(fallback));
        assertTrue(art(grid.getChildAt(1)).sameAs(fallback));
    }

    /** Each cell's art lookup closes the album row's cursor and the cover file it opened. */
    @Test
    public void artLookupsCloseTheirCursorsAndFiles() throws Exception {
        Phone.install(AUDIO);
        // Registered under MediaStore.AUTHORITY before the launch, so the app's album queries and
        // cover opens go through Recording.
        Robolectric.buildContentProvider(Recording.class).create(MediaStore.AUTHORITY);
        openAlbumsTab(AppStart.launchHome());

        // Without this check an empty recording would pass the loops below, because they would
        // assert nothing.
        assertFalse(Recording.cursors.isEmpty() || Recording.files.isEmpty());
        for (Cursor c : Recording.cursors) assertTrue(c.isClosed());
        // getFd on a closed ParcelFileDescriptor throws IllegalStateException, so the throw proves
        // that the file was closed.
        for (ParcelFileDescriptor f : Recording.files) assertThrows(IllegalStateException.class, f::getFd);
    }

    /** The phone's media provider, keeping what it hands out for album rows and covers. */
    public static class Recording extends Phone.MediaProvider {
        static final List<Cursor> cursors = new ArrayList<>();
        static final List<ParcelFileDescriptor> files = new ArrayList<>();

        /**
         * Synchronized because background loads may call the provider at the same time, and the
         * lists are plain ArrayLists.
         */
        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Cursor c = super.query(uri, projection, selection, args, order);
            // Only album queries are recorded; other queries pass through unrecorded.
            if (uri.getPath().endsWith("/albums")) cursors.add(c);
            return c;
        }

        @Override
        public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            ParcelFileDescriptor f = super.openFile(uri, mode);
            files.add(f);
            return f;
        }
    }

    @Test
    public void searchFindsAlbumsByName() throws Exception {
        MusicaHomeActivity home = start();
        openAlbumsTab(home);

        // The lowercase query "dawn" finds "Dawn", so case is ignored.
        assertEquals(List.of("Dawn / Test Band"), search(home, "dawn"));
    }

    @Test
    public void searchMatchesNameOrArtistAndStripsEscapeEntries() throws Exception {
        MusicaHomeActivity home = start();
        openAlbumsTab(home);

        assertEquals(List.of("Dusk / Other Artist"), search(home, "other"));
        assertEquals(List.of(), search(home, "zzz"));
        // An escape entry such as backslash-0 is removed as plain text before matching.
        assertEquals(List.of("Dusk / Other Artist"), search(home, "DUSK\\0"));
        // An empty query shows every album again.
        assertEquals(List.of("Dawn / Test Band", "Dusk / Other Artist"), search(home, ""));
    }

    @Test
    public void refreshReloadsTheAlbums() throws Exception {
        MusicaHomeActivity home = start();
        RecyclerView grid = openAlbumsTab(home);
        File noon = music("noon.mp3");
        // The copy of Second Wind keeps its artist, and retagging it to album Noon adds a third
        // album by Other Artist. The grid shows it only after the refresh.
        Files.copy(new File(AUDIO, "second_wind.mp3").toPath(), noon.toPath());
        retag(noon, FieldKey.ALBUM, "Noon");

        toolbar(home).getMenu().performIdentifierAction(R.id.menu_refresh, 0);
        idleUntil(() -> grid.getChildCount() == 3);

        assertEquals(List.of("Dawn / Test Band", "Dusk / Other Artist", "Noon / Other Artist"), albums(grid));
    }

    @Test
    public void tappingAnAlbumOpensItsDetailAndBackReturnsToTheGrid() throws Exception {
        MusicaHomeActivity home = start();
        RecyclerView grid = openAlbumsTab(home);

        openAlbum(grid, "Dawn");
        // The detail replaces the grid, so the grid's view is gone from the screen.
        assertNull(home.findViewById(R.id.albumsBrowserRecyclerView));
        RecyclerView songs = home.findViewById(R.id.mediaDetailRecyclerView);
        View detail = (View) songs.getParent();
        assertEquals("Dawn", text(detail, R.id.mediaMasterTextView));
        // The count is printed with a fixed word, so one song reads "1 Songs".
        assertEquals("1 Songs", text(detail, R.id.songsCountTextView));
        ImageView cover = detail.findViewById(R.id.coverArtImageView);
        assertEquals(16, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
        // The shared element: the cover takes the tapped grid art's transition name.
        assertEquals("TransitionName_0", cover.getTransitionName());
        assertEquals("First Light", ((TextView) songs.getChildAt(0).findViewById(R.id.songNameTextView)).getText());

        home.onBackPressed();
        idle(500);
        assertNull(home.findViewById(R.id.mediaDetailRecyclerView));
        assertEquals(List.of("Dawn / Test Band", "Dusk / Other Artist"),
                albums(home.findViewById(R.id.albumsBrowserRecyclerView)));
    }

    @Test
    public void playAllMakesTheAlbumTheQueueAndPlaysTheFirstSong() throws Exception {
        // Dawn gets three songs: First Light, dawn_0 titled Zenith and dawn_1 titled Morning.
        MusicaHomeActivity home = AppStart.launch(dawnAlbum("Zenith", "Morning"));
        openAlbum(openAlbumsTab(home), "Dawn");
        assertEquals("3 Songs", text(home, R.id.songsCountTextView));

        home.findViewById(R.id.playAllTextView).performClick();
        idle(1500);

        // The album's songs by title.
        assertEquals("[first_light.mp3, dawn_1.mp3, dawn_0.mp3]", PlaybackQueue.getInstance(home).getQueue().toString());
        assertPlaying(home, "First Light");
    }

    @Test
    public void tappingASongOfTheAlbumPlaysIt() throws Exception {
        MusicaHomeActivity home = start();
        openAlbum(openAlbumsTab(home), "Dusk");

        RecyclerView songs = home.findViewById(R.id.mediaDetailRecyclerView);
        songs.getChildAt(0).performClick();
        idle(1500);

        // Tapping one song queues only that song, not the whole album.
        assertEquals("[second_wind.mp3]", PlaybackQueue.getInstance(home).getQueue().toString());
        assertPlaying(home, "Second Wind");
    }

    @Test
    public void longPressOnAnAlbumSongSelectsItAndBackEndsTheSelection() throws Exception {
        MusicaHomeActivity home = start();
        openAlbum(openAlbumsTab(home), "Dawn");
        View row = ((RecyclerView) home.findViewById(R.id.mediaDetailRecyclerView)).getChildAt(0);

        row.performLongClick();
        idle(300);
        // While selecting, the toolbar title is the number of selected songs and the menu holds
        // the selection's actions.
        assertEquals("1", toolbar(home).getTitle().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.checkboxImageView).getVisibility());
        assertEquals(List.of("Play now", "Add to queue", "Edit tags"), menuTitles(home));

        home.onBackPressed();
        idle(300);
        // Back ends the selection and restores the title, but the screen stays on the album detail
        // rather than the grid.
        assertEquals("Musica", toolbar(home).getTitle().toString());
        assertEquals(View.GONE, row.findViewById(R.id.checkboxImageView).getVisibility());
        assertEquals("Dawn", text(home, R.id.mediaMasterTextView));
    }

    @Test
    public void afterPlayNowOfTheSelectionATapOnAnAlbumSongPlaysIt() throws Exception {
        MusicaHomeActivity home = start();
        openAlbum(openAlbumsTab(home), "Dusk");
        View row = ((RecyclerView) home.findViewById(R.id.mediaDetailRecyclerView)).getChildAt(0);
        row.performLongClick();
        idle(300);
        assertTrue(toolbar(home).getMenu().performIdentifierAction(R.id.menu_play_now, 0));
        // Waits until the selected song alone is in the queue before tapping, so the tap meets a
        // finished Play now.
        idleUntil(() -> PlaybackQueue.getInstance(home).getQueueSize() == 1);
        idle(1500);

        // Play now ended the selection, so this tap plays the song instead of toggling its
        // checkbox; the title is back to normal.
        row.performClick();
        idle(1500);
        assertEquals("Musica", toolbar(home).getTitle().toString());
        assertPlaying(home, "Second Wind");
    }

    @Test
    public void rowMenuPlayNextPutsTheAlbumSongAfterThePlayingOne() throws Exception {
        MusicaHomeActivity home = AppStart.launch(dawnAlbum("Zenith", "Morning"));
        RecyclerView grid = openAlbumsTab(home);
        openAlbum(grid, "Dawn");
        // Playing Dawn first makes the queue First Light, Morning (dawn_1), Zenith (dawn_0), with
        // First Light current.
        home.findViewById(R.id.playAllTextView).performClick();
        idle(1500);
        home.onBackPressed();
        idle(500);
        openAlbum(home.findViewById(R.id.albumsBrowserRecyclerView), "Dusk");

        // Allows 300 ms for the popup to open and 300 ms after the tap for the queue to change.
        rowMenu(((RecyclerView) home.findViewById(R.id.mediaDetailRecyclerView)).getChildAt(0), R.id.play_next, 300, 300);

        // Play next inserts Second Wind at index 1, right after the current song, and the current
        // song does not change.
        assertEquals("[first_light.mp3, second_wind.mp3, dawn_1.mp3, dawn_0.mp3]",
                PlaybackQueue.getInstance(home).getQueue().toString());
        assertEquals("First Light", PlaybackQueue.getInstance(home).getCurrentSong().getTitle());
    }

    /** A row reused for another song while scrolling leaves the first song's heart as it was. */
    @Test
    public void heartStaysWithItsSongWhenTheRowIsReused() throws Exception {
        // Five copies join First Light in Dawn, so the list has rows to scroll past and reuse.
        MusicaHomeActivity home = AppStart.launch(dawnAlbum("Song A", "Song B", "Song C", "Song D", "Song E"));
        openAlbum(openAlbumsTab(home), "Dawn");
        RecyclerView songs = home.findViewById(R.id.mediaDetailRecyclerView);
        heart(songs.getChildAt(0)).performClick();
        File firstLight = music("first_light.mp3");
        assertTrue(FavoriteManager.getInstance(home).isFavorite(firstLight));

        // Scrolls down 600 px in steps of 100 and back up the same amount, so child 0 is First
        // Light again.
        for (int i = 0; i < 6; i++) {
            songs.scrollBy(0, 100);
            idle(100);
        }
        for (int i = 0; i < 6; i++) {
            songs.scrollBy(0, -100);
            idle(100);
        }

        assertTrue(FavoriteManager.getInstance(home).isFavorite(firstLight));
        assertEquals("First Light", ((TextView) songs.getChildAt(0).findViewById(R.id.songNameTextView)).getText());
        // After the rows are rebound, the heart must reflect the stored favourite and not any
        // state the reused row carried.
        assertTrue(heart(songs.getChildAt(0)).isChecked());
    }

    /** The test songs plus copies of First Light, in album Dawn, named dawn_N.mp3 with these titles. */
    private File dawnAlbum(String... titles) throws Exception {
        // Both test MP3s are copied as well, so Dusk still exists next to the enlarged Dawn.
        File music = withTestSongs(folder.newFolder());
        for (int i = 0; i < titles.length; i++) {
            // Each copy keeps First Light's tags, including album Dawn. Only the title is changed,
            // so the file names dawn_N map to the given titles by index.
            File copy = new File(music, "dawn_" + i + ".mp3");
            Files.copy(new File(AUDIO, "first_light.mp3").toPath(), copy.toPath());
            retag(copy, FieldKey.TITLE, titles[i]);
        }
        return music;
    }

    /** Taps the Albums tab and returns its grid once the albums (loaded in the background) show. */
    private static RecyclerView openAlbumsTab(MusicaHomeActivity home) throws Exception {
        // Index 3 is the Albums tab in the order that tab() documents.
        tab(home, 3).performClick();
        idle(1000);
        RecyclerView grid = home.findViewById(R.id.albumsBrowserRecyclerView);
        // The grid stays empty until the background load ends. idleUntil fails after 100 waits of
        // 50 ms each.
        idleUntil(() -> grid.getChildCount() > 0);
        return grid;
    }

    private static List<String> albums(RecyclerView grid) {
        List<String> albums = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            // Each cell becomes "name / artist", the form every assertion in this class compares.
            albums.add(text(cell, R.id.albumNameTextView) + " / " + text(cell, R.id.albumArtistTextView));
        }
        return albums;
    }

    private static Bitmap art(View cell) {
        // Throws ClassCastException if the cell's image is not a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.albumCircleImageView)).getDrawable()).getBitmap();
    }

    private static void openAlbum(RecyclerView grid, String name) throws Exception {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (text(grid.getChildAt(i), R.id.albumNameTextView).equals(name)) {
                // Taken before the click, while the grid is still on screen, so the wait below can
                // find the detail list from the activity's root.
                View activity = grid.getRootView();
                // The click goes to the cell's rowView, not to the cell itself.
                grid.getChildAt(i).findViewById(R.id.rowView).performClick();
                idleUntil(() -> {
                    RecyclerView songs = activity.findViewById(R.id.mediaDetailRecyclerView);
                    return songs != null && songs.getChildCount() > 0;
                });
                return;
            }
        }
        // The message lists the albums shown, so a failing test reveals what the grid held.
        throw new AssertionError("No album " + name + " in " + albums(grid));
    }

    private static CheckBox heart(View row) {
        return row.findViewById(R.id.favouriteImageView);
    }

    /** Types the query into the toolbar's search field and returns the albums shown. */
    private static List<String> search(MusicaHomeActivity home, String query) throws Exception {
        typeSearch(home, query);
        // Allows 300 ms for the filtered grid to show before reading it.
        idle(300);
        return albums(home.findViewById(R.id.albumsBrowserRecyclerView));
    }
}
