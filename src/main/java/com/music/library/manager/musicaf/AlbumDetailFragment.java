/*
 * Shows the songs of the album held in AppState. A background task queries MediaStore for music
 * rows with that album id, sorted by title, and wraps each file path in a Track. It builds a
 * SongListAdapter, which is attached to the RecyclerView when loading ends. One static instance is
 * reused by newInstance, so the adapter and song list can outlive a view; onDestroyView drops the
 * adapter so the next onCreateView loads again. The cover art set in onViewCreated releases the
 * postponed shared-element transition, and the album-name backdrop slides in half a second later.
 */
package com.music.library.manager.musicaf;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.transition.TransitionInflater;

import com.google.android.gms.ads.MobileAds;
import com.music.library.manager.musicaf.adapter.SongListAdapter;
import com.music.library.manager.musicaf.core.Album;
import com.music.library.manager.musicaf.core.AppState;
import com.music.library.manager.musicaf.core.PlaybackQueue;
import com.music.library.manager.musicaf.core.Song;
import com.music.library.manager.musicaf.core.Track;
import com.music.library.manager.musicaf.callback.SongChangeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A fragment which displays all songs in an album
 */
public class AlbumDetailFragment extends Fragment implements SelectionListener {

    private String transitionName;
    private Album album;
    private List<Track> songs;
    private SongChangeListener songChangeListener;
    private Context context;

    private TextView masterTextView;
    private TextView songsCountTextView;
    private RecyclerView recyclerView;
    private SongListAdapter adapter;
    private ProgressBar progressBar;
    private ImageView coverArtImageView;
    private TextView playAllTextView;

    private View rootView;

    /**
     * The single object returned by every call to newInstance, so fields such as adapter and songs
     * carry over between uses.
     */
    private static AlbumDetailFragment instance;

    /**
     * Replaced on each newInstance call and handed to every adapter that loadSongsByAlbum builds.
     */
    private static SongChangeListener listener;

    /**
     * Clears the selection and turns selection mode off; does nothing before the first load or
     * after onDestroyView has nulled the adapter.
     */
    public void resetAdapter(){
        if(adapter != null){
            adapter.clearSelection();
            adapter.setSelectionActive(false);
            adapter.multiSelect=false;
        }
    }

    /**
     * After the first call this returns the same object, overwriting its context, the static
     * listener and its arguments.
     */
    public static AlbumDetailFragment newInstance(Context context, String transitionName,
                                                 SongChangeListener queueListener) {
        if(instance==null){
            instance = new AlbumDetailFragment();
        }
        instance.context = context;
        listener = queueListener;
        Bundle arguments = new Bundle();
        arguments.putString("TRANSITION_NAME", transitionName);
        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once per onCreate; onCreateView, onViewCreated and LoadSongsTask all dereference
        // it, so AppState must hold a current album before the fragment is created.
        album = AppState.getCurrentAlbum();
        // Held back until onViewCreated has loaded the cover art.
        postponeEnterTransition();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //set the shared element transition
            setSharedElementEnterTransition(TransitionInflater.from(getContext()).inflateTransition(R.transition.default_transition));
        }
        //get a reference to our transition name passed in
        Bundle bundle = getArguments();
        if (bundle != null) {
            transitionName = bundle.getString("TRANSITION_NAME");
        }

    }

    public SongListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Called from LoadSongsTask on a background thread and needs context to be set. The id is
     * concatenated into the filter, so album 12 gives "is_music != 0  AND album_id = 12". songs is
     * replaced by a new list, which stays empty when the query returns no cursor.
     */
    public void loadSongsByAlbum(int albumId) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection =
                "is_music != 0 " +
                        " AND album_id = " + albumId;
        String[] projection = {
                MediaStore.Audio.Media._ID,

                MediaStore.Audio.Media.ARTIST,

                MediaStore.Audio.Media.TITLE,

                MediaStore.Audio.Media.DATA,

                MediaStore.Audio.Media.DISPLAY_NAME,

                MediaStore.Audio.Media.DURATION,

                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM

        };

        String sortOrder = "title COLLATE LOCALIZED ASC";

        Cursor cursor = contentResolver.query(uri, projection, selection, null, sortOrder);

        songs = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Song eachSong = new Song();
                // Indexes follow the projection order: 0 id, 1 artist, 2 title, 3 file path, 5
                // duration, 7 album name.
                eachSong.setPosition(cursor.getInt(0));
                eachSong.setArtist(cursor.getString(1));
                eachSong.setTitle(cursor.getString(2));
                String path = cursor.getString(3);
                eachSong.setKey(path);
                File file = new File(path);
                eachSong.setDuration(cursor.getLong(5));
                eachSong.setAlbum(cursor.getString(7));
                // The list is built from Tracks created from the file path.
                songs.add(new Track(file));
            }
            cursor.close();
        }

        // Built off the main thread with the current recyclerView reference; onPostExecute
        // attaches it.
        adapter = new SongListAdapter(context, recyclerView, this, songs);
        adapter.setQueueListener(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout
                        .fragment_media_detail, parent, false);


        // Replaces the context passed to newInstance with the hosting activity.
        context = this.getActivity();
        coverArtImageView = view.findViewById(R.id.coverArtImageView);

        masterTextView = view.findViewById(R.id.mediaMasterTextView);

        songsCountTextView = view.findViewById(R.id.songsCountTextView);

        progressBar = view.findViewById(R.id.progressBar);

        //apply the shared element transition to the image
        coverArtImageView.setTransitionName(transitionName);

        playAllTextView = view.findViewById(R.id.playAllTextView);

        MobileAds.initialize(context.getApplicationContext(), context.getString(R.string.ad_app_id));

        recyclerView = view.findViewById(R.id.mediaDetailRecyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter survives from an earlier load while this shared instance is reused, so it is
        // attached again without querying. It is set to null in onDestroyView(), after which a fresh
        // background load runs.
        if(view!=null && adapter!=null){
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }else{
            new LoadSongsTask().execute();
        }

        // Label text comes from the album read in onCreate.
        masterTextView.setText(album.getAlbumName());

        playAllTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the playback queue with the list most recently assigned by
                // loadSongsByAlbum, which is null if no load has run on this instance.
                PlaybackQueue.getInstance(context).setQueue(songs, true);
            }
        });

        rootView = view;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loaded on the main thread before the transition starts, so the shared image has its
        // content when it animates.
        Bitmap coverArtBitmap = album.loadBitmap(context);

        startPostponedEnterTransition();

        coverArtImageView.setImageBitmap(coverArtBitmap);

        // Created on the main thread and posts the reveal after 500 ms; rootView was set in
        // onCreateView.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                View masterBg = rootView.findViewById(R.id.albumNameBackground);
                masterBg.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom);
                // Keeps the backdrop at the animation's end position instead of snapping back.
                anim.setFillAfter(true);
                anim.setDuration(500);
                masterBg.startAnimation(anim);
            }
        };
        handler.postDelayed(runnable, 500);
    }

    @Override
    public void onItemSelected(View songView) {
        // The adapter stores the file path as the view's tag under the selection_path key.
        String path = songView.getTag(R.integer.selection_path).toString();
        Track track = new Track(new File(path));
        // A duration of zero or less marks the file as unreadable: an error toast is shown and
        // nothing is queued.
        if (track.getMetadata().getDuration() <= 0) {
            Toast.makeText(context,R.string.str_error_in_file,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Queued through the application context rather than the activity.
        PlaybackQueue.getInstance(context.getApplicationContext()).addSong(track, true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With no adapter, the next onCreateView takes the loading branch instead of reattaching.
        adapter = null;
    }

    /**
     * Ignores its parameters. It shows the progress bar on the main thread, runs the MediaStore
     * query in the background, then attaches the adapter and shows the song count.
     */
    class LoadSongsTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            loadSongsByAlbum(album.getAlbumId());
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // onDestroyView may have nulled the adapter while the query ran; in that case only the
            // progress bar and count are updated.
            if (adapter != null) {
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }

            progressBar.setVisibility(View.GONE);
            // A load that finds 12 tracks shows "12 Songs".
            songsCountTextView.setText(songs.size() + " Songs");

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A refresh runs a fresh load, replacing songs and the adapter.
        if (item.getItemId() == R.id.menu_refresh) {
            loadSongs();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadSongs(){
        new LoadSongsTask().execute();
    }
}
