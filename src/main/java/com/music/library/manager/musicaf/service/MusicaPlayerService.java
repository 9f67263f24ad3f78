/*
 * Runs music playback as a media browser service that owns one MediaPlayer, a media session and a
 * media notification. Most commands arrive as broadcasts from the session callback, media buttons,
 * the noisy-audio receiver and other app components. ControlReceiver turns them into playFile,
 * pauseMusic, resumeMusic, stopMusic or index moves on the shared PlaybackQueue singleton.
 * Notification action taps deliver an action string to onStartCommand, which sends it through the
 * session's transport controls and back out as a broadcast. While playing, a timer broadcasts the
 * position and saves it periodically, so a later start can seek back to it once the same file is
 * prepared.
 */
package com.music.library.manager.musicaf.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.app.NotificationCompat.MediaStyle;
import androidx.media.session.MediaButtonReceiver;

import com.music.library.manager.musicaf.MusicaHomeActivity;
import com.music.library.manager.musicaf.R;
import com.music.library.manager.musicaf.media.MusicaIntents;
import com.music.library.manager.musicaf.media.MusicaLog;
import com.music.library.manager.musicaf.media.MusicaStorage;
import com.music.library.manager.musicaf.core.AppState;
import com.music.library.manager.musicaf.core.FavoriteManager;
import com.music.library.manager.musicaf.core.PlaybackQueue;
import com.music.library.manager.musicaf.core.Song;
import com.music.library.manager.musicaf.core.Track;
import com.music.library.manager.musicaf.callback.QueueEventListener;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MusicaPlayerService extends MediaBrowserServiceCompat {

    private static final String TAG = "MusicaPlayerService";

    // Playback state codes: 501 playing, 502 paused, 503 stopped, 505 initial
    private int playbackState = 505;

    /**
     * Last player position in milliseconds, written from the Timer thread by startPositionTimer.
     */
    private int currentPosition = 0;

    private TelephonyManager telephonyManager;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    /**
     * startPositionTimer replaces it on every call; cancelTimer cancels it and nulls it, while
     * stopMusic only cancels it.
     */
    private Timer positionTimer;

    /**
     * File whose asynchronous preparation last finished, set in onPrepared.
     */
    private File nowPlayingFile;

    /**
     * Shared queue singleton. It is fetched again in onStartCommand, ControlReceiver and
     * stopMusic, and stays null until one of them runs.
     */
    private PlaybackQueue playbackQueue;

    /**
     * Milliseconds loaded by restoreCounter. It is used once, then cleared to 0, by the first
     * prepared file that seeks to it while songChanged is false.
     */
    private int savedSeekbarPosition;

    /**
     * Counts immediate replays of a file that completed at position 0. Every play, resume-restart,
     * next and previous resets it to 0. With maxRetries at 1, a failing file is replayed once
     * before playback moves on.
     */
    private int retryCount = 0;
    private int maxRetries = 1;

    private Context serviceContext = this;

    /**
     * Static flag set by the first onStartCommand and cleared in onDestroy. It lets later starts
     * skip the one-time setup and lets other classes query whether the service is active.
     */
    private static boolean isRunning = false;

    /**
     * Static. When true, the restored seek position is not applied after preparation.
     * updateSongChanged sets it for play and resume, and next and previous force it true.
     */
    private static boolean songChanged = false;

    // 1: paused by the user or at track end, 2: paused by a call or audio focus loss
    private static int pauseReason;

    /**
     * Pauses with reason 2 when a call rings or goes off hook. On return to idle it resumes only a
     * pause that was not a user pause. playFile registers it and onDestroy unregisters it.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (mediaPlayer.isPlaying() || playbackState == 501) {
                    pauseMusic(2);
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // A user pause records reason 1, so hanging up does not restart music the user
                // paused on purpose; onStartCommand also starts with reason 1.
                if (playbackState == 502 && pauseReason != 1) {
                    resumeMusic();
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (mediaPlayer.isPlaying() || playbackState == 501) {
                    pauseMusic(2);
                }
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Ducks to 20% volume on a transient duck loss and pauses with reason 2 on full or transient
     * loss. On regaining focus it restores full volume and resumes only pauses caused by this
     * listener or the call listener.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Any exception from the player, including a NullPointerException when no
                    // player exists yet, is logged and ignored.
                    try {
                        mediaPlayer.setVolume(1.0f, 1.0f);
                        if (playbackState == 502 && pauseReason == 2) {
                            resumeMusic();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    try {
                        mediaPlayer.setVolume(0.2f, 0.2f);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (playbackState == 501) {
                        pauseMusic(2);
                    }
                    break;
            }
        }
    };

    private MediaSessionCompat mediaSession;
    private MediaControllerCompat.TransportControls transportControls;

    /**
     * Sends the pause control code (202) as a broadcast instead of calling pauseMusic, so
     * ControlReceiver's case 202 records reason 1 and focus gain will not auto-resume.
     */
    public class NoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = MusicaIntents.createPlayControlIntent(202);
                sendBroadcast(pauseIntent);
            }
        }
    }

    private NoisyReceiver noisyReceiver;

    /**
     * Stops the service when the notification is swiped away; buildNotification sets a broadcast
     * with this action as the delete intent.
     */
    public class DismissReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equals("MUSICA_NOTIFICATION_DISMISS")) {
                stopSelf();
            }
        }
    }

    private DismissReceiver dismissReceiver;

    /**
     * Converts session events into control-code broadcasts instead of acting on the player
     * directly, so they take the same path as the app's other controls.
     */
    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        // Shared by all presses. Each press posts its own delayed runnable, and whichever fires
        // first reads the total and resets the count to 0.
        int pressCount = 0;
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            final KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            Intent intent;
            // Only key-down events act. Key-up events and intents without a KeyEvent are still
            // reported as handled by the return below.
            if(keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyEvent.getKeyCode()) {
                    // Although listed first, default runs only for key codes without their own
                    // case below, such as play/pause or the headset hook.
                    default:
                        pressCount++;
                        Handler handler = new Handler();
                        // Presses within the delay are counted: one toggles, two skip forward, three skip back
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                synchronized(this) {
                                    final int keyEventCode = keyEvent.getKeyCode();
                                    if(keyEventCode == KeyEvent.KEYCODE_MEDIA_NEXT && pressCount == 1) {
                                        sendBroadcast(MusicaIntents.createPlayControlIntent(205));
                                    } else if(keyEventCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS && pressCount == 1) {
                                        sendBroadcast(MusicaIntents.createPlayControlIntent(204));
                                    } else if(keyEventCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && pressCount == 1) {
                                        if(playbackState == 501) {
                                            sendBroadcast(MusicaIntents.createPlayControlIntent(202));
                                        } else if(playbackState == 502 || playbackState == 503 || playbackState == 505 || playbackState == 504) {
                                            sendBroadcast(MusicaIntents.createPlayControlIntent(203));
                                        }
                                    }else if(pressCount == 1) {
                                        if(playbackState == 501) {
                                            sendBroadcast(MusicaIntents.createPlayControlIntent(202));
                                        } else if(playbackState == 502 || playbackState == 503 || playbackState == 505 || playbackState == 504) {
                                            sendBroadcast(MusicaIntents.createPlayControlIntent(203));
                                        }
                                    } else if (pressCount == 2) {
                                        Intent nextIntent = MusicaIntents.createPlayControlIntent(205);
                                        // The extra marks the skip as forced; ControlReceiver
                                        // passes its presence to getNextIndex as true.
                                        nextIntent.putExtra("FORCE_NEXT_EXTRA", 1);
                                        sendBroadcast(nextIntent);
                                    } else if (pressCount == 3) {
                                        sendBroadcast(MusicaIntents.createPlayControlIntent(204));
                                    }
                                    pressCount = 0;
                                }
                            }
                        };
                        handler.postDelayed(runnable, 350);
                        break;
                    // A dedicated next key skips at once as a forced next, with no press counting
                    // or delay.
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        intent = MusicaIntents.createPlayControlIntent(205);
                        intent.putExtra("FORCE_NEXT_EXTRA", 1);
                        sendBroadcast(intent);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        sendBroadcast(MusicaIntents.createPlayControlIntent(204));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        sendBroadcast(MusicaIntents.createPlayControlIntent(202));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        sendBroadcast(MusicaIntents.createPlayControlIntent(203));
                        break;
                }
            }
            // Returning true marks the event as handled, so the session's default media-button
            // handling does not run.
            return true;
        }

        @Override
        public void onPlay() {
            super.onPlay();
            // Transport-control calls, including those from handleMediaAction, end up here and are
            // re-sent as control codes.
            Intent intent = MusicaIntents.createPlayControlIntent(203);
            sendBroadcast(intent);
        }

        @Override
        public void onPause() {
            super.onPause();
            Intent intent = MusicaIntents.createPlayControlIntent(202);
            sendBroadcast(intent);
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            Intent intent = MusicaIntents.createPlayControlIntent(205);
            sendBroadcast(intent);
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            Intent intent = MusicaIntents.createPlayControlIntent(204);
            sendBroadcast(intent);
        }
    };

    /**
     * Registered for seek, status-request and play-control actions. Play-control broadcasts carry
     * their code in CONTROL_PLAY_SELECTED_ACTION; a missing code reads as 0 and matches no case.
     */
    public class ControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Fetched on every broadcast so the field is set even if a broadcast arrives before
            // onStartCommand.
            playbackQueue = PlaybackQueue.getInstance(context);

            if (intentAction.equals("MUSICA_SONG_SEEK_PROGRESS")) {
                int progressValue = intent.getIntExtra("MUSICA_SONG_SEEK_PROGRESS", 0);
                seekTo(progressValue);
            } else if (intentAction.equals("MUSICA_STATUS_REQUEST")) {
                try {
                    if (mediaPlayer == null) {
                        // After this call the player exists, so the status path always re-reads
                        // the saved position and broadcasts it, even when nothing is prepared.
                        ensureMediaPlayer();
                    }
                    if (mediaPlayer != null) {
                        broadcastProgress(restoreCounter());
                    }
                } catch (IllegalStateException stateException) {
                    stateException.printStackTrace();
                    cancelTimer();
                }
            } else {
                int action = intent.getIntExtra("CONTROL_PLAY_SELECTED_ACTION", 0);
                int currentIndex = playbackQueue.getCurrentIndex();
                File file;
                switch (action) {
                    case 201: // play
                        // Compares the stored now-playing path with the queue's current file.
                        // Replaying the same file keeps the restored seek position, while a
                        // different file starts from its beginning.
                        String previousSongLocation = playbackQueue.getNowPlayingFilePath();
                        file = playbackQueue.getCurrentFile();
                        updateSongChanged(previousSongLocation, file);
                        MusicaLog.logInfo(TAG, "songChanged = " + songChanged + " RawData.CONTROL_PLAY");
                        retryCount = 0;
                        playFile(file);
                        break;

                    case 202: // pause
                        pauseMusic(1);
                        break;

                    case 203: // resume
                        // An in-place resume needs a paused state and a player. From stopped or
                        // initial states it restarts the current file the same way as play.
                        if (playbackState == 502 && mediaPlayer != null) {
                            resumeMusic();
                        } else {
                            String prevSongLocation = playbackQueue.getNowPlayingFilePath();
                            file = playbackQueue.getCurrentFile();
                            updateSongChanged(prevSongLocation, file);
                            MusicaLog.logInfo(TAG, "songChanged = " + songChanged + " RawData.CONTROL_RESUME");
                            retryCount = 0;
                            playFile(file);
                        }
                        break;

                    case 206: // stop
                        stopMusic();
                        break;

                    case 205: // next
                        retryCount = 0;
                        setSongChanged(true);
                        boolean isNextSkipped = intent.hasExtra("FORCE_NEXT_EXTRA");
                        int nextIndex = playbackQueue.getNextIndex(isNextSkipped);
                        // A negative index leaves the current track as it is, but the UI progress
                        // is still reset to 0 below.
                        if(nextIndex >= 0) {
                            playbackQueue.setCurrentIndex(nextIndex);
                            playFile(playbackQueue.getCurrentFile());
                        }
                        broadcastProgress(0);
                        break;

                    case 204: // previous
                        retryCount = 0;
                        setSongChanged(true);
                        // At the first track previous returns early, so neither the index nor the
                        // progress broadcast changes, although songChanged is already true.
                        if(currentIndex == 0) {
                            return;
                        }
                        if(!playbackQueue.isQueueEmpty()) {
                            playbackQueue.setCurrentIndex(currentIndex - 1);
                            playFile(playbackQueue.getCurrentFile());
                        }
                        broadcastProgress(0);
                        break;
                }
            }
        }
    }

    private ControlReceiver controlReceiver;

    /**
     * Kept so onDestroy can remove this exact listener from the queue singleton.
     */
    private QueueEventListener queueListener;

    /**
     * Restarts the paused player in place with a fresh position timer. startForeground brings the
     * service back to the foreground because pauseMusic detached it.
     */
    private void resumeMusic() {
        MusicaLog.logInfo(TAG, "ResumeMusic");
        // With no current song there is nothing to resume.
        if (playbackQueue.getCurrentSong() == null) return;
        mediaPlayer.start();
        playbackState = 501;
        startPositionTimer();
        Notification notification = buildNotification(serviceContext, playbackQueue.getCurrentSong(), true);
        startForeground(AppState.notificationId, notification);
    }

    /**
     * Tells listeners which queue index is current. playFile sends it before checking the file, so
     * even a null file updates the UI's index.
     */
    private void broadcastSongInfo() {
        Intent songIntent = MusicaIntents.createSongStatusIntent(playbackQueue.getCurrentIndex());
        serviceContext.sendBroadcast(songIntent);
    }

    /**
     * Replaces any running timer. Every 300 ms it reads the position, broadcasts it when above 0,
     * and saves it on every tenth tick, that is every 10 × 300 ms = 3 s.
     */
    private void startPositionTimer() {
        if(positionTimer != null) {
            try {
                positionTimer.cancel();
                positionTimer.purge();
            } catch (Exception e) {

            }

        }
        positionTimer = new Timer();
        positionTimer.schedule(new TimerTask() {
            int count = 0;
            @Override
            public void run() {
                try {
                    currentPosition = mediaPlayer.getCurrentPosition();
                    if (currentPosition > 0) {
                        broadcastProgress(currentPosition);
                    }
                    count++;
                    if(count >= 10) {
                        count = 0;
                        saveCounter();
                    }
                } catch (IllegalStateException stateException) {
                    // A player in an invalid state throws IllegalStateException; the timer then
                    // cancels itself instead of failing on every tick.
                    stateException.printStackTrace();
                    cancelTimer();
                }
            }
        }, 0, 300);
    }

    private void stopMusic() {
        playbackQueue = PlaybackQueue.getInstance(serviceContext);

        // Saves first, while the player still holds its position; stop and reset below discard it.
        saveCounter();
        // Null abandons the focus held by audioFocusListener.
        requestAudioFocus(null);

        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer.purge();
        }
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.reset();
            } catch (Exception e) {
                MusicaLog.logError(TAG, e.toString());
            }
        }
        playbackState = 503;

        // Removes the notification. The notification built below is not posted, but building it
        // still refreshes session metadata through updateMetadata.
        stopForeground(true);

        if(playbackQueue.getCurrentSong() != null) {
            buildNotification(serviceContext, playbackQueue.getCurrentSong(), false);
        }
    }

    /**
     * Unlike stopMusic, it also drops the reference, so the next startPositionTimer creates a new
     * Timer without a cancel step.
     */
    private void cancelTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
    }

    /**
     * Flips the favourite status of the current track, then rebuilds the notification so its
     * favourite action shows the new state.
     */
    private void toggleFavourite() {
        Track currentTrack = playbackQueue.getCurrentSong();
        FavoriteManager favoriteManager = FavoriteManager.getInstance(serviceContext);
        if (!favoriteManager.isFavorite(currentTrack)) {
            favoriteManager.addFavorite(currentTrack);
        } else {
            favoriteManager.removeFavorite(currentTrack);
        }

        if(mediaPlayer != null) {
            // While paused, the service stays detached from the foreground and the notification is
            // posted directly instead of through startForeground.
            if(playbackState == 502 && !mediaPlayer.isPlaying()) {
                stopForeground(false);
                NotificationManager manager = (NotificationManager) serviceContext.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(AppState.notificationId, buildNotification(serviceContext, currentTrack, false));
                // buildNotification marks the session as playing; it stays paused here.
                mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PAUSED, 0, 1.0f).build());
            } else {
                Notification notification = buildNotification(serviceContext, playbackQueue.getCurrentSong(), mediaPlayer.isPlaying());
                startForeground(AppState.notificationId, notification);
            }
        }
    }

    /**
     * Creates the session, publishes its token to browser clients and claims media buttons and
     * transport controls. transportControls belongs to the session's own controller, so its calls
     * loop back into mediaSessionCallback.
     */
    private void setupMediaSession() {
        mediaSession = new MediaSessionCompat(getApplicationContext(), TAG);
        transportControls = mediaSession.getController().getTransportControls();

        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setActive(true);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(mediaSessionCallback);

        Intent activityIntent = new Intent(serviceContext, MusicaHomeActivity.class);
        mediaSession.setSessionActivity(PendingIntent.getActivity(serviceContext, 0, activityIntent, 0));

        // Media-button intents that reach onStartCommand are passed into this session by
        // MediaButtonReceiver.handleIntent.
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null, serviceContext, MediaButtonReceiver.class);
        mediaSession.setMediaButtonReceiver(PendingIntent.getBroadcast(serviceContext, 0, mediaButtonIntent, 0));
    }

    /**
     * Lazily creates the single player; every later call reuses it, including after reset.
     */
    private void ensureMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
    }

    public static boolean isRunning() {
        return isRunning;
    }

    private static void setSongChanged(boolean songChanged) {
        MusicaPlayerService.songChanged = songChanged;
    }

    /**
     * Reused by every broadcastProgress call; only its extras change between sends.
     */
    Intent progressIntent = null;

    /**
     * Splits milliseconds into clock fields. For example, 3,725,000 ms gives hours 1, minutes 2,
     * seconds 5, and hours wrap at 24. It is synchronized because the timer thread and the main
     * thread share progressIntent.
     */
    private synchronized void broadcastProgress(int currentPosition) {
        if(progressIntent == null) {
            progressIntent = new Intent();
            progressIntent.setAction("SONG_SEEK_PROGRESS");
            progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        }

        int seconds = currentPosition / 1000 % 60;
        int minutes = (currentPosition / (60 * 1000)) % 60;
        int hours = (currentPosition / (1000 * 60 * 60)) % 24;

        progressIntent.putExtra("seconds", seconds);
        progressIntent.putExtra("minutes", minutes);
        progressIntent.putExtra("hours", hours);

        // The playing flag is read live from the player, not from playbackState.
        boolean isPlaying = mediaPlayer != null && mediaPlayer.isPlaying();
        progressIntent.putExtra("playing", isPlaying);

        progressIntent.putExtra("position", currentPosition);

        sendBroadcast(progressIntent);
    }

    /**
     * Resets and prepares the player asynchronously; start, timer and seek restore happen in
     * onPrepared. The notification, foreground start and duration check below run at once, before
     * preparation finishes.
     */
    private synchronized void playFile(final File file) {
        mediaSession.setActive(true);

        ensureMediaPlayer();

        broadcastSongInfo();

        // A null file returns after the song-info broadcast and leaves the player untouched.
        if (file == null) {
            return;
        }

        // Call monitoring starts with the first play, not in onCreate.
        telephonyManager = (TelephonyManager) serviceContext.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        requestAudioFocus(audioFocusListener);

        try {
            // Reset returns the player to idle, which setDataSource requires even when another
            // file was playing.
            mediaPlayer.reset();
            setDataSource(file);

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    try {
                        playbackState = 501;

                        nowPlayingFile = file;

                        MusicaLog.logInfo(TAG, "nowPlayingFile = " + nowPlayingFile + ", savedSeekbarPosition = " + savedSeekbarPosition + ", songChanged = " + songChanged);
                        startPositionTimer();
                        mp.start();

                        // Waits 300 ms after start, and then seeks only when the file is
                        // unchanged. Example: a saved 83,000 ms with the same path seeks to 1:23
                        // and clears the saved value. Saving the now-playing path sets what
                        // updateSongChanged compares against next time.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(savedSeekbarPosition > 0 && !songChanged) {
                                    seekTo(savedSeekbarPosition);
                                    savedSeekbarPosition = 0;
                                }
                                playbackQueue.saveNowPlayingFilePath();
                            }
                        }, 300);

                    } catch (IllegalStateException stateException) {
                        stateException.printStackTrace();
                    }
                }
            });

            // Returns at once. If setDataSource failed, the player stays idle, and the exception
            // thrown here is only logged.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Track track = playbackQueue.getCurrentSong();

        Notification notification = buildNotification(serviceContext, track, true);

        startForeground(AppState.notificationId, notification);

        final Song metadata = track.getMetadata();

        // A track whose stored duration is zero or negative gets no completion listener. After 1.5
        // s, if the current track still has no positive duration, an unforced next is broadcast.
        if(metadata != null && metadata.getDuration() <= 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Song currentSongData = playbackQueue.getCurrentSong().getMetadata();
                    if(currentSongData != null && currentSongData.getDuration() <= 0) {
                        Intent intent = MusicaIntents.createPlayControlIntent(205);
                        serviceContext.sendBroadcast(intent);
                    }
                }
            }, 1500);
        } else {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    int currentPositionTime = mp.getCurrentPosition();

                    saveCounter();

                    // Example with maxRetries 1: the first completion at position 0 sets
                    // retryCount to 1 and replays. A second one falls through and moves to the
                    // next track.
                    if(currentPositionTime <= 0 && retryCount < maxRetries) {
                        // Completed without playing anything, try the same file again
                        retryCount++;
                        MusicaLog.logInfo(TAG, "Some error occured while playing, attempting to play again");
                        playFile(playbackQueue.getCurrentFile());
                        return;
                    }
                    retryCount = 0;
                    try {
                        if (mp != null) {
                            cancelTimer();
                        }
                        broadcastProgress(0);
                        // Pausing with reason 1 first updates state and notification. The next
                        // broadcast then plays the following track, or leaves playback paused when
                        // there is none.
                        pauseMusic(1);
                        Intent intent = MusicaIntents.createPlayControlIntent(205);
                        sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Errors are only logged, so callers continue with a player that has no source.
     */
    private void setDataSource(File file) {
        try {
            mediaPlayer.setDataSource(serviceContext, Uri.fromFile(file));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the reason for the call and focus listeners and saves the position after pausing. The
     * notification is posted through startForeground, then detached, so it stays visible while the
     * service is no longer in the foreground.
     */
    private void pauseMusic(int reason) {
        MusicaLog.logInfo(TAG, "PauseMusic");

        pauseReason = reason;

        if (mediaPlayer == null) {
            ensureMediaPlayer();
        }
        try {
            mediaPlayer.pause();
        } catch (IllegalStateException stateException) {
            stateException.printStackTrace();
        }
        playbackState = 502;

        cancelTimer();
        saveCounter();
        // With no current song there is no notification to show.
        if (playbackQueue.getCurrentSong() == null) return;

        Notification notification = buildNotification(serviceContext, playbackQueue.getCurrentSong(), false);
        startForeground(AppState.notificationId, notification);

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, 0, 1.0f);
        mediaSession.setPlaybackState(stateBuilder.build());

        // STOP_FOREGROUND_DETACH keeps the notification posted but unbinds it from the service;
        // older versions use stopForeground(false), which also leaves it posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_DETACH);
        } else {
            stopForeground(false);
        }

        NotificationManager manager = (NotificationManager) serviceContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Re-posts the paused notification. It is not ongoing, so a swipe fires the dismiss
        // intent.
        manager.notify(AppState.notificationId, notification);
    }

    /**
     * Does nothing when no player exists; the position is in milliseconds.
     */
    private void seekTo(int positionTime) {
        if (mediaPlayer != null) mediaPlayer.seekTo(positionTime);
    }

    /**
     * A non-null listener requests permanent focus on the music stream. Null abandons the focus
     * held by audioFocusListener, whichever listener requested it.
     */
    public void requestAudioFocus(AudioManager.OnAudioFocusChangeListener changeListener) {
        audioManager = (AudioManager) serviceContext.getSystemService(Context.AUDIO_SERVICE);
        if (changeListener != null) {
            audioManager.requestAudioFocus(changeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } else {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // One controlReceiver instance is registered under three filters, so seek, control and
        // status broadcasts all reach it.
        IntentFilter filter = new IntentFilter("MUSICA_SONG_SEEK_PROGRESS");
        IntentFilter controlFilter = new IntentFilter("MUSICA_PLAY_CONTROL");
        IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        IntentFilter dismissFilter = new IntentFilter("MUSICA_NOTIFICATION_DISMISS");
        IntentFilter statusRequestFilter = new IntentFilter("MUSICA_STATUS_REQUEST");

        controlReceiver = new ControlReceiver();
        noisyReceiver = new NoisyReceiver();
        dismissReceiver = new DismissReceiver();

        registerAppReceiver(controlReceiver, filter);
        registerAppReceiver(controlReceiver, controlFilter);
        // The noisy broadcast comes from the system, so it uses the plain registration.
        registerReceiver(noisyReceiver, noisyFilter);
        registerAppReceiver(dismissReceiver, dismissFilter);
        registerAppReceiver(controlReceiver, statusRequestFilter);

        setupMediaSession();
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From TIRAMISU on, the app's own broadcasts are received with RECEIVER_NOT_EXPORTED, so
        // other apps cannot deliver them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Saves queue state, then saves the position through stopMusic before releasing the player.
     * One unregister per receiver removes all of its filters, including controlReceiver's three.
     */
    @Override
    public void onDestroy() {
        if (playbackQueue != null) {
            playbackQueue.saveState();
        }

        stopMusic();
        if (mediaPlayer != null) mediaPlayer.release();
        if (telephonyManager != null) telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (playbackQueue != null) playbackQueue.removeListener(queueListener);

        if (controlReceiver != null) {
            unregisterReceiver(controlReceiver);
        }
        if (noisyReceiver != null) {
            unregisterReceiver(noisyReceiver);
        }
        if (dismissReceiver != null) {
            unregisterReceiver(dismissReceiver);
        }
        if (mediaSession != null) {
            mediaSession.release();
        }

        isRunning = false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }

    /**
     * Writes the position only when it is above 0, so an idle or unprepared player never
     * overwrites a saved position with 0. The queue state is saved alongside, which needs
     * playbackQueue to be set.
     */
    public void saveCounter() {
        int counter = 0;

        try {
            if(mediaPlayer != null) {
                if(mediaPlayer.getCurrentPosition() > 0) {
                    counter = mediaPlayer.getCurrentPosition();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(counter > 0) {
            MusicaStorage localStorage = new MusicaStorage(serviceContext);
            localStorage.putIntPref("MusicaNowPlayingCounter", counter);
            playbackQueue.saveState();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    /**
     * Every start first passes media-button intents to the session. Later starts only handle the
     * intent's action. The first start loads the queue and restores the saved position, then
     * registers the queue listener. START_STICKY asks the system to recreate the service after it
     * is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MediaButtonReceiver.handleIntent(mediaSession, intent);

        if (isRunning) {
            handleMediaAction(intent);
            return START_STICKY;
        } else {
            isRunning = true;
            // Starting with reason 1 keeps the call-idle and focus-gain listeners from starting
            // playback before any user action.
            pauseReason = 1;
        }

        playbackQueue = PlaybackQueue.getInstance(serviceContext.getApplicationContext());


        handleMediaAction(intent);

        restoreCounter();

        File file = playbackQueue.getCurrentFile();
        // With a saved position, the current file is set as the source without preparing, and song
        // and position are broadcast so the UI shows where playback will resume. A later playFile
        // resets the player anyway.
        if(savedSeekbarPosition > 0) {
            if(playbackQueue.getCurrentIndex() >= 0) {
                ensureMediaPlayer();
                if(file != null && file.exists()) {
                    setDataSource(file);
                    broadcastSongInfo();
                    broadcastProgress(savedSeekbarPosition);
                }
            }
        }

        playbackQueue.addListener(queueListener = new QueueEventListener() {
            @Override
            public void onEvent(int eventType) {
                if (eventType == 304) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                }
            }
        });

        return START_STICKY;
    }

    /**
     * Loads the saved millisecond position into savedSeekbarPosition and returns it; the
     * status-request path broadcasts that value.
     */
    public int restoreCounter() {

        MusicaStorage localStorage = new MusicaStorage(serviceContext);

        savedSeekbarPosition = localStorage.getIntPref("MusicaNowPlayingCounter");

        MusicaLog.logInfo(TAG, "restoreCounter savedSeekbarPosition = " + savedSeekbarPosition);

        return savedSeekbarPosition;
    }

    /**
     * A null file leaves songChanged as it was. A null previous path counts as a change because
     * equals(null) is false.
     */
    private void updateSongChanged(String previousSongLocation, File file) {
        if (file == null) return;
        String currentSongLocation = file.getAbsolutePath();
        if(!currentSongLocation.equals(previousSongLocation)) {
            songChanged = true;
        } else {
            songChanged = false;
        }
    }

    @SuppressLint("WrongConstant")
    private void updateMetadata(Track currentTrack) {
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        Song metadata = currentTrack.readMetadata();
        Bitmap cover = metadata.getCover();

        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeResource(getResources(), R.drawable.ic_app_icon));

        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, cover);
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, cover);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, metadata.getArtist());
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, metadata.getAlbum());
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, metadata.getTitle());

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActiveQueueItemId(1);

        stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
        stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f);

        mediaSession.setPlaybackState(stateBuilder.build());
        mediaSession.setMetadata(metadataBuilder.build());
    }

    /**
     * Builds the notification without posting it. As side effects, it creates the channel and
     * updates session metadata and state through updateMetadata.
     */
    public Notification buildNotification(Context context, Track track, boolean isPlaying) {
        createNotificationChannel(context);

        Intent intent = new Intent(context, MusicaHomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("NotificationClicked", true);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 2000, intent, 0);

        MediaStyle mediaStyle = new MediaStyle();

        Song currentMetadata = track.readMetadata();

        // Content text is album and artist joined by " - ". Example: album "A" with an empty
        // artist gives "A - ", and an empty album with artist "B" gives "B".
        StringBuffer message = new StringBuffer();

        if(!TextUtils.isEmpty(currentMetadata.getAlbum())) {
            message.append(currentMetadata.getAlbum());
            message.append(" - ");
        }
        if(!TextUtils.isEmpty(currentMetadata.getArtist())) {
            message.append(currentMetadata.getArtist());
        }

        updateMetadata(track);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // Index 1 is the play or pause button, because previous is always added first, then play
        // or pause, next and favourite.
        mediaStyle.setShowActionsInCompactView(new int[]{1});
        mediaStyle.setMediaSession(mediaSession.getSessionToken());

        builder.setStyle(mediaStyle);

        builder.setSmallIcon(R.drawable.ic_notification_icon);
        builder.setLargeIcon(currentMetadata.getCover());
        builder.setContentText(message);
        builder.setContentTitle(track.getTitle());

        // Ongoing only while playing, so a paused notification can be swiped away, which fires the
        // dismiss intent and stops the service.
        builder.setOngoing(isPlaying);

        long[] vibrationPattern = {0};

        builder.setVibrate(vibrationPattern);

        builder.setContentIntent(pendingIntent);

        PendingIntent broadcastIntent = PendingIntent.getBroadcast(context, 0, new Intent("MUSICA_NOTIFICATION_DISMISS"), 0);

        builder.setDeleteIntent(broadcastIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("musica_channel_01");
        }

        NotificationCompat.Action prev = buildAction(R.drawable.ic_notification_prev, "Previous", "ACTION_PREV");
        builder.addAction(prev);

        if(isPlaying) {
            NotificationCompat.Action pause = buildAction(R.drawable.ic_notification_pause, "Pause", "ACTION_PAUSE");
            builder.addAction(pause);
        } else {
            NotificationCompat.Action play = buildAction(R.drawable.ic_notification_play, "Play", "ACTION_PLAY");
            builder.addAction(play);
        }

        NotificationCompat.Action next = buildAction(R.drawable.ic_notification_next, "Next", "ACTION_NEXT");
        builder.addAction(next);

        // The favourite action's icon and action string reflect the current state; both action
        // strings lead to toggleFavourite.
        FavoriteManager favoriteManager = FavoriteManager.getInstance(context);
        if(!favoriteManager.isFavorite(track)) {
            NotificationCompat.Action makeFavourite = buildAction(R.drawable.ic_notification_fav_no, "Favourite", "ACTION_FAVOURITE_YES");
            builder.addAction(makeFavourite);
        } else {
            NotificationCompat.Action undoFavourite = buildAction(R.drawable.ic_notification_fav_yes, "Favourite", "ACTION_FAVOURITE_NO");
            builder.addAction(undoFavourite);
        }

        return builder.build();
    }

    /**
     * Called on every build. Creating a channel that already exists with the same id is allowed
     * and keeps the user's settings.
     */
    public void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel notificationChannel = new NotificationChannel("musica_channel_01", "Musica Channel", importance);
            notificationChannel.setDescription("musica notification");
            notificationChannel.enableVibration(false);
            notificationChannel.enableLights(false);
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, null);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }


    /**
     * Each action restarts this service with its action string. All share request code 1, yet the
     * PendingIntents stay distinct because their actions differ.
     */
    private NotificationCompat.Action buildAction(int icon, String title, String action) {
        Intent intent = new Intent(getApplicationContext(), MusicaPlayerService.class);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);
        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Only this app's own package may browse; other callers get null, which refuses the
        // connection.
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new BrowserRoot(getString(R.string.app_name), null);
        }

        return null;
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Sends null for every parent, so clients receive no media items.
        result.sendResult(null);
    }

    /**
     * Maps notification action strings, ignoring case, to transport controls. Both favourite
     * actions toggle, since toggleFavourite reads the current state. Intents without an action,
     * such as a plain start, do nothing.
     */
    private void handleMediaAction(Intent intent) {
        if(intent == null || intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();
        if(action.equalsIgnoreCase("ACTION_PLAY")) {
            transportControls.play();
        } else if(action.equalsIgnoreCase("ACTION_PAUSE")) {
            transportControls.pause();
        } else if(action.equalsIgnoreCase("ACTION_NEXT")) {
            transportControls.skipToNext();
        } else if(action.equalsIgnoreCase("ACTION_PREV")) {
            transportControls.skipToPrevious();
        } else if(action.equalsIgnoreCase("ACTION_FAVOURITE_NO")) {
            toggleFavourite();
        } else if(action.equalsIgnoreCase("ACTION_FAVOURITE_YES")) {
            toggleFavourite();
        }
    }

}
