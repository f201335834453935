/*
 * Robolectric tests of a unit's history route: History in a row's popup switches the side panel to
 * that unit's own list, and Report draws the route for the chosen period on the home map. The
 * first test checks that longer periods add points, that the route survives a refresh and that
 * Back restores the unit list. The second checks that messages without a position give an empty
 * route and still close the progress dialog.
 */
package com.wellezo.trctr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @After
    public void close() {
        AppDriver.closeAll();
    }

    static void openHistory(MainActivity main, int position) {
        UnitsTest.row(main, position).findViewById(R.id.btnMore).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_history, 0);
    }

    @Test
    public void reportDrawsTheRouteOfTheChosenInterval() {
        MainActivity main = AppDriver.openMain(AppDriver.login("demo", "demo123", false)).get();
        HomeFragment home = AppDriver.home(main);
        openHistory(main, 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.relSecondaryList).getVisibility());
        assertEquals(" Car A", ((TextView) main.findViewById(R.id.txtTrackName)).getText().toString());

        main.findViewById(R.id.btnReport).performClick();
        assertEquals("Please select duration", ShadowToast.getTextOfLatestToast());

        // Car A's messages lie 1 min, 1 h, 2 h, 5 h, 12 h, 2 days and 5 days back.
        int[] durations = {R.id.rb3hours, R.id.rb8hours, R.id.rb24hours, R.id.rb3days, R.id.rb7days};
        // Each longer period takes in one more message: 3 h covers 1 min, 1 h and 2 h for 3
        // points, 8 h adds the 5 h one for 4, and so on up to 7 points for 7 days, hence 3 + i.
        for (int i = 0; i < durations.length; i++) {
            ((RadioGroup) main.findViewById(R.id.rgPoints)).check(durations[i]);
            // Report replaces the route object, so the wait compares identity with the object from
            // before the click.
            Object before = home.polyline_route;
            main.findViewById(R.id.btnReport).performClick();
            AppDriver.waitFor(() -> home.polyline_route != before);
            assertEquals(3 + i, home.polyline_route.getPoints().size());
        }
        assertEquals(59.3293, home.mMap.getCameraPosition().target.latitude, 1e-9);
        // The route stays through the next refresh.
        AppDriver.waitFor(() -> !home.mMap.polylines.contains(home.polyline_route));
        assertTrue(home.mMap.polylines.stream().anyMatch(line -> line.getPoints().size() == 7));

        main.findViewById(R.id.btnBack).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.relMainList).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.relSecondaryList).getVisibility());
    }

    @Test
    public void messagesWithoutAPositionGiveAnEmptyRoute() {
        MainActivity main = AppDriver.openMain(AppDriver.login("trip", "trip123", false)).get();
        HomeFragment home = AppDriver.home(main);
        openHistory(main, 0);
        ((RadioGroup) main.findViewById(R.id.rgPoints)).check(R.id.rb3hours);
        main.findViewById(R.id.btnReport).performClick();
        AppDriver.waitFor(() -> home.polyline_route != null);
        assertTrue(home.polyline_route.getPoints().isEmpty());
        // The progress dialog is dismissed even when the route is empty.
        assertFalse(home.dp1.isShowing());
    }
}
