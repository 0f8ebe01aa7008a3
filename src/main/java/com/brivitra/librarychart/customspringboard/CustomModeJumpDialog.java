/*
 * The dialog's layout is inflated and set as the alert's body. The positive button reads the
 * trimmed mode and starts the library's custom web mode activity with it, while Cancel only closes
 * the dialog.
 */
package com.brivitra.librarychart.customspringboard;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.brivitra.librarychart.R;

import epic.mychart.android.library.springboard.CustomWebModeJumpActivity;

/**
 * Asks for a web page mode and opens the org's page for that mode in the library's web view.
 */
public class CustomModeJumpDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No parent is given because the alert dialog supplies the container for the view.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_custom_mode, null);
        final EditText modeEntry = (EditText) view.findViewById(R.id.custom_mode_entry);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.custom_mode_header);
        builder.setView(view);
        builder.setPositiveButton(R.string.custom_mode_open, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String mode = modeEntry.getText().toString().trim();
                // An empty mode opens nothing.
                if (!mode.isEmpty()) {
                    // The same trimmed mode string fills both arguments of the intent.
                    startActivity(CustomWebModeJumpActivity.MakeCustomModeIntent(getActivity(), mode, mode));
                }
            }
        });
        // A null listener means Cancel just dismisses the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
}
