package epic.mychart.android.library.images;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;

import java.io.IOException;

/**
 * The request for a provider's photo stored on the server (Shared/GetProviderBlobPhoto, 2016).
 */
public class ProviderBlobImageRequest {
	private final String _providerId;
	private final OrganizationInfo _organization;

	/**
	 * @param providerId The provider's ID.
	 * @param organization The provider's organization, or null for the user's own.
	 */
	public ProviderBlobImageRequest(String providerId, OrganizationInfo organization) {
		_providerId = providerId;
		_organization = organization;
	}

	/**
	 * @return The request body:
	 * {@code <GetProviderPhotoBlobRequest><ProviderID/>[<IsExternal/><OrgID/>]</GetProviderPhotoBlobRequest>}, the
	 * organization fields only for a provider of an external organization.
	 */
	public String getXml() throws IOException {
		CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2016_Service);
		serializer.startDocument();
		serializer.startTag("GetProviderPhotoBlobRequest");
		serializer.writeTag("ProviderID", _providerId);
		if (_organization != null && _organization.isExternal()) {
			serializer.writeTag("IsExternal", "true");
			serializer.writeTag("OrgID", _organization.getOrganizationID());
		}
		serializer.endTag("GetProviderPhotoBlobRequest");
		serializer.endDocument();
		return serializer.toString();
	}
}
