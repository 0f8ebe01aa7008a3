package epic.mychart.android.library.images;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * An image source for a provider's photo, which is either at the image URL or stored on the server (the blob) under
 * the provider's ID.
 */
public interface IProviderImageSource extends ICacheableImageSource {
	/**
	 * @return True if the server stores the provider's photo, to be fetched by provider ID rather than by URL.
	 */
	boolean hasProviderImageOnBlob();

	/**
	 * @return The provider's ID.
	 */
	String getProviderId();

	/**
	 * @return The organization the provider belongs to, or null for the user's own.
	 */
	OrganizationInfo getOrganization();
}
