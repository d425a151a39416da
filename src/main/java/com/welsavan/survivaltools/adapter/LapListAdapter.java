package com.welsavan.survivaltools.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.welsavan.survivaltools.R;

import java.util.ArrayList;

/**
 * Shows one lap string a row, in the order of the list (the stopwatch inserts the newest first).
 */
public class LapListAdapter extends ArrayAdapter<String> {

    public LapListAdapter(Context context, ArrayList<String> laps) {
        super(context, R.layout.lap_list_item, laps);
    }
}
