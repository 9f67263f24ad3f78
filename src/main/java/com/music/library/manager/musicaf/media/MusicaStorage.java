/*
 * Keeps app state in two stores. Single values go to SharedPreferences, each field in its own
 * preference file named after that field. The song queue and favourites go to SQLite through
 * MusicaDatabaseHelper, and every database method opens, uses and closes its own connection. When
 * loading, paths that no longer exist on disk are skipped, so a load can return fewer entries than
 * were saved.
 */
package com.music.library.manager.musicaf.media;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.music.library.manager.musicaf.core.Song;
import com.music.library.manager.musicaf.core.Track;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MusicaStorage {

    Context context;

    public MusicaStorage(Context context) {
        this.context = context;
    }

    public void putStringPref(String field,String value){
        // The field serves as both the preference file name and the key within it. commit writes
        // synchronously before returning.
        SharedPreferences preferences = context.getSharedPreferences(field, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(field, value);
        editor.commit();
    }

    public boolean getBooleanPref(String field){
        SharedPreferences preferences = context.getSharedPreferences(field, Context.MODE_PRIVATE);
        // Returns false for a field never stored; getIntPref returns 0 and getStringPref returns
        // null.
        return preferences.getBoolean(field, false);
    }

    public int getIntPref(String field){
        SharedPreferences preferences = context.getSharedPreferences(field, Context.MODE_PRIVATE);
        return preferences.getInt(field, 0);
    }

    /**
     * Returns null if the query throws, otherwise a list, which may be empty. Tracks are rebuilt
     * from the path alone, with no Song attached.
     */
    public List<Track> loadSongQueue() {
        SQLiteDatabase db = new MusicaDatabaseHelper(context).getReadableDatabase();
        String[] columns = {"file"};
        Cursor cursor;
        try {
            cursor = db.query("SongQueue", columns, null, null, null, null, null);
        } catch (SQLException e) {
            e.printStackTrace();
            cursor = null;
            // The database is closed here on failure because the null cursor returns before the
            // close calls below.
            db.close();
        }
        if (cursor == null) return null;
        List<Track> queue = new ArrayList<>();
        while (cursor.moveToNext()) {
            String file = cursor.getString(cursor.getColumnIndexOrThrow("file"));
            File f = new File(file);
            // Files deleted or moved since the save are dropped silently.
            if (!f.exists()) {
                continue;
            }
            queue.add(new Track(f, (Song) null));
        }
        cursor.close();
        db.close();
        return queue;
    }

    public String getStringPref(String field) {
        SharedPreferences preferences = context.getSharedPreferences(field, Context.MODE_PRIVATE);
        return preferences.getString(field, null);
    }

    public void putBooleanPref(String field,boolean value){
        SharedPreferences preferences = context.getSharedPreferences(field, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(field, value);
        editor.commit();
    }

    public void putIntPref(String field,int value){
        SharedPreferences preferences = context.getSharedPreferences(field, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(field, value);
        editor.commit();
    }

    public void saveSongQueue(List<Track> songQueue) {
        SQLiteDatabase db = new MusicaDatabaseHelper(context).getWritableDatabase();
        // Clearing every row first makes the table hold exactly the list passed in. A null or
        // empty list therefore leaves the queue empty.
        db.execSQL("DELETE FROM SongQueue");
        if (songQueue == null || songQueue.size() == 0) {
            db.close();
            return;
        }
        // Rows are inserted in list order, while loadSongQueue reads them back with no ORDER BY
        // clause.
        for (int i = 0; i < songQueue.size(); i++) {
            Track queueItem = songQueue.get(i);
            ContentValues values = new ContentValues();
            String absolutePath = queueItem.getFile().getAbsolutePath();
            values.put("file", absolutePath);
            db.insert("SongQueue", null, values);
        }
        db.close();
    }

    public void setFavourite(File file, boolean bChecked) {
        SQLiteDatabase db = new MusicaDatabaseHelper(context).getWritableDatabase();
        // Checking a file inserts a new row on every call, and unchecking deletes every row with
        // that absolute path.
        if (bChecked) {
            ContentValues values = new ContentValues();
            values.put("file", file.getAbsolutePath());
            db.insert("MusicaFavourites", null, values);
        } else {
            db.delete("MusicaFavourites", "file=?", new String[]{file.getAbsolutePath()});
        }
        db.close();
    }

    /**
     * Unlike loadSongQueue, this returns an empty set when the query fails. Because the result is
     * a Set, repeated rows for one path come back as a single File.
     */
    public Set<File> loadFavourites() {
        SQLiteDatabase db = new MusicaDatabaseHelper(context).getReadableDatabase();
        String[] columns = {"file"};
        Cursor cursor;
        try {
             cursor = db.query("MusicaFavourites", columns, null, null, null, null, null);
        } catch (SQLException e) {
            e.printStackTrace();
            cursor = null;
            db.close();
        }
        Set<File> files = new HashSet<>();
        if (cursor == null) return files;
        while (cursor.moveToNext()) {
            String file = cursor.getString(cursor.getColumnIndexOrThrow("file"));
            File f = new File(file);
            if (!f.exists()) {
                continue;
            }
            files.add(f);
        }
        cursor.close();
        db.close();
        return files;
    }
}
