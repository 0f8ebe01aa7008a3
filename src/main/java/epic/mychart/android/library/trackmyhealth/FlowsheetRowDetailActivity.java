/*
 * Shows the detail screen for one flowsheet row. onCreate reads the flowsheet and row id from the
 * intent built by makeIntent and looks up the row's readings in Session. setupBasicLayout sets the
 * title and attaches a FlowsheetRowDetailFragment, and setupTitleLayout puts day, week, month and
 * year buttons into the action bar. A tap goes through onSelected and resetButtons, which pass the
 * range to the fragment, store it with FlowsheetHelper and restyle the buttons; setup itself only
 * highlights the stored range. Date picker callbacks reach the fragment only while it is added,
 * and the button strip shows only on a phone in landscape for a numeric row.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.DayWeekMonthYearFragment;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiUtil;

import java.util.Calendar;

public class FlowsheetRowDetailActivity extends TitledMyChartActivity implements DayWeekMonthYearFragment.IOnSelectDayWeekMonthYearListener, DatePickerFragment.IDatePickerListener {
    /**
     * Both extra keys are prefixed with the class name so they are unlikely to collide with other
     * extras on the same intent.
     */
    private static final String EXTRA_FLOWSHEET = FlowsheetRowDetailActivity.class.getName() + "#EXTRA_FLOWSHEET";
    private static final String EXTRA_FLOWSHEET_ROW_ID = FlowsheetRowDetailActivity.class.getName() + "#EXTRA_FLOWSHEET_ROW_ID";

    private Flowsheet _flowsheet;
    private String _flowsheetRowId;
    private FlowsheetRowWithReadings _rowWithReadings;
    /**
     * One slot per range, indexed as DayWeekMonthYear.get is called by the click handlers; the
     * slots stay null if setupTitleLayout returns early.
     */
    private Button[] _dayWeekMonthYearButtons = new Button[4];
    private LinearLayout _rightContainer;

    private boolean _landscape;

    private FlowsheetRowDetailFragment _flowsheetRowDetailFragment;

    /**
     * The flowsheet goes in as a Parcelable extra and the row id as a string, under the same keys
     * onCreate reads back.
     */
    static Intent makeIntent(@NonNull Context context, @NonNull Flowsheet flowsheet, @NonNull String flowsheetRowId) {
        Intent intent = new Intent(context, FlowsheetRowDetailActivity.class);
        intent.putExtra(EXTRA_FLOWSHEET, flowsheet);
        intent.putExtra(EXTRA_FLOWSHEET_ROW_ID, flowsheetRowId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        Intent intent = getIntent();
        _flowsheet = intent.getParcelableExtra(EXTRA_FLOWSHEET);
        _flowsheetRowId = intent.getStringExtra(EXTRA_FLOWSHEET_ROW_ID);
        // The row must already be in the Session's full readings map for this flowsheet's episode,
        // because setupBasicLayout and handleOrientation use _rowWithReadings without a null
        // check.
        _rowWithReadings = (FlowsheetRowWithReadings) Session.getFlowsheetReadingsFullMap(_flowsheet.getEpisodeId()).get(_flowsheetRowId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The fragment is removed only when the activity is really going away, so a pause for
        // another screen or a configuration change leaves it attached for findFragmentById to find
        // again.
        if (isFinishing() && _flowsheetRowDetailFragment != null)
            getSupportFragmentManager().beginTransaction().remove(_flowsheetRowDetailFragment).commit();
    }

    @Override
    protected int layoutID() {
        return R.layout.wp_general_fragment_container;
    }

    @Override
    protected void setupBasicLayout() {
        String flowsheetRowName = _rowWithReadings.getAdjustedRowName();

        // Set the title to the flowsheet row name, and if the unit is not empty, concatenate the unit string.
        String rowUnits = _rowWithReadings.getUnit();
        // For example, a row named "Weight" with unit "lb" gets the title resource formatted with
        // both values, while a null or whitespace-only unit leaves just "Weight".
        String activityTitle = !StringUtils.isNullOrWhiteSpace(rowUnits) ? getString(R.string.wp_flowsheet_row_detail_title_with_unit, flowsheetRowName, rowUnits) : flowsheetRowName;
        setTitle(activityTitle);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Reuse a fragment the manager already has in the container, so that recreating the
        // activity does not stack a second copy.
        _flowsheetRowDetailFragment = (FlowsheetRowDetailFragment) fragmentManager.findFragmentById(R.id.wp_general_fragment_container);
        if (_flowsheetRowDetailFragment == null) _flowsheetRowDetailFragment = FlowsheetRowDetailFragment.newInstance(_flowsheet, _flowsheetRowId);

        // The commit is asynchronous, so isAdded can still be false right afterwards; onSelected
        // and the date callbacks check isAdded before calling into the fragment.
        if (!_flowsheetRowDetailFragment.isAdded())
            fragmentManager.beginTransaction().add(R.id.wp_general_fragment_container, _flowsheetRowDetailFragment).commit();

        // handleOrientation uses _rightContainer, which is assigned only in
        // setupTitleLayout, and does nothing while it is unassigned.
        handleOrientation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        _landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        handleOrientation();
    }

    /**
     * The activity keeps no saved or non-configuration state of its own: the row is rebuilt from
     * the intent, and the fragment is found again by its container id.
     */
    @Override
    protected void unpackInstanceState(Bundle savedInstanceState) {

    }

    @Override
    protected void packInstanceState(Bundle outState) {

    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object nonConfigurationInstance) {
        return false;
    }

    @Override
    protected Object packNonConfigurationInstance() {
        return null;
    }

    /**
     * The activity loads nothing and reports no data as ready or displayed; the readings come from
     * Session and the fragment shows them.
     */
    @Override
    protected void doLoad() {

    }

    @Override
    protected boolean isDataDisplayed() {
        return false;
    }

    @Override
    protected void displayData() {

    }

    @Override
    protected boolean isDataReady() {
        return false;
    }

    @Override
    protected void setupTitleLayout() {
        // With no action bar, or when no user is logged in, no buttons are built and
        // _rightContainer stays null.
        if (_actionBar == null || !GenericUtil.isLoggedIn()) return;
        _actionBar.setBackgroundDrawable(UiUtil.getToolbarBackgroundDrawable(this));

        LinearLayout containerView = (LinearLayout) _actionBar.getCustomView().findViewById(R.id.wp_actionbar_right_container);
        // This must be set before getButton runs, because each button is inflated against this
        // container.
        _rightContainer = containerView;

        int[] dayWeekMonthYearResId = getDayWeekMonthYearResId();
        for (int i = 0; i < _dayWeekMonthYearButtons.length; i++) {
            Button button = getButton(dayWeekMonthYearResId[i]);
            // In right-to-left layouts each button goes into the mirrored slot: of the four, the
            // one labelled from the day resource (i = 0) lands in slot 3 and the year one in slot
            // 0. The slot, not the label, decides which DayWeekMonthYear a tap selects and which
            // button resetButtons highlights.
            int index = MyChartManager.isRightToLeft() ? dayWeekMonthYearResId.length - i - 1 : i;
            _dayWeekMonthYearButtons[index] = button;
            containerView.addView(button);
        }
        for (int i = 0; i < _dayWeekMonthYearButtons.length; i++) {
            // Copied into a final local so that each anonymous listener keeps its own slot index.
            final int selectedIndex = i;
            _dayWeekMonthYearButtons[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    FlowsheetRowDetailActivity.this.onSelected(DayWeekMonthYear.get(selectedIndex));
                }
            });
        }
        // Only the stored range's button is highlighted here; the range is not sent to the
        // fragment, and the other buttons keep their inflated look.
        onButtonSelected(FlowsheetHelper.retrieveReadingsRange());
    }

    private void handleOrientation(){
        if (_rightContainer == null) return;
        // The strip shows only when all three hold: landscape, a phone, and a numeric row.
        // Otherwise GONE hides it so that it takes no space.
        if ((_landscape) && DeviceUtil.isPhone(this) && _rowWithReadings.isNumericValue())
            _rightContainer.setVisibility(View.VISIBLE);
        else
            _rightContainer.setVisibility(View.GONE);
    }

    private Button getButton(@StringRes int resId) {
        // attachToRoot is false, so the button gets the container's layout params without being
        // added; setupTitleLayout adds it itself.
        Button button = (Button) getLayoutInflater().inflate(R.layout.wp_day_week_month_year_button,
                _rightContainer, false);
        button.setText(resId);
        return button;
    }

    private int[] getDayWeekMonthYearResId() {
        return new int[]{ R.string.wp_day_week_month_year_tab_day_lite,
                R.string.wp_day_week_month_year_tab_week_lite,
                R.string.wp_day_week_month_year_tab_month_lite,
                R.string.wp_day_week_month_year_tab_year_lite };
    }

    /**
     * The fragment is updated only while it is added, but the range is stored and the buttons
     * restyled either way.
     */
    @Override
    public void onSelected(DayWeekMonthYear dwmy) {
        if (_flowsheetRowDetailFragment != null && _flowsheetRowDetailFragment.isAdded())
            _flowsheetRowDetailFragment.selectDayWeekMonthYear(dwmy);
        resetButtons(dwmy.getPosition());
    }

    /**
     * Every button is restyled on each call, so at most one ends up highlighted. The chosen index
     * is also stored, so the next setupTitleLayout highlights it again.
     */
    private void resetButtons(int selectedIndex) {
        for (int i = 0; i < _dayWeekMonthYearButtons.length; i++) {
            if (selectedIndex == i) {
                FlowsheetHelper.storeReadingsRange(i);
                onButtonSelected(i);
            } else {
                onButtonUnselected(i);
            }
        }
    }

    private void onButtonSelected(int index) {
        _dayWeekMonthYearButtons[index].setTextColor(Session.getActionBarTintColor());
        _dayWeekMonthYearButtons[index].setBackgroundResource(R.color.wp_White);
    }

    private void onButtonUnselected(int index) {
        _dayWeekMonthYearButtons[index].setTextColor(AndroidApi.getColor(getResources(), R.color.wp_White));
        _dayWeekMonthYearButtons[index].setBackgroundResource(R.drawable.wp_day_week_month_year_background);
    }

    @Override
    public boolean onDatePicked(DatePickerFragment dialog, int year, int month, int day) {
        boolean fragmentExists = _flowsheetRowDetailFragment != null && _flowsheetRowDetailFragment.isAdded();
        // A non-positive year, a negative month or day, or a fragment that is not added skips the
        // date. Calendar months are zero-based, so month 0 is January.
        if (year > 0 && month >= 0 && day >= 0 && fragmentExists) {
            Calendar c = Calendar.getInstance(LocaleUtil.getFormatterLocale());
            // set(year, month, day) keeps the hour, minute and second that getInstance filled in
            // from the current time, so the Date passed on carries the current clock time.
            c.set(year, month, day);
            _flowsheetRowDetailFragment.onDateSelected(c.getTime());
        }
        // The fragment is told the picker closed whether or not a valid date was passed on.
        if (fragmentExists) _flowsheetRowDetailFragment.onDatePickerDismissed();
        return true;
    }

    @Override
    public void onDateDismissed() {
        if (_flowsheetRowDetailFragment != null && _flowsheetRowDetailFragment.isAdded())
            _flowsheetRowDetailFragment.onDatePickerDismissed();
    }
}
