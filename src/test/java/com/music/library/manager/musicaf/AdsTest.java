/*
 * Checks the ad banners on four screens a free user reaches: home, player, queue and tag editor.
 * It then delivers a purchase result to the home activity and checks the banners again. The home
 * banner must hide at once. After a restart, which clears the app's statics, every banner must
 * stay hidden, so the hiding must come from stored state.
 */
package com.music.library.manager.musicaf;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class AdsTest extends AppTestBase {

    @Test
    public void bannersShowForFreeUsersAndGoOnceProIsStoredAlsoAfterRestart() throws Exception {
        MusicaHomeActivity home = start();
        assertEquals(List.of(VISIBLE, VISIBLE, VISIBLE, VISIBLE), banners(home));

        // The purchase result goes straight to onActivityResult with no billing screen. Only the
        // home banner is checked right after it, because the other screens are not open at this
        // point.
        home.onActivityResult(103, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA",
                "{\"productId\":\"look_coverart_online\",\"purchaseState\":0}"));
        idle(100);
        assertEquals(GONE, home.findViewById(R.id.adView).getVisibility());

        assertEquals(List.of(GONE, GONE, GONE, GONE), banners(restart()));
    }

    /** The banners of the home screen, the player, the queue and the tag editor, as a user meets them. */
    private static List<Integer> banners(MusicaHomeActivity home) throws Exception {
        int homeBanner = home.findViewById(R.id.adView).getVisibility();
        ListView songs = home.findViewById(R.id.songsList);
        songs.getChildAt(0).performClick();
        idle(2000);
        int player = banner(home, "TAG_NOW_PLAYING");
        home.findViewById(R.id.play_controller_header).performClick();
        idle(1000);
        home.findViewById(R.id.showQueueButtonHeader).performClick();
        idle(1000);
        int queue = banner(home, "TAG_PLAY_QUEUE");
        // Two backs leave the queue and the player, so the song list is in front again for the
        // long press below.
        home.onBackPressed();
        home.onBackPressed();
        idle(500);

        songs.getChildAt(0).performLongClick();
        idle(500);
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_edit_tag, 0);
        idle(2000);
        // Robolectric does not launch the tag editor by itself, so the test builds it from the
        // intent the home screen tried to start.
        TagEditorActivity editor = Robolectric.buildActivity(TagEditorActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        return List.of(homeBanner, player, queue, editor.findViewById(R.id.adView).getVisibility());
    }

    private static int banner(MusicaHomeActivity home, String fragmentTag) {
        // A missing fragment makes this throw a NullPointerException, and a fragment without a
        // view makes requireView throw, so either case fails the test rather than reading a wrong
        // banner.
        return home.getSupportFragmentManager().findFragmentByTag(fragmentTag).requireView()
                .findViewById(R.id.adView).getVisibility();
    }
}
