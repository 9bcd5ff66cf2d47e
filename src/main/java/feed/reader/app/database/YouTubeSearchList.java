/*
 * Holds the six fields of one search hit, set once in the constructor and read only through
 * getters.
 */
package feed.reader.app.database;

import java.io.Serializable;

/**
 * One YouTube search result. Serializable so the result list survives in the saved instance state.
 */
public class YouTubeSearchList implements Serializable {
    /**
     * A fixed version id ties the serialized form to this value rather than to a hash computed
     * from the class's shape, so a saved result list stays readable after compatible changes to
     * the class.
     */
    private static final long serialVersionUID = 1L;

    private String videoId;
    private String title;
    private String date;
    private String channel;
    private String duration;
    private String views;

    public YouTubeSearchList(String videoId, String title, String date, String channel, String duration,
                             String views) {
        this.videoId = videoId;
        this.title = title;
        this.date = date;
        this.channel = channel;
        this.duration = duration;
        this.views = views;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getChannel() {
        return channel;
    }

    public String getDuration() {
        return duration;
    }

    public String getViews() {
        return views;
    }
}
