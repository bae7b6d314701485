/*
 * Shows a list of articles in a RecyclerView, mixing header rows with article rows.
 * getItemViewType maps each article's divider flag to type 0 (divider) or type 1 (article). For
 * type 0, onCreateViewHolder inflates a divider layout; for type 1, it uses the layout id given to
 * the constructor, or else one of three layouts chosen by the stored feed view style.
 * onBindViewHolder switches on the holder's type and writes either the divider title or the
 * article's name, category, time, image and lock state. The "large" style also adds a custom font
 * and a description line, but only when no layout id was supplied.
 */
package app.ui.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.base.lib.model.Article;
import app.base.lib.util.AppUtils;

import com.app.promomaroc.R;
import com.app.promomaroc.app.AppConfig;
import com.app.promomaroc.app.AppController;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for feed items separated by divider rows.
 *
 */
public class MultiTypeFeedAdapter extends RecyclerView.Adapter<MultiTypeFeedAdapter.BaseFeedViewHolder> {

    private List<Article> items = new ArrayList<Article>();
    private Activity activity;
    /**
     * The value -1 means no custom row layout. Any positive id overrides the style-based choice in
     * onCreateViewHolder and turns off the large-style extras in onBindViewHolder.
     */
    private int layoutResId = -1;

    /**
     * Leaves layoutResId at -1, so article rows follow the stored feed view style.
     */
    public MultiTypeFeedAdapter(Activity activity, List<Article> items) {
        AppController.getInstance().getImageLoader();
        this.activity = activity;
        this.items = items;
    }

    /**
     * A layoutResId of zero or below behaves the same as the two-argument constructor.
     */
    public MultiTypeFeedAdapter(Activity activity, List<Article> items, int layoutResId) {
        AppController.getInstance().getImageLoader();
        this.activity = activity;
        this.items = items;
        this.layoutResId = layoutResId;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(BaseFeedViewHolder baseViewHolder, int i) {

        Article item = items.get(i);

        // The holder's type came from getItemViewType for this position, so each cast below
        // matches the holder class that onCreateViewHolder built for that type.
        if (baseViewHolder.getItemViewType() == 1) {
            FeedItemViewHolder feedViewHolder = (FeedItemViewHolder) baseViewHolder;
            feedViewHolder.nameView.setText(AppUtils.fromHtml(item.getName()));
            feedViewHolder.categoryView.setText(AppUtils.fromHtml(item.getCategory()));
            // The style is read again at bind time. It has to match the style used when this
            // holder was created, because descriptionView is looked up only for "large".
            String viewStyle = AppController.getInstance().getPreferencesHelper().getFeedViewStyle();
            switch (viewStyle) {
                case "large":
                    if (layoutResId <= 0) {
                        // The font is loaded from assets on every bind of a large row. The file
                        // must exist under assets/fonts, or createFromAsset throws.
                        Typeface font = Typeface.createFromAsset(activity.getAssets(),
                                "fonts/GenR102.ttf");
                        feedViewHolder.nameView.setTypeface(font);
                        // The size 24 is in scaled pixels, the default unit of setTextSize(float).
                        feedViewHolder.nameView.setTextSize(24);
                        // getDescription must not be null here; an empty string hides the description
                        // line.
                        if (item.getDescription().length() > 0) {
                            // Example: a description of "" has length 0 and hides the line, while
                            // "Sale" shows it as rendered HTML.
                            feedViewHolder.descriptionView.setVisibility(View.VISIBLE);
                            feedViewHolder.descriptionView.setText(AppUtils.fromHtml(item.getDescription()));
                        } else {
                            feedViewHolder.descriptionView.setVisibility(View.GONE);
                        }
                    }
            }
            // The timeStamp field must hold epoch milliseconds as a decimal string, or the parse
            // throws.
            CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(
                    Long.parseLong(item.getTimeStamp()), System.currentTimeMillis(),
                    1000l, DateUtils.FORMAT_ABBREV_RELATIVE);
            feedViewHolder.timestampView.setText(timeAgo);

            // Visibility is set in both branches because holders are recycled across articles.
            if (item.getImage() != null && !item.getImage().isEmpty()) {
                feedViewHolder.imageView.setVisibility(View.VISIBLE);
                Picasso.get()
                        .load(item.getImage())
                        .into(feedViewHolder.imageView);
            } else {
                feedViewHolder.imageView.setVisibility(View.GONE);
            }

            // A true flag shows the lock icon. The else branch hides it so that a holder reused
            // from a protected article does not keep the icon.
            if (item.getPasswordProtected() == Boolean.TRUE) {
                feedViewHolder.lockIcon.setVisibility(View.VISIBLE);
            } else {
                feedViewHolder.lockIcon.setVisibility(View.GONE);
            }
        } else if (baseViewHolder.getItemViewType() == 0) {
            DividerViewHolder dividerViewHolder = (DividerViewHolder) baseViewHolder;
            // Divider rows use only the divider title and ignore the article's other fields.
            dividerViewHolder.titleView.setText(AppUtils.fromHtml(item.getDividerTitle()));
        }

    }

    @Override
    public int getItemViewType(int position) {
        // getDivider must not return null, because unboxing a null value throws.
        if (items.get(position).getDivider())
        {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public BaseFeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Example: with layoutResId 0 and style "small", a type-1 row inflates listview_item. With
        // a positive layoutResId, that layout is used whatever the style is.
        if (viewType == 1) {
            View itemView;
            // A supplied layout must contain the ids the item holder uses (name, category,
            // timestamp, feedImage1, icon_lock and, when RTL is on, rtlView), since binding and
            // the constructor call methods on them.
            if (layoutResId > 0) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(layoutResId, parent, false);
            } else {
                itemView = null;
                // The stored style must be one of the three names handled below for itemView to be
                // assigned.
                String viewStyle = AppController.getInstance().getPreferencesHelper().getFeedViewStyle();
                switch (viewStyle) {
                    case "title-overlay":
                        itemView = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.listview_item_title_overlay, parent, false);
                        break;
                    case "large":
                        itemView = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.listview_item_large, parent, false);
                        break;
                    case "small":
                        itemView = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.listview_item, parent, false);
                        break;
                }
            }
            return new FeedItemViewHolder(itemView, viewType, activity);
        } else if (viewType == 0) {
            // Divider rows always use the same layout, whatever the style or layoutResId.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listview_divider, parent, false);
            return new DividerViewHolder(itemView, viewType, activity);
        }
        return null;
    }

    /**
     * Divider holders are made non-clickable and get no click listener, so taps on header rows do
     * nothing.
     */
    public class DividerViewHolder extends BaseFeedViewHolder implements View.OnClickListener  {

        TextView titleView;

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public DividerViewHolder(View itemView, int viewType, Context context) {
            super(itemView);
            itemView.setClickable(false);
            titleView = (TextView) itemView.findViewById(R.id.name);
        }

        @Override
        public void onClick(View v) {

        }

    }

    public class FeedItemViewHolder extends BaseFeedViewHolder implements View.OnClickListener  {

        TextView nameView;
        TextView categoryView;
        TextView timestampView;
        ImageView imageView;
        ImageView lockIcon;
        LinearLayout rtlLayout;
        TextView descriptionView;

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public FeedItemViewHolder(View itemView, int viewType, Context context) {
            super(itemView);
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
            nameView = (TextView) itemView.findViewById(R.id.name);
            categoryView = (TextView) itemView.findViewById(R.id.category);
            timestampView = (TextView) itemView.findViewById(R.id.timestamp);
            imageView = (ImageView) itemView.findViewById(R.id.feedImage1);
            lockIcon = (ImageView) itemView.findViewById(R.id.icon_lock);
            rtlLayout = (LinearLayout) itemView.findViewById(R.id.rtlView);
            // The RTL direction is applied once, when the holder is created; setLayoutDirection
            // needs API level 17, which the annotation marks.
            if (AppConfig.isRtl) {
                rtlLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }

            // descriptionView is looked up only for the large style and stays null for any other
            // style; onBindViewHolder touches it only under that same style.
            String viewStyle = AppController.getInstance().getPreferencesHelper().getFeedViewStyle();
            switch (viewStyle) {
                case "large":
                    descriptionView = (TextView) itemView.findViewById(R.id.txtDescription);
            }
        }

        @Override
        public void onClick(View v) {

        }

    }

    /**
     * A common supertype that lets onCreateViewHolder and onBindViewHolder deal with both row
     * kinds through one type. It only wraps the row view.
     */
    public class BaseFeedViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener  {

        public BaseFeedViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onClick(View v) {

        }
    }

}
