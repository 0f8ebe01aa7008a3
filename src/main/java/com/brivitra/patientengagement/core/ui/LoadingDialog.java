package com.brivitra.patientengagement.core.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Indeterminate progress dialog shown as a DialogFragment. Text and cancel settings travel in the
 * arguments bundle, so they are restored when the fragment is recreated.
 */
public class LoadingDialog extends DialogFragment {

    private static String KEY_CANCEL = "LoadingDialog$Cancel";
    private static String KEY_MESSAGE = "LoadingDialog$Message";
    private static String KEY_POSITIVE = "LoadingDialog$Positive";
    private static String KEY_NEGATIVE = "LoadingDialog$Negative";
    /**
     * Tag shared by showLoadingIndicator and dismissLoadingIndicator. Only a dialog added under
     * this tag can be found and dismissed by the static helpers.
     */
    private static String LOADING_TAG = "LoadingDialog$Tag";

    public interface LoadingDialogListener {
        void onPositiveDialogClicked();
        void onNegativeDialogClicked();
        void onDialogCanceled();
        void onDialogDismiss();
    }

    private LoadingDialogListener _listener;

    /**
     * NOTE: It is recomended for consumers to use showLoadingIndicator and dismissLoadingIndicator rather than this method.
     * @param cancel True if the loading dialog should be cancelable or not
     * @param message The message to display to the user. If null, no message will be shown.
     * @param positiveText The text for a positive button. If null, no positive button will be shown.
     * @param negativeText The text for a negative button. If null, no negative button will be shown.
     * @return The LoadingDialog to show the user.
     */
        public static LoadingDialog getInstance(boolean cancel, @Nullable String message, @Nullable String positiveText, @Nullable String negativeText) {
        LoadingDialog loadingDialog = new LoadingDialog();
        Bundle args = new Bundle();
        args.putBoolean(KEY_CANCEL, cancel);
        // Blank or whitespace-only text is never stored. A message of "  " therefore behaves
        // exactly like null, and the matching view or button is left out.
        if(!StringUtils.isNullOrWhiteSpace(message)) {
            args.putString(KEY_MESSAGE, message);
        }
        if(!StringUtils.isNullOrWhiteSpace(positiveText)) {
            args.putString(KEY_POSITIVE, positiveText);
        }
        if(!StringUtils.isNullOrWhiteSpace(negativeText)) {
            args.putString(KEY_NEGATIVE, negativeText);
        }
        loadingDialog.setArguments(args);
        return loadingDialog;
    }

    /**
     * Not cancelable, with no message and no buttons.
     */
    public static LoadingDialog getDefaultLoadingInstance() {
        return LoadingDialog.getInstance(false, null, null, null);
    }

    /**
     * Shows the loading dialog over the top of the passed in fragment. No message will be shown.
     * @param fragment The fragment to show the loading dialog over
     */
    public static void showLoadingIndicator(Fragment fragment) {
        // Dismissing first means a repeated call replaces the tagged dialog instead of stacking a
        // second one.
        dismissLoadingIndicator(fragment); //dismisses the loading indicator if it is currently shown
        LoadingDialog loadingDialog = getDefaultLoadingInstance();
        // Uses the given fragment's FragmentManager. Dismissing later has to go through a fragment
        // with the same manager, or the tag lookup finds nothing.
        loadingDialog.show(fragment.getFragmentManager(), LOADING_TAG);
    }

    /**
     * Dismisses the loading dialog from the passed in fragment.
     * @param fragment The fragment from which to dismiss the Loading Indicator
     */
    public static void dismissLoadingIndicator(Fragment fragment) {
        LoadingDialog loadingDialog = (LoadingDialog) fragment.getFragmentManager().findFragmentByTag(LOADING_TAG);
        if(loadingDialog != null)
            loadingDialog.dismissAllowingStateLoss();
    }

    public LoadingDialog() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Callbacks are only wired when the hosting context itself implements the listener.
        // Otherwise every click and cancel callback is a no-op.
        if(context instanceof LoadingDialogListener) {
            _listener = (LoadingDialogListener)context;
        }
    }

    @Override
    @NonNull
    @SuppressLint("inflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // A null parent is used because the AlertDialog supplies the container for the view. This
        // is why the inflateParams lint warning is suppressed.
        View rootView = inflater.inflate(R.layout.wp_loading_dialog, null);
        //if a message is passed in, set it
        TextView wpLoadingMessage = (TextView) rootView.findViewById(R.id.wp_loading_message);
        // The blank check is repeated here because arguments may have been set without going
        // through getInstance.
        if(getArguments().containsKey(KEY_MESSAGE)
                && !StringUtils.isNullOrWhiteSpace(getArguments().getString(KEY_MESSAGE))) {
            wpLoadingMessage.setText(getArguments().getString(KEY_MESSAGE));
        }
        else {
            wpLoadingMessage.setVisibility(View.GONE);
        }

        ProgressBar loadingProgressBar = (ProgressBar) rootView.findViewById(R.id.Loading_Progress);
        // The bar is indeterminate because the dialog has no progress value to report.
        loadingProgressBar.setIndeterminate(true);

        builder.setView(rootView);

        // Add the buttons
        if(getArguments().containsKey(KEY_POSITIVE)
                && !StringUtils.isNullOrWhiteSpace(getArguments().getString(KEY_POSITIVE))) {
            builder.setPositiveButton(getArguments().getString(KEY_POSITIVE), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(_listener != null)
                        _listener.onPositiveDialogClicked();
                }
            });
        }

        if(getArguments().containsKey(KEY_NEGATIVE)
                && !StringUtils.isNullOrWhiteSpace(getArguments().getString(KEY_NEGATIVE))) {
            builder.setNegativeButton(getArguments().getString(KEY_NEGATIVE), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(_listener != null)
                        _listener.onNegativeDialogClicked();
                }
            });
        }

        // The cancel flag is applied to the fragment, which passes it on to the dialog it hosts.
        if(getArguments().containsKey(KEY_CANCEL)) {
            builder.setCancelable(getArguments().getBoolean(KEY_CANCEL));
            setCancelable(getArguments().getBoolean(KEY_CANCEL));
        }

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(_listener != null)
                    _listener.onDialogCanceled();
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(_listener != null)
                    _listener.onDialogDismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(_listener != null)
            _listener.onDialogCanceled();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(_listener != null)
            _listener.onDialogDismiss();
    }
}
