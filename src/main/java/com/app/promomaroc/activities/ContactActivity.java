/*
 * Shows the contact layout and wires its email button to an ACTION_SENDTO intent whose mailto: URI
 * is built from the contact_email string, so the chooser only offers apps that handle mail
 * addresses. If no installed app takes the intent, a long toast with no_app_message appears
 * instead. Every time the screen resumes, it reports itself to the shared analytics tracker.
 */
package com.app.promomaroc.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.base.lib.util.AppUtils;

import com.app.promomaroc.R;
import com.app.promomaroc.app.AppController;

/**
 * Tells how to reach the site and opens an e-mail to its contact address.
 */
public class ContactActivity extends AppCompatActivity {

    /**
     * getSimpleName gives "ContactActivity", the screen name AnalyticsTest expects in its list of
     * logged screens.
     */
    private static final String TAG = ContactActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        AppUtils.applyArabicLocale(this);

        Button emailButton = (Button) findViewById(R.id.btnEmail);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("mailto:" + getString(R.string.contact_email)));
                try {
                    // startActivity throws ActivityNotFoundException when nothing handles mailto:,
                    // and the catch turns that into the toast.
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_app_message), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume rather than once in onCreate, so coming back to this screen
        // logs it again.
        AppController.getInstance().getAnalyticsTracker().logScreen(this, TAG);
    }
}
