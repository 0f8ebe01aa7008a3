/*
 * Shows a patient's reminder notification settings: an on/off row, a choice between reminding when
 * tasks are due or once daily, the daily time, and a link to the reminder schedule. The parent
 * fragment must implement both nested interfaces; it supplies the current values, performs every
 * save and opens the time picker. onViewCreated binds the views, applies theme colours and
 * proxy-aware texts, then draws the state that matches the provider's load status. A tap on a
 * settings row blocks further taps, shows a spinner and asks the provider to save. The public load
 * and save callbacks then redraw everything through onNotificationSettingsLoaded, which re-enables
 * the rows only when the patient context may edit its own settings.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.shared.TimePickerFragment;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

import java.util.Calendar;
import java.util.Date;

public class NotificationSettingsDisplayFragment extends Fragment implements View.OnClickListener, TimePickerFragment.ITimePickerListener {
    /**
     * Contract the parent fragment fulfils. It holds the current settings and persists changes. A
     * load status of 1 means loaded and -1 means failed; onViewCreated treats any other value as
     * still loading.
     */
    interface IDataProvider {
        int getDataLoadStatus();
        boolean getIsReceiveReminders();
        boolean getIsUseDailyDigest();
        Date getDailyDigestTimeUTC();
        void saveNotificationSettings(boolean receiveReminders, boolean useDailyDigest, Date dailyDigestTimeUTC);
        void didLaunchReminderSchedule();
    }

    /**
     * The parent shows the picker. The chosen time comes back through onTimePicked on the callback
     * passed in, which is this fragment.
     */
    interface ITimePickerProvider {
        void showTimePicker(int hour, int minute, TimePickerFragment.ITimePickerListener callback);
    }

    public static final String TAG = ".companion.ManageReminderActivity_notificationSettingsDisplayFragment";

    private IDataProvider _dataProvider;
    private ITimePickerProvider _timePickerProvider;
    /**
     * Gates the four settings rows in onClick. Each save tap clears it, and
     * disableNotificationSettingRows clears it too. Only enableNotificationSettingRows sets it, so
     * a second save cannot start before the screen is redrawn. The schedule link row is not gated.
     */
    private boolean _isNotificationSettingsTouchable;

    private ViewGroup _root;
    private View _onoffSection;
    private TextView _onoffFooter;
    private View _onoffRow;
    private ImageView _onoffIcon;
    private ProgressBar _onoffLoadIcon;
    private TextView _onoffLabel;
    private CompoundButton _onoffToggle;

    private View _frequencySection;
    private TextView _frequencyTitle;
    private TextView _frequencyFooter;
    private View _whenDueRow;
    private ImageView _whenDueCheckIcon;
    private ProgressBar _whenDueLoadIcon;
    private TextView _whenDueLabel;
    private View _dailyDigestRow;
    private ImageView _dailyDigestCheckIcon;
    private ProgressBar _dailyDigestLoadIcon;
    private TextView _dailyDigestLabel;
    private View _dailyDigestTimeRow;
    private TextView _dailyDigestTimeLabel;
    private TextView _dailyDigestTimeDetailLabel;
    private ProgressBar _dailyDigestTimeLoadIcon;

    private TextView _scheduleFooter;
    private View _scheduleLinkRow;
    private TextView _scheduleLinkLabel;

    /**
     * The patient context is stored under the same key that getPatientContext reads back.
     */
    public static NotificationSettingsDisplayFragment newInstance(PatientContext patientContext){
        NotificationSettingsDisplayFragment fragment = new NotificationSettingsDisplayFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        Fragment parentFragment = getParentFragment();

        if(!(parentFragment instanceof IDataProvider)){
            throw new IllegalArgumentException(parentFragment.toString() + " must implement " + IDataProvider.class.getName() );
        }
        _dataProvider = (IDataProvider)parentFragment;

        if(!(parentFragment instanceof ITimePickerProvider)){
            throw new IllegalArgumentException(parentFragment.toString() + " must implement " + ITimePickerProvider.class.getName() );
        }
        _timePickerProvider = (ITimePickerProvider)parentFragment;
    }

    @Override
    public void onDetach(){
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        // The view is inflated without attaching it to the container. _root is kept so that
        // onViewCreated can apply the theme background to it.
        _root = (ViewGroup)inflater.inflate(R.layout.wp_cpn_reminders_notification_settings_fragment, container, false);
        _root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        return _root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        _onoffSection = view.findViewById(R.id.wp_notification_settings_onoff_section);
        _onoffFooter = (TextView)view.findViewById(R.id.wp_notification_settings_onoff_footer);
        _onoffRow = view.findViewById(R.id.wp_notification_settings_onoff_row);
        _onoffIcon = (ImageView)view.findViewById(R.id.wp_notification_settings_onoff_icon);
        _onoffLoadIcon = (ProgressBar)view.findViewById(R.id.wp_notification_settings_onoff_loading_icon);
        _onoffLabel = (TextView)view.findViewById(R.id.wp_notification_settings_onoff_label);
        _onoffToggle = (CompoundButton)view.findViewById(R.id.wp_notification_settings_onoff_toggle);

        _frequencySection = view.findViewById(R.id.wp_notification_settings_frequency_section);
        _frequencyTitle = (TextView)view.findViewById(R.id.wp_notification_settings_frequency_header);
        _frequencyFooter = (TextView)view.findViewById(R.id.wp_notification_settings_frequency_footer);
        _whenDueRow = view.findViewById(R.id.wp_notification_settings_when_due_row);
        _whenDueCheckIcon = (ImageView)view.findViewById(R.id.wp_notification_settings_when_due_checkmark);
        _whenDueLoadIcon = (ProgressBar)view.findViewById(R.id.wp_notification_settings_when_due_loading_icon);
        _whenDueLabel = (TextView)view.findViewById(R.id.wp_notification_settings_when_due_label);
        _dailyDigestRow = view.findViewById(R.id.wp_notification_settings_daily_digest_row);
        _dailyDigestCheckIcon = (ImageView)view.findViewById(R.id.wp_notification_settings_daily_digest_checkmark);
        _dailyDigestLoadIcon = (ProgressBar)view.findViewById(R.id.wp_notification_settings_daily_digest_loading_icon);
        _dailyDigestLabel = (TextView)view.findViewById(R.id.wp_notification_settings_daily_digest_label);
        _dailyDigestTimeRow = view.findViewById(R.id.wp_notification_settings_time_row);
        _dailyDigestTimeLabel = (TextView)view.findViewById(R.id.wp_notification_settings_daily_time_label);
        _dailyDigestTimeDetailLabel = (TextView)view.findViewById(R.id.wp_notification_settings_daily_time_detail_label);
        _dailyDigestTimeLoadIcon = (ProgressBar)view.findViewById(R.id.wp_notification_settings_time_loading_icon);

        _scheduleFooter = (TextView)view.findViewById(R.id.wp_notification_settings_schedule_footer);
        _scheduleLinkRow = view.findViewById(R.id.wp_notification_settings_schedule_link_row);
        _scheduleLinkLabel = (TextView)view.findViewById(R.id.wp_notification_settings_schedule_link_label);

        // All five rows share one listener, and onClick tells them apart by view id.
        _onoffRow.setOnClickListener(this);
        _whenDueRow.setOnClickListener(this);
        _dailyDigestRow.setOnClickListener(this);
        _dailyDigestTimeRow.setOnClickListener(this);
        _scheduleLinkRow.setOnClickListener(this);

        // Update the background color
        if (ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() != null && ContextProvider.get().getContext().getOrganization().getTheme() != null) {
            IPEOrganization organization = ContextProvider.get().getContext().getOrganization();
            _root.setBackgroundColor(organization.getTheme().getBackgroundColor());
        }

        // Texts must be set before any state is drawn, because onNotificationSettingsLoaded copies
        // the text of _dailyDigestLabel or _whenDueLabel into the frequency title hint.
        setupOnoffSectionTexts();
        setupFrequencySectionTexts();
        setupScheduleSectionTexts();

        // A load status of 1 means the settings have already been loaded
        if(_dataProvider.getDataLoadStatus() == 1) {
            onNotificationSettingsLoaded();
        } else {
            // Until the provider reports a load, the rows stay disabled, the on/off row shows a
            // spinner with the toggle off, and the frequency section is hidden.
            disableNotificationSettingRows();
            _onoffIcon.setVisibility(View.INVISIBLE);
            _onoffLoadIcon.setVisibility(View.VISIBLE);
            _onoffToggle.setChecked(false);
            _onoffFooter.setVisibility(View.GONE);
            _frequencySection.setVisibility(View.GONE);
            // A load that failed before this view existed shows its failure now.
            if (_dataProvider.getDataLoadStatus() == -1) {
                onNotificationSettingsLoadFailed();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (_dataProvider != null) {
            if (v.getId() == R.id.wp_notification_settings_onoff_row && _isNotificationSettingsTouchable) {
                _isNotificationSettingsTouchable = false;
                // The toggle is flipped before the save finishes. For example, with reminders on
                // the toggle turns off and the save carries receiveReminders=false. The next
                // redraw sets the toggle back from the provider's value.
                _onoffToggle.setChecked(!_onoffToggle.isChecked());
                _onoffIcon.setVisibility(View.INVISIBLE);
                _onoffLoadIcon.setVisibility(View.VISIBLE);
                _dataProvider.saveNotificationSettings(!_dataProvider.getIsReceiveReminders(), _dataProvider.getIsUseDailyDigest(), _dataProvider.getDailyDigestTimeUTC());
            } else if (v.getId() == R.id.wp_notification_settings_when_due_row && _isNotificationSettingsTouchable) {
                _isNotificationSettingsTouchable = false;
                _whenDueCheckIcon.setVisibility(View.INVISIBLE);
                _whenDueLoadIcon.setVisibility(View.VISIBLE);
                // Choosing when due saves useDailyDigest=false; the daily digest row below saves
                // true. The spinner replaces the tapped row's checkmark until the redraw.
                _dataProvider.saveNotificationSettings(_dataProvider.getIsReceiveReminders(), false, _dataProvider.getDailyDigestTimeUTC());
            } else if (v.getId() == R.id.wp_notification_settings_daily_digest_row && _isNotificationSettingsTouchable) {
                _isNotificationSettingsTouchable = false;
                _dailyDigestCheckIcon.setVisibility(View.INVISIBLE);
                _dailyDigestLoadIcon.setVisibility(View.VISIBLE);
                _dataProvider.saveNotificationSettings(_dataProvider.getIsReceiveReminders(), true, _dataProvider.getDailyDigestTimeUTC());
            } else if (v.getId() == R.id.wp_notification_settings_time_row && _isNotificationSettingsTouchable) {
                // Calendar.getInstance uses the default time zone. The picker therefore opens at
                // the local hour and minute of the stored instant.
                Calendar showTime = Calendar.getInstance();
                showTime.setTime(_dataProvider.getDailyDigestTimeUTC());
                int hour = showTime.get(Calendar.HOUR_OF_DAY);
                int minute = showTime.get(Calendar.MINUTE);
                _timePickerProvider.showTimePicker(hour, minute, this);
            } else if(v.getId() == R.id.wp_notification_settings_schedule_link_row){
                _dataProvider.didLaunchReminderSchedule();
            }
        }
    }

    @Override
    public boolean onTimePicked(TimePickerFragment fragment, int hour, int minute) {
        if (hour >= 0 && minute >= 0) {
            _isNotificationSettingsTouchable = false;
            _dailyDigestTimeDetailLabel.setVisibility(View.INVISIBLE);
            _dailyDigestTimeLoadIcon.setVisibility(View.VISIBLE);
            Calendar newDate = Calendar.getInstance();
            newDate.set(Calendar.HOUR_OF_DAY, hour);
            newDate.set(Calendar.MINUTE, minute);
            newDate.set(Calendar.SECOND, 0);
            _dataProvider.saveNotificationSettings(_dataProvider.getIsReceiveReminders(), _dataProvider.getIsUseDailyDigest(), newDate.getTime());
            return true;
        }
        return false;
    }

    public void onNotificationSettingsLoaded() {
        // Returns when views are not bound yet. _onoffSection is assigned only in onViewCreated,
        // so a callback arriving earlier is ignored, and onViewCreated draws the state itself.
        if(_onoffSection == null){
            return;
        }
        // Every spinner is hidden here, so this one call ends whichever save or load was pending.
        _onoffIcon.setVisibility(View.VISIBLE);
        _onoffLoadIcon.setVisibility(View.INVISIBLE);
        _whenDueLoadIcon.setVisibility(View.INVISIBLE);
        _dailyDigestLoadIcon.setVisibility(View.INVISIBLE);
        _dailyDigestTimeLoadIcon.setVisibility(View.INVISIBLE);
        _onoffToggle.setChecked(_dataProvider.getIsReceiveReminders());

        // Update sections based on loaded values
        if (_dataProvider.getIsReceiveReminders()) {
            _onoffFooter.setVisibility(View.GONE);
            _frequencySection.setVisibility(View.VISIBLE);

            if (_dataProvider.getIsUseDailyDigest()) {
                _dailyDigestCheckIcon.setVisibility(View.VISIBLE);
                _whenDueCheckIcon.setVisibility(View.INVISIBLE);
                _dailyDigestTimeRow.setVisibility(View.VISIBLE);
                _dailyDigestTimeDetailLabel.setVisibility(View.VISIBLE);
                // The stored Date is formatted with the app's time format for this activity, in
                // the device's default time zone.
                _dailyDigestTimeDetailLabel.setText(ToDoUtil.getTimeFormat(getActivity()).format(_dataProvider.getDailyDigestTimeUTC()));
                _frequencyTitle.setHint(_dailyDigestLabel.getText());
            } else {
                _dailyDigestCheckIcon.setVisibility(View.INVISIBLE);
                _whenDueCheckIcon.setVisibility(View.VISIBLE);
                _dailyDigestTimeRow.setVisibility(View.GONE);
                _frequencyTitle.setHint(_whenDueLabel.getText());
            }
        } else {
            // With reminders off, the footer explains how to turn them back on. A proxy context
            // gets the version that names the patient's nickname.
            _onoffFooter.setVisibility(View.VISIBLE);
            _frequencySection.setVisibility(View.GONE);
            if (getPatientContext() != null && getPatientContext().isPatientProxy()) {
                _onoffFooter.setText(String.format(getContext().getString(R.string.wp_todo_personalize_onoff_reminder_off_helptext_patient), getPatientContext().getPatient().getNickname()));
            } else {
                _onoffFooter.setText(R.string.wp_todo_personalize_onoff_reminder_off_helptext);
            }
        }

        // This check runs last so that its footer text replaces any text set above. Without
        // permission the rows are not re-enabled. After a tap, _isNotificationSettingsTouchable
        // therefore stays false.
        if(ToDoUtil.hasSecurityToEditOwnReminderSettings(getPatientContext())){
            enableNotificationSettingRows();
        } else {
            _onoffFooter.setVisibility(View.VISIBLE);
            _onoffFooter.setText(R.string.wp_todo_personalize_onoff_no_security);
        }
    }

    public void onNotificationSettingsLoadFailed() {
        // Same unbound-view guard as onNotificationSettingsLoaded.
        if(_onoffSection == null){
            return;
        }
        // The full redraw runs first, which may enable the rows. The lines after it must follow
        // it: they hide both checkmarks, replace the footer text and disable the rows again.
        onNotificationSettingsLoaded();
        _whenDueCheckIcon.setVisibility(View.INVISIBLE);
        _dailyDigestCheckIcon.setVisibility(View.INVISIBLE);
        _onoffFooter.setText(R.string.wp_todo_personalize_onoff_unable_to_load_settings);
        disableNotificationSettingRows();
    }

    /**
     * A successful save redraws from the provider's values, which now include the change.
     */
    public void onNotificationSettingsSaved() {
        onNotificationSettingsLoaded();
    }

    public void onNotificationSettingsSaveFailed() {
        // A failed save also redraws from the provider's values. This undoes the early toggle flip
        // from onClick and clears the spinners.
        onNotificationSettingsLoaded();
    }

    /**
     * Clearing the flag matters as much as disabling the views, because onClick checks the flag
     * and not the views' enabled state.
     */
    private void disableNotificationSettingRows() {
        _isNotificationSettingsTouchable = false;
        setViewAndChildrenEnabled(_onoffRow, false);
        setViewAndChildrenEnabled(_whenDueRow, false);
        setViewAndChildrenEnabled(_dailyDigestRow, false);
        setViewAndChildrenEnabled(_dailyDigestTimeRow, false);
    }

    /**
     * This is the only place that sets _isNotificationSettingsTouchable to true.
     */
    private void enableNotificationSettingRows() {
        _isNotificationSettingsTouchable = true;
        setViewAndChildrenEnabled(_onoffRow, true);
        setViewAndChildrenEnabled(_whenDueRow, true);
        setViewAndChildrenEnabled(_dailyDigestRow, true);
        setViewAndChildrenEnabled(_dailyDigestTimeRow, true);
    }

    /**
     * Walks the view tree depth first and applies the state to every view except ProgressBars.
     * Spinners inside a row keep their own enabled state.
     */
    private void setViewAndChildrenEnabled(View view, boolean enabled) {
        if (!(view instanceof ProgressBar)) {
            view.setEnabled(enabled);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int idx = 0; idx < group.getChildCount(); ++idx) {
                setViewAndChildrenEnabled(group.getChildAt(idx), enabled);
            }
        }
    }

    private void setupOnoffSectionTexts() {
        // Update the background color
        if (ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() != null && ContextProvider.get().getContext().getOrganization().getTheme() != null) {
            IPEOrganization organization = ContextProvider.get().getContext().getOrganization();
            _onoffFooter.setBackgroundColor(organization.getTheme().getBackgroundColor());
        }

        // Proxy contexts get the label that names the patient's nickname; a null context falls
        // back to the "send me" text.
        if (getPatientContext() != null && getPatientContext().isPatientProxy()) {
            _onoffLabel.setText(String.format(getContext().getString(R.string.wp_todo_personalize_onoff_send_patient_reminders), getPatientContext().getPatient().getNickname()));
        } else {
            _onoffLabel.setText(R.string.wp_todo_personalize_onoff_send_me_reminders);
        }
    }

    @SuppressWarnings("deprecation")
    private void setupFrequencySectionTexts() {
        // The section title is uppercased using the default locale.
        _frequencyTitle.setText(getContext().getString(R.string.wp_todo_personalize_frequency_section_title).toUpperCase());

        // Update the background color
        if (ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() != null && ContextProvider.get().getContext().getOrganization().getTheme() != null) {
            IPEOrganization organization = ContextProvider.get().getContext().getOrganization();
            _frequencyTitle.setBackgroundColor(organization.getTheme().getBackgroundColor());
            _frequencyTitle.setTextColor(organization.getTheme().getSecondaryHeaderTextColor());
            _frequencyFooter.setBackgroundColor(organization.getTheme().getBackgroundColor());
            _whenDueCheckIcon.setColorFilter(organization.getTheme().getTintColor());
            _dailyDigestCheckIcon.setColorFilter(organization.getTheme().getTintColor());
            _dailyDigestTimeDetailLabel.setTextColor(organization.getTheme().getTintColor());
        }

        _dailyDigestLabel.setText(R.string.wp_todo_personalize_frequency_once_daily);
        _dailyDigestTimeLabel.setText(R.string.wp_todo_personalize_frequency_remind_me_at);

        // A null context or a non-proxy context gets the first-person texts; only proxy contexts
        // use the patient's nickname.
        if (getPatientContext() == null || !getPatientContext().isPatientProxy()) {
            _whenDueLabel.setText(R.string.wp_todo_personalize_frequency_when_my_tasks_due);
            _frequencyFooter.setText(R.string.wp_todo_personalize_notification_settings_helptext);
        } else {
            _whenDueLabel.setText(String.format(getContext().getString(R.string.wp_todo_personalize_frequency_when_patient_tasks_due), getPatientContext().getPatient().getNickname()));
            _frequencyFooter.setText(String.format(getContext().getString(R.string.wp_todo_personalize_notification_settings_helptext_patient), getPatientContext().getPatient().getNickname()));
        }
    }

    @SuppressWarnings("deprecation")
    private void setupScheduleSectionTexts() {
        // Update the background color
        if (ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() != null && ContextProvider.get().getContext().getOrganization().getTheme() != null) {
            IPEOrganization organization = ContextProvider.get().getContext().getOrganization();
            _scheduleFooter.setBackgroundColor(organization.getTheme().getBackgroundColor());
        }

        // Both the schedule link label and its footer switch together between the proxy and
        // first-person wording.
        if (getPatientContext() != null && getPatientContext().isPatientProxy()) {
            _scheduleLinkLabel.setText(String.format(getContext().getString(R.string.wp_todo_personalize_schedule_manage_patient_schedule), getPatientContext().getPatient().getNickname()));
            _scheduleFooter.setText(String.format(getContext().getString(R.string.wp_todo_personalize_schedule_helptext_patient), getPatientContext().getPatient().getNickname()));
        } else {
            _scheduleLinkLabel.setText(R.string.wp_todo_personalize_schedule_manage_my_schedule);
            _scheduleFooter.setText(R.string.wp_todo_personalize_schedule_helptext);
        }
    }

    @Override
    public void onTimeDismissed(boolean didCancel) {

    }
}
