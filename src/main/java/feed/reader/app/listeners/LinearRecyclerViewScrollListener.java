package feed.reader.app.listeners;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Endless scrolling for a linear list: onLoadMore is called once the last visible item comes
 * within visibleThreshold() items of the end, and not again until the item count has grown.
 */
public abstract class LinearRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;
    private static final int STARTING_PAGE_INDEX = 0;

    private final LinearLayoutManager mLayoutManager;
    private int mCurrentPage = STARTING_PAGE_INDEX;
    private int mPreviousTotalItemCount = 0;
    private boolean mLoading = true;

    public LinearRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
        int totalItemCount = mLayoutManager.getItemCount();

        // The list shrank, for example after a new search or a refresh: start over.
        if (totalItemCount < mPreviousTotalItemCount) {
            mCurrentPage = STARTING_PAGE_INDEX;
            mPreviousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                mLoading = true;
            }
        }

        // The count grew, so the last load has finished.
        if (mLoading && totalItemCount > mPreviousTotalItemCount) {
            mLoading = false;
            mPreviousTotalItemCount = totalItemCount;
        }

        if (!mLoading && lastVisibleItemPosition + visibleThreshold() > totalItemCount) {
            mCurrentPage++;
            onLoadMore(mCurrentPage, totalItemCount);
            mLoading = true;
        }
    }

    protected int visibleThreshold() {
        return VISIBLE_THRESHOLD;
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
