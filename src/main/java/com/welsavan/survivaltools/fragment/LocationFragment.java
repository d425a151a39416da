/*
 * Shows the user's position on a Google map with latitude, longitude and a reverse-geocoded
 * address, and lets the user place, share and delete colored markers that persist through
 * MarkerDataSource. onCreateView finds the views, and onViewCreated wires the map, loads
 * preferences, opens the data source and redraws the stored markers. Location updates write lat
 * and lng, which the share menu item, the address reload button and the sliding panel all read.
 * Opening the sliding panel starts a GetAddressTask, whose result replaces the progress bar in the
 * panel; collapsing it puts the spinner back for the next opening.
 */
package com.welsavan.survivaltools.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melnykov.fab.FloatingActionButton;
import com.welsavan.survivaltools.R;
import com.welsavan.survivaltools.util.MarkerDataSource;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Registered as the map's long-click and info-window listener and as the click listener of the
 * map-type FAB, so onMapLongClick, onInfoWindowClick and onClick are all driven by this one
 * instance.
 */
public class LocationFragment extends Fragment implements GoogleMap.OnMapLongClickListener, GoogleMap.OnInfoWindowClickListener, View.OnClickListener {

    private MapView mMapView;
    private GoogleMap mMap;

    /**
     * Static, so it holds the panel of the most recently created view and can be reached without a
     * fragment instance.
     */
    public static SlidingUpPanelLayout mLayout;

    private FloatingActionButton fabMaptype;

    private TextView txtLat;

    private TextView txtLong;

    private EditText markerName;

    /**
     * True once an address lookup has started for the current opening of the panel;
     * onPanelCollapsed clears it so the next opening looks up again.
     */
    private boolean mPanelBottomVisible = false;

    private TextView txtAddress;

    private ImageButton btnReloadAddress;

    private Button btnCallEmergency;

    /**
     * Read from preferences by loadPref; when true, every location update recenters the camera
     * instead of only the first.
     */
    private boolean alwaysCenter = false;

    /**
     * Used only when alwaysCenter is false, so the camera jumps to the first fix and then leaves
     * the user free to pan.
     */
    private boolean mapMovedOnce = false;

    /**
     * Map type code from preferences: 0 normal, 1 satellite, 2 hybrid, any other value terrain, as
     * decoded by setDefaultMapType.
     */
    private int defaultMapType = 0;

    private ProgressBar mAdressTaskIndicator;

    private Animation anim_fall_down;

    private Animation anim_rise_up;

    private RadioButton rbNormal;

    private RadioButton rbSatellite;

    private RadioButton rbHybrid;

    private RadioButton rbTerrain;

    //Ugly but fairly easy to understand- for now
    private ImageButton greendot;

    private ImageButton reddot;

    private ImageButton bluedot;

    /**
     * Last known latitude, 0.0 until the first location callback; shareLocation treats 0 as no fix
     * yet.
     */
    private double lat = 0.0;

    private double lng = 0.0;

    private MarkerDataSource data;

    /**
     * Mirrors whether the FAB is clickable, so the slide and collapse callbacks change its state
     * once per transition instead of on every slide event.
     */
    private boolean mIsFabClickable = true;

    /**
     * Holds only the most recent lookup, which onDetach cancels.
     */
    private GetAddressTask getAddressTask;

    /**
     * Called by the map for each new fix of the blue-dot location; it refreshes the coordinate
     * labels and the lat and lng fields that sharing and address lookups use.
     */
    private GoogleMap.OnMyLocationChangeListener myLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {


        @Override
        public void onMyLocationChange(Location location) {
            //Set all the text views showing the location.
            txtLat.setText("Latitude: " + location.getLatitude() + "\u00B0");
            txtLong.setText("Longitude: " + location.getLongitude() + "\u00B0");
            lat = location.getLatitude();
            lng = location.getLongitude();
            // Both branches center at zoom 15 with north up; with alwaysCenter the camera follows
            // every fix, otherwise moveMapToLocation runs once and mapMovedOnce blocks later
            // moves.
            if (alwaysCenter) {
                CameraPosition startCameraPosition = new CameraPosition.Builder().bearing(0).target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(15).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(startCameraPosition));
            } else {
                if (!mapMovedOnce) {
                    moveMapToLocation(location.getLatitude(), location.getLongitude());
                    mapMovedOnce = true;
                }
            }
        }
    };


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the state of the map when it is no longer attached to the activity.
        // The Android framework can destroy the fragment if needed.
        Bundle mapViewBundle = new Bundle(outState);
        mMapView.onSaveInstanceState(mapViewBundle);
        outState.putBundle("mapViewSaveState", mapViewBundle);
        super.onSaveInstanceState(outState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the layout.
        View view = inflater.inflate(R.layout.location_fragment, container, false);

        //Find all the neccesary views.
        mMapView = (MapView) view.findViewById(R.id.map);
        txtLat = (TextView) view.findViewById(R.id.txt_lat);
        txtLong = (TextView) view.findViewById(R.id.txt_lng);
        txtAddress = (TextView) view.findViewById(R.id.txt_adress);
        btnReloadAddress = (ImageButton) view.findViewById(R.id.btn_adress);
        fabMaptype = (FloatingActionButton) view.findViewById(R.id.fab_maptype);
        btnCallEmergency = (Button) view.findViewById(R.id.btnCallEmergency);

        mAdressTaskIndicator = (ProgressBar) view.findViewById(R.id.address_progress);

        // Assigned to the static field, so setupSlidingLayout and any other holder of
        // LocationFragment.mLayout see this view's panel.
        mLayout = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_layout);

        return view;
    }

    /**
     * Order matters here: preferences load before setDefaultMapType reads defaultMapType,
     * MapView.onCreate runs before getMap, and the map and data source both exist before stored
     * markers are drawn.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Fragment Options menu
        setHasOptionsMenu(true);

        //Load the SharedPreferences.
        loadPref();

        //Set some onClickListeners.
        fabMaptype.setOnClickListener(this);
        btnReloadAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the latest fix; before any fix both values are 0.0 and the geocoder is
                // asked about that point.
                getAddress(lat, lng);
            }
        });

        //Two animations for showing the markerdialog
        anim_fall_down = AnimationUtils.loadAnimation(getActivity(), R.anim.fall_down);
        anim_rise_up = AnimationUtils.loadAnimation(getActivity(), R.anim.rise_up);

        //Set the emergency button to visible if possible.
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // The button appears only on devices with a phone radio.
        if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            btnCallEmergency.setVisibility(View.VISIBLE);
        }
        //Setup the button to actually dial the emergency number.
        btnCallEmergency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only fills the dialer with the number from resources; the user still
                // has to place the call.
                dialIntent.setData(Uri.parse("tel:" + getString(R.string.emergencyNumber)));
                dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(dialIntent);
                Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.toast_emergency), Toast.LENGTH_LONG).show();
            }
        });

        //Setup and Create the MapView.
        Bundle mapViewSaveState = null;
        if (savedInstanceState != null) {
            // Same key that onSaveInstanceState wrote, so the MapView regains its camera and state
            // after recreation.
            mapViewSaveState = savedInstanceState.getBundle("mapViewSaveState");
        }
        mMapView.onCreate(mapViewSaveState);

        // Get a handle to the GoogleMap object.
        mMap = mMapView.getMap();
        mMap.setMyLocationEnabled(true);

        //Setup the GoogleMap Ui.
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);

        //Set the myLocationChangeListener, the long click listener and the info window click listener.
        mMap.setOnMyLocationChangeListener(myLocationChangeListener);
        mMap.setOnMapLongClickListener(this);
        mMap.setOnInfoWindowClickListener(this);
        MapsInitializer.initialize(getActivity());

        //Data access for the stored markers
        data = new MarkerDataSource(getActivity());
        try {
            data.open();
        } catch (Exception e) {
        }

        setDefaultMapType();
        getAllMarkersFromDatabase();

        //Setup the SlidingUpPanelLayout
        setupSlidingLayout();
    }

    /**
     * Makes the panel and the map-type FAB exclusive: while the panel moves, the FAB fades and
     * stops taking clicks and map long-clicks stop adding markers; collapsing restores both.
     */
    private void setupSlidingLayout() {
        //Setup the maptype change FAB
        fabMaptype.setOnClickListener(this);

        mLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                //Disable clickable state for maptype change FAB
                if (mIsFabClickable) {
                    fabMaptype.setClickable(false);
                    mIsFabClickable = false;
                }
                //Make sure if you click the map again while the panel is open it doesn't add a marker.
                mMap.setOnMapLongClickListener(null);
                //Set the alpha of the maptype change FAB while dragging the sliding up panel
                fabMaptype.setAlpha(1 - slideOffset);

                //Make sure this only runs once
                if (!mPanelBottomVisible) {
                    // The first slide event of an opening starts the lookup, so the address is
                    // usually ready by the time the panel is fully open.
                    getAddress(lat, lng);
                    mPanelBottomVisible = true;
                }
            }

            @Override
            public void onPanelExpanded(View panel) {
                mPanelBottomVisible = true;
            }
            @Override
            public void onPanelCollapsed(View panel) {
                // Re-registers this fragment after onPanelSlide cleared the listener, so
                // long-click marker creation works again only with the panel closed.
                mMap.setOnMapLongClickListener(LocationFragment.this);
                if (!mIsFabClickable) {
                    fabMaptype.setClickable(true);
                    mIsFabClickable = true;
                }
                // Resets the panel to its loading look so the next opening shows the spinner until
                // the new address arrives.
                txtAddress.setVisibility(View.GONE);
                mAdressTaskIndicator.setVisibility(View.VISIBLE);
                mPanelBottomVisible = false;
            }
            @Override
            public void onPanelAnchored(View panel) {}
            @Override
            public void onPanelShownExecuted(View panel, Interpolator from, int count) {}
            @Override
            public void onPanelHiddenExecuted(View panel, Interpolator from, int count) {}
            @Override
            public void onPanelExpandedStateY(View panel, boolean reached) {}
            @Override
            public void onPanelCollapsedStateY(View panel, boolean reached) {}
            @Override
            public void onPanelHidden(View panel) {}
            @Override
            public void onPanelLayout(View panel, SlidingUpPanelLayout.PanelState state) {}
        });
    }

    /**
     * Both keys fall back to defaults when unset: centering off and map type 0, the normal map.
     */
    private void loadPref() {
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        alwaysCenter = mySharedPreferences.getBoolean("always_center_checkbox", false);
        defaultMapType = mySharedPreferences.getInt("mapTypePref", 0);
    }

    /**
     * Keeps the FAB icon in step with the starting map type; for example a stored value of 7 falls
     * through to the terrain map and icon.
     */
    private void setDefaultMapType() {
        if (defaultMapType == 0) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            fabMaptype.setImageResource(R.drawable.ic_action_map_blue);
        } else if (defaultMapType == 1) {
            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            fabMaptype.setImageResource(R.drawable.ic_action_satellite_blue);
        } else if (defaultMapType == 2) {
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            fabMaptype.setImageResource(R.drawable.ic_action_hybrid_blue);
        } else {
            mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            fabMaptype.setImageResource(R.drawable.ic_action_terrain_blue);
        }
    }

    /**
     * Item 0 shares the marker; any other selection, here only the delete item, asks for
     * confirmation first.
     */
    @Override
    public void onInfoWindowClick(final Marker marker) {
        //Custom dialog for Marker sharing or deleting.
        new MaterialDialog.Builder(getActivity())
                .title(marker.getTitle())
                .items(new String[]{getResources().getString(R.string.marker_share), getResources().getString(R.string.marker_delete)})
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        if (which == 0) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, marker.getTitle() + ": " + "http://maps.google.com/?q=" + marker.getPosition().latitude + "," + marker.getPosition().longitude);
                            sendIntent.setType("text/plain");
                            startActivity(sendIntent);
                        } else {
                            new MaterialDialog.Builder(getActivity())
                                    .title(R.string.marker_delete_title)
                                    .content(R.string.marker_delete_message)
                                    .positiveText(R.string.marker_delete_positive)
                                    .negativeText(R.string.marker_delete_negative)
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            // The stored row is removed before the map marker so
                                            // that marker.getTitle and getPosition are still read
                                            // from a live marker.
                                            removeMarkerFromDatabase(marker);
                                            marker.remove();
                                        }
                                    })
                                    .show();
                        }
                    }
                })
                .negativeText(R.string.marker_delete_negative)
                .show();
    }

    /**
     * The point captured here is shared by the three color buttons, so the marker is drawn and
     * stored at the long-pressed spot whichever color is chosen.
     */
    @Override
    public void onMapLongClick(final LatLng point) {
        shortVibrate(); // We can't see this that well but I think you can feel it... I think.
        View marker_dialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_marker_add, null);
        // The only button just closes the dialog; a marker is created only through one of the
        // color dots.
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.add_marker_title)
                .customView(marker_dialog, true)
                .positiveText(R.string.add_marker_negative)
                .build();
        View view = dialog.getCustomView();
        //Find the views from the custom dialog.
        greendot = (ImageButton) view.findViewById(R.id.ibGreendot);
        reddot = (ImageButton) view.findViewById(R.id.ibReddot);
        bluedot = (ImageButton) view.findViewById(R.id.ibBluedot);
        markerName = (EditText) view.findViewById(R.id.etMarkerName);

        //Each color button adds the marker with its color.
        greendot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Color code 0 is green in drawMarker, and the same code is written to the
                // database so the marker is redrawn green on the next launch.
                drawMarker(point, markerName.getText().toString(), 0);
                //Also remember to add it to the database
                addMarkerToDatabase(point, markerName.getText().toString(), 0);
                dialog.dismiss();
            }
        });
        reddot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawMarker(point, markerName.getText().toString(), 1);
                //Also remember to add it to the database
                addMarkerToDatabase(point, markerName.getText().toString(), 1);
                dialog.dismiss();
            }
        });
        bluedot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawMarker(point, markerName.getText().toString(), 2);
                //Also remember to add it to the database
                addMarkerToDatabase(point, markerName.getText().toString(), 2);
                dialog.dismiss();
            }
        });

        //Watch the text in the EditText and give the colors of the dialog a nice animation.
        markerName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                //Animate the color dots of the dialog
                if (editable.toString().length() == 0) {
                    greendot.setVisibility(View.GONE);
                    greendot.startAnimation(anim_rise_up);
                    reddot.setVisibility(View.GONE);
                    reddot.startAnimation(anim_rise_up);
                    bluedot.setVisibility(View.GONE);
                    bluedot.startAnimation(anim_rise_up);
                } else if (editable.toString().length() == 1 && greendot.getVisibility() == View.GONE) {
                    greendot.setVisibility(View.VISIBLE);
                    greendot.startAnimation(anim_fall_down);
                    reddot.setVisibility(View.VISIBLE);
                    reddot.startAnimation(anim_fall_down);
                    bluedot.setVisibility(View.VISIBLE);
                    bluedot.startAnimation(anim_fall_down);
                }
            }
        });

        //Hide the color dots to start with.
        greendot.setVisibility(View.GONE);
        reddot.setVisibility(View.GONE);
        bluedot.setVisibility(View.GONE);

        dialog.show();
    }

    /**
     * Position is stored as latitude and longitude joined by one space, e.g. "52.1 4.3", which
     * getAllMarkersFromDatabase splits back apart; the color is stored as its code string.
     */
    private void addMarkerToDatabase(LatLng point, String title, int color) {
        data.addMarker(new com.welsavan.survivaltools.model.Marker(title, Integer.toString(color), point.latitude + " " + point.longitude));
    }

    private void removeMarkerFromDatabase(com.google.android.gms.maps.model.Marker marker) {
        // Builds the model marker from the map marker's title and its position in the same "lat
        // lng" text format used when it was added.
        data.deleteMarker(new com.welsavan.survivaltools.model.Marker(marker.getTitle(), "0", marker.getPosition().latitude + " " + marker.getPosition().longitude));
    }

    /**
     * Reverses addMarkerToDatabase: a stored position "52.1 4.3" splits into 52.1 and 4.3, and a
     * color string "1" becomes code 1, drawn as a red marker.
     */
    private void getAllMarkersFromDatabase() {
        List<com.welsavan.survivaltools.model.Marker> markers = data.getMyMarkers();
        for (com.welsavan.survivaltools.model.Marker marker : markers) {
            String slatlong[] = marker.getPosition().split(" ");
            LatLng latLng = new LatLng(Double.valueOf(slatlong[0]), Double.valueOf(slatlong[1]));
            drawMarker(latLng, marker.getTitle(), Integer.parseInt(marker.getColor()));
        }
    }

    /**
     * Codes 0, 1 and 2 select the green, red and blue marker icons; every marker gets the same
     * snippet text under its title in the info window.
     */
    private void drawMarker(LatLng point, String title, int color) {
        int markerColor = 0;
        switch (color) {
            case 0:
                markerColor = R.drawable.ic_marker_green;
                break;
            case 1:
                markerColor = R.drawable.ic_marker_red;
                break;
            case 2:
                markerColor = R.drawable.ic_marker_blue;
                break;
        }
        mMap.addMarker(new MarkerOptions()
                .position(point)
                .title(title)
                .snippet(getActivity().getString(R.string.marker_snippet))
                .icon(BitmapDescriptorFactory.fromResource(markerColor)));
    }

    private void shortVibrate() {
        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // A 50 ms pulse, used to confirm the long press that opens the add-marker dialog.
        v.vibrate(50);
    }

    /**
     * Any exception from building or animating the camera is shown to the user as a short toast
     * with the error text instead of being thrown.
     */
    private void moveMapToLocation(double latitude, double longitude) {
        try {
            CameraPosition startCameraPosition = new CameraPosition.Builder().bearing(0).target(new LatLng(latitude, longitude)).zoom(15).build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(startCameraPosition));
        } catch (Exception e) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.location_error) + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView needs its lifecycle forwarded by the host; the same applies to onPause and
        // onDestroy below.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        // The map is torn down and the marker data source closed before the superclass call ends
        // the fragment's destruction.
        mMapView.onDestroy();
        data.close();
        super.onDestroy();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling with interruption stops a pending lookup; AsyncTask then skips onPostExecute,
        // so the address views are not touched after detach.
        if (getAddressTask != null) {
            getAddressTask.cancel(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        //Inflate the menu.
        inflater.inflate(R.menu.location, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                // Returning true marks the share item as handled; other items go to the
                // superclass.
                shareLocation();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void shareLocation() {
        // Zero in either coordinate is read as no fix yet, since both fields stay 0.0 until the
        // first location callback.
        if (lat != 0 && lng != 0) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_string) + " http://maps.google.com/?q=" + lat + "," + lng);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        } else {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.wait_fix), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Switches the panel to its loading look, then geocodes off the main thread;
     * GetAddressTask.onPostExecute swaps the spinner back for the result text.
     */
    public void getAddress(double lat, double lng) {
        // The Location is only a carrier for the two coordinates, so its provider name is left
        // empty.
        Location loc = new Location("");
        loc.setLatitude(lat);
        loc.setLongitude(lng);

        mAdressTaskIndicator.setVisibility(View.VISIBLE);
        txtAddress.setVisibility(View.GONE);
        // Given the application context, which does not depend on this fragment's activity staying
        // alive while the task runs.
        getAddressTask = new GetAddressTask(getActivity().getApplicationContext());
        getAddressTask.execute(loc);
    }

    /**
     * Handles FAB clicks only; it builds a fresh map-type dialog each time, so the radio button
     * fields always refer to the dialog currently shown.
     */
    @Override
    public void onClick(View view) {
        //Setup the maptype dialog.
        View maptypeDialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_maptype, null);

        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.map_type_dialog)
                .customView(maptypeDialog, false)
                .positiveText(R.string.marker_delete_negative)
                .build();

        View dialog_view = dialog.getCustomView();

        rbNormal = (RadioButton) dialog_view.findViewById(R.id.rbNormal);
        rbSatellite = (RadioButton) dialog_view.findViewById(R.id.rbSatellite);
        rbHybrid = (RadioButton) dialog_view.findViewById(R.id.rbHybird);
        rbTerrain = (RadioButton) dialog_view.findViewById(R.id.rbTerrain);

        //Check the radiobutton of the current maptype
        if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
            rbNormal.setChecked(true);
        } else if (mMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
            rbSatellite.setChecked(true);
        } else if (mMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
            rbHybrid.setChecked(true);
        } else if (mMap.getMapType() == GoogleMap.MAP_TYPE_TERRAIN) {
            rbTerrain.setChecked(true);
        }

        rbNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each radio button sets the map type, updates the FAB icon to match and closes
                // the dialog; the choice is not written back to preferences.
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                fabMaptype.setImageResource(R.drawable.ic_action_map_blue);
                dialog.dismiss();
            }
        });

        rbSatellite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                fabMaptype.setImageResource(R.drawable.ic_action_satellite_blue);
                dialog.dismiss();
            }
        });

        rbHybrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                fabMaptype.setImageResource(R.drawable.ic_action_hybrid_blue);
                dialog.dismiss();
            }
        });

        rbTerrain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                fabMaptype.setImageResource(R.drawable.ic_action_terrain_blue);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Runs the reverse geocoder on a background thread and returns a single line of text, an
     * address or an error message, for the panel.
     */
    private class GetAddressTask extends AsyncTask<Location, Void, String> {
        Context mContext;

        public GetAddressTask(Context context) {
            super();
            mContext = context;
        }

        @Override
        protected String doInBackground(Location... params) {
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            String strAdd;
            //Get the current location from the input parameter list
            Location loc = params[0];
            // Create a list to contain the result address
            List<Address> addresses = null;
            //Try to get an address for the current location.
            try {
                // Asks for at most one result, since only the first address is shown.
                addresses = geocoder.getFromLocation(loc.getLatitude(),
                        loc.getLongitude(), 1);
            } catch (IOException e1) {
                Log.e("LocationFragment",
                        "IO Exception in getFromLocation()");
                e1.printStackTrace();
                // Geocoder failures such as network trouble become the localized no-address error
                // text instead of an exception.
                return mContext.getString(R.string.no_address_error);
            } catch (IllegalArgumentException e2) {
                // Error message to post in the log
                strAdd = "Illegal arguments " +
                        Double.toString(loc.getLatitude()) +
                        " , " +
                        Double.toString(loc.getLongitude()) +
                        " passed to address service";
                Log.e("LocationFragment", strAdd);
                e2.printStackTrace();
                // The log message itself is returned, so the panel shows which coordinates the
                // geocoder rejected.
                return strAdd;
            }
            // If the reverse geocode returned an address
            if (addresses != null && addresses.size() > 0) {
                // Get the first address
                Address address = addresses.get(0);
                // Joins the first address line, or "" when there is none, with locality and
                // country, e.g. "1 Main St, Springfield, Country".
                strAdd = String.format("%s, %s, %s",
                        // If there's a street address, add it
                        address.getMaxAddressLineIndex() >= 0 ?
                                address.getAddressLine(0) : "",
                        // Locality is usually a city
                        address.getLocality(),
                        // The country of the address
                        address.getCountryName());
                // Return the text
                return strAdd;
            } else {
                // Reached when the geocoder succeeds but finds nothing for the point.
                return mContext.getString(R.string.no_address);
            }
        }

        @Override
        protected void onPostExecute(String address) {
            // Runs on the main thread, so it can update the views the task was started for.
            mAdressTaskIndicator.setVisibility(View.GONE);
            // Display the current address in the UI
            txtAddress.setText(address);
            txtAddress.setVisibility(View.VISIBLE);
        }
    }
}
