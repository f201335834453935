/*
 * Robolectric tests of the tracked units shown after a demo login. They cover the markers on the
 * in-memory map, the rows in the drawer's list and the refresh after the GpsServer stub reports a
 * new position. They also cover the offline toast when the network goes and the actions behind a
 * list row. Unit data and markers are read from global.getInstance(): objects holds one string map
 * per unit, and markers_index is read with the unit's position at both levels. Units arrive and
 * refresh asynchronously, so checks wait through AppDriver.waitFor.
 */
package com.wellezo.trctr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.wellezo.trctr.stub.GpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class UnitsTest {

    @After
    public void close() {
        AppDriver.closeAll();
    }


    /**
     * Builds a fresh row from the left panel's adapter with no view to recycle, so it reflects
     * current data even for rows off screen.
     */
    static View row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.left_panel);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void unitsShowOnTheMapAndInTheListAndKeepRefreshing() throws Exception {
        MainActivity main = AppDriver.openMain(AppDriver.login("demo", "demo123", false)).get();
        HomeFragment home = AppDriver.home(main);
        // Three markers means all three demo units are on the map.
        AppDriver.waitFor(() -> home.mMap.markers.size() == 3);
        assertEquals("Devices : 3", ((TextView) main.findViewById(R.id.textView2)).getText().toString());
        // Unit i must use pins[i] and sit at the latitude from its own data.
        int[] pins = {R.mipmap.greenpin, R.mipmap.yellowpin, R.mipmap.redpin};
        for (int i = 0; i < 3; i++) {
            HashMap<String, String> unit = global.getInstance().objects.get(i);
            Marker marker = global.getInstance().markers_index.get(i).get(i);
            assertEquals(pins[i], marker.getIcon().resourceId);
            assertEquals(Double.parseDouble(unit.get("latitude")), marker.getPosition().latitude, 1e-9);
        }
        View car = row(main, 0);
        assertEquals("Car A", ((TextView) car.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("8%", ((TextView) car.findViewById(R.id.textViewBattery)).getText().toString());
        assertTrue(((TextView) car.findViewById(R.id.textViewTime)).getText().toString().endsWith("ago"));
        assertEquals(View.VISIBLE, car.findViewById(R.id.imgGsm).getVisibility());
        assertEquals("12.6 V", ((TextView) row(main, 2).findViewById(R.id.textViewBattery)).getText().toString());

        // The device reports a new position: a later refresh moves its marker.
        GpsServer.report(2003, "{x: 18.1, y: 59.5, z: 1, s: 0, l: 'Uppsala', p: {battery: 12.2}}");
        // Waits until a refresh has rebuilt all three entries with unit 2 at the reported y of
        // 59.5, which shows y becomes latitude; that unit is then marked active.
        AppDriver.waitFor(() -> global.getInstance().markers_index.size() == 3
                && global.getInstance().markers_index.get(2).get(2).getPosition().latitude == 59.5);
        assertEquals("y", global.getInstance().objects.get(2).get("active"));

        // The network drops while a refresh loads the units: the app says so.
        Marker shown = global.getInstance().markers_index.get(0).get(0);
        // A marker object other than the one saved shows that a later refresh has rebuilt the
        // markers before the network is cut.
        AppDriver.waitFor(() -> global.getInstance().markers_index.size() == 3 && global.getInstance().markers_index.get(0).get(0) != shown);
        // No connectivity broadcast is sent here, unlike SessionTest.networkDropsAndComesBack, so
        // the toast is expected from a refresh finding no network.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AppDriver.waitFor(() -> ShadowToast.showedToast("Please check your internet connection!"));
    }

    @Test
    public void tappingARowFocusesItsUnitAndCallOpensTheDialer() {
        MainActivity main = AppDriver.openMain(AppDriver.login("demo", "demo123", false)).get();
        HomeFragment home = AppDriver.home(main);
        AppDriver.waitFor(() -> home.mMap.markers.size() == 3);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // toggle opens the closed drawer, which the row tap below must close again.
        main.toggle();
        AppDriver.settle(main);
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        // Tapping row 1 centres the camera on Bike B at zoom 15 and fills its info window with
        // name, colour, address, speed, distance and battery.
        row(main, 1).performClick();
        AppDriver.settle(main);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(15, home.mMap.getCameraPosition().zoom, 0);
        assertEquals(59.34, home.mMap.getCameraPosition().target.latitude, 1e-9);
        View window = home.mapContainer.infoWindow;
        assertEquals("Bike B", ((TextView) window.findViewById(R.id.btnShop)).getText().toString());
        assertEquals(0xffd2ac14, ((TextView) window.findViewById(R.id.btnShop)).getCurrentTextColor());
        assertEquals("Karlavagen 20, Stockholm", ((TextView) window.findViewById(R.id.tv_address)).getText().toString());
        assertEquals("0 km/h", ((TextView) window.findViewById(R.id.txtKm)).getText().toString());
        assertEquals("30 m", ((TextView) window.findViewById(R.id.txtMtr)).getText().toString());
        assertEquals("45%", ((TextView) window.findViewById(R.id.txtVolt)).getText().toString());

        // The row's more button opens a popup; performIdentifierAction runs its call item as a tap
        // would, which must start ACTION_DIAL with unit 0's number.
        row(main, 0).findViewById(R.id.btnMore).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_call, 0);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+46700000001", dial.getData().toString());
    }
}
