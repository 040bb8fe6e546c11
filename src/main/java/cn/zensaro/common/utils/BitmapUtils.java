package cn.zensaro.common.utils;

import android.graphics.BitmapFactory;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * The power of two to divide the image's sides by: doubled while the longer side is over
     * maxSideLength, as long as the shorter side stays at least minSideLength. At least 1.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int maxSideLength, int minSideLength) {
        int longer = Math.max(options.outWidth, options.outHeight);
        int shorter = Math.min(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // Integer division. 4000x3000 with max 1000 and min 200 gives 4: sides of 4000 and 2000
        // exceed 1000, but 1000 does not. Sides that were never read (0 or -1) give 1.
        while (longer / sampleSize > maxSideLength && shorter / (sampleSize * 2) >= minSideLength) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
