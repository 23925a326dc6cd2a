/*
 * Holds process-wide state in static fields that the screens read and write: server addresses and
 * the session key, options, the player's profile and stats, and the markers handed from one screen
 * to the next. Its helpers hash text, decode and scale images, draw views into bitmaps, measure
 * distance and bearing, turn image URIs into file paths and copy a stats reply into the stat
 * fields. updateStats also derives distance, visible distance and botnet capacity from the copied
 * values.
 */
package com.renrivo.renrivo.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.renrivo.renrivo.map.PlaceMarker;
import com.renrivo.renrivo.map.PlayerMarker;

import org.json.JSONObject;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;

/**
 * The state the screens share: the session, the server, the settings, the player's stats and the
 * targets handed from one screen to the next.
 */
public class AppState {
    // Server list host; the server list URLs are built from it
    public static String apiHost = "https://game-api.example/";
    // Help page host; HelpActivity builds the page's URL from it
    public static String helpHost = "http://app.example/";
    /**
     * Milliseconds; the screens give it to their HTTP clients for the connect and the response.
     */
    public static int httpTimeout = 20000;
    /**
     * Every request in these screens posts here; it has no default value.
     */
    public static String apiUrl;
    public static String serverAddress;
    public static String serverId = "1";
    /**
     * Null means no session: GameActivity and PlacesActivity open the login screen on resume when
     * it is null.
     */
    public static String privateKey;
    public static String salt = "renrivo_salt";
    public static String versionName;

    public static MediaPlayer backgroundMusic;
    public static Typeface typeface;
    public static Typeface fontDemiBold;
    public static Typeface fontMedium;
    public static Typeface fontRegular;
    public static Typeface fontFa;

    // Options
    public static float volume = 1.0f;
    /**
     * The count sent with each map load, as the upper bound of places and of players.
     */
    public static int maxPoints = 30;
    public static boolean darkColorMap = true;
    public static boolean notifications = true;

    // Player
    public static String currentUserId = "";
    public static String userLogin;
    public static String userEmail;
    public static String clanId = "";
    public static int clanRole;
    public static String playerKind = "";
    public static String avatar;
    public static Bitmap playerAvatar;
    public static boolean isPremium;
    public static String premiumDate;
    public static boolean adsDisabled;
    public static int speedLevel;
    public static HashMap<String, Bitmap> avatarCache = new HashMap<>();

    /**
     * Degrees, 0 until written; GameActivity reads them on each refresh run and sends them with
     * each map load.
     */
    public static double latitude;
    public static double longitude;

    // Chat partner
    public static String chatUserId;
    public static String chatUserLogin;
    public static Bitmap chatUserAvatar;

    // Targets
    public static PlaceMarker place;
    public static PlaceMarker userPlace;
    public static PlaceMarker targetPlace;
    public static PlayerMarker targetPlayer;
    /**
     * Set by GameActivity.startHack before HackActivity opens.
     */
    public static boolean hackActive;

    // Stats
    public static long money;
    public static int botnets;
    public static int firewall;
    public static int botnetPlus;
    public static int maxBotnets;
    public static int maxDistance;
    public static int maxFirewall;
    public static int distanceLevel;
    public static int firewallLevel;
    public static int botnetsLevel;
    public static int powerLevel;
    public static int memoryLevel;
    public static int maxDistanceLevel;
    public static int maxFirewallLevel;
    public static int maxBotnetsLevel;
    public static int maxPowerLevel;
    /**
     * The only level bound with a default other than 0; updateStats overwrites it.
     */
    public static int maxMemoryLevel = 1;
    public static int distanceLevelCost;
    public static int firewallLevelCost;
    public static int botnetsLevelCost;
    public static int powerLevelCost;
    public static int memoryLevelCost;
    /**
     * Derived in updateStats and never read straight from the reply.
     */
    public static int distance;
    public static int visibleDistance;
    public static int botnetCapacity;

    /**
     * Back cannot cancel the dialog, so the caller must dismiss the returned dialog on every path.
     */
    public static ProgressDialog showProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /** Lowercase hex SHA-256 of the UTF-8 text. */
    public static String hash(String text) {
        try {
            // For 32 digest bytes this gives 64 hex characters. A missing algorithm, a missing
            // encoding or a null text is rethrown as IllegalStateException.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            return AesCipher.toHex(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decodes an image file; an avatar is scaled to 128 x 128. */
    public static Bitmap decodeBitmap(File file, boolean avatar) {
        // decodeFile returns null for a missing or unreadable file, and that null is returned as
        // is. Scaling ignores the aspect ratio, so a 256 x 128 image is squeezed to 128 x 128.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (avatar && bitmap != null) {
            bitmap = Bitmap.createScaledBitmap(bitmap, 128, 128, true);
        }
        return bitmap;
    }

    /** Draws a view that is not attached to a window, at its measured size. */
    public static Bitmap bitmapFromView(Context context, View view) {
        // An unspecified spec lets the view take the size it wants. Math.max keeps both sides at
        // least 1, because createBitmap rejects a size of 0.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static boolean isMockLocation(Context context, Location location) {
        return location.isFromMockProvider();
    }

    /** Distance in metres. */
    public static float distanceBetween(LatLng from, LatLng to) {
        // Location.distanceBetween writes the distance into result[0], so one slot is enough.
        float[] result = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result);
        return result[0];
    }

    /** Initial bearing in degrees from the first point to the second. */
    public static float bearingBetween(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        // Two slots, so that the initial bearing lands in result[1]; it can be negative, e.g. a
        // point due west gives about -90.
        float[] result = new float[2];
        Location.distanceBetween(fromLatitude, fromLongitude, toLatitude, toLongitude, result);
        return result[1];
    }

    /** The file path behind a content or file URI. */
    public static String getRealPath(Context context, Uri uri) {
        // A file URI gives its path directly; any other URI is looked up through the content
        // resolver's DATA column.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        try {
            // Only the first row is read.
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        } finally {
            // The cursor is closed whether or not reading throws.
            cursor.close();
        }
    }

    /** Takes the keys of a player_stats reply, as HackActivity reads them. */
    public static void updateStats(JSONObject stats) throws Exception {
        // Each value arrives as text and is parsed. A missing key or a non-number throws part way,
        // so the fields already set keep their new values and the rest keep their old ones.
        botnetPlus = Integer.parseInt(stats.getString("botnet_plus"));
        botnets = Integer.parseInt(stats.getString("botnets"));
        firewall = Integer.parseInt(stats.getString("firewall"));
        money = Long.parseLong(stats.getString("money"));
        maxBotnets = Integer.parseInt(stats.getString("max_botnets"));
        maxDistance = Integer.parseInt(stats.getString("max_distance"));
        maxFirewall = Integer.parseInt(stats.getString("max_firewall"));
        distanceLevel = Integer.parseInt(stats.getString("distance_level"));
        firewallLevel = Integer.parseInt(stats.getString("firewall_level"));
        botnetsLevel = Integer.parseInt(stats.getString("botnets_level"));
        powerLevel = Integer.parseInt(stats.getString("power_level"));
        memoryLevel = Integer.parseInt(stats.getString("memory_level"));
        maxDistanceLevel = Integer.parseInt(stats.getString("max_distance_level"));
        maxFirewallLevel = Integer.parseInt(stats.getString("max_firewall_level"));
        maxBotnetsLevel = Integer.parseInt(stats.getString("max_botnets_level"));
        maxPowerLevel = Integer.parseInt(stats.getString("max_power_level"));
        maxMemoryLevel = Integer.parseInt(stats.getString("max_memory_level"));
        distanceLevelCost = Integer.parseInt(stats.getString("distance_level_cost"));
        firewallLevelCost = Integer.parseInt(stats.getString("firewall_level_cost"));
        botnetsLevelCost = Integer.parseInt(stats.getString("botnets_level_cost"));
        powerLevelCost = Integer.parseInt(stats.getString("power_level_cost"));
        memoryLevelCost = Integer.parseInt(stats.getString("memory_level_cost"));
        // An isvip of 0 clears premium; any other value leaves isPremium as it was.
        if (Integer.parseInt(stats.getString("isvip")) == 0) isPremium = false;
        // Example: a max_distance of 100 and a distance_level of 3 give a distance and
        // visibleDistance of 130.
        distance = maxDistance + (distanceLevel * 10);
        visibleDistance = maxDistance + (distanceLevel * 10);
        // Example: a max_botnets of 500, a botnets_level of 2 and a botnet_plus of 40 give 500 +
        // 250 + 40 = 790.
        botnetCapacity = maxBotnets + (botnetsLevel * 125) + botnetPlus;
    }
}
