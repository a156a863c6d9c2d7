// Stand-in for the legacy AdMob SDK's AdSize, which no registry here serves: only what the app calls.
package com.google.ads;

public class AdSize {
    /** The standard banner, 320x50 dp. */
    public static final AdSize BANNER = new AdSize(320, 50);

    final int widthDp;
    final int heightDp;

    AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
