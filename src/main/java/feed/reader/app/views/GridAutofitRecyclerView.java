/*
 * Fits a grid's column count to its width. The constructors read the column width attribute and
 * install a one-column GridLayoutManager, which is kept in a field. Each measure pass then resets
 * that manager's span count from the width left after padding.
 */
package feed.reader.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;

/**
 * A grid whose span count is the number of android:columnWidth columns that fit its width (at
 * least one). Without that attribute the grid keeps one column. Shows an empty view like
 * RecyclerEmptyErrorView.
 */
public class GridAutofitRecyclerView extends RecyclerEmptyErrorView {
    private GridLayoutManager mManager;
    /**
     * -1 means no column width was given, and onMeasure then leaves the span count at one.
     */
    private int mColumnWidth = -1;

    public GridAutofitRecyclerView(Context context) {
        super(context);
        init(context, null);
    }

    public GridAutofitRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GridAutofitRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] attrsArray = {android.R.attr.columnWidth};
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            // Converts the dimension to whole pixels, giving -1 when the layout does not set the
            // attribute.
            mColumnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }

        mManager = new GridLayoutManager(context, 1);
        setLayoutManager(mManager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The measured width only exists after the parent's measure, so the span count is set
        // afterwards.
        super.onMeasure(widthSpec, heightSpec);
        if (mColumnWidth > 0) {
            int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            // Integer division drops a partial column: 1000 px with 300 px columns gives 3, and a
            // width narrower than one column still gives 1.
            int spanCount = Math.max(1, width / mColumnWidth);
            mManager.setSpanCount(spanCount);
        }
    }
}
