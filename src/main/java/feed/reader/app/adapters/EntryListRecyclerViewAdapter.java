/*
 * Binds rows of an entry cursor to card views in a RecyclerView list. The constructor and
 * swapCursor turn the column names in from into cursor indices. onBindViewHolder reads those
 * indices by fixed position to fill each ViewHolder with the entry's id, title, date, link, image,
 * unread and favorite state. Binding styles the card by read state, loads the image with Picasso
 * and turns the timestamp into relative text. Clicks and context menus go to the listeners given
 * by setListeners, which must be called before the user taps or long-presses a card.
 */
package feed.reader.app.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import feed.reader.app.R;
import feed.reader.app.listeners.EntryContextListener;
import feed.reader.app.listeners.EntryEventListener;
import feed.reader.app.utils.AppUtils;
import feed.reader.app.utils.MyDateUtils;
import feed.reader.app.utils.TypefaceUtils;

import timber.log.Timber;

public class EntryListRecyclerViewAdapter extends CursorRecyclerAdapter<EntryListRecyclerViewAdapter.ViewHolder> {
    private Activity mActivity;
    private int mLayout;
    private String[] mOriginalFrom;
    /**
     * Column indices in the same order as mOriginalFrom; null while there is no cursor.
     */
    private int[] mFrom;
    private Typeface mRobotoRegular;
    private Typeface mRobotoLight;
    private Typeface mRobotoSlabRegular;
    private Typeface mRobotoSlabLight;
    /**
     * Resolved once from the activity theme at construction and final, so later theme changes do
     * not reach this adapter.
     */
    private final int colorPrimary;
    private final int colorSecondary;
    private EntryEventListener mEntryEventListener;
    private EntryContextListener mEntryContextListener;

    public EntryListRecyclerViewAdapter(Activity c, int layout, Cursor data, String[] from) {
        super(data);
        mActivity = c;
        mLayout = layout;
        mOriginalFrom = from;
        findColumns(data, from);

        mRobotoSlabRegular = TypefaceUtils.getRobotoSlabRegular();
        mRobotoSlabLight = TypefaceUtils.getRobotoSlabLight();
        mRobotoRegular = TypefaceUtils.getRobotoRegular();
        mRobotoLight = TypefaceUtils.getRobotoLight();

        Resources.Theme theme = mActivity.getTheme();
        TypedValue typedValue = new TypedValue();
        // The same TypedValue is reused, so its data is copied into colorPrimary before the second
        // resolve overwrites it.
        theme.resolveAttribute(R.attr.appTextColorPrimary, typedValue, true);
        colorPrimary = typedValue.data;
        theme.resolveAttribute(R.attr.appTextColorSecondary, typedValue, true);
        colorSecondary = typedValue.data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, Cursor cursor) {
        // Positions are fixed: 0 id, 1 title, 2 date, 3 url, 4 image url, 5 unread, 6 favorite.
        // The from array passed in must list its column names in this order.
        final int[] from = mFrom;

        final int placeHolderColor = AppUtils.getPlaceholderColor(false);

        holder.mId = cursor.getInt(from[0]);
        holder.mTitle = cursor.getString(from[1]);
        holder.mDate = cursor.getString(from[2]);
        holder.mUrl = cursor.getString(from[3]);
        holder.mImageUrl = cursor.getString(from[4]);
        // Only exactly 1 counts as true; 0 or any other value reads as read and not favorite.
        holder.mUnread = cursor.getInt(from[5]) == 1;
        holder.mFavorite = cursor.getInt(from[6]) == 1;

        try {
            // Passing 0L as the fallback means an unparsable date yields 0, which the check below
            // sends to the flipped-date path.
            holder.dateInMillis = MyDateUtils.timestampToMillis(holder.mDate, 0L);
            // Computed relative to now with second resolution; e.g. a date 90 seconds old shows as
            // relative text such as "1 minute ago".
            holder.prettyTime = DateUtils.getRelativeTimeSpanString(holder.dateInMillis, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
            // When no relative text can be made, the raw date is replaced by its flipped form if
            // there is one, otherwise it is shown as stored. An exception keeps whatever mDate
            // held at that point.
            if ((holder.dateInMillis == 0) || TextUtils.isEmpty(holder.prettyTime)) {
                String flippedDate = MyDateUtils.flipDateTime(holder.mDate);
                if (!TextUtils.isEmpty(flippedDate))
                    holder.mDate = flippedDate;
            } else {
                holder.mDate = holder.prettyTime.toString();
            }
        } catch (Exception e) {
            Timber.e("onBindViewHolder() error= %s", e.getMessage());
        }

        holder.mTitleTextView.setText(holder.mTitle);
        holder.mDateTextView.setText(holder.mDate);

        // Unread entries use the primary colour and regular weights; read entries use the
        // secondary colour and light weights.
        if (holder.mUnread) {
            holder.mTitleTextView.setTextColor(colorPrimary);
            holder.mTitleTextView.setTypeface(mRobotoSlabRegular);
            holder.mDateTextView.setTypeface(mRobotoRegular);
        } else {
            holder.mTitleTextView.setTextColor(colorSecondary);
            holder.mTitleTextView.setTypeface(mRobotoSlabLight);
            holder.mDateTextView.setTypeface(mRobotoLight);
        }

        if (!TextUtils.isEmpty(holder.mImageUrl)) {
            holder.mImageView.setVisibility(View.VISIBLE);
            try {
                Picasso.with(holder.mImageView.getContext())
                        .load(holder.mImageUrl)
                        .placeholder(placeHolderColor)
                        .error(placeHolderColor)
                        .fit()
                        .centerCrop()
                        .into(holder.mImageView);
            } catch (Exception e) {
                // A request that fails to start hides the image; a failed download shows the
                // error colour.
                holder.mImageView.setVisibility(View.GONE);
                Timber.e("onBindViewHolder(0) error= %s", e.getMessage());
            }
        } else {
            // Hiding the view is needed because holders are recycled and may still be visible from
            // an earlier row that had an image.
            holder.mImageView.setVisibility(View.GONE);
        }

        holder.mFavoriteView.setVisibility(holder.mFavorite ? View.VISIBLE : View.GONE);

        // A new listener is set on each bind and reads holder.mId only at click time, so a
        // recycled holder reports the entry it was bound to last.
        holder.mCardRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEntryEventListener.onEntrySelected(holder.mId);
            }
        });
    }

    /**
     * Keeps the row's data after binding, so the context menu can use the id, title, favorite and
     * unread state without the cursor.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public final CardView mCardRoot;
        public final ImageView mImageView;
        public final View mFavoriteView;
        public final TextView mTitleTextView;
        public final TextView mDateTextView;

        public int mId;
        public String mTitle;
        public String mUrl;
        public String mImageUrl;
        public String mDate;
        public boolean mUnread;
        public boolean mFavorite;

        public CharSequence prettyTime;
        public long dateInMillis;

        public ViewHolder(View v) {
            super(v);
            mCardRoot = (CardView) v.findViewById(R.id.cardRoot);
            mImageView = (ImageView) v.findViewById(R.id.imageView);
            mFavoriteView = v.findViewById(R.id.favorite);
            mTitleTextView = (TextView) v.findViewById(R.id.titleTextView);
            mDateTextView = (TextView) v.findViewById(R.id.dateTextView);

            v.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener learns the id first, so it can tell which entry a later menu choice
            // refers to.
            mEntryContextListener.onEntryContextMenuCreated(mId);

            mActivity.getMenuInflater().inflate(R.menu.context_entry, menu);
            menu.setHeaderTitle(mTitle);
            menu.setGroupVisible(R.id.context_group_entry_list, true);

            // Menu titles name the opposite of the current state; e.g. a favorite entry offers the
            // non-favorite toggle.
            MenuItem like = menu.findItem(R.id.context_selection_toggle_favorite);
            if (like != null) {
                like.setTitle(mFavorite ? R.string.context_toggle_non_favorite : R.string.context_toggle_favorite);
            }

            MenuItem toggleUnread = menu.findItem(R.id.context_selection_toggle_unread);
            if (toggleUnread != null) {
                toggleUnread.setTitle(mUnread ? R.string.context_toggle_read : R.string.context_toggle_unread);
            }
        }
    }

    private void findColumns(Cursor c, String[] from) {
        if (c != null) {
            final int count = from.length;
            // The array is reused when the column count is unchanged and rebuilt otherwise.
            if (mFrom == null || mFrom.length != count) {
                mFrom = new int[count];
            }
            for (int i = 0; i < count; i++) {
                // getColumnIndexOrThrow throws IllegalArgumentException when a named column is
                // missing from the cursor.
                mFrom[i] = c.getColumnIndexOrThrow(from[i]);
            }
        } else {
            mFrom = null;
        }
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // Indices are recomputed before the base class takes the new cursor, so they already match
        // it when rows are bound from it.
        findColumns(c, mOriginalFrom);
        return super.swapCursor(c);
    }

    public void setListeners(@NonNull EntryEventListener entryEventListener,
                             @NonNull EntryContextListener entryContextListener) {
        mEntryEventListener = entryEventListener;
        mEntryContextListener = entryContextListener;
    }
}
