/*
 * Names the youtube video table and its columns and builds its create and drop SQL; each row
 * carries a required integer type_id and otherwise optional text fields.
 */
package feed.reader.app.database;

public class YouTubeTable {
    public static final String TABLE_YOUTUBE = "youtube";

    public static final String _ID = "_id";
    /**
     * A required integer; no foreign key constrains its value.
     */
    public static final String TYPE_ID = "type_id";
    public static final String VIDEO_ID = "videoId";
    public static final String VIDEO_TITLE = "title";
    public static final String VIDEO_DATE = "date";
    /**
     * Duration and view count are stored as TEXT, so ordering by them in SQL compares strings, for
     * example '9' sorts after '10'.
     */
    public static final String VIDEO_DURATION = "duration";
    public static final String VIDEO_VIEWS = "views";
    /**
     * LONG gets NUMERIC affinity under SQLite's type rules.
     */
    public static final String VIDEO_UPDATED = "updated";
    /**
     * An integer flag that defaults to 0 for rows inserted without it.
     */
    public static final String VIDEO_WATCHED = "watched";

    // Create YouTube Table
    public static final String CREATE_YOUTUBE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_YOUTUBE + " (" +
                    _ID      + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    TYPE_ID + " INTEGER NOT NULL," +
                    VIDEO_ID     + " TEXT," +
                    VIDEO_TITLE       + " TEXT," +
                    VIDEO_DATE        + " TEXT," +
                    VIDEO_DURATION        + " TEXT," +
                    VIDEO_VIEWS     + " TEXT," +
                    VIDEO_UPDATED     + " LONG," +
                    VIDEO_WATCHED     + " INTEGER DEFAULT 0" +
                    ")";
    public static final String DROP_YOUTUBE_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_YOUTUBE + ";";
}
