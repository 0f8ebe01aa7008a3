/*
 * Fragment that shows a grid of feature buttons for one patient, with badge counts driven by that
 * patient's alerts. newInstance passes the patient and an optional descriptor filter as arguments,
 * and the host activity must implement IFeatureSource to supply custom features. onCreateView
 * builds the button list with ButtonManager and lays each button view into a SmartGridLayout, or
 * shows the empty view when there are none. Alerts are subscribed while the fragment is resumed.
 * Each update sums counts per alert type into _alerts and refreshes badges on grid views whose
 * button is a BaseFeature.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitra.patientengagement.core.ui.SmartGridLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.UiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PatientActivityFragment extends MyChartFragment implements AlertsManager.IPatientAlertListener
{
    private static final String ARG_PATIENT = ".springboard.WPPatientActivityFragment#ARG_PATIENT";
    private static final String ARG_FILTERED_ACTIVITY_DESCRIPTORS = ".springboard.WPPatientActivityFragment#ARG_FILTERED_ACTIVITY_DESCRIPTORS";

    /**
     * Stays null when no filter was passed to newInstance.
     */
    private List<String> _filteredActivityDescriptors;
    /**
     * Maps an alert type string to the summed count for that type. setAlerts clears and refills
     * the map in place rather than replacing it, and onCreateView hands this same instance to
     * ButtonManager.
     */
    private Map<String, Integer> _alerts = new HashMap<>();
    private SmartGridLayout _gridLayout = null;
    private PatientAccess _patient;
    private IFeatureSource _listener;

    public static PatientActivityFragment newInstance(PatientAccess patient, List<String> filteredActivityDescriptors)
    {
        PatientActivityFragment fragment = new PatientActivityFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PATIENT, patient);
        // A null filter leaves the key out, so onCreate keeps _filteredActivityDescriptors null.
        if (filteredActivityDescriptors != null)
        {
            args.putStringArray(ARG_FILTERED_ACTIVITY_DESCRIPTORS, filteredActivityDescriptors.toArray(new String[filteredActivityDescriptors.size()]));
        }
        fragment.setArguments(args);
        return fragment;
    }

    public interface IFeatureSource {
        List<? extends ICustomFeature> getCustomFeatures();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails at attach time rather than later in onCreateView, which calls getCustomFeatures on
        // the host.
        if (!(context instanceof IFeatureSource)) {
            throw new ClassCastException(context.toString() + " must implement " + IFeatureSource.class.getName());
        }

        _listener = (IFeatureSource) context;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared on detach, so onCreateView must only run while the fragment is attached.
        _listener = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Subscribes before requesting an update, so the refreshed alerts reach this listener.
        // onPause removes the subscription.
        AlertsManager.getInstance().subscribeToPatientAlerts(this, _patient);
        AlertsManager.getInstance().requestUpdate(getContext(), this);

        if (getActivity() instanceof PostLoginMyChartActivity) {
            ((PostLoginMyChartActivity) getActivity()).callGeolocationSetup();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        AlertsManager.getInstance().unsubscribeToPatientAlerts(this);
    }

    @Override
    public void onAlertsUpdated(PatientAccess patient, List<Alert> abnormalAlerts)
    {
        setAlerts(abnormalAlerts);
    }

    /**
     * Failures leave the current badges unchanged.
     */
    @Override
    public void onAlertsFailed(PatientAccess patient)
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null)
        {
            _patient = (PatientAccess) args.getParcelable(ARG_PATIENT);
            String[] filteredActivityDescriptors = args.getStringArray(ARG_FILTERED_ACTIVITY_DESCRIPTORS);
            if(filteredActivityDescriptors != null)
            {
                // Arrays.asList gives a fixed-size view of the array, so the filter list cannot be
                // added to or removed from.
                _filteredActivityDescriptors = Arrays.asList(filteredActivityDescriptors);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View rootView = null;

        // When no user is logged in, the method returns a null view and nothing is shown.
        if (GenericUtil.isLoggedIn()) {

            rootView = inflater.inflate(R.layout.wp_spr_patient_activities_item_fragment, parent, false);
            _gridLayout = rootView.findViewById(R.id.wp_fragment_pt_activities_item_grid);

            TextView title = rootView.findViewById(R.id.wp_fragment_pt_activities_item_title);
            UiUtil.setListHeaderColors(title);

            _gridLayout.setItemWidth(Math.round(getContext().getResources().getDimension(R.dimen.wp_main_pt_activity_item_width)));

            List<IFeature> listItems = new ArrayList<>();

            ButtonManager manager = new ButtonManager();
            manager.setPatient(_patient);
            // The order of these three calls sets the grid order: custom features first, then
            // standard buttons, then custom buttons.
            manager.addCustomFeaturesButtons(getContext(), listItems, _alerts, _listener.getCustomFeatures(), _filteredActivityDescriptors);
            manager.addStandardButtons(getContext(), listItems, _alerts, _filteredActivityDescriptors);
            manager.addCustomButtons(getContext(), listItems, _alerts);
            if (listItems.size() > 0) {
                ActivityGridHandler handler = new ActivityGridHandler(getActivity(), listItems);

                // Each view is created with no view to reuse and added straight to the grid, so no
                // views are recycled.
                for (int i=0; i<listItems.size(); i++) {
                    View view = handler.getView(i, null, _gridLayout);
                    _gridLayout.addView(view);
                }
            } else {
                _gridLayout.setVisibility(View.GONE);
                View empty = rootView.findViewById(R.id.wp_fragment_pt_activities_item_empty);
                empty.setVisibility(View.VISIBLE);
            }

            // Applies cached alerts after the grid is filled, so badges appear before the update
            // requested in onResume arrives.
            setAlerts(AlertsManager.getInstance().getCachedAlertsForPatient(_patient));
        }
        return rootView;
    }

    public void setAlerts(List<Alert> abnormalAlerts)
    {
        _alerts.clear();

        // Web-only and no-count alerts are skipped, and counts of the same type are added
        // together; alerts of one type with counts 2 and 3 give that type 5.
        for (Alert alert : abnormalAlerts) {
            if (!alert.isWebOnlyOrNoCount()) {
                if (_alerts.containsKey(alert.getAlertType().getTypeString())) {
                    _alerts.put(alert.getAlertType().getTypeString(), _alerts.get(alert.getAlertType().getTypeString()) + alert.getCount());
                } else {
                    _alerts.put(alert.getAlertType().getTypeString(), alert.getCount ());
                }
            }
        }

        // The grid is null before onCreateView runs or when no user was logged in, and then only
        // the map is updated.
        if(_gridLayout != null &&
                _gridLayout.getChildCount() > 0) {
            for(int i=0; i < _gridLayout.getChildCount(); i++) {
                View v = _gridLayout.getChildAt(i);
                IFeature feature = ActivityGridHandler.getButtonForView(v);

                // Only views whose button is a BaseFeature get their badges refreshed; other
                // button types keep the badge set when the grid was built.
                if (feature instanceof BaseFeature) {
                    ActivityGridHandler.updateBadge(v, _alerts);
                }
            }
        }
    }
}
