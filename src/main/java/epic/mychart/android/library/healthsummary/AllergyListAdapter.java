/*
 * Gives HealthSummaryListAdapter what to show for each allergy: the name as title, the reactions
 * joined into a subtitle, the icon of its AllergyType, and its source organizations. An
 * external-source label names the single organization or counts them.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.List;

public class AllergyListAdapter extends HealthSummaryListAdapter<Allergy>
{
    public AllergyListAdapter(Context context, List<Allergy> data)
    {
        super(context, data);
    }

    @Override
    protected String title(Allergy item)
    {
        return item.getName();
    }

    @Override
    protected String subtitle(Allergy item)
    {
        String subtitle = "";

        // The ListSeparatorPrimary string goes only between items. Reactions [Hives, Rash] with
        // separator ", " give "Hives, Rash". No reactions give an empty subtitle.
        if (item.getReactions().size() > 0)
        {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < item.getReactions().size(); i++)
            {
                sb.append(item.getReactions().get(i));
                if (i < item.getReactions().size() - 1)
                {
                    sb.append(CustomStrings.get(_context, CustomStrings.StringType.ListSeparatorPrimary));
                }
            }

            subtitle = sb.toString();
        }

        return subtitle;
    }

    @Override
    protected int icon(Allergy item) {
        return item.getAllergyType().iconResource();
    }

    @Override
    protected String externalOrganizationLabel(Allergy data)
    {
        // Exactly one organization gives its name. Any other count, zero included, fills the
        // multiple-organization string with the count; three organizations pass "3".
        if (data.getOrgInfo().size() == 1)
        {
            return data.getOrgInfo().get(0).getOrganizationName();
        }
        else
        {
            return String.format(_context.getString(R.string.wp_community_datasource_multiple_organization), String.valueOf(data.getOrgInfo().size()));
        }
    }

    @Override
    protected boolean isExternal(Allergy item)
    {
        return item.isExternal();
    }

    @Override
    protected List<OrganizationInfo> getOrganizationInfo(Allergy data)
    {
        return data.getOrgInfo();
    }
}
