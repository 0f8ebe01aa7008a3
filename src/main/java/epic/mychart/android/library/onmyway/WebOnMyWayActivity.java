package epic.mychart.android.library.onmyway;

import android.net.Uri;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.geofence.AppointmentLocationManager;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.WebPageService;

import java.io.IOException;
import java.util.Set;

/**
 * An Activity class used for the On My Way feature
 */
public class WebOnMyWayActivity extends JavaScriptWebViewActivity {
    private static final String ONMYWAY_KEY = "OnMyWay";
    private static final String AUDIT_COMMENT = "for on my way";

    /**
     * Prepares the title and loader, then asks for the On My Way login token. The web view is
     * built only after a response gives a non-blank base URL.
     */
    @Override
    protected void onIntentReceive() {
        _buttonCode = 1;
        _viewTitle = BaseFeatureType.ONMYWAY.getName(this);
        _loader = findViewById(R.id.Loading_Container);

        try {
            //Get the login token for On My way
            WebPageService.getLoginToken(ONMYWAY_KEY, null, true, new WebPageService.IOnGetLoginTokenListener() {
                        @Override
                        public void onGetLoginToken(String response) {
                            parseLoginTokenResponse(response);

                            // _baseUrl is filled by parseLoginTokenResponse just above. A null or
                            // blank value means the response lacked the expected data, so the
                            // screen finishes with a server error instead of loading.
                            if (!StringUtils.isNullOrWhiteSpace(_baseUrl)) {
                                //Build the base On My Way url
                                buildWebView();
                            }
                            else {
                                //Didn't get the data we expected
                                finishOnServerError();
                            }
                        }

                        @Override
                        public void onNotGetLoginToken(CallInformation callInformation) {
                            handleFailedTask(callInformation, true);
                        }
                    }
            );
        }
        catch (IOException ex) {
            // An IOException thrown while starting the request is wrapped in a CallInformation. It
            // then takes the same failure path as onNotGetLoginToken.
            CallInformation callInformation = new CallInformation();
            callInformation.setException(ex);
            handleFailedTask(callInformation, true);
        }
    }

    @Override
    protected void closeWebView() {
        // Before the base close runs, cached alerts for the current patient are invalidated and
        // the appointment region is updated.
        AlertsManager.getInstance().invalidateAlertsForPatient(this, Session.getCurrentPatient());
        AppointmentLocationManager.updateRegion(this);
        super.closeWebView();
    }

    /**
     * The OnMyWay page uses a destination for directions the user must travel to get there.
     * This captures the URL and requests directions to the destination instead of loading it in the web view.
     *
     * @param url The URL clicked
     * @return true if the click has been handled
     */
    @Override
    protected boolean shouldInterceptUrlLoading(Uri url) {
        Set<String> parameterNames = url.getQueryParameterNames();
        String destination = url.getQueryParameter("destination");

        // Only links with a non-null destination parameter are turned into a directions request.
        // Returning false lets the web view load any other URL normally.
        if (parameterNames.contains("destination") && destination != null) {
            //This is for directions!
            GenericUtil.getDirectionsToAddress(this, destination, AUDIT_COMMENT, _webView);
            return true;
        }

        return false;
    }

    @Override
    protected void setupBasicLayout() {
        setTitle(_viewTitle);
    }
}
