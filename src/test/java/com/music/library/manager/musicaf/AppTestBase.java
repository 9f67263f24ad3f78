package com.music.library.manager.musicaf;

import com.music.library.manager.musicaf.adapter.FileBrowserAdapter;
import com.music.library.manager.musicaf.core.AppState;
import com.music.library.manager.musicaf.core.FavoriteManager;
import com.music.library.manager.musicaf.core.PlaybackQueue;
import com.music.library.manager.musicaf.media.FileUtils;
import com.music.library.manager.musicaf.media.InAppBillingHelper;
import com.music.library.manager.musicaf.service.MusicaPlayerService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import host.AppStart;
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
