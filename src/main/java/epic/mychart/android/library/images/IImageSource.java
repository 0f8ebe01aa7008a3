package epic.mychart.android.library.images;

/**
 * Something with an image that {@link ImageLoader} can load from a URL.
 */
public interface IImageSource {
	/**
	 * @return The URL of the image.
	 */
	String getImageUrl();
}
