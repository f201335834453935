/*
 * Runs the main screen of a GPS unit tracking app: it builds a side drawer with a device list,
 * hosts home, settings and info fragments in one container, and passes connectivity changes,
 * resumes and drawer actions on to the home fragment. On API 23 and later, startup waits for
 * location permission before init builds the views, and onPostResume finishes that wait.
 * Per-device alarm settings live in a setup preferences file under keys ending in the device's
 * position in the shared global objects list; the settings dialog and getDeviceSettings both write
 * them, and the dialog also sends them to a server. flashBeepVibrate runs a background loop that
 * vibrates, plays a looping sound and blinks the camera flash while an alert is on, and logout
 * stops that loop, clears session state and returns to the login screen.
 */
package com.wellezo.trctr;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Most fields are package-private and are filled by init, so methods that touch views or the
 * drawer (toggle, changeAdapter, changeView) only work once init has run.
 */
public class MainActivity extends AppCompatActivity {

    DrawerLayout drawerLayout;
    Vibrator mVibrator;
    MediaPlayer player;
    TextView count, trackName;
    Button back, view_waypoints;
    LinearLayout first, second;
    RadioGroup radioGroup;

    /**
     * Editor and preferences for the per-screen unit preferences (selected track, panel state,
     * route duration type); both stay null until init runs, which is why onDestroy checks edt
     * before using it.
     */
    SharedPreferences.Editor edt = null;
    SharedPreferences pref = null;
    /**
     * Set by the first back press and reset by a delayed task 2000 ms later; only a second press
     * inside that window leaves the activity.
     */
    boolean doubleBackToExitPressedOnce = false;

    TinyDB tinyDB;
    /**
     * The home fragment instance; init creates it only when it is still null, so repeated init
     * calls reuse the same object.
     */
    private Fragment mContent;

    /**
     * Needs init to have assigned drawerLayout and relativeLayout first; the drawer is locked
     * closed for swipes, so this and toggle_open are the ways it opens.
     */
    public void toggle()
    {
        if (drawerLayout.isDrawerOpen(relativeLayout))
        {
            drawerLayout.closeDrawers();
        }
        else
        {
            drawerLayout.openDrawer(relativeLayout);
        }
    }

    CheckNetworkConnection cnc;
    Boolean isFlash = false;
    /**
     * Static, so the camera handle is shared by every instance of this activity; the alarm loop
     * opens it lazily and both the loop and the stop path release it and set it back to null.
     */
    static Camera cam = null;
    Camera.Parameters p = null;
    Thread t = null;
    /**
     * Flash phase counter for the alarm loop: an even value turns the torch on and sets it to 1,
     * an odd value turns it off and sets it to 2, so the flash changes state on each 350 ms pass.
     */
    int i=0;
    /**
     * Set to true by the alarm thread on its first pass and back to false by the stop path;
     * flashBeepVibrate reads it to decide between starting a new thread and interrupting the
     * running one.
     */
    Boolean onGoing = false;
    /**
     * Set when the location permission request returns; onPostResume reads it to run the deferred
     * init once.
     */
    Boolean marshMallowFlag = false;
    Boolean flashFlag=false;
    /**
     * Loop condition of the alarm thread; written by flashBeepVibrate and read on every pass of
     * the loop.
     */
    Boolean threadAlert = false;
    /**
     * Alarm switches as 0 or 1, sent as strings in the settings request; reset to 0 each time the
     * dialog opens and set from the switches again on apply.
     */
    int isFall,isMonitor,isBattery,isSpeed;

    /**
     * Deletes the app's cache directory and everything in it, and ignores any exception, so a
     * failed delete leaves the cache as it was without telling the caller.
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth-first: each child is removed before its parent, and the first child that
     * cannot be deleted makes the whole call return false and leaves the rest in place.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // A directory can only be deleted once it is empty, which is why this runs after the loop;
        // for a plain file the loop is skipped and the file is deleted directly.
        return dir.delete();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        marshMallowFlag = false;
        // Wipes the unit preferences on every creation, so a selected track, route type or open
        // secondary panel from an earlier run does not come back.
        getSharedPreferences("tracktor_unit", MODE_PRIVATE).edit().clear().commit();
        // Runtime permissions exist from API 23; below that, location access was granted at
        // install and init runs at once.
        if (Build.VERSION.SDK_INT >=23 )
        {
            final String[] INITIAL_PERMS = {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            };

            // Request code 1000 is what onRequestPermissionsResult checks; when permission is
            // missing, init is put off until onPostResume finds it granted.
            if (!canAccessLocation())
                requestPermissions(INITIAL_PERMS, 1000);
            else
                init();
        }
        else
            init();

        // Listens for network connectivity changes for as long as the activity exists; registered
        // below and unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // This broadcast is sticky, so a connected state is delivered right after
                // registration; firstLaunch swallows that first delivery so the home fragment is
                // not logged in again at startup, and later reconnects call loginAgain.
                if(cnc.isConnectionAvailable(context))
                {
                    if(!firstLaunch)
                    {
                        // Only the home fragment can log in again; when another fragment is found
                        // in the container, the reconnect is ignored.
                        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content11);
                        if (f instanceof HomeFragment) {
                            ((HomeFragment) f).loginAgain();
                        }
                    }
                    else
                        firstLaunch = false;
                }
                else
                {
                    // On a lost connection the user gets a short toast and nothing else changes.
                    if (!cnc.isConnectionAvailable(context)) {
                        Toast.makeText(context,"Please check your internet connection!",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        // The matching unregisterReceiver is in onDestroy; a receiver left registered after
        // destruction would leak the activity.
        registerReceiver(receiver, filter);
    }

    BroadcastReceiver receiver;
    /**
     * Only records that the request finished and does not read grantResults; onPostResume checks
     * the real permission state before running init.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1000) {
            marshMallowFlag = true;
        }
    }

    /**
     * Both coarse and fine location must be granted; if either is missing, onCreate requests both.
     */
    private boolean canAccessLocation() {
        return (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String perm) {
        // Returns false below API M, but the callers only reach this after an API 23 branch or
        // after a request that only happens there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return  false;

        return (PackageManager.PERMISSION_GRANTED == checkSelfPermission(perm));
    }

    /**
     * True until the first connected broadcast arrives; see the receiver in onCreate.
     */
    Boolean firstLaunch = true;
    /**
     * Runs when the activity comes back from being stopped, so the home fragment can renew its
     * login after time in the background.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content11);
        if (f instanceof HomeFragment)
        {
            ((HomeFragment) f).loginAgain();
        }
    }

    ListView listView;
    RelativeLayout relativeLayout;
    MenuAdapter mAdapter;
    ArrayList<HashMap<String, String>> mList;
    /**
     * Builds the drawer, action bar, panels and fragments; it runs once from onCreate when
     * permission is already there, or from onPostResume after it is granted, and every view-based
     * method here depends on it having run.
     */
    public void init()
    {
        listView = (ListView) findViewById(R.id.left_panel);
        relativeLayout = (RelativeLayout) findViewById(R.id.left_drawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mList = new ArrayList<>();
        // Locked closed turns off swipe gestures, but the drawer can still be opened and closed
        // from code, which toggle and toggle_open do.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Replaces the standard title with a custom view centred in the bar, while keeping the
        // home button that onOptionsItemSelected maps to toggle.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#141618")));
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(getLayoutInflater().inflate(R.layout.actionbar_layout, null), new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The editor is created once and shared by the click handlers, changeView and onDestroy,
        // so all of them write the same unit preferences.
        pref = getSharedPreferences("tracktor_unit", MODE_PRIVATE);
        edt = pref.edit();
        tinyDB = new TinyDB(this);
        radioGroup = (RadioGroup) findViewById(R.id.rgPoints);
        count = (TextView) findViewById(R.id.textView2);
        trackName = (TextView) findViewById(R.id.txtTrackName);
        // The device count comes from the session preferences and shows as an empty value when
        // unit_count was never stored.
        count.setText("Devices : " + getSharedPreferences("tracktor", 0).getString("unit_count", ""));

        back = (Button) findViewById(R.id.btnBack);
        view_waypoints = (Button) findViewById(R.id.btnReport);
        first = (LinearLayout) findViewById(R.id.relMainList);
        second = (LinearLayout) findViewById(R.id.relSecondaryList);

        // "back" is stored as the string "true" by changeView; when it is present the secondary
        // panel for the selected track is shown in place of the main device list.
        if(pref.getString("back", "false").equalsIgnoreCase("true"))
        {
            first.setVisibility(View.GONE);
            second.setVisibility(View.VISIBLE);
            trackName.setText("TRACK" + " (" +pref.getString("selectedTrack","").toString() + " )" );
        }

        // Going back to the device list clears all of the unit preferences, so the selected track,
        // its index and the route type are dropped together.
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                second.setVisibility(View.GONE);
                first.setVisibility(View.VISIBLE);
                edt.clear().commit();
            }
        });

        view_waypoints.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // -1 means no radio button is checked; then only a toast is shown and no route is
                // drawn.
                int selectedId = radioGroup.getCheckedRadioButtonId();
                if (selectedId == -1)
                {
                    Toast.makeText(MainActivity.this,"Please select duration",Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Maps the chosen duration to a route type: 3 hours is 1, 8 hours is 2, 24
                    // hours is 3, 3 days is 4 and 7 days is 5; for example, choosing 24 hours
                    // stores type 3.
                    if (selectedId == R.id.rb3hours)
                    {
                        edt.putInt("type", 1);
                        edt.commit();
                    }
                    else if (selectedId == R.id.rb8hours)
                    {
                        edt.putInt("type", 2);
                        edt.commit();
                    }
                    else if (selectedId == R.id.rb24hours)
                    {
                        edt.putInt("type", 3);
                        edt.commit();
                    }
                    else if (selectedId == R.id.rb3days)
                    {
                        edt.putInt("type", 4);
                        edt.commit();
                    }
                    else if (selectedId == R.id.rb7days)
                    {
                        edt.putInt("type", 5);
                        edt.commit();
                    }
                    // The type is committed before drawRoute is called, and drawRoute only acts
                    // when the home fragment is in the container.
                    drawRoute();
                }

                // Runs whether or not a duration was picked, so the drawer changes state even
                // after the "Please select duration" toast.
                toggle();
            }
        });

        if (mContent == null)
        {
            mContent = new HomeFragment();
        }

        // Empties the shared device list before the fragments are set up; it is filled again
        // elsewhere, and showDeviceSettingsDialog and getDeviceSettings index into it.
        global.getInstance().objects.clear();
        // a recreated activity gets its fragments back from the saved state
        if (getSupportFragmentManager().findFragmentByTag("home") == null)
        {
            SettingsFragment settingsFragment = new SettingsFragment();
            InfoFragment infoFragment = new InfoFragment();
            // Settings and info are added hidden and home is added last and shown; lookups by the
            // container id return the fragment added last, which is why
            // findFragmentById(R.id.content11) resolves to home throughout this class.
            getSupportFragmentManager().beginTransaction().add(R.id.content11, settingsFragment, "settings").hide(settingsFragment).commit();
            getSupportFragmentManager().beginTransaction().add(R.id.content11, infoFragment, "info").hide(infoFragment).commit();
            getSupportFragmentManager().beginTransaction().add(R.id.content11, mContent, "home").show(mContent).commit();
        }

        // Clears the unit preferences again, after the panel state above was read from them.
        getSharedPreferences("tracktor_unit", 0).edit().clear().commit();

        // The menu fragment goes into its own frame, separate from the three fragments in the main
        // container.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayout, new MenuFragment());
        transaction.commit();
    }

    protected void onPostResume()
    {
        super.onPostResume();

        // Set only after a permission request returned; it is cleared before init so that later
        // resumes do not build the screen again.
        if(marshMallowFlag)
        {
            if (canAccessLocation())
            {
                // initialise only once after the permission was granted
                marshMallowFlag = false;
                init();
            }
        }

        // Asks the home fragment to refresh unit details on every resume, including the first one.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content11);
        if (f instanceof HomeFragment)
        {
            ((HomeFragment) f).callUnitDetails();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds the menu whose logout item is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.logout)
        {
            // Sends a logout request carrying the stored session id, with a progress dialog shown
            // while it runs.
            Ion.with(this)
                    .load("https://sdk.gps.example/ajax.html?svc=core/logout&params={}&ssid=" +
                            getSharedPreferences("tracktor", 0).getString("ssid", "")).progressDialog(new ProgressDialog(this)).asString().setCallback(new FutureCallback<String>()
            {
                @Override
                public void onCompleted(Exception e, String result)
                {
                    // The callback does not check the exception, so the local cleanup and the
                    // return to login also happen when the logout request fails.
                    getSharedPreferences("tracktor_setup", 0).edit().putBoolean("blinking_geo",false).commit();
                    getSharedPreferences("tracktor_setup", 0).edit().putBoolean("blinking",false).commit();
                    // Stops any running alarm before the session flags are cleared; finishingTask
                    // below stops it once more.
                    flashBeepVibrate(false);
                    getSharedPreferences("tracktor", 0).edit().putBoolean("isLoggedin", false).commit();
                    getSharedPreferences("tracktor", 0).edit().remove("geoId").commit();
                    // Removes the logged-in flag and the geo id and empties the unit preferences,
                    // so the next start begins as a fresh session.
                    getSharedPreferences("tracktor_unit", 0).edit().clear().commit();
                    Fragment f = getSupportFragmentManager().findFragmentById(R.id.content11);
                    if (f instanceof HomeFragment)
                    {
                        ((HomeFragment) f).destroyAll();
                    }
                    // The home fragment's destroyAll runs first, then the alarm is stopped, the
                    // cache is trimmed and the login screen replaces this activity.
                    finishingTask();

                    trimCache(MainActivity.this);
                    Intent i = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(i);
                    finish();
                }
            });
        }
        else if (item.getItemId() == android.R.id.home)
        {
            // android.R.id.home is the action bar's home button, set up in init; it opens or
            // closes the drawer.
            toggle();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the drawer only when it is closed and the home fragment is the visible one; otherwise
     * nothing happens.
     */
    public void toggle_open()
    {
        if (!drawerLayout.isDrawerOpen(relativeLayout))
        {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.content11);
            if (f instanceof HomeFragment && f.isVisible())
                drawerLayout.openDrawer(relativeLayout);
        }
    }

    /**
     * Route drawing belongs to the home fragment; if another fragment occupies the container,
     * nothing is drawn.
     */
    public void drawRoute()
    {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content11);
        if (f instanceof HomeFragment)
            ((HomeFragment) f).route();
    }

    /**
     * tempStart true starts or nudges the alarm loop and false stops it; for example, a false call
     * releases the camera, vibrator and player, then starts a thread that ends at once because
     * threadAlert is already false, while a true call during a running loop only interrupts its
     * sleep.
     */
    public void flashBeepVibrate(final Boolean tempStart)
    {
        threadAlert = tempStart;
        if(!threadAlert)
        {
            // Flash defaults to off and vibrate and sound default to on, and this stop path
            // releases each resource only while its setting is on.
            if(getSharedPreferences("tracktor",0).getBoolean("flash",false))
            {
                if(cam!=null){cam.stopPreview(); cam.release(); cam = null;}
            }
            if(getSharedPreferences("tracktor",0).getBoolean("vibrate",true))
            {
                if (mVibrator != null)
                {
                    mVibrator.cancel();
                    mVibrator = null;
                }
            }
            if(getSharedPreferences("tracktor",0).getBoolean("sound",true))
            {
                if(player!=null){player.stop();player.release (); player = null;}
            }
            // Clearing onGoing makes the check below start a new thread, which with threadAlert
            // false exits without running a pass.
            onGoing = false;
            if((t!=null))
            {
                // Interrupting only cuts the current 350 ms sleep short; the loop ends because
                // threadAlert is false, not because of the interrupt.
                if(t.isAlive())
                t.interrupt();
            }
        }

        if(!onGoing)
        {
            t = new Thread(new Runnable() {
                public void run()
                {
                    // Each pass reads the current vibrate, sound and flash settings, so a setting
                    // changed during an alert takes effect within about 350 ms.
                    while(threadAlert) {
                        onGoing=true;
                        if (getSharedPreferences("tracktor", 0).getBoolean("vibrate", true)) {
                            if (mVibrator == null)
                                mVibrator = ((Vibrator) getSystemService(VIBRATOR_SERVICE));
                            // Pattern of 30 ms wait, 250 ms vibration and 150 ms pause, repeated
                            // from index 0; it is issued again on every pass of the loop.
                            mVibrator.vibrate(new long[]{30, 250, 150}, 0);
                        } else {
                            if (mVibrator != null) {
                                mVibrator.cancel();
                                mVibrator = null;
                            }
                        }

                        // The player is created only when it is null, so later passes leave the
                        // looping sound playing instead of restarting it.
                        if (getSharedPreferences("tracktor", 0).getBoolean("sound", true)) {
                            if (player == null) {
                                // create() returns it prepared: start it here, not on a prepared event that may come first
                                player = MediaPlayer.create(MainActivity.this, R.raw.alarm_sound);
                                player.setLooping(true);
                                player.start();
                            }
                        } else {
                            if (player != null) {
                                player.stop();
                                player.release();
                                player = null;
                            }
                        }

                        // Blinks the torch only on devices that report a camera flash; the first
                        // pass, with i at 0, turns it on.
                        if (getSharedPreferences("tracktor", 0).getBoolean("flash", false)) {
                            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                                if (cam == null)
                                    cam = Camera.open();
                                p = cam.getParameters();
                                if (i % 2 == 0) {
                                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                    cam.setParameters(p);
                                    cam.startPreview();
                                    i = 1;
                                } else {
                                    p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                    cam.setParameters(p);
                                    cam.stopPreview();
                                    i = 2;
                                }
                                flashFlag = true;
                            }
                        } else {
                            // Turning flash off in the settings during an alert releases the
                            // camera on the next pass.
                            if (cam != null) {
                                cam.stopPreview();
                                cam.release();
                                cam = null;
                            }
                        }
                        // An interrupt during this sleep is caught and printed, and the loop then
                        // checks threadAlert again.
                        try {
                            Thread.sleep(350);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            t.start();
        }
        else
        {
            // A loop is already running, so no second thread is started; the interrupt only wakes
            // the running one early.
            if((t!=null))
            {
                if(t.isAlive())
                t.interrupt();
            }
        }
    }

    /**
     * Position of the device being edited in the shared global objects list; the dialog's handlers
     * read it for every preference key and for the unit id.
     */
    int index;
    @SuppressLint("NewApi")
    public void showDeviceSettingsDialog(final int i)
    {
        index = i;
        final AppCompatDialog d = new AppCompatDialog(MainActivity.this);
        d.setCanceledOnTouchOutside(false);
        d.setTitle("Device Settings");
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;

        // 6 * width / 6 is the full screen width in integer pixels; for example, 1080 gives 6480 /
        // 6 = 1080.
        d.getWindow().setLayout(6 * width / 6,  ViewGroup.LayoutParams.MATCH_PARENT);
        d.setContentView(R.layout.dialog_settings);
        isFall =0; isMonitor =0; isSpeed =0; isBattery =0;

        final Switch auth1 = (Switch) d.findViewById(R.id.switchAuth1);
        final Switch auth2 = (Switch) d.findViewById(R.id.switchAuth2);
        final Switch fall = (Switch) d.findViewById(R.id.switchFallAlarm);
        final Switch low_battery = (Switch) d.findViewById(R.id.switchLowBatteryAlarm);
        final Switch monitoring = (Switch) d.findViewById(R.id.switchMonitoringAlarm);
        final Switch speeding = (Switch) d.findViewById(R.id.switchSpeedingAlarm);
        final LinearLayout linearFallAlarm = (LinearLayout) d.findViewById(R.id.linFallAlarm);
        final EditText edtAuth1 = (EditText) d.findViewById(R.id.edtAuth1);
        final EditText edtAuth2 = (EditText) d.findViewById(R.id.edtAuth2);
        final TextView txtProgress = (TextView) d.findViewById(R.id.txtProgress);
        final SeekBar speed = (SeekBar) d.findViewById(R.id.seekSpeeding);
        final Button apply = (Button) d.findViewById(R.id.btnApply);
        // The number fields and speed controls start hidden and are shown only by saved values or
        // by their switches.
        edtAuth1.setVisibility(View.GONE);edtAuth2.setVisibility(View.GONE);speed.setVisibility(View.GONE);txtProgress.setVisibility(View.GONE);

        // A device whose hw value is "2798" has the fall alarm row hidden.
        if(global.getInstance().objects.get(index).get("hw").equalsIgnoreCase("2798"))
        linearFallAlarm.setVisibility(View.GONE);

        // Saved values are restored only when the setup marker exists and holds this same index;
        // apply and getDeviceSettings both write that marker.
        if(getSharedPreferences("tracktor_setup", 0).contains("setup_" + index))
        {
            if(index == getSharedPreferences("tracktor_setup",0).getInt("setup_"+ index,-1))
            {
                if(getSharedPreferences("tracktor_setup", 0).contains("auth1_" + index))
                {
                    // An authorised number counts as set only when the saved string is not empty;
                    // then its switch is turned on and its field is shown.
                    if(getSharedPreferences("tracktor_setup", 0).getString("auth1_" + index,"").length() > 0)
                    {
                        auth1.setChecked(true);
                        edtAuth1.setVisibility(View.VISIBLE);
                        edtAuth1.setText(getSharedPreferences("tracktor_setup", 0).getString("auth1_" + index,""));
                    }
                }

                if(getSharedPreferences("tracktor_setup", 0).contains("auth2_" + index))
                {
                    if(getSharedPreferences("tracktor_setup", 0).getString("auth2_" + index,"").length() > 0)
                    {
                        auth2.setChecked(true);
                        edtAuth2.setVisibility(View.VISIBLE);
                        edtAuth2.setText(getSharedPreferences("tracktor_setup", 0).getString("auth2_" + index,""));
                    }
                }

                if(getSharedPreferences("tracktor_setup",0).getBoolean("fall_"+index,false))
                    fall.setChecked(true);

                if(getSharedPreferences("tracktor_setup",0).getBoolean("monitoring_"+index,false))
                    monitoring.setChecked(true);

                if(getSharedPreferences("tracktor_setup",0).getBoolean("battery_"+index,false))
                    low_battery.setChecked(true);

                if(getSharedPreferences("tracktor_setup",0).getBoolean("isSpeed_"+index,false))
                {
                    speeding.setChecked(true);
                    speed.setVisibility(View.VISIBLE);txtProgress.setVisibility(View.VISIBLE);
                    // The seek bar gets the saved limit, default 0, and the label shows it, for
                    // example "80 km/h".
                    speed.setProgress(getSharedPreferences("tracktor_setup",0).getInt("speed_"+index,0));
                    txtProgress.setText(speed.getProgress() + " km/h");
                }
            }
        }

        // The authorised number fields are shown while their switches are on and hidden when they
        // are off; the text stays in the field when it is hidden.
        auth1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    edtAuth1.setVisibility(View.VISIBLE);
                }
                else
                {
                    edtAuth1.setVisibility(View.GONE);
                }
            }
        });

        auth2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    edtAuth2.setVisibility(View.VISIBLE);
                }
                else
                {
                    edtAuth2.setVisibility(View.GONE);
                }
            }
        });


        // Only isSpeed is updated here; apply reads all four switches again anyway, so these flags
        // are not relied on when building the request.
        speeding.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    txtProgress.setVisibility(View.VISIBLE);
                    speed.setVisibility(View.VISIBLE);
                    isSpeed =1;
                } else
                {
                    txtProgress.setVisibility(View.GONE);
                    speed.setVisibility(View.GONE);
                    isSpeed =0;
                }
            }
        });

        fall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    isFall =1;
                } else
                {
                    isFall =0;
                }
            }
        });


        monitoring.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    isMonitor =1;
                } else
                {
                    isMonitor =0;
                }
            }
        });


        low_battery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    isBattery =1;
                } else
                {
                    isBattery =0;
                }
            }
        });

        // The label text is the only copy of the value that apply reads back, so its " km/h" form
        // has to stay in step with the parsing there.
        speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                txtProgress.setText(progress + " km/h");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        apply.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v)
            {
                // The button text is not reset, because the dialog is dismissed at the end of this
                // handler.
                apply.setText("Please wait...");

                if(auth1.isChecked())
                {
                    // A number shorter than 10 characters only brings a toast; the value is still
                    // saved and sent below.
                    if(edtAuth1.length()<10)
                        Toast.makeText(MainActivity.this,"Authorize num 1 is either blank or improper.",Toast.LENGTH_SHORT).show();
                }

                if(auth2.isChecked())
                {
                    if(edtAuth2.length()<10)
                        Toast.makeText(MainActivity.this,"Authorize num 2 is either blank or improper.",Toast.LENGTH_SHORT).show();
                }

                // Writes the marker that lets the dialog restore these values the next time it
                // opens for this index.
                getSharedPreferences("tracktor_setup", 0).edit().putInt("setup_"+ index,index).commit();
                // The unit id must be numeric; a non-numeric value makes parseInt throw a
                // NumberFormatException before any other setting is saved.
                int deviceId = Integer.parseInt(global.getInstance().objects.get(index).get("unit_id"));

                if(auth1.isChecked())
                {
                    getSharedPreferences("tracktor_setup", 0).edit().putString("auth1_"+ index,edtAuth1.getText().toString()).commit();
                }
                else
                {
                    // Switching a number off removes its key, so the dialog opens with that switch
                    // off next time.
                    getSharedPreferences("tracktor_setup", 0).edit().remove("auth1_"+ index).commit();
                }

                if(auth2.isChecked())
                {
                    getSharedPreferences("tracktor_setup", 0).edit().putString("auth2_"+ index,edtAuth2.getText().toString()).commit();
                }
                else
                {
                    getSharedPreferences("tracktor_setup", 0).edit().remove("auth2_"+ index).commit();
                }

                // The fall and monitoring flags are stored as plain booleans and do not touch the
                // blinking list.
                if(fall.isChecked())
                {
                    getSharedPreferences("tracktor_setup", 0).edit().putBoolean("fall_"+ index,true).commit();
                }
                else
                {
                    getSharedPreferences("tracktor_setup",0).edit().putBoolean("fall_"+index,false).commit();
                }

                if(monitoring.isChecked())
                {
                    getSharedPreferences("tracktor_setup", 0).edit().putBoolean("monitoring_"+ index,true).commit();
                }
                else
                {
                    getSharedPreferences("tracktor_setup",0).edit().putBoolean("monitoring_"+index,false).commit();
                }

                // Turning off the battery alarm for a device that had it on also removes that
                // device from the blinking list, refreshes the drawer list and stops the alarm
                // loop.
                if(low_battery.isChecked())
                {
                    getSharedPreferences("tracktor_setup", 0).edit().putBoolean("battery_"+ index,true).commit();
                }
                else
                {
                    if(getSharedPreferences("tracktor_setup",0).getBoolean("battery_"+index,false))
                    {
                        if(getSharedPreferences("tracktor_setup",0).contains("blinking_Ids"))
                        {
                            String devices = getSharedPreferences("tracktor_setup",0).getString("blinking_Ids","");
                            // Removes the entry made of index, @ and unit id when no digit touches
                            // either end; for example, in a string holding 12@345 and 2@345 for
                            // index 2 and unit 345, only 2@345 goes, because the 2 in 12@345
                            // follows a digit.
                            devices = devices.replaceAll("(?<![0-9])" + index + "@" +  global.getInstance().objects.get(index).get("unit_id") + "(?![0-9])","");
                            getSharedPreferences("tracktor_setup", 0).edit().putString("blinking_Ids", devices).commit();
                            changeAdapter();
                            // Stops all alarm output, not only this device's, after the list is
                            // updated.
                            flashBeepVibrate(false);
                        }
                    }

                    getSharedPreferences("tracktor_setup",0).edit().putBoolean("battery_"+index,false).commit();
                }

                if(speeding.isChecked())
                {
                    getSharedPreferences("tracktor_setup", 0).edit().putBoolean("isSpeed_"+ index,true).commit();
                    // Reads the limit back from the label; for example, "60 km/h" becomes "60" and
                    // then 60.
                    int tmpSpeed = Integer.parseInt(txtProgress.getText().toString().replace(" km/h","").toString());
                    getSharedPreferences("tracktor_setup", 0).edit().putInt("speed_"+ index,tmpSpeed).commit();
                }
                else
                {
                    // Same cleanup as the battery branch: when the speed alarm was on before, this
                    // device's entry leaves the blinking list and the alarm loop stops.
                    if(getSharedPreferences("tracktor_setup",0).getBoolean("isSpeed_"+index,false))
                    {
                        if(getSharedPreferences("tracktor_setup",0).contains("blinking_Ids"))
                        {
                            String devices = getSharedPreferences("tracktor_setup",0).getString("blinking_Ids","");
                            devices = devices.replaceAll("(?<![0-9])" + index + "@" + global.getInstance().objects.get(index).get("unit_id") + "(?![0-9])","");
                            getSharedPreferences("tracktor_setup", 0).edit().putString("blinking_Ids", devices).commit();
                            changeAdapter();
                            flashBeepVibrate(false);
                        }
                    }

                    getSharedPreferences("tracktor_setup", 0).edit().putBoolean("isSpeed_"+ index,false).commit();
                }

                // switches filled from saved values were set before their listeners
                isFall = fall.isChecked() ? 1 : 0;
                isMonitor = monitoring.isChecked() ? 1 : 0;
                isBattery = low_battery.isChecked() ? 1 : 0;
                isSpeed = speeding.isChecked() ? 1 : 0;

                // Numbers are trimmed before sending, while the saved preferences keep the
                // untrimmed text.
                String tempAuth1 = edtAuth1.getText().toString().trim();
                String tempAuth2 = edtAuth2.getText().toString().trim();

                if(!auth1.isChecked())
                    tempAuth1 = "";

                if(!auth2.isChecked())
                    tempAuth2 = "";

                // With the speed alarm off, the range is sent as 0.
                if(!speeding.isChecked())
                    speed.setProgress(0);

                // Each authorised number is turned into a quoted JSON string and then
                // percent-encoded; for example, 555 1234 becomes "555 1234" and then
                // %22555%201234%22, while the other values are plain digits.
                String serverUrl = "https://phpapi.gps.example/api?uid=" +
                        getSharedPreferences("tracktor", 0).getString("uid", "").toString().trim() +
                        "&ssid=" + getSharedPreferences("tracktor", 0).getString("ssid", "").toString().trim() +
                        "&params={\"itemid\":\"" + deviceId + "\"," +
                        "\"auth1\":" + Uri.encode(new JsonPrimitive(tempAuth1).toString()) + "," +
                        "\"auth2\":" + Uri.encode(new JsonPrimitive(tempAuth2).toString()) + "," +
                        "\"fall_alarm\":\"" + isFall + "\"," +
                        "\"low_battery\":\"" + isBattery + "\"," +
                        "\"speed_alarm\":\"" + isSpeed + "\"," +
                        "\"speed_range\":\"" + speed.getProgress() + "\"," +
                        "\"monitoring\":\"" + isMonitor + "\"}";

                // The response and any error are ignored, and the dialog closes at once without
                // waiting for the server.
                Ion.with(MainActivity.this)
                        .load(serverUrl).asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>()
                        {
                            @Override
                            public void onCompleted(Exception e, JsonObject result)
                            {
                            }
                        });
                d.dismiss();
            }
        });

        d.show();
    }

    /**
     * Pulls the saved alarm settings for the current user from the server and writes them into the
     * setup preferences under each matching device's list position, the same keys the settings
     * dialog reads.
     */
    public void getDeviceSettings()
    {
        final String deviceSettingsUrl ="https://phpapi.gps.example/getsettings?uid=" +
                getSharedPreferences("tracktor", 0).getString("uid", "").toString().trim();

        Ion.with(this)
                .load(deviceSettingsUrl).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result)
            {
                // a screen that a rotation replaced leaves the units, and their settings, to the new one
                if (e == null && !getSupportFragmentManager().isDestroyed())
                {
                    if (result != null)
                    {
                        // Logs the request URL and the raw response at error level.
                        Log.e("GetserverUrl", deviceSettingsUrl);
                        Log.e("GetserverUrl", "" + result);
                        // The response must hold an "items" array; without it, get returns null
                        // and the call on it throws.
                        JsonArray jsonArray = result.get("items").getAsJsonArray();

                        // i is counted for every entry in the list, skipped ones included, so the
                        // key suffixes match the positions used by showDeviceSettingsDialog.
                        int i=0;
                        for ( final HashMap<String, String > hashMap: global.getInstance().objects)
                        {
                            // Only active units with hw "646" or "2798" are synced; all others
                            // keep whatever settings they already have.
                            if (hashMap.get("hw").equalsIgnoreCase("646")
                                    || hashMap.get("hw").equalsIgnoreCase("2798"))
                            {
                                if (hashMap.get("active").equalsIgnoreCase("y"))
                                {
                                    for (JsonElement element : jsonArray)
                                    {
                                        JsonObject jsonObject = element.getAsJsonObject();
                                        // Matches server items by comparing item_id as a string
                                        // with the unit's stored unit_id.
                                        if (jsonObject.get("item_id").getAsString().equals(hashMap.get("unit_id")))
                                        {
                                            // Marks the position as set up, so the dialog restores
                                            // these values for it.
                                            getSharedPreferences("tracktor_setup", 0).edit().putInt("setup_" + i, i).commit();

                                            // Each field is written only when the server sends it;
                                            // a missing field leaves the earlier local value in
                                            // place.
                                            if (jsonObject.has("low_battery"))
                                            {
                                                if (jsonObject.get("low_battery").getAsInt() == 1)
                                                    getSharedPreferences("tracktor_setup", 0).edit().putBoolean("battery_" + i, true).commit();
                                                else
                                                    getSharedPreferences("tracktor_setup", 0).edit().putBoolean("battery_" + i, false).commit();
                                            }

                                            // When the speed alarm is off, the limit is reset to
                                            // 0; when it is on, the limit is written only if
                                            // speed_range is present.
                                            if (jsonObject.has("speed_alarm"))
                                            {
                                                if (jsonObject.get("speed_alarm").getAsInt() == 1) {
                                                    getSharedPreferences("tracktor_setup", 0).edit().putBoolean("isSpeed_" + i, true).commit();
                                                    if (jsonObject.has("speed_range"))
                                                        getSharedPreferences("tracktor_setup", 0).edit().putInt("speed_" + i, jsonObject.get("speed_range").getAsInt()).commit();
                                                } else {
                                                    getSharedPreferences("tracktor_setup", 0).edit().putBoolean("isSpeed_" + i, false).commit();
                                                    getSharedPreferences("tracktor_setup", 0).edit().putInt("speed_" + i, 0).commit();
                                                }
                                            }

                                            if (jsonObject.has("monitoring"))
                                            {
                                                if (jsonObject.get("monitoring").getAsInt() == 1)
                                                    getSharedPreferences("tracktor_setup", 0).edit().putBoolean("monitoring_" + i, true).commit();
                                                else
                                                    getSharedPreferences("tracktor_setup", 0).edit().putBoolean("monitoring_" + i, false).commit();
                                            }

                                            if (jsonObject.has("fall_alarm"))
                                            {
                                                if (jsonObject.get("fall_alarm").getAsInt() == 1)
                                                    getSharedPreferences("tracktor_setup", 0).edit().putBoolean("fall_" + i, true).commit();
                                                else
                                                    getSharedPreferences("tracktor_setup", 0).edit().putBoolean("fall_" + i, false).commit();
                                            }

                                            // A missing auth_1 removes the local number, so the
                                            // dialog shows that switch off.
                                            if (jsonObject.has("auth_1"))
                                            {
                                                getSharedPreferences("tracktor_setup", 0).edit().putString("auth1_" + i, jsonObject.get("auth_1").getAsString()).commit();
                                            }
                                            else
                                            {
                                                if (getSharedPreferences("tracktor_setup", 0).contains("auth1_" + i))
                                                {
                                                    getSharedPreferences("tracktor_setup", 0).edit().remove("auth1_" + i).commit();
                                                }
                                            }

                                            if (jsonObject.has("auth_2"))
                                            {
                                                getSharedPreferences("tracktor_setup", 0).edit().putString("auth2_" + i, jsonObject.get("auth_2").getAsString()).commit();
                                            }
                                            else
                                            {
                                                if (getSharedPreferences("tracktor_setup", 0).contains("auth2_" + i))
                                                {
                                                    getSharedPreferences("tracktor_setup", 0).edit().remove("auth2_" + i).commit();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Incremented after every entry, matched or not, to keep i equal to
                            // the list position.
                            i++;
                        }
                    }
                }
            }
        });

    }

    // the session ends: stop whatever alarm still runs
    public void finishingTask(){ flashBeepVibrate(false); }

    /**
     * Keeps the screen on while the "screen" setting is true and clears the flag otherwise; the
     * setting defaults to false.
     */
    public void keepScreenOnOff()
    {
        if(getSharedPreferences("tracktor",0).getBoolean("screen",false))
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Refreshes the device count and, unless "isPopup" is set, the drawer list; mAdapter is
     * created in initList, which has to run first.
     */
    public void changeAdapter()
    {
        count.setText("Devices : " + getSharedPreferences("tracktor", 0).getString("unit_count", ""));
        if(!getSharedPreferences("tracktor", 0).getBoolean("isPopup",false))
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Each call creates a new MenuAdapter and puts it on the drawer list in place of the previous
     * one.
     */
    public void initList()
    {
        count.setText("Devices : " + getSharedPreferences("tracktor", 0).getString("unit_count", ""));
        mAdapter = new MenuAdapter(getApplicationContext(), this);
        listView.setAdapter(mAdapter);
    }


    /**
     * Only acts when the home fragment is in the container; it focuses the pin, toggles the drawer
     * and then sets the fragment's drawFlag to false.
     */
    public void focusOnPin(int index)
    {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content11);
        if (f instanceof HomeFragment)
        {
            ((HomeFragment) f).focusOnPin(index);
            toggle();
            ((HomeFragment) f).drawFlag = false;
        }
    }

    /**
     * Switches to the track panel and stores the device's name, id and position with back set to
     * "true", which init reads to show this panel again.
     */
    public void changeView(int position)
    {
        first.setVisibility(View.GONE);
        second.setVisibility(View.VISIBLE);
        trackName.setText(" " + global.getInstance().objects.get(position).get("unit_name"));
        edt.putString("selectedTrack", global.getInstance().objects.get(position).get("unit_name"));
        edt.putString("selectedTrackId", global.getInstance().objects.get(position).get("unit_id"));
        edt.putInt("selectedTrackIndex", position);
        edt.putString("back", "true");
        edt.commit();
    }

    /**
     * Before releasing resources, marks the unit preferences as having no selected track, using
     * index 8888 with back set to "false"; edt is null when init never ran.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (edt != null)
        {
            edt.putInt("selectedTrackIndex", 8888);
            edt.putString("back", "false");
            edt.commit();
        }
        // Empties the shared marker collections, since the global singleton outlives this
        // activity.
        global.getInstance().markers_index.clear();
        global.getInstance().markers.clear();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(receiver);
    }

    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
    {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * Shows a notification with the given title and text; it opens nothing when tapped, as no
     * content intent is set on the builder.
     */
    @SuppressLint("NewApi")
    public void sendNotification(String title,String alertMsg)
    {
        NotificationManager notificationManager = (NotificationManager) MainActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.mipmap.alarm, "", System.currentTimeMillis());
        Intent intentLoad = new Intent(MainActivity.this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, 0, intentLoad, 0);

        Notification.Builder builder = new Notification.Builder(MainActivity.this);
        builder.setAutoCancel(false);
        builder.setTicker("Tracktor Alert!");
        builder.setContentTitle(title);
        builder.setContentText(alertMsg);
        builder.setSmallIcon(R.mipmap.alarm);
        builder.setLargeIcon(BitmapFactory.decodeResource(MainActivity.this.getResources(), R.mipmap.ic_launcher));
        builder.setOngoing(false);
        builder.build();

        Notification myNotification = builder.getNotification();
        // Id 0 is used on every call, so a new alert replaces the one already shown.
        notificationManager.notify(0, myNotification);
    }

    /**
     * When the info page is visible, back first moves through its web history; with no history
     * left, the home fragment is shown and the press falls through to the exit check below.
     */
    @Override
    public void onBackPressed()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("info");
        if (fragment instanceof InfoFragment && fragment.isVisible())
        {
            if (((InfoFragment) fragment).mWebView.canGoBack())
            {
                ((InfoFragment) fragment).mWebView.goBack();
                return;
            }
            else
            {
                Fragment frag = getSupportFragmentManager().findFragmentByTag("home");
                // Only shows home; the info fragment is not hidden in this transaction.
                getSupportFragmentManager().beginTransaction().show(frag).commit();
            }
        }
        // A second press within 2000 ms of the first leaves the activity; otherwise the first
        // press only shows a toast.
        if (doubleBackToExitPressedOnce)
        {
            super.onBackPressed();
        }
        else
        {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            // Resets the flag after 2000 ms, which closes the window for a second press.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }
}
