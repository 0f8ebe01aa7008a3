package epic.mychart.android.library.images;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.util.LruCache;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * An in-memory cache of loaded images, by key. The least recently used images are dropped once the images held take
 * up more than an eighth of the memory the app may use.
 */
public class ImageCache {
	private static final String URL_KEY_PREFIX = "url:";
	private static final String PROVIDER_KEY_PREFIX = "provider:";

	private static final LruCache<String, BitmapDrawable> sCache =
			new LruCache<String, BitmapDrawable>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024 / 8)) {
				@Override
				protected int sizeOf(String key, BitmapDrawable value) {
					// Size in kilobytes, at least 1 so that every entry counts.
					Bitmap bitmap = value.getBitmap();
					return bitmap == null ? 1 : Math.max(1, bitmap.getByteCount() / 1024);
				}
			};

	private ImageCache() {
	}

	/**
	 * @param url The URL of the image.
	 * @return The cache key of the image at the URL, or an empty string when there is no URL.
	 */
	public static String getImageCacheKey(@Nullable String url) {
		if (StringUtil.isNullOrEmpty(url)) {
			return "";
		}
		return URL_KEY_PREFIX + url;
	}

	/**
	 * @param providerId The provider's ID.
	 * @param organization The provider's organization, or null for the user's own.
	 * @return The cache key of the provider's photo, or an empty string when there is no provider ID. Providers of an
	 * external organization are told apart by the organization's ID.
	 */
	public static String getProviderImageCacheKey(@Nullable String providerId, @Nullable OrganizationInfo organization) {
		if (StringUtil.isNullOrEmpty(providerId)) {
			return "";
		}
		String organizationId = "";
		if (organization != null && organization.isExternal() && organization.getOrganizationID() != null) {
			organizationId = organization.getOrganizationID();
		}
		return PROVIDER_KEY_PREFIX + organizationId + ":" + providerId;
	}

	/**
	 * @return True if an image is cached under the key.
	 */
	public static boolean hasImageCached(@Nullable String key) {
		return !StringUtil.isNullOrEmpty(key) && sCache.get(key) != null;
	}

	/**
	 * @return The image cached under the key, or null.
	 */
	@Nullable
	public static BitmapDrawable getCachedImage(@Nullable String key) {
		if (StringUtil.isNullOrEmpty(key)) {
			return null;
		}
		return sCache.get(key);
	}

	/**
	 * Caches the image under the key. A null or empty key or a null image is not cached.
	 */
	public static void putImage(@Nullable String key, @Nullable BitmapDrawable image) {
		if (StringUtil.isNullOrEmpty(key) || image == null) {
			return;
		}
		sCache.put(key, image);
	}
}
