/*
 * Shows the one-time welcome card in the header holder. It reads the patient context and NowInfo
 * from its arguments and fills in a themed header and the onboarding message. When its button is
 * pressed, it tells the parent fragment, which records the dismissal and swaps in the header. It
 * reaches the parent only through the nested listener interface, so a parent that does not
 * implement it gets no call.
 */
package com.brivitra.patientengagement.mychartnow;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * A fragment that shows the "Welcome" message for {@link MyChartNowFragment}
 */
public class MyChartNowWelcomeFragment extends Fragment {

    /**
     * Looked up on the parent fragment rather than the activity, because this fragment is added as
     * a child of another fragment.
     */
    interface OnMyChartNowWelcomeFragmentDismissedListener {
        void OnMyChartNowWelcomeFragmentDismissed();
    }

    private static final String KEY_NOW_INFO = "com.brivitra.patientengagement.mychartnow.MyChartNowWelcomeFragment.KEY_NOW_INFO";
    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.mychartnow.MyChartNowWelcomeFragment.KEY_PATIENT_CONTEXT";

    /**
     * Factory method used to create a new MyChartNowWelcomeFragment instances.
     *
     * @return A new instance of MyChartNowWelcomeFragment.
     */
    public static Fragment getInstance(PatientContext patientContext, NowInfo nowInfo) {
        Fragment fragment = new MyChartNowWelcomeFragment();
        Bundle args = new Bundle();
        // Both values go into the arguments Bundle so they survive the fragment being recreated
        // through its empty constructor.
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelable(KEY_NOW_INFO, nowInfo);
        fragment.setArguments(args);
        return fragment;
    }

    public MyChartNowWelcomeFragment() {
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
        View view = inflater.inflate(R.layout.wp_mychart_now_welcome_fragment, container, false);

        NowInfo nowInfo = getNowInfo();
        NowEncounter nowEncounter = getNowEncounter();
        PatientContext patientContext = getPatientContext();
        // If any argument is missing, the layout comes back as inflated, with no message text and
        // no click listener on the button.
        if (nowEncounter == null || patientContext == null || nowInfo == null) {
            return view;
        }

        TextView welcomeHeader = (TextView) view.findViewById(R.id.welcomeHeader);
        // The header color follows the organization theme only when both the organization and its
        // theme are present.
        if(patientContext.getOrganization() != null && patientContext.getOrganization().getTheme() != null){
            welcomeHeader.setTextColor(patientContext.getOrganization().getTheme().getPrimaryHeaderTextColor());
        }

        CharSequence headerText = nowEncounter.getWelcomeHeader(getContext(), patientContext);
        // Only null hides the header; an empty string leaves it visible with no text.
        if (headerText != null){
            welcomeHeader.setText(headerText);
            welcomeHeader.setVisibility(View.VISIBLE);
        }else{
            welcomeHeader.setVisibility(View.GONE);
        }

        TextView welcomeMessage = (TextView) view.findViewById(R.id.welcomeMessage);
        // The onboarding message is set without a null check, unlike the header above.
        welcomeMessage.setText(nowInfo.getOnboardingMessage());

        Button button = (Button) view.findViewById(R.id.welcomeButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent is resolved at click time, so the listener holds no reference to it
                // between clicks.
                Fragment parent = getParentFragment();
                if (parent instanceof OnMyChartNowWelcomeFragmentDismissedListener) {
                    ((OnMyChartNowWelcomeFragmentDismissedListener) parent).OnMyChartNowWelcomeFragmentDismissed();
                }
            }
        });

        return view;
    }
}
