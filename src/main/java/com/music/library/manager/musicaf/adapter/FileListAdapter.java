package com.music.library.manager.musicaf.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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
import com.music.library.manager.musicaf.media.FileUtils;
import com.music.library.manager.musicaf.media.ViewUtils;
import com.music.library.manager.musicaf.core.AppState;
import com.music.library.manager.musicaf.core.Track;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Adapter for displaying the files of the file browser
 *
 */
public class FileListAdapter extends ArrayAdapter<File> {

    public boolean multiSelect;
    LayoutInflater inflater = null;
    /**
     * keeps track of the selected files
     */
    public List<File> selectedFiles = null;
    /**
     * Paths of the selected files as given to select, kept in step with selectedFiles for quick
     * membership checks.
     */
    public Set<String> selectedPaths = null;
    /**
     * List of audio files that this adapter is bound to
     */
    private List<File> files = null;
    private boolean selectionActive;
    /**
     * reference to the listview to find the cover art views from a worker thread
     */
    private ListView listView;
    /**
     * interface used to notify the caller about events associated with item
     * selection be it in the adapter/ListView or FileViewHolder
     */
    SelectionListener itemClickHandler;
    private SongChangeListener queueListener;
    Context context;
    private Map<String, Bitmap> bitmapCache;
    private int selectedColor;
    private int normalColor;


    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {

            // The path comes from the keyed tag set in getView; the default tag holds the
            // FileViewHolder.
            String path = view.getTag(R.integer.selection_path).toString();
            boolean directory = new File(path).isDirectory();
            if (!directory) {
                //enable the selection mode
                if (getSelectedFiles().size() == 0) {
                    selectionActive = true;
                }

                //select or deselect file to add to the play queue
                toggleSelection(view);

            }
            // Returning false for directories leaves the long click unconsumed; long clicks on
            // files are always consumed.
            return !directory;
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            String path = view.getTag(R.integer.selection_path).toString();
            boolean directory = new File(path).isDirectory();
            // Directories always go to the handler, even in selection mode, so browsing still
            // works while files are selected.
            if (directory) {

                itemClickHandler.onItemSelected(view);

            } else {
                //check we are in multi-select mode
                if (isSelectionActive()) {
                    toggleSelection(view);
                } else {
                    //interact with it as a normal entry
                    itemClickHandler.onItemSelected(view);
                }
            }

        }
    };

    public FileListAdapter(Context context, ListView listView, SelectionListener eventsHandler, int layout, int id,
                           List<File> files) {
        // Only getCount and getItem decide the rows, and both read the copy made below, not the
        // list handed to ArrayAdapter.
        super(context, layout, id, files);

        this.context = context;
        //copy the file list so local changes don't affect the caller's list
        this.files = new ArrayList<File>(files);
        this.listView = listView;
        this.itemClickHandler = eventsHandler;
        // Synchronized: the cover threads of loadCoverArt read and write it at once.
        bitmapCache = Collections.synchronizedMap(new WeakHashMap<String, Bitmap>());

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //initialize the selection data structures
        selectedFiles = new ArrayList<File>();
        selectedPaths = new HashSet<String>();
        selectedColor = context.getResources().getColor(R.color.selection_gray);
        normalColor = context.getResources().getColor(R.color.white);
        // AppState is given the selection list at construction, before any file can be selected.
        AppState.setMusicFiles(selectedFiles);
    }

    /**
     * Empties both selection structures, reports a count of zero, redraws every row and leaves
     * selection mode.
     */
    public void clearSelection() {
        selectedFiles.clear();
        selectedPaths.clear();
        AppState.setMusicFiles(selectedFiles);
        if (queueListener != null) {
            queueListener.onQueueEvent(selectedFiles.size());
        }
        //update the view
        notifyDataSetChanged();
        selectionActive = false;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        FileViewHolder viewHolder;
        // Rows are recycled: a new view stores its holder as the default tag, and a reused view
        // returns that holder.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.list_row, null);
            viewHolder = new FileViewHolder(convertView);

            viewHolder.fileName = convertView.findViewById(R.id.fileNameTextView);
            viewHolder.coverArt = convertView.findViewById(R.id.coverArtImageView);
            viewHolder.checkbox = convertView.findViewById(R.id.checkboxImageView);
            viewHolder.optionsImage = convertView.findViewById(R.id.optionsImageView);
            convertView.setTag(viewHolder);
        } else {


            viewHolder = (FileViewHolder) convertView.getTag();
        }
        //reset cover art
        viewHolder.coverArt.setImageResource(R.drawable.ic_music_gray);

        File f = getItem(position);
        String fileName = f.getName();
        String path = f.getPath();

        viewHolder.fileName.setText(fileName);
        //tag this view with the file path to support deselection on a long click

        convertView.setTag(R.integer.selection_path, f.getAbsolutePath());

        // Every branch resets visibility, tags and background, because a recycled row still
        // carries the state of the file it showed before.
        if (f.isDirectory()) { //display folders

            viewHolder.coverArt.setImageResource(R.drawable.ic_folder);
            // Clearing the tag stops a pending cover load for a former audio row from finding this
            // folder row.
            viewHolder.coverArt.setTag(null);
            //hide the checkbox
            viewHolder.checkbox.setVisibility(View.GONE);
            viewHolder.optionsImage.setVisibility(View.GONE);
            convertView.setBackgroundColor(normalColor);
        } else if (FileUtils.isAudioFile(fileName)) {

            viewHolder.optionsImage.setVisibility(View.VISIBLE);
            viewHolder.coverArt.setImageResource(R.drawable.ic_music_gray);
            // The tag lets the worker in loadCoverArt find this image view by path. Once the row
            // is rebound to another file the lookup fails and the late cover is dropped.
            viewHolder.coverArt.setTag(path);
            loadCoverArt(path);

            if (selectedPaths.contains(path)) {
                viewHolder.checkbox.setVisibility(View.VISIBLE);
                convertView.setBackgroundColor(selectedColor);

            } else {
                viewHolder.checkbox.setVisibility(View.GONE);
                convertView.setBackgroundColor(normalColor);
            }
        } else { // neither: a file that is not audio, or a folder gone since the listing
            viewHolder.coverArt.setTag(null);
            viewHolder.checkbox.setVisibility(View.GONE);
            viewHolder.optionsImage.setVisibility(View.GONE);
            convertView.setBackgroundColor(normalColor);
        }

        //attach listeners
        convertView.setOnLongClickListener(longClickListener);
        convertView.setOnClickListener(clickListener);
        viewHolder.optionsImage.setTag(position);
        viewHolder.optionsImage.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PopupMenu popup = new PopupMenu(context, view);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.file_browser_context_menu, popup.getMenu());

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {

                                // position is the one captured when this row was bound; the file
                                // is looked up in the adapter's list at click time.
                                File file = files.get(position);
                                Track song = new Track(file);
                                if (menuItem.getItemId() == R.id.add_to_queue) {
                                    // queueListener is not checked for null, so setQueueListener
                                    // must be called before the menu is used. The flag is true
                                    // only for play next.
                                    queueListener.onSongChanged(song, false);
                                } else if (menuItem.getItemId() == R.id.play_next) {
                                    queueListener.onSongChanged(song, true);
                                }
                                return true;
                            }
                        });
                        popup.show();
                    }
                });


        return convertView;
    }

    /**
     * Removal from selectedFiles relies on File equality, which compares path strings.
     */
    private void deselect(String path) {

        File f = new File(path);
        //update view
        getSelectedFiles().remove(f);
        //update selection counter
        selectedPaths.remove(path);
    }

    public boolean isSelectionActive() {
        return selectionActive;
    }

    /**
     * Adds every audio file not yet selected, then notifies once, updates AppState and redraws.
     * Selection mode is switched on even when nothing was added.
     */
    public void selectAll() {
        String path;
        for (File f : files) {
            path = f.getPath();
            if (!selectedPaths.contains(path) && FileUtils.isAudioFile(path)) {

                //select
                select(path);
            }
        }
        //update the counter, update AppState, update adapter
        if (queueListener != null) {
            queueListener.onQueueEvent(selectedFiles.size());
        }
        AppState.setMusicFiles(selectedFiles);
        notifyDataSetChanged();
        selectionActive = true;
    }

    @Override
    public File getItem(int position) {
        // A position at or past the end gives null; a negative position throws from List.get.
        if (position < files.size()) {
            return files.get(position);
        }
        return null;
    }

    /**
     * Loads the embedded cover art of the file at the given path on a
     * background thread and shows it on the cover art view tagged with that
     * path. Decoded covers are kept in a weak cache.
     */
    private void loadCoverArt(final String path) {
        // One thread is started per bound audio row, and nothing cancels it when the row scrolls
        // away.
        new Thread(//run on a worker thread to not hang the UI for large images
                new Runnable() {
                    public void displayCover(final Bitmap cover) {

                        ((Activity) context).runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {

                                        ImageView v = listView.findViewWithTag(path);

                                        if (v != null) {

                                            if (cover != null) {
                                                v.setImageBitmap(cover);
                                                v.setAdjustViewBounds(true);
                                            } else {
                                                v.setImageResource(R.drawable.ic_music_gray);
                                            }

                                        }
                                    }

                                });

                    }

                    @Override
                    public void run() {
                        Bitmap cover = null;
                        // Keys are held weakly, so an entry can vanish between containsKey and
                        // get; the null check covers that case.
                        if (bitmapCache.containsKey(path) && bitmapCache.get(path) != null) {
                            cover = bitmapCache.get(path);
                        } else {


                            MediaMetadataRetriever mmd = new MediaMetadataRetriever();
                            byte[] artBytes = null;
                            try {
                                // Any failure reading the file is ignored. artBytes stays null and
                                // the default icon is shown.
                                mmd.setDataSource(path);
                                artBytes = mmd.getEmbeddedPicture();
                            } catch (Exception e) {
                            } finally {
                                try { mmd.release(); } catch (Exception e) { }
                            }

                            if (artBytes != null) {
                                // Decoded for a 150 by 150 target. Only files with embedded art
                                // are cached, so files without art are read again on every bind.
                                cover = ViewUtils.decodeSampledBitmap(artBytes, 150, 150);
                                bitmapCache.put(path, cover);
                            }
                        }

                        displayCover(cover);
                    }
                }).start();
    }

    public void clearBitmapCache() {
        // The cache is created if missing, so this can be called at any time.
        if (bitmapCache == null) {
            bitmapCache = Collections.synchronizedMap(new WeakHashMap<String, Bitmap>());
        }
        bitmapCache.clear();
    }

    public List<File> getSelectedFiles() {
        return selectedFiles;
    }

    public void setQueueListener(SongChangeListener queueListener) {
        this.queueListener = queueListener;
    }

    /**
     * Sets the list view in which loaded cover art is displayed.
     */
    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setFiles(List<File> files) {
        // The list is used as given, with no copy and no redraw; the current selection is kept.
        this.files = files;
    }

    public void setSelectionActive(boolean selectionActive) {
        this.selectionActive = selectionActive;
    }

    private void select(String path) {
        File f = new File(path);
        //update view
        getSelectedFiles().add(f);
        //update selection counter
        selectedPaths.add(path);
    }

    /**
     * Click and long click events result in selection of a file to be added to
     * the playback queue. This method toggles the selection and updates the
     * selection counter.
     *
     * @param view the selected view
     */
    private void toggleSelection(View view) {
        String path = view.getTag(R.integer.selection_path).toString();
        FileViewHolder holder = (FileViewHolder) view.getTag();

        // Only audio files can be selected; other paths leave the selection untouched.
        if (FileUtils.isAudioFile(path)) {

            if (!selectedPaths.contains(path)) {

                //select
                select(path);
                //show selection
                ViewUtils.showView(context, holder.checkbox);
                // holder.root is the row view itself, the same view the tags were read from.
                holder.root.setBackgroundColor(selectedColor);
            } else {

                //deselect it
                deselect(path);
                //check if we are still in selection mode
                if (selectedFiles.size() == 0) {
                    selectionActive = false;
                }
                //hide selection
                ViewUtils.hideView(context, holder.checkbox);
                holder.root.setBackgroundColor(normalColor);
            }

            //update AppState with the current selection
            AppState.setMusicFiles(getSelectedFiles());
            //update the selection counter
            queueListener.onQueueEvent(getSelectedFiles().size());
        }
    }


    /**
     * Holds the child views of a list_row so getView does not look them up on every bind.
     */
    private class FileViewHolder {

        public TextView fileName = null;
        public ImageView coverArt = null;
        public ImageView checkbox;
        public ImageView optionsImage;
        public View root;

        public FileViewHolder(View root) {
            this.root = root;
        }
    }


}
