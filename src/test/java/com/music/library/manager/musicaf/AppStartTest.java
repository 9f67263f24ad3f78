package com.music.library.manager.musicaf;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AppStartTest extends AppTestBase {

    @Test
    public void startReachesHomeWithSongsListed() throws Exception {
        MusicaHomeActivity home = start();
        ListView songs = home.findViewById(R.id.songsList);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < songs.getChildCount(); i++) {
            titles.add(((TextView) songs.getChildAt(i).findViewById(R.id.songTitleTextView)).getText().toString());
        }
        assertEquals(List.of("First Light", "Second Wind"), titles);
    }
}
