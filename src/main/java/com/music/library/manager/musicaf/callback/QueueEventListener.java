/*
 * Receives integer event codes such as 301, 302, 303, 304 and 306.
 */
package com.music.library.manager.musicaf.callback;

public interface QueueEventListener {
    void onEvent(int event);
}
