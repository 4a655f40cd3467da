// Stand-in for Google Mobile Ads' MobileAds (com.google.android.gms.ads): ad services are not
// rebuilt here, so there is nothing to initialise.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }
}
