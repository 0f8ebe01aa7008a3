/*
 * Gives HealthSummaryListAdapter what to show for each health issue: the name as title, a
 * noted-date label as subtitle, and its source organizations. An external-source label names the
 * single organization or counts them.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.List;

public class HealthIssueListAdapter extends HealthSummaryListAdapter<HealthIssue>
{
    public HealthIssueListAdapter(Context context, List<HealthIssue> data)
    {
        super(context, data);
    }

    @Override
    protected String title(HealthIssue data)
    {
        return data.getName();
    }

    @Override
    protected String subtitle(HealthIssue data)
    {
        // With no date the subtitle is empty. Otherwise the date is formatted for the context and
        // put into the wp_healthissues_notedlabel string.
        if (data.getDate() != null)
        {
            String dateString = DateUtil.dateToString(_context, data.getDate());

            return _context.getResources().getString(R.string.wp_healthissues_notedlabel, dateString);
        }

        return "";
    }

    @Override
    protected String externalOrganizationLabel(HealthIssue data)
    {
        // One organization gives its name; any other count, zero included, gives the
        // multiple-organization string filled with the count, e.g. "2".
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
    protected boolean isExternal(HealthIssue item)
    {
        return item.isExternal();
    }

    @Override
    protected List<OrganizationInfo> getOrganizationInfo(HealthIssue data)
    {
        return data.getOrgInfo();
    }
}
