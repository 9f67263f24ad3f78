/*
 * Opens an audio file with jaudiotagger so its tags can be read. If the file cannot be written in
 * place, it first copies it into the app's files directory and reads the copy instead. The
 * original File is kept for getFile and toString either way, while getAudioFile is bound to
 * whichever file was actually read.
 */
package com.music.library.manager.musicaf.media;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.InvalidTagException;
import org.jaudiotagger.tag.TagException;

public class Mp3FileHolder {

    private AudioFile audioFile;
    private File file;
    private File tempFile;

    /**
     * Any failure from the copy or from AudioFileIO.read is thrown out of the constructor, so no
     * holder exists for an unreadable file.
     */
    public Mp3FileHolder(boolean ondiskWritable, Context context, File file) throws IOException, CannotReadException, ReadOnlyFileException, InvalidTagException, TagException, InvalidAudioFrameException {
        this.file = file;
        if (ondiskWritable) {
            this.tempFile = file;
        } else {
            MusicaLog.logInfo("MP3FileHolder", "Not writable create temp file");
            String fileExtension = FileUtils.getExtension(file);
            //Create by making copy of file in the app's files directory
            tempFile = buildTempFile(context, fileExtension);
            FileInputStream fis = new FileInputStream(file);
            FileUtils.copyStream(fis, new FileOutputStream(tempFile));
        }
        // When the file is not writable, the AudioFile points at the copy, so changes saved
        // through it reach the copy and not the original file.
        this.audioFile = AudioFileIO.read(tempFile);
    }

    public File buildTempFile(Context context, String fileSuffix) {
        return new File(context.getFilesDir(), "musica" + fileSuffix);
    }

    public File getFile() {
        return this.file;
    }

    public String toString() {
        // Falls back to a literal label when no file was set.
        return file != null ? file.getAbsolutePath() : "MP3FileHolder";
    }

    public AudioFile getAudioFile() {
        return audioFile;
    }
}
