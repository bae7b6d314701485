/*
 * Shows a radio group for the list style, checks the button matching the stored feed_view_style
 * and writes each later choice back through PreferencesHelper. The buttons map to the strings
 * "small", "large" and "title-overlay". Each resume logs the screen as "SettingsActivity".
 */
package com.app.promomaroc.activities;

import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.base.lib.util.AppUtils;

import com.app.promomaroc.R;
import com.app.promomaroc.app.AppController;

/**
 * Lets the user pick the list style: small, large or title-overlay.
 */
public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        AppUtils.applyArabicLocale(this);

        RadioGroup feedStyle = (RadioGroup) findViewById(R.id.feedStyle);
        // A switch on a String compares with equals, so the stored value has to match these
        // literals exactly.
        switch (AppController.getInstance().getPreferencesHelper().getFeedViewStyle()) {
            case "large":
                feedStyle.check(R.id.styleLarge);
                break;

            case "title-overlay":
                feedStyle.check(R.id.styleTitleOverlay);
                break;

            // Covers "small" and any other stored value, so an unrecognised style shows as small.
            default:
                feedStyle.check(R.id.styleSmall);
                break;
        }

        // Set after the check above, so only the user's choice is saved.
        feedStyle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Starts at "small", so styleSmall and any other id, for example -1 after
                // clearCheck, save "small".
                String style = "small";
                if (checkedId == R.id.styleLarge) {
                    style = "large";
                } else if (checkedId == R.id.styleTitleOverlay) {
                    style = "title-overlay";
                }
                AppController.getInstance().getPreferencesHelper().setFeedViewStyle(style);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AppController.getInstance().getAnalyticsTracker().logScreen(this, TAG);
    }
}
