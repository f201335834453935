/*
 * Robolectric tests of MainActivity's navigation. Each test logs in as the demo account through
 * AppDriver to reach the main screen, and AppDriver.closeAll runs after every test. The tests
 * click the bottom-bar buttons and call AppDriver.settle before checking which tagged fragment is
 * visible, which drawable each bar icon shows, the saved preferences, the info WebView and how
 * back presses behave. One test recreates the activity in landscape and checks that each tab
 * fragment exists once. It also checks that an activity opened without location permission leaves
 * the registered receiver count as it found it.
 */
package com.wellezo.trctr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.google.android.gms.maps.GoogleMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Reassigned after the landscape recreation, so the helpers below always act on the live
     * activity.
     */
    MainActivity main;
    FragmentManager fragments;

    @Before
    public void openMain() {
        main = AppDriver.openMain(AppDriver.login("demo", "demo123", false)).get();
        fragments = main.getSupportFragmentManager();
    }

    @After
    public void close() {
        AppDriver.closeAll();
    }

    /**
     * Reads, through Robolectric's shadow, the resource id the button's drawable was created from,
     * so it can be compared with R.mipmap ids.
     */
    int icon(int button) {
        return shadowOf(((ImageButton) main.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    /**
     * True when the fragment with this tag is not hidden; a tag with no fragment throws
     * NullPointerException rather than giving false.
     */
    boolean shown(String tag) {
        return !fragments.findFragmentByTag(tag).isHidden();
    }

    @Test
    public void settingsAreSavedAndAppliedWhenTrackShowsAgain() {
        main.findViewById(R.id.ib_settings).performClick();
        AppDriver.settle(main);
        assertTrue(shown("settings"));
        assertFalse(shown("home"));
        assertTrue(((Switch) main.findViewById(R.id.toggleVibrate)).isChecked());
        ((RadioGroup) main.findViewById(R.id.rgMapType)).check(R.id.rbSatellite);
        ((Switch) main.findViewById(R.id.toggleAlive)).setChecked(true);
        main.findViewById(R.id.btnSave).performClick();
        assertEquals("Settings has been saved!", ShadowToast.getTextOfLatestToast());
        // Satellite is stored under maptype as 2, the same value as GoogleMap.MAP_TYPE_SATELLITE,
        // which the map must take once the track tab shows again.
        assertEquals(2, main.getSharedPreferences("tracktor", 0).getInt("maptype", 0));

        main.findViewById(R.id.ib_monitoring).performClick();
        AppDriver.settle(main);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, AppDriver.home(main).mMap.getMapType());
        // The alive switch saved above must show up as FLAG_KEEP_SCREEN_ON on the window.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void infoLoadsItsPageOpensYouTubeOutsideAndBackGoesBack() {
        main.findViewById(R.id.ib_info).performClick();
        AppDriver.settle(main);
        assertTrue(shown("info"));
        WebView web = main.findViewById(R.id.webView1);
        assertEquals("https://app.info-service.example/info_tab.html", shadowOf(web).getLastLoadedUrl());

        // Calling the WebViewClient directly acts like a link tap: a YouTube address must leave
        // the app as an ACTION_VIEW intent, while a page on the info host loads inside the
        // WebView.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.youtube.com/watch?v=1");
        Intent outside = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://app.info-service.example/help.html");
        assertEquals("https://app.info-service.example/help.html", shadowOf(web).getLastLoadedUrl());

        // While the WebView reports history, each back press goes back a page instead of leaving,
        // so two presses give two goBack calls and the activity stays open.
        shadowOf(web).setCanGoBack(true);
        main.onBackPressed();
        main.onBackPressed();
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertFalse(main.isFinishing());
    }

    /**
     * Asks main for its fragment manager each time, because after recreation the fragments field
     * still holds the old activity's manager.
     */
    long count(Class<?> type) {
        return main.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).count();
    }

    @Test
    public void aRecreatedScreenKeepsOneOfEachTabAndOneWithoutLocationClosesCleanly() throws InterruptedException {
        // Applies device settings for unit 0 through the AlarmsTest helper and asks for them again
        // before the screen is recreated.
        AlarmsTest.openDeviceSettings(main, 0).findViewById(R.id.btnApply).performClick();
        main.getDeviceSettings();
        // A landscape qualifier plus configurationChange on the first opened controller recreates
        // MainActivity, so main is read from the controller again.
        RuntimeEnvironment.setQualifiers("+land");
        AppDriver.opened.get(0).configurationChange();
        main = AppDriver.opened.get(0).get();
        // the old screen's settings answer waits until the new screen's units have come, still without their details
        for (int tries = 0; global.getInstance().objects.isEmpty() && tries < 500; tries++)
            Thread.sleep(20);
        SharedPreferences setup = main.getSharedPreferences("tracktor_setup", 0);
        // The setup preferences are cleared, and the test waits until setup_0 is written again and
        // the list adapter holds units before it counts tabs.
        setup.edit().clear().commit();
        AppDriver.waitFor(() -> main.mAdapter != null && main.mAdapter.getCount() > 0 && setup.contains("setup_0"));
        // Recreation must not leave duplicate tab fragments; the message names the class that
        // failed.
        for (Class<?> tab : new Class<?>[]{HomeFragment.class, SettingsFragment.class, InfoFragment.class})
            assertEquals(tab.getSimpleName(), 1, count(tab));

        ShadowApplication phone = shadowOf(RuntimeEnvironment.getApplication());
        // With both location permissions denied, a fresh MainActivity runs through to destroy, and
        // the registered receiver count must end where it started.
        phone.denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        int receivers = phone.getRegisteredReceivers().size();
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertEquals(receivers, phone.getRegisteredReceivers().size());
    }

    @Test
    public void bottomBarSwapsTabsHomeTogglesTheDrawerAndBackTwiceExits() {
        assertTrue(shown("home"));
        assertFalse(shown("settings"));
        assertFalse(shown("info"));
        // The track tab starts active, so its button shows the active drawable.
        assertEquals(R.mipmap.bottombar_track_active, icon(R.id.ib_monitoring));

        main.findViewById(R.id.ib_info).performClick();
        AppDriver.settle(main);
        assertEquals(R.mipmap.bottombar_info_active, icon(R.id.ib_info));
        assertEquals(R.mipmap.bottombar_track_inactive, icon(R.id.ib_monitoring));
        main.findViewById(R.id.ib_geofence).performClick();
        // The geofence button keeps its inactive icon after a click.
        assertEquals(R.mipmap.bottombar_geofence_inactive, icon(R.id.ib_geofence));

        main.findViewById(R.id.ib_monitoring).performClick();
        AppDriver.settle(main);
        assertTrue(shown("home"));
        assertFalse(shown("info"));
        assertEquals(R.mipmap.bottombar_info_inactive, icon(R.id.ib_info));

        // The home menu item opens the navigation drawer at the start edge.
        shadowOf(main).clickMenuItem(android.R.id.home);
        AppDriver.settle(main);
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));

        // The first back press only warns with a toast, and the second finishes the activity.
        main.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
