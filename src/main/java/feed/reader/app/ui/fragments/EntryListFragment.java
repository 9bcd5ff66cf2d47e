/*
 * Shows a scrollable grid of feed entries read from the local SQLite database, filtered by
 * category or feed, by unread and favorite flags, and by an optional search text. Every reload
 * goes through refresh(), which closes the current cursor, builds a new one with createCursor()
 * and hands it to the adapter. Lifecycle callbacks, the search box, preference changes and sync
 * broadcasts all end up calling it. Pull-to-refresh and the refresh menu item start
 * FetcherService, and broadcasts carrying the ALLOWED_ACTIONS strings move the spinner and trigger
 * reloads. mCursor is owned here: each replacement closes the old one, and onDestroy closes the
 * last.
 */
package feed.reader.app.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.adapters.EntryListRecyclerViewAdapter;
import feed.reader.app.database.Category;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.enums.EventCategory;
import feed.reader.app.listeners.EntryContextListener;
import feed.reader.app.listeners.EntryEventListener;
import feed.reader.app.services.FetcherService;
import feed.reader.app.ui.MainActivity;
import feed.reader.app.utils.AppUtils;
import feed.reader.app.utils.NetworkUtils;
import feed.reader.app.utils.PrefUtils;
import feed.reader.app.views.GridSpacingItemDecoration;
import feed.reader.app.views.RecyclerEmptyErrorView;

import java.util.Arrays;

import timber.log.Timber;

public class EntryListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Registered as the receiver's filter in onResume; onReceive compares the incoming action
     * against these same literal strings.
     */
    public static final String[] ALLOWED_ACTIONS = new String[]{"SYNC_START", "SYNC_FINISH", "REFRESH_ENTRY_LIST"};
    /**
     * Filled from saved state or arguments in onCreateView; a value of 0 or below counts as unset
     * there.
     */
    private int mType, mCategoryId;
    /**
     * Used instead of the category when mCategoryId is 1 or less, and to match refresh requests
     * and broadcasts. It starts at 1 and no code here changes it.
     */
    private int mFeedId = 1;
    /**
     * Entry to scroll to on resume, taken over from MyApplication.mSelectedEntryId.
     */
    private int mActiveEntryId;
    /**
     * Only stored and returned here, for the host's context menu handling.
     */
    private int mContextMenuEntryId;
    /**
     * An empty string means no search; a non-empty value switches createCursor to the LIKE query
     * and drops the unread-only filter.
     */
    private String mSearchQuery = "";
    private RecyclerEmptyErrorView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private EntryListRecyclerViewAdapter mAdapter;
    private RecyclerView.ItemDecoration mItemDecoration;
    private EntryEventListener mEntryEventListener;
    private EntryContextListener mEntryContextListener;
    private View mEmptyView;
    /**
     * Shared with mAdapter. It is replaced in onViewCreated and refresh, each time after closing
     * the previous one, and closed in onDestroy.
     */
    private Cursor mCursor;

    /**
     * The argument keys are the same ones onSaveInstanceState writes, so onCreateView reads both
     * sources with one set of names.
     */
    public static EntryListFragment newInstance(int listType, int categoryId) {
        EntryListFragment frag = new EntryListFragment();
        Bundle b = new Bundle();
        b.putInt("b:type", listType);
        b.putInt("b:categoryId", categoryId);
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the options menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true);
        
        try {
            // Empties the host's bottom banner container if it exists; any failure, such as a
            // missing activity, is only logged.
            RelativeLayout layoutBanner = getActivity().findViewById(R.id.bannerLayoutBottom);
            if (layoutBanner != null) {                
                layoutBanner.removeAllViews();
            }
        } catch (Exception e) {
            Timber.e("onCreate() error= %s", e.getMessage());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Saved state is read first, and a field still 0 or below falls back to the arguments.
        // Example: saved categoryId 3 stays 3, while a saved 0 is replaced by the argument value.
        if (savedInstanceState != null) {
            //if coming from orientation changes or resume/pause state
            mType = savedInstanceState.getInt("b:type");
            mCategoryId = savedInstanceState.getInt("b:categoryId");
            mSearchQuery = savedInstanceState.getString("b:searchQuery");
        }

        if (mType <= 0) {
            mType = getArguments().getInt("b:type");
        }
        if (mCategoryId <= 0) {
            mCategoryId = getArguments().getInt("b:categoryId");
        }

        View view = inflater.inflate(R.layout.fragment_recyclerview_list, container, false);
        mRecyclerView = view.findViewById(R.id.recycler_view_list);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mEmptyView = view.findViewById(R.id.empty_view);
        ImageView emptyIcon = view.findViewById(R.id.empty_icon);
        // The favorites list uses its own empty-state icon; createCursor also adds the favorite
        // filter for this type.
        if (MainActivity.FAVORITES == mType && emptyIcon != null) {
            emptyIcon.setImageResource(R.drawable.empty_entry_favorite_list);
        }

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setColorSchemeResources(AppUtils.getSwipeRefreshColor(true));
            mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(AppUtils.getSwipeRefreshColor(false));
            mSwipeRefreshLayout.setOnRefreshListener(this);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A recreated view gets a new cursor, so the previous one is closed first.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        // createCursor returns null on failure, and the adapter is still built with that value.
        mCursor = createCursor();
        int layout = R.layout.list_item_entry;
        // The compact preference is read only here, so a change takes effect the next time the
        // view is created.
        if (PrefUtils.isCompactLayout()) {
            layout = R.layout.list_item_entry_compact;
        }
        // The adapter binds by these column names, which correspond to the columns selected in
        // createCursor.
        mAdapter = new EntryListRecyclerViewAdapter(getActivity(), layout, mCursor, new String[]{"_id", "title", "date", "url", "image_url", "unread", "favorite"});
        // Both listeners come from onAttach and remain null if the host did not implement them.
        mAdapter.setListeners(mEntryEventListener, mEntryContextListener);
        setupRecyclerView();

        // Pull-to-refresh stays disabled while the list is empty.
        checkIfAdapterHasItems();
   
        // Auto refresh runs only for category 1, only while the feed's refreshed flag is unset,
        // and only when online. initiateRefresh(true) sets that flag, so this happens once per
        // feed.
        if (mCategoryId == 1 && !PrefUtils.isFeedRefreshed(mFeedId) && NetworkUtils.isConnected()) {                                
            initiateRefresh(true); //auto refresh when the feed has not been refreshed yet
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateView.
        outState.putInt("b:type", mType);
        outState.putInt("b:categoryId", mCategoryId);
        outState.putString("b:searchQuery", mSearchQuery);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_clear_search);
        if (menuItem != null) {
            // The clear-search item is visible only while a query is active.
            menuItem.setVisible(!TextUtils.isEmpty(mSearchQuery));
        }

        menuItem = menu.findItem(R.id.action_search);
        if (menuItem != null) {
            SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(menuItem);
            if (mSearchView != null) {
                // On submit the query is trimmed. setSearchQuery reloads only when the text
                // differs, and invalidateOptionsMenu re-runs this method so the clear-search item
                // appears. Returning false leaves SearchView's default handling in place.
                mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        setSearchQuery(query.trim());
                        getActivity().invalidateOptionsMenu();
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                });
            }
        }

        menuItem = menu.findItem(R.id.action_mark_all_as_read);
        if (menuItem != null) {
            // While a search is active, this item and the two below move to the overflow menu.
            menuItem.setShowAsAction(TextUtils.isEmpty(mSearchQuery) ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        }

        menuItem = menu.findItem(R.id.action_toggle_unread);
        if (menuItem != null) {
            menuItem.setShowAsAction(TextUtils.isEmpty(mSearchQuery) ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        }

        menuItem = menu.findItem(R.id.action_toggle_oldest);
        if (menuItem != null) {
            menuItem.setShowAsAction(TextUtils.isEmpty(mSearchQuery) ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        }        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            return false;
        }

        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Manual refresh passes false, so the feed's auto-refresh flag is not touched.
                initiateRefresh(false);
                return true;
            case R.id.menu_clear_search:
                // Clearing the query reloads the list, then invalidates the menu to hide the
                // clear-search item.
                mSearchQuery = "";
                refresh();
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.action_mark_all_as_read:
                final DatabaseHelper dh = DatabaseHelper.getInstance(getContext().getApplicationContext());
                Category category = dh.getCategory(getCategoryId());
                String categoryName = "";
                if (category != null) {
                    categoryName = category.getName();
                }
                
                // When the category has no unread entries nothing happens, not even a dialog. With
                // the confirmation preference on, marking runs only after OK.
                int count = dh.getUnreadEntriesCount(getCategoryId());
                if (count > 0) {
                    if (PrefUtils.confirmMarkEntriesAsRead()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(categoryName);
                        builder.setMessage(R.string.message_mark_all_as_read_question);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int result = dh.markEntriesRead(getCategoryId());
                                if (result > 0) {
                                    // Flipping the global_refresh preference acts as a signal. It
                                    // is one of mPrefListener's trigger keys, so listening
                                    // fragments reload. It flips only when at least one row
                                    // changed.
                                    PrefUtils.setGlobalRefresh(!PrefUtils.isGlobalRefresh());
                                }
                                int unreadCount = dh.getCountUnreadEntries(false);
                                // Stores the count from getCountUnreadEntries(false) in
                                // preferences after every mark attempt, even when no row changed.
                                PrefUtils.setLastUnreadEntriesCount(unreadCount);
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.show();
                    } else {
                        int result = dh.markEntriesRead(getCategoryId());
                        if (result > 0) {
                            PrefUtils.setGlobalRefresh(!PrefUtils.isGlobalRefresh());
                        }
                        int unreadCount = dh.getCountUnreadEntries(false);
                        PrefUtils.setLastUnreadEntriesCount(unreadCount);
                    }
                }               
                return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int newScroll = 0;
        try {
            //save the scroll position on orientation changes.
            if (mRecyclerView.getLayoutManager() != null) {
                // The first fully visible row is remembered so the same row is shown after the
                // layout manager is rebuilt. It stays 0 when there is no layout manager.
                newScroll = ((GridLayoutManager) mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            }
            //remove first the old item decoration
            mRecyclerView.removeItemDecoration(mItemDecoration);
            setupRVLayoutManagerAndItemDecor();
            mRecyclerView.scrollToPosition(newScroll);
        } catch (Exception e) {
            Timber.e("onConfigurationChanged() error= %s", e.getMessage());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered here and unregistered in onDestroy, so the listener covers the whole time the
        // fragment exists.
        PrefUtils.registerOnSharedPreferenceChangeListener(mPrefListener);
        try {
            // The host activity is expected to implement both interfaces. If a cast fails, the
            // error is logged and a field that was not yet assigned stays null.
            mEntryEventListener = ((EntryEventListener) context);
            mEntryContextListener = ((EntryContextListener) context);
        } catch (Exception e) {
            Timber.e("onAttach() error= %s", e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The receiver is registered only while resumed, paired with unregister in onPause.
            IntentFilter iFilter = new IntentFilter();
            for (String action : ALLOWED_ACTIONS) {
                iFilter.addAction(action);
            }
            getActivity().registerReceiver(broadcastReceiver, iFilter);
        } catch (Exception e) {
            Timber.e("onStart() error= %s", e.getMessage());
        }
        // The selected entry passed through the application object is used once and reset to 0, so
        // a later resume does not scroll to it again.
        if (MyApplication.getInstance().mSelectedEntryId != 0) {
            mActiveEntryId = MyApplication.getInstance().mSelectedEntryId;
            MyApplication.getInstance().mSelectedEntryId = 0;
        }

        // Scrolling to the active entry happens only for category 1.
        if (mCategoryId == 1 && mActiveEntryId != 0) {
            setActiveEntryId(mActiveEntryId);
        }
        // Reloads on each resume to show changes made while paused.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            Timber.e("onPause() error= %s", e.getMessage());
        }
        // Stops any spinner left from a sync that was still running, which also reloads the list.
        onRefreshComplete();
    }
    
    @Override
    public void onDestroy () {
        super.onDestroy();
        PrefUtils.unregisterOnSharedPreferenceChangeListener(mPrefListener);
        try {            
            //close background cursor
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.close();
            }            
        } catch (Exception e) {
            Timber.e("onDestroy() error= %s", e.getMessage());
        }        
    }

    private void setupRecyclerView() {
        // Layout manager and decoration are set before the adapter. The empty view is handed to
        // RecyclerEmptyErrorView.
        setupRVLayoutManagerAndItemDecor();
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setEmptyView(mEmptyView);
    }

    private void checkIfAdapterHasItems() {
        try {
            // Swipe is enabled only with at least one row. Because refresh calls this last, it
            // decides the final enabled state after onRefreshComplete.
            boolean mHasItems = mAdapter != null && mAdapter.getItemCount() > 0;
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setEnabled(mHasItems);
            }
        } catch (Exception e) {
            Timber.e("checkIfAdapterHasItems() error= %s", e.getMessage());
        }
    }

    private void setupRVLayoutManagerAndItemDecor() {
        // Both the layout manager and the decoration read the same column resource, so spacing
        // matches the number of columns.
        RecyclerView.LayoutManager mLayoutManager = createLayoutManager(getResources());
        mItemDecoration = gridSpacingItemDecoration(getResources());

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(mItemDecoration);
    }

    private RecyclerView.LayoutManager createLayoutManager(Resources resources) {
        // The column count comes from resources, so it can vary with orientation or screen size.
        int spanCount = resources.getInteger(R.integer.num_entry_columns);
        return new GridLayoutManager(getContext(), spanCount);
    }

    private GridSpacingItemDecoration gridSpacingItemDecoration(Resources resources) {
        int spanCount = resources.getInteger(R.integer.num_entry_columns);
        int paddingSide = resources.getDimensionPixelSize(R.dimen.entry_card_side_padding);
        int paddingTopBottom = resources.getDimensionPixelSize(R.dimen.entry_card_top_bottom_padding);
        return new GridSpacingItemDecoration(spanCount, paddingSide, paddingTopBottom, true);
    }

    public void scrollToTop() {
        try {
            if (mRecyclerView != null) {
                // Smooth scroll to the first row; failures are only logged.
                mRecyclerView.smoothScrollToPosition(0);
            }
        } catch (Exception e) {
            Timber.e("scrollToTop() error= %s", e.getMessage());
        }
    }

    @Override
    public void onRefresh() {
        initiateRefresh(false);
    }

    private void initiateRefresh(boolean isAutoRefresh) {
        // An auto refresh marks the feed as refreshed before starting, so onViewCreated does not
        // auto-refresh it again.
        if (isAutoRefresh) {
            PrefUtils.setIsFeedRefreshed(mFeedId, true);
        }
        
        try {
            // The service gets the category and feed ids under "i:categoryId" and "i:feedId", the
            // same extra keys the receiver matches on. If starting fails, the spinner is stopped
            // at once.
            getActivity().startService(new Intent(getActivity(), FetcherService.class).setAction(FetcherService.ACTION_FETCH_ENTRIES).putExtra("i:categoryId", mCategoryId).putExtra("i:feedId", mFeedId));
        } catch (Exception e) {
            onRefreshComplete();
            Timber.e("initiateRefresh() error= %s", e.getMessage());
        }
    }

    private void onRefreshStarted() {
        try {
            if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout.isRefreshing()) {
                // Setting the spinner is posted to the next animation frame. The isRefreshing
                // check keeps repeated SYNC_START broadcasts from posting again.
                mSwipeRefreshLayout.postOnAnimation(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshing(true);
                    }
                });
            }
        } catch (Exception e) {
            Timber.e("onRefreshStarted() error= %s", e.getMessage());
        }
    }

    private void onRefreshComplete() {
        try {
            if (mSwipeRefreshLayout != null) {
                // Swipe is re-enabled here, then refresh below runs checkIfAdapterHasItems, which
                // disables it again if the list is still empty.
                setRefreshing(false);
                mSwipeRefreshLayout.setEnabled(true);
            }
        } catch (Exception e) {
            Timber.e("onRefreshComplete() error= %s", e.getMessage());
        }

        refresh();
    }

    public void setRefreshing(boolean refreshing) {
        try {
            // Any failure, such as a view not created yet, is only logged.
            mSwipeRefreshLayout.setRefreshing(refreshing);
        } catch (Exception e) {
            Timber.e("setRefreshing() error= %s", e.getMessage());
        }
    }

    public void setActiveEntryId(final int entryId) {
        // Skipped when the fragment is not attached or is being removed.
        if (!isAdded() || isRemoving()) {
            return;
        }
        
        // The position is computed now and used 500 ms later; it is -1 when the entry is not in
        // the list. No scrolling happens in unread view mode.
        final int position = getEntryIdPosition(entryId);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {                    
                    if (mRecyclerView != null && !"unread".equals(PrefUtils.getViewMode())) {
                        mRecyclerView.smoothScrollToPosition(position);                    
                    }
                } catch (Exception e) {
                    Timber.e("setActiveEntryId() error= %s", e.getMessage());
                }
            }
        }, 500L);
    }

    /**
     * Linear scan of adapter item ids. Returns -1 when nothing matches or the scan throws, for
     * example with no adapter. Example: ids 9, 7, 5 and entryId 7 give 1.
     */
    public int getEntryIdPosition(int entryId) {
        try {
            for (int i = 0; i < mAdapter.getItemCount(); i++) {
                if (entryId == mAdapter.getItemId(i)) {
                    return i;
                }
            }
        } catch (Exception e) {            
            return -1;
        }        
        
        return -1;
    }

    public int getType() {
        return mType;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public int getContextMenuEntryId() {
        return mContextMenuEntryId;
    }

    public void setContextMenuEntryId(int itemEntryId) {
        mContextMenuEntryId = itemEntryId;
    }

    public String getSearchQuery() {
        return mSearchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        // Resubmitting the same text neither reloads nor tracks an event. A failure to track the
        // event is only logged.
        if (!mSearchQuery.equals(searchQuery)) {
            mSearchQuery = searchQuery;
            refresh();
            try {
                MyApplication.getInstance().trackEvent(EventCategory.EntryList.name(), getString(R.string.action_search), searchQuery);
            } catch (Exception e) {
                Timber.e("setSearchQuery() error= %s", e.getMessage());
            }
        }
    }

    public void refresh() {
        try {
            // Does nothing unless the fragment is added. The old cursor is closed before the new
            // one is built, and the adapter gets the new cursor only when it is not null.
            if (isAdded()) {                
                if (mCursor != null && !mCursor.isClosed()) {
                    mCursor.close();
                }
                mCursor = createCursor();
                if (mCursor != null && mAdapter != null) {
                    mAdapter.changeCursor(mCursor);
                    // Empty-view and swipe state are then refreshed from the new item count.
                    mAdapter.notifyDataSetChanged();
                }
                checkIfAdapterHasItems();
            }
        } catch (Exception e) {
            Timber.e("refresh() error= %s", e.getMessage());
        }
    }

    private Cursor createCursor() {
        Cursor cursor = null;
        try {
            DatabaseHelper dh = DatabaseHelper.getInstance(MyApplication.getInstance().getContext());                                
            
            String selection;
            String selectionArgument;
            // Category ids above 1 filter on entries.category_id; 1 or below filter on feed_id
            // with mFeedId. Example: mCategoryId 4 gives "(entries.category_id = ?)" with "4", and
            // mCategoryId 1 gives "feed_id = ?" with "1".
            if (mCategoryId > 1) {
                selectionArgument = String.valueOf(mCategoryId);                
                selection = "(entries.category_id = ?)";
            } else {
                selectionArgument = String.valueOf(mFeedId);
                selection = "feed_id = ?"; 
            }            
            
            String viewMode = PrefUtils.getViewMode();
            // The unread filter applies only without a search, so a search also finds read
            // entries.
            if ("unread".equals(viewMode) && TextUtils.isEmpty(mSearchQuery)) {
                selection += "AND (unread = 1)";
            }
            // FAVORITES is the favorites list. The same type picks the favorites empty icon in
            // onCreateView.
            if (MainActivity.FAVORITES == mType) {
                selection += "AND (favorite = 1)";
            }

            String orderBy;
            // Sorts by the updated column, ascending when the oldest-first preference is set.
            if (PrefUtils.isOldestFirst()) {
                orderBy = "updated";
            } else {
                orderBy = "updated DESC";
            }

            if (TextUtils.isEmpty(mSearchQuery)) {               
                cursor = dh.getDatabase().query("entries LEFT JOIN feed ON (feed_id = feed._id)", new String[]{"entries._id", "entries.title", "entries.date", "entries.url", "entries.image_url", "entries.unread", "entries.favorite"}, selection, new String[]{selectionArgument}, null, null, orderBy);
            } else {
                // The search text is bound twice as a parameter and wrapped in % in SQL, so it
                // matches anywhere in the title or the content. The argument order follows the ?
                // order: filter value first, then the query twice.
                cursor = dh.getDatabase().query("entries LEFT JOIN feed ON (feed_id = feed._id)", new String[]{"entries._id", "entries.title", "entries.date", "entries.url", "entries.image_url", "entries.unread", "entries.favorite"}, selection + " AND (entries.title LIKE '%' || ? || '%' OR content LIKE '%' || ? || '%')", new String[]{selectionArgument, mSearchQuery, mSearchQuery}, null, null, orderBy);
            }
        } catch (Exception e) {
            // Any failure is logged and null is returned.
            Timber.e("createCursor() error= %s", e.getMessage());
        }
        return cursor;
    }
    
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only these three keys reload the list; global_refresh is flipped after marking
            // entries read. Changes are ignored while the fragment is not attached or is being
            // removed.
            String[] mTriggerKeys = new String[]{"view_mode", "oldest_first", "global_refresh"};
            if (!isAdded() || isDetached() || isRemoving() || Arrays.asList(mTriggerKeys).indexOf(key) == -1) {
                return;
            }
            refresh();
        }
    };
    
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts while the fragment is not attached or not visible, and any intent
            // without a feed id extra.
            if (!isAdded() || isDetached() || !isVisible() || intent == null || !intent.hasExtra("i:feedId")) {
                return;
            }
            
            int mCategoryResult = intent.getExtras().getInt("i:categoryId");
            int mFeedResult = intent.getExtras().getInt("i:feedId");
            String action = intent.getAction();
            // A broadcast for this list's feed and category moves the spinner or reloads. Both ids
            // at -1 only end the spinner on finish. Any other pair reloads on REFRESH_ENTRY_LIST
            // or SYNC_FINISH, and SYNC_START is ignored. Example: with feed 1 and category 1,
            // SYNC_START for 1/1 shows the spinner, while for 1/3 it does nothing.
            if (mFeedResult == mFeedId && mCategoryResult == mCategoryId) {
                if ("SYNC_START".equals(action)) {
                    onRefreshStarted();
                } else if ("REFRESH_ENTRY_LIST".equals(action)) {
                    refresh();
                } else if ("SYNC_FINISH".equals(action)) {
                    onRefreshComplete();
                }
            } else if (mFeedResult == -1 && mCategoryResult == -1) {                
                if ("SYNC_FINISH".equals(action)) {
                    onRefreshComplete();
                }
            } else {
                if ("REFRESH_ENTRY_LIST".equals(action)) {
                    refresh();
                } else if ("SYNC_FINISH".equals(action)) {
                    refresh();
                }
            }
        }
    };    
}
