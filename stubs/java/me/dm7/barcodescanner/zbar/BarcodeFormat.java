// Stand-in for the ZBar scanner library's BarcodeFormat (me.dm7.barcodescanner.zbar), whose decoder
// needs Android native libraries that are not available here.
package me.dm7.barcodescanner.zbar;

public enum BarcodeFormat {
    QRCODE
}
