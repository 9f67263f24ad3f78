/*
 * Tests for the Songs tab: the row texts and covers, Song equality by key, tap to play, the error
 * toast for a file whose length is 0 ms, toolbar search filtering, and the media-scan broadcast
 * sent by Refresh. Most tests launch with the two test songs through start(). The duration test
 * builds its own folder with a WAV written by hand. rows and search read the ListView's child
 * views as they are laid out, and writeOneSampleWav assembles a minimal RIFF file byte by byte.
 */
package com.music.library.manager.musicaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.music.library.manager.musicaf.core.PlaybackQueue;
import com.music.library.manager.musicaf.core.Song;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import host.AppStart;
import host.Phone;

/** The Songs tab: every music file from MediaStore, tap to play, search and refresh. */
public class SongsTabTest extends AppTestBase {

    /**
     * Only the zero-length WAV test uses this folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsEverySongWithArtistAlbumAndCover() throws Exception {
        MusicaHomeActivity home = start();
        // Both image views are found before the wait, because First Light's cover only arrives
        // after a background read.
        ImageView withCover = songRow(home, "First Light").findViewById(R.id.coverArtImageView);
        ImageView withoutCover = songRow(home, "Second Wind").findViewById(R.id.coverArtImageView);

        assertEquals(List.of("First Light / Test Band / Dawn", "Second Wind / Other Artist / Dusk"),
                rows(home.findViewById(R.id.songsList)));
        // First Light shows its embedded 16x16 cover (read in the background), Second Wind (no
        // cover) the music placeholder.
        idleUntil(() -> withCover.getDrawable() instanceof BitmapDrawable);
        assertEquals(16, ((BitmapDrawable) withCover.getDrawable()).getBitmap().getWidth());
        // getCreatedFromResId names the resource the drawable was inflated from, which proves it
        // is the placeholder image.
        assertEquals(R.drawable.ic_music_gray, shadowOf(withoutCover.getDrawable()).getCreatedFromResId());
    }

    /** Songs are equal by their key, the path, so a set holds one song per path. */
    @Test
    public void songsWithOneKeyAreOneInASet() {
        // These are two separate objects that only share a key.
        Song a = new Song(), b = new Song();
        a.setKey("/Music/a.mp3");
        b.setKey("/Music/a.mp3");
        // equals and hashCode follow the key, so the set keeps one of the two.
        assertEquals(1, new HashSet<>(List.of(a, b)).size());
    }

    @Test
    public void tappingASongQueuesAndPlaysIt() throws Exception {
        MusicaHomeActivity home = start();

        // A tap outside selection mode leaves exactly the tapped song in the queue and starts it.
        songRow(home, "Second Wind").performClick();
        idle(1500);

        assertEquals("[second_wind.mp3]", PlaybackQueue.getInstance(home).getQueue().toString());
        assertPlaying(home, "Second Wind");
    }

    @Test
    public void tappingASongWithNoDurationShowsTheErrorToast() throws Exception {
        File music = folder.newFolder();
        // A normal song is copied in as well, so the list holds a playable file next to the faulty
        // one.
        Files.copy(new File(AUDIO, "first_light.mp3").toPath(), new File(music, "first_light.mp3").toPath());
        // blip.wav carries no title tag, and its row is found by the name "blip".
        writeOneSampleWav(new File(music, "blip.wav"));
        MusicaHomeActivity home = AppStart.launch(music);

        songRow(home, "blip").performClick();
        idle(500);

        // The faulty file triggers the error string and is not queued.
        assertEquals(home.getString(R.string.str_error_in_file), ShadowToast.getTextOfLatestToast());
        assertTrue(PlaybackQueue.getInstance(home).isQueueEmpty());
    }

    @Test
    public void searchFromTheToolbarFiltersTheList() throws Exception {
        MusicaHomeActivity home = start();
        // This call is made only for its effect before the query is typed; its result is not used.
        songRow(home, "Second Wind");

        assertEquals(List.of("Second Wind"), search(home, "wind"));
    }

    /** Over 2 characters (after escape entries are stripped) filter by title, artist or album. */
    @Test
    public void searchMatchesTitleArtistOrAlbumOnceLongerThanTwoCharacters() throws Exception {
        MusicaHomeActivity home = start();
        songRow(home, "Second Wind");

        // "other" matches Second Wind by its artist, and "DAW" matches First Light's album Dawn
        // regardless of case.
        assertEquals(List.of("Second Wind"), search(home, "other"));
        assertEquals(List.of("First Light"), search(home, "DAW"));
        assertEquals(List.of(), search(home, "zzz"));
        // "Li" is only two characters, so no filter applies and both songs stay listed, even
        // though only First Light contains "Li".
        assertEquals(List.of("First Light", "Second Wind"), search(home, "Li"));
        // An escape entry such as backslash-0 is removed as plain text before the search.
        assertEquals(List.of("First Light"), search(home, "Light\\0"));
        // With the escape removed, "Li" is two characters again, so the list is not filtered.
        assertEquals(List.of("First Light", "Second Wind"), search(home, "\\0Li"));
        assertEquals(List.of("First Light", "Second Wind"), search(home, ""));
    }

    @Test
    public void refreshAsksTheMediaScannerToRescanTheStorage() throws Exception {
        MusicaHomeActivity home = start();

        // The result is not asserted here; the broadcast checked below is the evidence that
        // Refresh ran.
        toolbar(home).getMenu().performIdentifierAction(R.id.menu_refresh, 0);
        idle(300);

        List<Uri> scanned = new ArrayList<>();
        // Collects the data URI of every scan-file broadcast the app has sent, ignoring all other
        // broadcasts.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())) {
                scanned.add(i.getData());
            }
        }
        // The list is the failure message, so a miss shows which URIs were scanned. The storage
        // root must be among them.
        assertTrue(scanned.toString(), scanned.contains(Uri.fromFile(Phone.storage())));
    }

    /**
     * Reads only the child views laid out now and formats each as "title / artist / album".
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.songTitleTextView) + " / " + text(row, R.id.songArtistTitleTextView)
                    + " / " + text(row, R.id.albumTextView));
        }
        return rows;
    }

    /** Types the query into the toolbar's search field and returns the titles listed. */
    private static List<String> search(MusicaHomeActivity home, String query) throws Exception {
        typeSearch(home, query);
        // Lets the filter apply before the titles are read.
        idle(300);
        return songTitles(home);
    }

    /** A valid WAV file holding a single 16-bit sample: its length rounds to 0 ms. */
    private static void writeOneSampleWav(File file) throws Exception {
        int junk = 200; // pads the file past the smallest size a tag reader accepts
        // The header is 44 bytes: RIFF and WAVE (12), the fmt chunk (24) and the data chunk header
        // (8). Add the 8-byte JUNK header, 200 padding bytes and 2 sample bytes, and the total is
        // 254.
        ByteBuffer b = ByteBuffer.allocate(44 + 8 + junk + 2).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian, as WAV requires. The RIFF size is 254 − 8 = 246. The fmt chunk is PCM
        // (1), mono, 8000 Hz, 16000 bytes/s, block align 2, 16 bits. One 2-byte sample at 8000 Hz
        // lasts 0.125 ms, which rounds to 0.
        b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("JUNK".getBytes()).putInt(junk).put(new byte[junk])
                .put("data".getBytes()).putInt(2).put(new byte[2]);
        // Every byte of the buffer has been written, so the whole backing array is the file.
        Files.write(file.toPath(), b.array());
    }
}
