package com.music.library.manager.musicaf.core;

import android.content.Context;

import com.music.library.manager.musicaf.media.MusicaStorage;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Manages the list of Music File's loved by the user.
 * Uses the application context to read the stored favorites, so there shouldn't be leaks as
 * a result of passing a context that inherits from Activity to getInstance().
 */
public class FavoriteManager {

    private Context context;

    /**
     * Lazily initialized.
     */
    private Set<File> favorites;

    private static final FavoriteManager instance = new FavoriteManager();

    private FavoriteManager() {

    }

    public static FavoriteManager getInstance(Context context) {
        // Replaced on every call. Later storage writes use the application context from the most
        // recent call.
        instance.context = context.getApplicationContext();
        if (instance.favorites == null) {
            instance.loadFavorites();
        }
        return instance;
    }

    /**
     * A null Track counts as not a favorite.
     */
    public boolean isFavorite(Track track) {
        if (track == null) {
            return false;
        }
        return isFavorite(track.getFile());
    }

    public void removeFavorite(Track track) {
        if (track == null) {
            return;
        }
        removeFavorite(track.getFile());
    }

    /**
     * Returns whether the given file is loved by the user.
     *
     * @param file the file to check
     * @return true if this file is a favorite.
     */
    public boolean isFavorite(File file) {
        if (favorites == null) {
            loadFavorites();
        }
        // Lookup uses File.equals, which compares path names, so the same file reached through a
        // different path string does not match.
        return favorites.contains(file);
    }

    public void removeFavorite(File file) {
        if (favorites == null) {
            loadFavorites();
        }
        // The in-memory set changes first, then storage is updated for the same file.
        favorites.remove(file);
        new MusicaStorage(context.getApplicationContext()).setFavourite(file, false);
    }

    /**
     * Falls back to an empty set when storage returns none, so favorites is non-null after this.
     */
    private void loadFavorites() {
        favorites = new MusicaStorage(context.getApplicationContext()).loadFavourites();
        if (favorites == null)
            favorites = new HashSet<>();

    }

    public void addFavorite(Track track) {
        if (track == null) {
            return;
        }
        addFavorite(track.getFile());
    }

    public void addFavorite(File file) {
        if (favorites == null) {
            loadFavorites();
        }
        this.favorites.add(file);
        new MusicaStorage(context.getApplicationContext()).setFavourite(file, true);
    }

}
