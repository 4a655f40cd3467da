// Stand-in for the ZBar scanner library's ZBarScannerView (me.dm7.barcodescanner.zbar): the real
// one decodes camera frames with native libraries that are not available here. There is no camera
// picture; a code is "held in front of the camera" with showCode (from a test or the start), and the
// view hands it to its ResultHandler the way the library does: on the main thread, once the camera
// runs, after which the preview waits for resumeCameraPreview.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private static final List<Result> codesInView = new ArrayList<>();
    private static ZBarScannerView scanning;

    private ResultHandler resultHandler;
    private boolean previewing;

    public ZBarScannerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        TextView hint = new TextView(context);
        hint.setText("Point the camera at a QR code");
        hint.setTextColor(Color.WHITE);
        hint.setGravity(Gravity.CENTER);
        addView(hint, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * A QR code with these contents comes into the camera's view.
     */
    public static void showCode(String contents) {
        synchronized (codesInView) {
            codesInView.add(new Result(contents, BarcodeFormat.QRCODE));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (scanning != null)
                    scanning.decodeNext();
            }
        });
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void setAutoFocus(boolean autoFocus) {
    }

    public void startCamera() {
        scanning = this;
        previewing = true;
        post(new Runnable() {
            @Override
            public void run() {
                decodeNext();
            }
        });
    }

    public void stopCamera() {
        if (scanning == this)
            scanning = null;
        previewing = false;
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        previewing = true;
        post(new Runnable() {
            @Override
            public void run() {
                decodeNext();
            }
        });
    }

    private void decodeNext() {
        if (!previewing || scanning != this || resultHandler == null)
            return;
        Result result;
        synchronized (codesInView) {
            if (codesInView.isEmpty())
                return;
            result = codesInView.remove(0);
        }
        previewing = false;
        resultHandler.handleResult(result);
    }
}
