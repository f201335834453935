/*
 * Keeps app-wide lists of markers, lookup maps and flags in one lazily created instance, so
 * separate screens share the same data. getInstance builds the object on its first call and
 * returns that same object afterwards.
 */
package com.wellezo.trctr;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;

public class global {
    public static global _instance;
    public ArrayList<HashMap<String, String>> objects;
    /**
     * markers maps a Marker to an Integer index, while markers_index holds the reverse mapping
     * from index to Marker.
     */
    public ArrayList<HashMap<Marker, Integer>> markers;
    public ArrayList<HashMap<Integer, Marker>> markers_index;
    public ArrayList<HashMap<Integer, String>> inGeo_initial;
    public ArrayList<HashMap<Integer, String>> inGeo_update;
    public ArrayList<HashMap<Integer, Boolean>> alarm_flag;
    public ArrayList<Integer> inGeo_index;

    public global(){
        // Fields start out null in a fresh object, so each check passes and every list begins
        // empty.
        if(objects == null){
            objects = new ArrayList<HashMap<String, String>>();
        }
        if(markers == null){
            markers = new ArrayList<HashMap<Marker, Integer>>();
        }
        if(markers_index == null){
            markers_index = new ArrayList<HashMap<Integer, Marker>>();
        }
        if(inGeo_initial == null){
            inGeo_initial = new ArrayList<HashMap<Integer, String>>();
        }
        if(inGeo_update == null){
            inGeo_update = new ArrayList<HashMap<Integer, String>>();
        }
        if(alarm_flag == null){
            alarm_flag = new ArrayList<HashMap<Integer, Boolean>>();
        }
        if(inGeo_index == null){
            inGeo_index = new ArrayList<Integer>();
        }

    }

    public static global getInstance(){
        // Later calls skip creation and return the existing object, so its lists persist for as
        // long as the class stays loaded.
        if(_instance == null){
            _instance = new global();
        }
        return _instance;
    }


}
