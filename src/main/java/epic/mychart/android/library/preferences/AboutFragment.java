/*
 * Shows an About dialog on the preferences screen. A static factory ties the dialog to the About
 * preference key and to the fragment that owns it. onCreateDialog then builds an AlertDialog whose
 * message holds the app's version name and the current year, and its OK button only dismisses the
 * dialog.
 */
package epic.mychart.android.library.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v14.preference.PreferenceDialogFragment;
import android.support.v7.app.AlertDialog;

import epic.mychart.android.library.R;

import java.util.Calendar;

public class AboutFragment extends PreferenceDialogFragment implements DialogInterface.OnClickListener
{

    /**
     * Puts the About key under ARG_KEY, where the base dialog fragment reads it to find its
     * preference, so the given fragment must be the one that holds that preference.
     */
    public static AboutFragment newInstance(Fragment fragment)
    {
        final Bundle args = new Bundle();
        final AboutFragment f = new AboutFragment();
        args.putString(PreferenceDialogFragment.ARG_KEY, fragment.getString(R.string.wp_key_preferences_about));
        f.setArguments(args);
        f.setTargetFragment(fragment, 0);
        return f;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Activity activity = getActivity();
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        // If the package lookup fails, the dialog still shows its title and OK button, but with no
        // message.
        try
        {
            PackageInfo packageInfo =
                    activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            b.setMessage(getString(R.string.wp_menuabout_text, packageInfo.versionName, Calendar.getInstance().get(Calendar.YEAR)));
        }
        catch (PackageManager.NameNotFoundException ignored)
        {
            // The app looks up its own package, so this is not expected to happen.
        }
        b.setTitle(R.string.wp_menu_about);
        b.setPositiveButton(R.string.wp_generic_ok, this);
        return b.create();
    }

    /**
     * Nothing is stored when the dialog closes, since it only displays information.
     */
    @Override
    public void onDialogClosed(boolean positiveResult)
    {

    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

}
