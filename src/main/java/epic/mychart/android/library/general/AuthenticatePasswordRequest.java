package epic.mychart.android.library.general;

/**
 * Used to prepare XML from username and password to send to the server.
 */
public class AuthenticatePasswordRequest extends AuthenticateRequest {

    /**
     * Uses the base getXml, so the password is sent under a Password tag inside an Authenticate
     * root.
     */
    public AuthenticatePasswordRequest(final String username, final String password) {
        super(username, password);
    }

    @Override
    String getAuthRequestRootTag() { return "Authenticate"; }

    @Override
    String getAuthTokenTag() { return "Password"; }
}
