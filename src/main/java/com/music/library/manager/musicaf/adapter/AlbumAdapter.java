/*
 * Shows a list of albums as rows built from album_row, one row per Album, with album name, artist
 * and cover art. Each bind loads the art through Album.queryAlbumArt and tags the row with its
 * Album and its art view. Clicks go to the SelectionListener as the row view, so the receiver
 * reads those tags instead of holding a position. The list is held by reference; a null list
 * counts as zero rows.
 */
package com.music.library.manager.musicaf.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.music.library.manager.musicaf.R;
import com.music.library.manager.musicaf.SelectionListener;
import com.music.library.manager.musicaf.core.Album;

import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder>
{

    /**
     * Needed at bind time, because queryAlbumArt takes a Context.
     */
    private Context context = null;
    private List<Album> albums;
    private LayoutInflater inflater;
    /**
     * Receives the tapped row view; it learns the album from the row's tags.
     */
    private  SelectionListener clickHandler;


    public AlbumAdapter(Context context, SelectionListener clickHandler, List<Album> albums) {
        super();
        this.context = context;
        this.albums = albums;
        this.inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.clickHandler = clickHandler;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.album_row, parent, false);
        return new AlbumViewHolder(view);
    }

    /**
     * Returns null for any position at or past the list size instead of throwing. For example,
     * with 3 albums, position 3 yields null.
     */
    public Album getAlbum(int position)
    {
        if(position<albums.size())
            return albums.get(position);
        else
            return null;
    }

    @Override
    public int getItemCount() {
        if(albums==null)
            return 0;
        else
            return  albums.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        final AlbumViewHolder albumViewHolder = (AlbumViewHolder)holder;
        Album album = getAlbum(position);

        albumViewHolder.albumNameView.setText(album.getAlbumName());
        albumViewHolder.artistNameView.setText(album.getArtist());

        // Art is queried again on every bind, including when a recycled row scrolls back into
        // view.
        Bitmap bitmapForAlbum=album.queryAlbumArt(context,album.getAlbumId());

        albumViewHolder.albumArtView.setImageBitmap(bitmapForAlbum);
        // Each position gets its own transition name, for example "TransitionName_4", so a
        // shared-element transition can match this row's art view.
        albumViewHolder.albumArtView.setTransitionName("TransitionName_" + position);

        // The Album and its art view are stored under separate resource keys, so a click listener
        // can get both from the one view it is passed.
        albumViewHolder.rowView.setTag(R.integer.selected_album, album);
        albumViewHolder.rowView.setTag(R.integer.selected_album_view, albumViewHolder.albumArtView);



        // A new listener is set on every bind, so a recycled row always reports the row view as it
        // is now bound.
        albumViewHolder.rowView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AlbumAdapter.this.clickHandler.onItemSelected(view);

            }

        });

    }

    @Override
    public int getItemViewType(int position) {

        return super.getItemViewType(position);
    }

    /**
     * Caches the row's child views once per inflated row, so binding skips the findViewById
     * lookups.
     */
    class AlbumViewHolder extends RecyclerView.ViewHolder
    {
        public TextView albumNameView;
        public ImageView albumArtView;
        public TextView artistNameView;
        public View rowView;
        public AlbumViewHolder(View itemView) {
            super(itemView);

            this.albumNameView = itemView.findViewById(R.id.albumNameTextView);
            this.albumArtView = itemView.findViewById(R.id.albumCircleImageView);
            this.artistNameView = itemView.findViewById(R.id.albumArtistTextView);
            this.rowView = itemView.findViewById(R.id.rowView);


        }
    }





}
