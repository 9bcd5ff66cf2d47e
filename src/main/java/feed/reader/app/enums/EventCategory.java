package feed.reader.app.enums;

/**
 * Set of EventCategories that's used to record user interaction for the event.
 */
public enum EventCategory {
    /**
     * Renaming a constant, including its casing, changes the recorded category name.
     */
    AppRater,
    EntryList,
    EntryDetail,
    NavigationDrawer,
    ThemeDialog,
    YouTubeList,
    YoutubeSearch
}
