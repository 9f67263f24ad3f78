// The app's start in its host: Robolectric plays the phone (see Phone). Run it by name, as the
// README says; the tests launch the app through launch() too.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.music.library.manager.musicaf.MusicaHomeActivity;
import com.music.library.manager.musicaf.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Launches the app by its launcher intent over a folder of audio files, lets it run to the home
 * screen and writes a screenshot of it: {@code -Dmusic=FOLDER -Dscreenshot=FILE.png}, with
 * {@code -Drobolectric.graphicsMode=NATIVE} for real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRetrieverWithArt.class, ShadowScannerConnection.class})
public class AppStart {

    @Test
    public void start() throws Exception {
        MusicaHomeActivity home = launch(new File(System.getProperty("music", "src/test/resources/audio")));
        File shot = new File(System.getProperty("screenshot", "target/home.png"));
        screenshot(home, shot);
        System.out.println("Home screen written to " + shot.getAbsolutePath());
    }

    /** Puts the folder's files on the phone, starts the launcher activity and returns home. */
    public static MusicaHomeActivity launch(File audioFolder) throws Exception {
        Phone.install(audioFolder);
        return launchHome();
    }

    private static ActivityController<MusicaHomeActivity> lastHome;

    /** Starts the launcher activity, as the phone's launcher does, and returns home. */
    public static MusicaHomeActivity launchHome() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        idle(Duration.ofMillis(300));
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<MusicaHomeActivity> home = Robolectric.buildActivity(MusicaHomeActivity.class, next).setup();
        lastHome = home;
        idle(Duration.ofSeconds(2));
        return home.get();
    }

    /**
     * Once the home activity has finished (Back on the last screen), the system pauses, stops and
     * destroys it; Robolectric leaves that to the caller, so this does it.
     */
    public static void destroyFinishedHome() throws InterruptedException {
        if (lastHome != null && lastHome.get().isFinishing()) {
            lastHome.pause().stop().destroy();
            lastHome = null;
            idle(Duration.ofMillis(100));
        }
    }

    /** Lets the main looper and the app's background work run for the given time. */
    public static void idle(Duration time) throws InterruptedException {
        long end = System.currentTimeMillis() + 200;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(time);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
