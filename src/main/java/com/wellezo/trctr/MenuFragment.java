/*
 * Drives a bottom bar of four image buttons. Track, settings and info show their tagged fragment
 * ("home", "settings" or "info") and hide the other two, each through its own committed
 * transaction. Each of these also turns the action bar up arrow on or off and swaps the button
 * images so that only the clicked one looks active. Geo switches no fragment; it only opens the
 * geofence dialog of the HomeFragment in content11, and only while that fragment is not hidden.
 */
package com.wellezo.trctr;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class MenuFragment extends Fragment implements View.OnClickListener {
    ImageButton track, settings, info, geo;
    View v;
    Boolean loggedin = false;
    SharedPreferences pref;
    SharedPreferences.Editor edt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment as a contributor to the host's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The button fields are assigned here, and onClick tells the buttons apart by reference
        // against them, so onClick relies on this having run first.
        v = inflater.inflate(R.layout.fragment_menu, container, false);
        track = (ImageButton) v.findViewById(R.id.ib_monitoring);
        settings = (ImageButton) v.findViewById(R.id.ib_settings);
        info = (ImageButton) v.findViewById(R.id.ib_info);
        geo = (ImageButton) v.findViewById(R.id.ib_geofence);
        track.setOnClickListener(this);
        settings.setOnClickListener(this);
        info.setOnClickListener(this);
        geo.setOnClickListener(this);
        return v;


    }

    @Override
    public void onClick(View view) {
        // Track is the only tab that turns the up arrow on and makes the map movable again.
        if (view == track) {
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            track.setImageResource(R.mipmap.bottombar_track_active);
            settings.setImageResource(R.mipmap.bottombar_settings_inactive);
            info.setImageResource(R.mipmap.bottombar_info_inactive);
            geo.setImageResource(R.mipmap.bottombar_geofence_inactive);

            // Each show or hide is committed separately, so the three changes are applied as
            // independent transactions in this order.
            Fragment frag = getActivity().getSupportFragmentManager().findFragmentByTag("home");
            getActivity().getSupportFragmentManager().beginTransaction().show(frag).commit();
            Fragment frag1 = getActivity().getSupportFragmentManager().findFragmentByTag("settings");
            getActivity().getSupportFragmentManager().beginTransaction().hide(frag1).commit();
            Fragment frag2 = getActivity().getSupportFragmentManager().findFragmentByTag("info");
            getActivity().getSupportFragmentManager().beginTransaction().hide(frag2).commit();
            // The map flag is set only when the fragment in content11 is a HomeFragment; any other
            // fragment there leaves it unchanged.
            Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.content11);
            if (f instanceof HomeFragment) {
                ((HomeFragment) f).Is_MAP_Moveable = true;
            }


        } else if (view == geo) {

            // If content11 holds no HomeFragment, or that fragment is hidden, nothing happens and
            // the button images stay as they were.
            Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.content11);
            if (f instanceof HomeFragment) {
                if (!((HomeFragment) f).hidden) {
                    ((HomeFragment) f).showGeoDialog();
                    track.setImageResource(R.mipmap.bottombar_track_inactive);
                    settings.setImageResource(R.mipmap.bottombar_settings_inactive);
                    info.setImageResource(R.mipmap.bottombar_info_inactive);
                    geo.setImageResource(R.mipmap.bottombar_geofence_active);
                }
            }
        } else if (view == settings) {
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            // Settings and info follow the track pattern with the up arrow off, showing only their
            // own tagged fragment.
            track.setImageResource(R.mipmap.bottombar_track_inactive);
            settings.setImageResource(R.mipmap.bottombar_settings_active);
            info.setImageResource(R.mipmap.bottombar_info_inactive);
            geo.setImageResource(R.mipmap.bottombar_geofence_inactive);
            Fragment frag = getActivity().getSupportFragmentManager().findFragmentByTag("home");
            getActivity().getSupportFragmentManager().beginTransaction().hide(frag).commit();
            Fragment frag1 = getActivity().getSupportFragmentManager().findFragmentByTag("settings");
            getActivity().getSupportFragmentManager().beginTransaction().show(frag1).commit();
            Fragment frag2 = getActivity().getSupportFragmentManager().findFragmentByTag("info");
            getActivity().getSupportFragmentManager().beginTransaction().hide(frag2).commit();

        } else if (view == info) {
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            // Mirrors the settings branch, with "info" as the only fragment shown.
            track.setImageResource(R.mipmap.bottombar_track_inactive);
            settings.setImageResource(R.mipmap.bottombar_settings_inactive);
            info.setImageResource(R.mipmap.bottombar_info_active);
            geo.setImageResource(R.mipmap.bottombar_geofence_inactive);
            Fragment frag = getActivity().getSupportFragmentManager().findFragmentByTag("home");
            getActivity().getSupportFragmentManager().beginTransaction().hide(frag).commit();
            Fragment frag1 = getActivity().getSupportFragmentManager().findFragmentByTag("settings");
            getActivity().getSupportFragmentManager().beginTransaction().hide(frag1).commit();
            Fragment frag2 = getActivity().getSupportFragmentManager().findFragmentByTag("info");
            getActivity().getSupportFragmentManager().beginTransaction().show(frag2).commit();

        }

    }

}
