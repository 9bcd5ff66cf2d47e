/*
 * Shows YouTube video search results in a scrolling list, fetching them from the YouTube Data API
 * on background tasks and loading more pages as the user scrolls or pulls up from the bottom. A
 * submitted query runs YouTubeSearch, which replaces the shared result list and stores the next
 * page token. Scrolling near the end or a bottom pull runs YouTubeSearchLoadMore, which sends that
 * token and appends to the list. Each task makes two requests: a search for up to 20 video ids,
 * then one details request for those ids, whose items become YouTubeSearchList rows. The query,
 * page token and results survive rotation through the instance state bundle, and the search view
 * is refilled from the saved query each time the menu is prepared.
 */
package feed.reader.app.ui.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.adapters.VideoSearchRecyclerViewAdapter;
import feed.reader.app.database.YouTubeSearchList;
import feed.reader.app.enums.EventCategory;
import feed.reader.app.listeners.LinearRecyclerViewScrollListener;
import feed.reader.app.listeners.VideoEventListener;
import feed.reader.app.utils.AppUtils;
import feed.reader.app.utils.MyDateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Acts as the swipe layout's refresh listener so that a pull from the bottom edge can also request
 * the next page.
 */
public class YouTubeSearchFragment extends Fragment implements SwipyRefreshLayout.OnRefreshListener {

	/**
	 * Keys for the instance state bundle; the same constants are used for writing in
	 * onSaveInstanceState and for reading in onCreateView.
	 */
	private static final String BUNDLE_STRING_NEXT_PAGE_TOKEN = "b:nextPageToken";
	private static final String BUNDLE_STRING_SEARCH_QUERY = "b:searchQuery";
	private static final String BUNDLE_ARRAY_LIST = "youtubeList";

	private SwipyRefreshLayout mSwipeRefreshLayout;
	private RecyclerView mRecyclerView;
	private ProgressBar mProgressBar;
	private SearchView mSearchView;

	private VideoEventListener mVideoEventListener;
	private LinearRecyclerViewScrollListener mLinearRecyclerViewScrollListener;
	private VideoSearchRecyclerViewAdapter mAdapter;

	/**
	 * Shared by reference with the adapter, so it must be changed in place (clear/addAll). It may
	 * only be reassigned, as onCreateView does from the bundle, before onViewCreated hands it to
	 * the adapter.
	 */
	private List<YouTubeSearchList> mYoutubeSearchList = new ArrayList<>();
	/**
	 * The page token for the next results page; the load-more paths run only while it is
	 * non-empty. It is written by the background tasks and read on the UI thread.
	 */
	private String mNextPageToken;
	/**
	 * The last query text: set on submit and on every focus change, then written back into the
	 * search view by setSearchQuery().
	 */
	private String mSearchQuery;
	/**
	 * A suffix built once from a string resource. Both tasks append it to a formatted view count.
	 */
	private String mViews;


	//---------- Fragment Lifecycle ----------//

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		setRetainInstance(true); // persist fragment across activity re-creation
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layoutView = inflater.inflate(R.layout.fragment_recyclerview_search, container, false);

		if (savedInstanceState != null) {
			// A missing token defaults to "", which keeps the load-more guards off until a new
			// search sets one.
			mNextPageToken = savedInstanceState.getString(BUNDLE_STRING_NEXT_PAGE_TOKEN, "");
			mSearchQuery = (String) savedInstanceState.getCharSequence(BUNDLE_STRING_SEARCH_QUERY);
			// A failed cast or lookup is ignored, leaving the list from the field initialiser, or
			// the retained one, in place.
			try {
				mYoutubeSearchList = (List<YouTubeSearchList>) savedInstanceState.getSerializable(BUNDLE_ARRAY_LIST);
			} catch (Exception ignored) {
			}
		}

		// Resolved here on the UI thread because the background tasks read mViews and cannot
		// safely depend on the fragment's resources.
		mViews = getString(R.string.video_views, " ");

		mSwipeRefreshLayout = (SwipyRefreshLayout) layoutView.findViewById(R.id.swipe_refresh_layout);
		mRecyclerView = (RecyclerView) layoutView.findViewById(R.id.recycler_view_list);
		mProgressBar = (ProgressBar) layoutView.findViewById(R.id.progress);

		setupSwipeRefreshLayout();

		return layoutView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The adapter is given mYoutubeSearchList itself. The tasks clear and add to that list on
		// the UI thread and then call notifyDataSetChanged.
		mAdapter = new VideoSearchRecyclerViewAdapter(getActivity(), mYoutubeSearchList);
		mAdapter.setListeners(mVideoEventListener);

		setupRecyclerView();

		// The search has no tabs: hide the strip that the pager screens fill.
		getActivity().findViewById(R.id.tabs).setVisibility(View.GONE);

		// Disables the swipe layout if no results were restored, so a bottom pull cannot start a
		// load-more on an empty list.
		checkIfAdapterHasItems();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save the last page token, search query and results when orientation changes
		outState.putString(BUNDLE_STRING_NEXT_PAGE_TOKEN, mNextPageToken);
		outState.putCharSequence(BUNDLE_STRING_SEARCH_QUERY, mSearchQuery);

		try {
			// The cast assumes the list is Serializable; if it is not, the failure is swallowed
			// and the results are not saved.
			outState.putSerializable(BUNDLE_ARRAY_LIST, (Serializable) mYoutubeSearchList);
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_youtube_search, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		final MenuItem searchItem = menu.findItem(R.id.action_search);
		if (searchItem != null) {
			// Expands the search field as soon as the menu is shown, so the user can type without
			// first tapping the icon.
			searchItem.expandActionView();

			MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					return true; // return true to expand action view
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					// Collapsing the search field is treated as leaving the screen, so the
					// activity handles it as a back press.
					getActivity().onBackPressed();

					return false; // Return false to collapse the action view
				}
			});

			mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
			if (mSearchView != null) {

				mSearchView.setQueryHint(getString(R.string.search_hint_video));
				mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String query) {
						try {
							// Trims the text before searching, so "  cats " and "cats" run the
							// same query; a blank result is ignored by setSearchQuery(String).
							setSearchQuery(query.trim());
						} catch (Exception e) {
							Timber.e("onQueryTextSubmit() error= %s", e.getMessage());
						}

						// Dropping focus here hides the keyboard. It also fires the focus listener
						// with isFocused false, which stores the submitted text without clearing
						// the list.
						clearSearchFocus();

						return false;
					}

					@Override
					public boolean onQueryTextChange(String newText) {
						return false;
					}
				});
				mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean isFocused) {

						try {
							// Saves the field's text even when it was never submitted, so it is
							// what setSearchQuery() restores later.
							mSearchQuery = mSearchView.getQuery().toString();
						} catch (Exception e) {
							Timber.e("onFocusChange() error= %s", e.getMessage());
						}

						// Focusing the field to edit the query empties the current results and
						// disables the swipe layout through notifyDataSetChanged.
						if (isFocused) {
							clearSearchResultList();
						}
					}
				});

				// Refills the field with the saved query whenever the menu is prepared, such as
				// after rotation.
				setSearchQuery();
			}
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The host activity must implement VideoEventListener; otherwise the cast fails, the
			// error is logged and the adapter gets a null listener.
			mVideoEventListener = (VideoEventListener) context;
		} catch (Exception e) {
			Timber.e("onAttach() error= %s", e.getMessage());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			final MyApplication application = MyApplication.getInstance();
			application.trackScreenView(YouTubeSearchFragment.class.getSimpleName());
		} catch (Exception e) {
			Timber.e("onResume() error= %s", e.getMessage());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops any swipe spinner left running by an unfinished load-more, so it does not show
		// when the screen returns.
		onLoadMoreComplete();
	}


	//---------- Class Methods ----------//

	/**
	 * Set the search text
	 */
	public void setSearchQuery() {

		try {
			if (!TextUtils.isEmpty(mSearchQuery) && mSearchView != null) {
				// Passes false for submit so that restoring the text does not start a new search.
				// Clearing focus afterwards keeps the field from taking focus, which would empty
				// the list.
				mSearchView.setQuery(mSearchQuery, false);
				clearSearchFocus();
			}
		} catch (Exception e) {
			Timber.e("setSearchQuery() error= %s", e.getMessage());
		}
	}

	/**
	 * Store the keyword as the current query and start a new search for it
	 */
	public void setSearchQuery(String keyword) {
		// Empty or null input does nothing, so no task is started and the current results stay.
		if (!TextUtils.isEmpty(keyword)) {
			mSearchQuery = keyword;

			// Each submit starts a new task. YouTubeSearch replaces the list once the results arrive.
			new YouTubeSearch().execute(keyword);

			try {
				final MyApplication application = MyApplication.getInstance();
				application.trackEvent(EventCategory.YoutubeSearch.name(), getString(R.string.action_search), keyword);
			} catch (Exception e) {
				Timber.e("setSearchQuery() error= %s", e.getMessage());
			}
		}
	}

	/**
	 * Clears the focus of the search view
	 */
	public void clearSearchFocus() {
		try {
			if (mSearchView != null) {
				mSearchView.clearFocus();
			}
		} catch (Exception e) {
			Timber.e("clearSearchFocus() error= %s", e.getMessage());
		}
	}

	/**
	 * Clears the search result list
	 */
	public void clearSearchResultList() {
		try {
			if (!mYoutubeSearchList.isEmpty()) {
				mYoutubeSearchList.clear();
			}

			notifyDataSetChanged();
		} catch (Exception e) {
			Timber.e("clearSearchResultList() error= %s", e.getMessage());
		}
	}

	/**
	 * Enable or disable the swipe refresh layout depending on the available item count
	 */
	private void checkIfAdapterHasItems() {

		try {
			// Counts through the adapter, which reads the shared list, so the count matches what
			// is shown.
			final boolean hasItems = mAdapter != null && mAdapter.getItemCount() > 0;

			if (mSwipeRefreshLayout != null) {
				mSwipeRefreshLayout.setEnabled(hasItems);
			}
		} catch (Exception e) {
			Timber.e("checkIfAdapterHasItems() error= %s", e.getMessage());
		}
	}

	/**
	 * Sets the colors and the refresh listener of the swipe refresh layout
	 */
	public void setupSwipeRefreshLayout() {
		try {
			if (mSwipeRefreshLayout != null) {
				// AppUtils.getSwipeRefreshColor gives the spinner colour for true and the
				// background colour for false.
				mSwipeRefreshLayout.setColorSchemeResources(AppUtils.getSwipeRefreshColor(true));
				mSwipeRefreshLayout.setProgressBackgroundColor(AppUtils.getSwipeRefreshColor(false));
				mSwipeRefreshLayout.setOnRefreshListener(this);
			}
		} catch (Exception e) {
			Timber.e("setupSwipeRefreshLayout() error= %s", e.getMessage());
		}
	}

	/**
	 * Sets the layout manager, adapter and the OnScrollListener
	 */
	private void setupRecyclerView() {
		// The list's size does not change with its content; only the rows change on notify.
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		mRecyclerView.setAdapter(mAdapter);

		// Must run after setLayoutManager, because the scroll listener setup requires a
		// LinearLayoutManager already in place.
		setRecyclerViewOnScrollListener();
	}

	/**
	 * Refresh listener
	 */
	@Override
	public void onRefresh(SwipyRefreshLayoutDirection direction) {
		// Only a bottom pull loads more; any other direction, or a missing query or token, just
		// turns the spinner off.
		if (direction == SwipyRefreshLayoutDirection.BOTTOM) {

			if (!TextUtils.isEmpty(mSearchQuery) && !TextUtils.isEmpty(mNextPageToken)) {
				new YouTubeSearchLoadMore().execute(mSearchQuery);
			} else {
				onLoadMoreComplete();
			}
		} else {
			onLoadMoreComplete();
		}
	}


	//---------- Callback Methods ----------//

	/**
	 * Shows progress bar
	 */
	public void onRefreshStarted() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides progress bar
	 */
	public void onRefreshComplete() {
		if (mProgressBar != null) {
			// INVISIBLE rather than GONE keeps the bar's space in the layout, so the list does not
			// shift when it hides.
			mProgressBar.setVisibility(View.INVISIBLE);
		}

		notifyDataSetChanged();
	}

	/**
	 * Called from the scroll listener when more items should be loaded
	 */
	private void onLoadMoreStarted() {

		try {
			// Skipped while a refresh is already showing. The spinner is turned on from
			// postOnAnimation, at the next animation frame, rather than in the middle of the
			// scroll callback.
			if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout.isRefreshing()) {
				mSwipeRefreshLayout.postOnAnimation(new Runnable() {
					@Override
					public void run() {
						setRefreshing(true);
					}
				});
			}
		} catch (Exception e) {
			Timber.e("onLoadMoreStarted() error= %s", e.getMessage());
		}
	}

	/**
	 * Load more completed
	 */
	private void onLoadMoreComplete() {

		try {
			if (mSwipeRefreshLayout != null) {
				// The task that finishes calls this on the UI thread, hiding the spinner started
				// by the scroll path or by a bottom pull.
				setRefreshing(false);
			}
		} catch (Exception e) {
			Timber.e("onLoadMoreComplete() error= %s", e.getMessage());
		}

		notifyDataSetChanged();
	}

	/**
	 * Sets the refreshing state of the swipe refresh layout
	 *
	 * @param refresh- if the view is refreshing
	 */
	public void setRefreshing(boolean refresh) {
		try {
			// A null mSwipeRefreshLayout throws here; the exception is caught and logged instead
			// of crashing.
			mSwipeRefreshLayout.setRefreshing(refresh);
		} catch (Exception e) {
			Timber.e("setRefreshing() error= %s", e.getMessage());
		}
	}

	/**
	 * Notifies the underlying data changed and refreshes any view reflecting the data set
	 */
	public void notifyDataSetChanged() {
		try {
			// Guards against tasks that finish after the fragment is detached, when the adapter
			// and views must not be touched.
			if (isAdded()) {
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}

				// Each data change re-checks the item count, so the swipe layout is turned on or
				// off along with the list.
				checkIfAdapterHasItems();
			}
		} catch (Exception e) {
			Timber.e("notifyDataSetChanged() error= %s", e.getMessage());
		}
	}

	/**
	 * Handles endless loading
	 */
	public void setRecyclerViewOnScrollListener() {

		try {
			if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null) {

				try {
					// Removes the previous listener first, so repeated calls after each new search
					// leave only one attached.
					mRecyclerView.removeOnScrollListener(mLinearRecyclerViewScrollListener);
				} catch (Exception e) {
					Timber.e("setRecyclerViewOnScrollListener(0) error= %s", e.getMessage());
				}

				final LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();

				mLinearRecyclerViewScrollListener = new LinearRecyclerViewScrollListener(layoutManager) {
					@Override
					public void onLoadMore(int page, int totalItemsCount) {

						try {
							// An empty token means the last search gave no further page, so
							// scrolling further starts no request.
							if (!TextUtils.isEmpty(mSearchQuery) && !TextUtils.isEmpty(mNextPageToken)) {

								onLoadMoreStarted();

								new YouTubeSearchLoadMore().execute(mSearchQuery);
							}
						} catch (Exception e) {
							Timber.e("onLoadMore() error= %s", e.getMessage());
						}
					}
				};

				mRecyclerView.addOnScrollListener(mLinearRecyclerViewScrollListener);
			}
		} catch (Exception e) {
			Timber.e("setRecyclerViewOnScrollListener() error= %s", e.getMessage());
		}
	}


	//---------- Inner Classes ----------//

	protected class YouTubeSearchLoadMore extends AsyncTask<String, String, String> {

		/**
		 * Rows for this task only. They are filled on the background thread and read in
		 * onPostExecute on the UI thread, so the shared list is never touched off the UI thread.
		 */
		private final List<YouTubeSearchList> mVideos = new ArrayList<>();

		/**
		 * Fetches the next page of up to 20 ids using mNextPageToken, then the details for those
		 * ids, and collects them in mVideos, which onPostExecute appends to mYoutubeSearchList.
		 * The result is always null.
		 */
		@Override
		protected String doInBackground(String... params) {

			try {
				final String apiKey = "YOUR_YOUTUBE_API_KEY";
				final String query = params[0];

				final List<String> videoIdsList = new ArrayList<>();
				String encodedSearchUrl = "";

				if (!TextUtils.isEmpty(mNextPageToken)) {

					// Builds the query parameter that asks for the page after the last one
					// fetched.
					final String pageToken = String.format("&pageToken=%s", mNextPageToken);

					// Locale.US keeps %d as ASCII digits, so the 20 stays "20" in locales with
					// other numerals.
					final String searchUrl = String.format(Locale.US, "https://www.googleapis.com/youtube/v3/search?part=snippet&maxResults=%d%s&q=%s&type=video&fields=items/id,nextPageToken&key=%s", 20, pageToken, Uri.encode(query), apiKey);
					// Re-encodes the whole URL while keeping its structural characters. Because
					// '%' is in the allowed set, the escapes Uri.encode already put into the query
					// are not encoded a second time.
					encodedSearchUrl = Uri.encode(searchUrl, "@=&*+-_.,:!?()/~'%");
				}

				final JSONObject searchResponseJsonObject = AppUtils.getJSONObject(encodedSearchUrl);

				if (searchResponseJsonObject != null) {

					try {
						final String nextPageToken = searchResponseJsonObject.getString("nextPageToken").trim();

						// Only a new, non-empty token replaces the stored one. A response without
						// nextPageToken throws, and the catch sets it to "", which ends further
						// paging.
						if (!TextUtils.isEmpty(nextPageToken) && !mNextPageToken.equals(nextPageToken)) {
							mNextPageToken = nextPageToken;
						}
					} catch (Exception e) {
						mNextPageToken = "";
						Timber.e("doInBackground(0) error= %s", e.getMessage());
					}
				}

				// add all the search results to videoIdsList
				if (searchResponseJsonObject != null) {
					try {
						final JSONArray jsonVideoIdArray = searchResponseJsonObject.getJSONArray("items");

						// Each item has its own try, so an item without id.videoId is logged and
						// skipped while the rest are kept.
						for (int i = 0; i < jsonVideoIdArray.length(); i++) {
							try {
								final JSONObject jsonVideoIdsObject = jsonVideoIdArray.getJSONObject(i);

								final String videoId = jsonVideoIdsObject.getJSONObject("id").getString("videoId");
								videoIdsList.add(videoId);

							} catch (Exception e) {
								Timber.e("doInBackground(1): error= %s", e.getMessage());
							}
						}
					} catch (Exception e) {
						Timber.e("doInBackground(): error= %s", e.getMessage());
					}
				}

				if (!videoIdsList.isEmpty()) {

					// Joins the ids with commas, e.g. ids a, b, c become "a,b,c", so one details
					// request covers the whole page.
					final String videoIds = TextUtils.join(",", videoIdsList);
					final String videosUrl = String.format("https://www.googleapis.com/youtube/v3/videos?part=snippet,contentDetails,statistics&id=%s&key=%s", videoIds, apiKey);

					// get more detailed info about the videos using the video ids
					final JSONObject videosJsonObject = AppUtils.getJSONObject(videosUrl);
					if (videosJsonObject != null) {

						// A details response without an items array throws and is caught by the
						// outer handler, so the task returns with no rows added.
						final JSONArray jsonResultArray = videosJsonObject.getJSONArray("items");

						// get the detailed video info for each id
						for (int i = 0; i < jsonResultArray.length(); i++) {
							try {
								final JSONObject jsonObject = jsonResultArray.getJSONObject(i);

								final String id = jsonObject.getString("id");

								final JSONObject snippetJsonObject = jsonObject.getJSONObject("snippet");
								final String title = snippetJsonObject.getString("title");
								// Holds the raw publishedAt value, which is kept when MyDateUtils
								// cannot format it or returns an empty result.
								String date = snippetJsonObject.getString("publishedAt");

								final String channelTitle = snippetJsonObject.getString("channelTitle");

								final JSONObject contentDetails = jsonObject.getJSONObject("contentDetails");

								String duration = "";

								final JSONObject statistics = jsonObject.getJSONObject("statistics");
								// A missing statistics object or viewCount throws into the
								// per-item catch, which drops that video entirely.
								String viewCount = statistics.getString("viewCount");

								// keep the original date if it can't be formatted
								if (!TextUtils.isEmpty(date)) {

									String formattedDate = "";
									try {
										formattedDate = MyDateUtils.parseAndFormatTimestamp(date);
									} catch (Exception e) {
										Timber.e("doInBackground(2) error= %s", e.getMessage());
									}

									if (!TextUtils.isEmpty(formattedDate)) {
										date = formattedDate;
									}
								}

								try {
									duration = contentDetails.getString("duration");
									if (!TextUtils.isEmpty(duration)) {

										duration = MyDateUtils.formatDuration(duration);
										// Splits on ':' as a regex. If the first field starts with
										// '0', one character is dropped from the whole string; a
										// formatted value such as "05:30" becomes "5:30".
										final String[] parse = TextUtils.split(duration, "\\:");

										if (parse[0].startsWith("0")) {
											duration = duration.substring(1);
										}
									} else {
										duration = "";
									}

								} catch (Exception e) {
									Timber.e("doInBackground(3) error= %s", e.getMessage());
								}

								if (!TextUtils.isEmpty(viewCount)) {
									try {
										// Converts the count so AppUtils.formatViews can shorten
										// it. A count that is not a number makes parseLong throw,
										// and the raw string is kept without the suffix.
										final long value = Long.parseLong(viewCount);
										final String views = AppUtils.formatViews(value);

										if (!TextUtils.isEmpty(views)) {
											viewCount = views + mViews;
										}
									} catch (Exception e) {
										Timber.e("doInBackground(4) error= %s", e.getMessage());
									}
								}

								mVideos.add(new YouTubeSearchList(id, title, date, channelTitle, duration, viewCount));

							} catch (Exception e) {
								Timber.e("doInBackground(5): error= %s", e.getMessage());
							}
						}
					}
				}

				return null;
			} catch (Exception e) {
				Timber.e("doInBackground(): error= %s", e.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Appends to the list, so earlier pages stay visible. The UI is refreshed only while
			// the fragment is attached.
			mYoutubeSearchList.addAll(mVideos);

			if (isAdded()) {
				onLoadMoreComplete();
			}
		}
	}

	protected class YouTubeSearch extends AsyncTask<String, String, String> {

		/**
		 * Rows for this search only; they replace the whole shared list in onPostExecute.
		 */
		private final List<YouTubeSearchList> mVideos = new ArrayList<>();

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request, showing the progress bar until
			// onRefreshComplete hides it.
			onRefreshStarted();
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				final String apiKey = "YOUR_YOUTUBE_API_KEY";
				final String query = params[0];

				final List<String> videoIdsList = new ArrayList<>();

				// Passes "" in the page token slot, so a new search always starts from the first
				// results page.
				final String searchUrl = String.format(Locale.US, "https://www.googleapis.com/youtube/v3/search?part=snippet&maxResults=%d%s&q=%s&type=video&fields=items/id,nextPageToken&key=%s", 20, "", Uri.encode(query), apiKey);
				final String encodedSearchUrl = Uri.encode(searchUrl, "@=&*+-_.,:!?()/~'%");

				final JSONObject searchResponseJsonObject = AppUtils.getJSONObject(encodedSearchUrl);

				if (searchResponseJsonObject != null) {

					try {
						// A missing token throws here, and the catch clears mNextPageToken.
						final String nextPageToken = searchResponseJsonObject.getString("nextPageToken").trim();

						if (!TextUtils.isEmpty(nextPageToken)) {
							// A present but empty token leaves the stored value unchanged.
							mNextPageToken = nextPageToken;
						}
					} catch (Exception e) {
						mNextPageToken = "";
						Timber.e("doInBackground(0) error= %s", e.getMessage());
					}
				}

				// add all the search results to videoIdsList
				if (searchResponseJsonObject != null) {
					try {
						final JSONArray jsonVideoIdArray = searchResponseJsonObject.getJSONArray("items");

						for (int i = 0; i < jsonVideoIdArray.length(); i++) {
							try {
								final JSONObject jsonVideoIdsObject = jsonVideoIdArray.getJSONObject(i);

								final String videoId = jsonVideoIdsObject.getJSONObject("id").getString("videoId");
								videoIdsList.add(videoId);

							} catch (Exception e) {
								Timber.e("doInBackground(1): error= %s", e.getMessage());
							}
						}
					} catch (Exception e) {
						Timber.e("doInBackground(): error= %s", e.getMessage());
					}
				}

				if (!videoIdsList.isEmpty()) {

					final String videoIds = TextUtils.join(",", videoIdsList);
					final String videosUrl = String.format("https://www.googleapis.com/youtube/v3/videos?part=snippet,contentDetails,statistics&id=%s&key=%s", videoIds, apiKey);

					// get more detailed info about the videos using the video ids
					final JSONObject videosJsonObject = AppUtils.getJSONObject(videosUrl);
					if (videosJsonObject != null) {

						final JSONArray jsonResultArray = videosJsonObject.getJSONArray("items");

						// get the detailed video info for each id
						for (int i = 0; i < jsonResultArray.length(); i++) {
							try {
								final JSONObject jsonObject = jsonResultArray.getJSONObject(i);

								final String id = jsonObject.getString("id");

								final JSONObject snippetJsonObject = jsonObject.getJSONObject("snippet");
								final String title = snippetJsonObject.getString("title");
								String date = snippetJsonObject.getString("publishedAt");

								final String channelTitle = snippetJsonObject.getString("channelTitle");

								final JSONObject contentDetails = jsonObject.getJSONObject("contentDetails");

								String duration = "";

								final JSONObject statistics = jsonObject.getJSONObject("statistics");
								String viewCount = statistics.getString("viewCount");

								// keep the original date if it can't be formatted
								if (!TextUtils.isEmpty(date)) {

									String formattedDate = "";
									try {
										formattedDate = MyDateUtils.parseAndFormatTimestamp(date);
									} catch (Exception e) {
										Timber.e("doInBackground(2) error= %s", e.getMessage());
									}

									if (!TextUtils.isEmpty(formattedDate)) {
										date = formattedDate;
									}
								}

								try {
									duration = contentDetails.getString("duration");
									if (!TextUtils.isEmpty(duration)) {

										duration = MyDateUtils.formatDuration(duration);
										final String[] parse = TextUtils.split(duration, "\\:");

										if (parse[0].startsWith("0")) {
											duration = duration.substring(1);
										}
									} else {
										duration = "";
									}

								} catch (Exception e) {
									Timber.e("doInBackground(3) error= %s", e.getMessage());
								}

								if (!TextUtils.isEmpty(viewCount)) {
									try {
										final long value = Long.parseLong(viewCount);
										final String views = AppUtils.formatViews(value);

										if (!TextUtils.isEmpty(views)) {
											viewCount = views + mViews;
										}
									} catch (Exception e) {
										Timber.e("doInBackground(4) error= %s", e.getMessage());
									}
								}

								mVideos.add(new YouTubeSearchList(id, title, date, channelTitle, duration, viewCount));

							} catch (Exception e) {
								Timber.e("doInBackground(5): error= %s", e.getMessage());
							}
						}
					}
				}

				return null;
			} catch (Exception e) {
				Timber.e("doInBackground(): error= %s", e.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Clears and refills in place instead of swapping the list, because the adapter holds
			// this same list.
			mYoutubeSearchList.clear();
			mYoutubeSearchList.addAll(mVideos);

			if (isAdded()) {
				onRefreshComplete();
				// Attaches a new scroll listener for the fresh results, replacing the one used for
				// the previous query.
				setRecyclerViewOnScrollListener();
			}
		}
	}

}
