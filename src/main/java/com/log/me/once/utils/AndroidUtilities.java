package com.log.me.once.utils;

import android.content.res.Resources;
import android.util.TypedValue;

public class AndroidUtilities {

    /**
     * Scaled pixels to pixels on this device's display, e.g. 10 sp at a scale of 2.0 gives 20.
     */
    public static float spToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }
}
