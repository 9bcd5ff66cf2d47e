/*
 * Edits category order and visibility in memory through CategoryDataProvider and writes them to
 * the database only when it saves. A snapshot of ids and visibility is the baseline.
 * saveCategories compares the provider against that snapshot and, on any difference, writes every
 * row with its index as its order. It then takes a new snapshot and sets the changed flag that
 * decides the result. Saving runs on every pause and again on back or up.
 */
package feed.reader.app.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.database.AbstractDataProvider;
import feed.reader.app.database.CategoryDataProvider;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the categories after "All": drag a row to reorder it, untick it to hide its tab. Changes
 * are saved to the category table (_order is the row's position) when the screen is left, and the
 * result is RESULT_OK when anything was saved, else RESULT_CANCELED.
 */
public class DraggableCategoryListActivity extends BaseActivity {

    /**
     * Holds the rows in their current on-screen order. The adapter, the drag callback and
     * saveCategories all read and change this one list.
     */
    private CategoryDataProvider mProvider;
    /**
     * Ids and visibility as last stored, index-aligned with the provider.
     */
    private final List<Integer> mSavedIds = new ArrayList<>();
    private final List<Boolean> mSavedVisible = new ArrayList<>();
    /**
     * Becomes true after the first write and is never reset, so the result reports any save made
     * while the screen was open.
     */
    private boolean mChanged = false;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_draggable_category_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // set theme before the UI is created
        AppUtils.setAppTheme(this, false);
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // changes already saved before a recreation still count for the result
        if (savedInstanceState != null) {
            mChanged = savedInstanceState.getBoolean("b:changed", false);
        }

        mProvider = new CategoryDataProvider();
        // Taken right after the provider is built, so the first save writes only if a row was
        // moved or its tick changed.
        keepSavedState();

        final CategoryAdapter adapter = new CategoryAdapter();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.category_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                          RecyclerView.ViewHolder target) {
                        int from = viewHolder.getAdapterPosition();
                        int to = target.getAdapterPosition();
                        // The provider moves first so that later binds and saves see the new
                        // order. notifyItemMoved then shifts the rows on screen without rebinding
                        // them.
                        mProvider.moveItem(from, to);
                        adapter.notifyItemMoved(from, to);
                        return true;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

                    }
                });
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saving here also covers leaving by the home button or by switching apps, where
        // onBackPressed is not called. A pause after a back press writes nothing new, because the
        // snapshot already matches.
        saveCategories();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("b:changed", mChanged);
    }

    @Override
    public void onBackPressed() {
        // the result must be set before finishing; the up button comes here too
        saveCategories();
        setResult(mChanged ? RESULT_OK : RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Stores order and visibility of every row when they differ from what was last stored.
     */
    private void saveCategories() {
        boolean changed = false;
        // Only looks for a difference and stops at the first one. Example: stored ids 3,5,7
        // against on-screen 5,3,7 differ at index 0. The check relies on the provider having as
        // many rows as the snapshot, which holds because rows are only moved or toggled here.
        for (int i = 0; i < mProvider.getCount(); i++) {
            AbstractDataProvider.Data data = mProvider.getItem(i);
            if (data.getId() != mSavedIds.get(i) || data.isVisible() != mSavedVisible.get(i)) {
                changed = true;
                break;
            }
        }

        if (changed) {
            DatabaseHelper dh = DatabaseHelper.getInstance(MyApplication.getInstance().getContext());
            // Every row is written, not just the changed ones, because a move shifts the index of
            // each row between its start and its end. For 5,3,7, id 5 gets order 0, id 3 order 1
            // and id 7 order 2.
            for (int i = 0; i < mProvider.getCount(); i++) {
                AbstractDataProvider.Data data = mProvider.getItem(i);
                dh.updateCategoryOrderAndVisibility(data.getId(), i, data.isVisible());
            }
            // The new snapshot makes the next save write nothing until something changes again.
            keepSavedState();
            mChanged = true;
        }
    }

    private void keepSavedState() {
        mSavedIds.clear();
        mSavedVisible.clear();
        for (int i = 0; i < mProvider.getCount(); i++) {
            mSavedIds.add(mProvider.getItem(i).getId());
            mSavedVisible.add(mProvider.getItem(i).isVisible());
        }
    }

    private class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_draggable_category, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            AbstractDataProvider.Data data = mProvider.getItem(position);
            holder.name.setText(data.getText());

            // the listener is set after the state, so binding does not count as a change
            holder.visible.setOnCheckedChangeListener(null);
            holder.visible.setChecked(data.isVisible());
            holder.visible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The position is read at click time rather than captured at bind time,
                    // because a drag moves the holder without rebinding it. NO_POSITION means the
                    // holder is no longer tied to a row, and the tick is dropped.
                    int i = holder.getAdapterPosition();
                    if (i != RecyclerView.NO_POSITION) {
                        // Only the provider changes here; the database sees the change at the next
                        // save.
                        mProvider.getItem(i).setVisible(isChecked);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mProvider.getCount();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView name;
            final CheckBox visible;

            ViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.category_name);
                visible = (CheckBox) itemView.findViewById(R.id.category_visible);
            }
        }
    }
}
