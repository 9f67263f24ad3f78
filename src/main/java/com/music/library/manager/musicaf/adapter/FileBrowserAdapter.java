/*
 * Backs a ListView of songs, filling each row with title, album and artist, a checkmark and
 * background colour for selected rows, and an options popup that turns the song into a Track and
 * hands it to the SongChangeListener to queue it or play it next. A long press starts selection
 * mode when nothing is selected, and a plain click toggles the row while that mode is on,
 * otherwise it goes to the host. The selection lives in two collections, files and paths, that
 * addPath and removePath always change together. Each toggle pushes the list to AppState and
 * reports its size to the listener. Cover art is read on a new thread per bound row, kept in a
 * cache keyed by path, and posted back to whichever cover view still carries that path as its tag.
 */
package com.music.library.manager.musicaf.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.music.library.manager.musicaf.R;
import com.music.library.manager.musicaf.SelectionListener;
import com.music.library.manager.musicaf.callback.SongChangeListener;
import com.music.library.manager.musicaf.media.ViewUtils;
import com.music.library.manager.musicaf.core.AppState;
import com.music.library.manager.musicaf.core.Song;
import com.music.library.manager.musicaf.core.Track;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class FileBrowserAdapter extends ArrayAdapter<Song> {

    /**
     * Static, so all adapters share it; entries hold decoded covers keyed by file path, and being
     * weak-keyed they may vanish, which loadCover allows for by re-reading the file.
     */
    private static Map<String, Bitmap> bitmapCache;
    public boolean checkable;
    /**
     * The same selection is held twice: getView tests membership by File, toggleSelection by path
     * string, so both must change together.
     */
    public List<File> selectedFiles = null;
    public Set<String> selectedPaths = null;
    private LayoutInflater inflater = null;
    private SelectionListener host;
    private ListView listView;
    private List<Song> items = null;
    /**
     * While true, a plain click toggles the row's selection instead of opening it through the
     * host.
     */
    private boolean selectionMode;
    private Context context;
    /**
     * Resolved once here and applied as row backgrounds when a row is bound or toggled.
     */
    private int selectedColor, normalColor;
    private SongChangeListener listener;

    /**
     * The list goes both to ArrayAdapter and to items, but getCount and getItem read items, so
     * setItems changes what the list shows.
     */
    public FileBrowserAdapter(Context c, ListView listView, SelectionListener host, int resource, int textViewResourceId, List<Song> objects) {
        super(c, resource, textViewResourceId, objects);


        context = c;
        this.listView = listView;
        this.host = host;
        this.items = objects;
        // Synchronized: the cover threads of loadCover read and write it at once.
        this.bitmapCache = Collections.synchronizedMap(new WeakHashMap<String, Bitmap>());
        this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        selectedFiles = new ArrayList<File>();
        selectedPaths = new HashSet<>();
        selectedColor = c.getResources().getColor(R.color.selection_gray);
        normalColor = c.getResources().getColor(R.color.white);

    }

    /**
     * Selection mode is switched on only when the selection is empty, then the row is toggled
     * either way; returning true consumes the press so the click listener does not also fire.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (getSelectedFiles().size() == 0)
                selectionMode = true;
            toggleSelection(v);
            return true;

        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isSelectionMode()) toggleSelection(v);
            else host.onItemSelected(v);

        }

    };

    @Override
    public int getCount() {
        // A null list counts as empty.
        return (items != null) ? items.size() : 0;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row brings its RowHolder in its plain tag; the keyed tag set below holds the
        // row's path separately.
        View vi = convertView;
        RowHolder holder;

        if (convertView == null) {
            vi = inflater.inflate(R.layout.song_browser_list_row, null);
            holder = new RowHolder(vi);
            holder.titleView = vi.findViewById(R.id.songTitleTextView);
            holder.artistView = vi.findViewById(R.id.songArtistTitleTextView);
            holder.albumView = vi.findViewById(R.id.albumTextView);
            holder.coverView = holder.findCoverView();
            holder.checkImage = vi.findViewById(R.id.checkboxImageView);
            holder.optionsImage = vi.findViewById(R.id.optionsImageView);

            vi.setTag(holder);
        } else
            holder = (RowHolder) vi.getTag();

        Song song = getItem(position);
        // A null song (negative position or empty list) leaves the row unbound and returns it as
        // is.
        if (song != null) {

            String title = song.getTitle();

            holder.titleView.setText(title);
            holder.albumView.setText(song.getAlbum());
            holder.artistView.setText(song.getArtist());

            String path = song.getKey();
            // Listeners and the path tag are set again on every bind because a recycled row may
            // now show a different song.
            vi.setTag(R.integer.selection_path, path);
            vi.setOnLongClickListener(longClickListener);
            vi.setOnClickListener(clickListener);

            // File equality on the same path string matches the entries addPath creates.
            if (selectedFiles != null && selectedFiles.contains(new File(path))) {
                holder.checkImage.setVisibility(View.VISIBLE);
                vi.setBackgroundColor(selectedColor);
            } else {
                holder.checkImage.setVisibility(View.GONE);
                vi.setBackgroundColor(normalColor);
            }

            // The cover thread finds its target by this tag; if the row is recycled for another
            // song before loading ends, the lookup fails and the bitmap is not shown there.
            holder.coverView.setTag(path);
            holder.optionsImage.setTag(position);
            holder.optionsImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final PopupMenu menu = new PopupMenu(context, v);
                    menu.getMenuInflater().inflate(R.menu.file_browser_context_menu, menu.getMenu());
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // The song is read at menu click time, using the position captured
                            // when the row was bound.
                            File file = new File(items.get(position).getKey());
                            Track track = new Track(file);
                            // add_to_queue passes false and play_next passes true as the second
                            // argument of onSongChanged.
                            if (item.getItemId() == R.id.add_to_queue) {

                                listener.onSongChanged(track, false);
                            } else if (item.getItemId() == R.id.play_next) {
                                listener.onSongChanged(track, true);
                            }
                            return true;
                        }
                    });
                    menu.show();
                }
            });

            // A thread starts on every bind, including cache hits, which still go through
            // showCover on the UI thread.
            this.loadCover(path);


        }

        return vi;
    }

    private void removePath(String path) {
        File file = new File(path);
        getSelectedFiles().remove(file);
        selectedPaths.remove(path);

    }

    public boolean isSelectionMode() {
        return this.selectionMode;
    }

    /**
     * Selection mode is left as it is; the redraw clears every row's checkmark and background.
     */
    public void clearSelection() {
        selectedFiles.clear();
        selectedPaths.clear();
        AppState.setMusicFiles(selectedFiles);

        if (listener != null) {
            this.listener.onQueueEvent(selectedFiles.size());
        }

        notifyDataSetChanged();
    }

    @Override
    public Song getItem(int i) {

        // Negative indexes and an empty list give null; an index past the end still reaches
        // List.get.
        if (i >= 0 && items.size() > 0) return items.get(i);

        return null;
    }

    // Loads the embedded cover art off the UI thread and caches the decoded bitmap by path
    private void loadCover(final String path) {
        final Thread t = new Thread(new Runnable() {


            // Runs on the UI thread. A missing bitmap shows the placeholder icon, and a missing
            // view means the row has moved on, so nothing is drawn.
            public void showCover(final Bitmap bm) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {

                        ImageView coverView = listView.findViewWithTag(path);
                        if (coverView != null) {
                            if (bm != null) {
                                coverView.setImageBitmap(bm);
                                coverView.setAdjustViewBounds(true);
                            } else
                                coverView.setImageResource(R.drawable.ic_music_gray);
                        }
                    }
                });
            }

            @Override
            public void run() {
                Bitmap bitmap = null;
                // Both checks are needed because a weak entry may be gone or hold null; a hit
                // skips reading the file.
                if (bitmapCache.containsKey(path) && bitmapCache.get(path) != null) {
                    bitmap = bitmapCache.get(path);
                } else {
                    MediaMetadataRetriever mediaMeta = new MediaMetadataRetriever();
                    byte[] artBytes = null;
                    // Any read failure leaves artBytes null, and the row falls back to the placeholder
                    // icon.
                    try {
                        mediaMeta.setDataSource(path);
                        artBytes = mediaMeta.getEmbeddedPicture();
                    } catch (Exception e) {
                    } finally {
                        // Release runs even when reading fails, so the retriever is freed on every
                        // path.
                        try { mediaMeta.release(); } catch (Exception e) { }
                    }

                    if (artBytes != null) {
                        // The bytes are decoded sampled to about 150 by 150; a file with no art is
                        // not cached, so later binds read it again.
                        bitmap = ViewUtils.decodeSampledBitmap(artBytes, 150, 150);
                        bitmapCache.put(path, bitmap);
                    }

                }
                showCover(bitmap);
            }
        });
        t.start();
    }


    public void clearCache() {
        // The map is static, so clearing it empties the cache for every adapter.
        if (bitmapCache == null) bitmapCache = Collections.synchronizedMap(new WeakHashMap<String, Bitmap>());
        bitmapCache.clear();
    }

    public List<File> getSelectedFiles() {
        if (selectedFiles == null) selectedFiles = new ArrayList<>();
        return this.selectedFiles;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setListener(SongChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Does not redraw; the new list shows on the next notifyDataSetChanged or layout pass.
     */
    public void setItems(List<Song> objects) {
        this.items = objects;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Caches one row's child views so rebinding skips repeated lookups; row is kept so
     * toggleSelection can recolour the whole row.
     */
    private class RowHolder {
        public TextView titleView = null;
        public TextView artistView = null;
        public TextView albumView = null;
        public ImageView coverView = null;
        public ImageView checkImage;
        public ImageView optionsImage;
        public View row;


        public RowHolder(View row) {
            this.row = row;
        }

        public ImageView findCoverView() {
            return row.findViewById(R.id.coverArtImageView);
        }


    }

    private void addPath(String path) {
        File file = new File(path);
        getSelectedFiles().add(file);
        selectedPaths.add(path);
    }

    /**
     * Unlike clearSelection, this calls the listener without a null check, so setListener has to
     * come before any click or long press in selection.
     */
    private void toggleSelection(View v) {

        String path = v.getTag(R.integer.selection_path).toString();
        RowHolder holder = (RowHolder) v.getTag();


        if (!selectedPaths.contains(path)) {
            addPath(path);
            ViewUtils.showView(context, holder.checkImage);
            holder.row.setBackgroundColor(selectedColor);
        } else {

            removePath(path);
            // Removing the last selected row ends selection mode, so the next plain click opens a
            // song again.
            if (selectedFiles.size() == 0)
                selectionMode = false;
            ViewUtils.hideView(context, holder.checkImage);
            holder.row.setBackgroundColor(normalColor);
        }

        AppState.setMusicFiles(getSelectedFiles());
        listener.onQueueEvent(getSelectedFiles().size());

    }

}
