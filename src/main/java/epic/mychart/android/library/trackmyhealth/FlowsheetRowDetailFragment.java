package epic.mychart.android.library.trackmyhealth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.DayWeekMonthYearFragment;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.graphics.BarData;
import epic.mychart.android.library.graphics.BarGraphView;
import epic.mychart.android.library.graphics.DataPoint;
import epic.mychart.android.library.graphics.DataSet;
import epic.mychart.android.library.graphics.GraphText;
import epic.mychart.android.library.graphics.LineGraphView;
import epic.mychart.android.library.graphics.PointGraphView;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The readings of one flowsheet row: a graph of the readings in the chosen day, week, month or year,
 * and the list of all readings, newest first, in sections by month. Tapping a reading opens it for
 * editing; the host activity forwards the range buttons and the date picker to this fragment.
 */
public class FlowsheetRowDetailFragment extends MyChartFragment {
    private static final String ARG_FLOWSHEET = FlowsheetRowDetailFragment.class.getName() + "#ARG_FLOWSHEET";
    private static final String ARG_FLOWSHEET_ROW_ID = FlowsheetRowDetailFragment.class.getName() + "#ARG_FLOWSHEET_ROW_ID";
    private static final String TAG_DATE_PICKER = FlowsheetRowDetailFragment.class.getName() + "#TAG_DATE_PICKER";

    private Flowsheet _flowsheet;
    private String _flowsheetRowId;
    private FlowsheetRowWithReadings _rowWithReadings;
    private DayWeekMonthYear _dayWeekMonthYear;
    private final List<FlowsheetReading> _listItems = new ArrayList<>();

    private RecyclerView _recyclerView;
    private LineGraphView _lineGraphView;
    private BarGraphView _barGraphView;
    private PointGraphView _pointGraphView;
    private TextView _emptyView;
    private boolean _isDatePickerShowing;

    /**
     * Creates the fragment for a row of a flowsheet whose readings are in the session.
     *
     * @param flowsheet      The flowsheet.
     * @param flowsheetRowId The ID of the row.
     */
    static FlowsheetRowDetailFragment newInstance(@NonNull Flowsheet flowsheet, @NonNull String flowsheetRowId) {
        FlowsheetRowDetailFragment fragment = new FlowsheetRowDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_FLOWSHEET, flowsheet);
        args.putString(ARG_FLOWSHEET_ROW_ID, flowsheetRowId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        _flowsheet = args.getParcelable(ARG_FLOWSHEET);
        _flowsheetRowId = args.getString(ARG_FLOWSHEET_ROW_ID);
        _dayWeekMonthYear = DayWeekMonthYear.get(FlowsheetHelper.retrieveReadingsRange());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_tmh_flowsheet_row_detail, container, false);
        _lineGraphView = (LineGraphView) view.findViewById(R.id.wp_tmh_row_detail_line_graph);
        _barGraphView = (BarGraphView) view.findViewById(R.id.wp_tmh_row_detail_bar_graph);
        _pointGraphView = (PointGraphView) view.findViewById(R.id.wp_tmh_row_detail_point_graph);
        _emptyView = (TextView) view.findViewById(R.id.wp_tmh_row_detail_empty);
        _recyclerView = (RecyclerView) view.findViewById(R.id.wp_tmh_row_detail_list);
        _recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        view.findViewById(R.id.wp_tmh_row_detail_go_to_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        // The range tabs report to the host activity, which passes the choice back through
        // selectDayWeekMonthYear.
        if (getChildFragmentManager().findFragmentById(R.id.wp_tmh_row_detail_range_container) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.wp_tmh_row_detail_range_container, DayWeekMonthYearFragment.newInstance(_dayWeekMonthYear))
                    .commit();
        }

        refresh();
        return view;
    }

    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        super.onPostLoginActivityResult(requestCode, resultCode, data);
        // A saved entry has already replaced the readings in the session.
        if (requestCode == FlowsheetHelper.REQUEST_CODE_UPDATE_READINGS && resultCode == Activity.RESULT_OK && getView() != null) {
            refresh();
        }
    }

    /**
     * Shows the readings of the given range in the graph.
     *
     * @param dayWeekMonthYear The range.
     */
    void selectDayWeekMonthYear(@NonNull DayWeekMonthYear dayWeekMonthYear) {
        _dayWeekMonthYear = dayWeekMonthYear;
        if (getView() != null) {
            setupGraph();
        }
    }

    /**
     * Scrolls the list to the readings of the given day, or to the first reading before it.
     *
     * @param date The day picked.
     */
    void onDateSelected(@NonNull Date date) {
        Date endOfDay = DateUtil.getEndOfDay(date);
        int position = _listItems.size() - 1;
        for (int i = 0; i < _listItems.size(); i++) {
            FlowsheetReading item = _listItems.get(i);
            if (!(item instanceof FlowsheetReadingSectionHeader) && !item.getInstantTaken().after(endOfDay)) {
                // Show the month header above the reading when it comes right before it.
                position = (i > 0 && _listItems.get(i - 1) instanceof FlowsheetReadingSectionHeader) ? i - 1 : i;
                break;
            }
        }
        if (position >= 0) {
            ((LinearLayoutManager) _recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        }
    }

    /**
     * The date picker has gone away, so it may be shown again.
     */
    void onDatePickerDismissed() {
        _isDatePickerShowing = false;
    }

    private void showDatePicker() {
        if (_isDatePickerShowing) {
            return;
        }
        _isDatePickerShowing = true;
        // The picker reports to the host activity, which must be its listener.
        DatePickerFragment.getInstance(-1, -1, -1).show(getFragmentManager(), TAG_DATE_PICKER);
    }

    /**
     * Reads the row again from the session and rebuilds the list and the graph.
     */
    private void refresh() {
        _rowWithReadings = Session.getFlowsheetReadingsFullMap(_flowsheet.getEpisodeId()).get(_flowsheetRowId);

        _listItems.clear();
        _listItems.addAll(makeListItems(_rowWithReadings.getReadings()));

        _recyclerView.setAdapter(new FlowsheetRowDetailAdapter(this, _flowsheet, _rowWithReadings, _listItems));
        _emptyView.setVisibility(_listItems.isEmpty() ? View.VISIBLE : View.GONE);
        _recyclerView.setVisibility(_listItems.isEmpty() ? View.GONE : View.VISIBLE);

        setupGraph();
    }

    /**
     * The list's items: the readings, newest first, each month's after a header of that month.
     *
     * @param readings The readings, oldest first.
     */
    static List<FlowsheetReading> makeListItems(@NonNull List<FlowsheetReading> readings) {
        List<FlowsheetReading> items = new ArrayList<>();
        Date sectionDate = null;
        for (int i = readings.size() - 1; i >= 0; i--) {
            FlowsheetReading reading = readings.get(i);
            if (sectionDate == null || !DateUtil.isSameMonth(sectionDate, reading.getInstantTaken())) {
                sectionDate = reading.getInstantTaken();
                items.add(new FlowsheetReadingSectionHeader(sectionDate));
            }
            items.add(reading);
        }
        return items;
    }

    /**
     * Graphs the readings taken in the chosen range, in the graph the row asks for: the values of a
     * numeric row as bars (a row whose first graph type is a bar graph) or as a line, and the
     * entries of a text or list row as points. A range without readings has no graph.
     */
    private void setupGraph() {
        _lineGraphView.setVisibility(View.GONE);
        _barGraphView.setVisibility(View.GONE);
        _pointGraphView.setVisibility(View.GONE);

        Date start = _dayWeekMonthYear.getStartDate();
        Date end = _dayWeekMonthYear.getEndDate();
        List<FlowsheetReading> readings = getReadingsInRange(_rowWithReadings.getReadings(), start, end);
        if (readings.isEmpty()) {
            return;
        }

        View graphView;
        if (!_rowWithReadings.isNumericValue()) {
            FlowsheetHelper.setupPointGraph(getContext(), _pointGraphView, makePointData(_rowWithReadings, readings), _dayWeekMonthYear);
            graphView = _pointGraphView;
        } else if (_rowWithReadings.isBarGraph()) {
            FlowsheetHelper.setupBarGraph(getContext(), _barGraphView, makeBarData(_rowWithReadings, readings, start, end), _dayWeekMonthYear);
            graphView = _barGraphView;
        } else {
            FlowsheetHelper.setupLineGraph(getContext(), _lineGraphView, makeLineData(_rowWithReadings, readings), _dayWeekMonthYear);
            graphView = _lineGraphView;
        }
        graphView.setVisibility(View.VISIBLE);
        graphView.invalidate();
    }

    /**
     * @return The readings taken from start to end, both included, in the order given.
     */
    static List<FlowsheetReading> getReadingsInRange(@NonNull List<FlowsheetReading> readings, @NonNull Date start, @NonNull Date end) {
        List<FlowsheetReading> inRange = new ArrayList<>();
        for (FlowsheetReading reading : readings) {
            Date taken = reading.getInstantTaken();
            if (taken != null && !taken.before(start) && !taken.after(end)) {
                inRange.add(reading);
            }
        }
        return inRange;
    }

    /**
     * The line graph's data: a point for each reading's value at the time it was taken, with the
     * row's warning range. The second values of two-value readings (a blood pressure's diastolic
     * values) make a second set.
     */
    static DataSet[] makeLineData(@NonNull FlowsheetRowWithReadings row, @NonNull List<FlowsheetReading> readings) {
        List<DataPoint> points = new ArrayList<>();
        List<DataPoint> points2 = new ArrayList<>();
        for (FlowsheetReading reading : readings) {
            long taken = reading.getInstantTaken().getTime();
            points.add(new DataPoint(taken, reading.getNumericValue(), reading.isAbnormal()));
            if (reading instanceof FlowsheetTwoReadings) {
                FlowsheetTwoReadings twoReadings = (FlowsheetTwoReadings) reading;
                points2.add(new DataPoint(taken, twoReadings.getNumericValue2(), twoReadings.isAbnormal2()));
            }
        }

        String unit = StringUtils.isNullOrWhiteSpace(row.getUnit()) ? "" : row.getUnit();
        DataSet.Builder builder = new DataSet.Builder(row.getAdjustedRowName(), points).setUnit(unit);
        if (row.isValidWarningMaxValue()) {
            builder.setWarningMaxY(row.getWarningMaxValue());
        }
        if (row.isValidWarningMinValue()) {
            builder.setWarningMinY(row.getWarningMinValue());
        }
        return points2.isEmpty()
                ? new DataSet[]{builder.build()}
                : new DataSet[]{builder.build(), new DataSet.Builder(row.getAdjustedRowName(), points2).setUnit(unit).build()};
    }

    /**
     * The bar graph's data: a bar for each day from start to end. A row accumulated by day shows
     * the sum of the day's readings; any other row shows the day's last reading.
     */
    static BarData makeBarData(@NonNull FlowsheetRowWithReadings row, @NonNull List<FlowsheetReading> readings, @NonNull Date start, @NonNull Date end) {
        GraphText[] days = new GraphText[DateUtil.daysInRange(start, end, Integer.MAX_VALUE)];
        for (int i = 0; i < days.length; i++) {
            days[i] = new GraphText(0, "");
        }
        for (FlowsheetReading reading : readings) {
            GraphText day = days[DateUtil.daysInRange(start, reading.getInstantTaken(), Integer.MAX_VALUE) - 1];
            day.setRawValue(row.isAccumulationPeriodDay() ? day.getRawValue() + reading.getNumericValue() : reading.getNumericValue());
        }

        BarData.Builder builder = new BarData.Builder(row.getAdjustedRowName(), days);
        if (!StringUtils.isNullOrWhiteSpace(row.getUnit())) {
            builder.setUnit(row.getUnit());
        }
        if (row.isValidWarningMaxValue()) {
            builder.setWarningMaxY(row.getWarningMaxValue());
        }
        if (row.isValidWarningMinValue()) {
            builder.setWarningMinY(row.getWarningMinValue());
        }
        return builder.build();
    }

    /**
     * The point graph's data: a point for each entry, at the time it was taken.
     */
    static DataSet[] makePointData(@NonNull FlowsheetRowWithReadings row, @NonNull List<FlowsheetReading> readings) {
        List<DataPoint> points = new ArrayList<>();
        for (FlowsheetReading reading : readings) {
            points.add(new DataPoint(reading.getInstantTaken().getTime()));
        }
        return new DataSet[]{new DataSet.Builder(row.getAdjustedRowName(), points).build()};
    }
}
