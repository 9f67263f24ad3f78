/*
 * Holds one MediaStore album's id, name, artist and cover-art file path, and loads its cover as a
 * Bitmap. queryAlbumArt reads the ALBUM_ART column for an id and records that path through
 * setFilePath. It then decodes the path, or calls loadFallbackAlbumArt when the column is null;
 * that fallback tries the album-art content URI and then a bundled gray icon. loadBitmap reuses
 * the recorded path, so running queryAlbumArt first lets it skip the query. Equality and hashing
 * use only the album id.
 */
package com.music.library.manager.musicaf.core;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.music.library.manager.musicaf.R;

import java.io.FileDescriptor;

public class Album{

	private int albumId;
	private String albumName;
	private Bitmap bitmap;

	public void setAlbumId(int id) {
		this.albumId = id;
	}

	public String getAlbumName() {
		return albumName;
	}

	public int getAlbumId() {
		return albumId;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Album)
			return getAlbumId() == ((Album) o).getAlbumId();
		return false;
	}

	@Override
	public int hashCode() {
		return albumId;
	}

	@Override
	public String toString() {
		return getAlbumId() + ", " + getAlbumName();
	}

	private String filePath;
	private String artist;

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public String getArtist() {
		return artist;
	}

	public Bitmap queryAlbumArt(Context context, int albumId) {
		ContentResolver musicResolver = context.getContentResolver();
		Cursor musicCursor = musicResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART},
				"_id=?",
				new String[]{String.valueOf(albumId)},
				null);

		// An id with no matching row returns null. The gray-icon fallback is reached only when a
		// row exists but its art column is null.
		if (musicCursor.moveToFirst()) {
			String albumArt = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
			musicCursor.close();
			// The path is recorded even when null, so a later loadBitmap takes the fallback branch
			// instead of decoding a null path.
			setFilePath(albumArt);
			return albumArt != null ?
					BitmapFactory.decodeFile(albumArt) :
					loadFallbackAlbumArt(context, albumId);
		}
		musicCursor.close();
		return null;
	}

	public Bitmap loadFallbackAlbumArt(Context context, int albumId) {
		Bitmap bm = null;
		BitmapFactory.Options options = new BitmapFactory.Options();

		try {
			final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
			Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);

			ParcelFileDescriptor pfd = context.getContentResolver()
					.openFileDescriptor(uri, "r");

			if (pfd != null) {
				FileDescriptor fd = pfd.getFileDescriptor();
				bm = BitmapFactory.decodeFileDescriptor(fd, null, options);
				pfd.close();
			}
		} catch (Error ee) {
		} catch (Exception e) {
		}

		// bm is still null when the descriptor was null, when decoding failed, or when an Error or
		// Exception was swallowed above; each of these ends in the bundled icon.
		if (bm == null) {
			bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_app_icon_flat_gray_512);
		}

		return bm;
	}

	/**
	 * Keeps the decoded result in the bitmap field as well as returning it.
	 */
	public Bitmap loadBitmap(Context context){
		if (filePath != null)
			return bitmap = BitmapFactory.decodeFile(filePath);
		else
			return bitmap = loadFallbackAlbumArt(context, albumId);
	}

}
