/*
 * Shows the intro layout until its start button is pressed. The click stores show_intro as false
 * through the shared PreferencesHelper, starts MainActivity with an explicit intent and then
 * finishes the intro. Each resume logs the screen as "IntroScreen".
 */
package com.app.promomaroc.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.base.lib.util.AppUtils;

import com.app.promomaroc.R;
import com.app.promomaroc.app.AppController;

/**
 * Shown once, before the first MainActivity.
 */
public class IntroScreen extends AppCompatActivity {

    private static final String TAG = IntroScreen.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        AppUtils.applyArabicLocale(this);

        Button startButton = (Button) findViewById(R.id.btnStart);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intro is not shown again.
                AppController.getInstance().getPreferencesHelper().setShowIntro(false);

                Intent intent = new Intent();
                intent.setClass(IntroScreen.this, MainActivity.class);
                startActivity(intent);
                // finish() takes the intro off the back stack, so Back from MainActivity does not
                // return to it.
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AppController.getInstance().getAnalyticsTracker().logScreen(this, TAG);
    }
}
