/*
 * Hosts a WebViewFragment for the address in the "httpURL" intent extra, putting it into
 * frame_container only on first creation. A missing extra makes getStringExtra return null, and
 * that null goes to the fragment unchanged. Each resume logs the screen as "ExternalPageActivity".
 */
package com.app.promomaroc.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.base.lib.util.AppUtils;

import com.app.promomaroc.R;
import com.app.promomaroc.app.AppController;

/**
 * Shows the address in the "httpURL" extra in a WebViewFragment.
 */
public class ExternalPageActivity extends AppCompatActivity {

    private static final String TAG = ExternalPageActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_page);

        AppUtils.applyArabicLocale(this);

        // After recreation the FragmentManager restores the fragment itself.
        if (savedInstanceState == null) {
            Fragment fragment = WebViewFragment.newInstance(getIntent().getStringExtra("httpURL"));
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // replace rather than add, so any fragment already in the container is removed before
            // this one is shown.
            fragmentTransaction.replace(R.id.frame_container, fragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppController.getInstance().getAnalyticsTracker().logScreen(this, TAG);
    }
}
