/*
 * Checks the hack screen's console log, cooldowns, countdown and result extras against the
 * loopback server. setUp logs neo in, registers trin with an enemy place and a nearby position,
 * and sets the server's hit chance to 1 so attacks hit until a test lowers it. hack reaches the
 * screen as a player does, tapping a marker on a freshly built map and feeding the started intent
 * to HackActivity, then waits for the session to open or close; run taps one attack button and
 * waits until its line appears in consoleLog.
 */
package com.renrivo.renrivo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.GroundOverlay;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class HackActivityTest {
    GameServer server;
    String key, placeId;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        key = Accounts.login(server, "neo");
        Accounts.register(server, "trin");
        placeId = server.addPlace(52.2, 21.0, "2", "trin");
        server.setPosition("trin", 52.2005, 21.0);
        // A hit chance of 1.0 makes outcomes fixed; the miss test drops it to 0.
        server.setHitChance(1.0);
        // The map starts at the place's own coordinates.
        AppState.latitude = 52.2;
        AppState.longitude = 21.0;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps the target on the map, as the player does, and opens the hack it starts. */
    HackActivity hack(Function<GameActivity, GroundOverlay> target, boolean opens) {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        TestHost.waitFor(() -> game.players.size() == 2 && !game.places.isEmpty());
        game.onGroundOverlayClick(target.apply(game));
        HackActivity hack = Robolectric.buildActivity(HackActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // The fifth cost reading 25 shows the session reply has filled the buttons; a refused
        // session is instead waited out until the screen finishes.
        TestHost.waitFor(() -> opens ? hack.hack5Cost.getText().toString().equals("25") : hack.isFinishing());
        return hack;
    }

    HackActivity hackPlace() {
        return hack(game -> game.places.get(placeId).getMarker(), true);
    }

    HackActivity hackPlayer(String login, boolean opens) {
        return hack(game -> game.players.get(server.accountId(login)).getMarker(), opens);
    }

    static void run(HackActivity hack, int button, String logged) {
        hack.findViewById(button).performClick();
        // Also stops waiting once the screen finishes, so a session ending early fails the
        // assertion with the console text instead of timing out.
        TestHost.waitFor(() -> hack.consoleLog.contains(logged) || hack.isFinishing());
        assertTrue(hack.consoleLog, hack.consoleLog.contains(logged));
    }

    @Test
    public void hackLogsItsResultCountsDownAndStopReportsTheTallies() {
        HackActivity hack = hackPlace();
        run(hack, R.id.btnHack1, hack.getString(R.string.stan_firewall_success) + " 25%");
        String time = hack.timerText.getText().toString();
        // One virtual second must move the countdown, which starts near five minutes, and the
        // first button's cooldown then shows 18.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(hack.timerText.getText().toString().matches("4:5\\d") && !time.equals(hack.timerText.getText().toString()));
        assertEquals(View.VISIBLE, hack.hackTimeText1.getVisibility());
        assertEquals("18", hack.hackTimeText1.getText().toString());
        // A repeat press during the cooldown is refused and logged with the seconds still left.
        run(hack, R.id.btnHack1, hack.getString(R.string.stan_error_time_hack) + " 17s");
        // Waits until the shared botnet count reads 95 after the server replies.
        TestHost.waitFor(() -> AppState.botnets == 95);

        // Stop returns RESULT_OK with the tallies as string extras and clears AppState.hackActive.
        hack.stopButton.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(hack).getResultCode());
        Intent result = shadowOf(hack).getResultIntent();
        assertEquals("1", result.getStringExtra("ch1g"));
        assertEquals("25", result.getStringExtra("cfirewall"));
        assertEquals("75", result.getStringExtra("cfirewallrest"));
        assertEquals("70", result.getStringExtra("points"));
        assertFalse(AppState.hackActive);
    }

    @Test
    public void hacksOfAPlayerLogTheStandInsNumbersUntilTheTimeRunsOut() {
        HackActivity hack = hackPlayer("trin", true);
        run(hack, R.id.btnHack1, hack.getString(R.string.stan_firewall) + " 88%");
        run(hack, R.id.btnHack2, hack.getString(R.string.stan_botnets_success2) + " 85");
        run(hack, R.id.btnHack3, hack.getString(R.string.stan_money_success2) + " $150");
        run(hack, R.id.btnHack4, hack.getString(R.string.stan_money_success) + " $50");
        run(hack, R.id.btnHack6, hack.getString(R.string.stan_crack_success) + " " + hack.getString(R.string.distance_name) + " -1");
        TestHost.waitFor(() -> AppState.money == 1200);

        // Five virtual minutes run the countdown out, which finishes the screen with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(hack.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(hack).getResultCode());
    }

    @Test
    public void missesAndRefusalsAreLoggedAndSecurityEndsTheSession() {
        HackActivity hack = hackPlace();
        // From here every attack misses, and missed or refused attacks leave their cooldown slot
        // at 0.
        server.setHitChance(0.0);
        run(hack, R.id.btnHack2, hack.getString(R.string.stan_not_result));
        run(hack, R.id.btnHack5, hack.getString(R.string.stan_not_firewall));
        assertEquals(0, hack.cooldowns[5]);
        // With neo's botnets at 0 the third attack logs the botnet error.
        server.setBotnets("neo", 0);
        run(hack, R.id.btnHack3, hack.getString(R.string.stan_error_botnets));
        assertEquals(0, hack.cooldowns[3]);

        server.setBotnets("neo", 100);
        // Protecting the place makes the next attack end the session with a toast and
        // RESULT_CANCELED.
        server.setPlaceProtected(placeId, true);
        hack.hackButton4.performClick();
        TestHost.waitFor(hack::isFinishing);
        assertEquals(hack.getString(R.string.security_place), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(hack).getResultCode());
    }

    @Test
    public void captureEndsTheSessionAndGivesThePlace() throws Exception {
        // Four hits sent straight through the API before the screen opens leave the place ready
        // for the fifth attack to capture it; getUserPlaces then lists it as neo's.
        for (int i = 0; i < 4; i++) Accounts.post(key, "doHacking", "place_id", placeId, "hack", 1);
        HackActivity hack = hackPlace();
        run(hack, R.id.btnHack5, hack.getString(R.string.stan_getplace_success));
        assertTrue(hack.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(hack).getResultCode());
        assertTrue(Accounts.post(key, "getUserPlaces").contains("\"id\":\"" + placeId + "\""));
    }

    @Test
    public void refusedSessionClosesCancelled() {
        // Neo targeting himself is refused, so the helper waits for the screen to finish instead
        // of for the costs.
        HackActivity hack = hackPlayer("neo", false);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(hack).getResultCode());
        assertFalse(AppState.hackActive);
    }

    @Test
    public void withoutASessionClosesAndOpensLogin() {
        AppState.privateKey = null;
        HackActivity hack = Robolectric.buildActivity(HackActivity.class).setup().get();
        assertTrue(hack.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(hack).getNextStartedActivity().getComponent().getClassName());
    }
}
