/*
 * Pairs an audio File with the Song metadata that MediaMetadataRetriever reads from it.
 * Track(File) and setFile read the metadata on the calling thread. Track(File, Song) keeps the
 * given metadata without reading, and Track(File, Handler) reads on a new thread and then sends
 * the finished Track to the handler. Equality and hashing use the file's absolute path, and
 * getTitle falls back to the file name when no title was read.
 */
package com.music.library.manager.musicaf.core;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.music.library.manager.musicaf.media.ViewUtils;

import java.io.File;
import java.io.Serializable;

public class Track implements Serializable {

    private File file;
    private Song metadata;
    private transient ThumbnailOptions thumbnailOptions;

    public Track(File file) {
        setFile(file);
    }

    public void setThumbnailOptions(ThumbnailOptions thumbnailOptions) {
        this.thumbnailOptions = thumbnailOptions;
    }

    /**
     * Fields are filled one at a time, so a failure midway leaves the earlier ones set and the
     * rest at Song's defaults. Keys the file lacks come back null from extractMetadata. Exceptions
     * are printed, never thrown.
     */
    public Song readMetadata() {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Song song = new Song();
        try {
            mmr.setDataSource(file.getAbsolutePath());
            song.setArtist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            song.setAlbum(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            song.setTitle(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            song.setYear(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            song.setGenre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));

            String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationStr != null) {
                // A non-numeric duration throws NumberFormatException, which the catch below
                // handles; the cover is then skipped.
                song.setDuration(Long.parseLong(durationStr));
            }

            byte[] data = mmr.getEmbeddedPicture();
            // Options are transient, so they are also rebuilt here after deserialization.
            if (thumbnailOptions == null) {
                thumbnailOptions = new ThumbnailOptions();
                thumbnailOptions.setQuality(80);
            }
            if (data != null)
                song.setCover(ViewUtils.decodeSampledBitmap(data, thumbnailOptions.quality, thumbnailOptions.quality));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                mmr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return song;
    }

    public Song getMetadata() { return metadata; }

    /**
     * Strips only the last extension: "a.b.mp3" gives "a.b". A name whose only dot is its first
     * character, such as ".mp3", is returned whole.
     */
    public String getTitle() {
        if (metadata != null && !TextUtils.isEmpty(metadata.getTitle()))
            return metadata.getTitle();
        String title = file.getName();
        int i = title.lastIndexOf(".");
        if (i > 0)
            return title.substring(0, i);
        return title;
    }

    public void reloadMetadata() {
        setMetadata(readMetadata());
    }

    @Override
    public boolean equals(Object o) {
        // Compares absolute rather than canonical paths, so two spellings of the same file are
        // unequal.
        if (o instanceof Track)
            return getFile().getAbsolutePath().equals(((Track)o).getFile().getAbsolutePath());
        return false;
    }

    @Override
    public int hashCode() {
        return file.getAbsolutePath().hashCode();
    }

    @Override
    public String toString() { return file.getName(); }

    public void setFile(File file) {
        this.file = file;
        metadata = readMetadata();
    }

    public Track(File file, Song metadata) {
        this.file = file;
        this.metadata = metadata;
    }

    public File getFile() { return file; }

    public void setMetadata(Song metadata) {
        this.metadata = metadata;
    }

    /**
     * file and metadata stay null until the background thread runs setFile, so use the Track only
     * after the handler's message arrives.
     */
    public Track(final File file, final Handler handler) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                setFile(file);
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.arg1 = 0;
                    msg.obj = Track.this;
                    handler.sendMessage(msg);
                }
            }

        }).start();
    }

    public class ThumbnailOptions {

        int quality = 80;

        public void setQuality(int quality) {
            this.quality = quality;
        }
    }

}
