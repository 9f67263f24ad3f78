/*
 * Reads tag fields from a group of audio files into one Song for display, and writes one Song's
 * fields back to a list of files on a background task. readTags merges up to six files, putting
 * the "differs" string in most fields when the files disagree. startWriting runs TagWriteTask,
 * which shows a progress dialog and holds a wake lock. For each file it then opens the file
 * through Mp3FileHolder, creates an empty tag when none exists, applies fields and title edits in
 * applyTagFields and commits. Files that are not directly writable get an extra MediaStore copy.
 * The setters feed flags and texts that the task reads, so they must be called before
 * startWriting; the task reports by toast or notification and broadcasts "TagOperationFinished".
 */
package com.music.library.manager.musicaf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.flac.FlacTag;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.jaudiotagger.tag.mp4.Mp4Tag;
import org.jaudiotagger.tag.reference.PictureTypes;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTag;

import com.music.library.manager.musicaf.core.AppState;
import com.music.library.manager.musicaf.core.Song;
import com.music.library.manager.musicaf.core.StringUtils;
import com.music.library.manager.musicaf.core.Track;
import com.music.library.manager.musicaf.media.FileUtils;
import com.music.library.manager.musicaf.media.Mp3FileHolder;
import com.music.library.manager.musicaf.media.ViewUtils;

/**
 * Each constructor creates writeTask once, and an AsyncTask runs only one execute, so one instance
 * can write only once.
 */
public class TagWriter {
    TagWriteTask writeTask;
    /**
     * Each flag that is true keeps applyTagFields from setting the matching field; all of them
     * start false.
     */
    boolean skipArtist, skipAlbum, skipTitle, skipGenre, skipYear, skipTrack, skipComposer, skipDjMixer, skipComment;
    private Context context;
    /**
     * files is the target list; failedFiles is rebuilt at the start of each background run and
     * read in onPostExecute to pick the toast.
     */
    private List<File> files, failedFiles;
    /**
     * Only the three-argument constructor creates the lock; onPreExecute acquires it and
     * onPostExecute releases it if held.
     */
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;

    /**
     * startWriting does nothing while sourceData is null; resultData is built by readTags and
     * cleared in onPostExecute.
     */
    private Song sourceData = null, resultData = null;
    private boolean writeArtwork = false;
    /**
     * Holds the title from the last of the pattern, affix, auto-title or replace steps that ran.
     */
    private String computedTitle = "";
    private boolean applyAutoTitle;
    private boolean applyReplace;
    private String oldText;
    private String newText;
    private boolean stripFileName;
    private boolean applyPattern;
    private String pattern;
    /**
     * Passed with affixText to StringUtils.addAffix to decide where the affix goes.
     */
    private String affixPosition;
    private String affixText;

    /**
     * Writing constructor: keeps the file list and the values to write, and prepares a partial
     * wake lock so tagging can continue with the screen off.
     */
    public TagWriter(Context context, List<File> files, Song sourceData) {
        writeTask = new TagWriteTask();
        this.context = context;
        this.files = files;
        this.sourceData = sourceData;
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Musica:TagEditorWakeLock");
    }

    /**
     * Reading constructor for readTags: the file list is empty and there is no source data or wake
     * lock, so startWriting does nothing on this instance.
     */
    public TagWriter(Context context) {
        writeTask = new TagWriteTask();
        this.context = context;
        files = new ArrayList<File>();
    }

    public void setSkipDjMixer(boolean skipDjMixer) {
        this.skipDjMixer = skipDjMixer;
    }

    public void setSkipTrack(boolean skipTrack) {
        this.skipTrack = skipTrack;
    }

    public void setSkipYear(boolean skipYear) {
        this.skipYear = skipYear;
    }

    public void setSkipComposer(boolean skipComposer) {
        this.skipComposer = skipComposer;
    }

    public void setSkipComment(boolean skipComment) {
        this.skipComment = skipComment;
    }

    public void setSkipGenre(boolean skipGenre) {
        this.skipGenre = skipGenre;
    }

    public void setWriteArtwork(boolean writeArtwork) {
        this.writeArtwork = writeArtwork;
    }

    public void setApplyAutoTitle(boolean applyAutoTitle) {
        this.applyAutoTitle = applyAutoTitle;
    }

    public void setApplyReplace(boolean applyReplace) {
        this.applyReplace = applyReplace;
    }

    public void setApplyPattern(boolean applyPattern) {
        this.applyPattern = applyPattern;
    }

    public void setAffixPosition(String affixPosition) {
        this.affixPosition = affixPosition;
    }

    public void setOldText(String oldText) {
        this.oldText = oldText;
    }

    public void setNewText(String newText) {
        this.newText = newText;
    }

    public void setAffixText(String affixText) {
        this.affixText = affixText;
    }

    public void setSkipArtist(boolean skipArtist) {
        this.skipArtist = skipArtist;
    }

    public void setSkipAlbum(boolean skipAlbum) {
        this.skipAlbum = skipAlbum;
    }

    public void setStripFileName(boolean stripFileName) {
        this.stripFileName = stripFileName;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    /**
     * The empty string passed to execute is not read by doInBackground; with no sourceData no
     * dialog appears.
     */
    public void startWriting() {
        if (sourceData != null)
            writeTask.execute("");
    }

    /**
     * The first file's value is copied. For a later file the marker is set when its value is
     * non-empty and different, or when the merged value is already the marker, so the marker
     * sticks. Example: "A", "A", "B" gives "A", then "A", then the marker. An empty later value
     * with no marker yet replaces the merge: "A", "" gives "".
     */
    private void writeArtist(int counter, String data, String originalData) {
        if (counter == 0) {
            resultData.setArtist(data);
        } else {
            if (!TextUtils.isEmpty(data) && !originalData.equals(data) || originalData.equals(context.getString(R.string.differs))) {
                resultData.setArtist(context.getString(R.string.differs));
            } else resultData.setArtist(data);
        }
    }

    /**
     * Same rule as writeArtist but without the explicit sticky check. Example: "A", "B", "B" gives
     * the marker at the second file, and it stays because "B" differs from the marker text. "A",
     * "B", "" ends as "".
     */
    private void writeAlbum(int counter, String data, String originalData) {
        if (counter == 0) {
            resultData.setAlbum(data);
        } else {
            if (!TextUtils.isEmpty(data) && !originalData.equals(data)) {
                resultData.setAlbum(context.getString(R.string.differs));
            } else resultData.setAlbum(data);
        }
    }

    /**
     * Merges genre with the same rule as writeAlbum.
     */
    private void writeGenre(int counter, String data, String originalData) {
        if (counter == 0) {
            resultData.setGenre(data);
        } else {
            if (!TextUtils.isEmpty(data) && !originalData.equals(data)) {
                resultData.setGenre(context.getString(R.string.differs));
            } else resultData.setGenre(data);
        }
    }

    /**
     * Year is never compared: the last file read wins, and counter and originalData are not read.
     */
    private void writeYear(int counter, String data, String originalData) {
        resultData.setYear(data);
    }

    /**
     * The TRACK value is kept in the album-artist slot of Song, last file wins. doInBackground
     * reads that same slot back as the track, so the two stay paired.
     */
    private void writeTrack(int counter, String data, String originalData) {
        resultData.setAlbumArtist(data);
    }

    /**
     * Merges composer with the same rule as writeAlbum.
     */
    private void writeComposer(int counter, String data, String originalData) {
        if (counter == 0) {
            resultData.setComposer(data);
        } else {
            if (!TextUtils.isEmpty(data) && !originalData.equals(data)) {
                resultData.setComposer(context.getString(R.string.differs));
            } else resultData.setComposer(data);
        }
    }

    /**
     * The DJMIXER value is kept in the lyrics slot with the writeAlbum rule. doInBackground reads
     * the slot back and writes it to DJMIXER.
     */
    private void writeDjMixer(int counter, String data, String originalData) {
        if (counter == 0) {
            resultData.setLyrics(data);
        } else {
            if (!TextUtils.isEmpty(data) && !originalData.equals(data)) {
                resultData.setLyrics(context.getString(R.string.differs));
            } else resultData.setLyrics(data);
        }
    }

    /**
     * The COMMENT value is kept in the track-number slot with the writeAlbum rule. doInBackground
     * writes it back to COMMENT.
     */
    private void writeComment(int counter, String data, String originalData) {
        if (counter == 0) {
            resultData.setTrackNumber(data);
        } else {
            if (!TextUtils.isEmpty(data) && !originalData.equals(data)) {
                resultData.setTrackNumber(context.getString(R.string.differs));
            } else resultData.setTrackNumber(data);
        }
    }

    /**
     * Builds a fresh resultData on each call. If any holder yields no AudioFile the method returns
     * null and drops what it has merged so far. Other exceptions are printed, and that file is
     * skipped while the loop goes on. The cover comes from the last read file that has non-empty
     * artwork.
     */
    public Song readTags(List<File> files) {
        resultData = new Song();
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            // Breaks when the seventh file is reached, so at most six files, indices 0 to 5, are
            // merged.
            if (i > 5)
                break;
            AudioFile f;
            Mp3FileHolder audioFileHolder = null;
            try {
                // Whether the file is directly writable is passed to the holder, the same way as
                // in doInBackground.
                audioFileHolder = new Mp3FileHolder(FileUtils.isWritable(file), context, file.getAbsoluteFile());
                f = audioFileHolder.getAudioFile();
                if (f == null) {
                    return null;
                }
                Tag tag = f.getTag();
                // The title is only taken when there is a single file; a group gets an empty title
                // below.
                if (files.size() <= 1)
                    resultData.setTitle(tag.getFirst(FieldKey.TITLE));
                // Each call gets the value merged so far, read from resultData before the setter
                // replaces it, so the getter and setter of each pair must match.
                writeArtist(i, tag.getFirst(FieldKey.ARTIST), resultData.getArtist());
                writeAlbum(i, tag.getFirst(FieldKey.ALBUM), resultData.getAlbum());
                writeGenre(i, tag.getFirst(FieldKey.GENRE), resultData.getGenre());
                writeYear(i, tag.getFirst(FieldKey.YEAR), resultData.getYear());
                writeTrack(i, tag.getFirst(FieldKey.TRACK), resultData.getAlbumArtist());
                writeComposer(i, tag.getFirst(FieldKey.COMPOSER), resultData.getComposer());
                writeDjMixer(i, tag.getFirst(FieldKey.DJMIXER), resultData.getLyrics());
                writeComment(i, tag.getFirst(FieldKey.COMMENT), resultData.getTrackNumber());
                Artwork artwork = tag.getFirstArtwork();
                if (artwork != null) {
                    byte[] artworkData = artwork.getBinaryData();
                    if (artworkData != null && artworkData.length > 0) {
                        // Decoded with a 300 by 300 target through ViewUtils, so large artwork is
                        // sampled down before it is kept.
                        Bitmap bitmap = ViewUtils.decodeSampledBitmap(artworkData, 300, 300);
                        resultData.setCover(bitmap);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // An empty title for a group lets doInBackground turn it into null, so each file keeps its
        // own title.
        if (files.size() > 1) {
            resultData.setTitle("");
        }
        return resultData;
    }

    /**
     * Progress is sent as four strings: bar position, shown counter, total and file name. The
     * result is 1 when the loop finishes and 2 once a MediaStore copy fails.
     */
    private class TagWriteTask extends AsyncTask<String, String, Integer> {
        private TextView fileNameView;
        private Dialog progressDialog;
        private ProgressBar progressBar;
        private TextView progressTextView;

        @Override
        protected Integer doInBackground(String... params) {
            // Reset on every run so counts from an earlier run never leak into the toast choice.
            failedFiles = new ArrayList<File>();
            // Artist, title and album are trimmed, so sourceData must hold non-null values for
            // these three.
            String artist = sourceData.getArtist().trim();
            String title = sourceData.getTitle().trim();
            String album = sourceData.getAlbum().trim();
            String year = sourceData.getYear();
            String track = sourceData.getAlbumArtist();
            String composer = sourceData.getComposer();
            String lyrics = sourceData.getLyrics();
            String comment = sourceData.getTrackNumber();
            // With several files an empty title becomes null, and applyTagFields then skips TITLE.
            if (files.size() > 1 && TextUtils.isEmpty(title))
                title = null;
            // An empty year becomes a single space, so it stays non-null and is still written.
            // Example: "" becomes " ".
            if (year != null && year.length() == 0) {
                year = " ";
            }
            String genre = sourceData.getGenre();
            File coverFile = null;
            try {
                // The cover is written once as a JPEG at quality 100 to a temp file. Every file in
                // the loop then reads its artwork from that one file, deleted after the loop.
                if (writeArtwork && sourceData.getCover() != null) {
                    // The temp JPEG goes in the public Pictures directory with the
                    // AppState.jpegExtension suffix. If making it throws, the error is only
                    // printed and the loop still runs.
                    coverFile = File.createTempFile("tempFileToWrite", AppState.jpegExtension, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
                    try (FileOutputStream fileOutputStream = new FileOutputStream(coverFile)) {
                        sourceData.getCover().compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Stays 1 for parse failures and other exceptions; those show only in failedFiles.
            int result = 1;
            // Counts only files that reach publishProgress, so files skipped by continue leave the
            // bar short of its maximum.
            int currentFileNo = 1;
            for (int i = 0; i < files.size(); i++) {
                File fileToTag = files.get(i);
                try {
                    // Checked before each file, so a cancel stops between files and never in the
                    // middle of one.
                    if (isCancelled()) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        break;
                    }
                    AudioFile f;
                    Mp3FileHolder audioFileHolder;
                    // When false, after commit the holder's temp file is copied into a MediaStore
                    // output stream for the destination.
                    boolean shouldBeWritten = FileUtils.isWritable(fileToTag);
                    try {
                        audioFileHolder = new Mp3FileHolder(shouldBeWritten, context, fileToTag);
                        f = audioFileHolder.getAudioFile();
                    } catch (InvalidAudioFrameException ex) {
                        ex.printStackTrace();
                        failedFiles.add(fileToTag);
                        continue;
                    }
                    Tag tag = f.getTag();
                    FileUtils.AudioFormat format = FileUtils.getAudioFormat(fileToTag);
                    Tag newTag = null;
                    // An empty tag of the matching type is created only when the file has none;
                    // for a format outside these five, tag stays null.
                    if (tag == null) {
                        switch (format) {
                            case MP3:
                                newTag = new ID3v24Tag();
                                break;

                            case MP4:
                                newTag = new Mp4Tag();
                                break;

                            case M4A:
                                newTag = new Mp4Tag();
                                break;

                            case FLAC:
                                newTag = new FlacTag();
                                break;

                            case OGG:
                                newTag = VorbisCommentTag.createNewTag();
                                break;
                        }
                    }
                    if (newTag != null) {
                        tag = newTag;
                    }
                    // The holder's file name feeds the strip-name and affix steps in
                    // applyTagFields.
                    String fileName = audioFileHolder.getFile().getName();

                    applyTagFields(tag, artist, title, album, year, track, composer, lyrics, comment, genre, fileName, coverFile, fileToTag);

                    // If the file no longer exists nothing is committed, yet it is neither marked
                    // failed nor left out of the progress count.
                    if (fileToTag.exists()) {
                        f.setTag(tag);
                        f.commit();

                        /*
                            for using SAF/MediaStore
                         */
                        if (!shouldBeWritten) {
                            try {
                                File destFile = audioFileHolder.getFile();
                                // The destination's current length is passed along with the file
                                // when the stream is opened.
                                OutputStream fos = FileUtils.openMediaStoreOutputStream(context, destFile, destFile.length());
                                if (fos != null) {
                                    String extension = FileUtils.getExtension(destFile);
                                    File srcFile = audioFileHolder.buildTempFile(context, extension);
                                    FileUtils.copyStream(new FileInputStream(srcFile), fos);
                                } else
                                    throw new IOException("No output stream for " + destFile);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                failedFiles.add(fileToTag);
                                result = 2; // some failed
                                continue;// may be more tracks fail after current
                            }
                        }
                        // Runs for both direct writes and MediaStore copies, after any copy has
                        // finished.
                        FileUtils.scanMedia(context, audioFileHolder.getFile(), null);
                    }
                } catch (Exception ex) {
                    // Any other error marks the file failed and skips its progress update, but
                    // result stays 1.
                    failedFiles.add(fileToTag);
                    ex.printStackTrace();
                    continue; // remaining
                }
                // The first two values are both the counter: one moves the bar, the other is the
                // number shown in the text.
                publishProgress(Integer.toString(currentFileNo), Integer.toString(currentFileNo), Integer.toString(files.size()),
                        fileToTag.getName());
                currentFileNo++;
            }
            // Deleted after the loop, which also covers a break on cancel.
            if (coverFile != null)
                coverFile.delete();
            return result;
        }

        /**
         * Plain fields go first, then artwork, then the title steps. Each title step starts from
         * title, not from computedTitle, and calls setField(TITLE) again. So only the last enabled
         * step shows in the file, in this order: strip name, pattern, affix, auto title,
         * replace.
         */
        private void applyTagFields(Tag tag, String artist, String title, String album, String year, String track, String composer, String lyrics, String comment, String genre, String fileName, File coverFile, File fileToTag) throws IOException, FieldDataInvalidException {
            // Only null or a skip flag stops a field; an empty string is still written.
            if (artist != null && !skipArtist)
                tag.setField(FieldKey.ARTIST, artist);

            if (title != null && !skipTitle)
                tag.setField(FieldKey.TITLE, title);

            if (album != null && !skipAlbum)
                tag.setField(FieldKey.ALBUM, album);

            if (genre != null && !skipGenre)
                tag.setField(FieldKey.GENRE, genre);

            if (year != null && !skipYear)
                tag.setField(FieldKey.YEAR, year);

            if (track != null && !skipTrack)
                tag.setField(FieldKey.TRACK, track);

            if (composer != null && !skipComposer)
                tag.setField(FieldKey.COMPOSER, composer);

            if (lyrics != null && !skipDjMixer)
                tag.setField(FieldKey.DJMIXER, lyrics);

            if (comment != null && !skipComment)
                tag.setField(FieldKey.COMMENT, comment);

            /*
                If cover is null and need to be removed
             */
            if (sourceData.getCover() == null && writeArtwork) {
                tag.deleteArtworkField();
            } else if (writeArtwork) {
                // FLAC gets a picture field built from the raw JPEG bytes, with width and height
                // taken from the source bitmap.
                if (tag instanceof FlacTag) {
                    /*
                     * FLAC artwork is written as a picture field built from the raw image bytes
                     */
                    byte[] imageData = new byte[(int) coverFile.length()];
                    // Reads the whole temp cover file; the buffer size is its length cast to int.
                    try (DataInputStream in = new DataInputStream(new FileInputStream(coverFile))) {
                        in.readFully(imageData);
                    }

                    FlacTag fTag = (FlacTag) tag;
                    // Existing artwork is removed first, so the file ends up with just the new
                    // picture.
                    tag.deleteArtworkField();
                    tag.setField(fTag.createArtworkField(imageData, PictureTypes.DEFAULT_ID, "image/jpeg", "CoverArt",
                            sourceData.getCover().getWidth(), sourceData.getCover().getHeight(), 24, 0));
                } else {
                    Artwork artwork = ArtworkFactory.createArtworkFromFile(coverFile);
                    // Same replace order for the other tag types: delete, then set the artwork
                    // built from the temp file.
                    tag.deleteArtworkField();
                    tag.setField(artwork);
                }
            }
            if (stripFileName) {
                // Falls back to the full file name if the extension cut throws. Otherwise it
                // removes as many trailing characters as the string from getExtension has.
                String strippedName = fileName;
                try {
                    String ext = FileUtils.getExtension(fileToTag);
                    strippedName = fileName.substring(0, fileName.length() - ext.length());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                tag.setField(FieldKey.TITLE, strippedName);
            }
            // With several files, title is reset to each file's own title read through Track, so
            // the steps below edit every file's title separately.
            if (files.size() > 1) {
                Track trackInfo = new Track(fileToTag);
                title = trackInfo.getMetadata().getTitle();
            }
            // Runs only when the flag is set and the pattern is non-empty.
            if (applyPattern) {
                if (pattern != null && pattern.length() > 0) {
                    computedTitle = StringUtils.removeTerms(title, pattern);
                    tag.setField(FieldKey.TITLE, computedTitle);
                }
            }
            // Runs without an apply flag: any non-empty affixText triggers it.
            if (affixText != null && affixText.length() > 0 && fileName.length() > 0) {
                computedTitle = StringUtils.addAffix(title, affixPosition, affixText);
                tag.setField(FieldKey.TITLE, computedTitle);
            }
            if (applyAutoTitle) {
                // Overrides any pattern or affix result, since it also starts from title.
                computedTitle = StringUtils.stripNumberSuffix(title);
                tag.setField(FieldKey.TITLE, computedTitle);
            }

            // Runs last, so when enabled its result is the title left in the file.
            if (applyReplace) {
                computedTitle = StringUtils.replacePattern(title, oldText, newText);
                tag.setField(FieldKey.TITLE, computedTitle);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Sets the bar to the count of files done so far, which is at most the maximum set in
            // onPreExecute.
            progressBar.setProgress(Integer.parseInt(values[0]));
            progressTextView.setText(context.getString(R.string.processing) + " " + Integer.parseInt(values[1]) + " / " + Integer.parseInt(values[2]));
            // Keeps the text after the last slash; with no slash lastIndexOf gives -1 and the
            // whole name stays.
            fileNameView.setText(values[3].substring(values[3].lastIndexOf("/") + 1));
            super.onProgressUpdate(values[0]);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background loop. The dialog cannot be cancelled by
            // the user, and the bar maximum is the file count.
            progressDialog = new Dialog(context);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.progress_dialog);
            fileNameView = progressDialog.findViewById(R.id.progressingFile);
            progressBar = progressDialog.findViewById(R.id.progressBar);
            progressBar.setMax(files.size());
            progressTextView = progressDialog.findViewById(R.id.processingTV);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Acquired with no timeout, so the release in onPostExecute is what frees it.
            wakeLock.acquire();
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            if (wakeLock.isHeld())
                wakeLock.release();
            // Dropped so a later readTags starts from a new Song.
            resultData = null;
            if (result == 1) {
                // When the editor screen is not resumed, a notification is posted whatever
                // failedFiles holds; otherwise a toast reflects how many files failed.
                if (!TagEditorActivity.resumed) {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification.Builder builder = new Notification.Builder(context);
                    builder.setSmallIcon(R.drawable.ic_app_icon);
                    builder.setAutoCancel(false);
                    builder.setContentTitle(context.getResources().getString(R.string.app_name));
                    builder.setContentText(context.getResources().getString(R.string.tag_edit_completed));
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    builder.setContentIntent(null);
                    builder.setWhen(Calendar.getInstance().getTimeInMillis());
                    // Fixed id 1, so a later run replaces the same notification instead of adding
                    // another.
                    notificationManager.notify(1, builder.build());
                } else {
                    if (failedFiles.size() > 0) {
                        // All files failed gives the failure toast; only some failed gives the
                        // partial-success toast.
                        if (failedFiles.size() == files.size())
                            Toast.makeText(context, R.string.tag_edit_failed, Toast.LENGTH_LONG).show();
                        else Toast.makeText(context, R.string.tag_edit_completed_some_failed, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(context, R.string.tag_edit_completed, Toast.LENGTH_LONG).show();
                }
            } else {
                // Reached when result is 2, after at least one MediaStore copy failed.
                Toast.makeText(context, R.string.tag_edit_failed, Toast.LENGTH_LONG).show();
            }
            // Sent in every case, with the result code, so listeners learn the write has ended.
            Intent intent = new Intent("TagOperationFinished");
            intent.putExtra("PROCESS_RESULT", result);
            context.sendBroadcast(intent);
            super.onPostExecute(result);
        }
    }
}
