package com.log.me.once.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.log.me.once.content.SecurePreferences;
import com.log.me.once.extension.Config;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Started by AdminReceiver after a failed screen unlock: takes one picture with the front camera,
 * without a preview, over the lock screen, and uploads it as an intruder mugshot (POST
 * /rest/mugshots, multipart: pictureFile, time, device and the device's push token). isCamFree is
 * false from the start until the camera is released, so failed attempts meanwhile start no second
 * capture.
 */
public class CameraView extends Activity {
    private static final String TAG = "CameraView";

    public static boolean isCamFree = true;

    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isCamFree = false;
        setShowWhenLocked(true);
        takePicture();
    }

    private void takePicture() {
        try {
            camera = Camera.open(frontCameraId());
            // A preview must run for a picture to be taken; it goes to a texture nobody shows.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera c) {
                    releaseCamera();
                    if (data != null && data.length > 0)
                        new UploadMugshot(data).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        finish();
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "takePicture: " + ex.getMessage());
            releaseCamera();
            finish();
        }
    }

    private static int frontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                return i;
        }
        return 0;
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        isCamFree = true;
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    /**
     * Saves the picture in lmoDir/mugshots and uploads it for the signed-in (else the last) user of
     * this device; the file is deleted once the server has it. The screen closes afterwards.
     */
    class UploadMugshot extends AsyncTask<Void, Void, String> {
        private final Context context = getApplicationContext();
        private final byte[] picture;

        UploadMugshot(byte[] picture) {
            this.picture = picture;
        }

        @Override
        protected String doInBackground(Void... params) {
            int userId = Config.user != null ? Config.user.getId()
                    : SecurePreferences.create(SecurePreferences.GlobalName, context).getInt("lastUserId", 0);
            SharedPreferences prefs = SecurePreferences.createByUserId(userId, context);
            int deviceId = prefs.getInt("deviceId", 0);
            if (deviceId == 0)
                return "";
            long time = System.currentTimeMillis();
            try {
                File directory = new File(context.getDir("lmoDir", Context.MODE_PRIVATE), "mugshots");
                directory.mkdirs();
                File file = new File(directory, time + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(picture);
                }

                ArrayList<RequestManager.CustomeEntity> parts = new ArrayList<>();
                parts.add(part("pictureFile", null, file));
                parts.add(part("time", String.valueOf(time), null));
                parts.add(part("device", String.valueOf(deviceId), null));
                parts.add(part("token", prefs.getString("deviceToken", ""), null));

                String domain = prefs.getString("domain", null);
                String server = domain != null ? "https://" + domain : GlobalApplication.SERVER_URL_INIT;
                String result = RequestManager.postrequestWithCookies(server + "/rest/mugshots", null, parts, CameraView.this);
                if (NewDeviceSetupScreen.statusCode >= 200 && NewDeviceSetupScreen.statusCode < 300)
                    file.delete();
                return result;
            } catch (Exception ex) {
                Log.e(TAG, "UploadMugshot: " + ex.getMessage());
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            finish();
        }

        private RequestManager.CustomeEntity part(String key, String value, File file) {
            RequestManager.CustomeEntity part = new RequestManager.CustomeEntity();
            part.setKey(key);
            if (file != null) {
                part.setFile(true);
                part.setFile(file);
            } else {
                part.setValue(value);
            }
            return part;
        }
    }
}
