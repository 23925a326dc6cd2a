/*
 * Checks that the help screen loads the help page from the loopback server with the app's language
 * as the lang parameter, that the page served there echoes that language, and that back opens the
 * map and finishes the screen.
 */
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

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    GameServer server;

    @Before
    public void setUp() throws Exception {
        // TestHost.start points AppState.helpHost at the server, so the loaded URL begins with
        // server.getUrl().
        server = TestHost.start();
        Accounts.logIn(server, "reader");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsTheHelpPageInTheAppsLanguageAndBackReturnsToTheMap() throws Exception {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        assertEquals(server.getUrl() + "help.php?lang=en", url);
        // Robolectric's WebView records the URL without fetching it, so the page is read directly
        // to check what the server returns for it.
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Language: en"));
        }

        activity.onBackPressed();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
