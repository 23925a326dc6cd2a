/*
 * Lets a user register an account on a chosen game server. On creation it fetches the server list
 * into two parallel lists and preselects the first entry. Pressing register fetches the list again
 * to find the chosen server's run file and address and store them in AppState, then checks the
 * form locally, encrypts each field with AesCipher and posts it to that run file. The decrypted
 * reply picks a toast; on success the derived private key and the server id are saved through
 * PreferenceStore and LoginActivity is shown. AppState.serverId ties the server picker,
 * verifyServer and the saved preferences together.
 */
package com.renrivo.renrivo.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.renrivo.renrivo.R;
import com.renrivo.renrivo.helpers.AesCipher;
import com.renrivo.renrivo.helpers.AppState;
import com.renrivo.renrivo.helpers.PreferenceStore;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity{

    /**
     * One cipher instance encrypts the outgoing registration fields and decrypts the server's
     * reply in submitRegistration.
     */
    AesCipher crypter = new AesCipher();
    EditText emailField;
    EditText loginField;
    EditText passwordField;
    EditText passwordConfirmField;
    EditText refererField;
    CheckBox rulesCheckBox;
    Button backButton;
    Button registerButton;
    Button serverButton;
    Button rulesButton;
    MediaPlayer abortSound;
    MediaPlayer successSound;
    MediaPlayer clickSound;
    /**
     * System UI visibility mask chosen once in onCreate and reapplied in onResume and by the
     * visibility listener; it stays 0 below Jelly Bean, so no bar hiding is requested there.
     */
    int uiFlags;
    /**
     * One client serves all three requests; its timeouts are set in onCreate before loadServers
     * runs.
     */
    AsyncHttpClient httpClient = new AsyncHttpClient();
    /**
     * Parallel lists: index i of serverNames names the server whose id sits at index i of
     * serverIds, so the picker dialog can map a tapped position straight to an id. Both are
     * cleared together and appended together in loadServers.
     */
    List<String> serverNames = new ArrayList<>();
    List<String> serverIds = new ArrayList<>();
    /**
     * Set to true only once the first server of a list reply has been written to
     * AppState.serverId; verifyServer refuses to go on while it is false, and each reload resets
     * it.
     */
    boolean serverReady = false;

    
    /**
     * Closes this screen and opens LoginActivity with the app's own transition.
     */
    @Override
    public void onBackPressed(){
        finish();
        startActivity(new Intent(this, LoginActivity.class));
        overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
    }

    /**
     * Fetches the server list and fills the picker. On a network failure it plays the abort sound,
     * shows an error and calls itself again after 5000 ms, repeating until a reply arrives or the
     * activity is destroyed. A JSON parse error is only logged; if it happens before entry 0 is
     * read, serverReady stays false and the button keeps the loading text.
     */
    public void loadServers(){
        serverReady = false;
        serverButton.setText(getString(R.string.loading));
        RequestParams params = new RequestParams();
        // The r=1 query parameter is sent only on this call; verifyServer posts to the same
        // endpoint without it.
        httpClient.post(AppState.apiHost + "api/api.php?t=servers&r=1", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {

                try{
                    JSONObject jsonServers = new JSONObject(responseBody);
                    // The lists are cleared only after the body has parsed as JSON, so a reply
                    // that is not JSON leaves the previous list in place.
                    serverNames.clear();
                    serverIds.clear();

                    // The response object holds a count plus one object per server, keyed server0,
                    // server1 and so on. For a count of 2 the loop reads server0 and server1; a
                    // count of 0 leaves both lists empty and serverReady false.
                    int serverCount = jsonServers.getJSONObject("response").getInt("count");
                    for(int i=0; i<serverCount; i++){
                        // Each getString call throws JSONException if its key is missing, which
                        // ends the loop and keeps only the servers already added.
                        String serverId = jsonServers.
                                getJSONObject("response").
                                getJSONObject("server" + i).
                                getString("id");
                        String serverName = jsonServers.
                                getJSONObject("response").
                                getJSONObject("server" + i).
                                getString("name");
                        String serverAddress = jsonServers.
                                getJSONObject("response").
                                getJSONObject("server" + i).
                                getString("adress");
                        String serverRunFile = jsonServers.
                                getJSONObject("response").
                                getJSONObject("server" + i).
                                getString("run_file");
                        String serverInfoFileUrl = jsonServers.
                                getJSONObject("response").
                                getJSONObject("server" + i).
                                getString("info_file");

                        // the first server in the list is selected by default
                        if(i == 0){
                            serverButton.setText(getString(R.string.server) + " " + serverName);
                            AppState.serverId = serverId;
                            serverReady = true;
                        }

                        // Both lists are appended in the same step, so index i stays aligned
                        // between them.
                        serverNames.add(serverName);
                        serverIds.add(serverId);
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                // Returns at once if the activity was destroyed while the request was pending,
                // because onDestroy has already released the sound players.
                if (isDestroyed()) return;
                abortSound.start();
                error.printStackTrace();
                Toast.makeText(RegisterActivity.this, getString(R.string.error_fail), Toast.LENGTH_LONG).show();
                // Schedules the retry on the thread running this callback; the isDestroyed check
                // inside ends the retry chain once the activity is gone.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed()) loadServers();
                    }
                }, 5000);
            }
        });
    }

    /**
     * Reads the server list again and looks for the entry whose id equals AppState.serverId. On a
     * match it copies run_file into AppState.apiUrl and the address into AppState.serverAddress,
     * then hands off to submitRegistration. If no list was ever loaded, the reply fails to parse
     * or no id matches, it plays the abort sound and shows a toast instead. Once shown, the
     * progress dialog is dismissed on every path.
     */
    public void verifyServer(){
        if(serverReady){
            final ProgressDialog progress = AppState.showProgressDialog(this, null);
            RequestParams params = new RequestParams();
            httpClient.post(AppState.apiHost + "api/api.php?t=servers", params, new TextHttpResponseHandler(){

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseBody){

                    boolean serverFound = false;

                    try{
                        JSONObject jsonServers = new JSONObject(responseBody);

                        int serverCount = jsonServers.getJSONObject("response").getInt("count");
                        for(int i=0; i<serverCount; i++){
                            String serverId = jsonServers.
                                    getJSONObject("response").
                                    getJSONObject("server" + i).
                                    getString("id");
                            String serverName = jsonServers.
                                    getJSONObject("response").
                                    getJSONObject("server" + i).
                                    getString("name");
                            String serverAddress = jsonServers.
                                    getJSONObject("response").
                                    getJSONObject("server" + i).
                                    getString("adress");
                            String serverRunFile = jsonServers.
                                    getJSONObject("response").
                                    getJSONObject("server" + i).
                                    getString("run_file");
                            String serverInfoFileUrl = jsonServers.
                                    getJSONObject("response").
                                    getJSONObject("server" + i).
                                    getString("info_file");

                            // Example: if the reply holds ids 7 and 9 and 9 was picked, the loop
                            // stops at server1 and the registration goes to server1's run_file.
                            if(AppState.serverId.equals(serverId)){
                                AppState.apiUrl = serverRunFile;
                                AppState.serverAddress = serverAddress;
                                serverFound = true;
                                // Dismissed before submitRegistration, which shows its own dialog
                                // only after local validation passes.
                                progress.dismiss();
                                submitRegistration();
                                break;
                            }
                        }
                    }catch(JSONException e){
                        e.printStackTrace();
                        abortSound.start();
                        Toast.makeText(RegisterActivity.this, getString(R.string.check_not_responding), Toast.LENGTH_LONG).show();
                        progress.dismiss();
                        return;
                    }

                    // Reached when the count is 0 or no id matched the current selection.
                    if(!serverFound){
                        abortSound.start();
                        Toast.makeText(RegisterActivity.this, getString(R.string.check_not_responding), Toast.LENGTH_LONG).show();
                        progress.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                    abortSound.start();
                    error.printStackTrace();
                    abortSound.start();
                    Toast.makeText(RegisterActivity.this, getString(R.string.error_fail), Toast.LENGTH_LONG).show();
                    progress.dismiss();
                }
            });
        }else{
            abortSound.start();
            Toast.makeText(this, getString(R.string.error_fail), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks the form fields in order and stops at the first failing rule with the abort sound and
     * a matching toast. Only then does it derive the private key, build the encrypted parameters
     * and post them to the AppState.apiUrl set by verifyServer.
     */
    public void submitRegistration(){
        String email = emailField.getText().toString();
        // All whitespace is stripped from the login before the length check and hashing, so "ab c"
        // is handled as "abc".
        String login = loginField.getText().toString().replaceAll("\\s+", "");
        String password = passwordField.getText().toString();
        String passwordConfirm = passwordConfirmField.getText().toString();
        String referer = refererField.getText().toString();

        // Ranges are inclusive: email 4 to 100 characters, login 3 to 100 after whitespace
        // removal, password 6 to 255.
        if(email.length() < 4 || email.length() > 100){
            abortSound.start();
            Toast.makeText(this, getString(R.string.bad_email), Toast.LENGTH_LONG).show();
            return;
        }

        if(login.length() < 3 || login.length() > 100){
            abortSound.start();
            Toast.makeText(this, getString(R.string.bad_login), Toast.LENGTH_LONG).show();
            return;
        }

        if(password.length() < 6 || password.length() > 255){
            abortSound.start();
            Toast.makeText(this, getString(R.string.bad_password), Toast.LENGTH_LONG).show();
            return;
        }

        // The confirmation must match exactly, including case and spaces, because the password is
        // not trimmed.
        if(!password.equals(passwordConfirm)){
            abortSound.start();
            Toast.makeText(this, getString(R.string.bad_passwords), Toast.LENGTH_LONG).show();
            return;
        }

        if(!rulesCheckBox.isChecked()){
            abortSound.start();
            Toast.makeText(this, getString(R.string.bad_rules), Toast.LENGTH_LONG).show();
            return;
        }

        // the private key is derived from the lowercased login, the double-hashed password and a salt
        final String passwordHash = AppState.hash(AppState.hash(password));
        // Example: the login "Alex" contributes "alex", so logins that differ only in case give
        // the same key for the same password.
        final String privateKey = AppState.hash(login.toLowerCase() + passwordHash + AppState.salt);

        RequestParams params = new RequestParams();

        // Each value, including the fixed request type, is encrypted by crypter and sent as hex.
        // An exception here is only logged, and the request is still sent with whatever fields
        // were added before it.
        try{
            params.put("type", AesCipher.toHex(crypter.encrypt("register")));
            params.put("email", AesCipher.toHex(crypter.encrypt(email)));
            params.put("login", AesCipher.toHex(crypter.encrypt(login)));
            params.put("password", AesCipher.toHex(crypter.encrypt(password)));

            // The referer is optional: an empty field leaves the parameter out entirely.
            if(referer.length() > 0)
                params.put("referer", AesCipher.toHex(crypter.encrypt(referer)));

            params.put("private_key", AesCipher.toHex(crypter.encrypt(privateKey)));
        }catch(Exception e){
            e.printStackTrace();
        }

        final ProgressDialog progress = AppState.showProgressDialog(this, null);

        // The handler expects a JSON object whose "response" string holds the encrypted reply.
        httpClient.post(AppState.apiUrl, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // The reply is decrypted, read as UTF-8, then URL-decoded before it is matched
                    // against the known result codes.
                    String responseBody = new String(crypter.decrypt(response.getString("response")), "UTF-8");
                    responseBody = URLDecoder.decode(responseBody, "UTF-8");

                    // Result codes are checked one by one; each known error plays the abort sound
                    // and shows its own toast. A code that matches none of them only dismisses the
                    // dialog, with no message.
                    if(responseBody.equals("bad_referer")){
                        abortSound.start();
                        Toast.makeText(RegisterActivity.this, getString(R.string.bad_referer), Toast.LENGTH_LONG).show();
                    }

                    if(responseBody.equals("bad_email")){
                        abortSound.start();
                        Toast.makeText(RegisterActivity.this, getString(R.string.bad_email_resp), Toast.LENGTH_LONG).show();
                    }

                    if(responseBody.equals("bad_imei")){
                        abortSound.start();
                        Toast.makeText(RegisterActivity.this, getString(R.string.bad_imei_resp), Toast.LENGTH_LONG).show();
                    }

                    if(responseBody.equals("bad_password")){
                        abortSound.start();
                        Toast.makeText(RegisterActivity.this, getString(R.string.bad_password), Toast.LENGTH_LONG).show();
                    }

                    if(responseBody.equals("bad_login")){
                        abortSound.start();
                        Toast.makeText(RegisterActivity.this, getString(R.string.bad_login), Toast.LENGTH_LONG).show();
                    }

                    if(responseBody.equals("isset_login")){
                        abortSound.start();
                        Toast.makeText(RegisterActivity.this, getString(R.string.isset_login), Toast.LENGTH_LONG).show();
                    }

                    if(responseBody.equals("isset_email")){
                        abortSound.start();
                        Toast.makeText(RegisterActivity.this, getString(R.string.isset_email), Toast.LENGTH_LONG).show();
                    }

                    // On success the derived key, not the password, is kept in AppState and saved
                    // together with the chosen server id, then LoginActivity replaces this
                    // finished screen.
                    if(responseBody.equals("success_register")){
                        successSound.start();
                        AppState.privateKey = privateKey;
                        PreferenceStore.setPrivateKeyLogon(RegisterActivity.this, AppState.privateKey);
                        PreferenceStore.setServerId(RegisterActivity.this, AppState.serverId);
                        finish();
                        Intent newScreen = new Intent(RegisterActivity.this, LoginActivity.class);
                        newScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(newScreen);
                        overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
                        Toast.makeText(RegisterActivity.this, getString(R.string.success_register), Toast.LENGTH_LONG).show();
                    }

                }catch(Exception e){
                    // A decryption failure, a missing "response" key or a decoding error lands
                    // here and shows the generic admin error; the dialog is still dismissed below.
                    Toast.makeText(RegisterActivity.this, getString(R.string.error_admin), Toast.LENGTH_LONG).show();
                }

                // Runs after every branch above, including the success path where the activity has
                // already been finished.
                progress.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                super.onFailure(statusCode, headers, error, response);
                error.printStackTrace();
                Toast.makeText(RegisterActivity.this, getString(R.string.error_fail), Toast.LENGTH_LONG).show();
                progress.dismiss();
            }
        });

    }
    

    /**
     * Sets up full-screen mode, creates the three sound players, applies the shared timeout, binds
     * views and listeners, and only then calls loadServers, because its callbacks use serverButton
     * and abortSound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Jelly Bean up to, but not including, KitKat gets the plain hide flags; KitKat and later
        // add IMMERSIVE_STICKY, so the bars hide again on their own after a swipe.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiFlags);
        // hide the system bars again whenever they become visible
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            public void onSystemUiVisibilityChange(int visibility) {
                if(0 == (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN))
                    decorView.setSystemUiVisibility(uiFlags);
            }
        });

        abortSound = MediaPlayer.create(this, R.raw.abort);
        successSound = MediaPlayer.create(this, R.raw.success);
        clickSound = MediaPlayer.create(this, R.raw.klick);

        httpClient.setTimeout(AppState.httpTimeout);
        httpClient.setConnectTimeout(AppState.httpTimeout);
        httpClient.setResponseTimeout(AppState.httpTimeout);

        loginField = (EditText) findViewById(R.id.login);
        emailField = (EditText) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.password);
        passwordConfirmField = (EditText) findViewById(R.id.password2);
        refererField = (EditText) findViewById(R.id.referer);
        backButton = (Button) findViewById(R.id.btnback);
        registerButton = (Button) findViewById(R.id.btnregister);
        serverButton = (Button) findViewById(R.id.server);
        rulesButton = (Button) findViewById(R.id.btnrules);
        rulesCheckBox = (CheckBox) findViewById(R.id.rules);

        loginField.setTypeface(AppState.typeface);
        emailField.setTypeface(AppState.typeface);
        passwordField.setTypeface(AppState.typeface);
        passwordConfirmField.setTypeface(AppState.typeface);
        refererField.setTypeface(AppState.typeface);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickSound.start();
                finish();
                Intent newScreen = new Intent(RegisterActivity.this, LoginActivity.class);
                // With CLEAR_TOP, an existing LoginActivity in the task is brought forward with
                // the activities above it cleared; finish() removes this screen first.
                newScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(newScreen);
                overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickSound.start();
                // Registration always starts with the server check; the UI never calls
                // submitRegistration directly.
                verifyServer();
            }
        });

        rulesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickSound.start();
                // Opens the rules page in an outside app through ACTION_VIEW; the rules checkbox
                // must still be ticked separately.
                Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( "http://game-api.example/rules.php" ) );
                startActivity(browse);
            }
        });

        serverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog lists the names loaded so far. The tapped index selects the id at the
                // same position in serverIds and stores it in AppState.serverId, where
                // verifyServer later looks it up. With an empty list the dialog shows only its
                // title.
                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                builder.setTitle(getString(R.string.change_server));
                builder.setItems(serverNames.toArray(new CharSequence[serverNames.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        serverButton.setText(getString(R.string.server) + " " + serverNames.get(which));
                        AppState.serverId = serverIds.get(which);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        loadServers();
    }

    /**
     * Reapplies the visibility flags when the screen comes back to the front, so the bars are
     * hidden again.
     */
    @Override
    protected void onResume(){
        super.onResume();
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiFlags);
    }

    /**
     * Releases the three sound players created in onCreate; the isDestroyed checks in loadServers
     * keep its failure path and retry from using them afterwards.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        abortSound.release();
        successSound.release();
        clickSound.release();
    }
}
