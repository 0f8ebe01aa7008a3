/*
 * Fetches the allergy list through HealthSummaryService and hands it to the generic
 * HealthSummaryFragment base. On success it stores the items, the organizations whose data failed
 * and the item class, then calls displayData, which builds an AllergyListAdapter through
 * makeAdapter. On failure it shows a server error, but only while the fragment still has a view.
 */
package epic.mychart.android.library.healthsummary;

import android.view.View;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.UiUtil;

import java.util.List;

public class AllergiesFragment extends HealthSummaryFragment<Allergy>
{
    @Override
    void loadData()
    {
        HealthSummaryService.loadAllergies(new HealthSummaryService.IOnLoadAllergies()
        {
            @Override
            public void onLoaded(List<Allergy> allergies, List<OrganizationInfo> failedOrgInfos)
            {
                setData(allergies);
                setFailedOrgs(failedOrgInfos);
                setType(Allergy.class);

                displayData();
            }

            @Override
            public void onNotLoaded(CallInformation callInformation)
            {
                // getView returns null once the fragment's view is gone, for example when the
                // screen was left before the call finished, so the error is shown only when there
                // is a view to show it in.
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
        return R.string.wp_allergies_empty;
    }

    @Override
    HealthSummaryListAdapter<Allergy> makeAdapter()
    {
        return new AllergyListAdapter(getContext(), getData());
    }
}
