/*
 * Makes the screen act as a flashlight: tapping the button sets both the system brightness setting
 * and this window's brightness to full, keeps the screen on, and zooms a ring image in. Tapping it
 * again, or pausing the fragment, writes back the brightness read when the view was created,
 * removes the keep-screen-on flag and zooms the ring out. isLighOn carries the on/off state
 * between the two paths, and each path returns at once if the state already matches. When the view
 * is first created, a tips dialog is shown if a stored flag says it has not been seen yet.
 */
package com.welsavan.survivaltools.fragment;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.welsavan.survivaltools.R;

public class noLedFlashlightFragment extends Fragment {

    // ------------- VARIABLES ------------

    //Flashlight state
    private boolean isLighOn = false;
    private ContentResolver cResolver;
    private Window window;
    private SharedPreferences mPrefs;
    /**
     * Preference key marking that the tips dialog has already been shown.
     */
    private final String tipsScreenShown = "tipsScreenShown";
    private ImageButton flashlightButton;
    private Animation anim_zoom_in;
    private Animation anim_zoom_out;
    private ImageView ivRing;
    /**
     * System brightness on the 0–255 scale, saved before the flashlight changes it and restored
     * when it turns off.
     */
    private int currentSystemBrightness;

    // ------------- OVERRIDE METHODS ------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.no_led_flashlight_fragment, container, false);

        //Find flashlight button and ring
        flashlightButton = (ImageButton) view.findViewById(R.id.flashlight_button);
        ivRing = (ImageView) view.findViewById(R.id.ivRingWhite);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Load animations
        anim_zoom_in = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_zoom_in);
        anim_zoom_out = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_zoom_out);

        //Get device resolver and window
        cResolver = getActivity().getContentResolver();
        window = getActivity().getWindow();

        //Get the current system brightness
        try {
            // If this read throws, the field keeps its default of 0, and 0 is then the value
            // turnOffFlash restores.
            currentSystemBrightness = Settings.System.getInt(
                    cResolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            Log.e("Error", "Cannot access system brightness");
            e.printStackTrace();
        }

        //Button that switches the flashlight
        flashlightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //torch on
                if (isLighOn) {
                    turnOffFlash();
                }
                //torch off
                else {
                    turnOnFlash();
                }
            }
        });
        checkIfFirstTime();
    }

    private void checkIfFirstTime() {

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Boolean welcomeScreenShown = mPrefs.getBoolean(tipsScreenShown, false);

        // The dialog shows only while the stored flag is false. Setting the flag right after
        // showing it keeps the dialog from appearing again.
        if (!welcomeScreenShown) {
            //Show the Window with tips
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.flash_tips_title)
                    .content(R.string.flash_tips_message)
                    .positiveText(R.string.flash_tips_button)
                    .build()
                    .show();

            // update the shared preferences so that you don't show this message next time you open the app
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(tipsScreenShown, true);
            // commit writes the flag synchronously before returning.
            editor.commit();
        }

    }

    // ------------- METHODS ------------
    private void turnOnFlash() {
        if (isLighOn == false) {
            // Writes the global brightness setting and also sets this window's brightness. The
            // window value is a 0–1 fraction, so 255/255 gives 1.0.
            Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, 255);
            WindowManager.LayoutParams layoutpars = window.getAttributes();
            layoutpars.screenBrightness = 255 / (float) 255;
            window.setAttributes(layoutpars);
            isLighOn = true;

            //Disable auto lock
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            //Run the animation
            animateFlashLight();
        }
    }

    private void turnOffFlash() {
        if (isLighOn == true) {
            Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, currentSystemBrightness);
            WindowManager.LayoutParams layoutpars = window.getAttributes();
            // Converts the saved 0–255 value to the window's 0–1 scale. For example, 128 becomes
            // about 0.502.
            layoutpars.screenBrightness = currentSystemBrightness / (float) 255;
            window.setAttributes(layoutpars);
            isLighOn = false;

            //disable screen on
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            //Run the animation
            animateFlashLight();

        }
    }

    private void animateFlashLight() {
        // Chooses the animation from the state just set: zoom in after switching on, zoom out
        // after switching off.
        if (isLighOn) {
            ivRing.startAnimation(anim_zoom_in);
        } else {
            ivRing.startAnimation(anim_zoom_out);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen always restores brightness. If the light is already off, the guard in
        // turnOffFlash makes this call do nothing.
        turnOffFlash();
    }

}
