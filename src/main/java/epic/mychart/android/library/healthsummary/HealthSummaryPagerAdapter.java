package epic.mychart.android.library.healthsummary;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter for a ViewPager to track multiple tabs on the Health Summary page.
 <p>
 * Only enabled health summary types get a tab. Right-To-Left languages will be able to swipe in reverse
 * order.
 */
public class HealthSummaryPagerAdapter extends FragmentPagerAdapter
{
    private final List<HealthSummaryFragment> _enabledFeatures;

    public HealthSummaryPagerAdapter(final FragmentManager fm, boolean reverseOrder)
    {
        super(fm);
        // Capacity 3 matches the three HealthSummaryType values. Disabled types are skipped, so a
        // position counts only enabled tabs.
        _enabledFeatures = new ArrayList<>(3);

        // Add Allergies, Immunizations, and Health Issues, in that order (reversed if necessary).
        for (HealthSummaryType fragType : HealthSummaryType.getOrderedValues(reverseOrder))
        {
            if (fragType.isEnabled())
            {
                // Each fragment is built once here, and getItem returns that same instance for its
                // position.
                _enabledFeatures.add(fragType.makeFragment());
            }
        }
    }

    @Override
    public Fragment getItem(final int position)
    {
        return _enabledFeatures.get(position);
    }

    @Override
    public int getCount()
    {
        return _enabledFeatures.size();
    }
}
