/*
 * Supplies the immunization list to the shared health-summary list screen. It requests the records
 * asynchronously, stores them with setData before calling displayData, and builds an
 * ImmunizationListAdapter over the stored data.
 */
package epic.mychart.android.library.healthsummary;

import android.view.View;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.utilities.UiUtil;

import java.util.List;

/**
 * The fragment that displays a set of immunizations for the patient in the current session.
 */
public class ImmunizationsFragment extends HealthSummaryFragment<Immunization> {
	/**
	 * Loads the data set.
	 */
	@Override
	void loadData() {
		HealthSummaryService.loadImmunizations(new HealthSummaryService.IOnLoadImmunizations() {
			@Override
			public void onLoaded(List<Immunization> immunizations) {
				setData(immunizations);
				displayData();
			}

			@Override
			public void onNotLoaded(CallInformation callInformation) {
				// getView returns null once the fragment's view is gone, so the error is shown
				// only while a view still exists to host it.
				View view = getView();
				if (view != null) {
					UiUtil.showServerError(view);
				}
			}
		});
	}

	@Override
	int emptyListStringResId() {
		return R.string.wp_immunizations_empty;
	}

	@Override
	HealthSummaryListAdapter<Immunization> makeAdapter() {
		return new ImmunizationListAdapter(getContext(), getData());
	}
}
