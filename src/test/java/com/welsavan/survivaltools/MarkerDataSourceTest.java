/*
 * Checks, against a Robolectric SQLite database, that added markers list back with all three
 * fields and that delete matches on position alone.
 */
package com.welsavan.survivaltools;

import static org.junit.Assert.assertEquals;

import com.welsavan.survivaltools.model.Marker;
import com.welsavan.survivaltools.util.MarkerDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarkerDataSourceTest {

    @Test
    public void listsAddedMarkersAndDeletesByPositionOnly() {
        MarkerDataSource data = new MarkerDataSource(RuntimeEnvironment.getApplication());
        data.open();
        data.addMarker(new Marker("Camp", "1", "52.37 4.89"));
        data.addMarker(new Marker("Water", "2", "48.85 2.35"));
        assertEquals(2, data.getMyMarkers().size());

        // Title "Other" and color "0" differ from the stored Camp marker, yet Camp is removed
        // because the positions match.
        data.deleteMarker(new Marker("Other", "0", "52.37 4.89"));
        List<Marker> left = data.getMyMarkers();
        assertEquals(1, left.size());
        assertEquals("Water", left.get(0).getTitle());
        assertEquals("2", left.get(0).getColor());
        assertEquals("48.85 2.35", left.get(0).getPosition());
    }
}
