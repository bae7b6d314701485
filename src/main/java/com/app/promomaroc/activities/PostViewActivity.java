/*
 * Extends PagesActivity's page display. When the parent hands a loaded post to showPost, this
 * class fills in the category, author, relative publish time, large image or thumbnail and
 * comments list, and then rebuilds the options menu. The post JSON and its id are kept in fields.
 * The menu uses them to label the bookmark item, to toggle the bookmark in AppUtils's JSON store
 * and to share the post's name and url. Until showPost has stored a post, both actions only
 * consume the click.
 */
package com.app.promomaroc.activities;

import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.lib.model.Feed;
import app.base.lib.util.AppUtils;
import app.ui.adapters.CommentAdapter;

import com.app.promomaroc.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A post: PagesActivity's page plus its details, comments, bookmark and share.
 */
public class PostViewActivity extends PagesActivity {

    // Null until the post has loaded
    private JSONObject post;
    // The post id without the "P" prefix, as the bookmarks store it
    private String bookmarkId;

    @Override
    protected void showPost(JSONObject page) {
        // The parent shows the page first, and the steps below only add the post-specific details.
        super.showPost(page);

        try {
            // These two fields are set before any other key is read. If a later key is missing,
            // the bookmark and share actions still work while the details stay partly filled.
            bookmarkId = page.getString("id");
            post = page;

            LinearLayout postDetails = (LinearLayout) findViewById(R.id.post_details);
            postDetails.setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.category)).setText(AppUtils.fromHtml(page.getString("category")));
            // post_by is used as a format pattern whose single argument is the author's
            // HTML-decoded text.
            String authorTitle = String.format(getString(R.string.post_by),
                    AppUtils.fromHtml(page.getString("author")));
            ((TextView) findViewById(R.id.post_author)).setText(authorTitle);
            // timeStamp is read as a string and parsed as milliseconds since the epoch, the same
            // unit getRelativeTimeSpanString compares with currentTimeMillis.
            long postTimeStamp = Long.parseLong(page.getString("timeStamp"));
            // With SECOND_IN_MILLIS as the minimum resolution, a post three hours old reads as "3
            // hours ago", while one 30 seconds old can still show seconds.
            CharSequence niceDateStr = DateUtils.getRelativeTimeSpanString(postTimeStamp,
                    System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
            ((TextView) findViewById(R.id.timestamp)).setText(
                    String.format(getString(R.string.publish_on), niceDateStr));

            // image_big is preferred, and the thumbnail is used only when image_big is absent or
            // JSON null. An empty image_big does not fall back to the thumbnail, and the
            // empty-string check then skips loading.
            String imagePath = null;
            if (!page.isNull("image_big")) {
                imagePath = page.getString("image_big");
            } else if (!page.isNull("thumbnail")) {
                imagePath = page.getString("thumbnail");
            }
            if (imagePath != null && !imagePath.isEmpty()) {
                ImageView feedImage = (ImageView) findViewById(R.id.feedImage1);
                Picasso.get().load(imagePath).into(feedImage);
            }

            // getJSONArray throws if comments is missing, which jumps to the catch before the
            // comment list is built.
            JSONArray commentArray = page.getJSONArray("comments");
            List<Feed> comments = new ArrayList<Feed>();
            for (int i = 0; i < commentArray.length(); i++) {
                JSONObject commentObj = (JSONObject) commentArray.get(i);

                Feed comment = new Feed();
                comment.setAuthor(commentObj.getString("author"));
                comment.setContent(commentObj.getString("content"));
                comment.setTimeStamp(commentObj.getString("timeStamp"));
                // isNull guards this read, so a JSON null profilePic reaches the adapter as Java
                // null instead of going through getString.
                comment.setProfilePic(commentObj.isNull("profilePic") ? null : commentObj.getString("profilePic"));
                comments.add(comment);
            }

            RecyclerView commentsView = (RecyclerView) findViewById(R.id.comments);
            // A new layout manager and adapter are set on each call, so a repeated showPost
            // replaces the list rather than appending to it.
            commentsView.setLayoutManager(new LinearLayoutManager(this));
            commentsView.setAdapter(new CommentAdapter(this, comments));
            commentsView.setVisibility(View.VISIBLE);

        } catch (JSONException err) {
            err.printStackTrace();
        }

        // This runs even when parsing failed, so onPrepareOptionsMenu re-reads post and the
        // bookmark store and relabels the item.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_post, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem bookmarkItem = menu.findItem(R.id.action_bookmark);
        // post is checked first, so no store lookup runs with the null bookmarkId before loading.
        // After that, the label follows whether AppUtils finds a saved entry under the id.
        if (post != null && AppUtils.loadJson(this, bookmarkId) != null) {
            bookmarkItem.setTitle(R.string.remove_bookmark);
        } else {
            bookmarkItem.setTitle(R.string.bookmark);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_bookmark) {
            if (post != null) {
                // The same lookup as onPrepareOptionsMenu decides the toggle: a saved entry is
                // removed, otherwise the whole post JSON is handed to saveOrUpdate.
                if (AppUtils.loadJson(this, bookmarkId) != null) {
                    AppUtils.removeEntry(this, bookmarkId);
                    Toast.makeText(getApplicationContext(), getString(R.string.bookmark_removed), Toast.LENGTH_LONG).show();
                } else {
                    AppUtils.saveOrUpdate(this, post);
                    Toast.makeText(getApplicationContext(), getString(R.string.bookmark_added), Toast.LENGTH_LONG).show();
                }
                // Relabels the menu item to match the new bookmark state.
                invalidateOptionsMenu();
            }
            // Returns true even when post is null, so the click is consumed and not passed on to
            // PagesActivity.
            return true;
        }

        if (item.getItemId() == R.id.action_share) {
            if (post != null) {
                try {
                    // A missing name or url only prints the stack trace, and nothing is shared.
                    AppUtils.shareText(this, post.getString("name"), post.getString("url"));
                } catch (JSONException err) {
                    err.printStackTrace();
                }
            }
            return true;
        }

        // Any other item goes to PagesActivity's handling.
        return super.onOptionsItemSelected(item);
    }
}
