package epic.mychart.android.library.evisit;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.webapp.WebPageService;

import java.io.IOException;

/**
 * Shows the eVisit (OnDemand) workflow of the organization's web site in a web view, loaded only
 * after a login token for the eVisit mode has been fetched.
 */
public class EVisitWebViewActivity extends JavaScriptWebViewActivity
{
    private static final String EVISIT_KEY = "evisit";

    @Override
    protected void onIntentReceive()
    {
        _buttonCode = 1;
        _viewTitle = BaseFeatureType.EVISIT.getName(this);
        _loader = findViewById(R.id.Loading_Container);

        try
        {
            WebPageService.getLoginToken(EVISIT_KEY, null, true, new WebPageService.IOnGetLoginTokenListener()
            {
                @Override
                public void onGetLoginToken(String response)
                {
                    // A blank base URL after parsing ends the screen with a server error.
                    parseLoginTokenResponse(response);
                    if (!StringUtils.isNullOrWhiteSpace(_baseUrl))
                    {
                        buildWebView();
                    }
                    else
                    {
                        finishOnServerError();
                    }
                }

                @Override
                public void onNotGetLoginToken(CallInformation callInformation)
                {
                    handleFailedTask(callInformation, true);
                }
            });
        }
        catch (IOException e)
        {
            handleFailedTask(new CallInformation(e), true);
        }
    }

    @Override
    protected void setupBasicLayout()
    {
        setTitle(_viewTitle);
    }
}
