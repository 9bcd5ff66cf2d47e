package feed.reader.app.enums;

import feed.reader.app.R;

/**
 * App themes. The constant's name is what PrefUtils stores under "theme"; BLUE_GREY is the default.
 */
public enum Theme {
    BLUE_GREY(R.string.theme_blue_grey, R.style.AppTheme_BlueGrey),
    DARK(R.string.theme_dark, R.style.AppTheme_Dark);

    private final int mTitle;
    private final int mStyle;

    Theme(int titleRes, int styleRes) {
        mTitle = titleRes;
        mStyle = styleRes;
    }

    /**
     * String resource of the theme's display name
     */
    public int getTitle() {
        return mTitle;
    }

    /**
     * Style resource applied by AppUtils.setAppTheme
     */
    public int getStyle() {
        return mStyle;
    }
}
