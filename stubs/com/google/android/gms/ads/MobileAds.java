/*
 * Stand-in for the Google Mobile Ads MobileAds entry point: the ads service is not rebuilt here,
 * so initialising it does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    /**
     * Does nothing here; the real SDK initialises.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
