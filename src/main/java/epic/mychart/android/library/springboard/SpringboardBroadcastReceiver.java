package epic.mychart.android.library.springboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handle intents broadcast from around the application, used for data clearing and refreshing when actions occur
 *
 */
public class SpringboardBroadcastReceiver extends BroadcastReceiver {
	public static final String PATIENT_CAMPAIGNS_REFRESH = "WPCampaigns.PatientCampaignsRefresh";
	public static final String PATIENT_INDEX_KEY = "patient_intent_index_key";
	@Override
	public void onReceive(Context context, Intent intent) {
		// A null action becomes "" because switching on a null String throws NullPointerException;
		// "" matches no case.
		String action = intent.getAction() == null ? "" : intent.getAction();
		switch(action) {
			case PATIENT_CAMPAIGNS_REFRESH:
				// Without the index extra nothing is cleared, so the default 0 is never used.
				if (intent.hasExtra(PATIENT_INDEX_KEY)) {
					int patientIndex = intent.getIntExtra(PATIENT_INDEX_KEY, 0);
					// Wipe data from the patient who this change came from.
					PatientDataSourceService.clearCampaignsCache(patientIndex);
				}
				break;
			// A community connection update clears the care team cache for every patient, not just
			// one.
			case "epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE":
				// Clear the care team cache for each patient account.
				PatientDataSourceService.clearCareTeamCacheForAllPatients();
				break;
		}
	}
}
