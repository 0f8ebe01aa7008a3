package epic.mychart.android.library.api.authentication;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.DeviceService;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.ThisDevice;

/**
 * This class represents the MyChart Authentication API.
 *
 */
@SuppressWarnings("unused") //public class for SDK
public final class WPAPIAuthentication {

    /**
     * Only one logout listener is held at a time, and setting a new one replaces the old. Being
     * static, it keeps its reference until removeOnLogoutListener is called.
     */
    private static IWPOnLogoutListener sOnLogoutListener;

    /**
     * Only static methods are offered, so no instance is ever created.
     */
    private WPAPIAuthentication() {
    }

    /**
     * Login to MyChart with the given credentials.
     *
     * @param listener An interface that responds to activity and message results from the login sequence.
     * @param user A {@link String} representing the MyChart username.
     * @param password A {@link String} representing the MyChart password.
     *
     * @return An AsyncTask used for performing the login.
     */
    public static AsyncTask login(@NonNull IWPOnLoginListener listener, @NonNull String user, @NonNull String password, int orgId) {
        // The client listener is adapted to the interface the authentication service expects.
        AuthenticationService.IOnLoginListener l = getLoginListenerWrapper(listener);
        // The boolean is true here and false in loginWithToken, which is the only difference
        // between the two calls. It tells libraryLogin whether the second string is a password or
        // an auth token.
        return AuthenticationService.libraryLogin(l, user, password, true, orgId);
    }

    /**
     * Login to MyChart with the given credentials.
     * This call is for logging in with an auth token. The auth token is a cached way of logging in
     * so that the user isn't required to type in a username and password.
     * @param listener An interface that responds to activity and message results from the login sequence.
     * @param user A {@link String} representing the MyChart username.
     * @param authToken A {@link String} representing their authentication token.
     *
     * @return An AsyncTask used for performing the login.
     */
    public static AsyncTask loginWithToken(@NonNull IWPOnLoginListener listener, @NonNull String user,
                                           @NonNull String authToken, int orgId) {
        AuthenticationService.IOnLoginListener l = getLoginListenerWrapper(listener);
        // Same path as login, but the flag is false so the string is treated as an auth token.
        return AuthenticationService.libraryLogin(l, user, authToken, false, orgId);
    }

    /**
     * Returns whether or not the user has previously enabled the passcode. Tied to the underlying WebServer.
     * In the case that there are multiple patient accounts each underlying webserver has an individually
     * set passcode and fingerprint.
     * @param context This view's portal {@link Context}
     * @return True if the user has passcode login enabled. False if not.
     */
    public static boolean isPasscodeEnabled(@NonNull Context context) {
        // A new branded server is built on every call, and the passcode setting is read for that
        // server only.
        WebServer server = WebServer.createBrandedServerItem(context);
        return DeviceService.isPasscodeEnabled(server);
    }

    /**
     * Returns whether or not the user has previously enabled the fingerprint. Tied to the underlying WebServer.
     * In the case that there are multiple patient accounts each underlying webserver has an individually
     * set passcode and fingerprint.
     * @param context This view's {@link Context}
     * @return True if the user has fingerprint login enabled. False if not.
     */
    public static boolean isFingerprintEnabled(@NonNull Context context) {
        // Unlike the passcode check, the fingerprint check also needs the context.
        WebServer server = WebServer.createBrandedServerItem(context);
        return DeviceService.isFingerprintEnabled(context, server);
    }

    /**
     * Gets the previously stored username for a given WebServer. This is used when performing a secondary login within
     * the library. Username is only returned if the user has previously enabled passcode or fingerprint.
     * @param context This view's {@link Context}
     * @return The username stored for the given WebServer or an empty string.
     */
    public static String getUsernameForSecondaryLogin(@NonNull Context context) {
        WebServer server = WebServer.createBrandedServerItem(context);
        // If the user has enabled neither feature, we will not try to get a valid username
        if(!isPasscodeEnabled(context) && !isFingerprintEnabled(context)) {
            return "";
        }

        // The username is stored per organization, so it is looked up by the orgId of the branded
        // server.
        return ThisDevice.readUsername(server.getOrgId());
    }

    /**
     * Login to MyChart with the given passcode.
     *
     * @param listener An interface that responds to activity and message results from the login sequence.
     * @param passcode A {@link String} representing the MyChart passcode.
     */
    public static AsyncTask loginWithPasscode(@NonNull IWPOnLoginListener listener, @NonNull String passcode, int orgId) {
        AuthenticationService.IOnLoginListener l = getLoginListenerWrapper(listener);
        // The passcode is checked against the given orgId, and a wrong passcode comes back as
        // SECONDARY_LOGIN_WRONG_PASSCODE.
        return AuthenticationService.libraryPasscodeLogin(l, passcode, orgId);
    }

    /**
     * Login to MyChart with fingerprint authentication.
     *
     * @param listener An interface that responds to activity and message results from the login sequence.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void loginWithFingerprint(@NonNull IWPOnLoginListener listener, int orgId) {
        // TargetApi only silences lint and adds no runtime version check, so callers must ensure
        // the device runs API 23 or higher. Unlike the other login methods, no AsyncTask is
        // returned.
        AuthenticationService.IOnLoginListener l = getLoginListenerWrapper(listener);
        AuthenticationService.libraryFingerprintLogin(l, orgId);
    }

    /**
     * Get the {@link WPLoginResult} object from a login result.
     *
     * @param loginResult The {@link Intent} holding the login result.
     * @return The matching {@link WPLoginResult}.
     */
    public static WPLoginResult getLoginResult(Intent loginResult) {
        // The intent is first decoded into the library's own result and then narrowed to the
        // public enum through the switch below.
        return WPLoginResult.getLoginResult(AuthenticationService.getLoginResult(loginResult));
    }

    /**
     * Performs log out of MyChart library.
     *
     * @param activity The activity that has been navigated from.
     */
    public static void logout(Activity activity) {
        // The library logout runs before the client is notified, so the listener sees the state
        // after logout.
        GenericUtil.doLogout(activity);

        // The listener is optional and may have been cleared by removeOnLogoutListener, so it is
        // checked for null.
        if(sOnLogoutListener != null) {
            sOnLogoutListener.onLogout(activity);
        }
    }

    /**
     * Get the listener that will respond to logout events within the library.
     * @return The listener that responds to a logout event.
     */
    public static IWPOnLogoutListener getOnLogoutListener() {
        return sOnLogoutListener;
    }

    /**
     * Set the listener that will respond to logout events within the library.
     * @param listener The logout listener to set.
     */
    public static void setOnLogoutListener(@NonNull IWPOnLogoutListener listener) {
        // Replaces any listener set earlier and does not chain them.
        sOnLogoutListener = listener;
    }

    /**
     * Remove any existing logout listeners from the library.
     */
    public static void removeOnLogoutListener() {
        // After this call, logout still runs but no client code is notified.
        sOnLogoutListener = null;
    }

    /**
     * The interface that will respond to any events needed for handling a login in the library
     * on the client side.
     */
    public interface IWPOnLoginListener {

        /**
         * Get the {@link Context} of this activity.
         * @return The {@link Context}.
         */
        Context getContext();

        /**
         * Start the given activity and retrieve the results using the tag given.
         * @param intent The intent that represents the activity to launch and any additional data need.
         * @param requestCode The requestCode that can be used to identify an {@link Activity} result.
         */
        void startActivityForResult(Intent intent, int requestCode);

        /**
         * Called when an internal activity has returned a result.
         * @param requestCode The requestCode used to identify the Activity result.
         * @param resultCode The resulting code of the activity.
         * @param data The {@link Intent} returned by the activity.
         */
        void onActivityResult(int requestCode, int resultCode, Intent data);

        /**
         * Retrieves an instance of {@link FragmentManager} for the
         * support library.
         */
        FragmentManager getSupportFragmentManager();
    }

    /**
     * The listener that responds to any events associated with a logout.
     */
    public interface IWPOnLogoutListener {
        /**
         * Named method that responds to a logout from the WebPortal library.
         * @param activity The activity that is being logged out from.
         */
        void onLogout(Activity activity);
    }

    /**
     * An enumeration containing error codes specific to WebPortal library logins.
     */
    @SuppressWarnings("unused") // public api
    public enum WPLoginResult {
        /**
         * Each public value returns the message of its library counterpart. Names do not always
         * match, such as ACCOUNT_INACTIVE to LoginInactive and SERVER_ERROR to LoginServerError.
         */
        SUCCESS {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return AuthenticationService.LoginResult.Success.getErrorMessage(context);
            }
        },

        FAILED {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return AuthenticationService.LoginResult.Failed.getErrorMessage(context);
            }
        },

        USER_CANCELED {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return AuthenticationService.LoginResult.UserCanceled.getErrorMessage(context);
            }
        },

        PASSWORD_EXPIRED {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return AuthenticationService.LoginResult.PasswordExpired.getErrorMessage(context);
            }
        },

        ACCOUNT_INACTIVE {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return AuthenticationService.LoginResult.LoginInactive.getErrorMessage(context);
            }
        },

        ACCOUNT_DELETED {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return AuthenticationService.LoginResult.LoginDeleted.getErrorMessage(context);
            }
        },

        ACCOUNT_EXPIRED {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return AuthenticationService.LoginResult.LoginExpired.getErrorMessage(context);
            }
        },

        MAX_ATTEMPTS_EXCEEDED {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return AuthenticationService.LoginResult.MaxAttemptsExceeded.getErrorMessage(context);
            }
        },

        APP_VERSION_TOO_LOW {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return AuthenticationService.LoginResult.AppVersionTooLow.getErrorMessage(context);
            }
        },

        PROXY_ONLY {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return AuthenticationService.LoginResult.ProxyOnly.getErrorMessage(context);
            }
        },

        SERVER_ERROR {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return AuthenticationService.LoginResult.LoginServerError.getErrorMessage(context);
            }
        },

        READ_ONLY_SERVER {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return AuthenticationService.LoginResult.ReadOnlyServer.getErrorMessage(context);
            }
        },

        NO_PATIENT_ACCESS {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return AuthenticationService.LoginResult.NoPatientAccess.getErrorMessage(context);
            }
        },

        SECURITY_EXCEPTION {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return AuthenticationService.LoginResult.SecurityException.getErrorMessage(context);
            }
        },

        PATIENTS_LOAD_FAILED {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return AuthenticationService.LoginResult.PatientsLoadFailed.getErrorMessage(context);
            }
        },

        TERMS_CONDITIONS_DECLINED {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return AuthenticationService.LoginResult.TermsConditionsDeclined.getErrorMessage(context);
            }
        },

        TERMS_CONDITIONS_LOAD_FAILED {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return AuthenticationService.LoginResult.TermsConditionsLoadFailed.getErrorMessage(context);
            }
        },

        SECONDARY_LOGIN_INVALID_AUTH_TOKEN {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return AuthenticationService.LoginResult.SecondaryLoginInvalidAuthToken.getErrorMessage(context);
            }
        },

        SECONDARY_LOGIN_PASSWORD_CHANGE {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                return AuthenticationService.LoginResult.SecondaryLoginPasswordChanged.getErrorMessage(context);
            }
        },

        SECONDARY_LOGIN_WRONG_PASSCODE {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                // Five attempts are assumed here, and the remaining count is 5 minus the stored
                // count. For example, 2 recorded attempts gives "3", while 4 recorded attempts
                // uses the separate one-try-left message instead of "1". The count is read with
                // CustomStrings.getOrgId(), not with the orgId passed to loginWithPasscode.
                final int attempts = 5;
                int numAttempts = ThisDevice.getPasscodeAttempts(CustomStrings.getOrgId());
                if (numAttempts == attempts - 1) {
                    return context.getString(R.string.wp_passcode_wrong_can_try);
                }
                return context.getString(R.string.wp_passcode_wrong, String.valueOf(attempts - numAttempts));
            }
        },

        SECONDARY_LOGIN_PASSCODE_NOT_SET {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                // This message does not depend on the attempt count. It is used once the
                // wrong-passcode result reports passcode login as disabled.
                return context.getString(R.string.wp_passcode_wrong_no_try);
            }
        },

        SECONDARY_LOGIN_FINGERPRINT_FAILED {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                // A failed fingerprint gives an empty message, so callers that show this text must
                // expect nothing to display.
                return "";
            }
        },

        SECONDARY_LOGIN_FINGERPRINT_NOT_AVAILABLE {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                // The message is filled with the configured login ID and password labels so it
                // names the fields the user must use instead.
                return context.getString(R.string.wp_fingerprint_login_error_remove_message, MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
            }
        },

        SECONDARY_LOGIN_PASSWORD_EXPIRED {
            @Override
            public String getErrorMessage(@NonNull Context context) {
                // Same labels as the fingerprint message, telling the user to sign in with ID and
                // password.
                return context.getString(R.string.wp_login_alertpasswordexpired_secondarylogin, MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
            }
        };

        /**
         * Every value must supply its own message, and a context is needed to resolve string
         * resources.
         */
        abstract public String getErrorMessage(@NonNull Context context);

        /**
         * Several library results share one public value. LibraryExpired is reported as
         * USER_CANCELED, and device-not-found, device-inactive and invalid-token all become
         * SECONDARY_LOGIN_INVALID_AUTH_TOKEN. Any result without its own case, including
         * LoginServerError, falls to SERVER_ERROR. Switching on a null enum throws
         * NullPointerException.
         */
        static WPLoginResult getLoginResult(@NonNull AuthenticationService.LoginResult result) {
            switch (result) {
                case Success:
                    return SUCCESS;
                case Failed:
                    return FAILED;
                case LibraryExpired:
                case UserCanceled:
                    return USER_CANCELED;
                case PasswordExpired:
                    return PASSWORD_EXPIRED;
                case LoginInactive:
                    return ACCOUNT_INACTIVE;
                case LoginDeleted:
                    return ACCOUNT_DELETED;
                case LoginExpired:
                    return ACCOUNT_EXPIRED;
                case MaxAttemptsExceeded:
                    return MAX_ATTEMPTS_EXCEEDED;
                case AppVersionTooLow:
                    return APP_VERSION_TOO_LOW;
                case ProxyOnly:
                    return PROXY_ONLY;
                case ReadOnlyServer:
                    return READ_ONLY_SERVER;
                case NoPatientAccess:
                    return NO_PATIENT_ACCESS;
                case SecurityException:
                    return SECURITY_EXCEPTION;
                case PatientsLoadFailed:
                    return PATIENTS_LOAD_FAILED;
                case TermsConditionsDeclined:
                    return TERMS_CONDITIONS_DECLINED;
                case TermsConditionsLoadFailed:
                    return TERMS_CONDITIONS_LOAD_FAILED;
                case SecondaryLoginPasswordChanged:
                    return SECONDARY_LOGIN_PASSWORD_CHANGE;
                case SecondaryLoginPasswordExpired:
                    return SECONDARY_LOGIN_PASSWORD_EXPIRED;
                case SecondaryLoginDeviceNotFound:
                case SecondaryLoginDeviceInActive:
                case SecondaryLoginInvalidAuthToken:
                    return SECONDARY_LOGIN_INVALID_AUTH_TOKEN;
                case SecondaryLoginIncorrectPasscode:
                    return SECONDARY_LOGIN_WRONG_PASSCODE;
                case SecondaryLoginIncorrectPasscodeDisabled:
                    return SECONDARY_LOGIN_PASSCODE_NOT_SET;
                case SecondaryLoginIncorrectFingerprint:
                    return SECONDARY_LOGIN_FINGERPRINT_FAILED;
                case SecondaryLoginIncorrectFingerprintDisabled:
                    return SECONDARY_LOGIN_FINGERPRINT_NOT_AVAILABLE;
                default:
                    return SERVER_ERROR;
            }
        }
    }

    /**
     * Creates a new {@link Intent} that will launch the login screen ({@link LoginActivity}).
     *
     * @param context The {@link Context} used to start the login activity.
     *
     * @return The intent used to start the login screen.
     */
    public static Intent makeLoginIntent(@NonNull Context context){
        // The intent carries no extras, so the login screen starts with its default state.
        Intent intent = new Intent(context, LoginActivity.class);
        return intent;
    }

    /**
     * Creates a listener that wraps the listener interface used by the Webportal library with an interface needed
     * by the secondary login flow.
     * @return The new listener.
     */
    private static AuthenticationService.IOnLoginListener getLoginListenerWrapper(final IWPOnLoginListener listener) {
        // Every callback is forwarded unchanged to the client listener, and the wrapper keeps a
        // reference to that listener for as long as the login flow holds it.
        return new AuthenticationService.IOnLoginListener() {
            @Override
            public void startActivityForResult(Intent i, int requestCode) {
                listener.startActivityForResult(i, requestCode);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                listener.onActivityResult(requestCode, resultCode, data);
            }

            @Override
            public Context getContext() {
                return listener.getContext();
            }

            @Override
            public FragmentManager getSupportFragmentManager() {
                return listener.getSupportFragmentManager();
            }
        };
    }
}
