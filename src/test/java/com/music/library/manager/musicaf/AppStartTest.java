/*
 * Checks that a cold start with the two test MP3s reaches the home screen and lists First Light,
 * then Second Wind.
 */
package com.music.library.manager.musicaf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

public class AppStartTest extends AppTestBase {

    @Test
    public void startReachesHomeWithSongsListed() throws Exception {
        MusicaHomeActivity home = start();
        assertEquals(List.of("First Light", "Second Wind"), songTitles(home));
    }
}
