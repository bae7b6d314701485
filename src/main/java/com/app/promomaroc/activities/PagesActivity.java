/*
 * Shows one post fetched from the API as HTML in a WebView, with its name in a TextView above it.
 * onCreate sets up the toolbar and restores postId and postTitle from the launching intent or from
 * saved state. It then configures the WebView, registering this activity as the JavaScript object
 * "WebViewResizer", and calls fetchPost. The Volley response goes to showPost, which fills an HTML
 * template and loads it. When the page finishes loading, JavaScript calls processHeight to re-lay
 * out the WebView, and link taps inside the page are routed by handleDeepLink to the post, image
 * or external-page activities.
 */
package com.app.promomaroc.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyLog;
import app.base.lib.util.AppUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.app.promomaroc.R;
import com.app.promomaroc.app.AppConfig;
import com.app.promomaroc.app.AppController;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PagesActivity extends AppCompatActivity {

    /**
     * Used as the log tag and as the screen name reported to the analytics tracker in onResume.
     */
    private static final String TAG = PagesActivity.class.getSimpleName();
    private Toolbar toolbar;
    /**
     * Holds the id from the "post_id" extra, which carries a "P" prefix; it is written to and read
     * back from the saved-state bundle under the same key.
     */
    private String postId;
    /**
     * Comes from the "post_title" extra and is saved with postId; the title shown in titleView
     * comes from the fetched page instead.
     */
    private String postTitle;
    private TextView titleView;

    private WebView webView;

    /**
     * Links are not loaded in this WebView; the URL is handed to ExternalPageActivity under the
     * "httpURL" extra.
     */
    private void openExternalUrl(String httpURL) {
        Intent intent = new Intent();
        intent.setClass(PagesActivity.this, ExternalPageActivity.class);
        intent.putExtra("httpURL", httpURL);
        startActivity(intent);
    }

    /**
     * Expects the keys "name" and "story_content". If either is missing, the JSONException is
     * caught and only printed. When only "story_content" is missing, the title has already been
     * set but the WebView gets nothing new.
     */
    protected void showPost(JSONObject page) {
        try {
            String postTitles = page.getString("name");
            titleView.setText(AppUtils.fromHtml(postTitles));

            webView.setVisibility(View.VISIBLE);
            // This fallback is used only when the raw template cannot be read, and it contains
            // only the #content# placeholder.
            String postDetailFormat = "<!DOCTYPE html><html lang=\"en\">" +
                    "  <head>" +
                    "    <meta charset=\"utf-8\">" +
                    "  </head>" +
                    "  <body>" +
                    "    #content#" +
                    "   </body>" +
                    "</html>";
            // Reads the raw template into a buffer sized by available() and decodes it with the
            // platform default charset; any exception leaves the fallback in place.
            try (InputStream is = getResources().openRawResource(R.raw.post_format)) {
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                postDetailFormat = new String(buffer);
            } catch (Exception err) {
                err.printStackTrace();
            }

            // String.replace substitutes every occurrence, inserting the values as raw HTML. For
            // example, "<h1>#title#</h1>#content#" with name "Soldes" and story_content "<p>x</p>"
            // becomes "<h1>Soldes</h1><p>x</p>".
            postDetailFormat = postDetailFormat.replace("#title#",page.getString("name"));
            postDetailFormat = postDetailFormat.replace("#content#",page.getString("story_content"));
            // With a null base URL the data is loaded as UTF-8 HTML; when loading finishes,
            // onPageFinished triggers the height callback.
            webView.loadDataWithBaseURL(null, postDetailFormat, "text/html", "UTF-8", null);

        } catch (JSONException err) {
            err.printStackTrace();
        }

    }

    /**
     * Only on API 21 and above: it clears the translucent status flag and lets the window draw the
     * system bar background. onCreate calls it before super.onCreate.
     */
    private void makeStatusBarTransparent() {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }

    private void fetchPost() {
        // Post ids carry a "P" prefix that the API does not expect
        String page = AppConfig.apiUrl() + "post/_STORY_ID_/".replace(
                "_STORY_ID_",this.postId.replace("P",""));
        // The millisecond timestamp makes each request URL unique; with the clock at 12345 the URL
        // ends in "post/42/?t=12345".
        final String STATE_TOKEN = "t=" + System.currentTimeMillis();
        String URL = page + "?" + STATE_TOKEN;
        JsonObjectRequest jsonReq = new JsonObjectRequest
                (Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A body containing an "error" key counts as a failure and only its text
                        // is toasted; any other object is passed whole to showPost.
                        if (response != null) {
                            try {
                                if (response.has("error")) {
                                    String error = response.getString("error");
                                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                                } else {
                                    showPost(response);
                                }
                            } catch (JSONException err) {
                                err.printStackTrace();
                                Toast.makeText(getApplicationContext(), err.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Three outcomes are possible: a JSON error body with "code" and
                        // "message", any other HTTP error showing its status code, or no response
                        // at all, such as a timeout or no connection.
                        if (error.networkResponse != null) {
                            NetworkResponse response = error.networkResponse;
                            String contentType = "";
                            if (response.headers.size() > 0) {
                                // The header lookup matches the exact key "Content-Type", so a
                                // differently cased key leaves contentType empty and falls through
                                // to the status-code toast.
                                if (response.headers.containsKey("Content-Type")) {
                                    contentType = response.headers.get("Content-Type");
                                }
                            }
                            // For example, the body {"code":"not_found","message":"Missing"}
                            // toasts "not_found: Missing". If either key is absent, the exception
                            // is only printed and no toast appears.
                            if (response.data != null && contentType.contains("application/json")) {
                                String jsonError = new String(response.data);
                                try {
                                    JSONObject obj = new JSONObject(jsonError);
                                    String status = obj.getString("code");
                                    String message = obj.getString("message");
                                    Toast.makeText(getApplicationContext(), status + ": " + message, Toast.LENGTH_LONG).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (error.networkResponse != null) {
                                    // Non-JSON error bodies show the HTTP status code followed by
                                    // Volley's message on a second line.
                                    Toast.makeText(
                                            getApplicationContext(),
                                            "Status Code: " + error.networkResponse.statusCode + "\n" + error.getMessage(),
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(
                                            getApplicationContext(),
                                            getString(R.string.server_unavailable),
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        } else {
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.server_unavailable),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        VolleyLog.d(TAG, "Error: " + error.getMessage());
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/json");
                        headers.put("Authorization", AppUtils.getBasicAuthHeader());
                        return headers;
                    }
                };

        AppController.getInstance().addToRequestQueue(jsonReq);
    }

    /**
     * Routes a tapped URL. When its host equals the host of AppConfig.siteUrl, image paths open
     * ImageViewActivity and everything else opens ExternalPageActivity. On other hosts, a "bp4a"
     * scheme with host "post", or any other scheme with host "post", reopens as PostViewActivity.
     * A bp4a URL with another host does nothing, and the remaining cases toast the URL and open it
     * externally.
     */
    protected void handleDeepLink(Uri uri) {
        String shortenUrl = uri.toString();
        String postTitle = "";

        String BPS_DEEP_LINK = AppConfig.siteUrl;
        Uri uriBPS = Uri.parse(BPS_DEEP_LINK);
        // equals is called on the site's host, so a URI with no host compares as false here.
        boolean isBPS = uriBPS.getHost().equals(uri.getHost());
        if (!isBPS) {
            String _PROTO = "bp4a";
            if (uri.getScheme().equals(_PROTO)) {
                if (uri.getHost().equals("post")) {
                    List<String> path = uri.getPathSegments();
                    try {
                        postTitle = java.net.URLDecoder.decode(path.get(1), "UTF-8");
                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), PostViewActivity.class);
                    intent.putExtra("post_id", "P" + path.get(0));
                    intent.putExtra("post_title", postTitle);
                    // finish runs before startActivity, so this page is removed from the back
                    // stack in favour of the post screen.
                    finish();
                    startActivity(intent);
                }
            } else {
                if ("post".equals(uri.getHost())) {
                    List<String> path = uri.getPathSegments();
                    try {
                        postTitle = java.net.URLDecoder.decode(path.get(1), "UTF-8");
                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), PostViewActivity.class);
                    intent.putExtra("post_id", "P" + path.get(0));
                    intent.putExtra("post_title", postTitle);
                    finish();
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "URIx: " + shortenUrl, Toast.LENGTH_LONG).show();
                    openExternalUrl(shortenUrl);
                }
            }
        } else {
            String path = uri.getPath();
            // This is a substring test anywhere in the path, so "/a.png/thumb" also counts as an
            // image.
            if (
                    path.contains(".jpg") ||
                            path.contains(".jpeg") ||
                            path.contains(".png") ||
                            path.contains(".gif")
                    ) {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), ImageViewActivity.class);
                intent.putExtra("image_url", uri.toString());
                startActivity(intent);
            } else {
                openExternalUrl(shortenUrl);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change, the body height is measured again through the same
        // JavaScript bridge used after each load.
        webView.loadUrl("javascript:window.WebViewResizer.processHeight(document.body.getBoundingClientRect().height)");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the window flags are in place before any content is
        // attached.
        makeStatusBarTransparent();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_page_view);

        AppUtils.applyArabicLocale(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Sets the activity title from the "post_title" extra; titleView later shows the fetched
        // "name".
        setTitle(AppUtils.fromHtml(this.getIntent().getStringExtra("post_title")));

        // A fresh launch reads the intent extras and a recreation reads the keys written in
        // onSaveInstanceState. With no extras, postId is null and postTitle is set to "Unknown
        // Error".
        if (savedInstanceState == null) {
            if (getIntent().getExtras() == null) {
                this.postId = null;
                this.postTitle = "Unknown Error";
            } else {
                this.postId = this.getIntent().getExtras().getString("post_id");
                this.postTitle = getIntent().getExtras().getString("post_title");
            }
        } else {
            Log.d(TAG,"Resume: " + savedInstanceState.toString());
            this.postId = savedInstanceState.getString("post_id");
            this.postTitle = savedInstanceState.getString("post_title");
        }

        titleView = (TextView) findViewById(R.id.title);
        Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/GenR102.ttf");
        titleView.setTypeface(customFont);

        webView = (WebView) findViewById(R.id.descriptionHTML);
        webView = (WebView) findViewById(R.id.descriptionHTML);
        webView.setWebViewClient(this.createWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        WebSettings webSettings = webView.getSettings();

        // Exposes this activity's @JavascriptInterface methods as window.WebViewResizer; this is
        // registered before fetchPost loads any content.
        webView.addJavascriptInterface(this,"WebViewResizer");

        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        // LOAD_NO_CACHE makes the WebView fetch resources from the network on every load.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setLoadsImagesAutomatically(true);

        webSettings.setDefaultTextEncodingName("utf-8");

        // The wide viewport and overview mode let the page width follow its viewport meta tag and
        // start zoomed out to fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        fetchPost();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the same two keys as onCreate; this runs after onCreate, so the values are
        // assigned a second time.
        this.postId = savedInstanceState.getString("post_id");
        this.postTitle = savedInstanceState.getString("post_title");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Get tracker and set screen name.
        AppController.getInstance().getAnalyticsTracker().logScreen(this, TAG);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        // Writes the keys that onCreate and onRestoreInstanceState read back when the activity is
        // recreated.
        savedInstanceState.putString("post_id", this.postId);
        savedInstanceState.putString("post_title", this.postTitle);
        Log.d(TAG, savedInstanceState.toString());
        super.onSaveInstanceState(savedInstanceState);
    }

    protected WebViewClient createWebViewClient(){
        return new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("", "Content Height:" + view.getContentHeight());
                // After each load, the body height is measured in JavaScript and passed to
                // processHeight.
                webView.loadUrl("javascript:window.WebViewResizer.processHeight(document.body.getBoundingClientRect().height);");
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation inside the WebView, including taps on links in the post
                // content, goes to handleDeepLink. Returning true stops the WebView from loading
                // the URL itself.
                handleDeepLink(Uri.parse(url));
                return true;
            }
        };
    }

    /**
     * JavaScript calls this on a WebView background thread, so the view change is posted with
     * runOnUiThread. The reported height is not applied; resetting the layout params to full width
     * and wrap_content makes the WebView re-measure itself to its content.
     */
    @JavascriptInterface
    public void processHeight(final float contentHeight)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        });
    }
}
