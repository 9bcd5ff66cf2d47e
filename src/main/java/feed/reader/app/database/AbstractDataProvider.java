/*
 * Defines the contract for an ordered, reorderable list of rows, each exposing an id, text, view
 * type and a mutable visibility flag.
 */
package feed.reader.app.database;

public abstract class AbstractDataProvider {
    public abstract int getCount();

    public abstract Data getItem(int index);

    /**
     * Moves one row to another position within the list.
     */
    public abstract void moveItem(int fromPosition, int toPosition);

    /**
     * Row item data
     */
    public static abstract class Data {
        public abstract int getId();

        public abstract String getText();

        public abstract int getViewType();

        public abstract boolean isVisible();

        public abstract void setVisible(boolean visible);
    }
}
