/*
 * Shows entries one page at a time in a swipeable pager, built over a single database cursor of
 * entry ids. createCursor picks the rows from the category, view mode, favorites type and search
 * query. onCreateView restores those settings, rebuilds the cursor, opens the pager at the
 * selected entry and reports page changes to the two listener interfaces the host context
 * implements. The pager adapter, the page listener and the navigation methods all move the same
 * cursor, so each of them repositions it before reading. The cursor is closed when the view is
 * rebuilt and in onDestroy.
 */
package feed.reader.app.ui.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.listeners.EntryDetailPagerListener;
import feed.reader.app.listeners.EntryEventListener;
import feed.reader.app.ui.MainActivity;
import feed.reader.app.utils.PrefUtils;

import timber.log.Timber;

public class EntryDetailViewPagerFragment extends Fragment {
    /**
     * Compared with MainActivity.FAVORITES to decide whether only favorites are listed.
     */
    private int mType;
    private int mCategoryId;
    /**
     * Id of the entry currently shown. Zero means none was requested, so the first row is chosen.
     */
    private int mEntryId;
    private String mSearchQuery = "";

    /**
     * Shared by the adapter, the page listener and the navigation methods. Its position is
     * whatever the last caller left, so code reading it must move it first.
     */
    private Cursor mCursor;

    private EntryEventListener mEntryEventListener;
    private EntryDetailPagerListener mEntryDetailPagerListener;

    public EntryDetailViewPagerFragment() {
    }

    /**
     * Argument keys match the keys written by onSaveInstanceState, so onCreateView reads both
     * sources the same way.
     */
    public static EntryDetailViewPagerFragment newInstance(final int type, final int categoryId, final int entryId,
            final String searchQuery) {
        final EntryDetailViewPagerFragment frag = new EntryDetailViewPagerFragment();
        final Bundle b = new Bundle();
        b.putInt("b:type", type);
        b.putInt("b:categoryId", categoryId);
        b.putInt("b:entryId", entryId);
        b.putString("b:searchQuery", searchQuery);
        frag.setArguments(b);
        return frag;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_viewpager, container, false);
        int position = 0;

        // Saved state takes priority over arguments. A missing category falls back to 1, which
        // createCursor treats as the single-feed case.
        if (savedInstanceState != null) {
            mType = savedInstanceState.getInt("b:type");
            mEntryId = savedInstanceState.getInt("b:entryId", 0);
            mCategoryId = savedInstanceState.getInt("b:categoryId", 1);
            mSearchQuery = savedInstanceState.getString("b:searchQuery");
        }

        // Arguments only fill values that are still unset (zero or negative, or an empty query).
        // So a valid saved value is never overwritten.
        if (mType <= 0) {
            mType = getArguments().getInt("b:type");
        }

        if (mEntryId <= 0) {
            mEntryId = getArguments().getInt("b:entryId");
        }

        if (mCategoryId <= 0) {
            mCategoryId = getArguments().getInt("b:categoryId");
        }

        if (TextUtils.isEmpty(mSearchQuery)) {
            mSearchQuery = getArguments().getString("b:searchQuery");
        }

        // A recreated view gets a new cursor, so the previous one is closed first.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        this.mCursor = createCursor();

        final EntryDetailPagerAdapter adapter = new EntryDetailPagerAdapter(getChildFragmentManager());

        // Linear scan for the row whose _id matches. If no row matches, position stays 0 but the
        // listeners are still told about the requested id.
        if (mEntryId != 0) {
            // Set viewPager to the selected entryId position
            if (mCursor.moveToFirst()) {
                while (!mCursor.isAfterLast()) {
                    if (mCursor.getInt(mCursor.getColumnIndex("_id")) == mEntryId) {
                        position = mCursor.getPosition();
                        break;
                    }
                    mCursor.moveToNext();
                }

                mEntryDetailPagerListener.onPageSelected(position);
                mEntryEventListener.onEntrySelected(mEntryId, false);
            }
        } else if (mCursor.moveToFirst()) {
            // Set viewPager to the first item
            mEntryId = mCursor.getInt(mCursor.getColumnIndex("_id"));
            // With no requested entry, the first row's id becomes the selection and the pager
            // stays at position 0.
            mEntryEventListener.onEntrySelected(mEntryId, false);
        }

        final ViewPager mViewPager = view.findViewById(R.id.view_pager);
        mViewPager.setAdapter(adapter);
        // Set before the listener is added, so this initial jump does not fire onPageSelected
        // again. The listeners were already notified above.
        mViewPager.setCurrentItem(position);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset,
                    final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                mEntryDetailPagerListener.onPageSelected(position);

                // The listener is told the position first. Then the cursor is moved to that row,
                // and mEntryId and onEntrySelected follow the new page's id.
                if (mCursor.moveToPosition(position)) {
                    final int entryId = mCursor.getInt(mCursor.getColumnIndex("_id"));
                    mEntryId = entryId;
                    mEntryEventListener.onEntrySelected(entryId, false);
                }
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the live values, including an id changed by swiping, so a recreated view reopens
        // on the same entry.
        outState.putInt("b:type", mType);
        outState.putInt("b:entryId", mEntryId);
        outState.putInt("b:categoryId", mCategoryId);
        outState.putString("b:searchQuery", mSearchQuery);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // A context that does not implement both interfaces only logs the failed cast instead of
        // throwing.
        try {
            mEntryEventListener = (EntryEventListener) context;
            mEntryDetailPagerListener = (EntryDetailPagerListener) context;
        } catch (final Exception e) {
            Timber.e("onAttach() %s must implement EntryEventListener. error= %s", context.toString(), e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Any failure while recording the screen view is logged so that resuming goes on.
            MyApplication.getInstance().trackScreenView(EntryDetailViewPagerFragment.class.getSimpleName());
        } catch (final Exception e) {
            Timber.e("onResume() error= %s", e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the cursor when the fragment itself goes away, not only when its view is
        // rebuilt.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
    }

    /**
     * Reflects swipes, setEntryId and the first-row default chosen in onCreateView.
     */
    public int getSelectedEntryId() {
        return mEntryId;
    }

    /**
     * Set selected entry id for item position.
     *
     * @param entryId int selected entryId
     */
    public void setEntryId(final int entryId) {
        // Needs the view to exist, since the pager is looked up from getView. Moving the pager
        // triggers onPageSelected, which notifies the listeners.
        mEntryId = entryId;
        final int position = getEntryIdPosition(entryId);
        ViewPager pager = getView().findViewById(R.id.view_pager);
        pager.setCurrentItem(position);
    }

    /**
     * Retrieve position of the entryId in the cursor.
     *
     * @param entryId int selected entryId
     * @return int entryId position, or -1 if not found
     */
    public int getEntryIdPosition(final int entryId) {
        // An empty cursor is already after the last row, so the loop is skipped and -1 is
        // returned.
        int position = -1;

        mCursor.moveToFirst();

        while (!mCursor.isAfterLast()) {
            if (mCursor.getInt(mCursor.getColumnIndex("_id")) == entryId) {
                position = mCursor.getPosition();
                break;
            }
            mCursor.moveToNext();
        }

        return position;
    }

    /**
     * Select the next or previous entry in the cursor, if there is one.
     *
     * @param next true for next
     */
    public void selectEntry(final boolean next) {
        // For example, current row 3 becomes 4 for next or 2 for previous. Going before row 0, or
        // past the last row, fails moveToPosition and nothing changes.
        int position = getEntryIdPosition(mEntryId);
        if (position != -1) {
            if (next) {
                position++;
            } else {
                position--;
            }

            if (mCursor.moveToPosition(position)) {
                setEntryId(mCursor.getInt(mCursor.getColumnIndex("_id")));
            }
        }
    }

    /**
     * Create cursor based on parameters which are set.
     *
     * @return Cursor cursor
     */
    public Cursor createCursor() {
        final DatabaseHelper dh = DatabaseHelper.getInstance(MyApplication.getInstance().getContext());

        String selection;
        String selectionArgument;

        // Ids above 1 filter by category. Otherwise the rows are limited to feed 1.
        if (mCategoryId > 1) {
            selection = "(entries.category_id = ?)";
            selectionArgument = String.valueOf(mCategoryId);
        } else {
            selection = "feed_id = ?";
            selectionArgument = String.valueOf(1);
        }

        final String mViewMode = PrefUtils.getViewMode();

        // The unread-only filter is skipped while searching, so search results include entries
        // that were already read.
        if ("unread".equals(mViewMode) && TextUtils.isEmpty(mSearchQuery)) {
            selection += "AND (unread = 1)";
        }

        // FAVORITES restricts the pages to favorites.
        if (MainActivity.FAVORITES == mType) {
            selection += "AND (favorite = 1)";
        }

        String mOrderBy;
        // Oldest first sorts by updated ascending. Otherwise the newest entries come first.
        if (PrefUtils.isOldestFirst()) {
            mOrderBy = "updated";
        } else {
            mOrderBy = "updated DESC";
        }

        if (TextUtils.isEmpty(mSearchQuery)) {
            return dh.getDatabase().query("entries LEFT JOIN feed ON (feed_id = feed._id)",
                    new String[]{"entries._id", "feed.title AS feed_title"}, selection,
                    new String[]{selectionArgument}, null, null, mOrderBy);
        } else {
            // The query is bound twice, once for the title and once for the content, and wrapped
            // in % so it matches anywhere in the text. Only the id column is returned here.
            return dh.getDatabase().query("entries LEFT JOIN feed ON (feed_id = feed._id)",
                    new String[]{"entries._id"},
                    selection + " AND (entries.title LIKE '%' || ? || '%' OR content LIKE '%' || ? || '%')",
                    new String[]{selectionArgument, mSearchQuery, mSearchQuery}, null, null, mOrderBy);
        }
    }

    /**
     * Builds one detail fragment per cursor row. The state adapter lets pages that are far from
     * view drop their fragments.
     */
    private class EntryDetailPagerAdapter extends FragmentStatePagerAdapter {

        public EntryDetailPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            // Moves the shared cursor, so the listener or methods that read it afterwards
            // reposition it themselves.
            if (mCursor.moveToPosition(position)) {
                return EntryDetailFragment.newInstance(
                        mCursor.getInt(mCursor.getColumnIndex("_id")));
            }
            return null;
        }

        @Override
        public int getCount() {
            // The page count is the row count, so it is fixed until the cursor is rebuilt in
            // onCreateView.
            return mCursor.getCount();
        }
    }
}
