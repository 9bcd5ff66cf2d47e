/*
 * Tabbed pager of YouTube lists. When the view is created, the visible youtube_type rows are
 * loaded and become one YouTubeListFragment page each, in query order, and the pager is wired to
 * the activity's TabLayout. Page i, tab i and typeList index i refer to the same type, which is
 * why trackCurrentScreenView can index typeList by page position. Repeat taps on a tab are sent to
 * the host's TabsEventListener.
 */
package feed.reader.app.ui.fragments;

import android.content.Context;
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
import android.view.View;
import android.view.ViewGroup;

import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.database.YouTubeType;
import feed.reader.app.listeners.TabsEventListener;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * One tab per visible YouTube type, ordered by _order, each a YouTubeListFragment.
 */
public class YouTubeListViewPagerFragment extends Fragment {
    /**
     * Only rows flagged visible become tabs, and _order sets the tab order left to right.
     */
    private static final String SELECT_QUERY = "SELECT * FROM youtube_type WHERE is_visible = 1 ORDER BY _order";

    /**
     * This is set in onAttach and stays null if the host does not implement the interface.
     */
    private TabsEventListener mTabsEventListener;
    private ViewPager mViewPager;

    // region Life Cycle
    public static YouTubeListViewPagerFragment newInstance() {
        return new YouTubeListViewPagerFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the refresh item is handled by the visible YouTubeListFragment page
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_viewpager, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The query runs on each view creation, so visibility or order changes show up the next
        // time the view is built.
        final List<YouTubeType> typeList = DatabaseHelper.getInstance(MyApplication.getInstance().getContext()).getYouTubeTypes(SELECT_QUERY);
        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
        // The TabLayout comes from the activity's layout, not this fragment's, so the activity
        // must contain R.id.tabs.
        TabLayout mTabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
        // Pages are nested fragments, so they are managed by the child fragment manager.
        YouTubeListPagerAdapter adapter = new YouTubeListPagerAdapter(getChildFragmentManager());

        if (typeList != null && !typeList.isEmpty()) {
            for (YouTubeType t : typeList) {
                // Each page gets the type's search flag, id, channel id and playlist id, and the
                // tab gets the type's title.
                adapter.addFragment(YouTubeListFragment.newInstance(t.isSearch(), t.getId(),
                        t.getChannelId(), t.getPlaylistId()), t.getTitle());
            }
        } else {
            // With no types the adapter has zero pages, and the tab strip is hidden further down.
            Timber.w("NO YOUTUBE TYPES");
        }

        mViewPager.setAdapter(adapter);
        // The tabs are created from the adapter's page titles, one per page.
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tapping a tab moves the pager to the matching page.
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // reselecting a video tab scrolls its list to the top
                mTabsEventListener.onTabSelected(tab.getPosition(), true);
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every page change, whether by swipe or tab, reports a screen view for that
                // page's type.
                mViewPager.setCurrentItem(position);
                trackCurrentScreenView(typeList, position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // With a single tab or none, the tab strip is hidden.
        if (mTabLayout.getTabCount() > 1) {
            mTabLayout.setVisibility(View.VISIBLE);
        } else {
            mTabLayout.setVisibility(View.GONE);
        }

        mViewPager.setCurrentItem(0);
        // The first page is tracked here, because showing it at start does not go through
        // onPageSelected.
        trackCurrentScreenView(typeList, 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the cast fails, the error is logged and the listener stays null.
            mTabsEventListener = (TabsEventListener) context;
        } catch (Exception e) {
            Timber.e("onAttach() %s must implement TabsEventListener. error= %s", context.toString(), e.getMessage());
        }
    }
    // endregion


    // region Menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            // An inflation error is logged and the fragment adds no menu items.
            inflater.inflate(R.menu.menu_youtube_list, menu);
        } catch (Exception e) {
            Timber.e("onCreateOptionsMenu() error= %s", e.getMessage());
        }
    }
    // endregion


    // region Helpers
    public void trackCurrentScreenView(List<YouTubeType> typeList, int position) {
        try {
            String typeTitle = "";
            if (typeList != null && !typeList.isEmpty()) {
                typeTitle = "~" + typeList.get(position).getTitle();
            }

            final String screenName = YouTubeListViewPagerFragment.class.getSimpleName() + typeTitle;
            MyApplication.getInstance().trackScreenView(screenName);
        } catch (Exception e) {
            Timber.e("trackCurrentScreenView() error= %s", e.getMessage());
        }
    }
    // endregion


    // region Private class
    private class YouTubeListPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * mFragments and mFragmentTitles are parallel lists, so index i in one matches index i in
         * the other.
         */
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        public YouTubeListPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            // This returns the instance built in onViewCreated instead of creating a new one, so
            // the page keeps the arguments it was given.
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
