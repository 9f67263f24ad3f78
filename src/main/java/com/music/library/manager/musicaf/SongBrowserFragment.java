/*
 * Lists the device's music from MediaStore in a ListView and hands a chosen song to the playback
 * queue. onCreateView either rebinds an adapter kept from an earlier view or starts LoadSongsTask,
 * which runs loadSongs off the UI thread, while search calls loadSongs directly with filter text.
 * getInstance hands out one shared fragment, so the songs list, the adapter and the static
 * listener outlive individual views. Selecting a row builds a Track from the row's tagged path and
 * queues it only when its duration is positive. The refresh menu item clears the selection and the
 * adapter cache, then asks the media scanner to rescan every storage root.
 */
package com.music.library.manager.musicaf;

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
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.MobileAds;
import com.music.library.manager.musicaf.adapter.FileBrowserAdapter;
import com.music.library.manager.musicaf.media.FileUtils;
import com.music.library.manager.musicaf.media.MusicaStorage;
import com.music.library.manager.musicaf.core.AppState;
import com.music.library.manager.musicaf.core.PlaybackQueue;
import com.music.library.manager.musicaf.core.Song;
import com.music.library.manager.musicaf.core.Track;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SongBrowserFragment extends Fragment implements SelectionListener {
    private FileBrowserAdapter adapter;
    private ListView songsList;
    private List<Song> songs;
    private Context context;

    /**
     * Static and overwritten on each getInstance call; loadSongs and onCreateView hand the latest
     * value to the adapter.
     */
    private static MainFragment listener;
    private static SongBrowserFragment instance;

    public FileBrowserAdapter getAdapter() {
        return adapter;
    }

    /**
     * Does nothing before the first load, while the adapter is still null.
     */
    public void resetAdapterState(){
        if(adapter != null){
            adapter.clearSelection();
            adapter.setSelectionMode(false);
            adapter.checkable = false;
        }
    }

    public void search(String searchText){

        loadSongs(searchText);

    }

    /**
     * Returns the same fragment every time, replacing its context and the static listener with the
     * latest arguments.
     */
    public static SongBrowserFragment getInstance(Context context,MainFragment lstner){
        if(instance == null){
            instance = new SongBrowserFragment();
        }
        instance.context = context;
        listener = lstner;
        return instance;
    }

    class LoadSongsTask extends AsyncTask<Integer,Void,Void> {
        /**
         * <p>Runs on the UI thread before {@link #doInBackground}.
         *
         * @see #onPostExecute
         * @see #doInBackground
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}.
         * The specified result is the value returned by {@link #doInBackground}.</p>
         *
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param aVoid The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }


        @Override
        protected Void doInBackground(Integer... integers) {
            // Null search text loads the whole unfiltered music list.
            loadSongs(null);
            return null;
        }
    }
    /**
     * Rebuilds songs from MediaStore entries flagged as music, filtered by title, artist or album
     * when the search text is long enough. Synchronized: LoadSongsTask and a search both refill
     * songs.
     */
    private synchronized void loadSongs(String searchText){
        //create the fields and where clause texts
        String whereClause = null;
        String[] selectionArgs = null;
        if(searchText != null){
            //sanitize the search text
            searchText = stripSearchPatterns(searchText);
        }
        // The filter applies only if three or more characters remain after stripping; for example
        // "ab" falls through and loads all music.
        if(searchText != null && searchText.length() > 2) {
            whereClause = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND ("
                    + MediaStore.Audio.Media.TITLE + " LIKE ? OR "
                    +MediaStore.Audio.Media.ARTIST + " LIKE ? OR "
                    +MediaStore.Audio.Media.ALBUM + " LIKE ?)";
            // The text reaches the query only through selection args, and the surrounding % signs
            // let a match anywhere in the title, artist or album count.
            String pattern = "%" + searchText + "%";
            selectionArgs = new String[]{pattern, pattern, pattern};
        }else{
            whereClause = MediaStore.Audio.Media.IS_MUSIC + " != 0";

        }
        String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM,

        };
        // Reusing the list keeps the object the adapter may already hold, so the refill is seen
        // through the same reference.
        if(songs == null){
            songs = new ArrayList<>();
        }else{
            songs.clear();
        }
        final ContentResolver cr = getActivity().getContentResolver();
        Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,projection,whereClause,selectionArgs,null);
        // Rows are read only once onCreateView has set songsList; before that, songs just stays
        // cleared.
        if(songsList != null){
            if(cursor != null){
                while (cursor.moveToNext()){
                    Song song = new Song();
                    // Column indexes follow the projection order: 0 is _ID, 1 artist, 2 title, 3
                    // the DATA file path used as the key, and 7 the album.
                    song.setPosition(cursor.getInt(0));
                    song.setArtist(cursor.getString(1));
                    song.setTitle(cursor.getString(2));
                    song.setKey(cursor.getString(3));
                    song.setAlbum(cursor.getString(7));
                    songs.add(song);
                }
                cursor.close();
            }
            // Ordered by Song's own natural ordering.
            Collections.sort(songs);
            // On the first load the adapter is built here, but setAdapter is posted to the UI
            // thread because LoadSongsTask calls loadSongs from a background thread; the cast
            // requires the context to be a MusicaHomeActivity.
            if(adapter == null) {
                adapter = new FileBrowserAdapter(context, songsList, this, 0, 0, songs);
                ((MusicaHomeActivity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        songsList.setAdapter(adapter);
                    }
                });
            }else{
                // Later loads, such as a search, refill the existing adapter instead of creating
                // one.
                adapter.setItems(songs);
                adapter.notifyDataSetChanged();
            }
            adapter.setListener(listener);

        }



    }

    /**
     * Resets the selection and rescans the storages when the refresh item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int selectedId = item.getItemId();

        if(selectedId == R.id.menu_refresh){
            resetAdapterState();
            refreshLibrary();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    // removes every configured pattern from the search text
    private String stripSearchPatterns(String text){
        String cleaned = text;
        // Every configured entry is removed wherever it occurs, one entry after another, before
        // the text is used as a pattern.
        for(String sequence : AppState.escapeSequences){
            // contains and replace both treat the entry as literal text.
            if(cleaned.contains(sequence)){
                cleaned = cleaned
                        .replace(sequence,"");
            }
        }
        return cleaned;
    }

    private void refreshLibrary(){
        // Rescans are only requested; nothing here reloads the songs list afterwards.
        List<String> storages = FileUtils.getStorageDirectories(context);
        if(adapter != null){
            adapter.clearCache();
        }
        for(String path : storages){
            FileUtils.notifyMediaScanner(context,new File(path));
        }
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_song_browser,container,false);
        // Replaces any context given to getInstance with the hosting activity.
        context = getActivity();
        MobileAds.initialize(context.getApplicationContext(),context.getString(R.string.ad_app_id));
        new MusicaStorage(context);
        songsList = v.findViewById(R.id.songsList);
        songsList.setNestedScrollingEnabled(true);
        // When an adapter survives from an earlier view of this shared instance, it is pointed at
        // the new ListView with the kept songs and current listener, and no load task runs.
        if (v != null && adapter != null){
            songsList.setAdapter(adapter);
            adapter.setListView(songsList);
            adapter.setItems(songs);
            adapter.setListener(listener);
            adapter.notifyDataSetChanged();
            return v;
        }
        // Only the first view creation reaches this, loading songs in the background.
        new LoadSongsTask().execute();
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }


    @Override
    public void onItemSelected(View item) {
        String path = item.getTag(R.integer.selection_path).toString();
        Track track = new Track(new File(path));
        // A duration of zero or less marks the file as unreadable: a toast is shown and nothing is
        // queued.
        if(track.getMetadata().getDuration() <= 0){
            Toast.makeText(context,R.string.str_error_in_file,Toast.LENGTH_LONG).show();
        }else{
            PlaybackQueue.getInstance(context.getApplicationContext()).addSong(track,true);
        }

    }
}
