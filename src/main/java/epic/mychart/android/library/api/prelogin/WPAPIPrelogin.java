package epic.mychart.android.library.api.prelogin;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import epic.mychart.android.library.prelogin.AccountManagementWebViewActivity;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * A class that provides pre-login accessible features.
 */
public class WPAPIPrelogin {
    /**
     * Creates an Intent to navigate to the sign-up page for the current branded server.
     *
     * @param context The activity that is calling for the sign up page.
     * @return An Intent that will take the user to the sign-up page for the current branded server.
     */
    public static Intent makeSignUpIntent(@NonNull Context context) {

        // No login or access check is made, so this works before sign-in. A new branded server
        // item is built from the context on each call.
        return AccountManagementWebViewActivity.makeAccountManagementIntent(
                context,
                WebServer.createBrandedServerItem(context),
                AccountManagementWebViewActivity.AcctManagementType.SignUp);
    }

    /**
     * Creates an Intent to navigate to the password recovery page for the current branded server.
     *
     * @param context The activity that is calling for the recover password page.
     * @return An Intent that will take the user to the recover password page for the current branded server.
     */
    public static Intent makeRecoverPasswordIntent(@NonNull Context context) {
        // This matches makeSignUpIntent except for the account management type. The three methods
        // differ only in that value.
        return AccountManagementWebViewActivity.makeAccountManagementIntent(
                context,
                WebServer.createBrandedServerItem(context),
                AccountManagementWebViewActivity.AcctManagementType.PasswordRecovery);
    }

    /**
     * Creates an Intent to navigate to the username recovery page for the current branded server.
     *
     * @param context The activity that is calling for the recover username page.
     * @return An Intent that will take the user to the recover username page for the current branded server.
     */
    public static Intent makeRecoverUsernameIntent(@NonNull Context context) {
        // Like the other two methods, this never returns null from this layer. The intent comes
        // straight from makeAccountManagementIntent.
        return AccountManagementWebViewActivity.makeAccountManagementIntent(
                context,
                WebServer.createBrandedServerItem(context),
                AccountManagementWebViewActivity.AcctManagementType.UsernameRecovery);
    }
}
