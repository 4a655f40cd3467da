// Stand-in for the ZBar scanner library's Result (me.dm7.barcodescanner.zbar): one decoded code.
package me.dm7.barcodescanner.zbar;

public class Result {

    private final String contents;
    private final BarcodeFormat barcodeFormat;

    public Result(String contents, BarcodeFormat barcodeFormat) {
        this.contents = contents;
        this.barcodeFormat = barcodeFormat;
    }

    public String getContents() {
        return contents;
    }

    public BarcodeFormat getBarcodeFormat() {
        return barcodeFormat;
    }
}
