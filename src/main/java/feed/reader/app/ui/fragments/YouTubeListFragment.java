/*
 * Shows one type of cached YouTube videos in an auto-fitting grid, and pulls pages of those videos
 * from the YouTube Data API into the local database. The list comes from createCursor, which reads
 * the youtube table left-joined to youtube_type and filtered by mTypeId; the cursor is handed to
 * VideoListRecyclerViewAdapter and re-queried by refresh when a fetch ends or the fragment pauses.
 * A top swipe, the refresh menu item or the first showing of a type starts a first-page task,
 * which replaces that type's rows; a bottom swipe or the grid scroll listener starts a load-more
 * task, which adds rows while mNextPageToken is non-empty. mIsSearch selects the channel search
 * tasks over the playlist tasks; each task first lists up to 20 video ids, then requests details
 * for those ids and inserts one row per video. The page token is shared by the tasks, the saved
 * instance state and PrefUtils, where it is keyed by type id.
 */
package feed.reader.app.ui.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.adapters.VideoListRecyclerViewAdapter;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.database.YouTube;
import feed.reader.app.listeners.GridRecyclerViewScrollListener;
import feed.reader.app.listeners.VideoEventListener;
import feed.reader.app.utils.AppUtils;
import feed.reader.app.utils.MyDateUtils;
import feed.reader.app.utils.NetworkUtils;
import feed.reader.app.utils.PrefUtils;
import feed.reader.app.views.GridAutofitRecyclerView;
import feed.reader.app.views.MarginItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Implements the swipe layout's refresh listener, so onRefresh receives the swipe direction. The
 * fragment owns mCursor: it closes the old cursor each time it builds a new one, and again in
 * onDestroy.
 */
public class YouTubeListFragment extends Fragment implements SwipyRefreshLayout.OnRefreshListener {

    /**
     * Suffix added after each formatted view count. onCreateView builds it from the video_views
     * string resource, with a single space as the format argument.
     */
    private String mViews;
    /**
     * Selects rows in the youtube table and is the key for the stored page token and the per-type
     * refreshed flag. When the arguments lack it the value is 1, and a value of 0 or below is
     * treated as unset.
     */
    private int mTypeId;
    /**
     * Read only by the two channel search tasks, as the channelId query parameter.
     */
    private String mChannelId;
    /**
     * Read only by the two playlist tasks, as the playlistId query parameter.
     */
    private String mPlaylistId;
    /**
     * Token for the next API page. An empty value means no further page, and initiateLoadMore then
     * starts no task. The tasks set this field from doInBackground, off the main thread.
     */
    private String mNextPageToken;
    /**
     * True selects the channel search tasks and newest-first ordering; false selects the playlist
     * tasks and insertion ordering.
     */
    private boolean mIsSearch;
    /**
     * Cursor currently bound to mAdapter. onViewCreated and refresh replace it, closing the
     * previous cursor first; onDestroy closes the last one.
     */
    private Cursor mCursor;
    private View mEmptyView;
    private SwipyRefreshLayout mSwipeRefreshLayout;
    private GridAutofitRecyclerView mRecyclerView;
    /**
     * Kept so setRecyclerViewOnScrollListener can remove the previous instance before it adds a
     * new one; otherwise two listeners would each start load-more tasks.
     */
    private GridRecyclerViewScrollListener mGridRecyclerViewScrollListener;
    private VideoListRecyclerViewAdapter mAdapter;
    /**
     * The host activity cast in onAttach. It stays null when the host does not implement
     * VideoEventListener, and is passed to the adapter either way.
     */
    private VideoEventListener mVideoEventListener;

    /**
     * Kept so onConfigurationChanged can remove the current decoration before adding a new one;
     * without the removal, margins from each decoration would add up.
     */
    private RecyclerView.ItemDecoration mItemDecoration;

    // video fragment with list
    public static YouTubeListFragment newInstance(boolean isSearch, int typeId, String channelId, String playlistId) {
        YouTubeListFragment frag = new YouTubeListFragment();
        // These keys match the ones onSaveInstanceState writes and onCreateView reads. Arguments
        // survive fragment recreation, so they act as fallbacks when no saved state exists.
        Bundle args = new Bundle();
        args.putBoolean("b:isSearch", isSearch);
        args.putInt("b:typeId", typeId);
        args.putString("b:channelId", channelId);
        args.putString("b:playlistId", playlistId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onOptionsItemSelected receives the menu_refresh item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_recyclerview_video_list, container, false);

        // Saved state is read before the arguments. Each argument fallback below fills a field
        // only while it is still unset, so restored values take precedence over the originals.
        if (savedInstanceState != null) {
            mIsSearch = savedInstanceState.getBoolean("b:isSearch", false);
            mTypeId = savedInstanceState.getInt("b:typeId", 1);
            mChannelId = savedInstanceState.getString("b:channelId", "");
            mPlaylistId = savedInstanceState.getString("b:playlistId", "");
            mNextPageToken = savedInstanceState.getString("b:nextPageToken", "");
        }

        // Built once per view creation and read by the background tasks when they format view
        // counts.
        mViews = getString(R.string.video_views, " ");

        // Read from the arguments every time, so this value replaces whatever the saved state
        // restored for the search flag.
        mIsSearch = getArguments().getBoolean("b:isSearch", false);

        // A restored positive type id is kept. Otherwise the argument is used, falling back to 1.
        if (mTypeId <= 0) {
            mTypeId = getArguments().getInt("b:typeId", 1);
        }

        if (TextUtils.isEmpty(mChannelId)) {
            mChannelId = getArguments().getString("b:channelId", "");
        }

        if (TextUtils.isEmpty(mPlaylistId)) {
            mPlaylistId = getArguments().getString("b:playlistId", "");
        }

        // With no saved token, the token PrefUtils stored for this type is used, so paging can
        // resume from where a previous session stopped.
        if (TextUtils.isEmpty(mNextPageToken)) {
            mNextPageToken = PrefUtils.getNextPageToken(mTypeId);
        }

        mRecyclerView = (GridAutofitRecyclerView) view.findViewById(R.id.recycler_view_list);
        mSwipeRefreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        mEmptyView = view.findViewById(R.id.empty_view);
        ImageView emptyIcon = (ImageView) view.findViewById(R.id.empty_icon);
        // The icon view is optional in the layout, so it is set only if present.
        if (emptyIcon != null) {
            emptyIcon.setImageResource(R.drawable.empty_video_list);
        }

        // Colors and the refresh listener are set before the view is returned, so a swipe works as
        // soon as it is enabled.
        setupSwipeRefreshLayout();

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A recreated view gets a new cursor, so the previous one is closed first.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        // Queries the database synchronously on the main thread, before the adapter exists, so the
        // grid shows cached rows at once.
        mCursor = createCursor();

        // The adapter receives the item layout, the cursor, and five column names that the joined
        // youtube.* projection is expected to provide.
        mAdapter = new VideoListRecyclerViewAdapter(getActivity(),
                R.layout.list_item_video,
                mCursor,
                new String[] { "videoId",
                        "title",
                        "date",
                        "duration",
                        "views" }
        );

        // Passes the host listener, which may be null if the host failed the cast in onAttach.
        mAdapter.setListeners(mVideoEventListener);
        // The adapter must be attached before checkIfAdapterHasItems runs, because that method
        // reads the adapter's item count to decide whether swiping is enabled.
        setupRecyclerView();
        checkIfAdapterHasItems();

        // Automatic refresh happens once per type. The flag is set before the task runs, so a
        // failed fetch is not retried automatically on later views, and nothing happens without a
        // network connection.
        if (!PrefUtils.isVideoTypeRefreshed(mTypeId) && NetworkUtils.isConnected()) {
            PrefUtils.setIsVideoTypeRefreshed(mTypeId, true);
            initiateRefresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every field under the same keys that onCreateView reads, including the current
        // page token, so a recreated fragment continues paging from the same page.
        super.onSaveInstanceState(outState);
        outState.putBoolean("b:isSearch", mIsSearch);
        outState.putInt("b:typeId", mTypeId);
        outState.putString("b:channelId", mChannelId);
        outState.putString("b:playlistId", mPlaylistId);
        outState.putString("b:nextPageToken", mNextPageToken);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for a null item instead of passing it to the superclass.
        if (item == null) {
            return false;
        }

        switch(item.getItemId()) {
            // Reloads the first page for the current type, the same action as a top swipe.
            case R.id.menu_refresh:
                initiateRefresh();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any failure here is swallowed. Examples are a call before the view exists (mRecyclerView
        // is null) or a layout manager that is not a GridLayoutManager (a ClassCastException).
        try {
            int scrollPosition = 0;

            // Without a layout manager the saved position stays 0, so the grid returns to the top.
            if (mRecyclerView.getLayoutManager() != null) {
                scrollPosition = ((GridLayoutManager) mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            }

            // Replaces the decoration with a new instance built from the activity, then scrolls
            // back to the first fully visible item captured above.
            mRecyclerView.removeItemDecoration(mItemDecoration);
            setupRVItemDecor();
            mRecyclerView.scrollToPosition(scrollPosition);

        } catch (Exception ignored) {}
    }

    @Override
    public void onAttach(Context context) {
        // Requires the host to implement VideoEventListener. Otherwise the cast throws, the error
        // is only logged, and mVideoEventListener stays null.
        super.onAttach(context);
        try {
            mVideoEventListener = (VideoEventListener) context;
        } catch (Exception e) {
            Timber.e("onAttach() error= %s", e.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any spinner and re-queries the cursor, so the rows the tasks wrote so far appear
        // after the fragment resumes.
        onRefreshComplete();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the fragment-owned cursor; the view and adapter are not used after this point.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
    }

    private void checkIfAdapterHasItems() {
        try {
            // Swiping is allowed only when the adapter holds at least one row. With zero rows,
            // both top and bottom swipes are disabled, and a fetch can only come from the menu or
            // the automatic first refresh.
            boolean enableSwipe = mAdapter != null && mAdapter.getItemCount() > 0;
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setEnabled(enableSwipe);
            }
        } catch (Exception e) {
            Timber.e("checkIfAdapterHasItems() error= %s", e.getMessage());
        }
    }

    /**
     * Colors come from AppUtils: true selects the spinner color scheme and false the progress
     * background. The fragment registers itself as the listener so onRefresh receives the swipe
     * direction.
     */
    public void setupSwipeRefreshLayout() {
        try {
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setColorSchemeResources(AppUtils.getSwipeRefreshColor(true));
                mSwipeRefreshLayout.setProgressBackgroundColor(AppUtils.getSwipeRefreshColor(false));
                mSwipeRefreshLayout.setOnRefreshListener(this);
            }
        } catch (Exception e) {
            Timber.e("setupSwipeRefreshLayout() error= %s", e.getMessage());
        }
    }

    /**
     * The decoration is added first. The scroll listener is attached last and only if the view
     * already has a layout manager; otherwise none is attached until a first-page task finishes
     * and calls setRecyclerViewOnScrollListener again.
     */
    private void setupRecyclerView() {
        setupRVItemDecor();

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
        // The custom grid view receives the empty view so it can show it when the adapter has no
        // items.
        mRecyclerView.setEmptyView(mEmptyView);

        setRecyclerViewOnScrollListener();
    }

    private void setupRVItemDecor() {
        // Overwrites the field without removing the previous decoration, so a caller that replaces
        // one must remove the old instance first, as onConfigurationChanged does.
        mItemDecoration = gridMarginItemDecoration();
        mRecyclerView.addItemDecoration(mItemDecoration);
    }

    private MarginItemDecoration gridMarginItemDecoration() {
        return new MarginItemDecoration(getActivity());
    }

    /**
     * Public, so code outside this fragment can call it; the null check makes it a no-op before
     * the view exists.
     */
    public void scrollToTop() {
        try {
            if (mRecyclerView != null) {
                mRecyclerView.smoothScrollToPosition(0);
            }
        } catch (Exception e) {
            Timber.e("scrollToTop() error= %s", e.getMessage());
        }
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // A top swipe reloads the first page; any other direction is treated as a request for the
        // next page.
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            initiateRefresh();
        } else {
            initiateLoadMore();
        }
    }

    private void initiateRefresh() {
        // Each call starts a new AsyncTask. The search flag chooses the channel search task over
        // the playlist task; on a non-empty result, both replace this type's rows.
        if (mIsSearch) {
            new YouTubeChannel().execute();
        } else {
            new YouTubePlaylist().execute();
        }
    }

    private void initiateLoadMore() {
        // An empty token means the last page was reached or a response had no next token. In that
        // case the spinner is stopped and the list re-queried without any request.
        if (!TextUtils.isEmpty(mNextPageToken)) {
            if (mIsSearch) {
                new YouTubeChannelLoadMore().execute();
            } else {
                new YouTubePlaylistLoadMore().execute();
            }
        } else {
            onRefreshComplete();
        }
    }

    private void onRefreshStarted() {
        try {
            // setRefreshing is posted to the next animation frame, which lets it run after the
            // current layout pass. It is skipped when the spinner is already showing.
            if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout.isRefreshing()) {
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
                // The spinner is stopped only when the layout exists, but refresh below runs in
                // every case, so the list is re-queried even if stopping the spinner failed.
                setRefreshing(false);
            }
        } catch (Exception e) {
            Timber.e("onRefreshComplete() error= %s", e.getMessage());
        }

        refresh();
    }

    /**
     * A failure here, such as a missing layout, is caught and only logged.
     */
    public void setRefreshing(boolean refreshing) {
        try {
            // Called from onRefreshStarted and onRefreshComplete, both on the main thread.
            mSwipeRefreshLayout.setRefreshing(refreshing);
        } catch (Exception e) {
            Timber.e("setRefreshing() error= %s", e.getMessage());
        }
    }

    public void refresh() {
        try {
            // Tasks can finish after the fragment is detached; without an activity the cursor is
            // left untouched.
            if (isAdded()) {

                // The old cursor is closed before the replacement is created, so only the cursor
                // passed to changeCursor stays open.
                if (mCursor != null && !mCursor.isClosed()) {
                    mCursor.close();
                }

                mCursor = createCursor();

                // The adapter is skipped if it does not exist yet, which is the case when refresh
                // runs before onViewCreated.
                if (mCursor != null && mAdapter != null) {
                    mAdapter.changeCursor(mCursor);
                    mAdapter.notifyDataSetChanged();
                }

                // Rechecks after the swap, so swiping becomes enabled once the first rows arrive.
                checkIfAdapterHasItems();
            }
        } catch (Exception e) {
            Timber.e("refresh() error= %s", e.getMessage());
        }
    }

    public Cursor createCursor() {
        // Uses the application context through the helper singleton, so the query does not depend
        // on the fragment's activity.
        DatabaseHelper dh = DatabaseHelper.getInstance(MyApplication.getInstance().getContext());

        String[] projection = { "youtube.*", "youtube_type.title AS type_title" };
        // The type id is bound to the ? placeholder as a string; for example, mTypeId 3 gives
        // selection arguments {"3"}.
        String selectionArgument = String.valueOf(mTypeId);
        String selection = "(youtube.type_id = ?)";
        // Search results are listed newest updated first. Playlist rows follow _id, which is
        // insertion order, so they keep the order in which the tasks inserted them from the API
        // response.
        String order = (mIsSearch) ? "updated DESC" : "_id ASC";

        // The left join keeps videos whose type has no youtube_type row; for those, type_title is
        // null.
        return dh.getDatabase().query("youtube LEFT JOIN youtube_type ON (type_id = youtube_type._id)",
                projection,
                selection,
                new String[] { selectionArgument },
                null, null,
                order
        );
    }


    /**
     *
     * Grid View On Scroll Listener
     *
     **/

    public void setRecyclerViewOnScrollListener() {
        try {
            // Does nothing when there is no view or no layout manager. Removing first keeps
            // exactly one listener attached after repeated calls.
            if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null) {
                try {
                    mRecyclerView.removeOnScrollListener(mGridRecyclerViewScrollListener);
                } catch (Exception e) {
                    Timber.e("setRecyclerViewOnScrollListener(0) error= %s", e.getMessage());
                }

                // The grid is assumed to use a GridLayoutManager; any other type throws, and the
                // outer catch logs the error.
                GridLayoutManager gridLayoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();

                // A new listener instance is created on each call. First-page tasks call this
                // method after reloading, so the reloaded list gets a new instance.
                mGridRecyclerViewScrollListener = new GridRecyclerViewScrollListener(gridLayoutManager) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount) {
                        // The page number and item count are ignored; paging depends only on
                        // mNextPageToken.
                        initiateLoadMore();
                    }
                };

                mRecyclerView.addOnScrollListener(mGridRecyclerViewScrollListener);
            }
        } catch (Exception e) {
            Timber.e("setRecyclerViewOnScrollListener() error= %s", e.getMessage());
        }
    }


    /**
     *
     * AsyncTasks to Fetch Videos
     *
     **/

    protected class YouTubePlaylistLoadMore extends AsyncTask <String, String, String> {

        /**
         * Fetches the next page of the playlist and appends its videos to this type's rows without
         * deleting any. onPreExecute runs on the main thread and shows the spinner.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            onRefreshStarted();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                String feedUrl;
                JSONObject jsonObject;
                String nextPageTokenTag;
                // The helper singleton is built from the application context, so the background
                // thread holds no reference to the activity.
                DatabaseHelper dh = DatabaseHelper.getInstance(MyApplication.getInstance().getContext());

                String YOUTUBE_V3_KEY = "YOUR_YOUTUBE_API_KEY";
                // Format arguments, in order: maxResults as %d, the page-token fragment, the
                // playlist id, and the key. The fields filter reduces the response to each item's
                // contentDetails and nextPageToken.
                String YOUTUBE_V3_API = "https://www.googleapis.com/youtube/v3/playlistItems?part=contentDetails&maxResults=%d%s&playlistId=%s&fields=items/contentDetails,nextPageToken&key=%s";
                List<String> videoIds = new ArrayList<>();

                feedUrl = "";

                // check for blank page token, last page or no more items
                if (!TextUtils.isEmpty(mNextPageToken)) {
                    // With a token such as ABC, the fragment is "&pageToken=ABC", placed right
                    // after the count: "maxResults=20&pageToken=ABC&playlistId=…".
                    nextPageTokenTag = String.format("&pageToken=%s", mNextPageToken);
                    // Locale.US keeps the %d output as ASCII digits whatever the device locale.
                    feedUrl = String.format(Locale.US, YOUTUBE_V3_API, 20, nextPageTokenTag, mPlaylistId, YOUTUBE_V3_KEY);
                    // The allowed-characters list leaves URL structure such as :, /, ?, = and &
                    // unescaped, and leaves % alone so existing escapes are not encoded twice.
                    feedUrl = Uri.encode(feedUrl, "@=&*+-_.,:!?()/~'%");
                }

                jsonObject = AppUtils.getJSONObject(feedUrl);

                if (jsonObject != null) {
                    try {
                        // When the response has no nextPageToken, getString throws, and the catch
                        // clears the token so no further load-more starts.
                        String nextPageToken = jsonObject.getString("nextPageToken");
                        nextPageToken = nextPageToken.trim();

                        if (!TextUtils.isEmpty(nextPageToken)) {
                            // The token and the preference are rewritten only when the token
                            // differs from the one already held.
                            if (!mNextPageToken.equals(nextPageToken)) {
                                mNextPageToken = nextPageToken;
                                PrefUtils.setNextPageToken(mTypeId, mNextPageToken);
                            }

                        }
                    } catch (Exception e) {
                        // The empty token is also persisted for this type, so a relaunch does not
                        // resume paging past the last page.
                        mNextPageToken = "";
                        PrefUtils.setNextPageToken(mTypeId, mNextPageToken);
                        Timber.e("doInBackground(0) error= %s", e.getMessage());
                    }
                }

                // get video ids
                if (jsonObject != null) {
                    // A missing items array throws to the outer catch, which ends the task with
                    // nothing inserted.
                    JSONArray videos = jsonObject.getJSONArray("items");

                    for(int i = 0; i < videos.length(); i++) {
                        // The try/catch covers one item at a time, so an entry without
                        // contentDetails.videoId is skipped and the rest are still collected.
                        try {
                            JSONObject video = videos.getJSONObject(i);
                            JSONObject videoContentDetails = video.getJSONObject("contentDetails");
                            String videoId = videoContentDetails.getString("videoId");
                            videoIds.add(videoId);
                        } catch (Exception e) {
                            Timber.e("doInBackground(1): error= %s", e.getMessage());
                        }
                    }
                }

                // search for video info / statistics based on video id
                if (!videoIds.isEmpty()) {
                    // Joins the ids into one comma-separated value; for example, ids a, b and c
                    // give "a,b,c". A single request then covers the whole page.
                    String idList = TextUtils.join(",", videoIds);
                    feedUrl = String.format("https://www.googleapis.com/youtube/v3/videos?part=snippet,contentDetails,statistics&id=%s&key=%s", idList, YOUTUBE_V3_KEY);
                    jsonObject = AppUtils.getJSONObject(feedUrl);

                    if (jsonObject != null) {
                        // Details come back per video; the loop below handles each item on its
                        // own.
                        JSONArray videoItems = jsonObject.getJSONArray("items");

                        for(int i = 0; i < videoItems.length(); i++) {

                            // Any missing required field (id, snippet title, publishedAt,
                            // contentDetails, statistics or viewCount) throws here, and only that
                            // video is dropped.
                            try {
                                JSONObject videoItem = videoItems.getJSONObject(i);

                                // id
                                String videoId = videoItem.getString("id");

                                // snippet
                                JSONObject videoSnippet = videoItem.getJSONObject("snippet");
                                String videoTitle = videoSnippet.getString("title");
                                String videoTimestamp = videoSnippet.getString("publishedAt");

                                // content details
                                JSONObject videoContentDetails = videoItem.getJSONObject("contentDetails");
                                // Stays empty if the duration is missing or formatting fails, so
                                // the row is still inserted with no duration.
                                String videoDuration = "";

                                // video statistics
                                JSONObject videoStatistics = videoItem.getJSONObject("statistics");
                                String videoViewCount = videoStatistics.getString("viewCount");

                                // publish date
                                if (!TextUtils.isEmpty(videoTimestamp)) {
                                    String formattedDate = "";

                                    try {
                                        // When parsing fails or returns empty, the raw publishedAt
                                        // string is stored unchanged.
                                        formattedDate = MyDateUtils.parseAndFormatTimestamp(videoTimestamp);
                                    } catch (Exception e) {
                                        Timber.e("doInBackground(2) error= %s", e.getMessage());
                                    }

                                    if (!TextUtils.isEmpty(formattedDate)) {
                                        videoTimestamp = formattedDate;
                                    }
                                }

                                // duration
                                try {
                                    videoDuration = videoContentDetails.getString("duration");
                                    if (!TextUtils.isEmpty(videoDuration)) {
                                        // Converts the API's ISO 8601 duration into
                                        // colon-separated text.
                                        videoDuration = MyDateUtils.formatDuration(videoDuration);

                                        // remove leading zero
                                        String[] durationSplit = TextUtils.split(videoDuration, "\\:");
                                        if (durationSplit[0].startsWith("0")) {
                                            videoDuration = videoDuration.substring(1);
                                        }

                                    } else {
                                        videoDuration = "";
                                    }
                                } catch (Exception e) {
                                    Timber.e("doInBackground(3) error= %s", e.getMessage());
                                }

                                // view count format
                                if (!TextUtils.isEmpty(videoViewCount)) {
                                    try {
                                        // A count that does not parse as a long is logged and
                                        // stored raw, without the suffix.
                                        long viewCount = Long.parseLong(videoViewCount);
                                        String formattedViewCount = AppUtils.formatViews(viewCount);
                                        if (!TextUtils.isEmpty(formattedViewCount)) {
                                            // The suffix is appended only when formatViews returns
                                            // non-empty text; otherwise the raw digits are kept.
                                            videoViewCount = formattedViewCount + mViews;
                                        }
                                    } catch (Exception e) {
                                        Timber.e("doInBackground(4) error= %s", e.getMessage());
                                    }
                                }

                                // Tagged with mTypeId so createCursor selects the row. Nothing
                                // here checks whether the video id is already stored.
                                YouTube youtube = new YouTube(mTypeId, videoId, videoTitle, videoTimestamp, videoDuration, videoViewCount);
                                dh.insertVideo(youtube);

                            } catch (Exception e) {
                                Timber.e("doInBackground(5): error= %s", e.getMessage());
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Timber.e("doInBackground(): error= %s", e.getMessage());
            }

            // The result is unused; onPostExecute only updates the UI.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread. If the fragment was detached, neither the spinner nor the
            // cursor is touched.
            if (isAdded()) {
                onRefreshComplete();
            }
        }
    }


    /**
     * Fetches the first page of the playlist and, on a non-empty details response, replaces every
     * row of this type with it. It also restarts paging from the token that page returns.
     */
    protected class YouTubePlaylist extends AsyncTask <String, String, String> {

        @Override
        protected void onPreExecute() {
            // Shows the spinner before the requests start.
            onRefreshStarted();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                String feedUrl;
                int videoCount;
                JSONObject jsonObject;
                String nextPageTokenTag;
                DatabaseHelper dh = DatabaseHelper.getInstance(MyApplication.getInstance().getContext());

                String YOUTUBE_V3_KEY = "YOUR_YOUTUBE_API_KEY";
                String YOUTUBE_V3_API = "https://www.googleapis.com/youtube/v3/playlistItems?part=contentDetails&maxResults=%d%s&playlistId=%s&fields=items/contentDetails,nextPageToken&key=%s";
                List<String> videoIds = new ArrayList<>();

                // An empty fragment makes the %s after maxResults contribute nothing, giving
                // "maxResults=20&playlistId=…", which requests the first page.
                nextPageTokenTag = "";
                feedUrl = String.format(Locale.US, YOUTUBE_V3_API, 20, nextPageTokenTag, mPlaylistId, YOUTUBE_V3_KEY);
                // The request is escaped the same way as the load-more URL.
                feedUrl = Uri.encode(feedUrl, "@=&*+-_.,:!?()/~'%");

                jsonObject = AppUtils.getJSONObject(feedUrl);

                if (jsonObject != null) {
                    try {
                        // As in load-more, a missing token throws, and the catch clears the held
                        // token and the stored one.
                        String nextPageToken = jsonObject.getString("nextPageToken");
                        nextPageToken = nextPageToken.trim();

                        if (!TextUtils.isEmpty(nextPageToken)) {
                            // Unlike load-more, the token is stored without comparing to the old
                            // one, so any earlier paging position is replaced.
                            mNextPageToken = nextPageToken;
                            PrefUtils.setNextPageToken(mTypeId, mNextPageToken);
                        }
                    } catch (Exception e) {
                        mNextPageToken = "";
                        PrefUtils.setNextPageToken(mTypeId, mNextPageToken);
                        Timber.e("doInBackground(0) error= %s", e.getMessage());
                    }
                }

                // get video ids
                if (jsonObject != null) {
                    // If the first request fails entirely, jsonObject is null and none of the
                    // steps below run, so the cached rows remain.
                    JSONArray videos = jsonObject.getJSONArray("items");

                    for(int i = 0; i < videos.length(); i++) {
                        try {
                            JSONObject video = videos.getJSONObject(i);
                            JSONObject videoContentDetails = video.getJSONObject("contentDetails");
                            // Ids keep playlist order, and the insertion order below relies on it
                            // for the _id ASC sort.
                            String videoId = videoContentDetails.getString("videoId");
                            videoIds.add(videoId);
                        } catch (Exception e) {
                            Timber.e("doInBackground(1): error= %s", e.getMessage());
                        }
                    }
                }

                // search for video info / statistics based on video id
                if (!videoIds.isEmpty()) {
                    String idList = TextUtils.join(",", videoIds);
                    feedUrl = String.format("https://www.googleapis.com/youtube/v3/videos?part=snippet,contentDetails,statistics&id=%s&key=%s", idList, YOUTUBE_V3_KEY);
                    // jsonObject is reused for the details response. A null result skips deletion,
                    // so the old rows stay.
                    jsonObject = AppUtils.getJSONObject(feedUrl);

                    if (jsonObject != null) {
                        JSONArray videoItems = jsonObject.getJSONArray("items");
                        // The type's rows are deleted only when the details response has at least
                        // one item. The deletion happens before any insert, so if items fail to
                        // parse below, fewer rows remain than before.
                        videoCount = videoItems.length();
                        if (videoCount > 0) {
                            dh.deleteYoutubeTypeVideos(mTypeId);
                        }

                        // Loops over the count captured above, the same count that decided the
                        // deletion.
                        for(int i = 0; i < videoCount; i++) {
                            try {
                                JSONObject videoItem = videoItems.getJSONObject(i);

                                // id
                                String videoId = videoItem.getString("id");

                                // snippet
                                JSONObject videoSnippet = videoItem.getJSONObject("snippet");
                                String videoTitle = videoSnippet.getString("title");
                                String videoTimestamp = videoSnippet.getString("publishedAt");

                                // content details
                                JSONObject videoContentDetails = videoItem.getJSONObject("contentDetails");
                                String videoDuration = "";

                                // video statistics
                                JSONObject videoStatistics = videoItem.getJSONObject("statistics");
                                String videoViewCount = videoStatistics.getString("viewCount");

                                // publish date
                                if (!TextUtils.isEmpty(videoTimestamp)) {
                                    String formattedDate = "";

                                    try {
                                        formattedDate = MyDateUtils.parseAndFormatTimestamp(videoTimestamp);
                                    } catch (Exception e) {
                                        Timber.e("doInBackground(2) error= %s", e.getMessage());
                                    }

                                    if (!TextUtils.isEmpty(formattedDate)) {
                                        videoTimestamp = formattedDate;
                                    }
                                }

                                // duration
                                try {
                                    videoDuration = videoContentDetails.getString("duration");
                                    if (!TextUtils.isEmpty(videoDuration)) {
                                        videoDuration = MyDateUtils.formatDuration(videoDuration);

                                        // remove leading zero
                                        String[] durationSplit = TextUtils.split(videoDuration, "\\:");
                                        // Same single-character trim as in load-more: for example,
                                        // "01:02:03" becomes "1:02:03".
                                        if (durationSplit[0].startsWith("0")) {
                                            videoDuration = videoDuration.substring(1);
                                        }

                                    } else {
                                        videoDuration = "";
                                    }
                                } catch (Exception e) {
                                    Timber.e("doInBackground(3) error= %s", e.getMessage());
                                }

                                // view count format
                                if (!TextUtils.isEmpty(videoViewCount)) {
                                    try {
                                        long viewCount = Long.parseLong(videoViewCount);
                                        String formattedViewCount = AppUtils.formatViews(viewCount);
                                        if (!TextUtils.isEmpty(formattedViewCount)) {
                                            // For example, formatted text F is stored as F
                                            // followed by mViews.
                                            videoViewCount = formattedViewCount + mViews;
                                        }
                                    } catch (Exception e) {
                                        Timber.e("doInBackground(4) error= %s", e.getMessage());
                                    }
                                }

                                YouTube youtube = new YouTube(mTypeId, videoId, videoTitle, videoTimestamp, videoDuration, videoViewCount);
                                // Inserted after the deletion above, so these rows alone make up
                                // the type's list.
                                dh.insertVideo(youtube);

                            } catch (Exception e) {
                                Timber.e("doInBackground(5): error= %s", e.getMessage());
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Timber.e("doInBackground(): error= %s", e.getMessage());
            }

            // The return value is unused.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (isAdded()) {
                // Re-queries first, so the grid shows the replaced rows; a new scroll listener is
                // then attached for the reloaded list.
                onRefreshComplete();
                setRecyclerViewOnScrollListener();
            }
        }
    }

    /**
     * Same flow as the playlist load-more, but it lists videos with a channel search sorted by
     * date and then appends their details to this type's rows.
     */
    protected class YouTubeChannelLoadMore extends AsyncTask <String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            onRefreshStarted();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                String feedUrl;
                JSONObject jsonObject;
                String nextPageTokenTag;
                DatabaseHelper dh = DatabaseHelper.getInstance(MyApplication.getInstance().getContext());

                String YOUTUBE_V3_KEY = "YOUR_YOUTUBE_API_KEY";
                // Format arguments, in a different order from the playlist template: channel id,
                // maxResults as %d, the page-token fragment, then the key. The fields filter
                // reduces the response to item ids and nextPageToken.
                String YOUTUBE_V3_API = "https://www.googleapis.com/youtube/v3/search?part=snippet&channelId=%s&maxResults=%d&order=date%s&type=video&fields=items/id,nextPageToken&key=%s";
                List<String> videoIds = new ArrayList<>();

                feedUrl = "";

                // check for blank page token, last page or no more items
                if (!TextUtils.isEmpty(mNextPageToken)) {
                    nextPageTokenTag = String.format("&pageToken=%s", mNextPageToken);
                    // With a token ABC, the URL contains
                    // "maxResults=20&order=date&pageToken=ABC&type=video".
                    feedUrl = String.format(Locale.US, YOUTUBE_V3_API, mChannelId, 20, nextPageTokenTag, YOUTUBE_V3_KEY);
                    feedUrl = Uri.encode(feedUrl, "@=&*+-_.,:!?()/~'%");
                }

                jsonObject = AppUtils.getJSONObject(feedUrl);

                if (jsonObject != null) {
                    try {
                        String nextPageToken = jsonObject.getString("nextPageToken");
                        nextPageToken = nextPageToken.trim();

                        if (!TextUtils.isEmpty(nextPageToken)) {
                            // The token is written only when it changes, matching the playlist
                            // load-more.
                            if (!mNextPageToken.equals(nextPageToken)) {
                                mNextPageToken = nextPageToken;
                                PrefUtils.setNextPageToken(mTypeId, mNextPageToken);
                            }

                        }
                    } catch (Exception e) {
                        // Clearing the token here also blocks later channel load-more calls for
                        // this type until a first-page fetch returns a token.
                        mNextPageToken = "";
                        PrefUtils.setNextPageToken(mTypeId, mNextPageToken);
                        Timber.e("doInBackground(0) error= %s", e.getMessage());
                    }
                }

                // get video ids
                if (jsonObject != null) {
                    JSONArray videos = jsonObject.getJSONArray("items");

                    for(int i = 0; i < videos.length(); i++) {
                        try {
                            JSONObject video = videos.getJSONObject(i);
                            // Search results hold the video id inside an id object instead of
                            // contentDetails; a result whose id object lacks videoId is skipped.
                            JSONObject resultId = video.getJSONObject("id");
                            String videoId = resultId.getString("videoId");
                            videoIds.add(videoId);
                        } catch (Exception e) {
                            Timber.e("doInBackground(1): error= %s", e.getMessage());
                        }
                    }
                }

                // search for video info / statistics based on video id
                if (!videoIds.isEmpty()) {
                    String idList = TextUtils.join(",", videoIds);
                    feedUrl = String.format("https://www.googleapis.com/youtube/v3/videos?part=snippet,contentDetails,statistics&id=%s&key=%s", idList, YOUTUBE_V3_KEY);
                    // The details request is the same as in the playlist tasks, since both end
                    // with plain video ids.
                    jsonObject = AppUtils.getJSONObject(feedUrl);

                    if (jsonObject != null) {
                        JSONArray videoItems = jsonObject.getJSONArray("items");

                        for(int i = 0; i < videoItems.length(); i++) {
                            try {
                                JSONObject videoItem = videoItems.getJSONObject(i);

                                // id
                                String videoId = videoItem.getString("id");

                                // snippet
                                JSONObject videoSnippet = videoItem.getJSONObject("snippet");
                                String videoTitle = videoSnippet.getString("title");
                                String videoTimestamp = videoSnippet.getString("publishedAt");

                                // content details
                                JSONObject videoContentDetails = videoItem.getJSONObject("contentDetails");
                                String videoDuration = "";

                                // video statistics
                                JSONObject videoStatistics = videoItem.getJSONObject("statistics");
                                // Here too, a missing viewCount drops the whole video rather than
                                // storing it without a count.
                                String videoViewCount = videoStatistics.getString("viewCount");

                                // publish date
                                if (!TextUtils.isEmpty(videoTimestamp)) {
                                    String formattedDate = "";

                                    try {
                                        formattedDate = MyDateUtils.parseAndFormatTimestamp(videoTimestamp);
                                    } catch (Exception e) {
                                        Timber.e("doInBackground(2) error= %s", e.getMessage());
                                    }

                                    if (!TextUtils.isEmpty(formattedDate)) {
                                        videoTimestamp = formattedDate;
                                    }
                                }

                                // duration
                                try {
                                    videoDuration = videoContentDetails.getString("duration");
                                    if (!TextUtils.isEmpty(videoDuration)) {
                                        // Formatting errors are caught below, leaving the duration
                                        // as whatever value it held when the error was thrown.
                                        videoDuration = MyDateUtils.formatDuration(videoDuration);

                                        // remove leading zero
                                        String[] durationSplit = TextUtils.split(videoDuration, "\\:");
                                        if (durationSplit[0].startsWith("0")) {
                                            videoDuration = videoDuration.substring(1);
                                        }

                                    } else {
                                        videoDuration = "";
                                    }
                                } catch (Exception e) {
                                    Timber.e("doInBackground(3) error= %s", e.getMessage());
                                }

                                // view count format
                                if (!TextUtils.isEmpty(videoViewCount)) {
                                    try {
                                        long viewCount = Long.parseLong(videoViewCount);
                                        String formattedViewCount = AppUtils.formatViews(viewCount);
                                        if (!TextUtils.isEmpty(formattedViewCount)) {
                                            // The suffix comes from mViews, which onCreateView
                                            // built on the main thread before this task started.
                                            videoViewCount = formattedViewCount + mViews;
                                        }
                                    } catch (Exception e) {
                                        Timber.e("doInBackground(4) error= %s", e.getMessage());
                                    }
                                }

                                YouTube youtube = new YouTube(mTypeId, videoId, videoTitle, videoTimestamp, videoDuration, videoViewCount);
                                // Appended under mTypeId; because createCursor sorts search rows
                                // by updated descending, the display order depends on that column
                                // and not on insertion order.
                                dh.insertVideo(youtube);

                            } catch (Exception e) {
                                Timber.e("doInBackground(5): error= %s", e.getMessage());
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Timber.e("doInBackground(): error= %s", e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (isAdded()) {
                // Only refreshes; the scroll listener is kept, since load-more leaves the list in
                // place.
                onRefreshComplete();
            }
        }
    }


    /**
     * Fetches the channel's first page of date-ordered search results and, on a non-empty details
     * response, replaces this type's rows with them, storing the returned token for later channel
     * load-more calls.
     */
    protected class YouTubeChannel extends AsyncTask <String, String, String> {

        @Override
        protected void onPreExecute() {
            // Shows the spinner on the main thread before the background work.
            onRefreshStarted();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                String feedUrl;
                int videoCount;
                JSONObject jsonObject;
                String nextPageTokenTag;
                DatabaseHelper dh = DatabaseHelper.getInstance(MyApplication.getInstance().getContext());

                String YOUTUBE_V3_KEY = "YOUR_YOUTUBE_API_KEY";
                String YOUTUBE_V3_API = "https://www.googleapis.com/youtube/v3/search?part=snippet&channelId=%s&maxResults=%d&order=date%s&type=video&fields=items/id,nextPageToken&key=%s";
                List<String> videoIds = new ArrayList<>();

                nextPageTokenTag = "";

                // With an empty fragment, the URL reads "…maxResults=20&order=date&type=video…",
                // requesting the newest videos first.
                feedUrl = String.format(Locale.US, YOUTUBE_V3_API, mChannelId, 20, nextPageTokenTag, YOUTUBE_V3_KEY);
                feedUrl = Uri.encode(feedUrl, "@=&*+-_.,:!?()/~'%");

                jsonObject = AppUtils.getJSONObject(feedUrl);

                if (jsonObject != null) {
                    try {
                        // As in load-more, a missing token throws, and the catch clears the held
                        // token and the stored one.
                        String nextPageToken = jsonObject.getString("nextPageToken");
                        nextPageToken = nextPageToken.trim();

                        if (!TextUtils.isEmpty(nextPageToken)) {
                            // Stored without comparison, replacing any token from earlier paging.
                            mNextPageToken = nextPageToken;
                            PrefUtils.setNextPageToken(mTypeId, mNextPageToken);
                        }
                    } catch (Exception e) {
                        mNextPageToken = "";
                        PrefUtils.setNextPageToken(mTypeId, mNextPageToken);
                        Timber.e("doInBackground(0) error= %s", e.getMessage());
                    }
                }

                // get video ids
                if (jsonObject != null) {
                    JSONArray videos = jsonObject.getJSONArray("items");

                    for(int i = 0; i < videos.length(); i++) {
                        try {
                            JSONObject video = videos.getJSONObject(i);
                            JSONObject resultId = video.getJSONObject("id");
                            // Only search results that carry a videoId reach the details request.
                            String videoId = resultId.getString("videoId");
                            videoIds.add(videoId);
                        } catch (Exception e) {
                            Timber.e("doInBackground(1): error= %s", e.getMessage());
                        }
                    }
                }

                // search for video info / statistics based on video id
                if (!videoIds.isEmpty()) {
                    String idList = TextUtils.join(",", videoIds);
                    feedUrl = String.format("https://www.googleapis.com/youtube/v3/videos?part=snippet,contentDetails,statistics&id=%s&key=%s", idList, YOUTUBE_V3_KEY);
                    jsonObject = AppUtils.getJSONObject(feedUrl);

                    if (jsonObject != null) {
                        JSONArray videoItems = jsonObject.getJSONArray("items");

                        // Deletion depends on the details count, not the search count, so a
                        // details request that returns no items leaves the old list in place.
                        videoCount = videoItems.length();
                        if (videoCount > 0) {
                            dh.deleteYoutubeTypeVideos(mTypeId);
                        }

                        // Each item is parsed in its own try/catch, so one bad item does not stop
                        // the remaining inserts.
                        for(int i = 0; i < videoCount; i++) {
                            try {
                                JSONObject videoItem = videoItems.getJSONObject(i);

                                // id
                                String videoId = videoItem.getString("id");

                                // snippet
                                JSONObject videoSnippet = videoItem.getJSONObject("snippet");
                                String videoTitle = videoSnippet.getString("title");
                                String videoTimestamp = videoSnippet.getString("publishedAt");

                                // content details
                                JSONObject videoContentDetails = videoItem.getJSONObject("contentDetails");
                                String videoDuration = "";

                                // video statistics
                                JSONObject videoStatistics = videoItem.getJSONObject("statistics");
                                String videoViewCount = videoStatistics.getString("viewCount");

                                // publish date
                                if (!TextUtils.isEmpty(videoTimestamp)) {
                                    String formattedDate = "";

                                    try {
                                        formattedDate = MyDateUtils.parseAndFormatTimestamp(videoTimestamp);
                                    } catch (Exception e) {
                                        Timber.e("doInBackground(2) error= %s", e.getMessage());
                                    }

                                    if (!TextUtils.isEmpty(formattedDate)) {
                                        videoTimestamp = formattedDate;
                                    }
                                }

                                // duration
                                try {
                                    videoDuration = videoContentDetails.getString("duration");
                                    if (!TextUtils.isEmpty(videoDuration)) {
                                        videoDuration = MyDateUtils.formatDuration(videoDuration);

                                        // remove leading zero
                                        String[] durationSplit = TextUtils.split(videoDuration, "\\:");
                                        // For example, "09:59" is stored as "9:59".
                                        if (durationSplit[0].startsWith("0")) {
                                            videoDuration = videoDuration.substring(1);
                                        }

                                    } else {
                                        videoDuration = "";
                                    }
                                } catch (Exception e) {
                                    Timber.e("doInBackground(3) error= %s", e.getMessage());
                                }

                                // view count format
                                if (!TextUtils.isEmpty(videoViewCount)) {
                                    try {
                                        long viewCount = Long.parseLong(videoViewCount);
                                        String formattedViewCount = AppUtils.formatViews(viewCount);
                                        if (!TextUtils.isEmpty(formattedViewCount)) {
                                            // Only a successfully formatted count gets the suffix.
                                            videoViewCount = formattedViewCount + mViews;
                                        }
                                    } catch (Exception e) {
                                        Timber.e("doInBackground(4) error= %s", e.getMessage());
                                    }
                                }

                                YouTube youtube = new YouTube(mTypeId, videoId, videoTitle, videoTimestamp, videoDuration, videoViewCount);
                                // These inserts form the new list after the deletion above.
                                dh.insertVideo(youtube);

                            } catch (Exception e) {
                                Timber.e("doInBackground(5): error= %s", e.getMessage());
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Timber.e("doInBackground(): error= %s", e.getMessage());
            }

            // Returns null; onPostExecute ignores the result.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (isAdded()) {
                onRefreshComplete();
                // Attaches a new scroll listener after the re-query, as the playlist first-page
                // task does.
                setRecyclerViewOnScrollListener();
            }
        }
    }

}
