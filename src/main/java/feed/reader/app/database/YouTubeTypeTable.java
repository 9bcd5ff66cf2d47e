/*
 * Names the youtube_type table and its columns and builds its create and drop SQL; each row has a
 * required title, optional channel and playlist ids, and a search flag.
 */
package feed.reader.app.database;

public class YouTubeTypeTable {
    public static final String TABLE_YOUTUBE_TYPE = "youtube_type";

    public static final String TYPE_ID = "_id";
    public static final String TYPE_TITLE = "title";
    public static final String CHANNEL_ID = "channelId";
    public static final String PLAYLIST_ID = "playlistId";
    /**
     * NOT NULL with no default, so every insert must supply it.
     */
    public static final String IS_SEARCH = "is_search";
    /**
     * Order defaults to -1 and visibility to 1, as in the category table.
     */
    public static final String TYPE_ORDER = "_order";
    public static final String TYPE_VISIBILITY = "is_visible";

    // Create YouTube Type Table
    public static final String CREATE_YOUTUBE_TYPE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_YOUTUBE_TYPE +  " (" +
                    TYPE_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    TYPE_TITLE + " TEXT NOT NULL," +
                    CHANNEL_ID + " TEXT," +
                    PLAYLIST_ID + " TEXT," +
                    IS_SEARCH + " INTEGER NOT NULL," +
                    TYPE_ORDER + " INTEGER NOT NULL DEFAULT -1," +
                    TYPE_VISIBILITY + " INTEGER NOT NULL DEFAULT 1" +
                    ")";
    public static final String DROP_YOUTUBE_TYPE_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_YOUTUBE_TYPE + ";";
}
