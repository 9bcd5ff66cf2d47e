package feed.reader.app.listeners;

public interface TabsEventListener {
    /**
     * @param position the tapped tab
     * @param videoTab true if the page is a video list
     */
    void onTabSelected(int position, boolean videoTab);
}
