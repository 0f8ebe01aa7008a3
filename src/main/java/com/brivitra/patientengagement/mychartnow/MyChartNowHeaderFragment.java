/*
 * Builds the header shown in place of the welcome once it has been dismissed. It reads the NowInfo
 * and patient context from its arguments and fills in the encounter title, icon, and start and end
 * date lines. If either argument is missing, the inflated layout is returned unfilled. Text and
 * icon colors follow the organization theme when one is set.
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

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * A fragment that shows the header for {@link MyChartNowFragment}
 */
public class MyChartNowHeaderFragment extends Fragment {

    private static final String KEY_NOW_INFO = "com.brivitra.patientengagement.mychartnow.MyChartNowHeaderFragment.KEY_NOW_INFO";
    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.mychartnow.MyChartNowHeaderFragment.KEY_PATIENT_CONTEXT";


    /**
     * Factory method used to create a new MyChartNowHeaderFragment instances.
     *
     * @return A new instance of MyChartNowHeaderFragment.
     */
    public static Fragment getInstance(PatientContext context, NowInfo nowInfo) {
        Fragment fragment = new MyChartNowHeaderFragment();
        // Both values go into the arguments Bundle so they survive the fragment being recreated
        // through its empty constructor.
        Bundle args = new Bundle();
        args.putParcelable(KEY_NOW_INFO, nowInfo);
        args.putParcelable(KEY_PATIENT_CONTEXT, context);
        fragment.setArguments(args);
        return fragment;
    }

    public MyChartNowHeaderFragment() {
        // Required empty public constructor
    }

    @Nullable
    private NowInfo getNowInfo() {
        if (getArguments() != null && getArguments().containsKey(KEY_NOW_INFO)) {
            return getArguments().getParcelable(KEY_NOW_INFO);
        }
        return null;
    }

    @Nullable
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    /**
     * Null when the arguments or the NowInfo inside them are missing.
     */
    @Nullable
    private NowEncounter getNowEncounter() {
        NowInfo nowInfo = getNowInfo();
        if (nowInfo != null) {
            return nowInfo.getEncounter();
        }
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.wp_mychart_now_header_fragment, container, false);

        NowEncounter nowEncounter = getNowEncounter();
        PatientContext patientContext = getPatientContext();
        // Without an encounter or patient context, the views keep whatever the layout defines.
        if (nowEncounter == null || patientContext == null) {
            return view;
        }

        TextView title = (TextView) view.findViewById(R.id.encounterTitle);
        title.setText(nowEncounter.getShortDescription(getContext(), getPatientContext()));

        ImageView encounterIcon = (ImageView) view.findViewById(R.id.encounterIcon);
        // A resource id of 0 means no drawable, so the icon view is collapsed with GONE rather
        // than left as blank space.
        if (nowEncounter.getIcon() != 0) {
            encounterIcon.setImageResource(nowEncounter.getIcon());
        } else{
            encounterIcon.setVisibility(View.GONE);
        }

        // Title and icon share the theme's primary header text color; with no organization or no
        // theme, the layout's own colors remain.
        if (patientContext.getOrganization() != null && patientContext.getOrganization().getTheme() != null){
            int primaryHeaderTextColor = patientContext.getOrganization().getTheme().getPrimaryHeaderTextColor();
            title.setTextColor(primaryHeaderTextColor);
            encounterIcon.setColorFilter(primaryHeaderTextColor);
        }

        // Each date string is tested separately: a null, empty or whitespace-only one hides its
        // own view instead of leaving an empty line, so either line can appear alone.
        CharSequence startDate = nowEncounter.getStartDateString(getContext());
        CharSequence endDate = nowEncounter.getEndDateString(getContext());

        TextView startDateView = (TextView) view.findViewById(R.id.startDate);
        if (!StringUtils.isNullOrWhiteSpace(startDate)) {
            startDateView.setText(startDate);
        } else {
            startDateView.setVisibility(View.GONE);
        }

        TextView endDateView = (TextView) view.findViewById(R.id.endDate);
        if (!StringUtils.isNullOrWhiteSpace(endDate)) {
            endDateView.setText(endDate);
        } else {
            endDateView.setVisibility(View.GONE);
        }

        return view;
    }
}
