/*
 * Builds a debug dialog that reads a latitude, longitude and minute offset from three text fields
 * and turns them into a MyChartTimedGeofence for the current organization, which it hands to a
 * registered listener. onCreateDialog inflates the layout, fills the ViewHolder and wires both
 * buttons. The positive button runs dataIsValid and then parses the same trimmed text again to
 * build the fence. The ViewHolder is shared by the dialog, the validator and the current-location
 * button, so it must be populated before any of them runs.
 */
package epic.mychart.android.library.geofence;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.CustomStrings;

import java.util.Calendar;

/**
 * Fragment dialog for letting the user create a geofence
 */
public class AddGeofenceDebugFragment extends DialogFragment {

    /**
     * May stay null; both buttons check it before calling back, so setListener should run before
     * the dialog is shown.
     */
    IAddGeofenceFragmentListener _listener;
    public void setListener(IAddGeofenceFragmentListener listener) {
        _listener = listener;
    }

    /**
     * Listener that will handle user interaction for this fragment
     */
    public interface IAddGeofenceFragmentListener {
        void onDialogPositiveClick(DialogFragment dialog, MyChartGeofence newGeofence);
        void onDialogNegativeClick(DialogFragment dialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The parent is null because the AlertDialog attaches this view through setView.
        View rootView = inflater.inflate(R.layout.wp_geo_dialog_add_fence_debug, null);

        _viewHolder = new ViewHolder();
        _viewHolder.populate(rootView);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // "Add" gets a null handler on purpose, because AlertDialog's built-in button handlers
        // always dismiss. The real handler is attached to the button in onShow, so failed
        // validation can leave the dialog open.
        builder.setView(rootView)
                .setPositiveButton("Add", null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is closed before the listener hears of the negative choice.
                        AddGeofenceDebugFragment.this.getDialog().cancel();

                        if (_listener != null) {
                            _listener.onDialogNegativeClick(AddGeofenceDebugFragment.this);
                        }
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The dialog's buttons exist only once it has been shown, which is why this lookup
                // lives in the show listener.
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dataIsValid()) {
                            // These parses use the same trimmed text that dataIsValid just
                            // accepted, so they do not throw here.
                            double lat = Double.parseDouble(getViewHolder()._latitudeEditText.getText().toString().trim());
                            double lng = Double.parseDouble(getViewHolder()._longitudeEditText.getText().toString().trim());
                            int minutesFromNow = Integer.parseInt(getViewHolder()._timeEditText.getText().toString().trim());
                            LatLng latLngForFence = new LatLng(lat, lng);
                            Calendar now = Calendar.getInstance();
                            // The offset is added to the current time: 30 entered at 10:00 gives
                            // 10:30, and -15 gives 09:45, since parseInt accepts a sign.
                            now.add(Calendar.MINUTE, minutesFromNow);
                            MyChartTimedGeofence fence = new MyChartTimedGeofence(CustomStrings.getOrgId(), latLngForFence, now.getTime());

                            // Dismissal sits inside the null check, so with no listener a valid
                            // entry leaves the dialog open and the fence is not passed anywhere.
                            if (_listener != null) {
                                _listener.onDialogPositiveClick(AddGeofenceDebugFragment.this, fence);
                                dialog.dismiss();
                            }
                        }
                        else {
                            // Could show better warning about actual problem, but good enough for now
                            showValidationErrorToast();
                        }
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Retrieves our ViewHolder instance
     * @return the ViewHolder instance
     */
    private ViewHolder getViewHolder() {
        return _viewHolder;
    }

    /**
     * Validates the current data in the debug add geofence dialog boxes.
     * Returns true if and only if the data is valid.
     */
    private boolean dataIsValid() {
        // Each field is trimmed first, so input made only of spaces counts as blank.
        String lat = getViewHolder()._latitudeEditText.getText().toString().trim();
        String lng = getViewHolder()._longitudeEditText.getText().toString().trim();
        String min = getViewHolder()._timeEditText.getText().toString().trim();
        boolean allValuesNonBlank = (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng) && !TextUtils.isEmpty(min));
        if (allValuesNonBlank) {
            boolean allValuesParse = false;
            // Only whether each value parses is checked, not its range; text such as "1e2" passes,
            // because parseDouble accepts exponent notation.
            try {
                Double.parseDouble(lat);
                Double.parseDouble(lng);
                Integer.parseInt(min);
                allValuesParse = true;
            }
            catch(Exception e) {}

            // A parse failure in any one of the three fields leaves this false, so one bad field
            // fails the whole check.
            return allValuesParse;
        }
        return false;
    }

    /**
     * Displays the validation error toast
     */
    private void showValidationErrorToast() {
        Toast.makeText(getActivity(), "There is an issue with your data.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Holds the dialog's inputs; populate must run on the inflated root before any field is read.
     */
    static class ViewHolder {
        EditText _latitudeEditText;
        EditText _longitudeEditText;
        EditText _timeEditText;
        Button _curLocButton;

        void populate(View rootView) {
            _latitudeEditText = (EditText)rootView.findViewById(R.id.wp_fragment_add_geofence_latitude);
            _longitudeEditText = (EditText)rootView.findViewById(R.id.wp_fragment_add_geofence_longitude);
            _timeEditText = (EditText)rootView.findViewById(R.id.wp_fragment_add_geofence_time);
            _curLocButton = (Button)rootView.findViewById(R.id.wp_fragment_add_geofence_default_coordinate);
            _curLocButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If no location comes back, the fields keep their current text; the time
                    // field is never filled here.
                    Location curLocation = LocationService.getInstance(v.getContext()).getLastKnownLocation();
                    if (curLocation != null) {
                        _latitudeEditText.setText(String.valueOf(curLocation.getLatitude()));
                        _longitudeEditText.setText(String.valueOf(curLocation.getLongitude()));
                    }
                }
            });
        }
    }

    /**
     * Set in onCreateDialog and read by the button handlers through getViewHolder.
     */
    private ViewHolder _viewHolder;
}
