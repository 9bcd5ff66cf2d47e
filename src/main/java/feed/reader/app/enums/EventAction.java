package feed.reader.app.enums;

/**
 * Set of EventAction that's used to record a user interaction for the event.
 */
public enum  EventAction {
    //GENERIC
    onClick,
    /**
     * Renaming a constant changes the string that name() returns.
     */
    onItemClick,
    onOptionsItemSelected,

    //YOUTUBE
    onPlay

}
