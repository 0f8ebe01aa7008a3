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

/**
 * The launcher: logs in to the organization this app is branded for, then opens the
 * springboard. Also where the user lands after logging out or timing out.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_login_main);

        _usernameEntry = (EditText) findViewById(R.id.prelogin_username);
        _passwordEntry = (EditText) findViewById(R.id.prelogin_password);
        _loginButton = (Button) findViewById(R.id.prelogin_login_button);
        _errorTextView = (TextView) findViewById(R.id.prelogin_error);

        _loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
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
        }
    }
}
