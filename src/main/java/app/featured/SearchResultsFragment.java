package app.featured;

import android.os.Bundle;

/**
 * The posts found for a search query, listed and paged like PostGridFragment's.
 */
public class SearchResultsFragment extends PostGridFragment {

    /**
     * Create new instance of fragment
     *
     * @param query the searched text
     * @return the new fragment
     */
    public static SearchResultsFragment newInstance(String query) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        Bundle args = new Bundle();
        args.putSerializable("pageType", PageType.SEARCH);
        args.putString("categoryId", query);
        args.putString("categoryName", "Search Results for: " + query);
        fragment.setArguments(args);
        return fragment;
    }
}
