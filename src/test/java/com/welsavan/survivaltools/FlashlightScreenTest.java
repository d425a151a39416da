/*
 * Drives the flashlight screen through the activity's menu in Robolectric. It checks the screen by
 * the system brightness setting, the window's own brightness, the keep-screen-on flag, the tips
 * dialog and the scale that the white ring animates to. Each test writes a system brightness
 * before it opens the screen, so the value to be restored is known before the light goes on.
 */
package com.welsavan.survivaltools;

import static com.welsavan.survivaltools.MainActivityTest.keepsScreenOn;
import static com.welsavan.survivaltools.MainActivityTest.launch;
import static com.welsavan.survivaltools.MainActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.graphics.Matrix;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FlashlightScreenTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private MainActivity activity;
    private View ring;

    private void openFlashlight(int brightness) {
        // Written before launch because the screen is expected to read this value on opening and
        // put it back when the light goes off.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
        activity = launch();
        open(activity, R.id.menu_flashlight);
        // Looked up once; each toggle gives the ring a new animation, so ringEndScale reads
        // whichever animation is current.
        ring = activity.findViewById(R.id.ivRingWhite);
    }

    private void toggle() {
        activity.findViewById(R.id.flashlight_button).performClick();
    }

    private int systemBrightness() {
        return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    private WindowManager.LayoutParams window() {
        return activity.getWindow().getAttributes();
    }

    /** The scale the ring's current animation ends at. */
    private float ringEndScale() {
        Animation animation = ring.getAnimation();
        // The animation is initialized on a 10 by 10 size and started at time 0, then sampled at
        // its own duration to get its final transform. The X scale of that matrix is the end
        // scale, for example 3 once the light is on.
        animation.initialize(10, 10, 10, 10);
        animation.setStartTime(0);
        Transformation end = new Transformation();
        animation.getTransformation(animation.getDuration(), end);
        float[] values = new float[9];
        end.getMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void assertLightOff(int brightness) {
        assertEquals(brightness, systemBrightness());
        // The window brightness is the stored setting divided by 255, so 128 gives about 0.502.
        assertEquals(brightness / 255f, window().screenBrightness, 0.0001);
        assertFalse(keepsScreenOn(activity));
    }

    @Test
    public void tipsShowOnlyOnFirstOpening() {
        openFlashlight(128);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The flag is stored on the first opening, so reopening the screen later finds it and
        // shows no new dialog.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("tipsScreenShown", false));
        ShadowDialog.getLatestDialog().dismiss();
        open(activity, R.id.menu_location);
        open(activity, R.id.menu_flashlight);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void lightOnGivesFullBrightness() {
        openFlashlight(128);
        toggle();
        assertEquals(255, systemBrightness());
        assertEquals(1f, window().screenBrightness, 0);
        assertTrue(keepsScreenOn(activity));
        // Light on grows the ring to three times its size; light off takes it back to 1.
        assertEquals(3f, ringEndScale(), 0.0001);
    }

    @Test
    public void lightOffRestoresBrightnessReadOnOpening() {
        openFlashlight(128);
        toggle();
        toggle();
        assertLightOff(128);
        assertEquals(1f, ringEndScale(), 0.0001);
    }

    @Test
    public void leavingTheScreenTurnsTheLightOff() {
        openFlashlight(128);
        toggle();
        // Replacing the fragment alone must restore the brightness and clear the keep-on flag.
        open(activity, R.id.menu_stopwatch);
        assertLightOff(128);
    }
}
