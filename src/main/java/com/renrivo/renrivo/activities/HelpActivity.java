/*
 * Shows a help page from AppState.helpHost in a full-screen WebView, with the language code from
 * the string resources added as a query parameter. onCreate sets up the window, sounds, client
 * timeouts and a back button. The system back key reaches the same handler, which closes this
 * screen and returns to GameActivity. onResume reapplies the immersive flags and opens
 * LoginActivity when AppState.privateKey is null.
 */
package com.renrivo.renrivo.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpClient;
import com.renrivo.renrivo.R;
import com.renrivo.renrivo.helpers.AesCipher;
import com.renrivo.renrivo.helpers.AppState;

public class HelpActivity extends AppCompatActivity{

    AesCipher cipher = new AesCipher();
    AsyncHttpClient client = new AsyncHttpClient();
    MediaPlayer abortSound,successSound,clickSound;
    int uiFlags;
    ImageView backButton;
    WebView webView;

    @Override
    public void onBackPressed() {
        // Gives the system back key the same effect as backButton: click sound, finish, and a
        // return to GameActivity.
        backButton.callOnClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        /*########### GLOBALS #########*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Before KitKat the flags hide both the status bar and the navigation bar. Below Jelly
            // Bean uiFlags stays 0.
            uiFlags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, IMMERSIVE_STICKY is added, so bars the user swipes in hide again by
            // themselves.
            uiFlags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }

        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiFlags);
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // When the system clears the fullscreen bit, all stored flags are applied again.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(uiFlags);
                }
            }
        });

        abortSound = MediaPlayer.create(this,R.raw.abort);
        successSound = MediaPlayer.create(this,R.raw.success);
        clickSound = MediaPlayer.create(this,R.raw.klick);

        abortSound.setVolume(AppState.volume,AppState.volume);
        successSound.setVolume(AppState.volume,AppState.volume);
        clickSound.setVolume(AppState.volume,AppState.volume);

        // The same AppState timeout is used for the general, connect and response timeouts.
        client.setTimeout(AppState.httpTimeout);
        client.setConnectTimeout(AppState.httpTimeout);
        client.setResponseTimeout(AppState.httpTimeout);

        /*######### VIEWS ########*/
        backButton = (ImageView) findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                clickSound.start();
                finish();
                // CLEAR_TOP with NEW_TASK brings an existing GameActivity in the task to the top
                // and clears anything above it.
                Intent intent = new Intent(HelpActivity.this, GameActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.intent_in,R.anim.intent_out);
            }
        });

        webView = (WebView) findViewById(R.id.webview);
        // helpHost is joined straight to "help.php", so it must end with a path separator. The
        // lang value comes from the string resources, so each locale picks its own page language.
        webView.loadUrl(AppState.helpHost+"help.php?lang="+getString(R.string.lang));
        // With a WebViewClient set, links clicked in the page load inside this WebView rather than
        // in a browser.
        webView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);

        // With no private key, the user is sent to LoginActivity.
        if(AppState.privateKey==null){
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.intent_in,R.anim.intent_out);
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Frees the three players created in onCreate.
        abortSound.release();
        successSound.release();
        clickSound.release();
    }
}
