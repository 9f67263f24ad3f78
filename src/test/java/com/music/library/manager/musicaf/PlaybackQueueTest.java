/*
 * Tests the playback queue both through the running app and by calling PlaybackQueue directly. The
 * app-level tests open home through PlaybackTestBase and tap songs, song menus and toolbar
 * actions. They let run() start and stop the player service as the app asks, then read the queue
 * from the instance that PlaybackQueue.getInstance returns. The direct tests fill that same
 * instance with queueOf and track. They check next-index rules under each repeat mode with and
 * without shuffle, how songs are placed when added, and what survives a restart or a process kill.
 */
package com.music.library.manager.musicaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.music.library.manager.musicaf.core.PlaybackQueue;
import com.music.library.manager.musicaf.core.PlaybackQueue.RepeatMode;
import com.music.library.manager.musicaf.core.Song;
import com.music.library.manager.musicaf.core.Track;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The queue: what the song menus and the selection put in it, what plays next, what is kept. */
public class PlaybackQueueTest extends PlaybackTestBase {

    @Test
    public void playNextFromTheSongMenuQueuesTheSongToFollowThePlayingOne() throws Exception {
        openApp();
        tapSong("First Light");
        // 1100 ms of app time lets the tapped song start before the next song's menu is used.
        run(1100);
        songRow("Second Wind").findViewById(R.id.optionsImageView).performClick();
        choose("Play next");
        run(100);
        assertEquals(List.of("First Light", "Second Wind"), queueTitles());
        assertEquals("First Light", queue().getCurrentSong().getTitle());
        assertTrue(mediaPlayer().isPlaying());

        run(1600); // the playing song ends and the queued one follows
        assertEquals("Second Wind", queue().getCurrentSong().getTitle());
        assertTrue(mediaPlayer().isPlaying());
    }

    @Test
    public void queueingThePlayingSongAgainKeepsItTheCurrentOne() throws Exception {
        openApp();
        tapSong("First Light");
        run(1100);
        songRow("Second Wind").findViewById(R.id.optionsImageView).performClick();
        choose("Add to queue");
        run(100);
        songRow("First Light").findViewById(R.id.optionsImageView).performClick();
        choose("Play next");
        run(100);
        // Play next on the song already playing neither duplicates it nor moves it, so the queue
        // is unchanged.
        assertEquals(List.of("First Light", "Second Wind"), queueTitles());
        assertEquals("First Light", queue().getCurrentSong().getTitle());

        songRow("First Light").findViewById(R.id.optionsImageView).performClick();
        choose("Add to queue");
        run(100);
        // Add to queue on the playing song moves it to the end. The current song follows it to its
        // new index, and the player keeps playing.
        assertEquals(List.of("Second Wind", "First Light"), queueTitles());
        assertEquals("First Light", queue().getCurrentSong().getTitle());
        assertTrue(mediaPlayer().isPlaying());
    }

    @Test
    public void selectedSongsAreAddedToTheQueueOrPlayedNow() throws Exception {
        openApp();
        tapSong("First Light");
        run(1100);
        songRow("Second Wind").performLongClick();
        // toolbarAction also waits, because the selected songs are loaded in the background before
        // they reach the queue.
        toolbarAction(R.id.menu_add_to_queue);
        assertEquals(List.of("First Light", "Second Wind"), queueTitles());
        assertEquals("First Light", queue().getCurrentSong().getTitle());

        songRow("Second Wind").performLongClick();
        // Play now on a song already in the queue switches playback to it, and the header of the
        // player sheet follows.
        toolbarAction(R.id.menu_play_now);
        assertEquals("Second Wind", queue().getCurrentSong().getTitle());
        assertTrue(mediaPlayer().isPlaying());
        assertEquals("Second Wind", text(playerView(), R.id.songTitleTextViewHeader));
    }

    @Test
    public void queueIndexShuffleAndRepeatAreKeptAcrossRestarts() throws Exception {
        openApp();
        tapSong("Second Wind");
        run(1100);
        tapSong("First Light");
        run(300);
        // One tap each turns shuffle on and moves the loop button from no repeat to queue repeat.
        playerView().findViewById(R.id.shuffleImageView).performClick();
        playerView().findViewById(R.id.loopImageView).performClick();
        run(100);
        // Destroying the service and clearing the field lets run() build a new service after the
        // restart.
        service.destroy();
        service = null;

        home = restart();
        run(600);
        List<String> files = new ArrayList<>();
        for (Track track : queue().getQueue()) files.add(track.getFile().getName());
        assertEquals(List.of("second_wind.mp3", "first_light.mp3"), files);
        // Index 1 is First Light, which was tapped second, so the saved order is the tap order
        // with Second Wind first.
        assertEquals(1, queue().getCurrentIndex());
        assertTrue(queue().isShuffle());
        assertEquals(RepeatMode.QUEUE_REPEAT, queue().getRepeatMode());
        assertEquals("First Light", text(playerView(), R.id.songTitleTextViewHeader));
        assertEquals(R.drawable.ic_shuffle_on, icon(R.id.shuffleImageView));
        assertEquals(R.drawable.ic_loop_song_on, icon(R.id.loopImageView));
    }

    @Test
    public void nextIndexFollowsRepeatAndShuffle() {
        PlaybackQueue q = queueOf("a", "b");
        // No repeat: on to the next song; after the last, stop, unless the user skips.
        assertEquals(1, q.getNextIndex(false));
        q.setCurrentIndex(1);
        assertEquals(-1, q.getNextIndex(false));
        assertEquals(0, q.getNextIndex(true));
        q.setRepeatMode(RepeatMode.QUEUE_REPEAT);
        assertEquals(0, q.getNextIndex(false));
        q.setRepeatMode(RepeatMode.SONG_REPEAT);
        // Song repeat replays the current song, so index 1 stays 1, but a user skip still moves on
        // to 0.
        assertEquals(1, q.getNextIndex(false));
        assertEquals(0, q.getNextIndex(true));

        // Shuffle: each song once, then stop; with queue repeat, start a new round.
        q.setRepeatMode(RepeatMode.NONE);
        q.setShuffle(true);
        // With shuffle on and index 1 already played, 0 is the only song not yet played.
        assertEquals(0, q.getNextIndex(false));
        q.setCurrentIndex(0);
        // Both songs have now been current, so shuffle with no repeat has nothing left and returns
        // -1.
        assertEquals(-1, q.getNextIndex(false));
        q.setRepeatMode(RepeatMode.QUEUE_REPEAT);
        // Queue repeat starts a new round, and here the round offers 1, the song other than the
        // current 0.
        assertEquals(1, q.getNextIndex(false));
        q.setRepeatMode(RepeatMode.SONG_REPEAT);
        assertEquals(0, q.getNextIndex(false));

        // A cleared queue forgets what shuffle played: a new, shorter queue plays each song once.
        q.clearQueue();
        q = queueOf("c", "d", "e");
        q.setShuffle(true);
        // Plays the three-song queue to its end under shuffle, making every index current once.
        for (int i = q.getNextIndex(false); i >= 0; i = q.getNextIndex(false)) q.setCurrentIndex(i);
        q.clearQueue();
        q = queueOf("f", "g");
        q.setShuffle(true);
        // In the new queue only index 0 has been current, so shuffle offers 1, then -1, and each
        // of the two songs plays once.
        assertEquals(1, q.getNextIndex(false));
        q.setCurrentIndex(1);
        assertEquals(-1, q.getNextIndex(false));
    }

    @Test
    public void removingASongBeforeThePlayingOneKeepsThatOneCurrentAcrossRestarts() throws Exception {
        List<Track> tracks = new ArrayList<>();
        for (String name : new String[]{"a", "b", "c"}) {
            // An empty file is created on disk for each name, so each Track has a real file in the
            // app's files directory.
            File file = new File(app.getFilesDir(), name + ".mp3");
            file.createNewFile();
            tracks.add(new Track(file, new Song()));
            queue().addSong(tracks.get(tracks.size() - 1), false);
        }
        queue().setCurrentIndex(2);
        // Removing index 0 shifts the playing song from index 2 to index 1, yet c must stay
        // current.
        queue().removeAt(0);
        assertEquals(tracks.get(2), queue().getCurrentSong());
        // After the kill, the queue must hold b and c with c current, so what was kept is the
        // shifted index, not 2.
        killProcess();
        assertEquals(tracks.subList(1, 3), queue().getQueue());
        assertEquals(tracks.get(2), queue().getCurrentSong());
    }

    @Test
    public void addingPlayingNextAndNewQueuesPlaceSongsAndKeepTheCurrentOne() {
        PlaybackQueue q = queueOf();
        Track a = track("a"), b = track("b"), c = track("c");
        q.addSong(a, false); // the first song becomes current
        q.addSong(b, false);
        // addNext puts c right after the current a, ahead of b.
        q.addNext(c);
        assertEquals(List.of(a, c, b), q.getQueue());
        assertEquals(a, q.getCurrentSong());

        q.addSong(c, true); // a queued song moves to the end and plays
        assertEquals(List.of(a, b, c), q.getQueue());
        assertEquals(c, q.getCurrentSong());
        q.setQueue(List.of(a), false); // added songs go to the end; the current one stays current
        assertEquals(List.of(b, c, a), q.getQueue());
        assertEquals(c, q.getCurrentSong());
        q.setQueue(List.of(b), true); // a new queue plays its first song
        assertEquals(List.of(c, a, b), q.getQueue());
        assertEquals(b, q.getCurrentSong());

        q.setShuffle(true);
        q.setRepeatMode(RepeatMode.SONG_REPEAT);
        // clearQueue also resets shuffle and repeat, not only the songs.
        q.clearQueue();
        assertTrue(q.isQueueEmpty());
        assertFalse(q.isShuffle());
        assertEquals(RepeatMode.NONE, q.getRepeatMode());
    }

    private PlaybackQueue queueOf(String... names) {
        PlaybackQueue q = queue();
        // Adds to whatever the shared instance already holds, and the first song added to an empty
        // queue becomes current.
        for (String name : names) q.addSong(track(name), false);
        return q;
    }

    private PlaybackQueue queue() {
        return PlaybackQueue.getInstance(app);
    }

    /** Taps an item of the toolbar's menu, then lets the songs load in the background. */
    private void toolbarAction(int id) throws Exception {
        run(100);
        // performIdentifierAction returns false when the menu has no item with this id, so the
        // assert catches a missing action.
        assertTrue(toolbar(home).getMenu().performIdentifierAction(id, 0));
        // Twenty rounds of a real 10 ms sleep and 20 ms of app time give the background load time
        // to finish and deliver its result on the main looper.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            run(20);
        }
    }
}
