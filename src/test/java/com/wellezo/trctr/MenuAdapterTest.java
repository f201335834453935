/*
 * Builds one drawer row from a single hand-made unit and reads back which mipmap resource each
 * icon was created from, checking the values on either side of each band's edge.
 */
package com.wellezo.trctr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** The drawer row's icons: battery bands, their offline variants, and the GSM bands of each hw. */
@RunWith(RobolectricTestRunner.class)
public class MenuAdapterTest {

    /**
     * Resolves the resource id the icon's drawable was created from, through its Robolectric
     * shadow.
     */
    static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Replaces the shared unit list with this one unit, so the adapter's row 0 is always this
     * unit; the battery is passed as a percentage string.
     */
    static View row(String hw, String active, int battery, int gsm) {
        HashMap<String, String> unit = new HashMap<>();
        unit.put("unit_name", "Unit");
        unit.put("unit_id", "1");
        unit.put("hw", hw);
        unit.put("active", active);
        unit.put("battery_flag", "y");
        unit.put("battery", battery + "%");
        unit.put("gsm_csq", String.valueOf(gsm));
        unit.put("sats", "4");
        unit.put("speed", "0 km/h");
        unit.put("time", "2026-12-01 10:00:00");
        unit.put("time_display", "5 Minutes ago");
        global.getInstance().objects.clear();
        global.getInstance().objects.add(unit);
        MenuAdapter adapter = new MenuAdapter(RuntimeEnvironment.getApplication(), null);
        return adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void batteryAndGsmBands() {
        // Online bands as tested: 20 shows battery_19, 21 to 40 battery_28, 41 to 80 battery_50,
        // and 81 battery_100.
        int[][] online = {{20, R.mipmap.battery_19}, {21, R.mipmap.battery_28}, {40, R.mipmap.battery_28},
                {41, R.mipmap.battery_50}, {80, R.mipmap.battery_50}, {81, R.mipmap.battery_100}};
        for (int[] band : online)
            assertEquals("battery " + band[0], band[1], icon(row("646", "y", band[0], 20), R.id.imgBattery));
        // Offline units, with active "n", use gray icons with different edges: 20 gives gray10, 60
        // gray50 and 61 gray100.
        int[][] offline = {{20, R.mipmap.battery_gray10}, {60, R.mipmap.battery_gray50}, {61, R.mipmap.battery_gray100}};
        for (int[] band : offline)
            assertEquals("offline battery " + band[0], band[1], icon(row("646", "n", band[0], 20), R.id.imgBattery));
        // An offline unit shows line0 even at csq 25, the highest value tried.
        assertEquals(R.mipmap.line0, icon(row("646", "n", 50, 25), R.id.imgGsm));

        int[][] gsm646 = {{9, R.mipmap.line1}, {10, R.mipmap.line2}, {14, R.mipmap.line3}, {17, R.mipmap.line4}, {20, R.mipmap.line5}};
        for (int[] band : gsm646)
            assertEquals("646 gsm " + band[0], band[1], icon(row("646", "y", 50, band[0]), R.id.imgGsm));
        // hw 2798, here with active "p", reaches each GSM band at a lower csq than hw 646: 6
        // already gives line2, against 10 for hw 646.
        int[][] gsm2798 = {{5, R.mipmap.line1}, {6, R.mipmap.line2}, {9, R.mipmap.line3}, {12, R.mipmap.line4}, {20, R.mipmap.line5}};
        for (int[] band : gsm2798)
            assertEquals("2798 gsm " + band[0], band[1], icon(row("2798", "p", 50, band[0]), R.id.imgGsm));
    }
}
