/*
 * Shows entry details in a pager for one category, list type and optional search, and keeps the
 * action bar title and a "position/count" subtitle in step with the visible page. onCreate reads
 * the launch extras once, adds the pager fragment under FRAG_VIEWPAGER and counts the entries from
 * the database. After recreation, the count, title and subtitle come back from the saved bundle
 * instead. Menu actions, volume keys, permission results and activity results all reach the
 * visible page by looking up that tagged pager fragment. Toolbar and font size changes take effect
 * by finishing and restarting with the same intent.
 */
package feed.reader.app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.database.Category;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.database.Entry;
import feed.reader.app.database.Feed;
import feed.reader.app.enums.EventAction;
import feed.reader.app.enums.EventCategory;
import feed.reader.app.listeners.EntryDetailPagerListener;
import feed.reader.app.listeners.EntryEventListener;
import feed.reader.app.ui.fragments.EntryDetailFragment;
import feed.reader.app.ui.fragments.EntryDetailViewPagerFragment;
import feed.reader.app.utils.AdUtils;
import feed.reader.app.utils.AppUtils;
import feed.reader.app.utils.PrefUtils;

import timber.log.Timber;

public class EntryDetailActivity extends CommonActivity implements EntryEventListener, EntryDetailPagerListener,
        ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Tag under which onCreate adds the pager fragment; every later lookup of the pager goes
     * through this tag.
     */
    public static final String FRAG_VIEWPAGER = "fragment_viewpager";
    /**
     * Request code 0, handled both by onRequestPermissionsResult and by onActivityResult.
     */
    public static final int WRITE_EXTERNAL_STORAGE = 0;
    private ActionBar mActionBar;
    private AdView mAdView;
    private String mTitle;
    private String mSubTitle;
    private String mTypeTitle;
    /**
     * Number of entries counted in onCreate for the launched list; it is the denominator of the
     * "position/count" subtitle and is kept in the saved state.
     */
    private int mCount;
    /**
     * Defaults to 1 when no extra or saved value exists; only category 1 records the selected
     * entry on the application object.
     */
    private int mCategoryId;
    /**
     * An empty value means no search; a non-empty value stops onPageSelected from replacing the
     * search subtitle.
     */
    private String mSearchQuery = "";
    private InterstitialAd mInterstitialAd;
    /**
     * Given to AdUtils for interstitial reloads; onDestroy clears its queue so no queued reload
     * runs after the activity is gone.
     */
    private Handler mIAdReloadHandler;

    /**
     * Any exception from analytics is logged and swallowed, so a tracking failure never interrupts
     * a menu action.
     */
    public static void trackEvent(String action, String label) {
        try {
            MyApplication.getInstance().trackEvent(EventCategory.EntryDetail.name(), action, label);
        } catch (Exception e) {
            Timber.e("trackEvent() error= %s", e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the inflated views
        // pick it up.
        AppUtils.setAppTheme(this, false);
        super.onCreate(savedInstanceState);
        // The layout is chosen once, from the hide-toolbar preference, which is why toggling that
        // preference restarts the activity.
        setContentView(PrefUtils.hideToolBar() ? R.layout.activity_entry_detail_coordinatorlayout :
                R.layout.activity_entry_detail);

        // initialize interstitial ad
        try {
            // When this preference is off, mInterstitialAd stays null and onBackPressed leaves at
            // once.
            if (PrefUtils.isShowInterstitialEntryList()) {
                mIAdReloadHandler = new Handler();
                mInterstitialAd = new InterstitialAd(this);
                AdUtils.initializeInterstitialAd(this, mInterstitialAd, mIAdReloadHandler);
            }
        } catch (Exception e) {
            Timber.e("onCreate(IAD) error= %s", e.getMessage());
        }

        // initialize banner ad
        try {
            // If creating the banner throws, mAdView may stay null; the lifecycle methods below
            // check for null before using it.
            mAdView = new AdView(this);
            AdUtils.initializeBannerAd(this, mAdView);
        } catch (Exception e) {
            Timber.e("onCreate(Banner) error= %s", e.getMessage());
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The chosen layout may have no toolbar, in which case mActionBar may be null and every
        // title update is skipped.
        if (toolbar != null) setSupportActionBar(toolbar);

        // set up the action bar
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
        }

        // On recreation the fragment manager restores the pager fragment itself, so adding it only
        // on a fresh launch avoids a second copy.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // With no extras, no pager fragment is added, mCount stays 0 and no title is set.
            if (intent.getExtras() != null) {
                // When an extra is missing, the defaults are type ENTRIES, category 1 and entry 0.
                // A type other than ENTRIES or FAVORITES leaves mTypeTitle and the title null.
                int type = intent.getIntExtra("i:type", MainActivity.ENTRIES);
                mCategoryId = intent.getIntExtra("i:categoryId", 1);
                int entryId = intent.getIntExtra("i:entryId", 0);
                String searchQuery = intent.getExtras().getString("i:searchQuery", "");
                EntryDetailViewPagerFragment pagerFragment =
                        EntryDetailViewPagerFragment.newInstance(type, mCategoryId, entryId, searchQuery);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
                // replace() with the tag is what lets
                // getSupportFragmentManager().findFragmentByTag(FRAG_VIEWPAGER) find this pager
                // later.
                ft.replace(R.id.entry_detail_viewpager_fragment, pagerFragment, FRAG_VIEWPAGER);
                ft.commit();

                DatabaseHelper dh = DatabaseHelper.getInstance(MyApplication.getInstance().getContext());
                // The ENTRIES title always comes from feed 1, whatever category was launched; a
                // missing feed or empty title falls back to the app name.
                Feed feed = dh.getFeed(1);

                if (!TextUtils.isEmpty(searchQuery)) mSearchQuery = searchQuery;
                if (MainActivity.ENTRIES == type) {
                    mTypeTitle = (feed != null && !TextUtils.isEmpty(feed.getTitle())) ?
                            feed.getTitle() : getString(R.string.app_name);
                } else if (MainActivity.FAVORITES == type) {
                    mTypeTitle = getString(R.string.nav_drawer_favorites);
                }
                // The view mode preference decides whether only unread entries or all entries are
                // counted.
                if ("unread".equals(PrefUtils.getViewMode())) {
                    // Any type other than ENTRIES is counted as favourites.
                    mCount = (MainActivity.ENTRIES == type) ? dh.getUnreadEntriesCount(mCategoryId) :
                            dh.getUnreadFavoritesCount(mCategoryId);
                } else {
                    mCount = (MainActivity.ENTRIES == type) ? dh.getEntriesCount(mCategoryId) :
                            dh.getFavoritesCount(mCategoryId);
                }
                // mTitle is assigned only when an action bar exists, so without one the saved
                // title is null.
                if (mActionBar != null) {
                    mTitle = mTypeTitle;
                    mActionBar.setTitle(mTitle);
                    if (!TextUtils.isEmpty(searchQuery)) {
                        mSubTitle = getString(R.string.search_results_for, searchQuery);
                        mActionBar.setSubtitle(mSubTitle);
                    }
                }
            }
        }

        // Restores the values written by onSaveInstanceState; the defaults 0 and 1 apply only if a
        // key is absent.
        if (savedInstanceState != null) {
            mCount = savedInstanceState.getInt("b:count", 0);
            mCategoryId = savedInstanceState.getInt("b:categoryId", 1);
            mTitle = savedInstanceState.getString("b:entryDetailTitle");
            mSubTitle = savedInstanceState.getString("b:entryDetailSubTitle");
            mSearchQuery = savedInstanceState.getString("b:searchQuery");

            if (mActionBar != null) {
                // Empty values are skipped so the layout's own title is not blanked out.
                if (!TextUtils.isEmpty(mTitle)) mActionBar.setTitle(mTitle);
                if (!TextUtils.isEmpty(mSubTitle)) mActionBar.setSubtitle(mSubTitle);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("b:count", mCount);
        outState.putInt("b:categoryId", mCategoryId);
        outState.putString("b:entryDetailTitle", mTitle);
        outState.putString("b:entryDetailSubTitle", mSubTitle);
        outState.putString("b:searchQuery", mSearchQuery);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_entry_detail, menu);
        } catch (Exception e) {
            Timber.e("onCreateOptionsMenu() error= %s", e.getMessage());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        DatabaseHelper dh = DatabaseHelper.getInstance(MyApplication.getInstance().getContext());

        int entryId = 0;
        Entry entry = null;
        // Resolving the current page also moves the pager to the selected entry; an entry id of 0
        // is treated as no entry.
        EntryDetailFragment edf = getCurrentEntryDetailFragmentPage();
        if (edf != null && edf.isAdded()) {
            entryId = edf.getEntryId();
            if (entryId != 0) {
                entry = dh.getEntry(entryId);
            }
        }

        MenuItem item;
        item = menu.findItem(R.id.menu_toggle_favorite);
        // With no entry found, the favorite item keeps its inflated title and icon.
        if (item != null && entry != null) {
            if (entry.isFavorite()) {
                item.setTitle(R.string.context_toggle_non_favorite).setIcon(R.drawable.ic_star_white_24dp);
            } else {
                item.setTitle(R.string.context_toggle_favorite).setIcon(R.drawable.ic_star_border_white_24dp);
            }
            AppUtils.tintMenuItemIcon(item);
        }
        // Checkbox states are read from preferences each time the menu is prepared, so
        // invalidateOptionsMenu is enough to refresh them.
        item = menu.findItem(R.id.menu_hide_toolbar);
        if (item != null) item.setChecked(PrefUtils.hideToolBar());

        item = menu.findItem(R.id.menu_use_volume_keys);
        if (item != null) item.setChecked(PrefUtils.useVolumeKeysToNavigate());

        item = menu.findItem(R.id.menu_share);
        if (item != null) AppUtils.tintMenuItemIcon(item);

        item = menu.findItem(R.id.menu_open_in_browser);
        if (item != null) AppUtils.tintMenuItemIcon(item);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            return false;
        }

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_font_size:
                // The preference holds an index into pref_font_size_titles as a string; for
                // example "2" checks the third title. A value that is not an integer makes
                // parseInt throw here.
                final int checkedItem = Integer.parseInt(PrefUtils.getEntryDetailFontSize());
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.pref_title_article_font_size);
                builder.setSingleChoiceItems(getResources().getStringArray(R.array.pref_font_size_titles),
                        checkedItem, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Picking the size already in use just closes the dialog; any
                                // other index, for example 0, stores "0" and restarts so the pages
                                // are built with the new size.
                                if (checkedItem == which) {
                                    dialog.cancel();
                                } else {
                                    PrefUtils.setEntryDetailFontSize(String.valueOf(which));
                                    // refresh entry detail
                                    restartActivity();
                                }
                            }
                        });
                builder.show();
                trackEvent(EventAction.onOptionsItemSelected.name(), item.getTitle().toString());
                return true;
            case R.id.menu_hide_toolbar:
                // Hiding the toolbar asks for confirmation first; showing it again happens at
                // once.
                if (!PrefUtils.hideToolBar()) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                    builder2.setMessage(R.string.pref_summary_hide_toolbar);
                    builder2.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog only opens when the preference is false, so this sets it
                            // to true before the restart.
                            PrefUtils.setHideToolBar(!PrefUtils.hideToolBar());
                            restartActivity();
                        }
                    });
                    builder2.setNegativeButton(android.R.string.cancel, null);
                    builder2.show();
                } else {
                    // In this branch the preference is true, so the expression stores false.
                    PrefUtils.setHideToolBar(!PrefUtils.hideToolBar() ? true : false);
                    restartActivity();
                }
                trackEvent(EventAction.onOptionsItemSelected.name(), item.getTitle().toString());
                return true;
            case R.id.menu_use_volume_keys:
                // Turning volume-key navigation on asks for confirmation; turning it off happens
                // at once. No restart is needed, because onKeyDown and onKeyUp read the preference
                // on every key press.
                if (!PrefUtils.useVolumeKeysToNavigate()) {
                    AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
                    builder3.setMessage(R.string.pref_summary_volume_keys_navigation);
                    builder3.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PrefUtils.setUseVolumeKeysToNavigate(!PrefUtils.useVolumeKeysToNavigate());
                            invalidateOptionsMenu();
                        }
                    });
                    builder3.setNegativeButton(android.R.string.cancel, null);
                    builder3.show();
                } else {
                    PrefUtils.setUseVolumeKeysToNavigate(!PrefUtils.useVolumeKeysToNavigate() ? true : false);
                    invalidateOptionsMenu();
                }
                trackEvent(EventAction.onOptionsItemSelected.name(), item.getTitle().toString());
                return true;
            case R.id.menu_settings:
                AppUtils.openSettingsActivity(EntryDetailActivity.this);
                trackEvent(EventAction.onOptionsItemSelected.name(), item.getTitle().toString());
                return true;
        }
        // If we got here, the user's action was not recognized.
        // Invoke the superclass to handle it.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Request code 0 here also reloads the visible page when a launched activity returns, whatever
     * its result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE:
                EntryDetailFragment edf = getCurrentEntryDetailFragmentPage();
                if (edf != null && edf.isAdded()) {
                    edf.reloadEntryDetail();
                }
                break;
        }
    }

    @Override
    public void onEntrySelected(int entryId, boolean open) {
        // With open false, the entry is only marked read and the pager is not moved; with open
        // true, the pager jumps to the entry.
        if (!open) {
            // mark the entry as read
            DatabaseHelper.getInstance(MyApplication.getInstance().getContext()).updateEntryUnreadById(entryId, false);
        }

        if (open) {
            EntryDetailViewPagerFragment pagerFragment = ((EntryDetailViewPagerFragment) getSupportFragmentManager().
                    findFragmentByTag(FRAG_VIEWPAGER));
            if (pagerFragment != null) pagerFragment.setEntryId(entryId);
        }

        // Only category 1 records the chosen entry on the application object.
        if (mCategoryId == 1) {
            MyApplication.getInstance().mSelectedEntryId = entryId;
        }
    }

    @Override
    public void onEntrySelected(int entryId) {
        // The single-argument form always opens the entry.
        this.onEntrySelected(entryId, true);
    }

    @Override
    public void onPageSelected(int position) {
        try {
            // While a search is shown, the subtitle keeps the search text and page changes do not
            // update it.
            if (mActionBar != null && TextUtils.isEmpty(mSearchQuery)) {
                DatabaseHelper dh = DatabaseHelper.getInstance(MyApplication.getInstance().getContext());
                Category category = dh.getCategory(mCategoryId);
                // ViewPager positions start at 0, so the subtitle position starts at 1: for page 4
                // of 20 in category "Tech", this gives "Tech 5/20".
                position = position + 1;

                if (category != null && position > 0 && mCount > 0) {
                    // Categories whose name contains the category_all string show only the
                    // numbers, for example "5/20"; with mCount 0 the subtitle is left unchanged.
                    if (!category.getName().contains(getString(R.string.category_all))) {
                        mSubTitle = String.format("%s%s%d%s%d", category.getName(), " ",
                                position, "/", mCount);
                        mActionBar.setSubtitle(mSubTitle);
                    } else {
                        mSubTitle = String.format("%d%s%d", position, "/", mCount);
                        mActionBar.setSubtitle(mSubTitle);
                    }
                }
            }
        } catch (Exception e) {
            Timber.e("onPageSelected() error= %s", e.getMessage());
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE:
                // An empty result array, as when the request is interrupted, fails the length
                // check and counts as denied, so downloadFile(false) is called.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    EntryDetailFragment edf = getCurrentEntryDetailFragmentPage();
                    if (edf != null) {
                        edf.downloadFile(true);
                    }
                } else {
                    // permission denied
                    EntryDetailFragment edf = getCurrentEntryDetailFragmentPage();
                    if (edf != null) {
                        edf.downloadFile(false);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume up calls selectEntry(false) and volume down calls selectEntry(true); returning
        // true consumes the key so the volume does not change.
        if (PrefUtils.useVolumeKeysToNavigate()) {
            EntryDetailViewPagerFragment pagerFragment = ((EntryDetailViewPagerFragment) getSupportFragmentManager().
                    findFragmentByTag(FRAG_VIEWPAGER));

            if (pagerFragment != null && pagerFragment.isAdded() && !pagerFragment.isRemoving()) {
                // Other keys, and any key press while the pager is missing or being removed, go to
                // the default handling.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        pagerFragment.selectEntry(false);
                        return true;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        pagerFragment.selectEntry(true);
                        return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The matching key-up events are consumed too whenever the preference is on, even if
        // onKeyDown passed the press on.
        if (PrefUtils.useVolumeKeysToNavigate()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                    return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is resumed after super.onResume and paused before super.onPause, so it only
        // runs while the activity is in the foreground.
        if (mAdView != null) mAdView.resume();
    }

    @Override
    protected void onPause() {
        if (mAdView != null) mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) mAdView.destroy();
        // clear ad reload handler
        try {
            if (mIAdReloadHandler != null) {
                // A null token removes every pending callback and message on the handler.
                mIAdReloadHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            Timber.e("onDestroy() error= %s", e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // record unread entries count
        AppUtils.setLastUnreadEntriesCount();
        // show interstitial ad
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            // When a loaded interstitial exists, it is shown and super.onBackPressed is not called
            // on this press.
            mInterstitialAd.show();
        } else {
            super.onBackPressed();
            AppUtils.onActivityEnterExit(this);
        }
    }

    /**
     * Relaunching with the same intent repeats the original extras, so the new instance rebuilds
     * the pager for the same list as a fresh launch with no saved state.
     */
    public void restartActivity() {
        finish();
        startActivity(getIntent());
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Asks the pager fragment for its selected entry id and that id's position, moves the
     * ViewPager there, then gets the page fragment from the adapter's instantiateItem. Returns
     * null when the pager fragment is missing, not added or being removed, when the id's position
     * is -1, or when any step throws; a thrown error is logged.
     */
    private EntryDetailFragment getCurrentEntryDetailFragmentPage() {
        try {
            EntryDetailViewPagerFragment pagerFragment =
                    ((EntryDetailViewPagerFragment) getSupportFragmentManager().findFragmentByTag(FRAG_VIEWPAGER));
            if (pagerFragment != null && pagerFragment.isAdded() && !pagerFragment.isRemoving()) {
                int entryId = pagerFragment.getSelectedEntryId();
                int position = pagerFragment.getEntryIdPosition(entryId);

                if (position != -1) {
                    ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
                    // Setting the current item first makes getCurrentItem and instantiateItem
                    // refer to the selected entry's page.
                    pager.setCurrentItem(position);
                    int index = pager.getCurrentItem();
                    return (EntryDetailFragment) pager.getAdapter().instantiateItem(pager, index);
                }
            }
        } catch (Exception e) {
            Timber.e("getCurrentEntryDetailFragmentPage() error= %s", e.getMessage());
        }
        return null;
    }
}
