package epic.mychart.android.library.images;

import epic.mychart.android.library.utilities.Session;

/**
 * Tells which image features the server offers.
 */
public class ImageService {
	private ImageService() {
	}

	/**
	 * @return True if the server offers provider photos (a 2016 feature).
	 */
	public static boolean isProviderPhotosEnabled() {
		return Session.hasUiRedesignFeaturesAvailable();
	}
}
