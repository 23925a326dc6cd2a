package com.renrivo.renrivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.renrivo.renrivo.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app (not a test): the game server stand-in on loopback, then the manifest's launcher
 * activity, through the splash, and prints the screen that shows.
 * Run it with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws Exception {
        // The server starts first so that apiHost points at it before the splash reads it.
        GameServer server = TestHost.start();
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
        Intent next = null;
        // Allows up to 200 steps of 100 ms, which is 20 s of looper time, for the splash to start
        // its next screen. If it never does, next stays null and the next lookup throws.
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
        }
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Prints only once the loading text is gone, so the printed screen shows the server's
        // reply.
        TestHost.waitFor(() -> !TestHost.texts(screen).contains(screen.getString(R.string.loading)));
        System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
        System.out.print(TestHost.texts(screen));
        server.stop();
    }
}
