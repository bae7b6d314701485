/*
 * Application subclass that holds the process-wide services: a Volley request queue, an
 * ImageLoader with a BitmapLruCache, the analytics tracker and the PreferencesHelper. Each one is
 * created on first request and then reused for the life of the process. getInstance returns the
 * object stored in onCreate, so it is null until the Application has been created.
 */
package com.app.promomaroc.app;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import app.base.lib.util.AnalyticsTracker;
import app.base.lib.util.BitmapLruCache;

public class AppController extends Application {

    /**
     * addToRequestQueue sets this tag on every request it adds, so Volley's cancelAll(TAG) could
     * cancel them together.
     */
    public static final String TAG = AppController.class.getSimpleName();
    private static AppController instance;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private AnalyticsTracker analyticsTracker;
    private PreferencesHelper preferencesHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * synchronized only guards this read; instance is written once, in onCreate.
     */
    public static synchronized AppController getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built from the application context, so the queue does not hold a reference to any
            // activity.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // Uses the same request queue, so image loads and API calls share one Volley queue.
            imageLoader = new ImageLoader(getRequestQueue(), new BitmapLruCache());
        }
        return imageLoader;
    }

    public synchronized AnalyticsTracker getAnalyticsTracker() {
        if (analyticsTracker == null) {
            analyticsTracker = new AnalyticsTracker(this);
        }
        return analyticsTracker;
    }

    public synchronized PreferencesHelper getPreferencesHelper() {
        if (preferencesHelper == null) {
            preferencesHelper = new PreferencesHelper(this);
        }
        return preferencesHelper;
    }
}
