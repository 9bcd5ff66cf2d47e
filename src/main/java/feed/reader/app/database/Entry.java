/*
 * Carries one entry between the feed parser, the database and the screens as plain fields. The
 * long constructor fills in the downloaded text (author, date, image url, content) and keeps the
 * unread and favorite defaults. The short one takes the title, the url and both flags, and leaves
 * the text fields null. Author, date, imageUrl and content have getters but no setters, so they
 * stay as built.
 */
package feed.reader.app.database;

/**
 * In-memory form of an entries row; id stays 0 until setId is called.
 */
public class Entry {
    private int id;
    private int categoryId;
    private int feedId;
    private String title;
    private String author;
    private String date;
    private String url;
    private String imageUrl;
    private String content;
    /**
     * Matches the table defaults: a new entry is unread and not a favorite.
     */
    private boolean unread = true;
    private boolean favorite = false;

    /**
     * Unread stays true and favorite stays false from the field initializers, and id stays 0 until
     * setId is called.
     */
    public Entry(int categoryId, int feedId, String title, String author, String date, String url,
                 String imageUrl, String content) {
        this.categoryId = categoryId;
        this.feedId = feedId;
        this.title = title;
        this.author = author;
        this.date = date;
        this.url = url;
        this.imageUrl = imageUrl;
        this.content = content;
    }

    /**
     * Takes both flags from the caller instead of using the defaults. Author, date, imageUrl and
     * content stay null, so code that reads them from an entry built this way must allow for null.
     */
    public Entry(int categoryId, int feedId, String title, String url, boolean unread, boolean favorite) {
        this.categoryId = categoryId;
        this.feedId = feedId;
        this.title = title;
        this.url = url;
        this.unread = unread;
        this.favorite = favorite;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getFeedId() {
        return feedId;
    }

    public void setFeedId(int feedId) {
        this.feedId = feedId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public String getDate() {
        return date;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getContent() {
        return content;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
