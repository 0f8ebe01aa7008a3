package epic.mychart.android.library.springboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.clinical.Goal;
import epic.mychart.android.library.clinical.Reading;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.UiUtil;

/**
 * A fragment representing the single goal of a patient, displays goal details and the most recent reading
 */
public class PatientGoalFragment extends MyChartFragment {

	/**
	 * Argument key for the goal that is requested to be displayed
	 */
	private static final String ARG_GOAL = ".springboard.WPPatientGoalFragment#ARG_GOAL";
	/**
	 * Set only in onCreate from the arguments; onCreateView uses it without a null check, so the
	 * fragment must be created through newInstance.
	 */
	private Goal _goal;
	private PatientGoalLayoutListener _layoutListener;

	/**
	 * Factory method used to create a new PatientGoalFragment
	 *
	 * @param goal The goal needed to be showed in the current fragment
	 * @return The patient goal fragment
	 */
	public static PatientGoalFragment newInstance(Goal goal) {
		PatientGoalFragment fragment = new PatientGoalFragment();
		Bundle arguments = new Bundle();
		arguments.putParcelable(ARG_GOAL, goal);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		if (_layoutListener != null) {
			_layoutListener._rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(_layoutListener);
			_layoutListener = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if(args != null) {
			_goal = (Goal)args.getParcelable(ARG_GOAL);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Don't allow views to load if we log out of the application.
		if (!GenericUtil.isLoggedIn()) {
			// With no view returned, none of the setup below runs.
			return null;
		}


		Goal.GoalType goalType = _goal.getGoalType();

		// Blood pressure, weight and result component goals use the horizontal layout, which also
		// caps the reading width; every other goal type uses the vertical layout.
		boolean shouldShowVerticalReadingGoalView = goalType != Goal.GoalType.BLOOD_PRESSURE &&
				goalType != Goal.GoalType.WEIGHT &&
				goalType != Goal.GoalType.RESULT_COMPONENT;

		View view;
		if (shouldShowVerticalReadingGoalView)
		{
			view = inflater.inflate(R.layout.wp_spr_patient_goals_vertical_item_fragment, container, false);
		}
		else {
			view = inflater.inflate(R.layout.wp_spr_patient_goals_item_fragment, container, false);

			final LinearLayout rootLayout = (LinearLayout)view.findViewById(R.id.wp_fragment_pt_goals_item_root);
			final TextView readingTextView = (TextView)view.findViewById(R.id.wp_fragment_pt_goals_reading);

			ViewTreeObserver vto = rootLayout.getViewTreeObserver();
			// The listener stays registered until the view is destroyed, so the width cap is recomputed from the root's
			// current width after every layout pass; it is set only when it changes, since setting
			// it asks for another layout.
			_layoutListener = new PatientGoalLayoutListener(rootLayout,readingTextView );
			vto.addOnGlobalLayoutListener(_layoutListener);
		}

		Reading mostRecentReading = null;
		if (_goal.getReadings().size() > 0) {
			// Index 0 is taken as the most recent reading, so readings must be ordered newest
			// first.
			mostRecentReading = (Reading)_goal.getReadings().get(0);
		}

		TextView reading = (TextView)view.findViewById(R.id.wp_fragment_pt_goals_reading);
		final String readingStatus = getReadingStatus(mostRecentReading);

		// The compliant colour needs a reading, a status for it and a COMPLIANT class; anything
		// else, including no reading, gets the non-compliant colour.
		if (mostRecentReading == null
				|| readingStatus == null
				|| !Reading.ComplianceClassEnum.COMPLIANT.equals(mostRecentReading.getComplianceClass())) {
			reading.setTextColor(UiUtil.getColorFromAttribute(getContext(), R.attr.wpTextColorGoalsNonCompliant));
		} else {
			reading.setTextColor(UiUtil.getColorFromAttribute(getContext(), R.attr.wpTextColorGoalsCompliant));
		}

		String readingText = StringUtil.isNullOrEmpty(readingStatus) ?
				getString(R.string.wp_fragment_pt_goal_noreading) : readingStatus;
		reading.setText(StringUtil.getBidiString(getContext(), readingText));

		((TextView)view.findViewById(R.id.wp_fragment_pt_goals_text)).setText(_goal.details(getContext()));
		TextView readingDate = (TextView)view.findViewById(R.id.wp_fragment_pt_goals_date);
		// A reading without a date shows the same text as having no readings at all.
		if (mostRecentReading != null && mostRecentReading.getDate() != null) {
			String strDate = DateUtil.dateToString(getContext(), mostRecentReading.getDate(),
					DateUtil.DateFormatType.DATE);
			readingDate.setText(getContext().getString(R.string.wp_fragment_pt_goals_lastreporteddate, strDate));
		} else {
			readingDate.setText(R.string.wp_fragment_pt_goals_noreadings);
		}

		return view;
	}

	/**
	 * Method used to get the status of the most recent reading
	 *
	 * @param reading The most recent reading for a the selected goal
	 * @return A string representing the status of the most recent reading;
	 * It should be null if there is no recent reading
	 */
	private String getReadingStatus(Reading reading) {
		if (reading == null || StringUtil.isNullOrEmpty(reading.getValue())) {
			return null;
		}

		// Numeric goals show the raw value as entered.
		if (_goal.getComplianceType() == Goal.ComplianceType.NUMERIC) {
			return reading.getValue();
		}

		if (_goal.getComplianceType() != Goal.ComplianceType.NUMERIC) {
			// Other goals map codes "0" to "4" to fixed status strings; any other value falls
			// through to the reading's value title.
			if ("0".equals(reading.getValue())) {
				return getString(R.string.wp_fragment_pt_goals_not_on_track);
			} else if ("1".equals(reading.getValue())) {
				return getString(R.string.wp_fragment_pt_goals_on_track);
			} else if ("2".equals(reading.getValue())) {
				return getString(R.string.wp_fragment_pt_goals_improving);
			} else if ("3".equals(reading.getValue())) {
				return getString(R.string.wp_fragment_pt_goals_no_change);
			} else if ("4".equals(reading.getValue())) {
				return getString(R.string.wp_fragment_pt_goals_worsening);
			}
		}
		return reading.getValueTitle();
	}

	private class PatientGoalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private LinearLayout _rootLayout;
		private TextView _readingTextView;
		/**
		 * The reading text may take at most 35% of the root width.
		 */
		private double  _percentageOfRootLayoutMaxWidth = 0.35;

		public PatientGoalLayoutListener( LinearLayout rootLayout,
										  TextView readingTextView ) {
			_rootLayout = rootLayout;
			_readingTextView = readingTextView;
		}

		@Override public void onGlobalLayout() {
			int rootLayoutWidth 	= _rootLayout.getWidth();
			// The cast truncates, e.g. a 999 px root gives 349.65, so a max width of 349 px.
			int maxWidth 			= (int) (rootLayoutWidth * _percentageOfRootLayoutMaxWidth);

			if (_readingTextView.getMaxWidth() != maxWidth) {
				_readingTextView.setMaxWidth( maxWidth );
			}
		}
	}
}
