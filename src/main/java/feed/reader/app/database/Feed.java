/*
 * Plain holder for one feed's id, title, feed URL, site link and auto-update flag, matching the
 * feed table's columns.
 */
package feed.reader.app.database;

public class Feed {
    /**
     * Stays 0 until setId is called; no constructor assigns it.
     */
    private int id;
    private String feedUrl;
    private String siteLink;
    private String title;
    /**
     * Defaults to true, like the table's auto_update default of 1; only the four-argument
     * constructor or the setter changes it.
     */
    private boolean autoUpdate = true;

    /**
     * Leaves every string null; the feed table declares url and site_url NOT NULL, so a row needs
     * both.
     */
    public Feed() {
    }

    public Feed(String title, String feedUrl, String siteLink) {
        this.title = title;
        this.feedUrl = feedUrl;
        this.siteLink = siteLink;
    }

    public Feed(String title, String feedUrl, String siteLink, boolean autoUpdate) {
        this.title = title;
        this.feedUrl = feedUrl;
        this.siteLink = siteLink;
        this.autoUpdate = autoUpdate;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public String getSiteLink() {
        return siteLink;
    }

    public void setSiteLink(String siteLink) {
        this.siteLink = siteLink;
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public void setFeedUrl(String feedUrl) {
        this.feedUrl = feedUrl;
    }
}
