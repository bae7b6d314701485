/*
 * Runs the drawer-based main screen: a navigation drawer whose menu is built at startup from
 * stored preferences, a toolbar with search, a banner ad and a contact button. The menu comes from
 * either a custom menu or the category list. Drawer taps, launch extras, search, the bookmark and
 * author options and the header's social buttons each end by replacing the fragment in the frame
 * container and pushing it on the back stack. Page and custom entries start another activity
 * instead. Menu ids double as indexes: 0 and -1 are the fixed items, and id n from 2 upward maps
 * to menuEntries[n - 2], so setupNavigationDrawer must run before openItem.
 */
package com.app.promomaroc.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.featured.AuthorsFragment;
import app.featured.BookmarksFragment;
import app.featured.FeaturedFragment;
import app.featured.PostGridFragment;
import app.featured.SearchResultsFragment;
import app.base.lib.model.Category;
import app.base.lib.util.AppUtils;

import com.app.promomaroc.R;
import com.app.promomaroc.app.AppController;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the drawer's item listener itself, so every drawer tap reaches
 * onNavigationItemSelected once onCreate registers this activity.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private Menu menu;
    private SearchView searchView;

    private AdView adView;

    /**
     * Menu id opened on a fresh start without extras; onCreate overwrites the initial 1 with 0,
     * the Home id.
     */
    private int defaultPosition = 1;

    // Current mode, set when searching
    private String currentMode;

    /**
     * Drawer item currently shown as checked; it starts as Home, and each drawer selection
     * unchecks it before replacing it, so only one item stays checked.
     */
    private MenuItem selectedMenuItem;
    /**
     * Entries read from preferences, either the custom menu or the category list, depending on the
     * stored menu type.
     */
    private List<Category> menuItems;
    /**
     * Drawer entries in the order their menu items were added, so the item with id n is
     * menuEntries.get(n - 2); openItem relies on this to find an entry's type, id, name and slug.
     */
    private ArrayList<Category> menuEntries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Start on the home item
        defaultPosition = true == Boolean.TRUE ? 0 : -1;

        AppUtils.applyArabicLocale(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The floating button only opens ContactActivity on top of this screen.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, ContactActivity.class);
                startActivity(intent);
            }
        });

        // The ad view is made visible before the request is sent and again when an ad loads; a
        // failed load is only logged and leaves the view as it is.
        adView = (AdView) findViewById(R.id.adView);
        Log.d(TAG, "Ads: Loading Ads");
        adView.setVisibility(View.VISIBLE);
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // Add a test device to show Test Ads
        adRequestBuilder.addTestDevice("939A833D36E7E176921FCB030F05AC0F");

        AdRequest adRequest = adRequestBuilder.build();

        adView.loadAd(adRequest);
        // The listener is attached after loadAd is called, and both callbacks pass on to the base
        // listener after logging.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(TAG, "Ads: Failed to Load Ads");
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                Log.d(TAG, "Ads: Loaded Ads");
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Both accessibility descriptions use the app name; syncState aligns the toolbar's drawer
        // icon with the drawer's current open or closed state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // Set up the drawer content view, and listen for selection events.
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        // The listener is set before the menu is built, so every item added in
        // setupNavigationDrawer reports to onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);
        setupNavigationDrawer();

        // Select the initial fragment
        if (savedInstanceState == null) {
            int position = defaultPosition;
            String catTitle = "";
            // Three cases: no extras opens Home under the home title; extras without intent_cat_id
            // return early and open nothing; otherwise the id string is parsed as a menu id, e.g.
            // "2" opens menuEntries.get(0) titled with intent_cat_name. A non-numeric id makes
            // Integer.valueOf throw NumberFormatException.
            if (getIntent().getExtras() == null){
                catTitle = getString(R.string.home);
            } else  if (getIntent().getExtras().getString("intent_cat_id") == null) {
                return;
            } else {
                position = Integer.valueOf(getIntent().getExtras().getString("intent_cat_id"));
                catTitle = getIntent().getExtras().getString("intent_cat_name");
            }

            // Without extras, position is still defaultPosition, 0, so FeaturedFragment is shown
            // first and becomes the first back-stack entry.
            openItem(position, catTitle);
        }

    }

    public void onResume() {
        super.onResume();
        // Logs a screen view each time the activity returns to the foreground, tagged with the
        // class name.
        AppController.getInstance().getAnalyticsTracker().logScreen(this, TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fills the drawer header, wires its two social buttons, then appends the menu items; it runs
     * once from onCreate and is the only place menuEntries is filled.
     */
    private void setupNavigationDrawer() {
        View headerView = navigationView.getHeaderView(0);
        Button facebookBtn = (Button) headerView.findViewById(R.id.facebook_btn);
        Button twitterBtn = (Button) headerView.findViewById(R.id.twitter_btn);

        TextView appName = (TextView) headerView.findViewById(R.id.appName);
        TextView appVersion = (TextView) headerView.findViewById(R.id.appVersionBuild);
        ImageView appIcon = (ImageView) headerView.findViewById(R.id.appIcon);

        // Application header
        appIcon.setImageResource(R.drawable.drawer_icon);

        appName.setText(R.string.app_name);
        // The label shows the package's versionName after "Version "; if the package lookup fails,
        // the label is not set.
        String versionString = "";
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionString = "Version " + pInfo.versionName;
            appVersion.setText(versionString);
        } catch (PackageManager.NameNotFoundException e) {
            // Version label stays empty
        }

        //facebookFollow
        facebookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each social button opens its page in a WebViewFragment inside the frame
                // container, titled with the matching follow string.
                MainActivity.this.openSocialFragment(getString(R.string.follow_facebook), "https://www.facebook.com/examplepage");
            }
        });

        //twitterFollow
        twitterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MainActivity.this.openSocialFragment(getString(R.string.follow_twitter), "https://twitter.com/ExamplePage");
            }
        });

        menu = navigationView.getMenu();

        // Any stored menu type other than "custom_menu" falls back to the category list; equals is
        // called on the stored value, so it must not be null.
        if (AppController.getInstance().getPreferencesHelper().getMenuType().equals("custom_menu")){
            menuItems = AppController.getInstance().getPreferencesHelper().getCustomMenu();
        } else {
            menuItems = AppController.getInstance().getPreferencesHelper().getCategories();
        }

        // Home and Recently Added items are always the first two
        Integer menuId = 0;

        // All items share group 0 and order 1, so the drawer lists them in the order they are
        // added; Home gets id 0 and starts checked.
        selectedMenuItem = menu.add(0, menuId, 1, getString(R.string.home)).setChecked(true);
        menuId++;

        // Recently Added uses the fixed id -1 rather than menuId, yet menuId is still advanced so
        // the first entry gets id 2, matching the itemId - 2 lookup in openItem.
        menu.add(0, -1, 1, getString(R.string.recently_added)).setChecked(false);
        menuId++;

        // Each entry is stored in menuEntries and added under the next id, e.g. three entries get
        // ids 2, 3 and 4 and sit at indexes 0, 1 and 2.
        for (Category catInfo : menuItems) {
            menuEntries.add(catInfo);

            menu.add(0, menuId, 1, catInfo.getName());
            menuId++;
        }

        // Walk adapter & update datasets.
        int childCount = navigationView.getChildCount();
        // Items added after inflation are pushed to the drawer's list by notifying each ListView
        // child's wrapped adapter; the casts expect a HeaderViewListAdapter wrapping a
        // BaseAdapter. When no child is a ListView, the loop changes nothing.
        for (int i = 0; i < childCount; i++) {
            View child = navigationView.getChildAt(i);
            if (child != null && child instanceof ListView) {
                // Force the main and secondary menus to update if needed
                ListView menuView = (ListView) child;
                HeaderViewListAdapter adapter = (HeaderViewListAdapter) menuView.getAdapter();
                BaseAdapter wrapped = (BaseAdapter) adapter.getWrappedAdapter();
                wrapped.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        // Close the drawer
        drawerLayout.closeDrawer(Gravity.START);

        int itemId = menuItem.getItemId();
        // The previous item is unchecked before the new one is checked and stored, then the item's
        // id and title go to openItem; returning true keeps the tapped item shown as selected.
        selectedMenuItem.setChecked(false);
        // Select the current menu item.
        menuItem.setChecked(true);
        selectedMenuItem = menuItem;
        // Set action bar title
        openItem(menuItem.getItemId(), menuItem.getTitle().toString());

        return true;
    }

    @Override
    public void onBackPressed() {
        // If the drawer is open, back will close it
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);

        } else {
            // Every fragment opened here is pushed on the back stack, including the first one from
            // onCreate, so a count of 1 means only the start screen remains. Example: Home (count
            // 1), then a category (count 2); back pops to Home, and the next back asks to exit.
            int count = getSupportFragmentManager().getBackStackEntryCount();
            Log.d(TAG, "Count: " + count);
            /****
             * If count is > 1, go back to the previous fragment
             * instead of asking to leave the app.
             */
            if (count > 1) {
                // The drawer check is cleared because the fragment being restored need not match
                // it; selectedMenuItem itself keeps pointing at the old item.
                selectedMenuItem.setChecked(false);
                getSupportFragmentManager().popBackStack();

            } else {

                    // Create and show a modal dialog first
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            this, R.style.AlertDialogCustom_Destructive);
                    builder.setTitle(R.string.exit_title);
                    builder.setMessage(R.string.exit_message);
                    builder.setNegativeButton(android.R.string.no, null);

                    // The inherited back call may only pop the last back-stack entry, so finish()
                    // follows to close the activity either way.
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.onBackPressedSuper();

                            MainActivity.this.finish();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }


        }
    }

    /**
     * Runs the inherited back handling directly, skipping the drawer and dialog checks in
     * onBackPressed.
     */
    public void onBackPressedSuper() {
        super.onBackPressed();
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.action_search)
                .getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Example: submitting "sale" sets the title to "Search Results for: sale" before
                // the results fragment is created.
                setTitleText("Search Results for: "+query);

                SearchResultsFragment fragment = null;
                // Close the search view
                searchView.onActionViewCollapsed();
                // Clearing the query with submit set to false avoids a second submission, and
                // clearFocus drops the keyboard before the results are shown.
                searchView.setQuery("", false);
                searchView.clearFocus();
                menu.findItem(R.id.action_search).collapseActionView();
                currentMode = "Search";
                fragment = SearchResultsFragment.newInstance(query);
                // Each submitted query is sent to the analytics tracker, and the results fragment
                // is pushed on the back stack so back returns to the previous screen.
                AppController.getInstance().getAnalyticsTracker().logSearch(query);

                if (fragment != null) {
                    FragmentTransaction fragmentTransaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                    fragmentTransaction.commit();

                } else {
                    // error in creating fragment
                    Toast.makeText(getApplicationContext(),
                            "Error in creating search fragment", Toast.LENGTH_LONG)
                            .show();
                }


                return true;
            }


            @Override
            public boolean onQueryTextChange(String query) {
                return false;
            }
        });
        // Ties the view to this activity's searchable configuration, looked up through the system
        // search service.
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getComponentName()));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Settings starts its own activity; bookmarks and authors replace the frame, push onto the
        // back stack and retitle the toolbar; any other item goes to the base class.
        if (item.getItemId() == R.id.menu_settings) {
            Intent intent = new Intent();
            intent.setClass(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        if (item.getItemId() == R.id.menu_bookmarks) {
            Fragment fragment = null;
            fragment = new BookmarksFragment();
            drawerLayout.closeDrawer(Gravity.START);
            FragmentTransaction fragmentTransaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            fragmentTransaction.commit();

            MainActivity.this.setTitleText(getString(R.string.my_bookmark));

            return true;
        }

        if (item.getItemId() == R.id.menu_authors) {
            Fragment fragment = null;
            fragment = new AuthorsFragment();
            drawerLayout.closeDrawer(Gravity.START);
            FragmentTransaction fragmentTransaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            fragmentTransaction.commit();

            MainActivity.this.setTitleText(getString(R.string.action_authors));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass the new configuration on to the drawer.
        drawerLayout.dispatchConfigurationChanged(newConfig);
    }

    /**
     * Maps a menu id to content: -1 is the recent grid, 0 the featured screen, and any other id
     * looks up menuEntries.get(itemId - 2) and branches on its type. Grid types build a fragment;
     * "page" starts PagesActivity and "custom" starts ExternalPageActivity. An unknown type leaves
     * no fragment and shows an error toast. An id of 1 or below -1, or past the last entry, fails
     * the list lookup with an exception.
     */
    private void openItem(int itemId, String itemLabel) {
        Fragment fragment = null;
        Category catInfo = null;
        Boolean customPageFlag = false;
        Boolean webPageFlag = false;
        Log.d(TAG, String.valueOf(itemId));
        if (itemId == -1) {
            fragment = PostGridFragment.newInstance(PostGridFragment.PageType.RECENT, null, getString(R.string.recently_added));

        } else if (itemId == 0) {
            fragment = new FeaturedFragment();

        } else {
            // Menu ids 0 and -1 are Home and Recently Added, entries start at 2
            int entryIndex = itemId - 2;
            catInfo = menuEntries.get(entryIndex);
            Log.d(TAG, String.valueOf(itemId));
            Log.d(TAG, catInfo.getType());
            // Example: an entry of type "post_tag" with id 7 gives a POST_TAG grid for term 7,
            // titled with the entry's name.
            if (catInfo.getType().equals("category")){
                fragment = PostGridFragment.newInstance(PostGridFragment.PageType.CATEGORY, catInfo.getId(), catInfo.getName());
            } else if (catInfo.getType().equals("taxonomy")){
                fragment = PostGridFragment.newInstance(PostGridFragment.PageType.TAXONOMY, catInfo.getId(), catInfo.getName());
            } else if (catInfo.getType().equals("post_tag")){
                fragment = PostGridFragment.newInstance(PostGridFragment.PageType.POST_TAG, catInfo.getId(), catInfo.getName());
            } else if (catInfo.getType().equals("page")){
                webPageFlag = true;
            } else if (catInfo.getType().equals("custom")){
                customPageFlag = true;
            }
        }

        // Page and custom entries open another activity, so the toolbar title is left unchanged
        // for them.
        if ((webPageFlag!= true) && (customPageFlag!=true)){
            setTitleText(itemLabel);
        }
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, fragment);
            fragmentTransaction.addToBackStack(null);
            // The breadcrumb title records the menu id as a string, e.g. "2" for the first entry.
            fragmentTransaction.setBreadCrumbTitle(String.valueOf(itemId));
            fragmentTransaction.commit();

        } else if (webPageFlag == true){
            Intent pageIntent = new Intent();
            pageIntent.setClass(this, PagesActivity.class);
            // The page id is sent with a "P" prefix, e.g. id 12 becomes "P12", together with the
            // entry name as the page title.
            pageIntent.putExtra("post_id", "P" + catInfo.getId());
            pageIntent.putExtra("post_title", catInfo.getName());
            startActivity(pageIntent);
            return;
        } else if (customPageFlag == true){
            Intent pageIntent = new Intent();
            pageIntent.setClass(this, ExternalPageActivity.class);
            // For custom entries, the slug is what gets passed as the address to load.
            pageIntent.putExtra("httpURL", catInfo.getSlug());
            startActivity(pageIntent);
            return;
        } else{
            // error in creating fragment
            Toast.makeText(getApplicationContext(),
                    "Error in creating fragment", Toast.LENGTH_LONG)
                    .show();
        }

    }

    private void setTitleText(CharSequence title) {
        // Requires the support action bar set in onCreate; each screen change calls this to show
        // its label.
        getSupportActionBar().setTitle(title);
    }

    /**
     * Unlike openItem, it closes the drawer first and sets no transition; the title changes only
     * when a fragment was created.
     */
    private void openSocialFragment(CharSequence title, String url) {
        Fragment fragment = null;
        fragment = WebViewFragment.newInstance(url);
        if (fragment != null) {
            drawerLayout.closeDrawer(Gravity.START);
            FragmentTransaction fragmentTransaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

            setTitleText(title);

        } else {
            // error in creating fragment
            Toast.makeText(getApplicationContext(),
                    "Error in creating social fragment", Toast.LENGTH_LONG)
                    .show();
        }
    }

}
