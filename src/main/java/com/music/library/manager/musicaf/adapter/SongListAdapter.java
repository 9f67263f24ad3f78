/*
 * Binds a list of tracks to RecyclerView rows that show title, artist, cover, duration, a
 * favourite toggle and a popup menu for queueing. A long click turns selection mode on when
 * nothing is selected and toggles its row. While the mode is active, plain clicks toggle rows too;
 * otherwise they go to the SelectionListener. Selected tracks are kept as a file list and a
 * matching path set. Each toggle publishes the list to AppState and the count to the
 * SongChangeListener, which also receives tracks chosen from a row's menu.
 */
package com.music.library.manager.musicaf.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.music.library.manager.musicaf.R;
import com.music.library.manager.musicaf.SelectionListener;
import com.music.library.manager.musicaf.callback.SongChangeListener;
import com.music.library.manager.musicaf.media.ViewUtils;
import com.music.library.manager.musicaf.core.AppState;
import com.music.library.manager.musicaf.core.FavoriteManager;
import com.music.library.manager.musicaf.core.Song;
import com.music.library.manager.musicaf.core.Track;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter for Library Browser song lists
 *
 */
public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongViewHolder> {

    public boolean multiSelect;
    /**
     * keeps track of the selected files
     */
    public List<File> selectedFiles = null;
    /**
     * These path strings mirror selectedFiles. toggleSelection tests membership here while
     * onBindViewHolder tests selectedFiles, so select and deselect must always change both.
     */
    public Set<String> selectedPaths = null;
    private LayoutInflater inflater;
    /**
     * List of audio files that this adapter is bound to
     */
    private List<Track> songs = null;
    /**
     * This singleton store is read to set each row's favourite check box and is updated when the
     * box changes.
     */
    private FavoriteManager favourites;
    private SongChangeListener queueListener;
    /**
     * interface used to notify the caller about item clicks outside of the
     * selection mode
     */
    private SelectionListener itemClickHandler;
    /**
     * True while in selection mode. It is set by a long click on an empty selection, cleared when
     * the last selected row is toggled off, and otherwise changed only through setSelectionActive.
     */
    private boolean selectionActive;
    private Context context;
    private int selectedColor;
    private int normalColor;
    private Resources resources;


    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {

            // Only a long click made with nothing selected turns selection mode on; later long
            // clicks just toggle their row.
            if (getSelectedFiles().size() == 0) {
                selectionActive = true;
            }

            toggleSelection(view);
            // Returning true consumes the long press, so the click listener does not also fire for
            // it and toggle the row a second time.
            return true;
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            //check we are in multi-select mode
            if (isSelectionActive()) {
                toggleSelection(view);
            } else {
                //interact with it as a normal entry
                itemClickHandler.onItemSelected(view);
            }
        }
    };


    public SongListAdapter(Context context, RecyclerView recyclerView, SelectionListener eventsHandler,
                           List<Track> songs) {

        this.context = context;
        this.itemClickHandler = eventsHandler;
        favourites = FavoriteManager.getInstance(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resources = context.getResources();
        // The caller's list is kept by reference, not copied, so changes to it show after the next
        // notify.
        this.songs = songs;

        //initialize the selection data structures
        selectedFiles = new ArrayList<File>();
        selectedPaths = new HashSet<String>();
        selectedColor = context.getResources().getColor(R.color.selection_gray);
        normalColor = context.getResources().getColor(R.color.white);
    }

    /**
     * Empties both collections, publishes the empty list to AppState and a count of 0, then
     * rebinds every row so the check marks and highlights disappear. selectionActive is left as it
     * is.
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
    }

    public Track getSong(int position) {
        // Only a negative position or an empty list yields null; any other position indexes the
        // list directly.
        if (position >= 0 && songs.size() > 0) {
            return songs.get(position);
        }
        return null;
    }

    public boolean isSelectionActive() {
        return selectionActive;
    }

    private void deselect(String path) {

        File f = new File(path);
        //update view
        getSelectedFiles().remove(f);
        //update selection counter
        selectedPaths.remove(path);
    }

    public void setQueueListener(SongChangeListener queueListener) {
        this.queueListener = queueListener;
    }

    public List<File> getSelectedFiles() {
        // The list is recreated on demand so callers never receive null.
        if (selectedFiles == null) {
            selectedFiles = new ArrayList<File>();
        }
        return selectedFiles;
    }

    public void setSelectionActive(boolean selectionActive) {
        this.selectionActive = selectionActive;
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, final int position) {

        final Track track = getSong(position);
        final Song song = track.getMetadata();

        // Everything below, including listeners and selection tags, is bound only when the track
        // has metadata.
        if (song != null) {
            String title = track.getTitle();


            holder.songName.setText(title);
            holder.artist.setText(song.getArtistOrUnknown(resources));

            if (song != null && song.getCover() != null) {
                holder.coverArt.setImageBitmap(song.getCover());
            } else {
                holder.coverArt.setImageResource(R.drawable.ic_music_gray);
            }
            long duration = song.getDuration();

            // Duration is in milliseconds. For 3,725,000 ms: seconds 3725 % 60 = 5, minutes 62 %
            // 60 = 2, hours 1, giving "01:02:05". For 245,000 ms hours is 0, so only "04:05" is
            // shown. Hours wrap at 24.
            int seconds = (int) (duration / 1000) % 60;
            int minutes = ((int) ((duration / (1000 * 60)) % 60));
            int hours = (int) (duration / (1000 * 60 * 60) % 24);
            if (hours > 0) {
                holder.duration.setText(String.format("%02d", hours)
                        + ":" + String.format("%02d", minutes) + ":"
                        + String.format("%02d", seconds));
            } else {
                holder.duration.setText(String.format("%02d", minutes)
                        + ":" + String.format("%02d", seconds));
            }

            // The old listener is removed first. Otherwise setChecked on a recycled row would fire
            // the listener bound for its previous track and add or remove the wrong favourite.
            holder.favouriteCheckBox.setOnCheckedChangeListener(null);
            holder.favouriteCheckBox.setChecked(favourites.isFavorite(track));
            holder.favouriteCheckBox.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                            if (isChecked) {
                                favourites.addFavorite(track);
                            } else {
                                favourites.removeFavorite(track);
                            }
                        }
                    });

            String path = track.getFile().getAbsolutePath();
            // The absolute path is the selection key that toggleSelection reads back from the
            // clicked row.
            holder.rowLayout.setTag(R.integer.selection_path, path);
            // The holder is stored as the row's plain tag so toggleSelection can reach this row's
            // check mark and background.
            holder.rowLayout.setTag(holder);
            holder.rowLayout.setOnLongClickListener(longClickListener);
            holder.rowLayout.setOnClickListener(clickListener);
            // File equality compares paths, so a new File from the same path matches the stored
            // entry. A recycled row that is not selected is reset to the plain look.
            if (selectedFiles.contains(new File(path))) {
                holder.checkbox.setVisibility(View.VISIBLE);
                holder.rowLayout.setBackgroundColor(selectedColor);
            } else {
                holder.checkbox.setVisibility(View.GONE);
                holder.rowLayout.setBackgroundColor(normalColor);
            }
            holder.coverArt.setTag(path);

            holder.optionsImage.setTag(position);
            holder.optionsImage.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PopupMenu popup = new PopupMenu(context, view);
                            MenuInflater inflater = popup.getMenuInflater();
                            inflater.inflate(R.menu.file_browser_context_menu, popup.getMenu());

                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {

                                    // position is the one captured at bind time. add_to_queue
                                    // passes false to onSongChanged and play_next passes true.
                                    Track selectedTrack = songs.get(position);
                                    if (menuItem.getItemId() == R.id.add_to_queue) {
                                        queueListener.onSongChanged(selectedTrack, false);
                                    } else if (menuItem.getItemId() == R.id.play_next) {
                                        queueListener.onSongChanged(selectedTrack, true);
                                    }
                                    return true;
                                }
                            });
                            popup.show();
                        }
                    });
        }
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View v = inflater.inflate(R.layout.songs_favourites_row, parent, false);

        return new SongViewHolder(v);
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
        // view is the row layout, since the listeners are set on it, so both tags set in
        // onBindViewHolder are present.
        String path = view.getTag(R.integer.selection_path).toString();
        SongViewHolder holder = (SongViewHolder) view.getTag();

        // Membership is checked on paths; select and deselect each update the path set and the
        // file list together.
        if (!selectedPaths.contains(path)) {

            //select
            select(path);
            //show selection
            ViewUtils.showView(context, holder.checkbox);
            holder.rowLayout.setBackgroundColor(selectedColor);
        } else {

            //deselect it
            deselect(path);
            //check if we are still in selection mode
            if (selectedFiles.size() == 0) {
                // Deselecting the last row leaves selection mode, so the next plain click goes to
                // the SelectionListener again.
                selectionActive = false;
            }
            //hide selection
            ViewUtils.hideView(context, holder.checkbox);
            // After either branch, the full list goes to AppState and the new count to
            // queueListener. That call has no null check, so setQueueListener must be called
            // before any row can be toggled.
            holder.rowLayout.setBackgroundColor(normalColor);
        }

        //update AppState with the current selection
        AppState.setMusicFiles(getSelectedFiles());
        //update the selection counter
        queueListener.onQueueEvent(getSelectedFiles().size());
    }

    class SongViewHolder extends RecyclerView.ViewHolder {

        public View rowLayout;
        public TextView songName = null;
        public TextView artist = null;
        public TextView duration = null;
        public ImageView coverArt = null;
        public CheckBox favouriteCheckBox = null;
        public ImageView checkbox;
        public ImageView optionsImage;

        public SongViewHolder(View root) {
            super(root);
            // Views are looked up once when the holder is created. rowLayout is where the click
            // listeners and the selection tags are attached.
            rowLayout = root.findViewById(R.id.row_layout);
            songName = root.findViewById(R.id.songNameTextView);
            artist = root.findViewById(R.id.songArtistTextView);
            duration = root.findViewById(R.id.songTimeTextView);
            coverArt = root.findViewById(R.id.coverArtImageView);
            checkbox = root.findViewById(R.id.checkboxImageView);
            favouriteCheckBox = root.findViewById(R.id.favouriteImageView);
            optionsImage = root.findViewById(R.id.optionsImageView);
        }
    }
}
