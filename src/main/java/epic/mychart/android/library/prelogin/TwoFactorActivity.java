/*
 * Runs the second-factor sign-in step. When the layout is set up, it splits the destination list
 * from Session and either offers a choice of email or phone or shows the code entry at once. Each
 * destination button calls AuthenticationService.sendTwoFactorCode, and a CODESENT reply reveals
 * the code input. Submitting calls validateTwoFactorCode with the trust-device flag. A validated
 * code or an already trusted device leads to gotoNextLoginStep, which opens a password change or
 * terms screen or finishes with RESULT_OK. _inputShown and the main text are kept in the
 * instance-state bundle, and setupBasicLayout reads them to rebuild the screen after recreation.
 */
package epic.mychart.android.library.prelogin;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.DeviceService;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.dialogs.DialogUtil;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.ServerColors;
import epic.mychart.android.library.timer.IdleTimer;
import epic.mychart.android.library.timer.TicketTimer;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.UiUtil;

import java.util.Arrays;
import java.util.List;

/**
 * An activity which allows users to input the 2 factor authentication code.
 *
 * @see PreLoginMyChartActivity
 */
public class TwoFactorActivity extends PreLoginMyChartActivity {
    /**
     * Passed as the request code for both the password change screen and the terms screen, so
     * onActivityResult treats both the same way: RESULT_OK finishes this activity and any other
     * result reports a login failure.
     */
    private final static int TERMS_AND_CONDITIONS_REQUEST_CODE = 862;
    /**
     * Bundle key for _inputShown, written in packInstanceState and read in unpackInstanceState.
     */
    public final static String STATE_INPUT_SHOWN = "sis";
    /**
     * Bundle key for the main text, restored into _mainTextString.
     */
    public final static String MAIN_TEXT = "mt";
    /**
     * Destination codes are compared as strings against entries of the comma-separated Session
     * list and passed as-is to sendTwoFactorCode.
     */
    private final static String TWOFACTOR_EMAIL = "1";
    private final static String TWOFACTOR_PHONE = "2";

    /**
     * Raw comma-separated destination list, parsed in setupBasicLayout; null or empty means no
     * contact method.
     */
    private String _allowedDestinations;
    /**
     * True once the code entry area is visible; it keeps setupBasicLayout from resetting the
     * screen after recreation and keeps the send callback from re-showing the input.
     */
    private boolean _inputShown;
    private Button _submitButton;
    private TextView _mainText;
    /**
     * Only applied to _mainText when _inputShown was restored as true.
     */
    private String _mainTextString;
    private LinearLayout _inputLayout;
    private LinearLayout _resendLayout;
    private ProgressBar _sendingProgress;
    private EditText _codeInput;
    private CheckBox _trustCheckBox;
    private String _loadingText;
    private View _rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_two_factor);

        // Read after setContentView; setupBasicLayout splits this value to decide which buttons
        // and text to show.
        _allowedDestinations =  Session.getTwoFactorDestinations();
    }

    @Override
    protected boolean shouldShowActionBar() {
        return true;
    }

    @Override
    protected void setupBasicLayout() {
        ServerColors colors = Session.getServerColors();
        // The status bar is always black, unlike the root view and action bar, which take the
        // server colors below.
        UiUtil.setStatusBarColor(this, getResources().getColor(R.color.wp_Black));
        setTitle(R.string.wp_twofactor_title);
        _imgIcon.setImageDrawable(getResources()
            .getDrawable(R.drawable.wp_icon_security_verification));
        int verticalMargin = getResources()
            .getDimensionPixelSize(R.dimen.wp_general_margin);
        _imgIcon.setPadding(0, verticalMargin, 0, verticalMargin);

        final int colorBackground = colors.getBackgroundColor();
        final int tint = colors.getTintColor();

        _rootView = findViewById(R.id.wp_Twofactor_Root);
        if (_rootView != null) {
            _rootView.setBackgroundColor(colorBackground);
        }

        if(_actionBar != null){
            int colorActionBar = colors.getActionBarTintColor();
            ColorDrawable backgroundColorActionBar = new ColorDrawable(colorActionBar);
            _actionBar.setBackgroundDrawable(backgroundColorActionBar);
        }

        Button emailButton = (Button)findViewById(R.id.wp_TwoFactor_Email);
        if (emailButton != null) {
            emailButton.setTextColor(tint);
            // Index 0 of getCompoundDrawablesRelative is the start drawable, tinted to match the
            // text.
            UiUtil.colorifyDrawable(emailButton.getCompoundDrawablesRelative()[0], tint);
        }
        Button phoneButton = (Button)findViewById(R.id.wp_TwoFactor_Phone);
        if (phoneButton != null) {
            phoneButton.setTextColor(tint);
            UiUtil.colorifyDrawable(phoneButton.getCompoundDrawablesRelative()[0], tint);
        }
        _submitButton = (Button)findViewById(R.id.wp_TwoFactor_Submit);
        _inputLayout = (LinearLayout)findViewById(R.id.wp_TwoFactor_inputlayout);
        _mainText = (TextView)findViewById(R.id.wp_TwoFactor_MainText);
        TextView resendText = (TextView)findViewById(R.id.wp_TwoFactor_ResendText);
        TextView errorText = (TextView)findViewById(R.id.wp_TwoFactor_ErrorText);
        _codeInput = (EditText)findViewById(R.id.wp_TwoFactor_CodeInput);
        _trustCheckBox = (CheckBox)findViewById(R.id.wp_TwoFactor_CheckBox);
        _resendLayout = (LinearLayout)findViewById(R.id.wp_TwoFactor_SendLayout);
        _sendingProgress = (ProgressBar)findViewById(R.id.wp_TwoFactor_Sending_Progress);
        // Cached for the progress dialog that validateTwoFactorCode shows.
        _loadingText = getString(R.string.wp_loadingdialog_general);

        //Maintain view state on configuration change
        if (_inputShown) {
            // Restoring a screen where the input was already visible puts back the saved text
            // instead of the default prompt.
            _inputLayout.setVisibility(View.VISIBLE);
            _mainText.setText(_mainTextString);
            _resendLayout.setVisibility(View.VISIBLE);
        }

        // Hiding the box alone is not relied on: validateTwoFactorCode also checks this Session
        // flag before asking to trust the device.
        if (!Session.isAllowTrustedDevice()) {
            _trustCheckBox.setVisibility(View.GONE);
        }

        //No allowed destinations listed for 2fa
        if (StringUtil.isNullOrEmpty(_allowedDestinations)) {
            // With no destinations, only the error text is shown; no button is hidden and the
            // input stays hidden.
            errorText.setText(getString(R.string.wp_twofactor_nocontactmethods,
                Session.getMyChartBrandName()));
            errorText.setVisibility(View.VISIBLE);
        }
        //At least one destination listed
        else {
            // The regex drops spaces around commas, so "1 , 2" becomes ["1", "2"].
            List<String> allowedDestinationList = Arrays.asList(_allowedDestinations.split("\\s*,\\s*"));
            //Both methods allowed
            if (allowedDestinationList.contains(TWOFACTOR_EMAIL) && allowedDestinationList.contains(TWOFACTOR_PHONE)) {
                // With both methods, the user picks one; this is skipped after recreation with the
                // input visible so the restored text is not cleared.
                if (!_inputShown) {
                    _mainText.setText("");
                    resendText.setText(R.string.wp_twofactor_choosemethod);
                    _resendLayout.setVisibility(View.VISIBLE);
                    _inputShown = false;
                }
            }
            //No email method
            else if (!allowedDestinationList.contains(TWOFACTOR_EMAIL)) {
                // Reached whenever "1" is absent, for example "2" alone; the email button is
                // hidden and the input is shown at once, leaving only the phone button for
                // resending.
                _mainText.setText(getString(R.string.wp_twofactor_sentcode_sms,
                    Session.getMyChartBrandName()));
                emailButton.setVisibility(View.GONE);

                if (!_inputShown) {
                    _inputLayout.setVisibility(View.VISIBLE);
                    _resendLayout.setVisibility(View.VISIBLE);
                    _inputShown = true;
                }
            }
            //No SMS method
            else if (!allowedDestinationList.contains(TWOFACTOR_PHONE)) {
                // Reached only when "1" is present and "2" is absent, the mirror of the branch
                // above.
                _mainText.setText(getString(R.string.wp_twofactor_sentcode_email,
                    Session.getMyChartBrandName()));
                phoneButton.setVisibility(View.GONE);

                if (!_inputShown) {
                    _inputLayout.setVisibility(View.VISIBLE);
                    _resendLayout.setVisibility(View.VISIBLE);
                    _inputShown = true;
                }
            }
        }

        // Both buttons share sendTwoFactorCode and differ only in the destination code.
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtil.viewPop(v);
                sendTwoFactorCode(TWOFACTOR_EMAIL);
            }
        });
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtil.viewPop(v);
                sendTwoFactorCode(TWOFACTOR_PHONE);
            }
        });
        _submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateTwoFactorCode();
            }
        });
        _codeInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //If the submit key is pressed, simulate clicking the submit button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Returning true consumes the Enter press, so no newline reaches the field.
                    validateTwoFactorCode();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * No object is retained across configuration changes; state passes only through the bundle.
     */
    @Override
    protected Object packNonConfigurationInstance() {
        return null;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object data) {
        return false;
    }

    @Override
    protected void packInstanceState(Bundle outState) {
        // The current text is saved, so a prompt set by a send result survives recreation.
        outState.putBoolean(STATE_INPUT_SHOWN, _inputShown);
        outState.putString(MAIN_TEXT, _mainText.getText().toString());
    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState) {
        _inputShown = savedInstanceState.getBoolean(STATE_INPUT_SHOWN);
        _mainTextString = savedInstanceState.getString(MAIN_TEXT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the shared request code is handled; other results are left to the superclass.
        switch(requestCode) {
            case TERMS_AND_CONDITIONS_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                else
                {
                    // The failure reason is read back from the returned intent.
                    AuthenticationService.setFailureResult(this, AuthenticationService.getLoginResult(data));
                }
                break;
        }
    }

    /**
     * Sends the selected 2 factor code.
     * @param destination Email or Phone
     */
    private void sendTwoFactorCode(final String destination) {
        // Hiding the resend buttons while a request runs blocks a second send until a callback
        // shows them again.
        _resendLayout.setVisibility(View.GONE);
        _sendingProgress.setVisibility(View.VISIBLE);

        AuthenticationService.sendTwoFactorCode(destination, new AuthenticationService
                .IOnSendTwoFactorCodeListener() {
            @Override
            public void onSucceeded(final TwoFactorResponse.SendStatus status) {
                _sendingProgress.setVisibility(View.GONE);
                switch (status) {
                    case CODESENT:
                        //Sent code, show input screen
                        if (!_inputShown) {
                            // The input may already be visible from setup or an earlier send, so
                            // it is only revealed once; the text still changes to match the
                            // destination just used.
                            _inputLayout.setVisibility(View.VISIBLE);
                        }

                        if (destination.equals(TWOFACTOR_EMAIL)) {
                            _mainText.setText(getString(R.string.wp_twofactor_sentcode_email,
                                    Session.getMyChartBrandName()));
                        }
                        else {
                            _mainText.setText(getString(R.string.wp_twofactor_sentcode_sms,
                                    Session.getMyChartBrandName()));
                        }
                        _resendLayout.setVisibility(View.VISIBLE);
                        _inputShown = true;
                        break;
                    // An already trusted device skips code entry and goes straight to the next
                    // login step.
                    case DEVICEISTRUSTED:
                        //This device is already trusted, log in without 2fa
                        gotoNextLoginStep();
                        break;
                    // Covers UNKNOWN, NODESTINATIONS and OTHERFAILURE; the resend buttons come
                    // back so the user can retry.
                    default: {
                        //Notify user that an error occurred
                        _resendLayout.setVisibility(View.VISIBLE);
                        DialogUtil.showOkDialog(TwoFactorActivity.this, R.string.wp_twofactor_senderror);
                        break;
                    }
                }
            }
            @Override
            public void onFailed() {
                // A failed request gets the same recovery as an error status: progress hidden and
                // retry offered.
                _sendingProgress.setVisibility(View.GONE);
                //Notify user that an error occurred
                _resendLayout.setVisibility(View.VISIBLE);
                DialogUtil.showOkDialog(TwoFactorActivity.this, R.string.wp_twofactor_senderror);
            }
        });
    }

    /**
     * Validates the entered 2 factor code.
     */
    private void validateTwoFactorCode() {
        String input = _codeInput.getText().toString();
        // A blank or whitespace-only code never reaches the server; a snackbar is shown and no
        // dialog opens.
        if(!StringUtils.isNullOrWhiteSpace(input)){
            // This dialog stays up through SUCCESS; each failure branch here dismisses it, and
            // gotoNextLoginStep dismisses it in its patient-access callbacks.
            showDialog(_loadingText);
        }
        //Code input was blank
        else {
            Snackbar.make(_rootView, getString(R.string.wp_twofactor_emptyinput), Snackbar.LENGTH_SHORT).show();
            return;
        }
        // Trust is requested only if the box is checked and Session still allows it.
        boolean trustThisDevice = _trustCheckBox.isChecked() && Session.isAllowTrustedDevice();
        AuthenticationService.validateTwoFactorCode(input, trustThisDevice, new AuthenticationService
                .IOnValidateTwoFactorCodeListener() {
            @Override
            public void onSucceeded(final TwoFactorResponse.ValidateStatus status) {
                switch (status) {
                    //Code was valid. Continue by logging in.
                    case SUCCESS:
                        // The loading dialog is left open while the next step loads.
                        gotoNextLoginStep();
                        break;
                    case FAILURE:
                        dismissDialog();
                        _submitButton.setVisibility(View.VISIBLE);
                        //Alert Dialog for incorrect 2FA input
                        DialogUtil.showOkDialog(TwoFactorActivity.this, R.string.wp_twofactor_incorrectinput);
                        break;
                    case ACCOUNTDISABLED:
                        dismissDialog();
                        // A disabled account is reported as MaxAttemptsExceeded, not as a wrong
                        // code.
                        AuthenticationService.setFailureResult(TwoFactorActivity.this, AuthenticationService.LoginResult.MaxAttemptsExceeded);
                        break;
                    case EXPIRED: {
                        dismissDialog();
                        _submitButton.setVisibility(View.VISIBLE);
                        //Alert Dialog for 2FA timeout
                        DialogUtil.showOkDialog(TwoFactorActivity.this, R.string.wp_twofactor_codeexpired);
                        break;
                    }
                    // Covers UNKNOWN and COULDNOTOBTAINLOCK with a generic validation error.
                    default: {
                        dismissDialog();
                        _submitButton.setVisibility(View.VISIBLE);
                        //Alert Dialog for generic error
                        DialogUtil.showOkDialog(TwoFactorActivity.this, R.string.wp_twofactor_validateerror);
                        break;
                    }
                }
            }
            @Override
            public void onFailed() {
                dismissDialog();
                _submitButton.setVisibility(View.VISIBLE);
                //Alert Dialog for generic error
                DialogUtil.showOkDialog(TwoFactorActivity.this, R.string.wp_twofactor_validateerror);
            }
        });
    }

    private void gotoNextLoginStep() {
        // An expired password is handled first, but only when the server offers password services;
        // otherwise login goes on to patient accesses.
        if (Session.getLoginStatus() == AuthenticationService.LoginResult.PasswordExpired
                && Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.PASSWORD_SERVICES)) {
            startActivityForResult(PasswordChangeActivity
                    .makePasswordChangeIntent(TwoFactorActivity.this, PasswordChangeActivity
                            .PasswordChangeType.PasswordExpiry), TERMS_AND_CONDITIONS_REQUEST_CODE);
        } else
        {
            AuthenticationService.getPatientAccesses(new AuthenticationService.IOnGetPatientsListener() {
                @Override
                public void onSucceeded() {
                    dismissDialog();
                    // Terms reuse the shared request code, so accepting them finishes this
                    // activity through onActivityResult.
                    if (PreLoginUtil.isTermsAndConditionsRequired()) {
                        final Intent intent = new Intent(TwoFactorActivity.this, TermsConditionsActivity.class);
                        startActivityForResult(intent, TERMS_AND_CONDITIONS_REQUEST_CODE);
                    } else {
                        // Idle and ticket timers and push setup start only on this direct success
                        // path.
                        IdleTimer.startTimer();
                        TicketTimer.startTimer();
                        DeviceService.initForPushNotifications(TwoFactorActivity.this, false, null);
                        setResult(RESULT_OK);
                        finish();
                    }
                }

                @Override
                public void onFailed(AuthenticationService.LoginResult result) {
                    dismissDialog();
                    // The locale is reset before the failure result is set.
                    LocaleUtil.reset(getResources());
                    AuthenticationService.setFailureResult(TwoFactorActivity.this, result);
                }
            });
        }
    }

    /**
     * This screen loads no data model, so the data hooks report nothing ready and do nothing.
     */
    @Override
    protected boolean isDataReady() {
        return false;
    }

    @Override
    protected boolean isDataDisplayed() {
        return false;
    }

    @Override
    protected void doLoad() {
    }

    @Override
    protected void displayData() {
    }
}
