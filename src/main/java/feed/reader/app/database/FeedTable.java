/*
 * Names the feed table and its columns and builds its create and drop SQL.
 */
package feed.reader.app.database;

public class FeedTable {
    public static final String TABLE_FEED = "feed";

    public static final String FEED_ID = "_id";
    public static final String FEED_URL = "url";
    public static final String FEED_SITE_URL = "site_url";
    /**
     * The title may be null, while url and site_url are NOT NULL.
     */
    public static final String FEED_TITLE = "title";
    /**
     * An integer flag that defaults to 1, so feeds auto-update unless it is set to 0.
     */
    public static final String FEED_AUTO_UPDATE = "auto_update";

    // Create Feed Table
    public static final String CREATE_FEED_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_FEED + "(" +
                    FEED_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    FEED_TITLE + " TEXT," +
                    FEED_URL    + " TEXT NOT NULL," +
                    FEED_SITE_URL + " TEXT NOT NULL," +
                    FEED_AUTO_UPDATE + " INTEGER DEFAULT 1" +
                    ")";
    /**
     * IF EXISTS lets this run even when the table was never created.
     */
    public static final String DROP_FEED_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_FEED + ";";
}
