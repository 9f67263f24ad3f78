/*
 * Lists the device's music albums in a two-column grid and opens a track detail screen when one is
 * tapped. A background task queries MediaStore for distinct album ids and names and looks up each
 * album's artist with a second query. It then fills two lists and builds a new adapter, which the
 * task attaches to the grid when it finishes. allAlbums keeps the full result while albums is the
 * list the adapter shows, so filtering rebuilds albums from allAlbums. One instance is shared
 * through newInstance, so the loaded albums and the adapter survive view recreation and are reused
 * instead of being queried again.
 */
package com.music.library.manager.musicaf;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.MobileAds;
import com.music.library.manager.musicaf.adapter.AlbumAdapter;
import com.music.library.manager.musicaf.media.MusicaStorage;
import com.music.library.manager.musicaf.media.StringMatcher;
import com.music.library.manager.musicaf.core.Album;
import com.music.library.manager.musicaf.core.AppState;

import java.util.ArrayList;
import java.util.List;

public class AlbumsFragment extends Fragment implements SelectionListener {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * The list handed to the adapter; reloads and filtering clear and refill it in place, so the
     * adapter keeps working on the same reference.
     */
    private List<Album> albums;
    /**
     * Every album from the last query, never filtered; filterAlbums copies from it.
     */
    private List<Album> allAlbums;
    /**
     * Set when an album is tapped and cleared when a back press pops it; non-null means a detail
     * screen may be showing.
     */
    private AlbumDetailFragment detailFragment;
    private AlbumAdapter adapter;
    private FragmentManager fragmentManager;
    private Context context;
    /**
     * Static, so the last mainFragment given to newInstance is shared by every caller and passed
     * on to each detail fragment.
     */
    private static MainFragment listener;
    private static AlbumsFragment instance = null;
    private ProgressDialog progressDialog;

    public AlbumDetailFragment getDetailFragment() {
        return detailFragment;
    }

    /**
     * Runs on the LoadAlbumsTask worker thread. It clears or creates both lists, adds the same
     * Album object to each for every album row, then replaces the adapter with a new one wrapping
     * albums.
     */
    public void queryAlbums() {

        if (albums == null) {
            albums = new ArrayList<>();
        } else {
            albums.clear();
        }

        if (allAlbums == null) {
            allAlbums = new ArrayList<>();
        } else {
            allAlbums.clear();
        }

        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

        // The "DISTINCT " prefix on the first column asks for one row per album id, with the album
        // name in column 1.
        String[] projection = new String[]{
                "DISTINCT " + MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM,
        };

        String[] entryProjection = new String[]{
                MediaStore.Audio.Media.ARTIST
        };

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {

                Album album = new Album();
                album.setAlbumId(cursor.getInt(0));
                album.setAlbumName(cursor.getString(1));

                // Albums with an id of 0 or below skip the artist lookup and keep no artist.
                if (album.getAlbumId() > 0) {
                    // Reuses selection for a per-album query; the outer cursor was already opened
                    // with the first selection, so changing the string does not affect it.
                    selection = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " +
                            MediaStore.Audio.Media.ALBUM_ID + " == " + album.getAlbumId();


                    Cursor tempCursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, entryProjection, selection, null, null);

                    if (tempCursor != null && tempCursor.getCount() > 0) {
                        tempCursor.moveToFirst();
                        // The album's artist is that of its first matching track.
                        album.setArtist(tempCursor.getString(0));
                    }

                    if (tempCursor != null) {
                        tempCursor.close();
                    }

                }

                albums.add(album);
                allAlbums.add(album);
            }
            cursor.close();
        }

        // A fresh adapter on every run; onPostExecute attaches it to the grid.
        adapter = new AlbumAdapter(context, this, albums);

    }

    public AlbumsFragment() {
    }

    /**
     * Handling back key press if detail tracks fragment is opened
     */
    public boolean handleBackPressed() {
        // Returns true when the back press was consumed, either by popping the detail screen or
        // because it is added but no manager is known yet. Returns false when no detail screen is
        // open, so the caller handles back itself.
        if (detailFragment != null) {
            if (detailFragment.isAdded()) {
                if (fragmentManager != null) {
                    // Cleared before popping, so the next back press falls through to false.
                    detailFragment = null;
                    return fragmentManager.popBackStackImmediate();
                } else
                    return true;
            }
        }

        return false;
    }

    /**
     * Refreshes the opened detail tracks fragment, if any
     */
    public void refreshDetail() {
        if (detailFragment != null) {
            detailFragment.resetAdapter();
        }
    }


    /**
     * Returns the shared instance of this fragment
     */
    public static AlbumsFragment newInstance(Context context, MainFragment mainFragment) {

        // Only the first call creates the fragment; later calls reuse it and overwrite its context
        // and the shared listener with the newest arguments.
        if (instance == null) {
            instance = new AlbumsFragment();
        }

        instance.context = context;
        listener = mainFragment;
        return instance;
    }

    private String normalizeQuery(String query) {

        // Each entry of AppState.escapeSequences is removed wherever it occurs, in list order.
        for (String s : AppState.escapeSequences) {
            if (query.contains(s)) {
                query = query.replace(s, "");
            }
        }

        return query;
    }

    /**
     * Method to filter albums on user search
     */
    public void filterAlbums(String filter) {

        // Does nothing until the first query has created both lists.
        if (albums != null && allAlbums != null) {
            albums.clear();

            for (Album a : allAlbums) {

                // The filter is normalized inside the loop and reassigned on each pass. An album
                // is kept when StringMatcher accepts either its name or its artist.
                if (filter != null && filter.length()>0) {

                    filter = normalizeQuery(filter);

                    if (StringMatcher.matches(a.getAlbumName(), filter) ||
                            StringMatcher.matches(a.getArtist(), filter))
                        albums.add(a);
                }else{
                    // With no filter, the whole list is restored at once and the loop stops after
                    // its first pass; if allAlbums is empty, the loop never runs and albums stays
                    // empty.
                    albums.addAll(allAlbums);
                    break;
                }

            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_albums, container, false);

        // Taken from the hosting activity each time the view is built, replacing the context given
        // to newInstance.
        context = getActivity();

        MobileAds.initialize(context.getApplicationContext(), context.getString(R.string.ad_app_id));

        // The new MusicaStorage object is not kept; only its construction happens here.
        new MusicaStorage(context);

        recyclerView = rootView.findViewById(R.id.albumsBrowserRecyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));

        progressBar = rootView.findViewById(R.id.progressBarAlbums);

        // Reuse the already loaded adapter instead of querying the albums again
        if (rootView != null && adapter != null) {
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            // With no adapter yet, as on the first creation, albums are loaded in the background.
            new LoadAlbumsTask().execute();
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_refresh) {

            // Refresh reruns the full MediaStore query through a new task.
            loadAlbums();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * AsyncTask for loading albums in background
     */
    class LoadAlbumsTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            queryAlbums();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // queryAlbums refills the adapter's lists off the UI thread: the grid shows no adapter
            // until onPostExecute sets the new one.
            recyclerView.setAdapter(null);

            // The old adapter still wraps albums, so the list is emptied and the adapter notified
            // before the worker starts refilling it.
            if (adapter != null) {
                if (albums != null)
                    albums.clear();
                adapter.notifyDataSetChanged();
            }

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // queryAlbums always assigns a new adapter, so this attaches the one just built by the
            // finished task.
            if (adapter != null) {
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
            // INVISIBLE hides the bar but keeps its space in the layout.
            progressBar.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Method to reload the music content
     */
    private void loadAlbums() {

        new LoadAlbumsTask().execute();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissed and cleared here so the dialog does not outlive the view.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onItemSelected(View v) {

        // Saved so that handleBackPressed can later pop this transaction from the same manager.
        fragmentManager = getParentFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The tapped view carries the album's image view and its Album object as tags under these
        // keys. The album becomes AppState's current album before the detail fragment is built.
        ImageView img = (ImageView) v.getTag(R.integer.selected_album_view);

        AppState.setCurrentAlbum((Album) v.getTag(R.integer.selected_album));

        // The same transition name serves as the shared-element name and is given to the detail
        // fragment, so both ends of the transition match.
        String transitionName = img.getTransitionName();

        detailFragment = AlbumDetailFragment.newInstance(context, transitionName, listener);

        if (!detailFragment.isAdded()) {

            try {
                // Replaces the master content and adds a back stack entry, so popping it returns
                // to the grid; any exception is printed and the transaction is dropped.
                transaction.addSharedElement(img, transitionName);
                transaction.replace(R.id.content_master, detailFragment, "TAG_DETAIL_FRAGMENT");
                transaction.addToBackStack("TAG_DETAIL_FRAGMENT");
                transaction.commit();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
