/*
 * Runs the map screen. onCreate sets up fullscreen mode, the sounds, the HTTP client, GPS and
 * network location updates and the buttons to the other screens, then asks for the map
 * asynchronously. Once onMapReady has the map, it places the followed and avatar markers and
 * starts the refresh runnable, which moves them to AppState's coordinates every second and calls
 * loadMap every fifth run. loadMap posts an encrypted getMap request; its reply is written into
 * AppState's user fields and stats and creates or updates place and player markers, kept by id in
 * two maps. Overlay taps look up those maps to open a place or start HackActivity, while onResume
 * restarts the refresh loop and onPause stops it.
 */
package com.renrivo.renrivo.activities;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renrivo.renrivo.R;
import com.renrivo.renrivo.helpers.AesCipher;
import com.renrivo.renrivo.helpers.AppState;
import com.renrivo.renrivo.helpers.GpsListener;
import com.renrivo.renrivo.helpers.MapIconLoader;
import com.renrivo.renrivo.helpers.NetworkListener;
import com.renrivo.renrivo.map.MarkerAnimator;
import com.renrivo.renrivo.map.PlaceMarker;
import com.renrivo.renrivo.map.PlayerMarker;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The map: the player's position, the places and players around him, and the way to every other
 * screen. The map is refreshed from the server every few seconds while the screen is shown.
 */
public class GameActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnGroundOverlayClickListener {
    /**
     * Created in onMapReady and dereferenced on every refresh run, so the refresh must only be
     * posted once the map is ready.
     */
    public MarkerAnimator followedMarker;
    public boolean cameraFollowing = true;

    /**
     * One instance serves every request and reply in loadMap: parameter values are encrypted and
     * hex-encoded, and the reply text is decrypted with it.
     */
    AesCipher encoder = new AesCipher();
    AsyncHttpClient httpClient = new AsyncHttpClient();

    /**
     * Null until onMapReady runs; onResume checks it before posting the refresh.
     */
    GoogleMap map;
    Marker avatarMarker;
    /**
     * Keyed by the server's place id, so each reload updates an existing marker instead of adding
     * a second one; nothing here removes entries, so a place missing from a later reply keeps its
     * marker.
     */
    HashMap<String, PlaceMarker> places = new HashMap<>();
    /**
     * Keyed by player id in the same way as places; entries are only added or updated here.
     */
    HashMap<String, PlayerMarker> players = new HashMap<>();

    MediaPlayer clickSound;
    MediaPlayer abortSound;
    MediaPlayer successSound;

    /**
     * Stays 0 below Jelly Bean, so setSystemUiVisibility then sets no flags.
     */
    int systemUiFlags;

    /**
     * Counts refresh runs and is not reset on resume, so after a pause the next load waits until
     * the count reaches the next multiple of five.
     */
    int ticks;

    // Every second the player's markers move to his position and every fifth second the map is
    // reloaded. The first fix, far from the 0,0 that the map starts at, takes the tween instead of
    // the per-metre glide.
    final Handler refreshHandler = new Handler();
    final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            // AppState's coordinates are 0,0 until something writes them.
            LatLng position = new LatLng(AppState.latitude, AppState.longitude);
            LatLng from = followedMarker.getPosition();
            followedMarker.animateTo(GameActivity.this, position, from.latitude == 0 && from.longitude == 0);
            avatarMarker.setPosition(position);
            // The old value is tested: ticks 0, 5 and 10 load the map, while ticks 1 to 4 only
            // move the markers.
            if (ticks++ % 5 == 0) loadMap();
            // Reposts itself one second later; onPause removes it, and each place that posts it
            // removes any pending run first, so only one chain runs.
            refreshHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        // Keeps the screen on and hides the status bar while this activity shows.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Immersive sticky needs KitKat, so Jelly Bean up to KitKat gets the flags without it and
        // the second test sets the full set for KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(systemUiFlags);
        // When the system bars come back and the fullscreen bit is cleared, the flags are set
        // again to hide them.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(systemUiFlags);
                }
            }
        });

        // Each sound is created once here and released in onDestroy; AppState.volume is applied to
        // both channels.
        abortSound = MediaPlayer.create(this, R.raw.abort);
        successSound = MediaPlayer.create(this, R.raw.success);
        clickSound = MediaPlayer.create(this, R.raw.klick);
        abortSound.setVolume(AppState.volume, AppState.volume);
        successSound.setVolume(AppState.volume, AppState.volume);
        clickSound.setVolume(AppState.volume, AppState.volume);

        // The same AppState timeout, in milliseconds, covers the connect and the response.
        httpClient.setTimeout(AppState.httpTimeout);
        httpClient.setConnectTimeout(AppState.httpTimeout);
        httpClient.setResponseTimeout(AppState.httpTimeout);

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Asks both GPS and network for updates every 1000 ms with no minimum distance. The catch
        // covers a missing permission or provider, so the screen still opens without location
        // updates.
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, new GpsListener(this));
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, new NetworkListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each button plays the click and opens its screen on top of this one.
        setScreenButton(R.id.btnProfile, ProfileActivity.class);
        setScreenButton(R.id.btnRank, RankActivity.class);
        setScreenButton(R.id.btnQuests, QuestActivity.class);
        setScreenButton(R.id.btnMessages, MessagesActivity.class);
        setScreenButton(R.id.btnPlaces, PlacesActivity.class);
        setScreenButton(R.id.btnPremium, PremiumActivity.class);
        setScreenButton(R.id.btnOptions, OptionsActivity.class);
        setScreenButton(R.id.btnHelp, HelpActivity.class);

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    /**
     * Wires a button in activity_game to open the given screen class with the shared slide
     * animation.
     */
    void setScreenButton(int id, final Class<?> screen) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                startActivity(new Intent(GameActivity.this, screen));
                overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Kept so that loadMap can add markers and onResume knows the map is ready.
        this.map = map;
        map.setOnGroundOverlayClickListener(this);
        // The style is read only here, so a change of the dark-map option applies the next time a
        // map is ready.
        if (AppState.darkColorMap)
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_json));
        else
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_json_light));

        // Zoom is clamped to 10 to 20, and the camera starts at 16.5 over the stored position.
        map.setMaxZoomPreference(20f);
        map.setMinZoomPreference(10f);
        LatLng position = new LatLng(AppState.latitude, AppState.longitude);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16.5f));
        // Two markers start at the same spot: the followed one animates toward each fix, while the
        // avatar marker jumps there and gets the player's avatar image when one is set.
        followedMarker = new MarkerAnimator(this, map, position, BitmapDescriptorFactory.fromResource(R.drawable.human_1));
        avatarMarker = map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.human_1)));
        if (AppState.avatar != null) {
            new MapIconLoader(AppState.avatar).setAvatarMarker(this, avatarMarker);
        }
        // Removing first means at most one refresh chain runs, even if one was already posted.
        refreshHandler.removeCallbacks(refresh);
        refreshHandler.post(refresh);
    }

    /**
     * Asks for the places and players around the player (at most maxPoints of each), and adds
     * or updates their markers.
     */
    public void loadMap() {
        // If encryption throws, the exception is only logged and the parameters built so far are
        // still posted.
        RequestParams params = new RequestParams();
        try {
            params.put("type", AesCipher.toHex(encoder.encrypt("getMap")));
            params.put("private_key", AesCipher.toHex(encoder.encrypt(AppState.privateKey)));
            params.put("latitude", AesCipher.toHex(encoder.encrypt("" + AppState.latitude)));
            params.put("longitude", AesCipher.toHex(encoder.encrypt("" + AppState.longitude)));
            // Numbers go as their decimal text, e.g. a maxPoints of 30 becomes "30" before
            // encryption.
            params.put("count", AesCipher.toHex(encoder.encrypt("" + AppState.maxPoints)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The handler is created on the main thread, so its callbacks return there and can touch
        // the markers directly.
        httpClient.post(AppState.apiUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // A missing key or a bad number jumps to the catch, so nothing after that point is
                // applied, markers included.
                try {
                    // The whole reply body is decrypted and parsed; its response object holds
                    // user, stats, count_places with place0 onward and count_players with player0
                    // onward.
                    JSONObject response = new JSONObject(new String(encoder.decrypt(responseString), "UTF-8")).getJSONObject("response");
                    JSONObject user = response.getJSONObject("user");
                    AppState.currentUserId = user.getString("id");
                    AppState.userLogin = user.getString("login");
                    AppState.userEmail = user.getString("email");
                    AppState.clanId = user.getString("clan_id");
                    AppState.clanRole = Integer.parseInt(user.getString("clan_role"));
                    AppState.playerKind = user.getString("kind");
                    AppState.updateStats(response.getJSONObject("stats"));

                    // Counts arrive as text: a count_places of 2 makes the loop read place0 and
                    // place1.
                    int countPlaces = Integer.parseInt(response.getString("count_places"));
                    for (int i = 0; i < countPlaces; i++) {
                        JSONObject item = response.getJSONObject("place" + i);
                        PlaceMarker place = places.get(item.getString("id"));
                        // A new id gets a marker at the reply's position. A known place keeps its
                        // first position and only has its name, owner, photo and icon refreshed.
                        if (place == null) {
                            LatLng point = new LatLng(item.getDouble("latitude"), item.getDouble("longitude"));
                            place = new PlaceMarker(map, point, BitmapDescriptorFactory.fromResource(R.drawable.place_1));
                            place.setKey(item.getString("id"));
                            places.put(item.getString("id"), place);
                        }
                        place.setName(item.getString("name"));
                        place.setLabel(item.getString("owner_login"));
                        place.setOwnerAvatar(item.getString("owner_avatar"));
                        place.photoUrl = item.getString("photo");
                        place.updateIcon(GameActivity.this, item.getString("kind"), item.getString("owner_id"));
                    }

                    int countPlayers = Integer.parseInt(response.getString("count_players"));
                    for (int i = 0; i < countPlayers; i++) {
                        JSONObject item = response.getJSONObject("player" + i);
                        // Unlike places, known players are moved to the reply's position on each
                        // load.
                        LatLng point = new LatLng(item.getDouble("latitude"), item.getDouble("longitude"));
                        PlayerMarker player = players.get(item.getString("id"));
                        if (player == null) {
                            player = new PlayerMarker(map, point, BitmapDescriptorFactory.fromResource(R.drawable.human_2));
                            player.setId(item.getString("id"));
                            players.put(item.getString("id"), player);
                        } else {
                            player.setPosition(point);
                        }
                        player.setLogin(item.getString("login"));
                        player.setAvatar(item.getString("avatar"));
                        player.updateIcon(item.getString("id"), GameActivity.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                // A failure is only logged; the next attempt comes five refresh runs later.
                error.printStackTrace();
            }
        });
    }

    /**
     * An own place opens its screen; another place or a player is hacked.
     */
    @Override
    public void onGroundOverlayClick(GroundOverlay overlay) {
        // Places are searched before players, and each is compared by identity with the overlay
        // its marker returns.
        for (PlaceMarker place : places.values()) {
            if (place.getMarker() == overlay) {
                clickSound.start();
                // Ownership means the place's owner id equals the user id stored by loadMap;
                // before the first load that id is empty, so every place counts as foreign.
                if (place.getOwnerId().equals(AppState.currentUserId)) {
                    AppState.place = place;
                    startActivity(new Intent(this, PlaceActivity.class));
                    overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
                } else {
                    // Only one target is set per tap, and the other one is cleared.
                    AppState.targetPlace = place;
                    AppState.targetPlayer = null;
                    startHack();
                }
                return;
            }
        }
        for (PlayerMarker player : players.values()) {
            if (player.getMarker() == overlay) {
                clickSound.start();
                AppState.targetPlayer = player;
                AppState.targetPlace = null;
                startHack();
                return;
            }
        }
    }

    /**
     * Marks a hack as active and starts HackActivity with request code 1, which onActivityResult
     * matches.
     */
    void startHack() {
        AppState.hackActive = true;
        startActivityForResult(new Intent(this, HackActivity.class), 1);
        overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with data shows the toast; e.g. points "40" shows as "40" plus the
        // pkts string.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            Toast.makeText(this, data.getStringExtra("points") + " " + getString(R.string.pkts), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
        // Without a session key, the login screen opens with clear-top. With a key, the refresh
        // loop restarts if the map is already ready.
        if (AppState.privateKey == null) {
            Intent intent = new Intent(GameActivity.this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
        } else if (map != null) {
            refreshHandler.removeCallbacks(refresh);
            refreshHandler.post(refresh);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the refresh loop while the screen is hidden, so no marker moves or map loads
        // happen in the background.
        refreshHandler.removeCallbacks(refresh);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the three players created in onCreate.
        abortSound.release();
        successSound.release();
        clickSound.release();
    }
}
