/*
 * Hosts the Now screen for one patient. Once its view exists, it asks the component API for the
 * current NowInfo. It then fills its child containers with a header or welcome fragment, one
 * activity-menu fragment and any widget fragments. The patient context travels in the fragment
 * arguments. The loaded NowInfo is kept in a field because the welcome-dismissal path and the menu
 * header read it later. Whether the welcome or the plain header appears depends on a per-context,
 * per-encounter flag in private SharedPreferences; dismissing the welcome sets that flag and swaps
 * in the header with a transition.
 */
package com.brivitra.patientengagement.mychartnow;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A {@link Fragment} subclass used to display the MyChart Now feature.
 * Use the {@link MyChartNowFragment#getInstance} factory method to
 * create an instance of this fragment.
 */
public class MyChartNowFragment extends Fragment implements MyChartNowWelcomeFragment.OnMyChartNowWelcomeFragmentDismissedListener {

    /**
     * Name of the private SharedPreferences file that holds the welcome-dismissed flags read and
     * written below.
     */
    private static final String MY_CHART_NOW_PREFS = "MyChartNow";

    /**
     * Each full key is this prefix, then the context's uniqueIdentifier, an underscore and the
     * encounter identifier; for an inpatient encounter whose identifier is 42, the key ends in
     * INPATIENT_42.
     */
    private static final String WELCOME_MESSAGE_DISMISSED_PREFS_PREFIX = "com.brivitra.patientengagement.mychartnow.welcomeMessageDismissed_";

    private static final String KEY_PATIENT_CONTEXT = "MyChartNowFragment.KEY_PATIENT_CONTEXT";

    /**
     * Stays null until a NowInfo arrives while a patient context is present;
     * shouldShowWelcomeMessage, setWelcomeMessageDismissed and addMenuFeatureFragment all read it
     * afterwards.
     */
    private NowInfo _nowInfo;

    /**
     * Factory method used to create new MyChartNowFragment instances.
     *
     * @return A new instance of MyChartNowFragment.
     */
    public static Fragment getInstance(PatientContext patientContext) {
        Fragment fragment = new MyChartNowFragment();
        // The patient context goes into the arguments Bundle because the framework recreates
        // fragments through the empty constructor and restores only their arguments.
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    public MyChartNowFragment() {
        // Required empty public constructor
    }

    @Nullable
    private PatientContext getPatientContext() {
        // Null when the fragment was built without arguments, for example through the plain
        // constructor instead of getInstance.
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.wp_mychart_now_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The provider may have no API registered for this key; a default instance is built then,
        // so a request is made either way.
        @SuppressWarnings("unchecked")
        MyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getComponentAPIProvider()
                .get(ComponentAPIKey.MyChartNow, MyChartNowComponentAPI.class);
        if (myChartNowComponentAPI == null) {
            myChartNowComponentAPI = new MyChartNowComponentAPI();
        }

        // The request completes asynchronously; data goes to onNowInfoLoaded and failures go to
        // handleWebServiceError.
        myChartNowComponentAPI.getMyChartNowContext(getPatientContext(), new OnWebServiceCompleteListener<NowInfo>() {
            @Override
            public void onWebServiceComplete(NowInfo nowInfo) {
                onNowInfoLoaded(nowInfo);
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                handleWebServiceError(e);
            }
        });
    }

    private void handleWebServiceError(WebServiceFailedException e) {
        // Only a host context implementing IComponentHost is told; when the fragment is detached,
        // getContext() is null and the error is dropped.
        if (getContext() instanceof IComponentHost) {
            ((IComponentHost)getContext()).handleWebServiceTaskFailed(e);
        }
    }

    /**
     * May run after the view or arguments are gone, so the patient context and the root view are
     * both checked before anything is built.
     */
    private void onNowInfoLoaded(NowInfo nowInfo) {
        PatientContext patientContext = getPatientContext();
        NowEncounter nowEncounter = nowInfo.getEncounter();
        if (patientContext == null) {
            return;
        }

        _nowInfo = nowInfo;
        View root = getView();
        if (root == null) {
            return;
        }

        // The encounter is registered with the shared ContextProvider first so that the getContext
        // lookup on the next line can find a BedsideContext for it; without one, nothing is added.
        ContextProvider.get().updateEncounters(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(), Collections.singletonList(nowEncounter));
        BedsideContext encounterContext = ContextProvider.get().getContext(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(), nowEncounter);
        if (encounterContext == null) {
            return;
        }

        ImageView backgroundBanner = (ImageView) root.findViewById(R.id.backgroundBanner);
        backgroundBanner.setImageResource(nowInfo.getEncounter().getBackgroundBanner());
        Drawable d = backgroundBanner.getDrawable();
        if (d != null) {
            // Auto-mirroring flips the banner drawable in right-to-left layouts.
            d.setAutoMirrored(true);
        }

        ArrayList<Feature> menuFeatures = new ArrayList<>();
        ArrayList<Feature> widgetFeatures = new ArrayList<>();
        // A feature becomes a widget only when it has an activity that reports itself as a widget;
        // features with no activity land in the menu list.
        for (Feature feature : nowEncounter.getFeatures()) {
            if (feature.getActivity() != null && feature.getActivity().isWidget()) {
                widgetFeatures.add(feature);
            } else {
                menuFeatures.add(feature);
            }
        }

        // All child fragments go into one transaction so they appear together;
        // commitAllowingStateLoss lets the commit proceed even if the host has already saved its
        // state.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // The welcome and the header share one holder, so replace leaves exactly one of them
        // showing.
        if (shouldShowWelcomeMessage(nowInfo.getEncounter().getNowContextID())) {
            addWelcomeFragment(transaction, nowInfo);
        } else {
            addHeaderFragment(transaction, nowInfo);
        }
        addMenuFeatureFragment(transaction, patientContext, encounterContext, menuFeatures);
        for (Feature widget : widgetFeatures) {
            addWidgetFeatureFragment(transaction, patientContext, encounterContext, widget);
        }

        transaction.commitAllowingStateLoss();
    }

    private void addWelcomeFragment(FragmentTransaction transaction, NowInfo nowInfo) {
        Fragment fragment = MyChartNowWelcomeFragment.getInstance(getPatientContext(), nowInfo);
        transaction.replace(R.id.header_fragment_holder, fragment);
    }

    private void addHeaderFragment(FragmentTransaction transaction, NowInfo nowInfo) {
        Fragment fragment = MyChartNowHeaderFragment.getInstance(getPatientContext(), nowInfo);
        transaction.replace(R.id.header_fragment_holder, fragment);
    }

    /**
     * Only CareTeam has a holder of its own; any other widget activity falls through the switch
     * and is not added, and a null launch fragment is skipped.
     */
    private void addWidgetFeatureFragment(FragmentTransaction transaction, PatientContext patientContext, EncounterContext encounterContext, Feature widget) {
        switch (widget.getActivity()) {
            case CareTeam:
                Fragment careTeamFragment = widget.getActivity().getLaunchFragment(patientContext, encounterContext);
                if (careTeamFragment != null) {
                    transaction.replace(R.id.care_team_widget_fragment_holder, careTeamFragment);
                }
                break;
        }
    }

    private void addMenuFeatureFragment(FragmentTransaction transaction, PatientContext patientContext, EncounterContext encounterContext, ArrayList<Feature> menuFeatures) {
        // The header text stays null unless the stored NowInfo, its encounter and its context ID
        // are all present.
        CharSequence activityHeader = null;
        NowInfo nowInfo = _nowInfo;
        if (nowInfo != null) {
            NowEncounter nowEncounter = nowInfo.getEncounter();
            if (nowEncounter != null) {
                NowContextID nowContextID = nowEncounter.getNowContextID();
                if (nowContextID != null) {
                    activityHeader = nowContextID.getActivityHeader(getContext(), patientContext);
                }
            }
        }
        Fragment fragment = MyChartNowActivityFragment.getInstance(patientContext, encounterContext, menuFeatures, activityHeader);
        transaction.replace(R.id.activity_fragment_holder, fragment);
    }

    private boolean shouldShowWelcomeMessage(NowContextID nowContextID) {
        // Any missing context, context ID or encounter shows the welcome; otherwise it shows until
        // the stored flag for this key is true.
        if (getContext() == null || nowContextID == null || _nowInfo.getEncounter() == null) {
            return true;
        }

        SharedPreferences mcnPrefs = getContext().getSharedPreferences(MY_CHART_NOW_PREFS, Context.MODE_PRIVATE);
        return !mcnPrefs.getBoolean(WELCOME_MESSAGE_DISMISSED_PREFS_PREFIX + nowContextID.uniqueIdentifier() + "_" + _nowInfo.getEncounter().getIdentifier(), false);
    }

    private void setWelcomeMessageDismissed() {
        // Does nothing without a context or loaded data, so the welcome stays on screen in that
        // case.
        if (getContext() == null || _nowInfo == null || _nowInfo.getEncounter() == null) {
            return;
        }

        NowEncounter nowEncounter = _nowInfo.getEncounter();
        if (nowEncounter == null) {
            return;
        }

        NowContextID nowContextID = nowEncounter.getNowContextID();
        if (nowContextID == null) {
            return;
        }

        SharedPreferences mcnPrefs = getContext().getSharedPreferences(MY_CHART_NOW_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mcnPrefs.edit();
        editor.putBoolean(WELCOME_MESSAGE_DISMISSED_PREFS_PREFIX + nowContextID.uniqueIdentifier() + "_" + _nowInfo.getEncounter().getIdentifier(), true);
        // apply writes to disk in the background, while the in-memory value is visible to the next
        // read at once.
        editor.apply();

        // Animates the layout change from the header swap across the whole root view; skipped when
        // the view is gone.
        if (this.getView() != null && this.getView().getRootView() != null) {
            Transition transition = TransitionInflater.from(getContext()).inflateTransition(R.transition.wp_header_transition);
            TransitionManager.beginDelayedTransition((ViewGroup) this.getView().getRootView(), transition);
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // The first animator runs on the incoming header, the second on the outgoing welcome.
        transaction.setCustomAnimations(R.animator.wp_header_fade_in, R.animator.wp_header_fade_out);
        addHeaderFragment(transaction, _nowInfo);
        transaction.commit();
    }

    /**
     * Reached from the welcome fragment's button, which finds this fragment through
     * getParentFragment.
     */
    @Override
    public void OnMyChartNowWelcomeFragmentDismissed() {
        setWelcomeMessageDismissed();
    }
}
