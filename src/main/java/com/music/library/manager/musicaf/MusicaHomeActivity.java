/*
 * Hosts the navigation drawer and the single home fragment, and handles the Pro unlock through
 * in-app billing. onCreate loads the Pro flag from MusicaStorage into AppState, builds the drawer
 * menu, shows the fragment, binds the billing service and later attaches the drawer toggle to the
 * fragment's toolbar. The fragment is kept in a static field that every instance of this activity
 * shares, and onDestroy clears it. Back presses, request code 102 results and toolbar clicks are
 * forwarded to that fragment. A successful purchase result (code 103) or a restored
 * "look_coverart_online" purchase leads to unlockProVersion, which stores the flag and hides the
 * purchase entries.
 */
package com.music.library.manager.musicaf;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.music.library.manager.musicaf.core.AppState;
import com.music.library.manager.musicaf.core.PlaybackQueue;
import com.music.library.manager.musicaf.media.InAppBillingHelper;
import com.music.library.manager.musicaf.media.MusicaStorage;
import com.music.library.manager.musicaf.media.ViewUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicaHomeActivity extends AppCompatActivity {

    /**
     * Static, so it outlives an activity instance until onDestroy sets it to null;
     * showHomeFragment builds a new one only while it is null.
     */
    private static MainFragment homeFragment;
    private Context context;
	private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private InAppBillingHelper billingConnection;

    /** Shows the fragment with the <b>home</b> content. */
    private void showHomeFragment() {
        FragmentManager fragManager = getSupportFragmentManager();

        // On the first show the fragment is created and committed into content_frame. Later calls,
        // such as tapping Home in the drawer, only rebind it to this activity instead of replacing
        // it.
        if (homeFragment == null) {
            homeFragment = MainFragment.getInstance(this);
            homeFragment.setHomeActivity(this);

            FragmentTransaction fragTransaction = fragManager.beginTransaction();
            fragTransaction.replace(R.id.content_frame, homeFragment);
            fragTransaction.commit();
        } else {
            homeFragment.setHomeActivity(this);
        }

    }

	/**
     * Turns on the <i>Pro</i> mode: stores the flag, hides both the <code>purchase</code>
     * and <code>restorePurchase</code> menu options and refreshes the home fragment.
     */
    private void unlockProVersion() {
        MusicaStorage musicaStorage = new MusicaStorage(context);
        // Written before the menu items are hidden, so the next onCreate reads true and hides them
        // there as well.
        musicaStorage.putBooleanPref("IS_PRO_VERSION", true);

        AppState.setPermitted(true);

        MenuItem item = navigationView.getMenu().findItem(R.id.purchase);
        item.setVisible(false);
        MenuItem item1 = navigationView.getMenu().findItem(R.id.restorePurchase);
        item1.setVisible(false);

        // Called last, after the flag is stored, AppState is updated and both menu items are
        // hidden.
        homeFragment.refreshPlayerLayout();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Handles the result of the in-app purchase flow (request code 103).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For code 103, RESULT_OK with data tries the unlock and RESULT_CANCELED shows a notice.
        // RESULT_OK without data does nothing.
        if (requestCode == 103) {
            if (resultCode == RESULT_OK && data != null) {
                data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                data.getStringExtra("INAPP_DATA_SIGNATURE");

                if (resultCode == RESULT_OK) {
                    try {
                        // getString throws JSONException when the data is not JSON or has no
                        // "productId". In that case unlockProVersion is skipped and the error is
                        // only logged.
                        JSONObject jo = new JSONObject(purchaseData);
                        jo.getString("productId");
                        unlockProVersion();
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                // The OK button has an empty listener, so it only dismisses the dialog.
                new AlertDialog.Builder(context)
                    .setMessage(R.string.order_canceled)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
            }
        } else if (requestCode == 102) {
            // Edit tags from the player sheet: the home fragment refreshes the lists.
            homeFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

	@Override
	public void onBackPressed() {
		// Order matters here. An open drawer is closed first, then the fragment may consume the
		// press, and only when it returns false does super handle it.
		if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawers();
        } else if (!homeFragment.handleBackPress()) {
            // If it couldn't handled internally let Android to handle the back press.
		    super.onBackPressed();
        }
	}

    /** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Orientation is applied before setContentView inflates the layout.
		ViewUtils.applyOrientation(this);

		context = this;
        setContentView(R.layout.activity_navigation_drawer);

		drawerLayout = findViewById(R.id.drawer_layout);

        // Called for its side effect and its return value is dropped. It is passed the application
        // context rather than the activity.
        PlaybackQueue.getInstance(
                context.getApplicationContext());

        MusicaStorage musicaStorage = new MusicaStorage(this);
        // This stored flag sets AppState and also decides, further down, whether the purchase and
        // restorePurchase items are hidden.
        boolean isPermitted = musicaStorage.getBooleanPref("IS_PRO_VERSION");
        AppState.setPermitted(isPermitted);

		// Find our navigation view
		navigationView = findViewById(R.id.nav_view);
        TextView versionNameTextView = navigationView.getHeaderView(0)
                .findViewById(R.id.versionNameTextView);
        // Joins the fixed parts into the header text "Ver. 3.1.27".
        versionNameTextView.setText(new StringBuilder()
                .append("Ver. ")
                .append("3.1")
                .append(".")
                .append(27)
                .toString());

		// Setup drawer view
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {
				// Call on item click
                menuItem.setChecked(true);
                // The drawer closes on every selection, including items that fall through to
                // return false.
                drawerLayout.closeDrawers();

                switch (menuItem.getItemId()) {
                    case R.id.home: {
                        showHomeFragment();
                        return true;
                    }
                    case R.id.purchase: {
                        InAppBillingHelper.launchPurchaseFlow(MusicaHomeActivity.this);
                        return true;
                    }
                    case R.id.restorePurchase: {
                        // Offers to unlock the Pro version when "look_coverart_online"
                        // is among the purchased items.
                        try  {
                            // Queries purchases through the helper. Any exception from this block
                            // is only logged, and the item is still reported as handled.
                            Bundle activeItems = InAppBillingHelper.getPurchases(context);
                            int queryResponse = activeItems.getInt("RESPONSE_CODE");

                            // Only response 0 is treated as success; any other code shows no
                            // dialog at all.
                            if (queryResponse == 0) {
                                ArrayList<String> purchasedSkus = activeItems.getStringArrayList(
                                        "INAPP_PURCHASE_ITEM_LIST");
                                ArrayList<String> payloads = activeItems.getStringArrayList(
                                        "INAPP_PURCHASE_DATA_LIST");

                                // Skus and payloads are read as parallel lists indexed by i. Each
                                // matching entry shows its own dialog, and Pro unlocks only when
                                // the user presses OK.
                                if (purchasedSkus != null && purchasedSkus.size() > 0) {
                                    for (int i = 0; i < payloads.size(); i++) {
                                        if (purchasedSkus.get(i).equals("look_coverart_online")) {
                                            new AlertDialog.Builder(context)
                                                .setMessage(R.string.purchases_restored)
                                                .setPositiveButton(R.string.btn_ok,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                                unlockProVersion();
                                                            }
                                                        }).show();
                                        }
                                    }
                                } else {
                                    // An empty or missing sku list shows a notice whose OK button
                                    // only dismisses it.
                                    new AlertDialog.Builder(context)
                                        .setMessage(R.string.purchases_could_not_restore)
                                        .setPositiveButton(R.string.btn_ok,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {

                                                    }
                                                }).show();
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                    case R.id.rateOnPlayStore: {
                        // Open the app's page in the Play Store app, using the application
                        // package id in the query string.
                        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                        Intent goToGooglePlay = new Intent(Intent.ACTION_VIEW, uri);

                        // To count rating with no history & when going back to our app
                        // through the back button
                        goToGooglePlay.addFlags(
                                Intent.FLAG_ACTIVITY_NO_HISTORY |
                                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        // If no app handles the market scheme, the same details page opens through
                        // the web URL; that second startActivity has no fallback.
                        try {
                            startActivity(goToGooglePlay);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                            "http://play.google.com/store/apps/details?id=" +
                                            context.getPackageName())));
                        }
                        return true;
                    }
                    case R.id.about: {
                        new AboutDialog(context).show();
                        return true;
                    }
                    case R.id.license: {
                        Intent goToLicense = new Intent(context, LicenceActivity.class);
                        startActivity(goToLicense);
                        return true;
                    }
				}
                return false;
			}
        });

        // A ColorStateList uses the first state set that matches, in array order. All four colors
        // are black, so item text is black in every state.
        int[][] states = new int[][] {
				new int[] { -android.R.attr.state_enabled},
				new int[] { android.R.attr.state_enabled},
				new int[] { -android.R.attr.state_checked},
				new int[] { android.R.attr.state_pressed}
		};

		int[] colors = new int[] {
				Color.BLACK,
				Color.BLACK,
				Color.BLACK,
				Color.BLACK
		};

		ColorStateList csl = new ColorStateList(states, colors);
        navigationView.setItemTextColor(csl);

        // Hides the same two items that unlockProVersion hides, here at start for Pro users; the
        // null checks allow a menu that lacks them.
        if (navigationView != null && isPermitted) {
            Menu menu = navigationView.getMenu();
            MenuItem purchase = menu.findItem(R.id.purchase);
            if (purchase != null)   purchase.setVisible(false);
            MenuItem restorePurchase = menu.findItem(R.id.restorePurchase);
            if (restorePurchase != null)    restorePurchase.setVisible(false);
        }

        // Must run before setupDrawerToggle, which reads the fragment's toolbar.
        showHomeFragment();

		// commit only schedules the transaction, so the toggle is attached 300 ms later, when the
		// fragment can return its toolbar.
		new Handler().postDelayed(new Runnable() {
			@Override public void run() {
				setupDrawerToggle(true);
			}
		}, 300);

        billingConnection = new InAppBillingHelper(this);

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binds to the Play Store's billing service with BIND_AUTO_CREATE. The helper is kept in a
        // field so onDestroy unbinds the same connection.
        bindService(serviceIntent, billingConnection.serviceConnection, BIND_AUTO_CREATE);

        // When opened from a notification, the fragment's bottom sheet is expanded after 1500 ms,
        // provided a fragment still exists then.
        if (getIntent().hasExtra("NotificationClicked")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (homeFragment != null) homeFragment.setBottomSheetState(
                            BottomSheetBehavior.STATE_EXPANDED);
                }
            }, 1500);
        }
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (billingConnection != null) {
            unbindService(billingConnection.serviceConnection);
        }

        // Clears the static reference so the next activity instance builds a fresh fragment.
        homeFragment = null;
    }

    @Override
    protected void onNewIntent(Intent receivedIntent) {
        super.onNewIntent(receivedIntent);

        // An activity that is already running gets the same expansion as in onCreate, here after
        // 800 ms.
        if (receivedIntent.hasExtra("NotificationClicked")) {
            receivedIntent.getBooleanExtra("NotificationClicked", false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (homeFragment != null) homeFragment.setBottomSheetState(
                            BottomSheetBehavior.STATE_EXPANDED);
                }
            }, 800L);
        }
    }

    /**
     * Connects the home fragment's toolbar navigation button.
     *
     * @param showDrawerToggle if true, a drawer toggle is attached and the button opens the
     *                         drawer; otherwise the drawer listener is cleared and the button
     *                         refreshes the home fragment's lists.
     */
	public void setupDrawerToggle(boolean showDrawerToggle) {
        // Needs homeFragment to be non-null. It is first called from the delayed runnable in
        // onCreate.
        Toolbar toolbar = homeFragment.getToolbar();

        // The toggle ties the toolbar button to the drawer's open and close events. The click
        // listener set after it makes the button open the left drawer.
        if (showDrawerToggle) {
            ActionBarDrawerToggle actionBarDrawerToggle =
                new ActionBarDrawerToggle(this, drawerLayout, toolbar,
					R.string.openDrawer, R.string.closeDrawer) {

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                }
            };

            // Tie DrawerLayout events to the ActionBarToggle
            drawerLayout.setDrawerListener(actionBarDrawerToggle);
            // Sync the state of the ActionBarDrawerToggle with the DrawerLayout
            actionBarDrawerToggle.syncState();

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            });
		} else {
            // With the drawer listener removed, the button instead refreshes the fragment's lists
            // through the static field.
            drawerLayout.setDrawerListener(null);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MusicaHomeActivity.homeFragment.refreshLists();
                }
            });
		}
	}
}
