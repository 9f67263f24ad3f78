/*
 * Declares no methods, so implementing it adds no behaviour at all.
 */
package com.music.library.manager.musicaf.callback;

public interface Tagged {
}
