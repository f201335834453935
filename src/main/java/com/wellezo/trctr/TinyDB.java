package com.wellezo.trctr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists kept under a key in the default SharedPreferences, each stored as a JSON array.
 */
public class TinyDB {
    private SharedPreferences preferences;

    public TinyDB(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private JSONArray getArray(String key) {
        try {
            return new JSONArray(preferences.getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private void putArray(String key, ArrayList<?> list) {
        preferences.edit().putString(key, new JSONArray(list).toString()).apply();
    }

    public ArrayList<Integer> getListInt(String key) {
        JSONArray array = getArray(key);
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.optInt(i));
        return list;
    }

    public void putListInt(String key, ArrayList<Integer> list) {
        putArray(key, list);
    }

    public ArrayList<Double> getListDouble(String key) {
        JSONArray array = getArray(key);
        ArrayList<Double> list = new ArrayList<Double>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.optDouble(i));
        return list;
    }

    public void putListDouble(String key, ArrayList<Double> list) {
        putArray(key, list);
    }

    public ArrayList<String> getListString(String key) {
        JSONArray array = getArray(key);
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.optString(i));
        return list;
    }

    public void putListString(String key, ArrayList<String> list) {
        putArray(key, list);
    }

    public ArrayList<Boolean> getListBoolean(String key) {
        JSONArray array = getArray(key);
        ArrayList<Boolean> list = new ArrayList<Boolean>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.optBoolean(i));
        return list;
    }

    public void putListBoolean(String key, ArrayList<Boolean> list) {
        putArray(key, list);
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
