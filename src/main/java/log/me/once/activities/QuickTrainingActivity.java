/*
 * Runs a swipeable slide tutorial inside the FanBaseActivity2 drawer layout, in one of two modes
 * chosen by the hideTopbar intent extra. The normal mode shows eight titled slides, the logo panel
 * and a banner ad. The start-up mode shows one slide, hides the logo and the ad, and may upload a
 * saved selfie as the profile picture through updateProfile. The Next button advances the pager
 * until its text reads finish. Finish then either returns to Starting with the stack above it
 * cleared (start-up mode) or switches the host to tab 0. Opening the screen also stores shown=true
 * in shared preferences.
 */
package log.me.once.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import log.me.once.R;
import log.me.once.adapters.GallerySlideShowAdapter;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.RequestManager;
import log.me.once.helpers.RequestManager.CustomeEntity;
import log.me.once.utils.FirebaseEvents;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

public class QuickTrainingActivity extends FanBaseActivity2 implements View.OnClickListener {
    private static final String TAG = "QuickTrainingActivity";
    ImageView fanmenu;
    LinearLayout llMainQuickTraining;
    TextView txtTutorialName, txtNext;
    CirclePageIndicator indicator;
    ViewPager pager;
    boolean isStartUp = false;
    /**
     * Slide images for the normal mode. Index i pairs with tutorial_names_int[i], since titles are
     * looked up by page index.
     */
    int[] pics = {
            R.drawable.zero,
            R.drawable.one,
            R.drawable.two,
            R.drawable.three,
            R.drawable.four,
            R.drawable.five,
            R.drawable.six,
            R.drawable.seven,
    };

    /**
     * The single slide of the start-up mode, paired by index with tutorial_names_int_start_up.
     */
    int[] pics_setup = {
            R.drawable.seven,
    };
    /**
     * One title per entry in pics, in the same order; a shorter array would make onPageSelected
     * index past its end.
     */
    int[] tutorial_names_int = {
            R.string.welcome_to_lmo,
            R.string.dash_board_view_medium_icons, R.string.dash_board_view_details, R.string.dash_board_view_groups,
            R.string.secure_browser_plus_pwd_mngr, R.string.includes_free_pwd_calc, R.string.enjoy_easy_less_access,
            R.string.more_popular_features
    };

    int[] tutorial_names_int_start_up = {
            R.string.more_popular_features
    };

    /**
     * Titles resolved for the active mode; filled in onCreate before the pager listener can read
     * them.
     */
    String[] tutorial_names;
    FrameLayout logo_panel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = new Bundle();
        // Logs a QUICK_TRAINING event with an empty bundle each time the screen is created.
        FirebaseEvents.addFirebaseEvent(QuickTrainingActivity.this,"QUICK_TRAINING",bundle);
        initBasecontrols(R.layout.quick_training, R.layout.fan);
        SharedPreferences settings = getSharedPreferences(GlobalApplication.PREFS_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the shown flag is stored before the rest of setup runs.
        settings.edit().putBoolean("shown", true).commit();

        AdView adViewGoogle = (AdView) findViewById(R.id.adViewGoogle);
        // Any failure in ad setup is logged and ignored so the tutorial still opens.
        try {
            if (!GlobalApplication.showAds) {
                adViewGoogle.setVisibility(View.GONE);
            } else {
                AdRequest adRequest = new AdRequest.Builder().build();
                adViewGoogle.loadAd(adRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logo_panel = (FrameLayout) findViewById(R.id.logo_panel);
        txtNext = (TextView) findViewById(R.id.txtNext);
        txtNext.setOnClickListener(this);
        GallerySlideShowAdapter pagerAdapter;

        // hideTopbar selects start-up mode; onClick and onBackPressed read the same extra again to
        // choose how to leave.
        if (getIntent().getBooleanExtra("hideTopbar", false)) {

            // The upload starts only when the selfie file exists and a user id is known;
            // isSelfieImageExist also records the path the task reads.
            if (isSelfieImageExist() && GlobalApplication.user_id != null) {
                // update profile pic
                updateProfile updateProfile = new updateProfile(GlobalApplication.user_id);
                updateProfile.execute();
            }
            isStartUp = true;
            logo_panel.setVisibility(View.GONE);
            // Hides the banner even though an ad may already have been requested above.
            adViewGoogle.setVisibility(View.GONE);
            tutorial_names = new String[tutorial_names_int_start_up.length];
            for (int i = 0; i < tutorial_names_int_start_up.length; i++) {
                tutorial_names[i] = getResources().getString(tutorial_names_int_start_up[i]);
            }
            // With one slide, the first page is also the last, so the button starts as finish; the
            // listener below does not run for the page shown first.
            txtNext.setText(getResources().getString(R.string.finish));
            pagerAdapter = new GallerySlideShowAdapter(getApplicationContext(), pics_setup);
        } else {

            isStartUp = false;
            logo_panel.setVisibility(View.VISIBLE);
            tutorial_names = new String[tutorial_names_int.length];
            for (int i = 0; i < tutorial_names_int.length; i++) {
                tutorial_names[i] = getResources().getString(tutorial_names_int[i]);
            }
            pagerAdapter = new GallerySlideShowAdapter(getApplicationContext(), pics);
        }

        fanmenu = (ImageView) findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(this);
        llMainQuickTraining = (LinearLayout) findViewById(R.id.llMainQuickTraining);
        txtTutorialName = (TextView) findViewById(R.id.txtTutorialName);

        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        indicator.setViewPager(pager);
        // switches the button text to "finish" on the last slide and updates the slide title
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageSelected(int cur_page) {

                // Example: in normal mode pics has 8 entries, so page 7 shows finish and pages 0
                // to 6 show next.
                if (isStartUp) {
                    if (cur_page == pics_setup.length - 1) {
                        txtNext.setText(getResources().getString(R.string.finish));
                    } else {
                        txtNext.setText(getResources().getString(R.string.next));
                    }

                } else {
                    if (cur_page == pics.length - 1) {
                        txtNext.setText(getResources().getString(R.string.finish));
                    } else {
                        txtNext.setText(getResources().getString(R.string.next));
                    }
                }
                txtTutorialName.setText(tutorial_names[cur_page]);

            }
        });
        // Sets the first title directly, since no page-selected event arrives for the starting
        // page.
        txtTutorialName.setText(tutorial_names[pager.getCurrentItem()]);
    }

    @Override
    public void onClick(View v) {
        if (v == fanmenu) {
            drawerLayout.openDrawer(drawerView);
        } else if (v == txtNext) {
            // The button's state is read back from its text, so this must match the finish string
            // set in onCreate and onPageSelected.
            if (txtNext.getText().toString().equals(getResources().getString(R.string.finish))) {
                if (getIntent().getBooleanExtra("hideTopbar", false)) {
                    Intent intent = new Intent(this, Starting.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // In normal mode the activity stays in place and the host switches to tab 0.
                    Starting.switchTab(0);
                }
            } else {
                // Moves one page forward; the last page never reaches here because the button
                // reads finish there.
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        } else {
            super.onClick(v);

        }
    }

    @Override
    public void onBackPressed() {

        // Back follows the same two exit paths as finish, chosen by the same extra.
        if (!getIntent().getBooleanExtra("hideTopbar", false)) {
            Starting.switchTab(0);
        } else {
            Intent intent = new Intent(this, Starting.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the screen rewinds the pager to the first slide.
        pager.setCurrentItem(0);
    }


    /**
     * Set by isSelfieImageExist; the upload task replaces it with the path of the reduced copy
     * when it resizes.
     */
    private String selfieImgPath = "";

    /**
     * Looks for LMO/SELFIE_IMAGE.jpeg under the app-specific external files directory. Returns
     * false if the folder or the file is missing, and then leaves selfieImgPath unchanged.
     */
    private boolean isSelfieImageExist() {
        File mediaStorageDir = new File(getExternalFilesDir(null), "LMO");
        if (!mediaStorageDir.exists()) {
            return false;
        }
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "SELFIE_IMAGE.jpeg");
        if (mediaFile.exists()) {
            this.selfieImgPath = mediaFile.getAbsolutePath();
            return true;
        }
        return false;
    }

    /**
     * Posts a profile update for one user id to SERVER_URL/rest/user/<id> as multipart form data.
     * The picture goes in a pictureFile part when a path is set, and format=json is always sent.
     * Each part is also recorded as a CustomeEntity, and that list is passed with the built entity
     * to RequestManager.postrequestWithCookies.
     */
    class updateProfile extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;
        private String id = "";
        int position;
        private MultipartEntityBuilder multipartEntity;

        updateProfile(String id) {
            this.id = id;
        }

        protected void onPreExecute() {
            Log.e(TAG, "onPreExecute: updateProfile");
        }

        protected String doInBackground(String... param) {

            String URL = GlobalApplication.SERVER_URL + "/rest/user/" + this.id;
            String deleteResponce = null;

            File file;
            File newfile;
            ArrayList<CustomeEntity> customeEntity = new ArrayList<CustomeEntity>();
            CustomeEntity obj = new RequestManager.CustomeEntity();

            try {

                multipartEntity = MultipartEntityBuilder.create();
                multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                if (selfieImgPath != null && !selfieImgPath.equals("")) {
                    file = new File(selfieImgPath);
                    newfile = new File(selfieImgPath);
                    Log.i("file", file.getAbsolutePath() + "");
                    Log.i("file length", file.length() + "");
                    String mime = getMimeType(selfieImgPath);
                    Log.i("mime type", mime);
                    FileBody cbFile = new FileBody(file);

                    // Size in whole kilobytes, truncated. A 1,536,000-byte file gives 1500, above
                    // 1024, so it is resized; a 1,048,576-byte file gives exactly 1024 and is sent
                    // as is.
                    int file_size = Integer.parseInt(String.valueOf(file.length() / 1024));
                    Log.i("image size", file_size + "");
                    if (file_size > 1024) {
                        Log.i("image size", "too long");
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decodes at a quarter of the width and height, about one sixteenth of the
                        // pixels; e.g. 4000x3000 becomes 1000x750.
                        options.inSampleSize = 4;
                        photo = BitmapFactory.decodeFile(selfieImgPath, options);
                        // The reduced copy goes in the app cache directory under the original name
                        // plus an extension, e.g. SELFIE_IMAGE.jpeg.jpg.
                        String file_path = getCacheDir().getAbsolutePath() + "/";
                        File dir = new File(file_path);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }

                        // The output format follows the MIME type of the original path's
                        // extension: a .jpeg file gives image/jpeg and is re-encoded as JPEG at
                        // quality 85, while PNG output ignores the quality value.
                        if (mime.contains("jpeg") || mime.contains("jpg")) {

                            newfile = new File(dir, file.getName() + ".jpg");
                            FileOutputStream fOut = new FileOutputStream(newfile);
                            try {
                                photo.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                                fOut.flush();
                            } finally {
                                fOut.close();
                            }
                            selfieImgPath = newfile.getAbsolutePath();
                            cbFile = new FileBody(newfile);
                        } else if (mime.contains("png")) {
                            newfile = new File(dir, file.getName() + ".png");
                            FileOutputStream fOut = new FileOutputStream(newfile);
                            try {
                                photo.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                                fOut.flush();
                            } finally {
                                fOut.close();
                            }
                            selfieImgPath = newfile.getAbsolutePath();
                            cbFile = new FileBody(newfile);
                        } else if (mime.contains("")) {
                            newfile = new File(dir, file.getName() + ".png");
                            FileOutputStream fOut = new FileOutputStream(newfile);
                            try {
                                photo.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                                fOut.flush();
                            } finally {
                                fOut.close();
                            }
                            selfieImgPath = newfile.getAbsolutePath();
                            cbFile = new FileBody(newfile);
                        }
                        // Frees the decoded pixels once the copy is written; photo is not read
                        // again after this.
                        photo.recycle();
                    }

                    mime = cbFile.getMediaType();
                    Log.i("file mediatype", mime);

                    multipartEntity.addPart("pictureFile", cbFile);
                    CustomeEntity tempCustomeEntity = new CustomeEntity();
                    tempCustomeEntity.setFile(true);
                    // newfile is the original file when no resizing happened and the cached copy
                    // otherwise, matching what cbFile sends.
                    tempCustomeEntity.setFile(newfile);
                    tempCustomeEntity.setKey("pictureFile");
                    customeEntity.add(tempCustomeEntity);
                }


                // The format field is sent on every request, with or without a picture.
                multipartEntity.addTextBody("format", "json");
                obj = new CustomeEntity();
                obj.setValue("json");
                obj.setKey("format");
                customeEntity.add(obj);

                deleteResponce = RequestManager.postrequestWithCookies(URL, multipartEntity.build(), customeEntity, QuickTrainingActivity.this);
                Log.e(TAG, "doInBackground: updateProfile : " + deleteResponce);

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return deleteResponce;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

    }

    private Bitmap photo;

    /**
     * Maps a path's extension to a MIME type through MimeTypeMap and returns an empty string
     * instead of null when the extension is unknown or missing; e.g. photo.png gives image/png.
     */
    String getMimeType(String url) {
        String type = "";
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (type == null)
            type = "";
        return type;
    }
}
