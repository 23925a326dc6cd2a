/*
 * Settings screen that edits shared values in AppState (sound volume, point limit, dark or light
 * map, notifications) and saves each one as a string in the default SharedPreferences under
 * VOLUME, ELEMENTS, COLORMAP or NOTIFIES. Slider changes update AppState while dragging and are
 * saved when the drag ends; switch changes are saved on every click. The screen uses the same
 * fullscreen setup, back navigation to GameActivity and login redirect as the other activities.
 */
package com.renrivo.renrivo.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.renrivo.renrivo.R;
import com.renrivo.renrivo.helpers.AesCipher;
import com.renrivo.renrivo.helpers.AppState;

public class OptionsActivity extends AppCompatActivity {
  // Sounds
  MediaPlayer abortSound;
  MediaPlayer successSound;
  MediaPlayer klickSound;
  // UI
  int uiFlags;
  ImageView backButton;
  SeekBar volumeBar;
  SeekBar pointsMaxBar;
  Switch colorMapSwitch;
  Switch notifySwitch;
  TextView versionText;
  // Helpers
  AesCipher codec = new AesCipher();
  AsyncHttpClient apiClient = new AsyncHttpClient();

  @Override
  public void onBackPressed() {
    // The system back key goes through the on-screen back button, so it plays the click and
    // returns to GameActivity.
    backButton.callOnClick();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_options);

    // Keep screen on
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Fullscreen
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // Sdk 16-18
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
      // API 16–18 have no immersive-sticky flag; below API 16 uiFlags stays 0.
      uiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
              View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    }

    // Sdk 19+
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
      uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
              View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
              View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    final View decorView = getWindow().getDecorView();
    decorView.setSystemUiVisibility(uiFlags);

    // Puts the fullscreen flags back whenever the fullscreen bit is cleared.
    decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
      @Override
      public void onSystemUiVisibilityChange(int visibility) {
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
          decorView.setSystemUiVisibility(uiFlags);
        }
      }
    });

    // Load sounds
    abortSound = MediaPlayer.create(this, R.raw.abort);
    successSound = MediaPlayer.create(this, R.raw.success);
    klickSound = MediaPlayer.create(this, R.raw.klick);
    // The players start at the saved AppState.volume; the volume slider below updates them.
    abortSound.setVolume(AppState.volume, AppState.volume);
    successSound.setVolume(AppState.volume, AppState.volume);
    klickSound.setVolume(AppState.volume, AppState.volume);

    // Map UI
    volumeBar = (SeekBar) findViewById(R.id.volume);
    pointsMaxBar = (SeekBar) findViewById(R.id.pointsmax);
    colorMapSwitch = (Switch) findViewById(R.id.colormap);
    notifySwitch = (Switch) findViewById(R.id.notify);
    versionText = (TextView) findViewById(R.id.tvVersion);

    // Init API client
    apiClient.setTimeout(AppState.httpTimeout);
    apiClient.setConnectTimeout(AppState.httpTimeout);
    apiClient.setResponseTimeout(AppState.httpTimeout);

    // Init setters
    versionText.setText(AppState.versionName);

    // UI controls
    backButton = (ImageView) findViewById(R.id.btnBack);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        klickSound.start();
        finish();
        final Intent intent = new Intent(OptionsActivity.this, GameActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        OptionsActivity.this.overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
      }
    });

    // Volume controls
    volumeBar.setProgress(Math.round(AppState.volume * 100));
    // Maps slider progress in percent to a volume between 0 and 1. For example, progress 35 gives
    // 0.35f. The initial setProgress above runs before this listener is attached, so it does not
    // write the rounded value back.
    volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        AppState.volume = (float) progress / 100;
      }

      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      public void onStopTrackingTouch(SeekBar seekBar) {
        // The players and the preference are updated only when the user releases the slider. The
        // value is stored as a float string such as "0.35".
        abortSound.setVolume(AppState.volume, AppState.volume);
        successSound.setVolume(AppState.volume, AppState.volume);
        klickSound.setVolume(AppState.volume, AppState.volume);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(OptionsActivity.this).edit();
        editor.putString("VOLUME", "" + AppState.volume);
        editor.commit();
      }
    });

    // Elements controls
    pointsMaxBar.setProgress(AppState.maxPoints);
    // The listener is attached after the initial setProgress, so loading the screen never triggers
    // a save.
    pointsMaxBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Enforces a minimum of 10 points: dragging to 4 sets AppState.maxPoints to 10.
        if (progress < 10) progress = 10;
        AppState.maxPoints = progress;
      }

      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      public void onStopTrackingTouch(SeekBar seekBar) {
        // Moves the slider to the clamped value so the thumb matches what is saved; a release at 4
        // shows 10.
        pointsMaxBar.setProgress(AppState.maxPoints);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(OptionsActivity.this).edit();
        editor.putString("ELEMENTS", "" + AppState.maxPoints);
        editor.commit();
      }
    });

    // Color map controls
    if (AppState.darkColorMap) {
      // The switch label follows its state, showing the "dark" string when checked and "light"
      // when not.
      colorMapSwitch.setText(getString(R.string.dark));
      colorMapSwitch.setChecked(true);
    } else {
      colorMapSwitch.setText(getString(R.string.light));
      colorMapSwitch.setChecked(false);
    }
    // A click handler runs after the switch has toggled, so isChecked gives the new state. It is
    // saved as "1" for dark or "0" for light.
    colorMapSwitch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (colorMapSwitch.isChecked()) {
          colorMapSwitch.setText(getString(R.string.dark));
          AppState.darkColorMap = true;
          SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(OptionsActivity.this).edit();
          editor.putString("COLORMAP", "1");
          editor.commit();
        } else {
          colorMapSwitch.setText(getString(R.string.light));
          AppState.darkColorMap = false;
          SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(OptionsActivity.this).edit();
          editor.putString("COLORMAP", "0");
          editor.commit();
        }
      }
    });

    // Notify controls
    if (AppState.notifications) {
      notifySwitch.setChecked(true);
    } else {
      notifySwitch.setChecked(false);
    }
    notifySwitch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Saved as "1" or "0", following the state the switch has just toggled to.
        if (notifySwitch.isChecked()) {
          AppState.notifications = true;
          SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(OptionsActivity.this).edit();
          editor.putString("NOTIFIES", "1");
          editor.commit();
        } else {
          AppState.notifications = false;
          SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(OptionsActivity.this).edit();
          editor.putString("NOTIFIES", "0");
          editor.commit();
        }
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reapplies fullscreen flags the system may have cleared while the screen was in the
    // background.
    getWindow().getDecorView().setSystemUiVisibility(uiFlags);

    // Go to login screen if not logged
    if (AppState.privateKey == null) {
      // Without a private key, the user is sent to LoginActivity, reusing an existing instance
      // through CLEAR_TOP.
      final Intent intent = new Intent(this, LoginActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
      OptionsActivity.this.overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Frees the three players created in onCreate.
    abortSound.release();
    successSound.release();
    klickSound.release();
  }
}
