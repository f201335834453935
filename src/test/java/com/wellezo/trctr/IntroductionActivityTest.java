/*
 * Robolectric test of the three-slide introduction: Next twice reaches the last slide, whose Done
 * button marks the intro as seen in the "intro" preferences, starts the login screen and finishes.
 * A later launch goes straight to login.
 */
package com.wellezo.trctr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroductionActivityTest {

    @Test
    public void doneOpensLoginAndLaterLaunchesSkipTheIntro() {
        IntroductionActivity intro = Robolectric.setupActivity(IntroductionActivity.class);
        // The pager and buttons come from the intro library's own layout, hence its R class.
        ViewPager pager = intro.findViewById(com.github.paolorotolo.appintro.R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());

        intro.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
        intro.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
        View done = intro.findViewById(com.github.paolorotolo.appintro.R.id.done);
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();

        assertTrue(intro.getSharedPreferences("intro", 0).getBoolean("isIntro", false));
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        // With isIntro already stored, the intro forwards to login and finishes during setup.
        IntroductionActivity again = Robolectric.setupActivity(IntroductionActivity.class);
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
