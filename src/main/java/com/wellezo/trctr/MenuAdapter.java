/*
 * Builds one drawer row per map in the shared global objects list, turning string fields such as
 * battery, speed, sats, gsm_csq, active and hw into icons, colours and text. getView inflates each
 * row and wires two listeners on it. Tapping a row whose alarm is showing clears the blinking
 * preferences and every alarm flag, then asks MainActivity to focus that pin. The more button sets
 * "isPopup" in the "tracktor" preferences and opens a popup menu, and dismissing the popup resets
 * that flag. The popup items hand history, dialling and device settings to MainActivity.
 */
package com.wellezo.trctr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MenuAdapter extends BaseAdapter {
    /**
     * The view fields below are overwritten by every getView call, so they only point at the last
     * row built; the listeners rely on the final position parameter instead.
     */
    Context context;
    HashMap<String, String> hMap = new HashMap<String, String>();
    TextView unit_name;
    TextView time;
    TextView txtBattery;
    ArrayList<HashMap<String, String>> data;
    LayoutInflater inflater;
    ImageButton btnMore;
    ImageView imgBattery, imgTime, imgMoving, imgGps, imgGsm, alarm;
    MainActivity activity;
    /**
     * Row position of the popup opened last, set by popupMenuSetup and read by its item listener
     * when an item is chosen.
     */
    int index;
    TinyDB tinyDB;

    public MenuAdapter(Context ctx, MainActivity activity) {

        context = ctx;
        // Holds a reference to the global objects list itself, so getView sees the same rows that
        // getCount counts.
        data = global.getInstance().objects;
        this.activity = activity;
        tinyDB = new TinyDB(context);
    }

    @Override
    public int getCount() {
        // Counts the global list at call time, so rows added there appear after the next refresh.
        return global.getInstance().objects.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored, so each row starts from
        // the layout's own default icons and visibility.
        View itemView = inflater.inflate(R.layout.row_main_drawer_list, parent, false);
        hMap = data.get(position);

        unit_name = (TextView) itemView.findViewById(R.id.textViewName);
        time = (TextView) itemView.findViewById(R.id.textViewTime);
        btnMore = (ImageButton) itemView.findViewById(R.id.btnMore);
        txtBattery = (TextView) itemView.findViewById(R.id.textViewBattery);
        imgBattery = (ImageView) itemView.findViewById(R.id.imgBattery);
        imgTime = (ImageView) itemView.findViewById(R.id.imgTime);
        imgMoving = (ImageView) itemView.findViewById(R.id.imgMoving);
        imgGps = (ImageView) itemView.findViewById(R.id.imgGps);
        imgGsm = (ImageView) itemView.findViewById(R.id.imgGsm);
        alarm = (ImageView) itemView.findViewById(R.id.alarm);

        // Alarms are considered only while one of the two blinking flags is on; otherwise the
        // alarm icon is hidden.
        if (context.getSharedPreferences("tracktor_setup", 0).getBoolean("blinking_geo", false) || context.getSharedPreferences("tracktor_setup", 0).getBoolean("blinking", false)) {
            // Matches the token "position@unit_id" among the stored comma-separated ids. For
            // example, row 3 with unit_id 17 looks for "3@17". The default "888" is used when no
            // ids have been saved.
            if (Arrays.asList(context.getSharedPreferences("tracktor_setup", 0).getString("blinking_Ids", "888").split(",")).contains(position + "@" + global.getInstance().objects.get(position).get("unit_id"))) {
                alarm.setVisibility(View.VISIBLE);
                Animation myFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.blink);
                alarm.startAnimation(myFadeInAnimation);
            }
            // alarm_flag is a list of maps keyed by row position; a true entry for this position
            // in any map shows the alarm, while a missing entry (null) is skipped.
            for (int i = 0; i < global.getInstance().alarm_flag.size(); i++) {
                if (global.getInstance().alarm_flag.get(i).get(position) != null) {
                    if (global.getInstance().alarm_flag.get(i).get(position)) {
                        alarm.setVisibility(View.VISIBLE);
                        Animation myFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.blink);
                        alarm.startAnimation(myFadeInAnimation);
                    }
                }

            }
        } else {
            alarm.setVisibility(View.GONE);

        }
        // The GPS and GSM icons are made visible only for these two hw values; rows with other
        // values keep the layout's default visibility.
        if (hMap.get("hw").equalsIgnoreCase("646") || hMap.get("hw").equalsIgnoreCase("2798")) {
            imgGps.setVisibility(View.VISIBLE);
            imgGsm.setVisibility(View.VISIBLE);
        }
        // The battery text such as "35%" loses its "%" and is parsed to 35, which falls in 21..40
        // and picks battery_28. A value outside 0..100 leaves the default image, and non-numeric
        // text throws NumberFormatException.
        if (hMap.get("battery_flag").equalsIgnoreCase("y")) {
            txtBattery.setText(hMap.get("battery"));
            int b = Integer.parseInt(hMap.get("battery").replace("%", "").trim());
            if (b >= 0 && b <= 20) {
                imgBattery.setImageResource(R.mipmap.battery_19);
            } else if (b > 20 && b <= 40) {
                imgBattery.setImageResource(R.mipmap.battery_28);
            } else if (b > 40 && b <= 80) {
                imgBattery.setImageResource(R.mipmap.battery_50);
            } else if (b > 80 && b <= 100) {
                imgBattery.setImageResource(R.mipmap.battery_100);
            }
            // An inactive unit replaces the coloured icon with a gray one on a three-band scale;
            // 35 falls in 21..60 and gives battery_gray50.
            if (hMap.get("active").equalsIgnoreCase("n")) {
                if (b >= 0 && b <= 20) {
                    imgBattery.setImageResource(R.mipmap.battery_gray10);
                } else if (b > 20 && b <= 60) {
                    imgBattery.setImageResource(R.mipmap.battery_gray50);
                } else if (b > 60 && b <= 100) {
                    imgBattery.setImageResource(R.mipmap.battery_gray100);
                }
                imgGps.setImageResource(R.mipmap.gps_gray);
                // Speed text such as "12 km/h" becomes 12, so the moving icon is used; 0 or less
                // gives the stopped icon.
                int speed = Integer.parseInt(hMap.get("speed").replace("km/h", "").trim());
                if (speed > 0) {
                    imgMoving.setImageResource(R.mipmap.moving_offline);
                } else {
                    imgMoving.setImageResource(R.mipmap.stopped_offline);
                }
            } else {
                // Fewer than 2 satellites shows the gray GPS icon and 2 or more shows the green
                // one.
                if (Integer.parseInt(hMap.get("sats")) < 2) {
                    imgGps.setImageResource(R.mipmap.gps_gray);
                } else {
                    imgGps.setImageResource(R.mipmap.gps_green);
                }
                int speed = Integer.parseInt(hMap.get("speed").replace("km/h", "").trim());
                if (speed > 0) {
                    imgMoving.setImageResource(R.mipmap.moving_online);
                } else {
                    imgMoving.setImageResource(R.mipmap.stopped_online);
                }

            }


            //1-5
            if (hMap.get("active").equalsIgnoreCase("n")) {
                imgGsm.setImageResource(R.mipmap.line0);
            } else if (hMap.get("hw").equalsIgnoreCase("646")) {
                if (Integer.parseInt(hMap.get("gsm_csq")) < 10) {
                    imgGsm.setImageResource(R.mipmap.line1);
                } else if (Integer.parseInt(hMap.get("gsm_csq")) >= 10 && Integer.parseInt(hMap.get("gsm_csq")) < 14) {
                    imgGsm.setImageResource(R.mipmap.line2);
                } else if (Integer.parseInt(hMap.get("gsm_csq")) >= 14 && Integer.parseInt(hMap.get("gsm_csq")) < 17) {
                    imgGsm.setImageResource(R.mipmap.line3);
                } else if (Integer.parseInt(hMap.get("gsm_csq")) >= 17 && Integer.parseInt(hMap.get("gsm_csq")) < 20) {
                    imgGsm.setImageResource(R.mipmap.line4);
                } else if (Integer.parseInt(hMap.get("gsm_csq")) >= 20) {
                    imgGsm.setImageResource(R.mipmap.line5);
                }
            } else if (hMap.get("hw").equalsIgnoreCase("2798")) {
                if (Integer.parseInt(hMap.get("gsm_csq")) < 6) {
                    imgGsm.setImageResource(R.mipmap.line1);
                } else if (Integer.parseInt(hMap.get("gsm_csq")) >= 6 && Integer.parseInt(hMap.get("gsm_csq")) < 9) {
                    imgGsm.setImageResource(R.mipmap.line2);
                } else if (Integer.parseInt(hMap.get("gsm_csq")) >= 9 && Integer.parseInt(hMap.get("gsm_csq")) < 12) {
                    imgGsm.setImageResource(R.mipmap.line3);
                } else if (Integer.parseInt(hMap.get("gsm_csq")) >= 12 && Integer.parseInt(hMap.get("gsm_csq")) < 20) {
                    imgGsm.setImageResource(R.mipmap.line4);
                } else if (Integer.parseInt(hMap.get("gsm_csq")) >= 20) {
                    imgGsm.setImageResource(R.mipmap.line5);
                }
            }
        } else {
            // Without the battery flag the icon is hidden but the battery text is still shown. GPS
            // and GSM icons are not updated in this branch.
            imgBattery.setVisibility(View.GONE);
            txtBattery.setText(hMap.get("battery"));
            if (hMap.get("active").equalsIgnoreCase("n")) {
                int speed = Integer.parseInt(hMap.get("speed").replace("km/h", "").trim());
                if (speed > 0) {
                    imgMoving.setImageResource(R.mipmap.moving_offline);
                } else {
                    imgMoving.setImageResource(R.mipmap.stopped_offline);
                }
            } else {
                int speed = Integer.parseInt(hMap.get("speed").replace("km/h", "").trim());
                if (speed > 0) {
                    imgMoving.setImageResource(R.mipmap.moving_online);
                } else {
                    imgMoving.setImageResource(R.mipmap.stopped_online);
                }

            }
        }


        unit_name.setText(hMap.get("unit_name").toString());
        // Active "y" shows green text with time_display, and "p" shows yellow with time_display.
        // "n" shows the raw "time" value with a red clock and keeps the default text colour. Any
        // other value leaves name colour, time and clock at their defaults.
        if (hMap.get("active").equalsIgnoreCase("y")) {
            unit_name.setTextColor(Color.parseColor("#90be4d"));
            time.setText(hMap.get("time_display").toString());
            imgTime.setImageResource(R.mipmap.time_green);
        } else if (hMap.get("active").equalsIgnoreCase("p")) {
            unit_name.setTextColor(Color.parseColor("#d2ac14"));
            time.setText(hMap.get("time_display").toString());
            imgTime.setImageResource(R.mipmap.time_yellow);

        } else if (hMap.get("active").equalsIgnoreCase("n")) {
            time.setText(hMap.get("time").toString());
            imgTime.setImageResource(R.mipmap.time_red);

        }

        btnMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Marks a popup as open before it is built; the dismiss listener in popupMenuSetup
                // sets the flag back to false.
                context.getSharedPreferences("tracktor", 0).edit().putBoolean("isPopup", true).commit();
                popupMenuSetup(v, position);
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only a row whose alarm icon is visible clears the alarm state. Because the
                // preferences are global, tapping any blinking row clears the alarms for all rows.
                if (v.findViewById(R.id.alarm).getVisibility() == View.VISIBLE) {
                    context.getSharedPreferences("tracktor_setup", 0).edit().putBoolean("blinking_geo", false).commit();
                    context.getSharedPreferences("tracktor_setup", 0).edit().putBoolean("blinking", false).commit();
                    context.getSharedPreferences("tracktor_setup", 0).edit().remove("blinking_Ids").commit();
                    activity.flashBeepVibrate(false);
                    // Each alarm_flag entry is replaced by a one-entry map from the matching
                    // inGeo_index value to false. The stored status list is set at the same index,
                    // so it must hold at least alarm_flag.size() entries.
                    ArrayList<Boolean> tempAlarmStatus = tinyDB.getListBoolean("geo_alarmStatus");
                    for (int i = 0; i < global.getInstance().alarm_flag.size(); i++) {
                        int geoInMarkerPosition = global.getInstance().inGeo_index.get(i);
                        HashMap<Integer, Boolean> mapAlarm = new HashMap<Integer, Boolean>();
                        mapAlarm.put(geoInMarkerPosition, false);
                        global.getInstance().alarm_flag.set(i, mapAlarm);
                        tempAlarmStatus.set(i, false);
                    }
                    tinyDB.putListBoolean("geo_alarmStatus", tempAlarmStatus);
                    // Redraws all rows; with both blinking flags now false, every row hides its
                    // alarm icon.
                    notifyDataSetChanged();

                }
                // Runs for every tap, alarm or not, and saves the pin as currentPin.
                activity.focusOnPin(position);
                context.getSharedPreferences("tracktor", 0).edit().putInt("currentPin", position).commit();
            }
        });
        return itemView;
    }

    @SuppressLint("NewApi")
    public void popupMenuSetup(View v, int index) {
        // Stored in the field because the anonymous menu listener reads it when an item is chosen.
        this.index = index;
        PopupMenu popup = new PopupMenu(context, v);
        // Menu resources are inflated only on API 14 and above, choosing popup for the two listed
        // hw values and popup2 for all others.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (global.getInstance().objects.get(index).get("hw").equalsIgnoreCase("646") || global.getInstance().objects.get(index).get("hw").equalsIgnoreCase("2798")) {

                popup.inflate(R.menu.popup);
            } else {
                popup.inflate(R.menu.popup2);
            }

        }
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {

            @Override
            public void onDismiss(PopupMenu menu) {
                context.getSharedPreferences("tracktor", 0).edit().putBoolean("isPopup", false).commit();
            }
        });
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.menu_history) {
                    activity.changeView(index);
                } else if (item.getItemId() == R.id.menu_call) {

                    // ACTION_DIAL opens the dialer prefilled with unit_phone rather than placing
                    // the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + global.getInstance().objects.get(index).get("unit_phone")));

                    activity.startActivity(intent);
                } else {
                    // Any item that is neither history nor call opens device settings, and only
                    // for a unit whose active value is "y"; otherwise a toast is shown.
                    if (global.getInstance().objects.get(index).get("active").equalsIgnoreCase("y")) {
                        activity.showDeviceSettingsDialog(index);
                        popup.dismiss();
                    } else {
                        Toast.makeText(context, "Please Turn ON the unit before you setup your device!", Toast.LENGTH_SHORT).show();
                    }


                }
                // Returning false reports the click as not consumed.
                return false;
            }
        });

        // Forces menu icons to show before the popup is displayed.
        setForceShowIcon(popup);
        popup.show();
        // Anchor edges are read from the clicked view to centre the popup against it.
        int temp_top = v.getBottom();
        int temp_left = v.getLeft();
        int temp_right = v.getRight();
        try {
            // Reaches the list popup through PopupMenu's inner mPopup field and then the helper's
            // own mPopup. It sets the horizontal offset to minus the popup width plus half the
            // anchor width and shows it again. For a 300 px popup on a 100 px button the offset is
            // -300 + 50 = -250. Any failure is ignored and the popup keeps its default placement.
            Field fMenuHelper = PopupMenu.class.getDeclaredField("mPopup");
            fMenuHelper.setAccessible(true);
            Object menuHelper = fMenuHelper.get(popup);
            Field fListPopup = menuHelper.getClass().getDeclaredField("mPopup");
            fListPopup.setAccessible(true);
            Object listPopup = fListPopup.get(menuHelper);
            Class[] argTypes = new Class[]{int.class};

            Class listPopupClass = listPopup.getClass();
            int width = (Integer) listPopupClass.getDeclaredMethod("getWidth").invoke(listPopup);

            listPopupClass.getDeclaredMethod("setHorizontalOffset", argTypes).invoke(listPopup, -width + (temp_right - temp_left) / 2);
            listPopupClass.getDeclaredMethod("show").invoke(listPopup);

        } catch (Exception e) {
        }
    }

    /**
     * Finds the declared field mPopup and calls the public setForceShowIcon(true) on the helper it
     * holds, stopping at the first match. Any Throwable is printed, and the popup then shows
     * without forced icons.
     */
    public static void setForceShowIcon(PopupMenu popupMenu) {
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();

            for (Field field : fields) {

                if ("mPopup".equals(field.getName())) {

                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);

                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);

                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
