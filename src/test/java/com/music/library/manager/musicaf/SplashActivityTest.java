/*
 * Tests the splash screen's start-up path. With storage permission granted it opens the home
 * screen exactly 300 ms after launch. Without it, it asks for both storage permissions with
 * request code 502 and waits. A denial brings up an explanation dialog: OK asks again, and Cancel
 * exits with a toast. launch installs the test music and starts the activity from the package's
 * launcher intent. answer plays the part of the system prompt by handing back a result. idleUntil
 * advances the main looper to an exact uptime.
 */
package com.music.library.manager.musicaf;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import host.Phone;

public class SplashActivityTest extends AppTestBase {

    /**
     * The order matters: the request is compared to this array, and answer returns its results in
     * the same order.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void withPermissionHomeOpens300msAfterLaunch() throws Exception {
        // The uptime is read before launch, so both checks below are measured from the moment of
        // launch.
        long launched = SystemClock.uptimeMillis();
        SplashActivity splash = launch(true);

        // Nothing has started at 299 ms, and home has started at 300 ms, which pins the delay to
        // exactly 300 ms.
        idleUntil(launched + 299);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idleUntil(launched + 300);
        assertOpenedHome(splash);
    }

    @Test
    public void withoutPermissionItIsAskedAndGrantingOpensHome() throws Exception {
        SplashActivity splash = launch(false);
        PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(502, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // asked takes the prompt off the list of started activities. Letting 1000 ms pass with
        // nothing new started shows that home waits for the answer, not for a timer.
        Intent prompt = asked(splash);
        idle(1000);
        assertNull(shadowOf(splash).getNextStartedActivity());

        answer(splash, prompt, PERMISSION_GRANTED);
        assertOpenedHome(splash);
    }

    @Test
    public void denyingShowsDialogWhoseOkAsksAgainAndCancelCloses() throws Exception {
        SplashActivity splash = launch(false);

        answer(splash, asked(splash), PERMISSION_DENIED);
        tap(AlertDialog.BUTTON_POSITIVE);
        Intent askedAgain = asked(splash);
        // After OK the splash is still running, waiting on the second prompt.
        assertFalse(splash.isFinishing());

        answer(splash, askedAgain, PERMISSION_DENIED);
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Musica cannot work without this permission, exiting application.",
                ShadowToast.getTextOfLatestToast());
        // Cancel finishes the splash without opening home.
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** Puts the music on the phone, with or without the storage permission, and launches the app. */
    private SplashActivity launch(boolean permitted) throws Exception {
        Phone.install(AUDIO);
        Application app = RuntimeEnvironment.getApplication();
        if (!permitted) {
            // Marks both storage permissions as denied, so the app's permission check fails and it
            // has to ask.
            shadowOf(app).denyPermissions(STORAGE);
        }
        // The package's launcher intent starts the splash as the launcher would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    /** The user's answer to the system's permission prompt, handed back to the app. */
    private void answer(SplashActivity splash, Intent prompt, int result) {
        if (result == PERMISSION_GRANTED) {
            // The grant is recorded before the result arrives, so any check the app makes on
            // receiving it already sees the permission.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result, result});
        // Delivers the answer as the result of the recorded prompt intent, then runs the work it
        // posts on the main looper.
        shadowOf(splash).receiveResult(prompt, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Makes sure the dialog about to be tapped is the permission explanation, not some other
        // one.
        assertEquals("Musica requires external storage permission to read music files.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleUntil(long uptime) {
        // Advances the clock by the gap between now and the target uptime, running every task due
        // in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptime - SystemClock.uptimeMillis()));
    }

    /** The system's permission prompt, opened for the app. */
    private static Intent asked(SplashActivity splash) {
        // Consumes the intent, so later calls only see activities started after it.
        Intent prompt = shadowOf(splash).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.getAction());
        return prompt;
    }

    private static void assertOpenedHome(SplashActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MusicaHomeActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself once home is opened.
        assertTrue(splash.isFinishing());
    }
}
