package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.clinical.Goal;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A fragment to show patient goals in a ViewPager. It will show each goal on it's own page
 * See the singular goal in PatientGoalFragment for details of each individual goal
 */
public class PatientGoalsFragment extends MyChartFragment {
	/**
	 * Argument key for the goals
	 */
	private static final String ARG_GOALS = ".springboard.WPPatientGoalsFragment" +
			"#goals";

	/**
	 * Data for our view pager
	 */
	private final ArrayList<Goal> _goals = new ArrayList<>(5);

	/**
	 * Used to know what direction we want the pages of the ViewPager to show
	 */
	private boolean _leftToRight;


	/**
	 * Returns a new instance of this fragment with the given Goals in a Collection
	 *
	 * @param goals A collection of goals to be displayed in the view pager
	 * @return A new instance of this fragment with the given goals
	 */
	public static PatientGoalsFragment newInstance(Collection<Goal> goals) {

		PatientGoalsFragment fragment = new PatientGoalsFragment();
		Bundle arguments = new Bundle();
		// Copied into an ArrayList because the bundle stores parcelable lists only as ArrayList.
		ArrayList<Goal> goalArray = new ArrayList<>(goals);
		arguments.putParcelableArrayList(ARG_GOALS, goalArray);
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the goals are loaded because the load order depends on the direction.
		_leftToRight = !getResources().getBoolean(R.bool.wp_is_right_to_left);
		// Filled only while empty, so running onCreate again on the same instance neither appends
		// the goals twice nor reverses them back.
		if(_goals.isEmpty()) {
			Bundle args = getArguments();
			if(args != null) {
				ArrayList<Goal> goalArray = args.getParcelableArrayList(ARG_GOALS);
				// The arguments must hold ARG_GOALS, as newInstance ensures; addAll throws on a
				// null list.
				_goals.addAll(goalArray);
				if(!_leftToRight){
					// For right-to-left, the first goal ends up on the last page, which is where
					// the pager starts below.
					Collections.reverse(_goals);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wp_spr_patient_goals_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TextView title = (TextView)view.findViewById(R.id.wp_fragment_pt_goals_title);
		title.setTextColor(Session.getSecondaryHeaderTextColor());
		title.setBackgroundColor(Session.getBackgroundColor());

		ViewPager viewPager = (ViewPager)view.findViewById(R.id.wp_fragment_pt_goals_pager);
		final GoalPagerAdapter goalPagerAdapter = new GoalPagerAdapter(this.getChildFragmentManager(), _goals);

		viewPager.setAdapter(goalPagerAdapter);

		// For LTR languages, start on the First item.
		// For RTL languages, start on the Last item since the adapter was built in reverse order for plugging in to
		// a RTL view.
		if (_leftToRight)
		{
			viewPager.setCurrentItem(0, false);
		}
		else if ( goalPagerAdapter.getCount() > 0 )
		{
			// Guarded so an empty adapter is never asked for page -1.
			viewPager.setCurrentItem(goalPagerAdapter.getCount() - 1, false);
		}

		// The dot indicator appears only for two or more goals.
		if(_goals.size() > 1) {
			final LinearLayout indicatorLayout = (LinearLayout)view.findViewById(R.id.wp_fragment_pt_goals_indicator);
			indicatorLayout.setVisibility(View.VISIBLE);
			Resources res = getResources();
			int margins = Math.round(res.getDimension(R.dimen.wp_fragment_pt_goals_indicator_dot_margin));
			int dotSize = Math.round(res.getDimension(R.dimen.wp_fragment_pt_goals_indicator_dot_side));
			for(int i = 0; i < _goals.size(); i++) {

				ImageView gray = new ImageView(getContext());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
				params.setMargins(margins, margins, margins, margins);
				gray.setLayoutParams(params);
				// The filled dot marks the starting page: index 0 left-to-right, the last index
				// right-to-left, matching setCurrentItem above.
				if ( (_leftToRight && i == 0) || (!_leftToRight && i == _goals.size() - 1) )
				{
					gray.setImageResource(R.drawable.wp_dot_indicator_full_bk);
				}
				else
				{
					gray.setImageResource(R.drawable.wp_dot_indicator_empty_bk);
				}
				gray.setColorFilter(Session.getTintColor());
				indicatorLayout.addView(gray);
			}

			// Later pages count from the starting page, e.g. left-to-right position 2 of 4 goals
			// reads as page 3 of 4.
			indicatorLayout.setContentDescription(accessibilityTextForPage(1));

			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					indicatorLayout.setVisibility(View.VISIBLE);
					// There is one dot per goal in pager order, so a child index equals a pager
					// position.
					for( int i = 0; i < indicatorLayout.getChildCount(); i++ ) {
						if( i == position ) {
							((ImageView)indicatorLayout.getChildAt(i)).setImageResource(
									R.drawable.wp_dot_indicator_full_bk);
						}
						else {
							((ImageView)indicatorLayout.getChildAt(i)).setImageResource(
									R.drawable.wp_dot_indicator_empty_bk);
						}
					}
					indicatorLayout.setContentDescription(accessibilityTextForPage(
							_leftToRight ? position + 1 : _goals.size() - position));
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
		}
	}

	private CharSequence accessibilityTextForPage(int page) {
		return getContext().getString(R.string.wp_fragment_goals_accessibility, page, _goals.size());
	}
}
