/*
 * Stores lists of integers, doubles, strings or booleans under a preference key by writing them as
 * JSON array text and reading them back element by element. Each typed getter hands its JSONArray
 * accessor to one shared reader, and every putter shares one writer, so the element type on
 * reading is chosen by the getter and is not kept with the data. The external-storage checks only
 * read the storage state and never touch the preferences.
 */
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

    private <T> ArrayList<T> getList(String key, ListReader<T> reader) {
        ArrayList<T> list = new ArrayList<T>();
        try {
            // A missing key reads as "[]" and yields an empty list; on bad JSON or an element of
            // the wrong type, the elements read before the error are returned.
            JSONArray array = new JSONArray(preferences.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++)
                list.add(reader.read(array, i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    private interface ListReader<T> {
        T read(JSONArray array, int index) throws JSONException;
    }

    private void putList(String key, ArrayList<?> list) {
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        preferences.edit().putString(key, new JSONArray(list).toString()).apply();
    }

    public ArrayList<Integer> getListInt(String key) {
        return getList(key, JSONArray::getInt);
    }

    public void putListInt(String key, ArrayList<Integer> list) {
        putList(key, list);
    }

    public ArrayList<Double> getListDouble(String key) {
        return getList(key, JSONArray::getDouble);
    }

    public void putListDouble(String key, ArrayList<Double> list) {
        putList(key, list);
    }

    public ArrayList<String> getListString(String key) {
        return getList(key, JSONArray::getString);
    }

    public void putListString(String key, ArrayList<String> list) {
        putList(key, list);
    }

    public ArrayList<Boolean> getListBoolean(String key) {
        return getList(key, JSONArray::getBoolean);
    }

    public void putListBoolean(String key, ArrayList<Boolean> list) {
        putList(key, list);
    }

    public void clear() {
        // Clears every key in the default preferences, not only the lists written here.
        preferences.edit().clear().apply();
    }
}
