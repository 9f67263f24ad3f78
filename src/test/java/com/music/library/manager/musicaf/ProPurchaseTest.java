/*
 * Checks how pro is unlocked, refused and restored. Each test drives the drawer's Purchase and
 * Restore items or calls onActivityResult directly with the purchase result extras (RESPONSE_CODE,
 * INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE). Pro is read the way the user sees it, through
 * isPro on the drawer menu, and once through the IS_PRO_VERSION preference and the hidden ad view.
 * restart() shows whether the state outlives the activity.
 */
package com.music.library.manager.musicaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import com.google.android.material.navigation.NavigationView;
import com.music.library.manager.musicaf.media.MusicaStorage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Pro through the Play store's billing service (the stand-in answers unpaid unless a test says). */
public class ProPurchaseTest extends AppTestBase {

    /**
     * A purchase record for productId look_coverart_online with purchaseState 0. It serves both as
     * the purchase result's data and as the owned item for restore.
     */
    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"look_coverart_online\","
            + "\"purchaseState\":0,\"purchaseToken\":\"token\"}";

    @After
    public void ownNothing() {
        // Sets the owned value back to null after every test, undoing
        // restoreWithProOwnedUnlocksOnOk's call with PURCHASE.
        c.a.a.a.a_2.a_3.setOwnedForTest(null);
    }

    @Test
    public void purchaseResultWithPurchaseDataUnlocksProForGood() throws Exception {
        MusicaHomeActivity home = start();
        openDrawer(home);
        tapDrawerItem(home, R.id.purchase);
        assertFalse(isPro(home));
        // Tapping Purchase here starts no activity and leaves pro off, so the unlock below comes
        // only from the result.
        assertNull(shadowOf(home).getNextStartedActivity());

        // Hands the activity a successful result carrying response code 0 and the purchase record,
        // as if the purchase flow had returned.
        home.onActivityResult(103, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", PURCHASE)
                .putExtra("INAPP_DATA_SIGNATURE", "signature"));
        idle(100);
        assertTrue(isPro(home));
        assertTrue(new MusicaStorage(home).getBooleanPref("IS_PRO_VERSION"));
        assertEquals(View.GONE, home.findViewById(R.id.adView).getVisibility());

        // A fresh home is still pro, so the unlock was stored, not just applied to the open
        // screen.
        assertTrue(isPro(restart()));
    }

    @Test
    public void cancelledOrEmptyPurchaseResultsUnlockNothing() throws Exception {
        MusicaHomeActivity home = start();
        // A cancelled result with no data shows the cancel message; its OK button dismisses it
        // before the next step.
        home.onActivityResult(103, Activity.RESULT_CANCELED, null);
        idle(100);
        AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The order was cancelled.", shadowOf(cancelled).getMessage().toString());
        cancelled.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        home.onActivityResult(103, Activity.RESULT_OK, null);
        idle(100);
        // A successful result without data opens no new dialog: the latest dialog is still the
        // dismissed cancel one.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(isPro(home));
        assertFalse(isPro(restart()));
    }

    @Test
    public void purchaseWithoutBillingConnectionAsksToSignIn() throws Exception {
        // Binding for this action now fails, so the app has no billing connection when Purchase is
        // tapped.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        MusicaHomeActivity home = start();
        openDrawer(home);
        tapDrawerItem(home, R.id.purchase);

        assertEquals("Please sign in to Google Play to make a purchase.", latestDialogMessage());
        assertFalse(isPro(home));
    }

    @Test
    public void restoreWithNothingOwnedCannotRestore() throws Exception {
        MusicaHomeActivity home = start();
        openDrawer(home);
        tapDrawerItem(home, R.id.restorePurchase);

        assertEquals("No purchase was found to restore.", latestDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(isPro(home));
    }

    @Test
    public void restoreWithProOwnedUnlocksOnOk() throws Exception {
        c.a.a.a.a_2.a_3.setOwnedForTest(PURCHASE);
        MusicaHomeActivity home = start();
        openDrawer(home);
        tapDrawerItem(home, R.id.restorePurchase);

        assertEquals("Your purchase has been restored.", latestDialogMessage());
        // Restore reports success, but pro stays off until the dialog's OK is pressed.
        assertFalse(isPro(home));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(isPro(home));
        assertTrue(isPro(restart()));
    }

    /** Pro as the user sees it: the drawer offers neither Purchase nor Restore purchases. */
    private static boolean isPro(MusicaHomeActivity home) {
        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        boolean purchase = menu.findItem(R.id.purchase).isVisible();
        // Purchase and Restore must share visibility; the test fails if they differ.
        assertEquals(purchase, menu.findItem(R.id.restorePurchase).isVisible());
        return !purchase;
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Asserts the dialog is showing, so an older dismissed dialog cannot supply the message.
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }
}
