package epic.mychart.android.library.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import epic.mychart.android.library.dialogs.ProgressDialogBuilder;

/**
 * Shows the dialog of a given {@link AlertDialog.Builder} as a DialogFragment, so that it follows the life cycle of
 * its host. The builder lives only in memory: a fragment recreated by the system, without a builder, removes itself.
 */
public class CustomDialogFragment extends DialogFragment
{
    /**
     * Listener for the dialog going away.
     */
    public interface IDialogListener
    {
        /**
         * Called when the dialog is dismissed, whichever way.
         */
        void onDismiss(DialogInterface dialog);

        /**
         * Called when the dialog is cancelled (back button or touch outside, where allowed).
         */
        void onCancel(DialogInterface dialog);
    }

    private AlertDialog.Builder _builder;
    private IDialogListener _listener;

    public static CustomDialogFragment newInstance()
    {
        return new CustomDialogFragment();
    }

    /**
     * Sets the builder of the dialog to show. Must be called before the fragment is shown.
     */
    public void setBuilder(AlertDialog.Builder builder)
    {
        _builder = builder;
        if (builder instanceof ProgressDialogBuilder)
        {
            // The fragment sets the dialog's cancelable flag from its own, so the builder's is copied here.
            setCancelable(((ProgressDialogBuilder) builder).isCancelable());
        }
    }

    public void setListener(IDialogListener listener)
    {
        _listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (_builder == null)
        {
            // Recreated by the system after the host was destroyed: there is nothing to show.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (_builder == null)
        {
            return super.onCreateDialog(savedInstanceState);
        }
        return _builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        if (_listener != null)
        {
            _listener.onCancel(dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if (_listener != null)
        {
            _listener.onDismiss(dialog);
        }
    }
}
