/*
 * Checks which fragment MainActivity shows at start and after menu clicks. It also holds the
 * static helpers launch, shown, open and keepsScreenOn, which the other screen tests import.
 * Fragment commits are only scheduled, so shown idles the main looper before it looks up the
 * fragment in the content frame.
 */
package com.welsavan.survivaltools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.welsavan.survivaltools.fragment.LocationFragment;
import com.welsavan.survivaltools.fragment.PrefsFragment;
import com.welsavan.survivaltools.fragment.StopwatchFragment;
import com.welsavan.survivaltools.fragment.noLedFlashlightFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch() {
        // setup runs the activity through create, start and resume, so onCreate has already placed
        // its first fragment.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Fragment shown(MainActivity activity) {
        // The replace transaction runs only when the looper is idled; without this the previous
        // fragment would still be found.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static Fragment open(MainActivity activity, int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        return shown(activity);
    }

    static boolean keepsScreenOn(MainActivity activity) {
        // True only while the window carries the FLAG_KEEP_SCREEN_ON bit.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void startsOnLocationAndMenuSwitchesScreens() {
        MainActivity activity = launch();
        assertTrue(shown(activity) instanceof LocationFragment);
        assertTrue(open(activity, R.id.menu_flashlight) instanceof noLedFlashlightFragment);
        assertTrue(open(activity, R.id.menu_stopwatch) instanceof StopwatchFragment);
        assertTrue(open(activity, R.id.menu_settings) instanceof PrefsFragment);
        assertTrue(open(activity, R.id.menu_location) instanceof LocationFragment);
    }

    @Test
    public void startsOnStoredDefaultScreen() {
        // Code 3 is the stopwatch. It is written before launch because onCreate reads it only when
        // there is no saved state.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("defaultFragmentPref", 3).commit();
        assertTrue(shown(launch()) instanceof StopwatchFragment);
    }
}
