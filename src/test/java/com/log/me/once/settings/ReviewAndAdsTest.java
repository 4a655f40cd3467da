/*
 * Robolectric tests for the review dialog's rating rules and date schedule, the rate-us tab, and
 * where ads, the ad-free offer and privacy options appear. The schedule lives in the global
 * SecurePreferences string reviewDisplayDate in dd/MM/yyyy form. reviewDue sets it to yesterday
 * before a dashboard opens, and reviewDate reads it back for comparison with inDays. Reviews are
 * read from the stub server's state under its lock and filtered to this test's account, so reviews
 * sent by other accounts are ignored. GlobalApplication.showAds is a static that decides the ad
 * cases, and only the ad-free test changes it.
 */
package com.log.me.once.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.log.me.once.R;
import com.log.me.once.activities.Dashboard;
import com.log.me.once.activities.HelpLogmeOnce;
import com.log.me.once.activities.LoginRequestPushNotification;
import com.log.me.once.activities.MyProfile;
import com.log.me.once.activities.RateUs;
import com.log.me.once.activities.SecureNotesActivity;
import com.log.me.once.activities.SecureWalletActivity;
import com.log.me.once.activities.Starting;
import com.log.me.once.content.SecurePreferences;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.LockoutHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import stubserver.Store;

/** Rating the app (rate-us tab and the dashboard's review dialog), going ad-free, ad consent, privacy options, banners and the interstitial. */
@RunWith(RobolectricTestRunner.class)
public class ReviewAndAdsTest extends SignedInTest {

    static String inDays(int days) {
        // Calendar rolls the day across month and year ends; for example inDays(30) is the date 30
        // days ahead.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, days);
        // Locale.ENGLISH keeps the digits in the same form under any device locale, including the
        // de-rDE test below.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(day.getTime());
    }

    static void reviewDue() {
        // commit writes synchronously, so the dashboard opened next already finds the review due.
        SecurePreferences.create(SecurePreferences.GlobalName, context()).edit().putString("reviewDisplayDate", inDays(-1)).commit();
    }

    static String reviewDate() {
        // Empty when no date has been stored.
        return SecurePreferences.create(SecurePreferences.GlobalName, context()).getString("reviewDisplayDate", "");
    }

    /** The review dialog the dashboard showed when it opened. */
    static Dialog reviewDialog() {
        // Only a dialog still showing and holding a rating bar counts, so dismissed dialogs and
        // the interstitial are skipped; null when none matches.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(R.id.ratingbar) != null)
                return dialog;
        return null;
    }

    /** The reviews this test's account sent. */
    List<Store.Review> reviews() {
        List<Store.Review> mine = new java.util.ArrayList<>();
        synchronized (server.state()) {
            for (Store.Review review : server.state().reviews)
                if (review.userId == account.id)
                    mine.add(review);
        }
        return mine;
    }

    @Test
    public void lowRatingNeedsACommentAndReachesTheServerWithIt() throws Exception {
        signIn("review");
        reviewDue();
        open(tab(Dashboard.class));
        Dialog dialog = reviewDialog();
        EditText comment = dialog.findViewById(R.id.editComment);
        ((RatingBar) dialog.findViewById(R.id.ratingbar)).setRating(2);
        // A rating of 2 reveals the comment box.
        assertEquals(View.VISIBLE, comment.getVisibility());

        dialog.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please enter comment for improvement.", ShadowToast.getTextOfLatestToast());
        // Without a comment the low rating is refused with a toast and the dialog stays open.
        assertTrue(dialog.isShowing());

        comment.setText("Too many taps to copy a password");
        dialog.findViewById(R.id.btnSubmit).performClick();
        assertFalse(dialog.isShowing());
        waitUntil("the review on the server", () -> !reviews().isEmpty());
        Store.Review review = reviews().get(0);
        assertEquals(2, review.stars);
        assertEquals("Too many taps to copy a password", review.comment);
        // A low rating with a comment sets the next review 30 days out.
        waitUntil("the next review date", () -> inDays(30).equals(reviewDate()));
    }

    @Test
    public void highRatingOpensTheStoreAndCancelAsksAgainLater() throws Exception {
        signIn("stars");
        reviewDue();
        Dashboard dashboard = open(tab(Dashboard.class));
        Dialog dialog = reviewDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingbar)).setRating(5);
        // Five stars hide the comment box; the text typed into it anyway must not be sent, as the
        // empty comment on the server shows.
        assertEquals(View.GONE, dialog.findViewById(R.id.editComment).getVisibility());
        ((EditText) dialog.findViewById(R.id.editComment)).setText("left over");
        dialog.findViewById(R.id.btnSubmit).performClick();
        Intent store = shadowOf(dashboard).getNextStartedActivity();
        // A high rating opens the store page for this app's own package.
        assertEquals("market://details?id=" + dashboard.getPackageName(), store.getDataString());
        waitUntil("the review on the server", () -> !reviews().isEmpty());
        assertEquals(5, reviews().get(0).stars);
        assertEquals("", reviews().get(0).comment);
        // After a high rating the next review is 180 days out.
        waitUntil("the next review date", () -> inDays(180).equals(reviewDate()));

        // Not yet due: no dialog. Due again and cancelled: asked again in 20 days.
        ShadowDialog.reset();
        open(tab(Dashboard.class));
        assertNull(reviewDialog());
        reviewDue();
        open(tab(Dashboard.class));
        reviewDialog().findViewById(R.id.btnCancel).performClick();
        // Checked at once, without polling, so the cancel button must store the date before its
        // click returns.
        assertEquals(inDays(20), reviewDate());
    }

    @Test
    public void rateUsTabLeadsToTheStoreOrBackToSettings() throws Exception {
        Starting host = Robolectric.buildActivity(Starting.class, signIn("rateus")).setup().get();
        // Tab 22 holds the rate-us screen.
        Starting.switchTab(22);
        RateUs rate = (RateUs) host.getCurrentActivity();
        rate.findViewById(R.id.txtLeaveReview).performClick();
        Intent store = shadowOf(rate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + rate.getPackageName(), store.getDataString());
        rate.findViewById(R.id.txtNoThanks).performClick();
        // No thanks leads back to tab 3, the settings tab.
        assertEquals(3, Starting.tabHost.getCurrentTab());
    }

    @Test
    public void freeAccountSeesBannersTheInterstitialAndTheAdFreeOffer() throws Exception {
        signIn("ads");
        assertTrue(GlobalApplication.showAds);
        Dashboard first = open(tab(Dashboard.class));
        AdView banner = first.findViewById(R.id.adViewGoogle);
        // The banner loads asynchronously and counts only once it is visible with one child view.
        waitUntil("the banner", () -> banner.getVisibility() == View.VISIBLE && banner.getChildCount() == 1);
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
        // The privacy entry stays hidden here, unlike under the de-rDE qualifier below.
        assertEquals(View.GONE, first.findViewById(R.id.privacy).getVisibility());

        // Once consent is known, a dashboard opens with the full-screen ad; a tap closes it.
        ShadowDialog.reset();
        open(tab(Dashboard.class));
        // The interstitial must be the latest dialog, with an AdView as the first child of its
        // content view.
        Dialog interstitial = ShadowDialog.getLatestDialog();
        View ad = ((android.view.ViewGroup) interstitial.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(ad instanceof AdView);
        ad.performClick();
        assertFalse(interstitial.isShowing());

        MyProfile profile = open(tab(MyProfile.class));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.adViewGoogle).getVisibility());
        // A screen with a plain container gets a new banner in it.
        for (Class<? extends Activity> screen : List.of(SecureNotesActivity.class, SecureWalletActivity.class)) {
            // The notes and wallet screens have only a layad container, so the banner must be
            // added as its first child.
            android.view.ViewGroup container = open(new Intent(context(), screen)).findViewById(R.id.layad);
            assertEquals("Ad", ((TextView) ((AdView) container.getChildAt(0)).getChildAt(0)).getText().toString());
        }

        // The lock screen offers to go ad-free: the vendor's download page.
        LoginRequestPushNotification lock = open(LockoutHandler.getInstance().createLockIntent(context()));
        lock.findViewById(R.id.txtGoAdFree).performClick();
        // The intent the offer started is opened to check the page's title and the URL its WebView
        // loaded.
        HelpLogmeOnce adFree = open(shadowOf(lock).getNextStartedActivity());
        assertEquals(adFree.getString(R.string.go_ad_free), ((TextView) adFree.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("https://www.app-vendor.example/download", shadowOf((WebView) adFree.findViewById(R.id.wv_like)).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void privacyOptionsAreOfferedInTheDrawerWhereTheRegionAsksForThem() throws Exception {
        signIn("privacy");
        Dashboard dashboard = open(tab(Dashboard.class));
        View privacy = dashboard.findViewById(R.id.privacy);
        // The entry appears asynchronously, so its visibility is polled.
        waitUntil("the privacy entry", () -> privacy.getVisibility() == View.VISIBLE);
        privacy.performClick();
        // The main looper is drained so work posted by the click runs before checking that no
        // activity was started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void adFreeAccountSeesNoAdsAndNoOffer() throws Exception {
        signIn("adfree");
        // showAds is a static shared with later tests in this JVM, so finally sets it back even
        // when an assertion fails.
        GlobalApplication.showAds = false;
        try {
            ShadowDialog.reset();
            Dashboard dashboard = open(tab(Dashboard.class));
            // A second dashboard is opened because, as the free-account test shows, that is the
            // opening where the interstitial would appear.
            open(tab(Dashboard.class));
            // The banner view stays in the layout but gets no ad child.
            assertEquals(0, ((AdView) dashboard.findViewById(R.id.adViewGoogle)).getChildCount());
            assertEquals(View.GONE, open(tab(MyProfile.class)).findViewById(R.id.adViewGoogle).getVisibility());
            assertEquals(View.GONE, dashboard.findViewById(R.id.privacy).getVisibility());
            // No dialog shown during the test may hold an AdView as the first child of its content
            // view.
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                assertFalse(dialog.findViewById(android.R.id.content) != null
                        && ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0) instanceof AdView);
            Activity lock = open(LockoutHandler.getInstance().createLockIntent(context()));
            assertEquals(View.GONE, lock.findViewById(R.id.txtGoAdFree).getVisibility());
        } finally {
            GlobalApplication.showAds = true;
        }
    }
}
