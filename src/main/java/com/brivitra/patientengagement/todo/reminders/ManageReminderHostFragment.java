/*
 * Hosts the reminder settings screen and links a data fragment and a display fragment, which it
 * adds as children of one container. Reads and saves from the display go to the data fragment, and
 * load and save callbacks from the data fragment go back to the display. It also brokers the time
 * picker: it stores the listener that asked for it, shows a TimePickerFragment with itself as that
 * picker's listener, and forwards the pick and the dismissal. Opening the reminder schedule pushes
 * another fragment onto the back stack and hides this display from accessibility until onResult
 * restores it. On stop it reports OK or CANCEL to the to-do host fragment.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.ToDoShared;
import com.brivitra.patientengagement.todo.shared.TimePickerFragment;
import com.brivitra.patientengagement.todo.tasks.IToDoHost;

import java.util.Date;

public class ManageReminderHostFragment extends Fragment
        implements NotificationSettingsDataFragment.IDataCallback,
        NotificationSettingsDisplayFragment.IDataProvider,
        NotificationSettingsDisplayFragment.ITimePickerProvider,
        TimePickerFragment.ITimePickerListener,
        IToDoHost {
    public static String TAG = "ToDo.reminders.ManageReminderHostFragment";
    private static String TAG_FRAGMENT_TIMEPICKER = "ToDo.reminders.ManageReminderHostFragment.TimePicker";
    private NotificationSettingsDataFragment _notificationSettingsDataFragment;
    private NotificationSettingsDisplayFragment _notificationSettingsDisplayFragment;
    /**
     * The listener of the pending picker request; it is cleared when the picker is dismissed.
     */
    private TimePickerFragment.ITimePickerListener _timePickerListener;
    /**
     * Set by a save request or by an OK result from the schedule screen; onStop reads it to pick
     * OK over CANCEL.
     */
    private boolean settingUpdated = false;

    public static Fragment getInstance(PatientContext patientContext) {
        Fragment hostFragment = new ManageReminderHostFragment();
        Bundle bundle = new Bundle();
        // The patient context travels in the arguments bundle, so it is still there after the
        // fragment is recreated.
        bundle.putParcelable("ToDo_PatientContext", patientContext);
        hostFragment.setArguments(bundle);
        return hostFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    private PatientContext getPatientContext() {
        PatientContext patientContext = null;
        // Returns null when there are no arguments or the key is missing, and the child fragments
        // are then created with a null context.
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            patientContext = getArguments().getParcelable("ToDo_PatientContext");
        }
        return patientContext;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, before any child can call the forwarding methods, so both fragment
        // fields are already set when those methods use them.
        addFragment();
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_cpn_manage_reminders_activity, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.wp_todo_personalize_reminder_act_title);
    }

    @Override
    public void onResult(ToDoShared.ToDoHostType destination, ToDoShared.ToDoHostResultType result, Intent data) {
        // Called when the schedule screen returns: it restores the title and the accessibility
        // that didLaunchReminderSchedule turned off.
        getActivity().setTitle(getString(R.string.wp_todo_personalize_reminder_act_title));
        updateAccessibility(true);
        switch (destination) {
            case MANAGE_REMINDER_SCHEDULE_HOST:
                // An OK from the schedule screen counts as a settings change for the report sent
                // in onStop.
                if (result == ToDoShared.ToDoHostResultType.OK) {
                    settingUpdated = true;
                }
                break;
        }
    }

    private void addFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        String notificationSettingsDataFragmentTag = ".companion.ManageReminderActivity_notificationSettingsDataFragment";
        // Lookup by tag reuses children that the child fragment manager restored after recreation,
        // so they are not added twice.
        _notificationSettingsDataFragment = (NotificationSettingsDataFragment) fragmentManager.findFragmentByTag(notificationSettingsDataFragmentTag);
        if (_notificationSettingsDataFragment == null) {
            _notificationSettingsDataFragment = NotificationSettingsDataFragment.newInstance(getPatientContext());
        }

        if (!_notificationSettingsDataFragment.isAdded()) {
            transaction.add(R.id.wp_cpn_manage_reminders_fragment, _notificationSettingsDataFragment, notificationSettingsDataFragmentTag);
        }

        String notificationSettingsDisplayFragmentTag = ".companion.ManageReminderActivity_notificationSettingsDisplayFragment";
        _notificationSettingsDisplayFragment = (NotificationSettingsDisplayFragment) fragmentManager.findFragmentByTag(notificationSettingsDisplayFragmentTag);
        if (_notificationSettingsDisplayFragment == null) {
            _notificationSettingsDisplayFragment = NotificationSettingsDisplayFragment.newInstance(getPatientContext());
        }

        if (!_notificationSettingsDisplayFragment.isAdded()) {
            transaction.add(R.id.wp_cpn_manage_reminders_fragment, _notificationSettingsDisplayFragment, notificationSettingsDisplayFragmentTag);
        }

        // On a restored instance both children are already added, the transaction is empty, and
        // nothing is committed.
        if (!transaction.isEmpty()) {
            transaction.commit();
            fragmentManager.executePendingTransactions(); //Ensure the fragments are added right away
        }
    }

    private void updateAccessibility(boolean displayView) {
        if (displayView) {
            // AUTO exposes the display again; NO_HIDE_DESCENDANTS below hides it and all its
            // children from screen readers while the schedule screen covers it.
            if (_notificationSettingsDisplayFragment != null && _notificationSettingsDisplayFragment.getView() != null) {
                _notificationSettingsDisplayFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }
        } else {
            if (_notificationSettingsDisplayFragment != null && _notificationSettingsDisplayFragment.getView() != null) {
                _notificationSettingsDisplayFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removes every menu item, so this screen shows no option items.
        menu.clear();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The to-do host is looked up by tag in the same fragment manager; if it is absent or is
        // not an IToDoHost, nothing is reported.
        Fragment hostFragment = getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
        if (hostFragment != null && hostFragment instanceof IToDoHost) {
            // For example, a saved setting or an OK from the schedule screen reports OK, and
            // leaving without either reports CANCEL.
            if (settingUpdated) {
                ((IToDoHost) hostFragment).onResult(ToDoShared.ToDoHostType.MANAGE_REMINDER_HOST, ToDoShared.ToDoHostResultType.OK, null);
            } else {
                ((IToDoHost) hostFragment).onResult(ToDoShared.ToDoHostType.MANAGE_REMINDER_HOST, ToDoShared.ToDoHostResultType.CANCEL, null);
            }
        }
    }

    @Override
    public int getDataLoadStatus() {
        // Each getter passes through to the data fragment, which holds the loaded settings.
        return _notificationSettingsDataFragment.getDataLoadStatus();
    }

    @Override
    public boolean getIsReceiveReminders() {
        return _notificationSettingsDataFragment.getIsReceiveReminders();
    }

    @Override
    public boolean getIsUseDailyDigest() {
        return _notificationSettingsDataFragment.getIsUseDailyDigest();
    }

    @Override
    public Date getDailyDigestTimeUTC() {
        return _notificationSettingsDataFragment.getDailyDigestTimeUTC();
    }

    @Override
    public void saveNotificationSettings(boolean isReceiveReminders, boolean isUseDailyDigest,
                                         Date dailyDigestTimeUTC) {
        // Marked when the save is requested, not when the data fragment confirms it through
        // onNotificationSettingsSaved.
        settingUpdated = true;
        _notificationSettingsDataFragment.saveNotificationSettings(isReceiveReminders, isUseDailyDigest, dailyDigestTimeUTC);
    }

    @Override
    public void didLaunchReminderSchedule() {
        Fragment reminderScheduleFragment = ManageReminderScheduleHostFragment.getInstance(getPatientContext());
        // Adds the schedule screen over the parent's component frame and puts it on the back
        // stack, so Back returns here and onResult then restores this view.
        getFragmentManager().beginTransaction().add(R.id.wp_component_frame, reminderScheduleFragment).addToBackStack(null).commit();
        updateAccessibility(false);
    }

    @Override
    public void onNotificationSettingsLoaded() {
        // Load and save outcomes from the data fragment are handed straight to the display
        // fragment.
        _notificationSettingsDisplayFragment.onNotificationSettingsLoaded();
    }

    @Override
    public void onNotificationSettingsLoadFailed() {
        _notificationSettingsDisplayFragment.onNotificationSettingsLoadFailed();
    }

    @Override
    public void onNotificationSettingsSaved() {
        _notificationSettingsDisplayFragment.onNotificationSettingsSaved();
    }

    @Override
    public void onNotificationSettingsSaveFailed() {
        _notificationSettingsDisplayFragment.onNotificationSettingsSaveFailed();
    }

    @Override
    public void showTimePicker(int hours, int minutes, TimePickerFragment.ITimePickerListener listener) {
        // Only one pending requester is kept, so a new request replaces the previous listener.
        _timePickerListener = listener;
        TimePickerFragment fragment = TimePickerFragment.getInstance(hours, minutes, TimePickerFragment.AllowedTimeType.All, null);
        fragment.setAcceptButton(getString(R.string.wp_generic_ok));
        fragment.setRejectButton(getString(R.string.wp_todo_personalize_timepicker_cancel));
        // The host, not the requester, listens to the dialog, so every pick and dismissal passes
        // through the forwarding methods below.
        fragment.setListener(this);
        fragment.show(getFragmentManager(), TAG_FRAGMENT_TIMEPICKER);
    }

    @Override
    public boolean onTimePicked(TimePickerFragment dialog, int hours, int minutes) {
        if (_timePickerListener != null) {
            // Returns the requester's own verdict; with no stored listener, the pick is accepted
            // with true.
            return _timePickerListener.onTimePicked(dialog, hours, minutes);
        }

        return true;
    }

    @Override
    public void onTimeDismissed(boolean wasCancelled) {
        if (_timePickerListener != null) {
            _timePickerListener.onTimeDismissed(wasCancelled);
            // Cleared after forwarding, so a later pick without a new request reaches no stale
            // listener.
            _timePickerListener = null;
        }
    }
}
