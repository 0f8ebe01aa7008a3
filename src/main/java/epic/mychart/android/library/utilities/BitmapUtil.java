package epic.mychart.android.library.utilities;

import android.graphics.Bitmap;

/**
 * A library utility class for resizing bitmaps.
 */
public final class BitmapUtil {

    private BitmapUtil() {
    }

    /**
     * Scales the bitmap to the given height, keeping its aspect ratio.
     *
     * @return the scaled bitmap, or the bitmap itself when it already has that height.
     */
    public static Bitmap rescaleBitmapToHeight(Bitmap bitmap, int height) {
        if (bitmap == null || height <= 0 || bitmap.getHeight() == height || bitmap.getHeight() == 0) {
            return bitmap;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * (height / (float) bitmap.getHeight())));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
