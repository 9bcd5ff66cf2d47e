package feed.reader.app.models;

/**
 * One row of the navigation drawer. The type tells MainActivity what a click does: 2500 and 3500
 * load the content fragment given by getFragment(), 3000 and 4000 open a YouTube search or link,
 * 4500 runs an action picked by the icon. Type 0 is the header row.
 */
public class MenuItem {
    private final int mType;
    private final String mTitle;
    private final int mIcon;
    private final int mFragment;
    private final String mIntentUrl;

    public MenuItem(int type, String title, int icon, int fragment, String intentUrl) {
        mType = type;
        mTitle = title;
        mIcon = icon;
        mFragment = fragment;
        mIntentUrl = intentUrl;
    }

    public int getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Drawable resource id, 0 for none
     */
    public int getIcon() {
        return mIcon;
    }

    /**
     * MainActivity position constant of the content to load, 0 when the item loads none
     */
    public int getFragment() {
        return mFragment;
    }

    public String getIntentUrl() {
        return mIntentUrl;
    }
}
