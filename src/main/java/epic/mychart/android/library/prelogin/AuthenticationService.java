/*
 * Runs the sign-in flow and the server calls that surround it. The public entry points pick the
 * credential: a password, a one-time token, or a stored device token unlocked by passcode or
 * fingerprint. doLogin then sets shared global state (server URL, labels, org id, locale,
 * secondary method) and hands off to execLoginTask, which starts an async request. The result goes
 * either to onExecLoginSucceeded (two-factor, password change, patient load, terms, timers) or to
 * onExecLoginFailed. Each outcome reaches the caller through IOnLoginListener under the same
 * request code, carrying a LoginResult name in an Intent extra that createLoginResultIntent writes
 * and getLoginResult reads.
 */
package epic.mychart.android.library.prelogin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.DeviceService;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.dialogs.DialogUtil;
import epic.mychart.android.library.general.AuthenticatePasswordRequest;
import epic.mychart.android.library.general.AuthenticateRequest;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.timer.IdleTimer;
import epic.mychart.android.library.timer.TicketTimer;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.LibraryService;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.LogUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.ThisDevice;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

import static epic.mychart.android.library.general.AuthenticateResponse.Available2017Features.PASSWORD_SERVICES;

/**
 * Contains the core business logic to login.
 */
public final class AuthenticationService {
    /**
     * Extra key under which createLoginResultIntent stores the enum constant's name() and from
     * which getLoginResult reads it back; it is fully qualified so it cannot clash with other
     * extras on the same Intent.
     */
    private static final String KEY_LOGIN_RESULT = "epic.mychart.android.library.prelogin.AuthenticationService#KEY_LOGIN_RESULT";

    /**
     * Never instantiated; every member is static.
     */
    private AuthenticationService() {
    }

    /**
     * Used in tandem with createLoginResultIntent, this will return the LoginResult stored in the intent.
     */
    public static LoginResult getLoginResult(final Intent data) {
        // A null Intent is read as UserCanceled, and so are a missing or empty extra and a name
        // that matches no constant. Callers therefore always get a non-null result.
        if (data == null) {
            return LoginResult.UserCanceled;
        }

        String loginResultStr = data.getStringExtra(KEY_LOGIN_RESULT);
        if (StringUtil.isNullOrEmpty(loginResultStr)) {
            return LoginResult.UserCanceled;
        }

        // A linear name match is used instead of LoginResult.valueOf, so an unknown string falls
        // through to UserCanceled rather than throwing IllegalArgumentException.
        for (LoginResult result : LoginResult.values()) {
            if (result.name().equals(loginResultStr)) {
                return result;
            }
        }
        return LoginResult.UserCanceled;
    }

    /**
     * Identify the secondary login failure LoginResults
     */
    public static boolean isLoginResultSecondaryLoginFailure(final LoginResult loginResult) {
        // These five results mean the server rejected the stored secondary token. doLogin's
        // failure callback uses this test to remove both the passcode and fingerprint login
        // methods for the org. A null argument makes the switch throw NullPointerException.
        switch (loginResult) {
            case SecondaryLoginUnknownError:
            case SecondaryLoginInvalidAuthToken:
            case SecondaryLoginPasswordChanged:
            case SecondaryLoginDeviceInActive:
            case SecondaryLoginDeviceNotFound:
                return true;
        }
        return false;
    }

    /**
     * Attempts to login.  Calls login with SecondaryLoginMethod=null
     */
    public static AsyncTask login(@NonNull final IOnLoginListener loginListener, @NonNull String username, @NonNull String password,
                                  @NonNull final WebServer webServer, final int requestCode) {
        // With isLogin true, no library flag and a null secondary method, execLoginTask takes its
        // loginTask.login branch.
        return doLogin(loginListener, username, password, true, webServer, false, null, requestCode);
    }

    /**
     * Attempts to login with secondary token.
     */
    public static AsyncTask loginWithSecondaryToken(@NonNull final IOnLoginListener loginListener, @NonNull String username, @NonNull String token,
                                                    @NonNull final WebServer webServer, @SuppressWarnings("SameParameterValue") LoginActivity.SecondaryLoginMethod secondaryLoginMethod,  final int requestCode) {
        // isLogin is false, so the token is never sent as a password. If the method is FINGERPRINT
        // or PASSCODE, doLogin marks this as a secondary login and execLoginTask calls
        // secondaryTokenLogin. Any other value, including null, falls through to
        // loginWithOneTimeLoginToken.
        return doLogin(loginListener, username, token, false, webServer, false, secondaryLoginMethod, requestCode);
    }

    /**
     * Attempts to login with a one time token.
     */
    public static AsyncTask loginWithOneTimeToken(@NonNull final IOnLoginListener loginListener, @NonNull final String username, @NonNull String token,
                                                   @NonNull final WebServer webServer, final int requestCode) {
        // isLogin false together with a null secondary method makes execLoginTask call
        // loginWithOneTimeLoginToken with the token in the password slot.
        return doLogin(loginListener, username, token, false, webServer, false, null, requestCode);
    }

    /**
     * Login method in library.
     */
    public static AsyncTask libraryLogin(@NonNull final IOnLoginListener loginListener, @NonNull final String username, @NonNull String password, final boolean isLogin, final int requestCode) {
        // createBrandedServerItem returns null outside a branded app, and that case fails hard
        // with an AssertionError instead of reporting a result. isLogin is passed through
        // unchanged to the task's libraryLogin call.
        WebServer webServer = WebServer.createBrandedServerItem(loginListener.getContext());
        if(webServer != null) {
            return doLogin(loginListener, username, password, isLogin, webServer, true, null, requestCode);
        } else {
            throw new AssertionError("The method libraryLogin must be called in a branded app.");
        }
    }

    /**
     * Library-specific method for secondary login with passcode.
     */
    public static AsyncTask libraryPasscodeLogin(@NonNull final IOnLoginListener loginListener, @NonNull final String passcode, final int requestCode) {
        // Either returns the running login task, or reports a failure synchronously through
        // onActivityResult and returns null.
        WebServer webServer = WebServer.createBrandedServerItem(loginListener.getContext());
        if(webServer != null) {
            final String orgId = webServer.getOrgId();
            final String username = ThisDevice.readUsername(orgId);
            final boolean secondaryLoginDisabled = webServer.isSecondaryLoginDisabled();
            // All three must hold: secondary login allowed by the server, a passcode stored for
            // this org, and a remembered username. Otherwise the attempt is reported as
            // SecondaryLoginInvalidAuthToken and the attempt counter is left untouched.
            if(!secondaryLoginDisabled && ThisDevice.isPasscodeStored(orgId) && !StringUtil.isNullOrEmpty(username)) {
                // The typed passcode must be exactly 4 characters and match the stored one
                // ignoring case. For example, "123" fails the length check even if a stored value
                // starts with it.
                boolean isPasscodeEnabled = passcode.length() == 4 && StringUtil.equalIgnoreCase(passcode, ThisDevice.readPasscode(orgId));
                if(isPasscodeEnabled) {
                    // passcode is correct
                    ThisDevice.setPasscodeAttempts(0, orgId);

                    // The device token stored for the org goes in the password slot. Because the
                    // method is PASSCODE, execLoginTask sends it with secondaryTokenLogin even
                    // though the library flag is also true.
                    String token = ThisDevice.readToken(orgId);
                    return doLogin(loginListener, username, token, false, webServer, true, LoginActivity.SecondaryLoginMethod.PASSCODE, requestCode);
                }
                else {
                    // passcode is incorrect
                    CustomStrings.setOrgId(orgId);
                    Intent result;
                    // The miss counter is persisted per org, so it survives across calls until a
                    // correct passcode or a successful secondary login resets it to 0.
                    int passcodeAttempts = ThisDevice.getPasscodeAttempts(orgId) + 1;
                    ThisDevice.setPasscodeAttempts(passcodeAttempts, orgId);
                    // disable passcode input after 5 bad guesses
                    if (passcodeAttempts == 5) {
                        // The test is ==, so only the step from 4 to 5 misses triggers this.
                        // Misses 1 through 4 produce SecondaryLoginIncorrectPasscode; the fifth
                        // removes the passcode method and produces
                        // SecondaryLoginIncorrectPasscodeDisabled.
                        ThisDevice.removePasscodeLoginMethod(orgId);
                        result = createLoginResultIntent(LoginResult.SecondaryLoginIncorrectPasscodeDisabled);
                    } else {
                        result = createLoginResultIntent(LoginResult.SecondaryLoginIncorrectPasscode);
                    }
                    // Wrong-passcode results are delivered synchronously with RESULT_CANCELED
                    // before the method returns null.
                    loginListener.onActivityResult(requestCode, Activity.RESULT_CANCELED, result);
                }
            }
            else {
                // passcode is turned off or passcode perimeters are not satisfied
                loginListener.onActivityResult(requestCode, Activity.RESULT_CANCELED, createLoginResultIntent(LoginResult.SecondaryLoginInvalidAuthToken));
            }
        } else {
            throw new AssertionError("The method libraryPasscodeLogin must be called in a branded app.");
        }

        // Reached on every path except a correct passcode, so callers must accept a null task.
        return null;
    }

    /**
     * Library-specific method for secondary login with fingerprint.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void libraryFingerprintLogin(@NonNull final IOnLoginListener loginListener, final int requestCode) {
        // Returns nothing. The outcome arrives later through the dialog's callbacks, and the login
        // task started on success is not handed back to the caller.
        final Context context = loginListener.getContext();
        final WebServer webServer = WebServer.createBrandedServerItem(context);
        if(webServer != null) {
            final String orgId = webServer.getOrgId();
            final String username = ThisDevice.readUsername(orgId);
            final boolean secondaryLoginDisabled = webServer.isSecondaryLoginDisabled();
            boolean isFingerprintEnabled = ThisDevice.readFingerprintEnabled(orgId);
            if(!secondaryLoginDisabled && isFingerprintEnabled && !StringUtil.isNullOrEmpty(username)) {
                // The dialog is built only after the server setting, the stored fingerprint flag
                // and a non-empty username have all been checked.
                FingerprintDialogFragment fingerprintDialogFragment = FingerprintDialogFragment.newInstance(context, webServer, null);
                fingerprintDialogFragment.setListener(new FingerprintDialogFragment.IOnFingerprintReadingListener() {
                    @Override
                    public void onFingerprintAuthenticated() {
                        // user has passed authentication, now start async login to authenticate the token
                        String token = ThisDevice.readToken(orgId);
                        // The stored token is read only after the fingerprint check passes.
                        // Because the method is FINGERPRINT, doLogin treats this as a secondary
                        // login and execLoginTask uses secondaryTokenLogin.
                        doLogin(loginListener, username, token, false, webServer, true, LoginActivity.SecondaryLoginMethod.FINGERPRINT, requestCode);
                    }

                    // Removes the fingerprint method before reporting, so the caller's next
                    // attempt sees the fingerprint flag as it stands after removal.
                    @Override
                    public void onFingerprintDisabled(boolean useDeviceCredentialsNowDisabled) {
                        // fingerprint login is no longer usable, passcode login is required
                        ThisDevice.removeFingerprintLoginMethod(orgId);
                        Intent result = createLoginResultIntent(LoginResult.SecondaryLoginIncorrectFingerprintDisabled);
                        loginListener.onActivityResult(requestCode, Activity.RESULT_CANCELED, result);
                    }

                    // Unlike the disabled case, an error leaves the stored fingerprint method in
                    // place and only reports SecondaryLoginIncorrectFingerprint.
                    @Override
                    public void onFingerprintError() {
                        // fingerprint error, passcode login is required
                        Intent result = createLoginResultIntent(LoginResult.SecondaryLoginIncorrectFingerprint);
                        loginListener.onActivityResult(requestCode, Activity.RESULT_CANCELED, result);
                    }

                    @Override
                    public void onFingerprintCanceled() {
                        // user has canceled the fingerprint dialog
                        Intent result = createLoginResultIntent(LoginResult.UserCanceled);
                        loginListener.onActivityResult(requestCode, Activity.RESULT_CANCELED, result);
                    }
                });

                // Shown on the listener's support FragmentManager under a fixed tag; the tag is
                // only a name for the fragment transaction.
                fingerprintDialogFragment.show(loginListener.getSupportFragmentManager(), "AuthenticationService#libraryFingerprintLogin");
            }
            else {
                // fingerprint is not enabled or fingerprint perimeters are not satisfied
                Intent result = createLoginResultIntent(LoginResult.SecondaryLoginIncorrectFingerprintDisabled);
                // A disabled server setting, an unset fingerprint flag and a missing username all
                // produce the same SecondaryLoginIncorrectFingerprintDisabled result.
                loginListener.onActivityResult(requestCode, Activity.RESULT_CANCELED, result);
            }
        } else {
            throw new AssertionError("The method libraryFingerprintLogin must be called in a branded app.");
        }
    }

    /**
     * Pairs with getLoginResult. For example, LoginResult.Success is stored as the string
     * "Success", and getLoginResult maps it back to the same constant.
     */
    public static Intent createLoginResultIntent(@NonNull final LoginResult result) {
        Intent intent = new Intent();
        intent.putExtra(KEY_LOGIN_RESULT, result.name());
        return intent;
    }

    private static AsyncTask doLogin(@NonNull final IOnLoginListener loginListener, @NonNull final String username, @NonNull final String password,
                            final boolean isLogin,  @NonNull final WebServer webServer, final boolean isLibraryLogin,
                            LoginActivity.SecondaryLoginMethod secondaryLoginMethod, final int requestCode) {
        // Accepts 0 through 65535. For example, 65535 passes and 65536 throws, which matches the
        // 16-bit request-code limit of the support-library activities this listener mirrors.
        if(requestCode<0 || requestCode>=256*256) {
            throw new IllegalArgumentException("The request code must be a non-negative integer smaller than 65536");
        }

        // Runs on the caller's thread. Everything up to execLoginTask mutates process-wide state
        // that later steps and LoginResult messages read.
        final Context context = loginListener.getContext();

        // check if library expired
        if (MyChartManager.isBrandedApp() && LibraryService.isTestLibrary()) {
            // Expiry is compared against the end of the expire date, so login still works through
            // that whole day and is refused from the next day on.
            Date expires = DateUtil.getEndOfDay(LibraryService.getExpireDate());
            if (expires.before(new Date())) {
                // The expiry dialog is shown here, which is why LibraryExpired's getErrorMessage
                // returns an empty string. No task is started, so null is returned.
                DialogUtil.showOkDialog(context, "Test Library", LibraryService.libraryDidExpireText());
                loginListener.onActivityResult(requestCode, Activity.RESULT_CANCELED, createLoginResultIntent(LoginResult.LibraryExpired));
                return null;
            }
        }

        // Only FINGERPRINT and PASSCODE count as secondary. A null method or any other value takes
        // the primary path in execLoginTask.
        boolean isSecondaryLogin = secondaryLoginMethod == LoginActivity.SecondaryLoginMethod.FINGERPRINT || secondaryLoginMethod == LoginActivity.SecondaryLoginMethod.PASSCODE;
        if (isSecondaryLogin) {
            // The method stays recorded until onExecLoginSucceeded or onExecLoginFailed clears it;
            // the secondary LoginResult messages switch on it.
            PreLoginUtil.setSecondaryLoginMethod(secondaryLoginMethod);    // needed for error dialogs
        }

        // get server url, labels and strings ready
        MyChartManager.setServerUrl(webServer.getUrl());
        // These labels are read later by the secondary-login and password-expired messages in
        // LoginResult, so they must be set before any result is reported.
        MyChartManager.setLoginIdLabel(webServer.getLoginIdLabel(context));
        MyChartManager.setLoginPasswordLabel(webServer.getLoginPasswordLabel(context));
        CustomStrings.setOrgId(webServer.getOrgId());

        //force locale
        LocaleUtil.setAll(webServer, context.getResources());

        // The locale forced just above stays in effect on success and is reset only in
        // onExecLoginFailed.
        return execLoginTask(username, password, isLogin, webServer, isLibraryLogin, isSecondaryLogin, new IOnLoginResultCallback() {
            @Override
            public void onLoginSucceeded() {
                onExecLoginSucceeded(loginListener, username, webServer, requestCode, isSecondaryLogin);
            }

            @Override
            public void onLoginFailed(LoginResult result) {
                // Secondary failures are post-processed before the common failure path; primary
                // failures pass straight through.
                if (isSecondaryLogin) {
                    // A rejected token disables both secondary methods for the org at once,
                    // whichever one was used for this attempt.
                    if (isLoginResultSecondaryLoginFailure(result)) {
                        ThisDevice.removePasscodeLoginMethod(webServer.getOrgId());
                        ThisDevice.removeFingerprintLoginMethod(webServer.getOrgId());
                    }
                    // If the login status is passwordExpired and passwordservices is available during secondary login,
                    // report it as SecondaryLoginPasswordExpired.
                    if (result == LoginResult.Success && Session.getLoginStatus() == LoginResult.PasswordExpired &&
                            Session.isFeatureAvailable2017(PASSWORD_SERVICES)) {
                        // Trace: the task returns Success, but the session status is
                        // PasswordExpired on a secondary login, so execLoginTask calls
                        // onLoginFailed(Success). With password services available, that Success
                        // is renamed here. If the task itself returned PasswordExpired, the result
                        // keeps that name.
                        result = LoginResult.SecondaryLoginPasswordExpired;
                    }
                }
                // All failures funnel here: the locale is reset, the result is reported, and the
                // secondary method is cleared.
                onExecLoginFailed(loginListener, result, requestCode);
            }
        });
    }

    /**
     * Executes login AsyncTask
     */
    private static AsyncTask execLoginTask(@NonNull final String username, @NonNull final String password, boolean isLogin,
                                           @NonNull final WebServer webServer, final boolean isLibraryLogin,
                                           final boolean isSecondaryLoginTask, @NonNull final IOnLoginResultCallback loginResultCallback) {
        // Accepts a result as a success when it is Success, or when it is PasswordExpired on a
        // server with password services. Any other result, and any transport failure, goes to
        // onLoginFailed.
        CustomAsyncTask loginTask = new CustomAsyncTask<>(new IAsyncListener<LoginResult>() {
            @Override
            public void onTaskCompleted(final LoginResult result) {
                if (result == LoginResult.Success || (result == LoginResult.PasswordExpired && Session.isFeatureAvailable2017(PASSWORD_SERVICES))) {
                    // If the result is password expired, only allow it through if it is not a secondaryLogin.  Otherwise treat it like a failure.
                    if (Session.getLoginStatus() == LoginResult.PasswordExpired && isSecondaryLoginTask) {
                        // This branch tests the session's stored login status, not the task
                        // result, and passes the raw result on to onLoginFailed.
                        LogUtil.getInstance().i("execLoginTask result " + result.name());

                        loginResultCallback.onLoginFailed(result);
                    } else {
                        LogUtil.getInstance().i("execLoginTask OK result " + result.name());

                        loginResultCallback.onLoginSucceeded();
                    }
                } else {
                    // Includes PasswordExpired when the server lacks password services, so that
                    // case is a plain failure.
                    LogUtil.getInstance().i("execLoginTask result " + result.name());

                    loginResultCallback.onLoginFailed(result);
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInformation) {
                // A call-level failure with no LoginResult is reported as LoginServerError.
                LogUtil.getInstance().i(callInformation, "execLoginTask failed");
                loginResultCallback.onLoginFailed(LoginResult.LoginServerError);
            }
        });

        // The checks run in this order: secondary, then library, then isLogin. So a library
        // passcode or fingerprint login still uses secondaryTokenLogin, and a library login
        // ignores isLogin here apart from forwarding it.
        if (isSecondaryLoginTask) {
            loginTask.secondaryTokenLogin(username, password, webServer.getOrgId());
        } else {
            if(isLibraryLogin)
                loginTask.libraryLogin(username, password, isLogin, webServer.getOrgId());
            else if (isLogin) {
                loginTask.login(username, password, webServer.getOrgId());
            } else {
                loginTask.loginWithOneTimeLoginToken(username, password, webServer.getOrgId());
            }
        }

        // The task is returned to the caller; its outcome arrives only through
        // loginResultCallback.
        return loginTask;
    }

    /**
     * Continuation step for login flow after the login task has been successfully executed and login result is valid.
     */
    private static void onExecLoginSucceeded(@NonNull final IOnLoginListener loginListener, @NonNull final String username, @NonNull final WebServer webServer, final int requestCode, boolean isSecondaryLoginTask) {
        // Reached only when execLoginTask accepted the result. For secondary logins it never sees
        // a PasswordExpired session status, because that case was already routed to failure.
        final Context context = loginListener.getContext();

        // if app is self-submitted, check if library will expire and notify user
        if (MyChartManager.isSelfSubmittedApp() && LibraryService.isTestLibrary()) {
            // The test-library expiry warning shows as a toast but does not block a successful
            // login.
            Toast.makeText(context, LibraryService.libraryWillExpireText(), Toast.LENGTH_LONG).show();
        }

        // Secondary login resets the passcode attempts; a primary login remembers the username
        if (isSecondaryLoginTask) {
            // A successful token login clears the passcode miss counter, just as a correct
            // passcode does.
            ThisDevice.setPasscodeAttempts(0, webServer.getOrgId());
        } else {
            webServer.saveUsername(username);
        }

        // Cleared before the two-factor and password-change hand-offs, so later screens do not see
        // a stale secondary method.
        PreLoginUtil.clearSecondaryLoginMethod();    // needed for error dialogs

        // update server-dependent info
        AuthenticateResponse response = Session.getUser();
        // The session user may be absent; the allowed hosts are only updated when it is present.
        if(response != null) {
            webServer.setOrganizationAllowedHosts(response.getOrganizationAllowedHosts());
        }
        // Save the defaults of the currently selected org as keep defaults for this user
        setServerDefaults(context, webServer);

        // if two factor authentication is enabled, continue to 2FA screen
        AuthenticateResponse.TfaLoginStatus twoFactorStatus = Session.getTwoFactorLoginStatus();
        // A null status skips two-factor handling entirely and continues to the password-expiry
        // check.
        if (twoFactorStatus != null) {
            switch (twoFactorStatus) {
                case TwoFactorDisabled:
                case NotRequired:
                    break;
                case Unknown:
                    // Handle null destinations in 2FA activity.
                    if(Session.getTwoFactorDestinations() != null) {
                        // Trace: with Unknown and a non-null destination list, the login fails as
                        // LoginServerError. With a null list, the switch falls through to default
                        // and opens the two-factor screen.
                        LogUtil.getInstance().i("Unknown two factor status.");
                        onExecLoginFailed(loginListener, LoginResult.LoginServerError, requestCode);
                        return;
                    }
                    // fall through to the 2FA screen
                // Every other status, such as one that requires a code, hands off to
                // TwoFactorActivity under the same request code. The rest of this method is
                // skipped, including the patient load and the timers.
                default:
                    // continue to 2FA screen
                    Intent i = new Intent(context, TwoFactorActivity.class);
                    loginListener.startActivityForResult(i, requestCode);
                    return;
            }
        }

        // If the user's password is expired and we're on a server that supports the password features, then go to the Password Change screen
        if (Session.getLoginStatus() == LoginResult.PasswordExpired && Session.isFeatureAvailable2017(PASSWORD_SERVICES)) {
            // Opens the password-change screen with the PasswordExpiry type under the same request
            // code and returns before the patient load, timers and push setup.
            loginListener.startActivityForResult(PasswordChangeActivity.makePasswordChangeIntent(context, PasswordChangeActivity.PasswordChangeType.PasswordExpiry), requestCode);
            return;
        }

        // The patient load is the last server step. Its failure is reported like a login failure
        // even though authentication already succeeded.
        getPatientAccesses(new IOnGetPatientsListener() {
            @Override
            public void onSucceeded() {
                // When terms are still required, the timers and push setup are not started here
                // and RESULT_OK is not sent; the terms screen takes over the same request code.
                if (PreLoginUtil.isTermsAndConditionsRequired()) {
                    Intent i = new Intent(context, TermsConditionsActivity.class);
                    loginListener.startActivityForResult(i, requestCode);
                } else {
                    // Arm the idle timer once accepted
                    IdleTimer.startTimer();
                    // Arm the ticket timer once accepted
                    TicketTimer.startTimer();
                    DeviceService.initForPushNotifications(context, false, null);
                    // Success is sent with a null Intent. Passed to getLoginResult, that would
                    // read as UserCanceled, so callers must check resultCode before the extra.
                    loginListener.onActivityResult(requestCode, Activity.RESULT_OK, null);
                }
            }

            @Override
            public void onFailed(LoginResult errorResult) {
                // The result here is either the server's non-Success status or PatientsLoadFailed
                // for a transport failure.
                onExecLoginFailed(loginListener, errorResult, requestCode);
            }
        });
    }

    /**
     * The locale is reset before reporting. The secondary method is cleared only after the
     * listener's onActivityResult returns, so a message built inside that call still gets the
     * passcode or fingerprint wording.
     */
    private static void onExecLoginFailed(IOnLoginListener loginListener, LoginResult errorResult, int requestCode) {
        LocaleUtil.reset(loginListener.getContext().getResources());
        loginListener.onActivityResult(requestCode, Activity.RESULT_CANCELED, createLoginResultIntent(errorResult));

        PreLoginUtil.clearSecondaryLoginMethod();   // needed for error dialogs
    }


    /**
     * A null result or empty terms text counts as failure. isProxy chooses the proxyDisclaimer
     * call over termsConditions, and listener may be null.
     */
    static AsyncTask getTermsAndConditions(boolean isProxy, final IOnGetTermsAndConditionsListener listener) {
        CustomAsyncTask task = new CustomAsyncTask<TermsConditions>(new IAsyncListener<TermsConditions>() {
            @Override
            public void onTaskCompleted(TermsConditions result) {
                if (result == null || StringUtil.isNullOrEmpty(result.getTerms())) {
                    if (listener != null) {
                        listener.onFailed();
                    }
                } else {
                    if (listener != null) {
                        listener.onSucceeded(result);
                    }
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInformation) {
                if (listener != null) {
                    listener.onFailed();
                }
            }
        });

        // Arguments stay null unless multiple locales are allowed. In that case the request
        // switches to the 2011 namespace and passes the current language string as its single
        // argument.
        String[] args = null;
        if (LocaleUtil.getMultipleLocalesAllowed()) {
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
            args = new String[]{LocaleUtil.getLanguageString()};
        }
        task.getObject((isProxy ? "proxyDisclaimer" : "termsConditions"), args, TermsConditions.class, "string", -1);
        return task;
    }

    /**
     * The answer is judged by a plain substring test. For example, "<string>true</string>"
     * succeeds and "<string>false</string>" fails.
     */
    static AsyncTask acceptTermsAndConditions(final IOnAcceptTermsAndConditionsListener listener) {
        CustomAsyncTask<String> task = new CustomAsyncTask<String>(new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(String result) {
                // Needs to contain 'true' value nested in a 'string' node

                if (result.contains(">true<")) {
                    if (listener != null) {
                        listener.onSucceeded();
                    }
                } else {
                    if (listener != null) {
                        listener.onFailed();
                    }
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInformation) {
                if (listener != null) {
                    listener.onFailed();
                }
            }
        });
        task.get("acceptTermsConditions", -1);
        return task;
    }

    /**
     * Only Success counts. Any other status is passed on unchanged, and a transport failure
     * becomes PatientsLoadFailed. listener may be null.
     */
    public static AsyncTask getPatientAccesses(final IOnGetPatientsListener listener) {
        CustomAsyncTask task = new CustomAsyncTask<LoginResult>(new IAsyncListener<LoginResult>() {
            @Override
            public void onTaskCompleted(final LoginResult result) {
                if (result == LoginResult.Success) {
                    LogUtil.getInstance().i("getPatientAccesses OK!");

                    if (listener != null) {
                        listener.onSucceeded();
                    }
                } else {
                    LogUtil.getInstance().i("getPatientAccesses result " + result.name());
                    if (listener != null) {
                        listener.onFailed(result);
                    }
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInformation) {
                LogUtil.getInstance().i(callInformation, "getPatientAccesses failed");

                if (listener != null) {
                    listener.onFailed(LoginResult.PatientsLoadFailed);
                }
            }
        });
        task.getPatientAccesses();
        return task;
    }

    /**
     * The raw XML reply is parsed as TwoFactorCodeSendResponse. A parse error reports onFailed;
     * otherwise the parsed send status is passed on. Nothing is parsed when listener is null.
     */
    static AsyncTask sendTwoFactorCode(String destination, final IOnSendTwoFactorCodeListener listener) {
        CustomAsyncTask<String> task = new CustomAsyncTask<String>(new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(String result) {
                if (listener == null) {
                    return;
                }
                TwoFactorResponse response = new TwoFactorResponse();
                try {
                    response.parse(XmlUtil.getParser(result), "TwoFactorCodeSendResponse");
                } catch (XmlPullParserException | IOException e) {
                    listener.onFailed();
                    return;
                }
                listener.onSucceeded(response.getSendStatus());
            }

            @Override
            public void onTaskFailed(CallInformation callInformation) {
                if (listener != null) {
                    listener.onFailed();
                }
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2015_Service);
        try {
            // If building the request XML throws, onFailed runs synchronously and the task is
            // still returned.
            task.post("auth/twofactor/sendcode", xmlForSendTwoFactorCode(destination), -1);
        } catch (IOException e) {
            if (listener != null) {
                listener.onFailed();
            }
        }
        return task;
    }

    /**
     * Mirrors sendTwoFactorCode, but posts the code and trust flag to the validate endpoint and
     * reports the parsed validate status.
     */
    static AsyncTask validateTwoFactorCode(String code, boolean trustThisDevice, final IOnValidateTwoFactorCodeListener listener) {
        CustomAsyncTask<String> task = new CustomAsyncTask<String>(new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(String result) {
                if (listener == null) {
                    return;
                }
                TwoFactorResponse response = new TwoFactorResponse();
                try {
                    response.parse(XmlUtil.getParser(result), "TwoFactorCodeValidateResponse");
                } catch (XmlPullParserException | IOException e) {
                    listener.onFailed();
                    return;
                }
                listener.onSucceeded(response.getValidateStatus());
            }

            @Override
            public void onTaskFailed(CallInformation callInformation) {
                if (listener != null) {
                    listener.onFailed();
                }
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2015_Service);
        try {
            task.post("auth/twofactor/validatecode", xmlForValidateTwoFactorCode(code, trustThisDevice), -1);
        } catch (IOException e) {
            if (listener != null) {
                listener.onFailed();
            }
        }
        return task;
    }

    /**
     * Checks a username and password with a standalone authenticate post in the 2010 namespace. It
     * does none of doLogin's setup and reports only whether the status is Success.
     */
    public static AsyncTask verifyPassword(String username, String password, final IOnPasswordAuthenticatedListener listener) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(String result) {
                // The reply is parsed into AuthenticateResponse. Any status other than Success is
                // passed to the listener unchanged.
                AuthenticateResponse response = XmlUtil.parseObject(result, "AuthenticateResponse", AuthenticateResponse.class);
                if (response.getStatus() == LoginResult.Success) {
                    if (listener != null) {
                        listener.onSucceeded();
                    }
                } else {
                    if (listener != null) {
                        listener.onFailed(response.getStatus());
                    }
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInformation) {
                if (listener != null) {
                    listener.onFailed(LoginResult.LoginServerError);
                }
            }
        });

        AuthenticateRequest request = new AuthenticatePasswordRequest(username, password);
        try {
            task.post("authenticate", request.getXml(CustomAsyncTask.Namespace.MyChart_2010_Service));
        } catch (IOException e) {
            if (listener != null) {
                listener.onFailed(LoginResult.LoginServerError);
            }
        }
        return task;
    }

    /**
     * Logs out first, then sets RESULT_CANCELED with the result extra before finishing, so the
     * result is attached when the activity returns.
     */
    public static void setFailureResult(@NonNull final Activity activity, @NonNull final LoginResult result) {
        GenericUtil.doLogout(activity);
        activity.setResult(Activity.RESULT_CANCELED, createLoginResultIntent(result));
        activity.finish();
    }

    /**
     * Copies the org's color, brand name, website name and secondary-login flag into the session
     * under keep_ keys, then records the server itself.
     */
    private static void setServerDefaults(@NonNull final Context context, @NonNull final WebServer webServer) {

        // Save the defaults of the currently selected org as keep defaults for this user
        Session.add("keep_defaultcolor", webServer.getDefaultColor());
        Session.add("keep_mychartbrandname", webServer.getMyChartBrandName());
        Session.add("keep_websitename", webServer.getWebsiteName());
        Session.add("keep_secondarylogindisabled", webServer.isSecondaryLoginDisabled());

        Session.setServer(context, webServer);
    }

    // Gives us an XML req like this:
    //
    // <TwoFactorCodeSendRequest>
    //  <Destination>1234</Destination>
    //  <DeviceID>1234</DeviceID>
    //  <AppID>1234</AppID>
    //</TwoFactorCodeSendRequest>
    private static String xmlForSendTwoFactorCode(String destination) throws IOException {
        // Any IOException from serialization propagates to sendTwoFactorCode, which turns it into
        // onFailed. Outside a branded app the AppID is the fixed "2".
        CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2015_Service);
        serializer.startDocument();
        serializer.startTag("TwoFactorCodeSendRequest");
            serializer.writeTag("Destination", destination);
            serializer.writeTag("DeviceID", ThisDevice.id());
            serializer.writeTag("AppID", (MyChartManager.isBrandedApp() ? MyChartManager.getAppId() : "2"));
        serializer.endTag("TwoFactorCodeSendRequest");
        serializer.endDocument();

        return serializer.toString();
    }

    // Gives us an XML req like this:
    //
    // <TwoFactorCodeValidateRequest>
    //  <Code>1234</Code>
    //  <Device>
    //    <App>2</App>
    //    <ID>1234</ID>
    //    <Model>1234</Model>
    //    <Name>1234</Name>
    //  </Device>
    //  <TrustThisDevice>true</TrustThisDevice>
    //</TwoFactorCodeValidateRequest>
    private static String xmlForValidateTwoFactorCode(String code, boolean trustThisDevice) throws IOException {
        // Same app-id rule as the send request. The trust flag is written as the text "true" or
        // "false".
        CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2015_Service);
        serializer.startDocument();
        serializer.startTag("TwoFactorCodeValidateRequest");
            serializer.writeTag("Code", code);
            serializer.startTag("Device");
                serializer.writeTag("App", (MyChartManager.isBrandedApp() ? MyChartManager.getAppId() : "2"));
                serializer.writeTag("ID", ThisDevice.id());
                serializer.writeTag("Model", ThisDevice.model());
                serializer.writeTag("Name", ThisDevice.name());
            serializer.endTag("Device");
            serializer.writeTag("TrustThisDevice", Boolean.toString(trustThisDevice));
        serializer.endTag("TwoFactorCodeValidateRequest");
        serializer.endDocument();

        return serializer.toString();
    }

    /**
     * An enumeration of the status of a login;
     * failures include "why"/what to display to the user.
     */
    public enum LoginResult {
        /**
         * The constant names are the values stored in result Intents, so renaming one changes what
         * getLoginResult can read back. An empty message means the caller has nothing to display.
         */
        Success { @Override public String getErrorMessage(@NonNull final Context context) { return ""; } },
        Failed { @Override public String getErrorMessage(@NonNull final Context context) { return context.getString(R.string.wp_login_alertloginfailed); } },
        PasswordExpired { @Override public String getErrorMessage(@NonNull final Context context) { return context.getString(R.string.wp_login_alertpasswordexpired); } },
        LoginInactive { @Override public String getErrorMessage(@NonNull final Context context) { return context.getString(R.string.wp_login_alertlogininactive); } },
        LoginDeleted { @Override public String getErrorMessage(@NonNull final Context context) { return context.getString(R.string.wp_login_alertlogindeleted); } },
        LoginExpired { @Override public String getErrorMessage(@NonNull final Context context) { return context.getString(R.string.wp_login_alertloginexpired); } },
        /**
         * This and the other server-error variants reuse LoginServerError's text, so one string
         * covers all of them.
         */
        UnauthorizedWebsite { @Override public String getErrorMessage(@NonNull final Context context) { return LoginServerError.getErrorMessage(context); } },
        NonHomeAccess { @Override public String getErrorMessage(@NonNull final Context context) { return LoginServerError.getErrorMessage(context); } },
        ReHomeOrMergeInProgress { @Override public String getErrorMessage(@NonNull final Context context) { return LoginServerError.getErrorMessage(context); } },
        RemotelyAuthorized { @Override public String getErrorMessage(@NonNull final Context context) { return LoginServerError.getErrorMessage(context); } },
        RemoteAuthorizationFailed { @Override public String getErrorMessage(@NonNull final Context context) { return LoginServerError.getErrorMessage(context); } },
        RemoteProxyLogin { @Override public String getErrorMessage(@NonNull final Context context) { return LoginServerError.getErrorMessage(context); } },
        RemoteProxySelfLogin { @Override public String getErrorMessage(@NonNull final Context context) { return LoginServerError.getErrorMessage(context); } },
        PointerMisMatch { @Override public String getErrorMessage(@NonNull final Context context) { return LoginServerError.getErrorMessage(context); } },
        ProxyOnly { @Override public String getErrorMessage(@NonNull final Context context) { return context.getString(R.string.wp_login_alertproxyonly); } },
        MaxAttemptsExceeded { @Override public String getErrorMessage(@NonNull final Context context) { return context.getString(R.string.wp_login_alertmaxattemptsexceeded); } },
        RedirectToHome { @Override public String getErrorMessage(@NonNull final Context context) { return LoginServerError.getErrorMessage(context); } },
        LoginServerError { @Override public String getErrorMessage(@NonNull final Context context) { return context.getString(R.string.wp_login_alertservererror); } },
        AppVersionTooLow { @Override public String getErrorMessage(@NonNull final Context context) { return context.getString(R.string.wp_login_customerminversionerror); } },
        /**
         * Delegation chain: DeviceInActive and DeviceNotFound defer to this constant, and this one
         * defers to SecondaryLoginInvalidAuthToken. All of them end in the method-specific text.
         */
        SecondaryLoginUnknownError { @Override public String getErrorMessage(@NonNull final Context context) { return SecondaryLoginInvalidAuthToken.getErrorMessage(context); } },
        SecondaryLoginInvalidAuthToken {
            @Override
            public String getErrorMessage(@NonNull final Context context) {
                // The text depends on the method recorded by doLogin. For example, PASSCODE yields
                // the passcode message filled with the ID and password labels doLogin set; any
                // other method gives the general alert.
                switch (PreLoginUtil.getSecondaryLoginMethod())
                {
                    case PASSCODE:
                        return context.getString(R.string.wp_login_alertpasscodeerror, MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
                    case FINGERPRINT:
                        return context.getString(R.string.wp_login_alertfingerprinterror, MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
                    default:
                        return context.getString(R.string.wp_login_alertgeneral);
                }
            }
        },
        SecondaryLoginPasswordChanged {
            @Override
            public String getErrorMessage(@NonNull final Context context) {
                // Same pattern for a password changed on the server: passcode or fingerprint
                // wording with both labels, otherwise the general alert.
                switch (PreLoginUtil.getSecondaryLoginMethod())
                {
                    case PASSCODE:
                        return context.getString(R.string.wp_login_alertpasswordchanged_passcode, MyChartManager.getLoginIdLabel(),
                                MyChartManager.getLoginPasswordLabel());
                    case FINGERPRINT:
                        return context.getString(R.string.wp_login_alertpasswordchanged_fingerprint, MyChartManager.getLoginIdLabel(),
                                MyChartManager.getLoginPasswordLabel());
                    default:
                        return context.getString(R.string.wp_login_alertgeneral);
                }
            }
        },
        SecondaryLoginDeviceInActive {
            @Override
            public String getErrorMessage(@NonNull final Context context) { return SecondaryLoginUnknownError.getErrorMessage(context); }
        },
        SecondaryLoginDeviceNotFound {
            @Override
            public String getErrorMessage(@NonNull final Context context) { return SecondaryLoginUnknownError.getErrorMessage(context); }
        },
        NoPatientAccess { @Override public String getErrorMessage(@NonNull final Context context) { return context.getString(R.string.wp_login_alertnoaccess); } },
        ReadOnlyServer { @Override public String getErrorMessage(@NonNull final Context context) { return context.getString(R.string.wp_login_alertreadonly); } },
        SecurityException { @Override public String getErrorMessage(@NonNull final Context context) { return context.getString(R.string.wp_generic_badsecurityerror); } },
        /**
         * UserCanceled is also the fallback that getLoginResult returns for missing or unreadable
         * data.
         */
        UserCanceled { @Override public String getErrorMessage(@NonNull final Context context) { return ""; } },
        PatientsLoadFailed { @Override public String getErrorMessage(@NonNull final Context context) { return LoginServerError.getErrorMessage(context); } },
        TermsConditionsDeclined { @Override public String getErrorMessage(@NonNull final Context context) { return ""; } },
        TermsConditionsLoadFailed { @Override public String getErrorMessage(@NonNull final Context context) { return context.getString(R.string.wp_termsconditions_couldnotload); } },
        /**
         * Empty because doLogin already showed the expiry dialog.
         */
        LibraryExpired { @Override public String getErrorMessage(@NonNull final Context context) { return ""; } },
        /**
         * These passcode and fingerprint outcomes return no text; the caller decides how to
         * present them.
         */
        SecondaryLoginIncorrectPasscode { @Override public String getErrorMessage(@NonNull final Context context) { return ""; } },
        SecondaryLoginIncorrectPasscodeDisabled { @Override public String getErrorMessage(@NonNull final Context context) { return ""; } },
        SecondaryLoginIncorrectFingerprintDisabled { @Override public String getErrorMessage(@NonNull final Context context) { return ""; } },
        SecondaryLoginIncorrectFingerprint { @Override public String getErrorMessage(@NonNull final Context context) { return ""; } },
        /**
         * Uses the ID and password labels set in doLogin, and is produced only by the
         * secondary-login remapping there.
         */
        SecondaryLoginPasswordExpired { @Override public String getErrorMessage(@NonNull final Context context) { return context.getString(
                R.string.wp_login_alertpasswordexpired_secondarylogin,
                MyChartManager.getLoginIdLabel(),
                MyChartManager.getLoginPasswordLabel()
        ); } };

        /**
         * Each constant overrides this, so every result has a defined message, possibly empty.
         */
        public abstract String getErrorMessage(@NonNull final Context context);
    }

    /**
     * Mirrors the activity methods the flow needs. Every outcome, including synchronous failures,
     * arrives through onActivityResult or startActivityForResult with the caller's request code.
     */
    public interface IOnLoginListener {
        Context getContext();
        void startActivityForResult(Intent intent, int requestCode);
        void onActivityResult(int requestCode, int resultCode, Intent data);
        /**
         * Used only by the fingerprint flow to show its dialog.
         */
        FragmentManager getSupportFragmentManager();
    }

    /**
     * Receives verifyPassword's outcome: a server status other than Success, or LoginServerError
     * for a transport or request-building failure.
     */
    public interface IOnPasswordAuthenticatedListener {
        void onSucceeded();
        void onFailed(LoginResult result);
    }

    /**
     * onFailed gets the server's status, or PatientsLoadFailed when the call itself fails.
     */
    public interface IOnGetPatientsListener {
        void onSucceeded();
        void onFailed(LoginResult result);
    }

    /**
     * onFailed covers both a reply without the true marker and a failed call.
     */
    interface IOnAcceptTermsAndConditionsListener {
        void onSucceeded();
        void onFailed();
    }

    /**
     * onSucceeded is called only with non-empty terms text.
     */
    interface IOnGetTermsAndConditionsListener {
        void onSucceeded(TermsConditions termsConditions);
        void onFailed();
    }

    /**
     * onFailed covers a failed call, an unparseable reply and a request that could not be built.
     */
    interface IOnSendTwoFactorCodeListener {
        void onSucceeded(TwoFactorResponse.SendStatus authStatus);

        void onFailed();
    }

    /**
     * Same failure rules as the send listener, but reports the validate status.
     */
    interface IOnValidateTwoFactorCodeListener {
        void onSucceeded(TwoFactorResponse.ValidateStatus authStatus);

        void onFailed();
    }

    /**
     * Internal bridge between doLogin and execLoginTask, so doLogin can post-process
     * secondary-login failures.
     */
    interface IOnLoginResultCallback {
        void onLoginSucceeded();
        void onLoginFailed(final LoginResult result);
    }
}
