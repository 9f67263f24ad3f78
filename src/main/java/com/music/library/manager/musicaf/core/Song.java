/*
 * Tag metadata for one audio file: text fields such as title, artist, album, genre and lyrics, a
 * duration, a key used for identity, and a cover bitmap. The constructor seeds most text fields
 * with the placeholder value and leaves key and albumArtist null. Equality and hashing use only
 * key, while compareTo orders by title. The cover is transient, so it is not written when a Song
 * is serialized and comes back null.
 */
package com.music.library.manager.musicaf.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.music.library.manager.musicaf.R;

import java.io.Serializable;

public class Song implements Comparable<Song>, Serializable {
	
	private String placeholder = "", album, title, year, artist, genre, trackNumber, lyrics, composer, albumArtist, key;
	private long duration = 0;
	private transient Bitmap cover;

	public Song() {
		setAlbum(placeholder);
		setArtist(placeholder);
		setGenre(placeholder);
		setTitle(placeholder);
		setYear(placeholder);
		setComment(placeholder);
		setTrackNumber(placeholder);
		setLyrics(placeholder);
		setComposer(placeholder);
		cover = null;
	}

	public String getAlbum() {
		return album;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setTrackNumber(String trackNumber) {
		this.trackNumber = trackNumber;
	}

	public String getArtist() {
		return artist;
	}

	public Bitmap getCover() {
		return cover;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Song))
		return false;
		return key.equals(((Song) o).key);
	}

	@Override
	public int hashCode() {
		// Returns 0 for a null key, in line with the key-only equality.
		return key != null ? key.hashCode() : 0;
	}

	public void setLyrics(String lyrics) {
		this.lyrics = lyrics;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAlbumArtist(String albumArtist) {
		this.albumArtist = albumArtist;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getLyrics() {
		return lyrics;
	}

	public String getKey() {
		return key;
	}

	public Long getDuration() {
		return duration;
	}

	public String getGenre() {
		return genre;
	}

	public String getTitle() {
		return title;
	}

	public String getAlbumArtist() {
		return albumArtist;
	}

	public String toString() {
		return "Title = " + title + ", Artist = " + artist + ", Album = " + album;
	}

	public String getYear() {
		return year;
	}

	/**
	 * Ignores its argument, so no comment is stored.
	 */
	public void setComment(String comment) {
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public void setComposer(String composer) {
		this.composer = composer;
	}

	public String getTrackNumber() {
		return trackNumber;
	}

	public void setPosition(int position) {
	}

	public String getComposer() {
		return composer;
	}

	/**
	 * Returns the artist unless it is null or empty; otherwise returns the localized
	 * unknown-artist string.
	 */
	public String getArtistOrUnknown(Resources resources) {
		if (!TextUtils.isEmpty(artist))
			return artist;
		return resources.getString(R.string.str_unknown_artist);
	}

	public void setCover(Bitmap cover) {
		this.cover = cover;
	}

	/**
	 * Unboxes the argument, so passing null throws NullPointerException.
	 */
	public void setDuration(Long duration) {
		this.duration = duration;
	}

	@Override
	public int compareTo(Song other) {
		// Uses String.compareTo when both titles exist. Otherwise a song with a null title sorts
		// after one that has a title.
		if ((this.getTitle() != null) && (other.getTitle() != null))
			return this.getTitle().compareTo(other.getTitle());
		if (this.getTitle() == null)
			return 1;
		else
			return -1;
	}

}
