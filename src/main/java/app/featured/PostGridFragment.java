/*
 * Shows a paged list of posts fetched as JSON from a feed API, for one of several page types
 * (recent, category, author, tag, taxonomy or search). onCreateView reads the fragment arguments,
 * binds an adapter to the shared items list and starts page 1. loadPage builds the page URL and
 * then either sends a Volley GET or, when offline, replays the response cached for that URL.
 * parseFeed appends the resulting Article entries to items and refreshes the adapter. The loading
 * flag together with currentPage and totalPages is shared state: the scroll listener uses it to
 * request the next page, and swipe-to-refresh uses it to start over from page 1.
 */
package app.featured;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyLog;

import app.ui.adapters.MultiTypeFeedAdapter;
import app.base.lib.model.Article;
import app.base.lib.util.AppUtils;
import app.base.lib.util.NetworkChecker;
import app.base.lib.util.RecyclerItemTouchListener;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.app.promomaroc.R;
import com.app.promomaroc.activities.PostViewActivity;
import com.app.promomaroc.app.AppConfig;
import com.app.promomaroc.app.AppController;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted in an AppCompatActivity with a support action bar, whose title onResume sets; its
 * arguments come from newInstance.
 */
public class PostGridFragment extends Fragment {

    /**
     * Declare variables
     */
    private static final String TAG = PostGridFragment.class.getSimpleName();
    /**
     * The same list instance is handed to the adapter, so appending entries and then notifying the
     * adapter is how new rows appear; it holds both post entries and page divider entries.
     */
    private List<Article> items;
    /**
     * API path of the last requested page without the cache-busting query, so it serves as a
     * stable key for saving and looking up cached responses.
     */
    private String url;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True while a page request is pending; the scroll listener only asks for the next page when
     * this is false.
     */
    boolean loading = true;
    private ProgressBar progressBar;
    private TextView noInternetText;
    private TextView noResultText;
    /**
     * Last page requested; it is advanced before a request and rolled back by one when a later
     * page fails, so the next scroll retries it.
     */
    private int currentPage;
    /**
     * Page count reported by the server in "total_pages"; starts at 1 so no further page is
     * requested until a response arrives.
     */
    private int totalPages;
    /**
     * Selects the URL template and analytics event in loadPage; it holds one of the PageType
     * constants and defaults to RECENT.
     */
    private Enum pageType;  // read from the fragment arguments
    /**
     * Id of the category, author, tag or taxonomy, or the search text when the page type is
     * SEARCH.
     */
    private String categoryId;  // read from the fragment arguments
    private String categoryName;  // read from the fragment arguments
    private NetworkChecker connectivity;
    CoordinatorLayout coordinatorLayout;
    Context context;

    /**
     * Define the Page Types
     */
    public static enum PageType {
        RECENT, CATEGORY, AUTHOR, POST_TAG, TAXONOMY, SEARCH;
    }

    /**
     * Create new instance of fragment
     *
     * @param pageType type of the listed posts
     * @param tabId id of the category, author, tag or taxonomy
     * @param tabName name shown as the title
     * @return the new fragment
     */
    public static PostGridFragment newInstance(PageType pageType, String tabId, String tabName) {
        // Values are stored in the arguments bundle, which is kept across fragment recreation;
        // onCreateView reads them back under the same keys.
        PostGridFragment fragment = new PostGridFragment();
        Bundle args = new Bundle();
        args.putSerializable("pageType", pageType);
        args.putString("categoryId", tabId);
        args.putString("categoryName", tabName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Refresh the loading indicator
     *
     * @param show whether the indicator is shown
     */
    private void setRefreshing(final Boolean show) {
        // Any exception is swallowed, which matters because loadFirstPage runs in onCreateView
        // before swipeRefreshLayout is assigned, so an offline load served from the cache reaches
        // this call while the field is still null.
        try {
            swipeRefreshLayout.setRefreshing(show);
        } catch (Exception e) {}
    }

    /**
     * Parse the JSon data
     */
    private void parseFeed(JSONObject response) {
        try {
            // Updated on every page so the scroll listener's upper bound follows what the server
            // reports.
            totalPages = response.getInt("total_pages");
            Log.d(TAG, "No Of Pages: " + totalPages);
            JSONArray feedArray = response.getJSONArray("feed");

            // Later pages get a heading entry first; page 3 with posts adds a divider titled "Page
            // 3", while page 1 and empty pages add none.
            if (feedArray.length() > 0 && currentPage > 1) {
                Article divider = new Article();
                divider.setDivider(true);
                divider.setDividerTitle("Page " + currentPage);
                items.add(divider);
            }

            for (int i = 0; i < feedArray.length(); i++) {
                JSONObject feedObj = (JSONObject) feedArray.get(i);

                Article item = new Article();

                /**
                 * set entity values from JSon response
                 */
                item.setId(feedObj.getInt("id"));
                item.setName(feedObj.getString("name"));
                item.setCategory(feedObj.getString("category"));
                // The card style preference is read for each entry: "large" and "title-overlay"
                // take image_big, "small" takes image, and any other style, or a JSON null, leaves
                // the image null.
                String articleCardStyle = AppController.getInstance().getPreferencesHelper().getFeedViewStyle();
                String imagePath = null;
                switch (articleCardStyle) {
                    case "large":
                    case "title-overlay":
                        if (!feedObj.isNull("image_big")) {
                            imagePath = feedObj.getString("image_big");
                        }
                        break;

                    case "small":
                        if (!feedObj.isNull("image")) {
                            imagePath = feedObj.getString("image");
                        }
                        break;
                }
                item.setImage(imagePath);
                item.setHeadline(feedObj.getString("profilePic"));
                item.setTimeStamp(feedObj.getString("timeStamp"));
                item.setDescription(feedObj.getString("description"));
                // A JSON null url becomes a Java null rather than the string "null".
                item.setUrl(feedObj.isNull("url") ? null : feedObj.getString("url"));
                item.setPasswordProtected(feedObj.getBoolean("is_protected"));
                item.setPassword(feedObj.getString("post_password"));
                items.add(item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even after a parse error, so the spinner is always replaced by the list once a
        // response has been handled.
        refreshAdapter();
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Make json request
     *
     * @param pageNo
     */
    private void loadPage(final int pageNo) {
        // Set before any branch so that scrolling cannot start a second request while this one is
        // pending.
        loading = true;

        // Each branch appends a path template to the base URL and fills in its placeholders; for
        // example, CATEGORY with id "12" and page 2 gives base + "category/12/2".
        String apiUrl = AppConfig.apiUrl();
        if (pageType == PageType.RECENT) {
            apiUrl += "latest/_PAGE_NO_";
            apiUrl = apiUrl.replace("_PAGE_NO_", "" + pageNo);

            // logger to log views by source
            AppController.getInstance().getAnalyticsTracker().logAction(
                "Recent View",
                getString(R.string.recently_added),
                ""
            );
        } else if (pageType == PageType.AUTHOR) {

            apiUrl += "author/_AUTHOR_ID_/_PAGE_NO_";

            apiUrl = apiUrl.replace("_AUTHOR_ID_", categoryId);
            apiUrl = apiUrl.replace("_PAGE_NO_", "" + pageNo);

            // logger to log views by source
            AppController.getInstance().getAnalyticsTracker().logAction(
                "Author View",
                categoryName,
                categoryId
            );
        } else if (pageType == PageType.TAXONOMY) {

            apiUrl += "taxonomy/_TAX_ID_/_PAGE_NO_";

            apiUrl = apiUrl.replace("_TAX_ID_", categoryId);
            apiUrl = apiUrl.replace("_PAGE_NO_", "" + pageNo);

            // logger to log views by source
            AppController.getInstance().getAnalyticsTracker().logAction(
                "Taxonomy View",
                categoryName,
                categoryId
            );
        } else if (pageType == PageType.POST_TAG) {

            apiUrl += "post_tag/_TAG_ID_/_PAGE_NO_";
            apiUrl = apiUrl.replace("_TAG_ID_", categoryId);

            apiUrl = apiUrl.replace("_PAGE_NO_", "" + pageNo);

            // logger to log views by source
            AppController.getInstance().getAnalyticsTracker().logAction(
                "Tag View",
                categoryName,
                "View"
            );
        } else if (pageType == PageType.CATEGORY) {

            apiUrl += "category/_CAT_ID_/_PAGE_NO_";

            apiUrl = apiUrl.replace("_CAT_ID_", categoryId);
            apiUrl = apiUrl.replace("_PAGE_NO_", "" + pageNo);

            // logger to log views by source
            AppController.getInstance().getAnalyticsTracker().logAction(
                "Category View",
                categoryName,
                "View"
            );
        } else if (pageType == PageType.SEARCH) {

            apiUrl += "search/_QUERY_/_PAGE_NO_";

            // Only the search text is URI-encoded, because it is free user input that may contain
            // spaces or slashes; the other ids are inserted as they are.
            apiUrl = apiUrl.replace("_QUERY_", Uri.encode(categoryId));
            apiUrl = apiUrl.replace("_PAGE_NO_", "" + pageNo);

            AppController.getInstance().getAnalyticsTracker().logSearchResults(categoryId);
        }

        url = apiUrl;
        // The request URL gets "?t=" plus the current milliseconds so that each request is
        // distinct, while url stays unchanged for use as the cache key.
        String preventCache = System.currentTimeMillis() + "";
        String requestUrl = url + "?t=" + preventCache;
        Log.d(TAG, requestUrl);

        // Offline, the page is served from the response saved under the same url by an earlier
        // successful online load.
        if (!connectivity.isOnline()) {

            String strJson = AppUtils.lookupValue(
                    getActivity(),
                    url,
                    "cache"
            );

            if (strJson.isEmpty() || strJson == null || strJson.equals("")) {
                // With nothing cached, the page counter goes back so a later scroll asks for the
                // same page again; page 1 is left as it is.
                if (pageNo > 1) {
                    currentPage = currentPage - 1;
                }

                setRefreshing(false);

                // clicking the Recheck button will reload page
                showNoInternetSnackbar(pageNo);
            } else {
                setRefreshing(false);

                try {
                    // Cleared before parsing so that scrolling can load further pages from the
                    // cache as well.
                    loading = false;
                    JSONObject obj = new JSONObject(strJson);

                    // Parsing json object response
                    parseFeed(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET,
                    requestUrl, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // The callback can arrive after the fragment has been detached, when
                            // getActivity and getString would no longer work, so it returns early.
                            if (!isAdded()) return;
                            setRefreshing(false);
                            if (response != null) {
                                loading = false;

                                try {
                                    // A body carrying an "error" field is shown as a toast;
                                    // nothing is parsed or cached, and the list is left unchanged.
                                    if (response.has("error")) {
                                        final String error = response.getString("error");
                                        Toast.makeText(getActivity().getApplicationContext(),
                                                error, Toast.LENGTH_LONG).show();

                                    } else if (response.isNull("feed")) {

                                        // A null "feed" means the query returned nothing, so the
                                        // list is hidden and the no-result text is shown.
                                        progressBar.setVisibility(View.GONE);
                                        recyclerView.setVisibility(View.GONE);
                                        noResultText.setVisibility(View.VISIBLE);

                                    } else {
                                        // Only responses that contain a feed are cached; offline
                                        // loads replay the most recent one saved for this page
                                        // URL.
                                        AppUtils.saveValue(
                                                getActivity(),
                                                url,
                                                response.toString(),
                                                "cache"
                                        );

                                        // Parsing json object response
                                        parseFeed(response);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity().getApplicationContext(),
                                            getString(R.string.unknown_error),
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // A null body is treated the same way as an empty feed.
                                progressBar.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.GONE);
                                noResultText.setVisibility(View.VISIBLE);
                            }
                        }

                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!isAdded()) return;
                    String json = null;
                    // Every failure clears the pending flag and both spinners so that scrolling or
                    // refreshing can try again.
                    loading = false;
                    setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                    // The page counter is rolled back, as in the offline path, so the failed page
                    // is the next one requested.
                    if (pageNo > 1) {
                        currentPage = currentPage - 1;
                    }

                    NetworkResponse response = error.networkResponse;
                    // Empty when there is no network response or no Content-Type header, so the
                    // JSON branch below is taken only for a JSON error body.
                    String contentType = response == null ? "" : response.headers.size() > 0
                            && response.headers.containsKey("Content-Type") ? response.headers.get("Content-Type") : "";
                    // A JSON error body is expected to carry "code" and "message", shown as "code:
                    // message"; if either is missing, only the stack trace is printed.
                    if (response != null && response.data != null && contentType.contains("application/json")) {
                        json = new String(response.data);
                        Log.d(TAG, json);
                        try {
                            JSONObject obj = new JSONObject(json);
                            Toast.makeText(
                                    getContext(),
                                    obj.getString("code") + ": " + obj.getString("message"),
                                    Toast.LENGTH_LONG
                            ).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Otherwise shows the HTTP status with Volley's message, or the
                        // server-unavailable text when no response arrived at all, for example
                        // after a timeout.
                        Toast.makeText(
                                getContext(),
                                response != null ? "Status Code: " + error.networkResponse.statusCode + "\n" + error.getMessage() : getString(R.string.server_unavailable),
                                Toast.LENGTH_LONG
                        ).show();
                    }

                    VolleyLog.d(TAG, "Error: " + error.getMessage());
                }
            }) {
                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() {
                    // Sent with every feed request, including a basic-auth Authorization value
                    // built by AppUtils.
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", AppUtils.getBasicAuthHeader());
                    return headers;
                }

            };

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(jsonReq);

        }
    }

    /**
     * The snackbar stays until dismissed, and its Recheck action reruns loadPage for the same
     * page, which checks connectivity again and falls back to the cache or shows this snackbar
     * again.
     */
    private void showNoInternetSnackbar(int pageNo) {
        final int page = pageNo;
        Snackbar loginSnackBar = Snackbar.make(
                coordinatorLayout,
                R.string.no_internet,
                Snackbar.LENGTH_INDEFINITE
        );
        loginSnackBar.setAction(
                R.string.recheck,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadPage(page);
                    }
                }
        );

        loginSnackBar.show();
    }

    /**
     * start request with the first page initially
     */
    private void loadFirstPage() {
        // A new checker is created on each first load, and loadPage depends on it, so
        // loadFirstPage must run before any other loadPage call.
        connectivity = new NetworkChecker(getActivity());
        loadPage(1);
    }

    /**
     * Reload adapter
     */
    private void refreshAdapter() {
        // A Handler with no Looper argument is bound to the current thread, so the notification
        // runs on a later turn of that thread's message loop instead of inside the current
        // callback.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Logs a screen view each time the fragment resumes, not only when it is first created.
        AppController.getInstance().getAnalyticsTracker().logScreen(
                getActivity(),
                TAG
        );

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        // Shows the category, author or search name passed in the arguments; the cast requires the
        // host to be an AppCompatActivity.
        activity.getSupportActionBar().setTitle(categoryName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_grid, container, false);
        coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.lv);
        context = getActivity();

        AppUtils.applyArabicLocale(getActivity());

        recyclerView = (RecyclerView) rootView.findViewById(R.id.list_view);
        // The list starts hidden behind the spinner until parseFeed first shows it; the
        // empty-result text starts hidden as well.
        recyclerView.setVisibility(View.GONE);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pbLoader);
        progressBar.setVisibility(View.VISIBLE);
        noInternetText = (TextView) rootView.findViewById(R.id.pbNoInternet);
        noInternetText.setVisibility(View.GONE);
        noResultText = (TextView) rootView.findViewById(R.id.pbNoResult);
        noResultText.setVisibility(View.GONE);
        // Paging starts at page 1 of 1 until the first response reports the real total.
        totalPages = 1;
        currentPage = 1;

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        items = new ArrayList<Article>();

        adapter = new MultiTypeFeedAdapter(getActivity(), items);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getActivity());

        Boolean isGestureEnabled = AppConfig.enabled;

        recyclerView.setLayoutManager(layoutManager);
        // A missing page type falls back to the recent-posts feed.
        pageType = (PageType) getArguments().getSerializable("pageType");

        if (pageType == null) {
            pageType = PageType.RECENT;
        }

        if (getArguments().getString("categoryId") != null) {
            categoryId = getArguments().getString("categoryId");
        } else {
            categoryId = null;
        }

        if (getArguments().getString("categoryName") != null) {
            categoryName = getArguments().getString("categoryName");
        }  else {
            categoryName = null;
        }

        // Starts the first request here, before the refresh layout and the scroll and touch
        // listeners are set up below.
        loadFirstPage();

        swipeRefreshLayout = (SwipeRefreshLayout)
                rootView.findViewById(R.id.swipeRefreshLayout);

        // Set the colors used in the ProgressBar of the SwipeRefreshLayout's indeterminate progress.
        swipeRefreshLayout.setColorSchemeResources(
                R.color.primary,
                R.color.primary_dark
        );
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Clears the list and notifies the adapter right away so that old rows
                        // disappear, resets paging, then reloads page 1.
                        items.clear();
                        adapter.notifyDataSetChanged();
                        totalPages = 1;
                        currentPage = 1;
                        loadFirstPage();
                    }
                }
        );

        RecyclerItemTouchListener.ItemClickListener listener = new RecyclerItemTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View childView, int position) {

                // Positions index straight into items, and divider entries ignore taps.
                Article feedItem = items.get(position);
                if (!feedItem.getDivider()) {
                    Intent intent = new Intent();
                    intent.setClass(
                        getActivity(),
                        PostViewActivity.class
                    );
                    // The post id is passed with a "P" prefix; id 42 is sent as "P42".
                    intent.putExtra("post_id", "P" + feedItem.getId());
                    intent.putExtra("post_title", feedItem.getName());
                    // check if item is password protected
                    if (feedItem.getPasswordProtected()) {
                        // Protected posts go through a password dialog that receives the prepared
                        // intent; other posts open directly.
                        AppUtils.showPasswordDialog(context, feedItem.getPassword(), intent);
                    }  else {
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onItemLongClick(View childView, int position) {
            }
        };

        RecyclerItemTouchListener touchListener = new RecyclerItemTouchListener(
            getActivity(),
            listener
        );

        recyclerView.addOnItemTouchListener(touchListener);

        /**
         * Detect end of list to load more items
         */
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView,
                                   int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                recyclerView.getChildCount();

                // Fires when the final entry becomes visible and no request is pending; with 20
                // entries, that is when the last visible position is 19.
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                if (!loading && lastVisibleItem == totalItemCount - 1 ) {
                    Log.d(TAG, currentPage + "<" + totalPages);
                    // Stops once the last page the server reported has been requested.
                    if (currentPage < totalPages) {
                        // The counter is advanced before the request; the failure paths in
                        // loadPage undo this when the page cannot be loaded.
                        currentPage = currentPage + 1;
                        setRefreshing(true);
                        // go to next page
                        loadPage(currentPage);
                    }
                }
            }
        });

        return rootView;
    }
}
