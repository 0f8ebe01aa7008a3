/*
 * Dialog fragment that lists the alerts cached by the AlertsManager singleton, built once when its
 * view is created. The host activity must implement IAlertListener, which onAttach checks. A
 * tapped alert can then switch the session to the alert's patient before its activity is started.
 * Web-only alerts are removed from the list and, in 2016 Alerts mode, replaced by a single alert
 * that jumps to the web. Tapping a web-only alert builds a site URL asynchronously and opens a
 * browser. In onResume the window is measured to fit its content within the screen and pinned
 * below the action bar at the top start edge.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.alerts.AlertUtil;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.alerts.AlertsService;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.alerts.models.NewFeatureAlert;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.PatientDisplayManager;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiUtil;
import epic.mychart.android.library.utilities.WebUtil;
import epic.mychart.android.library.webapp.WebPageService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * DialogFragment for displaying alerts.
 */
@SuppressWarnings("WeakerAccess")
public class AlertDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDetach; onClick relies on it, so taps are only handled
     * while the fragment is attached.
     */
    private IAlertListener _listener;
    /**
     * Container that the loading, empty or alert row layouts are added to; assigned in
     * onCreateView before updateAlertView runs.
     */
    ViewGroup _alertsViewGroup;
    /**
     * Set when a push notification registration row is added; onDismiss reads it to dismiss that
     * local alert type.
     */
    boolean _displayingPushRegistration;

    public static AlertDialogFragment newInstance() {
        return new AlertDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Failing here at attach time exposes a host without the listener at once, rather than on
        // the first tap.
        if (context instanceof IAlertListener) {
            _listener = (IAlertListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + IAlertListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog has no title bar and uses the library's light notification dialog style.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.WP_Compat_Dialog_Light_Notification);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.wp_spr_main_alert_fragment, container, false);
        _alertsViewGroup = (LinearLayout) view.findViewById(R.id.wp_fragment_main_alert_root);
        // Must run after _alertsViewGroup is assigned, because every row is added to it.
        updateAlertView();
        return view;
    }

    private void updateAlertView() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // While alerts are still loading, the loading layout is added first, and any alert rows or
        // the empty layout are added after it.
        if (AlertsManager.getInstance().isLoadingAlerts()) {
            inflater.inflate(R.layout.wp_loading_dialog, _alertsViewGroup);
        }

        // The list is checked before blank alerts are pruned, so a list holding only blank alerts
        // ends with neither rows nor the empty layout.
        if (!getAlerts().isEmpty()) {
            createAlertViews(inflater, _alertsViewGroup, getAlerts());
        } else {
            inflater.inflate(R.layout.wp_spr_main_alert_empty_fragment, _alertsViewGroup);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizing waits for onResume because it measures the dialog window's decor view, which
        // holds the inflated content by then.
        setDialogLayoutParams();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        _listener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only dismisses the registration alert when this dialog actually showed it.
        if (_displayingPushRegistration) {
            AlertsManager.getInstance().dismissLocalAlertType(getActivity(), Session.getCurrentPatient(), AlertType.PUSH_NOTIFICATION_REGISTRATION);
        }
    }

    /**
     * If the tapped Alert is a Web-Only Alert, we'll launch the MyChart homepage in whatever browser is available.
     * <p/>
     * Otherwise, alerts with an Activity Intent will be routed there, and alerts without one do nothing.
     */
    @Override
    public void onClick(View v) {
        // The alert was stored on the row by AlertView's constructor; only rows that AlertView
        // made clickable reach this handler.
        Alert alert = (Alert) v.getTag(AlertView.KEY_TAG_ALERT);
        if (alert.getAlertType() == AlertType.WEB_ONLY) {
            launchMyChartWebsite();
        } else {
            // A negative index means the alert belongs to no particular patient, so no switch is
            // made for it.
            int patientIndex = alert.getPatientIndex();
            Intent intent = alert.getActivityIntent(getContext());

            // If the alert doesn't have an intent, it doesn't do anything when tapped.
            if (intent != null) {
                // New feature alerts are opened in the context of the first patient.
                if (alert instanceof NewFeatureAlert && Session.getPatientIndex() != 0) {
                    _listener.switchToPatientAtIndex(0);
                } else if (patientIndex >= 0 && Session.getPatientIndex() != patientIndex) {
                    // If we're not in context of the patient that the alert is for, change it.
                    _listener.switchToPatientAtIndex(alert.getPatientIndex());
                }

                // Any patient switch is requested before the activity starts, and the dialog
                // closes only when an intent was launched.
                startActivity(intent);
                dismiss();
            }
        }
    }

    /**
     * Implemented by the host activity so the dialog can ask it to change the current patient.
     */
    public interface IAlertListener {
        void switchToPatientAtIndex(int patientIndex);
    }

    /**
     * Edits the given list in place: web-only alerts are consolidated and blank alerts removed
     * before rows are built.
     */
    private void createAlertViews(LayoutInflater inflater, ViewGroup container, List<Alert> alerts) {
        // Alerts prior to 2016 Alerts are "Web-Only" Alerts, and we only want to show one of them in "2016 Alerts" mode.
        consolidateWebOnlyAlerts(getContext(), alerts);
        // Always remove blank alerts.
        for (int i = alerts.size() - 1; i >= 0; i--) {
            // The loop runs from the end, so removing index i never shifts entries that have not
            // been checked yet.
            if (StringUtils.isNullOrWhiteSpace(alerts.get(i).getDisplayString(getContext()))) {
                alerts.remove(i);
            }
        }

        // Nothing is added when pruning empties the list.
        if (alerts.isEmpty()) {
            return;
        }

        // Iterate through the new list of alerts to create views.
        for (Alert alert : alerts) {
            // This fragment is passed as the click listener, so row taps arrive in onClick.
            AlertView alertView = new AlertView(getContext(), inflater, container, alert, this);
            container.addView(alertView.getView());

            // Records that a push registration alert was shown, for onDismiss.
            if (alert.getAlertType() == AlertType.PUSH_NOTIFICATION_REGISTRATION) {
                _displayingPushRegistration = true;
            }
        }
    }

    /**
     * Removes the Web-Only Alerts and, in "2016 Alerts" mode, replaces them with a single alert that jumps to the web.
     */
    public static void consolidateWebOnlyAlerts(Context context, List<Alert> alerts) {
        // The returned set holds the patient indices that had web-only alerts, so each patient
        // appears at most once.
        Set<Integer> indices = AlertUtil.removeWebOnlyAlerts(alerts);
        addAlertForWebOnlyAlerts(context, alerts, indices);
    }

    private static void addAlertForWebOnlyAlerts(Context context, List<Alert> alerts, Set<Integer> webOnlyAlerts) {
        // When 2016 alerts are off, web-only alerts are only removed and nothing replaces them.
        if (!webOnlyAlerts.isEmpty() && AlertsService.is2016AlertsEnabled()) {
            List<String> nicknames = new ArrayList<>();
            // Assemble the nicknames of all of the patients with missed Web-Only Alerts.
            for (int patientIndex : webOnlyAlerts) {
                PatientAccess patient = Session.getPatientAtIndex(patientIndex);
                // Refusal patients get their display name from PatientDisplayManager instead of a
                // nickname.
                String name = patient.isRefusalPatient() ? PatientDisplayManager.getNameForRefusalPatient(context, patient, true) : patient.getNickname();
                nicknames.add(name);
            }
            // The single jump-to-web alert is appended after all remaining alerts.
            alerts.add(AlertUtil.makeJumpToWebAlert(context, nicknames, -1));
        }
    }

    private List<Alert> getAlerts() {
        return AlertsManager.getInstance().getAllCachedAlerts();
    }

    /**
     * Example: a 1080x1920 screen with a 48 px margin, a 168 px action bar and a 72 px status bar
     * caps the dialog at 1032x1632. The decor view is measured within that cap, and its measured
     * size becomes the window size.
     */
    private void setDialogLayoutParams() {
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

        Point screenSize = getScreenSize();

        float actionBarSize = UiUtil.getDimensionFromAttribute(getContext(), android.R.attr.actionBarSize);
        float screenMargin = getResources().getDimension(R.dimen.wp_general_mintouchable);

        Point dialogSize = getDialogSize(getMaxDialogWidth(screenSize, screenMargin),
                getMaxDialogHeight(screenSize, actionBarSize, screenMargin));

        // Set dialog width using dialogSize.x
        params.width = dialogSize.x;
        params.height = dialogSize.y;
        // The dialog is anchored to the top-left, or to the top-right in right-to-left layouts.
        if (!getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            params.gravity = Gravity.TOP | Gravity.LEFT;
        } else {
            params.gravity = Gravity.TOP | Gravity.RIGHT;
        }

        // Clearing the dim flag leaves the screen behind the dialog undimmed.
        params.flags = params.flags & ~WindowManager.LayoutParams.FLAG_DIM_BEHIND; //Ensure dim is off
        // With top gravity, the y offset equals the action bar height, so the dialog sits just
        // below the action bar.
        params.y = Math.round(actionBarSize);

        getDialog().getWindow().setAttributes(params);
    }

    private int getMaxDialogWidth(Point screenSize, float screenMargin) {
        return Math.round(screenSize.x - screenMargin);
    }

    /**
     * Max height leaves room for the action bar, the screen margin and the status bar.
     */
    private int getMaxDialogHeight(Point screenSize, float actionBarSize, float screenMargin) {
        int statusBarHeight = getStatusBarHeight();
        return Math.round(screenSize.y - actionBarSize - screenMargin - statusBarHeight);
    }

    @NonNull
    private Point getScreenSize() {
        // Size of the default display as reported by Display.getSize.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    private Point getDialogSize(int maxWidth, int maxHeight) {
        View decorVIew = getDialog().getWindow().getDecorView();
        // AT_MOST lets the dialog shrink to its content while never exceeding the computed
        // maximums.
        decorVIew.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));

        Point dialogSize = new Point();

        dialogSize.y = decorVIew.getMeasuredHeight();
        dialogSize.x = decorVIew.getMeasuredWidth();

        return dialogSize;
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; an id of 0 means no such
        // resource, and the height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId != 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    private void launchMyChartWebsite()  {
        // The callbacks arrive later, so the dialog stays open until the URL is ready. On failure
        // a toast is shown and the dialog stays open.
        WebPageService.createMyChartUrlForMode("localeawaremainpage", "", Collections.emptyMap(), 0, new WebPageService.ICreateMyChartUrlCallback() {
            @Override
            public void onUrlCreated(WebPageService.IMyChartUrlResponse response) {
                WebUtil.launchBrowser(getActivity(), response.getMyChartUrl());
                // This is a web-only alert, so we'll need to refresh all the alerts if the user comes back.
                Session.setRefreshAllAlertsOnResume(true);
                dismiss();
            }

            @Override
            public void onUrlCreationFailed(CallInformation callInfo) {
                Toast.makeText(getContext(), R.string.wp_error_cannot_launch_web, Toast.LENGTH_LONG).show();
            }
        });
    }
}
