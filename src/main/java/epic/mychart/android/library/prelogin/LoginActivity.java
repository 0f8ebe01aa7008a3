/*
 * Drives the pre-login screen, where a pager shows one login page per preferred server and the
 * user swipes or taps arrows between them to sign in on the visible one. On creation it checks
 * three things in turn: the EULA must be accepted, preferred org ids must be stored (otherwise it
 * opens server selection), and an existing session forwards straight to the main activity.
 * getServers fills _serverList from the launching intent, from the stored '^'-delimited org ids
 * through the phone book, or with a single branded entry. displayData then passes that list to
 * displayServers, which builds the indicator dots and binds the pager. Login attempts go through
 * AuthenticationService with REQUEST_LOGIN and are settled in onActivityResult. The static
 * sCurrentPosition, sDidChangeList and sCacheOrgIdForPushNotification carry state between
 * instances and outside callers.
 */
package epic.mychart.android.library.prelogin;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.AnimationUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.NotificationActivity;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.customviews.LockingViewPager;
import epic.mychart.android.library.dialogs.DialogUtil;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.ServerColors;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.Storage;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.ThisDevice;
import epic.mychart.android.library.utilities.UiUtil;
import epic.mychart.android.library.utilities.WebUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An activity for logging into one of a list of servers. The user can page between
 * the preferred servers and log into the one that is currently shown.
 */
public class LoginActivity extends PreLoginMyChartActivity implements ViewPager.OnPageChangeListener, TextWatcher, ViewTreeObserver.OnGlobalLayoutListener, AuthenticationService.IOnLoginListener
{
    /**
     * Intent extra keys. getServers reads USERNAME to prefill the selected server's username.
     * addDataToIntent writes SELECTED_ORG and PREFERRED_ORGS, and both are also read back from
     * results returned by server selection.
     */
    private static final String USERNAME = "mychart.prelogin.LoginActivity.Extras_UserName";
    private static final String SELECTED_ORG = "mychart.prelogin.LoginActivity.Extras_Selected_Org";
    private static final String PREFERRED_ORGS = "mychart.prelogin.LoginActivity.Extras_Preferred_Orgs";

    // The request codes used to identify the starting / returning activity
    private static final int REQUEST_PREFERENCES = 4;
    /**
     * Each code is matched in onActivityResult. Any other code falls to the default branch, which
     * finishes the activity unless the result intent carries a non-empty preferred list.
     */
    private static final int REQUEST_LOGIN = 56446;
    private static final int REQUEST_EULA = 3;
    private static final int REQUEST_WEBSERVER = 2;

    // The keys used by savedInstanceState for state restoration.
    private static final String STATE_SERVERLIST = "LoginActivity#serverList";
    /**
     * STATE_AREGOINGTOSPRINGBOARD restores _goingToSpringBoard, which onCreate checks before
     * forwarding a restored instance to the main activity.
     */
    private static final String STATE_USERNAME = "LoginActivity.State_Username";
    private static final String STATE_AREGOINGTOSPRINGBOARD = "agts";
    private static final String STATE_SKIPKEYPAD = "LoginActivity#skipKeypad";

    // The duration in milliseconds to use for the action bar animations
    private static final long ACTION_BAR_ANIMATION_DURATION_IN_MILLIS = 300;

    // The list of servers that can be logged into
    private final ArrayList<WebServer> _serverList = new ArrayList<>();

    // A map between orgIds and usernames to maintain that they're remembering username across slides
    private final HashMap<String, String> _usernameMap = new HashMap<>();

    /**
     * Bound in setupBasicLayout. The pager shows one page per entry of _serverList through the
     * adapter, and the indicator container holds one dot per server when there are two or more.
     */
    private LockingViewPager _pager;
    private ViewGroup _indicatorContainer;
    private View _rightArrow, _leftArrow;
    private LoginAdapter _adapter;
    /**
     * Static, so the selected page outlives any single instance of this activity. Read it through
     * getCurrentPosition, which clamps it to the list.
     */
    private static int sCurrentPosition;
    private View _rootView;
    /**
     * Records the last keyboard state seen by onGlobalLayout, so the adapter is told only when the
     * state changes, not on every layout pass.
     */
    public boolean _softKeyboardOut;

    /**
     * Created on the first changeLoginColors call that has an action bar, then recoloured in
     * place. Each new animator is built by AnimationUtil.animateDrawable from the previous one.
     */
    private ColorDrawable _actionBarBackground;
    private ColorDrawable _loginBackground;
    private ObjectAnimator _actionBarBackgroundAnimator;
    private ObjectAnimator _loginBackgroundAnimator;

    // A boolean used for maintaining some state about the activity
    private boolean _goingToSpringBoard;
    /**
     * Seeded from stored preferences in onCreate and set true when the EULA screen returns
     * RESULT_OK. areStayingHere requires it unless the app is self-submitted.
     */
    private boolean _eulaAccepted = false;

    // Set when the list of preferred servers has changed
    public static boolean sDidChangeList;

    // Used to skip the active keypad screen if a skip is requested
    private boolean _skipKeypad = false;

    // Whether the state was restored from a saved instance
    private boolean _instanceStateRestored = false;

    /**
     * Cached '^'-delimited preferred org ids. havePreferredList reloads it when asked to or when
     * it is blank, and getServers parses it to load servers from the phone book.
     */
    private String _orgIds;

    // The org ID requested by a push notification, to be shown once the servers are loaded
    public static String sCacheOrgIdForPushNotification;

    /**
     * Set by displayData once a non-empty list has been handled and cleared at the start of
     * getServers. didSelectServer redraws only while it is set.
     */
    private boolean _dataDisplayed = false;

    /**
     * Decided by setStartLoginWithFingerprint only when the launching intent supplies exactly one
     * server.
     */
    private boolean _startLoginWithFingerprint = false;

    // Set while a login request is in progress
    private final AtomicBoolean _loading = new AtomicBoolean(false);

    /**
     * Maps stored integer codes to secondary login methods. toSecondaryLoginMethod scans every
     * value, so 2 gives FINGERPRINT and an unmatched code such as 7 falls back to UNKNOWN instead
     * of throwing.
     */
    public enum SecondaryLoginMethod {
        UNKNOWN(0),
        PASSCODE(1),
        FINGERPRINT(2);

        private int _value;

        SecondaryLoginMethod(int value) {
            _value = value;
        }

        int getIntValue() {
            return _value;
        }

        public static SecondaryLoginMethod toSecondaryLoginMethod(int i) {
            for (SecondaryLoginMethod value : SecondaryLoginMethod.values()) {
                if (value.getIntValue() == i) {
                    return value;
                }
            }
            return UNKNOWN;
        }
    }

    // When logging in with passcode authentication, if the primary password has expired, we must reload
    // the secondary login screen with the password field visible
    private LoginViewHandler _loginViewHandler;
    /**
     * Set only by handleLoginAttemptWithSecondaryLoginToken, so password and one-time-token logins
     * leave the earlier handler and holder in place. onActivityResult null-checks both before
     * using them.
     */
    private LoginViewHandler.ViewHolder _loginViewHolder;
    /**
     * Password field of the last password attempt. Focus goes back to it after a failed login.
     */
    private View _passwordView;

    /**
     * A fragment to manage the fingerprint dialog.
     */
    private FingerprintDialogFragment _fingerprintDialogFragment;

    /**
     * Returns an intent to start this activity, with required data included.
     *
     * @param context           A context object for getting the activity's intent
     * @param selectedOrg       The index of the selected organization (0-based)
     * @param preferredOrgList  The list of preferred organzations
     *
     * @return                  A compiled intent
     */
    public static Intent makeIntent(Activity context, int selectedOrg, ArrayList<WebServer> preferredOrgList)
    {
        // Builds an explicit intent carrying the selected index and the list. getServers reads
        // both when _serverList is empty.
        Intent intent = makeIntent(context);
        addDataToIntent(intent, selectedOrg, preferredOrgList);
        return intent;
    }

    private static Intent makeIntent(Activity context)
    {
        return new Intent(context, LoginActivity.class);
    }

    private static void addDataToIntent(Intent intent, int selectedOrg, ArrayList<WebServer> preferredOrgList)
    {
        intent.putExtra(SELECTED_ORG, selectedOrg);
        intent.putExtra(PREFERRED_ORGS, preferredOrgList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_login);
        UiUtil.setStatusBarColor(this, getResources().getColor(R.color.wp_Black));

        // Reset on every creation so that isDataReady is not blocked by a change flagged for an
        // earlier instance.
        sDidChangeList = false;

        if (!isFinishing())
        {
            // The order of these checks matters. The EULA (unless self-submitted) comes before any
            // server selection, and a preferred list must exist before a logged-in user is
            // forwarded.
            _eulaAccepted = Storage.getApplicationBoolean("Preference_EULAAccepted_01", false);

            if (!_eulaAccepted && !MyChartManager.isSelfSubmittedApp())
            {
                launchEula();
            }
            else if (!havePreferredList(false))
            {
                launchServerSelection();
            }
            else if (GenericUtil.isLoggedIn() && !areLoggingOut() && (!_instanceStateRestored || _goingToSpringBoard))
            {
                // The user has an active session that is not being logged out, and this is either
                // a fresh instance or a restored one already heading to the main activity.
                // NEW_TASK with CLEAR_TASK removes this screen from the back stack.
                _goingToSpringBoard = true;
                Intent intent = new Intent(this, MyChartManager.getMainActivityClassInternal());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            else
            {
                // With the flag cleared, doLoad fetches the servers instead of skipping.
                _goingToSpringBoard = false;
            }
        }
    }

    @Override
    protected void onStart()
    {
        // Passing true rereads the preferred ids from storage, so a list edited elsewhere is
        // picked up. When staying, it resets the locale, drops custom strings and deletes the
        // app's external files.
        if (areStayingHere(true))
        {
            LocaleUtil.reset(getResources());
            CustomStrings.removeAll();
            DeviceUtil.deleteExternalFiles(LoginActivity.this);
        }
        super.onStart();
    }

    /**
     * Updates action bar tint, login background color, and status bar tint based on
     * the currently selected login
     *
     * @param position the currently selected login
     */
    private void changeLoginColors(int position)
    {
        // Guards the get below. When the list is non-empty, position must be a valid index.
        if (_serverList.isEmpty())
        {
            return;
        }
        WebServer server = _serverList.get(position);
        ServerColors colors = new ServerColors(this, server);
        // Two colours are used: the action bar tint, and the login background colour, which is
        // applied to the root view behind the pager.
        int olderActionBarColor = colors.getLoginActionBarTintColor();
        int newerActionBarColor = colors.getLoginBackgroundColor();

        // Actions should occur regardless of action bar visibility
        UiUtil.setStatusBarColor(this, colors.getLoginStatusBarTintColor());

        if (_actionBar != null)
        {
            if (_actionBarBackground == null)
            {
                // Set colors before the actions are shown for the first time
                _actionBarBackground = new ColorDrawable(olderActionBarColor);
                _loginBackground = new ColorDrawable(newerActionBarColor);

                _actionBar.setBackgroundDrawable(_actionBarBackground);
                _rootView.setBackground(_loginBackground);
            }
            else
            {
                // When it already exists, then animate to next colors
                _actionBarBackgroundAnimator = AnimationUtil.animateDrawable(_actionBarBackground, _actionBarBackgroundAnimator, olderActionBarColor, ACTION_BAR_ANIMATION_DURATION_IN_MILLIS);
                _actionBarBackgroundAnimator.start();

                _loginBackgroundAnimator = AnimationUtil.animateDrawable(_loginBackground, _loginBackgroundAnimator, newerActionBarColor, ACTION_BAR_ANIMATION_DURATION_IN_MILLIS);
                _loginBackgroundAnimator.start();
            }
        }

        // The title follows the selected server even when there is no action bar.
        setTitle(server.getMyChartBrandName());
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Dismisses any fingerprint prompt so it is not left open while the activity is in the
        // background.
        closeFingerprintDialog();
    }

    @Override
    protected void onResume()
    {
        // Clears the session only when the user stays on the login screen. Passing false reuses
        // the cached ids.
        if (areStayingHere(false))
        {
            Session.clear();
        }

		if(null != sCacheOrgIdForPushNotification)
		{
            // A pending push-notification org is shown if it is already in the list; otherwise it
            // is fetched from the phone book. displayServers clears the cached id once it shows a
            // page.
            if (!jumpOrgForPushNotification())
            {
                // The org has not been loaded yet, load the phone book and push again
                loadOrgForPushNotification();
            }
		}
        super.onResume();
        // Update the login screen.
        if (null != _pager && null != _adapter && _adapter.getCount() > 0)
        {
            // Selecting the current page again, without animation, refreshes the visible login
            // page when the activity returns.
            _pager.setCurrentItem(_pager.getCurrentItem(), false);
        }
    }

    private boolean jumpOrgForPushNotification()
    {
        // The cached id is first resolved to a full org id. On a match the static position moves
        // there and the screen redraws; false means the org is not in the list yet.
        int pos = getPositionForOrg(getFullOrgId());
        if (pos >= 0)
        {
            sCurrentPosition = pos;
            displayServers(sCurrentPosition);
            return true;
        }
        return false;
    }

    private String getFullOrgId()
    {
        // Falls back to the id exactly as received when the phone book search returns nothing, so
        // the lookup still tries the raw id.
        String fullOrgId = PhoneBookService.searchLoginOrgId(sCacheOrgIdForPushNotification);
        return StringUtil.isNullOrEmpty(fullOrgId) ? sCacheOrgIdForPushNotification : fullOrgId;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case REQUEST_EULA:
                // Cancelling the EULA closes the activity and accepting moves straight on to
                // server selection. Any other result code just breaks.
                switch (resultCode)
                {
                    case Activity.RESULT_CANCELED:
                        finish();
                        return;

                    case Activity.RESULT_OK:
                        _eulaAccepted = true;
                        launchServerSelection();
                        return;
                }
                break;

            case REQUEST_WEBSERVER:
                // Passing true rereads the stored ids, since the selection screen may have changed
                // them; with none left the activity closes. Both OK and CANCELED adopt the list
                // the selection screen returned.
                if (!havePreferredList(true))
                {
                    finish();
                    return;
                }

                if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED)
                {
                    didSelectServer(intent);
                }
                break;

            case REQUEST_PREFERENCES:
                // Branded apps rebuild the menu, because the server-select item depends on whether
                // a valid custom phone book exists.
                if(MyChartManager.isBrandedApp())
                {
                    supportInvalidateOptionsMenu();
                }
                break;

            case REQUEST_LOGIN:
                // The progress UI and the in-flight flag are cleared first, so a later attempt is
                // allowed whatever this result was.
                dismissDialog();
                closeFingerprintDialog();
                _loading.set(false);

                if (resultCode == Activity.RESULT_OK)
                {
                    _goingToSpringBoard = true;

                    // Hides the soft keyboard before leaving so it does not stay open over the
                    // main activity.
                    if (getCurrentFocus() != null)
                    {
                        ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }

                    Intent newIntent = new Intent(this, MyChartManager.getMainActivityClassInternal());
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(newIntent);
                }
                else
                {
                    LocaleUtil.reset(getResources());
                    if (_passwordView != null)
                    {
                        _passwordView.requestFocus();
                    }
                    // The message is read before any view changes so it can be shown once they are
                    // done.
                    AuthenticationService.LoginResult result = AuthenticationService.getLoginResult(intent);

                    // Display error message after any changes to view if necessary
                    String msg = result.getErrorMessage(this);

                    // Failure handling applies to the server on the visible page.
                    WebServer server = _serverList.get(getCurrentPosition());

                    // When failing to log in with passcode authentication since the primary password has expired,
                    // we must reload the view with the Password field to allow the user to update it
                    if (result == AuthenticationService.LoginResult.SecondaryLoginPasswordExpired
                            && _loginViewHandler != null && _loginViewHolder != null)
                    {
                        // Shows the password field again so a new primary password can be entered.
                        _loginViewHandler.switchLoginType(_loginViewHolder, LoginViewHandler.LoginViewType.PASSWORD);
                    }
                    // Handle results for failed passcode/fingerprint attempts
                    if (AuthenticationService.isLoginResultSecondaryLoginFailure(result))
                    {
                        handleSecondaryLoginFailureResult();
                    }
                    // When the primary password is expired, then we must remove the saved passcode and fingerprint
                    else if (result == AuthenticationService.LoginResult.PasswordExpired)
                    {
                        // An expired primary password makes the stored passcode and fingerprint
                        // methods for this org invalid. Both are removed, then the secondary views
                        // are refreshed.
                        ThisDevice.removePasscodeLoginMethod(server.getOrgId());
                        ThisDevice.removeFingerprintLoginMethod(server.getOrgId());
                        if (_loginViewHandler != null && _loginViewHolder != null)
                        {
                            _loginViewHandler.updateSecondaryLoginViews(_loginViewHolder, server);
                        }
                    }

                    if (!StringUtil.isNullOrEmpty(msg))
                    {
                        // Orientation was locked when the attempt started. It is unlocked when the
                        // error dialog is closed or dismissed, or straight away if there is no
                        // message.
                        DialogUtil.showOkDialog(this, null, msg, null, new DialogUtil.IOnOneButtonClickListener()
                        {
                            @Override
                            public void onOkClick(DialogInterface dialog, int which)
                            {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                            }

                            @Override
                            public void onDismiss(DialogInterface dialog)
                            {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                            }
                        });
                    }
                    else
                    {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    }
                }
                break;

            default:
                // Any other request code closes the activity unless the result intent carries a
                // non-empty preferred list. A null intent counts as no list.
                if (!serversAreAvailable(intent))
                {
                    finish();
                    return;
                }
        }
    }

    private void handleSecondaryLoginFailureResult()
    {
        // Refreshes the secondary login views for the visible server after a failed passcode or
        // fingerprint attempt. It uses the handler and holder saved by
        // handleLoginAttemptWithSecondaryLoginToken.
        WebServer server = _serverList.get(getCurrentPosition());

        _loginViewHandler.updateSecondaryLoginViews(_loginViewHolder, server);
    }

    @Override
    protected void doLoad()
    {
        // Skipped while forwarding to the main activity, so no phone book request starts for a
        // screen that is about to close.
        if (!isFinishing() && !_goingToSpringBoard)
        {
            getServers();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the adapter's pages for the new configuration. _adapter is assigned in
        // setupBasicLayout.
        _adapter.updateViews();
    }

    @Override
    protected Object packNonConfigurationInstance()
    {
        // No object is kept across configuration changes this way; state goes through the instance
        // state bundle instead.
        return null;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object object)
    {
        return false;
    }

    @Override
    protected void packInstanceState(Bundle outState)
    {
        // Saves the username map and the server list, so a recreated instance can redraw without
        // another phone book call.
        outState.putBoolean(STATE_AREGOINGTOSPRINGBOARD, _goingToSpringBoard);
        outState.putSerializable(STATE_USERNAME, _usernameMap);
        outState.putParcelableArrayList(STATE_SERVERLIST, _serverList);
        outState.putBoolean(STATE_SKIPKEYPAD, _skipKeypad);

    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState)
    {
        _goingToSpringBoard = savedInstanceState.getBoolean(STATE_AREGOINGTOSPRINGBOARD);

        // putAll merges the saved entries into the existing map instead of replacing it.
        Map usernameMap = (Map) savedInstanceState.getSerializable(STATE_USERNAME);
        if(usernameMap != null)
        {
            _usernameMap.putAll(usernameMap);
        }


        // The saved list replaces the current one only when it is present.
        ArrayList<WebServer> serverList = savedInstanceState.getParcelableArrayList(STATE_SERVERLIST);
        if(serverList != null)
        {
            _serverList.clear();
            _serverList.addAll(serverList);
        }

		_skipKeypad = savedInstanceState.getBoolean(STATE_SKIPKEYPAD);
        // Read by onCreate, which forwards a restored instance to the main activity only if it was
        // already heading there. launchServerSelection clears it again.
        _instanceStateRestored = true;
    }

	@Override
    protected void setupBasicLayout() {
        _pager = findViewById(R.id.Login_Pager);
        // Clearing existing listeners first means this activity is registered only once, even if
        // the layout is set up again.
        _pager.clearOnPageChangeListeners();
        _pager.addOnPageChangeListener(this);
        // Keep two pages on each side of the current one loaded
        _pager.setOffscreenPageLimit(2);
        _indicatorContainer = findViewById(R.id.Login_IndicatorContainer);
        _rightArrow = findViewById(R.id.Login_RightArrow);
        _leftArrow = findViewById(R.id.Login_LeftArrow);

        _adapter = new LoginAdapter(this, _serverList);

        _rootView = findViewById(R.id.Login_FrameParent);
        // Global layout callbacks drive keyboard detection in onGlobalLayout.
        _rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

	@Override
    protected boolean isDataReady()
    {
		// shouldn't display data if there are no servers or the list of servers has changed
        return _serverList.size() > 0 && !sDidChangeList;
    }

    @Override
    protected boolean isDataDisplayed()
    {
        return _dataDisplayed;
    }

    @Override
    protected int preferencesRequestCode() {
        return REQUEST_PREFERENCES;
    }

    @Override
    protected void displayData()
    {
        // With no servers, the user is sent to selection and the stored current org id is emptied.
        // Otherwise an org id from NotificationActivity takes precedence, then a cached push org
        // id, and the saved position is the fallback.
        if (areStayingHere(false))
        {
            if(_serverList.size() == 0)
            {
                launchServerSelection();
                Storage.setApplicationString("PrefOrgId", "");
            }
            else
            {
                if(StringUtil.isNullOrEmpty(NotificationActivity.getOrgId()))
                {
                    // jump to the org requested by a push notification, if there is one
                    if (null == sCacheOrgIdForPushNotification || !jumpOrgForPushNotification())
                    {
                        displayServers(getCurrentPosition());
                    }
                }
                else
                {
                    // If that org is not in the list, loadOrgForPushNotification works from
                    // sCacheOrgIdForPushNotification and returns at once when that is empty.
                    int pos = getPositionForOrg(NotificationActivity.getOrgId());
                    if (pos >= 0)
                    {
                        sCurrentPosition = pos;
                        displayServers(sCurrentPosition);
                    }
                    else
                    {
                        // The org has not been loaded yet, load the phone book and push again
                        loadOrgForPushNotification();
                    }
                }
                // Marked as displayed even while a phone book fetch is still pending.
                _dataDisplayed = true;
            }
        }
    }

    /**
     * Call the phone book to load the org object for triggered push notification
     * navigation after loading the phone book
     */
	private void loadOrgForPushNotification()
	{
        // There is nothing to fetch without a cached push org id.
        if (StringUtil.isNullOrEmpty(sCacheOrgIdForPushNotification))
        {
            return;
        }

		final String orgId = getFullOrgId();
		PhoneBookService.getPhonebook(this, new PhoneBookService.IGetPhonebookCallback()
		{
			@Override
			public void onGetPhonebook(ObjectList<WebServer> servers)
			{
				// Scans the whole phone book for the full org id. A match is appended to the list
				// and to the stored preferences, _orgIds is refreshed, and the new last page is
				// shown.
				for(WebServer webServer : servers.getObjectList())
				{
					if (webServer.getOrgId().equals(orgId))
					{
                        // If the server is already in the list for some reason, just return and
                        // leave the list placement unchanged.
						if (_serverList.contains(webServer))
                        {
                            // contains relies on WebServer equality. Returning here leaves both
                            // the position and the cached push id unchanged.
                            return;
                        }
						_serverList.add(webServer);
						PreLoginUtil.addWebServerToPreferred(webServer.getOrgId());
						_orgIds = PreLoginUtil.getPreferredOrgIds(LoginActivity.this);
                        sCurrentPosition = _serverList.size() - 1;
						displayServers(sCurrentPosition);
						return;
					}
				}
                // not found, display the first server
                if (_serverList.size() > 0)
                {
                    // When the org is not in the phone book, the first page is shown, which also
                    // clears the cached id. With an empty list nothing is shown.
                    sCurrentPosition = 0;
                    displayServers(sCurrentPosition);
                }
			}

			@Override
			public void onFailPhonebook(CallInformation callInfo)
			{
                if (_serverList.size() > 0)
                {
                    // On failure the saved position is shown, as long as there is a server to
                    // show.
                    displayServers(getCurrentPosition());
                }
            }
		});
	}

	/**
	 * Show the given server in the LoginActivity
	 */
	private void displayServers(int serverToShow)
	{
		// Cleared here so a later resume does not jump to the notification org again.
		sCacheOrgIdForPushNotification = null;
		_indicatorContainer.removeAllViews();
		// The dots are rebuilt from scratch. With three servers and serverToShow 1 the row reads
		// empty, full, empty; a single server hides the row.
		if (_serverList.size() > 1)
        {
			_indicatorContainer.setVisibility(View.VISIBLE);
			int padding = (int) getResources().getDisplayMetrics().density * 2;
			for (int i = 0; i < _serverList.size(); i++)
            {
				ImageView dot = new ImageView(this);
				if (i == serverToShow)
                {
					dot.setImageResource(R.drawable.wp_dot_indicator_full);
				}
				else
                {
					dot.setImageResource(R.drawable.wp_dot_indicator_empty);
				}
				dot.setPadding(padding, padding, padding, padding);
				_indicatorContainer.addView(dot);
			}
		}
		else
        {
			_indicatorContainer.setVisibility(View.GONE);
		}
		// Setting the adapter again makes the pager rebuild its pages for the current list before
		// it jumps, without animation, to serverToShow.
		_pager.setAdapter(_adapter);
		_pager.setCurrentItem(serverToShow, false);
        // Stores the shown org id. serverToShow must be a valid index into _serverList.
        Storage.setApplicationString("PrefOrgId", _serverList.get(serverToShow).getOrgId());
		arrowVisibilityInPosition(serverToShow, false);
        changeLoginColors(serverToShow);
	}

    protected boolean shouldStartLoginWithFingerprint()
    {
        return _startLoginWithFingerprint;
    }

    protected void setShouldStartLoginWithFingerprint(boolean shouldStartLoginWithFingerprint)
    {
        _startLoginWithFingerprint = shouldStartLoginWithFingerprint;
    }

    protected boolean shouldSkipKeypad()
    {
        return _skipKeypad;
    }

    protected void setShouldSkipKeypad(boolean shouldSkipKeypad)
    {
        _skipKeypad = shouldSkipKeypad;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The findItem checks stop each menu from being inflated twice when the menu is rebuilt.
        // The home item appears only while the current page's web view can go back.
        if(menu.findItem(R.id.wp_webview_home) == null && isWebViewNotHome())
        {
            inflater.inflate(R.menu.wp_web_view_home, menu);
        }
        // Server selection is offered unless the app is branded without a valid custom phone book,
        // the same rule launchServerSelection applies.
        if(menu.findItem(R.id.LoginMenu_ServerSelect) == null && (!MyChartManager.isBrandedApp() || PreLoginUtil.hasValidCustomPhonebook()))
        {
            inflater.inflate(R.menu.wp_login, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == R.id.LoginMenu_ServerSelect)
        {
            launchServerSelection();
            return true;
        }
        if (itemId == R.id.wp_webview_home)
        {
            // Sends the current page's web view back to its start.
            _adapter.backToHome(getCurrentPosition());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean areStayingHere(boolean isDirty)
    {
        // True only when all of these hold: the activity is not finishing, a preferred list
        // exists, it is not forwarding to the main activity, and the EULA is accepted or not
        // required.
        return !isFinishing() && havePreferredList(isDirty) && !_goingToSpringBoard && (_eulaAccepted || MyChartManager.isSelfSubmittedApp());
    }

    private void setServerUrl(WebServer server)
    {
        // Points the shared server URL at this server before any login call.
        MyChartManager.setServerUrl(server.getUrl());
    }

	private void getServers()
    {
        _dataDisplayed = false;
        // A branded app without a valid custom phone book always shows one built-in server, which
        // also replaces the stored preferences.
        if (MyChartManager.isBrandedApp() && !PreLoginUtil.hasValidCustomPhonebook())
        {
            // Branded app only displays the one provider
            sDidChangeList = false;
            supportInvalidateOptionsMenu();
            _serverList.clear();
            _serverList.add(WebServer.createBrandedServerItem(this));
            PreLoginUtil.replacePreferred(_serverList);
            displayData();
        }
        else if (sDidChangeList)
        {
            // A changed list is rebuilt from the cached '^'-delimited ids. With no ids left the
            // activity closes.
            sDidChangeList = false;
            if (!StringUtils.isNullOrWhiteSpace(_orgIds))
            {
                final List<String> orgIDList = GenericUtil.parseDelimited(_orgIds, '^');
                loadPreferredOrgs(orgIDList);
            }
            else
            {
                finish();
            }
        }
        else if (_serverList.size() == 0)
        {
            // On the first load, the list passed in the launching intent is preferred.
            List<WebServer> preferredOrgList = getIntent().getParcelableArrayListExtra(PREFERRED_ORGS);
            if (preferredOrgList != null && !preferredOrgList.isEmpty())
            {
                // If there is only one server, see if we should start the login with the fingerprint
                if (preferredOrgList.size() == 1) {
                    // With exactly one server, the screen may open straight into a fingerprint
                    // prompt if setStartLoginWithFingerprint allows it.
                    setStartLoginWithFingerprint(preferredOrgList.get(0));
                }
                _serverList.addAll(preferredOrgList);

                // A positive saved position wins over the intent's SELECTED_ORG, but a saved 0
                // yields to it: with SELECTED_ORG 2 and a static 0 the position becomes 2.
                // getCurrentPosition then clamps it, so 5 with three servers gives 2.
                sCurrentPosition = sCurrentPosition <= 0 ? getIntent().getIntExtra(SELECTED_ORG, 0) : sCurrentPosition;
                int currentPosition = getCurrentPosition();

                // Update orgId-username map if intent contains username
                String username = getIntent().getStringExtra(USERNAME);
                if (!StringUtils.isNullOrWhiteSpace(username))
                    _usernameMap.put(_serverList.get(currentPosition).getOrgId(), username);

                // if we have the list set in this instance then jump right to displaying it
                displayData();
            }
            else if (!StringUtils.isNullOrWhiteSpace(_orgIds))
            {
                // Without intent data, the stored ids are fetched from the phone book. An empty
                // parse leaves the list empty and nothing is shown.
                final List<String> orgIDList = GenericUtil.parseDelimited(_orgIds, '^');
                if (!orgIDList.isEmpty())
                {
                    loadPreferredOrgs(orgIDList);
                }
            }
        }
        else
        {
            // If all we are doing is returning from a sub-activity, display data now
            displayData();
        }
    }

    /**
     * load the preferred organizations from the phonebook. The result list is always in the same sequence
     * as that stored in the settings (i.e. we sort the result to this sequence).
     *
     * @param orgIDList     The list of preferred organization IDs from the preference settings
     */
    private void loadPreferredOrgs(final List<String> orgIDList)
    {
        PhoneBookService.getPhonebook(this, new PhoneBookService.IGetPhonebookCallback()
        {
            @Override
            public void onGetPhonebook(ObjectList<WebServer> servers)
            {
                // Each result is placed at the index of its org id in orgIDList, so the stored
                // order beats the phone book order. For ids A, B, C and a phone book holding C and
                // A, the array becomes A, null, C and the list becomes A, C.
                _serverList.clear(); // clear the list and recreate the entry using the sorted list
                WebServer[] orgs = new WebServer[orgIDList.size()];
                for(WebServer webServer : servers.getObjectList())
                {
                    // indexOf returns the first match, so a repeated id fills only its first slot.
                    // A server that appears twice in the phone book keeps its later entry.
                    int pos = orgIDList.indexOf(webServer.getOrgId());
                    if (pos >= 0)
                    {
                        orgs[pos] = webServer;
                    }
                }
                // iterate through the sorted array and add all non-null entries to the list
                for(WebServer webServer : orgs)
                {
                    if (webServer != null)
                    {
                        _serverList.add(webServer);
                    }
                }
                displayData();
            }

            @Override
            public void onFailPhonebook(CallInformation callInfo)
            {
                // Failure handling is passed to phoneBookServiceDidFail.
                phoneBookServiceDidFail(callInfo);
            }
        });
    }

    private boolean serversAreAvailable(Intent intent)
    {
        if(intent == null)
        {
            return false;
        }
        ArrayList<WebServer> preferredOrgList = intent.getParcelableArrayListExtra(PREFERRED_ORGS);
        // A missing extra and an empty list both count as unavailable.
        return preferredOrgList != null && preferredOrgList.size() > 0;
    }

    /**
     * Returns whether there are any preferred server IDs found either in the ID cache or in preferences
     *
     * @param isDirty Indicates if the contents of the id cache should be reloaded
     *
     * @return True if either source contains a list of preferred orgs, false otherwise
     */
    private boolean havePreferredList(boolean isDirty)
    {
        // Reloads when asked to or when the cache is blank; otherwise the cached string is reused.
        if (isDirty || StringUtils.isNullOrWhiteSpace(_orgIds))
        {
            _orgIds = PreLoginUtil.getPreferredOrgIds(this);
        }

        return _orgIds.length() > 0;
    }
	
    public void launchServerSelection()
    {
        // Branded apps without a valid custom phone book have no selection screen, so the call
        // does nothing. Clearing _instanceStateRestored makes onCreate's check treat this instance
        // as fresh.
        if(!MyChartManager.isBrandedApp() || PreLoginUtil.hasValidCustomPhonebook())
        {
            Intent intent = new Intent(this, PreferredProvidersActivity.class);
            _instanceStateRestored = false;
            startActivityForResult(intent, REQUEST_WEBSERVER);
        }
    }


    /**
     * Handle attempt to log into the given server with a given username/password
     */
    public void handleLoginAttempt(WebServer server, TextView usernameView, TextView passwordView)
    {
        // The username is trimmed and written back to its field. The password field is cleared
        // before validation, so it is emptied even when the attempt stops on an empty field.
        String username = usernameView.getText().toString().trim();
        String password = passwordView.getText().toString();

        setServerUrl(server);
        usernameView.setText(username);
        passwordView.setText("");

        if (StringUtil.isNullOrEmpty(username))
        {
            // The alert names the empty field with the server's own label.
            displayOkAlert(R.string.wp_login_emptyfield, 0, false, new Object[]{server.getLoginIdLabel(this)});
            return;
        }

        if (StringUtil.isNullOrEmpty(password))
        {
            displayOkAlert(R.string.wp_login_emptyfield, 0, false, new Object[]{server.getLoginPasswordLabel(this)});
            return;
        }
	// getAndSet lets only one login run at a time; onActivityResult releases the flag for
	// REQUEST_LOGIN. Orientation is locked so the screen cannot rotate while the request is
	// running.
	if (!_loading.getAndSet(true))
	{
        _passwordView = passwordView;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        showDialog(getString(R.string.wp_loadingdialog_login));

        AuthenticationService.login(this, username, password, server, REQUEST_LOGIN);
    }
    }

    /**
     * Handle attempt to log into the given server with a given username and secondary login method verifier and token.
     */
    public void handleLoginAttemptWithSecondaryLoginToken(WebServer server, String username, SecondaryLoginMethod secondaryLoginMethod, String verifierSourceString, LoginViewHandler handler, LoginViewHandler.ViewHolder viewHolder)
    {
        // A missing verifier means the stored secondary credential cannot be used. The user is
        // told, both the passcode and fingerprint methods are removed for this org, and the views
        // are refreshed.
        if (StringUtil.isNullOrEmpty(verifierSourceString))
        {
            String message;
            if (secondaryLoginMethod == SecondaryLoginMethod.PASSCODE)
            {
                message = getString(R.string.wp_login_alertpasscodeerror, MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
            }
            else
            {
                message = getString(R.string.wp_login_alertfingerprinterror, MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
            }
            DialogUtil.showOkDialog(this, message);
            ThisDevice.removePasscodeLoginMethod(server.getOrgId());
            ThisDevice.removeFingerprintLoginMethod(server.getOrgId());
            if (handler != null)
            {
                handler.updateSecondaryLoginViews(viewHolder, server);
            }
            return;
        }

        setServerUrl(server);
        if (!_loading.getAndSet(true))
        {
            // Kept so that onActivityResult can switch or refresh these views when the result
            // arrives.
            _loginViewHandler = handler;
            _loginViewHolder = viewHolder;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            showDialog(getString(R.string.wp_loadingdialog_login));

            AuthenticationService.loginWithSecondaryToken(this, username, verifierSourceString, server, secondaryLoginMethod, REQUEST_LOGIN);
        }
    }

    /**
     * Handle attempt to log into the given server with a given username and one time token.
     */
    public void handleLoginAttemptWithOneTimeToken(WebServer server, String username, String oneTimeToken)
    {
        // Follows the same one-at-a-time rule as the other login paths, without field validation.
        setServerUrl(server);
        if (!_loading.getAndSet(true))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            showDialog(getString(R.string.wp_loadingdialog_login));

            AuthenticationService.loginWithOneTimeToken(this, username, oneTimeToken, server, REQUEST_LOGIN);
        }
    }

    public String getSavedUsername(WebServer server)
    {
        String username;
        // Checks in order: a username already typed or cached for the org, then the server's saved
        // username when remembering is on. Otherwise the saved username is deleted and an empty
        // string returned. Only the saved-username case is cached, so the remember-off branch runs
        // again on each call until text is typed.
        if (_usernameMap.containsKey(server.getOrgId()))
        {
            username = _usernameMap.get(server.getOrgId());
        }
        else
        {
            if(server.getRememberUsernameSetting())
            {
                username = server.getSavedUsername();
                _usernameMap.put(server.getOrgId(), username);
            }
            else
            {
                server.deleteSavedUsername();
                username = "";
            }
        }
        return username;
    }

    private void launchEula()
    {
        Intent intent = new Intent(this, EulaActivity.class);
        startActivityForResult(intent, REQUEST_EULA);
    }

    private void didSelectServer(Intent intent)
    {
        if(intent != null)
        {
            // The returned list replaces the current one; a missing extra leaves the list empty.
            ArrayList<WebServer> serverList = intent.getParcelableArrayListExtra(PREFERRED_ORGS);

            _serverList.clear();
            if(serverList != null)
            {
            _serverList.addAll(serverList);
            }

            sCurrentPosition = intent.getIntExtra(SELECTED_ORG, 0);
            // A negative index is clamped to 0. An index past the end is clamped later by
            // getCurrentPosition.
            if(sCurrentPosition < 0)
            {
                sCurrentPosition = 0;
            }
            // Redraws only when data is already on screen; otherwise nothing is redrawn here.
            if(isDataDisplayed())
            {
                displayData();
                _adapter.notifyDataSetChanged();
            }
            // Cleared because the list just adopted is already current.
            sDidChangeList = false;
        }
    }

    private void arrowVisibilityInPosition(int position, boolean disable)
    {
        // An arrow is hidden when disabled or when there is no page in its direction
        boolean left = disable || position == 0;
        if(!left)
        {
            AnimationUtil.doFadeIn(this, _leftArrow, -1L);
        }
        else
        {
            AnimationUtil.doFadeOut(this,_leftArrow, -1L);
        }

        // With three servers, position 0 hides only the left arrow, position 2 hides only the
        // right, and position 1 shows both. A single server hides both.
        boolean right = disable || position >= _serverList.size() - 1;
        if(!right)
        {
            AnimationUtil.doFadeIn(this, _rightArrow, -1L);
        }
        else
        {
            AnimationUtil.doFadeOut(this, _rightArrow, -1L);
        }
    }

    @Override
    public boolean shouldShowActionBar() {
        return true;
    }

    public int getCurrentPosition() {
        // Keep the position within the bounds of the server list
        if (_serverList.size() > 0 && sCurrentPosition >= _serverList.size()) {
            sCurrentPosition = _serverList.size() - 1;
        }

        return sCurrentPosition;
    }

    private int getPositionForOrg(String org)
    {
        // Linear search on the exact org id, returning -1 when absent.
        for(int i = 0; i < _serverList.size(); i++)
        {
            if(_serverList.get(i).getOrgId().equals(org))
            {
                return i;
            }
        }
        return -1;
    }

    public void onArrowClicked(View view)
    {
        int id = view.getId();
        if (id == R.id.Login_LeftArrow)
        {
            // arrowScroll moves one page, and the resulting onPageSelected does the bookkeeping.
            _pager.arrowScroll(View.FOCUS_LEFT);
        }
        else if (id == R.id.Login_RightArrow)
        {
            _pager.arrowScroll(View.FOCUS_RIGHT);
        }
    }

    private boolean isWebViewNotHome()
    {
        // True when the current page's web view has history, which is also when the home menu item
        // is offered.
        return _adapter.canGoBack(getCurrentPosition());
    }

    /**
     * Starts the login with fingerprint only if the server is eligible for the fingerprint login and there is no passcode stored.
     */
    private void setStartLoginWithFingerprint(WebServer server) {
        // All four conditions must hold: secondary login is enabled for the server, fingerprint
        // hardware is available, fingerprint is enabled for this org, and no passcode is stored.
        if (!server.isSecondaryLoginDisabled() &&
                DeviceUtil.isFingerprintAvailable(this) &&
                ThisDevice.readFingerprintEnabled(server.getOrgId()) &&
                !ThisDevice.isPasscodeStored(server.getOrgId()))
        {
            _startLoginWithFingerprint = true;
        }
        else
        {
            _startLoginWithFingerprint = false;
        }
    }

    public void closeFingerprintDialog()
    {
        // Dismisses the fragment last set through setFingerprintDialogFragment. The reference is
        // kept after dismissal.
        if (_fingerprintDialogFragment != null) {
            _fingerprintDialogFragment.dismiss();
        }
    }

    public FingerprintDialogFragment getFingerprintDialogFragment()
    {
        return _fingerprintDialogFragment;
    }

    public void setFingerprintDialogFragment(FingerprintDialogFragment fingerprintDialogFragment)
    {
        _fingerprintDialogFragment = fingerprintDialogFragment;
    }

    @Override
    public void onPageSelected(int newPosition)
    {
        // Ignores selecting the page that is already stored, such as the setCurrentItem call in
        // onResume.
        if(newPosition != sCurrentPosition)
        {
            // The old page's password is scrubbed and its dot emptied before the static position
            // moves, because getCurrentPosition reads that position.
            int oldPosition = getCurrentPosition();
            // Clear password from old server
            _adapter.scrubPassword(oldPosition);
            ImageView oldIndicator = (ImageView) _indicatorContainer.getChildAt(oldPosition);
            if(oldIndicator != null)
            {
                oldIndicator.setImageResource(R.drawable.wp_dot_indicator_empty);
            }
            sCurrentPosition = newPosition;
            int currentPosition = getCurrentPosition();
            ImageView newIndicator = (ImageView) _indicatorContainer.getChildAt(currentPosition);
            if(newIndicator != null)
            {
                newIndicator.setImageResource(R.drawable.wp_dot_indicator_full);
            }
            //Update the shared preferences with the current organization id
            WebServer webServer = _serverList.get(currentPosition);
            // Stores the newly visible org as the current one.
            Storage.setApplicationString("PrefOrgId", webServer.getOrgId());

            //Update remember username for organization
            _adapter.updateRememberUserCheckbox(currentPosition, webServer);

            //Update keyboard in case it was open
            _adapter.onKeyboardChange(true, currentPosition);
            changeLoginColors(currentPosition);

            // Custom-login servers need their pages rebuilt after a swipe.
            if (webServer.isCustomLogin(this))
            {
                _adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        // Arrows are hidden while the pager is dragging or settling and recomputed once it is
        // idle. With a single server they are left as they are.
        if(_serverList.size() > 1)
        {
            switch(state)
            {
                case LockingViewPager.SCROLL_STATE_DRAGGING:
                case LockingViewPager.SCROLL_STATE_SETTLING:
                    _leftArrow.setVisibility(View.INVISIBLE);
                    _rightArrow.setVisibility(View.INVISIBLE);
                    break;
                case LockingViewPager.SCROLL_STATE_IDLE:
                    arrowVisibilityInPosition(getCurrentPosition(), false);
                    break;
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void afterTextChanged(Editable s)
    {
        //Handle remember username
        WebServer webServer = _serverList.get(getCurrentPosition());
        String orgId = webServer.getOrgId();

        //Update usernameMap
        _usernameMap.put(orgId, s.toString());

        //Update remember username visibility
        boolean rememberUsernameVisible = !StringUtils.isNullOrWhiteSpace(s.toString());
        _adapter.updateRememberUsernameCheckboxVisibility(getCurrentPosition(), rememberUsernameVisible);
    }

    @Override
    public void onGlobalLayout()
    {
        // Keyboard management: Remove icons/arrows
        if(_serverList.size() > 0)
        {
            // Compares the window root's height with this view's height, and a gap over 100 pixels
            // counts as the keyboard being open. A 1920 root with an 1100 view gives 820, so open;
            // 1920 with 1880 gives 40, so closed.
            int heightDiff = _rootView.getRootView().getHeight() - _rootView.getHeight();
            if(heightDiff > 100 && !_softKeyboardOut)
            {
                //KEYBOARD OPEN
                _softKeyboardOut = true;
                _adapter.onKeyboardChange(true, getCurrentPosition());
            }
            else if(heightDiff <= 100 && _softKeyboardOut)
            {
                //KEYBOARD CLOSED
                _softKeyboardOut = false;
                _adapter.onKeyboardChange(false, getCurrentPosition());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The current page's web view handles the back press first; the activity handles it only
        // when the page does not.
        if (!tryNavigateBack()) {
            super.onBackPressed();
        }
    }

    public boolean tryNavigateBack()
    {
        return _adapter.onBackPressed(getCurrentPosition());
    }

    public void didMakeChangeToWebView(WebView view, boolean show)
    {
        // Acts only when the web view is at least partly on screen. While it is shown, the pager
        // is locked and the arrows and dots are hidden. The menu is rebuilt in every case so the
        // home item stays up to date.
        if(view.getGlobalVisibleRect(new Rect()))
        {
            _pager.setLocked(show);
            arrowVisibilityInPosition(getCurrentPosition(), show);
            if(!show)
            {
                AnimationUtil.doFadeIn(this, _indicatorContainer, -1L);
            }
            else
            {
                AnimationUtil.doFadeOut(this, _indicatorContainer, -1L);
            }
        }
        supportInvalidateOptionsMenu();
    }

    private String _outUrl;
    /**
     * The URL is kept until the user answers the prompt. Every answer clears it, and only yes
     * opens it in a browser.
     */
    public void setOutUrl(String url)
    {
        _outUrl = url;
    }
    @Override
    public void yesClicked()
    {
        WebUtil.launchBrowser(this, _outUrl);
        _outUrl = "";
    }

    @Override
    public void noClicked()
    {
        _outUrl = "";
    }

    @Override
    public void nothingClicked()
    {
        _outUrl = "";
    }

    @Override
    public Context getContext() {return this;}
}
