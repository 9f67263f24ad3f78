/*
 * Binds Track rows with title, artist, cover and duration, and runs a multi-select mode over the
 * same rows. A long press starts selection when nothing is selected. After that, taps toggle rows
 * instead of going to the SelectionListener. Every toggle or clear publishes the selected files to
 * AppState.setMusicFiles and the selection count to the SongChangeListener. Each row also has a
 * favourite checkbox and an options menu. Unchecking the favourite removes the track from both
 * song lists. The menu queues the track or plays it next through the same SongChangeListener, so
 * that listener must be set before any selection or menu use.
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

public class SongsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private Context context;
    private SelectionListener clickHandler;
    /**
     * Holds the same selection as selectedPaths. The File list is what AppState receives. The path
     * set answers membership tests in toggleSelection.
     */
    public List<File> selectedFiles = null;
    public Set<String> selectedPaths = null;
    private LayoutInflater inflater;
    /**
     * Both colours are resolved once in the constructor and reused as row backgrounds for selected
     * and normal rows.
     */
    private int selectedColor;
    private int normalColor;
    /**
     * The list actually displayed; positions index into it. allSongs is a second list that only
     * needs the same removals when a favourite is unchecked.
     */
    private List<Track> songs = null;
    private List<Track> allSongs;
    private Resources resources;
    private SongChangeListener queueController;
    public boolean selectionAllowed;
    /**
     * Becomes true on a long press while nothing is selected. Becomes false when the last selected
     * row is toggled off.
     */
    private boolean selectionMode;
    private FavoriteManager favouritesManager;


    public SongsAdapter(Context context, SelectionListener clickHandler, List<Track> songs, List<Track> allSongs) {
        super();

        this.context = context;
        this.clickHandler = clickHandler;
        this.favouritesManager = FavoriteManager.getInstance(context);

        this.inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resources = context.getResources();
        this.songs = songs;
        this.allSongs = allSongs;

        selectedFiles = new ArrayList<File>();
        selectedPaths = new HashSet<String>();
        selectedColor=context.getResources().getColor(R.color.selection_gray);
        normalColor=context.getResources().getColor(R.color.white);

    }


    /**
     * Clears both selection collections so they stay in step, publishes the now empty list with a
     * count of 0, then rebinds every row to remove highlights.
     */
    public void clearSelection()
    {
        selectedFiles.clear();
        selectedPaths.clear();
        AppState.setMusicFiles(selectedFiles);

        if(queueController != null) {
            queueController.onQueueEvent(selectedFiles.size());
        }
        notifyDataSetChanged();

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final SongViewHolder holder = (SongViewHolder) viewHolder;
        final Track track = this.getSong(position);
        Song song = track.getMetadata();
        if (song != null) {

            String title = track.getTitle();
            holder.titleView.setText(title);
            holder.artistView.setText(song.getArtistOrUnknown(resources));

            if (song.getCover() != null) {
                holder.coverView.setImageBitmap(song.getCover());
            } else {
                holder.coverView.setImageResource(R.drawable.ic_music_gray);
            }
            long duration = song.getDuration();

            // The cast binds before the modulo, so each unit is whole milliseconds divided down
            // and then wrapped. For example, 3,725,000 ms gives 5 s, 2 min and 1 h, shown as
            // "01:02:05". 185,000 ms gives "03:05".
            int seconds = (int) (duration / 1000) % 60;
            int minutes = (int) ((duration / (1000 * 60)) % 60);
            int hours = (int) ((duration / (1000 * 60 * 60)) % 24);
            if (hours > 0) {
                holder.durationView.setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
            } else {
                holder.durationView.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
            }
            // The checkbox starts from the favourites store, not from any state kept in the
            // holder.
            holder.favouriteCheckBox.setChecked(this.favouritesManager.isFavorite(track));
            holder.favouriteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only unchecking acts. The track is removed at its current index in the
                    // displayed list and by equality from allSongs. notifyItemRemoved at that
                    // index animates the row out without rebinding the others.
                    if (isChecked == false) {
                        SongsAdapter.this.favouritesManager.removeFavorite(track);
                        try {
                            int removedPosition = songs.indexOf(track);
                            songs.remove(removedPosition);
                            allSongs.remove(track);
                            SongsAdapter.this.notifyItemRemoved(removedPosition);
                        } catch (IllegalStateException ex) {

                        }
                    }
                }
            });

            final String musicFilePath = track.getFile().getAbsolutePath();
            // The row carries its file path under the selection_path key and the holder as its
            // plain tag. toggleSelection reads both from the clicked view.
            holder.rowView.setTag(R.integer.selection_path, musicFilePath);
            holder.rowView.setTag(holder);
            holder.rowView.setOnLongClickListener(longClickListener);
            holder.rowView.setOnClickListener(clickListener);

            // Highlight is restored from the selection on every bind, so recycled rows show the
            // right state. The test relies on File equality of paths built from the same absolute
            // path string.
            if (selectedFiles.contains

                    (new File(musicFilePath))) {
                holder.selectionIconView.setVisibility(View.VISIBLE);

                holder.rowView.setBackgroundColor(selectedColor);

            } else {

                holder.selectionIconView.setVisibility(View.GONE);
                holder.rowView.setBackgroundColor(normalColor);
            }
            holder.coverView.setTag(musicFilePath);
            holder.optionsView.setTag(Integer.valueOf(position));
            holder.optionsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    PopupMenu popup = new PopupMenu(SongsAdapter.this.context, v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.file_browser_context_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The position is read from the holder when the menu item is clicked,
                            // not from the bound position. Earlier favourite removals may have
                            // shifted rows since binding.
                            Track selectedTrack = songs.get(holder.getAdapterPosition());
                            if (item.getItemId() == R.id.add_to_queue) {
                                // The boolean distinguishes the two menu entries: false for
                                // add_to_queue, true for play_next.
                                queueController.onSongChanged(selectedTrack, false);
                            } else if (item.getItemId() == R.id.play_next) {
                                queueController.onSongChanged(selectedTrack, true);
                            }


                            return true;
                        }


                    });
                    popup.show();
                }
            });


        }
    }
    public Track getSong(int position)
    {   return this.songs.get(position);
    }

    public boolean isSelectionMode()
    {
        return selectionMode;

    }

    /**
     * Recreates the list if it is null, so callers and the add and remove helpers always get a
     * usable list.
     */
    public List<File> getSelectedFiles()
    {
        if(selectedFiles==null)
        {
            selectedFiles=new ArrayList<File>();
        }
        return selectedFiles;
    }



    public void setQueueController(SongChangeListener queueController) {
        this.queueController = queueController;
    }

    /**
     * Swaps the list reference only and does not notify. The caller has to trigger a refresh for
     * the rows to change.
     */
    public void setSongs(List<Track> songs) {
        this.songs = songs;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode=selectionMode;
    }

    /**
     * Shared by all rows. Routes a tap to toggleSelection in selection mode, otherwise to the
     * SelectionListener with the row view.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            if(SongsAdapter.this.isSelectionMode())
            {
                SongsAdapter.this.toggleSelection(v);
            }else
            {
                SongsAdapter.this.clickHandler.onItemSelected(v);
            }

        }
    };

    View.OnLongClickListener longClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            // Selection mode is switched on only when the selection is empty, so a long press
            // during an existing selection just toggles that row.
            if(SongsAdapter.this.getSelectedFiles().size()==0)
            {
                SongsAdapter.this.selectionMode=true;
            }
            SongsAdapter.this.toggleSelection(v);


            // Returning true consumes the long press, so the row's click listener does not also
            // toggle it.
            return true;
        }
    };

    /**
     * Both add and remove update the File list and the path set together, keeping them as one
     * selection.
     */
    private void addSelectedPath(String musicFilePath)
    {
        this.getSelectedFiles().add(new File(musicFilePath));
        this.selectedPaths.add(musicFilePath);

    }

    private void removeSelectedPath(String musicFilePath)
    {
        this.getSelectedFiles().remove(new File(musicFilePath));
        this.selectedPaths.remove(musicFilePath);
    }



    private void toggleSelection(View v)
    {
        String selectionPath=v.getTag(R.integer.selection_path).toString();
        SongViewHolder holder= (SongViewHolder) v.getTag();

        // For example, the first long press on a row adds its path, shows the check icon and greys
        // the row. Pressing it again removes it, and if it was the last one, selection mode ends.
        if(!selectedPaths.contains(selectionPath))
        {
            this.addSelectedPath(selectionPath);

            ViewUtils.showView(this.context, holder.selectionIconView);
            holder.rowView.setBackgroundColor(selectedColor);

        }
        else
        {
            this.removeSelectedPath(selectionPath);
            if(selectedFiles.size()==0)
            {
                this.selectionMode=false;
            }

            ViewUtils.hideView(this.context, holder.selectionIconView);
            holder.rowView.setBackgroundColor(normalColor);
        }
        // Publishing comes after the add or remove, so AppState and the listener always see the
        // updated list and count.
        AppState.setMusicFiles(this.getSelectedFiles());
        queueController.onQueueEvent(this.getSelectedFiles().size());


    }

    @Override
    public int getItemCount() {
        if(this.songs == null) return 0;
        return songs.size();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.songs_favourites_row, parent, false);
        return new SongViewHolder(view);

    }
    class SongViewHolder extends RecyclerView.ViewHolder
    {
        public  TextView titleView = null;
        public  TextView artistView = null;
        public  TextView durationView = null;
        public  ImageView coverView = null;
        public  CheckBox favouriteCheckBox=null;
        public  View rowView;
        public  ImageView selectionIconView;
        public  ImageView optionsView;

        /**
         * Caches the row's child views once per inflated row. onBindViewHolder and toggleSelection
         * use these fields.
         */
        public SongViewHolder(View itemView) {
            super(itemView);
            rowView = itemView.findViewById(R.id.row_layout);
            this.titleView = itemView.findViewById(R.id.songNameTextView);
            this.artistView = itemView.findViewById(R.id.songArtistTextView);
            this.durationView = itemView.findViewById(R.id.songTimeTextView);
            this.coverView = itemView.findViewById(R.id.coverArtImageView);
            selectionIconView= itemView.findViewById(R.id.checkboxImageView);
            this.favouriteCheckBox= itemView.findViewById(R.id.favouriteImageView);
            optionsView= itemView.findViewById(R.id.optionsImageView);

        }
    }


}
