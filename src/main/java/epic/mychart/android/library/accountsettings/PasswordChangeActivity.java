/*
 * A screen with current, new and confirm password fields. On submit it checks the fields locally,
 * posts a ChangePasswordRequest XML to auth/password/change, and finds success by searching the
 * raw XML reply. A reset from account settings then only shows a confirmation alert. After an
 * expired password, it reloads the patient accesses, shows terms and conditions if they are
 * required, and then finishes with RESULT_OK. Failures on that path and a back press report a
 * login result through AuthenticationService.setFailureResult. The base class's load and state
 * hooks are empty because this screen loads nothing and keeps nothing across recreation.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.TermsConditionsActivity;
import epic.mychart.android.library.prelogin.PreLoginUtil;
import epic.mychart.android.library.timer.IdleTimer;
import epic.mychart.android.library.timer.TicketTimer;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

/**
 * Lets the user choose a new password: from account settings (PasswordReset), or during login
 * when the password has expired (PasswordExpiry). In the login case a successful change goes on
 * with the login and the screen finishes with RESULT_OK; leaving it fails the login.
 */
public class PasswordChangeActivity extends PreLoginMyChartActivity
{
    /**
     * The extra holds the enum constant's name, which onCreate turns back into a type with
     * valueOf.
     */
    private static final String EXTRA_PASSWORD_CHANGE_TYPE = ".accountsettings.PasswordChangeActivity#type";
    /**
     * This code tells the terms and conditions result apart in onActivityResult.
     */
    private static final int TERMS_AND_CONDITIONS_REQUEST_CODE = 863;

    /**
     * Why the password is being changed.
     */
    public enum PasswordChangeType
    {
        PasswordReset,
        PasswordExpiry
    }

    private PasswordChangeType _type;
    private EditText _currentPassword;
    private EditText _newPassword;
    private EditText _confirmPassword;
    private Button _submitButton;

    @NonNull
    public static Intent makePasswordChangeIntent(Context context, PasswordChangeType type)
    {
        Intent intent = new Intent(context, PasswordChangeActivity.class);
        intent.putExtra(EXTRA_PASSWORD_CHANGE_TYPE, type.name());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String type = getIntent().getStringExtra(EXTRA_PASSWORD_CHANGE_TYPE);
        // A missing extra means PasswordReset; a name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        _type = type == null ? PasswordChangeType.PasswordReset : PasswordChangeType.valueOf(type);
        setContentView(R.layout.wp_act_password_change);
    }

    @Override
    protected void setupBasicLayout()
    {
        boolean isExpiry = _type == PasswordChangeType.PasswordExpiry;
        setTitle(CustomStrings.get(this, isExpiry ? CustomStrings.StringType.ExpiredPasswordTitle : CustomStrings.StringType.PasswordResetTitle));

        TextView requirements = (TextView) findViewById(R.id.wp_password_change_requirements);
        String requirementsText = CustomStrings.get(this, CustomStrings.StringType.PasswordRequirements);
        // The requirements line is hidden when no custom text is configured.
        if (StringUtil.isNullOrEmpty(requirementsText))
        {
            requirements.setVisibility(View.GONE);
        }
        else
        {
            requirements.setText(requirementsText);
        }

        _currentPassword = (EditText) findViewById(R.id.wp_password_change_current);
        _newPassword = (EditText) findViewById(R.id.wp_password_change_new);
        _confirmPassword = (EditText) findViewById(R.id.wp_password_change_confirm);
        _submitButton = (Button) findViewById(R.id.wp_password_change_submit);

        _submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submit();
            }
        });
    }

    //region Change password

    private void submit()
    {
        String currentPassword = _currentPassword.getText().toString();
        String newPassword = _newPassword.getText().toString();
        String confirmPassword = _confirmPassword.getText().toString();

        // Empty fields are caught before any request is sent. An empty confirm field with a
        // non-empty new password fails the mismatch check instead.
        if (currentPassword.isEmpty() || newPassword.isEmpty())
        {
            displayOkAlert(R.string.wp_password_change_empty);
            return;
        }
        // The comparison is exact and case-sensitive.
        if (!newPassword.equals(confirmPassword))
        {
            displayOkAlert(R.string.wp_password_change_mismatch);
            return;
        }

        // Disabling the button stops a second request while one is pending. The success, failure
        // and IOException paths each re-enable it and dismiss the dialog.
        _submitButton.setEnabled(false);
        showDialog(getString(R.string.wp_loadingdialog_general));

        CustomAsyncTask<String> task = new CustomAsyncTask<>(new IAsyncListener<String>()
        {
            @Override
            public void onTaskCompleted(String result)
            {
                dismissDialog();
                _submitButton.setEnabled(true);
                // The whole reply is lower-cased and searched for ">true</success>", so
                // "<Success>True</Success>" counts as success, but a value with spaces around it
                // does not.
                if (result != null && StringUtil.usLowerCase(result).contains(">true</success>"))
                {
                    onPasswordChanged();
                }
                else
                {
                    // With no reply or no ErrorMessage element, the generic failure text is shown;
                    // otherwise the server's message is shown along with that generic text.
                    String message = result == null ? null : XmlUtil.getFirstInstanceOfTag(result, "ErrorMessage");
                    if (StringUtil.isNullOrEmpty(message))
                    {
                        displayOkAlert(R.string.wp_password_change_failed);
                    }
                    else
                    {
                        displayOkAlert(message, getString(R.string.wp_password_change_failed), false);
                    }
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInformation)
            {
                dismissDialog();
                _submitButton.setEnabled(true);
                handleFailedTask(callInformation, false);
            }
        });
        // The namespace is set to the same one the request serializer writes with.
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);

        try
        {
            task.post("auth/password/change", xmlForChangePassword(currentPassword, newPassword), -1);
        }
        catch (IOException e)
        {
            dismissDialog();
            _submitButton.setEnabled(true);
            // Building the request XML can throw IOException, which is handled like a failed call.
            handleFailedTask(new CallInformation(e), false);
        }
    }

    private static String xmlForChangePassword(String currentPassword, String newPassword) throws IOException
    {
        // The request body has the root element ChangePasswordRequest, with children
        // CurrentPassword and NewPassword.
        CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2017_Service);
        serializer.startDocument();
        serializer.startTag("ChangePasswordRequest");
        serializer.writeTag("CurrentPassword", currentPassword);
        serializer.writeTag("NewPassword", newPassword);
        serializer.endTag("ChangePasswordRequest");
        serializer.endDocument();
        return serializer.toString();
    }

    private void onPasswordChanged()
    {
        // Outside the expired-password case, the change is finished and only a confirmation is
        // shown.
        if (_type != PasswordChangeType.PasswordExpiry)
        {
            displayOkAlert(getString(R.string.wp_password_change_succeeded), "", true);
            return;
        }

        // The login goes on as it would have without the expired password.
        showDialog(getString(R.string.wp_loadingdialog_general));
        AuthenticationService.getPatientAccesses(new AuthenticationService.IOnGetPatientsListener()
        {
            @Override
            public void onSucceeded()
            {
                dismissDialog();
                if (PreLoginUtil.isTermsAndConditionsRequired())
                {
                    // The login continues in onActivityResult once the terms screen returns.
                    startActivityForResult(new Intent(PasswordChangeActivity.this, TermsConditionsActivity.class), TERMS_AND_CONDITIONS_REQUEST_CODE);
                }
                else
                {
                    // The idle and ticket timers and push notification setup start here only when
                    // no terms screen is needed.
                    IdleTimer.startTimer();
                    TicketTimer.startTimer();
                    DeviceService.initForPushNotifications(PasswordChangeActivity.this, false, null);
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onFailed(AuthenticationService.LoginResult result)
            {
                dismissDialog();
                // If reloading the patient accesses fails, that login result is reported.
                AuthenticationService.setFailureResult(PasswordChangeActivity.this, result);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TERMS_AND_CONDITIONS_REQUEST_CODE)
        {
            if (resultCode == RESULT_OK)
            {
                setResult(RESULT_OK);
                finish();
            }
            else
            {
                // When the terms screen returns anything but RESULT_OK, the login result it
                // carries in its intent is reported instead.
                AuthenticationService.setFailureResult(this, AuthenticationService.getLoginResult(data));
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Without a new password the expired login cannot go on.
        if (_type == PasswordChangeType.PasswordExpiry)
        {
            // After an expired password, leaving the screen fails the login with PasswordExpired
            // rather than only closing it.
            AuthenticationService.setFailureResult(this, AuthenticationService.LoginResult.PasswordExpired);
        }
        else
        {
            super.onBackPressed();
        }
    }

    //endregion

    @Override
    protected void displayData()
    {
    }

    /**
     * Nothing is loaded, so data always counts as ready and displayed.
     */
    @Override
    protected void doLoad()
    {
    }

    @Override
    protected boolean isDataDisplayed()
    {
        return true;
    }

    @Override
    protected boolean isDataReady()
    {
        return true;
    }

    @Override
    protected void packInstanceState(Bundle b)
    {
    }

    /**
     * No state is kept across configuration changes, so nothing is packed and unpacking reports
     * false.
     */
    @Override
    protected Object packNonConfigurationInstance()
    {
        return null;
    }

    @Override
    protected void unpackInstanceState(Bundle b)
    {
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object info)
    {
        return false;
    }
}
