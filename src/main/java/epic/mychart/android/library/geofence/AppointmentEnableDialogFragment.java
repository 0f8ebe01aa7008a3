package epic.mychart.android.library.geofence;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;

/**
 * A dialog class asking the user whether to allow geofencing for appointment check-in.
 */
public class AppointmentEnableDialogFragment extends DialogFragment {

    /**
     * Builds up our Appointments Enable Dialog to have three options:
     *  - Yes -- The user enables geofencing for appointment checkin
     *  - No -- The user refuses geofencing for appointment checkin
     *  - Cancel Trigger - The user cancels the dialog, which is treated as a refusal.
     * @return the dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the support-library AlertDialog builder together with the fragment's context.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.wp_geofence_initial_alert_title);
        builder.setMessage(getContext().getString(R.string.wp_geofence_initial_alert, getContext().getString(R.string.app_name), BaseFeatureType.ACCOUNT_SETTINGS.getName(getContext())));
        builder.setPositiveButton(R.string.wp_geofence_initial_alert_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The local choice is saved before the permission check or region update, so those
                // steps see geofencing as allowed.
                AppointmentLocationManager.changeAppointmentGeofenceAllowedLocally(true, getContext());

                // A post-login activity runs its own permission flow. Any other host goes straight
                // to updating the region.
                if (getActivity() instanceof PostLoginMyChartActivity) {
                    ((PostLoginMyChartActivity) getContext()).checkGeolocationPermission();
                } else {
                    AppointmentLocationManager.updateRegion(getActivity());
                }
            }
        }).setNegativeButton(R.string.wp_geofence_initial_alert_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // A refusal only records the choice. Unlike cancel, it does not notify the update
                // callback.
                AppointmentLocationManager.changeAppointmentGeofenceAllowedLocally(false, getContext());
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                AppointmentLocationManager.changeAppointmentGeofenceAllowedLocally(false, getContext());
                AppointmentLocationManager.handleUpdateCallback(null); // We're bailing, so callback should know that the transaction has failed.
            }
        });

        AlertDialog appointmentEnableDialog = builder.create();
        // Back presses and outside touches cannot dismiss the dialog, so only Yes or No close it
        // through user action.
        appointmentEnableDialog.setCancelable(false);
        setCancelable(false);
        appointmentEnableDialog.setCanceledOnTouchOutside(false);
        return appointmentEnableDialog;
    }
}
