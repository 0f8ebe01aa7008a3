/*
 * Web view screen that opens a MyChart page for a named mode. MakeCustomModeIntent puts the mode
 * and the screen title into the launching intent. onIntentReceive reads them and asks
 * WebPageService for the page URL, and builds the web view only after that URL arrives. Before the
 * page loads, the hosts returned by the service and the URL's own host are added to the allowed
 * list. Single sign-on post data is attached when the response asks for a POST.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.webapp.WebPageService;

import java.util.HashMap;

public class CustomWebModeJumpActivity extends JavaScriptWebViewActivity
{
    private static final String EXTRA_ACTIVITY_NAME = "extraActivity";
    private static final String EXTRA_MODE = "extraMode";

    @Override
    protected void onIntentReceive()
    {
        super.onIntentReceive();
        _buttonCode = 1;
        _loader = findViewById(R.id.Loading_Container);

        Bundle extras = getIntent().getExtras();
        HashMap<String, String> params = new HashMap<>();

        // Needs an intent built by MakeCustomModeIntent: without the mode extra, mode is null and
        // mode.equals throws.
        String mode = extras.getString(EXTRA_MODE);
        _viewTitle = extras.getString(EXTRA_ACTIVITY_NAME);

        // Only the symptom checker mode sends the isXorgFeatureAvailable flag, as "true" or
        // "false".
        if (mode.equals("symptomchecker"))
        {
            params.put("isXorgFeatureAvailable", Boolean.toString(TelemedicineUtil.isXorgFeatureAvailable()));
        }

        WebPageService.createCustomMyChartUrlForMode(mode, params, new WebPageService.ICreateMyChartUrlCallback()
        {
            @Override
            public void onUrlCreated(WebPageService.IMyChartUrlResponse response)
            {
                for (String allowedHost : response.getAllowedHosts())
                {
                    addAllowedHost(allowedHost);
                }

                _baseUrl = response.getMyChartUrl();
                // The base URL's own host is allowed even if the service did not list it, so the
                // first page can load.
                addAllowedHost(Uri.parse(_baseUrl).getHost());

                if (response.isSsoPost())
                {
                    _postData = response.getUriEncodedSsoPostData();
                }

                // Runs last, so the allowed hosts, _baseUrl and any SSO post data are all set
                // before the web view is built.
                buildWebView();
            }

            @Override
            public void onUrlCreationFailed(CallInformation callInfo)
            {
                displayServerErrorAlert(true, callInfo);
            }
        });
    }

    /**
     * Builds the only intent shape onIntentReceive accepts: the title goes under
     * EXTRA_ACTIVITY_NAME and the mode under EXTRA_MODE.
     */
    public static Intent MakeCustomModeIntent(Context context, final String viewActivityName, final String customMode)
    {
        Intent customIntent = new Intent(context, CustomWebModeJumpActivity.class);

        customIntent.putExtra(EXTRA_ACTIVITY_NAME, viewActivityName);
        customIntent.putExtra(EXTRA_MODE, customMode);
        return customIntent;
    }

    @Override
    protected void setupBasicLayout()
    {
        // Uses the title read from the intent extras instead of a fixed string resource.
        setTitle(_viewTitle);
    }
}
