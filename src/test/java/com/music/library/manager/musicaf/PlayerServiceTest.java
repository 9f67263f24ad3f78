/*
 * Drives the playback service from outside the app's screens and reads the result back from the
 * posted notification and the shared media player. The inputs are the notification's action,
 * content and delete intents, media-button broadcasts, calls to the audio focus listener, and the
 * becoming-noisy broadcast. Each test first queues both test songs with playBothEndingOn. The
 * Previous and Next checks show the queue holds "Second Wind" before "First Light". After each
 * input the helpers call run(ms), so the service has handled the resulting intents before anything
 * is asserted.
 */
package com.music.library.manager.musicaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.SeekBar;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.music.library.manager.musicaf.core.AppState;
import com.music.library.manager.musicaf.core.FavoriteManager;
import com.music.library.manager.musicaf.media.MusicaIntents;
import com.music.library.manager.musicaf.service.MusicaPlayerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.List;

import host.ShadowMediaSessionService;

/** The playback service as the app and the system drive it: playing, notification, media keys, focus. */
@Config(shadows = {ShadowMediaSessionService.Session.class, ShadowMediaSessionService.Controller.class,
        ShadowMediaSessionService.Controls.class})
public class PlayerServiceTest extends PlaybackTestBase {

    @Test
    public void notificationShowsTheSongAndItsTapOpensTheSheet() throws Exception {
        playBothEndingOn("First Light");
        Notification playing = notification();
        assertEquals("First Light", playing.extras.getString(Notification.EXTRA_TITLE));
        // The text extra is the album and artist joined as "Dawn - Test Band". It is read with
        // getCharSequence and toString because the extra is a CharSequence rather than a String.
        assertEquals("Dawn - Test Band", playing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(playing.getLargeIcon());
        // The order matters elsewhere: actions()[1] is the Pause/Play toggle and actions[3] is the
        // heart, which later tests index directly.
        assertEquals(List.of("Previous", "Pause", "Next", "Favourite"), actions(playing));
        // While playing, the notification is ongoing, so it cannot be swiped away. Compare the
        // paused notification checked in the dismissal test.
        assertTrue((playing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Sending the PendingIntent does what the system does when the notification body is
        // tapped.
        playing.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MusicaHomeActivity.class.getName(), opened.getComponent().getClassName());
        // Single top: the system hands the intent to the home screen already on top.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, opened);
        // 1500 ms gives the bottom sheet time to settle after the intent asks it to expand.
        run(1500);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState(home));
    }

    @Test
    public void notificationActionsPauseFavourPlayAndSkip() throws Exception {
        playBothEndingOn("First Light");
        tapAction("Pause");
        assertFalse(mediaPlayer().isPlaying());
        // Only the second action changes: Pause becomes Play, while Previous, Next and Favourite
        // keep their places.
        assertEquals(List.of("Previous", "Play", "Next", "Favourite"), actions(notification()));

        // While paused, the heart in the notification follows the favourite at once.
        int heartBefore = notification().actions[3].getIcon().getResId();
        tapAction("Favourite");
        assertEquals(R.drawable.ic_notification_fav_no, heartBefore);
        assertEquals(R.drawable.ic_notification_fav_yes, notification().actions[3].getIcon().getResId());
        assertTrue(FavoriteManager.getInstance(app).isFavorite(music("first_light.mp3")));

        tapAction("Play");
        assertTrue(mediaPlayer().isPlaying());
        // With two songs queued and First Light playing, Previous reaches Second Wind and Next
        // comes back.
        tapAction("Previous");
        assertEquals("Second Wind", title());
        tapAction("Next");
        assertEquals("First Light", title());
        assertTrue(mediaPlayer().isPlaying());
    }

    @Test
    public void dismissingThePausedNotificationStopsTheServiceAndGivesUpAudioFocus() throws Exception {
        playBothEndingOn("First Light");
        // The listener from the focus request made when playback began; assertSame later proves
        // this same listener is the one abandoned.
        AudioManager.OnAudioFocusChangeListener focus = audio().getLastAudioFocusRequest().listener;
        tapAction("Pause");
        Notification paused = notification();
        // Once paused, the ongoing flag is cleared, so the user can swipe the notification and the
        // system then fires its deleteIntent.
        assertEquals(0, paused.flags & Notification.FLAG_ONGOING_EVENT);

        // The instance is kept before the delete so its shadow can report whether the service
        // called stopSelf.
        MusicaPlayerService running = service.get();
        paused.deleteIntent.send(); // the user swipes the notification away
        run(100);
        assertTrue(shadowOf(running).isStoppedBySelf());
        assertSame(focus, audio().getLastAbandonedAudioFocusListener());
    }

    @Test
    public void atTheEndOfASongPlaybackGoesOnAsRepeatSays() throws Exception {
        playBothEndingOn("First Light");
        // No repeat: the last song ends and playback stops there.
        run(1700);
        assertFalse(mediaPlayer().isPlaying());
        assertEquals("First Light", title());

        // The loop button cycles off → repeat queue → repeat song → off, as the toasts in
        // PlayerSheetTest show.
        tap(R.id.loopImageView, 50); // repeat queue: the end of the last song leads to the first
        // The last song has already ended, so with repeat queue on, Play starts the queue over at
        // its first song.
        tapAction("Play");
        assertTrue(mediaPlayer().isPlaying());
        assertEquals("Second Wind", title());
        // 1600 ms outlasts Second Wind, so repeat queue carries playback on to First Light.
        run(1600);
        assertEquals("First Light", title());

        tap(R.id.loopImageView, 50); // repeat song: the song starts again
        run(1600);
        assertTrue(mediaPlayer().isPlaying());
        assertEquals("First Light", title());
        // A position under 500 ms shows the song started again from the top rather than stopping
        // at its end.
        assertTrue(mediaPlayer().getCurrentPosition() < 500);
    }

    @Test
    public void aSongPausedBeforeTheAppDiedResumesWhereItWasLeft() throws Exception {
        playBothEndingOn("First Light");
        // 400 ms of playback before the pause makes the saved position clearly non-zero, which the
        // next assertion checks.
        run(400);
        tapAction("Pause");
        int left = mediaPlayer().getCurrentPosition();
        assertTrue(left > 400);

        // Destroying the service and clearing the field before restart() means the new home has no
        // running service, so the seek bar can only show a stored position.
        service.destroy();
        service = null;
        home = restart();
        run(600);
        SeekBar seekBar = playerView().findViewById(R.id.playbackSeekBar);
        // Exact equality: the restored seek bar shows the very position the pause left.
        assertEquals(left, seekBar.getProgress());

        playerView().findViewById(R.id.playButton).performClick();
        run(500);
        assertTrue(mediaPlayer().isPlaying());
        // At least the saved position, so Play resumed from there rather than from zero.
        assertTrue(mediaPlayer().getCurrentPosition() >= left);
    }

    @Test
    public void headsetButtonTogglesOnceSkipsTwiceAndGoesBackThrice() throws Exception {
        playBothEndingOn("First Light");
        press(KeyEvent.KEYCODE_HEADSETHOOK, 1);
        assertFalse(mediaPlayer().isPlaying());
        press(KeyEvent.KEYCODE_HEADSETHOOK, 1);
        assertTrue(mediaPlayer().isPlaying());

        // Three quick hook presses from First Light go back one song; the two presses that follow
        // go forward again.
        press(KeyEvent.KEYCODE_HEADSETHOOK, 3);
        assertEquals("Second Wind", title());
        press(KeyEvent.KEYCODE_HEADSETHOOK, 2);
        assertEquals("First Light", title());
        assertTrue(mediaPlayer().isPlaying());
    }

    @Test
    public void mediaKeysDoWhatTheySay() throws Exception {
        playBothEndingOn("First Light");
        press(KeyEvent.KEYCODE_MEDIA_PAUSE, 1);
        assertFalse(mediaPlayer().isPlaying());
        // A second pause keeps the player paused: the pause key sets a state instead of toggling
        // it, and the play key below behaves the same way.
        press(KeyEvent.KEYCODE_MEDIA_PAUSE, 1);
        assertFalse(mediaPlayer().isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PLAY, 1);
        assertTrue(mediaPlayer().isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PLAY, 1);
        assertTrue(mediaPlayer().isPlaying());

        // Next on the last song is a skip: it wraps to the first.
        press(KeyEvent.KEYCODE_MEDIA_NEXT, 1);
        assertEquals("Second Wind", title());
        // From Second Wind, Next reaches First Light and Previous returns, so the title is Second
        // Wind again.
        press(KeyEvent.KEYCODE_MEDIA_NEXT, 1);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1);
        assertEquals("Second Wind", title());
        assertTrue(mediaPlayer().isPlaying());
    }

    @Test
    public void audioFocusLossPausesGainResumesAndDuckingIsUndone() throws Exception {
        playBothEndingOn("First Light");
        AudioManager.OnAudioFocusChangeListener focus = audio().getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A duckable loss lowers the volume to 0.2 rather than pausing; the 0.001 tolerance
        // absorbs float rounding.
        assertEquals(0.2f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001f);

        // A transient loss pauses, and the following gain resumes, because the pause came from the
        // focus loss and not from the user.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        run(50);
        assertFalse(mediaPlayer().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        run(50);
        assertTrue(mediaPlayer().isPlaying());
    }

    @Test
    public void unpluggingTheHeadphonesPauses() throws Exception {
        playBothEndingOn("First Light");
        // This is the broadcast the system sends when headphones are unplugged.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        run(100);
        assertFalse(mediaPlayer().isPlaying());
        assertEquals("Play", actions(notification()).get(1));
    }

    @Test
    public void seekPlayAndUnpluggingWithNothingQueuedDoNothing() throws Exception {
        openApp();
        // The service is created but never given a song, so the queue is empty for every step that
        // follows.
        service = Robolectric.buildService(MusicaPlayerService.class).create(); // nothing played yet
        app.sendBroadcast(MusicaIntents.createSeekProgressIntent(500));
        press(KeyEvent.KEYCODE_MEDIA_PLAY, 1);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        run(100);
        press(KeyEvent.KEYCODE_MEDIA_PLAY, 1); // a resume of the paused player, still with nothing queued
        // None of the steps above posted a notification, so the lookup by id finds nothing.
        assertNull(notification());
    }

    /**
     * Starts the app, taps the other song, then this one: both are queued and this one plays, with
     * the sheet settled on it.
     */
    private void playBothEndingOn(String title) throws Exception {
        playBothEndingOn(title, 600);
    }

    /** Presses a key of a headset or remote: the system hands it to the app's media button receiver. */
    private void press(int keyCode, int times) {
        // Each press is a DOWN and then an UP broadcast with 100 ms between presses. The extra 400
        // ms after the last press lets the service act on the whole group, so multi-press counts
        // are settled before the test checks.
        for (int i = 0; i < times; i++) {
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                // setPackage limits the broadcast to this app's receivers.
                Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName());
                app.sendBroadcast(button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
            }
            run(100);
        }
        run(400);
    }

    private Notification notification() {
        // The service posts under AppState.notificationId; this returns null when nothing is
        // posted under that id.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(AppState.notificationId);
    }

    /** The title the notification shows. */
    private String title() {
        return notification().extras.getString(Notification.EXTRA_TITLE);
    }

    private static List<String> actions(Notification notification) {
        List<String> titles = new ArrayList<>();
        // Titles come back in the notification's own action order.
        for (Notification.Action action : notification.actions) titles.add(action.title.toString());
        return titles;
    }

    private void tapAction(String title) throws Exception {
        // The action is found by its title in the current notification, so it still works after a
        // toggle swaps Pause for Play. An unknown title gives index -1 and an array index error.
        notification().actions[actions(notification()).indexOf(title)].actionIntent.send();
        run(100);
    }

    private ShadowAudioManager audio() {
        // The shadow records every focus request and abandonment, which the focus tests inspect.
        return shadowOf(app.getSystemService(AudioManager.class));
    }
}
