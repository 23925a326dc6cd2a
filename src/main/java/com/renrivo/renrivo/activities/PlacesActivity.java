/*
 * Lists the places the player owns. onCreate sets up fullscreen mode, the sounds, the HTTP client
 * and the back button, then loadPlaces posts an encrypted getUserPlaces request behind a progress
 * dialog. On reply, the list is cleared and addPlaceView inflates one row per place. Tapping a row
 * hands a bare PlaceMarker with id, name and position through AppState.userPlace and opens
 * PlaceActivity. Back, by button or by system key, returns to GameActivity.
 */
package com.renrivo.renrivo.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.google.android.gms.maps.model.LatLng;
import com.renrivo.renrivo.R;
import com.renrivo.renrivo.helpers.AesCipher;
import com.renrivo.renrivo.helpers.AppState;
import com.renrivo.renrivo.map.PlaceMarker;

import org.json.JSONObject;

/**
 * The places the player owns; a row opens the place's screen.
 */
public class PlacesActivity extends AppCompatActivity {
    AesCipher encoder = new AesCipher();
    AsyncHttpClient httpClient = new AsyncHttpClient();

    MediaPlayer clickSound;
    MediaPlayer abortSound;
    MediaPlayer successSound;

    /**
     * Filled by addPlaceView and cleared on each successful reply.
     */
    LinearLayout placeList;
    ImageView backButton;

    int systemUiFlags;

    /**
     * Routes the system back key through the back button, so both play the click and return to the
     * map the same way.
     */
    @Override
    public void onBackPressed() {
        backButton.callOnClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_places);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Same fullscreen flags as the map screen; KitKat and later add immersive sticky.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(systemUiFlags);
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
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
        abortSound.setVolume(AppState.volume, AppState.volume);
        successSound.setVolume(AppState.volume, AppState.volume);
        clickSound.setVolume(AppState.volume, AppState.volume);

        httpClient.setTimeout(AppState.httpTimeout);
        httpClient.setConnectTimeout(AppState.httpTimeout);
        httpClient.setResponseTimeout(AppState.httpTimeout);

        placeList = (LinearLayout) findViewById(R.id.llList);
        backButton = (ImageView) findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                // Finishes this screen and brings GameActivity forward with clear-top, which drops
                // any screens above an existing map instance.
                finish();
                Intent intent = new Intent(PlacesActivity.this, GameActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
            }
        });

        loadPlaces();
    }

    public void loadPlaces() {
        RequestParams params = new RequestParams();
        // If encryption throws, the request still goes out with whatever was built.
        try {
            params.put("type", AesCipher.toHex(encoder.encrypt("getUserPlaces")));
            params.put("private_key", AesCipher.toHex(encoder.encrypt(AppState.privateKey)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The dialog cannot be cancelled, so it stays until one of the two callbacks dismisses it.
        final ProgressDialog progressDialog = AppState.showProgressDialog(this, null);
        httpClient.post(AppState.apiUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject response = new JSONObject(new String(encoder.decrypt(responseString), "UTF-8")).getJSONObject("response");
                    int count = Integer.parseInt(response.getString("count_places"));
                    // Clearing first keeps the list from doubling when loadPlaces runs again; a
                    // count_places of 0 leaves the list empty.
                    placeList.removeAllViews();
                    for (int i = 0; i < count; i++) {
                        addPlaceView(response.getJSONObject("place" + i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Dismissed after the try, so a bad reply still closes the dialog; rows added
                // before the error stay.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                // A network or HTTP failure plays the abort sound and shows a generic error.
                abortSound.start();
                Toast.makeText(PlacesActivity.this, getString(R.string.error_fail), Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Reading the id, name or a coordinate can throw before any row is inflated; that ends the
     * loop in loadPlaces at this place.
     */
    void addPlaceView(JSONObject item) throws Exception {
        final String id = item.getString("id");
        final String name = item.getString("name");
        final LatLng position = new LatLng(item.getDouble("latitude"), item.getDouble("longitude"));

        View row = getLayoutInflater().inflate(R.layout.places_list_element, placeList, false);
        ((TextView) row.findViewById(R.id.text)).setText(name);
        row.findViewById(R.id.element).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSound.start();
                // Built with no map and no icon; it only carries the key, name and position
                // through AppState.userPlace.
                PlaceMarker place = new PlaceMarker(null, position, null);
                place.setKey(id);
                place.setName(name);
                AppState.userPlace = place;
                // This screen finishes before PlaceActivity starts, so it is no longer on the back
                // stack below it.
                finish();
                startActivity(new Intent(PlacesActivity.this, PlaceActivity.class));
                overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
            }
        });
        placeList.addView(row);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
        // Without a session key the login screen opens; places load only in onCreate, not on
        // resume.
        if (AppState.privateKey == null) {
            Intent intent = new Intent(PlacesActivity.this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
        }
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
