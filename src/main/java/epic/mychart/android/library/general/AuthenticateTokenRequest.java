/*
 * Specializes AuthenticateRequest with root tag "AuthenticateTokenRequest" and token tag "Token",
 * passing client and client id through unchanged.
 */
package epic.mychart.android.library.general;

public class AuthenticateTokenRequest extends AuthenticateRequest {
    public AuthenticateTokenRequest(String client, String clientId) {
        super(client, clientId);
    }

    @Override
    String getAuthRequestRootTag() {
        return "AuthenticateTokenRequest";
    }

    @Override
    String getAuthTokenTag()
    {
        return "Token";
    }
}
