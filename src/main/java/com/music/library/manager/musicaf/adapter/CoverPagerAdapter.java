/*
 * Shows one swipeable page for each entry of the shared playback queue. Each page has the track's
 * cover on the front, and on the back a mirrored, darkened copy of it with the song's title,
 * artist, album, year and genre. The adapter registers with the PlaybackQueue singleton when
 * constructed, and every queue event calls notifyDataSetChanged. Because getItemPosition reports
 * POSITION_NONE, the pager then rebuilds every page from the current queue. instantiateItem reads
 * the track's metadata, builds both faces and wires a click that flips between them; destroyItem
 * removes the page and clears the cover held by the metadata at that position.
 */
package com.music.library.manager.musicaf.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.music.library.manager.musicaf.R;
import com.music.library.manager.musicaf.TagEditorActivity;
import com.music.library.manager.musicaf.TagWriter;
import com.music.library.manager.musicaf.callback.QueueEventListener;
import com.music.library.manager.musicaf.media.BitmapEffects;
import com.music.library.manager.musicaf.media.FlipAnimation;
import com.music.library.manager.musicaf.core.AppState;
import com.music.library.manager.musicaf.core.PlaybackQueue;
import com.music.library.manager.musicaf.core.Song;
import com.music.library.manager.musicaf.core.StringUtils;
import com.music.library.manager.musicaf.core.Track;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link PagerAdapter} that displays the cover art of the songs in the
 * playback queue.
 *
 */

public class CoverPagerAdapter extends PagerAdapter implements QueueEventListener {

    private Context context;
    /**
     * This is the same singleton the constructor registers with; getCount, instantiateItem and
     * destroyItem all read the queue through it.
     */
    private PlaybackQueue playbackManager;

    public CoverPagerAdapter(Context context) {
        super();
        this.context = context;
        playbackManager = PlaybackQueue.getInstance(context);
        // Registering here is what makes onEvent, and so a rebuild of all pages, run whenever the
        // queue reports a change.
        PlaybackQueue.getInstance(context).addListener(this);
    }

    @Override
    public int getCount() {
        return playbackManager.getQueueSize();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the pager that no existing page keeps its place, so after
        // notifyDataSetChanged every page is destroyed and instantiated again. This picks up
        // reordering, removals and insertions in the queue.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        //inflate the custom view slide item
        final ViewGroup parentView = (ViewGroup) LayoutInflater.from(context).inflate(
                R.layout.player_controller_coverart_imageview,
                container, false);

        final View coverArtParent = parentView.findViewById(R.id.coverArtParentLayout);
        final ImageView coverArt = parentView.findViewById(R.id.coverArtImageView);
        final View flipCoverArtParent = parentView.findViewById(R.id.flippedCoverArtParentLayout);
        ImageView flippedCoverArt = parentView.findViewById(R.id.coverArtImageViewFlipped);

        final List<Track> playbackQueue = playbackManager.getQueue();
        final Track track = playbackQueue.get(position);

        // The options are attached to the track before readMetadata, the call that produces the
        // Song whose cover and tags this page shows.
        Track.ThumbnailOptions options = track.new ThumbnailOptions();
        options.setQuality(500);
        track.setThumbnailOptions(options);

        Song song = track.readMetadata();

        if (song.getCover() != null) {
            //show the song's cover art
            coverArt.setImageBitmap(song.getCover());
        } else {
            coverArt.setImageResource(R.drawable.ic_music_blue_large);
        }

        // This reads back whichever image was just set, the cover or the fallback, so the back
        // face always mirrors what the front shows.
        BitmapDrawable drawable = (BitmapDrawable) coverArt.getDrawable();
        Resources resources = context.getResources();
        Bitmap flipped = BitmapEffects.flipHorizontally(resources, drawable).getBitmap();
        //darken the flipped over image for a nicer look
        BitmapEffects.darkenBitMap(flipped);
        flippedCoverArt.setImageDrawable(new BitmapDrawable(resources, flipped));

        bindSongInfo(parentView.findViewById(R.id.songInfoParentLayout), song);

        // Every page starts showing its front; animateFlip later picks the direction from the
        // front face's visibility.
        flipCoverArtParent.setVisibility(View.GONE);
        coverArtParent.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        animateFlip(coverArtParent, coverArt, flipCoverArtParent);
                    }
                });

        // PagerAdapter requires instantiateItem to add the page to the container itself. The
        // returned view is the key object that isViewFromObject compares against.
        container.addView(parentView);

        return parentView;
    }

    private void animateFlip(View view, View front, View back) {

    /* Flipping animation */
        FlipAnimation flipAnimation = new FlipAnimation(front, back);
        // A hidden front means the back is showing, so the animation is reversed to turn the page
        // back to the cover. It runs on the parent that holds both faces.
        if (front.getVisibility() == View.GONE) {
            flipAnimation.reverse();
        }
        view.startAnimation(flipAnimation);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        try {
            // The queue may have shrunk since the page was built, so position is checked against
            // the current size before indexing. Setting the cover to null drops the bitmap held by
            // that track's metadata.
            if (playbackManager.getQueue() != null && playbackManager.getQueueSize() > position) {
                Song song = playbackManager.getQueue().get(position).getMetadata();
                if (song != null) {
                    song.setCover(null);
                }
            }
        } catch (Exception e) {
            // Failures in the cleanup are only printed; the view has already been removed by then.
            e.printStackTrace();
        }
    }

    private void bindSongInfo(ViewGroup viewGroup, final Song song) {

        TextView songName = viewGroup.findViewById(R.id.titleTextView);
        TextView artist = viewGroup.findViewById(R.id.artistTextView);
        TextView album = viewGroup.findViewById(R.id.albumTextView);
        TextView year = viewGroup.findViewById(R.id.yearTextView);
        TextView genre = viewGroup.findViewById(R.id.genreTextView);

        songName.setText(song.getTitle());
        artist.setText(song.getArtist());
        album.setText(song.getAlbum());
        year.setText(song.getYear());

        String genreValue = song.getGenre();

        // "(17)" is stripped to "17", which is numeric, so it is replaced by the name AppState
        // returns for 17. A text genre such as "Rock" passes through with only brackets and
        // surrounding spaces removed.
        if (genreValue != null) {
            //get genre string from id3v1/v2 genre number tags
            genreValue = genreValue.trim().replace("(", "").replace(")", "");

            try {
                if (StringUtils.isNumeric(genreValue)) {
                    genreValue = AppState.getGenreName(Integer.parseInt(genreValue));
                }
            } catch (Exception e) {
                // If the parse or the lookup fails, the stripped string is shown as it is.
                e.printStackTrace();
            }
        }
        genre.setText(genreValue);

        TextView editTags = viewGroup.findViewById(R.id.editSongTagsButton);

        editTags.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The file handed to the editor is the queue's current song, which is not
                        // necessarily the song on this page.
                        List<File> selectedSongs = new ArrayList<File>();
                        //add the current song to edit
                        selectedSongs.add(PlaybackQueue.getInstance(context).getCurrentSong().getFile());
                        AppState.setMusicFiles(selectedSongs);
                        //save the tag edited songs in memory
                        AppState.setMusicFiles(selectedSongs);
                        // AppState hands the tags read by readTags to the editor.
                        AppState.setCurrentSong(new TagWriter(context).readTags(AppState.getMusicFiles()));

                        // The cast below requires context to be an Activity. Request code 102 is
                        // what that activity receives back in onActivityResult.
                        Intent intent = new Intent(context, TagEditorActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        ((Activity) context).startActivityForResult(intent, 102);
                    }
                });

    }

    @Override
    public void onEvent(int event) {
        // Every queue event, whatever its code, rebuilds all pages.
        notifyDataSetChanged();
    }
}
