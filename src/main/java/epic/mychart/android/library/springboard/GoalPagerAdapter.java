package epic.mychart.android.library.springboard;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import epic.mychart.android.library.clinical.Goal;

import java.util.List;

/**
 * A {@link FragmentStatePagerAdapter} for allowing the user to swipe through {@link Goal}s.
 */
public class GoalPagerAdapter extends FragmentStatePagerAdapter {
    private final List<Goal> _goals;

    /**
     * Constructor.
     * @param fm - The {@link FragmentManager} to manage the {@link Fragment}s created by this {@link FragmentStatePagerAdapter}.
     * @param goals - The {@link Goal}s to display.
     */
    public GoalPagerAdapter(FragmentManager fm, List<Goal> goals) {
        super(fm);
        // The list is kept by reference. Changing it changes getCount(), so the pager must then be
        // told its data changed.
        _goals = goals;
    }

    /**
     * @return The number of {@link Goal}s.
     */
    @Override
    public int getCount() {
        return _goals.size();
    }

    /**
     * Gets the fragment for the {@link Goal} specified at position.
     * @param position - The position of the {@link Goal} to get.
     * @return The {@link Fragment} for the {@link Goal} specified at position.
     */
    @Override
    public Fragment getItem(int position) {
        // FragmentStatePagerAdapter can destroy pages and request them again, so a new fragment is
        // created on every call.
        return PatientGoalFragment.newInstance(_goals.get(position));
    }
}
