/*
 * First-run entry screen. On launch it gives the device a random id in shared preferences. It then
 * checks the stored PIN, email and fingerprint JSON maps, and if any of them holds an entry it
 * hands off to LogMeOnceActivity and closes. Otherwise it shows the sign-up layout, where the
 * signup button drives the selfie path: a permission check or request, creation of the LMO
 * directory and CamFile, a camera intent that writes to that file, and onActivityResult, which
 * rewrites the JPEG with its EXIF orientation applied and moves on to SplashAntiTheft. The camera
 * URI is kept in GlobalApplication between launching the camera and getting its result, while
 * CamFile and picturePath live in fields set by createSelfieImageFile. The other link opens
 * SplashAntiTheft directly, without a selfie.
 */
package com.log.me.once.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

import com.log.me.once.R;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.TopExceptionHandler;
import com.log.me.once.utils.Constants;
import com.log.me.once.utils.FirebaseEvents;
import com.log.me.once.utils.Storage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener itself, so both clickable views share the single onClick switch.
 */
public class SplashActivityNew extends Activity implements View.OnClickListener {




    /**
     * deviceSharedPreferences, pref and sharedPreferences are all opened in onCreate on the same
     * GlobalApplication.PREFS_NAME file, so they read and write the same data. None of them can be
     * used before onCreate.
     */
    private SharedPreferences deviceSharedPreferences;
    /**
     * Set to true just before the runtime permission dialog is requested in openNativeCamera;
     * nothing in this class resets it.
     */
    public boolean openedPremissionDialog = false;
    private SharedPreferences pref;
    SharedPreferences sharedPreferences;
    /**
     * Request code for the ACTION_OPEN_DOCUMENT picker used above KitKat; the older picker uses
     * request code 1 instead.
     */
    int GALLERY_KITKAT_INTENT_CALLED = 789;
    private Button btnSignUp;
    private TextView tvSkip;
    LinearLayout llSkipSignUp;
    TextView tvAlreadyAc;
    private int SPLASH_TIME_OUT = 1500;

    ImageView profile_photo;
    private Bitmap photo;


    /**
     * Request code that onActivityResult matches to recognise the camera's reply.
     */
    private static final int CAMERA_REQUEST = 1888;
    /**
     * Holds the URI handed to the camera; onActivityResult reloads it from GlobalApplication
     * rather than relying on this field.
     */
    private Uri imageUri;
    /**
     * Absolute path of the selfie file. createSelfieImageFile sets it only when the file already
     * exists, and setPictureFromCam also sets it; it is null until then.
     */
    private String picturePath = null;
    private String picSelectedFrom = "";
    // 0 = CAMERA PERMISSION REQUEST, 1 = GALLERY PERMISSION REQUEST
    private int type = 0;

    GlobalApplication myApplication;


    /**
     * Maps the URL's extension through the platform MIME table, e.g. "shot.jpg" gives
     * "image/jpeg". An unknown or missing extension gives an empty string instead of null, so
     * callers never need a null check.
     */
    static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) == null ? ""
                :
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must run before super.onCreate and any setContentView, because window features cannot be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // TO CATCH UNCAUGHT EXCEPTIONS

        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(
               this));

        // Computed once here and kept in a static field on GlobalApplication for other code to
        // read.
        GlobalApplication.deviceHeader = GlobalApplication.getDeviceHeader(this);


        // Portrait is locked on every version except Android 8.0 (API 26), where this call is
        // skipped.
        if(Build.VERSION.SDK_INT!=Build.VERSION_CODES.O)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        deviceSharedPreferences = getSharedPreferences(GlobalApplication.PREFS_NAME, MODE_PRIVATE);
        pref = getSharedPreferences(GlobalApplication.PREFS_NAME, MODE_PRIVATE);
        sharedPreferences = getSharedPreferences(GlobalApplication.PREFS_NAME, MODE_PRIVATE);

        // SAVE DEVICE ID IF NOT ALREADY GENERATED
        if (!deviceSharedPreferences.contains("id")) {
            // Runs only on first launch. 32 random bytes are turned into a string by
            // LogMeOnceActivity.bytesToHexString and stored as "id". commit writes synchronously,
            // so the id is on disk before any later step reads it.
            SecureRandom random = new SecureRandom();
            byte bytes[] = new byte[32];
            random.nextBytes(bytes);
            String KEY = LogMeOnceActivity.bytesToHexString(bytes);
            deviceSharedPreferences.edit().putString("id", KEY).commit();

        }

        // One non-empty registration map is enough to treat the device as set up. The three checks
        // short-circuit from left to right, so the later ones are skipped once one succeeds.
        if (isPinRegisteredForAnyUser() || isPasswordRegisteredForAnyUser() || isFingerPrintRegisteredForAnyUser()) {
            // A USER IS ALREADY REGISTERED, GO TO THE LOGIN SCREEN
            Intent whoaIntent = new Intent(SplashActivityNew.this, LogMeOnceActivity.class);
            startActivity(whoaIntent);
            // finish removes this screen, so Back from the login screen does not return here.
            finish();
        } else {
            //there is no user set pin
            setContentView(R.layout.splash_screen_new);

            // Only reached on the sign-up branch, so the view fields stay null when the activity
            // routes away above.
            initControl();


        }

    }

    /**
     * Binds views from splash_screen_new and must follow setContentView, or every findViewById
     * returns null. Only btnSignUp and tvAlreadyAc get the click listener; tvSkip and llSkipSignUp
     * are only looked up.
     */
    private void initControl() {
        profile_photo = (ImageView) findViewById(R.id.selfie_profile);
        btnSignUp = (Button) findViewById(R.id.btn_signup_with_selfie);
        btnSignUp.setOnClickListener(this);

        tvSkip = (TextView) findViewById(R.id.tv_skip_signup);
        tvAlreadyAc = (TextView) findViewById(R.id.tv_already_ac);
        tvAlreadyAc.setOnClickListener(this);
        llSkipSignUp = (LinearLayout) findViewById(R.id.ll_skip_signup);
    }


    @Override
    public void onClick(View view) {

        // Dispatches on view id; ids without a case are ignored.
        switch (view.getId()) {
            case R.id.btn_signup_with_selfie:

                openNativeCamera();

                break;
            case R.id.tv_already_ac:
                // Logs the skip analytics event with an empty Bundle before leaving.
                FirebaseEvents.addFirebaseEvent(this, "SKIP_SIGN_UP_WITH_SELFIE", new Bundle());

                // No finish here, so this screen stays on the back stack beneath SplashAntiTheft,
                // unlike on the selfie path in onActivityResult.
                Intent i = new Intent(SplashActivityNew.this, SplashAntiTheft.class);
                startActivity(i);
                break;
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    //<editor-fold desc="Check if pin/password/fingerprint is registered for any user">


    /****** PURPOSE:    TO CHECK IF PIN IS REGISTERED FOR ANY USER
     ****** PARAMETERS: NA
     ****** RETURN TYPE:BOOLEAN TRUE OF FALSE **/
    public boolean isPinRegisteredForAnyUser() {

        // A missing key means no PIN was ever stored. The value, read through Storage.getString,
        // must parse as a JSON object with at least one entry, so "{}" gives false. Malformed JSON
        // or any other failure is logged and also gives false.
        if (pref.contains("pinForLoginArray")) {
            try {
                // GET A LIST OF ALL THE USERS REGISTERED ON THIS DEVICE
                JSONObject jsonObject = new JSONObject(Storage.getString("pinForLoginArray", pref, deviceSharedPreferences));
                // IF A VALID PIN EXISTS THEN TRUE
                if (jsonObject.length() > 0)
                    return true;

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /****** PURPOSE:    TO CHECK IF PASSWORD IS REGISTERED FOR ANY USER
     ****** PARAMETERS: NA
     ****** RETURN TYPE:BOOLEAN TRUE OF FALSE **/
    public boolean isPasswordRegisteredForAnyUser() {

        // Same rule as the PIN check, applied to the emailForLoginArray map.
        if (pref.contains("emailForLoginArray")) {
            try {
                // GET A LIST OF ALL THE USERS REGISTERED ON THIS DEVICE
                JSONObject jsonObject = new JSONObject(Storage.getString("emailForLoginArray", pref, deviceSharedPreferences));
                // IF A VALID PASSWORD EXISTS THEN TRUE
                if (jsonObject.length() > 0)
                    return true;

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /****** PURPOSE:    TO CHECK IF FINGERPRINT IS REGISTERED FOR ANY USER
     ****** PARAMETERS: NA
     ****** RETURN TYPE:BOOLEAN TRUE OF FALSE **/
    public boolean isFingerPrintRegisteredForAnyUser() {

        // Same rule again, for the fingerPrintForLoginArray map.
        if (pref.contains("fingerPrintForLoginArray")) {
            try {
                // GET A LIST OF ALL THE USERS REGISTERED ON THIS DEVICE
                JSONObject jsonObject = new JSONObject(Storage.getString("fingerPrintForLoginArray", pref, deviceSharedPreferences));
                // IF A VALID FINGERPRINT EXISTS THEN TRUE
                if (jsonObject.length() > 0)
                    return true;

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
//</editor-fold>


    private void openNativeCamera() {

        // Camera and storage must both already be granted before the camera intent is fired.
        // Otherwise all three permissions are requested together under request code 1.
        if (GlobalApplication.ifCameraPermissionGranted(SplashActivityNew.this) && GlobalApplication.ifStoragePermissionGranted(SplashActivityNew.this)) {
            openCameraIntent();
        } else {
            // REQUEST THE MISSING PERMISSIONS
            openedPremissionDialog = true;
            try {
                // The array order, CAMERA then WRITE then READ, is what onRequestPermissionsResult
                // expects when it indexes the results. The answer arrives later in that callback,
                // not when this call returns.
                ActivityCompat.requestPermissions(SplashActivityNew.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    //To handle permissions after user's response
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // MAKE SURE IT IS FROM LMO CODE FIRST OF ALL
        if (requestCode == 1) {
            if (type == 0) { // CAMERA PERMIISON
                // The result arrays need at least three entries, and grantResults at indexes 0, 1
                // and 2 must all be granted. A partly denied request, or an interrupted one that
                // returns empty arrays, therefore does nothing.
                if (permissions.length >= 3 && grantResults.length >= 3 && permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == getPackageManager().PERMISSION_GRANTED && permissions[2].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[1] == getPackageManager().PERMISSION_GRANTED && permissions[1].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[2] == getPackageManager().PERMISSION_GRANTED)

                {
                    // IF ALL GRANTED THEN SIMPLY OPEN THE CAMERA
                    new Handler().postDelayed(new Runnable() {
                        // Runs on the main thread 500 ms after the callback returns, through a
                        // Handler bound to the current looper.
                        public void run() {
                            openCameraIntent();
                        }
                    }, 500);
                }
            } else if (type == 1) {

                // Only the first result is examined: it must be READ_EXTERNAL_STORAGE and granted
                // before the gallery opens after the same 500 ms delay.
                if (permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[0] == getPackageManager().PERMISSION_GRANTED) {
                    // IF GRANTED THEN SIMPLY OPEN THE GALLERY
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            openGalleryIntent();
                        }
                    }, 500);
                }


            }

        }
    }


    private void openGalleryIntent() {
        // KitKat and below use an ACTION_PICK chooser under request code 1. Later versions use the
        // storage access framework picker under GALLERY_KITKAT_INTENT_CALLED, where
        // CATEGORY_OPENABLE limits results to documents that can be opened as streams.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setType("image/*");

            intent.setAction(Intent.ACTION_PICK);

            startActivityForResult(Intent.createChooser(intent, "Gallery"), 1);

        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            startActivityForResult(intent, GALLERY_KITKAT_INTENT_CALLED);
        }
    }


    private void openCameraIntent() {
        // The camera is started only when createSelfieImageFile reports that the selfie path
        // is ready; otherwise this method does nothing.
        boolean accessStrorage = createSelfieImageFile();
        if (accessStrorage) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            imageUri = Uri.fromFile(CamFile);
            myApplication = ((GlobalApplication) getApplication());
            myApplication.setPictUri(imageUri);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ContentValues values = new ContentValues(1);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
                // On Lollipop and later the camera receives a content URI under the
                // log.me.once.provider authority as EXTRA_OUTPUT, so it writes the full image into
                // CamFile. Below Lollipop no EXTRA_OUTPUT is set, and the camera returns only a
                // small bitmap in the data extra.
                imageUri = FileProvider.getUriForFile(this, "log.me.once.provider", CamFile);
                myApplication = ((GlobalApplication) getApplication());
                myApplication.setPictUri(imageUri);

                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                // Front-lens hint; the extra key used differs on either side of API 22.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    cameraIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                } else {
                    cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                }
            }
            // start the image capture Intent
            startActivityForResult(cameraIntent, CAMERA_REQUEST);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Only a successful camera result is processed; cancellations and other request codes fall
        // through untouched.
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            myApplication = ((GlobalApplication) getApplication());
            // The URI comes from GlobalApplication, where openCameraIntent stored it, not from the
            // imageUri field.
            imageUri = myApplication.getPicUri();

            Uri selectedImage = imageUri;

            Bitmap bitmap = null;
            // With a result Intent, the bitmap is the camera's data extra; without one, the full
            // image is loaded from the saved URI through the content resolver. Either failure
            // leaves bitmap null and skips the rewrite below.
            if (data != null) {
                try {
                    data.getData();
                    bitmap = (Bitmap) data.getExtras().get("data");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    getContentResolver().notifyChange(selectedImage, null);
                    ContentResolver cr = getContentResolver();

                    bitmap = MediaStore.Images.Media.getBitmap(cr, selectedImage);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bitmap != null) {

                try {
                    // EXIF orientation is read before the file is overwritten, because
                    // Bitmap.compress writes a JPEG without the original tags. The value 1
                    // (normal) is the default when the tag is missing.
                    ExifInterface exif = new ExifInterface(CamFile.getPath());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

                    // The first pass writes the obtained bitmap to CamFile at JPEG quality 70,
                    // replacing what the camera saved.
                    FileOutputStream out = new FileOutputStream(CamFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);

                    try {
                        int rotation = 0;
                        Matrix matrix = new Matrix();
                        // Each EXIF value maps to the transform that undoes it. For example,
                        // ORIENTATION_ROTATE_90 gives a 90 degree rotation, and
                        // ORIENTATION_TRANSPOSE gives a 90 degree rotation followed by a
                        // horizontal mirror. Normal or unknown values leave matrix as the
                        // identity.
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                matrix.setRotate(90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                matrix.setRotate(180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                matrix.setRotate(-90);
                                break;
                            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                                matrix.setScale(-1, 1);
                                break;
                            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                                matrix.setRotate(180);
                                matrix.postScale(-1, 1);
                                break;
                            case ExifInterface.ORIENTATION_TRANSPOSE:
                                matrix.setRotate(90);
                                matrix.postScale(-1, 1);
                                break;
                            case ExifInterface.ORIENTATION_TRANSVERSE:
                                matrix.setRotate(-90);
                                matrix.postScale(-1, 1);
                                break;
                        }
                        // rotation stays 0, so mat is the identity and resizedBitmap is a
                        // same-sized copy of the decoded file.
                        Matrix mat = new Matrix();
                        mat.postRotate(rotation);
                        Bitmap bmp;
                        // The image is decoded back from the file just written, so the transform
                        // applies to the compressed copy, not to the in-memory bitmap.
                        FileInputStream in = new FileInputStream(CamFile);
                        try {
                            bmp = BitmapFactory.decodeStream(in, null, null);
                        } finally {
                            in.close();
                        }
                        Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
                        Bitmap bmRotated = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), matrix, true);
                        // The original bitmap is recycled only after the transformed copy exists,
                        // and it must not be used after this point.
                        bitmap.recycle();

                        // The first stream is closed before the file is reopened, so the second
                        // write truncates the file and replaces the first pass with the
                        // transformed image.
                        out.close();
                        out = new FileOutputStream(CamFile);
                        bmRotated.compress(Bitmap.CompressFormat.JPEG, 70, out);

                    } catch (IOException e) {
                        Log.w("TAG", "-- Error in setting image");
                    } catch (OutOfMemoryError oom) {
                        Log.w("TAG", "-- OOM Error in setting image");
                        // On OutOfMemoryError the transform is abandoned, and setPictureFromCam
                        // shows a downsampled preview of whatever CamFile now holds.
                        setPictureFromCam();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Closes whichever stream out holds at this point; closing an already
                        // closed FileOutputStream has no effect.
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception ex) {
                    Log.e("Camera", ex.toString());
                }
            }

            try {
                // The next screen opens only if the selfie file is found at the Constants path;
                // otherwise the user sees a toast and stays here.
                boolean isExist = isSelfieImageExist();
                if (isExist) {

                    // Static flag on GlobalApplication telling later screens that a selfie was
                    // captured.
                    GlobalApplication.isSelfieTakenByUser = true;
                    //passing it to antitheft;
                    Intent i = new Intent(SplashActivityNew.this, SplashAntiTheft.class);

                    finish();
                    startActivity(i);

                } else {
                    Toast.makeText(SplashActivityNew.this, "Somthing wrong in capturing image", Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }


    private void SetPictureFromGallery() {
        // picturePath must be set first, because a null path makes the File constructor throw
        // NullPointerException. NO_CACHE makes Picasso skip its memory cache, so a file rewritten
        // at the same path is read fresh.
        File newfile = new File(picturePath);
        Log.i("picture", "path : " + picturePath);
        if (newfile.exists()) {
            Picasso.get().load(Uri.fromFile(newfile))

                    .memoryPolicy(MemoryPolicy.NO_CACHE).into(profile_photo);

        }
        Log.i("set image", "set");

    }


    // Returns the path of the most recently added image in the media store
    private String getRealPathFromURI(Uri uri) {
        // The result starts empty and stays empty when the cursor is null or has no rows.
        String filePath = "";
        try {

            String[] projection = new String[]{MediaStore.Images.Media.DATA,
                    MediaStore.Images.ImageColumns.DATE_ADDED,
                    MediaStore.Images.ImageColumns.ORIENTATION};
            // The uri argument is not used by the query. Sorting by DATE_ADDED ascending and
            // moving to the last row picks the newest image, and if anything throws, the uri's own
            // path is returned instead.
            Cursor cursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                    MediaStore.Images.ImageColumns.DATE_ADDED, null,
                    MediaStore.Images.ImageColumns.DATE_ADDED + " ASC");
            if (cursor != null && cursor.moveToLast()) {
                int column_index_data = cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA);
                Uri filePathUri = Uri.parse(cursor.getString(column_index_data));
                filePath = filePathUri.toString();

                cursor.close();

            }
        } catch (Exception e) {
            filePath = uri.getPath();
        }
        return filePath;
    }

    /**
     * Shows CamFile in profile_photo and requires CamFile to be set. The decoded photo is recycled
     * right away, so the view is filled by the Picasso load of picturePath below.
     */
    public void setPictureFromCam() {

        boolean sucess = false;
        int file_size;
        File newfile = null;
        Log.i("file length", "" + CamFile.length());
        // The file length is divided by 1024 with integer division. For example, 1,572,864 bytes
        // gives 1536 KB, which takes inSampleSize 4, so a 4000x3000 image decodes as 1000x750.
        // Over 512 KB uses 2, and anything smaller decodes at full size.
        file_size = Integer.parseInt(String
                .valueOf(CamFile.length() / 1024));
        Log.i("image size", "" + file_size);

        if (file_size > 1024) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            photo = BitmapFactory.decodeFile(
                    CamFile.getAbsolutePath(), options);

        } else if (file_size > 512) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            photo = BitmapFactory.decodeFile(
                    CamFile.getAbsolutePath(), options);
        } else {
            photo = BitmapFactory.decodeFile(CamFile
                    .getAbsolutePath());
        }

        try {

            // picturePath is pointed at CamFile so the Picasso branch below has a path to load.
            picturePath = CamFile.getAbsolutePath();

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (photo != null) {
            photo.recycle();
        }
        if (sucess && newfile.exists()) {

            Picasso.get().load(Uri.fromFile(newfile)).centerCrop()

                    .memoryPolicy(MemoryPolicy.NO_CACHE).into(profile_photo);

        } else {
            // Loads only a non-empty path, centre-cropped and bypassing Picasso's memory cache so
            // a replaced selfie is not shown stale.
            if (picturePath != null && !picturePath.equals("")) {

                Picasso.get().load(Uri.fromFile(new File(picturePath)))

                        .centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE).into(profile_photo);
            }
        }
        Log.i("picture", "path : " + picturePath);
    }


    /**
     * Returns false when the LMO directory under the app's external files directory is missing;
     * otherwise returns whether the file at Constants.getSelfieImagePath exists. Nothing is
     * created.
     */
    private boolean isSelfieImageExist() {
        // To know if the selfie exists or not
        boolean createDirSuccess = false;

        File mediaStorageDir = new File(getExternalFilesDir(null), "LMO");
        if (!mediaStorageDir.exists())
            return false;
        else {

            File mediaFile;

            mediaFile = new File(Constants.getSelfieImagePath(this));
            if (mediaFile.exists())
                // File obtained successfully
                createDirSuccess = true;
            else
                createDirSuccess = false;
        }
        return createDirSuccess;
    }


    /**
     * Returns a new bitmap rotated by angle degrees, e.g. 90 turns a 400x300 source into 300x400.
     * Filtering is on, and source is left untouched.
     */
    public Bitmap RotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }


    /**
     * The selfie target file. It is null until createSelfieImageFile runs and is read by
     * openCameraIntent, onActivityResult and setPictureFromCam.
     */
    File CamFile;

    /**
     * Builds the fixed path LMO/SELFIE_IMAGE.jpeg in the app's external files directory. Returns
     * true once the LMO directory is available, whether or not that file exists yet; the file
     * itself is never created here.
     */
    private boolean createSelfieImageFile() {

        // To know if the selfie file is available or not
        boolean createDirSuccess = false;

        File mediaStorageDir = null;
        try {
            mediaStorageDir = new File(this.getExternalFilesDir(null), "LMO");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (!mediaStorageDir.exists()) {
                // If mkdirs fails there is no directory to write into, so false is returned and
                // openCameraIntent starts no camera.
                if (mediaStorageDir.mkdirs()) {
                    // Make CamFile
                    CamFile = new File(mediaStorageDir.getPath() + File.separator + "SELFIE_IMAGE.jpeg");

                    if (CamFile.exists()) {
                        // File obtained successfully
                        createDirSuccess = true;
                        picturePath = CamFile.getAbsolutePath();
                    } else
                        createDirSuccess = true;

                } else
                    createDirSuccess = false;
            } else {
                // For an existing directory the same fixed path is used, and picturePath is
                // updated only when an earlier selfie is already there.
                CamFile = new File(mediaStorageDir.getPath() + File.separator + "SELFIE_IMAGE.jpeg");

                if (CamFile.exists()) {
                    // File obtained successfully
                    createDirSuccess = true;

                    picturePath = CamFile.getAbsolutePath();

                } else
                    createDirSuccess = true;
            }
        } catch (Exception e) {
            // Any exception here reports false, so no camera is launched.
            e.printStackTrace();
            createDirSuccess = false;
        }
        return createDirSuccess;
    }


}
