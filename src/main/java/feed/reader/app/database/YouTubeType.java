/*
 * Carries one playlist or channel source between the database and the screens. It is built empty
 * and filled through setters, so id is 0 and title, channelId and playlistId are null until they
 * are set.
 */
package feed.reader.app.database;

/**
 * In-memory form of a youtube_type row: a playlist, or a channel's videos when isSearch is true.
 */
public class YouTubeType {
    private int id;
    private String title;
    private String channelId;
    private String playlistId;
    /**
     * Defaults to false, so a type built without a call to setIsSearch counts as a playlist.
     */
    private boolean isSearch;
    /**
     * Matches the table defaults: order -1, and visible.
     */
    private int order = -1;
    private boolean visible = true;

    /**
     * Sets nothing beyond the field defaults: id 0, isSearch false, order -1 and visible true.
     */
    public YouTubeType() {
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

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public boolean isSearch() {
        return isSearch;
    }

    public void setIsSearch(boolean isSearch) {
        this.isSearch = isSearch;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
