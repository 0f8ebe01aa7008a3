/*
 * Builds one medications page for each community medication entry, using
 * MedicationsFragment.newInstance with the entry at that position. The same failed-organization
 * list is passed unchanged to every page.
 */
package epic.mychart.android.library.medications;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.List;

public class MedicationsPagerAdapter extends FragmentPagerAdapter
{
    private List<CommunityMedication> _communityMedicationList;
    private List<OrganizationInfo>    _failedOrgsForMedications;

    public MedicationsPagerAdapter(FragmentManager fm, List<CommunityMedication> communityMedicationList, List<OrganizationInfo> organizationInfoList)
    {
        super(fm);
        _communityMedicationList = communityMedicationList;
        _failedOrgsForMedications = organizationInfoList;
    }

    @Override
    public Fragment getItem(int position) {
        // The total page count is passed as the tab size, so when there are two or more entries
        // each page can pick the community-specific empty message.
        return MedicationsFragment.newInstance(_communityMedicationList.get(position), getCount(), _failedOrgsForMedications);
    }

    @Override
    public int getCount() {
        return _communityMedicationList.size();
    }
}
