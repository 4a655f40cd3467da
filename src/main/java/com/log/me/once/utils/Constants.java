package com.log.me.once.utils;

import android.content.Context;

import java.io.File;

public class Constants {
    public static final String SELFIE_FOLDER = "LMO";
    public static final String SELFIE_IMAGE = "SELFIE_IMAGE.jpeg";

    /**
     * The user's selfie, files/LMO/SELFIE_IMAGE.jpeg, where the camera and gallery screens store it.
     */
    public static String getSelfieImagePath(Context context) {
        return new File(new File(context.getFilesDir(), SELFIE_FOLDER), SELFIE_IMAGE).getAbsolutePath();
    }
}
