/*
 * Shows the splash screen, checks connectivity and prepares the navigation data before handing off
 * to the next screen. When online it fetches the category list from the API with Volley and stores
 * categories, featured categories, custom menu and menu mode through the AppController preferences
 * helper, then opens the next screen. When offline with categories already cached, it waits three
 * seconds and moves on. When offline with nothing cached, a dialog offers Exit or Re-check, and
 * Re-check runs the whole check again. Every path that moves on calls startNextScreen and then
 * finish, so the splash is not left on the back stack.
 */
package com.app.promomaroc.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import app.base.lib.model.Category;
import app.base.lib.util.AppUtils;
import app.base.lib.util.NetworkChecker;

import com.app.promomaroc.R;
import com.app.promomaroc.app.AppConfig;
import com.app.promomaroc.app.AppController;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    // Log or request TAG
    private static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Holds the result of the latest isOnline check; it is overwritten on each call to
     * checkConnectionAndLoad, including retries from the dialog.
     */
    Boolean connected = false;
    NetworkChecker networkChecker;

    /**
     * Called from onCreate and again from the dialog's Re-check button, so it builds a fresh
     * NetworkChecker each time. There are three outcomes: online leads to a network fetch, offline
     * with cached categories leads to a delayed launch, and offline with nothing cached leads to
     * the retry dialog.
     */
    public void checkConnectionAndLoad() {
        networkChecker = new NetworkChecker(getApplicationContext());
        connected = networkChecker.isOnline();

        if(connected) {
            // fetch categories
            fetchCategories();

        } else {
            // if we have pre-cached categories, load them
            if(AppController.getInstance().getPreferencesHelper().getCategories() != null) {
                // The cached categories are enough to go on, so the 3000 ms delay only keeps the
                // splash visible before moving to the next screen.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This method will be executed once the timer is over
                        startNextScreen();
                        // Finishing after startActivity means Back from the next screen does not
                        // return to the splash.
                        finish();
                    }
                }, 3000);
            } else {
                //show message to user with text no_internet_message and user title no_internet
                //if user press Re-check we check again
                showErrorDialog(this, getString(R.string.no_internet), getString(R.string.no_internet_message), false);
            }
        }
    }

    public void showErrorDialog(
            Context context,
            String title,
            String message,
            Boolean cancelable)
    {
        // The two buttons close the loop with checkConnectionAndLoad: Exit finishes the activity,
        // and Re-check starts the check again.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom_Destructive);
        // "Exit" closes the splash, "Re-check" retries the connection
        builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                finish();
            }});
        builder.setPositiveButton("Re-check",
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which)
                    {
                        // The new check runs before this dialog is dismissed; if the device is
                        // still offline with no cache, a new builder shows a new dialog.
                        checkConnectionAndLoad();
                        dialog.cancel();
                    }
                });
        builder.setTitle(title);
        builder.setMessage(message);
        builder.create().show();
    }

    public void fetchCategories() {
        // Appending the current time in milliseconds gives each request a distinct URL, for
        // example categories/?t=123456. Together with setShouldCache(false), this keeps earlier
        // responses from being reused.
        String url = AppConfig.apiUrl() + "categories/?t=" + System.currentTimeMillis();

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // All three lists start empty and are always written to preferences on success,
                // even when empty, which replaces any previously cached values.
                List<Category> categories = new ArrayList<>();
                List<Category> featured_categories = new ArrayList<>();
                List<Category> custom_menu = new ArrayList<>();

                try {
                    // A body containing an "error" key is treated as a server-reported failure:
                    // its text is shown and the activity then finishes without opening the next
                    // screen.
                    if (response.has("error")) {
                        String error = response.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                    } else {
                        // The "categories" array is required; if it is absent, getJSONArray throws
                        // JSONException and control jumps to the catch block.
                        JSONArray jcategories = response.getJSONArray("categories");

                        for (int i = 0; i < jcategories.length(); i++) {
                            JSONObject jcat = (JSONObject) jcategories.get(i);

                            String catID = jcat.getString("term_id");
                            String catName = jcat.getString("name");

                            Category category = new Category();
                            category.setId(catID);
                            category.setName(catName);
                            // Entries from the main list and the featured list are all stored with
                            // type "category"; only custom menu entries carry their own type.
                            category.setType("category");

                            categories.add(category);
                        }

                        // The main list is saved before the optional sections are parsed, so a
                        // later parse failure still leaves the new categories cached.
                        AppController.getInstance().getPreferencesHelper().setCategories(categories);

                        // isNull is true for both a missing key and a JSON null value, so either
                        // case stores an empty featured list.
                        if(!response.isNull("featured_categories")) {
                            JSONArray jfeaturedcategories = response.getJSONArray("featured_categories");
                            for (int i = 0; i < jfeaturedcategories.length(); i++) {
                                JSONObject jcat = (JSONObject) jfeaturedcategories.get(i);

                                String catID = jcat.getString("term_id");
                                String catName = jcat.getString("name");

                                Category category = new Category();
                                category.setId(catID);
                                category.setName(catName);
                                category.setType("category");

                                featured_categories.add(category);
                            }
                        }

                        AppController.getInstance().getPreferencesHelper().setFeaturedCategories(featured_categories);

                        // Custom menu entries need four strings: term_id, name, type and url. The
                        // url is stored as the slug.
                        if(!response.isNull("custom_menu")) {
                            JSONArray jcustommenu = response.getJSONArray("custom_menu");
                            for (int i = 0; i < jcustommenu.length(); i++) {
                                JSONObject jcat = (JSONObject) jcustommenu.get(i);

                                String catID = jcat.getString("term_id");
                                String catName = jcat.getString("name");
                                String catType = jcat.getString("type");
                                String catUrl = jcat.getString("url");

                                Category category = new Category();
                                category.setId(catID);
                                category.setName(catName);
                                category.setType(catType);
                                category.setSlug(catUrl);

                                custom_menu.add(category);
                            }
                        }

                        AppController.getInstance().getPreferencesHelper().setCustomMenu(custom_menu);

                        // The "menu_mode" key is required; if it is missing, getString throws
                        // after the three lists have been saved, and the next screen is not
                        // started.
                        String menu_mode = response.getString("menu_mode");
                        AppController.getInstance().getPreferencesHelper().setMenuMode(menu_mode);

                        startNextScreen();
                    }

                    // Reached by both the error-key branch and the success branch.
                    finish();

                } catch (JSONException e) {
                    // On a parse failure only the stack trace and a generic toast follow; finish
                    // is not called on this path.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                }
            }
        }; // End listener

        // Error listener.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Starting from an empty string lets the contains check below run even when no
                // Content-Type header arrived.
                String contentType = "";
                NetworkResponse networkResponse = error.networkResponse;
                if(networkResponse!=null && networkResponse.headers.size()>0 && networkResponse.headers.containsKey("Content-Type"))
                    contentType = networkResponse.headers.get("Content-Type");
                String message = null;
                // A JSON error body is read as "code" and "message" and shown as "code: message",
                // so {"code":"x","message":"y"} produces "x: y". If either key is missing, only
                // the stack trace is printed.
                if (networkResponse!=null && networkResponse.data!=null && contentType.contains("application/json") ) {
                    String result = new String(error.networkResponse.data);
                    Log.d(TAG, result);
                    try {
                        JSONObject jo = new JSONObject(result);
                        String serverMessage = jo.getString("code") + ": " + jo.getString("message");
                        Toast.makeText(getApplicationContext(), serverMessage, Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // A non-JSON error that still has a response shows the HTTP status and
                    // Volley's message, for example "Status Code: 500" followed by the message on
                    // a new line.
                    if(networkResponse!=null) {
                        message = "Status Code: " + error.networkResponse.statusCode + "\n" + error.getMessage();
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                } // end check Content-Type
                // No response at all, such as a timeout or connection failure, produces the
                // server_unavailable text.
                if(networkResponse==null) {
                    message = getString(R.string.server_unavailable);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
                // Every error path ends the splash without opening the next screen.
                finish();
            }
        }; // End errorListener


        // Overrides getHeaders so that every attempt of this request carries a JSON content type
        // and the Basic Authorization value from AppUtils.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", AppUtils.getBasicAuthHeader());

                return headers;
            }
        };

        request.setShouldCache(false);

        // Adding request to request queue.
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Opens MainActivity unless the preferences ask for the intro, in which case IntroScreen
     * opens. It does not finish the splash itself; its callers do.
     */
    protected void startNextScreen() {

        Intent intent;
        if (!AppController.getInstance().getPreferencesHelper().shouldShowIntro()) {
            intent = new Intent(getApplicationContext(), MainActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), IntroScreen.class);
        }

        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        AppUtils.applyArabicLocale(this);

        // Get the shared instance of the measurement Firebase instance.
        FirebaseAnalytics.getInstance(this);
        // Logs this screen under the class's simple name, "SplashActivity".
        AppController.getInstance().getAnalyticsTracker().logScreen(
                this,
                this.getClass().getSimpleName()
        );

        // set app version
        TextView appVersion = (TextView)findViewById(R.id.AppVersion);
        // If the package lookup throws, the version label keeps whatever text the layout gives it.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            appVersion.setText(String.format(getString(R.string.version), version));
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Check network and load categories
        checkConnectionAndLoad();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }
}
