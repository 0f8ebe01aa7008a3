package epic.mychart.android.library.appointments;

import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.WebServiceResponse;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtil;
import epic.mychart.android.library.webapp.WebPageService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads appointments and appointment details and determines which appointment features are available.
 */
public final class AppointmentService {
    /**
     * Holds only static members and is never instantiated.
     */
    private AppointmentService() {}

    private static final String RESULT_OBJECT_NAME = "AppointmentListResult";
    private static final String FUTURE_APPOINTMENTS = "futureAppointments";
    private static final String RESULT_OBJECT_NAME_2014 = "GetFutureAppointmentsResponse";
    /**
     * The 2014 and 2017 paths are identical; the two requests differ only in namespace and body.
     */
    private static final String FUTURE_APPOINTMENTS_2014 = "Visits/FutureAppointments";
    private static final String FUTURE_APPOINTMENTS_2017 = "Visits/FutureAppointments";
    public interface IOnFutureAppointmentDetailsLoadListener {
        void onFutureAppointmentDetailsLoaded(String response);
        void onFutureAppointmentDetailsNotLoaded(CallInformation callInformation);
    }
    public interface IOnFutureAppointmentsPostLoadListener {
        void onFutureAppointmentsLoaded(String response);
        void onFutureAppointmentsNotLoaded(CallInformation callInformation);
    }
    /**
     * failedOrgs is null unless the H2G service was used.
     */
    interface IOnFutureAppointmentsLoadListener {
        void onFutureAppointmentsLoaded(AppointmentListResult result, List<OrganizationInfo> failedOrgs);
        void onFutureAppointmentsNotLoaded(CallInformation callInformation);
    }

    interface IOnGetPastAppointmentEncounterListener {
        void onGetEncounter(PastAppointment encounter);
        void onNotGetEncounter(CallInformation callInformation);
    }

    interface IOnGetPatientVisitGuideListener {
        void onGetVisitGuide(GetVisitGuideResponse getVisitGuideResponse);
        void onFailGetVisitGuide(CallInformation callInformation);

    }

    interface IOnPastAppointmentsLoadListener {
        /**
         * nextAppointmentsMap and failedOrgs are null when the older list service was used.
         */
        void onPastAppointmentsLoaded(ObjectList<Appointment> result, ObjectList<IncrementalLoadingTracker> nextAppointmentsMap, List<OrganizationInfo> failedOrgs);
        void onPastAppointmentsNotLoaded(CallInformation callInformation);
    }

    /**
     * Determine if the service supports FutureAppointmentDetails
     * @return Whether the service supports FutureAppointmentDetails
     */
    public static boolean isFutureAppointmentEnabled() {
        return (Session.isFeatureEnabled("APPTDETAILS"));
    }

    /**
     * Returns the currently allowed way to schedule an appointment.
     * @return the currently allowed way to schedule an appointment.
     */
    public static SchedulingType getSchedulingType()
    {
        // Native scheduling takes priority over web scheduling. UNALLOWED is returned only when
        // neither is allowed.
        if (isMobileSchedulingAllowed()) {
            return SchedulingType.NATIVE;
        }

        if (isWebSchedulingAllowed()) {
            return SchedulingType.WEB;
        }

        return SchedulingType.UNALLOWED;
    }

    private static boolean isMobileSchedulingAllowed()
    {
        return Session.isFeatureEnabled("MOBSCHED");
    }

    /**
     * Returns true if Web Scheduling is allowed.
     * @return true if Web Scheduling is allowed.
     */
    public static boolean isWebSchedulingAllowed()
    {
        // Any one of the three scheduling flags enables web scheduling. The mobile-optimized pages
        // must also be available.
        boolean isWebSchedulingEnabled = (Session.isFeatureEnabled("APPTSCHEDULE") || Session.isFeatureEnabled("MAKEAPPT") || Session.isFeatureEnabled("TKTSCHED"));
        return isWebSchedulingEnabled && WebPageService.isMobileOptimizedFeatureAvailable();
    }

    /**
     * Determines whether the appointment can be cancelled, either by direct cancellation or by cancel request.
     * 
     * @param appointment The upcoming or overdue appointment to check.
     * @return True if the appointment can be cancelled.
     */
   static boolean isAppointmentCancelable(Appointment appointment) {
       boolean isCancelAllowed;
       boolean cancelRequestSent = appointment.isCancelRequestSent();
       boolean notCancellable = !cancelRequestSent;
       boolean cancelDirectAllowedByFeature = Session.isFeatureEnabled("APPTDIRCANCEL");
       boolean cancelDirectAllowed = cancelDirectAllowedByFeature && appointment.isCancelDirectAllowed();
       boolean cancelRequestAllowedByFeature = Session.isFeatureEnabled("APPTCANCEL");
       boolean cancelRequestAllowed = cancelRequestAllowedByFeature && appointment.isCancelRequestAllowed();
       boolean telemedicineEnabled = Session.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.XORG_TELEHEALTH);
       boolean phoneNumberAvailable = false;

       // External appointments are never cancelable unless the cross-organization telehealth
       // feature is on. This check returns before the provider phone is read.
       if (appointment.isExternal() && !telemedicineEnabled) {
           return false;
       }
       if (appointment.getProvider() != null) {
           // Not every appointment has a provider.
           phoneNumberAvailable = !appointment.getProvider().getCancelPhone().isEmpty();
       }

       // Cancelling requires that no cancel request has been sent yet. It also needs at least one
       // route: direct cancel (feature flag plus appointment flag), cancel request (feature flag
       // plus appointment flag), or a non-empty provider cancel phone number.
       isCancelAllowed = notCancellable && (cancelDirectAllowed || cancelRequestAllowed || phoneNumberAvailable);
       return isCancelAllowed;
   }

   /**
    * 
    * @param appointment The upcoming appointment to check.
    * @return true if e-check in should be available, otherwise false.
    */
    public static boolean isECheckInAvailable(Appointment appointment) {
        // E-check-in needs mobile-optimized web features as well as an appointment whose check-in
        // is viewable.
        return (WebPageService.isMobileOptimizedFeatureAvailable() && isECheckInViewable(appointment));
    }

    /**
     * Gets the shortened timezone from the given appointment and time.
     * @param appointment The appointment of interest
     * @param currentDate The current time
     * @return The String representation of the shortened timezone -- no name if it can't find one
     */
    static String getShortTimezone(Appointment appointment, Date currentDate) {
        // Telemedicine appointments show no time zone, so the result is an empty string.
        if (appointment.isTelemedicine()) {
            return "";
        }

        TimeZone timeZone = appointment.getTimeZone();
        // An appointment without its own zone is shown in the device's default zone.
        timeZone = timeZone != null ? timeZone : TimeZone.getDefault();

        // The short name follows whether currentDate falls in daylight time for that zone. For
        // example, for America/Chicago with an English locale, a July date gives "CDT" and a
        // January date gives "CST".
        boolean dstSavings = timeZone.useDaylightTime() && timeZone.inDaylightTime(currentDate);
        String timezoneDisplayName = timeZone.getDisplayName(dstSavings, TimeZone.SHORT, LocaleUtil.getFormatterLocale());
        return timezoneDisplayName;
    }

    private static boolean isECheckInViewable(Appointment upcomingAppointment) {
        // Local appointments are gated by the ECHECKIN feature. External appointments are gated by
        // the 2018 MO_HAPPYTOGETHER feature.
        return (upcomingAppointment.isExternal() ?
                isECheckInViewableAtRemoteOrg(upcomingAppointment)
                : isECheckInViewableAtLocalOrg(upcomingAppointment));
    }

    private static boolean isECheckInViewableAtLocalOrg(Appointment upcomingAppointment) {
        if (!Session.isFeatureEnabled("ECHECKIN")) {
            return false;
        }

        // Only these three statuses show e-check-in. Every other status hides it.
        switch (upcomingAppointment.getECheckInStatus()) {
            case NotStarted:
            case InProgress:
            case Completed:
                return true;
            default:
                return false;
        }
    }

    private static boolean isECheckInViewableAtRemoteOrg(Appointment upcomingAppointment) {
        // This repeats the caller's check, so the method returns false for local appointments even
        // when called directly.
        if (!upcomingAppointment.isExternal()) {
            return false;
        }

        boolean isEnabledRemoteECheckin = Session.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.MO_HAPPYTOGETHER);
        if (!isEnabledRemoteECheckin) {
            return false;
        }

        switch (upcomingAppointment.getECheckInStatus()) {
            case NotStarted:
            case InProgress:
            case Completed:
                return true;
            default:
                return false;
        }
    }


    /**
     * Loads the patient's future appointments from the appropriate task.
     * Gives priority to H2G task if enabled.
     * @param use2014Service To determine which service to use.
     * @param callback The callback.
     */
    static void loadFutureAppointments(boolean use2014Service, final IOnFutureAppointmentsLoadListener callback) {
        // When the H2G feature is available, the 2017 post is used and use2014Service is ignored.
        // The flag only chooses between the 2014 and 2012 services.
        boolean is2017Enabled = Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED);
        String task = FUTURE_APPOINTMENTS;
        String server = RESULT_OBJECT_NAME;
        if (is2017Enabled) {
            CustomAsyncTask<WebServiceResponse> customTask = new CustomAsyncTask<>(new IAsyncListener<WebServiceResponse>() {
                @Override
                public void onTaskCompleted(WebServiceResponse xml) {
                    if (callback != null) {
                        AppointmentListResult  result = new AppointmentListResult();
                        try {
                            // The 2017 response is parsed using the GetFutureAppointmentsResponse
                            // element name, the same name the 2014 path uses. Organizations that
                            // failed to load are passed through to the listener.
                            result.parse(XmlUtil.getParser(xml.getData()), RESULT_OBJECT_NAME_2014);
                            callback.onFutureAppointmentsLoaded(result, xml.getFailedOrgs());
                        } catch (IOException ex) {
                            callback.onFutureAppointmentsNotLoaded(new CallInformation(ex));
                        } catch (XmlPullParserException ex) {
                            callback.onFutureAppointmentsNotLoaded(new CallInformation(ex));
                        }
                    }
                }

                @Override
                public void onTaskFailed(CallInformation callInformation) {
                    if (callback != null) {
                        callback.onFutureAppointmentsNotLoaded(callInformation);
                    }
                }
            });
            customTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
            try {
                customTask.setTaskType(WebServiceResponse.class);
                // Passes true so that appointments at external organizations are included.
                customTask.post(FUTURE_APPOINTMENTS_2017, xmlFor2017AppointmentRequest(true), Session.getPatientIndex());
            } catch (IOException e) {
                if (callback != null) {
                    callback.onFutureAppointmentsNotLoaded(new CallInformation(e));
                }
            }
        } else {
            CustomAsyncTask<AppointmentListResult> customTask = new CustomAsyncTask<>(new IAsyncListener<AppointmentListResult>() {
                @Override
                public void onTaskCompleted(AppointmentListResult result) {
                    if (callback != null) {
                        // Non-H2G paths always pass null for failedOrgs, so listeners must accept
                        // null there.
                        callback.onFutureAppointmentsLoaded(result, null);
                    }
                }

                @Override
                public void onTaskFailed(CallInformation callInformation) {
                    if (callback != null) {
                        callback.onFutureAppointmentsNotLoaded(callInformation);
                    }
                }
            });
            if (use2014Service) {
                customTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
                task = FUTURE_APPOINTMENTS_2014;
                server = RESULT_OBJECT_NAME_2014;
            } else {
                customTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
                // Use defaults.
            }
            customTask.getObject(task, null, AppointmentListResult.class, server, Session.getPatientIndex());
        }
    }

    /**
     * Loads the patient's future appointments from on-demand task.
     * @param patientIndex : Patient index
     * @param callback : The listener
     */
    public static void loadFutureAppointmentWithRequest(int patientIndex, final IOnFutureAppointmentsPostLoadListener callback) {
        CustomAsyncTask<String> customTask = new CustomAsyncTask<>(new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(String xml) {
                if (callback != null) {
                    callback.onFutureAppointmentsLoaded(xml);
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInformation) {
                // A failure flagged to suppress warnings is dropped. In that case the listener
                // receives neither callback for this request.
                if (callback != null && !callInformation.getSupressWarning()) {
                    callback.onFutureAppointmentsNotLoaded(callInformation);
                }
            }
        });

        customTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
        // Any negative index, such as -1, falls back to the session's current patient.
        patientIndex = patientIndex < 0 ? Session.getPatientIndex() : patientIndex;
        // This post is sent with a ticket; the other future-appointment requests do not set this.
        customTask.setRequiresTicket(true);
        try {
            // Passes false here, while loadFutureAppointments passes true, so this request
            // excludes appointments at external organizations.
            customTask.post(FUTURE_APPOINTMENTS_2017, xmlFor2017AppointmentRequest(false), patientIndex);
        } catch (IOException ex) {
            if (callback != null) {
                callback.onFutureAppointmentsNotLoaded(new CallInformation(ex));
            }
        }
    }

   /**
    * Make call to loadFutureAppointmentDetails with patient index of -1.
    *
    * @param appointmentId Long string containing appointment id, either encrypted or unencrypted.
    * @param isAppointmentIdEncrypted Boolean indicating whether the encounter ID is encrypted.
    * @param organizationInfo The organization where the appointment is scheduled
    * @param callback The listener to call upon server task completion.
    *
    * Please note if appointmentId is null or empty, then a generic patient-level appointment details request is sent.
    * In that case, the client is expected to handle the response by locating the appropriate appointment details item.
    *
    * @see #loadFutureAppointmentDetails(String, boolean, int, OrganizationInfo, IOnFutureAppointmentDetailsLoadListener)
    */
    static void loadFutureAppointmentDetails(String appointmentId, boolean isAppointmentIdEncrypted, OrganizationInfo organizationInfo, IOnFutureAppointmentDetailsLoadListener callback) {
        // -1 makes the overload below use the session's current patient.
        final int patientIndex = -1;
        loadFutureAppointmentDetails(appointmentId, isAppointmentIdEncrypted, patientIndex, organizationInfo, callback);
    }

   /**
    * Get the details for the appointment with given id and patient id.
    * Please note if appointmentId is null or empty, then a generic patient-level appointment details request is sent.
    * In that case client is expected to handle the response by locating the appropriate appointment details item.
    *
    * @param appointmentId Long string containing appointment id, either encrypted or unencrypted.
    * @param isAppointmentIdEncrypted Boolean indicating whether the encounter ID is encrypted.
    * @param patientIndex The index of the patient. -1 will use default for logged in user.
    * @param organizationInfo The organization where the appointment is scheduled.
    * @param callback The listener to call upon server task completion.
    */
    public static void loadFutureAppointmentDetails(String appointmentId, boolean isAppointmentIdEncrypted, int patientIndex, OrganizationInfo organizationInfo, final IOnFutureAppointmentDetailsLoadListener callback) {
        CustomAsyncTask<WebServiceResponse> customTask = new CustomAsyncTask<WebServiceResponse>(new IAsyncListener<WebServiceResponse>() {
            @Override
            public void onTaskCompleted(WebServiceResponse response) {
                if (callback != null) {
                    // The listener receives the raw response XML and does its own parsing. That
                    // parsing may have to pick the right item when the request was patient-level.
                    callback.onFutureAppointmentDetailsLoaded(response.getData());
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInformation) {
                if (callback != null) {
                    callback.onFutureAppointmentDetailsNotLoaded(callInformation);
                }
            }
        });
        // Set the namespace to 2017 Service if it is available.
        boolean is2017Available = Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.APPOINTMENT_FDI_LINKS);
        boolean is2017H2GAvailable = Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED);
        // The 2014 namespace is chosen only when neither FDI links nor H2G is available. Either
        // 2017 feature switches the endpoint to the 2017 service.
        if (!is2017Available && !is2017H2GAvailable) {
            customTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        } else {
            customTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
        }

        // Any negative index, such as the -1 sent by the overload above, falls back to the
        // session's current patient.
        patientIndex = patientIndex < 0 ? Session.getPatientIndex() : patientIndex;

        try {
            customTask.setTaskType(WebServiceResponse.class);
            customTask.post("Visits/FutureAppointmentDetails", xmlForFutureAppointmentDetails(appointmentId, isAppointmentIdEncrypted, organizationInfo), patientIndex);
        } catch (IOException ex) {
            if (callback != null) {
                callback.onFutureAppointmentDetailsNotLoaded(new CallInformation(ex));
            }
        }
    }

    /**
     * Get the Encounter
     * @param encounterID The encounter to load
     * @param organizationInfo The organization of the encounter
     * @param callback : The listener
     */
    static void getPastAppointmentEncounter(String encounterID, OrganizationInfo organizationInfo, final IOnGetPastAppointmentEncounterListener callback) {
        boolean is2017Available = Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED);
        if (is2017Available) {
            CustomAsyncTask<WebServiceResponse> customTask = new CustomAsyncTask<WebServiceResponse>(new IAsyncListener<WebServiceResponse>() {
                @Override
                public void onTaskCompleted(WebServiceResponse xml) throws Throwable {
                    if (callback != null) {
                        PastAppointment pastAppointment = new PastAppointment();
                        // Parse errors are not caught here. They leave onTaskCompleted, which is
                        // declared to throw.
                        pastAppointment.parse(XmlUtil.getParser(xml.getData()), "GetPastAppointmentDetailsResponse");
                        callback.onGetEncounter(pastAppointment);
                    }
                }

                @Override
                public void onTaskFailed(CallInformation callInformation) throws Throwable {
                    if (callback != null) {
                        callback.onNotGetEncounter(callInformation);
                    }
                }
            });
            customTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
            try {
                customTask.setTaskType(WebServiceResponse.class);
                customTask.post("Visits/PastAppointmentDetails", xmlForPastAppointmentDetails(encounterID, organizationInfo), Session.getPatientIndex());
            } catch (IOException e) {
                callback.onNotGetEncounter(new CallInformation(e));
            }
        } else {
            CustomAsyncTask<PastAppointment> customTask = new CustomAsyncTask<PastAppointment>(new IAsyncListener<PastAppointment>() {
                @Override
                public void onTaskCompleted(PastAppointment pastAppointment) {
                    if (callback != null) {
                        callback.onGetEncounter(pastAppointment);
                    }
                }

                @Override
                public void onTaskFailed(CallInformation callInformation) {
                    if (callback != null) {
                        callback.onNotGetEncounter(callInformation);
                    }
                }
            });
            // The older service looks up the encounter by ID only. organizationInfo is not sent on
            // this path.
            String[] parameters = new String[]{encounterID};
            customTask.getObject("encounter", parameters, PastAppointment.class, "Encounter");

        }
    }

    /**
     * Get the visit guide
     * @param callback : The listener
     */
    public static void getPatientVisitGuide(final IOnGetPatientVisitGuideListener callback) {
        CustomAsyncTask<String> customTask = new CustomAsyncTask<String>(new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(String xml) throws Throwable {
                // The response is parsed from the GetPatientVisitGuideResponse element before the
                // listener is called.
                GetVisitGuideResponse  response = XmlUtil.parseObject(xml, "GetPatientVisitGuideResponse", GetVisitGuideResponse.class);
                callback.onGetVisitGuide(response);
            }

            @Override
            public void onTaskFailed(CallInformation callInformation) throws Throwable {
                callback.onFailGetVisitGuide(callInformation);
            }
        });
        customTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
        // This is a GET with no request body, always for the session's current patient.
        customTask.get("visits/guide", Session.getPatientIndex());

    }

    /**
     * Loads past appointments.
     * @param showLoading Whether to show the loading dialog
     * @param incrementalLoadingTrackers Where to continue loading for each organization
     * @param internal Parameter passed to the older appointments service
     * @param callback The listener
     */
    public static void loadPastAppointments(boolean showLoading, List<IncrementalLoadingTracker> incrementalLoadingTrackers, String internal, final IOnPastAppointmentsLoadListener callback) {
        boolean is2017Available = Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED);
        if (is2017Available) {
            CustomAsyncTask<WebServiceResponse> customTask = new CustomAsyncTask<WebServiceResponse>(new IAsyncListener<WebServiceResponse>() {
                @Override
                public void onTaskCompleted(WebServiceResponse xml) {
                    if (callback != null) {
                        AppointmentListResult result = new AppointmentListResult();
                        try {
                            result.parse(XmlUtil.getParser(xml.getData()), "GetPastAppointmentsResponse");
                            ObjectList<Appointment> appointmentResult = new ObjectList<Appointment>();
                            appointmentResult.setObjectList(result.getAppointments());
                            // An empty tracker list is still passed as a non-null ObjectList.
                            ObjectList<IncrementalLoadingTracker> nextAppointments = new ObjectList<>();
                            // The cast requires getNextAppointmentsMap to return an ArrayList; any
                            // other List type throws ClassCastException here. The returned
                            // trackers are what a caller passes back as incrementalLoadingTrackers
                            // to load the next page.
                            nextAppointments.setObjectList((ArrayList<IncrementalLoadingTracker>) result.getNextAppointmentsMap());
                            callback.onPastAppointmentsLoaded(appointmentResult, nextAppointments, xml.getFailedOrgs());
                        } catch (IOException ex) {
                            callback.onPastAppointmentsNotLoaded(new CallInformation(ex));
                        } catch (XmlPullParserException ex) {
                            callback.onPastAppointmentsNotLoaded(new CallInformation(ex));
                        }
                    }
                }

                @Override
                public void onTaskFailed(CallInformation callInformation) {
                    if (callback != null) {
                        callback.onPastAppointmentsNotLoaded(callInformation);
                    }
                }
            });
            customTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
            try {
                customTask.setShowDialog(showLoading);
                customTask.setTaskType(WebServiceResponse.class);
                customTask.post("Visits/PastAppointments", xmlForPastAppointments(true, incrementalLoadingTrackers), Session.getPatientIndex());
            } catch(IOException ex) {
                if (callback != null) {
                    callback.onPastAppointmentsNotLoaded(new CallInformation(ex));
                }
            }
        } else {
            CustomAsyncTask<ObjectList<Appointment>> customTask = new CustomAsyncTask<ObjectList<Appointment>>(new IAsyncListener<ObjectList<Appointment>>() {
                @Override
                public void onTaskCompleted(ObjectList<Appointment> objects) {
                    if (callback != null) {
                        // The older service returns no trackers and no failed organizations, so
                        // both arguments are null. Paging on this path goes through the internal
                        // parameter.
                        callback.onPastAppointmentsLoaded(objects, null, null);
                    }
                }

                @Override
                public void onTaskFailed(CallInformation callInformation) {
                    if (callback != null) {
                        callback.onPastAppointmentsNotLoaded(callInformation);
                    }
                }
            });
            customTask.setShowDialog(showLoading);
            // The older list service takes "past" and the caller's internal value as path
            // parameters.
            String[] parameters = new String[]{"past", internal};
            customTask.getList("appointments", parameters, Appointment.class, "Appointment");

        }
    }

    /**
     * Gets the end date for next 7 days
     * @return The last minute of the last hour of the day seven days from now
     */
    @SuppressWarnings("WeakerAccess")
    public static Date getFutureSoonEndDate() {
        Calendar endDate = Calendar.getInstance();
        endDate.add(Calendar.DATE, +7);
        // Sets the time to the last hour and minute of the day seven days ahead. Seconds and
        // milliseconds keep their current values. For example, a call at 10:15:30 on the 28th of
        // February returns 23:59:30 on the 7th of March in a non-leap year; Calendar.add rolls the
        // month over.
        endDate.set(Calendar.HOUR_OF_DAY, endDate.getActualMaximum(Calendar.HOUR_OF_DAY));
        // Setting the minute after the hour places the result on the last minute of that day,
        // 23:59.
        endDate.set(Calendar.MINUTE, endDate.getActualMaximum(Calendar.MINUTE));
        return endDate.getTime();
    }

    /**
     * Generate the xml to load future appointments
     * @param showExternal Whether to include appointments at external organizations
     */
    private static String xmlFor2017AppointmentRequest(Boolean showExternal) throws IOException {
        CustomXmlSerializer xml = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2017_Service);
        xml.startDocument();
        xml.startTag("GetFutureAppointmentsRequest");
        xml.writeTag("showExternal", showExternal.toString());
        // The same category list is sent with every future-appointment request.
        String visitCategoryList = "1,2,7,8";
        xml.writeTag("visitCategoryList", visitCategoryList);
        xml.endTag("GetFutureAppointmentsRequest");
        xml.endDocument();

        return xml.toString();
    }

    /**
     * Generate the xml for the future appointment details
     * @param appointmentId The appointment id, or null for a patient-level request
     * @param isCSNEncrypted Whether the appointment id is encrypted
     * @param organizationInfo The organization where the appointment is scheduled
     */
    private static String xmlForFutureAppointmentDetails(String appointmentId, boolean isCSNEncrypted, OrganizationInfo organizationInfo)
            throws IOException {
        // The request body is always built in the 2014 namespace, whichever namespace the task
        // posts to.
        CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2014_Service);

        serializer.startDocument();
        serializer.startTag("GetFutureAppointmentDetailsRequest");
        // A null id is written as an empty CSN, which makes this a patient-level details request.
        // organizationInfo must be non-null, because its fields are read below.
        serializer.writeTag("CSN", appointmentId == null ? "" : appointmentId);
        serializer.writeTag("IsCSNEncrypted", Boolean.toString(isCSNEncrypted));
        serializer.writeTag("IsExternal", Boolean.toString(organizationInfo.isExternal()));
        serializer.writeTag("OrgID", organizationInfo.getOrganizationID());
        serializer.endTag("GetFutureAppointmentDetailsRequest");
        serializer.endDocument();

        return serializer.toString();

    }

    /**
     * Generate the xml for past appointments
     * @param showExternal Whether to include appointments at external organizations
     * @param incrementalLoadingTrackers Where to continue loading for each organization
     */
    private static String xmlForPastAppointments(boolean showExternal, List<IncrementalLoadingTracker> incrementalLoadingTrackers) throws IOException {
        CustomXmlSerializer xml = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2017_Service);

        xml.startDocument();
        xml.startTag("GetPastAppointmentsRequest");
        xml.writeTag("showExternal", Boolean.toString(showExternal));
        // Admissions are always excluded from past appointments.
        xml.writeTag("hideAdmissions", Boolean.toString(true));

        // The map element is always written. It is empty when trackers are null or empty, which
        // requests the first page from every organization.
        xml.startTag("nextAppointmentMap");
        if (incrementalLoadingTrackers != null) {
            for (IncrementalLoadingTracker incrementalLoadingTracker : incrementalLoadingTrackers) {
                xml.startTag("IncrementalLoadingTracker");

                xml.startTag("Organization");
                // Every tracker must carry non-null organization info.
                xml.writeTag("OrganizationID", incrementalLoadingTracker.getOrganizationInfo().getOrganizationID());
                xml.writeTag("OrganizationName", incrementalLoadingTracker.getOrganizationInfo().getOrganizationName());
                xml.writeTag("IsExternal", Boolean.toString(incrementalLoadingTracker.getOrganizationInfo().isExternal()));
                xml.endTag("Organization");

                xml.writeTag("NextItemID", incrementalLoadingTracker.getNextItemID());
                xml.writeTag("Done", Boolean.toString(incrementalLoadingTracker.isDone()));

                xml.endTag("IncrementalLoadingTracker");
            }
        }
        xml.endTag("nextAppointmentMap");

        xml.endTag("GetPastAppointmentsRequest");
        xml.endDocument();

        return xml.toString();

    }

    /**
     * Generate the xml for past appointment details
     * @param dat The encounter to load
     * @param organizationInfo The organization of the encounter
     */
    private static String xmlForPastAppointmentDetails(String dat, OrganizationInfo organizationInfo)
            throws IOException {
        CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2017_Service);

        serializer.startDocument();
        serializer.startTag("GetPastAppointmentDetailsRequest");
        // The encounter ID is sent in the DAT element together with its organization.
        serializer.writeTag("DAT", dat);
        serializer.writeTag("IsExternal", Boolean.toString(organizationInfo.isExternal()));
        serializer.writeTag("OrgID", organizationInfo.getOrganizationID());
        serializer.endTag("GetPastAppointmentDetailsRequest");
        serializer.endDocument();

        return serializer.toString();

    }

    /**
     * Takes the updated past appointments together with the internal value to send on the next
     * older-service request.
     */
    public interface IOnPastAppointmentsUpdated {
        void onUpdated(List<Appointment> pastAppointments, String internal);
    }
}
