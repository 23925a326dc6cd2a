/*
 * Robolectric tests of the list of the player's own places. With neo logged in and a place owned
 * by trin also on the server, the list must show only neo's place; clicking it opens PlaceActivity
 * through AppState.userPlace, and back from there returns to the list, while back from the list
 * goes to the map.
 */
package com.renrivo.renrivo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrivo.renrivo.R;
import com.renrivo.renrivo.TestHost;
import com.renrivo.renrivo.helpers.AppState;
import com.renrivo.renrivo.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlacesActivityTest {
    GameServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        Accounts.login(server, "neo");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsOwnPlacesAndOpensOneThatReturnsToTheList() throws Exception {
        Accounts.register(server, "trin");
        server.addPlace(52.1, 21.1, "", "trin");
        String own = server.addPlace(52.2, 21.2, "1", "neo");
        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class).setup().get();
        LinearLayout list = places.findViewById(R.id.llList);
        TestHost.waitFor(() -> list.getChildCount() > 0);
        assertEquals(1, list.getChildCount());
        TextView row = list.getChildAt(0).findViewById(R.id.text);
        // A row's text ends with a space and the place's id.
        assertTrue(row.getText().toString().endsWith(" " + own));

        list.getChildAt(0).performClick();
        // Clicking a row stores the place in AppState.userPlace before starting PlaceActivity.
        assertEquals(own, AppState.userPlace.getKey());
        Intent next = shadowOf(places).getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), next.getComponent().getClassName());

        PlaceActivity place = Robolectric.buildActivity(PlaceActivity.class, next).setup().get();
        // Both the map and the level must be loaded before the name shown can be compared with the
        // row.
        TestHost.waitFor(() -> place.map != null && place.lvl > 0);
        assertEquals(row.getText().toString(), place.placeNameText.getText().toString());
        // The place screen clears userPlace once opened from it, and back leads to PlacesActivity
        // rather than the map.
        assertNull(AppState.userPlace);
        place.onBackPressed();
        assertEquals(PlacesActivity.class.getName(), shadowOf(place).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backReturnsToTheMap() {
        // Back from the list starts GameActivity.
        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class).setup().get();
        places.onBackPressed();
        assertEquals(GameActivity.class.getName(), shadowOf(places).getNextStartedActivity().getComponent().getClassName());
    }
}
