/*
 * Keeps one shared play queue: the track list, the current position, the repeat mode and the
 * shuffle flag. All of these are written to MusicaStorage preferences and read back when
 * getInstance first builds the queue. Edits keep currentIndex on the same track when earlier
 * entries move, then persist through saveQueue, which also calls saveState. Registered listeners
 * receive integer event codes, and getNextIndex chooses the following position from the shuffle
 * flag and repeat mode, using playedIndices to avoid repeats while shuffling.
 */
package com.music.library.manager.musicaf.core;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import com.music.library.manager.musicaf.adapter.CoverPagerAdapter;
import com.music.library.manager.musicaf.media.MusicaStorage;
import com.music.library.manager.musicaf.callback.QueueEventListener;

public class PlaybackQueue {

    /**
     * Created once by getInstance and shared; getCurrentFile and setShuffle go through it rather
     * than through this.
     */
    private static PlaybackQueue instance;
    private RepeatMode repeatMode;
    private boolean shuffle;
    private List<Track> queue;
    /**
     * Can be -1 or past the end, for example after setQueue when the old current track is gone;
     * getCurrentSong then returns null.
     */
    private int currentIndex;
    private transient List<QueueEventListener> eventListeners;
    private transient Context context;
    /**
     * Positions already chosen while shuffling; getNextIndex creates it lazily and clearQueue sets
     * it back to null so the history restarts.
     */
    private Set<Integer> playedIndices;

    /**
     * Removes the first equal track and keeps currentIndex on the same track: with [A,B,C] and
     * current 2 (C), removing A leaves [B,C] with current 1. Removing the current track itself
     * leaves the index on whatever track follows it.
     */
    private void removeSong(Track track){
        if (queue == null) queue = new ArrayList<>();
        int index = queue.indexOf(track);
        // A track removed before the current one moves the current one down a place.
        if (index >= 0 && index < currentIndex) currentIndex--;
        queue.remove(track);
    }

    /**
     * Sends the event only to listeners that are CoverPagerAdapter instances; notifyListeners
     * reaches all of them.
     */
    private void notifyMainListeners(int event){
        if (eventListeners == null) eventListeners = new ArrayList<>();
        if (eventListeners.size() > 0){
            for (QueueEventListener listener: eventListeners){
                if (listener instanceof CoverPagerAdapter)listener.onEvent(event);
            }
        }
    }

    /**
     * Needs playedIndices to exist, which getNextIndex ensures. It marks the current position,
     * then draws random positions until one is unmarked, marks it and returns it: with three
     * tracks, {0} played and current 1, only 2 can come back. If every position is already marked,
     * the loop never runs and 0 is returned.
     */
    private int pickRandomIndex() {
        Random random = new Random();
        playedIndices.add(currentIndex);
        int nextPos = 0;

        while (! (playedIndices.size() >= queue.size()) ) {
            nextPos = random.nextInt(queue.size());
            if (playedIndices.size() == queue.size()) playedIndices.clear();
            if (!playedIndices.contains(nextPos)) {
                playedIndices.add(nextPos);
                break;
            }
        }
        return nextPos;
    }

    private boolean isLastIndex() {
        return currentIndex == (getQueueSize() - 1);
    }

    private void saveShuffle(){
        MusicaStorage storage = new MusicaStorage(context);
        storage.putBooleanPref("SHUFFLE", shuffle);
    }

    public void setRepeatMode(RepeatMode mode) {
        this.repeatMode = mode;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
        saveState();
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public String getNowPlayingFilePath(){
        MusicaStorage storage = new MusicaStorage(context);
        return storage.getStringPref("MusicaNowPlayingFilePath");
    }

    public List<Track> getQueue() {
        if (queue == null)
            queue = new ArrayList<>();
        return queue;
    }

    public int getQueueSize() {
        return getQueue().size();
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public boolean isQueueEmpty() {
        return getQueueSize() == 0;
    }

    /**
     * Every queued track except the current one loses its cover, so only the playing track keeps
     * its artwork.
     */
    public void releaseArtwork() {
        Track current = getCurrentSong();
        for (Track track : queue) {
            if (!track.equals(current) && track.getMetadata() != null) {
                track.getMetadata().setCover(null);
            }
        }
    }

    /**
     * If loading the list throws ClassCastException or NullPointerException, the old queue stays
     * (null on first load) and getQueue later replaces it with an empty list. The remaining
     * settings are still read.
     */
    public void loadState() {
        try {
            MusicaStorage storage = new MusicaStorage(context);
            this.queue = storage.loadSongQueue();
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        } catch (NullPointerException ex) {ex.printStackTrace();}

        MusicaStorage storage = new MusicaStorage(context);
        currentIndex = storage.getIntPref("MusicaNowPlayingIndex");
        repeatMode = RepeatMode.fromCode(storage.getIntPref("REPEAT_STATE"));
        shuffle = storage.getBooleanPref("SHUFFLE");
        storage.getIntPref("MusicaNowPlayingCounter");
    }

    public void saveRepeatMode() {
        MusicaStorage storage = new MusicaStorage(context);
        storage.putIntPref("REPEAT_STATE", repeatMode.code);
    }

    public void saveNowPlayingFilePath() {
        MusicaStorage storage = new MusicaStorage(context);
        File file = getCurrentFile();
        if (file != null) storage.putStringPref("MusicaNowPlayingFilePath", file.getAbsolutePath());
        else storage.putStringPref("MusicaNowPlayingFilePath", "");
    }

    /**
     * Persists the list and then, through saveState, the index, repeat mode and shuffle flag, so
     * one call writes the whole state.
     */
    public void saveQueue() {
        MusicaStorage storage = new MusicaStorage(context);
        storage.saveSongQueue(queue);
        saveState();
    }

    public void saveState(){
        MusicaStorage storage = new MusicaStorage(context);
        storage.putIntPref("MusicaNowPlayingIndex", currentIndex);
        saveRepeatMode();
        saveShuffle();
    }

    /**
     * The application context of the first caller is kept, so the singleton holds no Activity, and
     * state is loaded only on that first call.
     */
    public static PlaybackQueue getInstance(Context context) {
        if (instance == null) {
            instance = new PlaybackQueue();
            instance.context = context.getApplicationContext();
            instance.loadState();
        }
        return instance;
    }

    /**
     * CoverPagerAdapter listeners get event 303 at once, and every listener, those included, gets
     * it again 500 ms later through a Handler on the calling thread's Looper.
     */
    public void removeAt(int index) {
        if (index < getQueueSize()) {
            queue.remove(index);
            // A track removed before the current one moves the current one down a place.
            if (index < currentIndex) currentIndex--;
            saveQueue();
            notifyMainListeners(303);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyListeners(303);
                }
            }, 500);

        }
    }

    /**
     * Returns null for an empty queue or for an index outside 0 to size-1.
     */
    public synchronized Track getCurrentSong() {
        Track currentSong = null;
        if (currentIndex >= 0 && getQueueSize() > 0 && currentIndex < getQueueSize()) {
            currentSong = getQueue().get(currentIndex);
        }
        return currentSong;
    }

    /**
     * Listeners hear 304 before the cleared state is saved.
     */
    public void clearQueue() {
        queue.clear();
        playedIndices = null;
        repeatMode = RepeatMode.NONE;
        shuffle = false;
        notifyListeners(304);
        saveQueue();
    }

    public void removeListener(QueueEventListener listener) {
        if (eventListeners == null)
            eventListeners = new ArrayList<>();
        eventListeners.remove(listener);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public File getCurrentFile(){
        File file = null;
        Track track = instance.getCurrentSong();
        if (track != null) file = track.getFile();
        return file;
    }

    /**
     * Any equal track is removed first so it appears once. It is inserted right after the current
     * track, or appended when that slot is past the end. The current track stays where it is.
     */
    public void addNext(Track track) {
        // With [A,B,C], current 0 and addNext(C), the result is [A,C,B]. For the current track,
        // the position stays currentIndex, so the track goes back into the slot it was removed
        // from.
        boolean current = track.equals(getCurrentSong());
        removeSong(track);
        int position = current ? currentIndex : currentIndex+1;

        synchronized (instance) {
            if (queue.size() > position) queue.add(position, track);
            else queue.add(track);
        }

        if (queue.size() == 1) {
            currentIndex = (queue.size()-1);
            notifyListeners(301);
        }
        saveQueue();
        saveState();
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
        instance.saveShuffle();
    }

    /**
     * With [A,B,C], current 2 and addSong(B, false), the result is [A,C,B] with current 1, still
     * C.
     */
    public void addSong(Track track, boolean addNowPlaying) {
        boolean current = track.equals(getCurrentSong());
        removeSong(track);

        queue.add(track);
        // The current track moved to the end stays the current one.
        if (current) currentIndex = queue.size()-1;

        if (addNowPlaying || (queue.size() == 1)) {
            currentIndex = (queue.size()-1);
            notifyListeners(301);
        }
        saveQueue();
        saveState();
    }

    /**
     * Merges rather than replaces: each incoming track is moved to the end, then currentIndex is
     * found again by equality, giving -1 when there was no current track. With [A,B,C], current B
     * and incoming [C,D], the result is [A,B,C,D] with current 1.
     */
    public void setQueue(List<Track> queue, boolean forceNew){
        if (this.queue == null) this.queue = new ArrayList<>();
        Track currSong = getCurrentSong();

        for (Track track: queue){
            removeSong(track);
            this.queue.add(track);
        }

        currentIndex = this.queue.indexOf(currSong);

        // forceNew makes the first incoming track current and sends 306; otherwise listeners get
        // 302.
        if (forceNew) {
            setCurrentIndex(this.queue.indexOf(queue.get(0)));
            notifyListeners(306);
        }
        else notifyListeners(302);

        saveQueue();
    }

    public enum RepeatMode {
        NONE(1), QUEUE_REPEAT(2), SONG_REPEAT(3);

        final int code;

        RepeatMode(int code) {
            this.code = code;
        }

        public static RepeatMode fromCode(int code) {
            switch (code) {
                // default sits above case 1 and falls through, so any stored code other than 2 or
                // 3 gives NONE.
                default:
                case 1:
                    return NONE;
                case 2:
                    return QUEUE_REPEAT;
                case 3:
                    return SONG_REPEAT;
            }
        }
    }

    public void addListener(QueueEventListener listener) {
        if (eventListeners == null)
            eventListeners = new ArrayList<>();
        eventListeners.add(listener);
    }

    /**
     * Keeps the repeat mode and tells listeners to redraw with event 303, which restarts no track.
     */
    public void notifyListeners() {
        saveRepeatMode();
        notifyListeners(303);
    }

    public void notifyListeners(int event) {
        if (eventListeners == null)
            eventListeners = new ArrayList<>();
        if (eventListeners.size() > 0)
            for (QueueEventListener eventListener : eventListeners) {
                eventListener.onEvent(event);
            }
    }

    /**
     * Returns the next position, or -1 to stop. With skip false, SONG_REPEAT returns the current
     * index and NONE can stop at the end; with skip true both move on, and in order they wrap to
     * 0.
     */
    public int getNextIndex(boolean skip) {
        int next = -1;

        if (playedIndices == null) playedIndices = new HashSet<>();

        if (instance.isShuffle()) {
            if (repeatMode == RepeatMode.SONG_REPEAT) {
                if (skip) {
                    if (playedIndices.size() >= queue.size()) playedIndices.clear();
                    next = pickRandomIndex();
                }
                else next =  currentIndex;
            }
            else if (repeatMode == RepeatMode.QUEUE_REPEAT) {
                // Once every position has been played, the history is cleared, so the shuffle
                // starts a new round instead of stopping.
                if (playedIndices.size() >= queue.size()) playedIndices.clear();
                next = pickRandomIndex();
            }
            else {
                if (skip) {
                    if (playedIndices.size() >= queue.size()) playedIndices.clear();
                    next = pickRandomIndex();
                }
                else {
                    // Without skip, shuffle stops with -1 once the history covers the queue, for
                    // example three tracks with {0,1,2} played.
                    if (playedIndices.size() < queue.size()) next = pickRandomIndex();
                    else next = -1;
                }
            }
        }
        else {
            if (repeatMode == RepeatMode.SONG_REPEAT) {
                if (skip) {
                    if (!isLastIndex()) next = currentIndex+1;
                    else next =  0;
                }
                else next = currentIndex;
            }
            else if (repeatMode == RepeatMode.QUEUE_REPEAT) {
                if (!isLastIndex()) next = currentIndex+1;
                else next = 0;
            }
            else {
                // In order with NONE, the last of three tracks (index 2) gives -1, or 0 when skip
                // is true.
                if (!isLastIndex()) next = currentIndex +1;
                else {
                    if (skip) next = 0;
                    else next = -1;
                }
            }
        }
        return next;
    }
}
