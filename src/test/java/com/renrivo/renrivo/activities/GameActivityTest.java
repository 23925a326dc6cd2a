/*
 * Exercises the map screen against the loopback server. setUp starts the host, sets the GPS flag
 * and logs neo in; server helpers lay out places and other players before the map opens. openMap
 * seeds the shared position and waits until the player's marker and the first places exist, and
 * fix builds location fixes stamped with the current wall and elapsed clocks. Tests cover the
 * first fix, marker glide and the GPS notice, how places and players are classed by owner and
 * kind, the maxPoints cap, the menu buttons, and what tapping each kind of marker does, including
 * a full hack round trip.
 */
package com.renrivo.renrivo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.renrivo.renrivo.R;
import com.renrivo.renrivo.TestHost;
import com.renrivo.renrivo.helpers.AppState;
import com.renrivo.renrivo.helpers.GpsListener;
import com.renrivo.renrivo.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * The centre of the test area; places and players sit at offsets of a few ten-thousandths of a
     * degree from it.
     */
    static final double LAT = 52.2297, LNG = 21.0122;
    GameServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        // This static flag outlives a test just as AppState does, so it is set again on each run.
        GpsListener.gpsEnabled = true;
        Accounts.login(server, "neo");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    GameActivity openMap() {
        // The map reads its starting position from AppState, so it is set before the activity is
        // built.
        AppState.latitude = LAT;
        AppState.longitude = LNG;
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Places load asynchronously; waiting for a non-empty map keeps tests from reading
        // game.places before the first reply.
        TestHost.waitFor(() -> game.followedMarker != null && !game.places.isEmpty());
        return game;
    }

    static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Both the wall time and the elapsed-realtime stamp are set so the fix counts as complete
        // in Android's Location terms.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    static void assertAt(double latitude, double longitude, LatLng position) {
        // A tolerance of 1e-6 degrees, about a tenth of a metre, absorbs rounding in the map's
        // LatLng.
        assertEquals(latitude, position.latitude, 1e-6);
        assertEquals(longitude, position.longitude, 1e-6);
    }

    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void firstFixPutsPlayerAndCameraThereAtStreetZoomThenMovesGlideAndTheNoticeTellsTheSignal() {
        // Built without openMap, so AppState still holds 0,0 from resetState and the first real
        // position comes only from the simulated provider.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        TestHost.waitFor(() -> game.followedMarker != null);
        ShadowLocationManager locations = shadowOf(game.getSystemService(LocationManager.class));
        View notice = game.findViewById(R.id.noGPSDialog);
        TextView noticeText = game.findViewById(R.id.noGPSDialogText);

        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, LAT, LNG));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.GONE, notice.getVisibility());
        assertAt(LAT, LNG, game.followedMarker.getMarker().getPosition());
        assertAt(LAT, LNG, game.map.getCameraPosition().target);
        // The first fix sets the street zoom of 16.5, checked exactly.
        assertEquals(16.5f, game.map.getCameraPosition().zoom, 0);

        // The second fix is about 0.0006 degrees north: after two virtual seconds the marker lies
        // strictly between the two points, showing a glide rather than a jump, and ten more
        // seconds finish it.
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 52.2303, 21.0125));
        idleFor(2);
        LatLng halfway = game.followedMarker.getMarker().getPosition();
        assertTrue( halfway.latitude > LAT && halfway.latitude < 52.2303);
        idleFor(10);
        assertAt(52.2303, 21.0125, game.followedMarker.getMarker().getPosition());
        assertAt(52.2303, 21.0125, game.map.getCameraPosition().target);

        // With GPS off the notice shows the no-GPS text, while a network fix still updates
        // AppState to 52.231.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals(game.getString(R.string.no_gps), noticeText.getText().toString());
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 52.2310, 21.0130));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(52.231, AppState.latitude, 0);

        // GPS back on but with no new GPS fix switches the text to no-signal, so the notice tells
        // the two cases apart.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(game.getString(R.string.no_signal), noticeText.getText().toString());
    }

    @Test
    public void mapShowsPlacesAndPlayersByOwnerAndKind() throws Exception {
        // The third argument and the owner set the state asserted below: neo's own place gives 3,
        // trin's places with "1" and "2" give 1 and 2, and the unowned one gives 0.
        String own = server.addPlace(LAT + 0.001, LNG, "", "neo");
        String trin = Accounts.register(server, "trin");
        String friendly = server.addPlace(LAT, LNG + 0.001, "1", "trin");
        String enemy = server.addPlace(LAT - 0.001, LNG, "2", "trin");
        String neutral = server.addPlace(LAT, LNG - 0.001, "", null);
        server.setPosition("trin", LAT + 0.0005, LNG);
        // A real uploaded avatar makes the map fetch it into avatarCache, which the wait below
        // needs before the bitmaps are checked.
        AppState.avatar = Accounts.uploadAvatar(AppState.privateKey);

        GameActivity game = openMap();
        // Two players: neo himself and trin at the position setPosition stored.
        TestHost.waitFor(() -> game.players.size() == 2 && AppState.avatarCache.containsKey(AppState.avatar));

        assertEquals(3, game.places.get(own).state);
        assertEquals(1, game.places.get(friendly).state);
        assertEquals(2, game.places.get(enemy).state);
        assertEquals(0, game.places.get(neutral).state);
        assertEquals("trin", game.places.get(enemy).getLabel());
        // The player's own marker has state 1; another player's has 0.
        assertEquals(1, game.players.get(server.accountId("neo")).state);
        assertEquals(0, game.players.get(server.accountId("trin")).state);
        assertNotNull(game.players.get(server.accountId("neo")).bitmap);
        assertNotNull(AppState.playerAvatar);
        assertEquals("neo", AppState.userLogin);

        // Trin's new position must reach the map through later polls; each pass idles one virtual
        // second so polls and the glide can run, and waitFor repeats until the marker reaches the
        // new latitude.
        server.setPosition("trin", LAT + 0.0009, LNG);
        GroundOverlay other = game.players.get(server.accountId("trin")).getMarker();
        TestHost.waitFor(() -> {
            idleFor(1);
            return Math.abs(other.getPosition().latitude - (LAT + 0.0009)) < 1e-9;
        });
    }

    @Test
    public void maxPointsLimitsWhatComes() throws Exception {
        // Three players exist, yet with a cap of 2 both the places and the players lists end up
        // with exactly two entries.
        AppState.maxPoints = 2;
        Accounts.register(server, "trin");
        Accounts.register(server, "morph");
        server.setPosition("trin", LAT, LNG);
        server.setPosition("morph", LAT, LNG);
        GameActivity game = openMap();
        TestHost.waitFor(() -> !game.players.isEmpty());
        assertEquals(2, game.places.size());
        assertEquals(2, game.players.size());
    }

    @Test
    public void eachButtonOpensItsScreen() {
        GameActivity game = openMap();
        // Buttons and screens are parallel arrays: each click must start the screen at the same
        // index.
        int[] buttons = {R.id.btnProfile, R.id.btnRank, R.id.btnQuests, R.id.btnMessages, R.id.btnPlaces,
                R.id.btnPremium, R.id.btnOptions, R.id.btnHelp};
        Class<?>[] screens = {ProfileActivity.class, RankActivity.class, QuestActivity.class, MessagesActivity.class,
                PlacesActivity.class, PremiumActivity.class, OptionsActivity.class, HelpActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            game.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the one
            // its own click started.
            assertEquals(screens[i].getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void tapsOpenTheOwnPlaceOrHackTheTargetAndShowItsPoints() throws Exception {
        String own = server.addPlace(LAT + 0.001, LNG, "", "neo");
        Accounts.register(server, "trin");
        String enemy = server.addPlace(LAT - 0.001, LNG, "2", "trin");
        server.setPosition("trin", LAT + 0.0005, LNG);
        GameActivity game = openMap();
        TestHost.waitFor(() -> game.players.size() == 2);

        // Tapping the own place opens PlaceActivity and hands the place over through
        // AppState.place.
        game.onGroundOverlayClick(game.places.get(own).getMarker());
        assertEquals(PlaceActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertSame(game.places.get(own), AppState.place);

        // A stale target place is set first, to show that tapping a player clears it.
        AppState.targetPlace = game.places.get(own);
        game.onGroundOverlayClick(game.players.get(server.accountId("trin")).getMarker());
        assertSame(game.players.get(server.accountId("trin")), AppState.targetPlayer);
        assertNull(AppState.targetPlace);
        assertEquals(HackActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        // Tapping the enemy place swaps the target the other way and marks a hack as active.
        game.onGroundOverlayClick(game.places.get(enemy).getMarker());
        assertSame(game.places.get(enemy), AppState.targetPlace);
        assertNull(AppState.targetPlayer);
        assertTrue(AppState.hackActive);
        Intent hackIntent = shadowOf(game).getNextStartedActivity();
        // The intent the map started is fed to a real HackActivity, and its result goes back
        // through receiveResult, completing the round trip.
        HackActivity hack = Robolectric.buildActivity(HackActivity.class, hackIntent).setup().get();
        // A non-null timer means the session reply has arrived and the countdown has begun.
        TestHost.waitFor(() -> hack.timer != null);
        hack.stopButton.performClick();

        shadowOf(game).receiveResult(hackIntent, Activity.RESULT_OK, shadowOf(hack).getResultIntent());
        // The map shows the result's points in a toast, 20 in this run.
        assertEquals("20 " + game.getString(R.string.pkts), ShadowToast.getTextOfLatestToast());

        // A protected place refuses the attack, the session finishes and its result goes back to
        // the map, which must show no toast for it.
        server.setPlaceProtected(enemy, true);
        game.onGroundOverlayClick(game.places.get(enemy).getMarker());
        hackIntent = shadowOf(game).getNextStartedActivity();
        HackActivity refused = Robolectric.buildActivity(HackActivity.class, hackIntent).setup().get();
        TestHost.waitFor(() -> refused.timer != null);
        refused.hackButton4.performClick();
        TestHost.waitFor(refused::isFinishing);
        // Clearing toasts here keeps the hack screen's own refusal toast out of the count, so only
        // the map's reaction is measured.
        ShadowToast.reset();
        shadowOf(game).receiveResult(hackIntent, shadowOf(refused).getResultCode(), shadowOf(refused).getResultIntent());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
