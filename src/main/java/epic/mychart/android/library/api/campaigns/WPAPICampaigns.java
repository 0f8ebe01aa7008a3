package epic.mychart.android.library.api.campaigns;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.campaigns.CampaignCard;
import epic.mychart.android.library.campaigns.CampaignsService;
import epic.mychart.android.library.campaigns.PatientCampaignsFragment;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.List;

/**
 * API layer class to facilitate the interaction between the app and the Campaigns feature of the MyChart for Android Library.
 */
@SuppressWarnings("WeakerAccess, unused")
public class WPAPICampaigns {
    private WPAPICampaigns() {
        // cannot instantiate; this is just a container for static methods
    }

    public interface IWPCampaignsEventListener {
        /**
         * Callback for when all campaigns have been dismissed. This signals the implementer that the campaigns
         * view should be removed from the scrolling container.
         */
        void onAllCampaignsDismissed();
    }

    public interface IWPCreateCampaignsFragmentListener {
        /**
         * Callback for when the campaigns {@link Fragment} has been successfully created.
         * @param campaignsFragment the created campaigns fragment, or null if there are no campaigns
         */
        void onCreated(@Nullable Fragment campaignsFragment);

        /**
         * Callback for when the campaigns {@link Fragment} has failed to be created.
         * @param err the {@link WPError} needed to get more information about the error and what needs to happen in order to resolve it.
         */
        void onFailed(WPError err);
    }

    /**
     * Returns an {@link WPAccessResult} value that indicates whether this client can access the Campaigns feature.
     * <p>
     * You should check this value before attempting to create a campaigns fragment.
     */
    @SuppressWarnings("WeakerAccess")
    public static WPAccessResult accessResultForCampaigns() {
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (!CampaignsService.isCampaignsServerAvailable()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Asynchronously calls the MyChart server to get all of the campaigns available for the
     * currently selected patient, and creates a {@link Fragment} which contains the available
     * campaigns view.
     */
    public static void getCampaignsController(@NonNull final IWPCreateCampaignsFragmentListener listener) {
        // accessResultForCampaigns() returns only the three values handled here. Any new result it
        // can return needs its own case, or the listener receives no callback.
        switch (accessResultForCampaigns()) {
            case ACCESS_ALLOWED:
                // The patient index is read when the request starts. The fragment below is built for
                // that same patient when the load completes.
                final int patientIndex = Session.getPatientIndex();
                CampaignsService.getCampaigns(patientIndex, new CampaignsService.IOnLoadCampaignsListener() {
                    @Override
                    public void onLoadCampaignsCompleted(List<CampaignCard> campaigns) {
                        // An empty list counts as success, not failure. onCreated(null) tells the
                        // caller there is no campaigns view to show.
                        if (campaigns.isEmpty()) {
                            listener.onCreated(null);
                        } else {
                            PatientCampaignsFragment campaignsFrag = PatientCampaignsFragment.newInstance(Session.getPatientAtIndex(patientIndex), campaigns);
                            listener.onCreated(campaignsFrag);
                        }
                    }

                    @Override
                    public void onLoadCampaignsFailed() {
                        // Server failure details are not passed on; every load failure is reported
                        // as GENERIC_FAILURE.
                        listener.onFailed(new WPError("Server error occurred while loading campaigns", WPError.WPErrorType.GENERIC_FAILURE));
                    }
                });
                break;
            case NOT_AUTHENTICATED:
                listener.onFailed(new WPError("User not logged in", WPError.WPErrorType.NOT_AUTHENTICATED));
                break;
            case MISSING_SERVER_UPDATE:
                listener.onFailed(new WPError("Server not updated to use the Campaigns feature", WPError.WPErrorType.MISSING_SERVER_UPDATE));
                break;
        }
    }

    /**
     * Sets the listener for all user-initiated events related to the campaigns fragment.
     * An example of this would be when the user dismisses all of the campaigns, the listener will
     * be notified of that event so that the fragment can be removed from the container.
     */
    public static void setCampaignsEventListener(Fragment campaignsFragment, @NonNull final IWPCampaignsEventListener campaignsListener) {
        // A null fragment, or one not created by getCampaignsController, fails instanceof, so the
        // call does nothing.
        if (campaignsFragment instanceof PatientCampaignsFragment) {
            PatientCampaignsFragment patientCampaignsFragment = (PatientCampaignsFragment) campaignsFragment;
            // Adapts the fragment's internal listener interface to the public
            // IWPCampaignsEventListener.
            patientCampaignsFragment.setListener(new PatientCampaignsFragment.ICampaignsListener() {
                @Override
                public void onAllCampaignsDismissed() {
                    campaignsListener.onAllCampaignsDismissed();
                }
            });
        }
    }

    /**
     * Audits the campaigns currently in view. This method should be called as soon as the
     * campaigns are visible to the user.
     */
    public static void auditVisibleCampaigns(Fragment campaignsFragment) {
        // A null fragment, or any other fragment type, makes this a no-op.
        if (campaignsFragment instanceof PatientCampaignsFragment) {
            PatientCampaignsFragment patientCampaignsFragment = (PatientCampaignsFragment) campaignsFragment;
            patientCampaignsFragment.auditCampaignsInView();
        }
    }

    /**
     * Gets the patient whose campaigns need to be refreshed within the campaigns refresh broadcast's
     * intent. This method should be called whenever the campaigns refresh broadcast is sent, to
     * determine which set of campaigns need to be refreshed.
     *
     * Use the {@link #PATIENT_CAMPAIGNS_REFRESH} action to register your {@link android.content.BroadcastReceiver}.
     */
    public static @Nullable
    IWPPatient getPatientFromCampaignsRefreshBroadcast(Intent intent) {
        // Without the extra, there is no patient to refresh and null is returned. The default of 0
        // below is never used, because the extra is known to be present.
        if (intent.hasExtra("patient_intent_index_key")) {
            int patientIndex = intent.getIntExtra("patient_intent_index_key", 0);
            return Session.getPatientAtIndex(patientIndex);
        } else {
            return null;
        }
    }

    /**
     * Apps register their receivers with this exact action string, so changing it stops those
     * receivers from getting refreshes.
     */
    public static final String PATIENT_CAMPAIGNS_REFRESH = "WPCampaigns.PatientCampaignsRefresh";
}
