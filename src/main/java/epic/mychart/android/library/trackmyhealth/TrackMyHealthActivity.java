/*
 * Shows the patient's flowsheets and the latest reading of each row. doLoad fetches the flowsheet
 * list, and then loadReadings fetches each flowsheet's readings one after another, in list order.
 * storeReadings files each result in the Session under the flowsheet's episode id. After the last
 * flowsheet, displayData builds a header per flowsheet and a view per row from those session maps.
 * Returning from the row or add screens redraws from the session, and a configuration change
 * passes only the flowsheet list to the new instance.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Track My Health: the patient's flowsheets, each with its rows and the last reading of each row.
 * A row opens its readings; each flowsheet can take a new entry of readings. The readings are kept
 * in the {@link Session} for the other flowsheet screens.
 */
public class TrackMyHealthActivity extends TitledMyChartActivity {
    /**
     * Lets onPostLoginActivityResult recognise a return from the row detail screen; like an
     * update-readings return, it leads to a redraw.
     */
    private static final int REQUEST_CODE_ROW_DETAIL = 1;

    /**
     * Holds either the server's list from doLoad or the list kept across a configuration change;
     * its order is both the load order and the display order.
     */
    private List<Flowsheet> _flowsheets = new ArrayList<>();
    /**
     * Set only once every flowsheet's readings are stored, or a loaded list is restored; it gates
     * isDataReady and the redraw on return from other screens.
     */
    private boolean _isDataLoaded;
    private boolean _isDataDisplayed;

    private LinearLayout _container;
    private TextView _emptyView;
    private View _loadingView;

    /**
     * Creates the Intent that opens Track My Health for the current patient.
     */
    public static Intent makeIntent(Context context) {
        return new Intent(context, TrackMyHealthActivity.class);
    }

    //region MyChartActivity overrides

    @Override
    protected int layoutID() {
        return R.layout.wp_tmh_track_my_health;
    }

    @Override
    protected void setupBasicLayout() {
        setTitle(BaseFeatureType.TRACK_MY_HEALTH.getName(this));
        findViewById(R.id.wp_tmh_root).setBackgroundColor(Session.getBackgroundColor());
        _container = (LinearLayout) findViewById(R.id.wp_tmh_container);
        _emptyView = (TextView) findViewById(R.id.wp_tmh_empty);
        _loadingView = findViewById(R.id.wp_tmh_loading);
    }

    @Override
    protected void doLoad() {
        // Fetches the flowsheet list alone; loadReadings(0) then chains the readings requests, so
        // nothing is shown until the whole chain ends.
        CustomAsyncTask<ObjectList<Flowsheet>> task = new CustomAsyncTask<>(this, new IAsyncListener<ObjectList<Flowsheet>>() {
            @Override
            public void onTaskCompleted(ObjectList<Flowsheet> result) {
                _flowsheets = result.getObjectList();
                loadReadings(0);
            }

            @Override
            public void onTaskFailed(CallInformation callInfo) {
                handleFailedTask(callInfo, true);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        // No dialog is shown; progress is left to the layout's loading view, which displayData
        // hides.
        task.setShowDialog(false);
        task.getList("flowsheets", null, Flowsheet.class, "Flowsheet");
    }

    @Override
    protected void displayData() {
        _loadingView.setVisibility(View.GONE);
        // displayData runs again after returns from other screens, so the old views are cleared
        // first; without this, every flowsheet would appear twice.
        _container.removeAllViews();
        _emptyView.setVisibility(_flowsheets.isEmpty() ? View.VISIBLE : View.GONE);

        LayoutInflater inflater = getLayoutInflater();
        for (final Flowsheet flowsheet : _flowsheets) {
            View header = inflater.inflate(R.layout.wp_tmh_flowsheet_header, _container, false);
            TextView name = (TextView) header.findViewById(R.id.wp_tmh_flowsheet_name);
            name.setText(flowsheet.getName());
            name.setTextColor(Session.getPrimaryHeaderTextColor());
            TextView addButton = (TextView) header.findViewById(R.id.wp_tmh_flowsheet_add);
            addButton.setTextColor(Session.getTintColor());
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startAddReadings(flowsheet);
                }
            });
            _container.addView(header);

            // Filled by storeReadings and keyed by row id.
            Map<String, FlowsheetRowWithReadings> rowsWithReadings = Session.getFlowsheetReadingsFullMap(flowsheet.getEpisodeId());
            for (FlowsheetRow row : flowsheet.getRows()) {
                // A diastolic row paired with a systolic row has no entry of its own; its readings
                // are shown with the systolic ones.
                final FlowsheetRowWithReadings rowWithReadings = rowsWithReadings.get(row.getId());
                if (rowWithReadings != null) {
                    _container.addView(makeRowView(inflater, flowsheet, rowWithReadings));
                }
            }
        }

        _isDataDisplayed = true;
    }

    @Override
    protected boolean isDataReady() {
        return _isDataLoaded;
    }

    @Override
    protected boolean isDataDisplayed() {
        return _isDataDisplayed;
    }

    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        super.onPostLoginActivityResult(requestCode, resultCode, data);
        // Readings entered here or on the row screen are already in the session.
        if (requestCode == FlowsheetHelper.REQUEST_CODE_UPDATE_READINGS || requestCode == REQUEST_CODE_ROW_DETAIL) {
            // If the load chain is still running, nothing is drawn here; the chain calls
            // displayData itself when it ends.
            if (_isDataLoaded) {
                displayData();
            }
        }
    }

    @Override
    protected void packInstanceState(Bundle outState) {
    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState) {
    }

    @Override
    protected Object packNonConfigurationInstance() {
        // Only a fully loaded list is handed over; a partial load gives null, so the new instance
        // loads everything again.
        return _isDataLoaded ? _flowsheets : null;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object state) {
        // The readings of the kept flowsheets are still in the session.
        if (state != null) {
            // The state can only be what packNonConfigurationInstance returned, which is a loaded
            // flowsheet list.
            _flowsheets = (List<Flowsheet>) state;
            _isDataLoaded = true;
        }
        return _isDataLoaded;
    }

    //endregion

    //region Helper Methods

    /**
     * Loads the readings of the flowsheet at the given index, then of the ones after it, and shows
     * everything once the last one is in.
     */
    private void loadReadings(final int index) {
        // Ends the chain. With three flowsheets, requests go out for indexes 0, 1 and 2 in turn,
        // and index 3 marks the data loaded and displays it. An empty list goes straight to
        // display, which shows the empty view.
        if (index >= _flowsheets.size()) {
            _isDataLoaded = true;
            displayData();
            return;
        }

        final Flowsheet flowsheet = _flowsheets.get(index);
        CustomAsyncTask<ObjectList<FlowsheetReading>> task = new CustomAsyncTask<>(this, new IAsyncListener<ObjectList<FlowsheetReading>>() {
            @Override
            public void onTaskCompleted(ObjectList<FlowsheetReading> result) {
                // Stores the readings before moving on, so the session holds every flowsheet's
                // readings by the time displayData runs.
                storeReadings(flowsheet, result.getObjectList());
                loadReadings(index + 1);
            }

            @Override
            public void onTaskFailed(CallInformation callInfo) {
                // A failed request stops the chain: later flowsheets are not loaded and
                // _isDataLoaded stays false.
                handleFailedTask(callInfo, true);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        task.setShowDialog(false);
        // The flowsheet's episode id is the request's only parameter.
        task.getList("flowsheets/readings", new String[]{flowsheet.getEpisodeId()}, FlowsheetReading.class, "FlowsheetReading");
    }

    private View makeRowView(LayoutInflater inflater, final Flowsheet flowsheet, final FlowsheetRowWithReadings rowWithReadings) {
        View rowView = inflater.inflate(R.layout.wp_tmh_flowsheet_row, _container, false);
        ((TextView) rowView.findViewById(R.id.wp_tmh_row_name)).setText(rowWithReadings.getAdjustedRowName());
        TextView valueView = (TextView) rowView.findViewById(R.id.wp_tmh_row_value);
        TextView dateView = (TextView) rowView.findViewById(R.id.wp_tmh_row_date);

        List<FlowsheetReading> readings = rowWithReadings.getReadings();
        if (readings.isEmpty()) {
            valueView.setText("");
            dateView.setText("");
        } else {
            // storeReadings keeps readings oldest first, so the last one is the latest.
            FlowsheetReading last = readings.get(readings.size() - 1);
            String value = last.getReadingValue(true, rowWithReadings.getDecimals());
            boolean abnormal = last.isAbnormal();
            // A paired blood pressure shows both values, e.g. 120 and 80 give "120/80", and counts
            // as abnormal if either value is.
            if (last instanceof FlowsheetTwoReadings) {
                value = value + "/" + ((FlowsheetTwoReadings) last).getReadingValue2(true, rowWithReadings.getDecimals());
                abnormal |= ((FlowsheetTwoReadings) last).isAbnormal2();
            }
            String unit = rowWithReadings.getUnit();
            // The unit is added through the string resource only when it is not blank.
            valueView.setText(StringUtils.isNullOrWhiteSpace(unit) ? value : getString(R.string.wp_tmh_reading_with_unit, value, unit));
            valueView.setTextColor(FlowsheetHelper.getTextColor(this, abnormal));
            // Day-entry flowsheets show only the date; the others show date and time.
            dateView.setText(DateUtil.dateToString(this, last.getInstantTaken(),
                    flowsheet.isDayEntry() ? DateUtil.DateFormatType.MEDIUM : DateUtil.DateFormatType.DATETIME));
        }

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(FlowsheetRowDetailActivity.makeIntent(TrackMyHealthActivity.this, flowsheet, rowWithReadings.getId()),
                        REQUEST_CODE_ROW_DETAIL);
            }
        });
        return rowView;
    }

    /**
     * Opens a new entry of readings for the flowsheet. A flowsheet entered once a day opens today's
     * entry with the readings it already has.
     */
    private void startAddReadings(Flowsheet flowsheet) {
        // One instant serves both the related-readings lookup and the editable check, so the two
        // agree. A flowsheet that is not a day entry opens an empty, editable entry.
        Date now = new Date();
        HashMap<String, FlowsheetReading> readings = new HashMap<>();
        boolean readOnly = false;
        if (flowsheet.isDayEntry()) {
            readings = FlowsheetHelper.getRelatedReadings(flowsheet, now);
            readOnly = !FlowsheetHelper.isReadingEditable(flowsheet, now);
        }
        startActivityForResult(AddFlowsheetReadingsActivity.makeIntent(this, flowsheet, now, readings, readOnly),
                FlowsheetHelper.REQUEST_CODE_UPDATE_READINGS);
    }

    /**
     * Keeps the readings of a flowsheet in the session: all readings, oldest first; each row with its
     * readings; and the date of each row's last reading. The systolic and diastolic readings of a
     * blood pressure taken at the same time are kept as one reading of the systolic row.
     *
     * @param flowsheet The flowsheet.
     * @param readings  All readings of the flowsheet, as sent by the server.
     */
    static void storeReadings(@NonNull Flowsheet flowsheet, @NonNull List<FlowsheetReading> readings) {
        // Copies the list so the caller's list is not reordered. Collections.sort is stable, so
        // readings taken at the same instant keep the server's order.
        List<FlowsheetReading> sorted = new ArrayList<>(readings);
        Collections.sort(sorted, new Comparator<FlowsheetReading>() {
            @Override
            public int compare(FlowsheetReading first, FlowsheetReading second) {
                return Long.compare(DateUtil.dateToLong(first.getInstantTaken()), DateUtil.dateToLong(second.getInstantTaken()));
            }
        });
        String episodeId = flowsheet.getEpisodeId();
        Session.addFlowsheetReadings(episodeId, sorted);

        FlowsheetRow systolicRow = null;
        FlowsheetRow diastolicRow = null;
        // If several rows are systolic (or diastolic), the last one wins; rows are paired only
        // when both kinds are found.
        for (FlowsheetRow row : flowsheet.getRows()) {
            if (row.isSystolic()) {
                systolicRow = row;
            } else if (row.isDiastolic()) {
                diastolicRow = row;
            }
        }
        boolean pairBloodPressure = systolicRow != null && diastolicRow != null;

        // The session's maps for this episode are emptied and refilled in place, so a reload drops
        // the rows and dates of the previous load.
        Map<String, FlowsheetRowWithReadings> rowsWithReadings = Session.getFlowsheetReadingsFullMap(episodeId);
        Map<String, Date> lastReadings = Session.getFlowsheetLastReadings(episodeId);
        rowsWithReadings.clear();
        lastReadings.clear();

        for (FlowsheetRow row : flowsheet.getRows()) {
            // The paired diastolic row gets no map entry, which is why displayData finds null for
            // it.
            if (pairBloodPressure && row == diastolicRow) {
                continue;
            }

            List<FlowsheetReading> rowReadings = new ArrayList<>();
            for (FlowsheetReading reading : sorted) {
                if (!row.getId().equals(reading.getRowId())) {
                    continue;
                }
                // Readings without a value type take the type of their row.
                if (reading.getRowValueType() == null) {
                    reading.setRowValueType(row.getRowValueType());
                }
                // Each systolic reading is joined to the diastolic reading taken at the same date
                // and time. For example, systolic readings at 8:00 and 8:05 with a diastolic
                // reading only at 8:00 give one pair and one single reading. A diastolic reading
                // with no systolic partner appears only in the full list.
                FlowsheetReading diastolic = pairBloodPressure && row == systolicRow
                        ? findReading(sorted, diastolicRow, reading.getInstantTaken()) : null;
                rowReadings.add(diastolic != null ? new FlowsheetTwoReadings(reading, diastolic) : reading);
            }

            FlowsheetRowWithReadings rowWithReadings = new FlowsheetRowWithReadings(row, rowReadings);
            if (pairBloodPressure && row == systolicRow) {
                // The systolic row stands for the pair, under the blood pressure id and a joined
                // name such as "Systolic/Diastolic".
                rowWithReadings.setAdjustedRowId(FlowsheetRow.BLOOD_PRESSURE_ID);
                rowWithReadings.setAdjustedRowName(systolicRow.getName() + "/" + diastolicRow.getName());
            }
            rowsWithReadings.put(row.getId(), rowWithReadings);
            // A row with no readings gets no last-reading date.
            if (!rowReadings.isEmpty()) {
                lastReadings.put(row.getId(), rowReadings.get(rowReadings.size() - 1).getInstantTaken());
            }
        }
    }

    /**
     * Returns the first match in list order; because the list is sorted, that is the earliest
     * match. The found reading also takes the row's value type when it has none.
     */
    private static FlowsheetReading findReading(List<FlowsheetReading> readings, FlowsheetRow row, Date instantTaken) {
        for (FlowsheetReading reading : readings) {
            if (row.getId().equals(reading.getRowId()) && DateUtil.isSameDateAndTime(instantTaken, reading.getInstantTaken())) {
                if (reading.getRowValueType() == null) {
                    reading.setRowValueType(row.getRowValueType());
                }
                return reading;
            }
        }
        return null;
    }

    //endregion
}
