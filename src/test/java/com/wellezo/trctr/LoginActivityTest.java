/*
 * Robolectric tests of the login screen against the stub server. A good login stores the session
 * in the "tracktor" preferences and starts the main screen, while an empty field, a missing
 * network or a wrong password keep the user on the login screen. The last test checks that logging
 * in as another account clears the previous account's per-unit setup data.
 */
package com.wellezo.trctr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void rightPasswordStoresTheSessionAndOpensMain() {
        LoginActivity login = AppDriver.login("demo", "demo123", true);
        SharedPreferences pref = login.getSharedPreferences("tracktor", 0);
        assertEquals("1001", pref.getString("uid", ""));
        // These session values come from the server, so only their presence is checked.
        for (String key : new String[]{"eid", "ssid", "pi", "tm"})
            assertFalse(key, pref.getString(key, "").isEmpty());
        assertEquals("demo", pref.getString("user", ""));
        assertTrue(pref.getBoolean("isLoggedin", false));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // Remember me fills the form next time; logged in already, Login forwards to the main screen.
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("demo", ((EditText) again.findViewById(R.id.edtUser)).getText().toString());
        assertEquals("demo123", ((EditText) again.findViewById(R.id.edtPass)).getText().toString());
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFieldNoNetworkOrWrongPasswordStaysOnLogin() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.edtUser)).setText("demo");
        // Only the user name is filled, so the empty-field check fires.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Username or Password should not be empty!", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.edtPass)).setText("wrong");
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Removing the active network makes the connection check fail; the old value is kept so it
        // can be restored.
        shadowOf(cm).setActiveNetworkInfo(null);
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("It seems Internet connection causing problem!", ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(network);
        login.findViewById(R.id.btnLogin).performClick();
        // The wrong password reaches the server, whose refusal arrives asynchronously.
        AppDriver.waitFor(() -> "Unauthorized Credentials!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(login.getSharedPreferences("tracktor", 0).getBoolean("isLoggedin", false));
    }

    @Test
    public void anotherAccountClearsTheLastOnesCachedData() {
        LoginActivity first = AppDriver.login("demo", "demo123", false);
        assertFalse("kept without Remember me", first.getSharedPreferences("tracktor", 0).contains("pass"));
        // A marker key in the setup file, plus logging out, so that the next login runs and can be
        // seen clearing it.
        first.getSharedPreferences("tracktor_setup", 0).edit().putInt("setup_0", 0).commit();
        first.getSharedPreferences("tracktor", 0).edit().putBoolean("isLoggedin", false).commit();

        LoginActivity second = AppDriver.login("alarm", "alarm123", false);
        // uid 1002 shows the second account is now active; its setup file no longer holds the
        // marker.
        assertEquals("1002", second.getSharedPreferences("tracktor", 0).getString("uid", ""));
        assertFalse(second.getSharedPreferences("tracktor_setup", 0).contains("setup_0"));
    }
}
