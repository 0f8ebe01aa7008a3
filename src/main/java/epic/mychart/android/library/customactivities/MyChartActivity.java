package epic.mychart.android.library.customactivities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.IMyChartFragmentHost;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.PortraitBitmapDrawable;
import epic.mychart.android.library.dialogs.ProgressDialogBuilder;
import epic.mychart.android.library.fragments.CustomDialogFragment;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.preferences.PreferencesFragmentActivity;
import epic.mychart.android.library.prelogin.PhoneBookService;
import epic.mychart.android.library.timer.IdleTimer;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.NetworkUtil;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.Storage;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.UiUtil;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>An Activity class with common MyChart tooling, such as:
 * <ul>
 *      <li>Method stubs for loading and displaying data.</li>
 *      <li>Display various alerts based on passed parameters, including those related to HTTP errors, server errors, bad security, unknown errors, et cetera.</li>
 *      <li>Standardized packing and unpacking of state, to assist with saving and restoring.</li>
 *      <li>Methods useful for showing and dismissing progress dialogs.</li>
 *      <li>A simple way to launch the application preferences.</li>
 * </ul>
 * </p>
 *
 */
public abstract class MyChartActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, IMyChartFragmentHost {
    protected abstract void displayData();
    protected abstract void doLoad();
    protected abstract boolean isDataDisplayed();
    protected abstract boolean isDataReady();
    protected abstract void packInstanceState(Bundle b);

    protected abstract Object packNonConfigurationInstance();
    protected abstract void setupBasicLayout();
    protected abstract void unpackInstanceState(Bundle b);

    protected abstract boolean unpackNonConfigurationInstance(Object info);

    /**
     * True from the moment show is requested until the fragment reports onDismiss. It keeps
     * showDialog and dismissDialog from acting twice.
     */
    private final AtomicBoolean _dialogShown = new AtomicBoolean();
    protected ActionBar _actionBar;
    protected ImageView _imgIcon;
    protected TextView _txtTitle;
    private SharedPreferences _prefs = null;
    private boolean _basicLayoutSetUp;
    private CustomDialogFragment _progressDialog;
    /**
     * Set in onResume and cleared in onPause. showDialog and dismissDialog are ignored while this
     * is false.
     */
    private final AtomicBoolean _resumed = new AtomicBoolean(false);
    private PermissionUtil.IActivityRequestPermissionListener _requestPermissionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Preferences are available only after onCreate. getPrefEditor dereferences this field.
        _prefs = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        PhoneBookService.initLoginOrgIds();
        setupActionBar();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key press restarts the idle timer.
        IdleTimer.resetTimer();
    }

    /**
     * Configures this activity's action bar.
     */
    private void setupActionBar()
    {
        // Use the custom view of the action bar to set the title and icon as desired
        _actionBar = getSupportActionBar();
        // getSupportActionBar may be null, for example under a theme without an action bar. The
        // title and icon views then stay null.
        if (_actionBar != null)
        {
            // Setup the action bar to display a custom view, with no standard icons
            _actionBar.setDisplayShowCustomEnabled(true);
            _actionBar.setDisplayShowTitleEnabled(false);
            _actionBar.setDisplayShowHomeEnabled(false);

            // Set the custom layout of for the action bar
            _actionBar.setCustomView(R.layout.wp_action_bar);

            // Set the background to our primary branding color
            _actionBar.setBackgroundDrawable(new ColorDrawable(UiUtil.getColorFromAttribute(this, R.attr.colorPrimary)));

            // Hide all of the insets that offset the parent so that the background can start on the left side of the toolbar
            Toolbar parent = (Toolbar)_actionBar.getCustomView().getParent();
            // Zeroing the insets lets the branding colour start at the left edge of the toolbar.
            if (parent != null)
            {
                parent.setContentInsetsAbsolute(0, 0);
            }

            // Set the custom title and icon elements
            _txtTitle = (TextView)_actionBar.getCustomView().findViewById(R.id.wp_actionbar_title);
            _imgIcon = (ImageView)_actionBar.getCustomView().findViewById(R.id.wp_actionbar_icon);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Hide the action bar if this activity should not show it
        final boolean hide = !shouldShowActionBar();
        // The bar is hidden by default because shouldShowActionBar returns false unless a subclass
        // overrides it.
        if (hide && _actionBar != null) {
            _actionBar.hide();
        }
    }

    /**
     * Called when the title for the activity is changed
     * @param title The new title for the activity
     */
    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);

        // No need to mess with it if the action bar isnt being used
        if (!shouldShowActionBar() || _actionBar == null) return;

        // _txtTitle is set whenever _actionBar is non-null, so this relies on the custom layout
        // containing the title view.
        _txtTitle.setText(title);
    }

    @Override
    public void setTitle(int titleId)
    {
        // The resource is resolved here so that both overloads go through the action-bar update
        // above.
        setTitle(getString(titleId));
    }

    /**
     * Sets the visibility of the icon in the action bar.
     * @param visibility The visibility state for the icon view.
     */
    protected void setIconVisibility(int visibility)
    {
        if (_imgIcon != null)
        {
            _imgIcon.setVisibility(visibility);
        }
    }

    /**
     * Sets the icon to display in the header.
     * @param selectedPatient The selected patient.
     */
    protected void setIcon(PatientAccess selectedPatient) {
        // Make sure this section of code is only executed if the menu is being used
        if (!shouldShowActionBar() || _actionBar == null) {
            return;
        }

        // Make sure the icon is not hidden
        _imgIcon.setVisibility(View.VISIBLE);

        int padding = getResources().getDimensionPixelSize(R.dimen.wp_general_margin_half);
        _imgIcon.setPadding(padding, padding, padding, padding);

        // Use the launcher icon without a patient, otherwise the patient's portrait
        if(selectedPatient == null) {
            _imgIcon.setImageResource(R.mipmap.branding_launcher_icon);
        }
        else {
            PortraitBitmapDrawable portrait = UiUtil.getPatientImage(this, selectedPatient);
            _imgIcon.setImageDrawable(portrait);
        }
    }

    /**
     * Called by the rotating process.  This is an override that allows
     * us to pack information that we'd like to keep track of.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Whatever the subclass returns here comes back through
        // getLastCustomNonConfigurationInstance in restoreState after a rotation.
        return packNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Storage is initialised again on every resume, before _resumed allows dialogs to be
        // shown.
        Storage.initStorage(this);
        _resumed.set(true);
    }

    @Override
    protected void onPause() {
        // The dialog is dismissed here, before _resumed is cleared. After that point
        // dismissDialog() would do nothing, and the dialog would be left showing.
        if (_progressDialog != null) {
            if (_dialogShown.get()) {
                _progressDialog.dismiss();
            }
        }
        _resumed.set(false);
        super.onPause();
    }

    /**
     * Used to save the state of the activity, dialogs, and loaded
     * data so that we can quickly restore the app in the event
     * of a force close/crash.
     */
    @Override
    protected void onSaveInstanceState(final Bundle b) {
        super.onSaveInstanceState(b);
        packInstanceState(b);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The preferences item is added only if it is not already in the menu and branding allows
        // it. This prevents a duplicate entry when a subclass has already inflated it.
        final boolean shouldShowPreferences = (menu.findItem(R.id.Menu_Preferences) == null) && getResources().getBoolean(R.bool.Branding_Enable_App_Preferences);

        if (shouldShowPreferences) {
            final MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.wp_preferences, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.Menu_Preferences) {
            launchPreferences();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Forwards the failed task from the fragment to this activity.
     */
    @Override
    public void onFragmentWebServiceTaskFailed(final CallInformation ci, final boolean finishOnClose) {
        handleFailedTask(ci, finishOnClose);
    }

    /**
     * Displays the loading dialog for an application that contains fragments.
     * @param message Loading messag.
     */
    @Override
    public void onShowLoadingDialogForFragment(final String message) {
        showDialog(message);
    }

    /**
     * Hides the loading dialog for an application that contains fragments.
     */
    @Override
    public void onHideLoadingDialogForFragment() {
        dismissDialog();
    }

    /**
     * This function calls the load data function only if either no data
     * has been loaded, or the data loaded is invalid.
     */
    protected void loadAndDisplayData() {
        // On later calls the layout already exists. Data is displayed only if it is ready but not
        // yet on screen, and a load is started only if it is not ready.
        if (_basicLayoutSetUp) {
            if (isDataReady()) {
                if (!isDataDisplayed()) {
                    displayData();
                }
            } else {
                doLoad();
            }
        } else {
            // The first call builds the layout once. It then displays ready data without asking
            // isDataDisplayed, since nothing can be shown yet.
            setupBasicLayout();
            _basicLayoutSetUp = true;

            if (isDataReady()) {
                displayData();
            } else {
                doLoad();
            }
        }
    }

    /**
     * Remember previous state of activity if one is available.
     * @param b Saved bundle
     */
    protected void restoreState(final Bundle b) {
        // Instance state is unpacked only when the bundle is a real saved instance. The
        // non-configuration object is always passed on, and it is null when no configuration
        // change preceded this creation.
        if (GenericUtil.isSavedInstance(b, this)) {
            unpackInstanceState(b);
        }

        unpackNonConfigurationInstance(getLastCustomNonConfigurationInstance());
    }

    /**
     * Allows you to override the requestcode for the preferences.
     * Expected usage is to override this and return the correct
     * requestcode.
     * @return PreferencesFragmentActivity request code, or -1 for default
     */
    protected int preferencesRequestCode() {
        return -1;
    }

    /**
     * Launches the Application Preferences Activity.
     */
    protected void launchPreferences() {
        final int requestCode = preferencesRequestCode();
        final Intent i = new Intent(this, PreferencesFragmentActivity.class);

        // A negative code means no result is wanted. The default of -1 therefore uses
        // startActivity.
        if (requestCode < 0) {
            startActivity(i);
        } else {
            startActivityForResult(i, requestCode);
        }
    }

    protected void noClicked() {
        // Nothing to do.
    }

    protected void nothingClicked() {
        // Nothing to do.
    }

    protected void yesClicked() {
        // Nothing to do.
    }

    public void displayYesNoAlert(int string1ResId, int titleResId, int yesButtonResId, int noButtonResId, Object... formatObjs) {
        // No dialog is shown once the activity is finishing.
        if (isFinishing()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
            .setMessage(getString(string1ResId, formatObjs))
            .setPositiveButton(yesButtonResId, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                    yesClicked();
                }
            })
            .setNegativeButton(noButtonResId, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.dismiss();
                    noClicked();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    nothingClicked();
                }
            });

        // A title resource of 0 means no title, and an empty string is set in that case.
        if (titleResId != 0) {
            builder.setTitle(titleResId);
        } else {
            builder.setTitle("");
        }

        final AlertDialog alert = builder.create();
        // Showing can fail when the activity's window token is no longer valid. In that case the
        // dialog is cancelled instead of crashing the activity.
        try {
            alert.show();
        } catch(WindowManager.BadTokenException e) {
            alert.cancel();
        }
    }

    protected void displayYesNoAlert(int string1ResId, int titleResId) {
        displayYesNoAlert(string1ResId, titleResId, R.string.wp_generic_yes, R.string.wp_generic_no);
    }

    protected void displayYesNoAlert(int stringResId) {
        displayYesNoAlert(stringResId, 0);
    }

    public void displayOkAlert(int stringResId) {
        displayOkAlert(stringResId, 0, false);
    }

    public void displayOkAlert(int string1ResId, int titleResId, boolean finishOnClose, Object... stringArgs) {
        // A title resource of 0 becomes null, which the overload below shows as an empty title.
        displayOkAlert(getString(string1ResId, stringArgs), (titleResId != 0) ? getString(titleResId) : null, finishOnClose);
    }

    /**
     * Displays an alert with the passed message and passed title.  If finishOnClose is true then the activity
     * will finish when they click the OK button.
     * @param msg The alert's message.
     * @param title The alert's title.
     * @param finishOnClose Whether or not to call finish when OK is clicked.
     */
    public void displayOkAlert(String msg, String title, final boolean finishOnClose) {
        if (isFinishing()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
            .setMessage(msg)
            .setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    // Both the OK button and cancelling (back or tapping outside) lead to the same
                    // finish behaviour.
                    if(finishOnClose) {
                        finish();
                    }
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    if (finishOnClose) {
                        finish();
                    }
                }
            });

        if (StringUtil.isNullOrEmpty(title))
        {
            builder.setTitle("");
        } else {
            builder.setTitle(title);
        }

        final AlertDialog alert = builder.create();
        try {
            alert.show();
        } catch(WindowManager.BadTokenException e) {
            alert.cancel();
        }
    }

    public void displayOkAlert(String msg, String title, final boolean finishOnClose, boolean isCancelable) {
        if (isFinishing()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // When isCancelable is false, back and outside taps are ignored. The cancel listener then
        // does not fire, so only OK can close the dialog.
        builder.setCancelable(isCancelable);
        builder
                .setMessage(msg)
                .setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        if(finishOnClose) {
                            finish();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (finishOnClose) {
                            finish();
                        }
                    }
                });

        if (StringUtil.isNullOrEmpty(title))
        {
            builder.setTitle("");
        } else {
            builder.setTitle(title);
        }

        final AlertDialog alert = builder.create();
        try {
            alert.show();
        } catch(WindowManager.BadTokenException e) {
            alert.cancel();
        }
    }

    /**
     * This displays an alert to the user based on the passed parameters.  Note that the
     * report will only be sent if the user chooses to send their report and looks like:
     * <hr/>
     * <blockquote>
     * [errorMessage]
     * <dl><dt>Would you like to send a report to &lt;org name&gt;?
     * <dd><dl><dt>Send dialog</dt><dd>Includes session ID information which the organization's IT team may use to more quickly identify the error.</dd/>
     * <dt>Don't Send dialog</dt><dd>No information will be sent.  The error cannot be traced to any specific user.</dd></dl></dl>
     * [Send Button] [Don't Send Button]
     * </blockquote>
     * <hr/>
     * @param errorMessage The first line of the error message (should apply to all alerts).
     * @param errorTitle The dialog's title.
     * @param finishOnClose Whether or not to finish when the user clicks either of the buttons.
     * @param ci The call information for the error.
     */
    private void displayReportableAlert(final int errorMessage, final int errorTitle, final boolean finishOnClose, final CallInformation ci) {
        if (isFinishing()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Prepare the report so that increased information is available to the server
        ci.prepareReport(this);

        builder
            .setMessage(errorMessage)
            .setPositiveButton(R.string.wp_generic_button_send, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    final CustomAsyncTask<String> aTask = new CustomAsyncTask<>(MyChartActivity.this, new IAsyncListener<String>() {
                        @Override
                        public void onTaskCompleted(final String result) {
                            Toast.makeText(MyChartActivity.this, R.string.wp_generic_reportsent, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onTaskFailed(final CallInformation ci) {
                        }
                    });
                    // The report is sent quietly in the background. Its completion is confirmed
                    // only by a toast, and failure is ignored.
                    aTask.setShowDialog(false);
                    aTask.postUrl(Storage.getApplicationString("Preference_Report_Address", "https://host.example/mychart/web/Report"), ci.sendReport());

                    dialog.dismiss();

                    // The activity may finish while the report request is still running. The
                    // request is started before finish is called.
                    if(finishOnClose) {
                        finish();
                    }
                }
            })
            .setNegativeButton(R.string.wp_generic_button_donotsend, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.dismiss();

                    if(finishOnClose) {
                        finish();
                    }
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    dialog.dismiss();

                    if (finishOnClose) {
                        finish();
                    }
                }
            });

        if (errorTitle != 0) {
            builder.setTitle(errorTitle);
        }
        else {
            builder.setTitle("");
        }

        final AlertDialog alert = builder.create();
        try {
            alert.show();
        } catch(WindowManager.BadTokenException e) {
            alert.cancel();
        }
    }

    public void displayOkAlertThenFinish(int stringResId) {
        // This defaults to the generic warning title and always finishes after the alert closes.
        displayOkAlertThenFinish(stringResId, R.string.wp_generic_warning);
    }

    public void displayOkAlertThenFinish(int stringResId, int titleResId) {
        displayOkAlert(stringResId, titleResId, true);
    }

    protected void displayHttpErrorAlert(final boolean finishOnClose, final CallInformation ci, final boolean displayProgress) {
        // With no network at all, the plain offline alert is shown and no server test is
        // attempted.
        if (!NetworkUtil.isConnectedToNetwork(this)) {
            displayOkAlert(R.string.wp_generic_httperror, R.string.wp_generic_httperrortitle, finishOnClose);
        } else {
            checkNetworkStrength(R.string.wp_generic_httperrorwithconnection, R.string.wp_generic_httperrorwithconnectiontitle, finishOnClose, ci, displayProgress);
        }
    }

    /**
     * To be called when the http request failed.  This method will check the
     * connection's strength.  The calling activity will only be notified to
     * handle the error if the connection test was successful.
     * @param errorMessage The error message displayed.
     * @param errorTitle The title for the dialog.
     * @param finishOnClose What to do when the buttons are clicked.
     * @param ci The call information respective to the original failed call.
     */
    private void checkNetworkStrength(final int errorMessage, final int errorTitle, final boolean finishOnClose, final CallInformation ci, final boolean displayProgress)
    {
        // Makes contact to the server and if no exception was thrown, go on and handle this failure
        CustomAsyncTask<String> mTask = new CustomAsyncTask<>(MyChartActivity.this, new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(final String results) throws Throwable {
                displayReportableAlert(errorMessage, errorTitle, finishOnClose, ci);
            }

            @Override
            public void onTaskFailed(final CallInformation ci) throws Throwable {
                // Display the alert with no option to report
                displayOkAlert(R.string.wp_generic_httperror, R.string.wp_generic_httperrortitle, finishOnClose);
            }
        });
        mTask.setShowDialog(displayProgress);
        // The timeout comes from application storage and defaults to 500 when that setting is
        // absent.
        mTask.getUrlWithTimeout("https://host.example/mychart/orginfo.xml", Storage.getApplicationInteger("ConnectionTestTimeout", 500));
    }

    protected void displayServerErrorAlert(final boolean finishOnClose, final CallInformation ci) {
        displayReportableAlert(R.string.wp_generic_servererror_report, R.string.wp_generic_servererrortitle, finishOnClose, ci);
    }

    protected void displayDeviceErrorAlert(final boolean finishOnClose, final CallInformation ci) {
        displayReportableAlert(R.string.wp_generic_deviceerror, R.string.wp_generic_deviceerrortitle, finishOnClose, ci);
    }

    protected void displayUnknownErrorAlert(final boolean finishOnClose, final CallInformation ci, final boolean displayProgress) {
        checkNetworkStrength(R.string.wp_generic_unknownerror, R.string.wp_generic_unknownerrortitle, finishOnClose, ci, displayProgress);
    }

    protected void displayBadSecurityAlert(final boolean finishOnClose, final CallInformation ci) {
        displayReportableAlert(R.string.wp_generic_badsecurityerror_report, R.string.wp_generic_badsecurityerrortitle, finishOnClose, ci);
    }

    protected SharedPreferences getPreferences() {
        return _prefs;
    }

    protected SharedPreferences.Editor getPrefEditor() {
        // Each call returns a new editor, so changes must be committed on the same editor they
        // were made on.
        return _prefs.edit();
    }

    /**
     * Greyout the screen and display a progress wheel.  The dialog is created
     * on the first call and reused afterwards; it is only shown if it is not
     * already showing.
     *
     * @param loadingMessage
     *            set the inner message to loadingMessage
     * @param onCancelListener
     *            call onCancelListener.onCancel if the user cancels the dialog;
     *            if null, the activity finishes instead
     * @param showCancelButton
     *            if true and cancelButtonListener is not null, show the
     *            standard cancel button instead of just allowing them to back out
     * @param cancelButtonListener
     *            listen for button presses
     */
    public void showDialog(String loadingMessage, final DialogInterface.OnCancelListener onCancelListener, boolean showCancelButton, DialogInterface.OnClickListener cancelButtonListener) {
        // This does nothing unless the activity is between onResume and onPause. A call made while
        // paused is simply dropped, not queued for the next resume.
        if (!_resumed.get()) {
            return;
        }

        // The dialog is built once and then reused. The message and cancel button given on later
        // calls are ignored. For example, showDialog("A") followed by dismissDialog() and
        // showDialog("B") shows "A" again.
        if (_progressDialog == null) {
            final ProgressDialogBuilder builder = new ProgressDialogBuilder(this);
            if (showCancelButton && null != cancelButtonListener) {
                builder.setPositiveButton(R.string.wp_generic_cancel, cancelButtonListener);
            }
            builder.setIndeterminate(true);
            builder.setMessage(loadingMessage);
            builder.setCancelable(true);
            _progressDialog = CustomDialogFragment.newInstance();
            _progressDialog.setBuilder(builder);
            _progressDialog.setListener(new CustomDialogFragment.IDialogListener() {
                @Override
                public void onDismiss(DialogInterface di) {
                    _dialogShown.set(false);
                }

                @Override
                public void onCancel(DialogInterface di) {
                    // A null onCancelListener means backing out of the progress dialog finishes
                    // the whole activity.
                    DialogInterface.OnCancelListener l = onCancelListener;
                    if (null != l) {
                        l.onCancel(di);
                    } else {
                        finish();
                    }
                }
            });
        }

        // The flag is flipped to true before show, so a second call while the dialog is up does
        // not add a second fragment. Only the onDismiss listener below sets it back to false.
        if (!_dialogShown.getAndSet(true)) {
            _progressDialog.show(getSupportFragmentManager(), "epic.mychart.android.customactiviies.MyChartActivity#progressDialog");
        }
    }

    /**
     * Greyout the screen and display a progress wheel.
     *
     * @param loadingMessage
     *            set the inner message to loadingMessage
     */
    public void showDialog(String loadingMessage) {
        showDialog(loadingMessage, null, false, null);
    }

    /**
     * Remove the loading dialog.
     */
    public void dismissDialog() {
        // This is a no-op while paused. onPause has already dismissed any visible dialog, so
        // nothing is left to hide.
        if (_resumed.get() && _progressDialog != null) {
            if (_dialogShown.get()) {
                _progressDialog.dismiss();
            }
        }
    }

    /**
     * Generically handles a failed task.
     * @param ci The CallInformation object for the failed task.
     * @param finishOnClose Whether or not to finish if the user dismisses the error.
     */
    public void handleFailedTask(final CallInformation ci, final boolean finishOnClose) {
        handleFailedTask(ci, finishOnClose, false);
    }

    /**
     * Generically handles a failed task.
     * @param ci The CallInformation object for the failed task.
     * @param finishOnClose Whether or not to finish if the user dismisses the error.
     * @param displayProgress Whether or not to display a progress dialog whenever additional processes are taking place.
     */
    public void handleFailedTask(final CallInformation ci, final boolean finishOnClose, final boolean displayProgress) {
        // With no call information there is nothing to report. A short toast is shown instead of a
        // dialog.
        if(ci == null) {
            Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();

            if (finishOnClose) {
                finish();
            }

            return;
        }

        // Based on if this was an exception (comes with a strong suggestion of a network problem) or not, handle the problem from there
        if (ci.isException()) {
            // Check if this is a security error, if so then display the bad security dialog regardless
            if (ci.isSecurityException())
            {
                displayBadSecurityAlert(finishOnClose, ci);
            }
            // Casting, runtime, parsing and VM errors are treated as device errors
            else if ((ci.getException() instanceof ClassCastException)
                    || (ci.getException() instanceof RuntimeException)
                    || (ci.getException() instanceof XmlPullParserException)
                    || (ci.getException() instanceof VirtualMachineError))
            {
                displayDeviceErrorAlert(finishOnClose, ci);
            }
            // Otherwise, handle a more general networking problem
            else if (ci.getException() instanceof IOException) {
                displayHttpErrorAlert(finishOnClose, ci, displayProgress);
            }
            // Otherwise, handle an unknown error
            else {
                displayUnknownErrorAlert(finishOnClose, ci, displayProgress);
            }
        }
        // Otherwise, put up the appropriate dialog based on the code received
        else {
            // Anything outside the 4xx and 5xx ranges is treated as an unknown error
            int responseCode = ci.getStatusCode();
            // This range test comes first, so the later branches only ever see 400 to 599 and the
            // final else-if always matches. Examples: 302 counts as unknown, 404 as an HTTP error
            // and 503 as a server error.
            if (responseCode < 400 || responseCode >= 600) {
                displayUnknownErrorAlert(finishOnClose, ci, displayProgress);
            }
            // Show the generic message for something that cannot be read or is for this device
            else if (responseCode == 400) {
                displayDeviceErrorAlert(finishOnClose, ci);
            }
            // Check for a bad security handshake
            else if (responseCode == 401) {
                displayBadSecurityAlert(finishOnClose, ci);
            }
            // Check for an HTTP error, of which there are quite a bit
            else if (responseCode >= 402 && responseCode < 500) {
                displayHttpErrorAlert(finishOnClose, ci, displayProgress);
            }
            // Rule out the other server error codes
            else if (responseCode >= 500 && responseCode < 600) {
                displayServerErrorAlert(finishOnClose, ci);
            }
        }
    }

    /**
     * Tells the Activity that it should show its action bar. Defaults to false
     * @return Whether or not the activity should show an action bar
     */
    protected boolean shouldShowActionBar(){
        return false;
    }

    /**
     * For requesting specific permissions at the activity level, with stronger, desired error handling
     * Meant to be reserved for critical permissions that cannot simply be turned down
     * @param permissions permissions that you want the user to grant
     * @param listener listener that will be notified of the permission request response
     *                 (not necessarily if granted or not, but whether a result happened at all or the user dismissed the dialog)
     */
    public void requestPermissionsWithListener(String[] permissions, PermissionUtil.IActivityRequestPermissionListener listener){
        // Only one listener is kept. A second request made before the first result arrives
        // replaces it, and both results then go to the newer listener.
        _requestPermissionListener = listener;
        // The request code 1 must match the case handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissions, 1);
    }

    /**
     * Processes the user's response to permission request(s)
     * @param requestCode same as what was sent to the user in the original permission request (used to differentiate between multiple request instances)
     * @param permissions permission(s) that were requested
     * @param grantResults results of the permission request(s)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean success = false;
        boolean neverAsk = false;

        // If any of the requested permissions are not granted, handle it as a failure
        if(grantResults.length > 0) {
            success = true;

            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    success = false;
                    // Only the first denied permission is examined. No rationale after a denial
                    // means the user chose not to be asked again.
                    neverAsk = !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                    break;
                }
            }
        }

        switch (requestCode) {
            case 1:
                if(_requestPermissionListener != null) {
                    if(grantResults.length > 0) {
                        // Never-ask takes precedence over a plain denial.
                        if(neverAsk) {
                            _requestPermissionListener.onPermissionsNeverAsk();
                        }
                        else if (success) {
                            _requestPermissionListener.onAllPermissionsGranted();
                        } else {
                            _requestPermissionListener.onAllPermissionsNotGranted();
                        }
                    }
                    else
                    {
                        _requestPermissionListener.onPermissionsDismissed();
                    }
                }
        }
    }
}
