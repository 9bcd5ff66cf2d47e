/*
 * Names the entries table and its columns and builds the SQL to create and drop it; each entry row
 * carries required integer category and feed ids alongside optional text fields.
 */
package feed.reader.app.database;

public class EntryTable {
    public static final String TABLE_ENTRY = "entries";

    public static final String ENTRY_ID = "_id";
    /**
     * Both ids are required integers; the schema declares no foreign key, so the table does not
     * check that matching category or feed rows exist.
     */
    public static final String ENTRY_CATEGORY_ID = "category_id";
    public static final String ENTRY_FEED_ID = "feed_id";
    public static final String ENTRY_TITLE = "title";
    public static final String ENTRY_AUTHOR = "author";
    public static final String ENTRY_DATE = "date";
    public static final String ENTRY_URL = "url";
    public static final String ENTRY_IMAGE_URL = "image_url";
    public static final String ENTRY_CONTENT = "content";
    /**
     * New rows start unread (1) and not favourite (0) when an insert omits these columns.
     */
    public static final String ENTRY_UNREAD = "unread";
    public static final String ENTRY_FAVORITE = "favorite";
    /**
     * Declared LONG, which SQLite's type-affinity rules give NUMERIC affinity.
     */
    public static final String ENTRY_UPDATED = "updated";

    // Create Entry Table
    public static final String CREATE_ENTRY_TABLE =
                    "CREATE TABLE IF NOT EXISTS " + TABLE_ENTRY + " (" +
                    ENTRY_ID          + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    ENTRY_CATEGORY_ID + " INTEGER NOT NULL," +
                    ENTRY_FEED_ID     + " INTEGER NOT NULL," +
                    ENTRY_TITLE       + " TEXT," +
                    ENTRY_AUTHOR      + " TEXT," +
                    ENTRY_DATE        + " TEXT," +
                    ENTRY_URL         + " TEXT," +
                    ENTRY_IMAGE_URL   + " TEXT," +
                    ENTRY_CONTENT     + " TEXT," +
                    ENTRY_UNREAD      + " INTEGER DEFAULT 1," +
                    ENTRY_FAVORITE    + " INTEGER DEFAULT 0," +
                    ENTRY_UPDATED     + " LONG" +
                    ")";
    /**
     * Dropping the table discards every stored entry.
     */
    public static final String DROP_ENTRY_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_ENTRY + ";";
}
