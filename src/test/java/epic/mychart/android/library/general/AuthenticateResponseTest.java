/*
 * Parses login answers from XML through parse(), which wraps the given child elements in the
 * response element, with its namespace and a ShowTerms of None. Status names map to login results,
 * and an unknown or empty name is read as a server error. The two-step status is read by number or
 * by name. Timeouts given in minutes come back in milliseconds, and a timeout that is not a number
 * reads as zero.
 */
package epic.mychart.android.library.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.prelogin.AuthenticationService.LoginResult;
import epic.mychart.android.library.utilities.XmlUtil;

/** The login's answer: statuses by name, the two-step status by number or name, minutes to milliseconds. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticateResponseTest
{
    private static AuthenticateResponse parse(String children)
    {
        return XmlUtil.parseObject("<AuthenticateResponse xmlns=\"urn:Epic-com:MyChartMobile.2010.Services\">" + children
                + "<ShowTerms>None</ShowTerms></AuthenticateResponse>", "AuthenticateResponse", AuthenticateResponse.class);
    }

    @Test
    public void statusesTimeoutsAndTheTwoStepStatusAreRead()
    {
        AuthenticateResponse response = parse("<Status>MaxAttemptsExceeded</Status><DeviceTimeout>20</DeviceTimeout>"
                + "<TicketTimeout>x</TicketTimeout><TwoFactorStatus>6</TwoFactorStatus><TwoFactorAllowedDestinations>1,2</TwoFactorAllowedDestinations>"
                + "<EnabledFeatures><string>INBOX</string><string>LABS</string></EnabledFeatures><Available2017Features>64</Available2017Features>");
        assertEquals(LoginResult.MaxAttemptsExceeded, response.getStatus());
        // The device timeout of 20 minutes is 20 × 60 × 1000 = 1,200,000 milliseconds.
        assertEquals(20 * 60 * 1000, response.getDeviceTimeout());
        // The text x is not a number, so the ticket timeout reads as 0.
        assertEquals(0, response.getTicketTimeout());
        // The number 6 maps to MustChoose here, while 4 below maps to Unknown.
        assertEquals(AuthenticateResponse.TfaLoginStatus.MustChoose, response.TwoFactorStatus());
        assertEquals("1,2", response.getTwoFactorAllowedDestinations());
        assertTrue(response.getEnabled().contains("LABS"));
        // The feature mask is kept as the number given.
        assertEquals(64, response.getAvailable2017Features());

        assertEquals(AuthenticateResponse.TfaLoginStatus.CodeSent, parse("<TwoFactorStatus>CodeSent</TwoFactorStatus>").TwoFactorStatus());
        assertEquals(AuthenticateResponse.TfaLoginStatus.Unknown, parse("<TwoFactorStatus>4</TwoFactorStatus>").TwoFactorStatus());
        // A status the app does not know, or none, is a server error.
        assertEquals(LoginResult.LoginServerError, parse("<Status>Sleeping</Status>").getStatus());
        assertEquals(LoginResult.LoginServerError, parse("<Status></Status>").getStatus());
    }
}
