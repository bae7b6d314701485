/*
 * Shows a list of comment records in a RecyclerView, one inflated row per record.
 * onCreateViewHolder inflates the commentview_item layout, and the holder looks up its author,
 * content, timestamp and picture views once. onBindViewHolder then fills those views from the
 * record at the bound position: author and content as HTML, the time stamp as a relative span, and
 * the picture through Picasso. The adapter reads the list it was given and never changes it.
 */
package app.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.base.lib.model.Feed;
import app.base.lib.util.AppUtils;

import com.app.promomaroc.R;
import com.app.promomaroc.app.AppController;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the comment list.
 *
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

    /**
     * The constructor replaces this list with the caller's list, held by reference, so the
     * caller's later changes show up on the next count or bind.
     */
    private List<Feed> items = new ArrayList<Feed>();
    private Activity activity;

    /**
     * A null list is stored as is and makes getItemCount throw on the first layout pass.
     */
    public CommentAdapter(Activity activity, List<Feed> items) {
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
        // The id is the position itself, so an item's id changes whenever rows are inserted or
        // removed before it.
        return position;
    }

    @Override
    public void onBindViewHolder(CommentViewHolder commentViewHolder, int i) {

        Feed item = items.get(i);

        // Author and content go through AppUtils.fromHtml, so markup in them is rendered rather
        // than shown literally.
        commentViewHolder.authorView.setText(AppUtils.fromHtml(item.getAuthor()));
        commentViewHolder.contentView.setText(AppUtils.fromHtml(item.getContent()));
        // The time stamp must be epoch milliseconds as a decimal string; other text makes the parse
        // throw.
        CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(
                Long.parseLong(item.getTimeStamp()), System.currentTimeMillis(),
                1000l, DateUtils.FORMAT_ABBREV_RELATIVE);
        // Example: a time stamp 90,000 ms before now, with one-second resolution and the
        // abbreviated flag, reads as about one minute ago in short form.
        commentViewHolder.timestampView.setText(timeAgo);

        // A null or empty image url hides the profile picture; any other value is handed to Picasso.
        if (item.getProfilePic() != null && !item.getProfilePic().isEmpty()) {
            // Both branches set visibility because holders are recycled; a holder hidden for an
            // earlier row would otherwise stay hidden.
            commentViewHolder.imageView.setVisibility(View.VISIBLE);
            Picasso.get()
                    .load(item.getProfilePic())
                    .into(commentViewHolder.imageView);
        } else {
            commentViewHolder.imageView.setVisibility(View.GONE);
        }

    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.commentview_item, parent, false);
        return new CommentViewHolder(itemView, viewType, activity);
    }

    public static class CommentViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener  {

        TextView authorView;
        TextView timestampView;
        TextView contentView;
        ImageView imageView;

        /**
         * The row is made clickable and sends clicks to this holder's onClick, and the four views
         * are cached here so that binding avoids repeated lookups.
         */
        public CommentViewHolder(View itemView, int viewType, Context context) {
            super(itemView);
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
            authorView = (TextView) itemView.findViewById(R.id.author);
            contentView = (TextView) itemView.findViewById(R.id.content);
            timestampView = (TextView) itemView.findViewById(R.id.timestamp);
            imageView = (ImageView) itemView.findViewById(R.id.profilePic);
        }

        @Override
        public void onClick(View v) {

        }

    }

}
