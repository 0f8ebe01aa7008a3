/*
 * Shows a dialog where the user types a CSN (the input field in the dialog layout) and launches
 * eCheckIn for it. The positive button trims the text and hands a non-empty value to
 * WPAPIAppointments.makeECheckInIntent, then starts the returned Intent from the hosting activity.
 * Empty input only shows a short toast. The dialog is built fresh on each onCreateDialog call and
 * keeps no state of its own.
 */
package com.brivitra.librarychart.customspringboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brivitra.librarychart.R;

import epic.mychart.android.library.api.appointments.WPAPIAppointments;

/**
 * Simple dialog demonstrating how to use the eCheckIn® API calls to access eCheckIn® functionality.
 */
public class ECheckInDialog extends DialogFragment {

    /**
     * Constructor.
     */
    public ECheckInDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View theView = inflater.inflate(R.layout.dialog_echeckin, null);
        builder.setView(theView);

        final EditText csnEditText = (EditText) theView.findViewById(R.id.echeckin_csn);

        builder.setPositiveButton("eCheck-in", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String csn = csnEditText.getText().toString().trim();

                // Input made only of spaces trims to an empty string, so it takes the toast branch
                // instead of starting eCheckIn.
                if (csn != null && csn.length() > 0) {
                    Intent intent = WPAPIAppointments.makeECheckInIntent(getActivity(), csn);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), "No CSN provided.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The listener is empty, so Cancel only closes the dialog and discards the typed CSN.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        return builder.create();
    }
}
