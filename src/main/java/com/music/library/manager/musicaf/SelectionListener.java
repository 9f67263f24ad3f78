package com.music.library.manager.musicaf;

import android.view.View;

/**
 * Gets the picked row view; implementations read what they need from its tags (song and file rows carry selection_path).
 */
public interface SelectionListener {
    void onItemSelected(View selectedView);
}
