// Stand-in for Google Maps' MapView: an empty view that holds a GoogleMap stand-in; a long press on
// it is a long press on the map at the camera's target.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {

    private GoogleMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        map = new GoogleMap(getContext());
        if (savedInstanceState != null && savedInstanceState.containsKey("cameraZoom")) {
            map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(savedInstanceState.getDouble("cameraLat"), savedInstanceState.getDouble("cameraLng")))
                    .zoom(savedInstanceState.getFloat("cameraZoom")).build()));
        }
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return map.longClick();
            }
        });
    }

    public GoogleMap getMap() {
        return map;
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDouble("cameraLat", camera.target.latitude);
        outState.putDouble("cameraLng", camera.target.longitude);
        outState.putFloat("cameraZoom", camera.zoom);
    }

    /**
     * Empty here, whereas Google Maps' MapView resumes its map in onResume and pauses it in
     * onPause.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.setMyLocationEnabled(false);
    }
}
