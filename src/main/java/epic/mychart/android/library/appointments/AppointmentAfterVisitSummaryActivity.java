/*
 * Shows the after-visit summary for one past appointment, identified by a DAT string and an
 * optional OrganizationInfo. makeIntent packs both into extras, onCreate reads them back from the
 * intent or from a saved bundle, and doLoad fetches the encounter through AppointmentService. When
 * the encounter arrives, displayData picks one of three outcomes: a single-PDF fragment, a notes
 * fragment that reports PDF taps back through onPdfClicked, or a hand-off to the mobile-optimized
 * web view activity. After display, markAvsViewed may record the visit in application storage and
 * then refreshes alerts for the current patient.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Crypto;
import epic.mychart.android.library.utilities.Secrets;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.Storage;

import java.util.HashSet;
import java.util.Set;

/**
 * An activity that displays the AppointmentAfterVisitSummary info
 */
public class AppointmentAfterVisitSummaryActivity extends TitledMyChartActivity implements AppointmentAvsNotesFragment.IOnAvsPdfClickedListener
{
    /**
     * The same key is used for the launch intent extra and for the saved-instance bundle, so both
     * restore paths in onCreate read one key.
     */
    private static final String EXTRA_APPOINTMENT_DAT_KEY = "epic.mychart.android.library.appointments$Appointment";
    private static final String EXTRA_APPOINTMENT_ORG_KEY = "epic.mychart.android.library.appointments$AppointmentOrg";
    /**
     * DAT of the appointment to load; doLoad returns without a request while this is null.
     */
    String _aptDat;
    OrganizationInfo _orgInfo;
    /**
     * Stays null until onGetEncounter accepts an encounter, which is why displayData and
     * packInstanceState both check it.
     */
    PastAppointment _appointment;
    AppointmentAvsNotesFragment _avsNotesFragment;
    AppointmentAvsPdfFragment _avsPdfFragment;
    View _loadingView;
    TextView tvWarning;
    /**
     * These two flags are only read by isDataDisplayed and isDataReady. _isDataLoaded is set by
     * the success callback and _isDataDisplayed at the end of displayData.
     */
    boolean _isDataDisplayed;
    boolean _isDataLoaded;

    public static Intent makeIntent(Context context, String apptDat, OrganizationInfo orgInfo)
    {
        // Stays null when the VISITSUMMARY feature is off, so callers must null-check the result
        // before starting it.
        Intent intent = null;
        if (Session.isFeatureEnabled("VISITSUMMARY"))
        {
            intent = new Intent(context, AppointmentAfterVisitSummaryActivity.class);
            intent.putExtra(EXTRA_APPOINTMENT_DAT_KEY, apptDat);
            intent.putExtra(EXTRA_APPOINTMENT_ORG_KEY, orgInfo);
        }

        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On first launch the values come from the intent; after recreation they come from the
        // bundle written by packInstanceState.
        if (savedInstanceState == null)
        {
            _aptDat = getIntent().getStringExtra(EXTRA_APPOINTMENT_DAT_KEY);
            _orgInfo = getIntent().getParcelableExtra(EXTRA_APPOINTMENT_ORG_KEY);
        }
        else
        {
            _aptDat = savedInstanceState.getString(EXTRA_APPOINTMENT_DAT_KEY);
            _orgInfo = savedInstanceState.getParcelable(EXTRA_APPOINTMENT_ORG_KEY);
        }

        // Without a DAT there is nothing to load, so the activity closes itself.
        if (_aptDat == null)
        {
            finish();
        }

        // After recreation the fragment manager can restore a fragment into avs_pdf_content while
        // the fragment fields are null again. Removing it here keeps displayData from adding a
        // second copy.
        hideDisplay();
    }


    @Override
    protected int layoutID()
    {
        return R.layout.wp_apt_avs_activity;
    }


    @Override
    protected Object packNonConfigurationInstance()
    {
        // Nothing is carried across configuration changes through this path; the DAT and
        // organization travel through packInstanceState instead.
        return null;
    }


    @Override
    protected boolean unpackNonConfigurationInstance(Object data)
    {
        return false;
    }


    @Override
    protected void doLoad()
    {
        if (_aptDat == null)
        {
            return;
        }

        // Final copies let the anonymous listener capture the values as they were when the request
        // was made.
        final String dat = _aptDat;
        final OrganizationInfo orgInfo = _orgInfo;

        AppointmentService.getPastAppointmentEncounter(dat, orgInfo, new AppointmentService.IOnGetPastAppointmentEncounterListener()
        {
            @Override
            public void onGetEncounter(PastAppointment appointment)
            {
                // The blank CSN and DAT check only applies to external organizations. With a null
                // orgInfo or an internal one, the encounter is always accepted.
                if (orgInfo != null && orgInfo.isExternal() && StringUtils.isNullOrWhiteSpace(appointment.getCsn()) && StringUtils.isNullOrWhiteSpace(appointment.getDat()))
                {
                    // A null CSN and DAT means we can't match this encounter and
                    // we should display the appointment details unavailable alert
                    displayDetailsUnavailableError(orgInfo, true);
                }
                else
                {
                    // The requested DAT is written onto the appointment, so packInstanceState
                    // later saves the DAT that was asked for rather than whatever the response
                    // carried.
                    appointment.setDat(dat);
                    appointment.setFullyLoaded(true);
                    _appointment = appointment;
                    _appointment.setOrganizationInfo(orgInfo);
                    _isDataLoaded = true;

                    displayData();
                }
            }


            @Override
            public void onNotGetEncounter(CallInformation callInformation)
            {
                handleFailedTask(callInformation, true);
            }
        });
    }


    @Override
    protected void packInstanceState(Bundle savedInstanceState)
    {
        // Once loaded, the appointment's DAT and organization are saved; before that, the original
        // intent extras are saved so a reload can still happen.
        if (_appointment != null)
        {
            savedInstanceState.putString(EXTRA_APPOINTMENT_DAT_KEY, _appointment.getDat());
            savedInstanceState.putParcelable(EXTRA_APPOINTMENT_ORG_KEY, _appointment.getOrganizationInfo());
        }
        else
        {
            savedInstanceState.putString(EXTRA_APPOINTMENT_DAT_KEY, getIntent().getStringExtra(EXTRA_APPOINTMENT_DAT_KEY));
            savedInstanceState.putParcelable(EXTRA_APPOINTMENT_ORG_KEY, getIntent().getParcelableExtra(EXTRA_APPOINTMENT_ORG_KEY));
        }
    }


    @Override
    protected void unpackInstanceState(Bundle savedInstanceState)
    {
        _aptDat = savedInstanceState.getString(EXTRA_APPOINTMENT_DAT_KEY);
        _orgInfo = savedInstanceState.getParcelable(EXTRA_APPOINTMENT_ORG_KEY);
    }


    @Override
    protected void setupBasicLayout()
    {
        setTitle(getResources().getString(R.string.wp_after_visit_summary));
        View root = findViewById(R.id.wp_root);
        root.setBackgroundColor(Session.getBackgroundColor());

        _loadingView = findViewById(R.id.wp_appointment_loading);
        tvWarning = (TextView) findViewById(R.id.wp_avs_warning_message);
    }


    private void hideDisplay()
    {
        // Looks up whatever fragment currently occupies the shared content container, whichever
        // type it is.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.avs_pdf_content);
        if (fragment != null && !isDestroyed())
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commit();

            getSupportFragmentManager().executePendingTransactions();
        }
    }


    @Override
    protected void displayData()
    {
        // Until the encounter is loaded nothing changes, and the loading view stays visible.
        if (_appointment != null)
        {
            _loadingView.setVisibility(View.GONE);

            // Example: one PDF shows the PDF fragment, the warning header and the file name as the
            // title. Three PDFs show the notes fragment. Zero or null PDFs open the web view when
            // MO content and the feature are available, and otherwise show the notes fragment.
            if (_appointment.getAvsPdfs() != null && _appointment.getAvsPdfs().size() > 0)
            {
                if (_appointment.getAvsPdfs().size() == 1)
                {
                    // The null check keeps repeated displayData calls from stacking fragments.
                    // commitAllowingStateLoss avoids the exception commit throws if this callback
                    // runs after the state was saved, and executePendingTransactions applies the
                    // change at once.
                    if (_avsPdfFragment == null && !isDestroyed())
                    {
                        _avsPdfFragment = AppointmentAvsPdfFragment.newInstance(_appointment.getAvsPdfs().get(0));
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.avs_pdf_content, _avsPdfFragment);
                        transaction.commitAllowingStateLoss();

                        getSupportFragmentManager().executePendingTransactions();
                    }

                    tvWarning.setText(CustomStrings.get(this, CustomStrings.StringType.AvsPdfWarningHeader));
                    tvWarning.setVisibility(View.VISIBLE);

                    setTitle(_appointment.getAvsPdfs().get(0).getFileName());
                }
                else
                {
                    if (_avsNotesFragment == null && !isDestroyed())
                    {
                        _avsNotesFragment = AppointmentAvsNotesFragment.newInstance(_appointment);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.avs_pdf_content, _avsNotesFragment);
                        transaction.commitAllowingStateLoss();

                        getSupportFragmentManager().executePendingTransactions();
                    }
                }
            }
            else if (_appointment.hasMOAVS() && Session.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.MO_HAPPYTOGETHER))
            {
                // AppointmentAvsWebViewActivity is an activity that displays the AVS mobile optimized content
                // Once that activity is visible, we want to kill this activity
                startActivity(AppointmentAvsWebViewActivity.makeAvsWebViewIntent(this, _appointment.getCsn(), _orgInfo));
                // Execution continues after finish, so _isDataDisplayed is still set and
                // markAvsViewed still runs for the web view path.
                finish();
            }
            else
            {
                if (_avsNotesFragment == null && !isDestroyed())
                {
                    _avsNotesFragment = AppointmentAvsNotesFragment.newInstance(_appointment);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.avs_pdf_content, _avsNotesFragment);
                    transaction.commitAllowingStateLoss();

                    getSupportFragmentManager().executePendingTransactions();
                }
            }

            _isDataDisplayed = true;

            // The AVS counts as viewed whenever an appointment is displayed, whichever of the
            // three views was chosen.
            markAvsViewed();
        }
    }


    @Override
    protected boolean isDataDisplayed()
    {
        return _isDataDisplayed;
    }


    @Override
    protected boolean isDataReady()
    {
        return _isDataLoaded;
    }


    @Override
    public void onPdfClicked(int position)
    {
        // position must be a valid index into getAvsPdfs, and _appointment must already be loaded,
        // or this call fails.
        Intent intent = AppointmentAvsPdfActivity.makeIntent(this, _appointment.getAvsPdfs().get(position));
        startActivity(intent);
    }


    private void displayDetailsUnavailableError(OrganizationInfo orgInfo, boolean loading)
    {
        // This counts as the user's own record only when the user is a patient viewing patient
        // index 0; every other case uses the proxy messages, which add the current patient's
        // nickname.
        if (Session.getUser().isPatient() && Session.getPatientIndex() == 0)
        {
            // Show regular unavailable error
            if (orgInfo != null && !StringUtils.isNullOrWhiteSpace(orgInfo.getOrganizationName()))
            {
                // If org info exists, show error that includes org name
                String detailsErrorMessage = getBaseContext().getString(R.string.wp_alert_message_appt_details_not_available_org, orgInfo.getOrganizationName());
                String titleString = getBaseContext().getString(R.string.wp_alert_title_details_not_available);
                displayOkAlert(detailsErrorMessage, titleString, loading, false);
            }
            else
            {
                // No organization information. Show generic error.
                displayOkAlert(R.string.wp_alert_message_appt_details_not_available,
                        R.string.wp_alert_title_details_not_available,
                        loading, false);
            }
        }
        else
        {
            if (orgInfo != null && !StringUtils.isNullOrWhiteSpace(orgInfo.getOrganizationName()))
            {
                // If org info exists, show error that includes org name
                String detailsErrorMessage = getBaseContext().getString(R.string.wp_alert_message_appt_details_not_available_org_proxy, orgInfo.getOrganizationName(),
                        Session.getCurrentPatient().getNickname());
                String titleString = getBaseContext().getString(R.string.wp_alert_title_details_not_available);
                displayOkAlert(detailsErrorMessage, titleString, loading, false);
            }
            else
            {
                // No organization information. Show generic error.
                String detailsErrorMessage = getBaseContext().getString(R.string.wp_alert_message_appt_details_not_available_proxy);
                String titleString = getBaseContext().getString(R.string.wp_alert_title_details_not_available);
                displayOkAlert(detailsErrorMessage, titleString, loading, false);
            }
        }
    }


    /**
     * Saves to preferences that this AVS Alert has been marked as viewed.
     */
    private void markAvsViewed()
    {
        // If the server does NOT support the "recent encounter alert"
        if (!Session.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.RECENT_ENCOUNTER_ALERT))
        {
            // Combines the server's org ID, the user's WPR ID and the current patient's account
            // ID, then encrypts the result, so each user and patient pair has its own viewed set.
            String key = Crypto.encrypt(Session.getServer().getOrgId() + "-" + Session.getUserWprId() + "-" + Session.getCurrentPatient().getAccountId() + "-AVS_Alert_Viewed", Secrets.SCRAMBLE_KEY);
            // Works on a copy, so the stored set is left untouched until setApplicationStringSet
            // writes the new one.
            Set<String> viewedSet = new HashSet<>(Storage.getApplicationHashSet(key));

            String value = _aptDat;
            // External visits are stored as "DAT-orgID" and internal ones as the bare DAT, so the
            // same DAT at two organizations is tracked separately.
            if (_orgInfo != null && _orgInfo.isExternal())
            {
                value += "-" + _orgInfo.getOrganizationID();
            }

            viewedSet.add(value);

            Storage.setApplicationStringSet(key, viewedSet);
        }

        // This runs whether or not the server supports the recent encounter alert, so cached
        // alerts are refreshed after every view.
        AlertsManager.getInstance().invalidateAlertsForPatient(this, Session.getCurrentPatient());
    }
}
