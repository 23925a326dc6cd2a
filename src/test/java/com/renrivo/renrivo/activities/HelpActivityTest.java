package com.renrivo.renrivo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renrivo.renrivo.TestHost;
import com.renrivo.renrivo.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    GameServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        Accounts.logIn(server, "reader");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsTheHelpPageInTheAppsLanguageAndBackReturnsToTheMap() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("http://app.example/help.php?lang=en", shadowOf(activity.webView).getLastLoadedUrl());

        activity.onBackPressed();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
