/*
 * Checks how WebServer entries parsed from phone-book XML resolve addresses that begin with ./ .
 * customServer stores a custom server URL in the default shared preferences. parse reads the first
 * WebServer from a fixed phone book. When the custom server's path ends in .XML, relative
 * addresses take its scheme, host and port, and absolute ones stay as given.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.utilities.XmlUtil;

/** The organizations' addresses: relative ones come from the custom phone book's server. */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest
{
    /**
     * One organization with a relative main URL, a relative sign-up option and an absolute
     * recovery option covers both kinds of address.
     */
    private static final String PHONE_BOOK = "<ArrayOfWebServer><WebServer><OrgID>ORG</OrgID><name>Org</name>"
            + "<url>./MyChart</url><ArrayOfOptions><Option><key>SignUpUrl</key><value>./MyChart/signup</value></Option>"
            + "<Option><key>PASSWORDRECOVERYURL</key><value>https://org.example/recover</value></Option></ArrayOfOptions>"
            + "</WebServer><MinAndroidVersion>8.1</MinAndroidVersion></ArrayOfWebServer>";

    private static void customServer(String url)
    {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is stored before parse reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.wp_key_preferences_custom_server), url).commit();
    }

    private static WebServer parse()
    {
        ObjectList<WebServer> list = XmlUtil.parseList(PHONE_BOOK, "WebServer", WebServer.class);
        return list.getObjectList().get(0);
    }

    @Test
    public void relativeAddressesTakeTheSchemeAndHostWithPortOfACustomPhoneBook()
    {
        // Only the scheme, host and port of this URL are kept. Its path is dropped and the
        // relative address is appended with its ./ left in place.
        customServer("http://10.1.2.3:8443/book/orgs.XML");
        WebServer server = parse();
        assertEquals("http://10.1.2.3:8443/./MyChart", server.getUrl());
        assertEquals("http://10.1.2.3:8443/./MyChart/signup", server.getSignUpUrl());
        assertEquals("https://org.example/recover", server.getPasswordRecoveryURL());
        // The branded item, built from app resources, resolves the same way.
        assertEquals("http://10.1.2.3:8443/./MyChart", WebServer.createBrandedServerItem(RuntimeEnvironment.getApplication()).getUrl());

        // A custom server that is not a phone book leaves them as they are.
        customServer("http://10.1.2.3:8443/MyChart");
        assertEquals("./MyChart", parse().getUrl());
    }
}
