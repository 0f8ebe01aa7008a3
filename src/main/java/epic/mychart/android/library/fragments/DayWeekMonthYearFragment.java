package epic.mychart.android.library.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiUtil;

import java.util.Date;

/**
 * DayWeekMonthYearFragment holds a TabLayout for selecting Day, Week, Month or Year.
 *
 */
public class DayWeekMonthYearFragment extends MyChartFragment {
    /**
     * Bundle key for the default tab, stored as an int position and turned back into a
     * DayWeekMonthYear in onCreate.
     */
    private static final String ARG_DEFAULT_WHICH =
            "epic.mychart.android.library.fragments.DayWeekMonthYearFragment#ARG_DEFAULT_WHICH";

    /**
     * The position stored here is later passed straight to select() as a tab index, so it must
     * match the tab order built by getTabTextResIds.
     */
    public static DayWeekMonthYearFragment newInstance(DayWeekMonthYear which) {
        DayWeekMonthYearFragment fragment = new DayWeekMonthYearFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_DEFAULT_WHICH, which.getPosition());
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * IOnSelectDayWeekMonthYearListener connects to a select Day, Week, Month, or Year event.
     *
     */
    public interface IOnSelectDayWeekMonthYearListener {
        /**
         * Callback when a new Day, Week, Month, or Year has been selected.
         * @param which The selected DayWeekMonthYear.
         */
        void onSelected(DayWeekMonthYear which);
    }

    //The instance of the IOnSelectDayWeekMonthYearListener that this fragment connects to.
    private IOnSelectDayWeekMonthYearListener _listener;

    private DayWeekMonthYear _default; //The default DayWeekMonthYear to select on start-up.
    private TabLayout _tabLayout;
    private TextView _textView;
    private Date _today;

    /**
     * Calls when this fragment is first attached to its context.
     * @param context The fragment's new context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener fails here at attach time rather than later, on the first
        // tab selection.
        if (context instanceof IOnSelectDayWeekMonthYearListener) {
            _listener = (IOnSelectDayWeekMonthYearListener)context;
        }
        else {
            throw new ClassCastException(context.toString() + " must implement "
                    + IOnSelectDayWeekMonthYearListener.class.getName());
        }
    }

    /**
     * Calls when this fragment is first created. Reads the default selection from the arguments.
     * @param savedInstanceState The activity's previously saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so onCreate does not run again and
        // _default and _today keep their values, while onCreateView still rebuilds the tabs each
        // time.
        setRetainInstance(true);

        Bundle arguments = getArguments();

        if (arguments != null) {
            _default = DayWeekMonthYear.get(arguments.getInt(ARG_DEFAULT_WHICH));
        }

        // Initial value; setupTextView refreshes it on each call, so every range ends at the
        // current time.
        _today = new Date();
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * @param inflater           The LayoutInflater object that can be used to inflate any views in
     *                           the fragment.
     * @param container          This is the parent view that the fragment's UI will be attached to.
     * @param savedInstanceState A Bundle of data that was previously passed to onSaveInstanceState
     *                           if the Fragment has been recreated.
     * @return The View for the fragment's UI.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_day_week_month_year, container, false);

        _textView = (TextView)view.findViewById(R.id.wp_day_week_month_year_text);
        _textView.setTextColor(getSelectColor());
        // The text starts on the current selection and changes only when the listener in
        // setupTabLayout reports a selection.
        setupTextView(_default);

        _tabLayout = (TabLayout)view.findViewById(R.id.wp_day_week_month_year_tablayout);
        // Must come after _textView is assigned, because selecting the default tab calls
        // setupTextView.
        setupTabLayout();

        return view;
    }

    /**
     * Calls when the fragment is no longer attached to its parent activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // The retained fragment outlives its activity, so the reference to the old host is dropped
        // here.
        _listener = null;
    }

    /**
     * Position is a tab index, not a DayWeekMonthYear; before onCreateView there are no tabs and
     * the call does nothing.
     */
    public void select(int position) {
        if (_tabLayout != null) {
            TabLayout.Tab tab = _tabLayout.getTabAt(position);
            tab.select();
        }
    }

    /**
     * _listener is set only between onAttach and onDetach.
     */
    private void onTabSelected(DayWeekMonthYear which) {
        _listener.onSelected(which);
    }

    /**
     * Set-up the text view above the tabs.
     * @param which Which tab is selected.
     */
    private void setupTextView(DayWeekMonthYear which) {
        String dateString;
        _today = new Date();
        // Week and month ranges show years only when the start falls in an earlier year; for
        // example, a week ending on the 3rd of January shows a year on both dates. Both ends
        // always share one format.
        switch (which) {
            case DAY:
                dateString = DateUtil.dateToString(getContext(), _today, DateUtil.DateFormatType.LONG_WITHOUT_YEAR);
                break;
            case WEEK:
                // Declared inside the WEEK case but visible to the later cases, which reassign it.
                DateUtil.DateFormatType dateFormatType = DateUtil.DateFormatType.LONG_WITHOUT_YEAR;

                Date oneWeekAgo = DateUtil.getDateOneWeekAgo();
                if (!DateUtil.isThisYear(oneWeekAgo)) {
                    dateFormatType = DateUtil.DateFormatType.LONG;
                }

                String oneWeekAgoString = DateUtil.dateToString(getContext(), oneWeekAgo, dateFormatType);
                String todayString = DateUtil.dateToString(getContext(), _today, dateFormatType);

                dateString = getString(R.string.wp_day_week_month_year_from_to, oneWeekAgoString, todayString);
                break;
            case MONTH:
                dateFormatType = DateUtil.DateFormatType.LONG_WITHOUT_YEAR;

                Date oneMonthAgo = DateUtil.getDateOneMonthAgo();
                if (!DateUtil.isThisYear(oneMonthAgo)) {
                    dateFormatType = DateUtil.DateFormatType.LONG;
                }

                String oneMonthAgoString = DateUtil.dateToString(getContext(), oneMonthAgo, dateFormatType);
                todayString = DateUtil.dateToString(getContext(), _today, dateFormatType);

                dateString = getString(R.string.wp_day_week_month_year_from_to, oneMonthAgoString, todayString);
                break;
            // Covers YEAR; a date one year back is always in an earlier year, so the year is
            // always shown.
            default:
                dateFormatType = DateUtil.DateFormatType.LONG;

                Date oneYearAgo = DateUtil.getDateOneYearAgo();
                String oneYearAgoString = DateUtil.dateToString(getContext(), oneYearAgo, dateFormatType);
                todayString = DateUtil.dateToString(getContext(), _today, dateFormatType);

                dateString = getString(R.string.wp_day_week_month_year_from_to, oneYearAgoString, todayString);
                break;
        }
        _textView.setText(dateString);
        _textView.setVisibility(View.VISIBLE);
    }

    /**
     * Set-up the tab layout with the Day, Week, Month, and Year tabs.
     */
    private void setupTabLayout() {
        _tabLayout.setBackground(UiUtil.getToolbarBackgroundLightDrawable(getContext()));
        _tabLayout.setSelectedTabIndicatorColor(getSelectColor());
        int unselectedColor = AndroidApi.getColor(getContext(), R.color.wp_button_disable);
        int selectedColor = getSelectColor();
        _tabLayout.setTabTextColors(unselectedColor, selectedColor);

        int[] tabTextResIds = getTabTextResIds();
        // Tabs are added in array order, so each tab index matches the order of getTabTextResIds.
        for (int resId: tabTextResIds) {
            _tabLayout.addTab(_tabLayout.newTab().setText(resId));
        }

        // Attached after the tabs are added, so adding them reports no selection.
        _tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Maps the tab index back to a value; in right-to-left layouts index 0 holds the
                // Year label.
                DayWeekMonthYear which = DayWeekMonthYear.get(_tabLayout.getSelectedTabPosition());
                _default = which;
                setupTextView(which);
                // Must be qualified: this anonymous class has its own onTabSelected, so an
                // unqualified call would recurse.
                DayWeekMonthYearFragment.this.onTabSelected(which);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // Relies on _default, read from the arguments in onCreate and updated on each selection.
        select(_default.getPosition());
    }

    /**
     * Get the tab text resources IDs based on the current layout direction.
     * @return A array of tab text IDs.
     */
    private int[] getTabTextResIds() {
        // Right-to-left layouts reverse the label order, so indexes from 0 to 3 run from Year to
        // Day.
        if (MyChartManager.isRightToLeft()) {
            return new int[] {
                    R.string.wp_day_week_month_year_tab_year,
                    R.string.wp_day_week_month_year_tab_month,
                    R.string.wp_day_week_month_year_tab_week,
                    R.string.wp_day_week_month_year_tab_day };
        }
        else {
            return new int[] {
                    R.string.wp_day_week_month_year_tab_day,
                    R.string.wp_day_week_month_year_tab_week,
                    R.string.wp_day_week_month_year_tab_month,
                    R.string.wp_day_week_month_year_tab_year };
        }
    }

    private int getSelectColor() {
        return Session.getTabBarSelectedItemColor();
    }
}
