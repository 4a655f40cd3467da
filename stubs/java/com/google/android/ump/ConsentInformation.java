// Stand-in for Google UMP's ConsentInformation (consent services are not rebuilt here): no consent form is needed; privacy options are offered where the device's region asks for them (EEA, UK, Switzerland).
package com.google.android.ump;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

/**
 * Consent is unknown until the first update of this run; the update then lets ads be requested,
 * and requires privacy options when the device's region (its system locale's country) is one where the
 * service offers them.
 */
public class ConsentInformation {
    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    public enum PrivacyOptionsRequirementStatus {
        UNKNOWN, NOT_REQUIRED, REQUIRED
    }

    private static final List<String> PRIVACY_REGIONS = Arrays.asList("AT", "BE", "BG", "CH", "CY", "CZ", "DE", "DK",
            "EE", "ES", "FI", "FR", "GB", "GR", "HR", "HU", "IE", "IS", "IT", "LI", "LT", "LU", "LV", "MT", "NL", "NO",
            "PL", "PT", "RO", "SE", "SI", "SK");

    static final ConsentInformation INSTANCE = new ConsentInformation();
    private volatile boolean updated = false;
    private volatile boolean privacyOptions = false;

    /**
     * Answers later on the main thread, as the library does; this stand-in never fails.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            final OnConsentInfoUpdateSuccessListener successListener,
            OnConsentInfoUpdateFailureListener failureListener) {
        // The device's region, not the app's own language setting.
        final String region = Resources.getSystem().getConfiguration().getLocales().get(0).getCountry();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updated = true;
                privacyOptions = PRIVACY_REGIONS.contains(region);
                successListener.onConsentInfoUpdateSuccess();
            }
        });
    }

    public boolean canRequestAds() {
        return updated;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        if (!updated)
            return PrivacyOptionsRequirementStatus.UNKNOWN;
        return privacyOptions ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }
}
