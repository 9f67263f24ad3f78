/*
 * Shows the playback queue in a RecyclerView under a header with the current track's title, artist
 * and cover, a blurred copy of the cover as background, and a position counter. Reads and changes
 * the shared PlaybackQueue singleton. Queue changes arrive through onEvent, and status and seek
 * broadcasts arrive through StatusReceiver, which is registered only between onStart and onStop.
 * The list is attached after a half-second delay, at which point a status request is broadcast.
 * Tapping a row sets the current index, then after a short delay refreshes the header and sends a
 * play-control intent and a song-status broadcast. Drag reordering is wired through
 * ItemTouchHelper in onViewCreated.
 */
package com.music.library.manager.musicaf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.gms.ads.AdView;
import com.music.library.manager.musicaf.adapter.SongsQueueAdapter;
import com.music.library.manager.musicaf.callback.ItemTouchCallback;
import com.music.library.manager.musicaf.callback.OnItemClickListener;
import com.music.library.manager.musicaf.callback.OnStartDragListener;
import com.music.library.manager.musicaf.callback.QueueEventListener;
import com.music.library.manager.musicaf.callback.Tagged;
import com.music.library.manager.musicaf.media.BitmapEffects;
import com.music.library.manager.musicaf.media.MusicaIntents;
import com.music.library.manager.musicaf.media.ViewUtils;
import com.music.library.manager.musicaf.core.AppState;
import com.music.library.manager.musicaf.core.PlaybackQueue;
import com.music.library.manager.musicaf.core.Song;
import com.music.library.manager.musicaf.core.Track;

public class SongsQueueFragment extends Fragment implements QueueEventListener,Tagged, OnStartDragListener, OnItemClickListener {

    private RecyclerView recyclerView;
    private ItemTouchHelper touchHelper;
    private SongsQueueAdapter queueAdapter;
	private Context context;
    private TextView titleView;
    private TextView artistView;
    private ImageView coverArt;
    private ImageView backgroundView;
    private StatusReceiver receiver;
    /**
     * Taken from the application context; first set lazily by updateHeader, which initViews calls
     * before onCreateView assigns it again.
     */
    private PlaybackQueue playbackManager;
    private ProgressBar progressBar;
    private AdView adView;
    private TextView clearQueueButton;
    private TextView queueCounter;

    public static SongsQueueFragment newInstance(){
        Bundle b = new Bundle();
        SongsQueueFragment fragment = new SongsQueueFragment();
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * The adapter is refreshed straight after so its rows match the emptied queue.
     */
    private void clearQueue(){
        playbackManager.clearQueue();
        queueAdapter.refreshItems();

    }

    private void broadcastSongChange(){
        // The broadcast carries the current queue index.
        getContext().sendBroadcast(MusicaIntents.createSongStatusIntent(playbackManager.getCurrentIndex()));
    }

    /**
     * Leaves the header unchanged when the queue is empty or has no current song.
     */
    private void updateHeader(){
        if(playbackManager == null){
            playbackManager = PlaybackQueue.getInstance(getContext().getApplicationContext());
        }
        if(!playbackManager.isQueueEmpty()){
            Track track = playbackManager.getCurrentSong();
            if(track != null){
                titleView.setText(track.getTitle());
                Song metadata = track.getMetadata();
                artistView.setText(metadata.getArtist());
                Bitmap cover = metadata.getCover();
                // The cover comes from cached metadata first, then from a fresh metadata read, and
                // finally from the bundled icon.
                if(cover == null){
                    cover = track.readMetadata().getCover();
                }
                if(cover == null){
                    cover = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_music_blue);
                }
                // A mutable copy of the cover is what both the image view and the blur receive.
                cover = cover.copy(cover.getConfig(),true);
                coverArt.setImageBitmap(cover);
                //now blur for the background
                backgroundView.setImageBitmap(BitmapEffects.blurBitmap(getContext(),cover));
            }
        }
    }

    public class StatusReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // One receiver handles both SONG_STATUS and SONG_SEEK_PROGRESS because onStart registers
            // it under both filters.
            String action = intent.getAction();
            if(action.equals("SONG_STATUS")){
                PlaybackQueue playbackQueue = PlaybackQueue.getInstance(context.getApplicationContext());
                if(!playbackQueue.isQueueEmpty()){
                    Track currentSong = playbackQueue.getCurrentSong();
                    updateTrack(currentSong);
                }
            }else if( action.equals("SONG_SEEK_PROGRESS")){
                // Falls back to 0 when the intent has no position extra.
                int progress = intent.getIntExtra("position",0);
                queueAdapter.setProgress(progress);
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the addListener from onCreateView and frees the queue's artwork.
        playbackManager.removeListener(this);
        playbackManager.releaseArtwork();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are rebuilt every time the fragment resumes.
        queueAdapter.refreshItems();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new receiver is made on each call and onStop unregisters only the latest, so onStart and
        // onStop calls must stay paired.
        receiver = new StatusReceiver();
        IntentFilter filter = new IntentFilter("SONG_STATUS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(receiver,filter);
        {
            IntentFilter seekFilter = new IntentFilter("SONG_SEEK_PROGRESS");
            seekFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registering the same receiver twice is fine here; the single unregisterReceiver in
            // onStop removes both filters.
            context.registerReceiver(receiver, seekFilter);
        }
        // The header is refreshed on every start, since broadcasts sent while stopped were not
        // received.
        updateHeader();

    }

    @Override
    public void onStop() {
        super.onStop();
        // The queue is saved on every stop, before the receiver is removed.
        playbackManager.saveQueue();
        context.unregisterReceiver(receiver);
    }

    /**
     * Shows the 1-based position over the queue size, for example index 2 of 12 gives "03/12";
     * %02d only pads, so 100 still prints as "100".
     */
    public void updateCounter() {
        StringBuffer text = new StringBuffer();
        //format two digit numbers
        text.append(String.format("%02d",(playbackManager.getCurrentIndex() + 1)))
                .append("/")
                .append(String.format("%02d",playbackManager.getQueueSize()));
        queueCounter.setText(text.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for onStart and onStop, which register and unregister the receiver through it.
		context = getContext();
        View v = inflater.inflate(R.layout.fragment_songs_queue, container, false);
        initViews(v);
        playbackManager = PlaybackQueue.getInstance(getContext().getApplicationContext());
        // This registration is undone in onDestroy.
        playbackManager.addListener(this);
		return v;
	}

    public void initViews(View v) {
        recyclerView = v.findViewById(R.id.songsQueueRecyclerView);
        progressBar = v.findViewById(R.id.progressBar);
        // The list stays hidden behind the progress bar until the delayed runnable attaches the
        // adapter.
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setHasFixedSize(true);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        titleView = v.findViewById(R.id.songTitleTextViewHeader);
        artistView = v.findViewById(R.id.artistNameTextViewHeader);
        coverArt = v.findViewById(R.id.songCoverArtHeader);
        backgroundView = v.findViewById(R.id.queueTitleBackgroundImageView);
        clearQueueButton = v.findViewById(R.id.clearQueueTextView);
        queueCounter = v.findViewById(R.id.queueCounterTextView);
        adView = v.findViewById(R.id.adView);
        updateHeader();
        queueAdapter = new SongsQueueAdapter(getContext(),this);
        clearQueueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SongsQueueFragment.this.clearQueue();
            }
        });
        queueAdapter.setItemClickListener(this);
        recyclerView.setNestedScrollingEnabled(true);
        // When AppState.getPermitted is true the ad is hidden and the list is anchored above
        // emptyView; otherwise an ad is loaded.
        if(AppState.getPermitted()){
            adView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams )recyclerView
                    .getLayoutParams();
            layoutParams.addRule(RelativeLayout.ABOVE,R.id.emptyView);
            recyclerView.setLayoutParams(layoutParams);
        }else{
            ViewUtils.loadAd(context, adView);
        }
        // After 500 ms the adapter is attached, the list scrolls to the current song, and a
        // MUSICA_STATUS_REQUEST broadcast asks for the current status.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(queueAdapter);
                progressBar.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.scrollToPosition(playbackManager.getCurrentIndex());
                Intent intent = new Intent();
                intent.setAction("MUSICA_STATUS_REQUEST");
                context.sendBroadcast(intent);
            }
        },500);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The callback gets the adapter and this fragment, and onStartDrag hands dragged holders
        // to the helper built here.
        ItemTouchCallback touchHelperCallback = new ItemTouchCallback(queueAdapter,this);
        touchHelper = new ItemTouchHelper(touchHelperCallback);
        touchHelper.attachToRecyclerView(recyclerView);
        updateCounter();
        // The delayed runnable repeats this scroll once the adapter is attached.
        recyclerView.scrollToPosition(playbackManager.getCurrentIndex());
    }

    @Override
    public void onEvent(int event) {
        // Every event code is handled the same way, by rebuilding the rows and the counter.
        queueAdapter.refreshItems();
        updateCounter();

    }

    /**
     * Metadata is reloaded before the header is redrawn so changed tags show; a null track is
     * ignored.
     */
    public void updateTrack(Track track) {
        if(track != null) {
            track.reloadMetadata();
            updateHeader();
            queueAdapter.refreshItems();
            updateCounter();
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }

    @Override
    public void onItemClick(View view, final int position) {
        // The index changes at once, while the UI update and broadcasts run 50 ms later from the
        // handler.
        playbackManager.setCurrentIndex(position);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateTrack(playbackManager.getCurrentSong());
                getContext().sendBroadcast(MusicaIntents.createPlayControlIntent(201));
                broadcastSongChange();
            }
        },50);

    }
}
