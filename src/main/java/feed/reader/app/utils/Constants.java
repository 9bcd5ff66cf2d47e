package feed.reader.app.utils;

public class Constants {

    public static class Configs {
        /**
         * Category names as the feed writes them in its category elements, index-aligned with
         * R.array.array_categories. Index 0 is the all-entries category (_id 1).
         */
        public static final String[] CATEGORIES_ORIGINAL = new String[]{
                "All",
                "World",
                "Technology",
                "Science",
                "Sports",
                "Culture"
        };

        /**
         * Default YouTube playlists: {title, playlistId}.
         */
        public static final String[] DEFAULT_PLAYLIST = new String[]{"Latest videos", "PL_FEED_READER_LATEST"};
        public static final String[] PLAYLIST_POPULAR_MUSIC = new String[]{"Popular music", "PL_FEED_READER_MUSIC"};
    }
}
