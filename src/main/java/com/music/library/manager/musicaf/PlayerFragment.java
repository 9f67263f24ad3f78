/*
 * Drives the player screen: it binds the views, turns user actions into play-control broadcasts,
 * and redraws the UI from PlaybackQueue events and playback broadcasts. Lifecycle order matters.
 * onCreateView runs initViews, which sets context and creates queueAdapter, before this fragment
 * registers as a queue listener. onStart registers PlaybackReceiver and onStop removes it, and
 * onDestroyView removes both queue listeners. updateSongInfo is the shared refresher, reached from
 * onResume, onViewCreated, queue events and status broadcasts. The playing flag is shared between
 * the play buttons and the receiver, which overwrites it on each progress broadcast.
 */
package com.music.library.manager.musicaf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.music.library.manager.musicaf.adapter.CoverPagerAdapter;
import com.music.library.manager.musicaf.media.MusicaIntents;
import com.music.library.manager.musicaf.media.ViewUtils;
import com.music.library.manager.musicaf.core.AppState;
import com.music.library.manager.musicaf.core.FavoriteManager;
import com.music.library.manager.musicaf.core.PlaybackQueue;
import com.music.library.manager.musicaf.core.Song;
import com.music.library.manager.musicaf.core.Track;
import com.music.library.manager.musicaf.callback.QueueEventListener;
import com.music.library.manager.musicaf.callback.Tagged;
import com.music.library.manager.musicaf.service.MusicaPlayerService;

public class PlayerFragment extends Fragment implements QueueEventListener, Tagged {

    /**
     * Local view of the play state. The play buttons toggle it, and every SONG_SEEK_PROGRESS
     * broadcast overwrites it.
     */
    private boolean                playing                = false;
    private PlaybackReceiver       playbackReceiver       = null;
    private MainFragment      sheet;

    /* view components */
    Context          context        = null;
    private ImageView      playButton                     = null;
    private SeekBar        playbackSeekBar                = null;
    private TextView       songCurrentPosTextView         = null;
    private TextView       songDurationMaxTextView        = null;
    private TextView       songTitleTextView              = null;
    private TextView       artistNameTextView             = null;
    private View           playControllerHeader           = null;
    private ImageView      playButtonHeader               = null;
    private ImageView      previousButton                 = null;
    private ImageView  nextButton                     = null;
    private ImageView      songCoverArtHeader             = null;
    private ImageView      blurredCoverArtImage           = null;
    private ImageView      showQueueButtonHeader          = null;

    private ImageView          shuffleImageView           = null;
    private ImageView      loopImageView                  = null;
    private CheckBox    favCheckBox                    = null;
    private ViewPager playControllerViewPager        = null;
    private CoverPagerAdapter queueAdapter           = null;
    private ViewPager.OnPageChangeListener pageChangeListener = null;
    private AdView         adView                         = null;

    /* duration threshold when we will treat the track as completed */
    private int completionThreshold;

    /**
     * Creates the fragment with an empty argument bundle. setSheet must still be called before the
     * header or queue button is clicked, because those handlers use sheet.
     */
    public static PlayerFragment newInstance() {

        Bundle bundle = new Bundle();
        PlayerFragment playerFragment = new PlayerFragment();
        playerFragment.setArguments(bundle);
        return playerFragment;
    }

    /**
     * Shows the play icon on both buttons, clears playing and broadcasts 202. PlaybackReceiver
     * also maps 202 to the play icon.
     */
    private void showPausedState(){
        playButton.setImageResource(R.drawable.ic_play);
        playButtonHeader.setImageResource(R.drawable.ic_play);
        playing = false;
        context.sendBroadcast(MusicaIntents.createPlayControlIntent(202));
    }
    /**
     * Starts the service if needed, then shows the pause icon and broadcasts 203. The receiver
     * treats 203 like 201 and shows pause.
     */
    private void startPlayback(){
        ensureServiceRunning();
        playButton.setImageResource(R.drawable.ic_pause);
        playButtonHeader.setImageResource(R.drawable.ic_pause);
        playing = true;
        context.sendBroadcast(MusicaIntents.createPlayControlIntent(203));
    }
    /**
     * Starts MusicaPlayerService only when isRunning reports false. An IllegalStateException from
     * startService, which Android can throw while the app is in the background, is printed and
     * dropped, so the caller carries on.
     */
    private void ensureServiceRunning() {
        try {
            if (!MusicaPlayerService.isRunning()) {
                Intent serviceIntent = new Intent(context, MusicaPlayerService.class);
                context.startService(serviceIntent);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void stopPlayer(){
        resetToStopped();
    }
    /**
     * Shared stop path. It clears playing, shows the play icons and broadcasts 206. onEvent
     * reaches it when event 304 arrives or the queue is empty.
     */
    private void resetToStopped(){
        playing = false;
        playButton.setImageResource(R.drawable.ic_play);
        playButtonHeader.setImageResource(R.drawable.ic_play);
        context.sendBroadcast(MusicaIntents.createPlayControlIntent(206));
    }

    /**
     * Picks one of three loop icons from the repeat mode and the shuffle icon from isShuffle. It
     * runs on view creation and on every queue event, so the icons follow changes made elsewhere.
     */
    private void updateLoopAndShuffleIcons(){
        PlaybackQueue queue = PlaybackQueue.getInstance(context);
        switch (queue.getRepeatMode()) {
            case NONE:
                loopImageView.setImageResource(R.drawable.ic_loop_song_off);
                break;
            case QUEUE_REPEAT:
                loopImageView.setImageResource(R.drawable.ic_loop_song_on);
                break;
            case SONG_REPEAT:
                loopImageView.setImageResource(R.drawable.ic_loop_song_on_1);
                break;
        }

        if (queue.isShuffle()) shuffleImageView.setImageResource(R.drawable.ic_shuffle_on);
        else shuffleImageView.setImageResource(R.drawable.ic_shuffle_off);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registrations of onCreateView and of the cover adapter it made.
        PlaybackQueue queue = PlaybackQueue.getInstance(context.getApplicationContext());
        queue.removeListener(this);
        queue.removeListener(queueAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        /* request service */
        final Handler handler = new Handler();
        // The Handler binds to the thread running onResume, so the service check and the
        // MUSICA_STATUS_REQUEST broadcast run on the UI thread 300 ms later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ensureServiceRunning();
                Intent intent = new Intent();
                intent.setAction("MUSICA_STATUS_REQUEST");
                context.sendBroadcast(intent);
            }
        }, 300);
        
        // Refreshes the header at once from the queue. updateSongInfo returns early when there is
        // no current song.
        updateSongInfo(PlaybackQueue.getInstance(context).getCurrentSong());
    }
    

    @Override
    public void onStart() {
        super.onStart();

        // One receiver instance is registered under three filters. The single unregisterReceiver
        // call in onStop() removes all three registrations.
        IntentFilter intentFilter = new IntentFilter("SONG_SEEK_PROGRESS");
        IntentFilter status = new IntentFilter("SONG_STATUS");
        IntentFilter playControl = new IntentFilter("MUSICA_PLAY_CONTROL");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        playControl.addCategory(Intent.CATEGORY_DEFAULT);
        status.addCategory(Intent.CATEGORY_DEFAULT);

        playbackReceiver = new PlaybackReceiver();
        context.registerReceiver(playbackReceiver, intentFilter);
        context.registerReceiver(playbackReceiver, status);
        context.registerReceiver(playbackReceiver, playControl);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes all three registrations made in onStart. onStart must have run first, or
        // unregisterReceiver throws IllegalArgumentException for an unknown receiver.
        context.unregisterReceiver(playbackReceiver);
    }

    /**
     * Swaps the header play button for the queue button. The two stay mutually exclusive, and
     * showPlayButton reverses the swap.
     */
    public void showQueueButton() {
        playButtonHeader.setVisibility(View.INVISIBLE);
        showQueueButtonHeader.setVisibility(View.VISIBLE);
    }

    public void showPlayButton() {
        playButtonHeader.setVisibility(View.VISIBLE);
        showQueueButtonHeader.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("SetTextI18n")
    private void initViews(View view) {

        // context is assigned here, and most methods below broadcast or query the queue through
        // it, so none of them may run before onCreateView.
        this.context = getActivity();
        blurredCoverArtImage = view.findViewById(R.id.blurredCoverArtImageView);
        playControllerHeader = view.findViewById(R.id.play_controller_header);
        adView= view.findViewById(R.id.adView);

        playbackSeekBar = view.findViewById(R.id.playbackSeekBar);
        songCurrentPosTextView = view.findViewById(R.id.songCurrentPosTextView);
        songCurrentPosTextView.setText("00:00");

        songDurationMaxTextView = view.findViewById(R.id.songDurationMaxTextView);
        playButton = view.findViewById(R.id.playButton);
        songTitleTextView = view.findViewById(R.id.songTitleTextViewHeader);
        artistNameTextView = view.findViewById(R.id.artistNameTextViewHeader);
        playButtonHeader = view.findViewById(R.id.playButtonHeader);
        previousButton = view.findViewById(R.id.previousButton);
        nextButton = view.findViewById(R.id.nextButton);
        songCoverArtHeader = view.findViewById(R.id.songCoverArtHeader);
        shuffleImageView = view.findViewById(R.id.shuffleImageView);
        loopImageView = view.findViewById(R.id.loopImageView);
        favCheckBox = view.findViewById(R.id.favImageView);

        playControllerViewPager = view.findViewById(R.id.playControllerViewPager);
        showQueueButtonHeader = view.findViewById(R.id.showQueueButtonHeader);

        // Shared by both play buttons. If the service is not running, it is started and the toggle
        // waits 300 ms; otherwise the toggle runs at once. The toggle reads playing when it runs,
        // so a progress broadcast arriving in between decides the direction.
        View.OnClickListener playControlListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int DELAY;
                if(!MusicaPlayerService.isRunning()) {
                    ensureServiceRunning();
                    DELAY = 300;
                } else DELAY = 0;

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!playing){
                            startPlayback();
                        } else {
                            showPausedState();
                        }
                    }
                }, DELAY);
            }
        };

        playControllerHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapsed becomes expanded, and every other sheet state, including dragging or
                // settling, becomes collapsed.
                if (sheet.getBottomSheetState() == BottomSheetBehavior.STATE_COLLAPSED)
                    sheet.setBottomSheetState(BottomSheetBehavior.STATE_EXPANDED);
                else sheet.setBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        playButton.setOnClickListener(playControlListener);
        playButtonHeader.setOnClickListener(playControlListener);

        showQueueButtonHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheet.showPlayQueue();
            }
        });

        /* set action listeners for the previous and next buttons */
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.sendBroadcast(MusicaIntents.createPlayControlIntent(204));
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the 205 broadcast sent by PageSyncRunnable after a swipe, this one
                // carries FORCE_NEXT_EXTRA = 1.
                Intent intent = MusicaIntents.createPlayControlIntent(205);
                intent.putExtra("FORCE_NEXT_EXTRA", 1);
                context.sendBroadcast(intent);
            }
        });

        playbackSeekBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The thumb drawable changes only while a finger is down. Returning false leaves
                // the event to SeekBar, so dragging still works.
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN: {
                        playbackSeekBar.setThumb(context.getResources().getDrawable(R.drawable.seekbar_round_thumb_touched));
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:{
                        playbackSeekBar.setThumb(context.getResources().getDrawable(R.drawable.seekbar_round_thumb_default));
                        break;
                    }

                }
                return false;
            }
        });
        playbackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            // Seeks only when the drag ends. It sends the final progress, which is in milliseconds
            // because setMax uses the track duration, and not every intermediate value.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                context.sendBroadcast(MusicaIntents.createSeekProgressIntent(progress));
            }
        });

        // on click listener for shuffle button
        shuffleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaybackQueue queue = PlaybackQueue.getInstance(context.getApplicationContext());
                // Flips shuffle, then reads the flag back to choose the icon and the toast.
                queue.setShuffle(!queue.isShuffle());

                if (queue.isShuffle()) {
                    shuffleImageView.setImageResource(R.drawable.ic_shuffle_on);
                    Toast.makeText(context, R.string.shuffle_on,
                            Toast.LENGTH_SHORT).show();
                }
                else {
                    shuffleImageView.setImageResource(R.drawable.ic_shuffle_off);
                    Toast.makeText(context,  R.string.shuffle_off,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // on click listener for loop button
        loopImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaybackQueue queue = PlaybackQueue.getInstance(context.getApplicationContext());
                // Cycles NONE, QUEUE_REPEAT, SONG_REPEAT and back to NONE.
                switch (queue.getRepeatMode()) {
                    // SONG_REPEAT, and any other mode, lands here and resets to NONE.
                    default:
                        queue.setRepeatMode(PlaybackQueue.RepeatMode.NONE);
                        Toast.makeText(context,  R.string.repeat_off, Toast.LENGTH_SHORT).show();
                        loopImageView.setImageResource(R.drawable.ic_loop_song_off);
                        break;

                    case QUEUE_REPEAT:
                        queue.setRepeatMode(PlaybackQueue.RepeatMode.SONG_REPEAT);
                        Toast.makeText(context, R.string.repeat_song, Toast.LENGTH_SHORT).show();
                        loopImageView.setImageResource(R.drawable.ic_loop_song_on_1);
                        break;

                    case NONE:
                        queue.setRepeatMode(PlaybackQueue.RepeatMode.QUEUE_REPEAT);
                        loopImageView.setImageResource(R.drawable.ic_loop_song_on);
                        Toast.makeText(context, R.string.repeat_queue, Toast.LENGTH_SHORT).show();
                        break;
                }

                // notify listeners, if there are any
                queue.notifyListeners();
            }
        });

        favCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Track current = PlaybackQueue.getInstance(context).getCurrentSong();
                FavoriteManager mgr = FavoriteManager.getInstance(context);
                // The CheckBox has already toggled by the time onClick runs, so isChecked is the
                // state the user just asked for.
                boolean nowInFavs = favCheckBox.isChecked();
                if (nowInFavs) {
                    mgr.addFavorite(current);
                    Toast.makeText(context, R.string.added_favourite, Toast.LENGTH_SHORT).show();
                }
                else {
                    mgr.removeFavorite(current);
                    Toast.makeText(context, R.string.removed_favourite, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The pager opens on the queue's current index. PageChangeListener then turns later swipes
        // into next or previous broadcasts.
        queueAdapter = new CoverPagerAdapter(context);
        playControllerViewPager.setAdapter(queueAdapter);
        playControllerViewPager.setCurrentItem(PlaybackQueue.getInstance(context).getCurrentIndex(), true);
        pageChangeListener = new PageChangeListener(this);
        playControllerViewPager.addOnPageChangeListener(pageChangeListener);

        if(AppState.getPermitted()) adView.setVisibility(View.GONE);
        else ViewUtils.loadAd(context, adView);
    }

    /**
     * Last colour given to the gradient and the starting colour of the next fade. It starts at 0,
     * which is transparent black.
     */
    int dominantColor = 0;

    /**
     * Cross-fades the background over 1000 ms. The fade runs from a gradient built on the stored
     * dominantColor to one built on the new colour, and both end in gradient_bottom. The caller
     * stores the new colour only afterwards, so the old value must still be in place here.
     */
    private void applyGradientBackground(int gradientDominantColor) {

        /* setup gradient drawables */
        Drawable[] gradientDrawables = new Drawable[2];
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { gradientDominantColor,
                        context.getResources().getColor(R.color.gradient_bottom) });

        GradientDrawable gradientDrawableOld = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { dominantColor, context.getResources().getColor(R.color.gradient_bottom) });

        gradientDrawable.setCornerRadius(0f);
        gradientDrawableOld.setCornerRadius(0f);

        gradientDrawables[0] = gradientDrawableOld;
        gradientDrawables[1] = gradientDrawable;

        TransitionDrawable transitionDrawable = new TransitionDrawable(gradientDrawables);
        transitionDrawable.setCrossFadeEnabled(true);
        blurredCoverArtImage.setImageDrawable(transitionDrawable);
        transitionDrawable.startTransition(1000);
    }

    /**
     * Shared UI refresh for one track. It ignores null and reloads metadata with 500-quality
     * thumbnails. It then sets the title, artist, cover, background, favourite box, seek range and
     * duration text, and finally re-centres the pager. When the metadata is null, nothing on
     * screen changes.
     */
    public void updateSongInfo(Track song) {
        if (song == null) return;

        /* get (attempt at least) the highest quality cover-art available */
        Track.ThumbnailOptions opts = song.new ThumbnailOptions();
        opts.setQuality(500);
        song.setThumbnailOptions(opts);
        song.reloadMetadata();

        Song metadata = song.getMetadata();
        if (metadata != null) {
            String title = song.getTitle();

            songTitleTextView.setText(title);
            artistNameTextView.setText(metadata.getArtist());

            if (metadata.getCover() != null) {
                songCoverArtHeader.setImageBitmap(metadata.getCover());
                updateBlurredBackground(metadata.getCover());
            } else {
                songCoverArtHeader.setImageResource(R.drawable.ic_music_blue);

                // Decoding the placeholder needs resources, so it is skipped while the fragment is
                // detached. The header icon above is still set.
                if (isAdded() && getActivity() != null) {
                    final Bitmap placeholder =
                            BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_music_blue);
                    updateBlurredBackground(placeholder);
                }
            }
            // Cover pages are refreshed because the current track may have changed.
            queueAdapter.notifyDataSetChanged();
            updateFavouriteState(song);

            long trackDuration = song.getMetadata().getDuration();
            try {
                if (trackDuration > 0) {
                    playbackSeekBar.setMax((int) trackDuration);
                    // Progress within the last 999 ms counts as finished. For example, 180000 ms
                    // gives 179001, so a progress broadcast at 179500 shows the play icon.
                    completionThreshold = (int) trackDuration - 999;

                    // Splits milliseconds into hours, minutes and seconds. For example, 3725000 ms
                    // prints 01:02:05 and 185000 ms prints 03:05. Hours wrap at 24.
                    int seconds = (int) (trackDuration / 1000) % 60;
                    int minutes = (int) ((trackDuration / (1000 * 60)) % 60);
                    int hours = (int) ((trackDuration / (1000 * 60 * 60)) % 24);

                    if (hours > 0) {
                        songDurationMaxTextView.setText(String.format
                                ("%02d", hours) + ":" + String.format
                                ("%02d", minutes) + ":" + String.format("%02d", seconds));
                    }
                    else songDurationMaxTextView.setText
                            (String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                }
                else {
                    // A zero or negative duration only shows an error toast. The previous seek
                    // range, duration text and threshold stay in place.
                    Toast.makeText(context, R.string.str_error_in_file, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            /* setup viewpager to exhibit the currently playing song */
            final Handler h = new Handler();
            // Re-centres the pager 200 ms later, using the queue index at that moment rather than
            // at call time.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playControllerViewPager.setCurrentItem(PlaybackQueue.getInstance(context).getCurrentIndex(), true);
                }
            }, 200);
        }
    }
    public void setSheet(MainFragment s) { sheet = s; }

    /**
     * update the background colour of the app by extracting the dominant colour of the cover art
     */
    private void updateBlurredBackground(final Bitmap image) {
        try {
            // The colour is only extracted on API 17 and above. On older devices, or for a null
            // bitmap, the background and dominantColor stay unchanged, and any exception from
            // extraction is printed and ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (image != null) {
                    int dominantColor = ViewUtils.dominantColor(image);
                    applyGradientBackground(dominantColor);
                    // The local variable shadows the field. Storing the field after
                    // applyGradientBackground keeps the old colour as the start of the fade.
                    this.dominantColor = dominantColor;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                          ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.music_player_activity_layout, container, false);
        initViews(view);

        // The listener is registered only after the views exist, because onEvent touches them.
        // onDestroyView removes it.
        PlaybackQueue queue = PlaybackQueue.getInstance(context.getApplicationContext());
        queue.addListener(this);
        ensureServiceRunning();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PlaybackQueue queue = PlaybackQueue.getInstance(context.getApplicationContext());
        if (   !queue.isQueueEmpty()  ) {
            final Track track;


            // An index past the end falls back to the first track and resets the index. For
            // example, index 5 in a 3-track queue becomes 0.
            if (queue.getQueueSize() > queue.getCurrentIndex()) {
                track = queue.getCurrentSong();
            }
            else {
                track = queue.getQueue().get(0);
                queue.setCurrentIndex(0);
            }
            // The header refresh waits 700 ms. The track is captured now, so a queue change within
            // that window is not shown by this refresh.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateSongInfo(track);
                }
            }, 700);

        }
        
        updateLoopAndShuffleIcons();
    }

    @Override
    public void onEvent(int which) {
        /* make sure the background service is up before reacting to a queue event */
        ensureServiceRunning();

        PlaybackQueue queue = PlaybackQueue.getInstance(context);
        updateLoopAndShuffleIcons();

        // Events 301 and 306, and 302 when the queue holds one track, refresh the header and
        // broadcast 201. Otherwise, 304 or an empty queue stops the player. The icons and the
        // pager adapter refresh on every event.
        if (which == 301 || which == 306 || (which == 302 && queue.getQueueSize() == 1)) {
            updateSongInfo(queue.getCurrentSong());
            context.sendBroadcast(MusicaIntents.createPlayControlIntent(201));
        } else if (which == 304 || queue.isQueueEmpty()) {
            stopPlayer();
        }

        queueAdapter.notifyDataSetChanged();
    }

    /* updates the favourite state by querying the favourites list */
    public void updateFavouriteState(final Track track) {
        // setChecked does not fire favCheckBox's OnClickListener, so syncing from updateSongInfo
        // never adds or removes favourites.
        boolean inFav = FavoriteManager.getInstance(context).isFavorite(track);
        favCheckBox.setChecked(inFav);
    }

    /* playback broadcast receiver */

    public class PlaybackReceiver extends BroadcastReceiver {

        /**
         * Last position from SONG_SEEK_PROGRESS, kept across broadcasts for the life of this
         * receiver instance.
         */
        private int lastPosition;

        @Override
        public void onReceive(Context context, Intent intent) {

            // A receiver registered without a Handler runs on the main thread, so the view updates
            // below are made directly.
            String action = intent.getAction();
            if (action.equals("SONG_SEEK_PROGRESS")) {
                // Missing extras default to 0, and playing defaults to true.
                lastPosition = intent.getIntExtra("position", 0);
                final int seconds = intent.getIntExtra("seconds", 0);
                final int minutes = intent.getIntExtra("minutes", 0);
                final int hours = intent.getIntExtra("hours", 0);
                playing = intent.getBooleanExtra("playing", true);

                try {
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (hours > 0) {
                                songCurrentPosTextView.setText(String.format("%02d", hours) + ":" +
                                        String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                            }
                            else {
                                songCurrentPosTextView.setText(String.format("%02d", minutes)
                                        + ":" + String.format("%02d", seconds));
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // update seek bar
                if (lastPosition >= 0) playbackSeekBar.setProgress(lastPosition);
                /* update play button */
                if (lastPosition >= completionThreshold) {
                    playing = false;
                    playButton.setImageResource(R.drawable.ic_play);
                    playButtonHeader.setImageResource(R.drawable.ic_play);
                }
                if (playing) {
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButtonHeader.setImageResource(R.drawable.ic_pause);
                }
                else {
                    playButton.setImageResource(R.drawable.ic_play);
                    playButtonHeader.setImageResource(R.drawable.ic_play);
                }
            }
            else if (action.equals("SONG_STATUS")) {
                /* we need to sync with this broadcast when service is currently playing */
                PlaybackQueue queue = PlaybackQueue.getInstance(context.getApplicationContext());
                // The resync reads the queue, not the intent, so SONG_STATUS only acts as a
                // trigger.
                if (!queue.isQueueEmpty()  ) {
                    Track song = queue.getCurrentSong();
                    updateSongInfo(song);
                }
            } else if (action.equals("MUSICA_PLAY_CONTROL")) {
                // Mirrors control broadcasts, including the ones this fragment sends. 202 shows
                // play, and 201 and 203 show pause. Other codes, such as 204, 205 and 206, leave
                // the icons unchanged.
                switch (intent.getIntExtra("CONTROL_PLAY_SELECTED_ACTION", 0)) {
                    case 202:
                        playButton.setImageResource(R.drawable.ic_play);
                        playButtonHeader.setImageResource(R.drawable.ic_play);
                        break;
                    case 201:
                    case 203:
                        playButton.setImageResource(R.drawable.ic_pause);
                        playButtonHeader.setImageResource(R.drawable.ic_pause);
                        break;
                }
            }
        }
    }


}
