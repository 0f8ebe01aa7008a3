package com.brivitra.librarychart;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivitra.librarychart.customspringboard.CustomSpringboardActivity;

import epic.mychart.android.library.api.authentication.WPAPIAuthentication;
import epic.mychart.android.library.api.prelogin.WPAPIPrelogin;
import epic.mychart.android.library.prelogin.SplashActivity;

/**
 * The launcher: logs in to the organization this app is branded for, with a password, or with
 * the passcode or fingerprint set up on this device, then opens the springboard. Also where the
 * user lands after logging out or timing out. From here the user can also sign up or recover an
 * account, or go through the library's own login (splash, phone book, organization chooser).
 */
public class PreLoginMainActivity extends LibraryChartBaseActivity implements WPAPIAuthentication.IWPOnLoginListener {

    /**
     * Tags the login and every screen the login opens on its way (two-factor code, terms and
     * conditions, password change), whose results come back through onActivityResult.
     */
    private static final int LOGIN_REQUEST_CODE = 1;

    private EditText _usernameEntry;
    private EditText _passwordEntry;
    private Button _loginButton;
    private TextView _errorTextView;
    private View _passcodeGroup;
    private EditText _passcodeEntry;
    private Button _fingerprintButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_login_main);

        _usernameEntry = (EditText) findViewById(R.id.prelogin_username);
        _passwordEntry = (EditText) findViewById(R.id.prelogin_password);
        _loginButton = (Button) findViewById(R.id.prelogin_login_button);
        _errorTextView = (TextView) findViewById(R.id.prelogin_error);

        _passcodeGroup = findViewById(R.id.prelogin_passcode_group);
        _passcodeEntry = (EditText) findViewById(R.id.prelogin_passcode);
        _fingerprintButton = (Button) findViewById(R.id.prelogin_fingerprint_button);

        _loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.prelogin_passcode_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _errorTextView.setText(null);
                String passcode = _passcodeEntry.getText().toString();
                _passcodeEntry.setText(null);
                WPAPIAuthentication.loginWithPasscode(PreLoginMainActivity.this, passcode, LOGIN_REQUEST_CODE);
            }
        });
        _fingerprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _errorTextView.setText(null);
                WPAPIAuthentication.loginWithFingerprint(PreLoginMainActivity.this, LOGIN_REQUEST_CODE);
            }
        });
        findViewById(R.id.prelogin_signup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(WPAPIPrelogin.makeSignUpIntent(PreLoginMainActivity.this));
            }
        });
        findViewById(R.id.prelogin_recover_username_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(WPAPIPrelogin.makeRecoverUsernameIntent(PreLoginMainActivity.this));
            }
        });
        findViewById(R.id.prelogin_recover_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(WPAPIPrelogin.makeRecoverPasswordIntent(PreLoginMainActivity.this));
            }
        });
        findViewById(R.id.prelogin_organizations_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The library's own way in: its splash checks the phone book, then its login
                // screen lets the user pick an organization and opens the springboard.
                startActivity(new Intent(PreLoginMainActivity.this, SplashActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSecondaryLogin();
    }

    /**
     * Offers passcode and fingerprint once the user set them up in account settings, and no
     * longer once the library dropped them (too many wrong passcodes, a changed password).
     */
    private void updateSecondaryLogin() {
        _passcodeGroup.setVisibility(WPAPIAuthentication.isPasscodeEnabled(this) ? View.VISIBLE : View.GONE);
        _fingerprintButton.setVisibility(WPAPIAuthentication.isFingerprintEnabled(this) ? View.VISIBLE : View.GONE);
    }

    private void login() {
        // The button stays disabled until the login ends, so only one login runs at a time.
        _loginButton.setEnabled(false);
        _errorTextView.setText(null);
        String username = _usernameEntry.getText().toString().trim();
        String password = _passwordEntry.getText().toString();
        WPAPIAuthentication.login(this, username, password, LOGIN_REQUEST_CODE);
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * The login ends here: RESULT_OK when the user is logged in, otherwise RESULT_CANCELED with
     * the login result in the data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (resultCode == RESULT_OK) {
            startActivity(new Intent(this, CustomSpringboardActivity.class));
            finish();
        } else {
            WPAPIAuthentication.WPLoginResult loginResult = WPAPIAuthentication.getLoginResult(data);
            _errorTextView.setText(loginResult.getErrorMessage(this));
            _passwordEntry.setText(null);
            _loginButton.setEnabled(true);
            updateSecondaryLogin();
        }
    }
}
