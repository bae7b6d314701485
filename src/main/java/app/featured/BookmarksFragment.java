/*
 * Lists the bookmarked posts read from the local database and opens one in PostViewActivity when
 * tapped, asking for the password first when it is protected. onCreateView builds the views and
 * adapter around the bookmarks list, then loadFirstPage leads through loadPage to showBookmarks,
 * which reads every row from AppUtils.queryAll and appends an Article for each. Refresh clears the
 * list and runs that path again. The page and totalPages fields feed a scroll listener, but both
 * start at 0 and refresh sets both to 1, so its load branch is not reached while they keep those
 * values.
 */
package app.featured;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.base.lib.model.Article;
import app.ui.adapters.MultiTypeFeedAdapter;
import app.base.lib.util.AppUtils;
import app.base.lib.util.NetworkChecker;
import app.base.lib.util.RecyclerItemTouchListener;

import com.app.promomaroc.R;
import com.app.promomaroc.activities.PostViewActivity;
import com.app.promomaroc.app.AppController;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the posts bookmarked in the local database.
 */
public class BookmarksFragment extends Fragment {

    private SwipeRefreshLayout swipeRefreshLayout;
    // LogCat tag
    private static final String TAG = BookmarksFragment.class.getSimpleName();
    /**
     * Set from getActivity in onCreateView and used for the database query and the password
     * dialog.
     */
    Context context;
    private RecyclerView listView;
    private RecyclerView.Adapter adapter;
    private LinearLayoutManager layoutManager;
    private List<Article> bookmarks;
    private ProgressBar progressBar;
    private TextView noInternetView;
    private TextView noResultView;
    private CoordinatorLayout coordinatorLayout;

    private int page;
    private int totalPages;
    /**
     * Gates the scroll listener; loadPage sets it true and then false before reading, so it is
     * false once any load has run.
     */
    private boolean loading = true; // initialize at true


    /**
     * Swallows any exception, including the NullPointerException raised on the first load, which
     * onCreateView starts before swipeRefreshLayout is assigned.
     */
    private void setRefreshing(Boolean f) {
        try {
            swipeRefreshLayout.setRefreshing(f);
        } catch (Exception e) {}
    }

    /**
     * The page argument is not used; each call reads the full bookmark set and appends it to
     * whatever the list holds.
     */
    private void loadPage(int page) {
        this.loading = true;
        setRefreshing(false);
        loading = false;
        showBookmarks();
    }

    private void loadFirstPage() {
        new NetworkChecker(getActivity());


        loadPage(1);
    }

    private void showBookmarks() {
        // Columns are read by position: 1 as id, 2 name, 3 category, 5 image, 6 url, 7 timestamp,
        // while the protection fields are looked up by name.
        Cursor result = AppUtils.queryAll(this.context);

        // Zero rows skip the loop; moveToFirst followed by do/while visits each row once, the
        // first included.
        if (result.getCount() != 0) {
            result.moveToFirst();

            do {
                Article article = new Article();
                article.setId(result.getInt(1));
                article.setName(result.getString(2));
                article.setCategory(result.getString(3));
                article.setImage(result.isNull(5) ? null : result.getString(5));
                article.setTags(result.getString(4));
                article.setHeadline(null);
                article.setTimeStamp(result.getString(7));
                // Column 4 fills both tags and description.
                article.setDescription(result.getString(4));
                article.setUrl(result.getString(6));
               // is_protected is read as text and compared with "1", so 1 marks a protected post
               // and any other value does not; a null value would throw on equals.
               String protect = result.getString(result.getColumnIndex("is_protected"));
                article.setPasswordProtected(protect.equals("1")); // is_protected
                article.setPassword(result.getString(result.getColumnIndex("post_password"))); // password
                bookmarks.add(article);
            } while (result.moveToNext());
        }
        result.close();

        // Posting to the current thread's looper defers the notify until the running pass, such as
        // onCreateView, has finished.
        notifyAdapter();



        // The list is shown even with no rows; noResultView stays hidden on this path.
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    private void notifyAdapter() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AppController.getInstance().getAnalyticsTracker().logScreen(getActivity(), TAG);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.my_bookmark);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the fragment
        View view = inflater.inflate(R.layout.fragment_grid, container, false);
        coordinatorLayout = view.findViewById(R.id.lv);
        context = getActivity();
        AppUtils.applyArabicLocale(getActivity());
        listView = view.findViewById(R.id.list_view);
        listView.setVisibility(View.GONE);
        progressBar = view.findViewById(R.id.pbLoader);
        progressBar.setVisibility(View.VISIBLE);
        noInternetView = view.findViewById(R.id.pbNoInternet);
        noInternetView.setVisibility(View.GONE);
        noResultView = view.findViewById(R.id.pbNoResult);
        noResultView.setVisibility(View.GONE);

        listView.setItemAnimator(new DefaultItemAnimator());

        // The adapter holds this same list, so later adds and clears reach it once it is notified.
        bookmarks = new ArrayList<>();
        int layout = R.layout.listview_item;

        adapter = new MultiTypeFeedAdapter(getActivity(), bookmarks, layout);

        listView.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(getActivity());

        listView.setLayoutManager(layoutManager);

        loadFirstPage();

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first matters because showBookmarks appends; without it each refresh
                // would repeat every bookmark.
                bookmarks.clear();
                adapter.notifyDataSetChanged();
                // page reset
                totalPages = page = 1;
                loadFirstPage();
            }
        });

        RecyclerItemTouchListener.ItemClickListener clickListener = new RecyclerItemTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Article article = bookmarks.get(position);
                // Dividers do not open; protected ones need the password
                // first.
                if (!article.getDivider()) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), PostViewActivity.class);
                    // The id is sent with a "P" prefix, e.g. id 42 becomes "P42".
                    intent.putExtra("post_id", "P" + article.getId());
                    intent.putExtra("post_title", article.getName());

                    if (article.getPasswordProtected()) {
                        // The activity is not started here; the intent goes to the dialog together
                        // with the stored password.
                        AppUtils.showPasswordDialog(context, article.getPassword(), intent);
                    } else {
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        };

        listView.addOnItemTouchListener(new RecyclerItemTouchListener(getActivity(), clickListener));
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                if (!loading) {
                    // Asks for more only when the last row is visible, e.g. position 19 of 20
                    // items, and page is still below totalPages.
                    if (lastVisibleItem == totalItemCount - 1 && page < totalPages) {
                        page++;
                        setRefreshing(true);
                        loadPage(page);
                    }
                }
            }
        });

        return view;
    }
}
