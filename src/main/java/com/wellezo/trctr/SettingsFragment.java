/*
 * Builds a settings screen that loads stored preferences into four switches and a map-type radio
 * group, then writes them back when the save button is tapped. Each stored value is read once when
 * the view is created. The save listener reads the widgets' current states, stages them on a
 * shared editor, commits them and shows a toast. The separate onClick handler writes its own
 * "hybrid" and "classic" flags through the same editor.
 */
package com.wellezo.trctr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Settings page.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    Button save;
    RadioGroup radioGroup;
    RadioButton classic,hybrid,terrain,satellite;
    Switch screen, flash, vibrate, sound;
    SharedPreferences pref;
    SharedPreferences.Editor edt;

    ImageButton ib,ib1;
    TextView t,t1;
    View v;

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_settings, container, false);
        // Reads at creation and writes on save both use this one preference file, and MODE_PRIVATE
        // keeps it private to the app.
        pref = getActivity().getSharedPreferences("tracktor", Context.MODE_PRIVATE);
        // A single editor is kept in a field and reused by both click handlers, so each commit
        // writes whatever has been staged on it.
        edt = pref.edit();
        radioGroup = (RadioGroup) v.findViewById(R.id.rgMapType);
        classic = (RadioButton) v.findViewById(R.id.rbClassic);
        hybrid = (RadioButton) v.findViewById(R.id.rbHybrid);
        terrain = (RadioButton) v.findViewById(R.id.rbTerrain);
        satellite = (RadioButton) v.findViewById(R.id.rbSatellite);
        screen = (Switch) v.findViewById(R.id.toggleAlive);
        flash = (Switch) v.findViewById(R.id.toggleFlash);
        vibrate = (Switch) v.findViewById(R.id.toggleVibrate);
        sound = (Switch) v.findViewById(R.id.toggleSound);
        // Defaults differ: screen and flash count as off when unset, while vibrate and sound count
        // as on. A false value only skips setChecked, leaving each switch in the state it was
        // inflated with.
        if (pref.getBoolean("screen", false)) {
            screen.setChecked(true);
        }
        if (pref.getBoolean("flash", false)) {
            flash.setChecked(true);
        }
        if (pref.getBoolean("vibrate", true)) {
            vibrate.setChecked(true);
        }
        if (pref.getBoolean("sound", true)) {
            sound.setChecked(true);
        }

        save = (Button) v.findViewById(R.id.btnSave);



        // Map type is stored as an int code: 0 classic, 1 hybrid, 2 satellite, 3 terrain. An unset
        // key reads as 0, and any other number, such as 7, falls through to classic.
        if (pref.getInt("maptype", 0) == 0) {
            radioGroup.check(R.id.rbClassic);
        } else if (pref.getInt("maptype", 0) == 1) {
            radioGroup.check(R.id.rbHybrid);
        } else if (pref.getInt("maptype", 0) == 2) {
            radioGroup.check(R.id.rbSatellite);
        } else if (pref.getInt("maptype", 0) == 3) {
            radioGroup.check(R.id.rbTerrain);
        } else {
            radioGroup.check(R.id.rbClassic);
        }

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the checked id matches none of the four buttons, maptype is not written and
                // keeps its earlier stored value.
                if (radioGroup.getCheckedRadioButtonId() == R.id.rbClassic) {
                    edt.putInt("maptype", 0);
                } else if (radioGroup.getCheckedRadioButtonId() == R.id.rbHybrid) {
                    edt.putInt("maptype", 1);
                } else if (radioGroup.getCheckedRadioButtonId() == R.id.rbSatellite) {
                    edt.putInt("maptype", 2);
                } else if (radioGroup.getCheckedRadioButtonId() == R.id.rbTerrain) {
                    edt.putInt("maptype", 3);
                }
                // All four switch states are written explicitly on every save, so later reads no
                // longer fall back to the defaults above.
                edt.putBoolean("screen", screen.isChecked());
                edt.putBoolean("flash", flash.isChecked());
                edt.putBoolean("vibrate", vibrate.isChecked());
                edt.putBoolean("sound", sound.isChecked());
                // commit writes synchronously before the confirmation toast is shown.
                edt.commit();

                Toast.makeText(getActivity(), "Settings has been saved!", Toast.LENGTH_SHORT).show();
            }
        });

        return v;
    }

    @Override
    public void onClick(View view) {
        // Clicking ib or t selects hybrid, and clicking ib1 or t1 selects classic. Each branch
        // swaps the check images, writes the two flags as opposites and commits at once. These
        // keys are separate from the maptype int written by the save button.
        if (view == ib) {
            ib.setImageResource(R.mipmap.check_active);
            ib1.setImageResource(R.mipmap.uncheck);
            edt.putBoolean("hybrid", true);
            edt.putBoolean("classic", false);
            edt.commit();
        } else if (view == ib1) {
            ib.setImageResource(R.mipmap.uncheck);
            ib1.setImageResource(R.mipmap.check_active);
            edt.putBoolean("hybrid", false);
            edt.putBoolean("classic", true);
            edt.commit();
        } else if (view == t) {
            ib.setImageResource(R.mipmap.check_active);
            ib1.setImageResource(R.mipmap.uncheck);
            edt.putBoolean("hybrid", true);
            edt.putBoolean("classic", false);
            edt.commit();
        } else if (view == t1) {
            ib.setImageResource(R.mipmap.uncheck);
            ib1.setImageResource(R.mipmap.check_active);
            edt.putBoolean("hybrid", false);
            edt.putBoolean("classic", true);
            edt.commit();
        }
    }

}
