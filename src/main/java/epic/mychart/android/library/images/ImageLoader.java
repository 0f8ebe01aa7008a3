package epic.mychart.android.library.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Size;

import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A static class used for loading images.
 */
public class ImageLoader {
	/**
	 * The maximum size for provider images.
	 */
	private static final Size MAX_PROVIDER_IMAGE_SIZE = new Size(400, 400);
	/**
	 * The set of image URLs that the ImageLoader has attempted to load but have failed.
	 * This set exists to prevent ImageLoader from continually trying to load an image from a URL that is unavailable.
	 */
	private static final Set<String> sInvalidImageUrls = new HashSet<>();

	/**
	 * Loads an image from an image source. The listener will be called regardless of if the image is successfully loaded or not.
	 *
	 * @param context The context for the calling activity, used to instantiate the BitmapDrawable.
	 * @param imageSource The image source from which to load the image.
	 * @param listener The listener to be notified when the image is loaded or when loading fails.
	 */
	public static void loadImage(@NonNull Context context, @NonNull IImageSource imageSource, @Nullable IImageLoaderListener listener) {
		// First check if we can load this image
		if (!canLoadImage(context, imageSource)) {
			// We cannot load this image, notify the listener
			if (listener != null) {
				// The listener is called synchronously, before loadImage returns.
				listener.onImageLoadFailed(imageSource);
			}
			return;
		}

		// If we can load this image, attempt to retrieve from the URL;
		// do not attempt to cache
		loadImageFromUrl(context, imageSource, listener, false);
	}

	/**
	 * Loads an image from an ICacheableImageSource, checking the ImageCache to see if the image has already been cached.
	 * If it has not yet been cached, it caches the image and calls onImageLoaded(...).
	 * If it already exists in the cache, onImageLoaded(...) is immediately called with the cached image.
	 *
	 * @param context The context for the calling activity, used to instantiate the BitmapDrawable.
	 * @param imageSource The image source from which to load the image.
	 * @param listener The listener to be notified when the image is loaded or when loading fails.
	 */
	public static void loadCacheableImage(@NonNull Context context, @NonNull ICacheableImageSource imageSource, @Nullable IImageLoaderListener listener) {
		// First check if we can load this image
		if (!canLoadImage(context, imageSource)) {
			// We cannot load this image, notify the listener
			if (listener != null) {
				listener.onImageLoadFailed(imageSource);
			}
			return;
		}

		// If we already have this image cached, retrieve it from cache
		if (ImageCache.hasImageCached(imageSource.getImageCacheKey())) {
			BitmapDrawable drawable = ImageCache.getCachedImage(imageSource.getImageCacheKey());

			// Communicate that we loaded this image
			if (listener != null) {
				listener.onImageLoaded(drawable, imageSource);
			}

			return;
		}

		// We have not yet cached this image, attempt to retrieve from URL and cache
		loadImageFromUrl(context, imageSource, listener, true);
	}

	/**
	 * Attempts to load a provider image from the provider's image URL, or from the blob,
	 * depending on whether provider photos are available (see {@link IProviderImageSource#hasProviderImageOnBlob()} for more info).
	 * This caches all images that are loaded from the server and resizes those loaded from a URL.
	 *
	 * @param context The context for the calling activity, used to instantiate the BitmapDrawable.
	 * @param imageSource The image source from which to load the image.
	 * @param listener The listener to be notified when the image is loaded or when loading fails.
	 */
	public static void loadProviderImage(@NonNull Context context, @NonNull IProviderImageSource imageSource, @Nullable IImageLoaderListener listener) {
		// First check if we can load this image
		if (!canLoadImage(context, imageSource)) {
			// We cannot load this image, notify the listener
			if (listener != null) {
				listener.onImageLoadFailed(imageSource);
			}
			return;
		}

		// If we already have this image cached, retrieve it from cache
		if (ImageCache.hasImageCached(imageSource.getImageCacheKey())) {
			BitmapDrawable drawable = ImageCache.getCachedImage(imageSource.getImageCacheKey());

			// Communicate that we loaded this image
			if (listener != null) {
				listener.onImageLoaded(drawable, imageSource);
			}

			return;
		}

		// We have not yet cached this image; load from blob if the image is there and provider photos
		// are available, otherwise retrieve from URL with resizing, and cache
		boolean providerPhotosAvailable = Session.isFeatureAvailable2016(AuthenticateResponse.Available2016Features.PROVIDER_PHOTOS);
		// The blob is used only when the source says the image is there and the 2016 provider
		// photos feature is available. Otherwise the URL is fetched, resized to at most 400 by
		// 400.
		if (imageSource.hasProviderImageOnBlob() && providerPhotosAvailable) {
			loadProviderImageFromBlob(context, imageSource, listener);
		}
		else {
			loadImageFromUrl(context, imageSource, listener, true, MAX_PROVIDER_IMAGE_SIZE);
		}
	}

	/**
	 * Checks if we can load an image. An image can be loaded if:
	 * <ul><li>The parameters are non-null</li>
	 *     <li>There is an image URL populated</li>
	 *     <li>If an ICacheableImageSource, there is a cache key populated</li>
	 *     <li>If an IProviderImageSource, either:
	 *         <ul><li>There is a provider ID populated and the image is on the blob</li>
	 *             <li>There is an image URL populated and the image is not on the blob</li></ul></li>
	 *     <li>The image URL is not in the set of invalid image URLs</li></ul>
	 *
	 * @param context The context for the calling activity, used to instantiate the BitmapDrawable.
	 * @param imageSource The image source from which to load the image.
	 *
	 * @return True if the image can be loaded, false otherwise.
	 */
	public static boolean canLoadImage(@Nullable Context context, @Nullable IImageSource imageSource) {
		// Check that the parameters are populated
		if (context == null || imageSource == null) {
			// A null context or source always yields false, so the load methods report failure
			// without starting a task.
			return false;
		}

		// Provider sources are tested first. They then get the blob-aware check rather than the
		// URL-only or cacheable check.
		if (imageSource instanceof IProviderImageSource) {
			return isValidSource((IProviderImageSource)imageSource);
		}
		else if (imageSource instanceof ICacheableImageSource) {
			return isValidSource((ICacheableImageSource)imageSource);
		}
		else {
			return isValidSource(imageSource);
		}
	}

	/**
	 * Loads an image from an image source's URL.
	 *
	 * @param context The context for the calling activity, used to instantiate the BitmapDrawable.
	 * @param imageSource The image source from which to load the image.
	 * @param listener The listener to be notified when the image is loaded or when loading fails.
	 * @param cacheImage If true, the image will be cached upon load.
	 */
	private static void loadImageFromUrl(@NonNull Context context, @NonNull IImageSource imageSource, @Nullable IImageLoaderListener listener, boolean cacheImage) {
		// Zero width and height are passed when the caller gives no maximum. Only provider images
		// get MAX_PROVIDER_IMAGE_SIZE.
		loadImageFromUrl(context, imageSource, listener, cacheImage, new Size(0, 0));
	}

	/**
	 * Loads an image from an image source's URL.
	 *
	 * @param context The context for the calling activity, used to instantiate the BitmapDrawable.
	 * @param imageSource The image source from which to load the image.
	 * @param listener The listener to be notified when the image is loaded or when loading fails.
	 * @param cacheImage If true, the image will be cached upon load.
	 * @param maxSize The maximum allowed size of this image.
	 */
	private static void loadImageFromUrl(@NonNull Context context, @NonNull IImageSource imageSource, @Nullable IImageLoaderListener listener, boolean cacheImage, Size maxSize) {
		// Retrieve from URL
		new CustomAsyncTask<>(new UrlLoadingListener(context, imageSource, listener, cacheImage))
				.getImageFromUrl(imageSource.getImageUrl(), maxSize.getWidth(), maxSize.getHeight(), true);
	}

	/**
	 * Loads a provider image from the blob.
	 *
	 * @param context The context for the calling activity, used to instantiate the BitmapDrawable.
	 * @param imageSource The image source from which to load the image.
	 * @param listener The listener to be notified when the image is loaded or when loading fails.
	 */
	private static void loadProviderImageFromBlob(@NonNull Context context, @NonNull IProviderImageSource imageSource, @Nullable IImageLoaderListener listener) {
		CustomAsyncTask<String> getImageAsyncTask = new CustomAsyncTask<>(new ProviderBlobLoadingListener(context, imageSource, listener));
		// The namespace must be set before post so the request goes to the 2016 service.
		getImageAsyncTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);

		ProviderBlobImageRequest request = new ProviderBlobImageRequest(imageSource.getProviderId(), imageSource.getOrganization());
		try {
			// The request carries the current session's patient index. An IOException from
			// building or posting the XML is reported to the listener at once, on the calling
			// thread.
			getImageAsyncTask.post("Shared/GetProviderBlobPhoto", request.getXml(), Session.getPatientIndex(), true);
		}
		catch (IOException e) {
			// Communicate that we failed to load the image
			if (listener != null) {
				listener.onImageLoadFailed(imageSource);
			}
		}
	}

	/**
	 * Checks if the image source has a valid image URL.
	 *
	 * @param imageSource The image source to check.
	 *
	 * @return True if the image URL is populated and not in the set of invalid image URLs.
	 */
	private static boolean isValidSource(@NonNull IImageSource imageSource) {
		return !StringUtil.isNullOrEmpty(imageSource.getImageUrl())
				&& !sInvalidImageUrls.contains(imageSource.getImageUrl());
	}

	/**
	 * Checks if the image source has a valid image URL and image cache key.
	 *
	 * @param imageSource The image source to check.
	 *
	 * @return True if the image URL and image cache key are populated and the image URL is not in the set of invalid image URLs.
	 */
	private static boolean isValidSource(@NonNull ICacheableImageSource imageSource) {
		// The cache key is required because every cacheable load reads and writes ImageCache by
		// that key.
		if (StringUtil.isNullOrEmpty(imageSource.getImageCacheKey())) {
			return false;
		}

		return !StringUtil.isNullOrEmpty(imageSource.getImageUrl())
				&& !sInvalidImageUrls.contains(imageSource.getImageUrl());
	}

	/**
	 * Checks if the image source has a valid image URL or provider ID, and image cache key.
	 *
	 * @param imageSource The image source to check.
	 *
	 * @return One of the following:<br>
	 * <ul><li>True if the image cache key and provider ID are populated and the image is on the blob.</li>
	 *     <li>True if the image cache key and image URL are populated and the image URL is not in the set of invalid image URLs, and the image is not on the blob.</li></ul>
	 */
	private static boolean isValidSource(@NonNull IProviderImageSource imageSource) {
		if (StringUtil.isNullOrEmpty(imageSource.getImageCacheKey())) {
			return false;
		}

		// A blob source needs only a provider ID when provider photos are available. Its image URL is not checked here.
		if (imageSource.hasProviderImageOnBlob() && Session.isFeatureAvailable2016(AuthenticateResponse.Available2016Features.PROVIDER_PHOTOS)) {
			// Example: with a cache key set, hasProviderImageOnBlob true, a provider ID set and an
			// empty URL, the source is still valid.
			return !StringUtil.isNullOrEmpty(imageSource.getProviderId());
		}
		else {
			return !StringUtil.isNullOrEmpty(imageSource.getImageUrl())
					&& !sInvalidImageUrls.contains(imageSource.getImageUrl());
		}
	}

	// The listener to be notified when an image is loaded from a blob image response.
	private static class ProviderBlobLoadingListener implements IAsyncListener<String> {
		private Context _context;
		private IProviderImageSource _source;
		private IImageLoaderListener _listener;

		private ProviderBlobLoadingListener(Context context, IProviderImageSource source, IImageLoaderListener listener) {
			_context = context;
			_source = source;
			_listener = listener;
		}

		@Override
		public void onTaskCompleted(String xmlResult) {
			// Blob failures go through onTaskFailed here, which notifies the listener but adds
			// nothing to the invalid URL set.
			if (xmlResult == null) {
				onTaskFailed(null);
				return;
			}

			ProviderBlobImageResponse response = new ProviderBlobImageResponse();
			try {
				response.parse(XmlUtil.getParser(xmlResult), "GetProviderPhotoBlobResponse");
			}
			catch (XmlPullParserException | IOException e) {
				onTaskFailed(null);
				return;
			}

			BitmapDrawable drawable = response.getProviderImageBitmapDrawable(_context);
			// The image is cached before the listener is told, so later loads for the same key are
			// served from ImageCache.
			ImageCache.putImage(_source.getImageCacheKey(), drawable);

			// Communicate that we loaded this image
			if (_listener != null) {
				_listener.onImageLoaded(drawable, _source);
			}
		}

		@Override
		public void onTaskFailed(CallInformation callInformation) {
			// Notify that we failed to load the image
			if (_listener != null) {
				_listener.onImageLoadFailed(_source);
			}
		}
	}

	// The listener to be notified when an image is loaded from a URL/was unable to be retrieved from the URL
	private static class UrlLoadingListener implements IAsyncListener<Bitmap> {
		private Context _context;
		private IImageSource _source;
		private IImageLoaderListener _listener;
		private boolean _shouldCache;

		private UrlLoadingListener(Context context, IImageSource source, IImageLoaderListener listener, boolean shouldCache) {
			_context = context;
			_source = source;
			_listener = listener;
			_shouldCache = shouldCache;
		}

		@Override
		public void onTaskCompleted(Bitmap bitmap) {
			// A null bitmap counts as a failure. It also marks the URL invalid.
			if (bitmap == null) {
				onTaskFailed(null);
				return;
			}

			BitmapDrawable drawable = new BitmapDrawable(_context.getResources(), bitmap);

			// If we want to cache the image, do so
			if (_shouldCache) {
				// This cast depends on _shouldCache being true only for sources that carry a cache
				// key. loadCacheableImage and loadProviderImage pass true; loadImage always passes
				// false.
				ImageCache.putImage(((ICacheableImageSource)_source).getImageCacheKey(), drawable);
			}

			// Communicate that we loaded this image
			if (_listener != null) {
				_listener.onImageLoaded(drawable, _source);
			}
		}

		@Override
		public void onTaskFailed(CallInformation callInformation) {
			// Remember this URL as invalid so we don't keep trying to load it
			sInvalidImageUrls.add(_source.getImageUrl());

			// Notify that we failed to load the image
			if (_listener != null) {
				_listener.onImageLoadFailed(_source);
			}
		}
	}
}
