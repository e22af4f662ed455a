// Stand-in for the Google Mobile Ads SDK, which no registry here serves: never fills.
package com.google.android.gms.ads;

public class AdRequest {

    /** Error code an ad load reports when there is no ad to serve. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
