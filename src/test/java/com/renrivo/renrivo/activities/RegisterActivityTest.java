/*
 * Drives the registration screen through Robolectric against a GameServer started for each test.
 * The tests cover a sign-up that leads to an automatic login, the server picker, the form's own
 * checks, each refusal the server sends and the retry of a failed server list. Every attempt goes
 * through submit, which fills the form, presses Register and returns the next toast, so each case
 * is judged by the message it shows.
 */
package com.renrivo.renrivo.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.renrivo.renrivo.R;
import com.renrivo.renrivo.TestHost;
import com.renrivo.renrivo.helpers.AppState;
import com.renrivo.renrivo.helpers.PreferenceStore;
import com.renrivo.renrivo.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    GameServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A register screen whose server list has arrived. */
    static RegisterActivity screen() {
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TestHost.waitFor(() -> screen.serverReady);
        return screen;
    }

    /** Fills the form, presses Register and answers the toast that follows. */
    static String submit(Activity screen, String email, String login, String password, String confirm, String referer, boolean rules) {
        // Counting toasts first lets the wait below tell the answer's toast apart from earlier
        // ones, which stay counted across submits.
        int toasts = ShadowToast.shownToastCount();
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.login)).setText(login);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        ((EditText) screen.findViewById(R.id.password2)).setText(confirm);
        ((EditText) screen.findViewById(R.id.referer)).setText(referer);
        ((CheckBox) screen.findViewById(R.id.rules)).setChecked(rules);
        screen.findViewById(R.id.btnregister).performClick();
        TestHost.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void registerStoresTheKeyAndLoginLogsInByItself() {
        RegisterActivity screen = screen();
        assertEquals(screen.getString(R.string.success_register),
                submit(screen, "neo@example.org", "Neo", "secret1", "secret1", "", true));
        assertEquals("1", PreferenceStore.getServerId(screen));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // Clearing the in-memory key shows that LoginActivity, started with the same intent, logs
        // in from the key saved at sign-up and goes straight on to GameActivity.
        AppState.privateKey = null;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        TestHost.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(GameActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(PreferenceStore.getPrivateKeyLogon(login), AppState.privateKey);
    }

    @Test
    public void loadsServersAndPicksOne() {
        AppState.serverId = "none";
        RegisterActivity screen = screen();
        assertEquals("1", AppState.serverId);   // the first server is picked by default
        LoginActivityTest.checkServerPicker(screen);
    }

    @Test
    public void eachFieldCheckShowsItsMessageWithoutARequest() {
        RegisterActivity screen = screen();
        // The columns are email, login, password, confirmation, a rules flag (empty means
        // unticked) and the expected string name. Each row differs from a valid form in one field.
        String[][] cases = {
                {"a@b", "Neo", "secret1", "secret1", "y", "bad_email"},
                {"neo@example.org", "N o", "secret1", "secret1", "y", "bad_login"},
                {"neo@example.org", "Neo", "short", "short", "y", "bad_password"},
                {"neo@example.org", "Neo", "secret1", "secret2", "y", "bad_passwords"},
                {"neo@example.org", "Neo", "secret1", "secret1", "", "bad_rules"}};
        for (String[] c : cases) {
            int dialogs = ShadowDialog.getShownDialogs().size();
            // c[5] is also the assertion message, so a failure names its case.
            assertEquals(c[5], text(screen, c[5]), submit(screen, c[0], c[1], c[2], c[3], "", !c[4].isEmpty()));
            // only the server check's progress dialog: no register request was sent
            assertEquals(c[5], dialogs + 1, ShadowDialog.getShownDialogs().size());
        }
    }

    @Test
    public void eachServerRefusalShowsItsMessage() {
        // A first screen registers Neo, so the second screen meets an existing account in the
        // isset cases.
        submit(screen(), "neo@example.org", "Neo", "secret1", "secret1", "", true);
        RegisterActivity screen = screen();
        String[][] cases = {
                {"abcd", "Trinity", "secret1", "", "bad_email_resp"},
                {"trinity@example.org", "Tri!nity", "secret1", "", "bad_login"},
                {"trinity@example.org", "Trinity", "   abc", "", "bad_password"},
                {"trinity@example.org", "Trinity", "secret1", "Morpheus", "bad_referer"},
                {"trinity@example.org", "NEO", "secret1", "", "isset_login"},
                {"NEO@example.org", "Trinity", "secret1", "Neo", "isset_email"}};
        for (String[] c : cases) {
            assertEquals(c[4], text(screen, c[4]), submit(screen, c[0], c[1], c[2], c[2], c[3], true));
        }
        // The bad-IMEI refusal applies to one request only, since the same data succeeds right
        // after it.
        server.failNextRegisterWithBadImei();
        assertEquals(screen.getString(R.string.bad_imei_resp),
                submit(screen, "trinity@example.org", "Trinity", "secret1", "secret1", "Neo", true));
        assertEquals(screen.getString(R.string.success_register),
                submit(screen, "trinity@example.org", "Trinity", "secret1", "secret1", "Neo", true));
    }

    @Test
    public void aFailedListIsAskedAgainAfterAPauseAndNotAfterTheScreen() {
        AppState.apiHost = server.getUrl() + "avatars/";   // the stand-in answers 404 there
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        TestHost.waitFor(() -> ShadowToast.shownToastCount() == 1);
        // The failed list load shows one toast, and the count stays 1 after idleRealTime(500), so
        // no retry happens before the main looper's clock moves. Advancing that clock 5 s brings
        // the second attempt and its toast.
        LoginActivityTest.idleRealTime(500);
        assertEquals(1, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestHost.waitFor(() -> ShadowToast.shownToastCount() == 2);

        // Back starts LoginActivity. After pause, stop and destroy, 6 s more of looper time and
        // another real-time wait add no toast, so leaving the screen ends the retries.
        controller.get().onBackPressed();
        assertEquals(LoginActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        LoginActivityTest.idleRealTime(500);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    /**
     * Resolves a string by resource name; an unknown name gives id 0, and getString then throws
     * Resources.NotFoundException.
     */
    static String text(Activity screen, String name) {
        return screen.getString(screen.getResources().getIdentifier(name, "string", screen.getPackageName()));
    }
}
