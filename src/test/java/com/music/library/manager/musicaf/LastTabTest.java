/*
 * Checks that the pager tab picked before Back finishes the home screen is the one shown and
 * selected when home is built again. The pager's page and the tab's selected state are both
 * checked, since either could be restored without the other.
 */
package com.music.library.manager.musicaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

import host.AppStart;

public class LastTabTest extends AppTestBase {

    @Test
    public void lastOpenTabIsShownWhenTheAppStartsAgain() throws Exception {
        MusicaHomeActivity home = start();
        tab(home, 2).performClick();
        idle(1000);

        home.onBackPressed();
        assertTrue(home.isFinishing());
        AppStart.destroyFinishedHome();

        home = restart();
        assertEquals(2, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(tab(home, 2).isSelected());
    }
}
