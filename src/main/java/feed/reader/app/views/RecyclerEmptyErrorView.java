/*
 * Toggles between a RecyclerView and a separate empty view according to the adapter's item count.
 * An observer registered on the current adapter reruns the check, and setting the adapter or the
 * empty view runs it at once. Only one of the two views is visible once both an adapter and an
 * empty view exist.
 */
package feed.reader.app.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that shows an empty view instead of itself while its adapter has no items. The
 * check runs on every adapter change.
 */
public class RecyclerEmptyErrorView extends RecyclerView {
    private View mEmptyView;

    /**
     * A single observer instance, so the same object can be unregistered from an adapter when
     * another one replaces it. Range changes and moves leave the count as it is, so they need no
     * check.
     */
    private final AdapterDataObserver mObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public RecyclerEmptyErrorView(Context context) {
        super(context);
    }

    public RecyclerEmptyErrorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerEmptyErrorView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        final Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            // Unregistering first stops the old adapter's later changes from toggling this view
            // after it has been replaced.
            oldAdapter.unregisterAdapterDataObserver(mObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }
        checkIfEmpty();
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        checkIfEmpty();
    }

    private void checkIfEmpty() {
        // Until both an empty view and an adapter are set, both visibilities stay as they are.
        if (mEmptyView != null && getAdapter() != null) {
            final boolean isEmpty = getAdapter().getItemCount() == 0;
            mEmptyView.setVisibility(isEmpty ? VISIBLE : GONE);
            setVisibility(isEmpty ? GONE : VISIBLE);
        }
    }
}
