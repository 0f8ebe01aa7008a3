package epic.mychart.android.library.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ProgressBar;
import android.widget.TextView;

import epic.mychart.android.library.R;

/**
 * Builds a progress dialog: a spinning progress bar with an optional message, in the same wp_loading_dialog layout as
 * the components' LoadingDialog. Buttons, title and cancelling are set as on any {@link AlertDialog.Builder}.
 */
public class ProgressDialogBuilder extends AlertDialog.Builder
{
    private final ProgressBar _progressBar;
    private final TextView _messageView;
    private final View _view;
    private boolean _cancelable = true;

    @SuppressLint("InflateParams")
    public ProgressDialogBuilder(Context context)
    {
        super(context);
        // The AlertDialog supplies the container, so the view is inflated without a parent.
        _view = LayoutInflater.from(getContext()).inflate(R.layout.wp_loading_dialog, null);
        _progressBar = (ProgressBar) _view.findViewById(R.id.Loading_Progress);
        _messageView = (TextView) _view.findViewById(R.id.wp_loading_message);
        _messageView.setVisibility(View.GONE);
        setView(_view);
    }

    @Override
    public ProgressDialogBuilder setCancelable(boolean cancelable)
    {
        _cancelable = cancelable;
        super.setCancelable(cancelable);
        return this;
    }

    /**
     * @return Whether the dialog may be cancelled; a DialogFragment showing it must apply this itself.
     */
    public boolean isCancelable()
    {
        return _cancelable;
    }

    /**
     * Sets whether the progress bar spins without showing an amount.
     */
    public ProgressDialogBuilder setIndeterminate(boolean indeterminate)
    {
        _progressBar.setIndeterminate(indeterminate);
        return this;
    }

    /**
     * Shows the message beside the progress bar; null or empty hides it.
     */
    @Override
    public ProgressDialogBuilder setMessage(CharSequence message)
    {
        _messageView.setText(message);
        _messageView.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
        return this;
    }

    /**
     * Creates the dialog. The builder may create several dialogs in turn (one at a time): the view is taken out of
     * the previous one first.
     */
    @Override
    public AlertDialog create()
    {
        ViewParent parent = _view.getParent();
        if (parent instanceof ViewGroup)
        {
            ((ViewGroup) parent).removeView(_view);
        }
        return super.create();
    }
}
