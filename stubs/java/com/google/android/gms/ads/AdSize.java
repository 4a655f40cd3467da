// Stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads): ad services are not rebuilt
// here; a size is the height in dp that its placeholder takes.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(250);

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    /** The size a layout names in its adSize attribute. */
    static AdSize named(String name) {
        if ("BANNER".equals(name))
            return BANNER;
        throw new IllegalArgumentException("Invalid ad size: " + name);
    }
}
