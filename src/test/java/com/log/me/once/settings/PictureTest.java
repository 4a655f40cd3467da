/*
 * Robolectric tests that drive the dashboard's picture dialog and the quick-training screens, then
 * check what the stub server stored and what the screens show. choosePicture opens the three-item
 * dialog and clicks one item. startedFor drains the activity's queue of started-for-result intents
 * until one has the wanted action, and the camera and gallery tests answer that intent with
 * receiveResult after writing an image file themselves. serverPicture reads the account's stored
 * picture under a lock on the server state, so every test must sign in first to set account.
 */
package com.log.me.once.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.log.me.once.R;
import com.log.me.once.activities.Dashboard;
import com.log.me.once.activities.GallerySlideShowActivity;
import com.log.me.once.activities.QuickTrainingActivity;
import com.log.me.once.activities.Starting;
import com.log.me.once.content.SecurePreferences;
import com.log.me.once.extension.Config;
import com.log.me.once.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** The profile picture from the camera, the gallery or the app's own pictures, and the quick training with its selfie upload. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTest extends SignedInTest {

    /** The dashboard's header picture button, then the named choice of its dialog. */
    static void choosePicture(Dashboard dashboard, int choice) {
        // The dialog is read right after the click, so clicking the header button must show it at
        // once.
        dashboard.findViewById(R.id.uploadCVImg).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The tests rely on the order of exactly three choices: index 0 is the camera, 1 the
        // gallery and 2 the app's own pictures.
        assertEquals(3, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(choice);
    }

    /** The screen the activity started for a result with this action, skipping others it opened meanwhile. */
    static ShadowActivity.IntentForResult startedFor(Activity activity, String action) {
        // Each call removes one queued intent, so intents skipped here are gone for later lookups;
        // the loop ends when the queue returns null.
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null)
            if (action.equals(started.intent.getAction()))
                return started;
        // Reached only when the queue empties without a match.
        throw new AssertionError("nothing started for " + action);
    }

    byte[] serverPicture() {
        // Locks the server state while reading it, so the read does not interleave with the server
        // storing an upload.
        synchronized (server.state()) {
            // Null until an upload for this account has arrived.
            return server.state().users.get(account.id).picture;
        }
    }

    String uploadedPictureUrl() {
        // Both waits are needed, because the picture reaching the server does not mean Config.user
        // already holds the new URL.
        waitUntil("the picture on the server", () -> serverPicture() != null);
        waitUntil("the new picture URL", () -> Config.user.getPictureUrl().contains("/rest/user/" + account.id + "/picture"));
        return Config.user.getPictureUrl();
    }

    /** The camera choice, the camera app writing its picture where EXTRA_OUTPUT points; gives that file. */
    static File takeCameraPicture(Dashboard dashboard) throws Exception {
        // The permission is granted before the camera choice, so the test does not have to answer
        // a permission request.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA);
        choosePicture(dashboard, 0);
        ShadowActivity.IntentForResult capture = startedFor(dashboard, MediaStore.ACTION_IMAGE_CAPTURE);
        // The selfie file, shared through the app's FileProvider.
        File selfie = new File(Constants.getSelfieImagePath(dashboard));
        // The test writes the camera image into this same file, so EXTRA_OUTPUT must be the
        // FileProvider URI of the selfie path.
        assertEquals(FileProvider.getUriForFile(dashboard, "log.me.once.provider", selfie), capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The test plays the camera app: it writes a 64 by 48 JPEG to the selfie file before
        // delivering the result.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new java.io.FileOutputStream(selfie));
        // The result carries no data intent, so the picture can only come from the file written
        // above.
        shadowOf(dashboard).receiveResult(capture.intent, Activity.RESULT_OK, null);
        return selfie;
    }

    @Test
    public void cameraPictureIsUploadedAndShownInTheHeader() throws Exception {
        signIn("camera");
        Dashboard dashboard = open(tab(Dashboard.class));
        File selfie = takeCameraPicture(dashboard);
        uploadedPictureUrl();
        // Byte equality means the file is sent as written, not decoded and re-encoded.
        assertArrayEquals(Files.readAllBytes(selfie.toPath()), serverPicture());
        ImageView header = dashboard.findViewById(R.id.ll_grid_header).findViewById(R.id.imgDashboardProf);
        byte[] uploaded = serverPicture();
        // The header is compared by pixels rather than bytes, because the ImageView holds a
        // decoded Bitmap.
        Bitmap shown = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        waitWhileTimePasses("the uploaded picture in the header", () -> header.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) header.getDrawable()).getBitmap().sameAs(shown));
    }

    @Test
    public void galleryPictureIsTheFileUploadedEvenAfterACameraPicture() throws Exception {
        signIn("gallery");
        Dashboard dashboard = open(tab(Dashboard.class));
        // A camera picture goes first, so the gallery choice has to replace a picture the server
        // already holds.
        takeCameraPicture(dashboard);
        waitUntil("the camera picture on the server", () -> serverPicture() != null);

        choosePicture(dashboard, 1);
        ShadowActivity.IntentForResult pick = startedFor(dashboard, Intent.ACTION_PICK);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // A 40 by 30 PNG differs from the camera JPEG, so the final byte comparison shows which
        // upload won.
        File picked = new File(context().getCacheDir(), "holiday.png");
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(picked));
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        RoboCursor media = new RoboCursor();
        media.setColumnNames(Collections.singletonList(MediaStore.MediaColumns.DATA));
        media.setResults(new Object[][]{{picked.getAbsolutePath()}});
        // The returned URI is resolved through the content resolver, so a cursor with one DATA
        // column holding the file path is registered for exactly this URI.
        shadowOf(context().getContentResolver()).setCursor(uri, media);

        shadowOf(dashboard).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        byte[] expected = Files.readAllBytes(picked.toPath());
        // Polling ends only when the server holds the PNG's bytes, which also proves the camera
        // picture was replaced.
        waitUntil("the picked picture on the server", () -> Arrays.equals(expected, serverPicture()));
    }

    @Test
    public void appPictureChosenInTheGalleryTabsBecomesTheProfilePicture() throws Exception {
        Starting host = Robolectric.buildActivity(Starting.class, signIn("apppicture")).setup().get();
        choosePicture((Dashboard) host.getCurrentActivity(), 2);
        // The third choice moves the host to tab 16, a grid of ten pictures.
        assertEquals(16, Starting.tabHost.getCurrentTab());
        GridView pictures = host.getCurrentActivity().findViewById(R.id.grid_pics);
        assertEquals(10, pictures.getAdapter().getCount());
        // Position 3 is the fourth picture, which the slide show in tab 17 titles "4 of 10".
        pictures.performItemClick(null, 3, 3);
        assertEquals(17, Starting.tabHost.getCurrentTab());
        GallerySlideShowActivity slides = (GallerySlideShowActivity) host.getCurrentActivity();
        assertEquals("4 of 10", ((TextView) slides.findViewById(R.id.txtTitle)).getText().toString());

        slides.findViewById(R.id.txtChoose).performClick();
        // Choosing the shown picture returns to tab 0 and uploads it; only its presence on the
        // server is checked, not its bytes.
        assertEquals(0, Starting.tabHost.getCurrentTab());
        uploadedPictureUrl();
        assertNotNull(serverPicture());
    }

    @Test
    public void quickTrainingFromTheDrawerNamesEachPageAndFinishesOnTheDashboard() throws Exception {
        Starting host = Robolectric.buildActivity(Starting.class, signIn("training")).setup().get();
        host.getCurrentActivity().findViewById(R.id.llQuickTraining).performClick();
        assertEquals(18, Starting.tabHost.getCurrentTab());
        QuickTrainingActivity training = (QuickTrainingActivity) host.getCurrentActivity();
        // Opening the training records trainingShown in the global secure preferences.
        assertTrue(SecurePreferences.create(SecurePreferences.GlobalName, context()).getBoolean("trainingShown", false));
        TextView next = training.findViewById(R.id.txtNext), name = training.findViewById(R.id.txtTutorialName);
        // Seven clicks move from page 1 to page 8, the last one, whose next button then reads
        // finish.
        for (int page = 1; page < 8; page++)
            next.performClick();
        assertEquals(training.getString(R.string.more_popular_features), name.getText().toString());
        assertEquals(training.getString(R.string.finish), next.getText().toString());
        next.performClick();
        assertEquals(0, Starting.tabHost.getCurrentTab());
    }

    @Test
    public void trainingAfterTheFirstPinUploadsTheSelfieAndFinishesIntoTheVault() throws Exception {
        signIn("selfie");
        File selfie = new File(Constants.getSelfieImagePath(context()));
        // A fresh files directory may lack the selfie folder.
        selfie.getParentFile().mkdirs();
        Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new java.io.FileOutputStream(selfie));
        // The intent Change_Passcode builds after sign-up while the training was never shown.
        QuickTrainingActivity training = open(new Intent(context(), QuickTrainingActivity.class).putExtra("hideTopbar", true));
        // Nothing is clicked before this wait, so opening the screen alone must start the upload.
        waitUntil("the selfie on the server", () -> serverPicture() != null);
        assertArrayEquals(Files.readAllBytes(selfie.toPath()), serverPicture());

        // With hideTopbar set, one click on next ends the training: it starts Starting and
        // finishes itself.
        training.findViewById(R.id.txtNext).performClick();
        Intent vault = shadowOf(training).getNextStartedActivity();
        assertEquals(Starting.class.getName(), vault.getComponent().getClassName());
        assertTrue(training.isFinishing());
    }
}
