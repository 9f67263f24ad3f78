/*
 * Builds a stack of layers over the home screen and checks that each Back press closes only the
 * newest one, until the activity finishes. The layers are, oldest first: an album's detail list, a
 * one-song selection, the expanded player sheet, the play queue and the navigation drawer. open()
 * reads which layers are present straight from the views and the fragment manager, and back()
 * presses Back and then lets the UI advance, so every check sees the settled state. find() and
 * clickable() turn a visible title into the view that reacts to a tap.
 */
package com.music.library.manager.musicaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class BackPressTest extends AppTestBase {

    @Test
    public void backClosesDrawerQueueSheetSelectionAlbumDetailInTurnThenLeaves() throws Exception {
        MusicaHomeActivity home = start();
        ((ListView) home.findViewById(R.id.songsList)).getChildAt(0).performClick();
        idle(2000);
        tapText(home.findViewById(R.id.tabs), "Albums");
        idle(1500);
        tapText(home.findViewById(R.id.albumsBrowserRecyclerView), "Dawn");
        idle(1500);
        // A long press starts a selection holding this one song, which open() sees as the toolbar
        // title "1".
        clickable(find(home.findViewById(R.id.mediaDetailRecyclerView), "First Light")).performLongClick();
        idle(500);
        home.findViewById(R.id.play_controller_header).performClick();
        idle(1000);
        home.findViewById(R.id.showQueueButtonHeader).performClick();
        idle(1000);
        swipeDrawerOpen(home);

        // The entries follow the order open() checks them in, which is also the order Back must
        // close them. The list is mutable because remove(0) runs once per press.
        List<String> open = new ArrayList<>(List.of("drawer", "queue", "expanded sheet", "selection", "album detail"));
        assertEquals(open, open(home));
        // Each press must remove exactly the first remaining entry and must not finish the
        // activity while anything is still open.
        while (!open.isEmpty()) {
            back(home);
            open.remove(0);
            assertEquals(open, open(home));
            assertFalse(home.isFinishing());
        }
        // With every layer closed, one more Back leaves the home screen.
        back(home);
        assertTrue(home.isFinishing());
    }

    /** What the screen shows on top of the song lists, in the order Back should close it. */
    private static List<String> open(MusicaHomeActivity home) {
        List<String> open = new ArrayList<>();
        if (((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(home.findViewById(R.id.nav_view))) {
            open.add("drawer");
        }
        if (home.getSupportFragmentManager().findFragmentByTag("TAG_PLAY_QUEUE") != null) {
            open.add("queue");
        }
        if (sheetState(home) == BottomSheetBehavior.STATE_EXPANDED) {
            open.add("expanded sheet");
        }
        // The toolbar shows the number of selected items as its title, so "1" marks the single
        // selected song.
        if ("1".contentEquals(toolbar(home).getTitle())) {
            open.add("selection");
        }
        if (home.findViewById(R.id.mediaDetailRecyclerView) != null) {
            open.add("album detail");
        }
        return open;
    }

    private static void back(MusicaHomeActivity home) throws Exception {
        home.onBackPressed();
        // Frames run before the caller reads the state again.
        frames(home);
    }

    /** Drags from the screen's left edge to the right, as a user opens the drawer. */
    private static void swipeDrawerOpen(MusicaHomeActivity home) throws Exception {
        View drawer = home.findViewById(R.id.drawer_layout);
        long t = SystemClock.uptimeMillis();
        float y = drawer.getHeight() / 2f;
        // The drag starts 2 px from the left edge at half the drawer's height.
        drawer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Each move is 25 px and 10 ms after the last one, so at i = 10 the finger is at x =
            // 252 at t + 100.
            drawer.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 2 + i * 25, y, 0));
        }
        // The finger lifts where the last move ended, 110 ms after it went down.
        drawer.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 252, y, 0));
        frames(home);
    }

    private static void tapText(View parent, String text) {
        clickable(find(parent, text)).performClick();
    }

    /**
     * Searches depth first in child order and returns the first TextView whose text equals the
     * given text exactly, or null if none does.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Climbs from a text view to the nearest ancestor that takes clicks, such as the row that
     * holds a title. The view itself is returned if it is clickable.
     */
    private static View clickable(View v) {
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        return v;
    }
}
