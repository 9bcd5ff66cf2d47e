/*
 * Binds rows of a video cursor to card views in a RecyclerView. The constructor and swapCursor
 * resolve the requested column names to cursor indexes once, and each bind reads five columns by
 * those indexes. A bind turns the date into relative text, loads a thumbnail by video id and sets
 * a click handler that records an analytics event and then passes the id to the listener. Each
 * ViewHolder keeps the id and title of the row it shows, so its long-press context menu can share
 * that row.
 */
package feed.reader.app.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.enums.EventAction;
import feed.reader.app.enums.EventCategory;
import feed.reader.app.listeners.VideoEventListener;
import feed.reader.app.utils.AppUtils;
import feed.reader.app.utils.MyDateUtils;
import feed.reader.app.utils.TypefaceUtils;

import timber.log.Timber;

public class VideoListRecyclerViewAdapter extends CursorRecyclerAdapter<VideoListRecyclerViewAdapter.ViewHolder> {

    private VideoEventListener mVideoEventListener;
    private Activity mActivity;
    private Typeface mRobotoMedium;
    private Typeface mRobotoLight;
    private int mLayout;
    /**
     * Cursor column indexes in the same order as mOriginalFrom, rebuilt by findColumns when the
     * cursor changes; onBindViewHolder expects at least five entries in the order id, title, date,
     * duration, views.
     */
    private int[] mFrom;

    /**
     * Column names kept so that swapCursor can resolve them again against a new cursor.
     */
    private String[] mOriginalFrom;

    public VideoListRecyclerViewAdapter(Activity activity, int layout, Cursor c, String[] from) {
        super(c);
        mActivity = activity;
        mLayout = layout;
        mOriginalFrom = from;
        // Resolved here so the first bind can index columns directly; a null cursor leaves mFrom
        // null until swapCursor supplies a cursor.
        findColumns(c, from);

        mRobotoMedium = TypefaceUtils.getRobotoMedium();
        mRobotoLight = TypefaceUtils.getRobotoLight();
    }

    @Override
    public VideoListRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayout, parent, false);
        return new VideoListRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, Cursor cursor) {

        final int[] from = mFrom;
        int placeHolderColor = AppUtils.getPlaceholderColor(false);

        // Column order: video id, title, date, duration, views
        holder.mVideoId = cursor.getString(from[0]);
        holder.mTitle = cursor.getString(from[1]);
        holder.mDate = cursor.getString(from[2]);
        holder.mDuration = cursor.getString(from[3]);
        holder.mViews = cursor.getString(from[4]);
        final String thumbnail = String.format("http://img.youtube.com/vi/%s/0.jpg", holder.mVideoId);

        try {
            // A result of 0 counts as no usable date. In that case, or when the relative text is
            // empty, the raw value goes through flipDateTime and stays as read if that returns
            // empty. An exception also leaves mDate as read from the cursor.
            holder.dateInMillis = MyDateUtils.timestampToMillis(holder.mDate, 0);
            // Relative text measured against the current time at one-second resolution, such as "5
            // minutes ago".
            holder.prettyTime = DateUtils.getRelativeTimeSpanString(holder.dateInMillis, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
            if (holder.dateInMillis != 0 && !TextUtils.isEmpty(holder.prettyTime)) {
                holder.mDate = holder.prettyTime.toString();
            } else {
                final String flippedDate = MyDateUtils.flipDateTime(holder.mDate);
                if (!TextUtils.isEmpty(flippedDate)) {
                    holder.mDate = flippedDate;
                }
            }
        } catch (Exception e) {
            Timber.e("onBindViewHolder() error= %s", e.getMessage());
        }

        // GONE both collapses the space and clears a duration left from the previous row this
        // recycled holder showed.
        if (!TextUtils.isEmpty(holder.mDuration)) {
            holder.mDurationTextView.setText(holder.mDuration);
            holder.mDurationTextView.setTypeface(mRobotoMedium);
            holder.mDurationTextView.setVisibility(View.VISIBLE);
        } else {
            holder.mDurationTextView.setVisibility(View.GONE);
        }

        holder.mTitleTextView.setText(holder.mTitle);
        holder.mTitleTextView.setTypeface(mRobotoMedium);

        holder.mDateTextView.setText(holder.mDate);
        holder.mDateTextView.setTypeface(mRobotoLight);

        holder.mViewsTextView.setText(holder.mViews);
        holder.mViewsTextView.setTypeface(mRobotoLight);

        try {
            // The placeholder colour doubles as the error image; fit with centerCrop scales to the
            // view's measured size, and RGB_565 uses 2 bytes per pixel instead of 4. The try keeps
            // a loader failure from ending the bind.
            Picasso.with(holder.mImageView.getContext())
                    .load(thumbnail)
                    .placeholder(placeHolderColor)
                    .error(placeHolderColor)
                    .fit()
                    .centerCrop()
                    .config(Bitmap.Config.RGB_565)
                    .into(holder.mImageView);
        } catch (Exception e) {
            Timber.e("onBindViewHolder(0) error= %s", e.getMessage());
        }

        // A new listener is set on every bind; it reads the holder fields at click time, so it
        // acts on the row currently bound to this holder.
        holder.mCardRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Tracking has its own try so that an analytics failure still lets the selection
                // reach the listener below.
                try {
                    final String url = String.format("https://youtu.be/%s", holder.mVideoId);
                    final String label = String.format("%s ~ %s", holder.mTitle, url);
                    MyApplication.getInstance().trackEvent(EventCategory.YouTubeList.name(), EventAction.onPlay.name(), label);
                } catch (Exception e) {
                    Timber.e("onBindViewHolder(1) error= %s", e.getMessage());
                }


                mVideoEventListener.onVideoSelected(holder.mVideoId);
            }
        });
    }

    /***
     * This method takes the original list of columns to query from the database,
     * and finds the columns in the cursor to avoid having to look up the string
     * column name every time we want to access it.
     *
     * @param cursor the {@link Cursor} to pull columns from
     * @param from   A list of columns to retrieve from the cursor.
     */
    private void findColumns(Cursor cursor, String[] from) {
        // Reuses the index array when the column count is unchanged; getColumnIndexOrThrow throws
        // IllegalArgumentException if a named column is absent from the cursor.
        if (cursor != null) {
            final int count = from.length;
            if (mFrom == null || mFrom.length != count) {
                mFrom = new int[count];
            }

            for (int i = 0; i < count; i++) {
                mFrom[i] = cursor.getColumnIndexOrThrow(from[i]);
            }
        } else {
            mFrom = null;
        }
    }

    /*** Overridden so that columns are updated when the cursor is swapped ***/
    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Indexes are resolved before the parent swaps, so mFrom already matches the new cursor
        // when rows are bound against it.
        findColumns(cursor, mOriginalFrom);
        return super.swapCursor(cursor);
    }

    /**
     * Holds one card's views plus the values of the last bound row; each bind overwrites those
     * values, so the context menu always describes the row being shown.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        /**
         * Intermediate date values from the last bind; they are read only inside onBindViewHolder.
         */
        public long dateInMillis;
        public CharSequence prettyTime;

        public String mVideoId;
        public String mTitle;
        public String mDate;
        public String mDuration;
        public String mViews;

        public final CardView mCardRoot;
        public final ImageView mImageView;
        public final TextView mTitleTextView;
        public final TextView mDateTextView;
        public final TextView mDurationTextView;
        public final TextView mViewsTextView;

        public ViewHolder(View view) {
            super(view);

            mCardRoot = (CardView) view.findViewById(R.id.cardRoot);
            mImageView = (ImageView) view.findViewById(R.id.thumbnail);
            mTitleTextView = (TextView) view.findViewById(R.id.title);
            mDateTextView = (TextView) view.findViewById(R.id.date);
            mDurationTextView = (TextView) view.findViewById(R.id.duration);
            mViewsTextView = (TextView) view.findViewById(R.id.views);

            // Registering the holder makes a long press on the item view build the menu below.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            // Inflated through the adapter's Activity; the header shows the title of the currently
            // bound row.
            final MenuInflater inflater = mActivity.getMenuInflater();
            inflater.inflate(R.menu.context_video, menu);

            menu.setHeaderTitle(mTitle);

            final MenuItem share = menu.findItem(R.id.context_selection_share);
            if (share != null) {
                share.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        final String url = String.format("https://youtu.be/%s", mVideoId);

                        try {
                            final String label = String.format("%s ~ %s", mTitle, url);
                            // The share item's title is used as the tracked action name.
                            MyApplication.getInstance().trackEvent(EventCategory.YouTubeList.name(), share.getTitle().toString(), label);
                        } catch (Exception e) {
                            Timber.e("onMenuItemClick() error= %s", e.getMessage());
                        }

                        // Sharing runs even if tracking failed; returning true marks the click as
                        // handled.
                        AppUtils.share(mActivity, mTitle, url);

                        return true;
                    }
                });
            }
        }
    }

    /**
     * Must be called before the first card is tapped, because onClick calls the listener without a
     * null check; a later call replaces the earlier listener.
     */
    public void setListeners(@NonNull VideoEventListener listener) {
        this.mVideoEventListener = listener;
    }

}
