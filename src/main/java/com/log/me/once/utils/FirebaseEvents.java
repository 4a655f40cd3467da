/*
 * Holds the analytics event names the app sends to Firebase, plus one static helper that logs a
 * single event. Callers pass one of these constants and an optional parameter Bundle to
 * addFirebaseEvent, which hands both to the FirebaseAnalytics instance for the given Context. The
 * class keeps no state of its own, so events can be logged from any point in any order.
 */
package com.log.me.once.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Event names sent to Firebase Analytics. The string value is what gets logged, not the constant
 * name. For example, LOGIN_WITH_PHOTO sends "PHOTO_LOGIN".
 */
public class FirebaseEvents {

    /**
     * The logged value for this constant is "ONBOARDING_FUNNEL", so a search in the analytics
     * console for "ONBOARDING" alone would not find these events.
     */
    public static final String ONBOARDING = "ONBOARDING_FUNNEL";
    public static final String SIGN_UP = "SING_UP";
    public static final String LOGIN_WITH_PHOTO = "PHOTO_LOGIN";
    /**
     * Each login method has its own event, so login counts per method come from comparing these
     * names rather than from a bundle parameter.
     */
    public static final String LOGIN_WITH_FINGERPRINT = "FINGERPRINT_LOGIN";
    public static final String LOGIN_WITH_PIN = "LOGIN_WITH_PIN";
    public static final String LOGIN_WITH_PASSWORD = "LOGIN_WITH_PASSWORD";
    public static final String MOBILE_DASHBOARD = "MOBILE_DASHBOARD";
    public static final String HACKER_MUGSHOT = "HACKER_MUGSHOT";
    public static final String HELP_CENTER = "HELP_CENTER";
    public static final String ENABLE_AUTO_LOCK = "ENABLE_AUTO_LOCK";
    public static final String DISABLE_AUTO_LOCK = "DISABLE_AUTO_LOCK";
    public static final String ACCOUNT_RECOVERY = "ACCOUNT_RECOVERY";
    public static final String ADD_SITE = "ADD_SITE";
    public static final String EDIT_SITE = "EDIT_SITE";
    public static final String DELETE_SITE = "DELETE_SITE";
    /**
     * The three dashboard layout names share the "DASHBOARD_" prefix, which lets reports filter
     * all layout choices by that prefix.
     */
    public static final String DASHBOARD_GROUP_VIEW = "DASHBOARD_GROUP_VIEW";
    public static final String DASHBOARD_DETAIL_VIEW = "DASHBOARD_DETAIL_VIEW";
    public static final String DASHBOARD_MEDIUM_ICON_VIEW = "DASHBOARD_MEDIUM_ICON_VIEW";
    public static final String SELECT_CONTENT = "SELECT_CONTENT";
    public static final String EDIT_PROFILE = "EDIT_PROFILE";
    public static final String SIGN_UP_WITH_SELFIE = "SIGN_UP_WITH_SELFIE";
    public static final String SKIP_SIGN_UP_WITH_SELFIE = "SKIP_SIGN_UP_WITH_SELFIE";
    /**
     * Firebase caps event names at 40 characters. This one is 39, so any longer name will be
     * rejected.
     */
    public static final String PROCEED_FOR_ADDING_DEFAULT_DETECTED_APP = "PROCEED_FOR_ADDING_DEFAULT_DETECTED_APP";
    public static final String SKIP_DEFAULT_APP_DETECTION = "SKIP_DEFAULT_APP_DETECTION";
    public static final String INNOVATIVE_TRADITIONS = "INNOVATIVE_TRADITIONS";
    public static final String SECURE_BROWSING = "SECURE_BROWSING";
    public static final String QUICK_TRAINING = "QUICK_TRAINING";
    /**
     * Secure note and wallet events follow the same ADD, VIEW, EDIT, DELETE and LIST pattern, so a
     * new action on either type should reuse that naming.
     */
    public static final String ADD_SECURE_NOTE = "ADD_SECURE_NOTE";
    public static final String VIEW_SECURE_NOTE = "VIEW_SECURE_NOTE";
    public static final String DELETE_SECURE_NOTE = "DELETE_SECURE_NOTE";
    public static final String EDIT_SECURE_NOTE = "EDIT_SECURE_NOTE";
    public static final String LIST_SECURE_NOTES = "LIST_SECURE_NOTES";
    public static final String ADD_SECURE_WALLET = "ADD_SECURE_WALLET";
    public static final String VIEW_SECURE_WALLET = "VIEW_SECURE_WALLET";
    public static final String DELETE_SECURE_WALLET = "DELETE_SECURE_WALLET";
    public static final String EDIT_SECURE_WALLET = "EDIT_SECURE_WALLET";
    public static final String LIST_SECURE_WALLETS = "LIST_SECURE_WALLETS";
    /**
     * Every anti-theft event shares the "ANTI_THEFT_" prefix, which keeps them grouped when sorted
     * by name.
     */
    public static final String ANTI_THEFT_DEVICE_LIST = "ANTI_THEFT_DEVICE_LIST";
    public static final String ANTI_THEFT_LOCK = "ANTI_THEFT_LOCK";
    public static final String ANTI_THEFT_GET_DIRECTION = "ANTI_THEFT_GET_DIRECTION";
    public static final String ANTI_THEFT_RING_DEVICE = "ANTI_THEFT_RING_DEVICE";
    public static final String ANTI_THEFT_REMOTE_LOGOUT = "ANTI_THEFT_REMOTE_LOGOUT";
    public static final String ANTI_THEFT_WIPE = "ANTI_THEFT_WIPE";
    public static final String ANTI_THEFT_REFRESH = "ANTI_THEFT_REFRESH";
    public static final String PASSWORD_GENERATOR = "PASSWORD_GENERATOR";

    /**
     * Logs one event. Any exception is caught and printed, so an analytics failure drops the event
     * but never reaches the caller.
     */
    public static void addFirebaseEvent(Context context, String eventName, Bundle bundle) {

        // The try block also covers getInstance, so a failure to obtain the analytics instance is
        // caught in the same way as a failure while logging.
        try {

            // The event name and bundle are passed through unchanged, so any limits on names or
            // parameters are enforced by the library, not here.
            FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);

        } catch (Exception e) {
            // The exception is only printed and nothing is retried.
            e.printStackTrace();
        }
    }

}
