package com.app.promomaroc;

import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.app.promomaroc.app.AppController;
import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;

/**
 * The Application under Robolectric: it does the host's part that Robolectric 4.18.1 leaves out,
 * creating the manifest's ContentProviders (Picasso, Firebase) before the app's onCreate.
 */
public class TestApp extends AppController {
    @Override
    public void onCreate() {
        FirebaseApp.clearInstancesForTest();
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo info : pi.providers) {
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
