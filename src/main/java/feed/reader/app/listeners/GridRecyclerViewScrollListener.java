package feed.reader.app.listeners;

import android.support.v7.widget.GridLayoutManager;

/**
 * Endless scrolling for a grid: as for a linear list, with the threshold counted in rows.
 */
public abstract class GridRecyclerViewScrollListener extends LinearRecyclerViewScrollListener {
    private final GridLayoutManager mLayoutManager;

    public GridRecyclerViewScrollListener(GridLayoutManager layoutManager) {
        super(layoutManager);
        mLayoutManager = layoutManager;
    }

    @Override
    protected int visibleThreshold() {
        // The span count can change with the width, so it is read on each scroll.
        return super.visibleThreshold() * mLayoutManager.getSpanCount();
    }
}
