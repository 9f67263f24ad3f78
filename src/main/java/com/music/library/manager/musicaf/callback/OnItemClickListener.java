/*
 * Single callback that receives the clicked view and its position.
 */
package com.music.library.manager.musicaf.callback;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View v, int pos);
}
