/*
 * Fetches a featured-posts JSON payload with Volley, or replays a locally cached copy when
 * offline, and renders it as a swipeable pager of articles with dot indicators followed by
 * category sections of grid tiles. onCreateView creates the network checker and calls fetchData on
 * a fresh creation. fetchData decides whether loadFeed may run, and loadFeed either parses the
 * cached string or requests the server, saving each successful reply before passing it to
 * handleResponse. handleResponse refills the shared posts list, calls setupViewPager to bind
 * FeaturedPagerAdapter over that list, and calls addCategorySection for each category. Tapping a
 * slide or tile opens the post screen, going through a password dialog first when the post is
 * protected.
 */
package app.featured;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import app.base.lib.model.Article;
import app.base.lib.util.AppUtils;
import app.base.lib.util.NetworkChecker;

import com.android.volley.toolbox.JsonObjectRequest;
import com.app.promomaroc.R;
import com.app.promomaroc.activities.PostViewActivity;
import com.app.promomaroc.app.AppConfig;
import com.app.promomaroc.app.AppController;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedFragment extends Fragment {
    /**
     * Used as the log tag and as the screen name passed to the analytics tracker in onResume.
     */
    private static final String TAG = FeaturedFragment.class.getSimpleName();
    View rootView;
    LinearLayout categoryContainer;
    /**
     * Shared by handleResponse (which fills it), updateDots (dot count) and the pager adapter
     * (page count and contents); it is cleared before each refill, so a newer response replaces
     * the old slides instead of adding to them.
     */
    ArrayList<Article> posts = new ArrayList<Article>();
    private LinearLayout dotsLayout;
    private ViewPager viewPager;
    private TextView[] dots;
    /**
     * Set from "total_items" but only ever written to the debug log in updateDots.
     */
    private Integer totalItems;
    /**
     * Created in onCreateView before fetchData runs; fetchData and loadFeed both query it.
     */
    private NetworkChecker networkMonitor;
    private CoordinatorLayout coordinatorLayout;
    private FeaturedPagerAdapter pagerAdapter;

    /**
     * Parsing json response
     */
    private void handleResponse(JSONObject response) {
        // A null response is ignored. An "error" key takes priority: its message is toasted, and
        // neither the feed nor the categories are processed.
        if ((response != null)) {
            try {
                if (response.has("error")) {
                    String errorMessage = response.getString("error");
                    Toast.makeText(getActivity().getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                } else {
                    // isNull is true for an absent key as well as a JSON null, so without a feed
                    // the slider is left as it was, while category sections are still built below.
                    if (!response.isNull("feed")) {
                        // Missing required keys throw JSONException, which jumps to the catch
                        // below and shows a generic error toast.
                        totalItems = response.getInt("total_items");
                        JSONArray feedArray = response.getJSONArray("feed");
                        posts.clear();
                        for (int i = 0; i < feedArray.length(); i++) {
                            JSONObject feedObj = (JSONObject) feedArray.get(i);
                            Article item = new Article();
                            item.setId(feedObj.getInt("id"));
                            item.setName(feedObj.getString("name"));
                            item.setCategory(feedObj.getString("category"));
                            // Only image_big and url may be JSON null (stored as Java null); every
                            // other field is required, and one missing field aborts the rest of
                            // the parse.
                            item.setImage(feedObj.isNull("image_big") ? null : feedObj.getString("image_big"));
                            item.setTimeStamp(feedObj.getString("timeStamp"));
                            item.setAuthor(feedObj.getString("author"));
                            item.setUrl(feedObj.isNull("url") ? null : feedObj.getString("url"));
                            item.setPasswordProtected(feedObj.getBoolean("is_protected"));
                            item.setPassword(feedObj.getString("post_password"));

                            posts.add(item);
                        }
                        // Called after the loop so the new adapter counts the complete list.
                        setupViewPager();
                    }
                    // Featured categories
                    if (response.has("featured_categories")) {
                        JSONArray categoryArray = response.getJSONArray("featured_categories");
                        if (categoryArray.length() > 0) {
                            for (int j = 0; j < categoryArray.length(); j++) {
                                addCategorySection((JSONObject) categoryArray.get(j));
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // Articles added before the failing item stay in posts, but setupViewPager is not
                // reached during this call.
                e.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(),
                        "Featured: " + getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * True when the "cache_featured_posts" entry of the "cache" store is non-empty, i.e. a
     * previous online fetch saved a response.
     */
    private static Boolean hasCachedFeatured(Context ctx) {
        String categoryList = AppUtils.lookupValue(ctx, "cache_featured_posts", "cache");
        return !(categoryList.isEmpty()||null==categoryList);
    }

    /**
     * Builds one category section: a header with a button that opens the full category, and a row
     * of tiles for the category's posts. A null object or missing feed skips the section silently;
     * a missing name or term_id shows an error toast and skips it.
     */
    private void addCategorySection(JSONObject obj) {
        final String name;
        final String termId;
        try {
            if (obj == null || obj.isNull("feed")) {
                return ;
            }

            name = obj.getString("name");
            // term_id is read as an int and turned into a string because
            // PostGridFragment.newInstance receives it in that form.
            termId = String.valueOf(obj.getInt("term_id"));
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
            return;
        }

        try {
            LayoutInflater mInflater = (LayoutInflater) getActivity().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Add a custom section header.
            View inflatedView = mInflater.inflate(R.layout.gridview_category, null, false);
            TextView btnCategory = (TextView) inflatedView.findViewById(R.id.btnCategory);
            TextView title = (TextView) inflatedView.findViewById(R.id.category_title);
            title.setText(AppUtils.fromHtml(name));
            // Retitles the action bar with the category name and replaces the frame_container
            // content with a category grid; the transaction is not added to the back stack.
            btnCategory.setOnClickListener(new View.OnClickListener() {
                PostGridFragment postTab;
                FragmentTransaction fragmentTransaction;
                @Override
                public void onClick(View v) {
                    AppCompatActivity activity = (AppCompatActivity) getActivity();
                    activity.getSupportActionBar().setTitle(name);
                    postTab = PostGridFragment.newInstance(PostGridFragment.PageType.CATEGORY, termId, name);
                    fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, postTab);
                    fragmentTransaction.commit();
                }
            });
            LinearLayout container = (LinearLayout) inflatedView.findViewById(R.id.recycler_view);

            // Add the section's items to the container, each with its own click action.
            JSONArray feedArray = obj.getJSONArray("feed");
            for (int i = 0; i < feedArray.length(); i++) {
                JSONObject feedObj = (JSONObject) feedArray.get(i);
                // Add Grid Items
                View inflatedView3 = mInflater.inflate(R.layout.listview_item_grid, null, false);
                TextView postTitle = (TextView) inflatedView3.findViewById(R.id.post_name);
                postTitle.setText(AppUtils.fromHtml(feedObj.getString("name")));
                ImageView grid_img = (ImageView) inflatedView3.findViewById(R.id.feedImage1);
                // Unlike the slider, image_big is read with getString here and must be present; an
                // empty string just leaves the tile without an image.
                if (!feedObj.getString("image_big").isEmpty())
                    Picasso.get().load(feedObj.getString("image_big")).into(grid_img);
                // Stash the article item for later use.
                final Article article = new Article();
                article.setId(feedObj.getInt("id"));
                article.setName(feedObj.getString("name"));
                article.setPasswordProtected(feedObj.getBoolean("is_protected"));
                article.setPassword(feedObj.getString("post_password"));

                ImageView lock = (ImageView) inflatedView3.findViewById(R.id.icon_lock);
                // The lock icon is shown only for protected posts and removed from layout
                // otherwise.
                if (article.getPasswordProtected() == Boolean.TRUE) {
                    lock.setVisibility(View.VISIBLE);
                } else {
                    lock.setVisibility(View.GONE);
                }

                // Tap to see more…
                inflatedView3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent postview = new Intent();
                        postview.setClass(getActivity(), PostViewActivity.class);
                        // The post id is sent as a string with a "P" prefix, e.g. id 42 becomes
                        // "P42".
                        postview.putExtra("post_id", "P" + article.getId());
                        postview.putExtra("post_title", article.getName());
                        if (article.getPasswordProtected()) {
                            // Protected posts are not opened directly; the dialog receives the
                            // stored password and the prepared intent.
                            AppUtils.showPasswordDialog(getActivity(), article.getPassword(), postview);
                        } else {
                            startActivity(postview);
                        }
                    }
                });
                // Add grid item to grid container
                container.addView(inflatedView3);
            }
            // Add the fully populated section.
            categoryContainer.addView(inflatedView);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds every dot on each call: one bullet per post, all inactive, then the one at
     * currentPage recolored active. With 3 posts and currentPage 1, three bullets are drawn and
     * the second is highlighted.
     */
    private void updateDots(int currentPage) {
        Log.d(TAG, String.valueOf(totalItems));
        dots = new TextView[posts.size()];
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(getActivity());
            // The HTML entity renders as a bullet character.
            dots[i].setText(AppUtils.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(AppUtils.getColor2(R.color.viewpager_inactive, getActivity()));
            dotsLayout.addView(dots[i]);
        }
        // With an empty posts list the array has length 0, so this guard avoids indexing dots[0].
        if (dots.length > 0)
            dots[currentPage].setTextColor(AppUtils.getColor2(R.color.viewpager_active, getActivity()));
    }

    private void refresh() {
        loadFeed();
    }

    /**
     * Loads when online or when a cached response exists; otherwise shows an indefinite snackbar
     * whose recheck action calls this method again, so the user can retry until one condition
     * holds.
     */
    private void fetchData() {
        if(networkMonitor.isOnline() || hasCachedFeatured(getActivity()))
        {
            refresh();
        } else {
            // Offline with no cache: offer a retry.
            final Snackbar snackbar = Snackbar.make(rootView, R.string.no_internet, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.recheck, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchData();
                }
            });
            snackbar.show();
        }
    }

    private void loadFeed() {
        if (!networkMonitor.isOnline()) {
            // Offline path: the cached string is parsed synchronously on the calling thread; a
            // malformed cache is only printed and nothing is shown.
            String cachedCat = AppUtils.lookupValue(getActivity(), "cache_featured_posts", "cache");
            if (!cachedCat.isEmpty() && null != cachedCat) {
                try {
                    JSONObject response = new JSONObject(cachedCat);
                    handleResponse(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            /**
             * Add timestamp.
             */
            long timeStamp = System.currentTimeMillis();
            // The millisecond value makes each request URL unique, so Volley's URL-keyed cache and
            // any HTTP cache cannot return an earlier reply.
            String urlJsonObj = AppConfig.apiUrl() + "featured/?t=" + timeStamp;
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                    urlJsonObj, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The reply can arrive after the fragment is detached, when getActivity would
                    // be null; such a reply is dropped without being cached.
                    if (!isAdded()) return;
                    // The raw response is cached before parsing, so the offline path later replays
                    // exactly what the server sent, including an "error" reply.
                    AppUtils.saveValue(getActivity(), "cache_featured_posts", response.toString(), "cache");
                    handleResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, error.toString());
                    VolleyLog.d(TAG, "Error: " + error.getMessage());
                    // Errors are logged; the toast is shown only while the fragment is still
                    // attached.
                    if (isAdded()) Toast.makeText(getActivity(), getString(R.string.server_unavailable), Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json");
                    params.put("Authorization", AppUtils.getBasicAuthHeader());
                    return params;
                }
            };
            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(req);
        }
    }

    @Override
    public void onDestroy() {
        // Lifecycle logging only; no state is released here.
        Log.e(TAG, "Fragment one call onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.e(TAG, "Fragment on call onDestoryView");
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen view under TAG on every resume, not only on first display.
        AppController.getInstance().getAnalyticsTracker().logScreen(getActivity(), TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_latest, container, false);
        coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.lv);
        AppUtils.queryAll(getActivity());
        categoryContainer = (LinearLayout) rootView.findViewById(R.id.grid_view_wrapper);
        Typeface patuaoneFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/patuaone.ttf");
        // Network checking, fetching and the title change happen only on a fresh creation; a
        // fragment restored from saved state skips all three.
        if (savedInstanceState == null) {
            networkMonitor = new NetworkChecker(getActivity());
            fetchData();
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.getSupportActionBar().setTitle(R.string.home);
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Runs after every successful feed parse and installs a new adapter, so the pager restarts at
     * page 0 with the refreshed posts list.
     */
    public void setupViewPager() {
        dotsLayout = (LinearLayout) rootView.findViewById(R.id.layout_dots);
        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        // adding bottom dots
        updateDots(0);

        ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateDots(position);
            }

        };
        pagerAdapter = new FeaturedPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
    }

    // View pager adapter
    public class FeaturedPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;
        @Override
        public int getCount() {
            // Reads posts live; since that list is cleared and refilled in place, setupViewPager
            // installs a new adapter after each change.
            return posts.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            try {
                inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View viewLayout = inflater.inflate(
                        R.layout.viewpager_item, container, false);
                // Positions map directly to indexes in posts, so position 0 is the first feed
                // item.
                final Article post = posts.get(position);
                ((TextView) viewLayout.findViewById(R.id.name))
                        .setText(AppUtils.fromHtml(post.getName()));
                ((TextView) viewLayout.findViewById(R.id.category)).setText(AppUtils
                        .fromHtml(post.getCategory()));
                ImageView postImage = (ImageView) viewLayout.findViewById(R.id.feedImage1);
                // A null or empty image leaves the placeholder view as it is.
                if (post.getImage() != null && !post.getImage().isEmpty())
                    Picasso.get().load(post.getImage()).into(postImage);
                String authorTitle = String.format(getString(R.string.post_by),
                        AppUtils.fromHtml(post.getAuthor()));
                ((TextView) viewLayout.findViewById(R.id.post_author)).setText(authorTitle);
                // The timestamp string must be epoch milliseconds; it is shown relative to now at
                // second granularity, such as "5 minutes ago", and a non-numeric value throws into
                // the catch below.
                long timeStamp = Long.parseLong(post.getTimeStamp());
                CharSequence niceDateStr = DateUtils.getRelativeTimeSpanString(timeStamp,
                        System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
                ((TextView) viewLayout.findViewById(R.id.timestamp)).setText(
                        String.format(getString(R.string.publish_on), niceDateStr));

                ImageView lock = (ImageView) viewLayout.findViewById(R.id.icon_lock);
                if (post.getPasswordProtected() == Boolean.TRUE) {
                    lock.setVisibility(View.VISIBLE);
                } else {
                    lock.setVisibility(View.GONE);
                }

                /**
                 * Tap to see more…
                 */
                viewLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent postview = new Intent();
                        postview.setClass(getActivity(),
                                PostViewActivity.class);
                        postview.putExtra("post_id", "P" + post.getId());
                        postview.putExtra("post_title", post.getName());
                        // Same flow as the grid tiles: protected posts go through the password
                        // dialog with the prepared intent.
                        if (post.getPasswordProtected()) {
                            AppUtils.showPasswordDialog(getActivity(), post.getPassword(), postview);
                        } else {
                            startActivity(postview);
                        }
                    }
                });
                // The page is added to the container and also returned as its key; destroyItem
                // later removes that same view.
                container.addView(viewLayout);

                return viewLayout;
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Reached only when building the page threw an exception.
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added and returned for this position.
            container.removeView((View) object);
        }

    }
}
