/*
 * Runs the main screen, which hosts a navigation drawer and swaps the content frame between entry
 * lists, favorites, video lists and a video search screen. A drawer click only records the chosen
 * position in onDrawerItemClick and closes the drawer. The work happens later in the drawer
 * listener's onDrawerClosed, which either calls loadFragment or launches an outside action.
 * mSelectedIndex and mItemToOpenWhenDrawerCloses are shared by these steps and saved in the
 * instance state, so onCreate can reload the same screen after recreation. Callbacks from the
 * pages reach the current ViewPager page through the two getCurrent...FragmentPage helpers, and a
 * preference listener restarts the activity when the theme changes.
 */
package feed.reader.app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;

import feed.reader.app.AppRater;
import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.database.Entry;
import feed.reader.app.database.Feed;
import feed.reader.app.enums.EventCategory;
import feed.reader.app.listeners.EntryContextListener;
import feed.reader.app.listeners.EntryEventListener;
import feed.reader.app.listeners.NavigationDrawerListener;
import feed.reader.app.listeners.TabsEventListener;
import feed.reader.app.listeners.VideoEventListener;
import feed.reader.app.models.MenuItem;
import feed.reader.app.ui.fragments.EntryListFragment;
import feed.reader.app.ui.fragments.EntryListViewPagerFragment;
import feed.reader.app.ui.fragments.FeedbackDialogFragment;
import feed.reader.app.ui.fragments.NavigationDrawerFragment;
import feed.reader.app.ui.fragments.ThemeDialogFragment;
import feed.reader.app.ui.fragments.YouTubeListFragment;
import feed.reader.app.ui.fragments.YouTubeListViewPagerFragment;
import feed.reader.app.ui.fragments.YouTubeSearchFragment;
import feed.reader.app.utils.AppUtils;
import feed.reader.app.utils.PrefUtils;

import java.util.ArrayList;
import java.util.Arrays;

import timber.log.Timber;

/**
 * Implements the callback interfaces its hosted fragments call into; mToolbar, used for the drawer
 * toggle, is not declared here and comes from BaseActivity.
 */
public class MainActivity extends BaseActivity implements EntryEventListener,
        EntryContextListener, TabsEventListener, NavigationDrawerListener,
        VideoEventListener {

    /**
     * Stays null when the layout has no drawer_layout view, so every use is null-checked.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * Created only when mDrawerLayout exists, which is why each forwarding call below checks it
     * for null.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Passed to the app bar behavior when resetAppBarLayoutScroll flings the bar open.
     */
    private CoordinatorLayout mCoordinatorLayout;
    private AppBarLayout mAppBarLayout;
    /**
     * Title of the feed with id 1, or the app name as a fallback; used as the ENTRIES title and as
     * the share subject.
     */
    private String mFeedTitle;

    /**
     * Constants
     */
    public static final int ENTRIES = 1;
    /**
     * These values double as drawer positions and as fragment tag suffixes ("frag" + value) in
     * loadFragment.
     */
    public static final int FAVORITES = 2;
    public static final int VIDEOS = 3;
    public static final int YOUTUBE_SEARCH = 4;

    /**
     * Listener to toggle dark/light theme instantly
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        // Only the "theme" key triggers a restart; other keys are ignored. The listener is a field
        // so that the same instance is registered in onCreate and unregistered in onDestroy.
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            // theme
            String[] prefs = {"theme"};
            // A null key gives -1 from indexOf, because the list holds only "theme". Adding names
            // to prefs widens the set of keys that restart the activity.
            boolean isThemeChange = Arrays.asList(prefs).indexOf(key) != -1;
            if(isThemeChange) {

                // needed to recreate the activity to toggle theme
                restartActivity();
            }
        }
    };

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_main;
    }

    /**
     * Field initializers, including mDrawerListener and the two indices declared further down,
     * have already run at construction, so they are ready here.
     */
    protected void onCreate(Bundle savedInstanceState) {

        // set theme before the UI is created
        AppUtils.setAppTheme(this, true);

        super.onCreate(savedInstanceState);

        // register listener to toggle dark/light theme instantly
        PrefUtils.registerOnSharedPreferenceChangeListener(mPrefListener);

        // get feed title
        DatabaseHelper dh = DatabaseHelper.getInstance(MyApplication.getInstance().getContext());
        // Always reads feed id 1, so only that feed's title is ever shown.
        Feed f = dh.getFeed(1);
        // A missing feed or an empty title falls back to the app name string.
        mFeedTitle = (f != null && !TextUtils.isEmpty(f.getTitle()))
                ? f.getTitle() : this.getString(R.string.app_name);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // collapsing
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        mAppBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        // The drawer listener is added only when a drawer exists, so onDrawerClosed, and with it
        // every drawer-driven navigation, runs only in that case.
        if (mDrawerLayout != null) {

            // set up the drawer toggle
            mDrawerToggle = new ActionBarDrawerToggle(
                    this,                               /* host Activity */
                    mDrawerLayout,                      /* DrawerLayout object */
                    mToolbar,                           /* toolbar */
                    R.string.drawer_open,               /* "open drawer" description */
                    R.string.drawer_close               /* "close drawer" description */
            );

            // listen to drawer events
            mDrawerLayout.addDrawerListener(mDrawerListener);

            if (!AppUtils.hasLollipop()) {
                // drawer shadow only before lollipop
                mDrawerLayout.setDrawerShadow(R.drawable.drawer_list_shadow, Gravity.START);
            }
        }

        // With the drawer toggle present, a tap on the home button is offered to the toggle first
        // in onOptionsItemSelected.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Both branches load mItemToOpenWhenDrawerCloses; on a first launch it still holds its
        // initial value, ENTRIES.
        if (savedInstanceState != null) {
            mSelectedIndex = savedInstanceState.getInt("b:selectedIndex");
            mItemToOpenWhenDrawerCloses = savedInstanceState.getInt("b:drawerIndex");

            // After recreation the fragment manager already holds the tagged fragment, so
            // loadFragment reuses it instead of adding a second one.
            loadFragment(mItemToOpenWhenDrawerCloses);
        } else {
            // initialize the default drawer item selection
            loadFragment(mItemToOpenWhenDrawerCloses);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putInt("b:selectedIndex", mSelectedIndex);
        outState.putInt("b:drawerIndex", mItemToOpenWhenDrawerCloses);
    }

    @Override
    public void onEntryContextMenuCreated(int entryId) {
        // The context menu item carries no entry id, so the id is parked on the current page and
        // read back in onContextItemSelected.
        EntryListFragment elf = getCurrentEntryListFragmentPage();
        if (elf != null && elf.isAdded()) {
            elf.setContextMenuEntryId(entryId);
        }
    }

    /**
     * Looks up the entry by the id parked on the current page. When there is no page or no such
     * entry, it returns false and skips super.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = false;
        EntryListFragment elf = getCurrentEntryListFragmentPage();
        if (elf != null) {
            DatabaseHelper dh = DatabaseHelper.getInstance(MyApplication.getInstance().getContext());
            Entry entry = dh.getEntry(elf.getContextMenuEntryId());
            if (entry != null) {
                int resultQuery;
                switch (item.getItemId()) {
                    case R.id.context_selection_toggle_favorite:
                        // The flag is toggled rather than set, so each update that changed a row
                        // produces a change of value, and only such updates touch it.
                        resultQuery = dh.updateEntryFavoriteById(entry.getId(), !entry.isFavorite());
                        if (resultQuery > 0) {
                            PrefUtils.setGlobalRefresh(!PrefUtils.isGlobalRefresh());
                        }
                        break;
                    case R.id.context_selection_toggle_unread:
                        resultQuery = dh.updateEntryUnreadById(entry.getId(), !entry.isUnread());
                        if (resultQuery > 0) {
                            PrefUtils.setGlobalRefresh(!PrefUtils.isGlobalRefresh());
                        }

                        // update last unread entries count
                        AppUtils.setLastUnreadEntriesCount();
                        break;
                    case R.id.context_selection_toggle_above_read:
                        // Uses the page's category, so only entries of the list being viewed are
                        // marked.
                        resultQuery = dh.markAboveEntriesRead(entry.getId(), elf.getCategoryId());
                        if (resultQuery > 0) {
                            PrefUtils.setGlobalRefresh(!PrefUtils.isGlobalRefresh());
                        }

                        // update last unread entries count
                        AppUtils.setLastUnreadEntriesCount();
                        break;
                    case R.id.context_selection_share:
                        AppUtils.share(this, entry.getTitle(), entry.getUrl());
                        break;
                    case R.id.context_selection_copy_url:
                        AppUtils.copyUrl(entry.getUrl());
                        break;
                    case R.id.context_selection_open_in_browser:
                        AppUtils.chromeCustomTabs(this, entry.getUrl());
                        break;

                }

                // Wrapped so that a failure here, such as item.getTitle() returning null, is only
                // logged and does not stop the menu action.
                try {
                    // track context menu clicks
                    String label = String.format("%s ~ %s", entry.getTitle(), entry.getUrl());
                    MyApplication.getInstance().trackEvent(EventCategory.EntryList.name(),
                            item.getTitle().toString(), label);
                } catch (Exception e) {
                    Timber.e("onContextItemSelected() error= %s", e.getMessage());
                }

                // finally call super and return result
                result = super.onContextItemSelected(item);
            }
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // findItem returns null when the current menu lacks the item, so each icon is tinted only
        // if present.
        android.view.MenuItem clearSearch = menu.findItem(R.id.menu_clear_search);
        if (clearSearch != null) {
            AppUtils.tintMenuItemIcon(clearSearch);
        }


        android.view.MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            AppUtils.tintMenuItemIcon(searchItem);
        }

        android.view.MenuItem markAllAsRead = menu.findItem(R.id.action_mark_all_as_read);
        if (markAllAsRead != null) {
            AppUtils.tintMenuItemIcon(markAllAsRead);
        }

        android.view.MenuItem toggleUnread = menu.findItem(R.id.action_toggle_unread);
        if (toggleUnread != null) {
            AppUtils.tintMenuItemIcon(toggleUnread);
        }

        android.view.MenuItem toggleOldest = menu.findItem(R.id.action_toggle_oldest);
        if (toggleOldest != null) {
            AppUtils.tintMenuItemIcon(toggleOldest);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The toggle gets the first chance at the event. A home tap then goes to onBackPressed, which
     * closes an open drawer or leaves. A null item the toggle did not handle returns false.
     */
    @Override
    public boolean onOptionsItemSelected(@Nullable android.view.MenuItem item) {

        // pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else if (item != null) {

            // Handle your other action bar items...
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        return false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            // Brings the toggle icon in line with the drawer's restored open or closed state.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        if (mDrawerToggle != null) {
            // Lets the toggle refresh its icon for the new configuration.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * A drawer listener can be used to respond to drawer events such as
     * becoming fully opened or closed.
     */
    private final DrawerLayout.DrawerListener mDrawerListener = new DrawerLayout.DrawerListener() {

        // Acts on the pending position only when a menu list has been received and the position
        // differs from the current selection. Item types 2500 and 3500 swap the content; 3000,
        // 4000 and 4500 start an outside action and leave the content as it is.
        public void onDrawerClosed(View view) {
            if (mDrawerToggle != null) {
                mDrawerToggle.onDrawerClosed(view);
            }

            // handle the item picked in the drawer
            int i = mItemToOpenWhenDrawerCloses;
            // mMenuItems is not saved in the bundle, so after recreation nothing happens here
            // until the next drawer click supplies the list.
            if (mMenuItems != null && !mMenuItems.isEmpty() && i != mSelectedIndex) {

                switch (mMenuItems.get(i).getType()) {
                    case 2500:
                    case 3500:

                        // reset AppBarLayout/Toolbar scroll
                        resetAppBarLayoutScroll();

                        // select menu item
                        loadFragment(mMenuItems.get(i).getFragment());

                        break;
                    case 3000:
                    case 4000:

                        // always set selected index
                        mItemToOpenWhenDrawerCloses = mSelectedIndex;

                        // The icon resource is what picks between the in-app search and opening
                        // the item's URL.
                        if (mMenuItems.get(i).getIcon() == R.drawable.ic_youtube_searched_for_black_24dp) {
                            AppUtils.inAppYouTubeSearch(MainActivity.this);
                        } else {

                            // open channel or playlist on YouTube
                            AppUtils.chromeCustomTabs(MainActivity.this,
                                    mMenuItems.get(i).getIntentUrl());
                        }

                        break;

                    case 4500:

                        // always set selected index
                        mItemToOpenWhenDrawerCloses = mSelectedIndex;
                        if (mMenuItems.get(i).getIcon() == R.drawable.ic_style_black_24dp) {

                            ThemeDialogFragment tdf = new ThemeDialogFragment();
                            tdf.show(getSupportFragmentManager(), "theme");

                        } else if (mMenuItems.get(i).getIcon() == R.drawable.ic_feedback_black_24dp) {

                            FeedbackDialogFragment fdf = new FeedbackDialogFragment();
                            fdf.show(getSupportFragmentManager(), "feedback");

                        } else if (mMenuItems.get(i).getIcon() == R.drawable.ic_star_white_24dp) {

                            // open google play
                            String url = String.format("market://details?id=%s", getPackageName());
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                        } else if (mMenuItems.get(i).getIcon() == R.drawable.ic_share_white_24dp) {

                            // Repeats the app-name fallback in case mFeedTitle is empty.
                            String subject = getString(R.string.share_app_subject,
                                    !TextUtils.isEmpty(mFeedTitle) ? mFeedTitle
                                            : getString(R.string.app_name));

                            String body = MainActivity.this.getString(R.string.share_app_body,
                                    MainActivity.this.getString(R.string.app_name),
                                    "https://app.example/share");
                            AppUtils.share(MainActivity.this, subject, body);
                        } else {

                            AppUtils.openSettingsActivity(MainActivity.this);
                        }
                        break;
                }
            }
        }

        // This and the next two callbacks only forward to the toggle so its icon follows the
        // drawer.
        public void onDrawerStateChanged(int newState) {
            if (mDrawerToggle != null) {
                mDrawerToggle.onDrawerStateChanged(newState);
            }
        }

        public void onDrawerSlide(View view, float slideOffset) {
            if (mDrawerToggle != null) {
                mDrawerToggle.onDrawerSlide(view, slideOffset);
            }
        }

        public void onDrawerOpened(View drawerView) {
            if (mDrawerToggle != null) {
                mDrawerToggle.onDrawerOpened(drawerView);
            }
        }
    };

    /**
     * Pending drawer position, applied in onDrawerClosed; it starts at ENTRIES, which is what the
     * first onCreate loads.
     */
    private int mItemToOpenWhenDrawerCloses = ENTRIES;
    /**
     * Position currently shown; it is updated only through selectListIndex, from the drawer
     * fragment's own index.
     */
    private int mSelectedIndex = ENTRIES;
    /**
     * Drawer items delivered by onDrawerItemClick; they stay null until the first click.
     */
    private ArrayList<MenuItem> mMenuItems = null;

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when no drawer is open.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the EntryDetailActivity of the selected entry
     *
     * @param entryId
     */
    @Override
    public void onEntrySelected(int entryId, boolean restartLoader) {
        // With restartLoader false nothing happens. Without a current page, the extras default to
        // category 1, ENTRIES and an empty query.
        if (restartLoader) {
            int categoryId = 1;
            int type = ENTRIES;
            String searchQuery = "";

            // get category id, type and search query from current page fragment
            EntryListFragment elf = getCurrentEntryListFragmentPage();
            if (elf != null) {
                categoryId = elf.getCategoryId();
                type = elf.getType();
                searchQuery = elf.getSearchQuery();
            }

            Intent intent = new Intent(MainActivity.this, EntryDetailActivity.class);
            intent.putExtra("i:categoryId", categoryId);
            intent.putExtra("i:type", type);
            intent.putExtra("i:entryId", entryId);
            intent.putExtra("i:searchQuery", searchQuery);
            // Passes the current page's context so the detail screen can work through the same
            // list the entry came from.
            startActivityForResult(intent, 0);

            overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
        }
    }

    @Override
    public void onEntrySelected(int entryId) {
        // The one-argument form always opens the detail screen.
        onEntrySelected(entryId, true);
    }

    /**
     * Plays the selected video
     *
     * @param videoId
     */
    @Override
    public void onVideoSelected(String videoId) {
        // The video id is passed unchanged to the in-app player helper.
        AppUtils.inAppYouTube(this, videoId);
    }

    /**
     * Called when a tab is selected/tapped
     *
     * @param position
     * @param videoTab true if the current page is a video list
     */
    @Override
    public void onTabSelected(int position, boolean videoTab) {

        // videoTab decides which page type to fetch, because each getter casts to a single
        // fragment class.
        if (videoTab) {
            YouTubeListFragment ylf = getCurrentYouTubeListFragmentPage();
            if (ylf != null && ylf.isAdded()) {
                ylf.scrollToTop();
            }
        } else {

            EntryListFragment elf = getCurrentEntryListFragmentPage();
            if (elf != null && elf.isAdded()) {
                elf.scrollToTop();
            }
        }
    }

    @Override
    public void onDrawerItemClick(ArrayList<MenuItem> menuItems, int position) {
        // Picking the item already shown leaves the pending position alone, so closing the drawer
        // then does nothing.
        mMenuItems = menuItems;

        // remember the item to open once the drawer is closed
        if (position != mSelectedIndex) {
            mItemToOpenWhenDrawerCloses = position;

        }
        if (mDrawerLayout != null) {
            // Closing fires onDrawerClosed, where the chosen item is acted on, so navigation waits
            // for the drawer to finish closing.
            mDrawerLayout.closeDrawers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Display app rater
        try {
            if (PrefUtils.isPopupAppRater()) {

                // The flag is cleared before the rater is shown, so the prompt appears once for
                // each time the flag is set. Any error is only logged.
                PrefUtils.setIsPopupAppRater(false);
                AppRater.app_launched(this);
            }
        } catch (Exception e) {
            Timber.e("onResume() error= %s", e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super, matching the registration in onCreate.
        PrefUtils.unregisterOnSharedPreferenceChangeListener(mPrefListener);
        super.onDestroy();
    }

    public EntryListFragment getCurrentEntryListFragmentPage() {
        try {
            ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
            if (viewPager != null) {
                int i = viewPager.getCurrentItem();
                // instantiateItem returns the page fragment for the current index. A page of
                // another type throws ClassCastException and a missing adapter throws
                // NullPointerException; both are caught, so null means no pager, no adapter or
                // another page type.
                return (EntryListFragment) viewPager.getAdapter().instantiateItem(viewPager, i);
            }
        } catch (Exception e) {
            Timber.e("getCurrentEntryListFragmentPage(): error= %s", e.getMessage());
        }

        return null;
    }

    public YouTubeListFragment getCurrentYouTubeListFragmentPage() {
        try {
            ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
            if (viewPager != null) {
                int i = viewPager.getCurrentItem();
                // Same lookup as above, but cast to the video list type, so an entry page here
                // yields null.
                return (YouTubeListFragment) viewPager.getAdapter().instantiateItem(viewPager, i);
            }
        } catch (Exception e) {
            Timber.e("getCurrentYouTubeListFragmentPage(): error= %s", e.getMessage());
        }

        return null;
    }

    /**
     * Restarts the activity to toggle theme instantly
     */
    public void restartActivity() {
        // Finishing and starting the same intent rebuilds the activity, so onCreate applies the
        // new theme first. The fade replaces the default transition.
        int animIn = android.R.anim.fade_in;
        int animOut = android.R.anim.fade_out;
        this.finish();
        this.startActivity(this.getIntent());
        this.overridePendingTransition(animIn, animOut);
    }

    /**
     * Flings the app bar with velocityY -1000, which is upward, so it expands again. A null app
     * bar or a behavior of another class throws, and the error is only logged.
     */
    private void resetAppBarLayoutScroll() {
        try {
            CoordinatorLayout.LayoutParams params =
                    (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
            if (params != null) {
                AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
                if (behavior != null) {
                    // fling upwards to expand the app bar again
                    behavior.onNestedFling(mCoordinatorLayout, mAppBarLayout,
                            null, 0, -1000, true);
                }
            }
        } catch (Exception e) {
            Timber.e("resetAppBarLayoutScroll(): error= %s", e.getMessage());
        }
    }

    /**
     * Position 0 is treated as ENTRIES. A fragment is created only when no fragment tagged "frag"
     * + position exists. For example, 3 looks up "frag3", adds a YouTubeListViewPagerFragment and
     * sets the videos title. YOUTUBE_SEARCH sets no title and keeps the previous one. An unknown
     * position commits an empty transaction.
     */
    private void loadFragment(int position) {
        // update the main content by replacing fragments
        if (position == 0) {
            position = ENTRIES;
        }

        // Reuse existing Fragment found by tag if possible.
        // This happens when switching orientation.
        Fragment frag = getSupportFragmentManager()
                .findFragmentByTag("frag" + position);

        if (frag == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            ft.setCustomAnimations(R.anim.fade_in_fragment,
                    R.anim.fade_out_fragment);
            switch (position) {
                case ENTRIES:
                    // ENTRIES and FAVORITES share one fragment class and differ only in the
                    // position passed to newInstance.
                    ft.replace(R.id.content_frame, EntryListViewPagerFragment
                            .newInstance(position), "frag" + position);
                    break;
                case FAVORITES:
                    ft.replace(R.id.content_frame, EntryListViewPagerFragment
                            .newInstance(position), "frag" + position);
                    break;
                case VIDEOS:
                    ft.replace(R.id.content_frame,
                            YouTubeListViewPagerFragment.newInstance(),
                            "frag" + position);
                    break;
                case YOUTUBE_SEARCH:
                    ft.replace(R.id.content_frame,
                            new YouTubeSearchFragment(),
                            "frag" + position);
                    break;
            }
            // commit schedules the transaction rather than running it at once, so the title and
            // selection below are set before the new fragment is attached.
            ft.commit();
        }

        // Set action bar title
        switch (position) {
            case ENTRIES:
                setTitle(mFeedTitle);
                break;
            case FAVORITES:
                setTitle(R.string.nav_drawer_favorites);
                break;
            case VIDEOS:
                setTitle(R.string.nav_drawer_videos);
                break;
        }

        // mSelectedIndex changes only when the drawer fragment is added; otherwise it keeps its
        // earlier value.
        selectListIndex(position);

        // Close drawers, if any.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }
    }

    /**
     * Highlights the selected drawer item.
     */
    protected void selectListIndex(int index) {

        // mSelectedIndex is read back from the drawer fragment rather than set from index, so it
        // matches whatever that fragment actually selected.
        NavigationDrawerFragment ndf = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        if (ndf != null && ndf.isAdded()) {
            ndf.selectListIndex(index);
            mSelectedIndex = ndf.getSelectedIndex();
        }

    }
}
