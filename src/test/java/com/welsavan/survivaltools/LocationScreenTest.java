/*
 * Tests the location screen in Robolectric. Position text and camera follow simulated GPS fixes;
 * the map type comes from settings or from a dialog; long presses add markers that reach the
 * MarkerDataSource database; info windows share or delete markers; an address panel runs a
 * Geocoder lookup as a background task; and the share and emergency actions start intents. Each
 * fix goes through the shadowed LocationManager, and the main looper is then idled so that
 * listeners run before any assertion.
 */
package com.welsavan.survivaltools;

import static com.welsavan.survivaltools.MainActivityTest.launch;
import static com.welsavan.survivaltools.MainActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.welsavan.survivaltools.util.MarkerDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocationScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    private GoogleMap map() {
        return ((MapView) activity.findViewById(R.id.map)).getMap();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // Icons are compared by the drawable resource id that Robolectric records when the
        // drawable is made.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The update is posted to listeners, and idling the main looper delivers it before the
        // next line reads the text.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private List<com.welsavan.survivaltools.model.Marker> storedMarkers() {
        // A fresh data source opens the same markers.db file as the screen, so it sees what the
        // screen wrote.
        MarkerDataSource data = new MarkerDataSource(app);
        data.open();
        return data.getMyMarkers();
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void fixesShowPositionAndCenterTheCamera() {
        activity = launch();
        fix(52.37, 4.89);
        assertEquals("Latitude: 52.37\u00B0", text(R.id.txt_lat));
        assertEquals("Longitude: 4.89\u00B0", text(R.id.txt_lng));
        assertEquals(52.37, map().getCameraPosition().target.latitude, 0);
        assertEquals(15, map().getCameraPosition().zoom, 0);
        // The second fix updates the text but leaves the camera on the first position while
        // always_center_checkbox is unset. The first fix centred the camera at zoom 15.
        fix(48.85, 2.35);
        assertEquals("Latitude: 48.85\u00B0", text(R.id.txt_lat));
        assertEquals(52.37, map().getCameraPosition().target.latitude, 0);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("always_center_checkbox", true).commit();
        // The screen is reopened so that it reads the new setting; from then on every fix moves
        // the camera.
        open(activity, R.id.menu_location);
        fix(52.37, 4.89);
        fix(48.85, 2.35);
        assertEquals(48.85, map().getCameraPosition().target.latitude, 0);
    }

    @Test
    public void storedMapTypeSetsMapAndIcon() {
        int[] types = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN};
        int[] icons = {R.drawable.ic_action_map_blue, R.drawable.ic_action_satellite_blue, R.drawable.ic_action_hybrid_blue, R.drawable.ic_action_terrain_blue};
        // Stored codes 0 to 3 give normal, satellite, hybrid and terrain, and each launch reads
        // the preference again.
        for (int stored = 0; stored < 4; stored++) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("mapTypePref", stored).commit();
            activity = launch();
            assertEquals(types[stored], map().getMapType());
            assertEquals(icons[stored], icon(R.id.fab_maptype));
        }
    }

    @Test
    public void mapTypeDialogChecksCurrentTypeAndSwitches() {
        activity = launch();
        activity.findViewById(R.id.fab_maptype).performClick();
        MaterialDialog dialog = dialog();
        assertTrue(((RadioButton) dialog.getCustomView().findViewById(R.id.rbNormal)).isChecked());
        // Picking a button applies the type and closes the dialog, with no confirm step.
        dialog.getCustomView().findViewById(R.id.rbHybird).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map().getMapType());
        assertEquals(R.drawable.ic_action_hybrid_blue, icon(R.id.fab_maptype));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void longPressAddsNamedColouredMarkerThatIsStored() {
        activity = launch();
        fix(52.37, 4.89);
        // A long press opens the marker form; the earlier fix supplies the position the marker
        // takes.
        activity.findViewById(R.id.map).performLongClick();
        View form = dialog().getCustomView();
        View red = form.findViewById(R.id.ibReddot);
        EditText name = (EditText) form.findViewById(R.id.etMarkerName);
        // The red button shows only while the name has text, and it follows each edit in both
        // directions.
        assertEquals(View.GONE, red.getVisibility());
        name.setText("C");
        assertEquals(View.VISIBLE, red.getVisibility());
        name.setText("");
        assertEquals(View.GONE, red.getVisibility());
        name.setText("Camp");
        // Tapping a colour saves at once: red is stored as "1", and the position as latitude and
        // longitude joined by one space.
        red.performClick();

        Marker marker = map().getMarkers().get(0);
        assertEquals("Camp", marker.getTitle());
        assertEquals(4.89, marker.getPosition().longitude, 0);
        com.welsavan.survivaltools.model.Marker stored = storedMarkers().get(0);
        assertEquals("Camp 1 52.37 4.89", stored.getTitle() + " " + stored.getColor() + " " + stored.getPosition());

        // Reopening rebuilds the map from the database, so the marker comes back from storage.
        open(activity, R.id.menu_location);
        assertEquals("Camp", map().getMarkers().get(0).getTitle());
    }

    @Test
    public void infoWindowSharesAndDeletesMarker() {
        MarkerDataSource data = new MarkerDataSource(app);
        data.open();
        // Inserted before launch so that the screen loads it from the database when it opens.
        data.addMarker(new com.welsavan.survivaltools.model.Marker("Camp", "2", "52.37 4.89"));
        activity = launch();
        Marker marker = map().getMarkers().get(0);

        map().clickInfoWindow(marker);
        // Item 0 of the info window list shares the marker; item 1 deletes it after a confirm
        // dialog.
        dialog().getListView().performItemClick(null, 0, 0);
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is the title, a colon, and a map link with latitude and longitude joined
        // by a comma.
        assertEquals("Camp: http://maps.google.com/?q=52.37,4.89", share.getStringExtra(Intent.EXTRA_TEXT));

        map().clickInfoWindow(marker);
        dialog().getListView().performItemClick(null, 1, 1);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(map().getMarkers().isEmpty());
        assertTrue(storedMarkers().isEmpty());
    }

    /** Every Geocoder the screen makes answers with the same addresses. */
    @Implements(Geocoder.class)
    public static class FoundAddresses {
        /**
         * Static so that a test can set it before launch and swap it between lookups; every
         * shadowed Geocoder returns it.
         */
        static List<Address> addresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    @Test
    @Config(shadows = FoundAddresses.class)
    public void addressPanelLooksUpCurrentPosition() {
        // Background work runs at once on the calling thread, while its result is still posted to
        // the main looper, which the test idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "Dam 1");
        address.setLocality("Amsterdam");
        address.setCountryName("Netherlands");
        FoundAddresses.addresses = Collections.singletonList(address);
        activity = launch();
        fix(52.37, 4.89);
        // The sliding layout's second child is the panel whose tap starts a lookup.
        View panel = ((ViewGroup) activity.findViewById(R.id.sliding_layout)).getChildAt(1);
        View spinner = activity.findViewById(R.id.address_progress);

        panel.performClick();
        assertEquals(View.VISIBLE, spinner.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, spinner.getVisibility());
        // The address line, locality and country are joined with a comma and a space.
        assertEquals("Dam 1, Amsterdam, Netherlands", text(R.id.txt_adress));

        FoundAddresses.addresses = Collections.emptyList();
        activity.findViewById(R.id.btn_adress).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty result shows the no_address string instead.
        assertEquals(app.getString(R.string.no_address), text(R.id.txt_adress));

        panel.performClick();
        // A second tap on the panel hides the address text and shows the spinner again.
        assertEquals(View.GONE, activity.findViewById(R.id.txt_adress).getVisibility());
        assertEquals(View.VISIBLE, spinner.getVisibility());

        // Two lookups in a row, then another screen: only the newer is cancelled, the older ends.
        List<Runnable> lookups = new ArrayList<Runnable>();
        // Lookups are held in a list instead of being run, so both are still pending when the
        // screen is replaced.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        activity.findViewById(R.id.btn_adress).performClick();
        activity.findViewById(R.id.btn_adress).performClick();
        open(activity, R.id.menu_settings);
        lookups.forEach(Runnable::run);
        // No assertion follows; the test passes if finishing the lookups after the screen has gone
        // throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emergencyButtonDialsOnlyWithPhoneRadio() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone radio the emergency button is hidden.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity = launch();
        assertEquals(View.GONE, activity.findViewById(R.id.btnCallEmergency).getVisibility());

        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        activity = launch();
        View button = activity.findViewById(R.id.btnCallEmergency);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The intent opens the dialer with 112 rather than placing a call, and a toast_emergency
        // toast is shown.
        assertEquals("tel:112", dial.getDataString());
        assertEquals(app.getString(R.string.toast_emergency), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareLocationWaitsForFirstFix() {
        activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Before any fix, sharing starts nothing and shows the wait_fix toast.
        assertNull(started());
        assertEquals(app.getString(R.string.wait_fix), ShadowToast.getTextOfLatestToast());

        fix(52.37, 4.89);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // After a fix, the share text is share_string, a space, and the map link for that
        // position.
        assertEquals(app.getString(R.string.share_string) + " http://maps.google.com/?q=52.37,4.89",
                started().getStringExtra(Intent.EXTRA_TEXT));
    }
}
