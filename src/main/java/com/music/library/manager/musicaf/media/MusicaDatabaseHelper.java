/*
 * Opens or creates the SQLite database "MUSICA" at schema version 2. It has two tables: SongQueue
 * stores one file path per row with no key, and MusicaFavourites stores paths with an
 * autoincrement id. MusicaStorage builds a fresh helper for each read or write.
 */
package com.music.library.manager.musicaf.media;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MusicaDatabaseHelper extends SQLiteOpenHelper {


    public MusicaDatabaseHelper(Context context) {
        super(context, "MUSICA", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS keeps onCreate from failing if the tables are already there.
        db.execSQL("CREATE TABLE IF NOT EXISTS SongQueue ( " +
                "\"file\" TEXT" +
                ")");
        db.execSQL("CREATE TABLE IF NOT EXISTS MusicaFavourites ( " +
                "\"id\" INTEGER PRIMARY KEY AUTOINCREMENT , " +
                "\"file\" TEXT" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        //Do nothing
    }

    /**
     * Overriding onDowngrade stops SQLiteOpenHelper from throwing its default exception when the
     * stored version is higher than 2.
     */
    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        //Do nothing
    }
}
