/*
 * Shows an in-memory list of video search results in a RecyclerView. onBindViewHolder takes the
 * entry at the bound position and fills in its title, channel, date, view count and duration. It
 * also loads the thumbnail by video id and sets a click handler that records an analytics event
 * before passing the id to the listener. Each holder keeps its row's id and title so that a
 * long-press context menu can share a short video link.
 */
package feed.reader.app.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.database.YouTubeSearchList;
import feed.reader.app.enums.EventAction;
import feed.reader.app.enums.EventCategory;
import feed.reader.app.listeners.VideoEventListener;
import feed.reader.app.utils.AppUtils;
import feed.reader.app.utils.MyDateUtils;
import feed.reader.app.utils.TypefaceUtils;

import java.util.List;

import timber.log.Timber;

public class VideoSearchRecyclerViewAdapter extends RecyclerView.Adapter<VideoSearchRecyclerViewAdapter.YouTubeViewHolder> {

    /**
     * Held by reference, not copied; it is read on every bind and every item count, so it must not
     * be null.
     */
    private List<YouTubeSearchList> mYoutubeSearchList;
    private VideoEventListener mVideoEventListener;
    private Activity mActivity;

    private Typeface mRobotoRegular;
    private Typeface mRobotoMedium;

    public VideoSearchRecyclerViewAdapter(Activity activity, List<YouTubeSearchList> youtubeSearchList) {

        this.mActivity = activity;
        this.mYoutubeSearchList = youtubeSearchList;

        mRobotoRegular = TypefaceUtils.getRobotoRegular();
        mRobotoMedium = TypefaceUtils.getRobotoMedium();
    }

    @Override
    public YouTubeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_video_search, parent, false);
        return new YouTubeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final YouTubeViewHolder holder, int position) {
        final int placeHolderColor = AppUtils.getPlaceholderColor(false);
        // position comes from RecyclerView and lies in 0..getItemCount()-1.
        final YouTubeSearchList youTubeSearchList = mYoutubeSearchList.get(position);

        String formatDate = youTubeSearchList.getDate();
        final String thumbnail = String.format("http://img.youtube.com/vi/%s/0.jpg", youTubeSearchList.getVideoId());

        // Id and title go on the holder for the context menu; the date is only formatted into a
        // local.
        holder.mVideoId = youTubeSearchList.getVideoId();
        holder.mTitle = youTubeSearchList.getTitle();

        try {
            // A result of 0 counts as no usable date. In that case, or when the relative text is
            // empty, flipDateTime is tried, and its result is used only if it is not empty. On any
            // exception the raw date string is shown.
            final long dateInMillis = MyDateUtils.timestampToMillis(formatDate, 0);
            final CharSequence prettyTime = DateUtils.getRelativeTimeSpanString(dateInMillis, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
            if (dateInMillis != 0 && !TextUtils.isEmpty(prettyTime)) {
                formatDate = prettyTime.toString();
            } else {
                final String flippedDate = MyDateUtils.flipDateTime(formatDate);
                if (!TextUtils.isEmpty(flippedDate)) {
                    formatDate = flippedDate;
                }
            }
        } catch (Exception e) {
            Timber.e("onBindViewHolder() error= %s", e.getMessage());
        }

        // GONE collapses the space and clears a duration left over from a recycled row.
        if (!TextUtils.isEmpty(youTubeSearchList.getDuration())) {
            holder.mDurationTextView.setText(youTubeSearchList.getDuration());
            holder.mDurationTextView.setTypeface(mRobotoMedium);
            holder.mDurationTextView.setVisibility(View.VISIBLE);
        } else {
            holder.mDurationTextView.setVisibility(View.GONE);
        }

        holder.mTitleTextView.setText(youTubeSearchList.getTitle());
        holder.mTitleTextView.setTypeface(mRobotoRegular);

        holder.mChannelTextView.setText(youTubeSearchList.getChannel());
        holder.mChannelTextView.setTypeface(mRobotoRegular);

        holder.mDateTextView.setText(formatDate);
        holder.mDateTextView.setTypeface(mRobotoRegular);

        holder.mViewsTextView.setText(youTubeSearchList.getViews());
        holder.mViewsTextView.setTypeface(mRobotoRegular);

        try {
            // The placeholder colour doubles as the error image; RGB_565 uses 2 bytes per pixel
            // instead of 4, and the try keeps a loader failure from ending the bind.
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

        // Tracking reads the holder fields while the listener gets the entry captured at bind
        // time; a new listener is set on each bind, so both come from the same row.
        holder.mViewRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tracking has its own try so that an analytics failure still lets the selection
                // reach the listener.
                try {
                    final String url = String.format("https://youtu.be/%s", holder.mVideoId);
                    final String label = String.format("%s ~ %s", holder.mTitle, url);
                    MyApplication.getInstance().trackEvent(EventCategory.YoutubeSearch.name(), EventAction.onPlay.name(), label);
                } catch (Exception e) {
                    Timber.e("onBindViewHolder(1) error= %s", e.getMessage());
                }

                // mVideoEventListener must be set through setListeners before a row is tapped,
                // because it is called without a null check.
                mVideoEventListener.onVideoSelected(youTubeSearchList.getVideoId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mYoutubeSearchList.size();
    }

    /**
     * Holds one row's views plus the last bound id and title; each bind overwrites them, so the
     * context menu follows the row being shown.
     */
    class YouTubeViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        public String mVideoId;
        public String mTitle;

        public final FrameLayout mViewRoot;
        public final ImageView mImageView;
        public final TextView mTitleTextView;
        public final TextView mChannelTextView;
        public final TextView mDateTextView;
        public final TextView mViewsTextView;
        public final TextView mDurationTextView;

        public YouTubeViewHolder(View view) {
            super(view);

            mViewRoot = (FrameLayout) view.findViewById(R.id.viewRoot);
            mImageView = (ImageView) view.findViewById(R.id.thumbnail);
            mTitleTextView = (TextView) view.findViewById(R.id.title);
            mChannelTextView = (TextView) view.findViewById(R.id.channel);
            mDateTextView = (TextView) view.findViewById(R.id.date);
            mViewsTextView = (TextView) view.findViewById(R.id.views);
            mDurationTextView = (TextView) view.findViewById(R.id.duration);

            // Registering the holder makes a long press on the item view build the menu below.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            // Inflated through the adapter's Activity; the header shows the bound row's title.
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
                            // The share item's title is used as the tracked action name, under the
                            // search category.
                            MyApplication.getInstance().trackEvent(EventCategory.YoutubeSearch.name(), share.getTitle().toString(), label);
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
     * A later call replaces the earlier listener.
     */
    public void setListeners(@NonNull VideoEventListener listener) {
        this.mVideoEventListener = listener;
    }
}
