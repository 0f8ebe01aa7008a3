/*
 * Holds shared static helpers for the flowsheet screens. These helpers parse reading values, judge
 * them against warning limits, pick colours, and persist the chosen graph range. They look up
 * readings cached in Session by episode id to find related readings and decide editability, and
 * they configure line, bar and point graphs with date labels. Google Fit helpers pick the connect
 * button text and ask the user about newly available row types, recording a refusal in storage.
 * The methods keep no state of their own apart from the stored range position and Session data.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.dialogs.DialogUtil;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.googlefit.GoogleFitInfo;
import epic.mychart.android.library.googlefit.GoogleFitJobScheduler;
import epic.mychart.android.library.googlefit.GoogleFitLinksFragment;
import epic.mychart.android.library.graphics.BarData;
import epic.mychart.android.library.graphics.BarGraphView;
import epic.mychart.android.library.graphics.DataSet;
import epic.mychart.android.library.graphics.GraphText;
import epic.mychart.android.library.graphics.LineGraphView;
import epic.mychart.android.library.graphics.PointGraphView;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.Storage;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A helper class for the various Flowsheet Fragments.
 */
public class FlowsheetHelper {

    // For updating readings
    final static int REQUEST_CODE_UPDATE_READINGS = 12345;

    /**
     * Any string Integer.valueOf cannot parse, null included, yields -1, so callers treat -1 as
     * "no usable value".
     */
    static int getFlowsheetIntValue(@Nullable String value) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return -1; // Invalid value
        }
    }

    /**
     * Null is checked explicitly, and any unparseable text is also mapped to -1, the same sentinel
     * as the integer variant.
     */
    static double getFlowsheetDoubleValue(@Nullable String value) {
        try {
            return value == null ? -1 : Double.valueOf(value);
        } catch (NumberFormatException e) {
            return -1; // Invalid value
        }
    }

    /**
     * Application-wide storage key, so the selected range survives across screens and launches.
     */
    private final static String KEY_RANGE_POSITION = "epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#KEY_RANGE_POSITION";
    /**
     * The stored value is a DayWeekMonthYear position, read back by retrieveReadingsRange.
     */
    static void storeReadingsRange(int rangePosition){
        Storage.setApplicationInteger(KEY_RANGE_POSITION, rangePosition);
    }
    static int retrieveReadingsRange(){
        // Falls back to the MONTH position when nothing has been stored yet.
        return Storage.getApplicationInteger(KEY_RANGE_POSITION, DayWeekMonthYear.MONTH.getPosition());
    }

    static int getTextColor(Context context, boolean isAbnormal) {
        // A value that is not abnormal uses the default black, not the separate normal colour from
        // getNormalColor.
        return isAbnormal ? getAbnormalColor(context) : getDefaultColor(context);
    }

    static int getNormalColor(Context context) {
        return AndroidApi.getColor(context, R.color.wp_tmh_normal);
    }

    static int getAbnormalColor(Context context) {
        return AndroidApi.getColor(context, R.color.wp_tmh_abnormal);
    }

    static int getDefaultColor(Context context) {
        return AndroidApi.getColor(context, R.color.wp_Black);
    }

    /**
     * @return  {@code true} if the value is out of range {@code false} otherwise.
     */
    static boolean isAbnormal(double value, FlowsheetRow row){
        // Each limit is used only when the row marks it valid, and the comparisons are strict.
        // With a warning maximum of 140, a value of 140 is normal and 141 is abnormal.
        if(row.isValidWarningMaxValue() && value > row.getWarningMaxValue()) return true;
        return row.isValidWarningMinValue() && value < row.getWarningMinValue();
    }

    public  static boolean isBloodPressure(int dataType){
        // Converts the raw int through FlowsheetDataType.toDataType, so both overloads share a
        // single rule: systolic or diastolic.
        return isBloodPressure(FlowsheetDataType.toDataType(dataType));
    }
    public static boolean isBloodPressure(FlowsheetDataType dataType) {
        return (dataType == FlowsheetDataType.SYSTOLIC || dataType == FlowsheetDataType.DIASTOLIC);
    }

    static String getDateForGraph(@NonNull Context context, @NonNull Date date, @NonNull Date... alsoConsider){
        // Year-free medium date is the default; it is replaced below by time-only or by the full
        // date.
        DateUtil.DateFormatType formatType = DateUtil.DateFormatType.MEDIUM_WITHOUT_YEAR;

        // If all dates are today, show their time
        boolean allToday = true;
        // After this loop allToday holds the result for the last date checked, because it stops at
        // the first date not today. With no extra dates it stays true, giving a time label. The
        // date being formatted is not checked here.
        for (Date d : alsoConsider) {
            allToday = DateUtil.isToday(d);
            if(!allToday) break;
        }

        if(allToday){
            formatType = DateUtil.DateFormatType.TIME;
        }
        else{
            // Any date outside the current year forces the full medium format, so a range spanning
            // a year boundary shows years on every label.
            for (Date d : alsoConsider) {
                if(!DateUtil.isThisYear(d)){
                    formatType = DateUtil.DateFormatType.MEDIUM;
                    break;
                }
            }
        }

        // All labels of one graph are called with the same alsoConsider dates, so they share a
        // single format.
        return DateUtil.dateToString(context, date, formatType);
    }

    /**
     * Returns a Map of FlowsheetReadings related to the given review date.
     */
    static HashMap<String, FlowsheetReading> getRelatedReadings(Flowsheet flowsheet, Date reviewDate) {
        // Day-entry flowsheets match readings by calendar day; others need the same date and time,
        // see isRelatedReading.
        boolean isDayEntry = flowsheet.isDayEntry();

        HashMap<String, FlowsheetReading> result = new HashMap<>();
        List<FlowsheetReading> readings = Session.getFlowsheetReadings(flowsheet.getEpisodeId());

        // Make sure there are readings.
        if (readings == null || readings.isEmpty()) {
            // An absent or empty Session cache yields an empty map, never null.
            return result;
        }

        boolean foundReading = false;

        // Traverse in reverse order so we can fail early upon finding all necessary readings.
        for (int i = readings.size() - 1; i >= 0; --i) {

            // The early return below assumes matching readings sit next to each other in the list.
            // If two matches share a row id, the one with the lower index is put last and wins.
            FlowsheetReading reading = readings.get(i);
            if (isRelatedReading(reviewDate, reading.getInstantTaken(), isDayEntry)) {
                result.put(reading.getRowId(), reading);
                foundReading = true;
            } else if (foundReading) {
                // If we found all the readings in a row, we don't need to keep looping through the
                // list, because there will be no more.
                return result;
            }

        }
        return result;
    }

    /**
     * Performs checks and launches {@link AddFlowsheetReadingsActivity}
     */
    static void launchAddReadingsForDayEntry(@NonNull Fragment fragment, @NonNull Flowsheet flowsheet, @NonNull Date reviewDate) {
        // Read-only is the inverse of isReadingEditable. It is true whenever the Session holds no
        // readings list for the episode.
        boolean isReadOnly = !isReadingEditable(flowsheet, reviewDate);
        // The result returns to this fragment's onActivityResult under
        // REQUEST_CODE_UPDATE_READINGS, so the fragment can refresh after an edit.
        fragment.startActivityForResult(
                AddFlowsheetReadingsActivity.makeIntent(
                        fragment.getContext(),
                        flowsheet,
                        reviewDate,
                        getRelatedReadings(flowsheet, reviewDate),
                        isReadOnly
                ), REQUEST_CODE_UPDATE_READINGS
        );
    }

    /**
     * This comparison is also used by getRelatedReadings, so both paths agree on what "the same
     * reading" means for each entry style.
     */
    private static boolean isRelatedReading(Date reviewDate, Date readingDate, boolean isDayEntry) {
        if (isDayEntry) {
            return DateUtil.isSameDay(reviewDate, readingDate);
        } else {
            return DateUtil.isSameDateAndTime(reviewDate, readingDate);
        }
    }

    static boolean isReadingEditable(Flowsheet flowsheet, Date date) {
        // Uses the same formatter locale as getNonEditableReadings so that the keys built on both
        // sides line up.
        Calendar cal = Calendar.getInstance(LocaleUtil.getFormatterLocale());
        cal.setTime(date);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // The set holds numeric date keys for readings marked not editable. A day key packs year,
        // month and day. A time key also adds hour and minute, so seconds never affect the match.
        Set<Long> editFlagsMap = getNonEditableReadings(flowsheet);

        // If there are no readings, return false.
        if (editFlagsMap == null) {
            // Null means the Session has no readings list, which blocks editing. An empty list
            // gives an empty set, so every date is editable.
            return false;
        }

        if (flowsheet.isDayEntry()) {
            // The int day key is widened to long to match the Set<Long> elements. Without the cast
            // the boxed Integer would never equal any stored Long.
            return !editFlagsMap.contains((long) DateUtil.getYyyyMmDd(year, month, day));
        } else {
            return !editFlagsMap.contains(DateUtil.getYyyyMmDdHhMm(year, month, day, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
        }
    }

    @Nullable
    private static Set<Long> getNonEditableReadings(Flowsheet flowsheet) {
        // Reads the same Session cache as getRelatedReadings. The null result lets
        // isReadingEditable tell "no data" apart from "nothing locked".
        List<FlowsheetReading> readings = Session.getFlowsheetReadings(flowsheet.getEpisodeId());
        if (readings == null) {
            return null;
        }

        boolean isDayEntry = flowsheet.isDayEntry();
        Set<Long> editFlagMap = new HashSet<>();

        for (FlowsheetReading reading : readings) {
            // Only locked readings contribute keys. Editable readings on the same day or minute do
            // not clear a lock.
            if(reading.isEditable()) continue;

            Date instantTaken = reading.getInstantTaken();

            Calendar calendar = Calendar.getInstance(LocaleUtil.getFormatterLocale());
            calendar.setTime(instantTaken);

            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based. isReadingEditable builds its keys the same way, so the
            // two sides stay consistent.
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            if (isDayEntry) {
                editFlagMap.add((long) DateUtil.getYyyyMmDd(year, month, day));
            } else {
                editFlagMap.add(DateUtil.getYyyyMmDdHhMm(year, month, day, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
            }
        }

        return editFlagMap;
    }

    @Nullable
    static Date getLastReadingsDate(Flowsheet flowsheet, String rowId) {
        Map<String, Date> readingsMap = Session.getFlowsheetLastReadings(flowsheet.getEpisodeId());
        // Returns null both when the episode has no last-readings map and when that map has no
        // entry for the row.
        return readingsMap == null ? null : readingsMap.get(rowId);
    }

    /**
     * This method handles all the necessary setup for creating a {@link LineGraphView},
     * making sure all variables are correctly applied.
     */
    static void setupLineGraph(@NonNull Context context, @NonNull LineGraphView lineGraph, @NonNull DataSet[] data, @NonNull DayWeekMonthYear dwmy) {
        // These integer resources are logical graph units passed to setLogicalValues, not pixels.
        double viewWidth = context.getResources().getInteger(R.integer.wp_graph_view_width);
        double viewHeight = context.getResources().getInteger(R.integer.wp_graph_view_height);
        double paddingLeft = context.getResources().getInteger(R.integer.wp_graph_view_padding_left);
        double paddingRight = context.getResources().getInteger(R.integer.wp_graph_view_padding_right);
        double paddingTop = context.getResources().getInteger(R.integer.wp_graph_view_padding_top);
        double paddingBottom = context.getResources().getInteger(R.integer.wp_graph_view_padding_bottom);
        // The line graph's x range ends at the end of today rather than at the range end date. The
        // point graph below uses the range end date instead.
        Date today = DateUtil.getEndOfDay(new Date());

        // The data set is applied and old axis labels cleared before new ones are added, so labels
        // from a previous range do not linger.
        lineGraph.setupDataSet(data);
        lineGraph.clearXTexts();

        // Add beginning, middle, and end texts
        Date beginningDate = dwmy.getStartDate();
        Date endDate = dwmy.getEndDate();
        // Averaging the two epoch millisecond values gives the midpoint. For a 30-day range
        // starting at T, the midpoint is T plus 15 days.
        Date middleDate = new Date((endDate.getTime() + beginningDate.getTime()) / 2);

        String beginning = getDateForGraph(context, beginningDate, beginningDate, endDate);
        lineGraph.addXText(new GraphText(beginningDate.getTime(), beginning));

        String end = getDateForGraph(context, endDate, beginningDate, endDate);
        lineGraph.addXText(new GraphText(endDate.getTime(), end));

        String middle = getDateForGraph(context, middleDate, beginningDate, endDate);
        lineGraph.addXText(new GraphText(middleDate.getTime(), middle));

        // Only tablets showing MONTH or YEAR get two extra labels at the quarter points, giving
        // five labels in all.
        if(DeviceUtil.isTablet(context) && (dwmy == DayWeekMonthYear.MONTH || dwmy == DayWeekMonthYear.YEAR)){
            // Show dates halfway between
            Date firstDate = new Date((middleDate.getTime() + beginningDate.getTime()) / 2);
            Date thirdDate = new Date((middleDate.getTime() + endDate.getTime()) / 2);

            String first = getDateForGraph(context, firstDate, beginningDate, endDate);
            lineGraph.addXText(new GraphText(firstDate.getTime(), first));

            String third = getDateForGraph(context, thirdDate, beginningDate, endDate);
            lineGraph.addXText(new GraphText(thirdDate.getTime(), third));
        }

        lineGraph.setLogicalValues(viewWidth, viewHeight, paddingLeft, paddingRight, paddingTop, paddingBottom);
        lineGraph.setXRange(dwmy.getStartDate().getTime(), today.getTime());
        lineGraph.setDrawWarningRect(true);
    }

    /**
     * This method handles all the necessary setup for creating a {@link BarGraphView},
     * making sure all variables are correctly applied.
     */
    static void setupBarGraph(@NonNull Context context, @NonNull BarGraphView barGraph, @NonNull BarData data, @NonNull DayWeekMonthYear dwmy) {
        // Same logical dimensions as the line graph, so all three graph types scale alike.
        double viewWidth = context.getResources().getInteger(R.integer.wp_graph_view_width);
        double viewHeight = context.getResources().getInteger(R.integer.wp_graph_view_height);
        double paddingLeft = context.getResources().getInteger(R.integer.wp_graph_view_padding_left);
        double paddingRight = context.getResources().getInteger(R.integer.wp_graph_view_padding_right);
        double paddingTop = context.getResources().getInteger(R.integer.wp_graph_view_padding_top);
        double paddingBottom = context.getResources().getInteger(R.integer.wp_graph_view_padding_bottom);

        // Add beginning, middle, and end texts
        int size = data.size();

        // A single bar gets the upper-cased "today" string in place of a date label.
        if (size == 1) {
            // A single bar shows "Today" instead of a date.
            data.setDisplayText(0, context.getString(R.string.wp_date_today).toUpperCase(LocaleUtil.getFormatterLocale()));
        } else {
            Date beginningDate = dwmy.getStartDate();
            Date endDate = dwmy.getEndDate();
            Date middleDate = new Date((endDate.getTime() + beginningDate.getTime()) / 2);

            // Unlike the line graph, the midpoint is also passed as a date to consider when
            // choosing the label format.
            String beginning = getDateForGraph(context, beginningDate, beginningDate, middleDate, endDate);
            String end = getDateForGraph(context, endDate, beginningDate, middleDate, endDate);
            String middle = getDateForGraph(context, middleDate, beginningDate, middleDate, endDate);

            // Bar labels are placed by bar index, not by time. For 7 bars the labels land on
            // indices 0, 6 and 3.
            data.setDisplayText(0, beginning);
            data.setDisplayText(size - 1, end);
            data.setDisplayText(size / 2, middle);

            // On tablets the quarter labels go to indices size/4 and 3*size/4. For 12 bars that is
            // 3 and 9, alongside 0, 11 and 6. These two labels pick their format from only the
            // begin and end dates.
            if(DeviceUtil.isTablet(context) && (dwmy == DayWeekMonthYear.MONTH || dwmy == DayWeekMonthYear.YEAR)){
                // Show dates halfway between
                Date firstDate = new Date((middleDate.getTime() + beginningDate.getTime()) / 2);
                Date thirdDate = new Date((middleDate.getTime() + endDate.getTime()) / 2);

                String first = getDateForGraph(context, firstDate, beginningDate, endDate);
                data.setDisplayText(size / 4, first);

                String third = getDateForGraph(context, thirdDate, beginningDate, endDate);
                data.setDisplayText(3 * size / 4, third);
            }
        }

        // The labels are written into data before it is handed to the graph.
        barGraph.setupBarData(data);
        barGraph.setLogicalValues(viewWidth, viewHeight, paddingLeft, paddingRight, paddingTop, paddingBottom);
        barGraph.setDrawWarningRect(true);
    }

    /**
     * This method handles all the necessary setup for creating a {@link PointGraphView},
     * making sure all variables are correctly applied.
     */
    static void setupPointGraph(@NonNull Context context, @NonNull PointGraphView pointGraph, @NonNull DataSet[] data, @NonNull DayWeekMonthYear dwmy) {
        // Same logical view size and padding as the other graphs.
        double viewWidth = context.getResources().getInteger(R.integer.wp_graph_view_width);
        double viewHeight = context.getResources().getInteger(R.integer.wp_graph_view_height);
        double paddingLeft = context.getResources().getInteger(R.integer.wp_graph_view_padding_left);
        double paddingRight = context.getResources().getInteger(R.integer.wp_graph_view_padding_right);
        double paddingTop = context.getResources().getInteger(R.integer.wp_graph_view_padding_top);
        double paddingBottom = context.getResources().getInteger(R.integer.wp_graph_view_padding_bottom);

        // Add beginning, middle, and end texts
        Date beginningDate = dwmy.getStartDate();
        Date endDate = dwmy.getEndDate();
        Date middleDate = new Date((endDate.getTime() + beginningDate.getTime()) / 2);

        String beginning = getDateForGraph(context, beginningDate, beginningDate, middleDate, endDate);
        String end = getDateForGraph(context, endDate, beginningDate, middleDate, endDate);
        String middle = getDateForGraph(context, middleDate, beginningDate, middleDate, endDate);

        // The data set is applied and stale labels cleared before the new beginning, end and
        // middle labels are added.
        pointGraph.setupDataSet(data);
        pointGraph.clearXTexts();
        pointGraph.addXText(new GraphText(beginningDate.getTime(), beginning));
        pointGraph.addXText(new GraphText(endDate.getTime(), end));
        pointGraph.addXText(new GraphText(middleDate.getTime(), middle));

        // Same tablet rule as the other graphs: extra quarter labels for MONTH and YEAR only.
        if(DeviceUtil.isTablet(context) && (dwmy == DayWeekMonthYear.MONTH || dwmy == DayWeekMonthYear.YEAR)){
            // Show dates halfway between
            Date firstDate = new Date((middleDate.getTime() + beginningDate.getTime()) / 2);
            Date thirdDate = new Date((middleDate.getTime() + endDate.getTime()) / 2);

            String first = getDateForGraph(context, firstDate, beginningDate, endDate);
            pointGraph.addXText(new GraphText(firstDate.getTime(), first));

            String third = getDateForGraph(context, thirdDate, beginningDate, endDate);
            pointGraph.addXText(new GraphText(thirdDate.getTime(), third));
        }

        pointGraph.setLogicalValues(viewWidth, viewHeight, paddingLeft, paddingRight, paddingTop, paddingBottom);
        // The x range spans the full period up to its end date, not only up to today as in the
        // line graph.
        pointGraph.setXRange(dwmy.getStartDate().getTime(), dwmy.getEndDate().getTime());
    }

    @StringRes
    static int getGoogleFitButtonTextId(GoogleFitJobScheduler scheduler, GoogleFitInfo linkedDevice) {
        // The button text will update based on the status of the Google Fit connection.
        boolean isSignedIn = scheduler.hasCurrentPatientSignedIn();
        // Throws if getLinkedDevices returns null. An empty list counts as no linked devices.
        boolean hasLinkedDevices = !linkedDevice.getLinkedDevices().isEmpty();

        // Either a signed-in patient or a linked device is enough to show the manage-connections
        // text.
        if (isSignedIn || hasLinkedDevices) {
            // If we're signed in or have linked devices, at least something is connected to Google Fit.
            return R.string.wp_track_my_health_manage_connections;
        } else {
            // Shown only when neither a signed-in patient nor any linked device is present.
            return R.string.wp_connect_to_google_fit;
        }
    }

    /**
     * Checks to see if there are any new rows the user would like to turn on.
     * @param scheduler                     the {@link GoogleFitJobScheduler} object
     * @param googleFitInfo                 the {@link GoogleFitInfo} object
     * @param rowIdsToFlowsheetRowsIdsMap   the map from row types to the row names shown to the user
     * @param onSetListener                 the {@link IOnHasNewGoogleFitRows} listener to load or not to load the new data
     */
    static void checkForNewRows(@NonNull Context context, GoogleFitJobScheduler scheduler, GoogleFitInfo googleFitInfo,
                                Map<Integer, String> rowIdsToFlowsheetRowsIdsMap, @NonNull final IOnHasNewGoogleFitRows onSetListener) {
        // When no patient is signed in, neither listener callback fires and no dialog appears.
        if (!scheduler.hasCurrentPatientSignedIn()) {
            // The user is not logged in to this app. We will not continue the check for new rows.
            return;
        }

        //Get the currently enabled and disabled rows
        int[] rowTypesEnabled = scheduler.getEnabledRowTypes();
        // Either array may be null; existRowType tolerates that.
        int[] rowTypesDisabled = scheduler.getDisabledRowTypes();

        // The name set and the id set are filled together. The names feed the message, and the ids
        // are what a "no" answer persists.
        Set<String> rowsName = new HashSet<>();
        final Set<Integer> rowIdsDisabled = new HashSet<>();

        // A row type counts as new only if it appears in none of three places: the scheduler's
        // enabled or disabled lists, or the disabled rows saved in storage.
        for (final int rowType : googleFitInfo.getAvailableRowTypes()) {
            if(!existRowType(rowType, rowTypesEnabled, rowTypesDisabled)) {
                // The display name comes from the caller's map. A type missing from the map adds a
                // null name.
                rowsName.add(rowIdsToFlowsheetRowsIdsMap.get(rowType));
                rowIdsDisabled.add(rowType);
            }
        }

        // When nothing new is found, no dialog is shown and neither callback runs.
        if(!rowsName.isEmpty()){
            // The message is built from the joined row names, the app name and the
            // manage-connections label.
            String appName = MyChartManager.getApplicationName(context);
            String feature = context.getString(R.string.wp_track_my_health_manage_connections);
            // The empty title leaves the dialog with no heading. Making it non-cancelable forces a
            // yes or no choice, so exactly one listener callback runs.
            DialogUtil.showYesNoDialog(context, "",
                    context.getString(R.string.wp_google_fit_new_rows_available_to_sync, getRowsName(context, rowsName),
                            appName, feature),
                    context.getString(R.string.wp_google_fit_new_rows_available_to_sync_positive),
                    context.getString(R.string.wp_google_fit_new_rows_available_to_sync_negative),
                    new DialogUtil.IOnTwoButtonClickListener() {
                        // A yes answer only invokes the listener; the new rows are not written to
                        // any list here.
                        @Override
                        public void onYesClick(DialogInterface dialog, int which) {
                            // Load new data
                            onSetListener.onAllowSyncing();
                        }

                        // A no answer merges the new ids into the stored disabled set.
                        // existRowType will then find them, and the prompt will not repeat for
                        // those types.
                        @Override
                        public void onNoClick(DialogInterface dialog, int which) {
                            //Save the disable rows so we don't get prompted again
                            Set<Integer> disabledRows = GoogleFitLinksFragment.getDisabledRowsFromStorage();
                            disabledRows.addAll(rowIdsDisabled);
                            // The stored set is read, extended and written back in full, so
                            // earlier refusals are kept.
                            GoogleFitLinksFragment.setDiabledRowsFromStorage(disabledRows);

                            // Don't load new data
                            onSetListener.onNotAllowSyncing();
                        }

                        // Dismissal needs no handling because the dialog cannot be cancelled.
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    }
            ).setCancelable(false);
        }
    }

    /**
     * Names come from a HashSet, so their order in the message is not fixed.
     */
    private static String getRowsName(@NonNull Context context, Set<String> rowsName) {
        // The separator is a customizable string rather than a hard-coded comma.
        String separator = CustomStrings.get(context, CustomStrings.StringType.ListSeparatorPrimary);
        return StringUtil.combine(rowsName, separator);
    }

    /**
     * Returns true as soon as the type appears in any of the three sources, checked in order:
     * enabled, scheduler-disabled, then stored disabled.
     */
    private static boolean existRowType(int rowTypes, int[] rowTypesEnabled, int[] rowTypesDisabled){
        //First check if it's in the enabled row ID's (i.e. already synced)
        if(rowTypesEnabled != null && rowTypesEnabled.length > 0) {
            for (int currentRowType : rowTypesEnabled) {
                if (currentRowType == rowTypes) {

                    return true;
                }
            }
        }
        //Then check the scheduler's disabled row ID's
        if(rowTypesDisabled != null && rowTypesDisabled.length > 0) {
            // A null or empty disabled array is skipped, the same as for the enabled array.
            for (int currentRowType : rowTypesDisabled){
                if(currentRowType == rowTypes) {
                    return true;
                }
            }
        }

        //Finally check the disabled row ID's saved in storage
        for(Integer currentRowType : GoogleFitLinksFragment.getDisabledRowsFromStorage()){
            // The stored Integer is unboxed for the comparison, so values are compared rather than
            // object identity.
            if(currentRowType == rowTypes){
                return true;
            }
        }
        // False here means the type is unknown everywhere, which is what checkForNewRows treats as
        // a new row.
        return false;
    }
}
