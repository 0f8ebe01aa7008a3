package epic.mychart.android.library.prelogin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.preference.PreferenceManager;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.utilities.Storage;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as the splash screen on startup (logo).
 */
public class SplashActivity extends PreLoginMyChartActivity {

    // Phonebook key holding the minimum supported Android app version.
    private static final String ANDROID_MIN_VERSION_TAG = "MinAndroidVersion";


    private final ArrayList<WebServer> _preferredList = new ArrayList<>(1);  // List of preferred organizations
    /**
     * Two triggers call launchIntentIfReady, the splash delay and selectServer; the first only
     * flips this flag, so the login screen starts once both are done.
     */
    private AtomicBoolean _readyToContinue = new AtomicBoolean(false);
    private String _serverId;
    private int _selectedPosition = 0;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_splash);

        // This runs before anything is scheduled so a duplicate task finishes without posting the
        // delay or loading the phonebook.
        killTaskIfDuplicate();
        if (!isFinishing()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchIntentIfReady();
                }
            }, getResources().getInteger(R.integer.wp_splash_delay_millis));

            // _serverId must be set before the phonebook callback reads it in
            // checkPhoneBookMinVersion.
            getServer();
            checkPhoneBookMinVersion();
        }

        // Initializes the app preferences (for use in device-specific settings)
        PreferenceManager.setDefaultValues(this, R.xml.wp_preferences, false);
    }

    /**
     * If the activity is brought front from the notification tray, duplicate tasks are created, which can cause issues
     * with BackgroundUpdateActivity. If this is the case, end the current task.
     */
    private void killTaskIfDuplicate() {
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) > 0) {
            finish();
        }
    }

    /**
     * Checks the phonebook minimum app version prior to continuing with the login flow
     */
    private void checkPhoneBookMinVersion() {
        PhoneBookService.getPhonebook(SplashActivity.this, new PhoneBookService.IGetPhonebookCallback() {
            @Override
            public void onGetPhonebook(ObjectList<WebServer> webServerList) {
                HashMap<String, String> mychartPhonebookValues = webServerList.getExtraElements();

                // Check to make sure the current version of the app meets the minimum allowed version.
                if (mychartPhonebookValues.containsKey(ANDROID_MIN_VERSION_TAG)) {
                    String minAppVersion = mychartPhonebookValues.get(ANDROID_MIN_VERSION_TAG);
                    if (!MyChartManager.isValidVersion(minAppVersion)) {
                        // On a version failure the stored phonebook is cleared and selectServer is
                        // never reached, so only the delay trigger fires and login never starts.
                        Storage.nixPhonebook();
                        displayOkAlert(R.string.wp_login_phonebookminversionerror, R.string.wp_login_phonebookminversiontitle, true);
                        return;
                    }
                }

                List<String> preferredList = PreLoginUtil.getPreferredOrgIdList(SplashActivity.this);
                // The configured or deep-linked ID goes last, behind the stored preferences, and
                // is added only if missing so no slot is duplicated.
                if (!StringUtil.isNullOrEmpty(_serverId) && preferredList.indexOf(_serverId) == -1) {
                    preferredList.add(_serverId);
                }

                selectServer(webServerList.getObjectList(), preferredList);
            }

            @Override
            public void onFailPhonebook(CallInformation callInformation) {
                phoneBookServiceDidFail(callInformation);
            }
        });
    }

    /**
     * Builds the list of preferred servers, in the order of the preferred organization IDs, and, if a server
     * ID was given, selects its position in that list.
     *
     * @param webServerList The list of organization servers.
     * @param preferredList The list of preferred organization IDs.
     */
    private void selectServer(List<WebServer> webServerList, List<String> preferredList) {
        // Slots are indexed by preference position, so the result follows preference order rather
        // than phonebook order. IDs with no matching server stay null and are dropped below. A
        // later server with the same org ID overwrites an earlier one.
        WebServer[] preferred = new WebServer[preferredList.size()];
        for (WebServer server: webServerList) {
            int index = preferredList.indexOf(server.getOrgId());
            if (index >= 0) {
                preferred[index] = server;
            }
        }

        for (WebServer preferredServer : preferred) {
            if (preferredServer != null) {
                _preferredList.add(preferredServer);
            }
        }

        // If _serverId is not among the matched servers, _selectedPosition stays 0.
        if (isServerSelected()) {
            int i = 0;
            for (WebServer server: _preferredList) {
                String orgId = server.getOrgId();
                if (_serverId.equals(orgId)) {
                    _selectedPosition = i;
                    break;
                }
                i++;
            }
        }

        // This is the phonebook half of the two triggers. The delay runnable supplies the other.
        launchIntentIfReady();
    }

    /**
     * Overrides do display the data. Not used in this PreLoginMyChartActivity.
     */
    @Override
    protected void displayData() {
    }

    /**
     * Overrides are loading the data. Not used in this PreLoginMyChartActivity
     */
    @Override
    protected void doLoad() {
    }

    /**
     * Overrides are the data is displayed. Not used in this PreLoginMyChartActivity.
     */
    @Override
    protected boolean isDataDisplayed() {
        return true;
    }

    /**
     * Overrides are the data is ready. Not used in this PreLoginMyChartActivity
     */
    @Override
    protected boolean isDataReady() {
        return true;
    }

    /**
     * Overrides save instance state. Not used in this PreLoginMyChartActivity
     */
    @Override
    protected void packInstanceState(Bundle state) {}

    /**
     * Overrides save non-configuration instance state. Not used in this PreLoginMyChartActivity
     */
    @Override
    protected Object packNonConfigurationInstance() {
        return null;
    }

    /**
     * Overrides the user interface. Not used in this PreLoginMyChartActivity
     */
    @Override
    protected void setupBasicLayout() {}

    /**
     * Overrides unpacking of instance state. Not used in this PreLoginMyChartActivity
     */
    @Override
    protected void unpackInstanceState(Bundle state) {}

    /**
     * Overrides unpacking of non-configuration instance state. Not used in this PreLoginMyChartActivity
     */
    @Override
    protected boolean unpackNonConfigurationInstance(Object data) {
        return false;
    }

    /*
     * Returns if a server id is set
     */
    protected boolean isServerSelected() {
        return !StringUtils.isNullOrWhiteSpace(_serverId);
    }

    /**
     * Get the Server id from the app configuration, deep link, or stored preferred organization
     */
    private void getServer() {
        // The branding ID wins. The deep link and the stored PrefOrgId are read only when it is
        // blank.
        _serverId = getString(R.string.Branding_OrganizationID);

        if (StringUtils.isNullOrWhiteSpace(_serverId)) {
            _serverId = "";
            Intent intent = getIntent();
            if (intent != null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String path = uri.getPath();
                    if (!StringUtils.isNullOrWhiteSpace(path)) {
                        // For the path "/login/orgid=ABC" the segments are "", "login" and
                        // "orgid=ABC", so _serverId becomes "ABC". The key match ignores case, a
                        // later matching segment replaces an earlier one, and anything after a
                        // second "=" is dropped.
                        String[] split = path.split("/");
                        for (String secondary : split) {
                            String[] secondarySplit = secondary.split("=");
                            if (secondarySplit.length > 1 && secondarySplit[0].equalsIgnoreCase("orgid")) {
                                _serverId = secondarySplit[1];

                                // Every matched ID is added to the preferred list, even one a
                                // later segment replaces.
                                PreLoginUtil.addWebServerToPreferred(_serverId);
                            }
                        }
                    }
                }
            }

            if (StringUtils.isNullOrWhiteSpace(_serverId)) {
                _serverId = Storage.getApplicationString("PrefOrgId", "");
            }
        }
    }

    // Launches the login screen on the second call, once both the splash delay and the phonebook load are done.
    private void launchIntentIfReady() {
        // getAndSet returns the old value, so the first call only marks readiness and any later
        // call launches.
        if (_readyToContinue.getAndSet(true)) {

            markAsDone();

            Intent intent = LoginActivity.makeIntent(this, _selectedPosition, _preferredList);
            startActivity(intent);
        }
    }
}
