/*
 * Opens the settings screen through the menu and checks that its preferences write the keys and
 * values the other screens read. Checkboxes are stored as booleans and radio dialogs as int codes;
 * the feedback entry starts a mail chooser, and the guide category keeps the immersive checkbox.
 * Preferences are found by key in the list adapter and clicked by position, and each radio dialog
 * is a MaterialDialog whose custom view holds the buttons.
 */
package com.welsavan.survivaltools;

import static com.welsavan.survivaltools.MainActivityTest.keepsScreenOn;
import static com.welsavan.survivaltools.MainActivityTest.launch;
import static com.welsavan.survivaltools.MainActivityTest.open;
import static com.welsavan.survivaltools.MainActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.welsavan.survivaltools.fragment.noLedFlashlightFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private MainActivity activity;

    private PreferenceFragment openSettings() {
        activity = launch();
        return (PreferenceFragment) open(activity, R.id.menu_settings);
    }

    private void clickPreference(String key) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Every position is checked against the key, so items are found by key rather than by a
        // fixed index.
        for (int position = 0; position < adapter.getCount(); position++) {
            Object item = adapter.getItem(position);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, position, position);
            }
        }
    }

    /** Opens a preference's radio dialog, checks which button is checked and taps another. */
    private void choose(String key, int checked, int tapped) {
        clickPreference(key);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The current value must be checked when the dialog opens, and tapping another button must
        // close the dialog with no confirm step.
        assertTrue(((RadioButton) dialog.getCustomView().findViewById(checked)).isChecked());
        dialog.getCustomView().findViewById(tapped).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void checkboxesStoreTheKeysTheScreensRead() {
        openSettings();
        String[] keys = {"always_center_checkbox", "add_lap_on_pause_checkbox", "vibrate_on_button_press_checkbox", "screen_on_checkbox"};
        for (String key : keys) {
            clickPreference(key);
            // Each box starts unset in a fresh test, so one click stores true.
            assertTrue(key, prefs.getBoolean(key, false));
        }

        open(activity, R.id.menu_stopwatch);
        activity.findViewById(R.id.play_button).performClick();
        // With the vibrate box set, the play button buzzes for 50 ms; with screen_on set, the
        // running stopwatch keeps the screen on.
        assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(keepsScreenOn(activity));
    }

    @Test
    public void fontSizeDialogStoresChoice() {
        openSettings();
        choose("dialog_fontsize", R.id.rbNormal, R.id.rbBig);
        // Normal is checked at first; big stores 2 and small stores 0.
        assertEquals(2, prefs.getInt("fontSizePref", -1));
        choose("dialog_fontsize", R.id.rbBig, R.id.rbSmall);
        assertEquals(0, prefs.getInt("fontSizePref", -1));
    }

    @Test
    public void startingMapTypeOpensLocationWithIt() {
        openSettings();
        choose("dialog_startingmaptype", R.id.rbNormal, R.id.rbTerrain);
        // Terrain is stored as 3, the code the location screen turns into the terrain map.
        assertEquals(3, prefs.getInt("mapTypePref", -1));
        open(activity, R.id.menu_location);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, ((MapView) activity.findViewById(R.id.map)).getMap().getMapType());
    }

    @Test
    public void defaultScreenIsOpenedOnStart() {
        openSettings();
        // Compass is checked at first, matching the default code 0; flashlight stores 2, and a new
        // launch opens that screen.
        choose("default_fragment_dialog", R.id.rbCompass, R.id.rbFlashlight);
        assertEquals(2, prefs.getInt("defaultFragmentPref", -1));
        assertTrue(shown(launch()) instanceof noLedFlashlightFragment);
    }

    @Test
    public void feedbackOpensMailChooser() {
        openSettings();
        clickPreference("feedback_pref");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent as EXTRA_INTENT; that intent has a mailto address and
        // a fixed subject.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("feedback@survivaltools.example, support@survivaltools.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Feedback Survival Tools", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void immersiveCheckboxStaysInGuideFromApi19() {
        PreferenceCategory guide = (PreferenceCategory) openSettings().findPreference("guide_header");
        // The checkbox must be found under the guide header itself, not just somewhere on the
        // screen.
        assertNotNull(guide.findPreference("immersive_mode_checkbox"));
    }
}
