/*
 * Stand-in for the Google Mobile Ads AdRequest: a request that carries nothing, since the ads
 * service is not rebuilt here.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
