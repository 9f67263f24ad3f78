package com.music.library.manager.musicaf;

import android.view.View;

/**
 * Gets the picked row view; the implementations shown read its selection_path tag.
 */
public interface SelectionListener {
    void onItemSelected(View selectedView);
}
