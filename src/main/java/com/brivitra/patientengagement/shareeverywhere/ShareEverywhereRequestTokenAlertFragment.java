/*
 * Shows an alert that asks for an accessor name and reports whether the user confirmed or
 * cancelled to a listener given through setListener. onCreateDialog builds the dialog around a
 * custom layout. onStart then disables the request button while the name field is blank, attaches
 * a text watcher and a character filter to the field once, focuses it and raises the keyboard. The
 * positive button passes the field's text to onConfirmTokenRequest, while the negative button and
 * onCancel both call onCancelTokenRequest. The listener is kept only in a field, not in arguments
 * or saved state, so it stays null until setListener is called on that instance.
 */
package com.brivitra.patientengagement.shareeverywhere;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;

public class ShareEverywhereRequestTokenAlertFragment extends DialogFragment{

    /**
     * May be null, and every call site checks for that, so clicks without a listener simply close
     * the dialog.
     */
    private IOnShareEverywhereRequestTokenAlertListener _listener;
    /**
     * Remembers which field already got the watcher and filter, compared by reference, so a later
     * onStart on the same dialog does not attach a second watcher.
     */
    private EditText _watchedEditText;

    public static ShareEverywhereRequestTokenAlertFragment newInstance(){
        return new ShareEverywhereRequestTokenAlertFragment();
    }

    public void setListener(IOnShareEverywhereRequestTokenAlertListener listener){
        _listener = listener;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Setup the alert
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.wp_share_everywhere_alert_title));
        builder.setMessage(getContext().getString(R.string.wp_share_everywhere_alert_message));
        // The layout supplies the edit text that getAccessorNameEditText finds by id; it can only
        // be found once the dialog has been built, which is why the lookups run from onStart and
        // the click handlers.
        builder.setView(R.layout.wp_sew2_request_token_alert_fragment);
        builder.setPositiveButton(R.string.wp_share_everywhere_alert_button_request,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EditText editText = getAccessorNameEditText();
                        // Falls back to an empty name when the dialog or its field is gone, so the
                        // listener always receives a non-null string.
                        String accessorName = editText != null ? editText.getText().toString() : "";
                        // User clicked the positive button
                        if(_listener != null){
                            _listener.onConfirmTokenRequest(accessorName);
                        }
                    }
                });
        builder.setNegativeButton(R.string.wp_share_everywhere_alert_button_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked the negative button
                        if(_listener != null) {
                            _listener.onCancelTokenRequest();
                        }
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // By default disable the "request" button until some text is added
        Button requestButton = getRequestButton();
        if(requestButton != null){
            EditText nameEditText = getAccessorNameEditText();
            // Sets the starting state from the field's current text: an empty field or one holding
            // only spaces leaves the button disabled.
            requestButton.setEnabled(nameEditText != null
                    && !StringUtils.isNullOrWhiteSpace(nameEditText.getText()));
        }

        configureAccessorNameEditText();

        final EditText editText = getAccessorNameEditText();
        if(editText != null) {
            editText.requestFocus();
            // Using post() forces the logic inside the callback to execute after the fragment is shown
            editText.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm =
                            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    Context context = getContext();
                    editText.announceForAccessibility(
                            context.getString(R.string.wp_share_everywhere_alert_message));
                }
            });
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs for back presses or touches outside the dialog, which do not go through the button
        // handlers, so every way of leaving without confirming reports a cancel.
        if(_listener != null){
            _listener.onCancelTokenRequest();
        }
    }

    // region PRIVATE HELPERS

    private Button getRequestButton() {
        // getDialog is null before onCreateDialog has run and after the dialog is torn down, so
        // both helpers return null and callers must check.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null) {
            return null;
        }
        // The positive button only exists once the dialog has been shown, which is why the button
        // is first looked up in onStart.
        return dialog.getButton(Dialog.BUTTON_POSITIVE);
    }

    private EditText getAccessorNameEditText(){
        AlertDialog dialog = (AlertDialog)getDialog();
        if(dialog == null){
            return null;
        }
        return (EditText) dialog.findViewById(R.id.wp_share_everywhere_alert_edittext);
    }

    private void configureAccessorNameEditText(){
        EditText editText = getAccessorNameEditText();
        if(editText == null || editText == _watchedEditText){
            return;
        }
        _watchedEditText = editText;

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // no-op
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // no-op
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Uses the same whitespace rule as onStart, so typing "a" enables the button and
                // deleting back to blanks disables it again.
                boolean shouldEnableRequest = !StringUtils.isNullOrWhiteSpace(editable);
                Button requestButton = getRequestButton();
                if(requestButton != null){
                    requestButton.setEnabled(shouldEnableRequest);
                }
            }
        });

        CharacterSetInputFilter inputFilter = new CharacterSetInputFilter(getContext());
        // setFilters replaces the whole filter array, so any filters set on the field by the
        // layout are dropped in favor of this one.
        editText.setFilters(new InputFilter[]{inputFilter});
    }

    // endregion

    public interface IOnShareEverywhereRequestTokenAlertListener{
        void onConfirmTokenRequest(String accessorName);
        void onCancelTokenRequest();
    }
}
