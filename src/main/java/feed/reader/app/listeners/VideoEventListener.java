/*
 * Callback that receives the id string of a video the user selected.
 */
package feed.reader.app.listeners;

public interface VideoEventListener
{
    void onVideoSelected(String videoId);
}
