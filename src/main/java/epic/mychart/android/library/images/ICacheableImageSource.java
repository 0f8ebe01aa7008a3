package epic.mychart.android.library.images;

/**
 * An image source whose image is kept in the {@link ImageCache} once loaded.
 */
public interface ICacheableImageSource extends IImageSource {
	/**
	 * @return The key of the image in the {@link ImageCache}.
	 */
	String getImageCacheKey();
}
