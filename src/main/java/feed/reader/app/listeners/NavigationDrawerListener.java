/*
 * Callback that receives the drawer's menu items along with the clicked item's id.
 */
package feed.reader.app.listeners;

import feed.reader.app.models.MenuItem;

import java.util.ArrayList;

public interface NavigationDrawerListener
{
    void onDrawerItemClick(ArrayList<MenuItem> menuItems, int id);
}
