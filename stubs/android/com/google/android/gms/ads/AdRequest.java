/*
 * Stand-in for the Mobile Ads SDK's AdRequest, which this build cannot get. A request carries
 * nothing here: there is no ad server, so every load ends in ERROR_CODE_NO_FILL.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    /** The ad server answered but had no ad for the request. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
