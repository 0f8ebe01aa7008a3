package epic.mychart.android.library.healthsummary;

import android.content.Context;

import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.List;

/*
 * The adapter used for immunizations to give them a list
 * */
public class ImmunizationListAdapter extends HealthSummaryListAdapter<Immunization>
{
    /*
     * Creates a new health summary list adapter with the given list of immunizations
     *
     * @param context The context of the current state.
     * @param items The immunizations that the adapter will adapt.
     * */
    public ImmunizationListAdapter(final Context context, final List<Immunization> items)
    {
        super(context, items);
    }

    @Override
    protected String title(final Immunization item)
    {
        return item.getName();
    }

    @Override
    protected String subtitle(final Immunization item)
    {
        // With no dates the subtitle stays empty, and the view holder then hides it.
        String first = "";
        if (item.getDates().size() > 0)
        {
            StringBuilder subtitle = new StringBuilder();
            subtitle.append(DateUtil.dateToString(_context, item.getDates().get(0)));
            // Start at 1 because we grabbed the thing at 0 already.
            for (int i = 1; i < item.getDates().size(); ++i)
            {
                // Separators go only between dates. For example, three dates give: date,
                // separator, date, separator, date.
                subtitle.append(CustomStrings.get(_context, CustomStrings.StringType.ListSeparatorPrimary));
                subtitle.append(DateUtil.dateToString(_context, item.getDates().get(i)));
            }
            first = subtitle.toString();
        }

        return first;
    }
}
