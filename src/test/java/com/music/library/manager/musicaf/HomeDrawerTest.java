/*
 * Covers the navigation drawer's items, using the inherited helpers that open the drawer and tap
 * an item. The checks cover the version in the header and in the About dialog, the Home item
 * keeping MainFragment with its two songs, the licence text, and the link that Rate starts. For
 * the licence and rate checks, the test reads the intent the home activity started, because
 * Robolectric records started activities rather than running them.
 */
package com.music.library.manager.musicaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class HomeDrawerTest extends AppTestBase {

    @Test
    public void drawerShowsVersionAndHomeKeepsTheHomeScreen() throws Exception {
        MusicaHomeActivity home = start();
        openDrawer(home);
        NavigationView nav = home.findViewById(R.id.nav_view);
        assertEquals("Ver. 3.1.27", text(nav.getHeaderView(0), R.id.versionNameTextView));

        tapDrawerItem(home, R.id.home);
        assertFalse(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(nav));
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainFragment);
        // Two rows are the two songs of the Music folder.
        assertEquals(2, ((ListView) home.findViewById(R.id.songsList)).getChildCount());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        MusicaHomeActivity home = start();
        openDrawer(home);
        tapDrawerItem(home, R.id.about);

        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AboutDialog);
        assertTrue(about.isShowing());
        assertEquals("Ver. 3.1.27", ((TextView) about.findViewById(R.id.aboutTextView)).getText().toString());
    }

    @Test
    public void licenseListsTheLibrariesAndTheirLicences() throws Exception {
        MusicaHomeActivity home = start();
        openDrawer(home);
        tapDrawerItem(home, R.id.license);

        Intent next = shadowOf(home).getNextStartedActivity();
        // The recorded intent is used to build and set up the licence activity by hand.
        LicenceActivity licences = Robolectric.buildActivity(LicenceActivity.class, next).setup().get();
        String text = text(licences, R.id.licenceText);
        for (String library : new String[]{"AndroidX", "Material Components", "Volley", "Gson",
                "Universal Image Loader", "jaudiotagger", "Apache License, Version 2.0",
                "GNU Lesser General Public License, Version 2.1"}) {
            assertTrue(library, text.contains(library));
        }
    }

    @Test
    public void rateOpensTheStorePageOrTheWebPageWithoutAStoreApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With activity checking on, starting an intent that no installed activity handles fails,
        // so the app's choice depends on which apps are installed.
        shadowOf(app).checkActivities(true);
        // With only a handler for http links, the web address is what gets started.
        installApp("com.android.browser", "http");
        MusicaHomeActivity home = start();

        openDrawer(home);
        tapDrawerItem(home, R.id.rateOnPlayStore);
        assertEquals("http://play.google.com/store/apps/details?id=com.music.library.manager.musicaf",
                shadowOf(home).getNextStartedActivity().getDataString());

        // Once an app handles market links, Rate opens the market: address instead.
        installApp("com.android.vending", "market");
        openDrawer(home);
        tapDrawerItem(home, R.id.rateOnPlayStore);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.music.library.manager.musicaf", store.getDataString());
    }

    /** An app on the phone whose activity views links of the scheme. */
    private static void installApp(String packageName, String scheme) {
        // The activity's class name is the package name plus ".View".
        ComponentName activity = new ComponentName(packageName, packageName + ".View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // The DEFAULT category is needed because startActivity only resolves implicit intents to
        // activities whose filters include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }
}
