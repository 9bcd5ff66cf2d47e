/*
 * Builds a tabbed pager of entry lists with one page per visible category, read from the database
 * in stored order, and every page uses the same list type. That type comes from saved state or the
 * fragment arguments. The pager and the activity's tab strip stay in sync, a reselected tab is
 * passed to the host's TabsEventListener, and each page change reports a screen view named after
 * its category. The options menu flips three preferences and opens the category editor. A
 * compact-layout change, or an OK result from the editor, calls restartActivity on MainActivity so
 * the pager is rebuilt.
 */
package feed.reader.app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.database.Category;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.enums.EventAction;
import feed.reader.app.enums.EventCategory;
import feed.reader.app.listeners.TabsEventListener;
import feed.reader.app.ui.DraggableCategoryListActivity;
import feed.reader.app.ui.MainActivity;
import feed.reader.app.utils.AppUtils;
import feed.reader.app.utils.PrefUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class EntryListViewPagerFragment extends Fragment {
    /**
     * Only rows with is_visible = 1 become pages, and they are sorted by _order, so the tab order
     * follows the order stored for the categories.
     */
    private static final String SELECT_QUERY = "SELECT * FROM category WHERE is_visible = 1 ORDER BY _order";
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int ENTRY_CATEGORY_EDIT = 0;
    /**
     * The two view-mode values stored through PrefUtils. Any stored value other than "unread" is
     * shown and toggled as if it were "all_entries".
     */
    private static final String ENTRIES_FILTER_ONLY_NEW = "unread";
    private static final String ENTRIES_FILTER_ALL = "all_entries";

    /**
     * Stays null when the host context does not implement TabsEventListener, because onAttach only
     * logs the failed cast.
     */
    private TabsEventListener mTabsEventListener;
    private ViewPager mViewPager;
    /**
     * Entry list type handed unchanged to every EntryListFragment page.
     */
    private int mType;

    // region Life Cycle
    public static EntryListViewPagerFragment newInstance(int type) {
        // The type travels in the arguments under "b:type", so it is still available after the
        // fragment is recreated from its arguments.
        EntryListViewPagerFragment frag = new EntryListViewPagerFragment();

        Bundle args = new Bundle();
        args.putInt("b:type", type);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The retained instance keeps mType across configuration changes, which is why
        // onViewCreated reads the arguments only when mType is still unset.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_viewpager, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved state is read first, and the arguments are used only if the value is still zero or
        // negative. For example, a saved 2 wins over an argument of 3.
        if (savedInstanceState != null) {
            mType = savedInstanceState.getInt("b:type");
        }

        if (mType <= 0) {
            mType = getArguments().getInt("b:type");
        }

        // The category query runs synchronously each time the view is created.
        final List<Category> categoryList = DatabaseHelper.getInstance(MyApplication.getInstance().getContext()).getCategories(SELECT_QUERY);
        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
        // The tab strip is looked up in the activity's layout, not in this fragment's view, so the
        // host layout must contain R.id.tabs.
        TabLayout mTabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
        // Uses the child fragment manager so the page fragments belong to this fragment rather
        // than to the activity.
        EntryListPagerAdapter adapter = new EntryListPagerAdapter(getChildFragmentManager());

        if (categoryList != null && !categoryList.isEmpty()) {
            for (Category c : categoryList) {
                adapter.addFragment(EntryListFragment.newInstance(mType, c.getId()), c.getName());
            }
        } else {
            Timber.w("NO CATEGORIES");
            // Fallback page with category id 1, so the pager is never empty when the query returns
            // nothing.
            adapter.addFragment(EntryListFragment.newInstance(mType, 1), "Error");
        }

        mViewPager.setAdapter(adapter);
        mTabLayout.setupWithViewPager(mViewPager);
        // Replaces the selection listener set up by setupWithViewPager, so selecting a tab moves
        // the pager here.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting the current tab is passed to the host with its position and false,
                // and no page change happens.
                mTabsEventListener.onTabSelected(tab.getPosition(), false);
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mViewPager.setCurrentItem(position);
                // In the fallback case categoryList is empty, so the screen name carries no
                // category suffix.
                trackCurrentScreenView(categoryList, position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // With only one tab, for example the single "Error" page, the tab strip is hidden.
        if (mTabLayout.getTabCount() > 1) {
            mTabLayout.setVisibility(View.VISIBLE);
        } else {
            mTabLayout.setVisibility(View.GONE);
        }

        mViewPager.setCurrentItem(0);
        // Tracks the first page explicitly, because opening on page 0 does not fire
        // onPageSelected.
        trackCurrentScreenView(categoryList, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ENTRY_CATEGORY_EDIT:
                // Any other result leaves the current pager unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    ((MainActivity) getActivity()).restartActivity();
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("b:type", mType);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Paired with the unregister call in onDestroy.
        PrefUtils.registerOnSharedPreferenceChangeListener(mPrefListener);
        try {
            mTabsEventListener = (TabsEventListener) context;
        } catch (Exception e) {
            Timber.e("onAttach() %s must implement TabsEventListener. error= %s", context.toString(), e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        PrefUtils.unregisterOnSharedPreferenceChangeListener(mPrefListener);
        super.onDestroy();
    }
    // endregion


    // region Menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.menu_entry_list, menu);
        } catch (Exception e) {
            Timber.e("onCreateOptionsMenu() error= %s", e.getMessage());
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem toggleUnread = menu.findItem(R.id.action_toggle_unread);
        if (toggleUnread != null) {
            // In unread-only mode the item offers "view all" and gets a tinted icon. Otherwise it
            // offers "only unread".
            if (ENTRIES_FILTER_ONLY_NEW.equals(PrefUtils.getViewMode())) {
                toggleUnread.setTitle(R.string.action_view_all).setIcon(R.drawable.ic_visibility_white_24dp);
                AppUtils.tintMenuItemIcon(toggleUnread);
            } else {
                toggleUnread.setTitle(R.string.action_view_only_unread).setIcon(R.drawable.ic_visibility_off_white_24dp);
            }
        }

        MenuItem toggleOldest = menu.findItem(R.id.action_toggle_oldest);
        if (toggleOldest != null) {
            // The title names the opposite of the current order, so it describes what tapping will
            // do.
            toggleOldest.setTitle(PrefUtils.isOldestFirst() ? R.string.action_toggle_newest : R.string.action_toggle_oldest);
        }

        MenuItem layout = menu.findItem(R.id.action_toggle_layout);
        if (layout != null) {
            // The checkbox reflects the stored compact-layout flag each time the menu is prepared.
            layout.setChecked(PrefUtils.isCompactLayout());
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (item == null) {
            result = false;
        } else {
            try {
                // Tracking failures are caught here, so they never stop the menu action below from
                // running.
                MyApplication.getInstance().trackEvent(EventCategory.EntryList.name(), EventAction.onOptionsItemSelected.name(), item.getTitle().toString());
            } catch (Exception e) {
                Timber.e("onOptionsItemSelected() error= %s", e.getMessage());
            }

            switch (item.getItemId()) {
                case R.id.action_toggle_unread:
                    String viewMode = PrefUtils.getViewMode();
                    // For example, "unread" becomes "all_entries", and any other value, including
                    // "all_entries", becomes "unread".
                    PrefUtils.setViewMode(ENTRIES_FILTER_ONLY_NEW.equals(viewMode) ? ENTRIES_FILTER_ALL : ENTRIES_FILTER_ONLY_NEW);
                    // Rebuilds the menu so onPrepareOptionsMenu refreshes the item's title and
                    // icon.
                    getActivity().invalidateOptionsMenu();
                    break;

                case R.id.action_toggle_oldest:
                    PrefUtils.setIsOldestFirst(!PrefUtils.isOldestFirst());
                    getActivity().invalidateOptionsMenu();
                    break;

                case R.id.action_toggle_layout:
                    PrefUtils.setCompactLayout(!PrefUtils.isCompactLayout());
                    // No menu refresh is needed here, because mPrefListener sees the
                    // "compact_layout" key change and restarts the activity.
                    break;

                case R.id.menu_categories:
                    Intent intent = new Intent();
                    intent.setClass(getContext(), DraggableCategoryListActivity.class);
                    // Started from the fragment, so the result comes back to this fragment's
                    // onActivityResult with ENTRY_CATEGORY_EDIT.
                    startActivityForResult(intent, ENTRY_CATEGORY_EDIT);
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    break;

                default:
                    result = super.onOptionsItemSelected(item);
                    break;

            }
        }
        return result;
    }
    // endregion



    // region Helpers
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Preference keys whose change forces a full activity restart. Other keys, such as the
            // view mode, are ignored here.
            final String[] filter = new String[]{"compact_layout"};

            // Preference callbacks can arrive while the fragment is being removed, when
            // getActivity() may give nothing to restart.
            if (isAdded() && !isDetached() && !isRemoving()) {
                if (Arrays.asList(filter).indexOf(key) != -1) {
                    ((MainActivity) getActivity()).restartActivity();
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Passes a null list, so the reported name is just the class name, with no category.
        trackCurrentScreenView(null, 0);
    }

    public void trackCurrentScreenView(List<Category> categoryList, int position) {
        try {
            String categoryName = "";
            // The name is built as the class name plus "~" and the category name, for example
            // "EntryListViewPagerFragment~News". An out-of-range position throws, and the
            // exception is caught and logged below.
            if (categoryList != null && !categoryList.isEmpty()) {
                categoryName = "~" + categoryList.get(position).getName();
            }

            final String screenName = EntryListViewPagerFragment.class.getSimpleName() + categoryName;
            MyApplication.getInstance().trackScreenView(screenName);
        } catch (Exception e) {
            Timber.e("trackCurrentScreenView() error= %s", e.getMessage());
        }
    }
    // endregion



    // region Private class
    private class EntryListPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Parallel lists: the title at index i belongs to the fragment at index i, and addFragment
         * keeps them the same length.
         */
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        public EntryListPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances built in onViewCreated instead of creating new ones, and the
            // adapter may request the same position again.
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }
    }
    // endregion
}
