/*
 * Collects a four-digit passcode twice on an on-screen keypad and saves it once both entries
 * match. Digit buttons feed enterNumber, which keeps the first entry in _passcode, clears the
 * field, and then compares the second entry against it. A match goes to trySavePasscode, which
 * branches on the setting type passed in the launching intent. UPDATE writes the passcode to
 * device storage right away. NEW first registers the device with the server using the session
 * username and the password extra; only after the server reports success does it create a key
 * pair, store the username, token and passcode, and return RESULT_OK.
 */
package epic.mychart.android.library.passcode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AddDeviceResponse;
import epic.mychart.android.library.accountsettings.DeviceService;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.utilities.KeyStoreUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.ThisDevice;
import epic.mychart.android.library.utilities.XmlUtil;

/**
 * Utility form to get passcode set
 */
public class PasscodeSettingActivity extends TitledMyChartActivity {

    /**
     * Intent extra keys shared by makeIntent, which writes them, and onCreate, which reads them
     * back.
     */
    private static final String EXTRA_PASSWORD = ".passcode.PasscodeSettingActivity#PASSWORD";
    private static final String EXTRA_PASSCODE_SETTING_TYPE = ".passcode.PasscodeSettingActivity#PASSCODE_SETTING_TYPE";

    private EditText _editText;
    private ImageButton _clearButton;
    private TextView _promptTextView;
    /**
     * First complete entry; null means the keypad is collecting the first entry, non-null means it
     * is collecting the confirmation.
     */
    private String _passcode;
    private String _password;
    private PasscodeSettingType _settingType;
    private View _loader;
    private RelativeLayout _passcodeLayout;

    /**
     * Adds no extras, so _settingType stays null; a matched passcode then reaches the last branch
     * of trySavePasscode and the activity finishes without saving anything.
     */
    public static Intent makeIntent(Context context) {
        return new Intent(context, PasscodeSettingActivity.class);
    }

    /**
     * The enum travels as a Serializable extra. The password is used only on the NEW path, where
     * it is sent to DeviceService.addDevice.
     */
    public static Intent makeIntent(Context context, PasscodeSettingType type, String password) {
        Intent intent = new Intent(context, PasscodeSettingActivity.class);
        intent.putExtra(EXTRA_PASSCODE_SETTING_TYPE, type);
        intent.putExtra(EXTRA_PASSWORD, password);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // If there is no intent, both fields stay null, with the same outcome as the no-extras
        // makeIntent.
        if (intent != null) {
            _password = getIntent().getStringExtra(EXTRA_PASSWORD);
            _settingType = (PasscodeSettingType) intent.getSerializableExtra(EXTRA_PASSCODE_SETTING_TYPE);
        }
    }

    @Override
    protected void setupBasicLayout() {
        // Because a parent is given, inflate attaches the loading layout to the root and returns
        // the root itself, so the next lookup searches the whole screen. The loader stays hidden
        // until a NEW save starts.
        View loadingView = getLayoutInflater().inflate(R.layout.wp_loading_dialog, (ViewGroup) findViewById(R.id.Passcode_Setting_Root));
        _loader = loadingView.findViewById(R.id.Loading_Container);
        _loader.setVisibility(View.GONE);

        _passcodeLayout = (RelativeLayout)findViewById(R.id.Passcode_Layout);
        _promptTextView = (TextView)findViewById(R.id.Passcode_Prompt);
        _promptTextView.setText(R.string.wp_passcode_set_description);

        String title = getString(R.string.wp_passcode_set_title);
        setTitle(title);
        _editText = (EditText)findViewById(R.id.Passcode_Text);
        _clearButton = (ImageButton)findViewById(R.id.Passcode_Button_Clear);
        _clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearNumber();
            }
        });

        // This call must come after the prompt, edit text and clear button are assigned, because
        // setPasscodeColor uses all three.
        setPasscodeColor(Session.getTintColor());

        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.Passcode_Setting_Root);
        rootLayout.setBackgroundColor(Session.getBackgroundColor());

        // Replaces the tint color that setPasscodeColor just gave the edit text.
        _editText.setTextColor(Session.getActionBarTintColor());
        // The password variation masks the entered digits.
        _editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Only direct children of the keypad layout are scanned. A digit button must be a Button
        // with one of the ten digit ids to receive the enterNumber listener.
        int count = _passcodeLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = _passcodeLayout.getChildAt(i);
            if (childView instanceof Button) {
                if (childView.getId() == R.id.Passcode_Button0
                        || childView.getId() == R.id.Passcode_Button1
                        || childView.getId() == R.id.Passcode_Button2
                        || childView.getId() == R.id.Passcode_Button3
                        || childView.getId() == R.id.Passcode_Button4
                        || childView.getId() == R.id.Passcode_Button5
                        || childView.getId() == R.id.Passcode_Button6
                        || childView.getId() == R.id.Passcode_Button7
                        || childView.getId() == R.id.Passcode_Button8
                        || childView.getId() == R.id.Passcode_Button9) {
                    Button bt = (Button) childView;
                    bt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            enterNumber(view);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected boolean isDataDisplayed() {
        return false;
    }

    @Override
    protected boolean isDataReady() {
        return false;
    }

    /**
     * No data is fetched for this screen; all work happens in the keypad click handlers.
     */
    @Override
    protected void doLoad() {

    }

    @Override
    protected void displayData() {

    }

    @Override
    protected int layoutID() {
        return R.layout.wp_act_passcode_set;
    }

    @Override
    protected void packInstanceState(Bundle outState) {

    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState) {

    }

    @Override
    protected Object packNonConfigurationInstance() {
        return null;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object holder) {
        return false;
    }

    /**
     * Taps are ignored once four characters are present. This also blocks input during the 300 ms
     * before clearPasscode empties the field.
     */
    private void enterNumber(View v) {
        String editText = _editText.getText().toString();
        if (editText.length() >= 4)
            return;

        int id = v.getId();
        // Stays empty for an id that is not a digit button, so append adds nothing.
        String number = "";
        if (id == R.id.Passcode_Button0)
            number = "0";
        else if (id == R.id.Passcode_Button1)
            number = "1";
        else if (id == R.id.Passcode_Button2)
            number = "2";
        else if (id == R.id.Passcode_Button3)
            number = "3";
        else if (id == R.id.Passcode_Button4)
            number = "4";
        else if (id == R.id.Passcode_Button5)
            number = "5";
        else if (id == R.id.Passcode_Button6)
            number = "6";
        else if (id == R.id.Passcode_Button7)
            number = "7";
        else if (id == R.id.Passcode_Button8)
            number = "8";
        else if (id == R.id.Passcode_Button9)
            number = "9";
        _editText.append(number);
        editText = _editText.getText().toString();
        // Trace: entering 1234 stores "1234", clears the field and asks for re-entry. Entering
        // 1234 again saves. Entering 1243 instead drops the stored entry, so the user starts over
        // from the first entry.
        if (editText.length() == 4) {
            if (_passcode == null) {
                _passcode = editText;
                clearPasscode();
                _promptTextView.setText(R.string.wp_passcode_reenter);
            }
            else {
                if (_passcode.equals(editText)) {
                    trySavePasscode();
                }
                else {
                    resetPasscode();
                    _promptTextView.setText(R.string.wp_passcode_unmatch);
                }
            }
        }
        else if (_passcode == null && editText.length() == 1)
        {
            // On the first digit of a fresh first entry, this restores the original prompt,
            // replacing a mismatch message.
            _promptTextView.setText(R.string.wp_passcode_set_description);
        }
    }

    /**
     * Removes only the last character, so "123" becomes "12". An empty field is left untouched.
     */
    private void clearNumber() {
        String text = _editText.getText().toString();
        if (text.length() == 0)
            return;
        else
            text = text.substring(0, text.length() - 1);
        _editText.setText(text);

    }

    private void trySavePasscode() {
        // UPDATE only overwrites the locally stored passcode; no server call is made.
        if (_settingType == PasscodeSettingType.UPDATE) {
            ThisDevice.writePasscode(_passcode);
            finish();
        }
        else if (_settingType == PasscodeSettingType.NEW) {
            // Do not allow user to change input values if submitting
            _passcodeLayout.setVisibility(View.GONE);
            // The keypad stays hidden until the server callback restores it or the activity
            // finishes.
            _loader.setVisibility(View.VISIBLE);
            savePasscode();
        }
        else {
            finish();
        }
    }

    /**
     * Registers this device for the session user, sending the password taken from the intent. A
     * non-empty reply is parsed as XML with root element AddDeviceResponse.
     */
    private void savePasscode() {
        DeviceService.addDevice(Session.getUsername(),
                _password,
                ThisDevice.getInstance(),
                new DeviceService.IDeviceAddition() {
                    @Override
                    public void onDeviceAdded(String responseData) {
                        // Valid result
                        if (!StringUtil.isNullOrEmpty(responseData)) {
                            AddDeviceResponse addDeviceResponse = XmlUtil.parseObject(
                                    responseData,
                                    "AddDeviceResponse",
                                    AddDeviceResponse.class
                            );

                            // Device storage is written only when the status is
                            // ADD_DEVICE_SUCCEEDED. The key pair is created before the username,
                            // token and passcode are stored.
                            if (addDeviceResponse.getStatus() == AddDeviceResponse.Status.ADD_DEVICE_SUCCEEDED) {
                                // Prepare generating key
                                KeyStoreUtil.createKeyPair("MyChart_TokenKey", false, PasscodeSettingActivity.this);

                                //Save user data to device storage
                                ThisDevice.writeUsername(Session.getUsername());
                                ThisDevice.writeToken(addDeviceResponse.getAuthenticationToken());
                                ThisDevice.writePasscode(_passcode);

                                // This is the only place in this class that sets a result, and it
                                // returns the launching intent as the result data.
                                setResult(RESULT_OK, getIntent());
                                finish();
                            } else {
                                // On a refused or empty response, the keypad is shown again, an
                                // alert is raised, and both entries are discarded so the user
                                // re-enters from the start.
                                _passcodeLayout.setVisibility(View.VISIBLE);
                                _loader.setVisibility(View.GONE);
                                displayOkAlert(R.string.wp_addpasscode_failed);
                                resetPasscode();
                            }
                        } else {
                            _passcodeLayout.setVisibility(View.VISIBLE);
                            _loader.setVisibility(View.GONE);
                            displayOkAlert(R.string.wp_addpasscode_failed);
                            resetPasscode();
                        }
                    }

                    @Override
                    public void onDeviceNotAdded(CallInformation callInformation) {
                        // Server or transport failures go to the inherited failure handler.
                        handleFailedTask(callInformation, true);
                    }
                });
    }

    /**
     * Unlike clearPasscode, this also forgets the first entry, so the next four digits count as a
     * new first entry.
     */
    private void resetPasscode() {
        _passcode = null;
        clearPasscode();
    }

    private void clearPasscode() {
        // The Handler is bound to the calling thread's looper, which is the UI thread here because
        // the callers are click handlers. The four masked digits stay visible for 300 ms before
        // the field empties.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _editText.setText("");
            }
        }, 300);

    }

    /**
     * Sets the color of the passcode layout elements
     *
     * @param color - passcode highlight color
     */
    private void setPasscodeColor(int color) {
        // Set the color of all the view elements according to the color parameter
        _promptTextView.setTextColor(color);
        _editText.setTextColor(color);
        _clearButton.setColorFilter(color);
        findViewById(R.id.passcode_divider).setBackgroundColor(color);
        ((Button) findViewById(R.id.Passcode_Button0)).setTextColor(color);
        ((Button) findViewById(R.id.Passcode_Button1)).setTextColor(color);
        ((Button) findViewById(R.id.Passcode_Button2)).setTextColor(color);
        ((Button) findViewById(R.id.Passcode_Button3)).setTextColor(color);
        ((Button) findViewById(R.id.Passcode_Button4)).setTextColor(color);
        ((Button) findViewById(R.id.Passcode_Button5)).setTextColor(color);
        ((Button) findViewById(R.id.Passcode_Button6)).setTextColor(color);
        ((Button) findViewById(R.id.Passcode_Button7)).setTextColor(color);
        ((Button) findViewById(R.id.Passcode_Button8)).setTextColor(color);
        ((Button) findViewById(R.id.Passcode_Button9)).setTextColor(color);
        ((ImageButton) findViewById(R.id.Passcode_Button_FingerPrint)).setColorFilter(color);
        ((ImageButton) findViewById(R.id.Passcode_Button_Keyboard)).setColorFilter(color);
    }

    /**
     * Each constant carries a numeric code. getValue maps a code back to its constant and falls
     * back to UNKNOWN when no code matches; for example, getValue(5) returns UNKNOWN, and
     * trySavePasscode then finishes without saving.
     */
    public enum PasscodeSettingType {
        UNKNOWN(0),
        UPDATE(1),
        NEW(2);

        private int _type;
        PasscodeSettingType(int type) {
            _type = type;
        }

        public int getType() {
            return _type;
        }

        public static PasscodeSettingType getValue(int type) {
            for ( PasscodeSettingType value : values()) {
                if ( value.getType() == type ) {
                    return value;
                }
            }
            return UNKNOWN;
        }
    }
}
