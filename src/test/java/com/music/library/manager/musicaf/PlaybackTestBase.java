package com.music.library.manager.musicaf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.music.library.manager.musicaf.service.MusicaPlayerService;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app with its playback service as the system runs it ({@link #run}): the tests of
 * playing, the player sheet, the queue screen and the queue.
 */
public abstract class PlaybackTestBase extends AppTestBase {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final List<MediaPlayer> players = new ArrayList<>();
    protected ServiceController<MusicaPlayerService> service;
    protected MusicaHomeActivity home;

    /** Destroys the playback service a test left running. */
    @After
    public void endService() {
        if (service != null) service.destroy();
    }

    /** Starts the app with frames paused and every media player it makes kept in {@link #players}. */
    protected void openApp() throws Exception {
        home = start();
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Starts the app, taps the other song, then this one: both are queued and this one plays after thenMs. */
    protected void playBothEndingOn(String title, long thenMs) throws Exception {
        playTheOtherOf(title);
        playNow(title, thenMs);
    }

    /** Starts the app and taps the song other than this one, which plays for a while. */
    protected void playTheOtherOf(String title) throws Exception {
        openApp();
        tapSong(title.equals("First Light") ? "Second Wind" : "First Light");
        run(1100);
    }

    /** Taps this song: both are queued and this one plays once the app has run thenMs. */
    protected void playNow(String title, long thenMs) {
        tapSong(title);
        run(thenMs);
        assertTrue(mediaPlayer().isPlaying());
    }

    /** The song's row in the Songs tab as it shows now. */
    protected View songRow(String title) {
        View row = findSongRow(home, title);
        if (row == null) throw new AssertionError("No row " + title);
        return row;
    }

    /** Taps the song's row in the Songs tab. */
    protected void tapSong(String title) {
        songRow(title).performClick();
    }

    /** The player sheet's view. */
    protected View playerView() {
        return home.getSupportFragmentManager().findFragmentByTag("TAG_NOW_PLAYING").getView();
    }

    /** Taps the view of the player sheet with this id, then lets the app run. */
    protected void tap(int id, long thenRun) {
        playerView().findViewById(id).performClick();
        run(thenRun);
    }

    /** The drawable resource the player sheet's image with this id shows. */
    protected int icon(int id) {
        return shadowOf(((ImageView) playerView().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The media player made last: the one playing. */
    protected MediaPlayer mediaPlayer() {
        return players.get(players.size() - 1);
    }

    /** How many broadcasts of this action the app has sent. */
    protected int broadcasts(String action) {
        int count = 0;
        // A copy: the service's timer thread adds to the (synchronized) list while this counts.
        for (Intent sent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (action.equals(sent.getAction())) count++;
        }
        return count;
    }

    /** Lets the app run; services are started and stopped as the app asks, as the system does. */
    protected void run(long millis) {
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, millis - t)));
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent() == null
                        || !started.getComponent().getClassName().equals(MusicaPlayerService.class.getName())) continue;
                if (service == null) service = Robolectric.buildService(MusicaPlayerService.class, started).create();
                service.get().onStartCommand(started, 0, 1);
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }
}
