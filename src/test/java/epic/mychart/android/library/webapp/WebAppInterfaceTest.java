package epic.mychart.android.library.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.api.webview.WPAPIWebViewManager;

/** The page's messages through the "Android" bridge, and what the host may add to the pages' requests. */
@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest
{
    @After
    public void clear()
    {
        WebPageService.removeAllHttpHeaderFields();
    }

    @Test
    public void thePagesAnswersAreFoundUnlessFalsyAPathUnlessBlankAndCloseShowsOnlyAMessageGiven()
    {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        WebAppInterface bridge = new WebAppInterface(screen);
        List<String> heard = new ArrayList<>();
        bridge.findElement("1");
        bridge.setElementFindListener(new WebAppInterface.IOnElementFindListener()
        {
            @Override
            public void onElementFound()
            {
                heard.add("found");
            }

            @Override
            public void onElementNotFound()
            {
                heard.add("not found");
            }
        });
        bridge.setPathGetListener(new WebAppInterface.IOnPathGetListener()
        {
            @Override
            public void onPathGot(String path)
            {
                heard.add(path);
            }

            @Override
            public void onPathNotGot()
            {
                heard.add("no path");
            }
        });
        for (String answer : new String[]{"false", "0", "null", "", "1", "[object HTMLDivElement]", "true"})
        {
            bridge.findElement(answer);
        }
        bridge.getUriPath(" ");
        bridge.getUriPath("/MyChart/Home/Logout");
        assertEquals("[not found, not found, not found, not found, found, found, found, no path, /MyChart/Home/Logout]", heard.toString());

        bridge.closeWindow();
        assertTrue(screen.isFinishing());
        assertNull(ShadowToast.getLatestToast());
        bridge.closeWindow("Your e-visit was sent.");
        assertEquals("Your e-visit was sent.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theHostMayNotSetTheOrgsOwnHeadersTheUserAgentOrEmptyOnes()
    {
        for (String name : new String[]{"X-Epic-Client", "epic-id", "Epicure", " User-Agent ", "", " "})
        {
            assertFalse(name, WPAPIWebViewManager.setHttpHeaderField(name, "v"));
        }
        assertFalse(WPAPIWebViewManager.setHttpHeaderField("X-Clinic-Site", ""));
        assertTrue(WPAPIWebViewManager.setHttpHeaderField("X-Clinic-Site", "north"));
        assertTrue(WPAPIWebViewManager.setHttpHeaderField("X-Clinic-Site", "south"));
        WPAPIWebViewManager.removeHttpHeaderField("x-clinic-site");
        assertEquals(Collections.singletonMap("X-Clinic-Site", "south"), WPAPIWebViewManager.getAllHttpHeaderFields());
    }

    @Test
    public void aCustomModeUrlNeedsAModeAndALogin()
    {
        List<WPError> errors = new ArrayList<>();
        WPAPIWebViewManager.IWPCreateMyChartUrlCallback callback = new WPAPIWebViewManager.IWPCreateMyChartUrlCallback()
        {
            @Override
            public void onUrlCreated(WPAPIWebViewManager.IWPMyChartUrlResponse response)
            {
                throw new AssertionError(response.getMyChartUrl());
            }

            @Override
            public void onUrlCreationFailed(WPError error)
            {
                errors.add(error);
            }
        };
        assertNull(WPAPIWebViewManager.createCustomMyChartUrlForMode(" ", Collections.emptyMap(), callback));
        assertNull(WPAPIWebViewManager.createCustomMyChartUrlForMode("symptomchecker", Collections.emptyMap(), callback));
        assertEquals(WPError.WPErrorType.GENERIC_FAILURE, errors.get(0).getErrorType());
        assertEquals(WPError.WPErrorType.NOT_AUTHENTICATED, errors.get(1).getErrorType());
    }
}
