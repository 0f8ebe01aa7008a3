package epic.mychart.android.library.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;

import epic.mychart.android.library.R;

/**
 * Shows simple alert dialogs: a message with one OK button, or a question with a yes and a no button.
 * A title or button given as 0 (resource) or null (text) is left out or given its default text.
 */
public class DialogUtil
{
    /**
     * Listener for a dialog with one button.
     */
    public interface IOnOneButtonClickListener
    {
        /**
         * Called when the button is pressed.
         */
        void onOkClick(DialogInterface dialog, int which);

        /**
         * Called when the dialog goes away, whether by the button or by cancelling it.
         */
        void onDismiss(DialogInterface dialog);
    }

    /**
     * Listener for a dialog with a yes and a no button.
     */
    public interface IOnTwoButtonClickListener
    {
        /**
         * Called when the yes button is pressed.
         */
        void onYesClick(DialogInterface dialog, int which);

        /**
         * Called when the no button is pressed.
         */
        void onNoClick(DialogInterface dialog, int which);

        /**
         * Called when the dialog goes away, whichever way.
         */
        void onDismiss(DialogInterface dialog);
    }

    private DialogUtil()
    {
    }

    //region OK dialogs

    /**
     * Shows a message with an OK button and no title.
     */
    public static void showOkDialog(Context context, String message)
    {
        showOkDialog(context, null, message, null, null);
    }

    /**
     * Shows a message with an OK button and no title.
     */
    public static void showOkDialog(Context context, @StringRes int message)
    {
        showOkDialog(context, 0, message, 0, null);
    }

    /**
     * Shows a titled message with an OK button.
     */
    public static void showOkDialog(Context context, String title, String message)
    {
        showOkDialog(context, title, message, null, null);
    }

    /**
     * Shows a titled message with an OK button.
     */
    public static void showOkDialog(Context context, @StringRes int title, @StringRes int message)
    {
        showOkDialog(context, title, message, 0, null);
    }

    /**
     * Shows a message with one button.
     * @param context The context.
     * @param title The title, or 0 for none.
     * @param message The message.
     * @param okButton The button text, or 0 for OK.
     * @param listener The listener, or null.
     */
    public static void showOkDialog(Context context, @StringRes int title, @StringRes int message, @StringRes int okButton,
                                           IOnOneButtonClickListener listener)
    {
        showOkDialog(context, getString(context, title), getString(context, message), getString(context, okButton), listener);
    }

    /**
     * Shows a message with one button.
     * @param context The context.
     * @param title The title, or null for none.
     * @param message The message.
     * @param okButton The button text, or null for OK.
     * @param listener The listener, or null.
     */
    public static void showOkDialog(Context context, String title, String message, String okButton,
                                           final IOnOneButtonClickListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null && title.length() > 0)
        {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(okButton != null && okButton.length() > 0 ? okButton : context.getString(R.string.wp_generic_ok),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (listener != null)
                        {
                            listener.onOkClick(dialog, which);
                        }
                    }
                });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (listener != null)
                {
                    listener.onDismiss(dialog);
                }
            }
        });
        builder.show();
    }

    //endregion

    //region Yes/No dialogs

    /**
     * Shows a question with a yes and a no button.
     * @param context The context.
     * @param title The title, or 0 for none.
     * @param message The message.
     * @param yesButton The yes button text, or 0 for Yes.
     * @param noButton The no button text, or 0 for No.
     * @param listener The listener, or null.
     */
    public static void showYesNoDialog(Context context, @StringRes int title, @StringRes int message, @StringRes int yesButton,
                                              @StringRes int noButton, IOnTwoButtonClickListener listener)
    {
        showYesNoDialog(context, getString(context, title), getString(context, message), getString(context, yesButton),
                getString(context, noButton), listener);
    }

    /**
     * Shows a question with a yes and a no button.
     * @param context The context.
     * @param title The title, or null for none.
     * @param message The message.
     * @param yesButton The yes button text, or null for Yes.
     * @param noButton The no button text, or null for No.
     * @param listener The listener, or null.
     * @return The dialog shown.
     */
    public static AlertDialog showYesNoDialog(Context context, String title, String message, String yesButton, String noButton,
                                              final IOnTwoButtonClickListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null && title.length() > 0)
        {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(yesButton != null && yesButton.length() > 0 ? yesButton : context.getString(R.string.wp_generic_yes),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (listener != null)
                        {
                            listener.onYesClick(dialog, which);
                        }
                    }
                });
        builder.setNegativeButton(noButton != null && noButton.length() > 0 ? noButton : context.getString(R.string.wp_generic_no),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (listener != null)
                        {
                            listener.onNoClick(dialog, which);
                        }
                    }
                });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (listener != null)
                {
                    listener.onDismiss(dialog);
                }
            }
        });
        return builder.show();
    }

    //endregion

    /**
     * @return The string of the resource, or null for 0.
     */
    private static String getString(Context context, @StringRes int resId)
    {
        return resId == 0 ? null : context.getString(resId);
    }
}
