/*
 * Builds and drives one server's login page for LoginActivity. The page can show a username and
 * password form, a four-digit passcode keypad, a fingerprint prompt or a custom login WebView.
 * setView fills a ViewHolder from the inflated layout, themes it with the server's colors, wires
 * listeners and then picks which login mode to show. The holder is cached as the view's tag, so
 * the later per-view calls (scrubPassword, onBackPressed, goToHome and others) get it back with
 * getTag and do nothing when the view or tag is missing. Login attempts, the skip-keypad flag and
 * the fingerprint dialog are all held by the activity. Back navigation for custom login reads a
 * WebViewAnimationState stored on the WebView's own tag.
 */
package epic.mychart.android.library.prelogin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.dialogs.DialogUtil;
import epic.mychart.android.library.general.ServerColors;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.AsyncListenerServerList;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.ThisDevice;
import epic.mychart.android.library.utilities.UiUtil;

/**
 * One handler serves every login page the activity binds; per-page state lives in each view's
 * ViewHolder, while _isFirstFingerprintAttempt is shared across pages.
 */
class LoginViewHandler
{
    /**
     * The activity is the host for strings, dialogs and fragments. It is also registered as a text
     * watcher on the username field, and every login attempt is handed back to it.
     */
    private final LoginActivity _activity;

    LoginViewHandler(LoginActivity activity)
    {
        _activity = activity;
    }

    /**
     * The order of steps matters here. getViewHolder must run first because every later step reads
     * the holder. setUpWebView decides the scroll view's visibility, and the fingerprint
     * auto-start check at the end reads that visibility. modifyIDs replaces the XML ids, so any
     * lookup by R.id has to happen before it, inside getViewHolder. loginIndex is only passed on
     * to the LoginWebViewClient.
     */
    public void setView(View view, final WebServer server, final int loginIndex)
    {
        // The ViewHolder stores these views, so that we don't have to use FindViewById
        final ViewHolder vh = getViewHolder(view, server);

        // Get the colors for the server
        ServerColors themeColors = new ServerColors(_activity, server);

        // First, show the new app button if the server has one, otherwise hide it
        setUpNewApp(server, vh);
        // Second, set up the WebView if it's the correct server type
        setUpWebView(server, vh, loginIndex);
        // Third, set the listeners
        setListeners(server, vh);
        // Fourth, make our actual controls visible
        setUpLoginControls(vh);
        // Fifth, set the proper labels to the edit texts and name
        setLabels(server, vh);
        // Sixth, set the image (if we have one saved in the server)
        handleLoginImage(server, vh, view);
        // Seventh, we need to modify the IDs so we don't get duplicates when multiple servers are loaded
        modifyIDs(vh);
        vh._backgroundImageScrollView.setEnabled(false);
        // Next, set focus to correct view
        if (StringUtils.isNullOrWhiteSpace(vh._txtUsername.getText().toString()))
        {
            // setLabels has already filled in any saved username. With a saved name, focus skips
            // ahead to the password field.
            vh._txtUsername.requestFocus();
        }
        else
        {
            vh._txtPassword.requestFocus();
        }

        //Set the colors for the new account management buttons
        if (StringUtils.isNullOrWhiteSpace(server.getSignUpUrl()))
        {
            // With no sign-up URL, the button, its label and the divider between sign-up and
            // recovery are all hidden. The recovery checks below may hide that divider again.
            vh._signUpButton.setVisibility(View.GONE);
            vh._signUpLabel.setVisibility(View.GONE);
            vh._acctMgmtDivider.setVisibility(View.GONE);
        }
        else
        {
            // MULTIPLY tints the button's existing background drawable with the branding color
            // rather than replacing it, so its shape and states are kept.
            vh._signUpButton.getBackground().setColorFilter(AndroidApi.getColor(view.getContext(), R.color.Branding_SignUpButtonColor), PorterDuff.Mode.MULTIPLY);
            vh._signUpLabel.setTextColor(UiUtil.getTextColorForBackgroundColor(themeColors.getLoginBackgroundColor()));
        }

        // setCompoundDrawables uses the drawable's own bounds, so they must be set explicitly.
        // Without setBounds the icon would have zero size and not appear. The icon is a square of
        // the wp_card_button dimension.
        Drawable mAskIcon = view.getContext().getDrawable(R.drawable.wp_password_forgot_icon);
        UiUtil.colorifyDrawable(mAskIcon, UiUtil.getTextColorForBackgroundColor(themeColors.getLoginBackgroundColor()));
        final int cardButtonSize = (int) view.getContext().getResources().getDimension(R.dimen.wp_card_button);
        mAskIcon.setBounds(0, 0, cardButtonSize, cardButtonSize);
        vh._forgotUsernamePasswordButton.setCompoundDrawables(mAskIcon, null, null, null);
        vh._forgotUsernamePasswordButton.setTextColor(UiUtil.getTextColorForBackgroundColor(themeColors.getLoginBackgroundColor()));
        vh._acctMgmtDivider.setBackgroundColor(UiUtil.getTextColorForBackgroundColor(themeColors.getLoginBackgroundColor()));
        vh._secondaryLoginDivider.setBackgroundColor(UiUtil.getTextColorForBackgroundColor(themeColors.getLoginBackgroundColor()));

        //If recovery isn't enabled, just hide the forgot username/password button
        if (!StringUtils.isNullOrWhiteSpace(server.getPasswordRecoveryURL()) && !StringUtils.isNullOrWhiteSpace(server.getUsernameRecoveryUrl()))
        {
            // The order of these checks must match the click listener set in setListeners. When
            // both URLs exist, the button names both labels and a click opens a chooser dialog.
            // When only one exists, the text names just that one.
            vh._forgotUsernamePasswordButton.setText(_activity.getString(R.string.wp_prelogin_recover_both_button, server.getLoginPasswordLabel(_activity), server.getLoginIdLabel(_activity)));
        }
        else if (!StringUtils.isNullOrWhiteSpace(server.getPasswordRecoveryURL()))
        {
            vh._forgotUsernamePasswordButton.setText(_activity.getString(R.string.wp_prelogin_recover_password, server.getLoginPasswordLabel(_activity)));
        }
        else if (!StringUtils.isNullOrWhiteSpace(server.getUsernameRecoveryUrl()))
        {
            vh._forgotUsernamePasswordButton.setText(_activity.getString(R.string.wp_prelogin_recover_username, server.getLoginIdLabel(_activity)));
        }
        else
        {
            // With neither recovery URL present, the button and both dividers go, so no line is
            // left dangling next to hidden controls.
            vh._forgotUsernamePasswordButton.setVisibility(View.GONE);
            vh._acctMgmtDivider.setVisibility(View.GONE);
            vh._secondaryLoginDivider.setVisibility(View.GONE);
        }

        //Hide the account management controls in landscape when none of them are available
        if (hideAcctMgmtControls(server) && _activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // hideAcctMgmtControls is true only when the sign-up URL and both recovery URLs are
            // blank. In portrait the container stays visible even then, and its children were
            // already hidden one by one above.
            vh._acctMgmtControls.setVisibility(View.GONE);
        }

        // voidView removes the text watcher registered here, and the activity is passed as the
        // watcher itself.
        vh._rememberUsernameCheckbox.setChecked(server.getRememberUsernameSetting());
        vh._txtUsername.addTextChangedListener(_activity);

        // Secondary login buttons: passcode keypad and fingerprint
        Drawable keypadDrawable = view.getContext().getDrawable(R.drawable.wp_icon_keypad);
        UiUtil.colorifyDrawable(keypadDrawable, UiUtil.getTextColorForBackgroundColor(themeColors.getLoginBackgroundColor()));
        // The keypad and fingerprint icons are squares of the minimum touchable dimension, placed
        // above their button text (top compound drawable).
        final int imageMintTouchable = (int) (view.getContext().getResources().getDimension(R.dimen.wp_general_mintouchable));
        keypadDrawable.setBounds(0, 0, imageMintTouchable, imageMintTouchable);
        vh._passcodeButton.setCompoundDrawables(null, keypadDrawable, null, null);
        vh._passcodeButton.setTextColor(UiUtil.getTextColorForBackgroundColor(themeColors.getLoginBackgroundColor()));

        Drawable fingerprintDrawable = view.getContext().getDrawable(R.drawable.wp_icon_fingerprint);
        UiUtil.colorifyDrawable(fingerprintDrawable, UiUtil.getTextColorForBackgroundColor(themeColors.getLoginBackgroundColor()));
        fingerprintDrawable.setBounds(0, 0, imageMintTouchable, imageMintTouchable);
        vh._fingerprintButton.setCompoundDrawables(null, fingerprintDrawable, null, null);
        vh._fingerprintButton.setTextColor(UiUtil.getTextColorForBackgroundColor(themeColors.getLoginBackgroundColor()));

        // This button is an ImageButton, so it is tinted with a color filter instead of a compound
        // drawable.
        vh._fingerprintButtonInPasscode.setColorFilter(UiUtil.getTextColorForBackgroundColor(themeColors.getLoginBackgroundColor()));

        // This call can override visibility set earlier. _passwordRoot is the same view as
        // _vgLoginControls, which setUpLoginControls just made visible, and switching to passcode
        // hides it again. For SAML servers with no passcode, it can also reload the custom login
        // and navigate back.
        updateSecondaryLoginViews(vh, server);

        // The activity flag is cleared before the prompt starts, so a later rebind does not prompt
        // again. The prompt only starts when the native form is showing; for custom login servers
        // setUpWebView made the scroll view INVISIBLE.
        if (_activity.shouldStartLoginWithFingerprint() && !server.isSecondaryLoginDisabled() && vh._scrollView.getVisibility() == View.VISIBLE)
        {
            _activity.setShouldStartLoginWithFingerprint(false);
            initiateFingerprintLogin(vh, server);
        }
    }

    // Show or hide secondary login views according to the current device type and settings
    void updateSecondaryLoginViews(final ViewHolder vh, final WebServer server)
    {
        // Both flags stay false when secondary login is disabled. The code then reaches the
        // no-passcode and no-fingerprint branches, which hide the keypad, the fingerprint buttons,
        // the divider and the button group.
        boolean passcodeEnabled = false;
        boolean fingerprintEnabled = false;
        if (!server.isSecondaryLoginDisabled())
        {
            passcodeEnabled = ThisDevice.isPasscodeStored(server.getOrgId());
            fingerprintEnabled = DeviceUtil.isFingerprintAvailable(_activity) && ThisDevice.readFingerprintEnabled(server.getOrgId());
        }

        if (passcodeEnabled)
        {
            // The stored username and passcode are cached on the holder. enterNumber compares the
            // typed digits against _passcode, and both token login paths send _username.
            vh._username = ThisDevice.readUsername(server.getOrgId());
            vh._passcode = ThisDevice.readPasscode(server.getOrgId());
            vh._passcodePromptTextView.setText(R.string.wp_passcode_enter);

            vh._passcodeClearButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    clearNumber(vh);
                }
            });

            vh._passcodeButton.setVisibility(View.VISIBLE);
            vh._passcodeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    switchLoginType(vh, LoginViewType.PASSCODE);
                }
            });

            // The keypad is colored and wired before it is shown. The activity's skip-keypad flag
            // is set true whenever switchLoginType(PASSWORD) runs. So once the user picks the
            // password form, later rebinds of this page open on the password form too.
            setupPasscodeKeypadView(vh, vh._passcodeLayout, server);
            if (!_activity.shouldSkipKeypad())
            {
                switchLoginType(vh, LoginViewType.PASSCODE);
            }
            else
            {
                switchLoginType(vh, LoginViewType.PASSWORD);
            }
        }
        else
        {
            vh._passcodeButton.setVisibility(View.GONE);
            vh._passcodeRoot.setVisibility(View.GONE);
            // With no passcode, a SAML-authenticated server never shows the password root. The
            // custom login URL is loaded and the activity is asked to navigate back instead.
            if (WebServer.isAuthenticatedWithSaml(server.getOrgId()))
            {
                vh._webView.loadUrl(server.getCustomLogin(_activity));
                //if Authenticated with SAML, return to the prelogin screen
                _activity.tryNavigateBack();
            }
            else
            {
                // _passwordRoot is the login controls group itself (aliased in getViewHolder).
                vh._passwordRoot.setVisibility(View.VISIBLE);
            }
        }

        if (fingerprintEnabled)
        {
            // The passcode branch may already have loaded the username. It is read from storage
            // only when still null.
            if (vh._username == null)
            {
                vh._username = ThisDevice.readUsername(server.getOrgId());
            }
            vh._fingerprintButton.setVisibility(View.VISIBLE);
            vh._fingerprintButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    initiateFingerprintLogin(vh, server);
                }
            });

            // The fingerprint button inside the keypad only makes sense when the keypad can
            // appear, so it needs both methods enabled.
            if (passcodeEnabled)
            {
                vh._fingerprintButtonInPasscode.setVisibility(View.VISIBLE);
                vh._fingerprintButtonInPasscode.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        initiateFingerprintLogin(vh, server);
                    }
                });
            }
        }
        else
        {
            vh._fingerprintButton.setVisibility(View.GONE);
            vh._fingerprintButtonInPasscode.setVisibility(View.GONE);

            // switchLoginType(PASSWORD) would make the button group visible again, but that call
            // is only reached from the passcode branch, which is not taken here.
            if (!passcodeEnabled) // No secondary login option is available
            {
                vh._secondaryLoginDivider.setVisibility(View.GONE);
                vh._secondaryLoginBtnGroup.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reset to true on every initiateFingerprintLogin and set false by onFingerprintError.
     * onFingerprintDisabled reads it to choose between a temporary lockout message and removing
     * fingerprint login. It is one field for all pages this handler serves.
     */
    private boolean _isFirstFingerprintAttempt;
    //Generates dialog asking for fingerprint for secondary logins
    @TargetApi(Build.VERSION_CODES.M)
    public void initiateFingerprintLogin(final ViewHolder vh, final WebServer server)
    {
        _isFirstFingerprintAttempt = true;

        FingerprintDialogFragment dialogFragment = _activity.getFingerprintDialogFragment();
        if (dialogFragment == null)
        {
            dialogFragment = FingerprintDialogFragment.newInstance(_activity, server, null);
            dialogFragment.setListener(new FingerprintDialogFragment.IOnFingerprintReadingListener()
            {
                @Override
                public void onFingerprintAuthenticated()
                {
                    // The token is read from device storage at the moment of success, keyed by org
                    // id. The handler and holder are passed along so the activity can update this
                    // page afterwards.
                    _activity.handleLoginAttemptWithSecondaryLoginToken(server,
                            vh._username,
                            LoginActivity.SecondaryLoginMethod.FINGERPRINT,
                            ThisDevice.readToken(server.getOrgId()),
                            LoginViewHandler.this,
                            vh);
                }

                @Override
                public void onFingerprintDisabled(boolean isPermanent)
                {
                    String message;

                    // Disables fingerprint login and switches layout to basic login with username and password
                    if (!_isFirstFingerprintAttempt || isPermanent)
                    {
                        // For example: on a first attempt with a non-permanent lock, only the
                        // locked message is shown and fingerprint stays enabled. After an
                        // onFingerprintError, or when isPermanent is true, the fingerprint method
                        // is removed for the org. Then updateSecondaryLoginViews hides the
                        // fingerprint buttons, and the custom login URL is reloaded.
                        message = _activity.getString(R.string.wp_fingerprint_login_error_remove_message, server.getLoginIdLabel(_activity), server.getLoginPasswordLabel(_activity));

                        ThisDevice.removeFingerprintLoginMethod(server.getOrgId());
                        updateSecondaryLoginViews(vh, server);
                        vh._webView.loadUrl(server.getCustomLogin(_activity));
                    }
                    else
                    {
                        message = _activity.getString(R.string.wp_fingerprint_login_error_locked_message);
                    }

                    DialogUtil.showOkDialog(_activity, null, message);
                }

                @Override
                public void onFingerprintCanceled()
                {
                    // NOOP
                }

                @Override
                public void onFingerprintError()
                {
                    // Once an error has been seen, the next disable event counts as a repeat
                    // failure and removes fingerprint login.
                    _isFirstFingerprintAttempt = false;
                }
            });

            // The fragment is stored on the activity, so the next call shows this same instance
            // instead of building a new one.
            _activity.setFingerprintDialogFragment(dialogFragment);
        }
        dialogFragment.show(_activity.getSupportFragmentManager(), "LoginViewHandler#initiateFingerprintLogin");
    }

    // Removes passcode login and falls back to the custom or password login
    private void invalidatePasscodeLogin(final ViewHolder vh, WebServer server)
    {
        // The org id comes from vh._orgId, which was fixed when the holder was first built, not
        // from the server passed in.
        ThisDevice.removePasscodeLoginMethod(vh._orgId);
        vh._passcodeButton.setVisibility(View.GONE);
        //If it's authenticated with SAML we'll load the custom web view's login URL.
        if (WebServer.isAuthenticatedWithSaml(vh._orgId))
        {
            if (vh._loginWebViewClient != null)
            {
                // _loginWebViewClient exists only when setUpWebView ran the custom login branch,
                // so the null check covers servers without custom login.
                vh._loginWebViewClient.setClearHistory(true);
            }
            vh._webView.loadUrl(server.getCustomLogin(_activity));
            //Then navigate back to the prelogin screen.
            _activity.tryNavigateBack();
        }
        else // If not, we'll load the default login layout and allow users to enter their password.
        {
            switchLoginType(vh, LoginViewType.PASSWORD);
        }
    }

    /**
     * PASSWORD also shows the sign-up group and the secondary button group, clears the password
     * field and sets skip-keypad to true. PASSCODE hides those groups, clears the typed digits and
     * sets skip-keypad to false. Any other value, including null, changes nothing.
     */
    void switchLoginType(final ViewHolder vh, LoginViewType type)
    {
        if (type == LoginViewType.PASSWORD)
        {
            vh._passcodeRoot.setVisibility(View.GONE);
            vh._passwordRoot.setVisibility(View.VISIBLE);
            vh._signUpGroup.setVisibility(View.VISIBLE);
            vh._secondaryLoginBtnGroup.setVisibility(View.VISIBLE);
            vh._txtPassword.setText("");
            _activity.setShouldSkipKeypad(true);
        }
        else if (type == LoginViewType.PASSCODE)
        {
            vh._passwordRoot.setVisibility(View.GONE);
            vh._passcodeRoot.setVisibility(View.VISIBLE);
            vh._signUpGroup.setVisibility(View.GONE);
            vh._secondaryLoginBtnGroup.setVisibility(View.GONE);
            vh._passcodeEditText.setText("");
            _activity.setShouldSkipKeypad(false);
        }
    }

    private void setupPasscodeKeypadView(final ViewHolder vh, ViewGroup layout, final WebServer server)
    {
        // The contrast color is computed the same way as in setView, so keypad text matches the
        // rest of the page.
        ServerColors themeColors = new ServerColors(_activity, server);
        int color = UiUtil.getTextColorForBackgroundColor(themeColors.getLoginBackgroundColor());

        // Set proper colors on each view
        int childCount = layout.getChildCount();
        // Only direct children of the layout are visited. The order of instanceof checks matters:
        // Button and EditText both extend TextView, so they must be tested before the TextView
        // branch. ImageButton extends ImageView, not Button, so it reaches its own branch.
        for (int i = 0; i < childCount; i++)
        {
            View view = layout.getChildAt(i);
            if (view instanceof Button)
            {
                ((Button)view).setTextColor(color);
                // Only the ten digit buttons get enterNumber. Any other Button child is just
                // recolored.
                if (view.getId() == R.id.Passcode_Button0 ||
                        view.getId() == R.id.Passcode_Button1 ||
                        view.getId() == R.id.Passcode_Button2 ||
                        view.getId() == R.id.Passcode_Button3 ||
                        view.getId() == R.id.Passcode_Button4 ||
                        view.getId() == R.id.Passcode_Button5 ||
                        view.getId() == R.id.Passcode_Button6 ||
                        view.getId() == R.id.Passcode_Button7 ||
                        view.getId() == R.id.Passcode_Button8 ||
                        view.getId() == R.id.Passcode_Button9)
                {

                    view.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            enterNumber(vh, view, server);
                        }
                    });
                }
            }
            else if (view instanceof ImageButton)
            {
                ((ImageButton)view).setColorFilter(color);
                // The keyboard button is made visible and wired only for non-SAML servers. For
                // SAML it keeps whatever visibility the layout gave it, since SAML servers have no
                // password form.
                if (view.getId() == R.id.Passcode_Button_Keyboard && !WebServer.isAuthenticatedWithSaml(server.getOrgId()))
                {
                    view.setVisibility(View.VISIBLE);
                    view.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            switchLoginType(vh, LoginViewType.PASSWORD);
                        }
                    });
                }
            }
            else if (view instanceof EditText)
            {
                ((EditText) view).setTextColor(color);
            }
            else if (view instanceof TextView)
            {
                ((TextView) view).setTextColor(color);
            }
            else if (view.getId() == R.id.passcode_divider)
            {
                view.setBackgroundColor(color);
            }
        }

        vh._passcodeEditText.setTextColor(color);
        // The password variation masks the digits as they are entered. The text color and
        // clear-button tint are set directly on these holder views rather than through the child
        // loop.
        vh._passcodeEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        vh._passcodeClearButton.setColorFilter(color);
    }

    /**
     * Each digit press appends one character. When the fourth digit lands, the entry is checked
     * against the stored passcode and cleared after a short delay. Presses after four characters
     * are ignored until the clear.
     */
    private void enterNumber(final ViewHolder vh, View button, final WebServer server)
    {
        // Maximum length of pin is 4 characters
        if (vh._passcodeEditText.getText().toString().length() >= 4)
        {
            return;
        }

        // An id that matches no digit leaves buttonText empty, so the append below changes
        // nothing.
        String buttonText = "";
        if (button.getId() == R.id.Passcode_Button0) { buttonText = "0"; }
        else if (button.getId() == R.id.Passcode_Button1) { buttonText = "1"; }
        else if (button.getId() == R.id.Passcode_Button2) { buttonText = "2"; }
        else if (button.getId() == R.id.Passcode_Button3) { buttonText = "3"; }
        else if (button.getId() == R.id.Passcode_Button4) { buttonText = "4"; }
        else if (button.getId() == R.id.Passcode_Button5) { buttonText = "5"; }
        else if (button.getId() == R.id.Passcode_Button6) { buttonText = "6"; }
        else if (button.getId() == R.id.Passcode_Button7) { buttonText = "7"; }
        else if (button.getId() == R.id.Passcode_Button8) { buttonText = "8"; }
        else if (button.getId() == R.id.Passcode_Button9) { buttonText = "9"; }
        vh._passcodeEditText.append(buttonText);

        String array = vh._passcodeEditText.getText().toString();
        if (array.length() == 4)
        {
            if (array.equals(vh._passcode))
            {
                // A correct entry resets the stored failure count to zero before the token login
                // starts.
                ThisDevice.setPasscodeAttempts(0, server.getOrgId());
                tryLoginWithPasscode(vh, server);
            }
            else
            {
                // Getting the stored Passcode attempts allows for a user to use the app normally between entries
                int numberOfAttempts = ThisDevice.getPasscodeAttempts(server.getOrgId()) + 1;
                // The count is stored per org, so it survives leaving and returning to this page.
                // Worked example: stored 2 becomes 3, and the prompt says 2 left. Stored 3 becomes
                // 4, leaving 1, so the one-try dialog appears too. Stored 4 becomes 5, which
                // removes passcode login.
                ThisDevice.setPasscodeAttempts(numberOfAttempts, server.getOrgId());

                // The test is for exactly 5, and reaching it removes passcode login immediately,
                // so the count never goes higher through this path.
                if (numberOfAttempts == 5)
                {
                    _activity.displayOkAlert(R.string.wp_passcode_wrong_no_try);
                    invalidatePasscodeLogin(vh, server);
                }
                else
                {
                    int numberOfAttemptsLeft = 5 - numberOfAttempts;
                    vh._passcodePromptTextView.setText(String.format(_activity.getString(R.string.wp_passcode_wrong), String.valueOf(numberOfAttemptsLeft)));
                    if (numberOfAttemptsLeft == 1)
                    {
                        promptOneAttemptOnly(vh);
                    }
                }
            }
            // The clear runs after both right and wrong entries. The delay leaves the fourth
            // masked digit visible briefly before the field empties.
            clearPasscode(vh);
        }
    }

    /**
     * The positive button has no listener, so it only dismisses and the user keeps the keypad. The
     * negative button leaves the keypad.
     */
    private void promptOneAttemptOnly(final ViewHolder vh)
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(_activity);
        alertBuilder.setTitle(R.string.wp_passcode_wrong_title)
                .setMessage(R.string.wp_passcode_wrong_can_try)
                .setPositiveButton(R.string.wp_passcode_wrong_try_again, null)
                .setNegativeButton(R.string.wp_passcode_wrong_go_password, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (WebServer.isAuthenticatedWithSaml(vh._orgId))
                        {
                            //If the user tries to go to normal password and the server is SAML, just navigate back to prelogin
                            _activity.tryNavigateBack();
                        }
                        else
                        {
                            switchLoginType(vh, LoginViewType.PASSWORD);
                        }
                    }
                });

        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    // Removes the last entered digit of the pin
    private void clearNumber(final ViewHolder vh)
    {
        // On an empty field this does nothing; otherwise it drops exactly one character.
        String string = vh._passcodeEditText.getText().toString();
        if (string.length() != 0)
        {
            vh._passcodeEditText.setText(string.substring(0, string.length() - 1));
        }
    }

    private void clearPasscode(final ViewHolder vh)
    {
        // Handler() with no arguments binds to the calling thread's Looper. It is reached from a
        // click on the UI thread, so the reset also runs there, 300 ms later.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                vh._passcodeEditText.setText("");
            }
        }, 300);
    }

    // Logs in with the stored secondary login token
    private void tryLoginWithPasscode(final ViewHolder vh, final WebServer server)
    {
        // The token is read at call time. The activity receives this handler and the holder, so it
        // can act on this page.
        _activity.handleLoginAttemptWithSecondaryLoginToken(server,
                vh._username,
                LoginActivity.SecondaryLoginMethod.PASSCODE,
                ThisDevice.readToken(server.getOrgId()),
                this,
                vh);
    }

    /**
     * Same call as the fingerprint dialog's success path, using the FINGERPRINT method and the
     * cached username.
     */
    private void tryLoginWithFingerprint(final ViewHolder vh, final WebServer server)
    {
        _activity.handleLoginAttemptWithSecondaryLoginToken(server,
                vh._username,
                LoginActivity.SecondaryLoginMethod.FINGERPRINT,
                ThisDevice.readToken(server.getOrgId()),
                this,
                vh);
    }

    private void setUpLoginControls(final ViewHolder vh)
    {
        // _vgLoginControls and _passwordRoot are the same view, so this also shows the password
        // root until updateSecondaryLoginViews decides otherwise.
        vh._vgLoginControls.setVisibility(View.VISIBLE);
    }

    private boolean hideAcctMgmtControls(WebServer server)
    {
        // True only when all three account URLs are blank.
        return StringUtils.isNullOrWhiteSpace(server.getSignUpUrl()) &&
                StringUtils.isNullOrWhiteSpace(server.getPasswordRecoveryURL()) &&
                StringUtils.isNullOrWhiteSpace(server.getUsernameRecoveryUrl());
    }

    private void setUpNewApp(WebServer web, final ViewHolder vh)
    {
        // The label is built from the server's app name and brand name. The icon comes from the
        // installed package when its intent resolves, otherwise from a bundled drawable.
        if (web.isNewApp())
        {
            vh._btnNewApp.setVisibility(View.VISIBLE);
            vh._btnNewApp.setText(_activity.getString(R.string.wp_loginitem_newapp, web.getAppName(), web.getMyChartBrandName()));

            // An empty class name is passed; the same call is repeated in launchNewApp when the
            // button is tapped.
            Intent appIntent = GenericUtil.makeIntentFromPackageAndClassName(_activity, web.getPackageName(), "");
            Drawable appIcon;
            if (GenericUtil.isIntentSafe(_activity,  appIntent))
            {
                appIcon = UiUtil.getIconFromIntent(_activity.getPackageManager(), appIntent);
            }
            else
            {
                appIcon = _activity.getDrawable(R.drawable.branding_springboard_customapp);
            }
            // The icon is sized to the minimum touchable dimension, rounded to whole pixels.
            // setCompoundDrawablesRelative puts it at the start edge, which is left in
            // left-to-right layouts and right in right-to-left ones.
            int size = Math.round(_activity.getResources().getDimension(R.dimen.wp_general_mintouchable));
            appIcon.setBounds(new Rect(0, 0, size, size));
            vh._btnNewApp.setCompoundDrawablesRelative(appIcon, null, null, null);
        }
        else
        {
            vh._btnNewApp.setVisibility(View.GONE);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView(WebServer server, final ViewHolder vh, int currIndex)
    {
        final WebView loginWebView = vh._webView;

        // Exact match on device, product, model and API level 21 strings; every other device keeps
        // the default layer type.
        if (isHardwareAccelerationProblematic())
        {
            // Use software rendering on the device where hardware acceleration breaks the custom login
            loginWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (server.isCustomLogin(_activity))
        {
            // Enable JavaScript
            WebSettings webSettings = loginWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // LOAD_NO_CACHE makes each load of the custom login page fetch from the network, not
            // from the WebView cache.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            loginWebView.setWebChromeClient(new WebChromeClient()
            {
                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
                {
                    // ask for location access
                    requestGeolocationPermission(_activity, origin, callback);
                }
            });

            //Set a LoginWebViewClient to listen for certain custom login pages and handle them appropriately
            //(i.e. direct the user back to the default login form).
            vh._loginWebViewClient = new LoginWebViewClient(_activity, vh, server, currIndex);
            // The holder keeps the client so invalidatePasscodeLogin can set its clear-history
            // flag later.
            loginWebView.setWebViewClient(vh._loginWebViewClient);
            loginWebView.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the scroll view's layout space. backToCustom and canSwitchToWebView
            // later swap the two views by visibility.
            vh._scrollView.setVisibility(View.INVISIBLE);

            loginWebView.loadUrl(server.getCustomLogin(_activity));
        }
        else
        {
            // Without custom login the WebView stays INVISIBLE. canManipulateWebView then returns
            // false, so the back and home helpers do nothing for this server.
            loginWebView.setVisibility(View.INVISIBLE);
            vh._scrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks for the fine location permission, requesting it if needed, and tells the web page
     * whether location access was granted.
     * @param callback Geolocation callback to let the webpage know whether to enable location services
     *          or not.
     */
    public void requestGeolocationPermission(final MyChartActivity activity, final String origin, final GeolocationPermissions.Callback callback)
    {
        // GeolocationPermissions.Callback.invoke takes origin, allow and retain. With retain false
        // the WebView does not remember the answer, so the page's next location request asks
        // again. A dismissal invokes nothing, which leaves the page's request unanswered.
        PermissionUtil.checkAndRequestForPermissions(activity, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN, 0, 0,
                new PermissionUtil.IRequestPermissionListener()
                {
                    @Override
                    public void onAllPermissionsGranted()
                    {
                        callback.invoke(origin, true, false);
                    }

                    @Override
                    public void onAllPermissionsNotGrantedRetry()
                    {
                        callback.invoke(origin, false, false);
                    }

                    @Override
                    public void onAllPermissionsNotGranted()
                    {
                        callback.invoke(origin, false, false);
                    }

                    @Override
                    public void onPermissionsDismissed()
                    {
                        //callback not invoked. Neither permission nor denial was given on dismissal.
                    }
                });
    }

    private boolean isHardwareAccelerationProblematic()
    {
        return "flo".equals(Build.DEVICE) && "razor".equals(Build.PRODUCT) && "Nexus 7".equals(Build.MODEL) && Build.VERSION.SDK_INT == 21;
    }

    /**
     * Removes the text watcher that setView added. A null view or a view without a holder is
     * ignored.
     */
    void voidView(View view)
    {
        if (view != null)
        {
            ViewHolder vh = (ViewHolder)view.getTag();
            if (vh != null)
            {
                vh._txtUsername.removeTextChangedListener(_activity);
            }
        }
    }

    /**
     * Empties the password field of an already bound page. A null view or a missing holder does
     * nothing.
     */
    void scrubPassword(View view)
    {
        if (view != null)
        {
            ViewHolder vh = (ViewHolder) view.getTag();
            if (vh != null)
            {
                vh._txtPassword.setText("");
            }
        }
    }

    /**
     * A null tag is passed through, and the private overload ignores it.
     */
    void updateRememberUsernameCheckboxVisibility(View view, boolean showCheckbox)
    {
        if (view != null)
        {
            ViewHolder vh = (ViewHolder)view.getTag();
            updateRememberUsernameCheckboxVisibility(vh, showCheckbox);
        }
    }

    private void updateRememberUsernameCheckboxVisibility(ViewHolder vh, boolean showCheckbox)
    {
        if (vh != null)
        {
            vh._rememberUsernameCheckbox.setVisibility(showCheckbox ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Re-reads the remember-username setting from the server object into the checkbox of a bound
     * page.
     */
    void updateRememberUsernameCheckbox(View view, WebServer web)
    {
        if (view != null)
        {
            ViewHolder vh = (ViewHolder)view.getTag();
            if (vh != null)
            {
                vh._rememberUsernameCheckbox.setChecked(web.getRememberUsernameSetting());
            }
        }
    }

    // We're going to store these views to avoid repeatedly finding them through code
    // Also used as a top-level view model
    private ViewHolder getViewHolder(View view, WebServer web)
    {
        // Use a ViewHolder, or create one if one is not present
        ViewHolder vh = (ViewHolder)view.getTag();
        // The holder is built once per view and then reused. So _orgId and _orgName keep the
        // values from the first server bound to this view, while _imageUrl is refreshed on every
        // call. The web argument is dereferenced in this branch, so the null-web call from
        // setupBitmap relies on a holder already existing.
        if (vh == null)
        {
            vh = new ViewHolder();
            // Background scaling Scroll view
            vh._backgroundImageScrollView = (ScrollView) view.findViewById(R.id.wp_Loginitem_Background_Scrollview);
            // Login form items
            vh._txtUsername = (TextView)view.findViewById(R.id.wp_LoginItem_txtUserName);
            // setFilters replaces the whole filter array, so any filters declared in the layout on
            // these fields are dropped.
            vh._txtUsername.setFilters(new InputFilter[]{new CharacterSetInputFilter(_activity)});
            vh._txtPassword = (TextView)view.findViewById(R.id.wp_LoginItem_txtPassword);
            vh._txtPassword.setFilters(new InputFilter[]{new CharacterSetInputFilter(_activity)});
            vh._txtName = (TextView)view.findViewById(R.id.wp_LoginItem_Name);
            vh._btnLogin = (Button)view.findViewById(R.id.wp_LoginItem_btnLogin);
            vh._bannerImg = (ImageView)view.findViewById(R.id.wp_LoginItem_BannerImg);
            vh._loadingView = view.findViewById(R.id.wp_LoginItem_LoadingContainer);
            vh._spinnerView = (ProgressBar)view.findViewById(R.id.wp_LoginItem_ImageLoading);
            vh._rememberUsernameCheckbox = (CheckBox)view.findViewById(R.id.wp_loginitem_rememberuser);
            // Web view items
            vh._scrollView = (ScrollView)view.findViewById(R.id.wp_LoginItem_ScrollView);
            vh._webView = (WebView)view.findViewById(R.id.wp_LoginItem_WebView);
            vh._vgItmContainer = (ViewGroup)view.findViewById(R.id.wp_LoginItem_Container);
            vh._vgRoot = (ViewGroup)view.findViewById(R.id.wp_LoginItem_Root);
            vh._btnNewApp = (Button)view.findViewById(R.id.wp_loginitem_newapptxt);
            vh._vgLoginControls = (ViewGroup)view.findViewById(R.id.wp_loginitem_logincontrols);
            vh._urlLoading = (ProgressBar)view.findViewById(R.id.wp_LoginItem_UrlLoading);
            // _passwordRoot is an alias of the login controls group, not a separate view. Showing
            // or hiding one shows or hides the other.
            vh._passwordRoot = (LinearLayout)vh._vgLoginControls;
            vh._passcodeButton = (Button)view.findViewById(R.id.wp_LoginItem_btnPasscode);
            vh._fingerprintButton = (Button)view.findViewById(R.id.wp_LoginItem_btnFingerprint);
            vh._fingerprintButtonInPasscode = (ImageButton)view.findViewById(R.id.Passcode_Button_FingerPrint);
            vh._passcodeRoot = (LinearLayout)view.findViewById(R.id.wp_LoginItem_PasscodeRoot);
            vh._passcodeLayout = (RelativeLayout)view.findViewById(R.id.Passcode_Layout);
            vh._passcodeEditText = (EditText)view.findViewById(R.id.Passcode_Text);
            vh._passcodeClearButton = (ImageButton)view.findViewById(R.id.Passcode_Button_Clear);
            vh._passcodePromptTextView = (TextView)view.findViewById(R.id.Passcode_Prompt);

            vh._secondaryLoginDivider = view.findViewById(R.id.wp_sec_login_divider);
            vh._secondaryLoginBtnGroup = (LinearLayout)view.findViewById(R.id.wp_secondarylogin_btn_group);

            // Store the current server's id in the holder, simply for convenience
            vh._orgId = web.getOrgId();

            vh._orgName = web.getMyChartBrandName();

            // Cache the holder on the view
            view.setTag(vh);

            // Account management buttons
            vh._signUpButton = (Button)view.findViewById(R.id.wp_LoginItem_btnSignUp);
            vh._forgotUsernamePasswordButton = (Button)view.findViewById(R.id.wp_LoginItem_btnForgotUsernamePassword);
            vh._signUpLabel = (TextView)view.findViewById(R.id.wp_LoginItem_signUpLabel);
            vh._acctMgmtControls = (LinearLayout) view.findViewById(R.id.acct_mgmgt_controls);
            vh._signUpGroup = (LinearLayout) view.findViewById(R.id.wp_LoginItem_SignUpRoot);
            vh._acctMgmtDivider = view.findViewById(R.id.acct_mgmgt_divider);
        }

        // web is null only on the setupBitmap path, which keeps the holder's existing _imageUrl.
        if (web != null)
        {
            // Update the image, in case it has changed since the last call
            vh._imageUrl = web.getLoginImageUrl();
        }

        return vh;
    }

    // We need to modify all of our IDs for this XML, so we don't encounter a conflict
    private void modifyIDs(final ViewHolder vh)
    {
        // New ids are generated on every setView, so several pages bound at once never share ids.
        // After this, findViewById with the layout's R.id values no longer finds these three
        // views, so they must be reached through the holder.
        int idUserName = View.generateViewId();
        int idPassword = View.generateViewId();
        int idLogin = View.generateViewId();

        vh._txtUsername.setId(idUserName);
        vh._txtPassword.setId(idPassword);
        vh._btnLogin.setId(idLogin);

        // The focus links are rebuilt from the new ids so keyboard and D-pad navigation still runs
        // username, then password, then the login button, and back.
        vh._txtUsername.setNextFocusDownId(idPassword);
        vh._txtUsername.setNextFocusRightId(idPassword);
        vh._txtPassword.setNextFocusUpId(idUserName);
        vh._txtPassword.setNextFocusLeftId(idUserName);
        vh._txtPassword.setNextFocusDownId(idLogin);
        vh._txtPassword.setNextFocusRightId(idLogin);
        vh._btnLogin.setNextFocusUpId(idPassword);
        vh._btnLogin.setNextFocusLeftId(idPassword);
    }

    private void setLabels(WebServer web, final ViewHolder vh)
    {
        // Set the username and password labels based on what's in our web object
        vh._txtUsername.setHint(web.getLoginIdLabel(_activity));
        vh._txtPassword.setHint(web.getLoginPasswordLabel(_activity));
        // The saved username comes from the activity. The remember-username checkbox is shown only
        // when that name is not blank.
        vh._txtUsername.setText(_activity.getSavedUsername(web));

        if (!StringUtils.isNullOrWhiteSpace(vh._txtUsername.getText()))
        {
            updateRememberUsernameCheckboxVisibility(vh, true);
        }
        else
        {
            updateRememberUsernameCheckboxVisibility(vh, false);
        }

        vh._txtName.setText(web.getName());
    }

    private void setListeners(final WebServer web, final ViewHolder vh)
    {
        // A click writes the new checked state straight to the WebServer object;
        // updateRememberUsernameCheckbox reads it back.
        vh._rememberUsernameCheckbox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View checkBox)
            {
                web.setRememberUsernameSetting(((CheckBox) checkBox).isChecked());
            }
        });

        // Setup an Editor Action Listener
        vh._txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
            {
                // Only key-down events are accepted
                if (keyEvent != null && keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                {
                    return false;
                }

                // Hardware Enter arrives as IME_NULL, which has the same value as
                // IME_ACTION_UNSPECIFIED, so it is accepted here along with Done and Next. The
                // key-down filter above keeps a press from submitting twice. Returning true
                // consumes the action.
                if (i == EditorInfo.IME_ACTION_DONE || i == EditorInfo.IME_ACTION_NEXT || i == EditorInfo.IME_ACTION_UNSPECIFIED)
                {
                    _activity.handleLoginAttempt(web, vh._txtUsername, vh._txtPassword);
                    return true;
                }

                return false;
            }
        });

        vh._btnLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View clickView)
            {
                // The button and the keyboard action both call handleLoginAttempt with the same
                // arguments.
                _activity.handleLoginAttempt(web, vh._txtUsername, vh._txtPassword);
            }
        });

        vh._signUpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = AccountManagementWebViewActivity.makeAccountManagementIntent(_activity, web, AccountManagementWebViewActivity.AcctManagementType.SignUp);
                _activity.startActivity(intent);
            }
        });

        vh._forgotUsernamePasswordButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // These checks mirror the button text chosen in setView. With both URLs blank, the
                // button is hidden, so a click cannot reach the empty fall-through.
                if(!StringUtils.isNullOrWhiteSpace(web.getPasswordRecoveryURL()) && !StringUtils.isNullOrWhiteSpace(web.getUsernameRecoveryUrl()))
                {
                    launchRecoverySelectionAlert(web);
                }
                else if (!StringUtils.isNullOrWhiteSpace(web.getPasswordRecoveryURL()))
                {
                    launchPasswordRecovery(web);
                }
                else if (!StringUtils.isNullOrWhiteSpace(web.getUsernameRecoveryUrl()))
                {
                    launchUsernameRecovery(web);
                }
            }
        });

        View.OnClickListener newAppListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                launchNewApp(web);
            }
        };

        vh._btnNewApp.setOnClickListener(newAppListener);
    }

    private void launchRecoverySelectionAlert(final WebServer web)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        String[] options = new String[2];

        // Index 0 is password recovery and index 1 is username recovery; the switch below relies
        // on this order.
        options[0] = _activity.getString(R.string.wp_prelogin_recover_password, web.getLoginPasswordLabel(_activity));
        options[1] = _activity.getString(R.string.wp_prelogin_recover_username, web.getLoginIdLabel(_activity));

        builder.setTitle(_activity.getString(R.string.wp_prelogin_recover_alert_title));
        builder.setItems(options, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case 0:
                        launchPasswordRecovery(web);
                        break;
                    case 1:
                        launchUsernameRecovery(web);
                        break;
                    default:
                        break;
                }
                // The dialog is dismissed after any choice, including an index outside both cases.
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void launchUsernameRecovery(WebServer web)
    {
        Intent intent = AccountManagementWebViewActivity.makeAccountManagementIntent(_activity, web, AccountManagementWebViewActivity.AcctManagementType.UsernameRecovery);
        _activity.startActivity(intent);
    }

    private void launchPasswordRecovery(WebServer web)
    {
        Intent intent = AccountManagementWebViewActivity.makeAccountManagementIntent(_activity, web, AccountManagementWebViewActivity.AcctManagementType.PasswordRecovery);
        _activity.startActivity(intent);
    }

    private void launchNewApp(WebServer web)
    {
        // This rebuilds the same package intent used for the icon in setUpNewApp. The helper
        // receives the app name and the APP feature type.
        Intent appLaunch = GenericUtil.makeIntentFromPackageAndClassName(_activity, web.getPackageName(), "");

        GenericUtil.launchIntentOrPlayStore(_activity, appLaunch, web.getAppName(), false, 0, CustomFeature.WPFeatureType.APP);
    }

    /**
     * The sources are tried in order: the cached login bitmap, then the general image when the
     * login URL is blank or equals the image handle (compared without case), then the default
     * banner when there is no image handle. Otherwise the image is downloaded. Example: login URL
     * "A" with handle "a" uses the general image.
     */
    private void handleLoginImage(WebServer web, final ViewHolder vh, View view)
    {
        // First try and get the login image from the web server object
        if (web.getLoginImage() != null)
        {
            setupBitmap(vh._bannerImg, vh._loadingView, web.getLoginImage());
        }
        // If that doesn't work, try and get the image from the regular image
        else if (web.getImage() != null &&
                (StringUtils.isNullOrWhiteSpace(web.getLoginImageUrl()) || web.getLoginImageUrl().equalsIgnoreCase(web.getImageHandle())))
        {
            setupBitmap(vh._bannerImg, vh._loadingView, web.getImage());
        }
        // If there's no image handle, use the default banner
        else if(StringUtils.isNullOrWhiteSpace(web.getImageHandle()))
        {
            setupResource(vh._bannerImg, vh._loadingView, R.drawable.branding_login_banner);
        }
        else
        {
            // We don't have the image, so load it from the provided URL
            loadBitmap(view, web, vh._bannerImg, vh._loadingView);
        }
    }

    private void setupResource(ImageView img, View loadView, int id)
    {
        // Shows a bundled drawable at once and hides the loading view, with no network request.
        img.setImageResource(id);
        loadView.setVisibility(View.GONE);
        img.setVisibility(View.VISIBLE);
    }

    /**
     * This overload is used by the async callback, which only holds the view. It relies on the
     * holder already being on the view's tag.
     */
    private void setupBitmap(View view, Bitmap bitmap)
    {
        // Get the view holder from the view, and use it to setup the bitmap
        ViewHolder vh = getViewHolder(view, null);
        setupBitmap(vh._bannerImg, vh._loadingView, bitmap);
    }

    private void setupBitmap(ImageView img, View loadView, Bitmap bitmap)
    {
        // A null bitmap leaves the loading view showing in place of the image.
        if (bitmap != null)
        {
            img.setImageBitmap(bitmap);
            loadView.setVisibility(View.GONE);
            img.setVisibility(View.VISIBLE);
        }
        else
        {
            // We have no image to set. Continue showing the animation
            loadView.setVisibility(View.VISIBLE);
            img.setVisibility(View.GONE);
        }
    }

    /**
     * The loading view stays up until the task reports back. The request asks for the banner
     * height in pixels and passes -1 for the width.
     */
    private void loadBitmap(View view, final WebServer web, final ImageView img, final View loadView)
    {
        // Ensure that we're setup to use the animation during load
        loadView.setVisibility(View.VISIBLE);
        img.setVisibility(View.GONE);

        CustomAsyncTask<Bitmap> task = new CustomAsyncTask<Bitmap>(_activity, new AsyncListenerServerList<Bitmap>(view, web)
        {
            @Override
            public void onTaskCompleted(Bitmap result)
            {
                boolean success = false;

                // Get our view holder
                ViewHolder vh = (ViewHolder)v.getTag();

                // A non-null result is cached on the server object even if it is not shown, so the
                // next bind takes the first branch of handleLoginImage. It is shown only when the
                // holder's current _imageUrl still equals the server's login URL; a view re-bound
                // to another server has a different URL.
                if (result != null)
                {
                    // Store the result on the WebServer object
                    web.setLoginImage(result);

                    // Is our imageUrl valid, and does it match the provided one? Otherwise, we can't set the blob
                    if (vh != null &&
                            !StringUtils.isNullOrWhiteSpace(vh._imageUrl) && vh._imageUrl.equals(web.getLoginImageUrl()))
                    {
                        // It's up to setupBitmap to handle the image set
                        setupBitmap(v, result);
                        success = true;
                    }

                }

                // If we didn't set the image, make sure we remove the image elements
                if (!success)
                {
                    // Without a displayed image, the banner and spinner are removed and the name
                    // is centered.
                    removeImage(vh);
                }
            }

            @Override
            public void onTaskFailed(CallInformation errorInfo)
            {
                // Since we failed, make sure we remove the image elements
                removeImage((ViewHolder)v.getTag());
            }
        });
        // We don't want the dialog to show up during the task
        task.setShowDialog(false);

        // The resources come from the view's context, and the height is the banner dimension in
        // pixels.
        Resources r = view.getContext().getResources();
        task.getImageFromUrl(web.getLoginImageUrl(), -1, r.getDimensionPixelSize(R.dimen.wp_server_banner_image_height));
    }

    // Removes the image if there is no image
    private void removeImage(final ViewHolder vh)
    {
        // Both the banner and the spinner are hidden. The loading container itself is not touched
        // here.
        vh._bannerImg.setVisibility(View.GONE);
        vh._spinnerView.setVisibility(View.GONE);

        // Set the label to be in the center
        RelativeLayout.LayoutParams txtParms = (RelativeLayout.LayoutParams)vh._txtName.getLayoutParams();
        // addRule changes the existing params object. Setting it back with setLayoutParams makes
        // the view lay out again.
        txtParms.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        vh._txtName.setLayoutParams(txtParms);
    }

    void onKeyboardChange(View view, final WebServer web, boolean isActive)
    {
        // Only the keyboard appearing does anything. Posting to the scroll view runs the scroll
        // after the pending layout pass, when positions reflect the resized window.
        if (isActive && view != null)
        {
            final ViewHolder vh = getViewHolder(view, web);

            vh._scrollView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // This scrolls so the username field sits 10 px below the top edge.
                    vh._scrollView.scrollTo(0, vh._txtUsername.getTop() - 10);
                }
            });
        }
    }

    // Safely attempt to trigger a pseudo-back action. Check if the custom login is setup and visible. If not, do nothing
    public boolean onBackPressed(View view, WebServer web)
    {
        // The steps are tried in order. If the native form is covering the WebView, the WebView
        // slides back into view. Otherwise the WebView steps back in its history. Example: at
        // history index 1, after going back the page is at index 0, so the activity is told. At
        // index 3 it is not. Returns false to let the caller handle back.
        if (canManipulateWebView(view, web))
        {
            ViewHolder vh = (ViewHolder)view.getTag();
            final WebView webView = vh._webView;
            if (canSwitchToWebView(view, web))
            {
                backToCustom(view);
                return true;
            }
            else if (webView.canGoBack())
            {
                //Notify the activity when going back to the first page of the web view
                boolean clearHistory = webView.copyBackForwardList().getCurrentIndex() <= 1;
                webView.goBack();
                if (clearHistory)
                {
                    _activity.didMakeChangeToWebView(webView, false);
                }
                return true;
            }
        }

        return false;
    }

    // Can this web view go back?
    boolean canGoBack(View view, WebServer web)
    {
        // Mirrors onBackPressed's checks, so it is true exactly when onBackPressed would return
        // true.
        boolean canGo = false;
        if (canManipulateWebView(view, web))
        {
            ViewHolder vh = (ViewHolder)view.getTag();
            canGo = vh._webView.canGoBack() || canSwitchToWebView(view, web);
        }

        return canGo;
    }

    // Switches "pseudo windows" back to the custom login
    void backToCustom(View view)
    {
        // Runs two animations: the scroll view leaves and the WebView enters. The entry starts
        // after half the exit's duration; for example, a 400 ms exit gives a 200 ms offset.
        if (view == null)
        {
            return;
        }

        // Get the view holder
        final ViewHolder vh = (ViewHolder)view.getTag();
        if(vh == null)
        {
            return;
        }

        // Setup the scroll view animation (it leaves the window)
        Animation scrollToWeb = AnimationUtils.loadAnimation(_activity, R.anim.wp_pseudo_backing_activity);
        scrollToWeb.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // Need to ensure we see the web view
                vh._webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
                // NOOP
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // INVISIBLE rather than GONE, matching setUpWebView, so canSwitchToWebView sees
                // the form as hidden.
                vh._scrollView.setVisibility(View.INVISIBLE);
            }
        });
        vh._scrollView.startAnimation(scrollToWeb);

        // Setup the web view animation (it reenters the scene)
        Animation webToScroll = AnimationUtils.loadAnimation(_activity, R.anim.wp_pseudo_backed_to_activity);
        webToScroll.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // NOOP
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
                // NOOP
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Setting DONE at the end lets canSwitchToWebView go back to judging by the
                // WebView's visibility.
                vh._webView.setTag(WebViewAnimationState.DONE);
            }
        });

        // Allow the kickoff time for the scrollToWeb object
        webToScroll.setStartOffset(scrollToWeb.getDuration() / 2);

        // Mark the web view as becoming visible while the animations run
        vh._webView.setTag(WebViewAnimationState.BECOMING_VISIBLE);

        // Visibility will be handled during the animation as well
        vh._webView.setAnimation(webToScroll);

        // We've definitely gone back. Update all the things!
        _activity.didMakeChangeToWebView(vh._webView, false);
    }

    // Can this login view switch to its web page without causing a hiccup?
    boolean canSwitchToWebView(View view, WebServer web)
    {
        // The result depends on the WebView's tag. BECOMING_INVISIBLE always allows a switch and
        // BECOMING_VISIBLE never does. For DONE, or no tag, a switch is allowed only while the
        // WebView is not VISIBLE.
        boolean canSwitch = false;

        if(canManipulateWebView(view, web))
        {
            ViewHolder vh = (ViewHolder)view.getTag();
            WebViewAnimationState animState = (WebViewAnimationState)vh._webView.getTag();

            if (animState != null)
            {
                switch(animState)
                {
                    case BECOMING_INVISIBLE:
                        canSwitch = true;
                        break;
                    case BECOMING_VISIBLE:
                        canSwitch = false;
                        break;
                    default:
                        canSwitch = vh._webView.getVisibility() != View.VISIBLE;
                        break;
                }
            }
            else
            {
                canSwitch = vh._webView.getVisibility() != View.VISIBLE;
            }
        }

        return canSwitch;
    }


    // Return custom login web view to home page-- default custom login web page
    void goToHome(View view, WebServer web)
    {
        if (canManipulateWebView(view, web))
        {
            WebView webView = ((ViewHolder)view.getTag())._webView;
            // The offset is the negative of the current history index, so it lands on entry 0, the
            // first page loaded. Example: at index 3 it moves by -3.
            int stepsBackward = -webView.copyBackForwardList().getCurrentIndex();
            webView.goBackOrForward(stepsBackward);

            //This action takes the user to the custom login page, which is where we need to display the webview if any change is made
            _activity.didMakeChangeToWebView(webView, false);
        }
    }

    // Return whether we can switch to a web view - or return to it if it's visible
    private boolean canManipulateWebView(View view, WebServer web)
    {
        // The server is not null-checked, so callers must pass one. The check needs a view, custom
        // login enabled for the view's context, and a ViewHolder on the tag.
        return view != null && web.isCustomLogin(view.getContext()) &&
                view.getTag() != null && view.getTag() instanceof LoginViewHandler.ViewHolder;
    }

    // Enum for determining the state of the web view post-backing
    enum WebViewAnimationState
    {
        /**
         * DONE is set when backToCustom's entry animation ends, and BECOMING_VISIBLE while it
         * runs; the value is kept on the WebView's tag.
         */
        DONE,
        BECOMING_VISIBLE,
        BECOMING_INVISIBLE
    }

    // Class for saving views
    class ViewHolder
    {
        ScrollView _backgroundImageScrollView;
        TextView _txtUsername;
        TextView _txtPassword;
        TextView _txtName;
        Button _btnLogin;
        ImageView _bannerImg;
        ProgressBar _spinnerView;
        View _loadingView;
        ProgressBar _urlLoading;
        CheckBox _rememberUsernameCheckbox;
        ScrollView _scrollView;
        WebView _webView;
        ViewGroup _vgItmContainer;
        ViewGroup _vgRoot;
        Button _btnNewApp;
        ViewGroup _vgLoginControls;
        LinearLayout _passwordRoot;
        Button _passcodeButton;
        Button _fingerprintButton;
        ImageButton _fingerprintButtonInPasscode;
        LinearLayout _passcodeRoot;
        RelativeLayout _passcodeLayout;
        EditText _passcodeEditText;
        ImageButton _passcodeClearButton;
        TextView _passcodePromptTextView;
        View _secondaryLoginDivider;
        LinearLayout _secondaryLoginBtnGroup;

        /**
         * Set from device storage when passcode or fingerprint login is enabled, and sent with
         * token logins. It stays null when neither method is enabled.
         */
        String _username;
        /**
         * The stored passcode that enterNumber compares the four typed digits against.
         */
        String _passcode;
        /**
         * Only set for custom login servers; null otherwise.
         */
        LoginWebViewClient _loginWebViewClient;

        /**
         * Fixed when the holder is built; passcode removal and the SAML checks in this class use
         * it.
         */
        String _orgId;

        /**
         * Refreshed on every getViewHolder call with a server; the download callback compares it
         * to decide whether its bitmap still belongs to this view.
         */
        String _imageUrl;
        Button _signUpButton;
        Button _forgotUsernamePasswordButton;
        TextView _signUpLabel;
        View _acctMgmtDivider;
        LinearLayout _acctMgmtControls;
        LinearLayout _signUpGroup;

        String _orgName;

        /**
         * ViewHolder is an inner class, so each holder carries its handler. Code that only has the
         * view's tag can reach the handler through this.
         */
        LoginViewHandler getLoginViewHandler()
        {
            return LoginViewHandler.this;
        }
    }

    //Decides whether to display the passcode keypad or the password fields
    public enum LoginViewType
    {
        /**
         * switchLoginType takes these values: PASSWORD shows the username and password form,
         * PASSCODE the keypad.
         */
        PASSWORD,
        PASSCODE
    }

}
