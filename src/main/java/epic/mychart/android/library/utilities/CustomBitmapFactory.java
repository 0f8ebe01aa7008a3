package epic.mychart.android.library.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images from streams, scaled down by a power of two so they are no smaller than
 * needed but not much larger.
 * <p>
 * Measuring an image reads part of its stream. When that part cannot be read again, the
 * first call returns only the sample size, and the caller opens the stream again and passes that
 * result back in to decode the image.
 */
public final class CustomBitmapFactory {

    /**
     * How far into a stream the bounds of an image may be read and still be read again.
     */
    private static final int MARK_LIMIT = 64 * 1024;

    private CustomBitmapFactory() {
    }

    /**
     * The outcome of one decoding pass: the bitmap, and the sample size worked out for it.
     */
    public static final class DecodedBitmap {
        private final Bitmap _bitmap;
        private final int _sampleSize;

        private DecodedBitmap(Bitmap bitmap, int sampleSize) {
            _bitmap = bitmap;
            _sampleSize = sampleSize;
        }

        public Bitmap getBitmap() {
            return _bitmap;
        }

        public boolean hasBitmap() {
            return _bitmap != null;
        }

        /**
         * @return true once the image has been measured, even when it could not be decoded yet.
         */
        public boolean hasSampleSize() {
            return _sampleSize > 0;
        }
    }

    /**
     * Decodes an image from the stream so that it still covers maxWidth by maxHeight pixels.
     *
     * @param stream     The image data.
     * @param maxWidth   The width wanted, or 0 or less for any width.
     * @param maxHeight  The height wanted, or 0 or less for any height.
     * @param oldBitmap  The result of an earlier pass over the same image, or null.
     * @return The result: a bitmap, or only a sample size when the stream must be opened again;
     * null if the data is not an image.
     */
    public static DecodedBitmap decodeBitmapStream(InputStream stream, int maxWidth, int maxHeight, DecodedBitmap oldBitmap) {
        int sampleSize;
        if (oldBitmap != null && oldBitmap.hasSampleSize()) {
            sampleSize = oldBitmap._sampleSize;
        } else if (maxWidth <= 0 && maxHeight <= 0) {
            // No size wanted: the image is decoded as it is, in one pass.
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            return bitmap != null ? new DecodedBitmap(bitmap, 1) : null;
        } else {
            boolean canReadAgain = stream.markSupported();
            if (canReadAgain) {
                stream.mark(MARK_LIMIT);
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            sampleSize = calculateSampleSize(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight);
            if (canReadAgain) {
                try {
                    stream.reset();
                } catch (IOException e) {
                    canReadAgain = false;
                }
            }
            if (!canReadAgain) {
                return new DecodedBitmap(null, sampleSize);
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
        return new DecodedBitmap(bitmap, sampleSize);
    }

    /**
     * @return the largest power of two that keeps the image at least as big as wanted in each
     * wanted dimension.
     */
    private static int calculateSampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sampleSize = 1;
        while ((maxWidth <= 0 || width / (sampleSize * 2) >= maxWidth)
                && (maxHeight <= 0 || height / (sampleSize * 2) >= maxHeight)) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
