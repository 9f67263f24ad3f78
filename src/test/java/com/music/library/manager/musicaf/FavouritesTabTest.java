/*
 * These tests store favourites either through the player's heart or directly through
 * FavoriteManager, then read the Favourites page, which is item 2 of the main pager, from the song
 * RecyclerView's attached rows. shown() keeps the on-screen order, titles() sorts it, and row()
 * maps a title to its row view by the same index. The tests also use restart() and AppStart to
 * check what survives a new activity, and drive search, the row heart, the row menu and the
 * selection mode against that list.
 */
package com.music.library.manager.musicaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.music.library.manager.musicaf.core.FavoriteManager;
import com.music.library.manager.musicaf.core.Track;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.AppStart;

/** The Favourites tab: what it lists, its search, the heart on each row, and the stored favourites. */
public class FavouritesTabTest extends AppTestBase {

    @Test
    public void heartOnThePlayerPutsThePlayingSongInTheFavouritesTab() throws Exception {
        MusicaHomeActivity home = start();
        ((ListView) home.findViewById(R.id.songsList)).getChildAt(0).performClick();
        idle(1500);
        home.findViewById(R.id.favImageView).performClick();
        assertEquals(home.getString(R.string.added_favourite), ShadowToast.getTextOfLatestToast());

        View favourites = openFavouritesTab(home);
        assertEquals(List.of("First Light"), titles(favourites));
        View row = row(favourites, "First Light");
        assertEquals("Test Band", text(row, R.id.songArtistTextView));
        // The duration shows as minutes and seconds, and the cover shows as a bitmap.
        assertEquals("00:01", text(row, R.id.songTimeTextView));
        BitmapDrawable cover = (BitmapDrawable) ((ImageView) row.findViewById(R.id.coverArtImageView)).getDrawable();
        assertEquals(16, cover.getBitmap().getWidth());
        assertEquals(View.GONE, favourites.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void favouritesAreKeptAcrossRestartsUntilUntickedOrTheirFileIsGone() throws Exception {
        MusicaHomeActivity home = start();
        // Before any favourite exists, the tab shows its empty view.
        assertEquals(View.VISIBLE, openFavouritesTab(home).findViewById(R.id.emptyView).getVisibility());
        addFavourites(home, "first_light.mp3", "second_wind.mp3");

        // restart() gives a new home activity, so the two titles must have been stored rather than
        // held in memory.
        View favourites = openFavouritesTab(restart());
        assertEquals(List.of("First Light", "Second Wind"), titles(favourites));
        untick(favourites, "First Light");
        assertEquals(List.of("Second Wind"), titles(favourites));

        assertEquals(List.of("Second Wind"), titles(openFavouritesTab(restart())));

        // Once the second song's file is deleted, the next start drops it from the list and shows
        // the empty view again.
        assertTrue(music("second_wind.mp3").delete());
        favourites = openFavouritesTab(restart());
        assertEquals(List.of(), titles(favourites));
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void favouritesPageBesideTheSongsListsThemWhenTheAppIsOpenedAgainAfterBack() throws Exception {
        MusicaHomeActivity home = start();
        addFavourites(home, "first_light.mp3", "second_wind.mp3");
        openFavouritesTab(home);
        // The test goes back to the Songs tab, leaves with Back and destroys the finished
        // activity, so launchHome() builds a fresh activity whose Favourites page has not been
        // selected yet.
        tab(home, 0).performClick();
        idle(500);
        home.onBackPressed();
        AppStart.destroyFinishedHome();

        home = AppStart.launchHome();
        // The page a swipe from Songs shows, before it is selected.
        View favourites = MainFragment.getInstance(home).getPagerAdapter().getItem(2).getView();
        assertEquals(List.of("First Light", "Second Wind"), titles(favourites));
    }

    @Test
    public void searchMatchesTitleAlbumOrArtistWithoutTheEscapeCharacters() throws Exception {
        MusicaHomeActivity home = start();
        addFavourites(home, "first_light.mp3", "second_wind.mp3");
        View favourites = openFavouritesTab(home);

        // "wind" matches a title. "DAWN" matches the album of First Light regardless of case.
        // "other art" matches the artist of Second Wind. "Fir'st" still finds First Light because
        // the apostrophe is ignored. An empty query brings back every favourite.
        search(home, "wind");
        assertEquals(List.of("Second Wind"), titles(favourites));
        search(home, "DAWN");
        assertEquals(List.of("First Light"), titles(favourites));
        search(home, "other art");
        assertEquals(List.of("Second Wind"), titles(favourites));
        search(home, "Fir'st");
        assertEquals(List.of("First Light"), titles(favourites));
        search(home, "jazz");
        assertEquals(List.of(), titles(favourites));
        search(home, "");
        assertEquals(List.of("First Light", "Second Wind"), titles(favourites));
    }

    @Test
    public void untickedFavouriteStaysGoneOnTheNextSearch() throws Exception {
        MusicaHomeActivity home = start();
        addFavourites(home, "first_light.mp3", "second_wind.mp3");
        View favourites = openFavouritesTab(home);

        // A favourite unticked before a search must not come back when the search filters the list
        // again, even when the query matches it or is emptied.
        untick(favourites, "First Light");
        search(home, "light");
        assertEquals(List.of(), titles(favourites));
        search(home, "");
        assertEquals(List.of("Second Wind"), titles(favourites));
    }

    @Test
    public void rowMenuAfterARemovalActsOnTheSongItsRowShows() throws Exception {
        MusicaHomeActivity home = start();
        addFavourites(home, "first_light.mp3", "second_wind.mp3");
        View favourites = openFavouritesTab(home);

        // The test unticks whichever row comes first and then uses the menu of the row that moves
        // up into its place. The queue must get the song that row shows, not the one that used to
        // be at that position.
        untick(favourites, shown(favourites).get(0));
        String left = shown(favourites).get(0);
        rowMenu(row(favourites, left), R.id.add_to_queue, 500, 1000);
        assertEquals(List.of(left), queueTitles());
    }

    @Test
    public void endedSelectionForgetsItsRowsSoTheyCanBeSelectedAgain() throws Exception {
        MusicaHomeActivity home = start();
        addFavourites(home, "first_light.mp3", "second_wind.mp3");
        View favourites = openFavouritesTab(home);

        // The long press opens the selection with First Light. The tap adds Second Wind, so the
        // title becomes "2". Tapping First Light again removes it, so the title drops to "1".
        row(favourites, "First Light").performLongClick();
        row(favourites, "Second Wind").performClick();
        idle(500);
        assertEquals("2", toolbar(home).getTitle().toString());
        row(favourites, "First Light").performClick();
        idle(500);
        assertEquals("1", toolbar(home).getTitle().toString());
        assertEquals(List.of("Second Wind"), selected(favourites));

        // Back ends the selection: the title returns to the app name and no tick remains.
        home.onBackPressed();
        idle(500);
        assertEquals(home.getString(R.string.app_name), toolbar(home).getTitle().toString());
        assertEquals(List.of(), selected(favourites));

        // A new long press counts only Second Wind, so the rows of the ended selection were
        // cleared.
        row(favourites, "Second Wind").performLongClick();
        idle(500);
        assertEquals("1", toolbar(home).getTitle().toString());
        assertEquals(List.of("Second Wind"), selected(favourites));
    }

    @Test
    public void afterTheSelectionsCloseButtonATapPlaysTheSong() throws Exception {
        MusicaHomeActivity home = start();
        addFavourites(home, "first_light.mp3", "second_wind.mp3");
        View favourites = openFavouritesTab(home);
        row(favourites, "First Light").performLongClick();
        idle(500);
        // The toolbar's navigation button closes the selection, just as Back does.
        navigationButton(toolbar(home)).performClick();
        idle(500);

        // With no selection open, a tap plays the song instead of ticking it. Playback and the
        // app-name title are both checked.
        row(favourites, "Second Wind").performClick();
        idle(1500);
        assertEquals(home.getString(R.string.app_name), toolbar(home).getTitle().toString());
        assertPlaying(home, "Second Wind");
    }

    /** Marks the files of the phone's Music folder as favourites, as the player's heart does. */
    private static void addFavourites(MusicaHomeActivity home, String... names) {
        for (String name : names) {
            // Each name is resolved to a file in the Music folder and stored as a Track of that
            // file.
            FavoriteManager.getInstance(home).addFavorite(new Track(music(name)));
        }
    }

    private static View openFavouritesTab(MusicaHomeActivity home) throws Exception {
        tab(home, 2).performClick();
        idle(1000);
        // The page view is taken from the pager adapter's item 2 rather than found in the view
        // tree.
        return MainFragment.getInstance(home).getPagerAdapter().getItem(2).getView();
    }

    private static void search(MusicaHomeActivity home, String query) throws Exception {
        typeSearch(home, query);
        idle(500);
    }

    /**
     * Only the attached children are returned, so only rows that are laid out count. The same
     * order is used by shown() and row().
     */
    private static List<View> rows(View favourites) {
        RecyclerView list = favourites.findViewById(R.id.songsRecyclerView);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The rows' titles as shown, top to bottom. */
    private static List<String> shown(View favourites) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(favourites)) {
            titles.add(text(row, R.id.songNameTextView));
        }
        return titles;
    }

    /** The listed titles, sorted: the tab keeps no order of its own (favourites are a set). */
    private static List<String> titles(View favourites) {
        List<String> titles = shown(favourites);
        Collections.sort(titles);
        return titles;
    }

    /** The sorted titles of the rows that show the selection tick. */
    private static List<String> selected(View favourites) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(favourites)) {
            View tick = row.findViewById(R.id.checkboxImageView);
            // A tick counts only when it is visible and more than half opaque, so a hidden or
            // faded tick counts as unselected.
            if (tick.getVisibility() == View.VISIBLE && tick.getAlpha() > 0.5f) {
                titles.add(text(row, R.id.songNameTextView));
            }
        }
        Collections.sort(titles);
        return titles;
    }

    private static View row(View favourites, String title) {
        // shown() and rows() walk the same children, so the title's index is also its row's index.
        // A missing title fails with the message "<title> listed".
        int index = shown(favourites).indexOf(title);
        assertTrue(title + " listed", index >= 0);
        return rows(favourites).get(index);
    }

    private static void untick(View favourites, String title) throws Exception {
        // The row's own heart unticks the favourite, and the wait lets the list update.
        row(favourites, title).findViewById(R.id.favouriteImageView).performClick();
        idle(1000);
    }
}
