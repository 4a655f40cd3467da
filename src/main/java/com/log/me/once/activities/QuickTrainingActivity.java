/*
 * Shows a swipeable tutorial slideshow with a caption under each slide and a Next/Finish button,
 * in one of two modes chosen by the "hideTopbar" intent extra. In start-up mode the logo panel is
 * hidden and a single slide is shown; if a saved selfie exists and a user is set, the
 * updateProfile task also uploads it in the background. Otherwise all eight slides are shown with
 * the logo panel. Finish and back either relaunch Starting with the stack above it cleared
 * (start-up mode) or switch Starting to tab 0. The fields isStartUp, tutorial_names and pager are
 * set in onCreate and read later by the page listener and by onClick.
 */
package com.log.me.once.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.log.me.once.R;
import com.log.me.once.adapters.GallerySlideShowAdapter;
import com.log.me.once.ads.AdBannerControl;
import com.log.me.once.extension.Config;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.utils.FirebaseEvents;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

public class QuickTrainingActivity extends FanBaseActivity2 implements View.OnClickListener {

    private static final String TAG = "QuickTrainingActivity";
    /**
     * True when launched with hideTopbar; the page listener uses it to choose which image array's
     * last index means "Finish".
     */
    boolean isStartUp = false;
    ImageView fanmenu;
    TextView txtNext, txtTutorialName;
    ViewPager pager;
    FrameLayout logo_panel;
    AdBannerControl adBanner;
    LinearLayout llMainQuickTraining;
    CirclePageIndicator indicator;
    String[] tutorial_names;
    /**
     * Slide images for the full tutorial; their order must match tutorial_names_int, because one
     * pager position indexes both arrays.
     */
    int[] pics = {
            R.drawable.zero,
            R.drawable.one,
            R.drawable.two,
            R.drawable.three,
            R.drawable.four,
            R.drawable.five,
            R.drawable.six,
            R.drawable.seven
    };
    /**
     * The single slide used in start-up mode, paired by index with tutorial_names_int_start_up.
     */
    int[] pics_setup = {
            R.drawable.seven
    };
    /**
     * Caption string ids, one for each entry in pics and in the same order.
     */
    int[] tutorial_names_int = {
            R.string.welcome_to_lmo,
            R.string.dash_board_view_medium_icons,
            R.string.dash_board_view_details,
            R.string.dash_board_view_groups,
            R.string.secure_browser_plus_pwd_mngr,
            R.string.includes_free_pwd_calc,
            R.string.enjoy_easy_less_access,
            R.string.more_popular_features
    };
    int[] tutorial_names_int_start_up = {
            R.string.more_popular_features
    };

    /**
     * Filled by isSelfieImageExist with the selfie's absolute path; doInBackground replaces it
     * with the path of the resized copy when one is written.
     */
    private String selfieImgPath = "";
    /**
     * Holds the downsampled bitmap only while the resized copy is written; it is recycled right
     * after.
     */
    private Bitmap photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseEvents.addFirebaseEvent(this, "QUICK_TRAINING", new Bundle());
        initBasecontrols(R.layout.quick_training, R.layout.fan);
        // commit writes synchronously, so the flag is stored as soon as this screen opens, in
        // either mode.
        getGlobalPreferences().edit().putBoolean("trainingShown", true).commit();
        adBanner = new AdBannerControl(this);
        adBanner.loadBanner((AdView) findViewById(R.id.adViewGoogle));
        logo_panel = (FrameLayout) findViewById(R.id.logo_panel);
        txtNext = (TextView) findViewById(R.id.txtNext);
        txtNext.setOnClickListener(this);


        Intent i = getIntent();
        if (i.getBooleanExtra("hideTopbar", false)) {
            // isSelfieImageExist runs first because it sets selfieImgPath, which the task reads;
            // the upload URL needs the user id, so the task is skipped when Config.user is null.
            if(isSelfieImageExist() && Config.user != null){
                new updateProfile(String.valueOf(Config.user.getId())).execute();
            }
            isStartUp = true;
            logo_panel.setVisibility(View.GONE);
            // Captions are resolved from string resources into an array whose index matches the
            // pager position.
            tutorial_names = new String[tutorial_names_int_start_up.length];
            for (int k = 0; k < tutorial_names_int_start_up.length; k++) {
                tutorial_names[k] = getResources().getString(tutorial_names_int_start_up[k]);
            }
            // The button starts as Finish because the one start-up slide is also the last, and
            // onPageSelected does not fire for the page shown at creation.
            txtNext.setText(getResources().getString(R.string.finish));
            GallerySlideShowAdapter adapter = new GallerySlideShowAdapter(getApplicationContext(), pics_setup);
            fanmenu = (ImageView) findViewById(R.id.fanmenu);
            // In start-up mode the fan menu gets its own listener that opens the drawer directly
            // instead of going through onClick.
            fanmenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.openDrawer(drawerView);
                }
            });
            llMainQuickTraining = (LinearLayout) findViewById(R.id.llMainQuickTraining);
            txtTutorialName = (TextView) findViewById(R.id.txtTutorialName);
            indicator = (CirclePageIndicator) findViewById(R.id.indicator);
            pager = (ViewPager) findViewById(R.id.pager);
            pager.setAdapter(adapter);
            indicator.setViewPager(pager);

            indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    // Worked example: in start-up mode pics_setup has length 1, so position 0 is
                    // last and shows Finish; in full mode pics has length 8, so position 7 shows
                    // Finish and positions 0 to 6 show Next.
                    if (isStartUp) {
                        if (position == pics_setup.length - 1)
                            txtNext.setText(getResources().getString(R.string.finish));
                        else
                            txtNext.setText(getResources().getString(R.string.next));
                    } else {
                        if (position == pics.length - 1)
                            txtNext.setText(getResources().getString(R.string.finish));
                        else
                            txtNext.setText(getResources().getString(R.string.next));
                    }

                    txtTutorialName.setText(tutorial_names[position]);
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }

                @Override
                public void onPageScrollStateChanged(int arg0) {

                }
            });
        } else {
            isStartUp = false;
            logo_panel.setVisibility(View.VISIBLE);
            tutorial_names = new String[tutorial_names_int.length];
            for (int k = 0; k < tutorial_names_int.length; k++) {
                tutorial_names[k] = getResources().getString(tutorial_names_int[k]);
            }

            GallerySlideShowAdapter adapter = new GallerySlideShowAdapter(getApplicationContext(), pics);
            fanmenu = (ImageView) findViewById(R.id.fanmenu);
            // Here the activity itself handles the fan menu, so taps reach the fanmenu branch of
            // onClick.
            fanmenu.setOnClickListener(this);
            llMainQuickTraining = (LinearLayout) findViewById(R.id.llMainQuickTraining);
            txtTutorialName = (TextView) findViewById(R.id.txtTutorialName);
            indicator = (CirclePageIndicator) findViewById(R.id.indicator);
            pager = (ViewPager) findViewById(R.id.pager);
            pager.setAdapter(adapter);
            indicator.setViewPager(pager);

            indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    if (isStartUp) {
                        if (position == pics_setup.length - 1)
                            txtNext.setText(getResources().getString(R.string.finish));
                        else
                            txtNext.setText(getResources().getString(R.string.next));
                    } else {
                        if (position == pics.length - 1)
                            txtNext.setText(getResources().getString(R.string.finish));
                        else
                            txtNext.setText(getResources().getString(R.string.next));
                    }

                    txtTutorialName.setText(tutorial_names[position]);
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }

                @Override
                public void onPageScrollStateChanged(int arg0) {

                }
            });
        }
        // Sets the caption for the page shown at creation, since the listener only reacts to later
        // page changes.
        txtTutorialName.setText(tutorial_names[pager.getCurrentItem()]);
    }

    /**
     * Dispatches by view identity: the fan menu opens the drawer, the Next/Finish button either
     * advances or leaves, and any other view goes to the base class handler.
     */
    @Override
    public void onClick(View v) {
        if (v == fanmenu) {
            drawerLayout.openDrawer(drawerView);
        } else if (v == txtNext) {
            // The button text itself is the state: it is compared with the finish string, which
            // onPageSelected sets only on the last page, for example on page 7 of 8.
            if (txtNext.getText().toString().equals(getResources().getString(R.string.finish))) {
                Intent i = getIntent();
                if (i.getBooleanExtra("hideTopbar", false)) {
                    Intent tempIntent = new Intent(this, Starting.class);
                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing Starting to the front and removes
                    // activities above it; finish then closes this screen as well.
                    tempIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(tempIntent);
                    finish();
                }
                else
                    Starting.switchTab(0);
            } else {
                // Moves forward one page; Next is shown only before the last page, so the new
                // index stays in range.
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void onBackAction() {
        Intent i = getIntent();
        if (i.getBooleanExtra("hideTopbar", false)) {
            Intent tempIntent = new Intent(this, Starting.class);
            tempIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(tempIntent);
            finish();
        }
        else
            Starting.switchTab(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The slideshow goes back to the first slide every time the screen resumes.
        pager.setCurrentItem(0);
    }

    /**
     * Looks for SELFIE_IMAGE.jpeg inside the LMO folder of the internal files directory; when it
     * is found, it stores the absolute path in selfieImgPath as a side effect and returns true,
     * otherwise it returns false and leaves the path unchanged.
     */
    private boolean isSelfieImageExist() {
        boolean flag = false;
        File mainFolder = new File(this.getFilesDir(), "LMO");
        if (mainFolder.exists()) {
            File selfieImage = new File(mainFolder.getPath() + File.separator + "SELFIE_IMAGE.jpeg");
            if (selfieImage.exists()) {
                selfieImgPath = selfieImage.getAbsolutePath();
                flag = true;
            }
        }
        return flag;
    }


    /**
     * Uploads the selfie as a multipart POST to SERVER_URL + "/rest/user/" + id, together with a
     * format=json field. Each part is added both to the MultipartEntityBuilder and to the parts
     * list of CustomeEntity objects, and both are passed to RequestManager.postrequestWithCookies.
     * The response is only logged; onPostExecute does nothing with it.
     */
    class updateProfile extends AsyncTask<String, Void, String> {
        private String id;
        private MultipartEntityBuilder multipartEntity;
        private ProgressDialog progressDialog;
        int position;

        updateProfile(String id) {
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            Log.e(TAG, "onPreExecute: updateProfile" );
        }

        @Override
        protected String doInBackground(String... params) {
            String url = GlobalApplication.SERVER_URL + "/rest/user/" + this.id;
            ArrayList<RequestManager.CustomeEntity> parts = new ArrayList<RequestManager.CustomeEntity>();
            RequestManager.CustomeEntity cent = new RequestManager.CustomeEntity();
            String res = null;
            try {
                multipartEntity = MultipartEntityBuilder.create();
                multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                File file = null;
                FileBody bin = null;
                // The picture part is added only when a path is set; otherwise the request carries
                // just the format field.
                if (selfieImgPath != null && !selfieImgPath.equals("")) {
                    file = new File(selfieImgPath);
                    // the file that is actually uploaded; replaced by the resized copy if one is made
                    File uploadFile = new File(selfieImgPath);
                    Log.i("file", "" + file.getAbsolutePath());
                    Log.i("file length", "" + file.length());
                    String mime_type = getMimeType(selfieImgPath);
                    Log.i("mime type", "" + mime_type);
                    bin = new FileBody(file);

                    // resize file
                    int file_size = Integer.parseInt(String.valueOf(file.length() / 1024));
                    Log.i("image size", "" + file_size);
                    // file_size is whole kilobytes from integer division, so anything above 1024
                    // KB is shrunk: 3,000,000 bytes gives 2929 and is resized, while 1,048,575
                    // bytes gives 1023 and is sent as it is.
                    if (file_size > 1024) {
                        Log.i("image size", "too long");
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // decode at a quarter of the original size
                        options.inSampleSize = 4;

                        photo = BitmapFactory.decodeFile(selfieImgPath, options);
                        // The copy goes into the app cache directory, which is created if missing.
                        String folder_main = getCacheDir().getAbsolutePath() + "/";
                        File f = new File(folder_main);
                        if (!f.exists()) {
                            f.mkdirs();
                        }

                        // The copy's format follows the original MIME type, and its name is the
                        // original name plus .jpg or .png, for example SELFIE_IMAGE.jpeg.jpg.
                        // contains("") is true for any string, so every other type, including the
                        // empty string from getMimeType, takes the last PNG branch.
                        if (mime_type.contains("jpeg") || mime_type.contains("jpg")) {
                            uploadFile = new File(f, file.getName() + ".jpg");
                            FileOutputStream fOut = new FileOutputStream(uploadFile);

                            // 85 is the JPEG quality; for the PNG branches, Bitmap.compress
                            // ignores the quality value because PNG is lossless.
                            photo.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                            fOut.flush();
                            fOut.close();
                            // Both the path and the FileBody are switched to the smaller copy so
                            // that it is the file sent.
                            selfieImgPath = uploadFile.getAbsolutePath();
                            bin = new FileBody(uploadFile);
                        } else if (mime_type.contains("png")) {
                            uploadFile = new File(f, file.getName() + ".png");
                            FileOutputStream fOut = new FileOutputStream(uploadFile);

                            photo.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                            fOut.flush();
                            fOut.close();
                            selfieImgPath = uploadFile.getAbsolutePath();
                            bin = new FileBody(uploadFile);
                        } else if (mime_type.contains("")) {
                            uploadFile = new File(f, file.getName() + ".png");
                            FileOutputStream fOut = new FileOutputStream(uploadFile);

                            photo.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                            fOut.flush();
                            fOut.close();
                            selfieImgPath = uploadFile.getAbsolutePath();
                            bin = new FileBody(uploadFile);
                        }
                        photo.recycle();
                    }
                    bin.getMediaType();
                    Log.i("file mediatype", bin.getMediaType());
                    // The same picture is declared twice, as a FileBody in the builder and as a
                    // File in a CustomeEntity, both under the key pictureFile.
                    multipartEntity.addPart("pictureFile", bin);
                    cent = new RequestManager.CustomeEntity();
                    cent.setFile(true);
                    cent.setFile(uploadFile);
                    cent.setKey("pictureFile");
                    parts.add(cent);
                }
                multipartEntity.addTextBody("format", "json");
                cent = new RequestManager.CustomeEntity();
                cent.setValue("json");
                cent.setKey("format");
                parts.add(cent);
                // If a ClientProtocolException or IOException is thrown, it is printed and res
                // stays null, so the task returns null on failure.
                res = RequestManager.postrequestWithCookies(url, multipartEntity.build(), parts, QuickTrainingActivity.this);
                Log.e(TAG, "doInBackground: updateProfile : " + res);

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
        }
    }

    /**
     * Takes the extension from the path with MimeTypeMap and looks up its MIME type, for example
     * "jpeg" gives "image/jpeg"; an unknown extension returns "" instead of null, so the contains
     * checks in doInBackground still get a string.
     */
    String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = null;
        if (MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        } else {
            return "";
        }
        return type;
    }
}
