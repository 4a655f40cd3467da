// Stand-in for Google UMP's UserMessagingPlatform (consent services are not rebuilt here): no consent or privacy form is ever needed.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
    /**
     * Code of the error given when a privacy options form is asked for but none is required.
     */
    static final int NO_FORM_REQUIRED = 1;

    public static ConsentInformation getConsentInformation(Context context) {
        return ConsentInformation.INSTANCE;
    }

    /**
     * Consent is not required, so no form is shown: the listener hears on the main thread that
     * the (absent) form is done, with no error.
     */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
            final ConsentForm.OnConsentFormDismissedListener listener) {
        dismissed(listener, null);
    }

    public static void showPrivacyOptionsForm(Activity activity,
            final ConsentForm.OnConsentFormDismissedListener listener) {
        dismissed(listener, new FormError(NO_FORM_REQUIRED, "Privacy options are not required."));
    }

    private static void dismissed(final ConsentForm.OnConsentFormDismissedListener listener, final FormError error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormDismissed(error);
            }
        });
    }
}
