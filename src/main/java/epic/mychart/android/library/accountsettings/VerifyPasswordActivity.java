/*
 * Shows a password field under a title the caller passes, and hands the entered password back to
 * the caller as the activity result. The base activity's hooks get fixed answers, so the screen
 * counts as ready at once, with nothing to fetch or keep across restarts. The button and the
 * keyboard's Done action both go through submit.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.utilities.Session;

/**
 * Asks the user for their password before a secondary login (passcode or fingerprint) is set up.
 * The password is returned with RESULT_OK in the intent from
 * {@link AccountSettingsActivity#makePasswordResultIntent(String)}; the server checks it when the
 * device is added.
 */
public class VerifyPasswordActivity extends TitledMyChartActivity
{
    private static final String EXTRA_TITLE = ".accountsettings.VerifyPasswordActivity#title";

    private EditText _passwordEditText;

    @NonNull
    public static Intent makeIntent(Context context, String title)
    {
        Intent intent = new Intent(context, VerifyPasswordActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    @Override
    protected int layoutID()
    {
        return R.layout.wp_act_verify_password;
    }

    @Override
    protected void setupBasicLayout()
    {
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));

        View root = findViewById(R.id.wp_verify_password_root);
        // The root view may be absent from the layout, so its background is set only when it is
        // found.
        if (root != null)
        {
            root.setBackgroundColor(Session.getBackgroundColor());
        }

        _passwordEditText = (EditText) findViewById(R.id.wp_verify_password_edittext);
        Button continueButton = (Button) findViewById(R.id.wp_verify_password_button);

        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submit();
            }
        });

        _passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the Done action submits; returning false for any other action leaves it to
                // the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    submit();
                    return true;
                }
                return false;
            }
        });
    }

    private void submit()
    {
        String password = _passwordEditText.getText().toString();
        // An empty password shows an alert and keeps the screen open; any other text, spaces
        // included, is returned as typed.
        if (password.isEmpty())
        {
            displayOkAlert(R.string.wp_verify_password_empty);
            return;
        }

        // The result is set before finish so the caller receives RESULT_OK with the password;
        // leaving with back instead gives the caller the default canceled result.
        setResult(RESULT_OK, AccountSettingsActivity.makePasswordResultIntent(password));
        finish();
    }

    @Override
    protected boolean hasPatientContext()
    {
        return false;
    }

    @Override
    protected boolean hasProfileImage()
    {
        return false;
    }

    @Override
    protected void displayData()
    {
    }

    @Override
    protected void doLoad()
    {
    }

    @Override
    protected boolean isDataDisplayed()
    {
        // Nothing is loaded for this screen, so data always counts as ready and displayed.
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
     * No state is packed or unpacked; this activity keeps nothing of its own across a restart.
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
