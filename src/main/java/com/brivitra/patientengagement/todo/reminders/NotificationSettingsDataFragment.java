/*
 * Loads and saves the patient's notification settings through a web service and keeps the last
 * known values for its parent fragment to read. The settings are the receive-reminders flag, the
 * daily-digest flag and the digest time in UTC. The fragment retains its instance, so the load
 * started in onCreate carries over configuration changes, while the parent callback is reattached
 * in each onAttach and cleared in onDetach. A load sets the status to 1 or -1 and notifies the
 * parent if one is attached. A save passes a permission check, converts the time to seconds after
 * midnight GMT, and updates the cached values only when the server accepts them.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.GeneratedToDoWebServiceAPI;
import com.brivitra.patientengagement.todo.models.service.GetNotificationSettingsServiceResponse;
import com.brivitra.patientengagement.todo.models.service.PutNotificationSettingsServiceResponse;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/***
 * This fragment is essentially a data loader for notification settings.
 ***/
public class NotificationSettingsDataFragment extends Fragment {
    /**
     * Implemented by the parent fragment to learn the outcome of the load and of each save.
     */
    interface IDataCallback {
        void onNotificationSettingsLoaded();
        void onNotificationSettingsLoadFailed();
        void onNotificationSettingsSaved();
        void onNotificationSettingsSaveFailed();
    }

    public static final String TAG = ".companion.ManageReminderActivity_notificationSettingsDataFragment";

    private AsyncTask _getNotificationSettingsRequest;
    /**
     * Cached settings. They start at the defaults set in onCreate and are replaced by the loaded
     * values and by each successful save.
     */
    private boolean _isReceiveReminders;
    private boolean _isUseDailyDigest;
    private Date _dailyDigestTimeUTC;

    /**
     * 0 until the first load finishes, then 1 on success or -1 on failure. Saves leave it
     * unchanged.
     */
    private int _dataLoadStatus;
    private IDataCallback _dataCallback;


    public static NotificationSettingsDataFragment newInstance(PatientContext patientContext) {
        NotificationSettingsDataFragment fragment = new NotificationSettingsDataFragment();

        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(args);

        return fragment;
    }

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the cached values and any in-flight request across activity
        // recreation, so onCreate, and with it the load, is not repeated on a configuration
        // change.
        setRetainInstance(true);

        _isReceiveReminders = false;
        _isUseDailyDigest = false;
        _dailyDigestTimeUTC = new Date(43200000L);  // 12 noon
        _dataLoadStatus = 0;

        // The load starts right away, and the getters return the defaults above until it
        // completes.
        getNotificationSettingsFromServer();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The parent fragment, not the activity, must implement IDataCallback; attaching under a
        // parent that does not implement it throws.
        Fragment caller = getParentFragment();
        if (!(caller instanceof IDataCallback)) {
            throw new IllegalArgumentException(caller.toString() + " must implement " + IDataCallback.class.getName());
        }

        _dataCallback = (IDataCallback) caller;

    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that responses arriving while detached only update the fields.
        _dataCallback = null;
    }


    private void getNotificationSettingsFromServer() {
        // Without a patient, no request is made and the status stays 0.
        if (getPatientContext() != null && getPatientContext().getPatient() != null) {

            GeneratedToDoWebServiceAPI.getApi().getNotificationSettings(getPatientContext())
                    .setCompleteListener(new OnWebServiceCompleteListener<GetNotificationSettingsServiceResponse>() {
                        @Override
                        public void onWebServiceComplete(GetNotificationSettingsServiceResponse data) {
                            _isReceiveReminders = data.isReceiveTaskReminders();
                            _isUseDailyDigest = data.isUseDailyDigest();
                            _dailyDigestTimeUTC = data.getDailyDigestTimeUTC();
                            _dataLoadStatus = 1;

                            if (_dataCallback != null) {
                                _dataCallback.onNotificationSettingsLoaded();
                            }
                        }
                    })
                    .setErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException ex) {
                            // The toast is shown only while attached to an activity; the status
                            // and callback are updated either way.
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.wp_todo_personalize_service_load_notification_settings_failed, Toast.LENGTH_LONG).show();
                            }
                            _dataLoadStatus = -1;
                            if (_dataCallback != null) {
                                _dataCallback.onNotificationSettingsLoadFailed();
                            }
                        }
                    }).run();

        }
    }

    private void putNotificationSettingsToServer(boolean isReceiveReminders, boolean isUseDailyDigest, Date dailyDigestTimeUTC) {
        if (getPatientContext() != null && getPatientContext().getPatient() != null) {

            // Reading the fields after switching the calendar to GMT gives the UTC hour and
            // minute. For 14:30 UTC this yields 14 * 3600 + 30 * 60 = 52200, sent as "52200";
            // seconds and milliseconds are dropped.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dailyDigestTimeUTC);
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            int timeHours = calendar.get(Calendar.HOUR_OF_DAY);
            int timeMinutes = calendar.get(Calendar.MINUTE);

            long timeOfDaySeconds = timeHours * 3600 + timeMinutes * 60;
            String timeOfDaySecondsStr = Long.toString(timeOfDaySeconds);

            GeneratedToDoWebServiceAPI.getApi().putNotificationSettings(getPatientContext(), isReceiveReminders, isUseDailyDigest, timeOfDaySecondsStr)
                    .setCompleteListener(new OnWebServiceCompleteListener<PutNotificationSettingsServiceResponse>() {
                        @Override
                        public void onWebServiceComplete(PutNotificationSettingsServiceResponse data) {
                            // The cached values change only on a successful save, so a failed save
                            // leaves the getters returning the previous settings.
                            _isReceiveReminders = isReceiveReminders;
                            _isUseDailyDigest = isUseDailyDigest;
                            _dailyDigestTimeUTC = dailyDigestTimeUTC;

                            if (_dataCallback != null) {
                                _dataCallback.onNotificationSettingsSaved();
                            }
                        }
                    })
                    .setErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException ex) {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.wp_todo_personalize_service_save_notification_settings_failed, Toast.LENGTH_LONG).show();
                            }
                            if (_dataCallback != null) {
                                _dataCallback.onNotificationSettingsSaveFailed();
                            }
                        }
                    }).run();

        }
    }

    public boolean getIsReceiveReminders() {
        return _isReceiveReminders;
    }

    public boolean getIsUseDailyDigest() {
        return _isUseDailyDigest;
    }

    public Date getDailyDigestTimeUTC() {
        return _dailyDigestTimeUTC;
    }


    public int getDataLoadStatus() {
        return _dataLoadStatus;
    }


    /**
     * When the patient lacks the permission, the parent gets onNotificationSettingsSaveFailed at
     * once and no request is sent.
     */
    public void saveNotificationSettings(boolean isReceiveReminders, boolean isUseDailyDigest, Date dailyDigestTimeUTC) {
        //confirm they have security to save these settings
        if (ToDoUtil.hasSecurityToEditOwnReminderSettings(getPatientContext())) {
            putNotificationSettingsToServer(isReceiveReminders, isUseDailyDigest, dailyDigestTimeUTC);
        } else {
            _dataCallback.onNotificationSettingsSaveFailed();
        }
    }
}
