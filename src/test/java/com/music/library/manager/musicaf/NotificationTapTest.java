/*
 * Checks that tapping the playback notification opens the player sheet expanded, whether home is
 * still open or has been destroyed. play() starts the player service by hand from the intent the
 * app asked for. tapNotification() then sends the posted notification's content intent and returns
 * the activity start it records. The service controller lives in a field so that stopPlayer
 * destroys it after each test.
 */
package com.music.library.manager.musicaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.music.library.manager.musicaf.service.MusicaPlayerService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import host.AppStart;

public class NotificationTapTest extends AppTestBase {

    /**
     * Set only by play(), so a test that never played leaves it null, which stopPlayer checks for.
     */
    private ServiceController<MusicaPlayerService> player;

    @After
    public void stopPlayer() {
        if (player != null) {
            player.destroy();
        }
    }

    @Test
    public void tappingThePlaybackNotificationOpensTheExpandedPlayerWhetherHomeIsOpenOrNot() throws Exception {
        MusicaHomeActivity home = start();
        play(home);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState(home));

        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // A running home gets the tap through onNewIntent. The sheet must move from collapsed to
        // expanded without the activity being rebuilt.
        system.callActivityOnNewIntent(home, tapNotification());
        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState(home));

        // Back is pressed twice with the sheet expanded, and the activity must be finishing after
        // the second press.
        home.onBackPressed();
        home.onBackPressed();
        assertTrue(home.isFinishing());
        // The lifecycle is ended by hand, so the home built below is a new instance that receives
        // the notification intent at creation.
        system.callActivityOnPause(home);
        system.callActivityOnStop(home);
        system.callActivityOnDestroy(home);
        idle(500);

        MusicaHomeActivity reopened = Robolectric.buildActivity(MusicaHomeActivity.class, tapNotification())
                .setup().get();
        idle(2000);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState(reopened));
    }

    @Test
    public void leavingHomeOpenedByTheNotificationBeforeItsPlayerExpandsIsQuiet() throws Exception {
        MusicaHomeActivity home = start();
        play(home);
        home.onBackPressed();
        AppStart.destroyFinishedHome();

        ActivityController<MusicaHomeActivity> reopened = Robolectric.buildActivity(MusicaHomeActivity.class,
                tapNotification()).create().start().resume();
        // Back 700 ms after the tap, before the player would expand.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            reopened.get().onBackPressed();
            reopened.pause().stop().destroy();
        }, 700);
        // The wait runs past the 700 ms post, so the Back and the teardown happen inside it. The
        // test fails if either throws, or if the activity is not destroyed afterwards.
        idle(2000);
        assertTrue(reopened.get().isDestroyed());
    }

    /** Taps a song, lets the player service the app started run, and taps play. */
    private void play(MusicaHomeActivity home) throws Exception {
        ((ListView) home.findViewById(R.id.songsList)).getChildAt(0).performClick();
        idle(2000);
        Intent started;
        Intent toPlayer = null;
        // Drains every started service. Only the last intent aimed at MusicaPlayerService is kept,
        // and toPlayer stays null if there is none.
        while ((started = shadowOf(home.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(MusicaPlayerService.class.getName())) {
                toPlayer = started;
            }
        }
        // The service is created and given one start command, so it can post the playback
        // notification.
        player = Robolectric.buildService(MusicaPlayerService.class, toPlayer).create().startCommand(0, 1);
        home.findViewById(R.id.playButtonHeader).performClick();
        idle(1000);
    }

    /** Taps the playback notification: returns the activity start the phone makes of it. */
    private static Intent tapNotification() throws Exception {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is taken as the playback one. The title check fails the
        // test if it belongs to another song.
        Notification playback = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("First Light", playback.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        playback.contentIntent.send();
        // Sending the PendingIntent records an activity start on the application's shadow, and
        // that intent is what a home is opened with.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
