/*
 * Shows a patient's campaign cards as one child fragment per card and tracks which cards remain
 * and which were reported as viewed. The patient index and cards arrive as arguments from
 * newInstance, and after recreation the saved list and audited IDs replace them in onCreate.
 * onViewCreated adds children only when none exist yet. auditCampaignsInView sends one view audit
 * per visible card. onRemoveCampaign, called by a child, takes the card off the screen, out of the
 * list and out of the cache, and tells the listener once none are left.
 */
package epic.mychart.android.library.campaigns;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.springboard.PatientDataSourceService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The list of a patient's campaign cards on the springboard, one {@link PatientCampaignFragment}
 * per card.
 */
public class PatientCampaignsFragment extends MyChartFragment implements PatientCampaignFragment.ICampaignListener {

    public interface ICampaignsListener {
        void onAllCampaignsDismissed();
    }

    /**
     * The argument keys carry the patient index and initial cards; the state keys hold the IDs
     * already audited and the cards still shown.
     */
    private static final String ARG_PATIENT_INDEX = ".campaigns.PatientCampaignsFragment#ARG_PATIENT_INDEX";
    private static final String ARG_CAMPAIGNS = ".campaigns.PatientCampaignsFragment#ARG_CAMPAIGNS";
    private static final String STATE_AUDITED = ".campaigns.PatientCampaignsFragment#STATE_AUDITED";
    private static final String STATE_CAMPAIGNS = ".campaigns.PatientCampaignsFragment#STATE_CAMPAIGNS";
    /**
     * Each child is tagged with this prefix plus its list position when it was added; for example,
     * the third card gets the prefix followed by 2.
     */
    private static final String TAG_CAMPAIGN = ".campaigns.PatientCampaignsFragment#campaign";

    private int _patientIndex;
    /**
     * Starts from the arguments and shrinks as cards are removed; it is saved so that a recreated
     * fragment does not bring removed cards back.
     */
    private ArrayList<CampaignCard> _campaigns = new ArrayList<>();
    /** Campaigns already reported as viewed, so each is reported once. */
    private final Set<String> _auditedCampaignIds = new HashSet<>();
    private ICampaignsListener _listener;

    public static PatientCampaignsFragment newInstance(PatientAccess patient, List<CampaignCard> campaigns) {
        PatientCampaignsFragment fragment = new PatientCampaignsFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_PATIENT_INDEX, patient.getPatientIndex());
        // Copied into an ArrayList because putParcelableArrayList takes only an ArrayList.
        args.putParcelableArrayList(ARG_CAMPAIGNS, new ArrayList<>(campaigns));
        fragment.setArguments(args);

        return fragment;
    }

    public void setListener(ICampaignsListener listener) {
        _listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            _patientIndex = args.getInt(ARG_PATIENT_INDEX);
            ArrayList<CampaignCard> campaigns = args.getParcelableArrayList(ARG_CAMPAIGNS);
            if (campaigns != null) {
                _campaigns = campaigns;
            }
        }
        // Saved state is applied after the arguments and so overrides them, because the arguments
        // still hold cards removed before recreation.
        if (savedInstanceState != null) {
            ArrayList<String> audited = savedInstanceState.getStringArrayList(STATE_AUDITED);
            if (audited != null) {
                _auditedCampaignIds.addAll(audited);
            }
            ArrayList<CampaignCard> remaining = savedInstanceState.getParcelableArrayList(STATE_CAMPAIGNS);
            if (remaining != null) {
                _campaigns = remaining;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_spr_patient_campaigns_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After recreation the child fragments are restored by the fragment manager.
        if (getChildFragmentManager().getFragments().isEmpty()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            for (int i = 0; i < _campaigns.size(); i++) {
                // Cards are added to one container in list order, so they are shown in the order
                // the list holds them.
                transaction.add(R.id.wp_fragment_pt_campaigns_list, PatientCampaignFragment.newInstance(_campaigns.get(i)), TAG_CAMPAIGN + i);
            }
            transaction.commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(STATE_AUDITED, new ArrayList<>(_auditedCampaignIds));
        outState.putParcelableArrayList(STATE_CAMPAIGNS, _campaigns);
    }

    /**
     * Reports each campaign card the user can now see as viewed, once.
     */
    public void auditCampaignsInView() {
        // Does nothing while the fragment is not attached, before the child fragment manager is
        // used.
        if (!isAdded()) {
            return;
        }
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof PatientCampaignFragment) {
                PatientCampaignFragment campaignFragment = (PatientCampaignFragment) fragment;
                CampaignCard campaign = campaignFragment.getCampaign();
                // A card is counted once by campaign ID. A card that is not yet visible is skipped
                // and gets reported on a later call, once it is visible.
                if (campaign != null && !_auditedCampaignIds.contains(campaign.getCampaignID())
                        && campaignFragment.isVisibleToUser()) {
                    // The ID is recorded before the audit is sent, and the audit's result is not
                    // awaited, so a failed audit is not sent again.
                    _auditedCampaignIds.add(campaign.getCampaignID());
                    CampaignsService.auditCampaigns(campaign.getCampaignID(), CampaignsService.CampaignAuditAction.VIEW);
                }
            }
        }
    }

    //region PatientCampaignFragment.ICampaignListener

    @Override
    public void onCampaignActionInitiated() {
        // The card itself asks for the campaigns to be refreshed; the list stays as it is until
        // then.
    }

    @Override
    public void onRemoveCampaign(PatientCampaignFragment item) {
        CampaignCard campaign = item.getCampaign();

        getChildFragmentManager().beginTransaction().remove(item).commit();

        if (campaign != null) {
            // Walks backwards so that removing index i does not shift the entries still to be
            // checked, and it removes every entry with this ID, duplicates included.
            for (int i = _campaigns.size() - 1; i >= 0; i--) {
                if (campaign.getCampaignID().equals(_campaigns.get(i).getCampaignID())) {
                    _campaigns.remove(i);
                }
            }
            // Also drops the card from PatientDataSourceService's cache for this patient, so the
            // cached list no longer includes it.
            PatientDataSourceService.removeCampaignFromCache(_patientIndex, campaign.getCampaignID());
        }

        // The listener hears only when the last card is gone; with no listener set, nothing more
        // happens.
        if (_campaigns.isEmpty() && _listener != null) {
            _listener.onAllCampaignsDismissed();
        }
    }

    //endregion
}
