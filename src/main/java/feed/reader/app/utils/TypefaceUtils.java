/*
 * Returns Roboto and Roboto Slab typefaces from the app's assets under the fonts/ folder. Each
 * getter joins that folder with one file name and passes the path, together with the application
 * context, to MyApplication.getOrCreateTypeface. This class keeps no state of its own, so any
 * reuse of typefaces depends on that helper.
 */
package feed.reader.app.utils;

import android.graphics.Typeface;

import feed.reader.app.MyApplication;

public class TypefaceUtils {

    private TypefaceUtils() {
    }

    private static final String FONTS_PATH = "fonts/";

    public static Typeface getRobotoRegular() {
        return MyApplication.getOrCreateTypeface(MyApplication.getInstance().getContext(), FONTS_PATH + "Roboto-Regular.ttf");
    }

    public static Typeface getRobotoLight() {
        return MyApplication.getOrCreateTypeface(MyApplication.getInstance().getContext(), FONTS_PATH + "Roboto-Light.ttf");
    }

    public static Typeface getRobotoMedium() {
        return MyApplication.getOrCreateTypeface(MyApplication.getInstance().getContext(), FONTS_PATH + "Roboto-Medium.ttf");
    }

    public static Typeface getRobotoSlabLight() {
        return MyApplication.getOrCreateTypeface(MyApplication.getInstance().getContext(), FONTS_PATH + "RobotoSlab-Light.ttf");
    }

    public static Typeface getRobotoSlabRegular() {
        return MyApplication.getOrCreateTypeface(MyApplication.getInstance().getContext(), FONTS_PATH + "RobotoSlab-Regular.ttf");
    }

}
