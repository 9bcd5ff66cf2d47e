package feed.reader.app.views;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing between the cells of a grid. The side spacing is split across the columns so
 * every column gets the same width; includeEdge also puts spacing along the outer edges.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int mSpanCount;
    private final int mSideSpacing;
    private final int mTopBottomSpacing;
    private final boolean mIncludeEdge;

    public GridSpacingItemDecoration(int spanCount, int sideSpacing, int topBottomSpacing, boolean includeEdge) {
        mSpanCount = spanCount;
        mSideSpacing = sideSpacing;
        mTopBottomSpacing = topBottomSpacing;
        mIncludeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % mSpanCount;

        if (mIncludeEdge) {
            outRect.left = mSideSpacing - column * mSideSpacing / mSpanCount;
            outRect.right = (column + 1) * mSideSpacing / mSpanCount;
            if (position < mSpanCount) {
                outRect.top = mTopBottomSpacing;
            }
            outRect.bottom = mTopBottomSpacing;
        } else {
            outRect.left = column * mSideSpacing / mSpanCount;
            outRect.right = mSideSpacing - (column + 1) * mSideSpacing / mSpanCount;
            if (position >= mSpanCount) {
                outRect.top = mTopBottomSpacing;
            }
        }
    }
}
