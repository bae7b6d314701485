/*
 * Hosts a WebView for a single URL supplied through newInstance arguments. It adds
 * pull-to-refresh, a progress bar, toolbar titles taken from the page, file downloads, and
 * hand-off of certain links to external apps. Android calls the pieces in order: onCreate reads
 * the URL, onCreateView inflates and binds the views, and onActivityCreated wires the clients and
 * settings, then loads the page when online. The pause, resume and destroy callbacks forward to
 * the WebView, which relies on onCreateView having already run.
 */
package com.app.promomaroc.activities;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.promomaroc.R;

import app.base.lib.util.AppUtils;
import app.base.lib.util.NetworkChecker;

public class WebViewFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Filled from the arguments in onCreate only while it is still null, so a value assigned
     * directly before onCreate takes precedence.
     */
    public String url = null;
    protected WebView webView;
    protected ProgressBar progressBar;
    protected SwipeRefreshLayout swipeRefresh;
    protected FrameLayout container;
    protected NetworkChecker networkChecker;

    /**
     * The URL goes under the "httpURL" key that onCreate reads back; fragment arguments are kept
     * when the fragment is recreated.
     */
    public static WebViewFragment newInstance(String url) {
        WebViewFragment f = new WebViewFragment();

        // Supply the URL as an argument.
        Bundle args = new Bundle();
        args.putString("httpURL", url);
        f.setArguments(args);

        return f;
    }

    /**
     * Opens the system app-details screen for the given package and returns false if the launch
     * throws. FLAG_ACTIVITY_NEW_TASK allows a context that is not an activity.
     */
    private static boolean openAppSettings(Context context, String package_name)
    {
        try
        {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + package_name));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        this.container = (FrameLayout) inflater.inflate(R.layout.social_profiles, container, false);

        // The locale is applied to the host activity, not only to this fragment's view.
        AppUtils.applyArabicLocale(getActivity());
        progressBar = (ProgressBar)this.container.findViewById(R.id.progressbar);
        webView = (WebView)this.container.findViewById(R.id.webView);
        swipeRefresh = (SwipeRefreshLayout) this.container.findViewById(R.id.swipe_container);
        networkChecker = new NetworkChecker(getContext());

        return this.container;

    }

    /**
     * Checks run in a fixed order: first the external-app rule from AppUtils, then video suffixes,
     * then audio suffixes. Suffixes are matched on the whole URL string, so "clip.mp4?x=1" matches
     * none of them. Returns true when the link was handled here; otherwise it returns
     * defaultUrlHandling unchanged.
     */
    protected boolean handleUrl(String url, View view, Boolean defaultUrlHandling) {

        if (AppUtils.shouldOpenExternally(url)) {

            // Hand the link over to an external app.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                if (url.startsWith("intent://")) {
                    url = url.replace("intent://", "http://");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                } else {
                    Toast.makeText(getContext(), getString(R.string.no_app_message), Toast.LENGTH_LONG).show();
                }
            }

            // Returns true even when no app could open the link, so the WebView does not try to
            // load it itself.
            return true;

        } else if (url.endsWith(".mp4") || url.endsWith(".avi") || url.endsWith(".flv")) {
            // Let an installed video player handle the file
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                // All three video suffixes are sent with the type video/mp4, and both audio
                // suffixes below with audio/mp3.
                intent.setDataAndType(uri, "video/mp4");
                view.getContext().startActivity(intent);
            } catch(Exception e) {
                Toast.makeText(getContext(), getString(R.string.no_app_message), Toast.LENGTH_LONG).show();
            }
            return true;
        } else if (url.endsWith(".mp3") || url.endsWith(".wav")) {
            // Let an installed audio player handle the file
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "audio/mp3");
                view.getContext().startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getContext(), getString(R.string.no_app_message), Toast.LENGTH_LONG).show();
            }
            return true;
        }

        return defaultUrlHandling;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Registering the fragment here routes pull-to-refresh gestures to onRefresh, which
        // reloads the page.
        swipeRefresh.setOnRefreshListener(this);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request URL is normalised with guessUrl before being matched against the
                // link rules.
                String url = URLUtil.guessUrl(request.getUrl().toString());

                // The default client's answer is passed through, so links that match no rule
                // behave as the stock WebViewClient would.
                return handleUrl(url, view, super.shouldOverrideUrlLoading(view, request));
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url, view, super.shouldOverrideUrlLoading(view, url));
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // The 0–100 progress is multiplied by 100 before being set, so 45 becomes 4500.
                progressBar.setProgress(progress * 100);

                // The bar is only hidden at 100. Nothing here makes it visible again for later
                // loads. A pull to refresh ends there too.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                }
            }

            // Update Toolbar Title dynamically
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The cast requires the host to be an AppCompatActivity with a support action bar;
                // each page title replaces the toolbar title.
                super.onReceivedTitle(view, title);

                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
            }

        });

        webView.requestFocus();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The file name is guessed from the URL, the Content-Disposition header and the
                // MIME type, and the file is saved under the public Downloads directory.
                String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                // let this downloaded file be scanned by MediaScanner - so that it can
                // show up in Gallery app, for example.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                }

                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                try {
                    // If the first enqueue throws SecurityException, it is retried with plain
                    // VISIBLE notification. An IllegalArgumentException from either attempt opens
                    // the settings page of the system downloads provider.
                    try {
                        dm.enqueue(request);
                    } catch (SecurityException e) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                        dm.enqueue(request);
                    }
                } catch (IllegalArgumentException ile) {
                    openAppSettings(getContext(), "com.android.providers.downloads");
                }

                // After the download attempt, whatever its outcome, the same URL is also offered
                // to other apps through ACTION_VIEW.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                getActivity().startActivity(i);
            }
        });

        // When offline, nothing is loaded and only a toast is shown; a later pull-to-refresh calls
        // reload.
        if (networkChecker.isOnline()) {
            webView.loadUrl(url);
        } else {
            Toast.makeText(getContext(), getString(R.string.no_internet_message), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check keeps an already-set URL from being overwritten when onCreate runs again.
        if(getArguments() != null && this.url == null) {
            this.url = getArguments().getString("httpURL");
        }
    }

    @Override
    public void onRefresh() {
        // The refresh spinner is cleared by the chrome client once the reload reaches 100.
        webView.reload();
    }
}
