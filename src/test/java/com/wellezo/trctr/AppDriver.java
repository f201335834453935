package com.wellezo.trctr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app as a user would: the screens' own controls, with the main looper run until a result shows. */
class AppDriver {
    static final List<ActivityController<MainActivity>> opened = new ArrayList<>();

    /** Closes the main screens a test opened, which ends their refreshing. */
    static void closeAll() {
        for (ActivityController<MainActivity> main : opened) {
            if (!main.get().isDestroyed())
                main.pause().stop().destroy();
        }
        opened.clear();
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
    }

    /** Lets a second go by, drawing frames as a screen would, so that animations such as the drawer's end. */
    static void settle(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** Fills the login form, taps Login and waits until the login screen forwards. */
    static LoginActivity login(String user, String password, boolean remember) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.edtUser)).setText(user);
        ((EditText) login.findViewById(R.id.edtPass)).setText(password);
        login.rbCheck.setChecked(remember);
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(login::isFinishing);
        return login;
    }

    /** Opens the main screen that login started, on a phone that plays sounds; the user allows the location when asked. */
    static ActivityController<MainActivity> openMain(LoginActivity login) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent intent = shadowOf(login).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        opened.add(main);
        ShadowActivity.PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
        if (asked != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            main.pause().resume();
        }
        waitFor(() -> main.get().mAdapter != null && main.get().mAdapter.getCount() > 0);
        return main;
    }

    static HomeFragment home(MainActivity main) {
        return (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("home");
    }
}
