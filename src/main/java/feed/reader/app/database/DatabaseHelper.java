/*
 * Stores an RSS reader's categories, feeds, feed entries, YouTube playlist types and videos in one
 * SQLite database, and serves the reads and counts the app needs. A single helper from getInstance
 * hands out one shared connection through getDatabase. SQLiteOpenHelper runs onCreate or onUpgrade
 * when that connection is first opened, and both drop, recreate and reseed every table. Inserts of
 * fetched data first look for an existing row by a natural key, then insert or update. Most data
 * methods catch their own exceptions, log them with Timber and return 0, false or null instead of
 * throwing.
 */
package feed.reader.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import feed.reader.app.R;
import feed.reader.app.utils.Constants;
import feed.reader.app.utils.MyDateUtils;
import feed.reader.app.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * As a SQLiteOpenHelper subclass, DATABASE_VERSION and the onCreate/onUpgrade pair decide the
 * schema. The getWritableDatabase call inside getDatabase is what triggers them on first open.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 2;

    // Database Name
    private static final String DATABASE_NAME = "MyFeedReader.db";

    /**
     * Set from the first getInstance call. It supplies string resources: category names, the app
     * name used as the seeded feed's title, and the platform "untitled" label for entries without
     * a title.
     */
    private Context mContext;
    /**
     * Static, so every caller shares one open connection. close() closes it, and the next
     * getDatabase() sees the closed handle and opens a new one.
     */
    private static SQLiteDatabase mDatabase;
    /**
     * Created lazily by getInstance. Once set, later getInstance calls return it and ignore their
     * context argument.
     */
    private static DatabaseHelper mInstance;

    /**
     * Private, so instances come only from getInstance. The superclass records the file name and
     * version but opens nothing until a database is requested.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Synchronized on the class, so two threads calling at once cannot both see null and build two
     * helpers. For example, a first call with an Activity context stores that context; a later
     * call with another context gets the same helper, still holding the first context.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DatabaseHelper(context);
        }
        return mInstance;
    }

    /**
     * Reopens only when the shared handle is missing or closed, so repeated calls reuse one
     * connection. The first call is what makes SQLiteOpenHelper create or upgrade the file. For
     * that reason it must not be called from inside onCreate or onUpgrade, which use their db
     * argument instead.
     */
    public SQLiteDatabase getDatabase() {
        if (mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = getWritableDatabase();
        }

        return mDatabase;
    }

    /**
     * Runs on a fresh file and, through onUpgrade, on every version change. Dropping tables first
     * lets the same method rebuild over existing tables, but every stored row is lost.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // drop all tables if they were already created
        db.execSQL(CategoryTable.DROP_CATEGORY_TABLE);
        db.execSQL(FeedTable.DROP_FEED_TABLE);
        db.execSQL(EntryTable.DROP_ENTRY_TABLE);
        db.execSQL(YouTubeTypeTable.DROP_YOUTUBE_TYPE_TABLE);
        db.execSQL(YouTubeTable.DROP_YOUTUBE_TABLE);

        Timber.i("Creating database...");

        // creating tables
        db.execSQL(CategoryTable.CREATE_CATEGORY_TABLE);
        db.execSQL(FeedTable.CREATE_FEED_TABLE);
        db.execSQL(EntryTable.CREATE_ENTRY_TABLE);
        db.execSQL(YouTubeTypeTable.CREATE_YOUTUBE_TYPE_TABLE);
        db.execSQL(YouTubeTable.CREATE_YOUTUBE_TABLE);

        // Predefined categories, feeds and YouTube playlists are inserted into database
        Timber.i("Inserting categories and feeds into database...");

        // Seeding writes through db rather than getDatabase, because this connection is still
        // being opened. None of these seed inserts refer to ids in another table.
        insertCategories(db);
        insertFeeds(db);
        insertYouTubeTypes(db);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No per-version migration exists: any change between oldVersion and newVersion ends in
        // onCreate. That drops and reseeds all tables, so downloaded entries, videos and category
        // order and visibility are lost on upgrade.
        Timber.i("Upgrading database from version %s to %s", oldVersion, newVersion);

        // Create tables again
        onCreate(db);
    }

    @Override
    public synchronized void close() {
        // The helper's own close runs first. The static handle is then closed too if it is still
        // open, and the null check makes a second close call do nothing.
        super.close();
        if (mDatabase != null && mDatabase.isOpen()) {
            mDatabase.close();
            mDatabase = null;
        }
    }

    /*
     *  Insert all categories into database
     * */
    public void insertCategories(SQLiteDatabase db) {
        // The resource array drives the loop, so CATEGORIES_ORIGINAL must have at least as many
        // entries as R.array.array_categories. Index i pairs each localized name with the original
        // name at the same position. An out-of-range index is raised here, outside
        // insertCategory's try block, so it propagates out of onCreate.
        String[] categories = mContext.getResources().getStringArray(R.array.array_categories);

        for (int i = 0; i < categories.length; i++) {
            insertCategory(db, categories[i], Constants.Configs.CATEGORIES_ORIGINAL[i]);
        }
    }

    /*
     *  Insert all feeds into database
     * */
    public void insertFeeds(SQLiteDatabase db) {
        // Seeds one feed titled with the app name. It goes through insertFeed, so if that url
        // already exists the row is updated rather than duplicated.
        insertFeed(db, mContext.getString(R.string.app_name), "http://news.example/feed/",
                "http://www.news.example/");
    }

    /*
     * Create a category
     */
    public void insertCategory(SQLiteDatabase db, String name, String originalName) {
        // A plain insert with no existence check. insertOrThrow raises on a constraint failure;
        // the catch logs it, so seeding moves on to the next category.
        try {
            ContentValues categoryValues = new ContentValues();
            categoryValues.put("name", name);
            categoryValues.put("original_name", originalName);

            db.insertOrThrow("category", null, categoryValues);
        } catch (Exception e) {
            Timber.e("insertCategory() error= %s", e.getMessage());
        }
    }

    /*
     * Function to create rss feed
     */
    public void insertFeed(SQLiteDatabase db, String title, String url, String site_url) {
        try {
            ContentValues feedValues = new ContentValues();
            feedValues.put("title", title);
            feedValues.put("url", url);
            feedValues.put("site_url", site_url);

            // The url is the lookup key. An existing row with the same url has its title and
            // site_url rewritten by updateFeed; otherwise a new row is inserted. If the existence
            // check fails it reports false, so an insert is attempted.
            if (!isFeedExists(db, url)) {
                db.insertOrThrow("feed", null, feedValues);
            } else {
                updateFeed(db, title, url, site_url);
            }
        } catch (Exception e) {
            Timber.e("insertFeed() error= %s", e.getMessage());
        }
    }

    public void updateFeed(SQLiteDatabase db, String title, String url, String site_url) {
        try {
            // sqlEscapeString wraps the url in single quotes and doubles any quote inside it, so
            // it can be spliced into the where clause as a literal. For example, it's becomes
            // 'it''s'. The empty selectionArgs array matches a clause with no ? placeholders.
            String escapedFeedUrl = DatabaseUtils.sqlEscapeString(url);

            ContentValues feedValues = new ContentValues();
            feedValues.put("title", title);
            feedValues.put("url", url);
            feedValues.put("site_url", site_url);

            // Every row whose url equals the given one is rewritten. The url column is set to the
            // same value it was matched on.
            db.update("feed", feedValues, "url = " + escapedFeedUrl, new String[]{});
        } catch (Exception e) {
            Timber.e("updateFeed() error= %s", e.getMessage());
        }
    }

    /**
     * Returns Feed if exists otherwise null
     */
    public synchronized Feed getFeed(int feed_id) {
        Cursor cursor = null;
        Feed feed;
        try {
            cursor = getDatabase().query("feed", new String[]{
                            "_id", "title", "url", "site_url", "auto_update"},
                    "_id = ? ", new String[]{String.valueOf(feed_id)},
                    null, null, null, null);

            // The loop returns on its first row, so at most one Feed is built. If _id matches
            // nothing, the body never runs and the method falls through to null, as it also does
            // after a logged exception.
            while (cursor.moveToNext()) {
                // auto_update is stored as an integer, and only 1 maps to true. The setters then
                // write the cursor values onto the object, including the _id, which the
                // constructor does not take.
                feed = new Feed(cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        (cursor.getInt(4) == 1));

                feed.setId(cursor.getInt(0));
                feed.setTitle(cursor.getString(1));
                feed.setFeedUrl(cursor.getString(2));
                feed.setSiteLink(cursor.getString(3));
                feed.setAutoUpdate(cursor.getInt(4) == 1);

                return feed;
            }
        } catch (Exception e) {
            Timber.e("getFeed() error= %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /*
     * Returns true if feedUrl already exists, false otherwise.
     */
    public boolean isFeedExists(SQLiteDatabase db, String feedUrl) {
        Cursor cursor = null;
        boolean feedExists = false;
        try {
            String escapedFeedUrl = DatabaseUtils.sqlEscapeString(feedUrl);
            // Selecting the constant 1 reads no columns; getCount then says whether any row
            // matched. Taking db explicitly lets insertFeed call this during onCreate. A failed
            // query is logged and reported as false.
            cursor = db.rawQuery("SELECT 1 FROM feed WHERE url = " + escapedFeedUrl,
                    new String[]{});

            feedExists = (cursor.getCount() > 0);
        } catch (Exception e) {
            Timber.e("isFeedExists() error= %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return feedExists;
    }

    /**
     * Returns feed array list
     */
    public synchronized List<Feed> getFeedList() {
        Cursor cursor = null;
        List<Feed> feeds = new ArrayList<>();

        try {
            // No selection or ORDER BY, so every feed row comes back in whatever order SQLite
            // returns.
            cursor = getDatabase().query("feed", new String[]{
                            "_id", "title", "url", "site_url", "auto_update"},
                    null, null,
                    null, null, null, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    Feed feed = new Feed();
                    feed.setId(cursor.getInt(0));
                    feed.setTitle(cursor.getString(1));
                    feed.setFeedUrl(cursor.getString(2));
                    feed.setSiteLink(cursor.getString(3));
                    feed.setAutoUpdate(cursor.getInt(4) == 1);

                    feeds.add(feed);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Timber.e("getFeedIds() error= %s", e.getMessage());

            // Callers get one of three outcomes: a filled list, an empty list when the table has
            // no rows, or null after a logged error.
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // return feed list
        return feeds;
    }

    /**
     * Returns Category if exists otherwise null
     */
    public synchronized Category getCategory(int cat_id) {
        Cursor cursor = null;
        Category category;
        try {
            cursor = getDatabase().query("category", new String[]{
                            "_id", "name", "original_name", "_order", "is_visible"},
                    "_id = ? ", new String[]{String.valueOf(cat_id)},
                    null, null, null, null);

            while (cursor.moveToNext()) {
                // _order is read as an int, and is_visible counts as visible only when it is
                // exactly 1. An id that matches no row yields null.
                category = new Category(cursor.getString(1), cursor.getString(2), cursor.getInt(3),
                        cursor.getInt(4) == 1);

                category.setId(cursor.getInt(0));
                category.setName(cursor.getString(1));
                category.setOriginalName(cursor.getString(2));
                category.setOrder(cursor.getInt(3));
                category.setVisible(cursor.getInt(4) == 1);

                return category;
            }
        } catch (Exception e) {
            Timber.e("getCategory() error= %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Returns category array list
     */
    public List<Category> getCategories(String selectQuery) {
        Cursor cursor = null;
        List<Category> categories = new ArrayList<>();

        try {
            // The caller supplies the whole SQL statement. The loop reads columns by position, so
            // the query must return _id, name, original_name, _order and is_visible as columns 0
            // to 4, in that order.
            cursor = getDatabase().rawQuery(selectQuery, null);

            /* looping through all rows and adding to list*/
            if (cursor.moveToFirst()) {
                do {
                    Category category = new Category();
                    category.setId(cursor.getInt(0));
                    category.setName(cursor.getString(1));
                    category.setOriginalName(cursor.getString(2));
                    category.setOrder(cursor.getInt(3));
                    category.setVisible(cursor.getInt(4) == 1);

                    categories.add(category);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Timber.e("getCategories() error= %s", e.getMessage());

            // Null on error, as opposed to an empty list when the query matches no rows.
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // return categories list
        return categories;
    }

    /**
     * Updating a category's order and visibility
     */
    public synchronized int updateCategoryOrderAndVisibility(int id, int order, boolean visible) {
        int res = 0;

        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_order", order);
            // ContentValues binds a Boolean as 1 or 0, which is what the readers test with getInt
            // == 1.
            contentValues.put("is_visible", visible);

            // Returns the number of rows changed: 0 if the id is missing or the update fails.
            res = getDatabase().update("category", contentValues, "_id = ?",
                    new String[]{String.valueOf(id)});
        } catch (Exception e) {
            Timber.e("updateCategoryOrderAndVisibility() error= %s", e.getMessage());
        }

        return res;
    }

    /**
     * Inserts a feed entry, or updates it if its url already exists for the feed
     */
    public synchronized void insertEntry(Entry entry) {
        try {
            String entryTitle = entry.getTitle();
            // TextUtils.isEmpty treats null and "" alike, so both get the platform untitled label
            // with any angle brackets removed. If the resource lookup throws, the literal
            // "untitled" is used instead.
            if (TextUtils.isEmpty(entryTitle)) {
                try {
                    entryTitle = mContext.getString(android.R.string.untitled).replaceAll("<", "").replaceAll(">", "");
                } catch (Exception e) {
                    entryTitle = "untitled";
                }
            }

            ContentValues contentValues = new ContentValues();
            contentValues.put("category_id", entry.getCategoryId());
            contentValues.put("feed_id", entry.getFeedId());
            contentValues.put("title", entryTitle);
            contentValues.put("author", entry.getAuthor());
            contentValues.put("date", entry.getDate());
            contentValues.put("url", entry.getUrl());
            contentValues.put("image_url", entry.getImageUrl());
            contentValues.put("content", entry.getContent());
            // updated holds milliseconds derived from the entry's date text, and is the sort key
            // used by markAboveEntriesRead and deleteExcessEntries. If the conversion throws, the
            // current time is stored.
            contentValues.put("updated", timestampToMillis(entry.getDate()));

            // Existence is checked per feed, so the same url under two feed ids gives two rows.
            // For an existing row, updateEntry rebuilds the values itself, so these contentValues
            // are used only for the insert. Calls to other synchronized methods reenter the same
            // monitor.
            if (!isEntryExists(entry)) {
                getDatabase().insertOrThrow("entries", null, contentValues);
            } else {
                updateEntry(entry);
            }
        } catch (Exception e) {
            Timber.e("insertEntry() error= %s", e.getMessage());
        }
    }

    public synchronized void updateEntry(Entry entry) {
        try {
            String entryTitle = entry.getTitle();
            if (TextUtils.isEmpty(entryTitle)) {
                try {
                    entryTitle = mContext.getString(android.R.string.untitled).replaceAll("<", "").replaceAll(">", "");
                } catch (Exception e) {
                    entryTitle = "untitled";
                }
            }

            // The url is escaped into the SQL text as a quoted literal, while feed_id stays a
            // bound parameter. That is why selectionArgs has exactly one element, for the one ?
            // placeholder.
            String entryUrl = DatabaseUtils.sqlEscapeString(entry.getUrl());

            ContentValues contentValues = new ContentValues();
            contentValues.put("category_id", entry.getCategoryId());
            contentValues.put("feed_id", entry.getFeedId());
            contentValues.put("title", entryTitle);
            contentValues.put("author", entry.getAuthor());
            contentValues.put("date", entry.getDate());
            contentValues.put("url", entry.getUrl());
            contentValues.put("image_url", entry.getImageUrl());
            contentValues.put("content", entry.getContent());
            contentValues.put("updated", timestampToMillis(entry.getDate()));

            // Every row matching both feed_id and url is rewritten, including category_id and
            // updated. When no row matches, nothing changes and nothing is inserted.
            getDatabase().update("entries", contentValues, "feed_id = ? AND " +
                    "url = " + entryUrl, new String[]{String.valueOf(entry.getFeedId())});
        } catch (Exception e) {
            Timber.e("updateEntry() error= %s", e.getMessage());
        }
    }

    /**
     * Converting timestamp to milliseconds
     */
    public synchronized long timestampToMillis(String timestamp) {
        long milliseconds = 0L;

        try {
            // Passes the current time as the second argument to MyDateUtils.timestampToMillis. Any
            // exception is logged and the current time returned, so this method itself never
            // throws.
            milliseconds = MyDateUtils.timestampToMillis(timestamp, System.currentTimeMillis());
        } catch (Exception e) {
            Timber.e("timestampToMillis() error= %s", e.getMessage());

            milliseconds = System.currentTimeMillis(); // get current time
        }

        return milliseconds;
    }

    /**
     * Updating single entry read status
     */
    public synchronized int updateEntryUnreadById(int id, boolean unread) {
        // res stays 0 when the update throws, so callers cannot tell a failure apart from an id
        // that matched no row.
        int res = 0;

        try {
            ContentValues contentValues = new ContentValues();
            // Returns the number of rows changed: 0 if the id is missing or the update fails.
            contentValues.put("unread", unread);

            // updating feed entry status
            res = getDatabase().update("entries", contentValues, "_id = ?",
                    new String[]{String.valueOf(id)});
        } catch (Exception e) {
            Timber.e("updateEntryUnreadById() error= %s", e.getMessage());
        }

        return res;
    }

    /**
     * Updating single entry favorite status
     */
    public synchronized int updateEntryFavoriteById(int id, boolean isFavorite) {
        int res = 0;

        try {
            ContentValues contentValues = new ContentValues();
            // Only the favorite column is written. unread and every other column keep their
            // values.
            contentValues.put("favorite", isFavorite);

            // updating feed entry status
            res = getDatabase().update("entries", contentValues, "_id = ?",
                    new String[]{String.valueOf(id)});
        } catch (Exception e) {
            Timber.e("updateEntryFavoriteById() error= %s", e.getMessage());
        }

        return res;
    }

    /**
     * Updating entries read status
     */
    public synchronized int markEntriesRead(int cat_id) {
        // A cat_id above 1 selects rows by category_id. Any value of 1 or less, including 0 or
        // negatives, marks every entry whose feed_id is 1. For example, 4 updates rows with
        // category_id = 4, while 1 updates feed_id = 1 rows in any category.
        boolean isCategory = cat_id > 1;
        int res = 0;

        ContentValues contentValues = new ContentValues();
        contentValues.put("unread", false);

        try {
            if (isCategory) {
                res = getDatabase().update("entries", contentValues, "category_id = ?",
                        new String[]{String.valueOf(cat_id)});
            } else {
                res = getDatabase().update("entries", contentValues, "feed_id = 1",
                        new String[]{});
            }
        } catch (Exception e) {
            Timber.e("markEntriesRead() error= %s", e.getMessage());
        }

        // Number of rows changed, or 0 when the update throws.
        return res;
    }

    /**
     * Mark entries as read above from current item
     */
    public synchronized int markAboveEntriesRead(int id, int cat_id) {
        boolean isCategory = cat_id > 1;
        int res = 0;
        // When PrefUtils reports oldest-first, rows with a smaller updated than the given entry
        // are marked read; otherwise rows with a larger one. For example, newest-first with a
        // reference entry at updated 5000: unread rows at 6000 become read, rows at 5000 or 4000
        // stay as they are.
        String comparison = PrefUtils.isOldestFirst() ? "<" : ">";

        ContentValues contentValues = new ContentValues();
        contentValues.put("unread", false);

        try {
            if (isCategory) {
                // The subquery reads the reference entry's updated value. If id matches no row it
                // yields NULL, the comparison is never true and nothing changes. Rows equal to the
                // reference, itself included, are never marked, and unread = 1 means the result
                // counts only rows actually flipped.
                res = getDatabase().update("entries", contentValues, "updated" + comparison +
                                " (SELECT updated FROM entries WHERE " +
                                "_id = ?) AND unread = 1 AND " +
                                "category_id = ?",
                        new String[]{String.valueOf(id), String.valueOf(cat_id)});
            } else {
                res = getDatabase().update("entries", contentValues, "updated" + comparison +
                                " (SELECT updated FROM entries WHERE " +
                                "_id = ?) AND unread = 1 AND " +
                                "feed_id = 1",
                        new String[]{String.valueOf(id)});
            }
        } catch (Exception e) {
            Timber.e("markAboveEntriesRead() error= %s", e.getMessage());
        }

        return res;
    }

    /**
     * Returns Entry if exists otherwise null
     */
    public synchronized Entry getEntry(int id) {
        Cursor cursor = null;

        try {
            // Only these seven columns are read, so author, date, image url and content are not
            // loaded from the row into the returned Entry.
            cursor = getDatabase().query("entries",
                    new String[]{
                            "_id",
                            "category_id",
                            "feed_id",
                            "title",
                            "url",
                            "unread",
                            "favorite"},
                    "_id = ? ", new String[]{String.valueOf(id)},
                    null,
                    null,
                    null,
                    null);

            // Returns on the first row, so at most one Entry. Null if the id matches nothing or
            // the query throws.
            while (cursor.moveToNext()) {
                Entry entry = new Entry(
                        cursor.getInt(1),
                        cursor.getInt(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        (cursor.getInt(5) == 1),
                        (cursor.getInt(6) == 1));

                entry.setId(cursor.getInt(0));
                entry.setCategoryId(cursor.getInt(1));
                entry.setFeedId(cursor.getInt(2));
                entry.setTitle(cursor.getString(3));
                entry.setUrl(cursor.getString(4));
                entry.setUnread(cursor.getInt(5) == 1);
                entry.setFavorite(cursor.getInt(6) == 1);

                return entry;
            }
        } catch (Exception e) {
            Timber.e("getEntry() error= %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * getting entries count
     */
    public int getEntriesCount(int cat_id) {
        // Not synchronized, unlike most methods here. It still goes through the shared connection
        // from getDatabase.
        int count = 0;
        boolean isCategory = cat_id > 1;
        Cursor cursor = null;

        try {
            // Same cat_id split as markEntriesRead: above 1 filters by category_id, otherwise by
            // feed_id = 1.
            if (isCategory) {
                cursor = getDatabase().query("entries",
                        new String[]{"COUNT(*)"},
                        "category_id = ?",
                        new String[]{String.valueOf(cat_id)},
                        null,
                        null,
                        null);
            } else {
                cursor = getDatabase().query("entries",
                        new String[]{"COUNT(*)"},
                        "feed_id = 1",
                        new String[]{},
                        null,
                        null,
                        null);
            }

            // COUNT(*) always yields exactly one row, so moveToFirst succeeds even when nothing
            // matches, and the count is then 0.
            cursor.moveToFirst();
            count = cursor.getInt(0);
        } catch (Exception e) {
            Timber.e("getUnreadEntryCount() error= %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // 0 is also returned after a logged error.
        return count;
    }

    /**
     * getting entries unread count
     */
    public int getUnreadEntriesCount(int cat_id) {
        int count = 0;
        boolean isCategory = cat_id > 1;
        Cursor cursor = null;

        try {
            // Same cat_id split as getEntriesCount, with unread = 1 added to both branches.
            if (isCategory) {
                cursor = getDatabase().query("entries",
                        new String[]{"COUNT(*)"},
                        "category_id = ? AND unread = 1",
                        new String[]{String.valueOf(cat_id)},
                        null,
                        null,
                        null);
            } else {
                cursor = getDatabase().query("entries",
                        new String[]{"COUNT(*)"},
                        "feed_id = 1 AND unread = 1",
                        new String[]{},
                        null,
                        null,
                        null);
            }

            cursor.moveToFirst();
            count = cursor.getInt(0);
        } catch (Exception e) {
            Timber.e("getUnreadEntryCount() error= %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Getting all unread entries count
     */
    public synchronized int getCountUnreadEntries(boolean showFavorites) {
        Cursor cursor = null;
        int count = 0;

        try {
            // Counts across all categories and feeds, with no cat_id filter. COUNT(DISTINCT url)
            // folds rows sharing a url into one (two unread rows with the same url count as 1) and
            // skips rows whose url is NULL. showFavorites narrows the count to unread favorites.
            if (showFavorites)
                cursor = getDatabase().query("entries",
                        new String[]{"COUNT(DISTINCT url)"},
                        "unread = 1 AND favorite = 1", new String[]{},
                        null, null, null);
            else
                cursor = getDatabase().query("entries",
                        new String[]{"COUNT(DISTINCT url)"},
                        "unread = 1", new String[]{},
                        null, null, null);

            cursor.moveToFirst();
            count = cursor.getInt(0);
        } catch (Exception e) {
            Timber.e("getCountUnreadEntries() error= %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * getting favorite entries count
     */
    public int getFavoritesCount(int cat_id) {
        int count = 0;
        boolean isCategory = cat_id > 1;
        Cursor cursor = null;

        try {
            // Counts favorites whatever their read state, with the same cat_id split.
            // getUnreadFavoritesCount adds unread = 1.
            if (isCategory) {
                cursor = getDatabase().query("entries",
                        new String[]{"COUNT(*)"},
                        "category_id = ? AND favorite = 1",
                        new String[]{String.valueOf(cat_id)},
                        null,
                        null,
                        null);
            } else {
                cursor = getDatabase().query("entries",
                        new String[]{"COUNT(*)"},
                        "feed_id = 1 AND favorite = 1",
                        new String[]{},
                        null,
                        null,
                        null);
            }

            cursor.moveToFirst();
            count = cursor.getInt(0);
        } catch (Exception e) {
            Timber.e("getUnreadEntryCount() error= %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * getting unread favorite entries count
     */
    public int getUnreadFavoritesCount(int cat_id) {
        int count = 0;
        boolean isCategory = cat_id > 1;
        Cursor cursor = null;

        try {
            // All filters are ANDed: a row counts only if it is in scope, unread and a favorite.
            if (isCategory) {
                cursor = getDatabase().query("entries",
                        new String[]{"COUNT(*)"},
                        "category_id = ? AND unread = 1" +
                                " AND favorite = 1",
                        new String[]{String.valueOf(cat_id)},
                        null, null, null);
            } else {
                cursor = getDatabase().query("entries",
                        new String[]{"COUNT(*)"},
                        "feed_id = 1 AND unread = 1" +
                                " AND favorite = 1",
                        new String[]{}, null, null, null);
            }

            cursor.moveToFirst();
            count = cursor.getInt(0);
        } catch (Exception e) {
            Timber.e("getUnreadEntryCount() error= %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /*
     * Returns true if Entry already exists, false otherwise.
     */
    public synchronized boolean isEntryExists(Entry entry) {
        Cursor cursor = null;
        boolean entryExists = false;

        try {
            String entryLink = DatabaseUtils.sqlEscapeString(entry.getUrl());

            // The key is the pair of bound feed_id and escaped url literal, so the same url under
            // another feed is not a match. A failed query reports false, which sends insertEntry
            // to the insert path.
            cursor = getDatabase().rawQuery("SELECT 1 FROM entries WHERE feed_id = ? AND "
                    + "url = " + entryLink, new String[]{String.valueOf(entry.getFeedId())});

            entryExists = (cursor.getCount() > 0);
        } catch (Exception e) {
            Timber.e("isEntryExists() error= %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return entryExists;
    }

    /*
     * Returns true if feed has entries, false otherwise.
     */
    public synchronized boolean hasEntries(int feed_id) {
        // Returns false both when the feed has no rows and when the query fails.
        Cursor cursor = null;
        boolean hasEntries = false;

        try {
            cursor = getDatabase().rawQuery("SELECT 1 FROM entries WHERE "
                    + "feed_id = ?", new String[]{String.valueOf(feed_id)});

            hasEntries = (cursor.getCount() > 0);
        } catch (Exception e) {
            Timber.e("hasEntries() error= %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hasEntries;
    }

    /*
     * Delete entries count according to the selected limit value
     */
    public synchronized void deleteExcessEntries(int feed_id) {
        try {
            // The limit is stored as text in preferences. A value that is not a whole number
            // throws NumberFormatException, which the catch logs, and nothing is deleted.
            int limit = Integer.parseInt(PrefUtils.getEntryStorageLimit());

            // The subquery orders the feed's entries newest first by updated. In SQLite, LIMIT -1
            // means no row limit, and OFFSET skips the first limit rows, so every row beyond the
            // newest limit is deleted. For example, with limit 50 and 70 entries, the 50 newest
            // stay and the 20 oldest go; with 30 entries nothing is deleted.
            String deleteEntriesQuery =
                    "_id IN " +
                            "(SELECT _id FROM entries" +
                            " WHERE feed_id = ?" +
                            " ORDER BY updated DESC LIMIT -1 OFFSET ?)";

            getDatabase().delete("entries", deleteEntriesQuery, new String[]{
                    String.valueOf(feed_id),
                    String.valueOf(limit)});
        } catch (Exception e) {
            Timber.e("deletePlaylistVideos() error= %s", e.getMessage());
        }
    }

    // Default YouTube playlists are added to the table
    public void insertYouTubeTypes(SQLiteDatabase db) {
        // Each playlist constant supplies the title at index 0 and the playlist id at index 1. The
        // channel id is empty and is_search is false. Called from onCreate with the database being
        // created.
        insertYouTubeType(db, Constants.Configs.DEFAULT_PLAYLIST[0], "", Constants.Configs.DEFAULT_PLAYLIST[1], false);
        insertYouTubeType(db, Constants.Configs.PLAYLIST_POPULAR_MUSIC[0], "",
                Constants.Configs.PLAYLIST_POPULAR_MUSIC[1], false);
    }

    // Insert YouTube Types into table
    public void insertYouTubeType(SQLiteDatabase db, String title, String channelId,
                                  String playlistId, boolean isSearch) {
        // A plain insert with no existence check. During seeding, onCreate has just recreated
        // youtube_type, so the table starts empty.
        try {
            ContentValues cv = new ContentValues();
            cv.put("title", title);
            cv.put("channelId", channelId);
            cv.put("playlistId", playlistId);
            cv.put("is_search", isSearch);

            db.insertOrThrow("youtube_type", null, cv);
        } catch (Exception e) {
            Timber.e("insertYouTubeType() error= %s", e.getMessage());
        }
    }

    // Insert YouTube Types into table
    public synchronized void insertYouTubeType(YouTubeType youTubeType) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("title", youTubeType.getTitle());
            cv.put("channelId", youTubeType.getChannelId());
            cv.put("playlistId", youTubeType.getPlaylistId());
            cv.put("is_search", youTubeType.isSearch());

            // An upsert keyed on the channelId and playlistId pair, matching updateYouTubeType's
            // where clause. Seeded playlists have an empty channelId, so a later type with the
            // same playlist id and an empty channel updates that row instead of adding one.
            if (!isYoutubeTypeExists(youTubeType))
                getDatabase().insertOrThrow("youtube_type", null, cv);
            else
                updateYouTubeType(youTubeType);
        } catch (Exception e) {
            Timber.e("insertYouTubeType() error= %s", e.getMessage());
        }
    }

    // Update YouTube Types in table
    public synchronized void updateYouTubeType(YouTubeType youTubeType) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("title", youTubeType.getTitle());
            cv.put("channelId", youTubeType.getChannelId());
            cv.put("playlistId", youTubeType.getPlaylistId());
            cv.put("is_search", youTubeType.isSearch());

            // Every row with this channel and playlist pair is rewritten, including title and
            // is_search.
            getDatabase().update("youtube_type", cv, "channelId = ? AND playlistId = ?",
                    new String[]{youTubeType.getChannelId(), youTubeType.getPlaylistId()});
        } catch (Exception e) {
            Timber.e("updateYouTubeType() error= %s", e.getMessage());
        }
    }

    // Insert YouTube video into table
    public synchronized void insertVideo(YouTube video) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("type_id", video.getType_id());
            cv.put("videoId", video.getVideoId());
            cv.put("title", video.getTitle());
            cv.put("date", video.getDate());
            cv.put("duration", video.getDuration());
            cv.put("views", video.getViews());
            // updated is derived from the video's date text the same way as for entries, falling
            // back to the current time when conversion throws.
            cv.put("updated", timestampToMillis(video.getDate()));

            // Keyed by type_id and videoId, so the same video under two types is stored twice. An
            // existing row is rewritten by updateVideo.
            if (!isVideoExists(video))
                getDatabase().insertOrThrow("youtube", null, cv);
            else
                updateVideo(video);
        } catch (Exception e) {
            Timber.e("insertVideo() error= %s", e.getMessage());
        }
    }

    // Update YouTube video in table
    public synchronized void updateVideo(YouTube video) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("type_id", video.getType_id());
            cv.put("videoId", video.getVideoId());
            cv.put("title", video.getTitle());
            cv.put("date", video.getDate());
            cv.put("duration", video.getDuration());
            cv.put("views", video.getViews());
            cv.put("updated", timestampToMillis(video.getDate()));

            // Matches on the same pair as isVideoExists. When no row matches, nothing is written.
            getDatabase().update("youtube", cv, "type_id = ? AND videoId = ?",
                    new String[]{String.valueOf(video.getType_id()), video.getVideoId()});
        } catch (Exception e) {
            Timber.e("updateVideo() error= %s", e.getMessage());
        }
    }

    /*
     * Deleting all videos of a youtube type
     */
    public void deleteYoutubeTypeVideos(int type_id) {
        // Removes every video row for the type; the youtube_type row itself stays. Not
        // synchronized.
        try {
            getDatabase().delete("youtube", "type_id = ?", new String[]{
                    String.valueOf(type_id)});
        } catch (Exception e) {
            Timber.e("deleteYoutubePlaylistVideos() error= %s", e.getMessage());
        }
    }

    /**
     * Returns YouTube type list
     */
    public synchronized List<YouTubeType> getYouTubeTypes(String selectQuery) {
        Cursor cursor = null;
        List<YouTubeType> youTubeTypes = new ArrayList<>();

        try {
            // The query must return id, title, channel id, playlist id, search flag, order and
            // visibility as columns 0 to 6, in the order the loop reads them. Null on error, an
            // empty list when no rows match.
            cursor = getDatabase().rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    YouTubeType youTubeType = new YouTubeType();
                    youTubeType.setId(cursor.getInt(0));
                    youTubeType.setTitle(cursor.getString(1));
                    youTubeType.setChannelId(cursor.getString(2));
                    youTubeType.setPlaylistId(cursor.getString(3));
                    youTubeType.setIsSearch(cursor.getInt(4) == 1);
                    youTubeType.setOrder(cursor.getInt(5));
                    youTubeType.setVisible(cursor.getInt(6) == 1);

                    youTubeTypes.add(youTubeType);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Timber.e("getYouTubeTypes() error= %s", e.getMessage());

            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // return Youtube type list
        return youTubeTypes;
    }

    /*
     * Returns true if VideoId already exists, false otherwise.
     */
    public synchronized boolean isVideoExists(YouTube video) {
        Cursor cursor = null;
        boolean videoExists = false;

        try {
            // Both key values are bound as parameters, unlike the escaped-literal url lookups for
            // feeds and entries. A failed query reports false, so insertVideo attempts an insert.
            cursor = getDatabase().rawQuery("SELECT 1 FROM youtube WHERE "
                            + "type_id = ? AND videoId = ?",
                    new String[]{String.valueOf(video.getType_id()), video.getVideoId()});

            videoExists = (cursor.getCount() > 0);
        } catch (Exception e) {
            Timber.e("isVideoExists() error= %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return videoExists;
    }

    /*
     * Returns true if YoutubeType already exists, false otherwise.
     */
    public synchronized boolean isYoutubeTypeExists(YouTubeType type) {
        Cursor cursor = null;
        boolean typeExists = false;

        try {
            // A failed query returns false, which sends insertYouTubeType down the insert path.
            cursor = getDatabase().rawQuery("SELECT 1 FROM youtube_type WHERE "
                    + "channelId = ? AND playlistId = ?", new String[]{
                    type.getChannelId(), type.getPlaylistId()});

            typeExists = (cursor.getCount() > 0);
        } catch (Exception e) {
            Timber.e("isYoutubeTypeExists() error= %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return typeExists;
    }

}
