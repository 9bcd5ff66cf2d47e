/*
 * Holds the fields of one stored video. All six are set by the constructor and only read
 * afterwards, since there are no setters.
 */
package feed.reader.app.database;

/**
 * In-memory form of a youtube row: one video stored under a youtube_type.
 */
public class YouTube {
    private int type_id;
    private String videoId;
    private String title;
    private String date;
    /**
     * Duration and views are kept as text, exactly as given; nothing here parses or checks them.
     */
    private String duration;
    private String views;

    /**
     * Null values are stored as passed; no argument is checked.
     */
    public YouTube(int type_id, String videoId, String title, String date, String duration, String views) {
        this.type_id = type_id;
        this.videoId = videoId;
        this.title = title;
        this.date = date;
        this.duration = duration;
        this.views = views;
    }

    public int getType_id() {
        return type_id;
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

    public String getDuration() {
        return duration;
    }

    public String getViews() {
        return views;
    }
}
