/*
 * Robolectric tests of the place screen against a GameServer. setUp logs in neo and adds a place
 * owned by neo, and open() hands it to PlaceActivity through AppState.place as a map tap does,
 * then waits for the level the server returns. Tests shape the place first through the API, with
 * place_action_new, money settings and a hack by a second player, then press the screen's buttons
 * and wait on its public fields because each action is answered asynchronously.
 */
package com.renrivo.renrivo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.renrivo.renrivo.R;
import com.renrivo.renrivo.TestHost;
import com.renrivo.renrivo.helpers.AppState;
import com.renrivo.renrivo.map.PlaceMarker;
import com.renrivo.renrivo.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaceActivityTest {
    GameServer server;
    /**
     * Neo's key and the id the server gave the place in setUp.
     */
    String key, placeId;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        key = Accounts.login(server, "neo");
        placeId = server.addPlace(52.2, 21.0, "", "neo");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the place as a tap on the map does. */
    PlaceActivity open() {
        // The marker carries only the place's key and name; the screen loads the place's stats
        // from the server.
        PlaceMarker marker = new PlaceMarker(null, new LatLng(52.2, 21.0), null);
        marker.setKey(placeId);
        marker.setName("Base");
        AppState.place = marker;
        PlaceActivity place = Robolectric.buildActivity(PlaceActivity.class).setup().get();
        // lvl stays 0 until the reply arrives, so a positive level means the stats are shown.
        TestHost.waitFor(() -> place.lvl > 0);
        return place;
    }

    void act(int action, int times) throws Exception {
        // Posts the action as neo the given number of times; action 1 is a level-up, as eight of
        // them take the place from level 1 to 9 below.
        for (int i = 0; i < times; i++) Accounts.post(key, "place_action_new", "place_id", placeId, "action", action);
    }

    static String text(PlaceActivity place, int id) {
        return ((TextView) place.findViewById(id)).getText().toString();
    }

    @Test
    public void showsStatsAndLevelUpAndPayAllChangeThem() {
        PlaceActivity place = open();
        // A new place starts at level 1 with 100 of 500 money, 5 of 20 botnets and a level-up cost
        // of 300, while neo has 1000.
        assertEquals("Level 1", text(place, R.id.tvLvl));
        assertEquals("100/500", text(place, R.id.tvPlaceMoney));
        assertEquals("5/20", text(place, R.id.tvPlaceBotnets));
        assertEquals("300", text(place, R.id.tvLvlUpCost));
        assertEquals("1000", text(place, R.id.tvMoney));
        assertEquals(View.GONE, place.renewFirewallButton.getVisibility());
        // The firewall is full, so its renew button hides; the rename button shows for the owner.
        assertEquals(View.VISIBLE, place.nameButton.getVisibility());

        // The level-up takes 300 of neo's 1000, leaving 700, and the next level costs 600.
        place.lvlUpButton.performClick();
        TestHost.waitFor(() -> place.lvl == 2);
        assertEquals("700", text(place, R.id.tvMoney));
        assertEquals("600", text(place, R.id.tvLvlUpCost));

        // Pay all moves the place's 100 money and 5 botnets to neo: 700 + 100 = 800, and the
        // botnet total reaches 105; at level 2 the place holds up to 40 botnets.
        place.payAllButton.performClick();
        TestHost.waitFor(() -> place.money == 0 && place.botnets == 0);
        assertEquals("800", text(place, R.id.tvMoney));
        assertEquals(105, AppState.botnets);
        assertEquals("0/40", text(place, R.id.tvPlaceBotnets));
    }

    @Test
    public void firewallIsRenewedAndUpgradedUntilItsButtonsHide() throws Exception {
        String trin = Accounts.register(server, "trin");
        // A hit chance of 1.0 makes trin's hack land for certain, leaving the firewall below full.
        server.setHitChance(1.0);
        Accounts.post(trin, "doHacking", "place_id", placeId, "hack", 1);
        server.setMoney("neo", 5000);
        act(6, 4);
        PlaceActivity place = open();
        assertEquals("75%", text(place, R.id.tvPlaceFirewall));
        assertEquals("50", text(place, R.id.tvRenewFirewallLevelCost));
        assertEquals("1250", text(place, R.id.tvUpFirewall));

        // Renewing brings the firewall to 100% and hides its button.
        place.renewFirewallButton.performClick();
        TestHost.waitFor(() -> place.firewall == 100);
        assertEquals(View.GONE, place.renewFirewallButton.getVisibility());
        place.upFirewallButton.performClick();
        // An upgrade cost of 0 is what hides the upgrade button.
        TestHost.waitFor(() -> place.upFirewallCost == 0);
        assertEquals(View.GONE, place.upFirewallButton.getVisibility());
        assertEquals("1200", text(place, R.id.tvMoney));
    }

    @Test
    public void levelUpIsRefusedWithoutMoneyAndStopsAtMax() throws Exception {
        // The money covers eight level-ups, to level 9; it is then set to 0 so the next level-up
        // must be refused.
        server.setMoney("neo", 100000);
        act(1, 8);
        server.setMoney("neo", 0);
        PlaceActivity place = open();
        place.lvlUpButton.performClick();
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(place.getString(R.string.error_money), ShadowToast.getTextOfLatestToast());
        // A refused level-up leaves the level and the button as they were.
        assertEquals(9, place.lvl);
        assertEquals(View.VISIBLE, place.lvlUpButton.getVisibility());

        server.setMoney("neo", 10000);
        place.lvlUpButton.performClick();
        // Level 10 is the top: the cost shows MAX and the button hides.
        TestHost.waitFor(() -> place.lvl == 10);
        assertEquals("MAX", text(place, R.id.tvLvlUpCost));
        assertEquals(View.GONE, place.lvlUpButton.getVisibility());
    }

    @Test
    public void renameRefusesBadNamesAndRenamesWithAGoodOne() throws Exception {
        PlaceActivity place = open();
        place.nameButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.placeName);

        // A two-letter name is refused at once, with no wait needed; resetting the toast makes the
        // next check see only a new one.
        input.setText("ab");
        dialog.findViewById(R.id.setName).performClick();
        assertEquals(place.getString(R.string.create_place_bad_name), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        input.setText("   ");
        dialog.findViewById(R.id.setName).performClick();
        // A name of spaces needs a wait before its refusal shows, and the dialog stays open.
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(place.getString(R.string.create_place_bad_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        input.setText("Home Base");
        dialog.findViewById(R.id.setName).performClick();
        TestHost.waitFor(() -> !dialog.isShowing());
        assertEquals("Home Base", text(place, R.id.tvPlaceName));
        // The new name is also in neo's place list on the server.
        assertTrue(Accounts.post(key, "getUserPlaces").contains("Home Base"));
    }

    @Test
    public void backBeforeTheMapIsReadyClosesThePlace() {
        // Only create, start and resume run, so the map is not ready; back must still finish the
        // screen.
        AppState.place = new PlaceMarker(null, new LatLng(52.2, 21.0), null);
        AppState.place.setKey(placeId);
        PlaceActivity place = Robolectric.buildActivity(PlaceActivity.class).create().start().resume().get();
        assertNull(place.map);
        place.onBackPressed();
        assertTrue(place.isFinishing());
    }
}
