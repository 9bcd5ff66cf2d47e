/*
 * Keeps the app's settings and runtime flags in the default SharedPreferences: app-rater and
 * first-run state, ad IDs, counters and switches, sync options and bookkeeping, notification
 * options, theme, per-feed and per-video-type refresh flags, YouTube page tokens, and
 * reading-layout choices. Each getter and setter pair shares one key constant and must use the
 * same value type, because a typed read of a key stored as another type throws. Writes go through
 * apply(), so the in-memory store holding all these values changes before the setter returns.
 * Callers can be told of any change through the listener registration at the end.
 */
package feed.reader.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import feed.reader.app.MyApplication;
import feed.reader.app.enums.Theme;

import java.util.Random;

import timber.log.Timber;

/**
 * Static accessors over the default SharedPreferences of the application context, which is fetched
 * again on every call. Most getters return the same default both when the key is absent and when
 * an exception is thrown; the two ad counters return a random value on failure, and the refreshed
 * flags let failures through. Stored values are looked up by the key strings, so renaming a key
 * makes existing installs read the default.
 */
public class PrefUtils {

    /**
     * Private so the class is never instantiated; every member is static and opens the preference
     * store afresh on each call.
     */
    private PrefUtils() {

    }

    public static final String PREF_POPUP_APP_RATER = "is_popup_app_rater";
    /**
     * Returns true both when the key has never been written and when the read throws, so the rater
     * stays enabled until setIsPopupAppRater(false) has been stored.
     */
    public static boolean isPopupAppRater(){
        boolean isPopupAppRater = true;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            isPopupAppRater = sp.getBoolean(PREF_POPUP_APP_RATER, true);
        }catch(Exception e){
            Timber.e("isPopupAppRater() error= %s", e.getMessage());
        }
        return isPopupAppRater;
    }
    public static void setIsPopupAppRater(boolean isPopupAppRater){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // apply() changes the in-memory map at once and writes to disk in the background, so
            // an isPopupAppRater() call right after this sees the new value, but no result or
            // error from the disk write comes back here.
            sp.edit().putBoolean(PREF_POPUP_APP_RATER, isPopupAppRater).apply();
        }catch(Exception e){
            Timber.e("setIsPopupAppRater() error= %s", e.getMessage());
        }
    }

    public static final String PREF_APP_FIRST_TIME_RUNNING = "app_first_time_running";
    /**
     * Defaults to true, so a fresh install reads true on every call until
     * setAppFirstTimeRunning(false) is stored; reading does not clear the flag.
     */
    public static boolean isAppFirstTimeRunning(){
        boolean isAppFirstTime = true;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            isAppFirstTime = sp.getBoolean(PREF_APP_FIRST_TIME_RUNNING, true);
        }catch(Exception e){
            Timber.e("isAppFirstTimeRunning() error= %s", e.getMessage());
        }
        return isAppFirstTime;
    }
    public static void setAppFirstTimeRunning(boolean isAppFirstTimeRunning){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putBoolean(PREF_APP_FIRST_TIME_RUNNING, isAppFirstTimeRunning).apply();
        }catch(Exception e){
            Timber.e("setAppFirstTimeRunning() error= %s", e.getMessage());
        }
    }

    public static final String PREF_REVENUE_SHARE_CLIENT_PCT = "revenue_share_client_percentage";
    public static int getRevenueShareClientPercentage(){
        // Both this initial value and the getInt default are
        // AdUtils.REVENUE_SHARE_CLIENT_PERCENTAGE. The first covers a failed read and the second
        // a missing key.
        int revenueShareClientPct = AdUtils.REVENUE_SHARE_CLIENT_PERCENTAGE;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            revenueShareClientPct = sp.getInt(PREF_REVENUE_SHARE_CLIENT_PCT, AdUtils.REVENUE_SHARE_CLIENT_PERCENTAGE);
        }catch(Exception e){
            Timber.e("getRevenueShareClientPercentage() error= %s", e.getMessage());
        }
        return revenueShareClientPct;
    }
    /**
     * The value is stored as given with no range check, so a negative number or one above 100 is
     * stored and read back unchanged.
     */
    public static void setRevenueShareClientPercentage(int percentage){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putInt(PREF_REVENUE_SHARE_CLIENT_PCT, percentage).apply();
        }catch(Exception e){
            Timber.e("setRevenueShareClientPercentage() error= %s", e.getMessage());
        }
    }

    public static final String PREF_DEVELOPER_BANNER_ID = "developer_banner_id";
    public static String getDeveloperBannerId(){
        String bannerId = AdUtils.DEVELOPER_BANNER_ID;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // getString returns the stored value, or AdUtils.DEVELOPER_BANNER_ID when the key is
            // absent; if this key holds a non-String value, getString throws ClassCastException
            // and the catch returns the same constant.
            bannerId = sp.getString(PREF_DEVELOPER_BANNER_ID, AdUtils.DEVELOPER_BANNER_ID);
        }catch(Exception e){
            Timber.e("getDeveloperBannerId() error= %s", e.getMessage());
        }
        return bannerId;
    }
    /**
     * Passing null removes the key, so the getter goes back to AdUtils.DEVELOPER_BANNER_ID.
     */
    public static void setDeveloperBannerId(String bannerId){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putString(PREF_DEVELOPER_BANNER_ID, bannerId).apply();
        }catch(Exception e){
            Timber.e("setDeveloperBannerId() error= %s", e.getMessage());
        }
    }

    public static final String PREF_DEVELOPER_INTERSTITIAL_ID = "developer_interstitial_id";
    public static String getDeveloperInterstitialId(){
        String interstitialId = AdUtils.DEVELOPER_INTERSTITIAL_ID;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Same pattern as the banner ID: an absent key and a failed read both yield
            // AdUtils.DEVELOPER_INTERSTITIAL_ID.
            interstitialId = sp.getString(PREF_DEVELOPER_INTERSTITIAL_ID, AdUtils.DEVELOPER_INTERSTITIAL_ID);
        }catch(Exception e){
            Timber.e("getDeveloperInterstitialId() error= %s", e.getMessage());
        }
        return interstitialId;
    }
    /**
     * Passing null removes the key, so the getter goes back to AdUtils.DEVELOPER_INTERSTITIAL_ID.
     */
    public static void setDeveloperInterstitialId(String interstitialId){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putString(PREF_DEVELOPER_INTERSTITIAL_ID, interstitialId).apply();
        }catch(Exception e){
            Timber.e("setDeveloperInterstitialId() error= %s", e.getMessage());
        }
    }

    public static final String PREF_INTERSTITIAL_AD_COUNTER = "interstitial_ad_counter";
    /**
     * Starts at 1 so that a missing key and a successful read agree; only the catch branch can
     * change the value to something else.
     */
    public static int getInterstitialAdCounter(){
        int interstitialAdCount = 1;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // A never-written counter reads as 1, not 0, so a caller that increments it before its
            // first save stores 2 on that first write.
            interstitialAdCount = sp.getInt(PREF_INTERSTITIAL_AD_COUNTER, 1);
        }catch(Exception e){
            Timber.e("getInterstitialAdCounter() error= %s", e.getMessage());
            Random rand = new Random();
            // nextInt(10) yields 0 through 9 inclusive, so a failed read can return 0 or any value
            // up to 9, while a missing key always gives 1.
            interstitialAdCount = rand.nextInt(10);
        }
        return interstitialAdCount;
    }
    /**
     * Stores the value as passed; any increment is the caller's separate read then write, and this
     * method neither clamps nor wraps the number.
     */
    public static void setInterstitialAdCounter(int counter){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putInt(PREF_INTERSTITIAL_AD_COUNTER, counter).apply();
        }catch(Exception e){
            Timber.e("setInterstitialAdCounter() error= %s", e.getMessage());
        }
    }

    public static final String PREF_INTERSTITIAL_AD_ENTRY_LIST = "show_interstitial_ad_entry_list";
    /**
     * Defaults to true, so interstitials for the entry list are on until
     * setShowInterstitialEntryList(false) is stored.
     */
    public static boolean isShowInterstitialEntryList(){
        boolean isShow = true;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            isShow = sp.getBoolean(PREF_INTERSTITIAL_AD_ENTRY_LIST, true);
        }catch(Exception e){
            Timber.e("isShowInterstitialEntryList() error= %s", e.getMessage());
        }
        return isShow;
    }
    public static void setShowInterstitialEntryList(boolean isShow){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putBoolean(PREF_INTERSTITIAL_AD_ENTRY_LIST, isShow).apply();
        }catch(Exception e){
            Timber.e("setShowInterstitialEntryList() error= %s", e.getMessage());
        }
    }

    public static final String PREF_INTERSTITIAL_AD_YOUTUBE = "show_interstitial_ad_youtube";
    /**
     * Defaults to true and uses its own key, so it is switched independently of the entry-list and
     * YouTube-search flags.
     */
    public static boolean isShowInterstitialYouTube(){
        boolean isShow = true;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            isShow = sp.getBoolean(PREF_INTERSTITIAL_AD_YOUTUBE, true);
        }catch(Exception e){
            Timber.e("isShowInterstitialYouTube() error= %s", e.getMessage());
        }
        return isShow;
    }
    public static void setShowInterstitialYouTube(boolean isShow){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putBoolean(PREF_INTERSTITIAL_AD_YOUTUBE, isShow).apply();
        }catch(Exception e){
            Timber.e("setShowInterstitialYouTube() error= %s", e.getMessage());
        }
    }

    public static final String PREF_INTERSTITIAL_AD_YT_SEARCH = "show_interstitial_ad_youtube_search";
    /**
     * Separate key from PREF_INTERSTITIAL_AD_YOUTUBE, so turning off the plain YouTube flag leaves
     * this one true unless it is set too.
     */
    public static boolean isShowInterstitialYouTubeSearch(){
        boolean isShow = true;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            isShow = sp.getBoolean(PREF_INTERSTITIAL_AD_YT_SEARCH, true);
        }catch(Exception e){
            Timber.e("isShowInterstitialYouTubeSearch() error= %s", e.getMessage());
        }
        return isShow;
    }
    public static void setShowInterstitialYouTubeSearch(boolean isShow){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putBoolean(PREF_INTERSTITIAL_AD_YT_SEARCH, isShow).apply();
        }catch(Exception e){
            Timber.e("setShowInterstitialYouTubeSearch() error= %s", e.getMessage());
        }
    }

    public static final String PREF_BANNER_AD_COUNTER = "banner_ad_counter";
    /**
     * Mirrors getInterstitialAdCounter under its own key: 1 when absent, and a random 0 to 9 when
     * the read throws.
     */
    public static int getBannerAdCounter(){
        int bannerAdCount = 1;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            bannerAdCount = sp.getInt(PREF_BANNER_AD_COUNTER, 1);
        }catch(Exception e){
            Timber.e("getBannerAdCounter() error= %s", e.getMessage());
            Random rand = new Random();
            bannerAdCount = rand.nextInt(10);
        }
        return bannerAdCount;
    }
    /**
     * Writes only the counter; the lock flag below is a separate key and is not consulted here, so
     * a value is stored whether the lock reads true or false.
     */
    public static void setBannerAdCounter(int counter){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putInt(PREF_BANNER_AD_COUNTER, counter).apply();
        }catch(Exception e){
            Timber.e("setBannerAdCounter() error= %s", e.getMessage());
        }
    }

    public static final String PREF_BANNER_AD_COUNTER_LOCK = "banner_ad_counter_lock";
    /**
     * Defaults to false, so the counter reads as unlocked until setIsBannerAdCounterLocked(true)
     * is stored.
     */
    public static boolean isBannerAdCounterLocked(){
        boolean isBannerAdCounterLocked = false;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            isBannerAdCounterLocked = sp.getBoolean(PREF_BANNER_AD_COUNTER_LOCK, false);
        }catch(Exception e){
            Timber.e("isBannerAdCounterLocked() error= %s", e.getMessage());
        }
        return isBannerAdCounterLocked;
    }
    public static void setIsBannerAdCounterLocked(boolean isBannerAdCounterLocked){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putBoolean(PREF_BANNER_AD_COUNTER_LOCK, isBannerAdCounterLocked).apply();
        }catch(Exception e){
            Timber.e("setIsBannerAdCounterLocked() error= %s", e.getMessage());
        }
    }

    /**
     * Only key strings for the app rater; no accessor in this class reads or writes these three
     * keys.
     */
    public static final String PREF_APP_RATER_DONT_SHOW_AGAIN = "app_rater_dont_show_again";
    public static final String PREF_APP_RATER_LAUNCH_COUNT = "app_rater_launch_count";
    public static final String PREF_APP_RATER_DATE_FIRST_LAUNCH = "app_rater_date_first_launch";

    public static final String PREF_AUTO_SYNC = "sync_auto";
    /**
     * Read-only here; the value changes only through other writes to the same key, and an unset
     * key reads as true.
     */
    public static boolean isAutoSync(){
        boolean isAutoSync = true;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            isAutoSync = sp.getBoolean(PREF_AUTO_SYNC, true);
        }catch(Exception e){
            Timber.e("isAutoSyncing() error= %s", e.getMessage());
        }
        return isAutoSync;
    }

    public static final String PREF_IS_SYNCING = "is_syncing";
    /**
     * Defaults to false, so a key that was never written reads as not syncing.
     */
    public static boolean isSyncing(){
        boolean isSyncing = false;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            isSyncing = sp.getBoolean(PREF_IS_SYNCING, false);
        }catch(Exception e){
            Timber.e("isSyncing() error= %s", e.getMessage());
        }
        return isSyncing;
    }
    public static void setIsSyncing(boolean isSyncing){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Stored with apply(), so the new state is in memory for the next isSyncing() call
            // before the disk write finishes.
            sp.edit().putBoolean(PREF_IS_SYNCING, isSyncing).apply();
        }catch(Exception e){
            Timber.e("setIsSyncing() error= %s", e.getMessage());
        }
    }

    public static final String PREF_SYNC_ON_WIFI_ONLY = "sync_on_wifi_only";
    /**
     * Read-only here; false when unset or when the read fails.
     */
    public static boolean isSyncOnWifiOnly(){
        boolean isSyncOnWifiOnly = false;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            isSyncOnWifiOnly = sp.getBoolean(PREF_SYNC_ON_WIFI_ONLY, false);
        }catch(Exception e){
            Timber.e("isSyncOnWifiOnly() error= %s", e.getMessage());
        }
        return isSyncOnWifiOnly;
    }

    public static final String PREF_SYNC_INTERVAL = "sync_interval";
    /**
     * The interval is kept as a String, so callers have to parse it; a stored value that is not a
     * number is returned as is, without any check in this class.
     */
    public static String getSyncInterval(){
        String syncInterval = "7200000";
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // If the key holds a non-String type, getString throws and the catch returns the same
            // literal default.
            syncInterval = sp.getString(PREF_SYNC_INTERVAL, "7200000");
        }catch(Exception e){
            Timber.e("getSyncInterval() error= %s", e.getMessage());
        }
        return syncInterval;
    }

    public static final String PREF_LAST_SCHEDULED_SYNC = "last_scheduled_sync";
    /**
     * 0 means no value was ever stored, or that the read threw; callers cannot tell these two
     * cases apart.
     */
    public static long getLastScheduledSync(){
        long lastScheduledSync = 0;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            lastScheduledSync = sp.getLong(PREF_LAST_SCHEDULED_SYNC, 0);
        }catch(Exception e){
            Timber.e("getLastScheduledSync() error= %s", e.getMessage());
        }
        return lastScheduledSync;
    }
    public static void setLastScheduledSync(long lastScheduledSync){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // The long is stored as passed; the getter reads it with getLong, so writing this key
            // with another type would make that read throw and return 0.
            sp.edit().putLong(PREF_LAST_SCHEDULED_SYNC, lastScheduledSync).apply();
        }catch(Exception e){
            Timber.e("setLastScheduledSync() error= %s", e.getMessage());
        }
    }

    public static final String PREF_NOTIFICATIONS_NEW_UNREAD = "notifications_new_unread_articles";
    /**
     * Read-only here; new-unread notifications count as enabled until the key is stored as false.
     */
    public static boolean isNotificationEnabled(){
        boolean isNotificationEnabled = true;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            isNotificationEnabled = sp.getBoolean(PREF_NOTIFICATIONS_NEW_UNREAD, true);
        }catch(Exception e){
            Timber.e("isNotificationEnabled() error= %s", e.getMessage());
        }
        return isNotificationEnabled;
    }

    public static final String PREF_NOTIFICATIONS_RINGTONE = "notifications_ringtone";
    /**
     * Unlike most getters, the fallback is null, so callers must handle null both for an unset
     * ringtone and for a failed read.
     */
    public static String getNotificationRingtone(){
        String notificationRingtone = null;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            notificationRingtone = sp.getString(PREF_NOTIFICATIONS_RINGTONE, null);
        }catch(Exception e){
            Timber.e("getNotificationRingtone() error= %s", e.getMessage());
        }
        return notificationRingtone;
    }

    public static final String PREF_NOTIFICATIONS_VIBRATE = "notifications_vibrate";
    /**
     * Read-only here; vibration counts as off until the key is stored as true.
     */
    public static boolean isNotificationVibrate(){
        boolean isNotificationVibrate = false;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            isNotificationVibrate = sp.getBoolean(PREF_NOTIFICATIONS_VIBRATE, false);
        }catch(Exception e){
            Timber.e("isNotificationVibrate() error= %s", e.getMessage());
        }
        return isNotificationVibrate;
    }

    public static final String PREF_NOTIFICATIONS_LED = "notifications_led";
    /**
     * Read-only here; the LED option counts as off until the key is stored as true.
     */
    public static boolean isNotificationLED(){
        boolean isNotificationLED = false;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            isNotificationLED = sp.getBoolean(PREF_NOTIFICATIONS_LED, false);
        }catch(Exception e){
            Timber.e("isNotificationLED() error= %s", e.getMessage());
        }
        return isNotificationLED;
    }

    public static final String PREF_LAST_UNREAD_ENTRIES_COUNT = "last_unread_count";
    /**
     * A never-written count and a failed read both give 0.
     */
    public static int getLastUnreadEntriesCount(){
        int lastUnreadCount = 0;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            lastUnreadCount = sp.getInt(PREF_LAST_UNREAD_ENTRIES_COUNT, 0);
        }catch(Exception e){
            Timber.e("getLastUnreadEntriesCount() error= %s", e.getMessage());
        }
        return lastUnreadCount;
    }
    /**
     * synchronized locks on PrefUtils.class, which serialises concurrent calls to this setter
     * only; the getter and every other method here take no lock.
     */
    public synchronized static void setLastUnreadEntriesCount(int lastUnreadCount){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putInt(PREF_LAST_UNREAD_ENTRIES_COUNT, lastUnreadCount).apply();
        }catch(Exception e){
            Timber.e("setLastUnreadEntriesCount() error= %s", e.getMessage());
        }
    }

    /**
     * Returns the enum constant's name as a String, with BLUE_GREY's name when the key is unset or
     * the read fails.
     */
    public static String getAppTheme(){
        String appTheme = Theme.BLUE_GREY.name();
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // The key is the literal "theme", not a constant, so setAppTheme and this getter must
            // keep the same spelling.
            appTheme = sp.getString("theme", Theme.BLUE_GREY.name());
        }catch(Exception e){
            Timber.e("getAppTheme() error= %s", e.getMessage());
        }
        return appTheme;
    }
    public static void setAppTheme(Theme appTheme){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Stores appTheme.name(), for example BLUE_GREY as "BLUE_GREY"; a null appTheme throws
            // NullPointerException inside the try, which is logged, and nothing is stored.
            sp.edit().putString("theme", appTheme.name()).apply();
        }catch(Exception e){
            Timber.e("setAppTheme() error= %s", e.getMessage());
        }
    }

    public static final String PREF_IS_FEED_REFRESHED = "is_feed_refreshed_";
    /**
     * The key is the prefix plus the decimal ID, so feedId 42 reads "is_feed_refreshed_42" and -3
     * reads "is_feed_refreshed_-3"; each feed has its own flag, which reads false until set.
     */
    public static boolean isFeedRefreshed(int feedId){
        Context context = MyApplication.getInstance().getContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // No try here, so an exception from getting the context or reading the key reaches the
        // caller.
        return sp.getBoolean(PREF_IS_FEED_REFRESHED+String.valueOf(feedId), false);
    }
    public static void setIsFeedRefreshed(int feedId, boolean isRefreshed){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Writes the same prefix-plus-ID key the getter reads; nothing in this class removes
            // these per-feed keys.
            sp.edit().putBoolean(PREF_IS_FEED_REFRESHED+String.valueOf(feedId), isRefreshed).apply();
        }catch(Exception e){
            Timber.e("setIsFeedRefreshed() error= %s", e.getMessage());
        }
    }

    public static final String PREF_IS_VIDEO_TYPE_REFRESHED = "is_video_type_refreshed_";
    /**
     * Same scheme as the feed flag under its own prefix, so typeId 7 reads
     * "is_video_type_refreshed_7"; a failure here also reaches the caller.
     */
    public static boolean isVideoTypeRefreshed(int typeId){
        Context context = MyApplication.getInstance().getContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(PREF_IS_VIDEO_TYPE_REFRESHED+String.valueOf(typeId), false);
    }
    public static void setIsVideoTypeRefreshed(int typeId, boolean isRefreshed){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putBoolean(PREF_IS_VIDEO_TYPE_REFRESHED+String.valueOf(typeId), isRefreshed).apply();
        }catch(Exception e){
            Timber.e("setIsVideoTypeRefreshed() error= %s", e.getMessage());
        }
    }

    public static final String PREF_GLOBAL_REFRESH = "global_refresh";
    /**
     * Defaults to false; this single flag is separate from the per-feed and per-video-type flags
     * and is not combined with them here.
     */
    public static boolean isGlobalRefresh(){
        boolean isGlobalRefresh = false;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            isGlobalRefresh = sp.getBoolean(PREF_GLOBAL_REFRESH, false);
        }catch(Exception e){
            Timber.e("isRefreshAll() error= %s", e.getMessage());
        }
        return isGlobalRefresh;
    }
    public static void setGlobalRefresh(boolean isRefresh){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putBoolean(PREF_GLOBAL_REFRESH, isRefresh).apply();
        }catch(Exception e){
            Timber.e("setRefreshAll() error= %s", e.getMessage());
        }
    }

    public static final String PREF_YOUTUBE_NEXTPAGETOKEN = "youtube_next_page_token";
    /**
     * No separator comes before the ID, so typeId 3 uses the key "youtube_next_page_token3"; an
     * empty String means no token is stored or the read failed.
     */
    public static String getNextPageToken(int typeId){
        String nextPageToken = "";
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            nextPageToken = sp.getString(PREF_YOUTUBE_NEXTPAGETOKEN+typeId, "");
        }catch(Exception e){
            Timber.e("getNextPageToken() error= %s", e.getMessage());
        }
        return nextPageToken;
    }
    public static void setNextPageToken(int typeId, String nextPageToken){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Passing null removes the key, so the getter returns "" again for that typeId.
            sp.edit().putString(PREF_YOUTUBE_NEXTPAGETOKEN+typeId, nextPageToken).apply();
        }catch(Exception e){
            Timber.e("setNextPageToken() error= %s", e.getMessage());
        }
    }

    public static final String PREF_HIDE_TOOLBAR = "hide_toolbar";
    /**
     * Defaults to false, so the toolbar stays shown until setHideToolBar(true) is stored.
     */
    public static boolean hideToolBar(){
        boolean hideToolBar = false;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            hideToolBar = sp.getBoolean(PREF_HIDE_TOOLBAR, false);
        }catch(Exception e){
            Timber.e("hideToolBar() error= %s", e.getMessage());
        }
        return hideToolBar;
    }
    public static void setHideToolBar(boolean hideToolBar){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putBoolean(PREF_HIDE_TOOLBAR, hideToolBar).apply();
        }catch(Exception e){
            Timber.e("setHideToolBar() error= %s", e.getMessage());
        }
    }

    public static final String PREF_COMPACT_LAYOUT = "compact_layout";
    /**
     * Defaults to true, so the compact layout is used until setCompactLayout(false) is stored.
     */
    public static boolean isCompactLayout(){
        boolean isCompactLayout = true;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            isCompactLayout = sp.getBoolean(PREF_COMPACT_LAYOUT, true);
        }catch(Exception e){
            Timber.e("isCompactLayout() error= %s", e.getMessage());
        }
        return isCompactLayout;
    }
    public static void setCompactLayout(boolean isCompactLayout){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putBoolean(PREF_COMPACT_LAYOUT, isCompactLayout).apply();
        }catch(Exception e){
            Timber.e("setCompactLayout() error= %s", e.getMessage());
        }
    }

    public static final String PREF_OLDEST_FIRST = "oldest_first";
    /**
     * Defaults to false, so the flag reads false until setIsOldestFirst(true) is stored.
     */
    public static boolean isOldestFirst(){
        boolean isOldestFirst = false;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            isOldestFirst = sp.getBoolean(PREF_OLDEST_FIRST, false);
        }catch(Exception e){
            Timber.e("isOldestFirst() error= %s", e.getMessage());
        }
        return isOldestFirst;
    }
    public static void setIsOldestFirst(boolean isOldestFirst){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putBoolean(PREF_OLDEST_FIRST, isOldestFirst).apply();
        }catch(Exception e){
            Timber.e("setIsOldestFirst() error= %s", e.getMessage());
        }
    }

    public static final String PREF_USE_VOLUME_KEYS = "use_volume_keys";
    /**
     * Defaults to false, so volume-key navigation is off until the setter stores true.
     */
    public static boolean useVolumeKeysToNavigate(){
        boolean useVolumeKeysToNavigate = false;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            useVolumeKeysToNavigate = sp.getBoolean(PREF_USE_VOLUME_KEYS, false);
        }catch(Exception e){
            Timber.e("useVolumeKeysToNavigate() error= %s", e.getMessage());
        }
        return useVolumeKeysToNavigate;
    }
    public static void setUseVolumeKeysToNavigate(boolean useVolumeKeys){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putBoolean(PREF_USE_VOLUME_KEYS, useVolumeKeys).apply();
        }catch(Exception e){
            Timber.e("setUseVolumeKeysToNavigate() error= %s", e.getMessage());
        }
    }

    public static final String PREF_CONFIRM_MARK_AS_READ = "confirm_mark_entries_as_read";
    /**
     * Read-only here; defaults to true, so confirmation stays required until the key is stored as
     * false.
     */
    public static boolean confirmMarkEntriesAsRead(){
        boolean confirmMarkItemsAsRead = true;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            confirmMarkItemsAsRead = sp.getBoolean(PREF_CONFIRM_MARK_AS_READ, true);
        }catch(Exception e){
            Timber.e("confirmMarkEntriesAsRead() error= %s", e.getMessage());
        }
        return confirmMarkItemsAsRead;
    }

    public static final String PREF_VIEW_MODE = "view_mode";
    /**
     * Returns the stored String as is, or "all_entries" when unset or on failure; nothing here
     * checks it against a fixed set of modes.
     */
    public static String getViewMode(){
        String viewMode = "all_entries";
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            viewMode = sp.getString(PREF_VIEW_MODE, "all_entries");
        }catch(Exception e){
            Timber.e("getViewMode() error= %s", e.getMessage());
        }
        return viewMode;
    }
    /**
     * Any String is accepted, and null removes the key, so the getter goes back to "all_entries".
     */
    public static void setViewMode(String viewMode){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putString(PREF_VIEW_MODE, viewMode).apply();
        }catch(Exception e){
            Timber.e("setViewMode() error= %s", e.getMessage());
        }
    }

    public static final String PREF_ENTRY_SYNC_ITEMS_LIMIT = "sync_items_limit";
    /**
     * Kept as a String, so callers parse it; "25" is returned when the key is unset or the read
     * throws.
     */
    public static String getEntrySyncItemsLimit(){
        String syncItemsLimit = "25";
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            syncItemsLimit = sp.getString(PREF_ENTRY_SYNC_ITEMS_LIMIT, "25");
        }catch(Exception e){
            Timber.e("getEntrySyncItemsLimit() error= %s", e.getMessage());
        }
        return syncItemsLimit;
    }

    public static final String PREF_ENTRY_STORAGE_LIMIT = "entry_storage_limit";
    /**
     * Kept as a String with the default "500" for an unset key or a failed read; a non-numeric
     * stored value is returned unchanged.
     */
    public static String getEntryStorageLimit(){
        String entryStorageLimit = "500";
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            entryStorageLimit = sp.getString(PREF_ENTRY_STORAGE_LIMIT, "500");
        }catch(Exception e){
            Timber.e("getEntryStorageLimit() error= %s", e.getMessage());
        }
        return entryStorageLimit;
    }

    public static final String PREF_ENTRY_DETAIL_FONT_SIZE = "entry_detail_font_size";
    /**
     * Kept as a String with the default "2"; setEntryDetailFontSize writes the same key, so
     * whatever String it stores is what this returns.
     */
    public static String getEntryDetailFontSize(){
        String entryDetailFontSize = "2";
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            entryDetailFontSize = sp.getString(PREF_ENTRY_DETAIL_FONT_SIZE, "2");
        }catch(Exception e){
            Timber.e("getEntryDetailFontSize() error= %s", e.getMessage());
        }
        return entryDetailFontSize;
    }
    /**
     * No validation, and null removes the key, so the getter goes back to "2".
     */
    public static void setEntryDetailFontSize(String entryDetailFontSize){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putString(PREF_ENTRY_DETAIL_FONT_SIZE, entryDetailFontSize).apply();
        }catch(Exception e){
            Timber.e("setEntryDetailFontSize() error= %s", e.getMessage());
        }
    }

    public static final String PREF_HARDWARE_ACCELERATION = "hardware_acceleration";
    /**
     * Read-only here; defaults to true until the key is stored as false.
     */
    public static boolean isHardwareAccelerated(){
        boolean isHardwareAccelerated = true;
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            isHardwareAccelerated = sp.getBoolean(PREF_HARDWARE_ACCELERATION, true);
        }catch(Exception e){
            Timber.e("isHardwareAccelerated() error= %s", e.getMessage());
        }
        return isHardwareAccelerated;
    }

    public static void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // The preference store holds listeners through weak references, so the caller must
            // keep its own reference to the listener, or it can be collected and stop being
            // called.
            sp.registerOnSharedPreferenceChangeListener(listener);
        }catch(Exception e){
            Timber.e("registerOnSharedPreferenceChangeListener() error= %s", e.getMessage());
        }
    }
    public static void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        try{
            Context context = MyApplication.getInstance().getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Pass the same listener object that was registered; any other instance leaves the
            // registered one in place.
            sp.unregisterOnSharedPreferenceChangeListener(listener);
        }catch(Exception e){
            Timber.e("unregisterOnSharedPreferenceChangeListener() error= %s", e.getMessage());
        }
    }

}
