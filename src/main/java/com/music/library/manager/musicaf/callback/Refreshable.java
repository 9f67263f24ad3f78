/*
 * Declares one no-argument callback, onChanged, for implementers to react to.
 */
package com.music.library.manager.musicaf.callback;

public interface Refreshable {
    void onChanged();
}
