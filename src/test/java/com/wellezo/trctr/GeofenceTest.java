/*
 * Robolectric tests of geofences drawn on the home map. The Geo button starts drawing, taps on the
 * map add corners, and a quick repeated tap closes the shape and opens the naming dialog, whose
 * Create button sends the fence to the stub server. The tests then check the "tracktor"
 * preferences and the TinyDB lists that hold the saved fence, and the alarm when the van's
 * reported position leaves it. They also check that nothing is saved during a server outage, and
 * that the fence is restored after a restart and can be replaced or undone.
 */
package com.wellezo.trctr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.wellezo.trctr.stub.GpsServer;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    @After
    public void close() {
        AppDriver.closeAll();
    }

    /**
     * A quiet state block shared by every van report, so that only the position changes between
     * reports.
     */
    static final String VAN_STATE = "p: {battery_level: 70, signal: 4, fall_alarm: 0, motion_alarm: 0, move_alarm: 0, gsm_csq: 18, sats_in_view: 6}";

    ActivityController<MainActivity> controller;
    MainActivity main;
    HomeFragment home;

    @Before
    public void openVanOnTheMap() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = AppDriver.openMain(AppDriver.login("fence", "fence123", false));
        main = controller.get();
        home = AppDriver.home(main);
        // Both of the account's units must have markers before the camera moves onto the first
        // one.
        AppDriver.waitFor(() -> home.mMap.markers.size() == 2);
        // The user zooms in on the van.
        home.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(global.getInstance().markers_index.get(0).get(0).getPosition(), 14));
    }

    /**
     * Sends one finger-down event at an offset in pixels from the map view's centre, with no
     * matching up event.
     */
    void tap(float x, float y) {
        View map = main.findViewById(R.id.fram_map);
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.getWidth() / 2f + x, map.getHeight() / 2f + y, 0));
    }

    /** Geo, then a square of taps around the map's centre, closed by a quick second tap: the name dialog shows. */
    Dialog drawFence() {
        main.findViewById(R.id.ib_geofence).performClick();
        assertEquals("Please Draw geoFence!", ShadowToast.getTextOfLatestToast());
        // The corners of a 40-pixel square around the map's centre, where the camera has put the
        // van.
        float[][] corners = {{-20, -20}, {20, -20}, {20, 20}, {-20, 20}};
        for (float[] corner : corners) {
            // 400 ms of looper time before each corner keeps every corner a separate tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            tap(corner[0], corner[1]);
        }
        // Repeating the last corner with no pause closes the shape, and this closing tap adds no
        // fifth point.
        tap(-20, 20);
        assertEquals(4, home.polygon.getPoints().size());
        return ShadowDialog.getLatestDialog();
    }

    void moveVan(double latitude, double longitude) throws Exception {
        // Reports put the longitude in x and the latitude in y.
        GpsServer.report(2201, "{x: " + longitude + ", y: " + latitude + ", z: 12, s: 5, l: '', " + VAN_STATE + "}");
    }

    boolean alarmShows() {
        return AlarmsTest.alarmShows(main, 0);
    }

    @Test
    public void aUnitLeavingTheNamedFenceRaisesTheAlarm() throws Exception {
        Dialog name = drawFence();
        name.findViewById(R.id.btnCreateGeo).performClick();
        assertEquals("Name Shouldn't be empty!", ShadowToast.getTextOfLatestToast());
        ((EditText) name.findViewById(R.id.edtGeoName)).setText("Home, North & South");
        name.findViewById(R.id.btnCreateGeo).performClick();
        SharedPreferences pref = main.getSharedPreferences("tracktor", 0);
        // The create request is not finished when the click returns, so the fence id is waited
        // for.
        AppDriver.waitFor(() -> pref.contains("geoFenceId"));
        assertTrue(pref.getInt("geoId", 0) > 0);
        assertEquals("Home, North & South", pref.getString("geoName", ""));
        // geo_index lists the positions of both units.
        assertEquals("[0, 1]", new TinyDB(main).getListInt("geo_index").toString());

        // The van leaves while Cart G stays inside.
        moveVan(55.8, 13.2);
        AppDriver.waitFor(this::alarmShows);
        assertTrue(main.getSharedPreferences("tracktor_setup", 0).getBoolean("blinking_geo", false));
        // Back inside the fence, the alarm clears by itself without the row being tapped.
        moveVan(55.6050, 13.0038);
        AppDriver.waitFor(() -> !alarmShows());
    }

    @Test
    public void aFenceThatCannotReachTheServerIsNotSaved() throws Exception {
        Dialog name = drawFence();
        ((EditText) name.findViewById(R.id.edtGeoName)).setText("Home");
        GpsServer.outage(true);
        // The finally block brings the server back even when the wait times out, so later tests
        // are unaffected.
        try {
            name.findViewById(R.id.btnCreateGeo).performClick();
            AppDriver.waitFor(() -> "Unable to create geofence on server due to low internet connection!".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            GpsServer.outage(false);
        }
        assertFalse(main.getSharedPreferences("tracktor", 0).contains("geoId"));
    }

    @Test
    public void theFenceComesBackAfterARestartAndCanBeRedrawnOrUndone() {
        Dialog name = drawFence();
        ((EditText) name.findViewById(R.id.edtGeoName)).setText("Yard");
        name.findViewById(R.id.btnCreateGeo).performClick();
        AppDriver.waitFor(() -> main.getSharedPreferences("tracktor", 0).contains("geoFenceId"));
        // The first screen is destroyed here; closeAll later skips it as already destroyed.
        controller.pause().stop().destroy();
        // A fresh login screen forwards at once because the session is still logged in, so no
        // credentials are entered.
        main = AppDriver.openMain(Robolectric.setupActivity(LoginActivity.class)).get();
        home = AppDriver.home(main);
        // The fence is redrawn from storage with its four corners.
        AppDriver.waitFor(() -> home.isGeoFence && home.mMap.polygons.size() == 1);
        assertEquals(4, home.mMap.polygons.get(0).getPoints().size());

        // Geo again: the edit dialog; Create new removes the fence and lets a new one be drawn.
        main.findViewById(R.id.ib_geofence).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCreateGeo).performClick();
        assertFalse(home.isGeoFence);
        assertFalse(home.Is_MAP_Moveable);
        assertTrue(new TinyDB(main).getListDouble("geo_lat").isEmpty());

        main.findViewById(R.id.ib_monitoring).performClick();
        Dialog again = drawFence();
        // Undo on the naming dialog discards the drawn shape and closes the dialog without saving.
        again.findViewById(R.id.btnUndo).performClick();
        assertFalse(home.isGeoFence);
        assertTrue(home.mMap.polygons.isEmpty());
        assertFalse(again.isShowing());
    }
}
