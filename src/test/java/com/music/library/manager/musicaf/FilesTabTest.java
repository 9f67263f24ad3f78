/*
 * Drives the file browser page, item 1 of the main pager, over a storage folder whose Music folder
 * holds two songs. Tests add files there with copySong() and mkdirs() before or after opening the
 * tab. rows() reads every adapter item as a File name, while tap() clicks the on-screen row at
 * that name's index, so a name must be listed and scrolled into view before it is tapped. Refresh
 * and select-all run through the fragment's onOptionsItemSelected with the item taken from the
 * toolbar's current menu. restart() checks that the last folder is remembered.
 */
package com.music.library.manager.musicaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import host.Phone;
import host.ShadowStorageVolumes;

/** The Files tab: browsing the storage's folders, playing a file, the up bar, refresh and select-all. */
public class FilesTabTest extends AppTestBase {

    /**
     * The Music folder's starting files, in the order the list shows them.
     */
    private static final List<String> SONG_FILES = List.of("first_light.mp3", "second_wind.mp3");

    @Test
    public void filesTabOpensAFolderAndPlaysTheTappedFile() throws Exception {
        MusicaHomeActivity home = start();
        View files = openFilesTab(home);
        assertEquals(Phone.storage().getAbsolutePath(), path(files));
        assertTrue(rows(files).contains("Music"));

        tap(files, "Music");
        assertEquals(music().getAbsolutePath(), path(files));
        assertEquals(SONG_FILES, rows(files));

        tap(files, "second_wind.mp3");
        idle(1500);
        assertEquals("Second Wind", text(home, R.id.songTitleTextViewHeader));
    }

    @Test
    public void foldersComeFirstThenAudioFilesAndAFolderWithoutAudioShowsItsEmptyView() throws Exception {
        MusicaHomeActivity home = start();
        copySong("first_light.mp3", new File(music(), "zeta/z.mp3"));
        copySong("first_light.mp3", new File(music(), "Alpha/a.mp3"));
        copySong("first_light.mp3", new File(music(), "B_side.MP3"));
        copySong("first_light.mp3", new File(music(), ".hidden.mp3"));
        Files.writeString(new File(music(), "notes.txt").toPath(), "not audio");
        Files.writeString(mkdirs(new File(music(), "Docs")).toPath().resolve("readme.txt"), "not audio");
        mkdirs(new File(music(), "Empty"));

        View files = openFilesTab(home);
        tap(files, "Music");
        // Folders come before files. Both are ordered by name ignoring case, so "zeta" follows
        // "Docs" and "B_side.MP3" leads the files. The upper-case extension still counts as audio.
        // The dot-prefixed file, the text file and the folder with nothing in it are left out, but
        // "Docs" is listed even though it holds only text.
        assertEquals(List.of("Alpha", "Docs", "zeta", "B_side.MP3", "first_light.mp3", "second_wind.mp3"), rows(files));
        // While rows are shown, the empty-folder layout is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, files.findViewById(R.id.emptyFolderLayout).getVisibility());

        tap(files, "Docs");
        assertEquals(new File(music(), "Docs").getAbsolutePath(), path(files));
        assertEquals(List.of(), rows(files));
        assertEquals(View.VISIBLE, files.findViewById(R.id.emptyFolderLayout).getVisibility());
    }

    @Test
    public void upBarGoesToTheParentFolderThenToTheStorageDisks() throws Exception {
        MusicaHomeActivity home = start();
        View files = openFilesTab(home);
        tap(files, "Music");

        // The first Up goes from Music to the storage root.
        up(files);
        assertEquals(Phone.storage().getAbsolutePath(), path(files));
        assertTrue(rows(files).contains("Music"));

        // A second Up replaces the file list with the disk list, which has one entry named by the
        // storage path.
        up(files);
        ViewGroup disks = files.findViewById(R.id.availableDisksLayout);
        assertEquals(View.VISIBLE, disks.getVisibility());
        assertEquals(View.INVISIBLE, files.findViewById(R.id.filesListLayout).getVisibility());
        assertEquals(1, disks.getChildCount());
        View disk = disks.getChildAt(0);
        assertEquals(Phone.storage().getAbsolutePath(), text(disk, R.id.diskName));

        // Tapping that disk shows the file list again at the storage root.
        disk.performClick();
        idle(500);
        assertEquals(View.VISIBLE, files.findViewById(R.id.filesListLayout).getVisibility());
        assertEquals(Phone.storage().getAbsolutePath(), path(files));
        assertTrue(rows(files).contains("Music"));
    }

    /** With an SD card in and the app's folder on the shared storage unavailable, the disks still show. */
    @Test
    @Config(shadows = ShadowStorageVolumes.class)
    public void disksShowWhileTheAppFolderOnTheSharedStorageIsUnavailable() throws Exception {
        Phone.installSdCard(AUDIO);
        try {
            View files = openFilesTab(start());
            // The state of the shared storage changes only after the tab has opened, so only the
            // disk list built by the next Up sees it.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
            up(files);
            ViewGroup disks = files.findViewById(R.id.availableDisksLayout);
            assertEquals(Phone.storage().getAbsolutePath(), text(disks.getChildAt(0), R.id.diskName));
        } finally {
            // The SD card is removed even when an assertion fails.
            Phone.removeSdCard();
        }
    }

    @Test
    public void refreshRescansTheFolderAndListsItAgain() throws Exception {
        MusicaHomeActivity home = start();
        View files = openFilesTab(home);
        tap(files, "Music");
        copySong("second_wind.mp3", new File(music(), "added.mp3"));
        // A file added after the folder was listed does not show up until a refresh.
        assertEquals(SONG_FILES, rows(files));

        fileBrowser(home).onOptionsItemSelected(menuItem(home, R.id.menu_refresh));
        idle(1000);
        // "added.mp3" sorts first by name.
        assertEquals(List.of("added.mp3", "first_light.mp3", "second_wind.mp3"), rows(files));
    }

    @Test
    public void selectAllSelectsEveryAudioFileButNoFolder() throws Exception {
        MusicaHomeActivity home = start();
        copySong("first_light.mp3", new File(music(), "Alpha/a.mp3"));
        View files = openFilesTab(home);
        tap(files, "Music");

        fileBrowser(home).onOptionsItemSelected(menuItem(home, R.id.action_file_select_all));
        idle(500);
        // The title counts the two audio files. The ticks read the folder Alpha, then the two
        // files, so only the folder stays unticked.
        assertEquals("2", toolbar(home).getTitle().toString());
        assertEquals(List.of(false, true, true), checked(files));

        // Back ends the selection and clears every tick.
        home.onBackPressed();
        idle(500);
        assertEquals(home.getString(R.string.app_name), toolbar(home).getTitle().toString());
        assertEquals(List.of(false, false, false), checked(files));
    }

    @Test
    public void lastFolderIsOpenedAgainAfterRestartAndAGoneFolderShowsTheDisks() throws Exception {
        MusicaHomeActivity home = start();
        tap(openFilesTab(home), "Music");

        View files = openFilesTab(restart());
        assertEquals(music().getAbsolutePath(), path(files));
        assertEquals(SONG_FILES, rows(files));

        // File.delete removes only empty folders, so the files go first and then Music itself.
        for (File f : music().listFiles()) {
            assertTrue(f.delete());
        }
        assertTrue(music().delete());
        files = openFilesTab(restart());
        // With the remembered folder gone, the tab opens on the disk list.
        assertEquals(View.VISIBLE, files.findViewById(R.id.availableDisksLayout).getVisibility());
        assertEquals(View.INVISIBLE, files.findViewById(R.id.filesListLayout).getVisibility());
    }

    private static File music() {
        return new File(Phone.storage(), "Music");
    }

    private static File mkdirs(File dir) {
        dir.mkdirs();
        return dir;
    }

    private static void copySong(String name, File to) throws Exception {
        // The parent folders are made first. Files.copy fails if the target already exists.
        mkdirs(to.getParentFile());
        Files.copy(new File(music(), name).toPath(), to.toPath());
    }

    private static FileBrowserFragment fileBrowser(MusicaHomeActivity home) {
        return (FileBrowserFragment) MainFragment.getInstance(home).getPagerAdapter().getItem(1);
    }

    private static View openFilesTab(MusicaHomeActivity home) throws Exception {
        tab(home, 1).performClick();
        idle(1000);
        return fileBrowser(home).getView();
    }

    /** The item of the toolbar's menu as it is shown now. */
    private static MenuItem menuItem(MusicaHomeActivity home, int id) {
        MenuItem item = toolbar(home).getMenu().findItem(id);
        // The test fails here if the item is missing or hidden, instead of later with a null.
        assertTrue("menu item shown", item != null && item.isVisible());
        return item;
    }

    private static String path(View files) {
        return text(files, R.id.filePathTextView);
    }

    /** The names the list shows, in its order (also those scrolled off the screen). */
    private static List<String> rows(View files) {
        ListView list = files.findViewById(R.id.filesList);
        List<String> names = new ArrayList<>();
        // getCount covers the whole adapter, not only the laid-out children.
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((File) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    /** Whether each row shows its selection tick. */
    private static List<Boolean> checked(View files) {
        ListView list = files.findViewById(R.id.filesList);
        List<Boolean> ticks = new ArrayList<>();
        // Only the children that are laid out are read, so rows scrolled off the screen are not
        // included.
        for (int i = 0; i < list.getChildCount(); i++) {
            View tick = list.getChildAt(i).findViewById(R.id.checkboxImageView);
            ticks.add(tick.getVisibility() == View.VISIBLE && tick.getAlpha() > 0.5f);
        }
        return ticks;
    }

    private static void tap(View files, String name) throws Exception {
        ListView list = files.findViewById(R.id.filesList);
        int index = rows(files).indexOf(name);
        assertTrue(name + " listed", index >= 0);
        // Child indexes start at the first visible position, so the index in the list is shifted
        // by it. For example, item 3 with first visible position 1 is child 2.
        list.getChildAt(index - list.getFirstVisiblePosition()).performClick();
        idle(500);
    }

    private static void up(View files) throws Exception {
        files.findViewById(R.id.upButtonLayout).performClick();
        idle(500);
    }
}
