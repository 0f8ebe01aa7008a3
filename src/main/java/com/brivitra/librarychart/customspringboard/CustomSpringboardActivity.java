/*
 * Builds the signed-in home screen. It has three parts: a list of feature entries filtered by the
 * WPAPI library's access checks, a side drawer for switching to the account's other patients, and
 * an alert badge that opens a popup of the current patient's alerts. Alerts for all patients are
 * fetched into mPatientAlerts on create and again whenever a local alert-invalidated broadcast
 * arrives; each fetch ends in updateOptions, which rebuilds both adapters and the badge from that
 * shared list and the current patient. Menu clicks come back as MainMenuItemOption values, and
 * drawer clicks come back as indexes into the patient list. The activity is also its own
 * push-notification listener, so status queries and changes it starts report back to its two
 * callback methods.
 */
package com.brivitra.librarychart.customspringboard;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.librarychart.LibraryChartBaseActivity;
import com.brivitra.librarychart.PreLoginMainActivity;
import com.brivitra.librarychart.R;
import com.brivitra.templategenericandroid.BannerMenuOption;
import com.brivitra.templategenericandroid.ItemMenuOption;
import com.brivitra.templategenericandroid.MenuAdapter;
import com.brivitra.templategenericandroid.MenuOption;

import epic.mychart.android.library.api.accountsettings.WPAPIAccountSettings;
import epic.mychart.android.library.api.alerts.IWPAlert;
import epic.mychart.android.library.api.alerts.IWPBillingAutopayErrorsAlert;
import epic.mychart.android.library.api.alerts.IWPBillingBalanceDueAlert;
import epic.mychart.android.library.api.alerts.IWPFastPassOfferAlert;
import epic.mychart.android.library.api.alerts.IWPFastPassOfferExpiredAlert;
import epic.mychart.android.library.api.alerts.IWPHealthRemindersAlert;
import epic.mychart.android.library.api.alerts.IWPInpatientLabsAlert;
import epic.mychart.android.library.api.alerts.IWPNewBillingStatementsAlert;
import epic.mychart.android.library.api.alerts.IWPNewInsuranceInvoicesAlert;
import epic.mychart.android.library.api.alerts.IWPNewLettersAlert;
import epic.mychart.android.library.api.alerts.IWPNewMessagesAlert;
import epic.mychart.android.library.api.alerts.IWPOutpatientLabsAlert;
import epic.mychart.android.library.api.alerts.IWPPaperlessSignupAlert;
import epic.mychart.android.library.api.alerts.IWPQuestionnaireRemindersAlert;
import epic.mychart.android.library.api.alerts.IWPRxRefillsDeliveredAlert;
import epic.mychart.android.library.api.alerts.IWPRxRefillsDueAlert;
import epic.mychart.android.library.api.alerts.IWPRxRefillsReadyAlert;
import epic.mychart.android.library.api.alerts.IWPRxRefillsReadyForPickupAlert;
import epic.mychart.android.library.api.alerts.IWPSchedulingTicketAlert;
import epic.mychart.android.library.api.alerts.IWPTelemedicineAlert;
import epic.mychart.android.library.api.alerts.IWPToDoChangeTaskAlert;
import epic.mychart.android.library.api.alerts.IWPTodoTasksAlert;
import epic.mychart.android.library.api.alerts.IWPUpcomingAppointmentsAlert;
import epic.mychart.android.library.api.alerts.IWPVisitSummaryAlert;
import epic.mychart.android.library.api.alerts.WPAPIAlerts;
import epic.mychart.android.library.api.appointments.WPAPIAppointments;
import epic.mychart.android.library.api.authentication.WPAPIAuthentication;
import epic.mychart.android.library.api.billing.WPAPIBilling;
import epic.mychart.android.library.api.campaigns.WPAPICampaigns;
import epic.mychart.android.library.api.evisit.WPAPIEVisit;
import epic.mychart.android.library.api.general.WPAPIMyChartLibrary;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.api.geolocation.IWPAppointment;
import epic.mychart.android.library.api.geolocation.WPAPIAppointmentLocationManager;
import epic.mychart.android.library.api.healthreminders.WPAPIHealthReminders;
import epic.mychart.android.library.api.healthsummary.WPAPIHealthSummary;
import epic.mychart.android.library.api.insurance.WPAPIInsurance;
import epic.mychart.android.library.api.letters.WPAPILetters;
import epic.mychart.android.library.api.medications.WPAPIMedications;
import epic.mychart.android.library.api.messages.WPAPIMessages;
import epic.mychart.android.library.api.onmyway.WPAPIOnMyWay;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.api.patient.WPAPIPatientManager;
import epic.mychart.android.library.api.premiumbilling.WPAPIPremiumBilling;
import epic.mychart.android.library.api.questionnaires.WPAPIQuestionnaires;
import epic.mychart.android.library.api.shareeverywhere.WPAPIShareEverywhere;
import epic.mychart.android.library.api.springboard.WPAPICareTeam;
import epic.mychart.android.library.api.springboard.WPAPIGoals;
import epic.mychart.android.library.api.springboard.WPAPISpringboard;
import epic.mychart.android.library.api.symptomchecker.WPAPISymptomChecker;
import epic.mychart.android.library.api.testresults.WPAPITestResults;
import epic.mychart.android.library.api.timer.WPAPIIdleTimer;
import epic.mychart.android.library.api.todo.WPAPIToDo;
import epic.mychart.android.library.api.trackmyhealth.WPAPITrackMyHealth;
import epic.mychart.android.library.api.user.WPAPIUserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements View.OnClickListener only for the alert badge frame. It also implements the
 * push-notification listener so WPAPIAccountSettings can hand status and set results back to this
 * same instance.
 */
public class CustomSpringboardActivity extends LibraryChartBaseActivity implements View.OnClickListener, WPAPIAccountSettings.WPAPIPushNotificationsListener
{
    /**
     * Request code for the runtime location permission request made in getMenuOptions.
     * onRequestPermissionsResult ignores every other code, so this value must stay distinct from
     * any other request this activity makes.
     */
    private static final int APPOINTMENT_ARRIVAL_REQUEST_CODE = 10808;

    RecyclerView mMenuRecyclerView;
    RecyclerView mDrawerRecyclerView;
    DrawerLayout mDrawerLayout;
    MenuAdapter mMenuAdapter;
    MenuAdapter mDrawerAdapter;
    /**
     * Both listeners are created lazily by their getters and cached, so each adapter keeps one
     * listener instance for the life of the activity.
     */
    MenuAdapter.MenuOptionListener mMenuOptionListener;
    MenuAdapter.MenuOptionListener mDrawerOptionListener;
    ActionBarDrawerToggle mDrawerToggle;
    TextView mPatientInfo;
    ImageView mPatientImage;
    TextView mAlertCount;
    FrameLayout mAlertFrame;
    /**
     * Shared alert list for every patient. Each alerts callback replaces it wholesale with clear
     * then addAll, and every badge count and the alert popup read from it. It starts empty, so all
     * counts are zero until the first callback arrives.
     */
    List<IWPAlert> mPatientAlerts = new ArrayList<>();
    /**
     * Cached by getIdleTimeoutListener so that onPause removes exactly the object onResume added.
     */
    WPAPIIdleTimer.IWPOnIdleTimeoutListener mIdleTimeoutListener;

    /**
     * Tag for the Log.i lines that record why a feature entry was left out of the menu.
     */
    private static final String TAG = "InfoTag";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without a signed-in user, nothing in the else branch runs. No layout is set, no receiver
        // is registered and no views are bound; the user is only sent to the pre-login screen.
        if(!WPAPIUserManager.isLoggedIn())
        {
            Intent intent = new Intent(this, PreLoginMainActivity.class);
            // The new-task and clear-task flags start the pre-login screen in a fresh task,
            // replacing the existing back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        else
        {
            setContentView(R.layout.activity_post_login_main);
            // Register custom alert invalidated event
            LocalBroadcastManager.getInstance(this).registerReceiver(_alertBroadcastReceiver, new IntentFilter("WPAPIAlerts.Patient_Alert_Invalidated"));
            // The receiver registered just above is a field initialised when the activity object
            // is built, so it already exists here. It is unregistered in onDestroy.
            mMenuRecyclerView = (RecyclerView)findViewById(R.id.menuRecyclerView);
            mDrawerRecyclerView = (RecyclerView) findViewById(R.id.drawerMenuRecyclerView);
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            // Each adapter gets its own listener, because the ids differ. Main menu ids are
            // MainMenuItemOption values, while drawer ids are indexes into
            // WPAPIPatientManager.getPatients().
            mMenuAdapter = new MenuAdapter(this, getMenuOptionListener());
            mMenuRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            mMenuRecyclerView.setAdapter(mMenuAdapter);
            // Adding the toggle as a drawer listener means that swiping the drawer open or shut
            // also swaps the home icon. This matches what onOptionsItemSelected does when the home
            // button is pressed.
            mDrawerLayout.addDrawerListener(getDrawerToggle());
            mDrawerAdapter = new MenuAdapter(this, getDrawerOptionListener());
            mDrawerRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            mDrawerRecyclerView.setAdapter(mDrawerAdapter);
            mPatientImage = (ImageView) findViewById(R.id.patientImage);
            mPatientInfo = (TextView) findViewById(R.id.patientName);
            mAlertFrame = (FrameLayout) findViewById(R.id.alertFrame);
            mAlertCount = (TextView) findViewById(R.id.tvAlertCount);
            // The activity's own onClick handles taps on this frame and shows the alert popup.
            mAlertFrame.setOnClickListener(this);
            // The home button starts with the drawer icon; the drawer_close icon replaces it
            // whenever the drawer opens.
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.drawer_icon));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // Requests alerts for every patient, not only the current one, so switching patients
            // in the drawer can show the right badges without another fetch.
            WPAPIAlerts.getAlertsForPatients(this, WPAPIPatientManager.getPatients(), new WPAPIAlerts.IWPAlertsCallback()
            {
                @Override
                public void onAlertsReceived(List<IWPAlert> alerts)
                {
                    // Clearing before addAll keeps only this response in the list. Appending would
                    // count the same alerts again on every refresh.
                    mPatientAlerts.clear();
                    mPatientAlerts.addAll(alerts);
                    updateOptions();
                }

                // A failure leaves mPatientAlerts as it was, so the badges already shown stay in
                // place.
                @Override
                public void onAlertsFailed(IWPPatient patient, WPError error)
                {

                }
            });
            // Runs right after the alert request is made, so the screen is filled at once. If the
            // callback has not fired yet, mPatientAlerts is still empty and every badge shows zero
            // until it does.
            updateOptions();
            Button languageToggleButton = (Button)findViewById(R.id.toggle_language);
            languageToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Works as a toggle on the override. With no language override set (null),
                    // both the language and formatter overrides are set to the locale built from
                    // "ar" and "AE". With any override already set, both locals stay null and both
                    // overrides are set to null.
                    Locale currentLanguage = WPAPIMyChartLibrary.getMyChartLibrary().getLanguageLocaleOverride();
                    Locale language = null;
                    Locale formatter = null;
                    if (currentLanguage == null) {
                        language = new Locale("ar", "AE");
                        formatter = new Locale("ar", "AE");
                    }
                    // Language and formatter overrides are always written together, so they never
                    // drift apart.
                    WPAPIMyChartLibrary.getMyChartLibrary().setLanguageLocaleOverride(CustomSpringboardActivity.this, language);
                    WPAPIMyChartLibrary.getMyChartLibrary().setFormatterLocaleOverride(CustomSpringboardActivity.this, formatter);

                    // Refresh view
                    CustomSpringboardActivity.this.finish();
                    // Finishing this instance and starting a new one rebuilds the whole screen, so
                    // its text is loaded again under the new locale setting.
                    CustomSpringboardActivity.this.startActivity(new Intent(CustomSpringboardActivity.this, CustomSpringboardActivity.class));
                }
            });
            // Set up push notifications toggle dialog
            Button pushNotificationsToggleButton = (Button)findViewById(R.id.toggle_push_notifications);
            // The click only asks for the current status; the dialog itself is built later in
            // onPushNotificationsStatusReturned once the status comes back.
            pushNotificationsToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPushNotificationStatus();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the local broadcast manager stops delivering
        // invalidation broadcasts to a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_alertBroadcastReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.post_login_menu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            case android.R.id.home:
                // Opens or closes the start drawer from the home button and swaps the icon to
                // match the new state. The else-if test is just the negation of the first, so
                // exactly one branch runs.
                if(mDrawerLayout.isDrawerOpen(Gravity.START))
                {
                    mDrawerLayout.closeDrawer(Gravity.START);
                    getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.drawer_icon));
                }
                else if(!mDrawerLayout.isDrawerOpen(Gravity.START))
                {
                    mDrawerLayout.openDrawer(Gravity.START);
                    getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.drawer_close));
                }
                return true;
            case R.id.personalize:
                // Shows the fragment returned by PersonalizeFragment.getInstance under the tag
                // "Spinner".
                PersonalizeFragment.getInstance().show(getSupportFragmentManager(), "Spinner");
                return true;
            case R.id.accountsettings:
                startActivity(WPAPIAccountSettings.makeAccountSettingsIntent(this));
                return true;
            case R.id.logout:
                // Logs out first, then starts the pre-login screen in a cleared new task. It also
                // finishes this activity so back navigation cannot return to the signed-in screen.
                WPAPIAuthentication.logout(this);
                Intent intent = new Intent(this, PreLoginMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return true;
            case R.id.togglescreenshot:
                // Flips the library's screenshot setting and shows a toast with the new state. Any
                // exception is printed, and the item still counts as handled.
                try
                {
                    if(WPAPIMyChartLibrary.isScreenshotEnabled())
                    {
                        WPAPIMyChartLibrary.setScreenshotEnabled(this, false);
                        Toast.makeText(this, R.string.screenshot_off, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        WPAPIMyChartLibrary.setScreenshotEnabled(this, true);
                        Toast.makeText(this, R.string.screenshot_on, Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return true;
            default:
                // Items not matched above fall through to the base activity.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The listener is registered only while the activity is resumed, and onPause removes it.
        // getIdleTimeoutListener hands back the same cached object both times, so the removal
        // matches the add.
        WPAPIIdleTimer.addTimeoutListener(getIdleTimeoutListener());
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        WPAPIIdleTimer.removeTimeoutListener(getIdleTimeoutListener());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Only the location request made in getMenuOptions uses this code. Just the first result
        // is checked because that request asks for a single permission.
        if (requestCode == APPOINTMENT_ARRIVAL_REQUEST_CODE)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // On grant, rebuilding the main menu re-runs the appointment-monitoring access
                // check, which can now add the Appointment Arrival entry. Only the main menu is
                // rebuilt; the drawer, title and badge are left as they were.
                mMenuAdapter.updateOptions(getMenuOptions());
            }
            else
            {
                // A denial, or an empty result array, is only logged; no entry is added until a
                // later rebuild finds access allowed.
                Log.i(TAG, MainMenuItemOption.AppointmentArrival.name() + " is unavailable.");
            }
        }
    }

    /**
     * Refreshes everything that depends on the current patient and mPatientAlerts. It runs after
     * each alerts fetch and after a patient is picked in the drawer.
     */
    private void updateOptions()
    {
        // The title and the drawer header both show the current patient's nickname.
        setTitle(WPAPIPatientManager.getCurrentPatient().getNickname());
        // The drawer is rebuilt too, because it lists every patient except the current one and so
        // changes whenever the current patient changes.
        mDrawerAdapter.updateOptions(getDrawerOptions());
        mMenuAdapter.updateOptions(getMenuOptions());
        mPatientInfo.setText(WPAPIPatientManager.getCurrentPatient().getNickname());
        mPatientImage.setImageDrawable(WPAPIPatientManager.getCurrentPatient().getDisplayPhoto(this));
        // The header badge sums every alert of the current patient, whatever its type. It can
        // therefore differ from the per-entry badges, which count only selected alert types.
        // Example: two alerts for this patient with counts 2 and 3 show 5 here.
        int patientAlertCount = getAlertCountForPatient(WPAPIPatientManager.getCurrentPatient());
        // At zero the frame is hidden rather than showing 0; the count text is only set when the
        // frame is visible.
        if(patientAlertCount > 0)
        {
            mAlertFrame.setVisibility(View.VISIBLE);
            // Concatenating with an empty string turns the int into its decimal text.
            mAlertCount.setText(patientAlertCount + "");
        }
        else
        {
            mAlertFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the main menu in display order: the banner first, then each feature whose access
     * check returns ACCESS_ALLOWED, with a few entries added unconditionally. Every entry's id is
     * its MainMenuItemOption value, which the menu listener decodes on click. A denied feature is
     * only logged, most with the access result's name.
     */
    private List<MenuOption> getMenuOptions()
    {
        List<MenuOption> options = new ArrayList<>();
        // The banner uses id 0 and passes false as its second argument, unlike every feature entry
        // below, which passes true.
        options.add(new BannerMenuOption(MainMenuItemOption.Banner.getValue(), false, getResources().getDrawable(R.drawable.epic_sign), getString(R.string.post_login_banner_message)));

        // Test results
        WPAccessResult accessResult = WPAPITestResults.accessResultForTestResultsList();
        // Entries built with a trailing count take their badge from getAlertCountForPatient for
        // the current patient and that option; the mapping of options to alert types lives in that
        // method.
        if (accessResult == WPAccessResult.ACCESS_ALLOWED)
        {
            options.add(new ItemMenuOption(MainMenuItemOption.TestResults.getValue(), true, getResources().getDrawable(R.drawable.branding_springboard_testresults), getString(R.string.test_results_header), getString(R.string.test_results_subheader), getAlertCountForPatient(WPAPIPatientManager.getCurrentPatient(), MainMenuItemOption.TestResults)));
        }
        else
        {
            Log.i(TAG, MainMenuItemOption.TestResults.name() + " is unavailable due to " + accessResult.name());
        }

        // Messages
        accessResult = WPAPIMessages.accessResultForMessageList();
        if (accessResult == WPAccessResult.ACCESS_ALLOWED)
        {
            options.add(new ItemMenuOption(MainMenuItemOption.Messages.getValue(), true, getResources().getDrawable(R.drawable.branding_springboard_messages), getString(R.string.messages_header), getString(R.string.messages_subheader), getAlertCountForPatient(WPAPIPatientManager.getCurrentPatient(), MainMenuItemOption.Messages)));
        }
        else
        {
            Log.i(TAG, MainMenuItemOption.Messages.name() + " is unavailable due to " + accessResult.name());
        }

        // Message Compose
        accessResult = WPAPIMessages.accessResultForComposeMessage();
        // Compose reuses the messages icon. Its option maps to no alert types, so its badge is
        // always 0.
        if (accessResult == WPAccessResult.ACCESS_ALLOWED)
        {
            options.add(new ItemMenuOption(MainMenuItemOption.MessageCompose.getValue(), true, getResources().getDrawable(R.drawable.branding_springboard_messages), getString(R.string.messages_compose_header), getString(R.string.messages_compose_subheader), getAlertCountForPatient(WPAPIPatientManager.getCurrentPatient(), MainMenuItemOption.MessageCompose)));
        }
        else
        {
            Log.i(TAG, MainMenuItemOption.MessageCompose.name() + " is unavailable due to " + accessResult.name());
        }

        // Appointments
        accessResult = WPAPIAppointments.accessResultForAppointmentsList();
        if (accessResult == WPAccessResult.ACCESS_ALLOWED)
        {
            options.add(new ItemMenuOption(MainMenuItemOption.Appointments.getValue(), true, getResources().getDrawable(R.drawable.branding_springboard_appointments), getString(R.string.appointments_header), getString(R.string.appointments_subheader), getAlertCountForPatient(WPAPIPatientManager.getCurrentPatient(), MainMenuItemOption.Appointments)));
        }
        else
        {
            Log.i(TAG, MainMenuItemOption.Appointments.name() + " is unavailable due to " + accessResult.name());
        }

        // Medications
        accessResult = WPAPIMedications.accessResultForMedications();
        if (accessResult == WPAccessResult.ACCESS_ALLOWED)
        {
            options.add(new ItemMenuOption(MainMenuItemOption.Medications.getValue(), true, getResources().getDrawable(R.drawable.branding_springboard_medications), getString(R.string.medications_header), getString(R.string.medications_subheader), getAlertCountForPatient(WPAPIPatientManager.getCurrentPatient(), MainMenuItemOption.Medications)));
        }
        else
        {
            Log.i(TAG, MainMenuItemOption.Medications.name() + " is unavailable due to " + accessResult.name());
        }

        // Health summary
        accessResult = WPAPIHealthSummary.accessResultForHealthSummary();
        // A badge value is passed here, but it is always 0 because no alert type maps to
        // HealthSummary.
        if (accessResult == WPAccessResult.ACCESS_ALLOWED)
        {
            options.add(new ItemMenuOption(MainMenuItemOption.HealthSummary.getValue(), true, getResources().getDrawable(R.drawable.branding_springboard_healthsummary), getString(R.string.health_summary_header), getString(R.string.health_summary_subheader), getAlertCountForPatient(WPAPIPatientManager.getCurrentPatient(), MainMenuItemOption.HealthSummary)));
        }
        else
        {
            Log.i(TAG, MainMenuItemOption.HealthSummary.name() + " is unavailable due to " + accessResult.name());
        }

        // Billing statements
        accessResult = WPAPIBilling.accessResultForBillingAccountList();
        if (accessResult == WPAccessResult.ACCESS_ALLOWED)
        {
            options.add(new ItemMenuOption(MainMenuItemOption.Billing.getValue(), true, getResources().getDrawable(R.drawable.branding_springboard_billing), getString(R.string.billing_header), getString(R.string.billing_subheader), getAlertCountForPatient(WPAPIPatientManager.getCurrentPatient(), MainMenuItemOption.Billing)));
        }
        else
        {
            Log.i(TAG, MainMenuItemOption.Billing.name() + " is unavailable due to " + accessResult.name());
        }

        // Questionnaires
        accessResult = WPAPIQuestionnaires.accessResultForQuestionnaires();
        if (accessResult == WPAccessResult.ACCESS_ALLOWED)
        {
            options.add(new ItemMenuOption(MainMenuItemOption.Questionaires.getValue(), true, getResources().getDrawable(R.drawable.branding_springboard_questionnaires), getString(R.string.questionnaires_header), getString(R.string.questionnaires_subheader), getAlertCountForPatient(WPAPIPatientManager.getCurrentPatient(), MainMenuItemOption.Questionaires)));
        }
        else
        {
            Log.i(TAG, MainMenuItemOption.Questionaires.name() + " is unavailable due to " + accessResult.name());
        }

        // Insurance
        accessResult = WPAPIInsurance.accessResultForInsurance();
        if (accessResult == WPAccessResult.ACCESS_ALLOWED)
        {
            options.add(new ItemMenuOption(MainMenuItemOption.Insurance.getValue(), true, getResources().getDrawable(R.drawable.branding_springboard_insurance), getString(R.string.insurance_header), getString(R.string.insurance_subheader), getAlertCountForPatient(WPAPIPatientManager.getCurrentPatient(), MainMenuItemOption.Insurance)));
        }
        else
        {
            Log.i(TAG, MainMenuItemOption.Insurance.name() + " is unavailable due to " + accessResult.name());
        }

        // Scheduling
        accessResult = WPAPIAppointments.accessResultForScheduling();
        // Scheduling reuses the appointments icon. Its badge sums scheduling-ticket and fast-pass
        // offer alerts.
        if (accessResult == WPAccessResult.ACCESS_ALLOWED)
        {
            options.add(new ItemMenuOption(MainMenuItemOption.Scheduling.getValue(), true, getResources().getDrawable(R.drawable.branding_springboard_appointments), getString(R.string.scheduling_header), getString(R.string.scheduling_subheader), getAlertCountForPatient(WPAPIPatientManager.getCurrentPatient(), MainMenuItemOption.Scheduling)));
        }
        else
        {
            Log.i(TAG, MainMenuItemOption.Scheduling.name() + " is unavailable due to " + accessResult.name());
        }

        // Care Team and Goals (if either is allowed)
        WPAccessResult careTeamAccessResult = WPAPICareTeam.accessResultForCareTeam();
        WPAccessResult goalsAccessResult = WPAPIGoals.accessResultForGoals();
        // One combined entry is shown when either feature is allowed. It is built without a badge
        // argument.
        if ((careTeamAccessResult == WPAccessResult.ACCESS_ALLOWED) || (goalsAccessResult == WPAccessResult.ACCESS_ALLOWED))
        {
            options.add(new ItemMenuOption(MainMenuItemOption.CareTeamAndGoals.getValue(), true, getResources().getDrawable(R.drawable.goal), getString(R.string.careteam_goals_header), getString(R.string.careteam_goals_subheader)));
        }
        else
        {
            Log.i(TAG, MainMenuItemOption.CareTeamAndGoals.name() + " is unavailable.");
        }

        // Appointment Arrival
        WPAccessResult appointmentArrivalAccessResult = WPAPIAppointmentLocationManager.accessResultForAppointmentMonitoring(this);
        // The entry is shown when monitoring is allowed and also when the result is
        // DEVICE_VERSION_NOT_SUPPORTED.
        if ((appointmentArrivalAccessResult == WPAccessResult.ACCESS_ALLOWED) || (appointmentArrivalAccessResult == WPAccessResult.DEVICE_VERSION_NOT_SUPPORTED))
        {
            options.add(new ItemMenuOption(MainMenuItemOption.AppointmentArrival.getValue(), true, getResources().getDrawable(R.mipmap.branding_launcher_icon), getString(R.string.appointment_arrival), getString(R.string.appointment_arrival_subheader)));
            // Asks the location manager to refresh the monitored appointment every time the menu
            // is rebuilt with this entry. The callback only shows a toast, whether or not an
            // appointment is passed back.
            WPAPIAppointmentLocationManager.requestUpdateForMonitoredAppointment(this, new WPAPIAppointmentLocationManager.IWPMonitoredAppointmentUpdateCallback()
            {
                @Override
                public void didFinishUpdate(@Nullable IWPAppointment appointment)
                {
                    Toast.makeText(getBaseContext(), "Finished update", Toast.LENGTH_LONG).show();
                }
            });
        }
        // If permissions not granted, request permissions at runtime
        else if (appointmentArrivalAccessResult == WPAccessResult.MISSING_APP_PERMISSION)
        {
            // A missing permission adds no entry and requests fine location instead; the answer
            // arrives in onRequestPermissionsResult under APPOINTMENT_ARRIVAL_REQUEST_CODE. Since
            // getMenuOptions runs on every updateOptions, this request is made on each rebuild
            // while the permission is still missing.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, APPOINTMENT_ARRIVAL_REQUEST_CODE);
        }
        else
        {
            Log.i(TAG, MainMenuItemOption.AppointmentArrival.name() + " is unavailable.");
        }

        // EVisit
        if(WPAPIEVisit.accessResultForEvisit() == WPAccessResult.ACCESS_ALLOWED)
        {
            // This check and several below log only that the feature is unavailable, without the
            // access result's name.
            options.add(new ItemMenuOption(MainMenuItemOption.EVisit.getValue(), true, getResources().getDrawable(R.drawable.branding_springboard_evisits), getString(R.string.evisit_header), getString(R.string.evisit_subheader)));
        }
        else
        {
            Log.i(TAG, MainMenuItemOption.EVisit.name() + " is unavailable.");
        }

        // Idle timeout off
        options.add(new ItemMenuOption(MainMenuItemOption.NoTimeout.getValue(), true, getResources().getDrawable(R.mipmap.branding_launcher_icon), getString(R.string.no_idle_timeout), getString(R.string.no_idle_timeout_subheader)));

        // Custom modes demo
        options.add(new ItemMenuOption(MainMenuItemOption.CustomModeJump.getValue(), true, getResources().getDrawable(R.mipmap.branding_launcher_icon), getString(R.string.custom_mode_header), getString(R.string.custom_mode_subheader)));

        // Headers and footers appended to web
        options.add(new ItemMenuOption(MainMenuItemOption.CustomHeaders.getValue(), true, getResources().getDrawable(R.mipmap.branding_launcher_icon), getString(R.string.custom_headers_header), getString(R.string.custom_headers_subheaders)));

        // Track My Health
        accessResult = WPAPITrackMyHealth.accessResultForTrackMyHealth();
        // Track My Health and the unconditional entries just above are built without a badge
        // argument.
        if(accessResult == WPAccessResult.ACCESS_ALLOWED)
        {
            options.add(new ItemMenuOption(MainMenuItemOption.TrackMyHealth.getValue(), true, getResources().getDrawable(R.drawable.branding_springboard_trackmyhealth), getString(R.string.trackmyhealth_header), getString(R.string.trackmyhealth_subheader)));
        }
        else
        {
            Log.i(TAG, MainMenuItemOption.TrackMyHealth.name() + " is unavailable due to " + accessResult.name());
        }
        
        // To Do / Health Reminders
        if (WPAPIToDo.accessResultForToDo() == WPAccessResult.ACCESS_ALLOWED)
        {
            // To Do and Health Reminders are exclusive: the reminders check runs only when To Do
            // is not allowed. The To Do badge also counts health-reminder alerts, so those alerts
            // still show in a badge when To Do takes the reminders entry's place.
            options.add(new ItemMenuOption(MainMenuItemOption.ToDo.getValue(), true, getResources().getDrawable(R.drawable.branding_springboard_todo), getString(R.string.todo_header), getString(R.string.todo_subheader), getAlertCountForPatient(WPAPIPatientManager.getCurrentPatient(), MainMenuItemOption.ToDo)));
        }
        else
        {
            accessResult = WPAPIHealthReminders.accessResultForHealthReminders();
            // A FEATURE_DEPRECATED result still shows the reminders entry, just as ACCESS_ALLOWED
            // does.
            if (accessResult == WPAccessResult.ACCESS_ALLOWED || accessResult == WPAccessResult.FEATURE_DEPRECATED)
            {
                options.add(new ItemMenuOption(MainMenuItemOption.HealthReminders.getValue(), true, getResources().getDrawable(R.drawable.branding_springboard_healthadvisories), getString(R.string.health_reminders_header), getString(R.string.health_reminders_subheader), getAlertCountForPatient(WPAPIPatientManager.getCurrentPatient(), MainMenuItemOption.HealthReminders)));
            }
            else
            {
                Log.i(TAG, MainMenuItemOption.HealthReminders.name() + " is unavailable due to " + accessResult.name());
            }
        }

        // Share Everywhere
        accessResult = WPAPIShareEverywhere.accessResultForShareEverywhere();
        if (accessResult == WPAccessResult.ACCESS_ALLOWED)
        {
            options.add(new ItemMenuOption(MainMenuItemOption.ShareEverywhere.getValue(), true, getResources().getDrawable(R.drawable.branding_springboard_shareeverywhere), getString(R.string.shareeverywhere_header), getString(R.string.shareeverywhere_subheader)));
        }
        else
        {
            Log.i(TAG, MainMenuItemOption.ShareEverywhere.name() + " is unavailable due to " + accessResult.name());
        }

        // Native Springboard
        accessResult = WPAPISpringboard.accessResultForSpringboard();
        if (accessResult == WPAccessResult.ACCESS_ALLOWED)
        {
            options.add(new ItemMenuOption(MainMenuItemOption.NativeSpringboard.getValue(), true, getResources().getDrawable(R.mipmap.branding_launcher_icon), getString(R.string.native_springboard_header), getString(R.string.native_springboard_subheader)));
        }
        else
        {
            Log.i(TAG, MainMenuItemOption.NativeSpringboard.name() + " is unavailable due to " + accessResult.name());
        }

        // CAMPAIGNS
        if(WPAPICampaigns.accessResultForCampaigns() == WPAccessResult.ACCESS_ALLOWED)
        {
            options.add(new ItemMenuOption(MainMenuItemOption.Campaigns.getValue(), true, getResources().getDrawable(R.drawable.goal), getString(R.string.campaigns_header), getString(R.string.campaigns_subheader)));
        }
        else
        {
            Log.i(TAG, MainMenuItemOption.Campaigns.name() + " is unavailable.");
        }

        // eCHECK-IN
        if (WPAPIAppointments.accessResultForECheckIn() == WPAccessResult.ACCESS_ALLOWED)
        {
            // Clicking this entry opens a dialog rather than starting an activity.
            options.add(new ItemMenuOption(MainMenuItemOption.ECheckIn.getValue(), true, getResources().getDrawable(R.drawable.branding_springboard_appointments), getString(R.string.echeckin_header), getString(R.string.echeckin_subheader)));
        }
        else
        {
            Log.i(TAG, MainMenuItemOption.ECheckIn.name() + " is unavailable.");
        }

        // Letters
        accessResult = WPAPILetters.accessResultForLetters();
        if (accessResult == WPAccessResult.ACCESS_ALLOWED)
        {
            options.add(new ItemMenuOption(MainMenuItemOption.Letters.getValue(), true, getResources().getDrawable(R.drawable.branding_springboard_letters), getString(R.string.letters_header), getString(R.string.letters_subheader), getAlertCountForPatient(WPAPIPatientManager.getCurrentPatient(), MainMenuItemOption.Letters)));
        }
        else
        {
            Log.i(TAG, MainMenuItemOption.Letters.name() + " is unavailable due to " + accessResult.name());
        }


        // Premium Billing
        accessResult = WPAPIPremiumBilling.accessResultForPremiumBilling();
        if (accessResult == WPAccessResult.ACCESS_ALLOWED)
        {
            options.add(new ItemMenuOption(MainMenuItemOption.PremiumBilling.getValue(), true, getResources().getDrawable(R.drawable.branding_springboard_premium_billing), getString(R.string.premium_billing_header), getString(R.string.premium_billing_subheader), getAlertCountForPatient(WPAPIPatientManager.getCurrentPatient(), MainMenuItemOption.PremiumBilling)));
        }
        else
        {
            Log.i(TAG, MainMenuItemOption.PremiumBilling.name() + " is unavailable due to " + accessResult.name());
        }

        // Symptom Checker
        if (WPAPISymptomChecker.accessResultForSymptomChecker() == WPAccessResult.ACCESS_ALLOWED)
        {
            options.add(new ItemMenuOption(MainMenuItemOption.SymptomChecker.getValue(), true, getResources().getDrawable(R.drawable.branding_springboard_symptomchecker), getString(R.string.symptom_checker_header), getString(R.string.symptom_checker_subheader)));
        }
        else
        {
            Log.i(TAG, MainMenuItemOption.SymptomChecker.name() + " is unavailable.");
        }

        // Quick Schedule
        accessResult = WPAPIAppointments.accessResultForOnDemandVideoVisit();
        if (accessResult == WPAccessResult.ACCESS_ALLOWED)
        {
            options.add(new ItemMenuOption(MainMenuItemOption.OnDemandVideoVisit.getValue(), true, getResources().getDrawable(R.drawable.branding_springboard_quickschedule), getString(R.string.quickschedule_header), getString(R.string.quickschedule_subheader)));
        }
        else
        {
            Log.i(TAG, MainMenuItemOption.OnDemandVideoVisit.name() + " is unavailable due to " + accessResult.name());
        }

        // On My Way
        if (WPAPIOnMyWay.accessResultForOnMyWay() == WPAccessResult.ACCESS_ALLOWED)
        {
            // When access is denied this logs nothing. Its badge is always 0 because OnMyWay maps
            // to no alert types.
            options.add(new ItemMenuOption(MainMenuItemOption.OnMyWay.getValue(), true, getResources().getDrawable(R.drawable.branding_springboard_onmyway), getString(R.string.onmyway_header), getString(R.string.onmyway_subheader), getAlertCountForPatient(WPAPIPatientManager.getCurrentPatient(), MainMenuItemOption.OnMyWay)));
        }

        // FDI Testing
        options.add(new ItemMenuOption(MainMenuItemOption.FDITest.getValue(), true, getResources().getDrawable(R.mipmap.branding_launcher_icon), getString(R.string.springboard_fdi_header), getString(R.string.springboard_fdi_subheader)));

        // The FDI entry, added without a check, is always the last row.
        return options;
    }

    /**
     * Created once and cached. The listener maps each clicked id back to a MainMenuItemOption and
     * starts that feature's screen or dialog.
     */
    private MenuAdapter.MenuOptionListener getMenuOptionListener()
    {
        if (mMenuOptionListener == null)
        {
            mMenuOptionListener = new MenuAdapter.MenuOptionListener()
            {
                @Override
                public void onMenuOptionClicked(int id)
                {
                    Intent intent;
                    // fromInt turns an unknown id into Banner, which has no case here, so it
                    // reaches the default toast. Clicking the banner itself (id 0) likewise shows
                    // a toast reading "Banner".
                    switch (MainMenuItemOption.fromInt(id))
                    {
                        case TestResults:
                            intent = WPAPITestResults.makeTestResultsListIntent(CustomSpringboardActivity.this);
                            startActivity(intent);
                            break;
                        case Messages:
                            intent = WPAPIMessages.makeMessageListIntent(CustomSpringboardActivity.this);
                            startActivity(intent);
                            break;
                        case MessageCompose:
                            intent = WPAPIMessages.makeComposeMessageIntent(CustomSpringboardActivity.this);
                            startActivity(intent);
                            break;
                        case Appointments:
                            intent = WPAPIAppointments.makeAppointmentsListIntent(CustomSpringboardActivity.this);
                            startActivity(intent);
                            break;
                        case Medications:
                            intent = WPAPIMedications.makeMedicationsIntent(CustomSpringboardActivity.this);
                            startActivity(intent);
                            break;
                        case HealthReminders:
                            intent = WPAPIHealthReminders.makeHealthRemindersIntent(CustomSpringboardActivity.this);
                            startActivity(intent);
                            break;
                        case HealthSummary:
                            intent = WPAPIHealthSummary.makeHealthSummaryIntent(CustomSpringboardActivity.this);
                            startActivity(intent);
                            break;
                        case Billing:
                            intent = WPAPIBilling.makeBillingAccountListIntent(CustomSpringboardActivity.this);
                            startActivity(intent);
                            break;
                        case Questionaires:
                            intent = WPAPIQuestionnaires.makeQuestionnairesIntent(CustomSpringboardActivity.this);
                            startActivity(intent);
                            break;
                        case Insurance:
                            intent = WPAPIInsurance.makeInsuranceIntent(CustomSpringboardActivity.this);
                            startActivity(intent);
                            break;
                        case Scheduling:
                            intent = WPAPIAppointments.makeSchedulingIntent(CustomSpringboardActivity.this);
                            startActivity(intent);
                            break;
                        case CustomModeJump:
                            // Shown through the support fragment manager, while ECheckIn below
                            // uses the platform fragment manager.
                            new CustomModeJumpDialog().show(getSupportFragmentManager(), "custom_mode");
                            break;
                        case CustomHeaders:
                            startActivity(CustomHeadersActivity.makeIntent(CustomSpringboardActivity.this));
                            break;
                        case NoTimeout:
                            startActivity(NoTimeoutActivity.makeIntent(CustomSpringboardActivity.this));
                            break;
                        case CareTeamAndGoals:
                            startActivity(new Intent(CustomSpringboardActivity.this, CareTeamAndGoalsActivity.class));
                            break;
                        case AppointmentArrival:
                            // Re-checks access at click time. A disabled feature setting sends the
                            // user to account settings; any other result, including an unsupported
                            // device version, opens the arrival screen.
                            if (WPAPIAppointmentLocationManager.accessResultForAppointmentMonitoring(getBaseContext()) == WPAccessResult.FEATURE_SETTING_DISABLED)
                            {
                                startActivity(WPAPIAccountSettings.makeAccountSettingsIntent(getBaseContext()));
                            }
                            else
                            {
                                startActivity(AppointmentArrivalActivity.makeIntent(CustomSpringboardActivity.this));
                            }
                            break;
                        case TrackMyHealth:
                            intent = WPAPITrackMyHealth.makeTrackMyHealthIntent(CustomSpringboardActivity.this);
                            startActivity(intent);
                            break;
                        case FDITest:
                            intent = FDITestingActivity.makeIntent(CustomSpringboardActivity.this);
                            startActivity(intent);
                            break;
                        case EVisit:
                            intent = WPAPIEVisit.makeEvisitIntent(CustomSpringboardActivity.this);
                            startActivity(intent);
                            break;
                        case ToDo:
                            intent = WPAPIToDo.makeToDoIntent(CustomSpringboardActivity.this);
                            startActivity(intent);
                            break;
                        case ShareEverywhere:
                            intent = WPAPIShareEverywhere.makeShareEverywhereIntent(CustomSpringboardActivity.this);
                            startActivity(intent);
                            break;
                        case NativeSpringboard:
                            intent = WPAPISpringboard.makeSpringboardIntent(CustomSpringboardActivity.this);
                            startActivity(intent);
                            break;
                        case Campaigns:
                            startActivity(new Intent(CustomSpringboardActivity.this, CampaignsActivity.class));
                            break;
                        case ECheckIn:
                            // Uses getFragmentManager, the platform manager, so ECheckInDialog's
                            // show must accept a platform FragmentManager, unlike
                            // CustomModeJumpDialog above.
                            new ECheckInDialog().show(getFragmentManager(), "echeckin");
                            break;
                        case OnMyWay:
                            intent = WPAPIOnMyWay.makeOnMyWayIntent(CustomSpringboardActivity.this);
                            startActivity(intent);
                            break;
                        case SymptomChecker:
                            intent = WPAPISymptomChecker.makeSymptomCheckerIntent(CustomSpringboardActivity.this);
                            startActivity(intent);
                            break;
                        case Letters:
                            intent = WPAPILetters.makeLettersIntent(CustomSpringboardActivity.this);
                            startActivity(intent);
                            break;
                        case OnDemandVideoVisit:
                            intent = WPAPIAppointments.makeOnDemandVideoVisitIntent(CustomSpringboardActivity.this);
                            startActivity(intent);
                            break;
                        case PremiumBilling:
                            intent = WPAPIPremiumBilling.makePremiumBillingIntent(CustomSpringboardActivity.this);
                            startActivity(intent);
                            break;
                        default:
                            // Any option without its own case, such as Banner, only shows its enum
                            // name in a short toast.
                            Toast.makeText(CustomSpringboardActivity.this, MainMenuItemOption.fromInt(id).toString(), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            };
        }
        return mMenuOptionListener;
    }

    /**
     * Lists every patient except the current one and uses each patient's index in getPatients() as
     * the option id. The drawer listener relies on that index to find the patient again. Example:
     * patients [A, B, C] with B current yields ids 0 and 2, so the ids are not contiguous.
     */
    private List<MenuOption> getDrawerOptions()
    {
        List<MenuOption> options = new ArrayList<>();
        for(int i = 0; i < WPAPIPatientManager.getPatients().size(); i++)
        {
            IWPPatient patient = WPAPIPatientManager.getPatients().get(i);
            if(!WPAPIPatientManager.getCurrentPatient().equals(patient))
            {
                // Each row shows the patient's photo and nickname; the subtitle is passed as null.
                options.add(new ItemMenuOption(i, true, patient.getDisplayPhoto(this), patient.getNickname(), null, false));
            }
        }
        return options;
    }

    /**
     * Created once and cached; the listener turns a drawer id back into a patient and makes that
     * patient current.
     */
    private MenuAdapter.MenuOptionListener getDrawerOptionListener()
    {
        if(mDrawerOptionListener == null)
        {
            mDrawerOptionListener = new MenuAdapter.MenuOptionListener()
            {
                @Override
                public void onMenuOptionClicked(int id)
                {
                    // The id is the patient-list index set in getDrawerOptions, so the patient
                    // list must keep the same order it had when the drawer was built.
                    // updateOptions then rebuilds both lists, the title, the photo and the badge
                    // for the new patient from alerts already fetched.
                    WPAPIPatientManager.setCurrentPatient(WPAPIPatientManager.getPatients().get(id));
                    updateOptions();
                }
            };
        }
        return mDrawerOptionListener;
    }

    /**
     * Created lazily and cached, so the instance added as a drawer listener in onCreate is the one
     * that handles later open and close events.
     */
    public ActionBarDrawerToggle getDrawerToggle()
    {
        if(mDrawerToggle == null)
        {
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open, R.string.close)
            {
                @Override
                public void onDrawerOpened(View drawerView)
                {
                    super.onDrawerOpened(drawerView);
                    // Swipes and programmatic opens both land here, keeping the close icon in step
                    // with the drawer state.
                    getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.drawer_close));
                }

                @Override
                public void onDrawerClosed(View drawerView)
                {
                    super.onDrawerClosed(drawerView);
                    getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.drawer_icon));
                }
            };
        }
        return mDrawerToggle;
    }

    /**
     * Built along with the activity object, so it exists before onCreate registers it and can be
     * passed to unregisterReceiver in onDestroy.
     */
    public BroadcastReceiver _alertBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The alerts of all patients are refreshed below, so the returned patient is not used
            WPAPIAlerts.getPatientFromInvalidateBroadcast(intent);
            // Each invalidation refetches alerts for every patient and refreshes the screen, the
            // same way the fetch in onCreate does.
            WPAPIAlerts.getAlertsForPatients(CustomSpringboardActivity.this, WPAPIPatientManager.getPatients(), new WPAPIAlerts.IWPAlertsCallback() {
                @Override
                public void onAlertsReceived(List<IWPAlert> alerts)
                {
                    // Replaces the list as in onCreate, so repeated invalidations do not pile up
                    // duplicate alerts.
                    mPatientAlerts.clear();
                    mPatientAlerts.addAll(alerts);
                    updateOptions();
                }

                @Override
                public void onAlertsFailed(IWPPatient patient, WPError error) { }
            });
        }
    };

    /**
     * Created once and reused, so the add in onResume and the remove in onPause use the same
     * object. The listener only shows a warning toast; it does not log out or close the screen.
     */
    public WPAPIIdleTimer.IWPOnIdleTimeoutListener getIdleTimeoutListener()
    {
        if (mIdleTimeoutListener == null)
        {
            mIdleTimeoutListener = new WPAPIIdleTimer.IWPOnIdleTimeoutListener()
            {
                @Override
                public void onIdleTimeout()
                {
                    Toast.makeText(CustomSpringboardActivity.this, R.string.idle_warning_message, Toast.LENGTH_LONG).show();
                }
            };
        }
        return mIdleTimeoutListener;
    }

    /**
     * Totals alert counts over all alert types for one patient; it drives the header badge and
     * decides whether the popup opens. Each alert adds its getCount value, so an alert with count
     * 4 adds 4, not 1.
     */
    private int getAlertCountForPatient(IWPPatient patient)
    {
        int alertCount = 0;
        for(IWPAlert alert : mPatientAlerts)
        {
            if(alert.getPatient().equals(patient))
            {
                alertCount += alert.getCount();
            }
        }
        return alertCount;
    }

    /**
     * Keeps the alerts in the order they appear in mPatientAlerts; the popup relies on this order
     * matching its rows.
     */
    private List<IWPAlert> getAlertsForPatient(IWPPatient patient)
    {
        List<IWPAlert> alerts = new ArrayList<>();
        for(IWPAlert alert : mPatientAlerts)
        {
            if(alert.getPatient().equals(patient))
            {
                alerts.add(alert);
            }
        }
        return alerts;
    }

    /**
     * Returns the badge count that should be displayed on the given
     * patient's card for the given MainMenuItemOption.
     */
    private int getAlertCountForPatient(IWPPatient patient, MainMenuItemOption option)
    {
        // Sums the counts of the alert interfaces tied to the option, using the Class overload
        // below. Example: for Medications, a refills-due alert with count 1 and a ready-for-pickup
        // alert with count 2 give 3.
        int alertCount = 0;
        switch (option)
        {
            case TestResults:
                alertCount += getAlertCountForPatient(patient, IWPInpatientLabsAlert.class);
                alertCount += getAlertCountForPatient(patient, IWPOutpatientLabsAlert.class);
                break;
            case Messages:
                alertCount += getAlertCountForPatient(patient, IWPNewMessagesAlert.class);
                break;
            case Appointments:
                alertCount += getAlertCountForPatient(patient, IWPUpcomingAppointmentsAlert.class);
                alertCount += getAlertCountForPatient(patient, IWPTelemedicineAlert.class);
                alertCount += getAlertCountForPatient(patient, IWPVisitSummaryAlert.class);
                break;
            case Medications:
                alertCount += getAlertCountForPatient(patient, IWPRxRefillsDeliveredAlert.class);
                alertCount += getAlertCountForPatient(patient, IWPRxRefillsDueAlert.class);
                alertCount += getAlertCountForPatient(patient, IWPRxRefillsReadyAlert.class);
                alertCount += getAlertCountForPatient(patient, IWPRxRefillsReadyForPickupAlert.class);
                break;
            case HealthReminders:
                alertCount += getAlertCountForPatient(patient, IWPHealthRemindersAlert.class);
                break;
            case HealthSummary:
                // No alerts counted
                break;
            case Billing:
                alertCount += getAlertCountForPatient(patient, IWPPaperlessSignupAlert.class);
                alertCount += getAlertCountForPatient(patient, IWPBillingBalanceDueAlert.class);
                alertCount += getAlertCountForPatient(patient, IWPBillingAutopayErrorsAlert.class);
                alertCount += getAlertCountForPatient(patient, IWPNewBillingStatementsAlert.class);
                break;
            case Questionaires:
                alertCount += getAlertCountForPatient(patient, IWPQuestionnaireRemindersAlert.class);
                break;
            case PremiumBilling:
                alertCount += getAlertCountForPatient(patient, IWPNewInsuranceInvoicesAlert.class);
                break;
            case Scheduling:
                alertCount += getAlertCountForPatient(patient, IWPSchedulingTicketAlert.class);
                alertCount += getAlertCountForPatient(patient, IWPFastPassOfferAlert.class);
                alertCount += getAlertCountForPatient(patient, IWPFastPassOfferExpiredAlert.class);
                break;
            case ToDo:
                alertCount += getAlertCountForPatient(patient, IWPTodoTasksAlert.class);
                alertCount += getAlertCountForPatient(patient, IWPHealthRemindersAlert.class);
                alertCount += getAlertCountForPatient(patient, IWPToDoChangeTaskAlert.class);
                break;
            case Letters:
                alertCount += getAlertCountForPatient(patient, IWPNewLettersAlert.class);
                break;
            case OnMyWay:
                break;
            // These options have no alert types and return 0. The switch has no default, so a new
            // enum constant added without a case here also returns 0.
            case FDITest:
            case CareTeamAndGoals:
            case CustomModeJump:
            case Banner:
            case NoTimeout:
            case EVisit:
            case CustomHeaders:
            case AppointmentArrival:
            case TrackMyHealth:
            case MessageCompose:
            case SymptomChecker:
            case NativeSpringboard:
            case Campaigns:
            case ECheckIn:
            case Insurance:
            case OnDemandVideoVisit:
            case ShareEverywhere:
                break;
        }
        return alertCount;
    }

    /**
     * type.isInstance also matches classes that implement the given interface, which is how
     * concrete alert objects are matched against the IWP alert interfaces passed in.
     */
    private int getAlertCountForPatient(IWPPatient patient, Class<?> type)
    {
        int alertCount = 0;
        for(IWPAlert alert : mPatientAlerts)
        {
            if(alert.getPatient().equals(patient) && type.isInstance(alert))
            {
                alertCount += alert.getCount();
            }
        }
        return alertCount;
    }

    /**
     * Popup will display when user clicks the alerts badge
     * Listeners for both the alert badge / button and the alerts popup list items defined here
     */
    @Override
    public void onClick(View view) {
        // Only the badge frame is registered with this listener, and the id check keeps any other
        // view from opening the popup.
        if (view.getId() == R.id.alertFrame) {
            // No popup opens when the current patient's total count is 0, even if that patient has
            // alerts whose counts are all 0.
            if (getAlertCountForPatient(WPAPIPatientManager.getCurrentPatient()) > 0) {
                final ListPopupWindow alertPopup = new ListPopupWindow(this);
                alertPopup.setAnchorView(mAlertFrame);
                // Declared final so the item-click listener can index into it. Row i of the popup
                // is ptAlerts.get(i), because alertsList is built from it in the same order.
                final List<IWPAlert> ptAlerts = getAlertsForPatient(WPAPIPatientManager.getCurrentPatient());
                List<String> alertsList = new ArrayList<>();
                for (IWPAlert alert : ptAlerts) {
                    String dispStr = alert.getDisplayString(this);
                    // A null or empty display string adds no suffix; otherwise " - " and the text
                    // follow the label.
                    dispStr = (dispStr == null) || (dispStr.length() == 0) ? "" : " - " + dispStr;
                    // The label is the first interface the alert's class declares, printed by
                    // Class.toString. Example: a class implementing IWPNewMessagesAlert with
                    // display text "x" shows as "interface
                    // epic.mychart.android.library.api.alerts.IWPNewMessagesAlert - x".
                    alertsList.add(alert.getClass().getInterfaces()[0] + dispStr);
                }
                alertPopup.setAdapter(new ArrayAdapter<>(this, R.layout.alert_popup_item, alertsList));
                alertPopup.setWidth(getResources().getDimensionPixelSize(R.dimen.popup_width));
                alertPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                        // A null intent starts nothing, and the popup still closes.
                        Intent intent = WPAPIAlerts.getActivityIntent(CustomSpringboardActivity.this, ptAlerts.get(index));
                        if (intent != null) {
                            startActivity(intent);
                        }
                        alertPopup.dismiss();
                    }
                });
                alertPopup.show();
            }
        }

    }

    /**
     * The activity is passed to the library, which answers through
     * onPushNotificationsStatusReturned.
     */
    private void showPushNotificationStatus()
    {
        WPAPIAccountSettings.getPushNotificationsStatus(this);
    }

    @Override
    public void onPushNotificationsStatusReturned(final WPAPIAccountSettings.WPPushNotificationsStatus status) {
        String message;
        String button;
        // ON offers to turn notifications off, and OFF offers to turn them on. Any other status
        // gets the unsupported message and an empty button label.
        if (status == WPAPIAccountSettings.WPPushNotificationsStatus.ON) {
            message = getString(R.string.push_notifications_enabled);
            button = getString(R.string.push_notifications_turn_off);
        }
        else if (status == WPAPIAccountSettings.WPPushNotificationsStatus.OFF) {
            message = getString(R.string.push_notifications_disabled);
            button = getString(R.string.push_notifications_turn_on);
        }
        else {
            message = getString(R.string.push_notifications_unsupported);
            button = "";
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.toggle_push_notifications);
        dialog.setMessage(message);
        // A null listener means the dismiss button only closes the dialog.
        dialog.setNegativeButton(getString(R.string.push_notifications_dismiss), null);
        // An empty label marks the unsupported case, so no positive button is added and only
        // dismiss remains.
        if (!button.isEmpty()) {
            // Captured so the inner listener can pass the activity as both context and result
            // listener.
            final CustomSpringboardActivity context = this;
            dialog.setPositiveButton(button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Sets the opposite of the reported status. Only ON or OFF can reach this
                    // button, so the else branch means OFF and turns notifications on. The outcome
                    // arrives in onSetPushNotificationsStatusResultReturned.
                    if (status == WPAPIAccountSettings.WPPushNotificationsStatus.ON) {
                        WPAPIAccountSettings.setPushNotificationsStatus(context, context, false);
                    }
                    else {
                        WPAPIAccountSettings.setPushNotificationsStatus(context, context, true);
                    }
                }
            });
        }
        dialog.create().show();
    }

    @Override
    public void onSetPushNotificationsStatusResultReturned(WPAPIAccountSettings.WPSetPushNotificationsStatusResult result) {
        String message;
        // Both failures and NOT_SUPPORTED share the unchanged message; any other result falls to
        // the default and shows an empty toast.
        switch (result) {
            case TURNED_ON:
                message = getString(R.string.push_notifications_enabled);
                break;
            case TURNED_OFF:
                message = getString(R.string.push_notifications_disabled);
                break;
            case FAILED_TO_TURN_OFF:
            case FAILED_TO_TURN_ON:
            case NOT_SUPPORTED:
                message = getString(R.string.push_notifications_status_unchanged);
                break;
            default:
                message = "";
        }
        Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Ids for main menu entries. The int values, not the ordinals, are given to ItemMenuOption and
     * read back by fromInt, so each value must be unique and match the cases in both listener
     * switches. Banner also serves as the result for unknown ids.
     */
    public enum MainMenuItemOption
    {
        Banner(0),
        TestResults(1),
        Messages(2),
        MessageCompose(3),
        Appointments(4),
        Medications(5),
        HealthReminders(6),
        HealthSummary(7),
        Billing(8),
        Questionaires(9),
        Insurance(10), 
        Scheduling(11),
        NoTimeout(12),
        CustomModeJump(13),
        CustomHeaders(14),
        CareTeamAndGoals(15),
        AppointmentArrival(16),
        TrackMyHealth(17),
        FDITest(18), 
        EVisit(19),
        ToDo(20), 
        ShareEverywhere(21),
        NativeSpringboard(22),
        Campaigns(23),
        ECheckIn(24),
        Letters(25),
        OnMyWay(26),
        SymptomChecker(27),
        OnDemandVideoVisit(28),
        PremiumBilling(29);

        private final int value;

        MainMenuItemOption(int i)
        {
            this.value = i;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Linear search over values(). An id with no match, such as 30 or -1, returns Banner
         * rather than null, so the switch in the menu listener never gets null.
         */
        public static MainMenuItemOption fromInt(int i)
        {
            for (final MainMenuItemOption t : values())
            {
                if (t.getValue() == i)
                {
                    return t;
                }
            }
            return MainMenuItemOption.Banner;
        }
    }
}
