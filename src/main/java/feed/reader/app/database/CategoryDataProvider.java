/*
 * Loads category rows from the database once, in the constructor, into an in-memory list that the
 * count, lookup and reorder methods then work on. Only categories whose id is above 1 are loaded,
 * sorted by their stored order column. Reordering and visibility changes here alter only this
 * in-memory list and its items.
 */
package feed.reader.app.database;

import feed.reader.app.MyApplication;

import java.util.LinkedList;
import java.util.List;

public class CategoryDataProvider extends AbstractDataProvider {
    private List<ConcreteData> mData;
    /**
     * Skips ids 0 and 1; for example, stored rows with ids 1, 2 and 3 yield only 2 and 3.
     */
    private static final String SELECT_CATEGORY_QUERY =
            "SELECT * FROM " + CategoryTable.TABLE_CATEGORY + " WHERE " +
                    CategoryTable.CATEGORY_ID + " > 1 ORDER BY " + CategoryTable.CATEGORY_ORDER;

    public CategoryDataProvider() {

        List<Category> mCategoryList =
                DatabaseHelper
                        .getInstance(MyApplication.getInstance().getContext())
                        .getCategories(SELECT_CATEGORY_QUERY);
        mData = new LinkedList<>();
        // A null or empty result leaves mData empty, so getCount returns 0.
        if(mCategoryList != null && mCategoryList.size() > 0) {
            for (Category c : mCategoryList) {
                int id = c.getId();
                String text = c.getName();
                boolean visible = c.isVisible();
                // The view type is always 0 for categories.
                mData.add(new ConcreteData(id, 0, text, visible));
            }
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Data getItem(int index) {
        // Rejects positions outside 0 to count-1 before reading the list.
        if (index < 0 || index >= getCount()) {
            throw new IndexOutOfBoundsException("index = " + index);
        }

        return mData.get(index);
    }

    @Override
    public void moveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }

        // toPosition is applied after the removal, so moving 0 to 2 in [A,B,C] gives [B,C,A];
        // out-of-range positions throw from the list itself.
        final ConcreteData item = mData.remove(fromPosition);

        mData.add(toPosition, item);
    }

    public static final class ConcreteData extends Data {

        private final int mId;
        private final int mViewType;
        private final String mText;
        private boolean mVisible;

        ConcreteData(int id, int vt, String text, boolean visible) {
            mId = id;
            mViewType = vt;
            mText = makeText(id, text);
            mVisible = visible;
        }

        private static String makeText(int id, String text) {
            // String concatenation turns a null name into the text "null".
            return "" + text;
        }

        @Override
        public int getViewType() {
            return mViewType;
        }

        @Override
        public int getId() {
            return mId;
        }

        @Override
        public String toString() {
            return mText;
        }

        @Override
        public String getText() {
            return mText;
        }

        @Override
        public boolean isVisible() {
            return mVisible;
        }

        @Override
        public void setVisible(boolean visible) {
            mVisible = visible;
        }
    }
}
