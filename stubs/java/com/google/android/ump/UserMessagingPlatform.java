// Stand-in for Google UMP's UserMessagingPlatform (consent services are not rebuilt here): forms are not shown, only closed as the service closes them.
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

    /**
     * Where privacy options are required the (plain) form is closed at once with no error, the
     * user's choices kept; elsewhere the service answers that there is no form to show.
     */
    public static void showPrivacyOptionsForm(Activity activity,
            final ConsentForm.OnConsentFormDismissedListener listener) {
        boolean required = ConsentInformation.INSTANCE.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        dismissed(listener, required ? null : new FormError(NO_FORM_REQUIRED, "Privacy options are not required."));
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
