/*
 * Shows a grid of buttons for an encounter's features, with an optional header. getInstance packs
 * the patient context, encounter context, feature list and header label into the fragment
 * arguments, and each getter reads one back, giving null when it is missing. onCreateView inflates
 * the layout, styles the header and sizes the grid; onViewCreated then adds one button per allowed
 * feature and hides the whole view when none qualify. Tapping a button asks the feature's activity
 * for a fragment and hands it to the host.
 */
package com.brivitra.patientengagement.mychartnow;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.SmartGridLayout;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;

public class MyChartNowActivityFragment extends Fragment {

    /**
     * Argument keys; each getter checks containsKey first, so a missing entry gives null rather
     * than a default.
     */
    private static final String KEY_PATIENT_CONTEXT = ".mychartnow.MyChartNowActivityFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ENCOUNTER_CONTEXT = ".mychartnow.MyChartNowActivityFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_ACTIVITIES = ".mychartnow.MyChartNowActivityFragment.KEY_ACTIVITIES";
    private static final String KEY_ACTIVITY_HEADER_LABEL = ".mychartnow.MyChartNowActivityFragment.KEY_ACTIVITY_HEADER_LABEL";

    /**
     * Set in onCreateView and filled in bindToModel, which relies on onCreateView having run
     * first.
     */
    private SmartGridLayout _activityGrid;

    public static Fragment getInstance(PatientContext patientContext,
                                       EncounterContext encounterContext,
                                       ArrayList<Feature> features,
                                       CharSequence activityHeaderLabel) {
        Fragment fragment = new MyChartNowActivityFragment();
        Bundle args = new Bundle();
        // The contexts and features go into the arguments bundle as Parcelables, which is why
        // Feature implements Parcelable.
        args.putParcelable(KEY_PATIENT_CONTEXT,patientContext);
        args.putParcelable(KEY_ENCOUNTER_CONTEXT,encounterContext);
        args.putParcelableArrayList(KEY_ACTIVITIES, features);
        args.putCharSequence(KEY_ACTIVITY_HEADER_LABEL, activityHeaderLabel);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    private PatientContext getPatientContext() {
        PatientContext ret;
        if(getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            ret = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        } else {
            ret = null;
        }
        return ret;
    }

    @Nullable
    private EncounterContext getEncounterContext() {
        EncounterContext ret;
        if(getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) {
            ret = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        } else {
            ret = null;
        }
        return ret;
    }

    @Nullable
    private ArrayList<Feature> getFeatures() {
        ArrayList<Feature> ret;
        if(getArguments() != null && getArguments().containsKey(KEY_ACTIVITIES)) {
            ret = getArguments().getParcelableArrayList(KEY_ACTIVITIES);
        } else {
            ret = null;
        }
        return ret;
    }

    @Nullable
    private CharSequence getActivityHeaderLabel() {
        CharSequence ret;
        if(getArguments() != null && getArguments().containsKey(KEY_ACTIVITY_HEADER_LABEL)) {
            ret = getArguments().getCharSequence(KEY_ACTIVITY_HEADER_LABEL);
        } else {
            ret = null;
        }
        return ret;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.wp_mychart_now_activity_fragment, container, false);

        CharSequence header = getActivityHeaderLabel();
        TextView headerTV = (TextView)ret.findViewById(R.id.wp_mychart_now_activities_header);
        // The header shows only when the label has visible text; a null or whitespace label hides
        // it with GONE, so it takes no space.
        if(header != null && !StringUtils.isNullOrWhiteSpace(header)) {
            // The theme's secondary header colour applies only when the patient context, its
            // organization and its theme all exist; otherwise the layout's colour stays.
            if(getPatientContext() != null &&
                    getPatientContext().getOrganization() != null &&
                    getPatientContext().getOrganization().getTheme() != null) {
                headerTV.setTextColor(getPatientContext().getOrganization().getTheme().getSecondaryHeaderTextColor());
            }
            headerTV.setText(header);
            headerTV.setVisibility(View.VISIBLE);
        } else {
            headerTV.setVisibility(View.GONE);
        }

        _activityGrid = (SmartGridLayout)ret.findViewById(R.id.activity_grid);
        // The dimension is rounded to whole pixels because the grid takes an int item width.
        int desiredWidth = Math.round(getResources().getDimension(R.dimen.wp_main_pt_activity_item_width));
        _activityGrid.setItemWidth(desiredWidth);

        return ret;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        bindToModel(view);
    }

    private void bindToModel(@NonNull View view) {
        ArrayList<Feature> features = getFeatures();
        PatientContext patientContext = getPatientContext();
        EncounterContext encounterContext = getEncounterContext();
        // Without both contexts nothing is added, and the view keeps its inflated visibility.
        if(patientContext != null && encounterContext != null) {
            boolean shouldShowCard = false;
            if (features != null && _activityGrid != null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                for (final Feature feature : features) {
                    // A feature needs an activity and must pass hasSecurity for this patient and
                    // encounter; every other feature is skipped.
                    if (feature.getActivity() != null && feature.getActivity().hasSecurity(patientContext, encounterContext.getEncounter())) {
                        shouldShowCard = true;
                        // The loop variable is final so the click listener can capture this
                        // feature.
                        View button = getButtonForFeature(inflater, feature);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onActivityTapped(feature);
                            }
                        });
                        _activityGrid.addView(button);
                    }
                }
            }
            // Hiding the fragment's root view when no button was added keeps an empty card off the
            // screen.
            if (shouldShowCard) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    private View getButtonForFeature(LayoutInflater inflater, Feature feature) {
        // The button is inflated with the grid as parent but not attached, so the grid's layout
        // params apply and addView attaches it later.
        View ret = inflater.inflate(R.layout.wp_mychart_now_activity_button, _activityGrid, false);

        ImageView icon = (ImageView)ret.findViewById(R.id.MainMenuButton_Image);
        TextView label = (TextView)ret.findViewById(R.id.MainMenuButton_Text);

        icon.setImageResource(feature.getIcon());
        // The label comes from Feature.getName with this fragment's context, so a blank server
        // name shows the activity's default string.
        label.setText(feature.getName(getContext()));

        return ret;
    }

    private void onActivityTapped(Feature activity) {
        // Only features with an activity get buttons, so getActivity is non-null here.
        Fragment fragment = activity.getActivity().getLaunchFragment(getPatientContext(), getEncounterContext());

        // The fragment is launched only when the activity supplies one and the hosting context
        // implements IComponentHost; otherwise the tap does nothing.
        if(fragment != null && getContext() instanceof IComponentHost) {
            ((IComponentHost)getContext()).onLaunchComponentFragment(fragment);
        }
    }
}
