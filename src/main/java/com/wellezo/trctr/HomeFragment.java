/*
 * Shows every tracked unit as a coloured pin on a map, keeps refreshing the units' details from
 * the tracking server, raises battery, speed, SOS, fall and geofence alerts, and lets the user
 * draw, store and watch one geofence. Loading starts in onCreateView with getUnits, which seeds
 * the shared unit list in global. getUnitDetails then replaces each entry with position and sensor
 * data, and its onPostExecute calls setupMap, which redraws the map, checks alerts and starts the
 * next getUnitDetails, so refresh rounds follow one another. The fence is drawn by tapping the map
 * while Is_MAP_Moveable is false, held in val, saved through TinyDB and the preferences, sent to
 * the server as a zone, and tested against unit positions by monitorGeoFence on each redraw. The
 * global lists, the two marker maps and the preference keys are the state these steps share, and
 * drawer, list and alarm effects are handed to MainActivity.
 */
package com.wellezo.trctr;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.maps.android.PolyUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; executeAuthorization later looks the WebView up in it.
     */
    View v;
    private SupportMapFragment mSupportMapFragment;
    /**
     * Set only inside the async map-ready callback, so every method that draws or reads the
     * projection relies on that callback having run first.
     */
    public GoogleMap mMap;
    Double lat, lng;
    Double latitude, longitude;
    private ViewGroup infoWindow;
    private TextView infoTitle;
    private TextView infoSnippet;
    private TextView infoButton;
    private TextView km, mtr, volt;
    /**
     * Wrapper layout that getInfoWindow gives each marker together with the info window view
     * inflated for it.
     */
    MapWrapperLayout mapContainer;
    Context ctx;
    /**
     * False until the first redraw has centred the camera on a unit; after that, refreshes leave
     * the camera where the user put it.
     */
    boolean cameraFlag = false;
    Dialog_Progress dp,dp1;
    SharedPreferences pref;
    SharedPreferences.Editor edt;
    FrameLayout fram_map;
    CheckNetworkConnection cnc;
    /**
     * True while a route from drawRoute should survive refreshes: setupMap re-adds polylineOptions
     * after each mMap.clear(). focusOnPin sets it back to false.
     */
    boolean drawFlag = false;
    /**
     * Set true in onStop and onSaveInstanceState, false in onResume and at the end of each redraw;
     * setupMap uses it to choose between redrawing and loginAgain.
     */
    public Boolean instanceState = false;
    /**
     * Makes setupMap call MainActivity.initList only on its first run after getUnits and
     * changeAdapter on later runs; getUnits.onPreExecute resets it to false.
     */
    public Boolean listFlag = false;
    public Boolean threadFlag = true;
    /**
     * Maps each unit marker to its position in global objects, so getInfoWindow can find the unit
     * behind a tapped marker. setupMap empties and refills it on every redraw.
     */
    HashMap<Marker, Integer> map = new HashMap<Marker, Integer>();
    /**
     * Maps a unit position to its current marker. This one instance is appended to global
     * markers_index once per unit, so every element of that list is the same map and
     * markers_index.get(i).get(i) yields the marker of unit i.
     */
    HashMap<Integer, Marker> markerHashMap = new HashMap<Integer, Marker>();
    public Boolean hidden = false;
    public Boolean mapClickFlag = false;
    public Boolean isMarkerWindowOpen = false;
    RelativeLayout rel_map;
    TinyDB tinyDB;
    /**
     * When false the map is in fence-drawing mode: the touch listener on fram_map consumes the
     * touches and turns taps into vertices.
     */
    public Boolean Is_MAP_Moveable = true;
    /**
     * True once a closed fence exists, drawn or restored; setupMap then redraws the polygon and
     * runs monitorGeoFence instead of redrawing the open outline.
     */
    public Boolean isGeoFence = false;
    Projection projection;
    /**
     * Built by showGeoDialog and shown by Draw_Map when an outline is closed, so showGeoDialog has
     * to run before drawing starts.
     */
    Dialog geoDialog;
    /**
     * Polygon definition kept so setupMap can add the fence again after each mMap.clear().
     */
    PolygonOptions rectOptions;
    Polygon polygon;
    int i;
    PolylineOptions polylineOptions;
    Marker focusedMarker = null, tempMarker = null;
    /**
     * Position in global objects of the unit whose info window should stay open across refreshes;
     * 5000 is the value meaning no unit, and any map click sets it back to that.
     */
    int index = 5000;
    Thread thread_mapPin = null, thread;
    /**
     * Fence vertices in tap order; the same list feeds the open polyline while drawing, the closed
     * polygon and every containment test.
     */
    ArrayList<LatLng> val = null;
    /**
     * Counts calls to showAlert; saving a fence name in showGeoDialog resets it to 0.
     */
    int flashBeepVibrateCount=0;
    /**
     * True for 300 ms after a vertex tap; a tap arriving while it is true closes the fence instead
     * of adding a vertex.
     */
    Boolean geoComplete=false;
    /**
     * Makes setupMap restore a stored fence through plot_GeoFence_IfExist only once per fragment
     * instance.
     */
    Boolean plotGeoFlag = false,playAlarm=false;
    Polyline polyline,polyline_route;
    /**
     * Every polyline added by Draw_Map_polyline, kept so undo and back can remove them all; the
     * polyline field holds only the latest one.
     */
    List<Polyline> polyLines = new ArrayList<Polyline>();
    /**
     * devices is the comma-separated index@unitId list written to the blinking_Ids preference; the
     * two timestamp strings collect ,@ keys of messages already alerted on, so later polls skip
     * them.
     */
    String devices="",previousFallTimestamp="",previousSOSTimestamp="";

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Any failure during setup is shown in an alert with the exception text, and the fragment
        // then returns no view.
        try {
            v = inflater.inflate(R.layout.fragment_home, container, false);

            tinyDB = new TinyDB(getActivity());
            ctx = getActivity().getApplicationContext();
            // The preferences named tracktor hold the session ssid, the map type, the login flags
            // and the fence name; edt is the one editor used for them throughout the fragment.
            pref = getActivity().getSharedPreferences("tracktor",
                    getActivity().MODE_PRIVATE);
            edt = pref.edit();

            mapContainer = (MapWrapperLayout) v.findViewById(R.id.map_relative_layout);
            fram_map = (FrameLayout) v.findViewById(R.id.fram_map);
            rel_map = (RelativeLayout)v.findViewById(R.id.relMap);
            val = new ArrayList<LatLng>();

            ((MainActivity) getActivity()).keepScreenOnOff();

            // The map fragment is looked up among the child fragments first; only when none is
            // found is a new one created and placed into the map container, and getMapAsync is
            // then called on whichever instance is held.
            mSupportMapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map);
            if (mSupportMapFragment == null) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction();
                mSupportMapFragment = SupportMapFragment.newInstance();
                fragmentTransaction.replace(R.id.map, mSupportMapFragment)
                        .commit();
            }

            if (mSupportMapFragment != null) {
                // The callback comes later on the main thread, and until it does mMap stays null.
                mSupportMapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        try {
                            if (googleMap != null) {
                                mMap = googleMap;
                                mMap.getUiSettings().setAllGesturesEnabled(true);
                                mMap.getUiSettings().setZoomControlsEnabled(true);
                                mMap.getUiSettings().setMyLocationButtonEnabled(true);
                                mMap.setMyLocationEnabled(true);

                                // maptype 0 to 3 selects normal, hybrid, satellite or terrain; any
                                // other value leaves the map's default type. onHiddenChanged
                                // repeats the same chain.
                                if(getActivity().getSharedPreferences("tracktor",getActivity().MODE_PRIVATE).getInt("maptype",0)==0){
                                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                }else if(getActivity().getSharedPreferences("tracktor",getActivity().MODE_PRIVATE).getInt("maptype",0)==1){
                                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                }else if(getActivity().getSharedPreferences("tracktor",getActivity().MODE_PRIVATE).getInt("maptype",0)==2){
                                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                                }else if(getActivity().getSharedPreferences("tracktor",getActivity().MODE_PRIVATE).getInt("maptype",0)==3){
                                    mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                                }
                                // Fixed starting view at zoom 2, kept until the first redraw pans
                                // to the first unit.
                                CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(59.35,18.0667), 2);
                                mMap.moveCamera(center);

                                // Installs the custom info window renderer; it needs mMap, which
                                // is why it runs only inside this ready callback.
                                infoWindowSetup();

                                final LocationManager manager = (LocationManager) getActivity().getSystemService( Context.LOCATION_SERVICE );
                                // Only warns when the GPS provider is off; returning false still
                                // lets the map do its default move to the user's location.
                                mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                                    @Override
                                    public boolean onMyLocationButtonClick() {
                                        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                                            Toast.makeText(getActivity(),"GPS Disabled, please enable to use this button!",Toast.LENGTH_SHORT).show();
                                        }
                                        return false;
                                    }
                                });

                                // A tap on the map resets index to the no-focus value, so the next
                                // setupMap stops reopening an info window.
                                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                                    @Override
                                    public void onMapClick(LatLng latLng) {
                                        index = 5000;
                                    }
                                });
                            }

                        } catch (Exception e) {
                            new AlertDialog.Builder(getActivity()).setMessage(e.toString()).show();
                        }
                    }
                });
            }

            fram_map.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // In move mode the event is left unhandled by returning false; in drawing mode
                    // every event is consumed and none reaches map panning through this listener.
                    if(Is_MAP_Moveable){
                        return false;
                    }else{
                        float x = event.getX();
                        float y = event.getY();

                        int x_co = Math.round(x);
                        int y_co = Math.round(y);

                        Point x_y_points = new Point(x_co, y_co);

                        // The touch pixel is converted with the current projection, so each vertex
                        // lands where the finger touched at the present zoom and position.
                        LatLng latLng = mMap.getProjection().fromScreenLocation(x_y_points);

                        int eventaction = event.getAction();
                        switch (eventaction) {
                            // Only the first contact of a gesture counts; moves and releases are
                            // consumed without effect.
                            case MotionEvent.ACTION_DOWN:
                                // a second tap within 300 ms closes the fence
                                if(geoComplete) {
                                    // Closing does not add the closing tap as a vertex; the
                                    // polygon uses only the vertices collected so far.
                                    Draw_Map();
                                }else{
                                    // Each new vertex redraws the whole open outline; for example
                                    // the third tap draws a line through all three points.
                                    val.add(latLng);
                                    Draw_Map_polyline();
                                    geoComplete =true;
                                    // The flag clears after 300 ms, so two taps 200 ms apart close
                                    // the fence, while two taps 400 ms apart add two vertices.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            geoComplete = false;
                                        }
                                    },300);
                                }
                                break;
                        }
                        return true;
                    }
                }

            });

            // Without a connection the activity is finished at once; with one, the progress dialog
            // stays up while getUnits and then getUnitDetails run.
            if (CheckNetworkConnection.isConnectionAvailable(getActivity())) {
                dp = new Dialog_Progress(getActivity());
                dp.show();
                new getUnits().execute();
            } else {
                Toast.makeText(getActivity(), "Internet Issue!",Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }

            return v;
        } catch (Exception e) {
            new AlertDialog.Builder(getActivity()).setMessage(e.toString()).show();
            return null;
        }
    }

    /**
     * Stops threadFlag and lets MainActivity wind down; the login redirects call it just before
     * starting LoginActivity.
     */
    public void destroyAll(){
        threadFlag = false;
        ((MainActivity)getActivity()).finishingTask();
    }

    /**
     * Draws the open fence: a centred dot for each vertex and one red polyline through all of
     * them. Nothing is removed first, so each call adds another full set of dots and another line
     * over the earlier ones until the next mMap.clear() in setupMap wipes them.
     */
    public void Draw_Map_polyline(){
        if(val.size()>0){

            for(int i=0;i<val.size();i++){
                mMap.addMarker(new MarkerOptions()
                        .position(val.get(i))
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.mipmap.dot_24))
                        .anchor(.5f, .5f));
            }

                polyline = mMap.addPolyline((new PolylineOptions())
                        .addAll(val)
                        .width(7)
                        .color(Color.parseColor("#ED1B24")));
                // Recorded so undo can remove every polyline drawn, not only the latest.
                polyLines.add(polyline);
        }
    }

    /**
     * Rebuilds a fence saved by Draw_Map from the parallel geo_lat and geo_lng lists, draws it
     * closed, and restores or recomputes the tracking state in global. Vertices are appended to
     * val rather than replacing its contents.
     */
    public void plot_GeoFence_IfExist() {


        if (tinyDB.isExternalStorageReadable()) {

            ArrayList<Double> val_lat = tinyDB.getListDouble("geo_lat");
            ArrayList<Double> val_lng = tinyDB.getListDouble("geo_lng");

            // Draw_Map writes both lists together, so position i of each forms one vertex.
            if (val_lat.size() > 0) {
                for (int i = 0; i < val_lat.size(); i++) {
                    LatLng l = new LatLng(val_lat.get(i),
                            val_lng.get(i));
                    val.add(l);
                }

                polyline = mMap.addPolyline((new PolylineOptions())
                        .addAll(val)
                        .width(7)
                        .color(Color.parseColor("#ED1B24")));

                for(int i=0;i<val.size();i++){
                    mMap.addMarker(new MarkerOptions()
                            .position(val.get(i))
                            .icon(BitmapDescriptorFactory
                                    .fromResource(R.mipmap.dot_24))
                            .anchor(.5f, .5f));
                }

                rectOptions = new PolygonOptions();
                rectOptions.addAll(val);
                rectOptions.strokeColor(Color.parseColor("#ED1B24"));
                rectOptions.strokeWidth(7);
                rectOptions.fillColor(Color.parseColor("#66ED1B24"));
                polygon = mMap.addPolygon(rectOptions);

                // A restored fence is already closed, so drawing mode is switched off.
                isGeoFence = true;
                Is_MAP_Moveable=true;

                try{
                    // The three global lists are rebuilt in step: position i of inGeo_index,
                    // inGeo_initial and alarm_flag describes the same unit.
                    global.getInstance().inGeo_initial.clear();
                    global.getInstance().inGeo_index.clear();
                    global.getInstance().alarm_flag.clear();

                    // A saved geo_index means per-unit in/out and alarm states from an earlier
                    // session exist; they are read back by position from geo_InOutStatus and
                    // geo_alarmStatus.
                    if(tinyDB.getListInt("geo_index").size()>0){
                        global.getInstance().inGeo_index = tinyDB.getListInt("geo_index");
                        for(int i=0;i<tinyDB.getListInt("geo_index").size();i++){
                            HashMap<Integer, String> map = new HashMap<Integer, String>();

                            map.put(tinyDB.getListInt("geo_index").get(i),tinyDB.getListString("geo_InOutStatus").get(i));
                            global.getInstance().inGeo_initial.add(map);

                            HashMap<Integer, Boolean> mapAlarm = new HashMap<Integer, Boolean>();
                            mapAlarm.put(tinyDB.getListInt("geo_index").get(i),tinyDB.getListBoolean("geo_alarmStatus").get(i));
                            global.getInstance().alarm_flag.add(mapAlarm);
                        }
                        Log.e("geo_length",global.getInstance().inGeo_index.size()+"");
                    }else{
                        // With nothing saved, tracking is computed now: only units whose marker
                        // lies inside the polygon are tracked, each starting as in with its alarm
                        // flag true, and the result is saved for the next start.
                        ArrayList<Boolean> tempAlarmStatus = new ArrayList<Boolean>();
                        ArrayList<String> tempInOutStatus = new ArrayList<String>();

                        for(int i=0;i<global.getInstance().markers_index.size();i++){
                                tempMarker = global.getInstance().markers_index.get(i).get(i);
                                // The third argument asks for a geodesic test, so edges are
                                // treated as great-circle paths rather than straight lines on the
                                // screen.
                                if (PolyUtil.containsLocation(tempMarker.getPosition(), val, true)) {
                                    HashMap<Integer, String> map = new HashMap<Integer, String>();
                                    map.put(i,"in");
                                    global.getInstance().inGeo_initial.add(map);
                                    global.getInstance().inGeo_index.add(i);

                                    HashMap<Integer, Boolean> mapAlarm = new HashMap<Integer, Boolean>();
                                    mapAlarm.put(i,true);
                                    global.getInstance().alarm_flag.add(mapAlarm);

                                    tempInOutStatus.add("in");
                                    tempAlarmStatus.add(true);

                                }
                        }
                        Log.e("geo_length", global.getInstance().inGeo_index.size() + "");
                        tinyDB.putListInt("geo_index", global.getInstance().inGeo_index);
                        tinyDB.putListBoolean("geo_alarmStatus", tempAlarmStatus);
                        tinyDB.putListString("geo_InOutStatus", tempInOutStatus);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Closes the drawing: adds the filled polygon, shows the naming dialog, leaves drawing mode,
     * saves the vertices and recomputes which units the fence tracks. The fill is the outline red
     * with alpha 0x66.
     */
    public void Draw_Map() {

        rectOptions = new PolygonOptions();

        rectOptions.addAll(val);
        rectOptions.strokeColor(Color.parseColor("#ED1B24"));
        rectOptions.strokeWidth(7);
        rectOptions.fillColor(Color.parseColor("#66ED1B24"));
        polygon = mMap.addPolygon(rectOptions);

        isGeoFence = true;

        // geoDialog comes from showGeoDialog, the same call that switched drawing mode on.
        geoDialog.show();
        Is_MAP_Moveable=true;


        // Vertices are stored as two parallel lists of latitudes and longitudes;
        // plot_GeoFence_IfExist reads them back in the same order.
        if (tinyDB.isExternalStorageWritable()) {

            ArrayList<Double> val_lat = new ArrayList<Double>();
            ArrayList<Double> val_lng = new ArrayList<Double>();

            for (LatLng l : val) {
                val_lat.add(l.latitude);
                val_lng.add(l.longitude);
            }

            tinyDB.putListDouble("geo_lat", val_lat);
            tinyDB.putListDouble("geo_lng", val_lng);

        }

        Toast.makeText(getActivity(), "Geo Fence has been created!", Toast.LENGTH_SHORT).show();

        // Earlier tracking state is discarded, so a new fence tracks only units inside it now. For
        // units 0, 1 and 2 with only 1 and 2 inside, inGeo_index becomes [1, 2], both start as in
        // with alarm true, and unit 0 is never checked.
        try{
            global.getInstance().inGeo_initial.clear();
            global.getInstance().inGeo_index.clear();
            global.getInstance().alarm_flag.clear();

            ArrayList<Boolean> tempAlarmStatus = new ArrayList<Boolean>();
            ArrayList<String> tempInOutStatus = new ArrayList<String>();

            for(int i=0;i<global.getInstance().markers_index.size();i++){
                // markers_index holds the one shared map per unit, so get(i).get(i) returns the
                // marker of unit i.
                tempMarker = global.getInstance().markers_index.get(i).get(i);
                if (PolyUtil.containsLocation(tempMarker.getPosition(), val, true)) {
                    HashMap<Integer, String> map = new HashMap<Integer, String>();
                    map.put(i,"in");
                    global.getInstance().inGeo_initial.add(map);
                    global.getInstance().inGeo_index.add(i);


                    HashMap<Integer, Boolean> mapAlarm = new HashMap<Integer, Boolean>();
                    mapAlarm.put(i,true);
                    global.getInstance().alarm_flag.add(mapAlarm);

                    tempInOutStatus.add("in");
                    tempAlarmStatus.add(true);

                }
            }
            Log.e("geo_length",global.getInstance().inGeo_index.size()+"");
            tinyDB.putListInt("geo_index",global.getInstance().inGeo_index);
            tinyDB.putListBoolean("geo_alarmStatus", tempAlarmStatus);
            tinyDB.putListString("geo_InOutStatus", tempInOutStatus);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * When the fragment is shown again the map type is read afresh, so a type saved while it was
     * hidden takes effect, and screen wake is applied again.
     */
    @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);
        hidden = isHidden;
        if (!isHidden) {

            if(getActivity().getSharedPreferences("tracktor",getActivity().MODE_PRIVATE).getInt("maptype",0)==0){
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }else if(getActivity().getSharedPreferences("tracktor",getActivity().MODE_PRIVATE).getInt("maptype",0)==1){
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }else if(getActivity().getSharedPreferences("tracktor",getActivity().MODE_PRIVATE).getInt("maptype",0)==2){
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }else if(getActivity().getSharedPreferences("tracktor",getActivity().MODE_PRIVATE).getInt("maptype",0)==3){
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            }
            ((MainActivity) getActivity()).keepScreenOnOff();
        }

    }

    // returns the date as seconds since the epoch
    public long dateToTimestamp(String d) {
        long timestamp = 0;
        // The input must match yyyy-MM-dd HH:mm:ss and is read in the device's default time zone.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = formatter.parse(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        timestamp = date.getTime();
        // Integer division drops the milliseconds; 1500 ms becomes 1 s.
        timestamp = timestamp / 1000;
        return timestamp;
    }

    /**
     * First network step: lists the account's units and seeds global objects with a name and id
     * per unit. An error response is treated as an ended session and leads back to login.
     */
    public class getUnits extends AsyncTask<Void, Void, Void> {

        WebServiceUrl url;
        List<NameValuePair> nameValuePairs;
        JSONParser jsonParser;
        String status;
        String message;
        int dataflag;

        public getUnits() {
            url = new WebServiceUrl();
            nameValuePairs = null;
            jsonParser = new JSONParser();
            status = "failure";
            dataflag = 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The shared lists are emptied first so units from an earlier load can't mix with this
            // one; listFlag false makes the next redraw rebuild the side list.
            global.getInstance().objects.clear();
            global.getInstance().markers.clear();
            global.getInstance().markers_index.clear();
            listFlag=false;
            if (!dp.isShowing()) {
                dp.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            nameValuePairs = new ArrayList<NameValuePair>();

            JSONObject param = new JSONObject();
            try {

                // Search spec: every item of type avl_unit with any name (mask *), sorted by name;
                // from 0 to 50 bounds the returned range.
                JSONObject spec = new JSONObject();
                spec.put("itemsType", "avl_unit");
                spec.put("propName", "sys_name");
                spec.put("propValueMask", "*");
                spec.put("sortType", "sys_name");

                param.put("spec", spec);
                param.put("force", "1");
                param.put("flags", "1");
                param.put("from", "0");
                param.put("to", "50");

            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            nameValuePairs.add(new BasicNameValuePair("svc",
                    "core/search_items"));
            nameValuePairs.add(new BasicNameValuePair("params", param + ""));
            nameValuePairs.add(new BasicNameValuePair("ssid", pref.getString(
                    "ssid", "")));
            // Runs on the background thread; the response counts as success whenever it has no
            // error key.
            JSONObject json = jsonParser.makeHttpRequest(url.login, "POST", nameValuePairs);

            try {
                if (!json.has("error")) {
                    status = "success";
                    dataflag = json.getInt("dataFlags");

                    // Items are read only when dataFlags equals 1, the same flags value that was
                    // requested; otherwise status is still success but objects stays empty.
                    if (dataflag == 1) {
                        edt.putString("unit_count", json.getString("totalItemsCount").toString());
                        edt.commit();
                        JSONArray jsonArray = json.getJSONArray("items");
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject inObj = jsonArray.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<String, String>();
                                // The name's characters are taken as ISO-8859-1 bytes and decoded
                                // again as UTF-8, then HTML entities are resolved; for example Ã©
                                // becomes é and &amp; becomes &.
                                map.put("unit_name", Html.fromHtml(new String(inObj.getString("nm").getBytes("ISO-8859-1"), "UTF-8")).toString());
                                map.put("unit_id", inObj.getString("id") + "");
                            global.getInstance().objects.add(map);
                        }
                    }
                } else {
                    message = json.getString("error");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Only a success response goes on to getUnitDetails; anything else clears isLoggedin
            // and switches to LoginActivity, finishing this activity.
            if (status.equalsIgnoreCase("success")) {

                if (CheckNetworkConnection.isConnectionAvailable(getActivity())) {
                    new getUnitDetails().execute();
                } else {
                    Toast.makeText(getActivity(),
                            "Please check your internet connection!",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                if (dp.isShowing()) {
                    dp.dismiss();
                }
                getActivity()
                        .getSharedPreferences("tracktor", getActivity().MODE_PRIVATE)
                        .edit().putBoolean("isLoggedin", false).commit();
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                destroyAll();
                startActivity(intent);
                getActivity().finish();
            }
        }

    }

    /**
     * One refresh round: fetches each unit's full record, one request after another, and replaces
     * its entry in global objects with position, sensor, freshness and time fields; setupMap then
     * draws the result and starts the next round.
     */
    public class getUnitDetails extends AsyncTask<Void, Void, Void> {

        WebServiceUrl url;
        List<NameValuePair> nameValuePairs;
        JSONParser jsonParser;
        String status;
        String message;
        int dataflag;
        String name;

        public getUnitDetails() {
            url = new WebServiceUrl();
            nameValuePairs = null;
            jsonParser = new JSONParser();
            status = "failure";
            dataflag = 0;
            name = "";

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                // Units are handled one after another on the background thread, so a round lasts
                // as long as all its requests together.
                for (int j = 0; j < global.getInstance().objects.size(); j++) {
                    nameValuePairs = new ArrayList<NameValuePair>();
                    JSONObject param = new JSONObject();
                    try {
                        // getUnits stored unit_id as text; it is sent here as a number.
                        param.put("itemId", Long.parseLong(global.getInstance().objects.get(j).get("unit_id")));
                        param.put("flags", 0);

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    nameValuePairs.add(new BasicNameValuePair("svc",
                            "core/search_item"));
                    nameValuePairs.add(new BasicNameValuePair("params", param
                            .toString().trim()));
                    nameValuePairs.add(new BasicNameValuePair("ssid", pref
                            .getString("ssid", "").toString().trim()));

                    // Without a connection no request is made, and handling of this unit ends in
                    // the catch below, leaving its earlier entry unchanged.
                    JSONObject json = null;

                    if (CheckNetworkConnection.isConnectionAvailable(getActivity())) {
                        json = jsonParser.makeHttpRequest(url.login, "POST",
                                nameValuePairs);
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(),
                                        "Please check your internet connection!",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    try {
                        if (!json.has("error") && json != null) {
                            // One successful unit is enough for status to become success and for
                            // onPostExecute to redraw.
                            status = "success";
                            JSONObject pos = json.getJSONObject("pos");
                            JSONObject p = pos.getJSONObject("p");

                            // A fresh map replaces the entry, so any key not written in this round
                            // is absent from it afterwards.
                            HashMap<String, String> map = new HashMap<String, String>();
                            String unitName = new String(global.getInstance().objects.get(j).get("unit_name").getBytes("ISO-8859-1"), "UTF-8");
                            map.put("unit_id", global.getInstance().objects.get(j).get("unit_id"));
                            map.put("unit_name", global.getInstance().objects.get(j).get("unit_name"));
                            map.put("unit_imei", json.getString("uid"));
                            map.put("unit_phone", json.getString("ph"));

                            // The location text gets the same ISO-8859-1 to UTF-8 redecoding as
                            // unit names.
                            String str = pos.get("l")+"";

                            str = new String(str.getBytes("ISO-8859-1"), "UTF-8");
                                map.put("unit_location", str);
                            // x goes to longitude and y to latitude; setupMap parses both back
                            // with Double.parseDouble.
                            map.put("longitude", pos.getString("x"));
                            map.put("latitude", pos.getString("y"));
                            map.put("altitude", pos.getString("z"));
                            // Speed keeps a km/h suffix; setupMap strips it again before comparing
                            // against the speed alert threshold.
                            map.put("speed", pos.getString("s") + " km/h");
                            map.put("hw",json.getInt("hw")+"");

                            // For hw 646 or 2798 the p block is read as a battery percentage plus
                            // signal and alarm fields, and battery_flag y tells setupMap the
                            // battery value is a percentage; all other hardware gets battery_flag
                            // n and a voltage.
                            if (json.getInt("hw")==646 || json.getInt("hw")==2798) {
                                map.put("battery_flag", "y");
                                map.put("battery",p.getString("battery_level") + "%");
                                map.put("signal",p.getString("signal"));
                                map.put("fall_alarm",p.getString("fall_alarm"));
                                map.put("motion_alarm",p.getString("motion_alarm"));
                                map.put("move_alarm",p.getString("move_alarm"));
                                map.put("gsm_csq",p.getString("gsm_csq"));
                                map.put("sats",p.getString("sats_in_view"));
                            } else {
                                map.put("battery_flag", "n");
                                    // #.## keeps at most two decimals and drops trailing zeros, so
                                    // a one-character result gets .0 added: 4.0 gives 4.0 V, 12.0
                                    // gives 12 V and 3.456 gives 3.46 V.
                                    DecimalFormat df1 = new DecimalFormat("#.##");
                                    // battery is preferred and battery_charge is the fallback;
                                    // with neither, no battery key is written.
                                    if (p.has("battery")) {
                                        if (df1.format(p.getDouble("battery")).length() == 1) {
                                            map.put("battery", df1.format(p.getDouble("battery")) + ".0 V");
                                        } else {
                                            map.put("battery", df1.format(p.getDouble("battery")) + " V");
                                        }
                                    } else if (p.has("battery_charge")) {
                                        if (df1.format(p.getDouble("battery_charge")).length() == 1) {
                                            map.put("battery", df1.format(p.getDouble("battery_charge")) + ".0 V");
                                        } else {
                                            map.put("battery", df1.format(p.getDouble("battery_charge")) + " V");

                                        }
                                    }
                            }

                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            SimpleDateFormat dateFormatLocal = new SimpleDateFormat(
                                    "yyyy-MMM-dd HH:mm:ss");

                            // Formatting now, parsing it back and converting through
                            // dateToTimestamp, all in the default zone, ends at the current epoch
                            // seconds without milliseconds, the same scale as the server's t.
                            Date currenTimeZone = dateFormatLocal.parse(dateFormatLocal.format(new Date()));
                            long sysTimeStamp = dateToTimestamp(sdf.format(currenTimeZone));
                            long curr = Long.parseLong(pos.getString("t").toString());

                            // age of the last position in seconds decides the unit state
                            long diff = sysTimeStamp - curr;
                            // Worked cases: diff 45 gives y and 45 Seconds ago; 125 gives y and 2
                            // Minutes ago, since 125/60 truncates; 900 gives p and 15 Minutes ago;
                            // 4000 gives n with no time_display. A zero or negative diff, a
                            // position stamped at or after the device clock, shows 1 Second ago.
                            if (diff <= 600) {
                                map.put("active", "y");
                                if (diff <= 60) {
                                    if (diff <= 1)
                                        map.put("time_display", "1 Second ago");
                                    else
                                        map.put("time_display", diff + " Seconds ago");
                                } else {
                                    final int t = (int) (diff / 60);
                                    map.put("time_display", t + " Minutes ago");
                                }
                            } else if (diff > 600 && diff <= 3600) {
                                map.put("active", "p");
                                final int t = (int) (diff / 60);
                                map.put("time_display", t + " Minutes ago");

                            } else if (diff > 3600) {
                                map.put("active", "n");
                            }
                            // timestamp keeps the raw epoch seconds, while time holds the same
                            // moment as local date-time text.
                            map.put("timestamp", pos.getString("t").toString());
                            map.put("time", getDateCurrentTimeZone(Long.parseLong(pos.getString("t").toString())));

                            // set keeps the list order, so indexes used for markers and preference
                            // keys stay tied to the same unit.
                            global.getInstance().objects.set(j, map);

                        } else {

                            message = json.getString("error");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }catch (Exception e){}
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The load dialog is dismissed after every round; only a round with at least one
            // successful unit redraws, so a round where every unit fails ends the refresh cycle.
            if (dp.isShowing()) {
                dp.dismiss();
            }
            if(status.equalsIgnoreCase("success")) {
                setupMap();
            }
        }

        /**
         * Throttles the blinking alert: calls with the counter at 0 and 1 switch blinking on and
         * start flash, beep and vibrate; the call at 2 switches blinking off and schedules a
         * counter reset after 60 seconds; calls at 3 and above only count until that reset.
         */
        public void showAlert() {
            if (flashBeepVibrateCount < 2) {
                getActivity().getSharedPreferences("tracktor_setup", getActivity().MODE_PRIVATE).edit().putBoolean("blinking", true).commit();
                ((MainActivity) getActivity()).changeAdapter();
                ((MainActivity) getActivity()).flashBeepVibrate(true);
            } else if (flashBeepVibrateCount == 2) {
                getActivity().getSharedPreferences("tracktor_setup", getActivity().MODE_PRIVATE).edit().putBoolean("blinking", false).commit();
                ((MainActivity) getActivity()).changeAdapter();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        flashBeepVibrateCount = 0;
                    }
                }, 60000);
            }
            flashBeepVibrateCount++;
        }

        /**
         * Turns epoch seconds into yyyy-MM-dd HH:mm:ss text by formatting and parsing back through
         * the MMM pattern; both formatters use the default zone, so the text shows local time. Any
         * failure returns an empty string.
         */
        public String getDateCurrentTimeZone(long timestamp) {
            String s = "";
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


                SimpleDateFormat dateFormatGmt = new SimpleDateFormat(
                        "yyyy-MMM-dd HH:mm:ss");

                SimpleDateFormat dateFormatLocal = new SimpleDateFormat(
                        "yyyy-MMM-dd HH:mm:ss");

                Date currenTimeZone = dateFormatLocal
                        .parse(dateFormatGmt.format(timestamp * 1000));
                s = sdf.format(currenTimeZone);
            } catch (Exception e) {
            }
            return s;
        }

    }

    /**
     * Tests each fence-tracked unit against the polygon and drives the geofence alarm: leaving
     * raises it, staying out keeps signalling while the unit's flag is set, and coming back clears
     * that flag. Index i walks the global lists and the two stored status lists together, so they
     * need the same length and order, as Draw_Map and plot_GeoFence_IfExist write them.
     */
    public void monitorGeoFence(){

        try{
            ArrayList<Boolean> tempAlarmStatus = tinyDB.getListBoolean("geo_alarmStatus");
            ArrayList<String> tempInOutStatus = tinyDB.getListString("geo_InOutStatus");

            for(int i=0;i<global.getInstance().inGeo_index.size();i++){

                int geoInMarkerPosition = global.getInstance().inGeo_index.get(i);

                HashMap<Integer, String> inOut = global.getInstance().inGeo_initial.get(i);

                // geoInMarkerPosition is the unit's position in global objects; its marker comes
                // from the shared map in markers_index.
                tempMarker = global.getInstance().markers_index.get(geoInMarkerPosition).get(geoInMarkerPosition);

                // Inside: the state becomes in and the unit's alarm flag false, both in memory and
                // in the lists saved after the loop.
                if (PolyUtil.containsLocation(tempMarker.getPosition(), val, true)) {

                    inOut.put(geoInMarkerPosition,"in");
                    global.getInstance().inGeo_initial.set(i, inOut);
                    tempInOutStatus.set(i,"in");

                    HashMap<Integer, Boolean> mapAlarm = new HashMap<Integer, Boolean>();
                    mapAlarm.put(geoInMarkerPosition,false);
                    global.getInstance().alarm_flag.set(i,mapAlarm);
                    tempAlarmStatus.set(i, false);

                    // the alarm stays while another unit is out of the fence
                    if (!tempAlarmStatus.contains(true)) {
                        getActivity().getSharedPreferences("tracktor_setup", getActivity().MODE_PRIVATE).edit().putBoolean("blinking_geo", false).commit();
                        ((MainActivity) getActivity()).changeAdapter();
                        ((MainActivity) getActivity()).flashBeepVibrate(false);
                    }

                }else {

                    // Out after being in: the first pass that sees the unit outside raises the
                    // alarm and opens the drawer; a unit that was in on one pass and out on the
                    // next has its flag set to true here.
                    if (inOut.get(geoInMarkerPosition).equalsIgnoreCase("in")) {
                        HashMap<Integer, Boolean> mapAlarm = new HashMap<Integer, Boolean>();
                        mapAlarm.put(geoInMarkerPosition,true);
                        global.getInstance().alarm_flag.set(i,mapAlarm);
                        tempAlarmStatus.set(i,true);

                        getActivity().getSharedPreferences("tracktor_setup", getActivity().MODE_PRIVATE).edit().putBoolean("blinking_geo", true).commit();
                        ((MainActivity) getActivity()).changeAdapter();
                        ((MainActivity) getActivity()).flashBeepVibrate(true);
                        ((MainActivity) getActivity()).toggle_open();
                    }else{
                        // Still out: the alarm is signalled again on every pass while this unit's
                        // flag stays true, which lasts until it comes back inside.
                        HashMap<Integer, Boolean> mapAlarm = global.getInstance().alarm_flag.get(i);
                        if(mapAlarm.get(geoInMarkerPosition)){
                            getActivity().getSharedPreferences("tracktor_setup", getActivity().MODE_PRIVATE).edit().putBoolean("blinking_geo", true).commit();
                            ((MainActivity) getActivity()).changeAdapter();
                            ((MainActivity) getActivity()).flashBeepVibrate(true);
                            ((MainActivity) getActivity()).toggle_open();
                        }
                    }
                    // Marked out, so the next pass takes the still-out branch instead of raising
                    // the alarm as new.
                    inOut.put(geoInMarkerPosition,"out");
                    global.getInstance().inGeo_initial.set(i, inOut);
                    tempInOutStatus.set(i,"out");
                }
                }

            // Saved after the loop, so a restart resumes from these states through
            // plot_GeoFence_IfExist.
            tinyDB.putListBoolean("geo_alarmStatus", tempAlarmStatus);
            tinyDB.putListString("geo_InOutStatus", tempInOutStatus);

        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Replaces the default marker bubble with a custom layout filled from the unit's data in
     * global objects.
     */
    public void infoWindowSetup(){
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoContents(Marker marker) {

                // Consulted only when getInfoWindow returns null; returning null here too leaves
                // the map's default window.
                return null;
            }

            @Override
            public View getInfoWindow(Marker marker) {

                try{
                    // The layout is inflated anew for each call, since the map draws the returned
                    // view once as an image and later edits to it would not appear.
                    infoWindow = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.marker_infowindow, null);
                    infoSnippet =  (TextView) infoWindow.findViewById(R.id.tv_address);
                    infoButton = (TextView) infoWindow.findViewById(R.id.btnShop);
                    km = (TextView) infoWindow.findViewById(R.id.txtKm);
                    volt = (TextView) infoWindow.findViewById(R.id.txtVolt);
                    mtr = (TextView) infoWindow.findViewById(R.id.txtMtr);

                    // Storing the index in the fragment makes each redraw in setupMap reopen this
                    // unit's window.
                    int index = map.get(marker);
                    HomeFragment.this.index = index;

                        // An empty location string falls back to the marker's raw coordinates.
                        if(global.getInstance().objects.get(index).get("unit_location").length()>0) {
                            infoSnippet.setText(global.getInstance().objects.get(index).get("unit_location").toString());
                        }else{
                            infoSnippet.setText(marker.getPosition().toString());
                        }

                        infoButton.setText(global.getInstance().objects.get(index).get("unit_name"));

                        // The name colour follows freshness: green for y, yellow for p and red for
                        // n.
                        if (global.getInstance().objects.get(index).get("active").equalsIgnoreCase("y")) {
                            infoButton.setTextColor(Color.parseColor("#90be4d"));
                        } else if (global.getInstance().objects.get(index).get("active").equalsIgnoreCase("p")) {
                            infoButton.setTextColor(Color.parseColor("#d2ac14"));
                        } else if (global.getInstance().objects.get(index).get("active").equalsIgnoreCase("n")) {
                            infoButton.setTextColor(Color.parseColor("#E71B33"));
                        }

                        km.setText(global.getInstance().objects.get(index).get("speed"));
                        mtr.setText(global.getInstance().objects.get(index).get("altitude") + " m");
                        volt.setText(global.getInstance().objects.get(index).get("battery"));

                    // The wrapper layout gets the marker and its view together before the view is
                    // handed to the map.
                    mapContainer.setMarkerWithInfoWindow(marker, infoWindow);

                    return infoWindow;

                }catch (Exception e){
                    new AlertDialog.Builder(getActivity()).setMessage(e.toString()).show();
                    return null;
                }
            }
        });
    }

    /**
     * Loads the position history of the unit selected in the tracktor_unit preferences over the
     * chosen period and draws it as a red line; drawFlag makes setupMap keep re-adding it after
     * refreshes.
     */
    public class drawRoute extends AsyncTask<Void, Void, Void> {

        WebServiceUrl url;
        List<NameValuePair> nameValuePairs;
        JSONParser jsonParser;
        String status;
        String message,unitId,previousTimeStamp;
        long currentTimeStamp;
        int typeFlag=0;

        Double lat,lang;
        ArrayList<LatLng> coordList;

        public drawRoute() {
            coordList = new ArrayList<>();
            url = new WebServiceUrl();
            nameValuePairs = null;
            jsonParser = new JSONParser();
            status = "failure";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses its own progress dialog field, apart from the one the refresh rounds dismiss.
            dp1 = new Dialog_Progress(getActivity());
            dp1.show();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat dateFormatLocal = new SimpleDateFormat(
                    "yyyy-MMM-dd HH:mm:ss");

            Date currenTimeZone = null;
            try {
                currenTimeZone = dateFormatLocal.parse(dateFormatLocal.format(new Date()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Current epoch seconds, worked out the same way as in getUnitDetails.
            currentTimeStamp = dateToTimestamp(sdf.format(currenTimeZone));

            typeFlag = getActivity().getSharedPreferences("tracktor_unit", getActivity().MODE_PRIVATE).getInt("type",0);
            unitId = getActivity().getSharedPreferences("tracktor_unit", getActivity().MODE_PRIVATE).getString("selectedTrackId","0");
            // type selects how far back the window starts: 1 is 3 hours (10800 s), 2 is 8 hours
            // (28800 s), 3 is 24 hours (86400 s), 4 is 3 days (259200 s) and 5 is 7 days (604800
            // s).
            if(typeFlag==1){
                previousTimeStamp=""+(currentTimeStamp-(3*60*60));
            }else if(typeFlag==2){
                previousTimeStamp=""+(currentTimeStamp-(8*60*60));
            }else if(typeFlag==3){
                previousTimeStamp=""+(currentTimeStamp-(24*60*60));
            }else if(typeFlag==4){
                previousTimeStamp=""+(currentTimeStamp-(3*24*60*60));
            }else if(typeFlag==5){
                previousTimeStamp=""+(currentTimeStamp-(7*24*60*60));
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            nameValuePairs = new ArrayList<NameValuePair>();
            JSONObject param = new JSONObject();
            try {

                // ival1 to ival2 is the requested interval in epoch seconds, from
                // previousTimeStamp up to now.
                param.put("itemId", Integer.parseInt(unitId));
                param.put("type", 1);
                param.put("ival2",currentTimeStamp);
                param.put("ival1", Long.parseLong(previousTimeStamp));
                param.put("flags", 0);
                param.put("flagsMask", 0);
                param.put("loadLocations", true);
                param.put("loadCount", "0xffffffff");

            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            nameValuePairs.add(new BasicNameValuePair("svc",
                    "messages/load_interval"));
            nameValuePairs.add(new BasicNameValuePair("params", param + ""));
            nameValuePairs.add(new BasicNameValuePair("ssid", pref.getString(
                    "ssid", "")));

            JSONObject json = jsonParser.makeHttpRequest(url.login, "POST",
                    nameValuePairs);
            Log.e("Messages_Unit", json.toString());
            try {

                if (!json.has("error")) {

                    JSONArray ja = json.getJSONArray("messages");

                    for (int i = 0; i < ja.length(); i++) {

                        JSONObject inObj = ja.getJSONObject(i);

                        // Messages without both y and x are skipped, so coordList holds only
                        // positioned messages, in the order the server sent them.
                        if(inObj.has("y") && inObj.has("x")) {

                            lat = inObj.getDouble("y");
                            lang = inObj.getDouble("x");

                            LatLng latLng = new LatLng(lat, lang);
                            coordList.add(latLng);
                        }
                    }

                    status = "success";

                } else {
                    // Known error codes become readable text for the toast; any other code leaves
                    // status as failure, which is shown as it is. Any status but success skips
                    // drawing.
                    if (json.has("error")) {
                        if (json.getInt("error") == 1001) {
                            status = "No messages for selected interval";
                        } else if (json.getInt("error") == 7) {
                            status = "Access Denied";
                        } else if (json.getInt("error") == 9) {
                            status = "Authorization server is unavailable";
                        } else if (json.getInt("error") == 1003) {
                            status = "Only one request is allowed at the moment";
                        }
                        // Toasts need the main thread, so the text is posted there from the
                        // background thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), status, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                Log.e("Messages_Unit", e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
                if(status.equalsIgnoreCase("success")) {
                    // drawFlag together with the kept polylineOptions lets setupMap re-add this
                    // route after each mMap.clear().
                    drawFlag = true;
                    polylineOptions = new PolylineOptions();
                    polylineOptions.addAll(coordList);
                    polylineOptions.width(6);
                    polylineOptions.color(Color.rgb(231,25,50));
                    polyline_route = mMap.addPolyline(polylineOptions);

                    // The camera moves to the last point received; with no points an empty line is
                    // added and the camera stays.
                    if (!coordList.isEmpty())
                        mMap.animateCamera(CameraUpdateFactory
                                .newLatLng(coordList.get(coordList.size()-1)));
                    dp1.dismiss();
                }
            if(dp1.isShowing()){
                dp1.dismiss();
            }
            }

        }

    /**
     * Entry point for route drawing; offline it only shows a toast.
     */
    public void route(){
        if (CheckNetworkConnection.isConnectionAvailable(ctx)) {
            new drawRoute().execute();
        } else {
            Toast.makeText(getActivity(), "Internet Issue!",Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Centres the map on one unit at zoom 15 and opens its window. Clearing drawFlag drops any
     * drawn route at the next redraw, and setting index keeps this unit focused across later
     * redraws.
     */
    public void focusOnPin(final int index){

        drawFlag = false;
        Double lat = Double.parseDouble(global.getInstance().objects.get(index).get("latitude"));
        Double lng = Double.parseDouble(global.getInstance().objects.get(index).get("longitude"));
        this.index = index;

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
        Marker m = global.getInstance().markers_index.get(index).get(index);
        m.showInfoWindow();

    }

    /**
     * Lets setupMap redraw again once the fragment is back in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        instanceState = false;
    }

    /**
     * While stopped, setupMap calls loginAgain instead of drawing. With isChecked set, that logs
     * in and starts another round, so rounds go on in the background until onResume; without it
     * the cycle stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        instanceState = true;
    }

    // polls recent messages of hw 646 units for SOS and fall alarms
    public void checkFall(){
        // devices restarts from the stored blinking_Ids, so entries written elsewhere, such as by
        // the alerts in setupMap, are kept.
        if(getActivity().getSharedPreferences("tracktor_setup",getActivity().MODE_PRIVATE).contains("blinking_Ids")){
            devices = getActivity().getSharedPreferences("tracktor_setup",getActivity().MODE_PRIVATE).getString("blinking_Ids", "");
        }else{
            devices="";
        }
        playAlarm=false;
        for (int j = 0; j < global.getInstance().objects.size(); j++) {
            // Only units with hw 646 are polled; all other hardware is skipped.
            if(global.getInstance().objects.get(j).get("hw").equalsIgnoreCase("646")) {

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat dateFormatLocal = new SimpleDateFormat(
                        "yyyy-MMM-dd HH:mm:ss");
                Date currenTimeZone = null;
                try {
                    // Current time, cut to whole seconds, marks the end of the polled window.
                    currenTimeZone = dateFormatLocal.parse(dateFormatLocal.format(new Date()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }


                // A unit with a setup_j entry is polled through the unit stored at that entry over
                // the last 90 seconds and checked for SOS and fall alarms; a unit without one is
                // polled itself over the last 60 seconds and checked for SOS only.
                if(getActivity().getSharedPreferences("tracktor_setup", getActivity().MODE_PRIVATE).contains("setup_"+j)){

                    // setup_j holds a position in global objects, and that unit's unit_id is the
                    // item polled; 888 is only the default for a missing key, which the contains
                    // check has ruled out.
                    final int deviceId = Integer.parseInt(global.getInstance().objects.get(getActivity().getSharedPreferences("tracktor_setup", getActivity().MODE_PRIVATE).getInt("setup_"+j,888)).get("unit_id"));
                    // A GET request with the params object written inline and unquoted keys;
                    // loadCount limits the reply to 150 messages.
                    String checkFallUrl = "https://sdk.gpsplatform.example/ajax.html?svc=messages/load_interval&params={itemId:" + deviceId + ",type:1,ival1:" + (dateToTimestamp(sdf.format(currenTimeZone)) - (90)) + ",ival2:" + dateToTimestamp(sdf.format(currenTimeZone)) + ",flags:0,flagsMask:0,loadLocations:false,loadCount:150}&ssid=" + pref.getString("ssid", "");

                    // j is copied into a final local so the callback, which runs after the loop
                    // has moved on, still knows the unit index.
                    final int finalJ = j;

                    Ion.with(this)
                            .load(checkFallUrl)
                            .setLogging("check_fall", 1).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (e == null && !result.has("error")) {

                                JsonArray jsonArrayMessages = result.get("messages").getAsJsonArray();

                                // Messages are walked from the last received to the first.
                                for (int i = jsonArrayMessages.size() - 1; i >= 0; i--) {

                                    JsonObject jsonObject = jsonArrayMessages.get(i).getAsJsonObject();

                                    // The dedup key is @ plus the unit index plus the message time
                                    // t; unit 2 with t 12345 gives @212345, and once appended to
                                    // previousSOSTimestamp that SOS message never alerts again.
                                    if (jsonObject.has("et") && jsonObject.get("et").getAsString().equalsIgnoreCase("SOS") && !previousSOSTimestamp.contains("@" + finalJ + jsonObject.get("t").getAsString())) {

                                            // devices gains index@unitId, comma-separated after
                                            // the first entry; empty becomes 2@77, and 2@77 then
                                            // becomes 2@77,5@81.
                                            if (devices.length() == 0) {
                                                devices = devices + finalJ + "@" + deviceId;
                                            } else {
                                                devices = devices + "," + finalJ + "@" + deviceId;
                                            }

                                            getActivity().getSharedPreferences("tracktor_setup", getActivity().MODE_PRIVATE).edit().putString("blinking_Ids", devices).commit();
                                            Log.e("blinking_Ids", devices);

                                            getActivity().getSharedPreferences("tracktor_setup", getActivity().MODE_PRIVATE).edit().putBoolean("blinking", true).commit();
                                            previousSOSTimestamp = previousSOSTimestamp + ",@" + finalJ + jsonObject.get("t").getAsString();

                                            ((MainActivity) getActivity()).changeAdapter();
                                            ((MainActivity) getActivity()).toggle_open();
                                            ((MainActivity) getActivity()).flashBeepVibrate(true);
                                    }
                                    // Reads the p object of every message; fall_alarm equal to 1
                                    // triggers the fall alert.
                                    JsonObject jsonObjectP = jsonObject.get("p").getAsJsonObject();

                                    if (jsonObjectP.has("fall_alarm") && jsonObjectP.get("fall_alarm").getAsInt() == 1) {

                                        if (!previousFallTimestamp.contains("@" + finalJ + jsonObject.get("t").getAsString())) {

                                                if (devices.length() == 0) {
                                                    devices = devices + finalJ + "@" + deviceId;
                                                } else {
                                                    devices = devices + "," + finalJ + "@" + deviceId;
                                                }

                                                getActivity().getSharedPreferences("tracktor_setup", getActivity().MODE_PRIVATE).edit().putString("blinking_Ids", devices).commit();
                                                Log.e("blinking_Ids", devices);

                                                getActivity().getSharedPreferences("tracktor_setup", getActivity().MODE_PRIVATE).edit().putBoolean("blinking", true).commit();
                                                previousFallTimestamp = previousFallTimestamp + ",@" + finalJ + jsonObject.get("t").getAsString();

                                                ((MainActivity) getActivity()).changeAdapter();
                                                ((MainActivity) getActivity()).toggle_open();
                                                ((MainActivity) getActivity()).flashBeepVibrate(true);

                                        }

                                        // The loop stops at the first fall message met, whether or
                                        // not it was new, so fall messages received before it are
                                        // not checked.
                                        break;

                                    }
                                }
                            }
                        }
                    });
                }else {

                    // Here deviceId is unit j's own id, so the devices entry pairs j with itself.
                    final int deviceId = Integer.parseInt(global.getInstance().objects.get(j).get("unit_id"));

                    String checkFallUrl = "https://sdk.gpsplatform.example/ajax.html?svc=messages/load_interval&params={itemId:" + deviceId + ",type:1,ival1:" + (dateToTimestamp(sdf.format(currenTimeZone)) - (60)) + ",ival2:" + dateToTimestamp(sdf.format(currenTimeZone)) + ",flags:0,flagsMask:0,loadLocations:false,loadCount:150}&ssid=" + pref.getString("ssid", "");

                    final int finalJ1 = j;
                    Ion.with(this)
                            .load(checkFallUrl)
                            .setLogging("check_fall", 1).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (e == null && !result.has("error")) {

                                JsonArray jsonArrayMessages = result.get("messages").getAsJsonArray();

                                // Only SOS events count in this branch; fall_alarm values are not
                                // read.
                                for (int i = jsonArrayMessages.size() - 1; i >= 0; i--) {

                                    JsonObject jsonObject = jsonArrayMessages.get(i).getAsJsonObject();

                                    if (jsonObject.has("et") && jsonObject.get("et").getAsString().equalsIgnoreCase("SOS") && !previousSOSTimestamp.contains("@" + finalJ1 + jsonObject.get("t").getAsString())) {

                                        if (devices.length() == 0) {
                                            devices = devices + finalJ1 + "@" + deviceId;
                                        } else {
                                            devices = devices + "," + finalJ1 + "@" + deviceId;
                                        }

                                        getActivity().getSharedPreferences("tracktor_setup", getActivity().MODE_PRIVATE).edit().putString("blinking_Ids", devices).commit();
                                        Log.e("blinking_Ids", devices);

                                        getActivity().getSharedPreferences("tracktor_setup", getActivity().MODE_PRIVATE).edit().putBoolean("blinking", true).commit();
                                        previousSOSTimestamp = previousSOSTimestamp + ",@" + finalJ1 + jsonObject.get("t").getAsString();

                                        ((MainActivity) getActivity()).changeAdapter();
                                        ((MainActivity) getActivity()).toggle_open();
                                        ((MainActivity) getActivity()).flashBeepVibrate(true);

                                    }

                                }
                            }
                        }
                    });
                }

            }
        }

    }

    /**
     * After state is saved, setupMap stops redrawing until onResume clears the flag again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        instanceState=true;
    }

    /**
     * Redraws the whole map from global objects after each round, rebuilds the marker registries,
     * fires battery and speed alerts, redraws or restores the fence and the focused unit, then
     * starts the next getUnitDetails round, the fall check and the device settings fetch.
     */
    public void setupMap(){
        try {
            if (!instanceState) {

                // When back in tracktor_unit is true, the side list is left untouched.
                if (!getActivity().getSharedPreferences("tracktor_unit", getActivity().MODE_PRIVATE).getString("back", "false").equalsIgnoreCase("true")) {
                    if (!listFlag) {
                        ((MainActivity) getActivity()).initList();
                        listFlag = true;
                    } else {
                        ((MainActivity) getActivity()).changeAdapter();
                    }
                }

                // Everything on the map is removed, so route, fence polygon and fence dots are all
                // re-added below; map and the global marker lists are emptied to match, while
                // markerHashMap is only overwritten by index.
                mMap.clear();
                map.clear();
                global.getInstance().markers_index.clear();
                global.getInstance().markers.clear();

                // The route is re-added from the kept options rather than loaded again.
                if (drawFlag)
                    mMap.addPolyline(polylineOptions);

                for (int i = 0; i < global.getInstance().objects.size(); i++) {

                    // A unit that never got position data has no latitude, and parsing it throws
                    // into the outer catch, which skips the rest of this redraw.
                    lat = Double.parseDouble(global.getInstance().objects.get(i).get("latitude"));
                    lng = Double.parseDouble(global.getInstance().objects.get(i).get("longitude"));
                    String unitLocation = global.getInstance().objects.get(i).get("unit_location");

                    final LatLng unitPosition = new LatLng(lat, lng);

                    final int finalI = i;
                    // An entry without active throws here and is swallowed, leaving that unit
                    // without a marker while the loop continues.
                    try{
                        Marker marker = null;
                        if (global.getInstance().objects.get(i).get("active").equalsIgnoreCase("y")) {
                            marker = mMap.addMarker(new MarkerOptions()
                                    .position(unitPosition)
                                    .title(unitLocation)
                                    .icon(BitmapDescriptorFactory
                                            .fromResource(R.mipmap.greenpin))
                            );
                        } else if (global.getInstance().objects.get(i).get("active")
                                .equalsIgnoreCase("p")) {
                            marker = mMap.addMarker(new MarkerOptions()
                                    .position(unitPosition)
                                    .title(unitLocation)
                                    .icon(BitmapDescriptorFactory
                                            .fromResource(R.mipmap.yellowpin))
                            );
                        } else if (global.getInstance().objects.get(i).get("active")
                                .equalsIgnoreCase("n")) {
                            marker = mMap.addMarker(new MarkerOptions()
                                    .position(unitPosition)
                                    .title(unitLocation)
                                    .icon(BitmapDescriptorFactory
                                            .fromResource(R.mipmap.redpin))
                            );
                        }
                        // The same two map objects are appended once per unit, so every element of
                        // markers and markers_index is one shared map.
                        map.put(marker, i);
                        markerHashMap.put(i, marker);
                        global.getInstance().markers_index.add(markerHashMap);
                        global.getInstance().markers.add(map);
                    }catch (Exception e){
                    }
                    // Only the first unit of the first redraw moves the camera; cameraFlag stops
                    // later redraws from pulling the view back.
                    if (cameraFlag) {

                    } else {
                        mMap.animateCamera(CameraUpdateFactory
                                .newLatLng(unitPosition));
                        cameraFlag = true;
                    }

                    // setup_i marks a unit with alert settings; its value is the position of the
                    // unit whose data is tested, while the devices entry is written for unit i.
                    if(getActivity().getSharedPreferences("tracktor_setup",getActivity().MODE_PRIVATE).contains("setup_"+finalI)){
                        final int setUpIndex = getActivity().getSharedPreferences("tracktor_setup",getActivity().MODE_PRIVATE).getInt("setup_"+finalI,888);

                        if(getActivity().getSharedPreferences("tracktor_setup",getActivity().MODE_PRIVATE).getBoolean("battery_"+finalI,false)) {
                            // Battery alert only for units reporting a percentage: battery 8%
                            // parses to 8, which is at most 10, so blinking starts and the drawer
                            // opens.
                            if (global.getInstance().objects.get(setUpIndex).get("battery_flag").equalsIgnoreCase("y") && Integer.parseInt(global.getInstance().objects.get(setUpIndex).get("battery").toString().replace("%", "").toString()) <= 10) {
                                if (getActivity().getSharedPreferences("tracktor_setup", getActivity().MODE_PRIVATE).contains("blinking_Ids")) {
                                    devices = getActivity().getSharedPreferences("tracktor_setup", getActivity().MODE_PRIVATE).getString("blinking_Ids", "");
                                }
                                if (devices.length() == 0) {
                                    devices = devices + finalI + "@" + global.getInstance().objects.get(finalI).get("unit_id");
                                } else {
                                    devices = devices + "," + finalI + "@" + global.getInstance().objects.get(finalI).get("unit_id");
                                }
                                getActivity().getSharedPreferences("tracktor_setup", getActivity().MODE_PRIVATE).edit().putString("blinking_Ids", devices).commit();
                                getActivity().getSharedPreferences("tracktor_setup", getActivity().MODE_PRIVATE).edit().putBoolean("blinking", true).commit();
                                ((MainActivity) getActivity()).changeAdapter();
                                ((MainActivity) getActivity()).flashBeepVibrate(true);
                                ((MainActivity) getActivity()).toggle_open();
                            }
                        }
                        // Speed alert: the text 72 km/h parses to 72, which alerts with speed_i at
                        // 60 but not at 80. The threshold defaults to 0, so an enabled alert with
                        // no stored value fires on every redraw.
                        if (getActivity().getSharedPreferences("tracktor_setup", getActivity().MODE_PRIVATE).getBoolean("isSpeed_"+finalI,false)) {

                            int speedSetup = getActivity().getSharedPreferences("tracktor_setup", getActivity().MODE_PRIVATE).getInt("speed_"+finalI, 0);
                            int tmpSpeed = Integer.parseInt(global.getInstance().objects.get(setUpIndex).get("speed").toString().replace(" km/h", "").toString());

                            if (tmpSpeed >= speedSetup) {
                                if (getActivity().getSharedPreferences("tracktor_setup", getActivity().MODE_PRIVATE).contains("blinking_Ids"))
                                    devices = getActivity().getSharedPreferences("tracktor_setup", getActivity().MODE_PRIVATE).getString("blinking_Ids", "");
                                if (devices.length() == 0) {
                                    devices = devices + finalI + "@" + global.getInstance().objects.get(finalI).get("unit_id");
                                } else {
                                    devices = devices + "," + finalI + "@" + global.getInstance().objects.get(finalI).get("unit_id");
                                }

                                getActivity().getSharedPreferences("tracktor_setup", getActivity().MODE_PRIVATE).edit().putString("blinking_Ids", devices).commit();

                                getActivity().getSharedPreferences("tracktor_setup", getActivity().MODE_PRIVATE).edit().putBoolean("blinking", true).commit();

                                ((MainActivity) getActivity()).changeAdapter();
                                ((MainActivity) getActivity()).flashBeepVibrate(true);
                                ((MainActivity) getActivity()).toggle_open();

                            }
                        }
                    }


                }

                // A closed fence is re-added from rectOptions and tested against the new marker
                // positions.
                if (isGeoFence) {
                    mMap.addPolygon(rectOptions);
                    for(int i=0;i<val.size();i++){
                        mMap.addMarker(new MarkerOptions()
                                .position(val.get(i))
                                .icon(BitmapDescriptorFactory
                                        .fromResource(R.mipmap.dot_24))
                                .anchor(.5f, .5f));
                    }
                    monitorGeoFence();
                }else{

                    // With no fence in memory a stored one is restored on the first redraw only;
                    // Draw_Map_polyline then redraws any outline still being drawn, or nothing
                    // when val is empty.
                    if(!plotGeoFlag) {
                        plot_GeoFence_IfExist();
                        plotGeoFlag = true;
                    }

                    Draw_Map_polyline();
                }
                // 5000 means no unit is focused; otherwise the remembered unit is centred and its
                // window reopened, unless mapClickFlag is set.
                if (index != 5000) {
                    focusedMarker = global.getInstance().markers_index.get(index).get(index);
                } else {
                    focusedMarker = null;
                }
                if (focusedMarker != null && !mapClickFlag) {
                    mMap.animateCamera(CameraUpdateFactory
                            .newLatLng(focusedMarker.getPosition()));
                    focusedMarker.showInfoWindow();
                    isMarkerWindowOpen = true;
                }

                instanceState = false;

                // Starting the next round here is what keeps the refresh going; its onPostExecute
                // calls setupMap again.
                if (CheckNetworkConnection.isConnectionAvailable(ctx)) {
                    new getUnitDetails().execute();
                } else {
                    Toast.makeText(getActivity(), "Internet Issue!",Toast.LENGTH_SHORT).show();
                }

                // The fall check runs alongside the next round, since its requests are
                // asynchronous.
                checkFall();

                ((MainActivity)getActivity()).getDeviceSettings();
            } else {
                // Reached while the fragment is stopped or its state has been saved.
                loginAgain();
            }
        }catch (Exception e){
            // a unit that can't be shown must not stop the refresh
            e.printStackTrace();
            // Keeps the cycle alive after a failure; this round's fall check and device settings
            // fetch are skipped.
            if (CheckNetworkConnection.isConnectionAvailable(ctx))
                new getUnitDetails().execute();
        }

    }

    /**
     * Prepares the fence dialog and picks the next step: with no fence it starts drawing mode and
     * leaves the dialog for Draw_Map to show; with a fence it opens the create or edit choice. The
     * dialog itself names and uploads the fence, or undoes it.
     */
    public void showGeoDialog() {

        geoDialog = new Dialog(getActivity());
        geoDialog.setCanceledOnTouchOutside(false);
        geoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        geoDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        // Transparent background here and, further down, top-left placement below the action bar
        // with dimming off, so the map stays visible beside the dialog.
        geoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.R.color.transparent));
        geoDialog.setContentView(R.layout.dialog_geofence);

        final EditText geoName = (EditText) geoDialog.findViewById(R.id.edtGeoName);
        Button createGeo = (Button) geoDialog.findViewById(R.id.btnCreateGeo);
        Button back = (Button) geoDialog.findViewById(R.id.btnBack);
        ImageButton undo = (ImageButton) geoDialog.findViewById(R.id.btnUndo);

        geoDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Once a fence has been named, the stored name is filled in and the button
                // relabelled for saving.
                if(pref.getBoolean("isGeoName",false)){
                    geoName.setText(pref.getString("geoName",""));
                    createGeo.setText("Save Geo Fence");
                }
            }
        });

        createGeo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name keeps the dialog open and shows a toast.
                if(geoName.length()>0) {
                    geoDialog.dismiss();
                    edt.putString("geoName", geoName.getText().toString());
                    edt.putBoolean("isGeoName",true);
                    edt.commit();
                    flashBeepVibrateCount = 0;
                    if (!isGeoFence)
                        isGeoFence = true;

                    if (CheckNetworkConnection.isConnectionAvailable(getActivity())) {

                        // Vertices are sent as objects with y latitude, x longitude and r 0, in
                        // tap order.
                        JSONArray jsonArray = new JSONArray();
                        for (int i = 0; i < val.size(); i++) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("y", val.get(i).latitude);
                                jsonObject.put("x", val.get(i).longitude);
                                jsonObject.put("r", 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            jsonArray.put(jsonObject);
                        }
                        // the zone is stored in a per-user resource; look it up or create it first
                        if (!pref.contains("geoId")) {
                            // The resource named uid followed by _geofence_apps is searched among
                            // the user's resources, and its id is cached as geoId.
                            Ion.with(getActivity())
                                    .load("https://sdk.gpsplatform.example/ajax.html?svc=core/search_items&params={spec:{itemsType:avl_resource,propName:sys_user_creator,propValueMask:*,sortType:sys_user_creator},force:1,flags:1,from:0,to:50}&ssid=" + pref.getString("ssid", "").toString().trim())
                                    .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    if (e != null) {
                                        Toast.makeText(getActivity(), "Unable to create geofence on server due to low internet connection!", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    Log.e("abc_res", result.toString());
                                    Boolean geoId = false;
                                    // When resources exist but none has that name, or none exist
                                    // at all, a resource with that name is created and its new id
                                    // cached before the zone is created in it.
                                    if (result.get("totalItemsCount").getAsInt() > 0) {
                                        JsonArray ja = result.getAsJsonArray("items");

                                        for (int i = 0; i < ja.size(); i++) {
                                            JsonObject inObj = ja.get(i).getAsJsonObject();

                                            if (inObj.get("nm").getAsString().equalsIgnoreCase(pref.getString("uid", "").toString().trim() + "_geofence_apps")) {
                                                edt.putInt("geoId", inObj.get("id").getAsInt());
                                                edt.commit();
                                                geoId = true;
                                                break;
                                            }
                                        }

                                        if (!geoId) {
                                            Ion.with(getActivity())
                                                    .load("https://sdk.gpsplatform.example/ajax.html?svc=core/create_resource&params={creatorId:" + pref.getString("uid", "").toString().trim() + ",name:" + pref.getString("uid", "").toString().trim() + "_geofence_apps}&ssid=" + pref.getString("ssid", "").toString().trim())
                                                    .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                                                @Override
                                                public void onCompleted(Exception e, JsonObject result) {
                                                    if (e == null && !result.has("error")) {
                                                        edt.putInt("geoId", result.get("id").getAsInt());
                                                        edt.commit();
                                                        // update_zone with callMode create adds the zone
                                                        // under the cached geoId; the name is JSON-quoted
                                                        // and URI-encoded so spaces and quotes survive the
                                                        // query string.
                                                        String url = "https://sdk.gpsplatform.example/ajax.html?svc=resource/update_zone&params={itemId:" + pref.getInt("geoId", 0) + ",id:1,callMode:create,n:" + Uri.encode(JSONObject.quote(geoName.getText().toString())) + ",t:2,w:7,p:" + jsonArray.toString() + ",d:{addr:0,rideBegin:0,rideEnd:0,color:8900}}&ssid=" + pref.getString("ssid","").toString().trim();
                                                        Ion
                                                                .with(getActivity())
                                                                .load(url)
                                                                .setLogging("log_geofence",
                                                                        1).asJsonArray()
                                                                .setCallback(new FutureCallback<JsonArray>() {
                                                                    @Override
                                                                    public void onCompleted(
                                                                            Exception e,
                                                                            JsonArray result) {
                                                                        if (e == null
                                                                                && result.isJsonArray()) {
                                                                            Log.e("update_zone",
                                                                                    result.toString());
                                                                            try {
                                                                                // The reply's first element is kept as geoFenceId,
                                                                                // the zone id removeGeoFence deletes later; a reply
                                                                                // of another shape leaves the earlier id.
                                                                                edt.putInt("geoFenceId", result.get(0).getAsInt()).commit();
                                                                            } catch (Exception e2) {
                                                                            }
                                                                        }
                                                                    }
                                                                });
                                                    } else {
                                                        Toast.makeText(getActivity(), "Unknown Error !", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        } else {
                                            String url = "https://sdk.gpsplatform.example/ajax.html?svc=resource/update_zone&params={itemId:" + pref.getInt("geoId", 0) + ",id:1,callMode:create,n:" + Uri.encode(JSONObject.quote(geoName.getText().toString())) + ",t:2,w:7,p:" + jsonArray.toString() + ",d:{addr:0,rideBegin:0,rideEnd:0,color:8900}}&ssid=" + pref.getString("ssid", "").toString().trim();
                                            Ion
                                                    .with(getActivity())
                                                    .load(url)
                                                    .setLogging("log_geofence",
                                                            1).asJsonArray()
                                                    .setCallback(new FutureCallback<JsonArray>() {
                                                        @Override
                                                        public void onCompleted(Exception e,
                                                                                JsonArray result) {
                                                            if (e == null
                                                                    && result.isJsonArray()) {
                                                                Log.e("update_zone",
                                                                        result.toString());
                                                                try {
                                                                    edt.putInt("geoFenceId", result.get(0).getAsInt()).commit();
                                                                } catch (Exception e2) {
                                                                }
                                                            }
                                                        }
                                                    });
                                        }
                                    } else {

                                        Ion.with(getActivity())
                                                .load("https://sdk.gpsplatform.example/ajax.html?svc=core/create_resource&params={creatorId:" + pref.getString("uid", "").toString().trim() + ",name:" + pref.getString("uid", "").toString().trim() + "_geofence_apps}&ssid=" + pref.getString("ssid", "").toString().trim())
                                                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                                            @Override
                                            public void onCompleted(Exception e, JsonObject result) {
                                                Log.e("abc_totalItems_else", "" + result);
                                                if (e == null && !result.has("error")) {
                                                    edt.putInt("geoId", result.get("id").getAsInt());
                                                    edt.commit();
                                                    String url = "https://sdk.gpsplatform.example/ajax.html?svc=resource/update_zone&params={itemId:" + pref.getInt("geoId", 0) + ",id:1,callMode:create,n:" + Uri.encode(JSONObject.quote(geoName.getText().toString())) + ",t:2,w:7,p:" + jsonArray.toString() + ",d:{addr:0,rideBegin:0,rideEnd:0,color:8900}}&ssid=" + pref.getString("ssid", "").toString().trim();
                                                    Ion
                                                            .with(getActivity())
                                                            .load(url)
                                                            .setLogging("log_geofence",
                                                                    1).asJsonArray()
                                                            .setCallback(new FutureCallback<JsonArray>() {
                                                                @Override
                                                                public void onCompleted(
                                                                        Exception e,
                                                                        JsonArray result) {
                                                                    if (e == null
                                                                            && result.isJsonArray()) {
                                                                        Log.e("update_zone",
                                                                                result.toString());
                                                                        try {
                                                                            edt.putInt("geoFenceId", result.get(0).getAsInt()).commit();
                                                                        } catch (Exception e2) {
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                } else {
                                                    Toast.makeText(getActivity(), "Unknown Error !", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            // With geoId already cached, the zone is created directly without the
                            // resource search.
                            String url = "https://sdk.gpsplatform.example/ajax.html?svc=resource/update_zone&params={itemId:" + pref.getInt("geoId", 0) + ",id:1,callMode:create,n:" + Uri.encode(JSONObject.quote(geoName.getText().toString())) + ",t:2,w:7,p:" + jsonArray.toString() + ",d:{addr:0,rideBegin:0,rideEnd:0,color:8900}}&ssid=" + pref.getString("ssid", "").toString().trim();
                            Ion.with(getActivity()).load(url).setLogging("log_geofence", 1)
                                    .asJsonArray().setCallback(new FutureCallback<JsonArray>() {
                                @Override
                                public void onCompleted(Exception e, JsonArray result) {
                                    if (e == null && result.isJsonArray()) {
                                        Log.e("update_zone", result.toString());
                                        try {
                                            edt.putInt("geoFenceId", result.get(0).getAsInt());
                                            edt.commit();
                                        } catch (Exception e2) {
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        Toast.makeText(getActivity(), "Unable to create geofence on server due to low internet connection!", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(getActivity(),"Name Shouldn't be empty!",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Undo drops the fence everywhere: map shapes, vertices, stored name, the TinyDB store and
        // the server zone. setupMap runs before tinyDB.clear, and it does not restore the stored
        // fence only because plotGeoFlag was already set by the first redraw.
        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isGeoFence = false;
                val.clear();

                for(Polyline line : polyLines)
                {
                    line.remove();
                }

                polyline.remove();
                polygon.remove();
                edt.putBoolean("isGeoName",false);
                edt.putString("geoName","");
                edt.commit();

                setupMap();
                tinyDB.clear();
                removeGeoFence();
                geoDialog.dismiss();
            }
        });
        // Back discards the points only when the fence was never closed; a closed fence stays. The
        // bottom bar is then reset to show the track tab as active.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!isGeoFence) {
                    val.clear();
                    for(Polyline line : polyLines)
                    {
                        line.remove();
                    }
                    polyline.remove();
                    polygon.remove();
                }
                Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.frameLayout);
                if (f instanceof MenuFragment) {
                    ((MenuFragment) f).track.setImageResource(R.mipmap.bottombar_track_active);
                    ((MenuFragment) f).settings.setImageResource(R.mipmap.bottombar_settings_inactive);
                    ((MenuFragment) f).info.setImageResource(R.mipmap.bottombar_info_inactive);
                    ((MenuFragment) f).geo.setImageResource(R.mipmap.bottombar_geofence_inactive);
                }

                geoDialog.dismiss();
            }
        });

        // Dismiss and cancel both reset the bottom bar the same way, whichever button closed the
        // dialog.
        geoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.frameLayout);
                if (f instanceof MenuFragment) {
                    ((MenuFragment) f).track.setImageResource(R.mipmap.bottombar_track_active);
                    ((MenuFragment) f).settings.setImageResource(R.mipmap.bottombar_settings_inactive);
                    ((MenuFragment) f).info.setImageResource(R.mipmap.bottombar_info_inactive);
                    ((MenuFragment) f).geo.setImageResource(R.mipmap.bottombar_geofence_inactive);
                }
            }
        });
        geoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.frameLayout);
                if (f instanceof MenuFragment) {
                    ((MenuFragment) f).track.setImageResource(R.mipmap.bottombar_track_active);
                    ((MenuFragment) f).settings.setImageResource(R.mipmap.bottombar_settings_inactive);
                    ((MenuFragment) f).info.setImageResource(R.mipmap.bottombar_info_inactive);
                    ((MenuFragment) f).geo.setImageResource(R.mipmap.bottombar_geofence_inactive);
                }
            }
        });

        WindowManager.LayoutParams wmlp = geoDialog.getWindow().getAttributes();

        wmlp.gravity = Gravity.TOP | Gravity.LEFT;
        wmlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        int actionBarHeight = 0;
        final TypedValue tv = new TypedValue();
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        wmlp.x = 0;  //x position
        // The y offset is the action bar height in pixels, or 0 when the theme has no
        // actionBarSize.
        wmlp.y = actionBarHeight;   //y position

        // Without a fence the dialog is not shown here: drawing mode starts, and Draw_Map shows it
        // once a double tap closes the outline.
        if(!isGeoFence){
            Toast.makeText(getActivity(), "Please Draw geoFence!", Toast.LENGTH_SHORT).show();
            Is_MAP_Moveable=false;
        }else {
            showeditCreateGeoDialog();
        }
    }

    /**
     * Offers three choices for an existing fence: start a new one, edit the current one in
     * geoDialog, or go back. It relies on the geoDialog that showGeoDialog has just built.
     */
    public void showeditCreateGeoDialog() {

        final Dialog editGeoDialog = new Dialog(getActivity());
        editGeoDialog.setCanceledOnTouchOutside(false);
        editGeoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editGeoDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        editGeoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.R.color.transparent));
        editGeoDialog.setContentView(R.layout.dialog_editgeofence);

        Button createGeo = (Button) editGeoDialog.findViewById(R.id.btnCreateGeo);
        Button back = (Button) editGeoDialog.findViewById(R.id.btnBack);
        Button editGeo = (Button) editGeoDialog.findViewById(R.id.btnEditGeo);

        WindowManager.LayoutParams wmlp = editGeoDialog.getWindow().getAttributes();

        wmlp.gravity = Gravity.TOP | Gravity.LEFT;
        wmlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        int actionBarHeight = 0;
        final TypedValue tv = new TypedValue();
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        wmlp.x = 0;  //x position
        wmlp.y = actionBarHeight;   //y position

        createGeo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting over does the same cleanup as undo and then re-enters drawing mode, so
                // the next taps begin a new outline.
                isGeoFence = false;
                val.clear();
                for(Polyline line : polyLines)
                {
                    line.remove();
                }
                polyline.remove();
                polygon.remove();
                edt.putBoolean("isGeoName",false);
                edt.putString("geoName", "");
                edt.commit();
                setupMap();
                tinyDB.clear();

                    Toast.makeText(getActivity(), "Please Draw geoFence!", Toast.LENGTH_SHORT).show();
                    Is_MAP_Moveable=false;

                editGeoDialog.dismiss();
                removeGeoFence();
            }
        });

        // Editing centres the map on the first vertex and reopens the naming dialog, whose save
        // button creates the zone on the server again.
        editGeo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editGeoDialog.dismiss();

                if(isGeoFence){
                    mMap.animateCamera(CameraUpdateFactory
                            .newLatLng(val.get(0)));
                    geoDialog.show();
                }else{
                    Toast.makeText(getActivity(),"No geoFence found!",Toast.LENGTH_SHORT).show();
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the bottom bar to the track tab, as the other dialog listeners do.
                Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.frameLayout);
                if (f instanceof MenuFragment) {
                    ((MenuFragment) f).track.setImageResource(R.mipmap.bottombar_track_active);
                    ((MenuFragment) f).settings.setImageResource(R.mipmap.bottombar_settings_inactive);
                    ((MenuFragment) f).info.setImageResource(R.mipmap.bottombar_info_inactive);
                    ((MenuFragment) f).geo.setImageResource(R.mipmap.bottombar_geofence_inactive);
                }

                editGeoDialog.dismiss();
            }
        });

        editGeoDialog.show();

    }

    /**
     * Asks the server to delete zone geoFenceId from resource geoId; the reply is not read, so a
     * failed delete leaves the server zone in place while the local fence is already gone.
     */
    public void removeGeoFence() {

        String urlDel = "https://sdk.gpsplatform.example/ajax.html?svc=resource/update_zone&params={itemId:" + pref.getInt("geoId",0) + ",id:" + pref.getInt("geoFenceId",555) + ",callMode:delete}&ssid=" + pref.getString("ssid","").toString().trim();
        Ion.with(getActivity()).load(urlDel)
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
            }
        });
    }

    /**
     * With isChecked set, logs in again with the stored user and pass, saves the new session
     * fields including ssid, and starts a new detail round. Otherwise, and only while not stopped,
     * it logs out: clears isLoggedin and the cached geoId and opens LoginActivity.
     */
    public void loginAgain() {

        if (pref.getBoolean("isChecked", false)) {

            JsonObject param = new JsonObject();
            param.addProperty("user", pref.getString("user", ""));
            param.addProperty("password", pref.getString("pass", ""));
            Ion.with(getActivity())
                    .load("POST", "https://sdk.gpsplatform.example/ajax.html")
                    .setBodyParameter("svc", "core/login")
                    .setBodyParameter("params", "" + param)
                    .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    // A failed login does nothing more, so the refresh cycle ends there.
                    if (e == null && !result.has("error")) {
                        edt.putString("uid",result.get("uid").getAsString());
                        edt.putString("eid",result.get("eid").getAsString());
                        edt.putString("ssid",result.get("ssid").getAsString());
                        edt.putString("pi",result.get("pi").getAsString());
                        edt.putString("tm",result.get("tm").getAsString());
                        edt.commit();
                        new getUnitDetails().execute();
                    }
                }
            });

        }else{
            if(!instanceState) {
                if (dp.isShowing()) {
                    dp.dismiss();
                }
                getActivity()
                        .getSharedPreferences("tracktor", getActivity().MODE_PRIVATE)
                        .edit().putBoolean("isLoggedin", false).commit();
                // geoId is removed, so the next session searches for or creates the resource
                // again.
                getActivity().getSharedPreferences("tracktor", getActivity().MODE_PRIVATE).edit().remove("geoId").commit();
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                destroyAll();
                startActivity(intent);
                getActivity().finish();
            }
        }

    }

    /**
     * Starts a detail round from outside the fragment; the round then carries the cycle on through
     * setupMap.
     */
    public void callUnitDetails() {
        if (CheckNetworkConnection.isConnectionAvailable(getActivity())) {
            new getUnitDetails().execute();
        } else {
            Toast.makeText(getActivity(),
                    "Please check your internet connection!",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * After two seconds loads the second URL into the layout's WebView with JavaScript on; the
     * delay runs on a Handler tied to the calling thread, and v must already be inflated.
     */
    public void executeAuthorization(final String Aurl, final String Burl) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                WebView webView1 = (WebView)v.findViewById(R.id.webView);
                webView1.getSettings().setJavaScriptEnabled(true);
                webView1.loadUrl(Burl);
            }
        }, 2000);

    }

}
