/*
 * Shows the saved favourite audio files as a list that can be narrowed by a text query, and queues
 * a picked song for playback. getInstance hands out one shared fragment, and onCreateView either
 * reattaches an adapter kept from an earlier view or starts LoadFavouritesTask, which runs
 * loadFiles in the background and attaches the adapter once that finishes. loadFiles puts the same
 * Track objects into two lists: allFiles keeps every favourite and filteredFiles holds what is
 * shown. filterFiles rebuilds filteredFiles from allFiles, and the adapter is handed both list
 * objects.
 */
package com.music.library.manager.musicaf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.MobileAds;
import com.music.library.manager.musicaf.adapter.SongsAdapter;
import com.music.library.manager.musicaf.media.MusicaStorage;
import com.music.library.manager.musicaf.media.StringMatcher;
import com.music.library.manager.musicaf.core.PlaybackQueue;
import com.music.library.manager.musicaf.core.Song;
import com.music.library.manager.musicaf.core.Track;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FavouritesBrowserFragment extends Fragment implements SelectionListener {

    private Context context;
    /**
     * Static, so the adapter and both lists outlive a destroyed view and are found again by the
     * next onCreateView.
     */
    private static FavouritesBrowserFragment instance;
    /**
     * Static and replaced on every getInstance call; each load passes it to the adapter as its
     * queue controller.
     */
    private static MainFragment selectionListener;
    private RecyclerView recyclerView;
    private SongsAdapter adapter;
    private View rootView;
    private ProgressBar progressBar;
    /**
     * Literal sequences that stripEscapes deletes from a query. "\\n" is a backslash followed by
     * n, not a newline, while "\'" and "\"" are single quote characters.
     */
    private String[] escapeSequences = new String[] {"\\0", "\'", "\"", "\\b", "\\n", "\\r", "\\t", "\\Z", "\\%", "\\_"};
    /**
     * Both lists hold the same Track objects. filteredFiles is always rebuilt from allFiles and
     * never the other way round.
     */
    private List<Track> allFiles, filteredFiles;


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the shown list is emptied; allFiles stays, so onCreateView can refill filteredFiles
        // without reading storage again.
        filteredFiles.clear();

    }

    public SongsAdapter getAdapter() {
        return adapter;
    }



    /**
     * Runs on the background thread of LoadFavouritesTask. Both lists are created or emptied
     * first, but they are only filled, and the adapter built, when a RecyclerView exists; with no
     * view, both lists stay empty.
     */
    public void loadFiles() {
        Set<File> files = new MusicaStorage(context).loadFavourites();

        // The list order is the iteration order of the set that MusicaStorage returns.
        List<File> favouriteFiles = new ArrayList<>(files);

        if(filteredFiles == null) {
            filteredFiles = new ArrayList<>();
        }
        else {
            filteredFiles.clear();
        }

        if(this.allFiles == null) {
            this.allFiles = new ArrayList<>();
        }
        else {
            this.allFiles.clear();
        }


        if(recyclerView != null) {

            for (File file : favouriteFiles) {

                // One Track per file goes into both lists, so filtering moves shared objects
                // rather than copies.
                Track track = new Track(file);
                filteredFiles.add(track);
                this.allFiles.add(track);
            }


            // The first load constructs the adapter over both lists; later loads only hand it the
            // refilled shown list.
            if(adapter == null) {
                adapter = new SongsAdapter(context, this, filteredFiles, this.allFiles);
            }
            else {

                adapter.setSongs(filteredFiles);
            }
            // This is sent again on each load because getInstance may have replaced the static
            // listener since the last one.
            adapter.setQueueController(selectionListener);
        }
    }

    public void startLoading() {
        new LoadFavouritesTask().execute();
    }


    /**
     * Used before a refresh, so no selection or selection mode carries over into the reloaded
     * list.
     */
    public void resetAdapter() {
        if(adapter != null) {
            adapter.clearSelection();
            adapter.setSelectionMode(false);
            adapter.selectionAllowed = false;
        }
    }

    /**
     * The fragment is created only once. Each call overwrites its context and the static listener,
     * and onCreateView later replaces the context with getActivity().
     */
    public static FavouritesBrowserFragment getInstance(Context context, MainFragment listener) {
        if(instance == null) {
            instance = new FavouritesBrowserFragment();
        }
        instance.context = context;
        selectionListener = listener;
        return instance;
    }

    class LoadFavouritesTask extends AsyncTask<Integer, Void, Void> {

        public LoadFavouritesTask() {


        }

        @Override
        protected Void doInBackground(Integer... params) {


            loadFiles();



            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // loadFiles refills the adapter's lists off the UI thread: the list shows no adapter
            // until onPostExecute sets it again.
            recyclerView.setAdapter(null);

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            progressBar.setVisibility(View.GONE);

            // The empty view appears when allFiles is null or has no entries, and is hidden
            // otherwise.
            if(!(allFiles != null && allFiles.size() > 0)) {
                rootView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
            }
            else {
                rootView.findViewById(R.id.emptyView).setVisibility(View.GONE);
            }

            // If the RecyclerView is in the middle of a layout pass, the adapter is not reattached
            // and the list stays empty until the next load.
            if(adapter != null && !recyclerView.isComputingLayout()) {
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }


        }
    }

    /**
     * Each sequence is removed wherever it occurs, in array order. For example, the query It's
     * becomes Its, and 50\% becomes 50.
     */
    private String stripEscapes(String query) {
        for(String sequence : escapeSequences) {

            if(query.contains(sequence)) {

                query = query.replace(sequence, "");
            }
        }
        return query;
    }

    /**
     * A null or empty query restores every track. Otherwise a track stays if StringMatcher matches
     * its title, album or artist. The method does nothing until loadFiles has created both lists.
     */
    public void filterFiles(final String searchQuery) {

        if(filteredFiles != null && allFiles != null) {
            filteredFiles.clear();
            String query = searchQuery;

            for(Track track : allFiles) {

                if (query != null && query.length() > 0) {

                    // Stripping happens inside the loop, so the already stripped query is passed
                    // through stripEscapes again for every later track.
                    query = stripEscapes(query);

                    Song metaData = track.getMetadata();

                    if(StringMatcher.matches(metaData.getTitle(), query) || StringMatcher.matches(metaData.getAlbum(), query)
                            || StringMatcher.matches(metaData.getArtist(), query)) {
                        filteredFiles.add(track);
                    }
                }

                else {
                    filteredFiles.add(track);
                }
            }
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_favourites_browser, container, false);
        this.rootView = view;
        this.context = getActivity();

        // The ads SDK is initialised again every time a view is created.
        MobileAds.initialize(this.context.getApplicationContext(), context.getString(R.string.ad_app_id));

        recyclerView = view.findViewById(R.id.songsRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        progressBar = view.findViewById(R.id.progressBarFavourites);
        progressBar.setVisibility(View.VISIBLE);



        // When an adapter survives from an earlier view of this shared instance, it is reattached
        // with the shown list refilled from allFiles (onDestroyView emptied it) and the reload is
        // skipped.
        if (view != null && adapter != null) {

            recyclerView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);
            // The full list is restored, so a filter applied before the view was destroyed is not
            // reapplied.
            filteredFiles.addAll(allFiles);
            adapter.setSongs(filteredFiles);
            adapter.setQueueController(selectionListener);
            adapter.notifyDataSetChanged();

            return view;
        }

        // This path is taken on the first view, or whenever no adapter exists yet.
        new LoadFavouritesTask().execute();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.menu_refresh) {

            resetAdapter();
            startLoading();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


    }

    @Override
    public void onItemSelected(View selectedView) {
        // The row's path tag becomes a new Track. A duration of zero or less shows an error toast;
        // anything else is added to the shared playback queue.
        String targetPath = selectedView.getTag(R.integer.selection_path).toString();

        final Track track = new Track(new File(targetPath));

        if(track.getMetadata().getDuration() <= 0L) {
            Toast.makeText(context, R.string.str_error_in_file, Toast.LENGTH_LONG).show();
        }
        else {
            PlaybackQueue.getInstance(context.getApplicationContext()).addSong(track, true);
        }



    }






}
