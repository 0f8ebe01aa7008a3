/*
 * Base for sign-in requests. Subclasses name the root element and the credential tag, and getXml
 * wraps the username, credential, device id and app id in that root as a complete XML document.
 */
package epic.mychart.android.library.general;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.ThisDevice;

import java.io.IOException;

/**
 * Used to prepare XML from username and authentication token to send to the server.
 */
public abstract class AuthenticateRequest {
    private final String _username;
    private final String _authToken;

    AuthenticateRequest(final String username, final String authToken) {
        // trim removes spaces around the username; a null username throws NullPointerException
        // here. The credential is stored unchanged.
        _username = username.trim();
        _authToken = authToken;
    }

    /**
     * Convert the request to XML to transport to the server
     */
    public String getXml(CustomAsyncTask.Namespace namespace) throws IOException {
        CustomXmlSerializer writer = new CustomXmlSerializer(namespace);
        writer.startDocument();

        // The same getter opens and closes the root, so a subclass's tag is used at both ends.
        writer.startTag(getAuthRequestRootTag());
        writer.writeTag("Username", this._username);
        writer.writeTag(getAuthTokenTag(), this._authToken);
        writer.writeTag("DeviceID", ThisDevice.id());
        // Branded apps send their own app id; otherwise a fixed value is sent.
        writer.writeTag("AppID", MyChartManager.isBrandedApp() ? MyChartManager.getAppId() : "2");
        writer.endTag(getAuthRequestRootTag());

        writer.endDocument();

        return writer.toString();
    }

    /**
     * Package-private, so only subclasses in this package can supply the tags.
     */
    abstract String getAuthRequestRootTag();

    abstract String getAuthTokenTag();
}
