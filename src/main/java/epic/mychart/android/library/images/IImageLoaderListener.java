package epic.mychart.android.library.images;

import android.graphics.drawable.BitmapDrawable;

/**
 * Told by {@link ImageLoader} when an image has loaded or could not be loaded.
 */
public interface IImageLoaderListener {
	/**
	 * @param image The image.
	 * @param imageSource The source the image was loaded for.
	 */
	void onImageLoaded(BitmapDrawable image, IImageSource imageSource);

	/**
	 * @param imageSource The source whose image could not be loaded.
	 */
	void onImageLoadFailed(IImageSource imageSource);
}
