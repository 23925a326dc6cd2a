/*
 * Shows one game place on a map and lets the player act on it through encrypted POST requests to
 * AppState.apiUrl. onCreate picks the place from AppState, preferring and consuming a user place,
 * wires the buttons and starts the map load. onMapReady then triggers loadPlaceInfo, which fills
 * the int place fields and, on its first success, draws the overlay and centres the camera. Button
 * presses go to doAction or renamePlace, whose successful replies call loadPlaceInfo again.
 * refreshStatsViews turns those fields and AppState's player totals into text, button visibility
 * and button colour. Every request param is encrypted with the shared encoder and hex-encoded, and
 * every success reply is decrypted before it is read.
 */
package com.renrivo.renrivo.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.renrivo.renrivo.R;
import com.renrivo.renrivo.helpers.AesCipher;
import com.renrivo.renrivo.helpers.AppState;
import com.renrivo.renrivo.map.PlaceMarker;

import org.json.JSONObject;

public class PlaceActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * One encoder both encrypts the params of every request and decrypts every success reply in
     * this activity.
     */
    AesCipher encoder = new AesCipher();
    /**
     * One async client carries the rename, action and place-info posts, so replies come back on
     * callbacks in whatever order the server answers.
     */
    AsyncHttpClient httpClient = new AsyncHttpClient();

    /**
     * Set in onCreate from AppState.userPlace or AppState.place. Its key is sent as place_id in
     * every request, so it must be set before onMapReady starts the first load.
     */
    PlaceMarker place;
    /**
     * True only when the place came from AppState.userPlace; the back button then returns to
     * PlacesActivity instead of GameActivity.
     */
    boolean fromUserPlaces = false;

    GoogleMap map;

    MediaPlayer clickSound;
    MediaPlayer abortSound;
    MediaPlayer successSound;

    /**
     * Computed once in onCreate from the API level and reapplied by the visibility listener and in
     * onResume. It stays 0 below Jelly Bean.
     */
    int systemUiFlags;

    Button nameButton;
    Button botnetsButton;
    Button payDayButton;
    Button payAllButton;
    Button lvlUpButton;

    Button renewFirewallButton;
    TextView renewFirewallCostText;
    /**
     * The three cost fields are filled only by loadPlaceInfo. refreshStatsViews compares them with
     * AppState.money to colour the matching buttons.
     */
    int renewFirewallCost;

    TextView lvlUpCostText;
    int lvlUpCost;

    Button upFirewallButton;
    TextView upFirewallCostText;
    int upFirewallCost;

    TextView placeFirewallText;
    int firewall;

    TextView placeBotnetsText;
    int botnets;

    TextView placeMoneyText;
    int money;

    TextView botnetsText;
    TextView moneyText;
    TextView firewallText;

    TextView placeNameText;
    ImageView backButton;
    TextView lvlText;
    /**
     * lvl holds the server's "rating" and maxLvl its "rating_max". Once lvl reaches maxLvl, the
     * level-up button is hidden.
     */
    int lvl;
    int maxLvl;

    /**
     * Cleared on the first successful place load, so the overlay is added and the camera moved
     * only once; reloads after an action or a rename leave the map as it is.
     */
    boolean firstMapLoad = true;

    /**
     * Denominators of the place money and botnets texts; for example money 40 and maxMoney 100
     * show "40/100". Both are 0 until the first load succeeds.
     */
    int maxMoney = 0;
    int maxBotnets = 0;

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        UiSettings settings = map.getUiSettings();
        settings.setZoomControlsEnabled(false);
        settings.setAllGesturesEnabled(true);
        settings.setIndoorLevelPickerEnabled(false);
        settings.setMapToolbarEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        settings.setCompassEnabled(false);
        // Enabling all gestures first and then switching off rotate, scroll and tilt leaves zoom
        // as the only gesture that moves the map, held between zoom 10 and 20 by the next two
        // lines.
        settings.setRotateGesturesEnabled(false);
        settings.setScrollGesturesEnabled(false);
        settings.setTiltGesturesEnabled(false);
        map.setMaxZoomPreference(20f);
        map.setMinZoomPreference(10f);
        // The first load starts here rather than in onCreate because its success handler draws on
        // map, which stays null until this callback runs.
        loadPlaceInfo();
        // The style is chosen from AppState.darkColorMap each time the map becomes ready.
        if(AppState.darkColorMap)
            this.map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_json));
        else
            this.map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_json_light));
    }

    public void renamePlace(final String name, final Dialog dialog){
        // Names are length-checked before any request: "ab" (2 chars) is rejected locally, 3 to 20
        // chars are sent, and 21 chars are rejected. The server can still answer bad_name.
        if(name.length() >= 3 && name.length() <= 20) {
            RequestParams params = new RequestParams();
            // If any encryption throws, the stack trace is printed and the post still goes out
            // with only the params added before the failure.
            try {
                params.put("type", AesCipher.toHex(encoder.encrypt("place_rename")));
                params.put("private_key", AesCipher.toHex(encoder.encrypt(AppState.privateKey)));
                params.put("place_id", AesCipher.toHex(encoder.encrypt(place.getKey())));
                params.put("name", AesCipher.toHex(encoder.encrypt(name)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            final ProgressDialog progressDialog = AppState.showProgressDialog(this, null);
            httpClient.post(AppState.apiUrl, params, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    progressDialog.dismiss();
                    try {
                        // The rename reply is a plain decrypted string, not JSON. Only "bad_name"
                        // and "ok" are acted on; any other reply leaves the dialog open with no
                        // message.
                        String response = new String(encoder.decrypt(responseString), "UTF-8");
                        if(response.equals("bad_name")){
                            abortSound.start();
                            Toast.makeText(PlaceActivity.this, getString(R.string.create_place_bad_name), Toast.LENGTH_SHORT).show();;
                        }
                        // On "ok" the dialog closes, the local name and header change at once, and
                        // loadPlaceInfo re-fetches the place stats from the server.
                        if(response.equals("ok")){
                            dialog.dismiss();
                            place.setName(name);
                            placeNameText.setText(place.getName());
                            loadPlaceInfo();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                   // The rename dialog stays open on a network failure, so the player can press
                   // set again with the same text.
                   progressDialog.dismiss();
                    abortSound.start();
                    Toast.makeText(PlaceActivity.this, getString(R.string.error_fail), Toast.LENGTH_SHORT).show();;
                }
            });
        }else{
            abortSound.start();
            Toast.makeText(PlaceActivity.this, getString(R.string.create_place_bad_name), Toast.LENGTH_SHORT).show();;
        }
    }

    // Sends a place action: 1 level up, 2 renew firewall, 3 pay day, 4 botnets, 6 upgrade firewall.
    public void doAction(final int action){
        // The progress bars are looked up on each call. Only actions 1, 2 and 6 have a button and
        // spinner pair to swap, so actions 3 and 4 post with no visible busy state.
        ProgressBar lvlUpProgress = (ProgressBar)findViewById(R.id.btnLvlUpLoad);
        ProgressBar renewProgress = (ProgressBar)findViewById(R.id.btnRenewFirewallLoad);
        ProgressBar upFirewallProgress = (ProgressBar)findViewById(R.id.btnUpFirewallLoad);

        if(action == 1){
            lvlUpButton.setVisibility(View.GONE);
            lvlUpProgress.setVisibility(View.VISIBLE);
        }
        if(action == 2){
            renewFirewallButton.setVisibility(View.GONE);
            renewProgress.setVisibility(View.VISIBLE);
        }
        if(action == 6){
            upFirewallButton.setVisibility(View.GONE);
            upFirewallProgress.setVisibility(View.VISIBLE);
        }

        RequestParams params = new RequestParams();
        try{
            params.put("type", AesCipher.toHex(encoder.encrypt("place_action_new")));
            params.put("private_key", AesCipher.toHex(encoder.encrypt(AppState.privateKey)));
            // The player's current position from AppState goes with every action as string
            // concatenation, for example a latitude of 50.08 becomes "50.08" before encryption.
            params.put("latitude", AesCipher.toHex(encoder.encrypt(""+AppState.latitude)));
            params.put("longitude", AesCipher.toHex(encoder.encrypt(""+AppState.longitude)));
            params.put("place_id", AesCipher.toHex(encoder.encrypt(place.getKey())));
            params.put("action", AesCipher.toHex(encoder.encrypt(""+action)));
        }catch (Exception e){
            e.printStackTrace();
        }
        httpClient.post(AppState.apiUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The spinner swap is undone before the reply is parsed, so a reply that fails to
                // decrypt or parse still brings the button back.
                if(action == 1){
                    lvlUpButton.setVisibility(View.VISIBLE);
                    lvlUpProgress.setVisibility(View.GONE);
                }
                if(action == 2){
                    renewFirewallButton.setVisibility(View.VISIBLE);
                    renewProgress.setVisibility(View.GONE);
                }
                if(action == 6){
                    upFirewallButton.setVisibility(View.VISIBLE);
                    upFirewallProgress.setVisibility(View.GONE);
                }
                try{
                    String response = new String(encoder.decrypt(responseString), "UTF-8");
                    JSONObject obj = new JSONObject(response);
                    // The reply is JSON under response.status. "success" reloads the place and
                    // "money" means the player lacked funds; any other status shows nothing.
                    String status = obj.getJSONObject("response").getString("status");
                    if(status.equals("success")){
                        loadPlaceInfo();
                    }
                    if(status.equals("money")){
                        abortSound.start();
                        Toast.makeText(PlaceActivity.this, getString(R.string.error_money), Toast.LENGTH_SHORT).show();;
                    }
                    // Player totals are updated whatever the status, as long as the reply parsed,
                    // so the header follows the server even after a refused action; for example 12
                    // botnets of 50 shows "12 / 50".
                    AppState.updateStats(obj.getJSONObject("response").getJSONObject("stats"));
                    botnetsText.setText(AppState.botnets+" / "+AppState.maxBotnets);
                    moneyText.setText(""+AppState.money);
                    firewallText.setText(AppState.firewall+"%");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                throwable.printStackTrace();
                // A failure that arrives after back has closed the screen finds its sounds released.
                if(isDestroyed()) return;
                abortSound.start();
                // Restores the button the same way as the success path, so the player can retry
                // the action.
                if(action == 1){
                    lvlUpButton.setVisibility(View.VISIBLE);
                    lvlUpProgress.setVisibility(View.GONE);
                }
                if(action == 2){
                    renewFirewallButton.setVisibility(View.VISIBLE);
                    renewProgress.setVisibility(View.GONE);
                }
                if(action == 6){
                    upFirewallButton.setVisibility(View.VISIBLE);
                    upFirewallProgress.setVisibility(View.GONE);
                }
            }
        });
    }

    public void loadPlaceInfo(){
        RequestParams params = new RequestParams();
        try{
            params.put("type", AesCipher.toHex(encoder.encrypt("getPlaceInfo_new")));
            params.put("private_key", AesCipher.toHex(encoder.encrypt(AppState.privateKey)));
            params.put("latitude", AesCipher.toHex(encoder.encrypt(""+AppState.latitude)));
            params.put("longitude", AesCipher.toHex(encoder.encrypt(""+AppState.longitude)));
            params.put("place_id", AesCipher.toHex(encoder.encrypt(place.getKey())));
        }catch (Exception e){
            e.printStackTrace();
        }

        // A progress dialog is shown for each load. It is dismissed after the try block in
        // onSuccess, so it also closes when parsing throws.
        final ProgressDialog progressDialog = AppState.showProgressDialog(this, null);
        httpClient.post(AppState.apiUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try{
                    String response = new String(encoder.decrypt(responseString), "UTF-8");
                    JSONObject obj = new JSONObject(response);
                    // Inside this handler the local place is the JSON place_stats object, which
                    // hides the PlaceMarker field of the same name.
                    JSONObject place = obj.getJSONObject("response").getJSONObject("place_stats");
                    AppState.updateStats(obj.getJSONObject("response").getJSONObject("stats"));
                    // All ten ints are read with getInt. A missing key throws and skips the rest,
                    // including refreshStatsViews and the first-load map setup, while the dialog
                    // still closes.
                    lvl = place.getInt("rating");
                    money =  place.getInt("money");
                    botnets =  place.getInt("botnets");
                    maxMoney =  place.getInt("max_money");
                    maxBotnets =  place.getInt("max_botnets");
                    firewall =  place.getInt("firewall");
                    lvlUpCost =  place.getInt("lvl_cost");
                    renewFirewallCost =  place.getInt("firewall_cost");
                    maxLvl =  place.getInt("rating_max");
                    upFirewallCost = place.getInt("up_firewall_cost");
                    refreshStatsViews();
                    // Only a reply whose place_id equals "by_user" shows the rename button; every
                    // other place hides it.
                    if(place.getString("place_id").equals("by_user"))
                        nameButton.setVisibility(View.VISIBLE);
                    else
                        nameButton.setVisibility(View.GONE);

                    if(firstMapLoad){
                        firstMapLoad = false;
                        // The place image is laid over the place coordinates as a 23 by 23 metre
                        // ground overlay. The camera then moves there at zoom 16.5, inside the 10
                        // to 20 bounds set in onMapReady.
                        map.addGroundOverlay(new GroundOverlayOptions()
                                .image(BitmapDescriptorFactory.fromResource(R.drawable.place_2))
                                .position(new LatLng(
                                                place.getDouble("latitude"),
                                                place.getDouble("longitude")),
                                        23f, 23f));
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                                        place.getDouble("latitude"),
                                        place.getDouble("longitude")),
                                16.5f));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                throwable.printStackTrace();
                // A failed load only plays the abort sound and shows a toast; nothing retries it.
                abortSound.start();
                Toast.makeText(PlaceActivity.this, getString(R.string.error_fail), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });
    }

    public void refreshStatsViews(){
        // The header shows the player's totals from AppState, and the lines below show this
        // place's own fields.
        botnetsText.setText(AppState.botnets+" / "+AppState.maxBotnets);
        moneyText.setText(""+AppState.money);
        firewallText.setText(AppState.firewall+"%");

        lvlText.setText(getString(R.string.place_activity_lvl)+" "+lvl);
        placeFirewallText.setText(firewall+"%");
        placeMoneyText.setText(money+"/"+maxMoney);
        placeBotnetsText.setText(botnets+"/"+maxBotnets);
        lvlUpCostText.setText(""+lvlUpCost);
        renewFirewallCostText.setText(""+renewFirewallCost);
        upFirewallCostText.setText(""+upFirewallCost);

        // The upgrade button exists only while the server reports a positive cost; a cost of 0
        // hides it.
        if(upFirewallCost>0){
            upFirewallButton.setVisibility(View.VISIBLE);
        }else{
            upFirewallButton.setVisibility(View.GONE);
        }

        // A firewall of 100 or more hides the renew button, for example 100% hides it and 99%
        // shows it.
        if(firewall >= 100){
            renewFirewallButton.setVisibility(View.GONE);
        }else{
            renewFirewallButton.setVisibility(View.VISIBLE);
        }


        // "MAX" overwrites the cost text set a few lines above, so this check must stay after that
        // assignment.
        if(lvl >= maxLvl){
            lvlUpCostText.setText("MAX");
            lvlUpButton.setVisibility(View.GONE);
        }else
            lvlUpButton.setVisibility(View.VISIBLE);

        // Colour only signals affordability and nothing is disabled. With AppState.money 300, a
        // level cost of 250 gets the 245,151,20 colour and a renew cost of 400 gets the 186 grey,
        // yet pressing either still posts and the server answers "money".
        if(AppState.money >= lvlUpCost)
            lvlUpButton.setBackgroundColor(Color.argb(255, 245, 151, 20));
        else
            lvlUpButton.setBackgroundColor(Color.argb(255, 186, 186, 186));


        if(AppState.money >= renewFirewallCost)
            renewFirewallButton.setBackgroundColor(Color.argb(255, 245, 151, 20));
        else
            renewFirewallButton.setBackgroundColor(Color.argb(255, 186, 186, 186));

        if(AppState.money >= upFirewallCost)
            upFirewallButton.setBackgroundColor(Color.argb(255, 245, 151, 20));
        else
            upFirewallButton.setBackgroundColor(Color.argb(255, 186, 186, 186));
    }

    @Override
    public void onBackPressed() {
        // System back runs the same listener as the on-screen back button, so the sound, finish,
        // navigation and map clearing all happen the same way.
        backButton.callOnClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_place);
        // The screen stays on and the window is fullscreen while a place is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
                LayoutParams.FLAG_FULLSCREEN);

        // Immersive full-screen flags for the running API level
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Jelly Bean up to before KitKat gets the flags without IMMERSIVE_STICKY, and KitKat
            // and later adds it.
            systemUiFlags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(systemUiFlags);
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Whenever the system bars reappear, which clears the fullscreen bit, the stored
                // flags are applied again to hide them.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(systemUiFlags);
                }
            }
        });

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);


        // The three players are created here and released in onDestroy. AppState.volume is applied
        // to both channels of each.
        abortSound = MediaPlayer.create(this, R.raw.abort);
        successSound = MediaPlayer.create(this, R.raw.success);
        clickSound = MediaPlayer.create(this, R.raw.klick);
        abortSound.setVolume(AppState.volume, AppState.volume);
        successSound.setVolume(AppState.volume, AppState.volume);
        clickSound.setVolume(AppState.volume, AppState.volume);

        renewFirewallCostText = (TextView)findViewById(R.id.tvRenewFirewallLevelCost);
        lvlUpCostText = (TextView)findViewById(R.id.tvLvlUpCost);
        upFirewallCostText = (TextView)findViewById(R.id.tvUpFirewall);

        placeFirewallText = (TextView)findViewById(R.id.tvPlaceFirewall);
        placeBotnetsText = (TextView)findViewById(R.id.tvPlaceBotnets);
        placeMoneyText = (TextView)findViewById(R.id.tvPlaceMoney);

        botnetsText =(TextView)findViewById(R.id.tvBotnets);
        moneyText = (TextView)findViewById(R.id.tvMoney);
        firewallText = (TextView)findViewById(R.id.tvFirewall);
        placeNameText = (TextView)findViewById(R.id.tvPlaceName);
        lvlText = (TextView)findViewById(R.id.tvLvl);
        backButton = (ImageView)findViewById(R.id.btnBack);

        renewFirewallButton = (Button)findViewById(R.id.btnRenewFirewall);
        upFirewallButton = (Button)findViewById(R.id.btnUpFirewall);
        lvlUpButton = (Button)findViewById(R.id.btnLvlUp);
        botnetsButton = (Button)findViewById(R.id.btnBotnets);
        payDayButton = (Button)findViewById(R.id.btnPayDay);
        payAllButton = (Button)findViewById(R.id.btnPayAll);
        nameButton = (Button)findViewById(R.id.btnName);

        nameButton.setTypeface(AppState.typeface);
        botnetsButton.setTypeface(AppState.typeface);
        payDayButton.setTypeface(AppState.typeface);
        payAllButton.setTypeface(AppState.typeface);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                // fromUserPlaces is fixed once in onCreate, so the back target does not change
                // while this activity lives.
                if(fromUserPlaces){
                    finish();
                    Intent intent = new Intent(PlaceActivity.this, PlacesActivity.class);
                    // NEW_TASK with CLEAR_TOP brings an existing instance of the target forward
                    // and clears the activities above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK  | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
                }
                else{
                    finish();
                    Intent intent = new Intent(PlaceActivity.this, GameActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK  | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
                }
                // The map is null until onMapReady has run.
                if (map != null) map.clear();
            }
        });

        lvlUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                doAction(1);
            }
        });

        renewFirewallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                doAction(2);
            }
        });

        upFirewallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                doAction(6);
            }
        });


        payDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                doAction(3);
            }
        });

        botnetsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                doAction(4);
            }
        });

        payAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                // Pay all just fires both button handlers, so it sends two separate requests with
                // no ordering between their replies, and clickSound is started three times.
                payDayButton.callOnClick();
                botnetsButton.callOnClick();
            }
        });

        nameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();

                final Dialog dialog = new Dialog(PlaceActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_rename_place);
                final EditText placeNameInput = (EditText)dialog.findViewById(R.id.placeName);
                TextView setNameButton = (TextView)dialog.findViewById(R.id.setName);

                setNameButton.setTypeface(AppState.typeface);
                placeNameInput.setTypeface(AppState.typeface);

                setNameButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        clickSound.start();
                        // renamePlace receives the dialog so it can close it, but only when the
                        // server replies "ok".
                        renamePlace(placeNameInput.getText().toString(), dialog);
                    }

                });
                dialog.show();
            }
        });

        // Routing: with no private key the login screen opens, and with no place at all the game
        // screen opens. Otherwise a user place is taken first and cleared, so a later visit falls
        // back to AppState.place, which is left set.
        if(AppState.privateKey != null){
            if(AppState.place == null && AppState.userPlace == null){
                Intent intent = new Intent(PlaceActivity.this, GameActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK  | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
            }else {
                if(AppState.userPlace != null){
                    place = AppState.userPlace;
                    fromUserPlaces = true;
                    AppState.userPlace = null;
                }else {
                    place = AppState.place;
                    fromUserPlaces = false;
                }
                // The header is filled from AppState right away, before the first server reply
                // arrives.
                placeNameText.setText(place.getName());
                botnetsText.setText(AppState.botnets+" / "+AppState.maxBotnets);
                moneyText.setText(""+AppState.money);
                firewallText.setText(AppState.firewall+"%");
            }
        }else{
            Intent intent = new Intent(PlaceActivity.this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK  | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The immersive flags are reapplied because they can be reset while another screen was in
        // front, and the key is re-checked in case the session was lost.
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);

        if(AppState.privateKey == null){
            Intent intent = new Intent(PlaceActivity.this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK  | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The three players are released here, so any later start on them would fail.
        abortSound.release();
        successSound.release();
        clickSound.release();
    }

}
