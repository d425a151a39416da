package com.welsavan.survivaltools;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.welsavan.survivaltools.fragment.LocationFragment;
import com.welsavan.survivaltools.fragment.PrefsFragment;
import com.welsavan.survivaltools.fragment.StopwatchFragment;
import com.welsavan.survivaltools.fragment.noLedFlashlightFragment;

/**
 * Holds one screen at a time in its content frame, starting with the one the defaultFragmentPref
 * setting names; the options menu switches between them.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Codes as stored by PrefsFragment: 0 compass, 1 location, 2 flashlight, 3 stopwatch,
            // 4 manual. Compass and manual have no screen here and open the location screen.
            switch (PreferenceManager.getDefaultSharedPreferences(this).getInt("defaultFragmentPref", 0)) {
                case 2:
                    showFragment(new noLedFlashlightFragment());
                    break;
                case 3:
                    showFragment(new StopwatchFragment());
                    break;
                default:
                    showFragment(new LocationFragment());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_location:
                showFragment(new LocationFragment());
                return true;
            case R.id.menu_flashlight:
                showFragment(new noLedFlashlightFragment());
                return true;
            case R.id.menu_stopwatch:
                showFragment(new StopwatchFragment());
                return true;
            case R.id.menu_settings:
                showFragment(new PrefsFragment());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showFragment(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
