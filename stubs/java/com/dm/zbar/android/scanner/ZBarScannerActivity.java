// Stand-in for ZBarScanner's ZBarScannerActivity (com.dm.zbar.android.scanner), whose decoder needs
// Android native libraries that are not available here. It shows the scanner stand-in view and
// returns the first code seen (ZBarScannerView.showCode) as the "SCAN_RESULT" extra.
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class ZBarScannerActivity extends Activity implements ZBarScannerView.ResultHandler {

    private ZBarScannerView scannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZBarScannerView(this);
        setContentView(scannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", rawResult.getContents()));
        finish();
    }
}
