/*
 * Pager adapter with a single page: for any index it builds an IdCardFragment from the coverage ID
 * and card HTML passed to its constructor.
 */
package epic.mychart.android.library.insurance;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class CoverageDetailsAdapter extends FragmentPagerAdapter {
    private static final int NUM_FRAGMENTS = 1;
	private final String coverageId;
    private final String idCardHTML;

	public CoverageDetailsAdapter(FragmentManager fm, String coverageId, String idCardHTML) {
		super(fm);

        this.coverageId = coverageId;
        this.idCardHTML = idCardHTML;
	}

	@Override
    public Fragment getItem(int pageIndex) {
		// The page index is ignored because getCount is fixed at one.
		return IdCardFragment.newInstance(coverageId, idCardHTML);
	}

	@Override
    public int getCount() {
		return NUM_FRAGMENTS;
	}
}
