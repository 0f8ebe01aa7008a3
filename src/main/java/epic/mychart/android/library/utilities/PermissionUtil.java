package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.dialogs.DialogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Class calling methods to simplify working with permissions. The API for action is setup to easily walk the developer
 * through managing permissions.
 */
public final class PermissionUtil {

    //region Member Variables

    /*
    These enums will tell the class how to behave when it comes to showing an error message when new permissions
    are denied
     */
    public enum DeniedPermissionBehaviorEnum {
        /**
         * These rules apply when the request comes back denied. The error dialog also needs a
         * non-zero errorTitle or errorMessage; without one, every value acts like
         * NEVER_SHOW_ERROR.
         */
        NEVER_SHOW_ERROR, //Never show error
        /**
         * For a plain denial this behaves like NEVER_SHOW_ERROR. The error dialog appears only
         * when the system reports "Never ask again".
         */
        SHOW_IF_NEVER_ASK_AGAIN, //Only show if there is a "Never ask again"
        ALWAYS_SHOW_ERROR // Always show error
    }

    //endregion

    //region Constructors

    //Private constructor so this cannot be instantiated
    private PermissionUtil() {
        // hiding constructor since this should never be instantiated (only used as a static class)
    }

    //endregion

    //region Public Methods

    /**
     * Calling this method allows the developer to request access to permissions from an Activity. No rationale and
     * no error message are ever shown. This method uses a helper interface to get results from an Activity
     *
     * @param activity          - The Activity requesting permissions
     * @param requiredPermissions - The list of required permissions for this app
     * @param listener          - The listener to be notified of what should be done once permission is acquired
     */
    public static void checkAndRequestForPermissions(MyChartActivity activity, String[] requiredPermissions,
                                                     IRequestPermissionListener listener) {
        //No title or message will be shown for showing the rationale
        //No error is shown
        //Aka, only ask if they haven't been asked before and don't show an optional rationale message or an error
        checkAndRequestForPermissions(activity, requiredPermissions, 0, 0, DeniedPermissionBehaviorEnum.NEVER_SHOW_ERROR, 0, 0, listener);
    }

    /**
     * Calling this method allows the developer to request access to permissions from an Activity. This method uses a
     * helper interface to get results from an Activity
     *
     * @param activity               - The Activity requesting permissions
     * @param requiredPermissions      - The list of required permissions for this app
     * @param deniedPermissionBehavior - The behavior for what to do when a permission has been denied previously
     * @param errorTitle               - The title for if ever the error message needs to be shown
     * @param errorMessage             - The message for if ever the error message needs to be shown
     * @param listener               - The listener to be notified of what should be done once permission is acquired
     */
    public static void checkAndRequestForPermissions(MyChartActivity activity, String[] requiredPermissions,
                                                     DeniedPermissionBehaviorEnum deniedPermissionBehavior, int errorTitle, int errorMessage, IRequestPermissionListener listener) {
        /*
        This will call the big method forcing the default of no rationale to be shown and setting the
        set permissions and never mind button strings to defaults
         */
        checkAndRequestForPermissions(activity, requiredPermissions, 0, 0, deniedPermissionBehavior, errorTitle, errorMessage, listener);
    }

    /**
     * Calling this method allows the developer to request access to permissions from an Activity. This method uses a
     * helper interface to get results from an Activity
     *
     * @param activity               - The Activity requesting permissions
     * @param requiredPermissions      - The list of required permissions for this app
     * @param rationaleTitle           - The title for showing the rationale for needing the permissions
     * @param rationaleMessage         - The message for showing the rationale for needing the permissions
     * @param deniedPermissionBehavior - The behavior for what to do when a permission has been denied previously
     * @param errorTitle               - The title for if ever the error message needs to be shown
     * @param errorMessage             - The message for if ever the error message needs to be shown
     * @param listener               - The listener to be notified of what should be done once permission is acquired
     */
    public static void checkAndRequestForPermissions(MyChartActivity activity, String[] requiredPermissions,
                                                     int rationaleTitle, int rationaleMessage, DeniedPermissionBehaviorEnum deniedPermissionBehavior,
                                                     int errorTitle, int errorMessage, IRequestPermissionListener listener) {
        //This will call the big method with the default strings: "Set Permissions" and "Nevermind"
        checkAndRequestForPermissions(activity, requiredPermissions, rationaleTitle, rationaleMessage,
                deniedPermissionBehavior, errorTitle, errorMessage, R.string.wp_utils_permission_set_permissions,
                R.string.wp_utils_permission_nevermind, listener);
    }

    /**
     * Calling this method allows the developer to request access to permissions from an Activity. This method uses a
     * helper interface to get results from an Activity
     *
     * @param activity               - The Activity requesting permissions
     * @param requiredPermissions      - The list of required permissions for this app
     * @param rationaleTitle           - The title for showing the rationale for needing the permissions
     * @param rationaleMessage         - The message for showing the rationale for needing the permissions
     * @param deniedPermissionBehavior - The behavior for what to do when a permission has been denied previously
     * @param errorTitle               - The title for if ever the error message needs to be shown
     * @param errorMessage             - The message for if ever the error message needs to be shown
     * @param buttonSetPermissions     - The string for the "Set Permissions" button
     * @param buttonNeverMind          - The string for the "Nevermind" button
     * @param listener               - The listener to be notified of what should be done once permission is acquired
     */
    public static void checkAndRequestForPermissions(final MyChartActivity activity, String[] requiredPermissions,
                                                     int rationaleTitle, int rationaleMessage, final DeniedPermissionBehaviorEnum deniedPermissionBehavior,
                                                     final int errorTitle, final int errorMessage, final int buttonSetPermissions,
                                                     final int buttonNeverMind, final IRequestPermissionListener listener) {

        //Make an arrayList of permissions that need requested
        final List<String> permissionsToBeRequested = new ArrayList<>();

        //Check all the permissions
        for (String permissionToBeRequested : requiredPermissions) {
            // Permissions already granted are left out, so the system prompt lists only missing
            // ones. Duplicates in requiredPermissions are kept.
            if (!checkPermission(activity, permissionToBeRequested)) {
                permissionsToBeRequested.add(permissionToBeRequested);
            }
        }

        //Completed work, so return listener
        if (permissionsToBeRequested.size() == 0) {
            // Also reached for an empty requiredPermissions array. The listener is then called
            // synchronously, before this method returns, and no dialog is shown.
            listener.onAllPermissionsGranted();
            return;
        }

        //Turn from an arrayList to an array for permissions
        final String[] permissionsArray = new String[permissionsToBeRequested.size()];
        // The array is presized, so toArray fills it in place.
        permissionsToBeRequested.toArray(permissionsArray);

        // Wraps the caller's listener so the activity's result passes through the error dialog
        // rules before the caller hears about it.
        final IActivityRequestPermissionListener activityRequestPermissionListener = new IActivityRequestPermissionListener() {
            @Override
            public void onAllPermissionsGranted() {
                listener.onAllPermissionsGranted();
            }

            // A plain denial shows the error dialog only under ALWAYS_SHOW_ERROR with a non-zero
            // title or message. The dialog is told this is not a "Never ask again" case, so its
            // Set Permissions button asks the caller to retry.
            @Override
            public void onAllPermissionsNotGranted() {
                //Depending on the behavior, maybe show the permissions
                if ((errorTitle != 0 || errorMessage != 0) && deniedPermissionBehavior == DeniedPermissionBehaviorEnum.ALWAYS_SHOW_ERROR) {
                    displayIncorrectPermissions(activity, errorTitle, errorMessage, buttonSetPermissions,
                            buttonNeverMind, false, listener);
                } else {
                    listener.onAllPermissionsNotGranted();
                }
            }

            @Override
            public void onAllPermissionsNotGrantedRetry() {
                //It shouldn't be possible to get here, just ignore it
            }

            @Override
            public void onPermissionsDismissed() {
                listener.onPermissionsDismissed();
            }

            // "Never ask again" shows the error dialog under ALWAYS_SHOW_ERROR or
            // SHOW_IF_NEVER_ASK_AGAIN. Its Set Permissions button then opens the app settings,
            // since the system will no longer prompt.
            @Override
            public void onPermissionsNeverAsk() {
                //Depending on the behavior, maybe show the permissions
                if ((errorTitle != 0 || errorMessage != 0) && (deniedPermissionBehavior == DeniedPermissionBehaviorEnum.ALWAYS_SHOW_ERROR || deniedPermissionBehavior == DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN)) {
                    displayIncorrectPermissions(activity, errorTitle, errorMessage, buttonSetPermissions,
                            buttonNeverMind, true, listener);
                } else {
                    // Without the dialog, "Never ask again" is reported as an ordinary denial, so
                    // the caller cannot tell the two apart.
                    listener.onAllPermissionsNotGranted();
                }
            }
        };

        //If there is no need to show a rationale, then just request for permissions immediately
        if ((rationaleTitle == 0 && rationaleMessage == 0) || !shouldShowRequestPermissionsRationale(activity, requiredPermissions)) {
            // A zero resource ID for both rationale strings turns the rationale off. The rationale
            // check covers every required permission, not only the missing ones, and passes when
            // any one of them warrants it.
            activity.requestPermissionsWithListener(permissionsArray, activityRequestPermissionListener);
        } else { //Show the rationale before requesting for permissions

            //Show a yes or no dialog with a listener to determine what to do once user decides
            DialogUtil.showYesNoDialog(activity, rationaleTitle, rationaleMessage, buttonSetPermissions, buttonNeverMind,
                    new DialogUtil.IOnTwoButtonClickListener() {
                        @Override
                        public void onYesClick(DialogInterface dialog, int id) {
                            // The system prompt is requested only after the user agrees to the
                            // rationale.
                            activity.requestPermissionsWithListener(permissionsArray, activityRequestPermissionListener);
                        }

                        @Override
                        public void onNoClick(DialogInterface dialog, int id) {
                            // Declining the rationale reports a denial directly, without going
                            // through the error dialog rules.
                            listener.onAllPermissionsNotGranted();
                        }

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dismissing the dialog is reported separately from declining it.
                            listener.onPermissionsDismissed();
                        }
                    });
        }
    }

    /**
     * Determines whether a permission should show the rationale for why it is requested
     *
     * @param activity    - The activity that requires the permissions
     * @param permissions - The permissions being requesting
     * @return - true = should show the reason for needing the permission, false = doesn't
     */
    private static boolean shouldShowRequestPermissionsRationale(MyChartActivity activity, String[] permissions) {
        // Returns true as soon as one permission warrants a rationale. An empty array returns
        // false.
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }

        return false;
    }

    //endregion

    //region Check Helper Methods

    /**
     * Checks the state of a permission. A true value only says you have the permission now.
     *
     * @param context    - The context calling this
     * @param permission - The permission to check
     * @return - true = permission granted, false = permission not granted
     */
    public static boolean checkPermission(Context context, String permission) {
        // Reflects only the current grant state. The user can revoke it later, so check again
        // before each use.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    //endregion

    //region Private helper methods

    /**
     * Displays a yes or no dialog showing the developer specified message. Then helps the developer either go to
     * settings, or retry request
     *
     * @param context           - The context calling this method
     * @param errorTitle        - The title to be shown
     * @param errorMessage      - The message to be shown
     * @param buttonSetPermissions - The "Set Permissions" button string that wanted to be used (could be custom)
     * @param buttonNeverMind      - The "Nevermind" button string that wanted to be used (could be custom)
     * @param isNeverAskAgain   - true = method was called because of never ask again, false = doesn't
     * @param listener        - The listener listening for results
     */
    private static void displayIncorrectPermissions(final Context context, int errorTitle, int errorMessage,
                                                    final int buttonSetPermissions, final int buttonNeverMind,
                                                    final boolean isNeverAskAgain, final IRequestPermissionListener listener) {
        // The same button labels serve both cases; what Set Permissions does depends on
        // isNeverAskAgain.
        DialogUtil.showYesNoDialog(context, errorTitle, errorMessage, buttonSetPermissions, buttonNeverMind, new DialogUtil.IOnTwoButtonClickListener() {
            @Override
            public void onYesClick(DialogInterface dialog, int id) {
                if (isNeverAskAgain) {
                    //If the "Never ask again" was shown, then open the app settings so the user can grant them there
                    listener.onPermissionsDismissed();
                    // The caller is told the flow ended before the settings screen opens. Nothing
                    // here reports what the user changes there, so check again with
                    // checkPermission afterwards.
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A "package:" URI with this app's package name opens this app's own details
                    // screen.
                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                    intent.setData(uri);
                    context.startActivity(intent);
                } else {
                    //To retry permissions once again, tell the developer and then let them decide how to proceed
                    listener.onAllPermissionsNotGrantedRetry();
                }
            }

            @Override
            public void onNoClick(DialogInterface dialog, int id) {
                // Nevermind ends the flow as a denial with no retry.
                listener.onAllPermissionsNotGranted();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onPermissionsDismissed();
            }
        });
    }

    /**
     * Interface used to post results from different versions
     */
    public interface IRequestPermissionListener {
        /**
         * Called in the event that all permissions requested were granted
         */
        void onAllPermissionsGranted();

        /**
         * Called in the event that ALL permissions were NOT granted. This could mean that just one
         * permission wasn't granted. This means to display a message (a nevermind) saying that it
         * won't work correctly without the permissions
         */
        void onAllPermissionsNotGranted();

        /**
         * Called in the event that ALL permissions were NOT granted, but the method indicated that
         * it would allow to retry IF the user wants to. This method is called after clicking the
         * "Set Permissions" button. The developer may now hold off or retry
         */
        void onAllPermissionsNotGrantedRetry();

        /**
         * Called when permissions have been dismissed. Not needed for all situations, but helpful
         * for some
         */
        void onPermissionsDismissed();
    }

    /**
     * Interface used extend on the general IRequestPermissionListener. The only needed feature for this
     * listener is to determine when the developer can ask again
     */
    public interface IActivityRequestPermissionListener extends IRequestPermissionListener {
        /**
         * Called in the event that the user selected the "Never ask again" checkbox
         */
        void onPermissionsNeverAsk();
    }

    //endregion
}
