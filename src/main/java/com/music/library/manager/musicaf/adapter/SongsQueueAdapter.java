/*
 * Shows the app-wide PlaybackQueue in a RecyclerView: cover, title, artist, duration, a
 * now-playing animation and progress bar, a drag handle, an options menu and a favourite checkbox.
 * No copy of the list is kept; the count and every bind read the queue directly, so each change is
 * made on the queue and then announced with a notify call. setProgress rebinds only the current
 * row with a progress payload, so only its bar is touched. moveItem and removeSong shift the
 * queue's current index so it stays on the playing track. removeSong casts the drag callback to
 * SongsQueueFragment, so the callback passed in must be that fragment.
 */
package com.music.library.manager.musicaf.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.music.library.manager.musicaf.R;
import com.music.library.manager.musicaf.SongsQueueFragment;
import com.music.library.manager.musicaf.callback.Marker;
import com.music.library.manager.musicaf.callback.OnItemClickListener;
import com.music.library.manager.musicaf.callback.OnStartDragListener;
import com.music.library.manager.musicaf.media.MusicaIntents;
import com.music.library.manager.musicaf.media.ViewUtils;
import com.music.library.manager.musicaf.core.FavoriteManager;
import com.music.library.manager.musicaf.core.PlaybackQueue;
import com.music.library.manager.musicaf.core.Song;
import com.music.library.manager.musicaf.core.Track;

import java.util.Collections;
import java.util.List;

public class SongsQueueAdapter extends RecyclerView.Adapter<SongsQueueAdapter.QueueRowHolder> implements Marker {

    final private OnStartDragListener callback;
    private Context context;
    private LayoutInflater inflater;
    private PlaybackQueue queue;
    private FavoriteManager favourites;
    private OnItemClickListener itemClickListener;
    /**
     * Last value from setProgress, drawn on the current row's bar, whose maximum is the song's
     * duration.
     */
    private int progress;

    public SongsQueueAdapter(final Context context, OnStartDragListener callback) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The application context ties the queue and favourites to the app rather than to this
        // screen.
        this.queue = PlaybackQueue.getInstance(context.getApplicationContext());
        this.favourites = FavoriteManager.getInstance(context.getApplicationContext());
        this.callback = callback;
    }

    private Track getSong(int i) {
        return this.queue.getQueue().get(i);
    }

    /**
     * The current index is read before removal because removing shifts later tracks down. Example:
     * queue of 5, current 3; removing 1 sets current to 2, the same track, while removing 4 leaves
     * it at 3.
     */
    private void removeSong(int index) {

        int currentIndex = queue.getCurrentIndex();
        queue.removeAt(index);
        notifyItemRemoved(index);

        int queueSize = queue.getQueueSize();
        if (index == currentIndex) {
            // The playing song was removed: notify the player if a song still follows
            if (currentIndex <= --queueSize)
                context.sendBroadcast(MusicaIntents.createPlayControlIntent(201));

        } else if (index < currentIndex) {
            queue.setCurrentIndex(currentIndex - 1);
        }

        // The Handler posts to the calling thread's looper; half a second later an emptied queue
        // is cleared, the fragment's counter updated and the queue saved.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (SongsQueueAdapter.this.queue.getQueueSize() == 0) {
                    SongsQueueAdapter.this.queue.clearQueue();
                }

                ((SongsQueueFragment) callback).updateCounter();
                SongsQueueAdapter.this.queue.saveQueue();
            }
        }, 500);

    }

    /**
     * The queue keeps the current index on the playing track and saves the change.
     */
    public void removeItem(int position) {
        // Unlike removeSong, this method itself neither shifts the current index nor saves the
        // queue.
        queue.removeAt(position);
        notifyItemRemoved(position);


    }

    public void setProgress(int progress) {
        this.progress = progress;
        // The payload lets onBindViewHolder update only the bar instead of rebinding the whole
        // row.
        notifyItemChanged(queue.getCurrentIndex(), ChangeType.CHANGED_PROGRESS);
    }


    @Override
    public void onBindViewHolder(QueueRowHolder holder, int position) {
        // A null payload list means a full bind.
        onBindViewHolder(holder, position, null);
    }

    @Override
    public QueueRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false applies the RecyclerView's layout params
        // without adding the view twice.
        View view = inflater.inflate(R.layout.songs_queue_row, parent, false);
        return new QueueRowHolder(view);

    }

    public void saveQueue() {
        queue.saveQueue();
    }

    /**
     * Rows read the queue live, so a redraw is all a refresh needs.
     */
    public void refreshItems() {
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final QueueRowHolder holder, int position, List<Object> payloads) {


        final Track track = getSong(position);
        Song song = track.getMetadata();
        boolean nowPlaying = (position == queue.getCurrentIndex()) ? true : false;

        // Only the first payload is read. If the bar is still hidden, this update only shows it
        // and the value arrives with the next update.
        if (payloads != null && payloads.size() > 0) {
            ChangeType changeType = (ChangeType) payloads.get(0);
            if (changeType.equals(ChangeType.CHANGED_PROGRESS)) {

                if (nowPlaying) {
                    if (holder.progressBar.getVisibility() == View.VISIBLE) {

                        holder.progressBar.setProgress(progress);
                        if (song != null) holder.progressBar.setMax((int) (long) song.getDuration());

                    } else holder.progressBar.setVisibility(View.VISIBLE);
                } else
                    holder.progressBar.setVisibility(View.INVISIBLE);
            }
        } else {
            // Missing metadata or a missing cover triggers a reload before the row is drawn.
            if (song == null || song.getCover() == null) {
                track.reloadMetadata();
            }
            song = track.getMetadata();
            if (song != null && song.getCover() != null) {
                holder.coverView.setImageBitmap(song.getCover());
            } else holder.coverView.setImageResource(R.drawable.ic_music_gray);
            holder.nameView.setText(track.getTitle());

            if (song != null) {
                holder.artistView.setText(song.getArtist());
                Long duration = song.getDuration();
                // Duration is in milliseconds. Example: 3725000 ms gives 5 seconds, 2 minutes and
                // 1 hour, shown as 01:02:05; hours wrap at 24.
                int seconds = (int) (duration / 1000) % 60;
                int minutes = (int) ((duration / (1000 * 60)) % 60);
                int hours = (int) ((duration / (1000 * 60 * 60)) % 24);

                if (hours > 0)
                    holder.timeView.setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                else
                    holder.timeView.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));

            }

            // A press on the handle starts the drag at once; returning false lets the touch
            // continue to other handlers.
            holder.handleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN)
                        callback.onStartDrag(holder);

                    return false;
                }
            });

            ViewUtils.setLoadingAnimation(nowPlaying, holder.nowPlayingView);

            if (nowPlaying) {
                if (holder.progressBar.getVisibility() == View.VISIBLE) {

                    holder.progressBar.setProgress(progress);
                    holder.progressBar.setMax((int) (long) song.getDuration());

                } else holder.progressBar.setVisibility(View.VISIBLE);
            } else
                holder.progressBar.setVisibility(View.INVISIBLE);

            holder.rowLayout.setTag(position);
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because moves and removals shift rows
                    // without rebinding them.
                    int pos = holder.getAdapterPosition();
                    itemClickListener.onItemClick(v, pos);
                }
            });
            holder.optionsView.setTag(position);
            holder.optionsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    final PopupMenu menu = new PopupMenu(context, v);
                    menu.getMenuInflater().inflate(R.menu.songs_queue_context_menu, menu.getMenu());

                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int pos = holder.getAdapterPosition();
                            // Only remove_song is handled, and false is returned for every item.
                            if (item.getItemId() == R.id.remove_song) {
                                SongsQueueAdapter.this.removeSong(pos);
                            }
                            return false;
                        }
                    });

                    menu.show();
                }
            });

            // The old listener is detached first so setting the recycled checkbox's state does not
            // add or remove a favourite for this track.
            holder.favouriteCheck.setOnCheckedChangeListener(null);
            holder.favouriteCheck.setChecked(favourites.isFavorite(track));
            holder.favouriteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) SongsQueueAdapter.this.favourites.addFavorite(track);
                    else
                        SongsQueueAdapter.this.favourites.removeFavorite(track);
                }
            });
        }
    }

    /**
     * Swaps the two tracks, which matches a one-step drag. The current index follows the playing
     * track: current 3 moved 3 to 4 becomes 4, and current 3 moved 2 to 3 becomes 2.
     */
    public boolean moveItem(int from, int to) {

        int current = queue.getCurrentIndex();


        Collections.swap(queue.getQueue(), from, to);
        if (current == from) queue.setCurrentIndex(to);
        else if (current == to) queue.setCurrentIndex(from);
        notifyItemMoved(from, to);
        return true;
    }

    @Override
    public int getItemCount() {
        return queue.getQueueSize();
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * onBindViewHolder compares its payload only with CHANGED_PROGRESS.
     */
    private enum ChangeType {
        CHANGED_PROGRESS,
        CHANGED_BITMAP,
        CHANGED_DATA
    }

    /**
     * Finds each child view once per inflated row so binds reuse them.
     */
    class QueueRowHolder extends RecyclerView.ViewHolder {


        public TextView nameView;
        public TextView artistView;
        public TextView timeView;
        public ImageView coverView;
        public View rowLayout;
        public ImageView handleView, optionsView, nowPlayingView;
        public CheckBox favouriteCheck;
        public ProgressBar progressBar;

        public QueueRowHolder(View v) {
            super(v);

            nameView = v.findViewById(R.id.songNameTextView);
            artistView = v.findViewById(R.id.songArtistTextView);
            timeView = v.findViewById(R.id.songTimeTextView);
            coverView = v.findViewById(R.id.coverArtImageView);

            handleView = v.findViewById(R.id.handle);
            nowPlayingView = v.findViewById(R.id.nowPlayingImageView);
            optionsView = v.findViewById(R.id.optionsImageView);
            favouriteCheck = v.findViewById(R.id.favouriteImageView);
            rowLayout = v.findViewById(R.id.row_layout);
            progressBar = v.findViewById(R.id.progressBar);

        }


    }


}
