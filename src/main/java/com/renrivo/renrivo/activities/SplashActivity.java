/*
 * Shows a full-screen splash that fades the logo in, fades it out and then replaces itself with
 * LoginActivity. The two fades are chained through listeners: the end of the fade-in starts the
 * fade-out, and the end of the fade-out starts the navigation. Each fade waits 2000 ms before
 * running for 1500 ms.
 */
package com.renrivo.renrivo.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.renrivo.renrivo.R;

public class SplashActivity extends AppCompatActivity {

    /**
     * Visibility mask chosen in onCreate and reapplied by the listener; it stays 0 below Jelly
     * Bean.
     */
    int uiFlags;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Same flag choice as the registration screen: sticky immersive mode applies from KitKat
        // on.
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

        final ImageView view = (ImageView) findViewById(R.id.logo);

        // The logo starts invisible after a 2000 ms offset. setFillAfter keeps it fully opaque
        // once the fade ends, so it does not snap back before endAnim begins.
        AlphaAnimation startAnim = new AlphaAnimation(0.0f, 1.0f);
        startAnim.setStartOffset(2000);
        startAnim.setDuration(1500);
        startAnim.setFillAfter(true);

        // Timeline: 2000 + 1500 ms for the fade-in, then 2000 + 1500 ms for the fade-out, so
        // navigation happens about 7000 ms after onCreate.
        final AlphaAnimation endAnim = new AlphaAnimation(1.0f, 0.0f);
        endAnim.setDuration(1500);
        endAnim.setStartOffset(2000);
        endAnim.setFillAfter(true);

        startAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(endAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        endAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Finishing before LoginActivity starts keeps the splash out of the back stack;
                // CLEAR_TOP brings forward any LoginActivity already in the task.
                finish();
                Intent newScreen = new Intent(SplashActivity.this, LoginActivity.class);
                newScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(newScreen);
                overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        view.startAnimation(startAnim);
    }
}
