/*
 * Checks navigation between the launcher and its two screens. Each button must start its screen,
 * that screen must show the up arrow, and pressing up must restart the launcher with clear-top and
 * finish the screen.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherOpensBothScreensAndUpLeadsBack() {
        // Only the Device constructor's effects are used here: player stubs, the immediate
        // AsyncTask executor, and the soundboard service binding the soundboard screen needs.
        new Device();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertUpReturnsToLauncher(launcher, R.id.open_soundboard, Audio373083.class);
        assertUpReturnsToLauncher(launcher, R.id.open_gallery, Gallery165077.class);
    }

    /**
     * Clicks the button and builds the screen from the exact intent the launcher started. The
     * controller is torn down at the end, so the second call starts clean.
     */
    private static void assertUpReturnsToLauncher(LauncherActivity launcher, int button, Class<? extends Activity> screen) {
        launcher.findViewById(button).performClick();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());

        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, opened).setup();
        Activity activity = controller.get();
        // Both screens must extend AndromoActivity for this cast to hold.
        int options = ((AndromoActivity) activity).getSupportActionBar().getDisplayOptions();
        assertTrue((options & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // `clickMenuItem` returns true only if the screen handled the home item.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        // Clear-top brings back the existing launcher instead of stacking a new one above it.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }
}
