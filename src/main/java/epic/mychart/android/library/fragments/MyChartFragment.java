package epic.mychart.android.library.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.IMyChartFragmentHost;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiUtil;

/**
 * MyChartFragment is the parent class used by all MyChart Fragments.
 *
 */
public class MyChartFragment extends Fragment {
    /**
     * IMyChartListener connects to events Android's Fragment parent.
     *
     */
    public interface IMyChartListener {
        /**
         * Display an alert with the given message and title id. Sets a dismiss action for when the ok button is pressed.
         * @param messageStringId The ID of a string resource to display in the alert. This can have "%s" substitutions.
         * @param titleId The ID of a string resource to display as the title of the alert. This can have "%s" substitutions.
         * @param finishActivity If true, the Activity will be finished upon clicking the ok button.
         * @param messageArgObjects The parameters to substitute into the """%s""" substitutions of messageStringId.
         */
        void displayOkAlert(int messageStringId, int titleId, boolean finishActivity, Object... messageArgObjects);
    }

    //The instance of the listener that the fragment will display a dialog on.
    private IMyChartListener _myChartListener;
    //The instance of the listener that the fragment has its fragment host.
    private IMyChartFragmentHost _myChartFragmentHost;

    /**
     * Calls when this fragment is first attached to its context.
     * @param context The fragment's new context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both host interfaces are optional; when one is missing, the helpers that use it do
        // nothing.
        if (context instanceof IMyChartListener) {
            _myChartListener = (IMyChartListener)context;
        }
        if (context instanceof IMyChartFragmentHost) {
            _myChartFragmentHost = (IMyChartFragmentHost)context;
        }
    }

    /**
     * Calls when the fragment is no longer attached to its parent activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that calls made after detaching are no-ops instead of reaching the old host.
        _myChartListener = null;
        _myChartFragmentHost = null;
    }

    /**
     * Calls when the activity associated with this Fragment has received a result.
     *
     * The result is passed on to onPostLoginActivityResult() only when the user is logged in.
     *
     * @param requestCode The integer request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param data An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that arrive while logged out are dropped, so subclasses see only logged-in
        // results.
        if (GenericUtil.isLoggedIn()) {
            onPostLoginActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Display an alert with the given message and title id. Sets a dismiss action for when the ok button is pressed.
     * @param messageStringId The ID of a string resource to display in the alert. This can have "%s" substitutions.
     * @param titleId The ID of a string resource to display as the title of the alert. This can have "%s" substitutions.
     * @param finishActivity If true, the Activity will be finished upon clicking the ok button.
     */
    protected void displayOkAlert(int messageStringId, int titleId, boolean finishActivity, Object... messageArgObjects) {
        // Without an attached listener, no alert is shown and nothing is reported.
        if (_myChartListener != null) {
            _myChartListener.displayOkAlert(messageStringId, titleId, finishActivity, messageArgObjects);
        }
    }

    /**
     * Called with an activity result while the user is logged in.
     * @param requestCode The integer request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param data An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Callback when a web service task has failed.
     * @param callInfo The information for the failed call.
     * @param shouldRetry If true, the task should be retried.
     */
    protected void onWebServiceTaskFailed(CallInformation callInfo, boolean shouldRetry) {
        // The failure is dropped when the host does not implement IMyChartFragmentHost or is
        // detached.
        if (_myChartFragmentHost != null) {
            _myChartFragmentHost.onFragmentWebServiceTaskFailed(callInfo, shouldRetry);
        }
    }

    /**
     * Call back to the parent to show the loading dialog.
     * @param message The message to show on the dialog to tell the user what the app is doing.
     */
    protected void showLoadingDialog(String message) {
        if (_myChartFragmentHost != null) {
            _myChartFragmentHost.onShowLoadingDialogForFragment(message);
        }
    }

    /**
     * Call back to the parent to hide the loading dialog.
     */
    protected void hideLoadingDialog() {
        if (_myChartFragmentHost != null) {
            _myChartFragmentHost.onHideLoadingDialogForFragment();
        }
    }

    /**
     * Uses the tint color only when its alpha byte is 0xFF; for example 0xFF336699 is used as is,
     * while 0x80336699 falls back to colorPrimary.
     */
    protected Drawable getToolbarBackgroundDrawable() {
        int tintColor = Session.getTintColor();
        //Fall back to the theme's primary color when the tint color is not fully opaque.
        if ((tintColor & 0xFF000000) != 0xFF000000) {
            tintColor = UiUtil.getColorFromAttribute(getContext(), R.attr.colorPrimary);
        }
        return new ColorDrawable(tintColor);
    }
}
