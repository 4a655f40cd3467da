// Stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads): ad services are not rebuilt
// here; a size is its width and height in dp.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int width, height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    /** The size a layout names in its adSize attribute. */
    static AdSize named(String name) {
        if ("BANNER".equals(name))
            return BANNER;
        if ("MEDIUM_RECTANGLE".equals(name))
            return MEDIUM_RECTANGLE;
        throw new IllegalArgumentException("Invalid ad size: " + name);
    }
}
