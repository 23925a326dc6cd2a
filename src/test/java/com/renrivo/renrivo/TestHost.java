package com.renrivo.renrivo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrivo.renrivo.helpers.AppState;
import com.renrivo.renrivo.server.GameServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the app under Robolectric: the game server stand-in on loopback,
 * media the players can open, granted permissions, the avatar folder, fresh shared state, and
 * waiting for replies that loopj posts to the main looper.
 */
public class TestHost {
    /**
     * Call this before building any activity. It resets the shared state and points both hosts at
     * the new server.
     */
    public static GameServer start() throws IOException {
        // An hour, which no run reaches: a looping sound that ends doubles its pending events each loop.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so that the app's permission checks pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED);
        // Creates the avatar folder so that saving an avatar finds it already there.
        new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
        resetState();
        GameServer server = new GameServer();
        // Both hosts point at the same loopback server, so the server list and the help page load
        // from it.
        AppState.apiHost = server.getUrl();
        AppState.helpHost = server.getUrl();
        return server;
    }

    /** AppState outlives a test under Robolectric: each test starts from the app's defaults. */
    static void resetState() {
        AppState.serverId = "1";
        AppState.privateKey = null;
        AppState.apiUrl = null;
        AppState.serverAddress = null;
        AppState.backgroundMusic = null;
        AppState.volume = 1.0f;
        AppState.maxPoints = 30;
        AppState.darkColorMap = true;
        AppState.notifications = true;
        AppState.currentUserId = "";
        AppState.userLogin = null;
        AppState.userEmail = null;
        AppState.clanId = "";
        AppState.clanRole = 0;
        AppState.avatar = null;
        AppState.playerAvatar = null;
        AppState.avatarCache.clear();
        AppState.isPremium = false;
        AppState.premiumDate = null;
        AppState.adsDisabled = false;
        AppState.place = null;
        AppState.userPlace = null;
        AppState.targetPlace = null;
        AppState.targetPlayer = null;
        AppState.latitude = 0;
        AppState.longitude = 0;
    }

    /** Runs the main looper until the condition holds (replies arrive on loopj's threads). */
    public static void waitFor(BooleanSupplier condition) {
        // The limit is 60 s of wall-clock time. Replies are made on loopj's threads, which idling
        // the looper does not advance.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives loopj's threads time to post their replies to the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever was posted by the work that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible text views of a screen, in layout order. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    static void collect(View view, StringBuilder out) {
        // A hidden view hides its whole subtree, so its children are never visited. Empty texts
        // are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
