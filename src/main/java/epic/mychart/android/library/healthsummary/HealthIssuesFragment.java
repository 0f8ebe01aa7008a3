/*
 * Fetches health issues through HealthSummaryService and hands them to the generic
 * HealthSummaryFragment base. On success it stores the items, the failed organizations and the
 * item class, then calls displayData, which builds a HealthIssueListAdapter through makeAdapter.
 * On failure it shows a server error while a view exists.
 */
package epic.mychart.android.library.healthsummary;

import android.view.View;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.UiUtil;

import java.util.List;

public class HealthIssuesFragment extends HealthSummaryFragment<HealthIssue>
{
    @Override
    void loadData()
    {
        HealthSummaryService.loadHealthIssues(new HealthSummaryService.IOnLoadHealthIssues()
        {
            @Override
            public void onLoaded(List<HealthIssue> healths, List<OrganizationInfo> failedOrgInfos)
            {
                setData(healths);
                setFailedOrgs(failedOrgInfos);
                setType(HealthIssue.class);

                displayData();
            }

            @Override
            public void onNotLoaded(CallInformation ci)
            {
                // getView is null once the fragment's view is gone, so the error is shown only
                // when there is a view to put it in.
                View view = getView();
                if(view != null)
                {
                    UiUtil.showServerError(view);
                }
            }
        });
    }

    @Override
    int emptyListStringResId()
    {
        return R.string.wp_healthissues_empty;
    }

    @Override
    HealthSummaryListAdapter<HealthIssue> makeAdapter()
    {
        return new HealthIssueListAdapter(getContext(), getData());
    }
}
