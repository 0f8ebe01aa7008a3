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
import epic.mychart.android.library.graphics.DataPoint;
import epic.mychart.android.library.graphics.DataSet;
import epic.mychart.android.library.graphics.LineGraphView;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The readings of one flowsheet row: a graph of the numeric readings in the chosen day, week, month
 * or year, and the list of all readings, newest first, in sections by month. Tapping a reading opens
 * it for editing; the host activity forwards the range buttons and the date picker to this fragment.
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
    private LineGraphView _graphView;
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
        _graphView = (LineGraphView) view.findViewById(R.id.wp_tmh_row_detail_graph);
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
        List<FlowsheetReading> readings = _rowWithReadings.getReadings();
        Date sectionDate = null;
        for (int i = readings.size() - 1; i >= 0; i--) {
            FlowsheetReading reading = readings.get(i);
            if (sectionDate == null || !DateUtil.isSameMonth(sectionDate, reading.getInstantTaken())) {
                sectionDate = reading.getInstantTaken();
                _listItems.add(new FlowsheetReadingSectionHeader(sectionDate));
            }
            _listItems.add(reading);
        }

        _recyclerView.setAdapter(new FlowsheetRowDetailAdapter(this, _flowsheet, _rowWithReadings, _listItems));
        _emptyView.setVisibility(_listItems.isEmpty() ? View.VISIBLE : View.GONE);
        _recyclerView.setVisibility(_listItems.isEmpty() ? View.GONE : View.VISIBLE);

        setupGraph();
    }

    /**
     * Graphs the numeric readings taken in the chosen range. Rows of text or list values have no
     * graph, nor does a range without readings.
     */
    private void setupGraph() {
        if (!_rowWithReadings.isNumericValue()) {
            _graphView.setVisibility(View.GONE);
            return;
        }

        Date start = _dayWeekMonthYear.getStartDate();
        Date end = _dayWeekMonthYear.getEndDate();
        List<DataPoint> points = new ArrayList<>();
        List<DataPoint> points2 = new ArrayList<>();
        boolean hasTwoReadings = false;
        for (FlowsheetReading reading : _rowWithReadings.getReadings()) {
            Date taken = reading.getInstantTaken();
            if (taken == null || taken.before(start) || taken.after(end)) {
                continue;
            }
            points.add(new DataPoint(taken.getTime(), reading.getNumericValue(), reading.isAbnormal()));
            if (reading instanceof FlowsheetTwoReadings) {
                FlowsheetTwoReadings twoReadings = (FlowsheetTwoReadings) reading;
                hasTwoReadings = true;
                points2.add(new DataPoint(taken.getTime(), twoReadings.getNumericValue2(), twoReadings.isAbnormal2()));
            }
        }

        String unit = StringUtils.isNullOrWhiteSpace(_rowWithReadings.getUnit()) ? "" : _rowWithReadings.getUnit();
        DataSet.Builder builder = new DataSet.Builder(_rowWithReadings.getAdjustedRowName(), points).setUnit(unit);
        if (_rowWithReadings.isValidWarningMaxValue()) {
            builder.setWarningMaxY(_rowWithReadings.getWarningMaxValue());
        }
        if (_rowWithReadings.isValidWarningMinValue()) {
            builder.setWarningMinY(_rowWithReadings.getWarningMinValue());
        }
        DataSet[] data = hasTwoReadings
                ? new DataSet[]{builder.build(), new DataSet.Builder(_rowWithReadings.getAdjustedRowName(), points2).setUnit(unit).build()}
                : new DataSet[]{builder.build()};

        if (DataSet.isDataSetsEmpty(data)) {
            _graphView.setVisibility(View.GONE);
        } else {
            FlowsheetHelper.setupLineGraph(getContext(), _graphView, data, _dayWeekMonthYear);
            _graphView.setVisibility(View.VISIBLE);
            _graphView.invalidate();
        }
    }
}
