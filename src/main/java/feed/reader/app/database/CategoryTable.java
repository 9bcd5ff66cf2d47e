/*
 * Holds the category table's name, its column names and the SQL that creates and drops it.
 */
package feed.reader.app.database;

public class CategoryTable {
    public static final String TABLE_CATEGORY = "category";

    public static final String CATEGORY_ID = "_id";
    public static final String CATEGORY_NAME = "name";
    public static final String CATEGORY_ORIGINAL_NAME = "original_name";
    /**
     * The order column defaults to -1 when an insert omits it; CategoryDataProvider sorts by this
     * column.
     */
    public static final String CATEGORY_ORDER = "_order";
    /**
     * Stored as an integer flag that defaults to 1, so rows are visible unless set otherwise.
     */
    public static final String CATEGORY_VISIBILITY = "is_visible";

    // Create Category Table
    public static final String CREATE_CATEGORY_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_CATEGORY +  "(" +
                    CATEGORY_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    CATEGORY_NAME + " TEXT NOT NULL," +
                    CATEGORY_ORIGINAL_NAME + " TEXT NOT NULL," +
                    CATEGORY_ORDER + " INTEGER NOT NULL DEFAULT -1," +
                    CATEGORY_VISIBILITY + " INTEGER NOT NULL DEFAULT 1" +
                    ")";
    /**
     * IF EXISTS keeps the drop from failing when the table is absent.
     */
    public static final String DROP_CATEGORY_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_CATEGORY + ";";
}
