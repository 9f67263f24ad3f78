/*
 * Lets a row holder react when a drag or swipe starts and ends.
 */
package com.music.library.manager.musicaf.callback;

public interface ItemTouchHolder {
    void onItemSelected();
    void onItemClear();
}
