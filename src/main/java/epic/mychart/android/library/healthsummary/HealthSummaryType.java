/*
 * Lists the three kinds of Health Summary tab. Each constant supplies a title from string
 * resources, an icon drawable, whether the session has its feature turned on, and a new fragment
 * for its tab. getOrderedValues returns the constants in declared order, or reversed, and
 * HealthSummaryPagerAdapter walks that array, keeping a fragment only for each enabled type.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.Session;

/**
 * Possible types of items that can appear on the Health Summary page.
 */
public enum HealthSummaryType
{
    Allergies
    {
        @Override
        String getText(final Context context)
        {
            return context.getString(R.string.wp_healthsummary_allergiestitle);
        }

        @Override
        int getIcon()
        {
            return R.drawable.wp_allergies_icon;
        }

        @Override
        boolean isEnabled()
        {
            // When the feature is off, the pager adapter skips this tab, so its page count can
            // drop below three.
            return Session.isFeatureEnabled("ALLERGIES");
        }

        @Override
        HealthSummaryFragment makeFragment()
        {
            // Each call builds a new fragment, so the pager adapter gets its own instance per tab.
            return new AllergiesFragment();
        }
    },

    Immunizations
    {
        @Override
        String getText(final Context context)
        {
            return context.getString(R.string.wp_healthsummary_immunizationstitle);
        }

        @Override
        int getIcon()
        {
            return R.drawable.wp_immunizations_icon;
        }

        @Override
        boolean isEnabled()
        {
            return Session.isFeatureEnabled("IMMUNIZATIONS");
        }

        @Override
        HealthSummaryFragment makeFragment()
        {
            return new ImmunizationsFragment();
        }
    },

    HealthIssues
    {
        @Override
        String getText(final Context context)
        {
            return context.getString(R.string.wp_healthsummary_healthissuestitle);
        }

        @Override
        int getIcon()
        {
            return R.drawable.wp_health_issues_icon;
        }

        @Override
        boolean isEnabled()
        {
            return Session.isFeatureEnabled("HEALTHISSUES");
        }

        @Override
        HealthSummaryFragment makeFragment()
        {
            return new HealthIssuesFragment();
        }
    };


    public static HealthSummaryType[] getOrderedValues(boolean shouldReverseOrder)
    {
        // Allergies, Immunizations, and Health Issues, in that order (reversed if requested).
        HealthSummaryType[] values = HealthSummaryType.values();
        // values() returns a new array on every call, so swapping in place here leaves the enum's
        // own order untouched.
        if (shouldReverseOrder)
        {
            // With three constants, length/2 is 1, so there is a single swap of index 0 and index
            // 2. That gives HealthSummaries, Immunizations, Allergies with the middle one
            // unchanged.
            for (int i = 0; i < values.length / 2; i++)
            {
                HealthSummaryType tmp = values[i];
                values[i] = values[values.length - i - 1];
                values[values.length - i - 1] = tmp;
            }
        }
        return values;
    }


    abstract String getText(Context context);

    abstract int getIcon();

    abstract boolean isEnabled();

    abstract HealthSummaryFragment makeFragment();
}
