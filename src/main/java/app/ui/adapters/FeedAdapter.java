/*
 * Shows a list of post records in a RecyclerView. Each row is an author card with a name, a
 * category label ending in " posts", a relative time and an optional thumbnail. Rows are inflated
 * from author_item, and the holder caches its views. When the app is set to right-to-left, the
 * holder also flips the row's inner layout direction once, at creation. onBindViewHolder fills the
 * cached views from the record at the bound position.
 */
package app.ui.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.base.lib.model.Post;
import app.base.lib.util.AppUtils;

import com.app.promomaroc.R;
import com.app.promomaroc.app.AppConfig;
import com.app.promomaroc.app.AppController;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the author list with post counts.
 *
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.FeedViewHolder> {

    /**
     * The constructor overwrites this with the caller's list, kept by reference rather than
     * copied.
     */
    private List<Post> items = new ArrayList<Post>();
    private Activity activity;

    public FeedAdapter(Activity activity, List<Post> items) {
        AppController.getInstance().getImageLoader();
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items before a row are added or
        // removed.
        return position;
    }

    @Override
    public void onBindViewHolder(FeedViewHolder feedViewHolder, int i) {

        Post item = items.get(i);

        feedViewHolder.nameView.setText(AppUtils.fromHtml(item.getName()));
        // The suffix is appended before HTML parsing, so a category of "12" shows as "12 posts",
        // and any markup in the category is rendered.
        feedViewHolder.categoryView.setText(AppUtils.fromHtml(item.getCategory() + " posts"));
        // The description field is read here as the time stamp. It must hold epoch milliseconds as
        // a decimal string, or Long.parseLong throws NumberFormatException and the bind fails.
        CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(
                Long.parseLong(item.getDescription()), System.currentTimeMillis(),
                1000l, DateUtils.FORMAT_ABBREV_RELATIVE);
        feedViewHolder.timestampView.setText(timeAgo);

        // A null or empty thumbnail hides the image; any other value goes to Picasso.
        if (item.getThumbnail() != null && !item.getThumbnail().isEmpty()) {
            // Visibility is set in both branches because a reused holder may carry the state of a
            // previous row.
            feedViewHolder.imageView.setVisibility(View.VISIBLE);
            Picasso.get()
                    .load(item.getThumbnail())
                    .into(feedViewHolder.imageView);
        } else {
            feedViewHolder.imageView.setVisibility(View.GONE);
        }

    }

    @Override
    public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.author_item, parent, false);
        return new FeedViewHolder(itemView, viewType, activity);
    }

    public static class FeedViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener  {

        TextView nameView;
        TextView categoryView;
        TextView timestampView;
        ImageView imageView;
        LinearLayout rtlLayout;
        TextView descriptionView;

        /**
         * The annotation covers setLayoutDirection, which needs API level 17. RTL is applied only
         * when a holder is created, so a later change to AppConfig.isRtl affects new holders only.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public FeedViewHolder(View itemView, int viewType, Context context) {
            super(itemView);
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
            nameView = (TextView) itemView.findViewById(R.id.name);
            categoryView = (TextView) itemView.findViewById(R.id.category);
            timestampView = (TextView) itemView.findViewById(R.id.timestamp);
            imageView = (ImageView) itemView.findViewById(R.id.feedImage1);
            rtlLayout = (LinearLayout) itemView.findViewById(R.id.rtlView);
            if (AppConfig.isRtl) {
                rtlLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
            descriptionView = (TextView)itemView.findViewById(R.id.txtDescription);
        }

        @Override
        public void onClick(View v) {

        }

    }

}
