/*
 * Builds the drawer's row list once per view, shows it through an inner adapter, and reports
 * clicks to the host activity. The host must implement NavigationDrawerListener and is cast in
 * onAttach; it gets the full list plus the clicked position and decides what each row does. The
 * activity calls selectListIndex so the highlighted row follows the content being shown. Rows are
 * fixed: header, four contents, two YouTube links and five actions, 12 in all.
 */
package feed.reader.app.ui.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.database.Feed;
import feed.reader.app.enums.EventAction;
import feed.reader.app.enums.EventCategory;
import feed.reader.app.listeners.NavigationDrawerListener;
import feed.reader.app.models.MenuItem;
import feed.reader.app.ui.MainActivity;
import feed.reader.app.utils.Constants;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Drawer list. A row's position is the index MainActivity works with: position 0 is the feed title
 * header, positions 1 to 4 are the contents ENTRIES, FAVORITES, VIDEOS and YOUTUBE_SEARCH, then the
 * YouTube links and the actions. A click hands the whole list and the position to the activity.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * This stays null when the host does not implement the interface, and then clicks are only
     * tracked.
     */
    private NavigationDrawerListener mNavigationDrawerListener;
    private ArrayList<MenuItem> mMenuItems;
    private DrawerAdapter mAdapter;
    /**
     * The default makes the ENTRIES row highlighted before any selectListIndex call.
     */
    private int mSelectedIndex = MainActivity.ENTRIES;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mNavigationDrawerListener = (NavigationDrawerListener) context;
        } catch (Exception e) {
            Timber.e("onAttach() %s must implement NavigationDrawerListener. error= %s", context.toString(), e.getMessage());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // The list is rebuilt on each view creation, so the header title reflects the current feed
        // 1 title.
        mMenuItems = createMenuItems();
        mAdapter = new DrawerAdapter();

        ListView listView = (ListView) view.findViewById(R.id.nav_drawer_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Tracking is wrapped in its own try so a tracking failure does not stop the
                    // click from reaching the listener.
                    MyApplication.getInstance().trackEvent(EventCategory.NavigationDrawer.name(),
                            EventAction.onItemClick.name(), mMenuItems.get(position).getTitle());
                } catch (Exception e) {
                    Timber.e("onItemClick() error= %s", e.getMessage());
                }

                if (mNavigationDrawerListener != null) {
                    // The header never gets here because a disabled ListView row dispatches no
                    // click.
                    mNavigationDrawerListener.onDrawerItemClick(mMenuItems, position);
                }
            }
        });

        return view;
    }

    /**
     * Highlights the row at index and keeps it as the selected index.
     */
    public void selectListIndex(int index) {
        // The index is kept even before the view exists, and the adapter applies it on its first
        // bind.
        mSelectedIndex = index;
        if (mAdapter != null) {
            // Rebinding all rows clears the activated state from the old row and sets it on the
            // new one.
            mAdapter.notifyDataSetChanged();
        }
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    private ArrayList<MenuItem> createMenuItems() {
        ArrayList<MenuItem> items = new ArrayList<>();

        // header: the title of feed 1, else the app name
        Feed f = DatabaseHelper.getInstance(MyApplication.getInstance().getContext()).getFeed(1);
        // TextUtils.isEmpty covers both a null and an empty title, so either falls back to the app
        // name.
        String feedTitle = (f != null && !TextUtils.isEmpty(f.getTitle()))
                ? f.getTitle() : getString(R.string.app_name);
        items.add(new MenuItem(0, feedTitle, 0, 0, null));

        // contents, at the positions of MainActivity's constants
        items.add(new MenuItem(2500, getString(R.string.nav_drawer_entries),
                R.drawable.ic_drawer_entries, MainActivity.ENTRIES, null));
        items.add(new MenuItem(2500, getString(R.string.nav_drawer_favorites),
                R.drawable.ic_drawer_favorites, MainActivity.FAVORITES, null));
        items.add(new MenuItem(3500, getString(R.string.nav_drawer_videos),
                R.drawable.ic_drawer_videos, MainActivity.VIDEOS, null));
        items.add(new MenuItem(3500, getString(R.string.nav_drawer_youtube_search),
                R.drawable.ic_drawer_youtube_search, MainActivity.YOUTUBE_SEARCH, null));

        // YouTube search and playlist outside the content
        items.add(new MenuItem(3000, getString(R.string.nav_drawer_youtube_in_app_search),
                R.drawable.ic_youtube_searched_for_black_24dp, 0, null));
        // The playlist row takes its title from DEFAULT_PLAYLIST[0] and builds its link from the
        // id in DEFAULT_PLAYLIST[1]. It is the only row with a url.
        items.add(new MenuItem(4000, Constants.Configs.DEFAULT_PLAYLIST[0],
                R.drawable.ic_drawer_playlist, 0,
                "https://www.youtube.com/playlist?list=" + Constants.Configs.DEFAULT_PLAYLIST[1]));

        // actions, told apart by their icon
        items.add(new MenuItem(4500, getString(R.string.nav_drawer_theme),
                R.drawable.ic_style_black_24dp, 0, null));
        // Counting from the header at 0, the action rows sit at positions 7 to 11: theme,
        // feedback, rate, share and settings.
        items.add(new MenuItem(4500, getString(R.string.nav_drawer_feedback),
                R.drawable.ic_feedback_black_24dp, 0, null));
        items.add(new MenuItem(4500, getString(R.string.nav_drawer_rate),
                R.drawable.ic_star_white_24dp, 0, null));
        items.add(new MenuItem(4500, getString(R.string.nav_drawer_share_app),
                R.drawable.ic_share_white_24dp, 0, null));
        items.add(new MenuItem(4500, getString(R.string.nav_drawer_settings),
                R.drawable.ic_drawer_settings, 0, null));

        return items;
    }

    private class DrawerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMenuItems.size();
        }

        @Override
        public MenuItem getItem(int position) {
            return mMenuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, which is the same index the click listener passes on.
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // the header row takes no clicks
            return mMenuItems.get(position).getType() != 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                // Inflation happens only when there is no recycled row to reuse.
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_drawer, parent, false);
            }

            MenuItem item = mMenuItems.get(position);
            ImageView icon = (ImageView) row.findViewById(R.id.nav_drawer_item_icon);
            TextView title = (TextView) row.findViewById(R.id.nav_drawer_item_title);

            title.setText(item.getTitle());
            // Every property is set on each bind because a recycled row keeps the icon,
            // visibility, typeface and activated state of its last use.
            if (item.getIcon() != 0) {
                icon.setImageResource(item.getIcon());
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
            title.setTypeface(null, item.getType() == 0 ? Typeface.BOLD : Typeface.NORMAL);
            // Only the row whose position equals mSelectedIndex is marked activated.
            row.setActivated(position == mSelectedIndex);

            return row;
        }
    }
}
