/*
 * Robolectric tests of the login screen against a GameServer started anew for each test. setUp
 * registers Neo with password secret1 through the register screen, then clears the remembered key
 * and the queued activity start, so each test begins logged out on a fresh login screen. Static
 * helpers open the screen once its server list has loaded, check the server picker, type
 * credentials and wait for the progress dialog to close, and run the main looper for real time.
 * The tests cover a login with remember-me, each refusal message, and the retry of a failed server
 * list.
 */
package com.renrivo.renrivo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.renrivo.renrivo.R;
import com.renrivo.renrivo.TestHost;
import com.renrivo.renrivo.helpers.AppState;
import com.renrivo.renrivo.helpers.PreferenceStore;
import com.renrivo.renrivo.server.GameServer;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.time.Duration;


@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Started in setUp and stopped in tearDown, so no test sees accounts, bans or codes left by
     * another.
     */
    GameServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        // Creates the Neo account with password secret1 that every login in this class uses.
        RegisterActivityTest.submit(RegisterActivityTest.screen(), "neo@example.org", "Neo", "secret1", "secret1", "", true);
        PreferenceStore.setPrivateKeyLogon(RuntimeEnvironment.getApplication(), "");   // no auto-login yet
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();   // Register's move to this screen
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The server button shows the server from the list; its dialog lists the servers and picks one. */
    static void checkServerPicker(Activity screen) {
        Button button = screen.findViewById(R.id.server);
        assertEquals("Server: Loopback", button.getText().toString());
        // Resetting the id first proves that the click on the list item sets it to 1, not a value
        // left over from loading.
        AppState.serverId = "none";
        button.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Loopback", picker.getListView().getAdapter().getItem(0).toString());
        shadowOf(picker).clickOnItem(0);
        assertEquals("Server: Loopback", button.getText().toString());
        assertEquals("1", AppState.serverId);
    }

    static LoginActivity screen() {
        // setup() runs create, start and resume, but the server list arrives in the background, so
        // callers get the screen only after serversLoaded turns true.
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestHost.waitFor(() -> screen.serversLoaded);
        return screen;
    }

    /** Types login and password, presses Log in and waits until no progress dialog shows. */
    static void logIn(LoginActivity screen, String login, String password) {
        ((EditText) screen.findViewById(R.id.login)).setText(login);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.btnlogin).performClick();
        // While the request runs the latest dialog is a showing ProgressDialog; once it is gone
        // the reply has been handled, so the toast or started activity can be read.
        TestHost.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
    }

    @Test
    public void loadsServersAndPicksOne() {
        checkServerPicker(screen());
    }

    @Test
    public void logInOpensTheMapAndRememberMeLogsInByItself() throws Exception {
        // Making Neo premium with a paid SMS code and giving him an avatar before logging in means
        // the login reply must carry both; dropping the key afterwards forces a real login.
        server.addPaidSmsCode("4242");
        // The reply comes URL-encoded; decoding it lets its response.date be compared with
        // premiumDate below.
        String premium = URLDecoder.decode(Accounts.post(AppState.privateKey, "getPremiumSMS", "code", "4242"), "UTF-8");
        String avatar = Accounts.uploadAvatar(AppState.privateKey);
        AppState.privateKey = null;

        LoginActivity screen = screen();
        ((CheckBox) screen.findViewById(R.id.autologin)).setChecked(true);
        // The leading space in the login is kept on purpose by the test: the login must still
        // succeed with it.
        logIn(screen, " Neo", "secret1");
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.getUrl() + "api/run.php", AppState.apiUrl);
        assertEquals(server.getUrl(), AppState.serverAddress);
        assertEquals(avatar, AppState.avatar);
        assertTrue(AppState.isPremium);
        assertEquals(new JSONObject(premium).getJSONObject("response").getString("date"), AppState.premiumDate);
        Robolectric.buildActivity(GameActivity.class, next).setup();   // the map asks getMap with the key
        // Waits until the game screen has stored Neo's account id as the current user.
        TestHost.waitFor(() -> server.accountId("Neo").equals(AppState.currentUserId));

        // Remember-me stored the chosen server id in preferences as well as the key.
        assertEquals("1", PreferenceStore.getServerId(screen));
        // With the key and server id cleared from memory, the new login screen can reach
        // GameActivity only through what remember-me stored, with nothing typed.
        AppState.privateKey = null;
        AppState.serverId = "none";
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The automatic login is asynchronous, so the test waits for a start to be queued before
        // reading it.
        TestHost.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(GameActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachRefusalShowsItsMessage() {
        // One screen serves all cases; the ban and the required version are never lifted, so the
        // later cases pass only if the version is reported before the ban and the permission is
        // checked before either.
        LoginActivity screen = screen();
        logIn(screen, "Neo", "wrong12");
        assertEquals(screen.getString(R.string.bad_logged), ShadowToast.getTextOfLatestToast());

        server.setPlayingElsewhere("Neo", true);
        logIn(screen, "Neo", "secret1");
        assertEquals(screen.getString(R.string.error_else_player), ShadowToast.getTextOfLatestToast());
        server.setPlayingElsewhere("Neo", false);

        server.ban("Neo", "2030-01-01", "cheating");
        logIn(screen, "Neo", "secret1");
        // The ban toast appends the date and reason given to ban after the banned text, joined by
        // " : ".
        assertEquals(screen.getString(R.string.banned) + " 2030-01-01 : cheating", ShadowToast.getTextOfLatestToast());

        // A required version of 2.0 makes the login end in a dialog with a title and message
        // rather than a toast.
        server.setRequiredVersion("2.0");
        logIn(screen, "Neo", "secret1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.version_title), shadowOf(dialog).getTitle().toString());
        assertEquals(screen.getString(R.string.version), shadowOf(dialog).getMessage().toString());

        // Denying fine location makes the login stop with a toast and ask for the permission,
        // which Robolectric records as a started activity with the REQUEST_PERMISSIONS action.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        logIn(screen, "Neo", "secret1");
        assertEquals(screen.getString(R.string.error_permissions), ShadowToast.getTextOfLatestToast());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(screen).getNextStartedActivity().getAction());
    }

    /** Runs the main looper for ms of real time, long enough for a reply the screen would ask for at once. */
    static void idleRealTime(long ms) {
        // The deadline is fixed once, so the condition turns true only after ms milliseconds of
        // wall-clock time; 500 waits half a second however fast the looper runs.
        long end = System.currentTimeMillis() + ms;
        TestHost.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void aFailedListIsAskedAgainAfterAPauseAndNothingRunsOnAfterTheScreen() {
        AppState.apiHost = server.getUrl() + "avatars/";   // the stand-in answers 404 there
        // Earlier toasts, such as any from registering in setUp, may already be counted, so the
        // test compares against this baseline.
        int toasts = ShadowToast.shownToastCount();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        TestHost.waitFor(() -> ShadowToast.shownToastCount() == toasts + 1);
        // Half a second of real time brings no second toast, so the failed list is not asked for
        // again at once.
        idleRealTime(500);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // Advancing the looper clock by five seconds fires the delayed retry, which fails again
        // and shows the second toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestHost.waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);

        // After the screen is destroyed, six more seconds of looper time and half a second of real
        // time must bring neither another retry toast nor any change below.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        idleRealTime(500);
        // The logo text is read, more looper time passes, and it must be the same, so nothing
        // still scheduled updates the destroyed screen.
        TextView logo = controller.get().findViewById(R.id.logo);
        String title = logo.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(title, logo.getText().toString());
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
    }
}
