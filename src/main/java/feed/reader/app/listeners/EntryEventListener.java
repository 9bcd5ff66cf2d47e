/*
 * Callback for a selected entry position, optionally flagging a grid-view source.
 */
package feed.reader.app.listeners;

public interface EntryEventListener
{
    void onEntrySelected(int position);

    void onEntrySelected(int position, boolean fromGridView);
}
