/*
 * Describes each kind of dashboard feature, with every enum constant supplying its activity class,
 * alert types, security point names, customization key, display name and icon. Whether a feature
 * shows for a patient is decided in two stages: isServerSupported checks server or session
 * capabilities, isSecurityEnabled checks security points, and isFeatureEnabled needs both. Tiles
 * are built by calling each constant's addToSpringboard with a shared tile list, alert-count map
 * and set of server features, and makeBadgeNum turns that alert-count map into a badge value in
 * which -1 is kept apart from ordinary counts. Names stored through setName and icons stored
 * through putWebIcon live on the constants and in a static map, so they last across callers until
 * resetAllFeatures clears them.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IShareEverywhereComponentAPI;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.DeviceService;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.appointments.AppointmentService;
import epic.mychart.android.library.appointments.AppointmentsActivity;
import epic.mychart.android.library.appointments.SchedulingType;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.billing.BillingActivity;
import epic.mychart.android.library.billing.BillingUtils;
import epic.mychart.android.library.billing.WebBillingSummaryActivity;
import epic.mychart.android.library.billing.WebPatientEstimatesActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;
import epic.mychart.android.library.evisit.EVisitWebViewActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.healthadvisories.HealthAdvisoriesActivity;
import epic.mychart.android.library.healthsummary.HealthSummaryActivity;
import epic.mychart.android.library.insurance.InsuranceActivity;
import epic.mychart.android.library.letters.WebLettersActivity;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.onmyway.WebOnMyWayActivity;
import epic.mychart.android.library.premiumbilling.WebPremiumBillingActivity;
import epic.mychart.android.library.questionnaires.WebQuestionnairesActivity;
import epic.mychart.android.library.scheduling.ScheduleStartActivity;
import epic.mychart.android.library.symptomchecker.SymptomCheckerWebViewActivity;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.testresults.TestResultsActivity;
import epic.mychart.android.library.trackmyhealth.TrackMyHealthActivity;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebPageService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each constant overrides the abstract methods declared at the bottom. Enum constants are
 * singletons, so every per-constant _name field and the static icon map act as process-wide state
 * shared by all screens that touch a feature.
 */
public enum BaseFeatureType {
    /**
     * The badge for this constant comes from the inherited makeBadgeNum, which adds up the counts
     * of the three lab alert types listed below; for example {NEW_LABS: 2, NEW_OUTPATIENT_LAB: 1}
     * gives 3.
     */
    TEST_RESULTS_LIST {
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[] {
                    AlertType.NEW_LABS,
                    AlertType.NEW_INPATIENT_LAB,
                    AlertType.NEW_OUTPATIENT_LAB
            };
        }

        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return TestResultsActivity.class;
        }

        @Override
        public void addToSpringboard(String elementName, List<IFeature> springboardTiles, Map<String, Integer> alertCountMap, Set<BaseFeatureType> serverFeatures) {
            // A tile is added only when the server feature set contains this constant, and the
            // caller's alertCountMap is handed to the new tile as it stands.
            if (serverFeatures.contains(this)) {
                springboardTiles.add(new BaseFeature(elementName, this, alertCountMap));
            }
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // With one point, the inherited any-of check comes down to whether LABS is enabled for
            // the patient.
            return getSecurityPoints("LABS");
        }

        @Override
        public String customizeFeatureString() {
            return "testresults";
        }

        // Per-constant display-name override; it starts as null, is set through setName and goes
        // back to null when resetAllFeatures runs.
        private String _name;

        @Override
        public String getName(Context context) {
            // A null or whitespace-only override falls through to the configurable default title,
            // so setting a blank name acts the same as clearing it.
            if (!StringUtils.isNullOrWhiteSpace(_name))
                return _name;
            return CustomStrings.get(context, CustomStrings.StringType.TestResultsTitle);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_testresults);
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return true;
        }

        // Returning false keeps the inherited security check on the patient passed in, rather than
        // switching to Session.getUserAccess().
        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    MESSAGES_LIST {
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{
                AlertType.NEW_MESSAGE
            };
        }

        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return MessagesActivity.class;
        }

        @Override
        public String customizeFeatureString() {
            return "messages";
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // OUTBOX joins the set only when the session reports the 2018 SENT_MESSAGES feature;
            // under the inherited any-of rule either INBOX or OUTBOX access then enables the tile.
            if (Session.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.SENT_MESSAGES)) {
                return getSecurityPoints("INBOX", "OUTBOX");
            }
            else {
                return getSecurityPoints("INBOX");
            }
        }

        @Override
        public void addToSpringboard(String elementName, List<IFeature> springboardTiles, Map<String, Integer> alertCountMap, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardTiles.add(new BaseFeature(elementName, this, alertCountMap));
            }
        }

        private String _name;

        @Override
        public String getName(Context context) {
            // Same fallback as the other constants: a blank override yields the custom messages
            // title.
            if (!StringUtils.isNullOrWhiteSpace(_name))
                return _name;
            return CustomStrings.get(context, CustomStrings.StringType.MessagesTitle);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_messages);
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return true;
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    APPOINTMENTS_LIST {
        @Override
        public AlertType[] getAlertTypes() {
            // These two alert types are listed for callers of getAlertTypes, but the badge comes
            // from the makeBadgeNum override below rather than from the inherited sum.
            return new AlertType[] {
                    AlertType.UPCOMING_APPOINTMENT,
                    AlertType.RECENT_ENCOUNTER
            };
        }

        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return AppointmentsActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("RECENTAPPTS", "RECENTVISITS", "APPTREVIEW");
        }

        @Override
        public String customizeFeatureString() {
            return "appointments";
        }

        @Override
        public void addToSpringboard(String elementName, List<IFeature> springboardTiles, Map<String, Integer> alertCountMap, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                // When a FAST_PASS_OFFER alert exists, the UPCOMING_APPOINTMENT count in the
                // caller's map is overwritten with -1 before the tile is built, so this tile and
                // anything else reading the same map afterwards see -1 in place of the real count.
                if (alertCountMap.containsKey(AlertType.FAST_PASS_OFFER.getTypeString())) {
                    alertCountMap.put(AlertType.UPCOMING_APPOINTMENT.getTypeString(), -1);
                }
                springboardTiles.add(new BaseFeature(elementName, this, alertCountMap));
            }
        }

        @Override
        public int makeBadgeNum(Map<String, Integer> alertCountMap) {
            if (alertCountMap.containsKey((AlertType.FAST_PASS_OFFER.getTypeString()))) {
                return -1;
            } // If mobile scheduling is web based, show them the text regardless of future appointments.
            else if (alertCountMap.containsKey(AlertType.SCHEDULING_TICKET.getTypeString()) && AppointmentService.getSchedulingType() == SchedulingType.WEB) {
                return -1;
            } else {
                // Recent visits are added to whichever of the upcoming or telemedicine counts is
                // present; e.g. {RECENT_ENCOUNTER: 2, UPCOMING_APPOINTMENT: 3} gives 5,
                // {RECENT_ENCOUNTER: 2, TELEMEDICINE: 1} gives 3, and an empty map gives 0.
                int numRecentVisits = 0;
                int numTeleHealthEnabledAppointments = 0;
                int numUpcomingAppts = 0;
                if (alertCountMap.containsKey(AlertType.RECENT_ENCOUNTER.getTypeString())) {
                    numRecentVisits = alertCountMap.get(AlertType.RECENT_ENCOUNTER.getTypeString());
                }

                // UPCOMING_APPOINTMENT takes precedence over TELEMEDICINE, so when both keys are
                // present the telemedicine count is ignored.
                if (alertCountMap.containsKey(AlertType.UPCOMING_APPOINTMENT.getTypeString())) {
                    numUpcomingAppts = alertCountMap.get(AlertType.UPCOMING_APPOINTMENT.getTypeString());
                    // A stored -1, such as the one addToSpringboard writes, is passed through
                    // unchanged rather than summed, so {UPCOMING_APPOINTMENT: -1,
                    // RECENT_ENCOUNTER: 2} yields -1, not 1.
                    return (numUpcomingAppts != -1 ? numUpcomingAppts + numRecentVisits : numUpcomingAppts);
                } else if (alertCountMap.containsKey(AlertType.TELEMEDICINE.getTypeString())) {
                    //show badge number for number of appointments enabled to use telemedicine
                    numTeleHealthEnabledAppointments = alertCountMap.get(AlertType.TELEMEDICINE.getTypeString());
                    return numTeleHealthEnabledAppointments + numRecentVisits;
                }

                // Reached when neither upcoming nor telemedicine keys exist, so only recent visits
                // count; {RECENT_ENCOUNTER: 4} gives 4.
                return numRecentVisits;
            }
        }

        private String _name;

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            }
            return CustomStrings.get(context, CustomStrings.StringType.AppointmentsTitle);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_appointments);
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return true;
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }

    },
    SCHEDULE_APPOINTMENT {
        @Override
        public AlertType[] getAlertTypes() {
            // AlertType.NONE is skipped by the inherited makeBadgeNum, and this constant does not
            // override it, so its badge is always 0.
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return ScheduleStartActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("MOBSCHED");
        }

        @Override
        public void modifyIntent(Intent intent) {
            // The action and origin extra are literal strings, so they have to stay in step with
            // whatever the scheduling start screen reads from the intent.
            intent.setAction("epic.mychart.android.library.scheduling.library.ACTION_START");
            intent.putExtra("epic.mychart.android.library.scheduling.library.EXTRA_ORIGIN", ScheduleStartActivity.Origin.MAIN_ACTIVITY);
        }

        @Override
        public void addToSpringboard(String elementName, List<IFeature> springboardTiles, Map<String, Integer> alertCountMap, Set<BaseFeatureType> serverFeatures) {
            // Scheduling gets a tile of its own only when the appointments list is not a server
            // feature; when it is, this method adds nothing.
            if (!serverFeatures.contains(BaseFeatureType.APPOINTMENTS_LIST)) {
                // Native scheduling is preferred and WEB_SCHEDULE_APPOINTMENT is the fallback, so
                // at most one scheduling tile is added. The fallback tile carries the
                // WEB_SCHEDULE_APPOINTMENT constant, so it takes that constant's name, icon and
                // activity.
                if (serverFeatures.contains(SCHEDULE_APPOINTMENT)) {
                    springboardTiles.add(new BaseFeature(elementName, SCHEDULE_APPOINTMENT, alertCountMap));
                } else if (serverFeatures.contains(WEB_SCHEDULE_APPOINTMENT)) {
                    springboardTiles.add(new BaseFeature(elementName, WEB_SCHEDULE_APPOINTMENT, alertCountMap));
                }
            }
        }

        private String _name;

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name))
                return _name;
            // Shares the scheduling title with WEB_SCHEDULE_APPOINTMENT, so both tiles read the
            // same unless one is renamed through setName.
            return CustomStrings.get(context, CustomStrings.StringType.SchedulingTitle);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_appointments);
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return true;
        }

        @Override
        public String customizeFeatureString() {
            return "scheduling";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }

    },
    /**
     * Not listed in getAllTypesInOrder, and its own addToSpringboard does nothing; its tile is
     * added by SCHEDULE_APPOINTMENT's addToSpringboard when the native scheduling feature is
     * absent.
     */
    WEB_SCHEDULE_APPOINTMENT {
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return WebSchedulingActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Any one of the three scheduling points is enough under the inherited any-of rule.
            return getSecurityPoints("APPTSCHEDULE", "MAKEAPPT", "TKTSCHED");
        }

        private String _name;

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name))
                return _name;
            return CustomStrings.get(context, CustomStrings.StringType.SchedulingTitle);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_appointments);
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            // Support depends only on WebPageService.isMobileOptimizedFeatureAvailable(), not on
            // anything about the given patient.
            return WebPageService.isMobileOptimizedFeatureAvailable();
        }

        @Override
        public String customizeFeatureString() {
            // An empty customization key keeps this constant out of getAllCustomFeatureMap.
            return "";
        }

        @Override
        public void addToSpringboard(String elementName, List<IFeature> springboardTiles, Map<String, Integer> alertCountMap, Set<BaseFeatureType> serverFeatures) {

        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    MEDICATIONS_LIST {
        @Override
        public AlertType[] getAlertTypes() {
            // With no alert types the inherited makeBadgeNum would give 0, which is why the
            // override below reads the refill alert keys directly.
            return null;
        }

        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return MedicationsActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("MEDSREVIEW");
        }

        @Override
        public String customizeFeatureString() {
            return "medications";
        }

        // Each of the four refill alert keys adds its count only when present; e.g.
        // {RX_REFILL_DUE: 1, RX_REFILL_READY: 2} gives 3 and an empty map gives 0.
        @Override
        public int makeBadgeNum(Map<String, Integer> alertCountMap) {
            // Navigation indicator for prescription refill alerts:
            //     Show the aggregate count for all new refill alerts.
            int numNotifications = 0;

            if (alertCountMap.containsKey(AlertType.RX_REFILL_DELIVERED.getTypeString())) {
                numNotifications = numNotifications + alertCountMap.get(AlertType.RX_REFILL_DELIVERED.getTypeString());
            }

            if (alertCountMap.containsKey(AlertType.RX_REFILL_DUE.getTypeString())) {
                numNotifications = numNotifications + alertCountMap.get(AlertType.RX_REFILL_DUE.getTypeString());
            }

            if (alertCountMap.containsKey(AlertType.RX_REFILL_READY.getTypeString())) {
                numNotifications = numNotifications + alertCountMap.get(AlertType.RX_REFILL_READY.getTypeString());
            }

            if (alertCountMap.containsKey(AlertType.RX_REFILL_READY_FOR_PICKUP.getTypeString())) {
                numNotifications = numNotifications + alertCountMap.get(AlertType.RX_REFILL_READY_FOR_PICKUP.getTypeString());
            }

            return numNotifications;
        }

        @Override
        public void addToSpringboard(String elementName, List<IFeature> springboardTiles, Map<String, Integer> alertCountMap, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardTiles.add(new BaseFeature(elementName, this, alertCountMap));
            }
        }

        private String _name;

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name))
                return _name;
            return CustomStrings.get(context, CustomStrings.StringType.MedicationsTitle);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_medications);
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return true;
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    TODO {
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[] {
                    AlertType.TODO_TASKS,
                    AlertType.HEALTH_REMINDERS,
                    AlertType.TODO_CHANGE_TASKS
            };
        }

        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            // Launches the generic component host; the fragment it shows comes from
            // getComponentIntent below.
            return ComponentActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // These points feed the inherited isSecurityEnabled, but the isFeatureEnabled override
            // below does not call it, so for the enabled check the component's access result
            // decides.
            return getSecurityPoints("APPTREVIEW", "HEALTHREMINDERS", "UPCOMING_ORDERS", "ASSIGNEDTASKS");
        }

        @Override
        public String customizeFeatureString() {
            return "todo";
        }

        @Override
        public void addToSpringboard(String elementName, List<IFeature> springboardTiles, Map<String, Integer> alertCountMap, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardTiles.add(new BaseFeature(elementName, this, alertCountMap));
            }
        }

        private String _name;

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name))
                return _name;
            return CustomStrings.get(context, CustomStrings.StringType.ToDoTitle);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_todo);
        }

        // Returning false makes filterAvailableFeatures drop this constant; whether it shows is
        // decided instead by the isFeatureEnabled override, which does not call this method.
        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return false;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public boolean isFeatureEnabled(IWPPatient patient) {
            // The component is looked up from the provider on each call; a missing component
            // counts as disabled instead of throwing.
            IToDoComponentAPI toDoComponent = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
            // The patient context is built from the session server and user plus the given
            // patient, and only an exact ACCESS_ALLOWED result enables the feature.
            PatientContext patientContext = ContextProvider.get().getContext(Session.getServer(), Session.getUser(), patient);
            return toDoComponent != null && toDoComponent.hasAccessForToDo(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IToDoComponentAPI toDoComponent = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
            // Returns null when the component is absent, so callers have to cope with a null
            // intent; otherwise the to-do fragment for the patient context is wrapped in a
            // component-host intent.
            return toDoComponent == null ? null : ComponentActivity.makeIntent(context, toDoComponent.getToDoFragment(patientContext, false));
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }

    },
    ONMYWAY {
        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Called with no arguments, this yields an empty set; the inherited check would treat
            // it as enabled, and isSecurityEnabled is overridden to return true in any case.
            return getSecurityPoints();
        }

        @Override
        public String customizeFeatureString() {
            return "onmyway";
        }

        @Override
        public boolean isSecurityEnabled(IWPPatient patient) {
            // Access therefore rests entirely on isServerSupported when going through
            // isFeatureEnabled.
            return true;
        }

        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return WebOnMyWayActivity.class;
        }

        @Override
        public void modifyIntent(Intent intent) { }

        @Override
        public void addToSpringboard(String elementName, List<IFeature> springboardTiles, Map<String, Integer> alertCountMap, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardTiles.add(new BaseFeature(elementName, this, alertCountMap));
            }
        }

        private String _name;

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name))
                return _name;
            return CustomStrings.get(context, CustomStrings.StringType.OnMyWayTitle);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_onmyway);
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            // Both the mobile-optimized availability flag and the 2018 ON_MY_WAY session feature
            // are required.
            return WebPageService.isMobileOptimizedFeatureAvailable() && Session.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.ON_MY_WAY);
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }

    },
    HEALTH_REMINDERS_LIST {
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[] {
                    AlertType.HEALTH_REMINDERS
            };
        }

        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return HealthAdvisoriesActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("HEALTHREMINDERS");
        }

        @Override
        public String customizeFeatureString() {
            return "healthreminders";
        }

        @Override
        public void addToSpringboard(String elementName, List<IFeature> springboardTiles, Map<String, Integer> alertCountMap, Set<BaseFeatureType> serverFeatures) {
            if (!Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.TODO) && serverFeatures.contains(this)) {
                springboardTiles.add(new BaseFeature(elementName, this, alertCountMap));
            }
        }

        private String _name;

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name))
                return _name;
            return CustomStrings.get(context, CustomStrings.StringType.HealthAdvisoriesTitle);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_healthadvisories);
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return true;
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }

    },
    HEALTH_SUMMARY {
        @Override
        public AlertType[] getAlertTypes() {
            // No alert types, so the inherited makeBadgeNum always gives 0 for this tile.
            return null;
        }

        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return HealthSummaryActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Access to any one of allergies, immunizations or health issues enables the feature
            // under the inherited any-of rule.
            return getSecurityPoints("ALLERGIES", "IMMUNIZATIONS", "HEALTHISSUES");
        }

        @Override
        public String customizeFeatureString() {
            return "healthsummary";
        }

        @Override
        public void addToSpringboard(String elementName, List<IFeature> springboardTiles, Map<String, Integer> alertCountMap, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardTiles.add(new BaseFeature(elementName, this, alertCountMap));
            }
        }

        private String _name;

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name))
                return _name;
            return CustomStrings.get(context, CustomStrings.StringType.HealthSummaryTitle);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_healthsummary);
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return true;
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }

    },
    BILLING_ACCOUNTS_LIST {
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{
                    AlertType.NEW_BILLING_STATEMENT
            };
        }

        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            // The activity is chosen on each call from BillingUtils.isBillingMOAvailable(),
            // picking the web summary screen when it is true and the native billing screen
            // otherwise.
            if (BillingUtils.isBillingMOAvailable()) {
                return WebBillingSummaryActivity.class;
            }
            else {
                return BillingActivity.class;
            }
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // The three account inquiry points are alternatives; any one enabled is enough.
            return getSecurityPoints("ACCOUNTINQUIRY",
                                     "HBACCOUNTINQUIRY",
                                     "SBOACCOUNTINQUIRY");
        }

        @Override
        public String customizeFeatureString() {
            return "billing";
        }

        @Override
        public void addToSpringboard(String elementName, List<IFeature> springboardTiles, Map<String, Integer> alertCountMap, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardTiles.add(new BaseFeature(elementName, this, alertCountMap));
            }
        }

        @Override
        public int makeBadgeNum(Map<String, Integer> alertCountMap) {
            // Returns -1 if any of the five billing alert keys exists, checked in this order, and
            // 0 otherwise; counts are never added, so {NEW_BILLING_STATEMENT: 4} gives -1, not 4.
            if (alertCountMap.containsKey((AlertType.BILLING_BALANCE_DUE.getTypeString()))) {
                return -1;
            } else if (alertCountMap.containsKey((AlertType.BILLING_AUTOPAY_ERROR.getTypeString()))) {
                return -1;
            } else if (alertCountMap.containsKey(AlertType.NEW_BILLING_STATEMENT.getTypeString())) {
                return -1;
            } else if (alertCountMap.containsKey(AlertType.NEW_BILLING_LETTER.getTypeString())) {
                return -1;
            } else if (alertCountMap.containsKey(AlertType.NEW_FINANCIAL_ASSISTANCE_LETTER.getTypeString())) {
                return -1;
            } else {
                return 0;
            }
        }

        private String _name;

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name))
                return _name;
            return CustomStrings.get(context, CustomStrings.StringType.BillingTitle);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_billing);
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            // With billing MO available the feature is supported whatever the proxy state; the
            // checks below matter only when it is not.
            if (BillingUtils.isBillingMOAvailable()) {
                return true;
            }

            // If we're not in a proxy context, NPP is irrelevant.
            if (!Session.inProxyContext(Session.getPatientIndex(patient)))
                return true;

            // Billing is supported if the 'NonPatientBilling' feature is available and 'NPP' is on
            return Session.isFeatureAvailable2015(AuthenticateResponse.Available2015Features.NonPatientBilling) && Session.isNPP();
        }

        @Override
        boolean checkUserSecurity() {
            // When billing MO is unavailable, the inherited isSecurityEnabled checks the inquiry
            // points against Session.getUserAccess() instead of the given patient.
            return !BillingUtils.isBillingMOAvailable();
        }
    },
    PATIENT_ESTIMATES {
        @Override
        public AlertType[] getAlertTypes() {
            // NEW_ESTIMATES counts flow into the inherited makeBadgeNum as an ordinary count, so
            // three new estimates give a badge of 3.
            return new AlertType[]{
                    AlertType.NEW_ESTIMATES
            };
        }

        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return WebPatientEstimatesActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("PATIENTESTIMATES");
        }

        @Override
        public String customizeFeatureString() {
            return "estimates";
        }

        @Override
        public void addToSpringboard(String elementName, List<IFeature> springboardTiles, Map<String, Integer> alertCountMap, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardTiles.add(new BaseFeature(elementName, this, alertCountMap));
            }
        }

        private String _name;

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name))
                return _name;
            return CustomStrings.get(context, CustomStrings.StringType.PatientEstimates);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_estimates);
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            // Both the 2017 PATIENT_ESTIMATES session feature and the mobile-optimized
            // availability flag are required.
            return Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.PATIENT_ESTIMATES) && WebPageService.isMobileOptimizedFeatureAvailable();
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    LETTERS {
        @Override
        public AlertType[] getAlertTypes() {
            // NEW_LETTER counts are summed by the inherited makeBadgeNum as they are.
            return new AlertType[] {
                    AlertType.NEW_LETTER
            };
        }

        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return WebLettersActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("LETTERS");
        }

        @Override
        public String customizeFeatureString() {
            return "letters";
        }

        @Override
        public void addToSpringboard(String elementName, List<IFeature> springboardTiles, Map<String, Integer> alertCountMap, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardTiles.add(new BaseFeature(elementName, this, alertCountMap));
            }
        }

        private String _name;

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name))
                return _name;
            return CustomStrings.get(context, CustomStrings.StringType.LettersTitle);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_letters);
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            // Needs the mobile-optimized flag and the 2018 MO_LETTERS session feature.
            return WebPageService.isMobileOptimizedFeatureAvailable() && Session.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.MO_LETTERS);
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    QUESTIONNAIRES {
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{
                    AlertType.QUESTIONNAIRE_REMINDER
            };
        }

        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return WebQuestionnairesActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Either questionnaire point enables the feature under the inherited any-of rule.
            return getSecurityPoints("HISTORYQUESTIONNAIRE", "GENERALQUESTIONNAIRE");
        }

        @Override
        public String customizeFeatureString() {
            return "questionnaires";
        }

        @Override
        public void addToSpringboard(String elementName, List<IFeature> springboardTiles, Map<String, Integer> alertCountMap, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardTiles.add(new BaseFeature(elementName, this, alertCountMap));
            }
        }

        private String _name;

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name))
                return _name;
            return CustomStrings.get(context, CustomStrings.StringType.Questionnaires);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_questionnaires);
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            // Supported whenever the mobile-optimized flag is set, whatever the patient.
            return WebPageService.isMobileOptimizedFeatureAvailable();
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    TRACK_MY_HEALTH {
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[] {
                    AlertType.NONE
            };
        }

        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return TrackMyHealthActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // The point name is passed through as it stands; this single point alone decides
            // security.
            return getSecurityPoints("PTENTDFLSH");
        }

        @Override
        public String customizeFeatureString() {
            return "trackmyhealth";
        }

        @Override
        public void addToSpringboard(String elementName, List<IFeature> springboardTiles, Map<String, Integer> alertCountMap, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardTiles.add(new BaseFeature(elementName, this, alertCountMap));
            }
        }

        private String _name;

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name))
                return _name;
            return CustomStrings.get(context, CustomStrings.StringType.TrackMyHealthTitle);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_trackmyhealth);
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            // Support comes only from the 2014 PatientEnteredFlowsheets session feature.
            return Session.isFeatureAvailable2014(AuthenticateResponse.Available2014Features.PatientEnteredFlowsheets);
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }

    },
    SHARE_EVERYWHERE {
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[] {
                    AlertType.NONE
            };
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // The single point is checked with the inherited any-of rule, so the feature counts as
            // security-enabled when Session reports it enabled; that check does not take part in
            // isFeatureEnabled, which is overridden below.
            return getSecurityPoints("DENYSHAREEVERYWHERE");
        }

        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String customizeFeatureString() {
            return "shareeverywhere";
        }

        @Override
        public void addToSpringboard(String elementName, List<IFeature> springboardTiles, Map<String, Integer> alertCountMap, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardTiles.add(new BaseFeature(elementName, this, alertCountMap));
            }
        }

        private String _name;

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name))
                return _name;
            return CustomStrings.get(context, CustomStrings.StringType.ShareEverywhereTitle);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_shareeverywhere);
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return false;
        }

        @Override
        public boolean isFeatureEnabled(IWPPatient patient) {
            IShareEverywhereComponentAPI shareEverywhereComponent = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ShareEverywhere, IShareEverywhereComponentAPI.class);
            PatientContext patientContext = ContextProvider.get().getContext(Session.getServer(), Session.getUser(), patient);
            // A missing component, or any access result other than ACCESS_ALLOWED, leaves the
            // feature disabled.
            return shareEverywhereComponent != null && shareEverywhereComponent.hasAccessForShareEverywhere(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IShareEverywhereComponentAPI shareEverywhereComponent = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ShareEverywhere, IShareEverywhereComponentAPI.class);
            // Returns null without a component; otherwise the share fragment for the patient
            // context is wrapped in a component-host intent.
            return shareEverywhereComponent == null ? null : ComponentActivity.makeIntent(context, ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ShareEverywhere, IShareEverywhereComponentAPI.class).getShareEverywhereFragment(patientContext));
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }

    },
    INSURANCE {
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{
                    AlertType.NONE
            };
        }

        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return InsuranceActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("INSURANCEIDCARD");
        }

        @Override
        public String customizeFeatureString() {
            return "insurance";
        }

        @Override
        public void addToSpringboard(String elementName, List<IFeature> springboardTiles, Map<String, Integer> alertCountMap, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardTiles.add(new BaseFeature(elementName, this, alertCountMap));
            }
        }

        private String _name;

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name))
                return _name;
            return CustomStrings.get(context, CustomStrings.StringType.InsuranceTitle);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_insurance);
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            // Support comes only from the 2014 Insurance session feature.
            return Session.isFeatureAvailable2014(AuthenticateResponse.Available2014Features.Insurance);
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }

    },
    QUICKSCHEDULE {
        @Override
        public AlertType[] getAlertTypes() {
            // No alert types, so this tile's badge from the inherited makeBadgeNum is 0.
            return null;
        }

        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return WebSchedulingActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // All three points are listed, but the isSecurityEnabled override below combines them
            // with its own rule rather than the inherited any-of rule.
            return getSecurityPoints("QUICKSCHEDULE", "ONDEMANDVIDEOVISITS", "TELEMEDICINESCHEDULING");
        }

        @Override
        public String customizeFeatureString() {
            return "quickschedule";
        }

        @Override
        public void addToSpringboard(String elementName, List<IFeature> springboardTiles, Map<String, Integer> alertCountMap,
                                     Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardTiles.add(new BaseFeature(elementName, this, alertCountMap));
            }
        }

        @Override
        public void modifyIntent(Intent intent) {
            // Puts the OnDemandTelehealth mode value under a literal key string, which has to
            // match the key the receiving activity reads.
            intent.putExtra("epic.mychart.android.library.appointments.WebSchedulingActivity#extramode", WebSchedulingActivity.WebSchedulingType.OnDemandTelehealth.getValue());
            // Built as an ArrayList so the cast below succeeds; putParcelableArrayListExtra takes
            // an ArrayList of Parcelable values, not a general List.
            List<Parameter> parameters = new ArrayList<>();
            parameters.add(new Parameter("workflow", "OnDemandTelehealth"));
            // The flag travels as the text "true" or "false" produced by Boolean.toString.
            parameters.add(new Parameter("isXorgFeatureAvailable", Boolean.toString(TelemedicineUtil.isXorgFeatureAvailable())));
            intent.putParcelableArrayListExtra("extraParameters", (ArrayList<Parameter>) parameters);
        }

        private String _name;

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name))
                return _name;
            return CustomStrings.get(context, CustomStrings.StringType.QuickScheduleTitle);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_quickschedule);
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return WebPageService.isMobileOptimizedFeatureAvailable();
        }

        // Stricter than the inherited any-of rule: TELEMEDICINESCHEDULING is required together
        // with QUICKSCHEDULE or ONDEMANDVIDEOVISITS; e.g. QUICKSCHEDULE alone gives false, while
        // TELEMEDICINESCHEDULING plus ONDEMANDVIDEOVISITS gives true.
        @Override
        public boolean isSecurityEnabled(IWPPatient patient) {
            // checkUserSecurity returns false for this constant, so the patient passed in is the
            // one checked.
            if (checkUserSecurity()){
                patient = Session.getUserAccess();
            }
            // We'll need to check if we have the security point for telemedicine, and
            // either the security point for QuickSchedule or for ONDEMANDVIDEOVISITS
            return Session.isFeatureEnabled("TELEMEDICINESCHEDULING", patient) &&
                    (Session.isFeatureEnabled("QUICKSCHEDULE", patient) ||
                        Session.isFeatureEnabled("ONDEMANDVIDEOVISITS", patient));
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    EVISIT {
        @Override
        public AlertType[] getAlertTypes() { return null; }

        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return EVisitWebViewActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("EVISIT");
        }

        @Override
        public String customizeFeatureString() {
            return "evisit";
        }

        @Override
        public void addToSpringboard(String elementName, List<IFeature> springboardTiles,
                                     Map<String, Integer> alertCountMap,
                                     Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardTiles.add(new BaseFeature(elementName, this, alertCountMap));
            }
        }

        private String _name;

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name))
                return _name;
            return CustomStrings.get(context, CustomStrings.StringType.EVisitTitle);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_evisits);
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            // Requires the mobile-optimized flag and the 2017 EVISIT session feature.
            return WebPageService.isMobileOptimizedFeatureAvailable() &&
                    Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.EVISIT);
        }

        // With one point and checkUserSecurity false, this gives the same result the inherited
        // check would.
        @Override
        public boolean isSecurityEnabled(IWPPatient patient) {
            if (checkUserSecurity()){
                patient = Session.getUserAccess();
            }
            return Session.isFeatureEnabled("EVISIT", patient);
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    GET_MEDICAL_ADVICE {
        @Override
        public AlertType[] getAlertTypes() { return null; }

        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            // Opens the message compose screen rather than a list screen.
            return ComposeActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("MEDICALADVICE");
        }

        @Override
        public String customizeFeatureString() {
            // An empty key keeps this constant out of getAllCustomFeatureMap.
            return "";
        }

        // Adds nothing, and the constant is not in getAllTypesInOrder, so no tile for it comes
        // from this path.
        @Override
        public void addToSpringboard(String elementName, List<IFeature> springboardTiles,
                                     Map<String, Integer> alertCountMap,
                                     Set<BaseFeatureType> serverFeatures) {
        }

        private String _name;

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name))
                return _name;
            return CustomStrings.get(context, CustomStrings.StringType.MedAdviceTitle);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_messages);
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            // Server support is unconditional; whether the feature is enabled then depends on the
            // MEDICALADVICE point.
            return true;
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    PREMIUM_BILLING {
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{
                    AlertType.NEW_INSURANCE_INVOICE
            };
        }

        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return WebPremiumBillingActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("PREMIUMBILLING");
        }

        @Override
        public String customizeFeatureString() {
            return "premiumbilling";
        }

        @Override
        public void addToSpringboard(String elementName, List<IFeature> springboardTiles, Map<String, Integer> alertCountMap, Set<BaseFeatureType> serverFeatures) {
            if (serverFeatures.contains(this)) {
                springboardTiles.add(new BaseFeature(elementName, this, alertCountMap));
            }
        }

        private String _name;

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name))
                return _name;
            return CustomStrings.get(context, CustomStrings.StringType.PremiumBilling);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_premium_billing);
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            // Needs the mobile-optimized flag and the 2018 MO_PREMIUM_BILLING session feature.
            return WebPageService.isMobileOptimizedFeatureAvailable() && Session.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.MO_PREMIUM_BILLING);
        }

        // Gives -1 whenever an invoice alert key is present and 0 otherwise, where the inherited
        // sum over NEW_INSURANCE_INVOICE would give the count itself; {NEW_INSURANCE_INVOICE: 2}
        // gives -1.
        @Override
        public int makeBadgeNum(Map<String, Integer> alertCountMap) {
            if (alertCountMap.containsKey((AlertType.NEW_INSURANCE_INVOICE.getTypeString()))) {
                return -1;
            } else {
                return 0;
            }
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    ACCOUNT_SETTINGS {
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[] {
                    AlertType.NONE
            };
        }

        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return AccountSettingsActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // An empty point set: the inherited check swaps to Session.getUserAccess() because
            // checkUserSecurity is true, finds no points and returns true, so isFeatureEnabled
            // rests on DeviceService.isAccountSettingsAvailable().
            return getSecurityPoints();
        }

        @Override
        public String customizeFeatureString() {
            return "accountsettings";
        }

        // Adds nothing, so an account settings tile never comes from this path.
        @Override
        public void addToSpringboard(
                String elementName,
                List<IFeature> springboardTiles,
                Map<String,Integer> alertCountMap,
                Set<BaseFeatureType> serverFeatures) { }

        private String _name;

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name))
                return _name;
            return CustomStrings.get(context, CustomStrings.StringType.AccountSettingsTitle);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_accountsettings);
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) { return DeviceService.isAccountSettingsAvailable(); }

        @Override
        boolean checkUserSecurity() {
            // True is what makes the inherited security check use the logged-in user's access
            // rather than the selected patient's.
            return true;
        }
    },
    CARE_TEAM {
        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            // Points at the main activity rather than a screen of its own.
            return MainActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // The PROVIDERWIDGETLIST point alone decides security under the inherited rule.
            return getSecurityPoints("PROVIDERWIDGETLIST");
        }

        @Override
        public String customizeFeatureString() {
            return "careteam";
        }

        @Override
        public void addToSpringboard(
                String elementName,
                List<IFeature> springboardTiles,
                Map<String, Integer> alertCountMap,
                Set<BaseFeatureType> serverFeatures) { }

        private String _name;

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name))
                return _name;
            // The default name comes from a plain string resource rather than the configurable
            // custom strings the other constants use.
            return context.getString(R.string.wp_fragment_pt_careteam_header);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.wp_icon_careteam);
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return true;
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    /**
     * Placeholder constant whose server support is false, so isFeatureEnabled is false for it and
     * it is in neither getAllTypesInOrder nor getAllCustomFeatureMap.
     */
    UNSUPPORTED {
        @Override
        public void addToSpringboard(String elementName, List<IFeature> springboardTiles, Map<String, Integer> alertCountMap, Set<BaseFeatureType> serverFeatures) {
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // A null set rather than an empty one; isFeatureEnabled stops at isServerSupported,
            // which is false, before this would be read.
            return null;
        }

        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            // Null activity class, even though the abstract declaration is marked NonNull.
            return null;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        private String _name;

        @Override
        public String getName(Context context) {
            // Returns the stored field with no fallback, so the result is null until setName is
            // first called.
            return _name;
        }

        @Override
        public void setName(String name) {
             // The argument is ignored and "" is stored, so after any setName call, including the
             // setName(null) in resetAllFeatures, getName returns "".
             _name = "";
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            // A null default icon means getIcon returns null for this constant unless a web icon
            // was stored.
            return null;
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return false;
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    SYMPTOMCHECKER {
        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public void modifyIntent(Intent intent) { }

        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return SymptomCheckerWebViewActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("SELFTRIAGE");
        }

        @Override
        public String customizeFeatureString() {
            return "symptomchecker";
        }

        @Override
        public void addToSpringboard(String elementName, List<IFeature> springboardTiles, Map<String, Integer> alertCountMap, Set<BaseFeatureType> serverFeatures) {
            if(serverFeatures.contains(this)){
                springboardTiles.add(new BaseFeature(elementName, this, alertCountMap));
            }
        }

        private String _name;

        @Override
        public String getName(Context context) {
            // Uses StringUtil.isNullOrEmpty rather than the StringUtils.isNullOrWhiteSpace check
            // the other constants use for the override test.
            if (!StringUtil.isNullOrEmpty(_name)) {
                return _name;
            }

            return CustomStrings.get(context, CustomStrings.StringType.SymptomCheckerTitle);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_symptom_checker);
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            // Requires the 2018 MO_SYMPTOMCHECKER session feature and the mobile-optimized flag.
            return Session.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.MO_SYMPTOMCHECKER)
                    && WebPageService.isMobileOptimizedFeatureAvailable();
        }

        // checkUserSecurity returns false, so the given patient is checked, and SELFTRIAGE alone
        // decides.
        @Override
        public boolean isSecurityEnabled(IWPPatient patient) {
            if (checkUserSecurity()) {
                patient = Session.getUserAccess();
            }
            return Session.isFeatureEnabled("SELFTRIAGE", patient);
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    };

    /**
     * Built once from every constant; getFeatureSet hands out copies, so this set itself stays
     * complete.
     */
    private static final EnumSet<BaseFeatureType> ALL_FEATURES = EnumSet.allOf(BaseFeatureType.class);
    /**
     * Web-supplied icons keyed by constant, shared by all callers; putWebIcon fills it and
     * resetAllFeatures empties it.
     */
    private static final Map<BaseFeatureType,Bitmap> WEB_ICON_MAP = new EnumMap<>(BaseFeatureType.class);

    /**
     * @return A copy of the full set of BaseFeatureTypes.
     */
    public static Set<BaseFeatureType> getFeatureSet() {
        // EnumSet.copyOf returns a separate EnumSet, so a caller removing entries from the result
        // leaves ALL_FEATURES intact.
        return EnumSet.copyOf(ALL_FEATURES);
    }

    /**
     * Filter the set of BaseFeatureType into a subset that are supported by the current server.
     * @param baseFeatureSet the full list of BaseFeatureType.
     * @return the subset of BaseFeatureType supported by the current server.
     */
    public static Set<BaseFeatureType> filterAvailableFeatures(Set<BaseFeatureType> baseFeatureSet) {
        // Sized to the input; the result is a HashSet, so any iteration order the input had is not
        // kept, and an empty input gives an empty set.
        Set<BaseFeatureType> activeFeaturesSet = new HashSet<>(baseFeatureSet.size());

        for (BaseFeatureType baseFeature : baseFeatureSet) {
            // Uses the no-argument overload, which judges each feature for
            // Session.getCurrentPatient() rather than a patient chosen by the caller.
            if (baseFeature.isServerSupported()) {
                activeFeaturesSet.add(baseFeature);
            }
        }

        return activeFeaturesSet;
    }

    /**
     * Filter the set of BaseFeatureType into a subset that are enabled for the given patient.
     * @param patient the patient to filter features for.
     * @param baseFeatureSet the full list of BaseFeatureType.
     * @return the subset of BaseFeatureType enabled for the given patient.
     */
    public static Set<BaseFeatureType> filterEnabledFeatures(IWPPatient patient, Set<BaseFeatureType> baseFeatureSet) {
        // Sized to the input; as with filterAvailableFeatures, the result is an unordered HashSet.
        Set<BaseFeatureType> activeFeaturesSet = new HashSet<>(baseFeatureSet.size());

        for (BaseFeatureType baseFeature : baseFeatureSet) {
            if (baseFeature.isFeatureEnabled(patient)) {
                activeFeaturesSet.add(baseFeature);
            }
        }

        return activeFeaturesSet;
    }

    /**
     * Returns a fixed-size list from Arrays.asList; WEB_SCHEDULE_APPOINTMENT, GET_MEDICAL_ADVICE,
     * ACCOUNT_SETTINGS, CARE_TEAM and UNSUPPORTED are not in it, and PREMIUM_BILLING comes before
     * PATIENT_ESTIMATES here although it is declared after it.
     */
    public static List<BaseFeatureType> getAllTypesInOrder() {
        // Order matters: the types are returned in display order.
        return Arrays.asList(
                TEST_RESULTS_LIST,
                MESSAGES_LIST,
                APPOINTMENTS_LIST,
                SCHEDULE_APPOINTMENT,
                MEDICATIONS_LIST,
                TODO,
                ONMYWAY,
                HEALTH_REMINDERS_LIST,
                HEALTH_SUMMARY,
                BILLING_ACCOUNTS_LIST,
                PREMIUM_BILLING,
                PATIENT_ESTIMATES,
                LETTERS,
                QUESTIONNAIRES,
                TRACK_MY_HEALTH,
                SHARE_EVERYWHERE,
                INSURANCE,
                QUICKSCHEDULE,
                EVISIT,
                SYMPTOMCHECKER
        );
    }

    /**
     * Creates a map of all feature strings mapped to their corresponding type
     */
    public static Map<String, BaseFeatureType> getAllCustomFeatureMap() {
        Map<String, BaseFeatureType> customFeatureMap = new HashMap<>();
        // Walks values() in declaration order, so if two constants shared a key, the one declared
        // later would win.
        for (BaseFeatureType featureType : BaseFeatureType.values()) {
            String featureString = featureType.customizeFeatureString();
            // Constants returning "" (WEB_SCHEDULE_APPOINTMENT, GET_MEDICAL_ADVICE, UNSUPPORTED)
            // are left out, so looking up "" finds nothing.
            if (!StringUtil.isNullOrEmpty(featureString)) {
                customFeatureMap.put(featureString, featureType);
            }
        }
        return customFeatureMap;
    }

    /**
     * Resets all fields/caches on Base Features
     */
    public static void resetAllFeatures() {
        // Clears web icons first, then calls setName(null) on every constant, which makes getName
        // fall back to its default title for all of them except UNSUPPORTED, whose setName stores
        // "".
        WEB_ICON_MAP.clear();
        for (BaseFeatureType feature : EnumSet.allOf(BaseFeatureType.class)) {
            feature.setName(null);
        }
    }

    /**
     * Checks if the given feature's activity descriptor is contained in the filter list.
     */
    static boolean isFeatureFiltered(BaseFeatureType type, List<String> pluginFilter) {
        // A null filter list or a null descriptor gives false; otherwise the result is true only
        // when the descriptor string appears in the list exactly.
        if (pluginFilter != null && type.getActivityDescriptor() != null) {
            return pluginFilter.contains(type.getActivityDescriptor());
        }
        return false;
    }

    /**
     * @return The class of the activity that represents this feature.
     */
    @NonNull
    abstract public Class<? extends PostLoginMyChartActivity> getActivityClass();

    /**
     * @return The alert types that represent new alerts for this feature type.
     */
    @Nullable
    abstract public AlertType[] getAlertTypes();

    /**
     * @return The badge number for this feature type, summed from the counts of its alert types.
     */
    public int makeBadgeNum(Map<String, Integer> alertCountMap) {
        // Adds up the counts for this feature's alert types, skipping null entries,
        // AlertType.NONE, missing keys and null values; e.g. TEST_RESULTS_LIST with {NEW_LABS: 2,
        // NEW_INPATIENT_LAB: 0, NEW_MESSAGE: 5} gives 2, and a null alert-type array gives 0.
        int numAlerts = 0;
        AlertType[] types = getAlertTypes();
        if (types != null) {
            for (AlertType type : getAlertTypes()) {
                if (type != null && !type.equals(AlertType.NONE) && alertCountMap.containsKey(type.getTypeString())) {
                    Integer count = alertCountMap.get(type.getTypeString());
                    numAlerts += count == null ? 0 : count;
                }
            }
        }
        return numAlerts;
    }

    /**
     * @return The security points for this feature type.
     */
    abstract public Set<String> getSecurityPointStrings();

    /**
     * Convenience overload that judges server support for Session.getCurrentPatient().
     */
    public boolean isServerSupported() {
        return isServerSupported(Session.getCurrentPatient());
    }

    /**
     * @return True if the server supports this feature type for the given patient.
     */
    abstract public boolean isServerSupported(IWPPatient patient);

    /**
     * Convenience overload that checks security for Session.getCurrentPatient().
     */
    public boolean isSecurityEnabled() {
        return isSecurityEnabled(Session.getCurrentPatient());
    }


    /**
     * @return True if the session security supports at least one of the security points for this feature type.
     */
    public boolean isSecurityEnabled(IWPPatient patient) {
        // When checkUserSecurity is true the given patient is replaced by Session.getUserAccess(),
        // so the caller's patient choice does not affect the result.
        if (checkUserSecurity()){
            patient = Session.getUserAccess();
        }
        Set<String> securityPoints = getSecurityPointStrings();
        // Any one enabled point is enough; e.g. APPOINTMENTS_LIST with only APPTREVIEW enabled
        // returns true on the third point tried.
        for (String securityPoint : securityPoints) {
            if (Session.isFeatureEnabled(securityPoint, patient)) {
                return true;
            }
        }
        // Reached only when no point matched: an empty set, as from getSecurityPoints() with no
        // arguments, counts as enabled, and a non-empty set counts as disabled.
        return securityPoints.isEmpty();
    }

    public boolean isFeatureEnabled() {
        return isFeatureEnabled(Session.getCurrentPatient());
    }

    /**
     * @return True if the feature is supported by the server and enabled by security for the given patient.
     */
    public boolean isFeatureEnabled(IWPPatient patient) {
        // The && short-circuits, so security points are read only for server-supported features;
        // UNSUPPORTED, with a null point set, stops at the first operand.
        return isServerSupported(patient) && isSecurityEnabled(patient);
    }

    /**
     * Add this feature's tiles to the dashboard
     * @param elementName The id of the landing page.
     * @param springboardTiles The list of tiles for the dashboard.
     * @param alertCountMap The list of potential alerts to display.
     * @param serverFeatures The list of server features.
     */
    abstract public void addToSpringboard(
            String elementName,
            List<IFeature> springboardTiles,
            Map<String, Integer> alertCountMap,
            Set<BaseFeatureType> serverFeatures);

    /**
     * Adds extras to this intent, if necessary.
     */
    public void modifyIntent(Intent intent) { }

    /**
     * Defaults to null, which isFeatureFiltered treats as not filtered.
     */
    public String getActivityDescriptor() { return null; }

    public Intent getComponentIntent(Context ctx, PatientContext patientContext) { return null; }

    public boolean isComponentFeature() { return false; }

    /**
     * A non-empty value becomes this constant's key in getAllCustomFeatureMap; returning "" keeps
     * it out.
     */
    abstract public String customizeFeatureString();

    abstract public String getName(Context context);
    /**
     * Stores a per-constant override read back by getName; resetAllFeatures passes null to restore
     * the default title.
     */
    abstract public void setName(String name);

    abstract public Drawable getDefaultIcon(Context context);

    /**
     * Associate this Bitmap with this feature.
     */
    public void putWebIcon(Bitmap icon) {
        // Replaces any earlier icon for this constant; because the map is static, the icon is seen
        // by every caller until resetAllFeatures clears it.
        WEB_ICON_MAP.put(this, icon);
    }

    /**
     * @return the Bitmap that was associated with this feature.
     */
    public Bitmap getBitmap() {
        // Null when no web icon has been stored for this constant since the last reset.
        return WEB_ICON_MAP.get(this);
    }

    /**
     * @param context A Context instance, to ready any resources for.
     * @return The web image if it exists. Otherwise, default the built-in default icon.
     */
    public Drawable getIcon(Context context) {
        Bitmap icon = getBitmap();
        if (icon != null) {
            // Wraps the stored bitmap with the context's resources so it is scaled for the display
            // density; a new drawable is made on each call.
            return new BitmapDrawable(context.getResources(), icon);
        }
        else {
            // Falls back to the constant's built-in icon, which is null for UNSUPPORTED.
            return getDefaultIcon(context);
        }
    }

    private static Set<String> getSecurityPoints(String... securityPoints) {
        // Duplicates collapse and order is not kept; with no arguments the result is an empty,
        // mutable set, which isSecurityEnabled treats as enabled.
        HashSet<String> securityPointSet = new HashSet<>();
        Collections.addAll(securityPointSet, securityPoints);
        return securityPointSet;
    }

    /**
     * Decides whether security is checked against Session.getUserAccess() instead of the given
     * patient; BILLING_ACCOUNTS_LIST returns true when billing MO is unavailable and
     * ACCOUNT_SETTINGS returns true, while the isSecurityEnabled overrides of QUICKSCHEDULE,
     * EVISIT and SYMPTOMCHECKER also honour it.
     */
    abstract boolean checkUserSecurity();
}
