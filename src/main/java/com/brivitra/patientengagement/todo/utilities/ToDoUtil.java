/*
 * Collects static helpers for the to-do feature. They cover security-point checks against the
 * session's patient or user, and display text for tasks, health advisories, medications,
 * appointments and reminder groups. They also handle Date values for parcels and notification
 * times and check which RecyclerView rows are visible. Most text helpers take a Context to load
 * string resources and return an empty string or null, instead of throwing, when data is absent.
 * The nested DateUtil maps a caller-facing DateFormatType to a concrete DateFormat through
 * DateFormatStringType. LocaleUtil supplies the app locale from the component API registered with
 * ComponentAPIProvider, and many formatters here use that locale.
 */
package com.brivitra.patientengagement.todo.utilities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Parcel;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.MutableInt;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Appointment;
import com.brivitra.patientengagement.todo.models.HealthAdvisory;
import com.brivitra.patientengagement.todo.models.Medication;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.MedsGroupTask;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.PatientFriendlyName;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskGroup;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.ToDoTasks;
import com.brivitra.patientengagement.todo.tasks.ToDoRecycleAdapter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ToDoUtil {
    /**
     * Sentinel written to a Parcel in place of a null Date; readDateFromParcel maps it back to
     * null, so a Date whose time is exactly one millisecond before the epoch also reads back as
     * null.
     */
    private static final long NULL_DATE = -1L;

    /**
     * Looks up the component API from ComponentAPIProvider on every call and forwards the context
     * to its invalidateAlertsForPatient; the call expects the provider to return a non-null API.
     */
    public static void invalidateAlertsForPatient(Context context) {
        IMyChartRefComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        api.invalidateAlertsForPatient(context);
    }

    /**
     * Validates if the logged in patient has the correct SecurityPoint
     *
     * @param patientContext the PatientContext from which to retrieve the SecurityPoints
     * @param securityPoint the SecurityPoint to verify
     * @return true if patient has the correct SecurityPoint, otherwise - false
     */
    private static boolean hasSecurityPoint(PatientContext patientContext, String securityPoint) {
        // A proxy session acts for another patient, so the check uses that patient's security
        // points; otherwise the logged-in user's own points decide.
        if (patientContext.isPatientProxy()) {
            IPEPatient patient = patientContext.getPatient();
            if (patient != null) {
                return patient.hasSecurityPoint(securityPoint);
            } else {
                // With no selected patient while proxying, the answer is no access; it does not
                // fall back to the user's own points.
                return false;
            }
        } else {
            return patientContext.getUser().hasSecurityPoint(securityPoint);
        }
    }

    /**
     * Check the security for the Appointments  SecurityPoints key
     */
    public static boolean hasSecurityToViewAppointment(PatientContext patientContext) {
        return hasSecurityPoint(patientContext, "APPTREVIEW");
    }

    /**
     * Resolves through hasSecurityPoint like the other checks here, so a proxy session tests the
     * selected patient and not the user.
     */
    public static boolean hasSecurityToViewHealthReminder(PatientContext patientContext) {
        return hasSecurityPoint(patientContext, "HEALTHREMINDERS");
    }


    public static boolean hasSecurityToActOnTask(PatientContext patientContext) {
        return hasSecurityPoint(patientContext, "ASSIGNEDTASKSACTON");
    }

    public static boolean hasSecurityToViewTasks(PatientContext patientContext) {
        return hasSecurityPoint(patientContext, "ASSIGNEDTASKS");
    }

    public static boolean hasSecurityToViewReminderSettings(PatientContext patientContext) {
        // Uses the same ASSIGNEDTASKS point as hasSecurityToViewTasks, so viewing reminder
        // settings is granted exactly when viewing tasks is.
        return hasSecurityPoint(patientContext, "ASSIGNEDTASKS");
    }

    public static boolean hasSecurityToEditReminderSettings(PatientContext patientContext) {
        // Checks the point for the current context, so a proxy session tests the selected patient;
        // hasSecurityToEditOwnReminderSettings is the variant that ignores proxying.
        return hasSecurityPoint(patientContext, "ASSIGNEDTASKSPERSONALIZETIME");
    }

    public static boolean hasSecurityToEditOwnReminderSettings(PatientContext patientContext) {
        // Unlike hasSecurityPoint, this checks the logged-in user's own patient record even while
        // proxying, and returns false for a null context, null user or null patient.
        if (patientContext != null && patientContext.getUser() != null){
            IPEPatient user = patientContext.getUser().getPatient();
            if (user == null) {
                return false;
            }
            return user.hasSecurityPoint("ASSIGNEDTASKSPERSONALIZETIME");
        }
        return false;
    }

    public static boolean hasSecurityToMarkImmunizationComplete(PatientContext patientContext) {
        return hasSecurityPoint(patientContext,  "HMMARKASCOMPLETE");
    }

    public static boolean hasSecurityForUpcomingOrders (PatientContext patientContext) {
        return hasSecurityPoint(patientContext,  "UPCOMING_ORDERS");
    }

    public static void showGenericErrorAlert(Activity activity) {
        if (activity != null) {
            // A null activity shows nothing instead of throwing.
            Toast.makeText(activity, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks the label by the runtime type of the data. An appointment shows its visit type and an
     * advisory its name. A MAR task instance shows its medication display name and any other task
     * instance its title. The meds bucket and meds group show localized titles. Null or any other
     * type yields an empty string.
     */
    public static String getTaskDisplayName(Object taskItemData, Context context, PatientContext patientContext) {
        // The philosophy here is callers may have the TaskItem or TaskItem.getData() so we'll support both.

        if (taskItemData instanceof Appointment) {
            return ((Appointment) taskItemData).getVisitTypeName();
        } else if (taskItemData instanceof HealthAdvisory) {
            return ((HealthAdvisory) taskItemData).getName();
        } else if (taskItemData instanceof TaskInstance) {
            TaskInstance taskInstance = (TaskInstance) taskItemData;

            // MAR task instances carry a medication, so the name goes through
            // MedicationDisplayManager, which may prefer a patient-friendly name over the product
            // or order name.
            if (taskInstance.getTaskDocTypeEnum() == Task.TaskDocType.MAR) {
                return MedicationDisplayManager.getDisplayName(taskInstance.getTaskInfo().getMed(), context, patientContext);
            } else {
                return taskInstance.getTaskInfo().getTitle();
            }
        } else if (taskItemData instanceof MedsBucketTask) {
            return context.getString(R.string.wp_todo_medscoach_medsbucket_title);
        } else if (taskItemData instanceof MedsGroupTask) {
            return ((MedsGroupTask) taskItemData).getGroupTitle(context);
        } else {
            return "";
        }
    }

    /**
     * Unwraps the list item and delegates, so both overloads resolve names the same way.
     */
    public static String getTaskDisplayName(ToDoTasks.ToDoTaskItem taskItem, Context context, PatientContext patientContext) {
        return getTaskDisplayName(taskItem.getData(), context, patientContext);
    }

    /**
     * Fills the caller's buffers instead of returning values: statusStr gets the sentence for the
     * patient, statusDateStr the formatted date used inside it, and color a color resource id.
     * Three branches are tried in order: a pending update, a due-date override for OVERDUE or DUE
     * advisories, then a switch on status.
     */
    public static void getDisplayStrings(@NonNull HealthAdvisory healthAdvisory, @NonNull Context context, @NonNull StringBuilder statusStr,
                                         @NonNull StringBuilder statusDateStr, @NonNull MutableInt color, @NonNull StringBuilder updateInfoStr) {
        // Both text buffers are cleared first so reused builders carry no text from a previous
        // row. updateInfoStr is cleared only on the pending-update path, and color is written only
        // in some branches; elsewhere both keep the caller's values.
        statusStr.setLength(0);
        statusDateStr.setLength(0);

        String dueDateOverride = healthAdvisory.getDueDateOverride();
        HealthAdvisory.Status status = healthAdvisory.getStatus();

        // A pending patient-entered update outranks the status. The line reads last submitted plus
        // the entry date, or stays empty when that date is null, because dateToString returns an
        // empty string for null. color is not written on this path.
        if (healthAdvisory.getUpdateInfo() != null && healthAdvisory.getUpdateInfo().isUpdatePending()) {
            updateInfoStr.setLength(0);
            statusDateStr.append(DateUtil.dateToString(context, healthAdvisory.getUpdateInfo().getEnteredDateISO()));
            if (!StringUtils.isNullOrWhiteSpace(statusDateStr)) {
                statusStr.append(context.getString(R.string.wp_todo_healthAdvisory_last_submitted, statusDateStr));
            } else {
                statusStr.setLength(0);
            }
        }
        else if (!StringUtils.isNullOrWhiteSpace(dueDateOverride) && (status == HealthAdvisory.Status.OVERDUE || status == HealthAdvisory.Status.DUE)) {
            statusStr.append(healthAdvisory.getDueDateOverride());
            // The literal <blank>, in any letter case, counts as no text: statusStr is emptied
            // while the color is still set below, and statusDateStr stays empty on this path.
            if (statusStr.toString().equalsIgnoreCase("<blank>")) {
                statusStr.setLength(0);
            }

            if (status == HealthAdvisory.Status.OVERDUE) {
                color.value = R.color.wp_HealthAdvisory_Overdue;
            } else {
                color.value = R.color.wp_HealthAdvisory_Due;
            }
        } else {
            // A switch on an enum throws NullPointerException when the value is null, so this path
            // needs a status. Each case sets the color and formats the date that fits its status:
            // due, postponed or last done. It then picks the wording with that date, or a dateless
            // fallback when the date formats to blank.
            switch (status) {
                case OVERDUE:
                    color.value = R.color.wp_HealthAdvisory_Overdue;
                    // Example: an OVERDUE advisory with no due date gets the not-due-yet wording,
                    // while one with a due date gets overdue-since with that date inserted.
                    statusDateStr.append(DateUtil.dateToString(context, healthAdvisory.getDueDate()));
                    if (StringUtils.isNullOrWhiteSpace(statusDateStr)) {
                        statusStr.append(context.getString(R.string.wp_todo_healthAdvisory_not_due_yet));
                    } else {
                        statusStr.append(context.getString(R.string.wp_todo_healthAdvisory_overdue_since, statusDateStr));
                    }
                    break;
                case DUE:
                    color.value = R.color.wp_HealthAdvisory_Due;
                    statusDateStr.append(DateUtil.dateToString(context, healthAdvisory.getDueDate()));

                    // DUE without a date leaves statusStr empty, since there is no dateless DUE
                    // wording.
                    if (!StringUtils.isNullOrWhiteSpace(statusDateStr)) {
                        statusStr.append(context.getString(R.string.wp_todo_healthAdvisory_due_since, statusDateStr));
                    }
                    break;
                case DUE_SOON:
                    color.value = R.color.wp_HealthAdvisory_DueSoon;
                    statusDateStr.append(DateUtil.dateToString(context, healthAdvisory.getDueDate()));

                    if (StringUtils.isNullOrWhiteSpace(statusDateStr)) {
                        statusStr.append(context.getString(R.string.wp_todo_healthAdvisory_due_soon));
                    } else {
                        statusStr.append(context.getString(R.string.wp_todo_healthAdvisory_due_on, statusDateStr));
                    }
                    break;
                case POSTPONED: {
                    color.value = R.color.wp_HealthAdvisory_Postponed;
                    // Postponed advisories report the postponed-until date rather than the due
                    // date.
                    statusDateStr.append(DateUtil.dateToString(context, healthAdvisory.getPostponedDate()));

                    if (StringUtils.isNullOrWhiteSpace(statusDateStr)) {
                        statusStr.append(context.getString(R.string.wp_todo_healthAdvisory_postponed));
                    } else {
                        statusStr.append(context.getString(R.string.wp_todo_healthAdvisory_postponed_until, statusDateStr));
                    }
                    break;
                }
                case NOT_DUE: {
                    color.value = R.color.wp_HealthAdvisory_NotDue;
                    statusDateStr.append(DateUtil.dateToString(context, healthAdvisory.getDueDate()));

                    if (StringUtils.isNullOrWhiteSpace(statusDateStr)) {
                        statusStr.append(context.getString(R.string.wp_todo_healthAdvisory_not_due));
                    } else {
                        statusStr.append(context.getString(R.string.wp_todo_healthAdvisory_not_due_until, statusDateStr));
                    }
                    break;
                }
                case ADDRESSED: {
                    color.value = R.color.wp_HealthAdvisory_Addressed;
                    // ADDRESSED and COMPLETED show the last-done date in the status line, which is
                    // why getLastDoneText skips these two statuses.
                    statusDateStr.append(DateUtil.dateToString(context, healthAdvisory.getLastDoneDate()));

                    if (StringUtils.isNullOrWhiteSpace(statusDateStr)) {
                        statusStr.append(context.getString(R.string.wp_todo_healthAdvisory_addressed));
                    } else {
                        statusStr.append(context.getString(R.string.wp_todo_healthAdvisory_addressed_on, statusDateStr));
                    }
                    break;
                }
                case COMPLETED: {
                    color.value = R.color.wp_HealthAdvisory_Completed;
                    statusDateStr.append(DateUtil.dateToString(context, healthAdvisory.getLastDoneDate()));

                    if (StringUtils.isNullOrWhiteSpace(statusDateStr)) {
                        statusStr.append(context.getString(R.string.wp_todo_healthAdvisory_completed));
                    } else {
                        statusStr.append(context.getString(R.string.wp_todo_healthAdvisory_completed_on, statusDateStr));
                    }
                    break;
                }
                case AGED_OUT:
                // AGED_OUT and EXCLUDED share the never-due color with the not-due wording and
                // format no date, so statusDateStr stays empty.
                case EXCLUDED: {
                    color.value = R.color.wp_HealthAdvisory_NeverDue;
                    statusStr.append(context.getString(R.string.wp_todo_healthAdvisory_not_due));
                    break;
                }
                default: {
                    // Statuses without their own case fall back to the advisory's status text, and
                    // color keeps the caller's value.
                    if (!StringUtils.isNullOrWhiteSpace(healthAdvisory.getStatusText())) {
                        statusStr.append(healthAdvisory.getStatusText());
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns last-done text only for statuses whose status line does not already show that date;
     * see the ADDRESSED and COMPLETED cases in getDisplayStrings. The date is formatted with the
     * MEDIUM type in the device time zone.
     */
    public static String getLastDoneText(HealthAdvisory healthAdvisory, Context context) {
        HealthAdvisory.Status status = healthAdvisory.getStatus();
        if (healthAdvisory.getLastDoneDate() != null &&
                status != HealthAdvisory.Status.ADDRESSED &&
                status != HealthAdvisory.Status.COMPLETED) {
            return context.getString(R.string.wp_todo_healthAdvisory_last_done_on,
                    DateUtil.dateToString(context, healthAdvisory.getLastDoneDate(), DateUtil.DateFormatType.MEDIUM));
        } else {
            return "";
        }
    }

    /**
     * Returns the short name of the zone the appointment time is shown in. Telemedicine visits use
     * the device zone, which matches getTimeAndTimezoneTextForFutureAppointment formatting them in
     * that zone. Other visits use the appointment's zone.
     */
    static String getShortTimezone(Appointment appointment, Date date) {
        TimeZone timeZone;
        if (appointment.isTelemedicine()) {
            timeZone = TimeZone.getDefault();
        } else {
            timeZone = appointment.getTimeZone();
        }

        // A non-telemedicine appointment with no zone falls back to the device zone instead of
        // failing.
        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
        }

        // The daylight name is used only when the zone observes daylight time and the given date
        // falls inside it, so the label fits the moment shown, not the current season. Example:
        // for such a zone, a date inside its daylight period gets the daylight short name and any
        // other date the standard one.
        boolean useDaylightTime = timeZone.useDaylightTime() && timeZone.inDaylightTime(date);
        // The zone name is localized with the app locale from LocaleUtil.
        return timeZone.getDisplayName(useDaylightTime, TimeZone.SHORT, LocaleUtil.getLocale());
    }

    /**
     * Writes exactly one long per call whatever the value, so the matching readDateFromParcel must
     * run at the same position in the read order.
     */
    public static void writeDateInParcel(Parcel parcel, @Nullable Date date){
        if(date != null){
            parcel.writeLong(date.getTime());
        }else {
            parcel.writeLong(NULL_DATE);
        }
    }

    public static Date readDateFromParcel(Parcel parcel){
        long dateMillisecond = parcel.readLong();

        // Any value other than the sentinel becomes a Date, including 0, the epoch itself.
        return dateMillisecond != NULL_DATE? new Date(dateMillisecond): null;
    }

   /**
    * Compares the group's number with each released group id in turn and returns that group's
    * localized label; ANYTIME reads as by end of day. An unmatched number falls back to the
    * group's own title, and a null group gives an empty string.
    */
   public static String getDisplayNameForGroup(NotificationGroup group, Context context) {
        if (group == null) {
            return "";
        }
        else if (NotificationGroup.ReleasedGroups.MORNING.getId() == group.getNumber()) {
            return context.getString(R.string.wp_todo_reminder_group_morning);
        }
        else if (NotificationGroup.ReleasedGroups.MIDDAY.getId() == group.getNumber()) {
            return context.getString(R.string.wp_todo_reminder_group_midday);
        }
        else if (NotificationGroup.ReleasedGroups.AFTERNOON.getId() == group.getNumber()) {
            return context.getString(R.string.wp_todo_reminder_group_afternoon);
        }
        else if (NotificationGroup.ReleasedGroups.EVENING.getId() == group.getNumber()) {
            return context.getString(R.string.wp_todo_reminder_group_evening);
        }
        else if (NotificationGroup.ReleasedGroups.BEDTIME.getId() == group.getNumber()) {
            return context.getString(R.string.wp_todo_reminder_group_bedtime);
        }
        else if (NotificationGroup.ReleasedGroups.AS_NEEDED.getId() == group.getNumber()) {
            return context.getString(R.string.wp_todo_reminder_group_as_needed);
        }
        else if (NotificationGroup.ReleasedGroups.ANYTIME.getId() == group.getNumber()) {
            return context.getString(R.string.wp_todo_reminder_group_byendofday);
        }
        else if (NotificationGroup.ReleasedGroups.OTHER.getId() == group.getNumber()) {
            return context.getString(R.string.wp_todo_reminder_group_other);
        }
        else { //Fallback
            return group.getTitle();
        }
    }


    /**
     * Appends instead of replacing, so the builder may already hold text; a null date or null
     * builder leaves it unchanged. Both branches use getTimeFormat, which formats in GMT, not in
     * the device zone.
     */
    public static void getTimeStrings(Date medicationDate, StringBuilder timeStr, boolean is24HFormat) {
        if(medicationDate == null) {
            return;
        }

        if (is24HFormat) {
            // 24-hour time
            if(timeStr != null) {
                // Example: a date at 08:05 GMT appends 08:05 here; the 12-hour branch below
                // appends 8:05 with an AM or PM marker from the app locale.
                timeStr.append(ToDoUtil.getTimeFormat(true).format(medicationDate));
            }
        } else {
            // 12-hour time
            if(timeStr != null) {
                timeStr.append(ToDoUtil.getTimeFormat(false, true).format(medicationDate));
            }
        }
    }


    /**
     * Replaces the time of day of medicationDate with the reminder group's time while keeping
     * medicationDate's calendar day. The personalized time wins over the default time. A null date
     * returns null, and a null group, group number 0, no group time or any exception return
     * medicationDate unchanged. A final parse failure, which stringToDate reports as null, returns
     * null.
     */
    public static Date getTimeFromNotificationTime(Date medicationDate, NotificationGroup notificationGroup) {
        if (medicationDate == null) {
            return null;
        }
        Date notificationTime = medicationDate;
        try {
            if (notificationGroup != null && notificationGroup.getNumber() != 0) {
                Date timeFromNotificationGroup;
                if (notificationGroup.getPersonalizedTime() != null) {
                    timeFromNotificationGroup = notificationGroup.getPersonalizedTime();
                } else {
                    timeFromNotificationGroup = notificationGroup.getDefaultTime();
                }
                if (timeFromNotificationGroup != null) { //safety check
                    // The day is first written in UTC, then parsed back with SERVER_DATE, which
                    // reads it in the device zone, so the two Calendars can be compared by day of
                    // year.
                    TimeZone utc = TimeZone.getTimeZone("UTC");
                    String dateAndTimeStr = DateUtil.dateToString(null, medicationDate, DateUtil.DateFormatType.SERVER_DATE, utc);

                    //If datePart from dateAndTimeStr is different from medicationDate's datePart when it is a UTC (timeZoned off) time, then we use local default TimeZone to generate the datePart
                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTime(medicationDate);
                    Calendar cal2 = Calendar.getInstance();
                    cal2.setTime(DateUtil.stringToDate(dateAndTimeStr, DateUtil.DateFormatType.SERVER_DATE));
                    // When the UTC day differs from the local day, the local day wins. Example: in
                    // a zone five hours behind UTC, 21:00 local on day D is 02:00 UTC on day D+1.
                    // The UTC string names D+1, whose day of year differs from D, so the string is
                    // rebuilt in the device zone and names D.
                    if (cal1.get(Calendar.DAY_OF_YEAR) != cal2.get(Calendar.DAY_OF_YEAR)) {
                        TimeZone defaultTimeZone = Calendar.getInstance().getTimeZone();
                        dateAndTimeStr = DateUtil.dateToString(null, medicationDate, DateUtil.DateFormatType.SERVER_DATE, defaultTimeZone);
                    }

                    // The group time is written in UTC and appended, and the combined string is
                    // parsed with the SERVER pattern in the device zone, so the group's UTC clock
                    // reading becomes the local clock time on that day. Example: a group time of
                    // 08:00 UTC yields 08:00 local.
                    dateAndTimeStr = dateAndTimeStr + "T" + DateUtil.dateToString(null, timeFromNotificationGroup, DateUtil.DateFormatType.SERVER_TIME, utc);
                    notificationTime = DateUtil.stringToDate(dateAndTimeStr, DateUtil.DateFormatType.SERVER);
                }
            }
        } catch (Exception e) {

        }
        return notificationTime;
    }

    public static List<TaskInstance> getVisibleTaskInstances(RecyclerView recyclerView) {
        if (!(recyclerView.getAdapter() instanceof ToDoRecycleAdapter)) {
            return null;
        }
        List<TaskInstance> visibleTaskInstances = new ArrayList<>();
        ToDoRecycleAdapter adapter = (ToDoRecycleAdapter) recyclerView.getAdapter();
        int itemCount = adapter.getItemCount();
        for (int position = 0; position < itemCount; position++) {
            // Only positions currently laid out have a view holder; any other position returns
            // null here and is skipped.
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
            if (viewHolder != null && isViewFullyVisible(viewHolder.itemView, recyclerView)) {
                Object item = adapter.getItemAtPosition(position);
                if (item instanceof TaskInstance) {
                    visibleTaskInstances.add((TaskInstance) item);
                } else if (item instanceof MedsGroupTask) {
                    // The MedsGroupTask is read through TaskGroup to reach its instances, so the
                    // cast requires it to be a TaskGroup.
                    visibleTaskInstances.addAll(((TaskGroup) item).getTaskInstances());
                }
            }
        }
        return visibleTaskInstances;
    }

    // True if the child view lies entirely within the parent's drawing rect
    private static boolean isViewFullyVisible(View view, View parentView) {
        // Views that are not VISIBLE, and zero-height views or parents, count as not visible. Only
        // the vertical extent is compared: the child's top from getY and its bottom must both lie
        // inside the parent's drawing rect. Example: parent top 0, bottom 1000; a child at y 950
        // with height 100 ends at 1050 and is rejected.
        Rect parentRect = new Rect();
        parentView.getDrawingRect(parentRect);
        if (view.getVisibility() == View.VISIBLE && view.getHeight() != 0 && parentView.getHeight() != 0) {
            float top = view.getY();
            float bottom = view.getHeight() + top;
            if (parentRect.top <= top && parentRect.bottom >= bottom) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calendar-day checks here run in the device default zone unless a TimeZone is passed, and
     * formatting maps a DateFormatType to a concrete pattern through getDateFormatForStringType.
     */
    public static class DateUtil {

        /**
         * Given a Date, testes if it occured yesterday.  This is relative to the device's clock and time zone.
         * @param startDate The date to test.
         * @return True if the given date occured yesterday, false otherwise.
         */
        public static boolean isDateYesterday(Date startDate) {
            // Yesterday comes from the device clock minus one calendar day; both year and day of
            // year must match, so the same day in another year does not count.
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);

            Calendar startCal = Calendar.getInstance();
            startCal.setTime(startDate);

            return yesterday.get(Calendar.YEAR) == startCal.get(Calendar.YEAR) &&
                    yesterday.get(Calendar.DAY_OF_YEAR) == startCal.get(Calendar.DAY_OF_YEAR);
        }

        /**
         * Sets the time for the given `Date` to the beginning of the day, so all time components
         * of the `Date` will be at their minimum. The 'beginning of the day' is dependent on
         * the local "`Current`" timezone. The current timezone is disclosed {@link Calendar#getInstance()}.
         * @param date The date that is represented in a timezone.
         * @return A new date with the timestamp values set to 0 (midnight).
         * @see Calendar
         * @see Calendar#getInstance()
         */
        public static Date getBeginningOfDay(Date date) {
            if (date == null)
                return null;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Each field is set to its actual minimum, which is 0 for these fields, giving
            // 00:00:00.000 in the device zone.
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
            return calendar.getTime();
        }

        /**
         * Gets if the given date is before the start of the current day.
         *
         * @param date The date to test.
         * @return true if `date` is before the start of today; false otherwise.
         */
        public static boolean isDateInPast(Date date) {
            if (date == null) { return false; }

            // Compares with the start of today, so any moment earlier today is not in the past;
            // Date.compareTo gives -1 when date is earlier.
            int dateComparisonResult = date.compareTo(getBeginningOfDay(Calendar.getInstance().getTime()));
            return dateComparisonResult == -1;
        }

        /**
         * Checks if two dates occurred on the same day in a Calendar for the app's locale.
         * @param date1     The first date to check
         * @param date2     The second date to check
         * @return True if both date are not null and belongs to the same day, otherwise false.
         */
        public static boolean isSameDay(Date date1, Date date2) {
            if (date1 != null && date2 != null) {
                // Calendars use the app locale but the device default zone, so the day boundary is
                // local midnight.
                Calendar calendar1 = Calendar.getInstance(LocaleUtil.getLocale());
                Calendar calendar2 = Calendar.getInstance(LocaleUtil.getLocale());
                calendar1.setTime(date1);
                calendar2.setTime(date2);

                return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                        calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
            } else {
                return false;
            }
        }


        /**
         * Checks if the given date is today.
         * @param date The date to check.
         * @return True if the given date is today, otherwise false.
         */
        public static boolean isToday(Date date) {
            // Null selects the device default zone in the two-argument form; date must not be null
            // because its time is read directly.
            return isToday(date, null);
        }

        /**
         * Checks if the given date is tomorrow.
         * @param date The date to check.
         * @return True if the given date is tomorrow, otherwise false.
         */
        public static boolean isTomorrow(Date date) {
            return isTomorrow(date, null);
        }

        public static boolean isToday(Date date, TimeZone timeZone) {
            if (timeZone == null) {
                timeZone = TimeZone.getDefault();
            }

            long todayInMillis = getTodayMillis(timeZone);
            long tomorrowInMillis = getTodayPlusDaysMillis(1, timeZone);

            long dateInMillis = date.getTime();

            // Half-open range: 00:00:00.000 today counts as today, 00:00:00.000 tomorrow does not.
            return dateInMillis >= todayInMillis && dateInMillis < tomorrowInMillis;
        }

        public static boolean isTomorrow(Date date, TimeZone timeZone) {
            if (timeZone == null) {
                timeZone = TimeZone.getDefault();
            }

            long tomorrowInMillis = getTodayPlusDaysMillis(1, timeZone);
            long day2InMillis = getTodayPlusDaysMillis(2, timeZone);

            long dateInMillis = date.getTime();

            // Range runs from tomorrow's midnight up to, but not including, the midnight two days
            // from now in the given zone.
            return dateInMillis >= tomorrowInMillis && dateInMillis < day2InMillis;
        }

        private static long getTodayMillis(TimeZone timeZone) {
            return getTodayPlusDaysMillis(0, timeZone);
        }

        /**
         * Starts from now in the given zone, drops the time to that zone's midnight, then adds
         * whole days and lets Calendar roll across month and year ends. Example: -1 gives
         * yesterday's midnight, 0 today's, 2 the midnight after tomorrow.
         */
        private static long getTodayPlusDaysMillis(int numOfDaysFromToday, TimeZone timeZone) {
            Calendar calendar = Calendar.getInstance(timeZone, LocaleUtil.getLocale());
            stripTimeFromCalendar(calendar);

            if (numOfDaysFromToday != 0) {
                calendar.add(Calendar.DATE, numOfDaysFromToday);
            }

            return calendar.getTimeInMillis();
        }

        /**
         * Clears the time fields in place and leaves the date and the calendar's zone as they are.
         */
        public static void stripTimeFromCalendar(Calendar calendar) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }

        /**
         * Sets the time for the given `Date` to the end of the day, so the hour, minute, second
         * and millisecond of the `Date` will be at the end (23:59:59.999). The 'end of the day' is
         * dependent on the local "`Current`" timezone. The current timezone is disclosed {@link
         * Calendar#getInstance()}.
         *
         * @param date The date that is represented in a timezone.
         * @return A new date with the timestamp values set to 23:59:59.999.
         * @see Calendar
         * @see Calendar#getInstance()
         */
        public static Date getEndOfDay(Date date) {
            if (date == null) { return null; }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Each field takes its actual maximum, giving 23:59:59.999 in the device zone.
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
            return calendar.getTime();
        }

        /**
         * Gets if the given date is before the start of the next day (relative to the current time.)
         *
         * @param date      The date to check.
         * @return true if `date` is before the start of tomorrow; false otherwise.
         */
        public static boolean isDateBeforeTomorrow(Date date) {
            if (date == null) { return false; }

            // End of today plus one millisecond is the start of tomorrow, so any moment today or
            // earlier returns true.
            int dateComparisonResult = date.compareTo(new Date(getEndOfDay(new Date()).getTime() + 1));
            return dateComparisonResult == -1;
        }

        /**
         * Builds a DateFormat for the requested pattern type. Display patterns come from
         * skeletons, and the SHORT, MEDIUM, LONG and FULL styles come from the platform. Server
         * patterns are fixed with Locale.US so their digits do not depend on the device locale.
         * UNKNOWN and any unlisted type fall back to the ISO 8601 pattern with a numeric offset.
         */
        private static DateFormat getDateFormatForStringType(DateFormatStringType dateFormatStringType) {
            switch (dateFormatStringType) {
                case DAY_WITH_RELATIVE_DATE_AND_YEAR_FORMAT:    return getSimpleDateFormat("EEEE, MMM d, yyyy");
                case DAY_WITH_RELATIVE_DATE_FORMAT:             return getSimpleDateFormat("EEEE, MMM d");
                case LONG_WITHOUT_YEAR:                         return getSimpleDateFormat("MMMM d");
                case MONTH_YEAR:                                return getSimpleDateFormat("MMMM yyyy");
                case DAY_IN_WEEK_AND_MONTH:                     return getSimpleDateFormat("EEEE, MMM d");
                case MEDIUM_DATE_AND_TIME_12:                   return getSimpleDateFormat("MMM dd, yyyy, hh:mm aa");
                case MEDIUM_DATE_AND_TIME_24:                   return getSimpleDateFormat("MMM dd, yyyy, HH:mm");
                case MONTH_DATE_SHORT:                          return getSimpleDateFormat("MMM d");
                case SHORT_DATE:                                return DateFormat.getDateInstance(DateFormat.SHORT);
                case SHORT_DATE_AND_TIME:                       return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                case MEDIUM_DATE:                               return DateFormat.getDateInstance(DateFormat.MEDIUM);
                case LONG_DATE:                                 return DateFormat.getDateInstance(DateFormat.LONG);
                case FULL:                                      return DateFormat.getDateInstance(DateFormat.FULL);
                case TIME:
                    // When the component reports an Arabic locale, time uses the fixed 24-hour
                    // pattern H:mm instead of the device's short time style.
                    if (LocaleUtil.isArabicLocale()) {
                        return new SimpleDateFormat("H:mm");
                    } else {
                        return DateFormat.getTimeInstance(DateFormat.SHORT);
                    }
                case SERVER_FORMAT:                             return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                case SERVER_DATE_FORMAT:                        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                case SERVER_TIME_FORMAT:                        return new SimpleDateFormat("HH:mm:ss", Locale.US);
                case ISO8601_FORMAT: case UNKNOWN: default:     return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            }
        }

        private static SimpleDateFormat getSimpleDateFormat(String skeleton) {
            // The skeleton is resolved with the en-GB locale, which fixes the field order, while
            // the SimpleDateFormat uses the default locale and so takes month and weekday names
            // from it.
            String pattern = android.text.format.DateFormat.getBestDateTimePattern(new Locale("en", "GB"), skeleton);
            return new SimpleDateFormat(pattern);
        }

        /**
         * Formats date in the given zone, or the device zone when null; a null date gives an empty
         * string. The three relative types first try getRelativeDate and return its word when
         * there is one, otherwise they use a pattern. ISO_8601 and DATE fall to the default
         * SHORT_DATE pattern.
         */
        public static String dateToString(Context context, Date date, DateFormatType type, TimeZone timeZone) {
            if (date == null) {
                return "";
            }

            if (timeZone == null) {
                timeZone = TimeZone.getDefault();
            }

            String dateString;
            DateFormat dateFormat;

            switch (type) {
                case TIME:
                    dateFormat = getDateFormatForStringType(DateFormatStringType.TIME);
                    break;
                case DATETIME:
                    dateFormat = getDateFormatForStringType(DateFormatStringType.SHORT_DATE_AND_TIME);
                    break;
                case FULL:
                    dateFormat = getDateFormatForStringType(DateFormatStringType.FULL);
                    break;
                case LONG:
                    dateFormat = getDateFormatForStringType(DateFormatStringType.LONG_DATE);
                    break;
                case SERVER:
                    dateFormat = getDateFormatForStringType(DateFormatStringType.SERVER_FORMAT);
                    break;
                case SERVER_DATE:
                    dateFormat = getDateFormatForStringType(DateFormatStringType.SERVER_DATE_FORMAT);
                    break;
                case SERVER_TIME:
                    dateFormat = getDateFormatForStringType(DateFormatStringType.SERVER_TIME_FORMAT);
                    break;
                case MEDIUM_DATE_AND_TIME:
                    // Reads the device's 24-hour setting through context to choose between the two
                    // medium date-and-time patterns.
                    DateFormatStringType dateAndTimeFormatType =
                            android.text.format.DateFormat.is24HourFormat(context) ? DateFormatStringType.MEDIUM_DATE_AND_TIME_24 : DateFormatStringType.MEDIUM_DATE_AND_TIME_12;
                    dateFormat = getDateFormatForStringType(dateAndTimeFormatType);
                    break;

                case LONG_WITHOUT_YEAR:
                    dateFormat = getDateFormatForStringType(DateFormatStringType.LONG_WITHOUT_YEAR);
                    break;
                case MONTH_YEAR:
                    dateFormat = getDateFormatForStringType(DateFormatStringType.MONTH_YEAR);
                    break;
                case DAY_IN_WEEK_AND_MONTH:
                    dateFormat = getDateFormatForStringType(DateFormatStringType.DAY_IN_WEEK_AND_MONTH);
                    break;
                case DAY_WITH_RELATIVE_DATE_AND_YEAR:
                    // Example: a date at 10:00 today yields today; a date next week yields the
                    // weekday, month, day and year pattern.
                    dateString = getRelativeDate(context, date, timeZone);
                    if (!StringUtils.isNullOrWhiteSpace(dateString)) {
                        return dateString;
                    }
                    dateFormat = getDateFormatForStringType(DateFormatStringType.DAY_WITH_RELATIVE_DATE_AND_YEAR_FORMAT);
                    break;
                case DAY_WITH_RELATIVE_DATE:
                    dateString = getRelativeDate(context, date, timeZone);
                    if (!StringUtils.isNullOrWhiteSpace(dateString)) {
                        return dateString;
                    }
                    dateFormat = getDateFormatForStringType(DateFormatStringType.DAY_WITH_RELATIVE_DATE_FORMAT);
                    break;
                case MEDIUM_WITHOUT_YEAR:
                   dateFormat = getDateFormatForStringType(DateFormatStringType.MONTH_DATE_SHORT);
                    break;
                case MEDIUM:
                    dateFormat = getDateFormatForStringType(DateFormatStringType.MEDIUM_DATE);
                    break;
                case RELATIVE:
                    dateString = getRelativeDate(context, date, timeZone);
                    if (!StringUtils.isNullOrWhiteSpace(dateString)) {
                        return dateString;
                    }
                    dateFormat = getDateFormatForStringType(DateFormatStringType.SHORT_DATE);
                    break;
                case DATE:
                default:
                    dateFormat = getDateFormatForStringType(DateFormatStringType.SHORT_DATE);
                    break;
            }

            // The format's previous zone is put back after formatting, so the zone set here does
            // not outlive this call.
            TimeZone prevTZ = dateFormat.getTimeZone();
            dateFormat.setTimeZone(timeZone);
            dateString = dateFormat.format(date);
            dateFormat.setTimeZone(prevTZ);

            return dateString;
        }

        /**
         * Returns yesterday, today or tomorrow as fixed English words when date lies between
         * yesterday's midnight and the midnight after tomorrow in the given zone, else null. A
         * null context also gives null, which makes dateToString use a pattern. Example: 23:30
         * yesterday is before today's midnight, so it returns yesterday.
         */
        public static String getRelativeDate(Context context, Date date, TimeZone timeZone) {
            if (context == null) {
                return null;
            }
            // The outer test bounds the three-day window; the inner tests then pick the day by
            // comparing with each midnight in turn.
            if (date.getTime() < getTodayPlusDaysMillis(2, timeZone) && date.getTime() >= getTodayPlusDaysMillis(-1, timeZone)) {
                if (date.getTime() < getTodayMillis(timeZone)) {
                    return "yesterday";
                } else if (date.getTime() < getTodayPlusDaysMillis(1, timeZone)) {
                    return "today";
                } else if (date.getTime() < getTodayPlusDaysMillis(2, timeZone)) {
                    return "tomorrow";
                }
            }
            return null;
        }

        /**
         * Parses the server's date-time form in the device zone.
         */
        public static Date stringToDate(String dateString) {
            return stringToDate(dateString, DateFormatType.SERVER);
        }

        /**
         * Returns null for blank input, for a parse failure, and for any type other than the four
         * parseable ones; server formats are parsed in the device default zone.
         */
        public static Date stringToDate(String dateString, DateFormatType format) {
            if (StringUtils.isNullOrWhiteSpace(dateString)) { return null; }

            Date date;
            // Strip control characters before parsing
            dateString = dateString.replaceAll("\\p{Cntrl}", "");

            try {
                switch (format) {
                    case ISO_8601:
                        // Every Z in the string becomes +00:00, turning a UTC marker into an
                        // explicit offset before parsing with the ISO pattern.
                        dateString = dateString.replace("Z", "+00:00");
                        date = getDateFormatForStringType(DateFormatStringType.ISO8601_FORMAT).parse(dateString);
                        break;
                    case SERVER:
                        date = getDateFormatForStringType(DateFormatStringType.SERVER_FORMAT).parse(dateString);
                        break;
                    case SERVER_DATE:
                        date = getDateFormatForStringType(DateFormatStringType.SERVER_DATE_FORMAT).parse(dateString);
                        break;
                    case SERVER_TIME:
                        date = getDateFormatForStringType(DateFormatStringType.SERVER_TIME_FORMAT).parse(dateString);
                        break;
                    default:
                        return null;
                }
            } catch (ParseException e) {
                date = null;
            }

            return date;
        }

        /**
         * Reads one Calendar field, such as Calendar.HOUR_OF_DAY, for date in the given zone and
         * locale; date must not be null.
         */
        public static int getCalendarFieldFromDate(Date date, int calendarField, TimeZone timeZone, Locale locale) {
            Calendar calendar = Calendar.getInstance(timeZone, locale);
            calendar.setTimeInMillis(date.getTime());
            return calendar.get(calendarField);
        }

        public static int getCalendarFieldFromDate(Date date, int calendarField) {
            // Uses the device zone and passes a null locale to the four-argument form.
            return getCalendarFieldFromDate(date, calendarField, TimeZone.getDefault(), null);
        }

        public static String dateToString(Context context, Date date) {
            return dateToString(context, date, DateFormatType.MEDIUM);
        }

        /**
         * Formats with a caller-supplied pattern in the app locale and device zone; a null date
         * gives an empty string.
         */
        public static String dateToString(Date date, String formatString) {
            if (date == null) {
                return "";
            }

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatString, LocaleUtil.getLocale());
            return simpleDateFormat.format(date);
        }

        public static String dateToString(Context context, Date date, DateFormatType type) {
            return dateToString(context, date, type, null);
        }

        /**
         * Caller-facing format kinds. dateToString maps each to a DateFormatStringType, and
         * stringToDate accepts only SERVER, SERVER_DATE, SERVER_TIME and ISO_8601.
         */
        public enum DateFormatType {
            DATE,
            TIME,
            DATETIME,
            RELATIVE,
            FULL,
            SERVER,
            SERVER_DATE,
            SERVER_TIME,
            ISO_8601,
            LONG,
            MEDIUM,
            MEDIUM_WITHOUT_YEAR,
            MEDIUM_DATE_AND_TIME,
            LONG_WITHOUT_YEAR,
            MONTH_YEAR,
            DAY_IN_WEEK_AND_MONTH,
            DAY_WITH_RELATIVE_DATE,
            DAY_WITH_RELATIVE_DATE_AND_YEAR,
         }

        /**
         * Concrete patterns behind DateFormatType, each with a fixed integer code that fromInt
         * looks up; an unknown code maps to UNKNOWN, which formats with the ISO 8601 pattern.
         */
        public enum DateFormatStringType {
            UNKNOWN(0),
            ISO8601_FORMAT(1),
            SERVER_FORMAT(2),
            SERVER_DATE_FORMAT(3),
            SERVER_TIME_FORMAT(4),
            DAY_WITH_RELATIVE_DATE_AND_YEAR_FORMAT(5),
            DAY_WITH_RELATIVE_DATE_FORMAT(6),
            LONG_WITHOUT_YEAR(7),
            MONTH_YEAR(8),
            DAY_IN_WEEK_AND_MONTH(9),
            MEDIUM_DATE_AND_TIME_12(10),
            MEDIUM_DATE_AND_TIME_24(11),
            MONTH_DATE_SHORT(12),
            SHORT_DATE(13),
            SHORT_DATE_AND_TIME(14),
            MEDIUM_DATE(15),
            LONG_DATE(16),
            FULL(17),
            TIME(18);

            private final int value;

            DateFormatStringType(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }

            public static DateFormatStringType fromInt(int x) {
                // Linear search over all constants; the codes are distinct, so the first match is
                // the only one.
                for (DateFormatStringType type : values()) {
                    if (type.getValue() == x) {
                        return type;
                    }
                }
                return UNKNOWN;
            }
        }
    }

    public static class StringUtil {
        /**
         * Joins the strings in iteration order with the delimiter between them. A null or empty
         * collection gives an empty string, and a null or whitespace-only delimiter becomes one
         * space. Example: a and b with an empty delimiter give a b. A null element is appended as
         * the text null by StringBuilder.
         */
        public static String combine(Collection<String> s, String delimiter){
            if (s==null||s.isEmpty()){
                return "";
            }

            if ( StringUtils.isNullOrWhiteSpace(delimiter) ){
                delimiter = " ";
            }
            StringBuilder builder = new StringBuilder();
            boolean first = true;
            for (String str: s){
                if( first ){
                    first = false;
                }
                else {
                    builder.append(delimiter);
                }
                builder.append(str);
            }
            return builder.toString();
        }

        /**
         * Parses the markup and returns only its text, dropping tags and decoding entities;
         * example: <b>A</b> &amp; B gives A & B. API 24 and above pass the legacy mode flag; older
         * releases use the single-argument call, the only form they offer.
         */
        public static String removeHTML(String stringContainsHTML){
            String htmlCon = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                htmlCon = Html.fromHtml(stringContainsHTML, Html.FROM_HTML_MODE_LEGACY).toString();
            } else {
                htmlCon = Html.fromHtml(stringContainsHTML).toString();
            }
            return htmlCon;
        }

    }

    public static class UIUtil {
        /**
         * Takes an already inflated drawable and tints it to the specified color.  This uses using
         * the DrawableCompat method so it's backwards compatible below Lolipop.
         * @param drawable The drawable to be tinted.
         * @param tintColor The color to apply to the tinted drawable.
         * @return The tinted drawable, or the layer drawable holding the tinted layer.
         */
        public static Drawable makeTintedDrawable(@NonNull Drawable drawable,
                                                  @ColorInt int tintColor) {
            // When the drawable is a LayerDrawable with more than one layer and a layer with id
            // wp_drawable_tintedlayer, only that layer is tinted and put back. A single-layer
            // LayerDrawable, or one without that id, is tinted as a whole.
            LayerDrawable layerDrawable = null;
            if (drawable instanceof LayerDrawable) {
                LayerDrawable candidateLayerDrawable = ((LayerDrawable) drawable);
                if (candidateLayerDrawable.getNumberOfLayers() > 1) {
                    Drawable origTintDrawable =
                            candidateLayerDrawable.findDrawableByLayerId(R.id.wp_drawable_tintedlayer);
                    if (origTintDrawable != null) {
                        layerDrawable = candidateLayerDrawable;
                        drawable = origTintDrawable;
                    }
                }
            }

            // wrap enables tinting on older releases, and mutate gives this drawable its own state
            // so the tint does not spread to other drawables loaded from the same resource.
            drawable = DrawableCompat.wrap(drawable);
            drawable.mutate();
            DrawableCompat.setTint(drawable, tintColor);

            if (layerDrawable != null) {
                // The wrapped, tinted layer replaces the original layer in place, and the same
                // LayerDrawable instance is returned.
                layerDrawable.setDrawableByLayerId(R.id.wp_drawable_tintedlayer, drawable);
                return layerDrawable;
            }

            return drawable;
        }
    }

    public static class LocaleUtil {

        /**
         * Delegates to the component API; getDateFormatForStringType uses the answer to pick the
         * TIME pattern.
         */
        public static boolean isArabicLocale() {
            return ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class).isArabicLocale();
        }

        /**
         * Prefers the component API's locale and falls back to the device default when the API is
         * absent or returns null, so the result is never null.
         */
        public static Locale getLocale() {
            Locale locale = null;

            IMyChartRefComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if (api != null) {
                locale = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class).getLocale();
            }

            if (locale == null) {
                locale = Locale.getDefault();
            }

            return locale;
        }
    }

    public static class MedicationDisplayManager {

        /**
         * Chooses the name shown for a medication. When the organization has the
         * patient-friendly-name feature, the first friendly name comes first, then the product
         * name, then the plain name. Each later step is used only if the earlier result is null or
         * blank.
         */
        public static String getDisplayName(Medication medication, Context context, PatientContext patientContext) {
            String friendlyName = "";
            if(patientContext != null && patientContext.getOrganization() != null &&
                    patientContext.getOrganization().isFeatureAvailable(SupportedFeature.PATIENT_FRIENDLY_NAME)) {
                friendlyName = ToDoUtil.MedicationDisplayManager.getPatientFriendlyName(medication.getPatientFriendlyNames(), 0, context);
            }
            if (StringUtils.isNullOrWhiteSpace(friendlyName)) {
                friendlyName = medication.getProductName();
                if (StringUtils.isNullOrWhiteSpace(friendlyName)) {
                    friendlyName = medication.getName();
                }
            }
            return friendlyName;
        }

        /**
         * Formats the friendly name at index, or returns null when index is past the end; the list
         * and its caption type must not be null. Caption type 1 wraps the text in the common-name
         * string, 2 in the generic-name string, and any other type returns the text as is.
         */
        public static String getPatientFriendlyName(ArrayList<PatientFriendlyName> patientFriendlyNames, int index, Context context) {
            String patientFriendlyName = null;
            if ((index < patientFriendlyNames.size())) {
                PatientFriendlyName obj = patientFriendlyNames.get(index);

                String captionType = obj.getCaptionType();
                if (captionType.equals("1")) {
                    patientFriendlyName = context.getString(R.string.wp_todo_meds_common_name, obj.getText());
                } else if (captionType.equals("2")) {
                    patientFriendlyName = context.getString(R.string.wp_todo_meds_generic_name, obj.getText());
                } else {
                    patientFriendlyName = obj.getText();
                }
            }
            return patientFriendlyName;
        }

        /**
         * With the feature enabled, returns the second friendly name, at index 1, which is null
         * when the medication has fewer than two; otherwise an empty string. A null medication or
         * context also gives an empty string.
         */
        public static String getMedicationDescription(Medication medication, Context context, PatientContext patientContext) {
            if (medication == null || context == null) {
                return "";
            }

            String friendlyDescription = "";
            if (patientContext != null && patientContext.getOrganization() != null &&
                    patientContext.getOrganization().isFeatureAvailable(SupportedFeature.PATIENT_FRIENDLY_NAME)) {
                return getPatientFriendlyName(medication.getPatientFriendlyNames(), 1, context);
            }

            return friendlyDescription;
        }

        /**
         * Returns the instructions, wrapped in the anticoagulation-order string when
         * isAnticoagOrder is true; a null medication or blank instructions give an empty string.
         */
        public static String getMedInstructions(Medication medication, Context context) {
            if (medication == null || StringUtils.isNullOrWhiteSpace(medication.getInstructions())) {
                return "";
            }

            if (medication.isAnticoagOrder()) {
                return context.getString(R.string.wp_todo_meds_anticoag_order_instructions, medication.getInstructions());
            } else {
                return medication.getInstructions();
            }
        }
    }

    public static class AppointmentDisplayManager {

        /**
         * Returns the time text only when no zone label is needed; when the pair carries a zone
         * name the result is null, so callers that want the label must use the pair form.
         */
        public static CharSequence getTimeTextForFutureAppointment(Context context, Appointment appointment) {
            Pair<String, String> pair = getTimeAndTimezoneTextForFutureAppointment(context, appointment);
            if(pair.second.length() == 0){return pair.first;}
            return null;
        }
        // pair.first is the display time; pair.second is the short timezone name, empty when the
        // appointment's timezone matches the device's default timezone.
        public static Pair<String, String> getTimeAndTimezoneTextForFutureAppointment(Context context, Appointment appointment) {
            // On-demand video visits and time-TBD appointments show fixed strings and never a zone
            // label; any other appointment is formatted with the TIME type.
            String timeString = "";
            String timeZoneString = "";

            if (appointment.isOnDemandVideoVisit()) {
                timeString = context.getString(R.string.wp_futureappointment_time_ondemand);
            } else if (appointment.isTimeTbd()) {
                timeString = context.getString(R.string.wp_futureappointment_time_tbd);
            } else {
                Date appointmentDateTime = appointment.getDate();
                TimeZone appointmentTimeZone = appointment.getTimeZone();
                if (appointmentTimeZone != null) {
                    // Telemedicine visits are shown in the device zone, other visits in the
                    // appointment's own zone.
                    TimeZone timeZone = appointment.isTelemedicine() ? TimeZone.getDefault() : appointmentTimeZone;
                    timeString = DateUtil.dateToString(context, appointmentDateTime, DateUtil.DateFormatType.TIME, timeZone);
                    // The label is added whenever the appointment's zone differs from the device
                    // zone, telemedicine included; getShortTimezone then names the device zone for
                    // telemedicine visits.
                    if (!TimeZone.getDefault().equals(appointmentTimeZone)) {
                        timeZoneString = ToDoUtil.getShortTimezone(appointment, appointmentDateTime);
                    }
                } else {
                    // Without an appointment zone the time is shown in the device zone and no
                    // label is added.
                    timeString = DateUtil.dateToString(context, appointmentDateTime, DateUtil.DateFormatType.TIME);
                }
            }

            return new Pair<>(timeString, timeZoneString);
        }
    }

    /**
     * The second argument matters only for 12-hour output, so true has no effect when is24HFormat
     * is true.
     */
    private static DateFormat getTimeFormat(boolean is24HFormat) {
        return getTimeFormat(is24HFormat, true);
    }

    /**
     * Builds HH:mm, h:mm a or h:mm in the app locale and sets the zone to GMT, so the output shows
     * the date's clock reading in GMT, not in the device zone. Example: a Date at 13:05 GMT
     * formats as 13:05, or as 1:05 PM with an English locale, whatever the device zone.
     */
    public static DateFormat getTimeFormat(boolean is24HFormat, boolean useWithAmPmDate) {
        String formatString;
        if (is24HFormat) {
            formatString = "HH:mm";
        } else {
            formatString = useWithAmPmDate ? "h:mm a" : "h:mm";
        }

        DateFormat dateFormat = new SimpleDateFormat(formatString, LocaleUtil.getLocale());
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        return dateFormat;
    }

    /**
     * Unlike the other overloads, this follows the device's 24-hour setting and leaves the format
     * in the device default zone.
     */
    public static DateFormat getTimeFormat(Context context) {
        if (android.text.format.DateFormat.is24HourFormat(context))
            return new SimpleDateFormat("HH:mm", LocaleUtil.getLocale());
        else
            return new SimpleDateFormat("h:mm a", LocaleUtil.getLocale());
    }
}
