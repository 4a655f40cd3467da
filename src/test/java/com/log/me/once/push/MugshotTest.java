/*
 * Checks the intruder-capture features against the stub server. Settings radio buttons write local
 * preferences, and a save writes a bit mask onto the server's user record. Failed unlocks captured
 * through CameraView appear as rows in the mugshot list, and the video player is handed a server
 * URL. Server state is read under its lock, and asynchronous steps are awaited with waitUntil.
 */
package com.log.me.once.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import com.log.me.once.R;
import com.log.me.once.activities.CameraView;
import com.log.me.once.activities.MugShotActivity;
import com.log.me.once.antitheft.AntiTheftTest;
import com.log.me.once.activities.MugShotSettingsActivity;
import com.log.me.once.activities.MugshotVideoPlayer;
import com.log.me.once.activities.Starting;
import com.log.me.once.utils.Mugshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** What the intruder mugshots record, and the list of them. */
@RunWith(RobolectricTestRunner.class)
public class MugshotTest extends PushTestSupport {

    @Test
    public void mugshotSettingsReachTheProfile() throws Exception {
        Account a = createAccount(newEmail("settings"), "123456");
        login(a);
        MugShotSettingsActivity settings = open(new Intent(context(), MugShotSettingsActivity.class));

        // Two choices are combined, so the server must hold Mugshot.FailedFrontImage OR
        // Mugshot.FailedAudio. The camera choice is also kept locally as DetectWrongCamera1.
        settings.findViewById(R.id.radioCamera1ForWrong).performClick();
        settings.findViewById(R.id.radioAudioForWrong).performClick();
        settings.findViewById(R.id.tvSave).performClick();
        // The save is confirmed by the toast text, which the test waits for before reading server
        // state.
        waitUntil("the settings saved", () -> context().getString(R.string.mugshot_settings_saved).equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server.state()) {
            assertEquals(Mugshot.FailedFrontImage | Mugshot.FailedAudio, server.state().users.get(a.id).mugshot);
        }
        assertTrue(a.prefs().getBoolean("DetectWrongCamera1", false));
    }

    @Test
    public void theCorrectVideoBoxIsSavedWhenTapped() throws Exception {
        Account a = createAccount(newEmail("video"), "123456");
        login(a);
        MugShotSettingsActivity settings = open(new Intent(context(), MugShotSettingsActivity.class));

        // No save tap is made here, so the preference must be set by the radio click alone.
        settings.findViewById(R.id.radioVideoForCorrect).performClick();
        assertTrue(a.prefs().getBoolean("DetectCorrectVideo", false));
    }

    /**
     * The shadow from AntiTheftTest replaces the front camera under Robolectric, so CameraView has
     * a camera to take a picture with.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = AntiTheftTest.FrontCamera.class)
    public void listsTheIntrudersWithThePersonalLicencesLimits() throws Exception {
        Account a = createAccount(newEmail("mugshots"), "123456");
        login(a);
        // Each CameraView run records one failed unlock. Waiting for it to finish keeps the three
        // captures sequential and complete before the list loads.
        for (int i = 1; i <= 3; i++) {
            CameraView failedUnlock = open(new Intent(context(), CameraView.class));
            waitUntil("picture " + i + " uploaded", failedUnlock::isFinishing);
        }

        // The drawer's entry on the screen the tab host shows first.
        Starting tabs = open(login(a));
        tabs.getLocalActivityManager().getCurrentActivity().findViewById(R.id.ll_mugshot).performClick();
        MugShotActivity screen = (MugShotActivity) tabs.getLocalActivityManager().getCurrentActivity();
        StickyListHeadersListView list = screen.findViewById(R.id.lvMugshots);
        // The adapter is filled later, so the wait checks both that it exists and that it holds
        // exactly three rows.
        waitUntil("three mugshots", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        List<String> shown = visibleText(screen);
        // Each expected row text is the label string with the value appended and no separator.
        assertTrue(shown.toString(), shown.contains(context().getString(R.string.ip_address) + "127.0.0.1"));
        assertTrue(shown.toString(), shown.contains(context().getString(R.string.device) + "robolectric robolectric"));

        // A Personal licence sees the third one as an offer to buy the data.
        View third = list.getAdapter().getView(2, null, list.getWrappedList());
        third.findViewById(R.id.btnPurchaseLicense).performClick();
        assertEquals(context().getString(R.string.purchase_mugshot_license_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void playsAnIntrudersVideo() {
        // Only the URI given to the VideoView is compared, not any playback.
        String video = server.baseUrl() + "/mugshots/video.mp4";
        MugshotVideoPlayer player = open(new Intent(context(), MugshotVideoPlayer.class).putExtra("video", video));
        VideoView view = player.findViewById(R.id.videoIntruder);
        assertEquals(Uri.parse(video).toString(), shadowOf(view).getVideoURIString());
    }
}
