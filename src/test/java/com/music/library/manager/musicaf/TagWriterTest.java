/*
 * Checks TagWriter against real tag files: reading several files merges them into one Song, and
 * writing a Song puts its fields and cover into MP3 and FLAC tags while honouring the skip flags.
 * Each test launches the app over a fresh folder holding copies of the two test MP3s and a
 * generated FLAC with no tags, then reads the results back with jaudiotagger. write drives a
 * writer the way the tag editor's service does and returns only once the progress dialog has
 * closed and the completion notification has been checked.
 */
package com.music.library.manager.musicaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.graphics.Bitmap;

import com.music.library.manager.musicaf.core.Song;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import host.AppStart;

/** The rules TagWriter reads and writes tags by, on the phone's files, read back with jaudiotagger. */
public class TagWriterTest extends AppTestBase {

    /**
     * A new folder per test, so files retagged in one test never reach the next.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MusicaHomeActivity home;

    @Test
    public void tagsOfSeveralFilesMergeIntoDiffersText() throws Exception {
        home = startWithFlac();
        String differs = home.getString(R.string.differs);

        Song one = new TagWriter(home).readTags(List.of(music("first_light.mp3")));
        assertEquals(List.of("First Light", "Test Band", "Dawn", "Rock"),
                List.of(one.getTitle(), one.getArtist(), one.getAlbum(), one.getGenre()));
        assertNotNull(one.getCover());

        Song two = new TagWriter(home).readTags(List.of(music("first_light.mp3"), music("second_wind.mp3")));
        // Where the two files disagree, the title comes back empty while artist, album and genre
        // carry the differs text.
        assertEquals(List.of("", differs, differs, differs),
                List.of(two.getTitle(), two.getArtist(), two.getAlbum(), two.getGenre()));
        // No merge rule for year and track: the last file read gives them.
        assertEquals(List.of("2021", "2"), List.of(two.getYear(), two.getAlbumArtist()));
        assertNotNull(two.getCover());

        // A file without tags: the artist stays on "differs", album and genre take its empty value.
        Song three = new TagWriter(home).readTags(List.of(music("first_light.mp3"), music("second_wind.mp3"), music("silence.flac")));
        assertEquals(List.of(differs, "", ""), List.of(three.getArtist(), three.getAlbum(), three.getGenre()));
    }

    @Test
    public void skippedFieldsAreLeftAsTheyAre() throws Exception {
        home = startWithFlac();
        File first = music("first_light.mp3");
        // song("New") fills every field; the seven skip flags leave only title and composer to be
        // written.
        TagWriter writer = new TagWriter(home, List.of(first), song("New"));
        writer.setSkipArtist(true);
        writer.setSkipAlbum(true);
        writer.setSkipGenre(true);
        writer.setSkipYear(true);
        writer.setSkipTrack(true);
        writer.setSkipDjMixer(true);
        writer.setSkipComment(true);
        write(writer);

        Tag tag = AudioFileIO.read(first).getTag();
        assertEquals("New title", tag.getFirst(FieldKey.TITLE));
        assertEquals("New composer", tag.getFirst(FieldKey.COMPOSER));
        // These are the values first_light.mp3 already held, so the skipped fields were neither
        // overwritten nor emptied.
        assertEquals(List.of("Test Band", "Dawn", "Rock", "2020", "1", "", ""),
                List.of(tag.getFirst(FieldKey.ARTIST), tag.getFirst(FieldKey.ALBUM), tag.getFirst(FieldKey.GENRE),
                        tag.getFirst(FieldKey.YEAR), tag.getFirst(FieldKey.TRACK), tag.getFirst(FieldKey.DJMIXER),
                        tag.getFirst(FieldKey.COMMENT)));
        // setWriteArtwork was not called, so the existing cover stays.
        assertNotNull(tag.getFirstArtwork());
    }

    @Test
    public void fieldsAndCoverGoIntoTheTagOfEachFormat() throws Exception {
        home = startWithFlac();
        List<File> files = List.of(music("first_light.mp3"), music("silence.flac"));
        Song song = song("New");
        song.setCover(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));
        TagWriter writer = new TagWriter(home, files, song);
        writer.setWriteArtwork(true);
        write(writer);

        for (File f : files) {
            Tag tag = AudioFileIO.read(f).getTag();
            // The Song's lyrics arrive as DJMIXER, trackNumber as COMMENT and albumArtist as
            // TRACK, the way song() fills them.
            assertEquals(f.getName(), List.of("New artist", "New album", "New genre", "1999", "9", "New composer", "New mixer", "New comment"),
                    List.of(tag.getFirst(FieldKey.ARTIST), tag.getFirst(FieldKey.ALBUM), tag.getFirst(FieldKey.GENRE),
                            tag.getFirst(FieldKey.YEAR), tag.getFirst(FieldKey.TRACK), tag.getFirst(FieldKey.COMPOSER),
                            tag.getFirst(FieldKey.DJMIXER), tag.getFirst(FieldKey.COMMENT)));
            // The 20x10 bitmap is stored as JPEG in both formats.
            assertEquals(f.getName(), "image/jpeg", tag.getFirstArtwork().getMimeType());
        }

        // song("Newer") has no cover, and with writeArtwork on, that removes the artwork written
        // above from each file.
        writer = new TagWriter(home, files, song("Newer"));
        writer.setWriteArtwork(true);
        write(writer);
        for (File f : files) {
            assertNull(f.getName(), AudioFileIO.read(f).getTag().getFirstArtwork());
        }
    }

    // ---------------------------------------------------------------------------------------

    /** The app started over the two test MP3s and a FLAC without tags. */
    private MusicaHomeActivity startWithFlac() throws Exception {
        File folder = withTestSongs(temp.newFolder());
        // 8000 Hz and 16 frames, so 65536 samples of silence and no tag block.
        Files.write(new File(folder, "silence.flac").toPath(), silentFlac(8000, 16));
        return AppStart.launch(folder);
    }

    /** Every field set to "&lt;prefix&gt; field"; year 1999 and track 9 (TRACK travels as albumArtist). */
    private static Song song(String prefix) {
        Song song = new Song();
        song.setTitle(prefix + " title");
        song.setArtist(prefix + " artist");
        song.setAlbum(prefix + " album");
        song.setGenre(prefix + " genre");
        song.setYear("1999");
        song.setAlbumArtist("9");
        song.setComposer(prefix + " composer");
        // lyrics holds the mixer text and trackNumber the comment text, so each expected tag value
        // names the field it must land in.
        song.setLyrics(prefix + " mixer");
        song.setTrackNumber(prefix + " comment");
        return song;
    }

    /**
     * Runs the writer as the tag editor's service does, until its progress dialog closes. With no
     * editor in the foreground, the result is a notification.
     */
    private void write(TagWriter writer) throws Exception {
        writer.startWriting();
        // Taken as the writer's progress dialog; the loop waits at most 100 rounds of 100 ms, and
        // if the dialog is still open after that, the notification check below is what fails.
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 100 && progress.isShowing(); i++) {
            idle(100);
        }
        NotificationManager notifications = home.getSystemService(NotificationManager.class);
        // Notification id 1 must hold the completion text; with no editor on screen, this is how a
        // finished write shows.
        assertEquals(home.getString(R.string.tag_edit_completed),
                shadowOf(shadowOf(notifications).getNotification(1)).getContentText());
    }

    /**
     * A mono 16-bit FLAC stream of silence, as jaudiotagger writes no audio: STREAMINFO, then
     * frames of 4096 samples, each one constant subframe, with their CRC-8 and CRC-16.
     */
    private static byte[] silentFlac(int sampleRate, int frames) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeBytes("fLaC");
        // Metadata block header: the top bit marks the last block, of type STREAMINFO and 34 bytes
        // long.
        data.writeInt(0x80000000 | 34);
        data.writeShort(4096);
        data.writeShort(4096);
        data.write(new byte[6]);
        // Packs sample rate (20 bits), channels minus one (0, mono), bits per sample minus one
        // (15, so 16 bits) and total samples (36 bits); 16 frames give 4096 × 16 = 65536.
        data.writeLong(((long) sampleRate << 44) | (15L << 36) | 4096L * frames);
        data.write(new byte[16]);
        for (int n = 0; n < frames; n++) {
            // Nine-byte frame: header bytes 0 to 4 with the frame number n at byte 4, the CRC-8 of
            // those five bytes at byte 5, and the constant subframe in bytes 6 to 8; the CRC-16
            // written next covers all nine.
            byte[] frame = {(byte) 0xFF, (byte) 0xF8, (byte) 0xC0, 0x08, (byte) n, 0, 0, 0, 0};
            frame[5] = (byte) crc(frame, 5, 0x07, 8);
            data.write(frame);
            data.writeShort(crc(frame, 9, 0x8005, 16));
        }
        return out.toByteArray();
    }

    private static int crc(byte[] bytes, int length, int polynomial, int bits) {
        // MSB-first CRC starting from zero with no final xor: each byte is xored into the top 8
        // bits, then shifted out bit by bit, xoring in the polynomial whenever the top bit was
        // set, while mask keeps the width.
        int crc = 0, top = 1 << (bits - 1), mask = (1 << bits) - 1;
        for (int i = 0; i < length; i++) {
            crc ^= (bytes[i] & 0xFF) << (bits - 8);
            for (int b = 0; b < 8; b++) {
                crc = ((crc & top) != 0 ? (crc << 1) ^ polynomial : crc << 1) & mask;
            }
        }
        return crc;
    }
}
