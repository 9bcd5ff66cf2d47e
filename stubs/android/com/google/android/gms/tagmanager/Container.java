/*
 * Stand-in for Tag Manager's Container, which this build cannot get: the values of one container,
 * read from a flat JSON object such as {"title": "...", "clientPercentage": 50,
 * "isShowInterstitialEL": false}. A missing key gives "", 0 or false.
 */
package com.google.android.gms.tagmanager;

import org.json.JSONObject;

public class Container {

    private final JSONObject mValues;

    Container(JSONObject values) {
        mValues = values;
    }

    public String getString(String key) {
        return mValues.optString(key, "");
    }

    public long getLong(String key) {
        return mValues.optLong(key, 0L);
    }

    public boolean getBoolean(String key) {
        return mValues.optBoolean(key, false);
    }
}
