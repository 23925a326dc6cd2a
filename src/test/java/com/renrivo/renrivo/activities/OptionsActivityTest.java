/*
 * Robolectric tests of the options screen, each opening it with the account tuner logged in. Tests
 * drag the volume and elements bars and click the map colour and notification switches, then check
 * AppState, the switch text and the default shared preferences. A second LoginActivity, built
 * after AppState is reset, shows that the stored options are read back by the login screen.
 */
package com.renrivo.renrivo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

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
public class OptionsActivityTest {
    GameServer server;
    OptionsActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        Robolectric.buildActivity(LoginActivity.class).setup();
        Accounts.logIn(server, "tuner");
        activity = Robolectric.buildActivity(OptionsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Calls the bar's listener around setProgress as a finger drag would, so code that runs only
     * in onStopTrackingTouch is reached.
     */
    static void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Test
    public void changedOptionsAreStoredAndRestoredByTheNextLogin() {
        assertEquals("1.0", activity.versionText.getText().toString());
        // Defaults: volume bar at 100, which is a volume of 1.0, and 30 elements.
        assertEquals(100, activity.volumeBar.getProgress());
        assertEquals(30, activity.pointsMaxBar.getProgress());

        drag(activity.volumeBar, 35);
        drag(activity.pointsMaxBar, 55);
        activity.colorMapSwitch.performClick();
        activity.notifySwitch.performClick();
        // Volume is the progress over 100: 35 gives 0.35.
        assertEquals(0.35f, AppState.volume, 0.001);
        assertEquals(55, AppState.maxPoints);
        assertFalse(AppState.darkColorMap);
        assertEquals("Light map", activity.colorMapSwitch.getText().toString());
        assertFalse(AppState.notifications);
        // All options are stored as strings, with 0 for a switch that is off.
        assertEquals("0.35 55 0 0", prefs().getString("VOLUME", "") + " " + prefs().getString("ELEMENTS", "") + " "
                + prefs().getString("COLORMAP", "") + " " + prefs().getString("NOTIFIES", ""));

        // Resetting AppState to the defaults and building a login screen shows the stored values
        // are what come back, not what was still in memory.
        AppState.volume = 1.0f;
        AppState.maxPoints = 30;
        AppState.darkColorMap = true;
        AppState.notifications = true;
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(0.35f, AppState.volume, 0.001);
        assertEquals(55, AppState.maxPoints);
        assertFalse(AppState.darkColorMap);
        assertFalse(AppState.notifications);
    }

    @Test
    public void elementsStayAtLeastTenAndSwitchesTurnBackOn() {
        // Dragging to 4 is raised to the minimum of 10 in AppState, on the bar and in preferences.
        drag(activity.pointsMaxBar, 4);
        assertEquals(10, AppState.maxPoints);
        assertEquals(10, activity.pointsMaxBar.getProgress());
        assertEquals("10", prefs().getString("ELEMENTS", ""));

        // Two clicks turn each switch off and back on, which stores 1 for each.
        activity.colorMapSwitch.performClick();
        activity.colorMapSwitch.performClick();
        activity.notifySwitch.performClick();
        activity.notifySwitch.performClick();
        assertTrue(AppState.darkColorMap);
        assertEquals("Dark map", activity.colorMapSwitch.getText().toString());
        assertTrue(AppState.notifications);
        assertEquals("1 1", prefs().getString("COLORMAP", "") + " " + prefs().getString("NOTIFIES", ""));
    }
}
