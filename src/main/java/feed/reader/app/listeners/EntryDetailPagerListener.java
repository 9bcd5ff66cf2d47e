/*
 * Callback that receives the position of the newly selected pager page.
 */
package feed.reader.app.listeners;

public interface EntryDetailPagerListener
{
    void onPageSelected(int position);
}
