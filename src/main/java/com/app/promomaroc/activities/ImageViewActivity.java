/*
 * Loads the image at the "image_url" extra into the image view through Picasso and logs the screen
 * as "ImageViewActivity" on every resume.
 */
package com.app.promomaroc.activities;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.base.lib.util.AppUtils;

import com.app.promomaroc.R;
import com.app.promomaroc.app.AppController;
import com.squareup.picasso.Picasso;

/**
 * Shows the image in the "image_url" extra.
 */
public class ImageViewActivity extends AppCompatActivity {

    private static final String TAG = ImageViewActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        AppUtils.applyArabicLocale(this);

        ImageView imageView = (ImageView) findViewById(R.id.image);
        // Picasso.get() returns its shared instance, and load runs asynchronously, so the view
        // stays as laid out until the image arrives.
        Picasso.get().load(getIntent().getStringExtra("image_url")).into(imageView);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppController.getInstance().getAnalyticsTracker().logScreen(this, TAG);
    }
}
