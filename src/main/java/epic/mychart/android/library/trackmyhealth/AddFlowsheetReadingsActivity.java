/*
 * Shows one flowsheet entry as a form, with one row view per flowsheet row, and saves it unless
 * the entry is read-only. makeIntent packs the flowsheet, time, existing readings and read-only
 * flag, and onCreateInitialize unpacks them, keying the readings by row ID. setupBasicLayout fills
 * _rowViews in the flowsheet's row order, and getEnteredValues relies on that order to pair each
 * row with its view by index. save validates with getEnteredValues, builds the XML with
 * buildSaveRequestBody and posts it. When the post succeeds, reloadReadings fetches the readings,
 * stores them and finishes.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.Session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * One entry of a flowsheet: a value for each of its rows, taken at one time (or on one day, for a
 * flowsheet entered once a day). The entry may already hold readings, which are then changed. On
 * saving, the flowsheet's readings are loaded again into the {@link Session} and RESULT_OK is
 * returned.
 */
public class AddFlowsheetReadingsActivity extends TitledMyChartActivity {
    /**
     * The class name prefix keeps these keys from clashing with other extras in the intent.
     */
    private static final String EXTRA_FLOWSHEET = AddFlowsheetReadingsActivity.class.getName() + "#EXTRA_FLOWSHEET";
    private static final String EXTRA_DATE = AddFlowsheetReadingsActivity.class.getName() + "#EXTRA_DATE";
    private static final String EXTRA_READINGS = AddFlowsheetReadingsActivity.class.getName() + "#EXTRA_READINGS";
    private static final String EXTRA_READ_ONLY = AddFlowsheetReadingsActivity.class.getName() + "#EXTRA_READ_ONLY";

    private Flowsheet _flowsheet;
    private Date _date;
    /**
     * Filled once in onCreateInitialize. It prefills the row views and gives the original time of
     * each reading being replaced when saving.
     */
    private final HashMap<String, FlowsheetReading> _readings = new HashMap<>();
    private boolean _readOnly;

    /**
     * The entry views of each row, in the flowsheet's row order.
     */
    private final List<View> _rowViews = new ArrayList<>();

    /**
     * @param context  The context to start from.
     * @param flowsheet The flowsheet.
     * @param date     When the readings are taken.
     * @param readings The readings the entry already holds, by row ID.
     * @param readOnly {@code true} to show the readings without letting them be changed.
     */
    static Intent makeIntent(@NonNull Context context, @NonNull Flowsheet flowsheet, @NonNull Date date,
                             @NonNull HashMap<String, FlowsheetReading> readings, boolean readOnly) {
        Intent intent = new Intent(context, AddFlowsheetReadingsActivity.class);
        intent.putExtra(EXTRA_FLOWSHEET, flowsheet);
        // The date travels as epoch milliseconds. It is read back in onCreateInitialize, which
        // falls back to the current time if the extra is absent.
        intent.putExtra(EXTRA_DATE, date.getTime());
        // Only the map's values are sent, and onCreateInitialize rebuilds the keys from each
        // reading's row ID.
        intent.putParcelableArrayListExtra(EXTRA_READINGS, new ArrayList<>(readings.values()));
        intent.putExtra(EXTRA_READ_ONLY, readOnly);
        return intent;
    }

    //region MyChartActivity overrides

    @Override
    protected void onCreateInitialize(Bundle savedInstanceState) {
        super.onCreateInitialize(savedInstanceState);
        Intent intent = getIntent();
        _flowsheet = intent.getParcelableExtra(EXTRA_FLOWSHEET);
        _date = new Date(intent.getLongExtra(EXTRA_DATE, System.currentTimeMillis()));
        ArrayList<FlowsheetReading> readings = intent.getParcelableArrayListExtra(EXTRA_READINGS);
        // makeIntent always puts this list. If two readings share a row ID, the later one in the
        // list replaces the earlier.
        for (FlowsheetReading reading : readings) {
            _readings.put(reading.getRowId(), reading);
        }
        _readOnly = intent.getBooleanExtra(EXTRA_READ_ONLY, false);
    }

    @Override
    protected int layoutID() {
        return R.layout.wp_tmh_add_flowsheet_readings;
    }

    @Override
    protected void setupBasicLayout() {
        setTitle(_flowsheet.getName());
        findViewById(R.id.wp_tmh_add_readings_root).setBackgroundColor(Session.getBackgroundColor());

        ((TextView) findViewById(R.id.wp_tmh_add_readings_date)).setText(DateUtil.dateToString(this, _date,
                _flowsheet.isDayEntry() ? DateUtil.DateFormatType.LONG : DateUtil.DateFormatType.FULL_DATE_AND_TIME));

        LinearLayout rowsContainer = (LinearLayout) findViewById(R.id.wp_tmh_add_readings_rows);
        LayoutInflater inflater = getLayoutInflater();
        // A row with no existing reading gets null from the map, and makeRowView then leaves its
        // input empty.
        for (FlowsheetRow row : _flowsheet.getRows()) {
            View rowView = makeRowView(inflater, rowsContainer, row, _readings.get(row.getId()));
            _rowViews.add(rowView);
            rowsContainer.addView(rowView);
        }

        View saveButton = findViewById(R.id.wp_tmh_add_readings_save);
        // In read-only mode the save button is hidden, so save cannot be reached. The inputs are
        // also disabled in makeRowView.
        if (_readOnly) {
            saveButton.setVisibility(View.GONE);
        } else {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });
        }
    }

    /**
     * Nothing is fetched or kept across recreation here. All state is read again from the intent
     * in onCreateInitialize.
     */
    @Override
    protected void doLoad() {
    }

    @Override
    protected void displayData() {
    }

    @Override
    protected boolean isDataReady() {
        return true;
    }

    @Override
    protected boolean isDataDisplayed() {
        return true;
    }

    @Override
    protected void packInstanceState(Bundle outState) {
    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState) {
    }

    @Override
    protected Object packNonConfigurationInstance() {
        return null;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object state) {
        return false;
    }

    //endregion

    //region Helper Methods

    private View makeRowView(LayoutInflater inflater, LinearLayout parent, FlowsheetRow row, FlowsheetReading reading) {
        // attachToRoot is false because the caller adds the view itself. The parent is still
        // passed so the row's layout parameters are built for it.
        View rowView = inflater.inflate(R.layout.wp_tmh_add_readings_row, parent, false);
        ((TextView) rowView.findViewById(R.id.wp_tmh_add_readings_row_name)).setText(row.getName());
        TextView unit = (TextView) rowView.findViewById(R.id.wp_tmh_add_readings_row_unit);
        unit.setText(row.getUnit());
        EditText valueEntry = (EditText) rowView.findViewById(R.id.wp_tmh_add_readings_row_value);
        Spinner options = (Spinner) rowView.findViewById(R.id.wp_tmh_add_readings_row_options);

        // List rows use the spinner and hide the text entry. Every other row hides the spinner
        // instead.
        if (row.isCustomValue()) {
            valueEntry.setVisibility(View.GONE);
            // The first choice, left blank, records no reading for the row.
            List<CustomListOption> choices = new ArrayList<>();
            choices.add(new CustomListOption());
            choices.addAll(row.getCustomList());
            ArrayAdapter<CustomListOption> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, choices);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            options.setAdapter(adapter);
            if (reading != null) {
                // The search starts at 1 to skip the blank choice and matches by option ID. For
                // example, with choices [blank, A id "1", B id "2"], a reading with ID "2" selects
                // index 2.
                for (int i = 1; i < choices.size(); i++) {
                    if (choices.get(i).getId().equals(reading.getCustomListValue().getId())) {
                        options.setSelection(i);
                    }
                }
            }
            // In read-only mode the control is disabled rather than hidden, so the existing value
            // stays visible.
            options.setEnabled(!_readOnly);
        } else {
            options.setVisibility(View.GONE);
            if (row.isNumericValue()) {
                // The number keyboard allows a decimal point and a minus sign. The text is still
                // parsed in getEnteredValues, because the input type does not ensure a valid
                // number.
                valueEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            }
            if (reading != null) {
                // The existing value is formatted with the row's decimal count.
                valueEntry.setText(reading.getReadingValue(false, row.getDecimals()));
            }
            valueEntry.setEnabled(!_readOnly);
        }
        return rowView;
    }

    /**
     * A value entered for a row: the text of a numeric or text row, or the choice of a list row.
     */
    private static class EnteredValue {
        /**
         * For a list row, _option is set and _text is null. For other rows, _text is set and
         * _option is null.
         */
        final FlowsheetRow _row;
        final String _text;
        final CustomListOption _option;

        EnteredValue(FlowsheetRow row, String text, CustomListOption option) {
            _row = row;
            _text = text;
            _option = option;
        }
    }

    /**
     * Gathers the values entered, one for each row with a value. Returns null, after telling the
     * patient, if a value is not valid for its row, if nothing is entered, or if only one part of
     * a blood pressure is.
     */
    private List<EnteredValue> getEnteredValues() {
        List<EnteredValue> entered = new ArrayList<>();
        List<FlowsheetRow> rows = _flowsheet.getRows();
        // Index i pairs each row with _rowViews.get(i), so both lists must keep the same order.
        for (int i = 0; i < rows.size(); i++) {
            FlowsheetRow row = rows.get(i);
            View rowView = _rowViews.get(i);

            if (row.isCustomValue()) {
                CustomListOption option = (CustomListOption) ((Spinner) rowView.findViewById(R.id.wp_tmh_add_readings_row_options)).getSelectedItem();
                // A choice whose ID is null or whitespace adds no value, and this includes leaving
                // the spinner on a choice like that.
                if (option != null && !StringUtils.isNullOrWhiteSpace(option.getId())) {
                    entered.add(new EnteredValue(row, null, option));
                }
                continue;
            }

            // Entered text is trimmed, and empty rows are skipped, so any row may be left out.
            String text = ((EditText) rowView.findViewById(R.id.wp_tmh_add_readings_row_value)).getText().toString().trim();
            if (text.isEmpty()) {
                continue;
            }
            if (row.isNumericValue()) {
                double value;
                try {
                    // For example, "12.5" gives 12.5 and "1e3" gives 1000.0. Text such as "abc"
                    // throws, and an alert naming the row is shown.
                    value = Double.parseDouble(text);
                } catch (NumberFormatException e) {
                    displayInvalidValue(row);
                    return null;
                }
                // The sign rule of the row's data type is checked on a reading holding the value.
                FlowsheetReading check = new FlowsheetReading();
                check.setRowValueType(row.getRowValueType());
                check.setDataType(row.getDataType());
                check.setNumericValue(value);
                // The bounds are inclusive and are checked only when the row marks them valid. For
                // example, with a max of 300, a value of 300 passes and 300.1 is rejected.
                if (!check.isValidPerSign()
                        || (row.isValidMinValue() && value < row.getMinValue())
                        || (row.isValidMaxValue() && value > row.getMaxValue())) {
                    displayInvalidValue(row);
                    return null;
                }
                // The text is rewritten from the parsed double, so "070" is sent as "70.0".
                text = Double.toString(value);
            }
            entered.add(new EnteredValue(row, text, null));
        }

        if (entered.isEmpty()) {
            displayOkAlert(getString(R.string.wp_tmh_no_values_entered), getString(R.string.wp_generic_invalidinputtitle), false);
            return null;
        }
        // The parts of a blood pressure are entered together or not at all.
        boolean bloodPressureEntered = false;
        // If any blood-pressure row has a value, then every blood-pressure row of the flowsheet
        // must have one. For example, with two such rows and one left empty, the alert names the
        // empty row.
        for (EnteredValue value : entered) {
            bloodPressureEntered |= FlowsheetHelper.isBloodPressure(value._row.getDataType());
        }
        for (FlowsheetRow row : rows) {
            if (bloodPressureEntered && FlowsheetHelper.isBloodPressure(row.getDataType()) && !isEntered(entered, row)) {
                displayInvalidValue(row);
                return null;
            }
        }
        return entered;
    }

    private static boolean isEntered(List<EnteredValue> entered, FlowsheetRow row) {
        for (EnteredValue value : entered) {
            // Comparing by identity works because both the entered values and the loop over rows
            // use the same row objects from the one rows list.
            if (value._row == row) {
                return true;
            }
        }
        return false;
    }

    private void displayInvalidValue(FlowsheetRow row) {
        displayOkAlert(getString(R.string.wp_tmh_invalid_value, row.getName()),
                getString(R.string.wp_generic_invalidinputtitle), false);
    }

    private void save() {
        List<EnteredValue> entered = getEnteredValues();
        // There is no alert to show here, because getEnteredValues has already told the patient
        // what is wrong.
        if (entered == null) {
            return;
        }

        String body;
        try {
            // A serializer IOException is wrapped in a CallInformation, so it goes through the
            // same handleFailedTask path as a failed server call.
            body = buildSaveRequestBody(entered);
        } catch (IOException e) {
            CallInformation callInfo = new CallInformation();
            callInfo.setException(e);
            handleFailedTask(callInfo, false);
            return;
        }

        CustomAsyncTask<String> task = new CustomAsyncTask<>(this, new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(String result) {
                reloadReadings();
            }

            @Override
            public void onTaskFailed(CallInformation callInfo) {
                handleFailedTask(callInfo, false);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        // The readings are posted for the session's current patient index.
        task.post("flowsheets/readings/save", body, Session.getPatientIndex());
    }

    /**
     * The request replaces the readings the entry held with those entered. A reading that was in
     * the entry carries the time it was first taken, so the server knows which one it replaces.
     */
    private String buildSaveRequestBody(List<EnteredValue> entered) throws IOException {
        // All readings of the entry share this one time, formatted once in server format.
        String instantTaken = DateUtil.dateToString(null, _date, DateUtil.DateFormatType.SERVER);
        CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2014_Service);
        serializer.startDocument();
        serializer.startTag("SaveFlowsheetReadingsRequest");
        // The episode ID tells the server which flowsheet the readings belong to.
        serializer.writeTag("EpisodeID", _flowsheet.getEpisodeId());
        serializer.startTag("Readings");
        for (EnteredValue value : entered) {
            FlowsheetRow row = value._row;
            serializer.startTag("FlowsheetReading");
            serializer.writeTag("RowID", row.getId());
            serializer.writeTag("InstantTaken", instantTaken);
            FlowsheetReading original = _readings.get(row.getId());
            if (original != null) {
                serializer.writeTag("OriginalInstantTaken", DateUtil.dateToString(null, original.getInstantTaken(), DateUtil.DateFormatType.SERVER));
            }
            // The row's value type is sent as its numeric code.
            serializer.writeTag("ValueType", Integer.toString(row.getRowValueType().getValue()));
            // The element is chosen by kind: a list choice becomes CustomListValue, a numeric row
            // becomes NumericValue with the normalized text, and any other row becomes
            // StringValue.
            if (value._option != null) {
                serializer.startTag("CustomListValue");
                serializer.writeTag("ID", value._option.getId());
                serializer.writeTag("Value", value._option.getValue());
                serializer.endTag("CustomListValue");
            } else if (row.isNumericValue()) {
                serializer.writeTag("NumericValue", value._text);
            } else {
                serializer.writeTag("StringValue", value._text);
            }
            serializer.endTag("FlowsheetReading");
        }
        serializer.endTag("Readings");
        serializer.endTag("SaveFlowsheetReadingsRequest");
        serializer.endDocument();
        return serializer.toString();
    }

    /**
     * Loads the flowsheet's readings again, so the session holds them as the server now has them,
     * then closes with RESULT_OK.
     */
    private void reloadReadings() {
        // Runs only after the save post succeeds, so the readings stored in the session match what
        // the server now holds.
        CustomAsyncTask<ObjectList<FlowsheetReading>> task = new CustomAsyncTask<>(this, new IAsyncListener<ObjectList<FlowsheetReading>>() {
            @Override
            public void onTaskCompleted(ObjectList<FlowsheetReading> result) {
                TrackMyHealthActivity.storeReadings(_flowsheet, result.getObjectList());
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onTaskFailed(CallInformation callInfo) {
                // Reached only after the save itself succeeded, so the server keeps the new
                // readings even though this reload failed.
                handleFailedTask(callInfo, true);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        // The readings are requested by the flowsheet's episode ID, and each FlowsheetReading
        // element is parsed into a FlowsheetReading.
        task.getList("flowsheets/readings", new String[]{_flowsheet.getEpisodeId()}, FlowsheetReading.class, "FlowsheetReading");
    }

    //endregion
}
