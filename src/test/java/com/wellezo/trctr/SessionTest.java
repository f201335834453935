/*
 * Robolectric tests of the login session: logging out, and what happens to the session id stored
 * under ssid in the tracktor preferences when connectivity drops and returns or the activity
 * restarts. The outcome depends on whether remember-me was chosen at login. Network changes are
 * simulated by setting the shadow ConnectivityManager's active network and broadcasting
 * CONNECTIVITY_ACTION. openMain first sends a sticky copy of that broadcast so that receivers
 * registered by the new activity get the current state.
 */
package com.wellezo.trctr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @After
    public void close() {
        AppDriver.closeAll();
    }

    /** The phone loses its network, then gets it back, broadcasting each change as Android does. */
    static void networkDropsAndComesBack(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // A null active network reads as offline; the helper waits for the app's offline toast
        // before restoring the saved NetworkInfo, so the app sees both changes in order.
        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.waitFor(() -> ShadowToast.showedToast("Please check your internet connection!"));
        shadowOf(cm).setActiveNetworkInfo(connected);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    static ActivityController<MainActivity> openMain(boolean remember) {
        // Android sends the current network state to each new receiver.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return AppDriver.openMain(AppDriver.login("demo", "demo123", remember));
    }

    @Test
    public void logoutEndsTheSessionAndShowsLogin() {
        MainActivity main = openMain(false).get();
        SharedPreferences pref = main.getSharedPreferences("tracktor", 0);
        // The ssid from before logout is kept so the server can be asked later whether it still
        // accepts it.
        String ssid = pref.getString("ssid", "");
        // A geoId is stored so the test can check that logout removes it.
        pref.edit().putInt("geoId", 5).commit();
        shadowOf(main).clickMenuItem(R.id.logout);
        AppDriver.waitFor(main::isFinishing);
        assertFalse(pref.getBoolean("isLoggedin", true));
        assertFalse(pref.contains("geoId"));
        assertFalse(main.getSharedPreferences("tracktor_setup", 0).getBoolean("blinking", true));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A raw core/search_items request with the old ssid, sent to the WebServiceUrl login
        // address, must come back with an error key.
        List<NameValuePair> search = Arrays.asList(new BasicNameValuePair("svc", "core/search_items"),
                new BasicNameValuePair("params", "{spec: {itemsType: avl_unit}, flags: 1}"), new BasicNameValuePair("ssid", ssid));
        assertTrue(new JSONParser().makeHttpRequest(new WebServiceUrl().login, "POST", search).has("error"));
    }

    @Test
    public void rememberedLoginIsRenewedWhenTheNetworkReturnsOrTheAppRestarts() {
        ActivityController<MainActivity> controller = openMain(true);
        MainActivity main = controller.get();
        SharedPreferences pref = main.getSharedPreferences("tracktor", 0);
        String first = pref.getString("ssid", "");
        networkDropsAndComesBack(main);
        // With remember-me, the returning network leads to a fresh login, seen as a changed ssid,
        // and the activity stays open.
        AppDriver.waitFor(() -> !pref.getString("ssid", "").equals(first));
        assertFalse(main.isFinishing());

        String second = pref.getString("ssid", "");
        // A stop and restart of the activity must renew the session again; the last check also
        // makes sure the final id differs from the first.
        controller.pause().stop().restart().start().resume();
        AppDriver.waitFor(() -> !pref.getString("ssid", "").equals(second));
        assertNotEquals(first, pref.getString("ssid", ""));
    }

    @Test
    public void withoutRememberMeTheNetworkReturningLeadsBackToLogin() {
        MainActivity main = openMain(false).get();
        // Without remember-me, the returning network ends the session: isLoggedin turns false and
        // LoginActivity is started.
        networkDropsAndComesBack(main);
        AppDriver.waitFor(main::isFinishing);
        assertFalse(main.getSharedPreferences("tracktor", 0).getBoolean("isLoggedin", true));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
