package com.brivitra.librarychart.customspringboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivitra.librarychart.LibraryChartBaseActivity;
import com.brivitra.librarychart.R;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.geolocation.IWPAppointment;
import epic.mychart.android.library.api.geolocation.WPAPIAppointmentLocationManager;

import java.text.DateFormat;

/**
 * Shows the appointment whose location is being watched for the patient's arrival, and lets the
 * user ask for it to be updated.
 */
public class AppointmentArrivalActivity extends LibraryChartBaseActivity {

    private TextView _statusTextView;
    private Button _updateButton;

    /**
     * Returns a viable Intent for this Activity
     * @param context The context from which you're launching this Activity
     * @return an Intent to launch this Activity
     */
    public static Intent makeIntent(Context context) {
        return new Intent(context, AppointmentArrivalActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_arrival);
        setTitle(R.string.appointment_arrival);

        _statusTextView = (TextView) findViewById(R.id.appointment_arrival_status);
        _updateButton = (Button) findViewById(R.id.appointment_arrival_update);
        _updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestUpdate();
            }
        });

        showAppointment(WPAPIAppointmentLocationManager.getCurrentMonitoredAppointment(this));
    }

    private void requestUpdate() {
        WPAccessResult accessResult = WPAPIAppointmentLocationManager.accessResultForAppointmentMonitoring(this);
        // The update callback only comes when access is allowed, so other results are shown at
        // once.
        if (accessResult != WPAccessResult.ACCESS_ALLOWED) {
            _statusTextView.setText(getString(R.string.appointment_arrival_unavailable, accessResult.name()));
            return;
        }
        _updateButton.setEnabled(false);
        _statusTextView.setText(R.string.appointment_arrival_updating);
        WPAPIAppointmentLocationManager.requestUpdateForMonitoredAppointment(this, new WPAPIAppointmentLocationManager.IWPMonitoredAppointmentUpdateCallback() {
            @Override
            public void didFinishUpdate(IWPAppointment monitoredAppointment) {
                _updateButton.setEnabled(true);
                showAppointment(monitoredAppointment);
            }
        });
    }

    private void showAppointment(IWPAppointment appointment) {
        if (appointment == null) {
            _statusTextView.setText(R.string.appointment_arrival_none);
            return;
        }
        String startTime = appointment.getStartTime() != null
                ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(appointment.getStartTime())
                : "";
        _statusTextView.setText(getString(R.string.appointment_arrival_monitored, appointment.getCsn(), startTime));
    }
}
