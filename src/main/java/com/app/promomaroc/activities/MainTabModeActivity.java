/*
 * Shows the main content as swipeable tabs instead of a drawer: each tab is a fragment built once
 * from the stored menu preferences. Search results, bookmarks and authors go into a separate frame
 * that covers the tabs. The detailShown flag and setDetailMode switch between the two views and
 * change together: every action that fills the frame sets the flag and then shows the frame, and
 * back first clears the flag to return to the tabs before offering to exit.
 */
package com.app.promomaroc.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.ui.adapters.MainPagerAdapter;
import app.featured.AuthorsFragment;
import app.featured.BookmarksFragment;
import app.featured.FeaturedFragment;
import app.featured.PostGridFragment;
import app.featured.SearchResultsFragment;
import app.base.lib.model.Category;

import com.app.promomaroc.R;
import com.app.promomaroc.app.AppController;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class MainTabModeActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private Toolbar toolbar;
    /**
     * Layout around the frame container; visible only while a detail screen covers the tabs.
     */
    private RelativeLayout contentLayout;

    private MainPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private SearchView searchView;
    private List<Category> menuItems;

    /**
     * True only when the category list is used, which adds a Featured tab in front; a custom menu
     * leaves it false.
     */
    private Boolean featuredEnabled = false;
    /**
     * Whether the detail frame is covering the tabs; onBackPressed reads it to choose between
     * returning to the tabs and the exit dialog.
     */
    private Boolean detailShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_tabmode);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

       contentLayout = (RelativeLayout) findViewById(R.id.rLayout);
        // Associate the collection adapter with content update
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter is filled before the tabs are linked, so setupWithViewPager creates one tab
        // per added fragment, using its title.
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Status bar colouring is applied only on KitKat and later; setTransparentStatusBar
        // repeats the same check itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTransparentStatusBar();
        }

    }


    /**
     * Builds the tab list in order: Featured if enabled, then Recent, then one grid per category,
     * taxonomy or post_tag entry. Example: category mode with entries A (category), B (page) and C
     * (post_tag) gives the tabs Featured, Recent, A and C. Entry types other than the three grid
     * types add no tab.
     */
    private void setupViewPager(ViewPager viewPager) {
        String subTitle;
        Fragment fragment;
        // Set up the adapter that will provide the section fragments
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

        if (AppController.getInstance().getPreferencesHelper().getMenuType().equals("custom_menu")){
            menuItems = AppController.getInstance().getPreferencesHelper().getCustomMenu();

        } else {
            menuItems = AppController.getInstance().getPreferencesHelper().getCategories();
            featuredEnabled = true;

        }

        // Add featured section only if it is enabled
        if (featuredEnabled) {
            subTitle = "Featured";
            fragment = new FeaturedFragment();
            pagerAdapter.addFragment(fragment, subTitle);
        }
        // Recently Added
        subTitle = "Recent";
        fragment = PostGridFragment.newInstance(PostGridFragment.PageType.RECENT, null, getString(R.string.recently_added));
        pagerAdapter.addFragment(fragment, subTitle);

        for (Category catInfo : menuItems) {
            subTitle = catInfo.getName();
            if (catInfo.getType().equals("category")){
                fragment = PostGridFragment.newInstance(PostGridFragment.PageType.CATEGORY, catInfo.getId(), subTitle);
                pagerAdapter.addFragment(fragment, subTitle);
            } else if (catInfo.getType().equals("taxonomy")){
                fragment = PostGridFragment.newInstance(PostGridFragment.PageType.TAXONOMY, catInfo.getId(), subTitle);
                pagerAdapter.addFragment(fragment, subTitle);
            } else if (catInfo.getType().equals("post_tag")){
                fragment = PostGridFragment.newInstance(PostGridFragment.PageType.POST_TAG, catInfo.getId(), subTitle);
                pagerAdapter.addFragment(fragment, subTitle);
            } else if (catInfo.getType().equals("page")){
                // Pages get no tab
            } else if (catInfo.getType().equals("custom")){
                // Custom links get no tab
            }


        }
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to two pages on each side of the current one alive, so nearby tabs are not
        // rebuilt when swiped back to.
        viewPager.setOffscreenPageLimit(2);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });



    }

    private void setDetailMode(Boolean detail) {
        // Shows one of the two views at a time: true hides the pager and tabs and shows the detail
        // layout, false does the reverse. A null argument counts as false.
        if (Boolean.TRUE.equals(detail)) {
            viewPager.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        } else {
            viewPager.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        }

    }


    @Override
    public void onBackPressed() {

        // Returning from detail only switches visibility back; the fragment back stack is not
        // popped here, so the detail fragment stays in the hidden frame.
        if (Boolean.TRUE.equals(detailShown)){
            detailShown = false;
            setDetailMode(false);

        } else {
            // Create and show a modal dialog first
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    MainTabModeActivity.this, R.style.AlertDialogCustom_Destructive);
            builder.setTitle(R.string.exit_title);
            builder.setMessage(R.string.exit_message);
            builder.setNegativeButton(android.R.string.no, null);

            // finish() follows the inherited back call so the activity closes even when that call
            // only pops a back-stack entry left by a detail screen.
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MainTabModeActivity.this.onBackPressedSuper();
                    MainTabModeActivity.this.finish();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }


    }

    private void setTransparentStatusBar(){
        // Translucent status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();

            // The translucent flag is cleared and system bar backgrounds enabled so the window
            // itself paints the status bar in the primary_dark colour.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.primary_dark));

        }
    }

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

                SearchResultsFragment fragment = null;
                // Close the search view
                searchView.onActionViewCollapsed();
                searchView.setQuery("", false);
                searchView.clearFocus();
                menu.findItem(R.id.action_search).collapseActionView();
                fragment = SearchResultsFragment.newInstance(query);

                if (fragment != null) {
                    // The flag is set before the commit and setDetailMode(true) follows it, so the
                    // next back press returns to the tabs.
                    detailShown = true;
                    FragmentTransaction fragmentTransaction = MainTabModeActivity.this.getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                    fragmentTransaction.commit();
                    setDetailMode(true);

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
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getComponentName()));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Settings opens its own activity; bookmarks and authors fill the detail frame the same
        // way search does, pushing onto the back stack without a title change.
        if (id == R.id.menu_settings) {
            Intent intent = new Intent();
            intent.setClass(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        if (item.getItemId() == R.id.menu_bookmarks) {
            Fragment fragment = null;
            fragment = new BookmarksFragment();
            detailShown = true;
            FragmentTransaction fragmentTransaction = MainTabModeActivity.this.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            fragmentTransaction.commit();
            setDetailMode(true);

            return true;
        }

        if (item.getItemId() == R.id.menu_authors) {
            Fragment fragment = null;
            fragment = new AuthorsFragment();
            detailShown = true;
            FragmentTransaction fragmentTransaction = MainTabModeActivity.this.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            fragmentTransaction.commit();
            setDetailMode(true);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
