/*
 * Shows the login screen of a game client and signs the player in against a server picked from a
 * list fetched over HTTP. onCreate restores settings and shared resources into AppState, starts a
 * looping logo animation, wires the buttons and loads the server list; if a private key was saved
 * earlier, it starts an automatic login at once. A login is two requests in order:
 * checkServerThenLogin fetches the server list, finds the entry matching AppState.serverId and
 * sets AppState.apiUrl from it, then performLogin posts encrypted fields to that URL and acts on
 * the decrypted status. On success the results go into AppState and the activity hands over to
 * GameActivity.
 */
package com.renrivo.renrivo.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.renrivo.renrivo.R;
import com.renrivo.renrivo.helpers.AppState;
import com.renrivo.renrivo.helpers.AesCipher;
import com.renrivo.renrivo.helpers.PreferenceStore;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    //Interface elements
    MediaPlayer abortSound;
    /**
     * The three players are created in onCreate and released in onDestroy; the click sound starts
     * each button handler and the abort sound marks every failure path.
     */
    MediaPlayer successSound;
    MediaPlayer clickSound;

    /**
     * Read only when the login button is pressed; their text is folded into a hashed private key,
     * and neither field is sent to the server as typed.
     */
    EditText loginField;
    EditText passwordField;

    Button loginButton;
    Button registerButton;
    Button serverButton;

    /**
     * Its checked state is read only on a login_success reply, to decide whether the key and
     * server id are saved for automatic login next launch.
     */
    CheckBox autoLoginCheckBox;

    //Required permissions
    String requiredPermissions[] = new String[] {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECEIVE_BOOT_COMPLETED };

    /**
     * Logo animation state: -3 to -1 is the opening cursor blink, 0 to 6 type the title one letter
     * per tick, and 7 and 8 then alternate forever to blink the trailing cursor.
     */
    int titleStep = -3;
    /**
     * Delay in milliseconds before the next animation tick; the runnable rewrites it on some
     * steps, so each tick uses the value left by the previous one.
     */
    int titleDelay = 200;

    /**
     * Stays 0 below Jelly Bean, so re-applying it in onResume and in the visibility listener then
     * changes nothing.
     */
    int systemUiFlags;

    /**
     * The same instance encrypts every field of the login request and decrypts every field of its
     * reply, so both directions must use matching keys.
     */
    AesCipher crypto = new AesCipher(); //Encryption and decryption module
    /**
     * Returns false as soon as one permission is not granted. Below Android M, or with a null
     * context or array, the loop is skipped and the result is true, because install-time grants
     * apply there.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Shared by all three requests on this screen; its timeouts are set from AppState.httpTimeout
     * in onCreate before the first request is made.
     */
    AsyncHttpClient httpClient = new AsyncHttpClient();

    /**
     * Parallel lists: index i of serverNames and serverIds describe the same server, and the
     * picker dialog depends on that pairing to map a tapped name back to its id.
     */
    List<String> serverNames = new ArrayList<String>();
    List<String> serverIds = new ArrayList<String>();

    /**
     * Set true only once at least one server entry has been parsed, so a reply with count 0 leaves
     * it false.
     */
    boolean serversLoaded = false;

    /**
     * First half of a login: resolves AppState.serverId to an API URL through the server list and
     * only then calls performLogin with the same key, so apiUrl is always set from the current
     * list before the login request is sent.
     */
    public void checkServerThenLogin(final String privateKey) {
        final ProgressDialog dialog = AppState.showProgressDialog(this, null);
        RequestParams params = new RequestParams();

        httpClient.post(AppState.apiHost + "api/api.php?t=servers", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                boolean existed = false;
                try {
                    JSONObject data = new JSONObject(responseString);
                    // The reply is expected as {"response": {"count": N, "server0": {...}, ...,
                    // "server(N-1)": {...}}}; a missing key or a non-JSON body raises
                    // JSONException and ends in the catch below.
                    int count = data.getJSONObject("response").getInt("count");

                    for (int i = 0; i < count; i++) {
                        String id = data.getJSONObject("response").getJSONObject("server"+i).getString("id");
                        String name = data.getJSONObject("response").getJSONObject("server"+i).getString("name");
                        String address = data.getJSONObject("response").getJSONObject("server"+i).getString("adress");
                        String runFile = data.getJSONObject("response").getJSONObject("server"+i).getString("run_file");
                        String infoFile = data.getJSONObject("response").getJSONObject("server"+i).getString("info_file");

                        // AppState.serverId comes from the picker, the saved preference or the
                        // default "1". Its entry's run_file becomes the login endpoint and its
                        // "adress" value becomes AppState.serverAddress.
                        if (AppState.serverId.equals(id)) {
                            AppState.apiUrl = runFile;
                            AppState.serverAddress = address;
                            existed = true;
                            // This dialog is closed before performLogin opens its own, and the
                            // break stops the scan so a duplicate id cannot start a second login.
                            dialog.dismiss();
                            performLogin(privateKey);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    // A malformed list is reported with the same message as an unknown server id.
                    e.printStackTrace();
                    abortSound.start();
                    Toast.makeText(LoginActivity.this, getString(R.string.check_not_responding), Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                    return;
                }

                // Reached when the JSON parsed but no entry carried the selected id, for example
                // when count is 0.
                if (!existed) {
                    abortSound.start();
                    Toast.makeText(LoginActivity.this, getString(R.string.check_not_responding), Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Network failure or a non-2xx reply: the user gets the generic failure message
                // and no login request is made.
                abortSound.start();
                throwable.printStackTrace();

                abortSound.start();
                Toast.makeText(LoginActivity.this, getString(R.string.error_fail), Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
    }

    /**
     * Second half of a login; it expects AppState.apiUrl to be set already, which
     * checkServerThenLogin does just before calling it.
     */
    public void performLogin(final String privateKey) {
        // Permissions are checked again here because an automatic login from onCreate reaches this
        // point without any button press.
        if (hasPermissions(this, requiredPermissions)) {

            RequestParams params = new RequestParams();

            try {
                // Each value is encrypted and then hex-encoded so it travels as plain text in a
                // form field; SDK_INT is first turned into a string by concatenating it with "".
                params.put("type", AesCipher.toHex(crypto.encrypt("login")));
                params.put("private_key", AesCipher.toHex(crypto.encrypt(privateKey)));
                params.put("version", AesCipher.toHex(crypto.encrypt(AppState.versionName)));
                params.put("lang", AesCipher.toHex(crypto.encrypt(getString(R.string.lang))));
                params.put("api", AesCipher.toHex(crypto.encrypt(""+Build.VERSION.SDK_INT)));
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // Saves the endpoint in preferences before the request is sent, so it is stored
            // whatever the reply turns out to be.
            PreferenceStore.setServerAddress(this, AppState.apiUrl);

            final ProgressDialog dialog = AppState.showProgressDialog(this, null);

            httpClient.post(AppState.apiUrl, params, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    abortSound.start();
                    throwable.printStackTrace();

                    Toast.makeText(LoginActivity.this, getString(R.string.error_fail), Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    try {
                        // Every reply field goes through the same chain: decrypt the field, read
                        // the bytes as UTF-8, then URL-decode the result. The status checks below
                        // compare that plain text.
                        String status = URLDecoder.decode(new String(crypto.decrypt(response.getString("response")), "UTF-8"), "UTF-8");

                        // The installed versionName was refused. The dialog offers to open the
                        // store page of this package, and the progress dialog is closed first so
                        // the two do not stack.
                        if (status.equals("bad_version")) {
                            abortSound.start();
                            dialog.dismiss();

                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this).setTitle(getString(R.string.version_title));
                            builder.setMessage(getString(R.string.version));
                            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final String appPackageName = getPackageName();
                                    try {
                                        // The market: scheme needs a store app on the device;
                                        // without one ActivityNotFoundException is thrown and the
                                        // web page of the same package id is opened instead.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                }
                            });
                            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }

                        // The unblock time and reason arrive encrypted in their own fields and are
                        // decoded the same way as the status before going into one toast.
                        if (status.equals("banned")) {
                            String banTime = URLDecoder.decode(new String(crypto.decrypt(response.getString("ban_time")), "UTF-8"), "UTF-8"); // Время разблокировки
                            String banReason = URLDecoder.decode(new String(crypto.decrypt(response.getString("ban_reason")), "UTF-8"), "UTF-8"); // Причина блокировки

                            abortSound.start();
                            Toast.makeText(LoginActivity.this, getString(R.string.banned)+" "+banTime+" : "+banReason, Toast.LENGTH_LONG).show();
                            dialog.dismiss();
                        }

                        if (status.equals("bad_logged")) {
                            abortSound.start();
                            Toast.makeText(LoginActivity.this, getString(R.string.bad_logged), Toast.LENGTH_LONG).show();
                            dialog.dismiss();
                        }

                        if (status.equals("error_else_player")) {
                            abortSound.start();
                            Toast.makeText(LoginActivity.this, getString(R.string.error_else_player), Toast.LENGTH_LONG).show();
                            dialog.dismiss();
                        }

                        // Success: the key goes into AppState for the game screen, and optional
                        // profile fields are decoded. A decode failure here falls to the catch
                        // below, so it shows the admin error and no navigation happens.
                        if (status.equals("login_success")) {
                            AppState.privateKey = privateKey;

                            // Only a checked box persists the key and server id; onCreate reads
                            // both back on the next launch and logs in without user input.
                            if (autoLoginCheckBox.isChecked()) {
                                PreferenceStore.setPrivateKeyLogon(LoginActivity.this, AppState.privateKey);
                                PreferenceStore.setServerId(LoginActivity.this, AppState.serverId);
                            }

                            String vip = URLDecoder.decode(new String(crypto.decrypt(response.getString("vip")), "UTF-8"), "UTF-8");
                            String vipDateEnd = URLDecoder.decode(new String(crypto.decrypt(response.getString("vip_date_end")), "UTF-8"), "UTF-8");
                            String avatar = URLDecoder.decode(new String(crypto.decrypt(response.getString("avatar")), "UTF-8"), "UTF-8");
                            // An empty avatar string is stored as null, so later code sees "no
                            // avatar" as null rather than "".
                            if (!avatar.equals("")) {
                                AppState.avatar = avatar;
                            } else {
                                AppState.avatar = null;
                            }

                            // Only the exact string "1" turns premium on; premiumDate is written
                            // only in that branch and keeps its old value otherwise.
                            if (vip.equals("1")) {
                                AppState.isPremium = true;
                                AppState.premiumDate = vipDateEnd;
                            } else {
                                AppState.isPremium = false;
                            }

                            dialog.dismiss();

                            // Closing this screen before starting GameActivity, together with
                            // CLEAR_TOP, keeps the login screen from being reached again with the
                            // back stack.
                            finish();

                            Intent main = new Intent(LoginActivity.this, GameActivity.class);
                            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(main);
                            overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
                        }

                    } catch (Exception e) {
                        // Catches bad hex, decryption or decoding failures and a missing
                        // "response" field, and reports them as a server-side error.
                        abortSound.start();
                        Toast.makeText(LoginActivity.this, getString(R.string.error_admin), Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                }

            });

        } else {
            // Without every permission no request is sent; on Android M and later the system
            // prompt is shown again with request code 33, the same code used at each call site.
            abortSound.start();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(requiredPermissions, 33);
            }
            Toast.makeText(LoginActivity.this, getString(R.string.error_permissions), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the server picker and labels the server button. Unlike checkServerThenLogin it never
     * starts a login, and on network failure it keeps retrying while the activity is alive.
     */
    public void loadServerList() {

        serversLoaded = false;
        // The label shows the loading text until an entry with the current AppState.serverId is
        // parsed; if none matches, it keeps saying loading.
        serverButton.setText(getString(R.string.loading));

        RequestParams params = new RequestParams();

        httpClient.post(AppState.apiHost + "api/api.php?t=servers", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject data = new JSONObject(responseString);
                    // Both lists are emptied before the loop so a retry or reload does not add
                    // duplicates; on a JSON error part-way through they keep only the entries
                    // parsed so far.
                    serverNames.clear();
                    serverIds.clear();
                    int count = data.getJSONObject("response").getInt("count");

                    for (int i = 0; i < count; i++) {
                        String id = data.getJSONObject("response").getJSONObject("server"+i).getString("id");
                        String name = data.getJSONObject("response").getJSONObject("server"+i).getString("name");
                        String address = data.getJSONObject("response").getJSONObject("server"+i).getString("adress");
                        String runFile = data.getJSONObject("response").getJSONObject("server"+i).getString("run_file");
                        String infoFile = data.getJSONObject("response").getJSONObject("server"+i).getString("info_file");

                        // Only the button label changes here; AppState.serverId itself is left as
                        // it was.
                        if (AppState.serverId.equals(id)) {
                            serverButton.setText(getString(R.string.server)+" "+name);
                        }

                        serverNames.add(name);
                        serverIds.add(id);
                        serversLoaded = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The callback can arrive after the activity is gone; without this guard it would
                // play sound, show a toast and schedule another retry for a destroyed screen.
                if (isDestroyed()) return;
                abortSound.start();
                throwable.printStackTrace();

                Toast.makeText(LoginActivity.this, getString(R.string.error_fail), Toast.LENGTH_LONG).show();

                // Retries after 5000 ms, checking again that the activity is still alive, so an
                // unreachable host produces one attempt every five seconds until it answers or the
                // screen closes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed()) loadServerList();
                    }
                }, 5000);
            }
        });
    }

    /**
     * Left empty on purpose, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
        //Blocked, exiting from back button press
    }

    /**
     * Setup order matters: window flags, sounds and shared state come first, then automatic login,
     * then saved settings, views and listeners, and last the server list request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);        //Keep screen on

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //Fullscreen

        // Jelly Bean up to KitKat lacks immersive mode, so those versions get the flags without
        // IMMERSIVE_STICKY; KitKat and newer add it so swiping the bars in hides them again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            systemUiFlags = View.SYSTEM_UI_FLAG_FULLSCREEN  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(systemUiFlags);
        // When the system shows the status bar, the FULLSCREEN bit clears in the reported
        // visibility, and the stored flags are applied again to hide the bars.
        decorView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.setSystemUiVisibility(systemUiFlags);
                        }
                    }
                });

        abortSound = MediaPlayer.create(this, R.raw.abort);
        successSound = MediaPlayer.create(this, R.raw.success);
        clickSound = MediaPlayer.create(this, R.raw.klick);

        // The background player lives in AppState and is created only when it is still null, so
        // coming back to this screen does not start a second copy of the music.
        if (AppState.backgroundMusic==null) {
            AppState.backgroundMusic = MediaPlayer.create(this, R.raw.background);
            AppState.backgroundMusic.setLooping(true);
            AppState.backgroundMusic.setVolume(0.3f, 0.3f);
            AppState.backgroundMusic.start();
        }

        // All three timeouts take the same value from AppState, so one setting controls the whole
        // request lifetime.
        httpClient.setTimeout(AppState.httpTimeout);
        httpClient.setConnectTimeout(AppState.httpTimeout);
        httpClient.setResponseTimeout(AppState.httpTimeout);

        // Typefaces are loaded into AppState on each creation of this screen so other screens can
        // use them without loading the assets themselves.
        AppState.fontDemiBold = Typeface.createFromAsset(getAssets(), "fonts/Jura-DemiBold.ttf");
        AppState.typeface = Typeface.createFromAsset(getAssets(), "fonts/Jura-Light.ttf");
        AppState.fontMedium = Typeface.createFromAsset(getAssets(), "fonts/Jura-Medium.ttf");
        AppState.fontRegular = Typeface.createFromAsset(getAssets(), "fonts/Jura-Regular.ttf");
        AppState.fontFa = Typeface.createFromAsset(getAssets(), "fonts/fa.ttf");

        try {
            // versionName is sent with every login; the server compares it and may answer
            // bad_version.
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            AppState.versionName = pinfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Permissions handler
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asked at startup so the user sees the prompt before pressing a button; the buttons
            // and performLogin check again.
            if (!hasPermissions(this, requiredPermissions)) {
                requestPermissions(requiredPermissions, 33);
            }
        }

        // A saved non-empty key triggers an automatic login. Its reply arrives after onCreate
        // returns, by which time autoLoginCheckBox and the other views below are bound.
        if (PreferenceStore.getPrivateKeyLogon(this).length() != 0) {
            AppState.privateKey = PreferenceStore.getPrivateKeyLogon(this);
            if (PreferenceStore.getServerId(this).length() != 0) {
                AppState.serverId = PreferenceStore.getServerId(this);
            } else {
                // With no saved server id the login falls back to the server whose id is "1".
                AppState.serverId = "1";
            }
            this.checkServerThenLogin(AppState.privateKey);
        }

        // An empty stored string means the setting was never changed, so the AppState default is
        // kept.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("VOLUME", "").length() != 0) {
            //Volume setting changed
            AppState.volume = Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(this).getString("VOLUME", ""));
            abortSound.setVolume(AppState.volume, AppState.volume);
            successSound.setVolume(AppState.volume, AppState.volume);
            clickSound.setVolume(AppState.volume, AppState.volume);
            // Music stays at 30% of the effect volume: a stored VOLUME of 0.5 gives 0.5 * 0.3 =
            // 0.15 on both channels.
            AppState.backgroundMusic.setVolume((AppState.volume*0.3f)/1.0f, (AppState.volume*0.3f)/1.0f);
        }

        // Same pattern as VOLUME: a non-empty ELEMENTS string is parsed as an integer into
        // AppState.maxPoints.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("ELEMENTS", "").length() != 0) {
            //Elements count changed
            AppState.maxPoints = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("ELEMENTS", ""));
        }

        // Only the stored value "1" selects the dark color map; any other non-empty value selects
        // the light one.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("COLORMAP", "").length() != 0) {
            //Color map changed
            if (PreferenceManager.getDefaultSharedPreferences(this).getString("COLORMAP", "").equals("1")) {
                AppState.darkColorMap = true;
            } else {
                AppState.darkColorMap = false;
            }
        }

        // As with COLORMAP, "1" turns notifications on and any other non-empty value turns them
        // off.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("NOTIFIES", "").length() != 0) {
            //Notifies changed
            if (PreferenceManager.getDefaultSharedPreferences(this).getString("NOTIFIES", "").equals("1")) {
                AppState.notifications = true;
            } else {
                AppState.notifications = false;
            }
        }

        // Views are bound after the automatic login has started; this works because the login
        // callbacks run only after onCreate returns.
        loginField = (EditText) findViewById(R.id.login);
        passwordField = (EditText) findViewById(R.id.password);
        loginButton = (Button) findViewById(R.id.btnlogin);
        registerButton = (Button) findViewById(R.id.btnregister);
        serverButton = (Button) findViewById(R.id.server);
        autoLoginCheckBox = (CheckBox) findViewById(R.id.autologin);

        final TextView logoView = (TextView) findViewById(R.id.logo);

        loginField.setTypeface(AppState.typeface);
        passwordField.setTypeface(AppState.typeface);
        autoLoginCheckBox.setTypeface(AppState.typeface);

        // The runnable reschedules itself on the same handler after each tick, using the delay
        // left in titleDelay.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Blink phase: -3 shows "_" and -2 shows a blank, each for 500 ms; -1 shows "_"
                // and sets the delay to 200 ms, which the typing steps then keep.
                if (titleStep < 0) {
                    titleDelay = 500;
                    if (titleStep == -3) {
                        logoView.setText("_");
                    } else if (titleStep == -2) {
                        logoView.setText(" ");
                    } else if (titleStep == -1) {
                        logoView.setText("_");
                        titleDelay = 200;
                    }
                    titleStep++;
                } else {
                    // Typing phase: steps 0 to 6 each add one letter with a trailing "_", 200 ms
                    // apart, and step 7 shows the full title with its cursor.
                    if (titleStep == 0) {
                        logoView.setText("H_");
                        titleStep = 1;
                    } else if (titleStep == 1) {
                        logoView.setText("Ha_");
                        titleStep = 2;
                    } else if (titleStep == 2) {
                        logoView.setText("Hac_");
                        titleStep = 3;
                    } else if (titleStep == 3) {
                        logoView.setText("Hack_");
                        titleStep = 4;
                    } else if (titleStep == 4) {
                        logoView.setText("Hacke_");
                        titleStep = 5;
                    } else if (titleStep == 5) {
                        logoView.setText("Hacker_");
                        titleStep = 6;
                    } else if (titleStep == 6) {
                        logoView.setText("HackerG_");
                        titleStep = 7;
                    } else if (titleStep == 7) {
                        logoView.setText("RenriVo_");
                        titleStep = 8;
                    } else if (titleStep == 8) {
                        // Steps 7 and 8 now alternate every 500 ms, so the full title stays on
                        // screen with a blinking cursor.
                        logoView.setText("RenriVo ");
                        titleStep = 7;
                        titleDelay = 500;
                    }
                }
                // Checking isDestroyed stops the loop once the activity is gone; otherwise the
                // handler would keep posting ticks for a closed screen.
                if (!isDestroyed()) handler.postDelayed(this, titleDelay);
            }
        };
        // The first tick runs at once, inside onCreate, instead of waiting for a delay.
        runnable.run();

        // Registration opens only when all permissions are granted; otherwise it behaves like the
        // login button's permission branch.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                if (hasPermissions(LoginActivity.this, requiredPermissions)) {
                    finish();

                    Intent register = new Intent(LoginActivity.this, RegisterActivity.class);
                    register.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(register);
                    overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
                } else {
                    abortSound.start();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(requiredPermissions, 33);
                    }
                    Toast.makeText(LoginActivity.this, getString(R.string.error_permissions), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Does nothing if either field is empty; no message is shown in that case.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                if (hasPermissions(LoginActivity.this, requiredPermissions)) {
                    if (loginField.getText().toString().length() > 0 && passwordField.getText().toString().length() > 0) {
                        // Whitespace is stripped from the login and it is lowercased before
                        // hashing, so "Bob " and "bob" give the same key. The password is hashed
                        // twice, then hash(login + passwordHash + salt) becomes the private key.
                        String login = loginField.getText().toString().replaceAll("\\s+", "");
                        String passwordHash = AppState.hash(AppState.hash(passwordField.getText().toString()));
                        String privateKey = AppState.hash(login.toLowerCase() + passwordHash + AppState.salt);
                        checkServerThenLogin(privateKey);
                    }
                } else {
                    abortSound.start();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(requiredPermissions, 33);
                    }
                    Toast.makeText(LoginActivity.this, getString(R.string.error_permissions), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Lists whatever serverNames holds when tapped; before the list loads, or after a failed
        // load, the dialog has no entries.
        serverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.support.v7.app.AlertDialog.Builder builderSingle = new android.support.v7.app.AlertDialog.Builder(LoginActivity.this);
                builderSingle.setTitle(getString(R.string.change_server));
                builderSingle.setItems(serverNames.toArray(new CharSequence[serverNames.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        serverButton.setText(getString(R.string.server) + " " +serverNames.get(which));
                        // The tapped index is looked up in serverIds, which relies on the two
                        // lists being filled in step; the choice takes effect at the next login.
                        AppState.serverId = serverIds.get(which);
                    }
                });
                builderSingle.create().show();
            }
        });

        // Started last, after serverButton is bound, because the request sets the button text on
        // start and on reply.
        loadServerList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from another app or a dialog can show the system bars again, so the
        // immersive flags are applied once more here.
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only this screen's three effect players are released; the looping background player
        // belongs to AppState and keeps playing for later screens.
        abortSound.release();
        successSound.release();
        clickSound.release();
    }
}
