/*
 * Builds the device sign-in request, which sends an authentication token with the username, device
 * id and app id under an AuthenticateDeviceRequest root. It replaces the base getXml so that the
 * tags come in the order Username, DeviceID, token, AppID. It also uses its own fallback app id
 * when the app is not branded.
 */
package epic.mychart.android.library.general;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.ThisDevice;

import java.io.IOException;

/**
 * Used to pass authentication token to the server to authenticate a device.
 */
public class AuthenticateDeviceRequest extends AuthenticateRequest {
    /**
     * Kept here because the base fields are private. _username is the value as given, without the
     * trim that the base constructor applies.
     */
    private final String _username;
    private final String _authToken;

    public AuthenticateDeviceRequest(final String username, final String authToken) {
        super(username, authToken);
        _username = username;
        _authToken = authToken;
    }

    /**
     * Convert the request to XML to transport to the server
     */
    @Override
    public String getXml(CustomAsyncTask.Namespace namespace) throws IOException {
        CustomXmlSerializer writer = new CustomXmlSerializer(namespace);
        writer.startDocument();
        writer.startTag(getAuthRequestRootTag());

        writer.writeTag("Username", this._username);
        writer.writeTag("DeviceID", ThisDevice.id());
        writer.writeTag(getAuthTokenTag(), this._authToken);
        // Branded apps send their own id; others send a fixed identifier, which differs from the
        // one in the base class.
        writer.writeTag("AppID", MyChartManager.isBrandedApp() ? MyChartManager.getAppId() : "EpicMyChart-Android");

        writer.endTag(getAuthRequestRootTag());
        writer.endDocument();

        return writer.toString();
    }

    @Override
    String getAuthRequestRootTag() { return "AuthenticateDeviceRequest"; }

    @Override
    String getAuthTokenTag() { return "AuthenticationToken"; }
}
