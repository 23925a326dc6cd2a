/*
 * Runs a timed hacking session against the player or place stored in AppState, talking to the game
 * server through encrypted form POSTs on one shared client. onCreate picks the mode from AppState
 * and calls checkHackMode; only when the server answers "success" does it refresh stats and call
 * startHackTimer, which starts a five-minute countdown and wires the six hack buttons to
 * startHack. Each startHack sends one request, reads the JSON result and adds to the session
 * counters held in fields. The timer ticks down the shared cooldowns array once per second.
 * exitHack cancels requests and the timer, packs the counters into a result Intent and finishes;
 * the timer end, the stop button, a won hack 5 and server errors all lead there.
 */
package com.renrivo.renrivo.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.renrivo.renrivo.R;
import com.renrivo.renrivo.helpers.AesCipher;
import com.renrivo.renrivo.helpers.AppState;
import com.renrivo.renrivo.map.PlaceMarker;
import com.renrivo.renrivo.map.PlayerMarker;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * savedInstanceState is never read, so a recreated screen starts a new session from whatever
 * AppState holds at that moment, with all counters back at their field defaults.
 */
public class HackActivity extends AppCompatActivity {

    /**
     * Stays 0 below Jelly Bean, where setSystemUiVisibility(0) just keeps the default bars; it is
     * reapplied in onResume and by the visibility listener, so it must be set before either can
     * run.
     */
    int uiFlags;

    /**
     * All four players are created in onCreate and released in onDestroy; the background track
     * runs at a quarter of AppState.volume.
     */
    MediaPlayer abortSound;
    MediaPlayer successSound;
    MediaPlayer clickSound;
    MediaPlayer backgroundSound;

    TextView botnetsText;
    TextView moneyText;
    TextView firewallText;
    /**
     * Always shows the whole consoleLog string, rewritten on every appendLog call.
     */
    TextView consoleText;
    TextView timerText;
    /**
     * Each label shows the seconds left for the hack with the same number and is visible only
     * while that cooldowns slot is above zero.
     */
    TextView hackTimeText1, hackTimeText2, hackTimeText3, hackTimeText4, hackTimeText5, hackTimeText6;
    ScrollView consoleScroll;

    /**
     * Filled by refreshStats from the server's hackN_cost values and parsed back to int in
     * startHack; if a label holds non-numeric text when a result arrives, parseInt throws and the
     * catch there frees the cooldown and logs stan_error.
     */
    TextView hack1Cost, hack2Cost, hack3Cost, hack4Cost, hack5Cost, hack6Cost;

    Button stopButton;
    ImageView hackButton1;
    ImageView hackButton2;
    ImageView hackButton3;
    ImageView hackButton4;
    ImageView hackButton5;
    ImageView hackButton6;

    LinearLayout placeLayout;
    LinearLayout playerLayout;

    /**
     * One of "player", "place" or "n/a"; it decides which id field every request carries, which
     * detail view is shown and which name/type/img extras exitHack writes.
     */
    String mode = "n/a";

    PlayerMarker player;
    PlaceMarker place;

    /**
     * The same cipher encrypts every request field and decrypts every response body in this
     * screen.
     */
    AesCipher encoder = new AesCipher();
    /**
     * Shared by all requests so that exitHack can cancel every one of them with a single call.
     */
    AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Grows for the whole session; each appendLog adds one line plus "\n" and the full text is
     * pushed to consoleText again.
     */
    String consoleLog = "";
    /**
     * Stays null until the server allows the hack, so exitHack checks for null before cancelling.
     */
    CountDownTimer timer = null;

    /**
     * Indexed by hack number, slots 1 to 6 are used; each holds the seconds left before that hack
     * may be sent again, counted down by the timer's onTick and cleared on errors and in exitHack.
     */
    int[] cooldowns = new int[9];
    boolean finished = false;

    /**
     * attemptsN counts every hack N whose response status was "success", including "chance"
     * misses; successesN counts only those without a miss error.
     */
    int attempts1 = 0;
    int attempts2 = 0;
    int attempts3 = 0;
    int attempts4 = 0;
    int attempts5 = 0;
    int attempts6 = 0;
    int successes1 = 0;
    int successes2 = 0;
    int successes3 = 0;
    int successes4 = 0;
    int successes5 = 0;
    int successes6 = 0;
    /**
     * Sum of the cost labels read at the moment each successful-status response is handled, so a
     * cost change made by a later refreshStats affects the next attempt only.
     */
    int botsSpent = 0;
    int moneyGained = 0;
    /**
     * firewallDamage sums the damage from hack 1; firewallRest holds the last remaining firewall
     * reported either by hack 1 or by the target info request.
     */
    int firewallDamage = 0;
    int botsDestroyed = 0;
    int firewallRest = 0;
    /**
     * Replaced by loadPlaceInfo or loadPlayerInfo with the star string and raw rating; stays "*
     * (1)" if that request fails.
     */
    String rating = "* (1)";
    /**
     * Starts at 20 and grows on each success by a fixed amount per hack: 50, 100, 50, 30, 500 and
     * 80 for hacks 1 to 6.
     */
    int points = 20;

    /**
     * With back ignored, the session ends only through exitHack: the stop button, the timer end, a
     * won hack 5 or a server refusal.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled while hacking.
    }

    /**
     * Order matters: window flags, sounds and view lookups come first because checkHackMode,
     * appendLog and the show*Mode calls use them; the hack buttons get no listeners here and stay
     * inert until the server confirms hack mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hack);

        // Keeps the display awake for the five-minute session, since the countdown only runs while
        // the screen is in use.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Jelly Bean up to before KitKat gets the hiding flags without IMMERSIVE_STICKY, which
        // KitKat introduced; from KitKat on the sticky flag lets bars shown by a swipe hide again
        // on their own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiFlags);

        // Whenever the fullscreen bit is cleared, for example after the user pulls the bars in,
        // the saved flags are set again so the session stays fullscreen.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(uiFlags);
                }
            }
        });

        abortSound = MediaPlayer.create(HackActivity.this, R.raw.abort);
        successSound = MediaPlayer.create(HackActivity.this, R.raw.success);
        clickSound = MediaPlayer.create(HackActivity.this, R.raw.klick);
        backgroundSound = MediaPlayer.create(HackActivity.this, R.raw.hack_background);

        abortSound.setVolume(AppState.volume, AppState.volume);
        successSound.setVolume(AppState.volume, AppState.volume);
        clickSound.setVolume(AppState.volume, AppState.volume);
        // With AppState.volume at 0.8 the effects play at 0.8 and the background at 0.2.
        backgroundSound.setVolume(AppState.volume / 4.0f, AppState.volume / 4.0f);

        backgroundSound.start();

        // All six hacks start ready, since startHack sends a request only while the slot is zero
        // or below.
        cooldowns[1] = 0;
        cooldowns[2] = 0;
        cooldowns[3] = 0;
        cooldowns[4] = 0;
        cooldowns[5] = 0;
        cooldowns[6] = 0;

        consoleScroll = (ScrollView) findViewById(R.id.svConsole);

        placeLayout = (LinearLayout) findViewById(R.id.onlyPlace1);
        playerLayout = (LinearLayout) findViewById(R.id.onlyPlayer1);

        botnetsText = (TextView) findViewById(R.id.tvBotnets);
        moneyText = (TextView) findViewById(R.id.tvMoney);
        firewallText = (TextView) findViewById(R.id.tvFirewall);
        consoleText = (TextView) findViewById(R.id.tvStan);
        timerText = (TextView) findViewById(R.id.tvTimer);

        hackTimeText1 = (TextView) findViewById(R.id.tvTimeHack1);
        hackTimeText2 = (TextView) findViewById(R.id.tvTimeHack2);
        hackTimeText3 = (TextView) findViewById(R.id.tvTimeHack3);
        hackTimeText4 = (TextView) findViewById(R.id.tvTimeHack4);
        hackTimeText5 = (TextView) findViewById(R.id.tvTimeHack5);
        hackTimeText6 = (TextView) findViewById(R.id.tvTimeHack6);

        hack1Cost = (TextView) findViewById(R.id.hack1_cost);
        hack2Cost = (TextView) findViewById(R.id.hack2_cost);
        hack3Cost = (TextView) findViewById(R.id.hack3_cost);
        hack4Cost = (TextView) findViewById(R.id.hack4_cost);
        hack5Cost = (TextView) findViewById(R.id.hack5_cost);
        hack6Cost = (TextView) findViewById(R.id.hack6_cost);

        stopButton = (Button) findViewById(R.id.btnStop);
        hackButton1 = (ImageView) findViewById(R.id.btnHack1);
        hackButton2 = (ImageView) findViewById(R.id.btnHack2);
        hackButton3 = (ImageView) findViewById(R.id.btnHack3);
        hackButton4 = (ImageView) findViewById(R.id.btnHack4);
        hackButton5 = (ImageView) findViewById(R.id.btnHack5);
        hackButton6 = (ImageView) findViewById(R.id.btnHack6);

        stopButton.setTypeface(AppState.typeface);

        // Logged before the key check, so the first console line appears even when the screen is
        // about to close.
        appendLog(getString(R.string.stan_1));

        // Without a stored key this screen closes and sends the user to login; mode stays "n/a",
        // so no mode view is shown and no hack request is made.
        if (AppState.privateKey != null) {
            // A target player wins over a target place when both are set; when neither is set,
            // mode stays "n/a", no request is made and only the stop button works.
            if (AppState.targetPlayer != null || AppState.targetPlace != null) {
                if (AppState.targetPlayer != null) {
                    mode = "player";
                    player = AppState.targetPlayer;
                } else {
                    mode = "place";
                    place = AppState.targetPlace;
                }

                // Shows the cached AppState values at once; refreshStats later replaces the botnet
                // denominator with botnetCapacity instead of maxBotnets.
                botnetsText.setText(AppState.botnets + " / " + AppState.maxBotnets);
                moneyText.setText(AppState.money + "");
                firewallText.setText(AppState.firewall + "%");

                // Asynchronous: it returns at once, so the info request sent by showPlayerMode or
                // showPlaceMode below runs alongside it.
                checkHackMode();
            }
        } else {
            // finish is called before starting login, and CLEAR_TOP with NEW_TASK clears the
            // activities above login so no hack session stays behind.
            finish();
            Intent myIntent = new Intent(HackActivity.this, LoginActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            HackActivity.this.startActivity(myIntent);
            HackActivity.this.overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
        }

        // The stop button ends the session as a success, so the caller gets RESULT_OK with the
        // counters gathered so far.
        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exitHack(true);
            }
        });

        // Runs after the mode block above; for "n/a" neither detail view becomes visible.
        if (mode.equals("player")) {
            showPlayerMode();
        }

        if (mode.equals("place")) {
            showPlaceMode();
        }
    }

    /**
     * Releases the players after exitHack has stopped the background track; no sound can be played
     * after this point.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        abortSound.release();
        successSound.release();
        clickSound.release();
        backgroundSound.release();
    }

    /**
     * The window flags are reapplied because leaving and returning can drop the hidden bars; if
     * the key has vanished, login is started without this screen calling finish.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        if (AppState.privateKey == null) {
            Intent myIntent = new Intent(HackActivity.this, LoginActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            HackActivity.this.startActivity(myIntent);
            HackActivity.this.overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
        }
    }

    /**
     * Gate for the session: the decrypted, URL-decoded body must be exactly "success", else the
     * session ends with RESULT_CANCELED; the same happens on a decryption or decode error and on a
     * network failure. An exception while encrypting fields is only printed, and the request still
     * goes out with the fields added before it.
     */
    public void checkHackMode() {
        RequestParams params = new RequestParams();
        try {
            // Each field, the request type included, is encrypted on its own and sent as hex text.
            params.put("type", AesCipher.toHex(encoder.encrypt("inHackMode")));
            params.put("private_key", AesCipher.toHex(encoder.encrypt(AppState.privateKey)));
            if (mode.equals("player"))
                params.put("player_id", AesCipher.toHex(encoder.encrypt(player.getId())));
            if (mode.equals("place"))
                params.put("place_id", AesCipher.toHex(encoder.encrypt(place.getKey())));

        } catch (Exception e) {
            e.printStackTrace();
        }

        client.post(AppState.apiUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    // The body is decrypted first and URL-decoded second; every handler in this
                    // screen undoes the server's encoding in that order.
                    String Response = new String(encoder.decrypt(responseString), "UTF-8");

                    String Data = URLDecoder.decode(Response, "UTF-8");
                    if (Data.equals("success")) {
                        // Stats are requested and the countdown started at once; the timer does
                        // not wait for the stats response.
                        refreshStats();
                        startHackTimer();
                    } else {
                        exitHack(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    exitHack(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                error.printStackTrace();

                exitHack(false);
            }
        });
    }

    /**
     * The scroll is posted so it runs after the TextView has laid out the new text; scrolling at
     * once would stop at the old bottom.
     */
    public void appendLog(String message) {
        consoleLog += message + "\n";
        consoleText.setText(consoleLog);

        consoleScroll.post(new Runnable() {
            public void run() {
                consoleScroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Sends hack number 1 to 6 if its cooldown is spent. The cooldown is set before the request
     * leaves, so repeat taps while waiting are refused; every error path sets it back to 0 so the
     * user can retry at once.
     */
    public void startHack(final int hack) {
        appendLog(getString(R.string.stan_2c));
        if (cooldowns[hack] <= 0) {
            // Cooldown in seconds, shorter with a higher memory level.
            cooldowns[hack] = (int) (20.0f - 18.0f * ((float) AppState.memoryLevel / AppState.maxMemoryLevel));

            RequestParams params = new RequestParams();
            try {
                params.put("type", AesCipher.toHex(encoder.encrypt("doHacking")));
                params.put("private_key", AesCipher.toHex(encoder.encrypt(AppState.privateKey)));
                // Position is sent as text, as are the hack number and all other fields.
                params.put("latitude", AesCipher.toHex(encoder.encrypt(AppState.latitude + "")));
                params.put("longitude", AesCipher.toHex(encoder.encrypt(AppState.longitude + "")));
                params.put("hack", AesCipher.toHex(encoder.encrypt(hack + "")));
                if (mode.equals("player"))
                    params.put("player_id", AesCipher.toHex(encoder.encrypt(player.getId())));
                if (mode.equals("place"))
                    params.put("place_id", AesCipher.toHex(encoder.encrypt(place.getKey())));

            } catch (Exception e) {
                e.printStackTrace();
            }

            client.post(AppState.apiUrl, params, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    try {
                        String Response = new String(encoder.decrypt(responseString), "UTF-8");

                        String Data = URLDecoder.decode(Response, "UTF-8");
                        // The server wraps everything in a "response" object; status is then
                        // checked by separate ifs, so an unknown status changes nothing but still
                        // triggers refreshStats below.
                        JSONObject ResponseObject = new JSONObject(Data);
                        ResponseObject = ResponseObject.getJSONObject("response");
                        String status = ResponseObject.getString("status");
                        // Only a "success" status counts an attempt and adds the hack's cost; the
                        // other statuses below count neither.
                        if (status.equals("success")) {
                            appendLog("");
                            appendLog("");
                            appendLog(getString(R.string.stan_3));
                            appendLog("=================");
                            appendLog("");

                            // Hack 1: error "chance" means a miss; any other error value counts as
                            // a hit. Example: damage "12" and firewall "40" add 12 to
                            // firewallDamage and set firewallRest to 40.
                            if (hack == 1) {
                                String error = ResponseObject.getString("error");

                                // The cost is charged on hits and misses alike.
                                botsSpent += Integer.parseInt(hack1Cost.getText().toString());
                                attempts1++;

                                if (error.equals("chance")) {
                                    appendLog(getString(R.string.stan_not_result));
                                } else {
                                    successes1++;
                                    points += 50;

                                    String firewall = ResponseObject.getString("firewall");
                                    String damage = ResponseObject.getString("damage");

                                    appendLog(getString(R.string.stan_firewall_success) + " " + damage + "%");
                                    appendLog(getString(R.string.stan_firewall) + " " + firewall + "%");

                                    firewallDamage += Integer.parseInt(damage);
                                    firewallRest = Integer.parseInt(firewall);
                                }
                            }

                            // Hack 2: a hit adds the reported damage to botsDestroyed; "rest" is
                            // only logged.
                            if (hack == 2) {
                                String error = ResponseObject.getString("error");

                                botsSpent += Integer.parseInt(hack2Cost.getText().toString());
                                attempts2++;

                                if (error.equals("chance")) {
                                    appendLog(getString(R.string.stan_not_result));
                                } else {
                                    successes2++;
                                    points += 100;

                                    String damage = ResponseObject.getString("damage");
                                    String rest = ResponseObject.getString("rest");

                                    appendLog(getString(R.string.stan_botnets_success) + " " + damage);
                                    appendLog(getString(R.string.stan_botnets_success2) + " " + rest);

                                    botsDestroyed += Integer.parseInt(damage);
                                }
                            }

                            // Hack 3: a hit adds the reported money to moneyGained.
                            if (hack == 3) {
                                String error = ResponseObject.getString("error");

                                botsSpent += Integer.parseInt(hack3Cost.getText().toString());
                                attempts3++;

                                if (error.equals("chance")) {
                                    appendLog(getString(R.string.stan_not_result));
                                } else {
                                    successes3++;
                                    points += 50;

                                    String money = ResponseObject.getString("money");

                                    appendLog(getString(R.string.stan_money_success2) + " $" + money);

                                    moneyGained += Integer.parseInt(money);
                                }
                            }

                            // Hack 4: the money on a hit is logged only and not added to
                            // moneyGained.
                            if (hack == 4) {
                                String error = ResponseObject.getString("error");

                                botsSpent += Integer.parseInt(hack4Cost.getText().toString());
                                attempts4++;

                                if (error.equals("chance")) {
                                    appendLog(getString(R.string.stan_not_result));
                                } else {
                                    successes4++;
                                    points += 30;

                                    String money = ResponseObject.getString("money");

                                    appendLog(getString(R.string.stan_money_success) + " $" + money);
                                }
                            }

                            // Hack 5: error "firewall" frees the cooldown so the hack can be
                            // retried at once, yet the attempt and its cost still count; a hit
                            // ends the session with RESULT_OK.
                            if (hack == 5) {
                                String error = ResponseObject.getString("error");

                                botsSpent += Integer.parseInt(hack5Cost.getText().toString());
                                attempts5++;

                                if (error.equals("firewall")) {
                                    cooldowns[hack] = 0;
                                    appendLog(getString(R.string.stan_not_firewall));
                                } else {
                                    if (error.equals("chance")) {
                                        appendLog(getString(R.string.stan_not_result));
                                    } else {
                                        successes5++;
                                        points += 500;

                                        appendLog(getString(R.string.stan_getplace_success));

                                        cooldowns[hack] = 0;
                                        // exitHack calls finish, but control returns here and the
                                        // refreshStats call after the status checks still posts a
                                        // new request.
                                        exitHack(true);
                                    }
                                }
                            }

                            // Hack 6: the skill code chooses which name is prefixed to "-count";
                            // status_use_skill_6 adds a fixed suffix, and an unknown code leaves
                            // only the stan_crack_success prefix.
                            if (hack == 6) {
                                String error = ResponseObject.getString("error");

                                botsSpent += Integer.parseInt(hack6Cost.getText().toString());
                                attempts6++;

                                if (error.equals("chance")) {
                                    appendLog(getString(R.string.stan_not_result));
                                } else {
                                    successes6++;
                                    points += 80;

                                    String skill = ResponseObject.getString("skill");
                                    String count = ResponseObject.getString("count");

                                    String message = getString(R.string.stan_crack_success) + " ";
                                    if (skill.equals("status_use_skill_1"))
                                        message += getString(R.string.distance_name) + " -" + count;
                                    if (skill.equals("status_use_skill_2"))
                                        message += getString(R.string.firewall_name) + " -" + count;
                                    if (skill.equals("status_use_skill_3"))
                                        message += getString(R.string.botnet_name) + " -" + count;
                                    if (skill.equals("status_use_skill_4"))
                                        message += getString(R.string.power_name) + " -" + count;
                                    if (skill.equals("status_use_skill_5"))
                                        message += getString(R.string.memory_name) + " -" + count;
                                    if (skill.equals("status_use_skill_6"))
                                        message += " ######";

                                    appendLog(message);
                                }
                            }
                        }

                        // error_security plays the abort sound and ends the session with
                        // RESULT_CANCELED.
                        if (status.equals("error_security")) {
                            Toast.makeText(HackActivity.this, getString(R.string.security_place), Toast.LENGTH_SHORT).show();
                            abortSound.start();
                            exitHack(false);
                        }

                        // error_botnets and error_no_hack only free the cooldown and log a line;
                        // the session goes on.
                        if (status.equals("error_botnets")) {
                            cooldowns[hack] = 0;
                            appendLog(getString(R.string.stan_error_botnets));
                        }

                        if (status.equals("error_no_hack")) {
                            cooldowns[hack] = 0;
                            appendLog(getString(R.string.stan_error));
                        }

                    } catch (Exception e) {
                        cooldowns[hack] = 0;
                        e.printStackTrace();
                        appendLog(getString(R.string.stan_error));
                    }

                    // Runs after every response that reached onSuccess, even one that threw, so
                    // the top bar and cost labels follow the server after each attempt.
                    refreshStats();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                    error.printStackTrace();

                    appendLog(getString(R.string.stan_error));
                    cooldowns[hack] = 0;
                }
            });
        } else {
            // Refused locally with no request; the number shown is the slot's current value, which
            // the timer lowers by one each second.
            appendLog(getString(R.string.stan_error_time_hack) + " " + cooldowns[hack] + "s");
        }
    }

    /**
     * Shows the place section, requests its details and appends the tutorial text after a blank
     * line.
     */
    public void showPlaceMode() {
        placeLayout.setVisibility(View.VISIBLE);
        loadPlaceInfo();
        appendLog("");
        appendLog(getString(R.string.tutorial_hack));
    }

    /**
     * Player mode shows its own section and requests the player's details; it adds no tutorial
     * text.
     */
    public void showPlayerMode() {
        playerLayout.setVisibility(View.VISIBLE);
        loadPlayerInfo();
    }

    /**
     * Can be reached from several paths. It stops audio, clears cooldowns, cancels requests and
     * the timer, marks AppState.hackActive false and clears targetPlace, but not targetPlayer,
     * then returns the counters. Every extra is a String.
     */
    public void exitHack(boolean success) {
        backgroundSound.stop();

        cooldowns[1] = 0;
        cooldowns[2] = 0;
        cooldowns[3] = 0;
        cooldowns[4] = 0;
        cooldowns[5] = 0;
        cooldowns[6] = 0;

        clickSound.start();

        // Cancels every request started through the shared client, including info, stats and hack
        // requests still waiting.
        client.cancelAllRequests(true);

        AppState.hackActive = false;

        if (timer != null) timer.cancel();

        AppState.targetPlace = null;

        Intent returnIntent = new Intent();
        // The caller gets the place name for a place and the login for a player under the same
        // "name" key; "img" is "0" when the place kind is empty and "1" otherwise. In "n/a" mode
        // none of these three extras is written.
        if (mode.equals("place")) {
            // The caller gets the place name for a place and the login for a player under the same
            // "name" key; "img" is "0" when the place kind is empty and "1" otherwise.
            returnIntent.putExtra("name", place.getName());
            returnIntent.putExtra("type", mode);
            if (place.getKind().equals(""))
                returnIntent.putExtra("img", "0");
            else
                returnIntent.putExtra("img", "1");
        }

        if (mode.equals("player")) {
            returnIntent.putExtra("name", player.getLogin());
            returnIntent.putExtra("type", mode);
            returnIntent.putExtra("img", "0");
        }

        // "chN" carries the attempts and "chNg" the hits for hack N, both as decimal text.
        returnIntent.putExtra("ch1", "" + attempts1);
        returnIntent.putExtra("ch2", "" + attempts2);
        returnIntent.putExtra("ch3", "" + attempts3);
        returnIntent.putExtra("ch4", "" + attempts4);
        returnIntent.putExtra("ch5", "" + attempts5);
        returnIntent.putExtra("ch6", "" + attempts6);

        returnIntent.putExtra("ch1g", "" + successes1);
        returnIntent.putExtra("ch2g", "" + successes2);
        returnIntent.putExtra("ch3g", "" + successes3);
        returnIntent.putExtra("ch4g", "" + successes4);
        returnIntent.putExtra("ch5g", "" + successes5);
        returnIntent.putExtra("ch6g", "" + successes6);

        returnIntent.putExtra("cbots", "" + botsSpent);
        returnIntent.putExtra("cmoney", "" + moneyGained);
        returnIntent.putExtra("cfirewall", "" + firewallDamage);
        returnIntent.putExtra("cdestbots", "" + botsDestroyed);
        returnIntent.putExtra("cfirewallrest", "" + firewallRest);
        returnIntent.putExtra("rating", "" + rating);
        returnIntent.putExtra("points", "" + points);

        // The result code carries the success flag; the extras are attached in both cases.
        if (success)
            setResult(Activity.RESULT_OK, returnIntent);
        else
            setResult(Activity.RESULT_CANCELED, returnIntent);
        // The transition is set before finish so the closing uses the same animations as the
        // opening of login elsewhere in this screen.
        HackActivity.this.overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
        finish();
    }

    /**
     * Runs once, after checkHackMode succeeds: 300000 ms with 1000 ms ticks gives a five-minute
     * session. The hack buttons get their listeners here, so no hack can be sent before the server
     * has allowed the session.
     */
    public void startHackTimer() {
        timer = new CountDownTimer(300000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Example: 299500 ms left gives 299 s, 4 minutes and 59 seconds, shown as "4:59".
                // With a 300000 ms timer totalSeconds stays at or below 300, so the hour branch
                // does not apply.
                long totalSeconds = millisUntilFinished / 1000;
                int seconds = (int) totalSeconds;
                if (totalSeconds >= 3600)
                    seconds -= ((int) totalSeconds / 3600) * 3600;
                int minutes = seconds / 60;
                seconds -= minutes * 60;

                timerText.setText(minutes + ":" + String.format("%02d", seconds));

                // Each slot is shown and then lowered: a cooldown of 3 shows 3, 2 and 1 on three
                // ticks and is hidden on the fourth. The cooldowns count timer ticks, not wall
                // time.
                if (cooldowns[1] > 0) {
                    hackTimeText1.setVisibility(View.VISIBLE);
                    hackTimeText1.setText(cooldowns[1] + "");
                    cooldowns[1]--;
                } else {
                    hackTimeText1.setVisibility(View.GONE);
                }

                if (cooldowns[2] > 0) {
                    hackTimeText2.setVisibility(View.VISIBLE);
                    hackTimeText2.setText(cooldowns[2] + "");
                    cooldowns[2]--;
                } else {
                    hackTimeText2.setVisibility(View.GONE);
                }

                if (cooldowns[3] > 0) {
                    hackTimeText3.setVisibility(View.VISIBLE);
                    hackTimeText3.setText(cooldowns[3] + "");
                    cooldowns[3]--;
                } else {
                    hackTimeText3.setVisibility(View.GONE);
                }

                if (cooldowns[4] > 0) {
                    hackTimeText4.setVisibility(View.VISIBLE);
                    hackTimeText4.setText(cooldowns[4] + "");
                    cooldowns[4]--;
                } else {
                    hackTimeText4.setVisibility(View.GONE);
                }

                if (cooldowns[5] > 0) {
                    hackTimeText5.setVisibility(View.VISIBLE);
                    hackTimeText5.setText(cooldowns[5] + "");
                    cooldowns[5]--;
                } else {
                    hackTimeText5.setVisibility(View.GONE);
                }

                if (cooldowns[6] > 0) {
                    hackTimeText6.setVisibility(View.VISIBLE);
                    hackTimeText6.setText(cooldowns[6] + "");
                    cooldowns[6]--;
                } else {
                    hackTimeText6.setVisibility(View.GONE);
                }
            }

            // Running out the full five minutes ends the session as a success.
            public void onFinish() {
                exitHack(true);
            }

        }.start();

        // Each button plays the click and calls startHack with its own number; the number also
        // picks the cost label and the cooldown slot.
        hackButton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickSound.start();
                startHack(1);
            }
        });

        hackButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickSound.start();
                startHack(2);
            }
        });

        hackButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickSound.start();
                startHack(3);
            }
        });

        hackButton4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickSound.start();
                startHack(4);
            }
        });

        hackButton5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickSound.start();
                startHack(5);
            }
        });

        hackButton6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickSound.start();
                startHack(6);
            }
        });
    }

    /**
     * Logs the place name, then requests the place's firewall and rating. On success it logs them
     * and stores firewallRest and the rating string that exitHack returns; "money" is read but
     * used no further.
     */
    public void loadPlaceInfo() {
        appendLog(getString(R.string.stan_2b) + " " + place.getName());

        RequestParams params = new RequestParams();
        try {
            params.put("type", AesCipher.toHex(encoder.encrypt("getPlaceInfo")));
            params.put("private_key", AesCipher.toHex(encoder.encrypt(AppState.privateKey)));
            params.put("latitude", AesCipher.toHex(encoder.encrypt(AppState.latitude + "")));
            params.put("longitude", AesCipher.toHex(encoder.encrypt(AppState.longitude + "")));
            params.put("place_id", AesCipher.toHex(encoder.encrypt(place.getKey())));

        } catch (Exception e) {
            e.printStackTrace();
        }

        client.post(AppState.apiUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    String Response = new String(encoder.decrypt(responseString), "UTF-8");

                    String Data = URLDecoder.decode(Response, "UTF-8");
                    JSONObject ResponseObject = new JSONObject(Data);
                    ResponseObject = ResponseObject.getJSONObject("response");
                    String money = ResponseObject.getString("money");
                    String firewall = ResponseObject.getString("firewall");
                    // getInt accepts a number or numeric text; anything else throws and the catch
                    // logs stan_error.
                    int rating = ResponseObject.getInt("rating");

                    String starsRating = "";

                    // One star per ten rating points, rounded: 47 gives 4.7, rounded to 5 stars;
                    // 44 gives 4; anything under 5 gives no stars, so the text is just " (4)".
                    int stars = Math.round((float) rating / 10);

                    for (int i = 1; i <= stars; i++)
                        starsRating += "*";

                    appendLog(getString(R.string.stan_3));
                    appendLog("=================");
                    appendLog(getString(R.string.stan_firewall) + " " + firewall + "%");
                    appendLog(getString(R.string.stan_rating) + " " + starsRating + " (" + rating + ")");

                    firewallRest = Integer.parseInt(firewall);
                    // The qualified name is needed because the local int rating hides the String
                    // field.
                    HackActivity.this.rating = starsRating + " (" + rating + ")";

                } catch (Exception e) {
                    e.printStackTrace();
                    appendLog(getString(R.string.stan_error));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                error.printStackTrace();

                // The extra "\n" leaves a blank line after the error line.
                appendLog(getString(R.string.stan_error) + "\n");
            }
        });
    }

    /**
     * Same flow as loadPlaceInfo but keyed by player_id and without a money field; it sets
     * firewallRest and the rating string for the result.
     */
    public void loadPlayerInfo() {
        appendLog(getString(R.string.stan_2a) + " " + player.getLogin());

        RequestParams params = new RequestParams();
        try {
            params.put("type", AesCipher.toHex(encoder.encrypt("getPlayerInfo")));
            params.put("private_key", AesCipher.toHex(encoder.encrypt(AppState.privateKey)));
            params.put("latitude", AesCipher.toHex(encoder.encrypt(AppState.latitude + "")));
            params.put("longitude", AesCipher.toHex(encoder.encrypt(AppState.longitude + "")));
            params.put("player_id", AesCipher.toHex(encoder.encrypt(player.getId())));

        } catch (Exception e) {
            e.printStackTrace();
        }

        client.post(AppState.apiUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    String Response = new String(encoder.decrypt(responseString), "UTF-8");

                    String Data = URLDecoder.decode(Response, "UTF-8");
                    JSONObject ResponseObject = new JSONObject(Data);
                    ResponseObject = ResponseObject.getJSONObject("response");
                    String firewall = ResponseObject.getString("firewall");
                    int rating = ResponseObject.getInt("rating");

                    String starsRating = "";

                    int stars = Math.round((float) rating / 10);

                    for (int i = 1; i <= stars; i++)
                        starsRating += "*";

                    appendLog(getString(R.string.stan_3));
                    appendLog("=================");
                    appendLog(getString(R.string.stan_firewall) + " " + firewall + "%");
                    appendLog(getString(R.string.stan_rating) + " " + starsRating + " (" + rating + ")");

                    firewallRest = Integer.parseInt(firewall);
                    HackActivity.this.rating = starsRating + " (" + rating + ")";

                } catch (Exception e) {
                    e.printStackTrace();
                    appendLog(getString(R.string.stan_error));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                error.printStackTrace();

                appendLog(getString(R.string.stan_error) + "\n");
            }
        });
    }

    /**
     * Fetches the player's stats into AppState, derives distance and botnet capacity, and fills
     * the cost labels that startHack reads. All numbers are parsed before any AppState write
     * except isPremium, so a bad field leaves AppState as it was; failures are only printed.
     */
    public void refreshStats() {
        RequestParams params = new RequestParams();
        try {
            params.put("type", AesCipher.toHex(encoder.encrypt("player_stats")));
            params.put("private_key", AesCipher.toHex(encoder.encrypt(AppState.privateKey)));

        } catch (Exception e) {
            e.printStackTrace();
        }

        client.post(AppState.apiUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    String Response = new String(encoder.decrypt(responseString), "UTF-8");

                    String Data = URLDecoder.decode(Response, "UTF-8");
                    JSONObject ResponseObject = new JSONObject(Data);
                    // Every value arrives as text and is parsed; a missing key or non-numeric text
                    // throws and skips every assignment below.
                    int botnetplus = Integer.parseInt(ResponseObject.getJSONObject("response").getString("botnet_plus"));
                    int botnets = Integer.parseInt(ResponseObject.getJSONObject("response").getString("botnets"));
                    int firewall = Integer.parseInt(ResponseObject.getJSONObject("response").getString("firewall"));
                    // Money is parsed as long, the only field that does not go through
                    // Integer.parseInt.
                    long money = Long.parseLong(ResponseObject.getJSONObject("response").getString("money"));
                    int maxbotnets = Integer.parseInt(ResponseObject.getJSONObject("response").getString("max_botnets"));
                    int maxdistance = Integer.parseInt(ResponseObject.getJSONObject("response").getString("max_distance"));
                    int maxfirewall = Integer.parseInt(ResponseObject.getJSONObject("response").getString("max_firewall"));

                    int distancelevel = Integer.parseInt(ResponseObject.getJSONObject("response").getString("distance_level"));
                    int firewalllevel = Integer.parseInt(ResponseObject.getJSONObject("response").getString("firewall_level"));
                    int botnetslevel = Integer.parseInt(ResponseObject.getJSONObject("response").getString("botnets_level"));
                    int powerlevel = Integer.parseInt(ResponseObject.getJSONObject("response").getString("power_level"));
                    int memorylevel = Integer.parseInt(ResponseObject.getJSONObject("response").getString("memory_level"));

                    int maxdistancelevel = Integer.parseInt(ResponseObject.getJSONObject("response").getString("max_distance_level"));
                    int maxfirewalllevel = Integer.parseInt(ResponseObject.getJSONObject("response").getString("max_firewall_level"));
                    int maxbotnetslevel = Integer.parseInt(ResponseObject.getJSONObject("response").getString("max_botnets_level"));
                    int maxpowerlevel = Integer.parseInt(ResponseObject.getJSONObject("response").getString("max_power_level"));
                    int maxmemorylevel = Integer.parseInt(ResponseObject.getJSONObject("response").getString("max_memory_level"));

                    int distancelevelcost = Integer.parseInt(ResponseObject.getJSONObject("response").getString("distance_level_cost"));
                    int firewalllevelcost = Integer.parseInt(ResponseObject.getJSONObject("response").getString("firewall_level_cost"));
                    int botnetslevelcost = Integer.parseInt(ResponseObject.getJSONObject("response").getString("botnets_level_cost"));
                    int powerlevelcost = Integer.parseInt(ResponseObject.getJSONObject("response").getString("power_level_cost"));
                    int memorylevelcost = Integer.parseInt(ResponseObject.getJSONObject("response").getString("memory_level_cost"));

                    int isvip = Integer.parseInt(ResponseObject.getJSONObject("response").getString("isvip"));
                    // Only a 0 clears isPremium; any other value leaves it unchanged, so this
                    // method never sets it to true.
                    if (isvip == 0) AppState.isPremium = false;

                    AppState.botnetPlus = botnetplus;
                    AppState.money = money;
                    AppState.botnets = botnets;
                    AppState.firewall = firewall;

                    AppState.distanceLevel = distancelevel;
                    AppState.firewallLevel = firewalllevel;
                    AppState.botnetsLevel = botnetslevel;
                    AppState.powerLevel = powerlevel;
                    AppState.memoryLevel = memorylevel;

                    AppState.maxDistanceLevel = maxdistancelevel;
                    AppState.maxFirewallLevel = maxfirewalllevel;
                    AppState.maxBotnetsLevel = maxbotnetslevel;
                    AppState.maxPowerLevel = maxpowerlevel;
                    AppState.maxMemoryLevel = maxmemorylevel;

                    AppState.distanceLevelCost = distancelevelcost;
                    AppState.firewallLevelCost = firewalllevelcost;
                    AppState.botnetsLevelCost = botnetslevelcost;
                    AppState.powerLevelCost = powerlevelcost;
                    AppState.memoryLevelCost = memorylevelcost;

                    AppState.maxBotnets = maxbotnets;
                    AppState.maxDistance = maxdistance;
                    AppState.maxFirewall = maxfirewall;

                    // Distance and visible distance share the same rule: maxDistance 100 at level
                    // 3 gives 100 + 30 = 130.
                    AppState.distance = AppState.maxDistance + (AppState.distanceLevel * 10);
                    AppState.visibleDistance = AppState.maxDistance + (AppState.distanceLevel * 10);
                    // Example: maxBotnets 500, botnets level 2 and botnetPlus 50 give 500 + 250 +
                    // 50 = 800.
                    AppState.botnetCapacity = AppState.maxBotnets + (AppState.botnetsLevel * 125) + AppState.botnetPlus;

                    // These labels are the source of the cost that startHack adds to botsSpent
                    // after each attempt.
                    hack1Cost.setText(ResponseObject.getJSONObject("response").getString("hack1_cost"));
                    hack2Cost.setText(ResponseObject.getJSONObject("response").getString("hack2_cost"));
                    hack3Cost.setText(ResponseObject.getJSONObject("response").getString("hack3_cost"));
                    hack4Cost.setText(ResponseObject.getJSONObject("response").getString("hack4_cost"));
                    hack5Cost.setText(ResponseObject.getJSONObject("response").getString("hack5_cost"));
                    hack6Cost.setText(ResponseObject.getJSONObject("response").getString("hack6_cost"));

                    // The denominator is now botnetCapacity, while onCreate showed maxBotnets.
                    botnetsText.setText(AppState.botnets + " / " + AppState.botnetCapacity);
                    firewallText.setText(AppState.firewall + "%");
                    moneyText.setText(AppState.money + "");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                // Network failure is only printed; AppState and the labels keep their earlier
                // values.
                error.printStackTrace();
            }
        });
    }
}
