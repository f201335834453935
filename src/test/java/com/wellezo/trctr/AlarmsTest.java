/*
 * Robolectric tests of the per-unit alarm settings: each test logs in as its own account, opens a
 * unit row's settings dialog through the row's popup menu, applies switches and values, then
 * checks the "tracktor_setup" preferences and the row's alarm indicator as refreshes and stub
 * server reports arrive. Keys in that file end in the row position, so battery_0 belongs to row 0.
 * Raised alarms are listed in blinking_Ids as the position, '@' and the id the server reports the
 * unit under. The two static helpers are shared with the geofence tests.
 */
package com.wellezo.trctr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import com.wellezo.trctr.stub.GpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    /**
     * Destroys the main screens opened here so that their refreshing cannot run on into the next
     * test.
     */
    @After
    public void close() {
        AppDriver.closeAll();
    }


    /**
     * Taps More on the row, picks Settings from the popup and returns the newest dialog; when the
     * app refuses with a toast, callers check the toast rather than the returned dialog.
     */
    static Dialog openDeviceSettings(MainActivity main, int position) {
        UnitsTest.row(main, position).findViewById(R.id.btnMore).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_settings, 0);
        return ShadowDialog.getLatestDialog();
    }

    static boolean alarmShows(MainActivity main, int position) {
        return UnitsTest.row(main, position).findViewById(R.id.alarm).getVisibility() == View.VISIBLE;
    }

    @Test
    public void deviceSettingsAreSavedAndLowBatteryRaisesTheAlarmUntilTapped() {
        MainActivity main = AppDriver.openMain(AppDriver.login("demo", "demo123", false)).get();
        SharedPreferences setup = main.getSharedPreferences("tracktor_setup", 0);
        // Row 1's unit is off, so its settings are refused.
        openDeviceSettings(main, 1);
        assertEquals("Please Turn ON the unit before you setup your device!", ShadowToast.getTextOfLatestToast());

        Dialog dialog = openDeviceSettings(main, 0);
        assertTrue(dialog.isShowing());
        ((Switch) dialog.findViewById(R.id.switchAuth1)).setChecked(true);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.edtAuth1).getVisibility());
        ((EditText) dialog.findViewById(R.id.edtAuth1)).setText("+46701234567");
        ((Switch) dialog.findViewById(R.id.switchLowBatteryAlarm)).setChecked(true);
        ((Switch) dialog.findViewById(R.id.switchSpeedingAlarm)).setChecked(true);
        ((SeekBar) dialog.findViewById(R.id.seekSpeeding)).setProgress(120);
        // Apply writes the choices under row 0's keys synchronously, so the checks right after it
        // need no wait.
        dialog.findViewById(R.id.btnApply).performClick();
        assertTrue(setup.getBoolean("battery_0", false));
        assertEquals(120, setup.getInt("speed_0", 0));

        // Car A's battery is at 8 %: the next refresh raises its alarm.
        AppDriver.waitFor(() -> setup.getBoolean("blinking", false) && alarmShows(main, 0));
        assertTrue(setup.getString("blinking_Ids", "").contains("0@2001"));
        // The alarm opens the drawer with an animation; settle draws frames for a second so that
        // isDrawerOpen sees its end state.
        AppDriver.settle(main);
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        Vibrator vibrator = (Vibrator) main.getSystemService(Vibrator.class);
        // Besides the indicator, a raised alarm vibrates and plays a sound through main.player.
        AppDriver.waitFor(() -> shadowOf(vibrator).isVibrating() && main.player != null && main.player.isPlaying());

        // The settings come back from the server; applied again unchanged, they stay.
        setup.edit().remove("auth1_0").commit();
        // Deleting the number and waiting for it to reappear proves the dialog's values are
        // fetched again from the server, not left over from Apply.
        AppDriver.waitFor(() -> setup.contains("auth1_0"));
        Dialog again = openDeviceSettings(main, 0);
        assertEquals("+46701234567", ((EditText) again.findViewById(R.id.edtAuth1)).getText().toString());
        assertTrue(((Switch) again.findViewById(R.id.switchLowBatteryAlarm)).isChecked());
        again.findViewById(R.id.btnApply).performClick();
        // The same round trip after an unchanged Apply shows that applying again keeps both alarm
        // switches on the server.
        setup.edit().remove("auth1_0").commit();
        AppDriver.waitFor(() -> setup.contains("auth1_0"));
        assertTrue(setup.getBoolean("battery_0", false));
        assertTrue(setup.getBoolean("isSpeed_0", false));

        View row = UnitsTest.row(main, 0);
        // Tapping the row acknowledges the alarm: the flag and the list are cleared at once, while
        // vibration and sound stop later and the player is released to null, so those are waited
        // for.
        row.performClick();
        assertFalse(setup.getBoolean("blinking", true));
        assertFalse(setup.contains("blinking_Ids"));
        AppDriver.waitFor(() -> !shadowOf(vibrator).isVibrating() && main.player == null);

        // Still low: a refresh raises it again, until the alarm is turned off.
        AppDriver.waitFor(() -> alarmShows(main, 0));
        Dialog off = openDeviceSettings(main, 0);
        ((Switch) off.findViewById(R.id.switchLowBatteryAlarm)).setChecked(false);
        off.findViewById(R.id.btnApply).performClick();
        // With the low-battery alarm off, Apply drops this unit from the raised list at once.
        assertFalse(setup.getString("blinking_Ids", "").contains("0@2001"));
    }

    @Test
    public void sosAlwaysRaisesTheAlarmAndAFallOnlyOnceTheFallAlarmIsSetUp() throws Exception {
        MainActivity main = AppDriver.openMain(AppDriver.login("alarm", "alarm123", false)).get();
        SharedPreferences setup = main.getSharedPreferences("tracktor_setup", 0);
        // Report fragments: x and y are longitude and latitude, s is the speed, l a location text
        // and p the unit's state; this state holds nothing alarming.
        String position = "x: 11.97, y: 57.71, z: 12, s: 0, l: 'Avenyn 1', ";
        String state = "battery_level: 50, signal: 3, motion_alarm: 0, move_alarm: 0, gsm_csq: 15, sats_in_view: 5";
        GpsServer.report(2101, "{" + position + "p: {fall_alarm: 1, " + state + "}}");
        // Nothing can be waited for when no alarm should appear, so the looper is pumped for 1.5 s
        // of real time before the check.
        long end = System.currentTimeMillis() + 1500;
        AppDriver.waitFor(() -> System.currentTimeMillis() > end);
        assertFalse(alarmShows(main, 0));

        // An SOS event raises the alarm although fall_alarm is 0 and no alarm has been set up.
        GpsServer.report(2101, "{" + position + "et: 'SOS', p: {fall_alarm: 0, " + state + "}}");
        AppDriver.waitFor(() -> alarmShows(main, 0));
        assertEquals("0@2101", setup.getString("blinking_Ids", ""));
        UnitsTest.row(main, 0).performClick();
        assertFalse(alarmShows(main, 0));

        Dialog dialog = openDeviceSettings(main, 0);
        ((Switch) dialog.findViewById(R.id.switchFallAlarm)).setChecked(true);
        dialog.findViewById(R.id.btnApply).performClick();
        // No new report is sent after Apply; the wait covers the refreshes that follow it.
        AppDriver.waitFor(() -> alarmShows(main, 0));
        assertTrue(setup.getBoolean("fall_0", false));
    }

    @Test
    public void speedAtOrOverTheSetSpeedRaisesTheAlarm() throws Exception {
        MainActivity main = AppDriver.openMain(AppDriver.login("speed", "speed123", false)).get();
        Dialog dialog = openDeviceSettings(main, 0);
        // This account's unit has no fall alarm section in its dialog.
        assertEquals(View.GONE, dialog.findViewById(R.id.linFallAlarm).getVisibility());
        ((Switch) dialog.findViewById(R.id.switchSpeedingAlarm)).setChecked(true);
        ((SeekBar) dialog.findViewById(R.id.seekSpeeding)).setProgress(40);
        ((Switch) dialog.findViewById(R.id.switchAuth1)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.edtAuth1)).setText("+47 912 34 567");
        dialog.findViewById(R.id.btnApply).performClick();
        // The number, spaces and all, comes back from the server.
        SharedPreferences setup = main.getSharedPreferences("tracktor_setup", 0);
        setup.edit().remove("auth1_0").commit();
        AppDriver.waitFor(() -> setup.contains("auth1_0"));
        assertEquals("+47 912 34 567", setup.getString("auth1_0", ""));

        String report = "{x: 10.75, y: 59.91, z: 15, l: '', p: {battery_level: 60, signal: 3, fall_alarm: 0,"
                + " motion_alarm: 0, move_alarm: 1, gsm_csq: 12, sats_in_view: 6}, s: ";
        GpsServer.report(2301, report + "39}");
        // Waiting until the unit list shows 39 km/h proves the report was taken in before the
        // quiet second starts.
        AppDriver.waitFor(() -> "39 km/h".equals(global.getInstance().objects.get(0).get("speed")));
        long end = System.currentTimeMillis() + 1000;
        AppDriver.waitFor(() -> System.currentTimeMillis() > end);
        // With the limit at 40, 39 stays quiet and 40 raises the alarm, so the check is at or over
        // the limit, not strictly over.
        assertFalse(alarmShows(main, 0));
        GpsServer.report(2301, report + "40}");
        AppDriver.waitFor(() -> alarmShows(main, 0));
    }
}
