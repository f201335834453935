package com.wellezo.trctr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class UnitsTest {

    @Test
    public void unitsShowOnTheMapAndInTheList() {
        MainActivity main = AppDriver.openMain(AppDriver.login("demo", "demo123", false)).get();
        HomeFragment home = AppDriver.home(main);
        AppDriver.waitFor(() -> home.mMap != null && home.mMap.markers.size() == 3);
        assertEquals("Devices : 3", ((TextView) main.findViewById(R.id.textView2)).getText().toString());
        int[] pins = {R.mipmap.greenpin, R.mipmap.yellowpin, R.mipmap.redpin};
        for (int i = 0; i < 3; i++) {
            HashMap<String, String> unit = global.getInstance().objects.get(i);
            Marker marker = global.getInstance().markers_index.get(i).get(i);
            assertEquals(pins[i], marker.getIcon().resourceId);
            assertEquals(Double.parseDouble(unit.get("latitude")), marker.getPosition().latitude, 1e-9);
        }
        ListView list = main.findViewById(R.id.left_panel);
        assertEquals(3, list.getAdapter().getCount());
    }
}
