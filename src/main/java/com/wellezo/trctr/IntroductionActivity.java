/*
 * Shows a three-slide introduction once, then routes to the login screen. init reads a stored flag
 * first and goes straight to login when it is set; otherwise it builds the slides. onDonePressed
 * stores that flag, so later launches bypass the slides.
 */
package com.wellezo.trctr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class IntroductionActivity extends AppIntro {

    @Override
    public void init(Bundle savedInstanceState) {
        getSupportActionBar().hide();
        // Returns early so no slides are added to an activity that is already finishing.
        if (getSharedPreferences("intro", 0).getBoolean("isIntro", false)) {
            startActivity(new Intent(IntroductionActivity.this, LoginActivity.class));
            finish();
            return;
        }
        addSlide(AppIntroFragment.newInstance("Device List", "Press menu icon to open device list.", R.mipmap.slide1, Color.parseColor("#141618")));
        addSlide(AppIntroFragment.newInstance("Live Tracking", "Locate your device in real time and get all important info at once.", R.mipmap.slide2, Color.parseColor("#141618")));
        addSlide(AppIntroFragment.newInstance("Geo Fence", "Easily create a geo fence to get an alarm if your device leaves safe area.", R.mipmap.slide3, Color.parseColor("#141618")));

        setFlowAnimation();
        // With skip hidden, only the done button leads out of the slides and sets the flag.
        showSkipButton(false);
    }

    @Override
    public void onSkipPressed() {
    }

    @Override
    public void onNextPressed() {
    }

    @Override
    public void onDonePressed() {
        SharedPreferences pref = getSharedPreferences("intro", 0);
        SharedPreferences.Editor edt = pref.edit();
        edt.putBoolean("isIntro", true);
        // commit writes synchronously, so the flag is stored before the login screen starts.
        edt.commit();
        startActivity(new Intent(IntroductionActivity.this, LoginActivity.class));
        finish();
    }

    @Override
    public void onSlideChanged() {
    }
}
