/*
 * Shows a list of authors fetched from the remote API and opens a grid of an author's posts when
 * one is tapped. onCreateView wires the views, adapter and listeners, then calls loadData, which
 * either sends one GET request through the shared Volley queue or shows the no-internet view. The
 * response callback turns each feed entry into a Post appended to the authors list that the
 * adapter also holds, so filling or clearing that list and then notifying the adapter is how the
 * screen changes. Pull-to-refresh clears the list and repeats the same load path.
 */
package app.featured;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.base.lib.model.Post;
import app.ui.adapters.FeedAdapter;
import app.base.lib.util.AppUtils;
import app.base.lib.util.NetworkChecker;
import app.base.lib.util.RecyclerItemTouchListener;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import com.android.volley.toolbox.JsonObjectRequest;
import com.app.promomaroc.R;
import com.app.promomaroc.app.AppConfig;
import com.app.promomaroc.app.AppController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthorsFragment extends Fragment {
    // LogCat tag
    private static final String TAG = AuthorsFragment.class.getSimpleName();
    private RecyclerView listView;
    private RecyclerView.Adapter adapter;
    /**
     * Shared with the adapter built in onCreateView; click positions index straight into it, so
     * its order must match the displayed rows.
     */
    private List<Post> authors;
    private ProgressBar progressBar;
    private TextView noInternetView;
    private TextView noResultView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FragmentActivity listener;

    /**
     * Post fields are reused for author data: num_of_posts goes into category, description into
     * note, register_since into description, and a JSON null avatar becomes a null thumbnail.
     * Entries are appended to whatever the list already holds.
     */
    private void populateAuthors(JSONObject response) {
        try {
            JSONArray array = response.getJSONArray("feed");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = (JSONObject) array.get(i);
                Post author = new Post();
                author.setId(object.getInt("ID"));
                author.setName(object.getString("author"));
                author.setCategory(object.getString("num_of_posts"));
                author.setNote(object.getString("description"));
                author.setDescription(object.getString("register_since"));
                author.setThumbnail(object.isNull("avatar") ? null : object.getString("avatar"));
                authors.add(author);
            }
        } catch (JSONException e) {
            // A missing or mistyped key ends parsing at that entry; authors added before it are
            // kept and still shown by the steps below.
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    private void loadData() {
        // Offline, no request is sent and the loader is replaced by the no-internet message.
        if (new NetworkChecker(getActivity()).isOnline()) {
            requestAuthors();
        } else {
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            noInternetView.setVisibility(View.VISIBLE);
        }
    }

    private void requestAuthors () {
        JsonObjectRequest authorRequest = new JsonObjectRequest(Request.Method.GET,
                AppConfig.apiUrl() + "authors/", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The callback can arrive after the fragment has been detached; returning
                        // then keeps getActivity and getString from being called on a detached
                        // fragment.
                        if (!isAdded()) return;
                        if (response != null) {
                            try {
                                // A body with an "error" key is handled as a failure and its text
                                // shown as a toast; a feed that is present but null means no
                                // authors and shows the empty-result view.
                                if (!response.has("error")) {
                                    if (!response.isNull("feed")) {
                                        populateAuthors(response);
                                    } else {
                                        progressBar.setVisibility(View.GONE);
                                        listView.setVisibility(View.GONE);
                                        noResultView.setVisibility(View.VISIBLE);
                                    }
                                    // Stops the pull-to-refresh spinner in both the filled and the
                                    // empty case.
                                    swipeRefreshLayout.setRefreshing(false);
                                } else {
                                    String errorMessage = response.getString("error");
                                    Toast.makeText(getActivity().getApplicationContext(), errorMessage , Toast.LENGTH_LONG).show();
                                    progressBar.setVisibility(View.GONE);
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            } catch (JSONException e) {
                                // Reached when a key such as "error" cannot be read as a string; a
                                // generic message is shown instead.
                                e.printStackTrace();
                                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            progressBar.setVisibility(View.GONE);
                            listView.setVisibility(View.GONE);
                            noResultView.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) return;
                String json = null;
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);

                // networkResponse is null when no HTTP response arrived, e.g. on a timeout, which
                // selects the server-unavailable toast below.
                NetworkResponse response = error.networkResponse;

                String contentType = "";

                if (response != null) {
                    // contentType stays empty unless this header was sent, which routes the error
                    // to the status-code toast.
                    if (response.headers.size() > 0 && response.headers.containsKey("Content-Type")) {
                        contentType = response.headers.get("Content-Type");
                    }
                }

                // A JSON error body must hold both "code" and "message", e.g. code "x" with
                // message "y" shows "x: y"; if either is missing only the log line remains.
                if (response != null && response.data != null && contentType.contains("application/json")) {
                    json = new String(response.data);

                    Log.d(TAG, json);

                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        Toast.makeText(getContext(), jsonObject.getString("code")
                                + ": "+jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (response != null) {
                    // A non-JSON error body shows the HTTP status, e.g. 500, then Volley's message
                    // on the next line.
                    Toast.makeText(getContext(), "Status Code: " + error.networkResponse.statusCode + "\n" + error.getMessage(),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), getString(R.string.server_unavailable), Toast.LENGTH_LONG).show();
                }

                VolleyLog.d(TAG, "Error: " + error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");

                String api_username = AppUtils.getBasicAuthHeader();

                headers.put("Authorization", api_username);

                return headers;
            }
        };

        // Runs asynchronously; the listeners above are called later on the main thread.
        AppController.getInstance().addToRequestQueue(authorRequest);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting the title on each resume restores it after onItemClick has replaced it with the
        // author's name.
        AppController.getInstance().getAnalyticsTracker().logScreen(getActivity(), TAG);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.action_authors);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the fragment
        View view = inflater.inflate(R.layout.fragment_authors, container, false);
        AppUtils.applyArabicLocale(getActivity());

        listView = view.findViewById(R.id.list_view);
        // Starts in the loading state, with only the progress bar visible until loadData or a
        // callback switches views.
        listView.setVisibility(View.GONE);
        progressBar = view.findViewById(R.id.pbLoader);
        progressBar.setVisibility(View.VISIBLE);
        noInternetView = view.findViewById(R.id.pbNoInternet);
        noInternetView.setVisibility(View.GONE);
        noResultView = view.findViewById(R.id.pbNoResult);
        noResultView.setVisibility(View.GONE);

        listView.setItemAnimator(new DefaultItemAnimator());

        authors = new ArrayList<>();

        adapter = new FeedAdapter(getActivity(), authors);

        listView.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // When enabled, the list is laid out from the bottom up, so the first author appears last
        // on screen.
        if (AppConfig.reverseLayout == Boolean.TRUE) {
            layoutManager.setReverseLayout(true);
        }
        listView.setLayoutManager(layoutManager);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first matters because populateAuthors appends; without it a refresh
                // would list every author twice.
                authors.clear();
                adapter.notifyDataSetChanged();
                loadData();
            }
        });

        RecyclerItemTouchListener.ItemClickListener clickListener = new RecyclerItemTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The author id is passed as text, e.g. id 7 gives "7", and the same "Name's
                // posts" string serves as page title and action bar title.
                Post post = authors.get(position);
                PostGridFragment postGridFragment = PostGridFragment.newInstance(
                        PostGridFragment.PageType.AUTHOR, post.getId().toString(), post.getName() + "'s posts"
                );
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.frame_container, postGridFragment);
                // Back returns to this list, which is then rebuilt through onCreateView and
                // reloaded from the network.
                ft.addToBackStack(null);
                ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                ft.commit();

                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(post.getName() + "'s posts");
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        };

        listView.addOnItemTouchListener(new RecyclerItemTouchListener(getActivity(), clickListener));

        loadData();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a FragmentActivity; any other host throws a
        // ClassCastException here.
        listener = (FragmentActivity) context;
    }
}
