/*
 * Callback that receives the entry id a context menu was built for.
 */
package feed.reader.app.listeners;

public interface EntryContextListener
{
    void onEntryContextMenuCreated(int entryId);
}
