/*
 * Runs the logged-in home screen: a colour bar with the current patient's name, a pager with one
 * page per patient, an alerts icon and alert dialog, and a branded action-bar logo. Startup calls
 * onCreateInitialize, which sets the proxy context, may show the secondary-login popup and finds
 * or creates fragments, and then onCompletedLayout, which attaches the pager and adds the headless
 * feature-loading fragment. The alert dialog is added automatically only through addFragments.
 * addFragments runs when features finish loading, when alerts load, and when the
 * device-registration broadcast arrives, and each time it asks shouldAddAlertFragment. That check
 * reads the shared fields _alertState, _isSecondaryLoginPopupShown and
 * _isWaitingForDeviceRegistration. Patient switches come from the bar fragment; each one animates
 * the colour bar and the name before the pager moves.
 */
package epic.mychart.android.library.springboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.accountsettings.DeviceService;
import epic.mychart.android.library.accountsettings.NotificationActivity;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customviews.SwipeableToggleViewPager;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.PatientDisplayManager;
import epic.mychart.android.library.images.ICacheableImageSource;
import epic.mychart.android.library.images.IImageLoaderListener;
import epic.mychart.android.library.images.IImageSource;
import epic.mychart.android.library.images.ImageCache;
import epic.mychart.android.library.images.ImageLoader;
import epic.mychart.android.library.personalize.PersonalizeActivity;
import epic.mychart.android.library.personalize.PersonalizeService;
import epic.mychart.android.library.prelogin.PhoneBookService;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.BitmapUtil;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.Storage;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.ThisDevice;
import epic.mychart.android.library.utilities.UiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The Springboard
 */
public class MainActivity extends TitledMyChartActivity implements
        PatientBarFragment.IBarListener,
        FeatureLoadingFragment.IOnFeaturesLoadedListener,
        AlertDialogFragment.IAlertListener,
        PatientActivityFragment.IFeatureSource,
        View.OnClickListener,
        Animation.AnimationListener,
        AlertsManager.IPatientAlertListener,
        IComponentHost {
    /**
     * Bundle keys for saved state and fragment tags; the tags let setupFragments find fragments
     * the FragmentManager recreated after a configuration change, so duplicate instances are not
     * made.
     */
    private static final String STATE_PTINDEX = ".springboard.MainActivity#_ptIndex";
    private static final String STATE_ALERTSTATE = ".springboard.MainActivity#_alertState";
    private static final String TAG_FRAGMENT_FEATURES = ".springboard.MainActivity#_featuresFragment";
    private static final String STATE_SECONDARY_LOGIN_POPUP_SHOWN = ".springboard.MainActivity#_secondaryLoginPopup";
    private static final String TAG_FRAGMENT_ALERT_DIALOG = ".springboard.MainActivity#_alertDialogFragment";

    public static final int REQUEST_CODE_UPDATE_ALERTS = 423;

    private PatientPagerAdapter _patientPagerAdapter;
    private PatientBarFragment _barFragment;
    /**
     * Request code for personalize.
     */
    private static final int REQUEST_CODE_PERSONALIZE = 1717;

    /**
     * Progress of the automatic alert dialog: SHOWN and NOT_SHOWING make shouldAddAlertFragment
     * refuse, while NONE and SHOWING let it go on to its other checks; SHOWING is what
     * packInstanceState saves while the dialog is attached.
     */
    private enum AlertState {
        NONE,
        SHOWING,
        NOT_SHOWING,
        SHOWN
    }

    /**
     * Inflated on the first patient switch and kept inside _colorBar; it is painted with the
     * previous patient's colour and name, then slid out to reveal the new colour, and
     * onAnimationEnd hides it.
     */
    private View _oldColorBar; // There is a second colorbar on the view that can be animated.
    private ViewGroup _colorBar;
    private TextView _patientNameTextView;
    private AlertState _alertState = AlertState.NONE;
    /**
     * Saved and restored across recreation; it sets the pager position and the proxy context, and
     * it is the "old" patient that the switch animations compare against.
     */
    private int _currentPatientIndex = 0;
    private SwipeableToggleViewPager _patientPager;
    private FeatureLoadingFragment _featuresFragment;
    private AlertDialogFragment _alertDialogFragment;
    /**
     * Set in onResume while push notifications are not off and the token has not yet been sent;
     * only the broadcast receiver clears it, and then it retries addFragments.
     */
    private boolean _isWaitingForDeviceRegistration = false;
    private BroadcastReceiver _broadcastReceiver;
    /**
     * True only while the popup is on screen; the "been shown" flag survives saved state so that
     * the popup appears at most once for this screen.
     */
    private boolean _isSecondaryLoginPopupShown;
    private boolean _hasSecondaryLoginPopupBeenShown;

    @Override
    protected int layoutID() {
        return R.layout.wp_spr_main;
    }

    /**
     * Left empty so that no page-loading work runs for this screen; its content comes from
     * fragments.
     */
    @Override
    protected void doLoad() {
        // Override doLoad, we don't need page loading stuff here.
    }

    @Override
    protected void displayData() {
        // Nothing to display.
    }

    @Override
    protected boolean isDataReady() {
        return false;
    }

    @Override
    protected boolean isDataDisplayed() {
        return false;
    }

    @Override
    protected boolean hasProfileImage() {
        return false;
    }

    /**
     * If nobody is logged in, the method returns right after super and the receiver is never
     * created; onResume and onPause touch the receiver only under the same push-feature check.
     */
    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        if (!GenericUtil.isLoggedIn()) {
            return;
        }

        if (DeviceService.isPnFeatureAvailable()) {
            _broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Registration has finished, so the hold on the alert dialog is lifted and
                    // addFragments runs again; that lets a dialog that was held back appear now.
                    if (intent.getAction().equals("WPRegistrationComplete")) {
                        _isWaitingForDeviceRegistration = false;
                        addFragments(getSupportFragmentManager());
                    }
                }
            };
        }
    }

    @Override
    public void onBackPressed() {
        // Outside self-submitted apps, Back puts the task in the background instead of finishing,
        // so the home screen stays alive.
        if (!MyChartManager.isSelfSubmittedApp()) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        // The personalize screen returns the indexes of patients whose nickname, image or colour
        // changed; each one is repainted, and a missing result or a missing list changes nothing.
        if (requestCode == REQUEST_CODE_PERSONALIZE) {
            if (data != null) {
                List<Integer> changedPatients = data.getIntegerArrayListExtra(".springboard.PersonalizeFragment#changedPtNdxs");
                if (changedPatients != null) {
                    for (Integer patientIndex : changedPatients) {
                        reloadPatientAtIndex(patientIndex);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (NotificationActivity.isUpdateBadgeNumber()) {
            NotificationActivity.setUpdateBadgeNumber(false);
        }

        // The subscription comes before the update request so that the result reaches
        // onAlertsUpdated or onAlertsFailed; onPause drops the subscription.
        AlertsManager.getInstance().subscribeToPatientAlerts(this);
        AlertsManager.getInstance().requestUpdate(this, this);

        if (DeviceService.isPnFeatureAvailable()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("WPRegistrationComplete");
            // Registered here and unregistered in onPause, so completion broadcasts are only
            // handled while the screen is in the foreground.
            LocalBroadcastManager.getInstance(this).registerReceiver(this._broadcastReceiver, filter);

            // Don't show the alerts yet if we're waiting for a token registration. We'll show it again after its received.
            if (Device.getPnStatusFromStorage() != Device.PnStatus.OFF
                    && !Storage.getApplicationBoolean("WPSentTokenToServer")) {
                _isWaitingForDeviceRegistration = true;
            }
        }

        // The session flag is cleared before the invalidation, so one request to refresh all
        // alerts on resume leads to exactly one invalidation.
        if (Session.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.WEB_ONLY_ALERT_JUMP)
                && Session.shouldRefreshAllAlertsOnResume()) {
            Session.setRefreshAllAlertsOnResume(false);
            AlertsManager.getInstance().invalidateAlertsForAllPatients(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (DeviceService.isPnFeatureAvailable()) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_broadcastReceiver);
        }

        AlertsManager.getInstance().unsubscribeToPatientAlerts(this);
    }

    /**
     * Only the visible patient's colour bar and name label are repainted, but the bar fragment,
     * when there is one, hears about all three changes for any index.
     */
    private void reloadPatientAtIndex(int idx) {
        if (idx == _currentPatientIndex) {
            _colorBar.setBackgroundColor(UiUtil.getUserColor(this, idx));
            _patientNameTextView.setText(getNameToDisplayForPatient(Session.getPatientAtIndex(idx)));
        }
        if (_barFragment != null) {
            _barFragment.didChangePatientNickname(idx);
            _barFragment.didChangePatientImage(idx);
            _barFragment.didChangePatientColor(idx);
        }
    }

    @Override
    protected void setupTitleLayout() {
        if (_actionBar == null || !GenericUtil.isLoggedIn()) {
            return;
        }

        _actionBar.setBackgroundDrawable(UiUtil.getToolbarBackgroundDrawable(this));
        final ImageView brandImageView = (ImageView) _actionBar.getCustomView().findViewById(R.id.wp_actionbar_logo);

        // If the server has a brand logo set, use that.
        final WebServer server = Session.getServer();
        // A logo URL is loaded through the image cache and combined when it arrives; without a
        // URL, the server's predefined logo is combined at once; without a server, the logo view
        // is still made visible with no brand image set.
        if (server != null) {
            if (!StringUtil.isNullOrEmpty(server.getBrandLogoUrl())) {
                ImageLoader.loadCacheableImage(this, new ICacheableImageSource() {
                    @Override
                    public String getImageUrl() {
                        return server.getBrandLogoUrl();
                    }

                    @Override
                    public String getImageCacheKey() {
                        // The key comes from the URL, so repeat loads of the same logo URL can
                        // reuse the cached bitmap.
                        return ImageCache.getImageCacheKey(getImageUrl());
                    }
                }, new IImageLoaderListener() {
                    @Override
                    public void onImageLoaded(BitmapDrawable image, IImageSource imageSource) {
                        Bitmap brandBitmap = combineEpicLogoWithBrandLogo(image.getBitmap());
                        brandImageView.setImageBitmap(brandBitmap);
                    }

                    @Override
                    public void onImageLoadFailed(IImageSource imageSource) {
                        // Nothing to do here.
                    }
                });
            } else {
                // Attempt to load predefined branded logo.
                Bitmap brandBitmap = combineEpicLogoWithBrandLogo(Session.getServer().getBrandLogo(this));
                brandImageView.setImageBitmap(brandBitmap);
            }
        }

        // Hide the default title text view.
        _actionBar.getCustomView().findViewById(R.id.wp_actionbar_title).setVisibility(View.GONE);

        // Show the epic logo/brand logo.
        brandImageView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setupBasicLayout() {
        // The icon shows the "on" image whenever any patient has a cached alert;
        // alertLoadCompleted repeats this choice once new alerts arrive.
        if (AlertsManager.getInstance().getAllCachedAlerts().size() > 0) {
            _imgIcon.setImageResource(R.drawable.wp_icon_notifications_on);
            _imgIcon.setContentDescription(getString(R.string.wp_main_notificationson));
        } else {
            _imgIcon.setImageResource(R.drawable.wp_icon_notifications);
            _imgIcon.setContentDescription(getString(R.string.wp_main_notificationsoff));
        }

        _imgIcon.setOnClickListener(this);
        _imgIcon.setVisibility(View.VISIBLE);
    }

    @Override
    protected void packInstanceState(Bundle outState) {
        // While the alert dialog is attached, SHOWING is saved. After a restore,
        // setupAlertDialogFragment finds it again by tag, shouldAddAlertFragment sees it attached,
        // and addFragments marks it SHOWN.
        outState.putInt(STATE_PTINDEX, _currentPatientIndex);
        outState.putString(STATE_ALERTSTATE, (_alertDialogFragment.isAdded()) ? AlertState.SHOWING.name(): _alertState.name());
        outState.putBoolean(STATE_SECONDARY_LOGIN_POPUP_SHOWN, _hasSecondaryLoginPopupBeenShown);
    }

    @Override
    protected void unpackInstanceState(Bundle instanceState) {
        // With no saved index, the current value (0 on a fresh instance) is kept.
        _currentPatientIndex = instanceState.getInt(STATE_PTINDEX, _currentPatientIndex);
        _alertState = AlertState.valueOf(instanceState.getString(STATE_ALERTSTATE));
        _hasSecondaryLoginPopupBeenShown = instanceState.getBoolean(STATE_SECONDARY_LOGIN_POPUP_SHOWN);
    }

    @Override
    protected Object packNonConfigurationInstance() {
        return null;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object priorInstance) {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is about to show, so the settings item's title follows the name
        // of the account settings feature.
        MenuItem item = menu.findItem(R.id.wp_options_main_settings);
        if (item != null) {
            item.setTitle(BaseFeatureType.ACCOUNT_SETTINGS.getName(this));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem settingsMenu = menu.findItem(R.id.wp_options_main_settings);

        // beware of menu being created twice and adding items more than once
        if (settingsMenu == null) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.wp_main, menu);

            // The items are removed only for a logged-in user whose features are disabled; when
            // nobody is logged in, both items stay.
            if (GenericUtil.isLoggedIn()) {
                if (!PersonalizeService.isPersonalizeFeatureEnabled()) {
                    menu.removeItem(R.id.wp_option_main_patient_personalize);
                }
                if (!DeviceService.isAccountSettingsAvailable()) {
                    menu.removeItem(R.id.wp_options_main_settings);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.wp_option_main_patient_personalize) {
            Intent i = PersonalizeActivity.makeIntent(this);
            // Started for a result so that onPostLoginActivityResult receives the list of changed
            // patients.
            startActivityForResult(i, REQUEST_CODE_PERSONALIZE);
            return true;
        } else if (id == R.id.wp_options_main_settings) {
            startActivity(AccountSettingsActivity.makeIntent(this));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateInitialize(Bundle savedInstanceState) {
        super.onCreateInitialize(savedInstanceState);

        // Set the proxy context to the current patient.
        Session.changeProxyContext(_currentPatientIndex);

        // Check if we need to show the secondary login dialog. We only want to show it on one load, so track if it's been shown.
        if (!_hasSecondaryLoginPopupBeenShown && DeviceService.shouldSecondaryLoginAlertShow()) {
            _isSecondaryLoginPopupShown = true;
            showSecondaryLoginPopup();
        }

        // Fragments are looked up or created after the proxy context is set and before
        // onCompletedLayout reads _featuresFragment.
        setupFragments();
        NotificationActivity.setUpdateBadgeNumber(false);
        NotificationActivity.verifyPushNotification(false);

        Device.PnStatus pushNotificationStatus = Device.getPnStatusFromStorage();
        // An organisation id is added only when the stored push status is ON.
        if (pushNotificationStatus == Device.PnStatus.ON) {
            PhoneBookService.addLoginOrgId();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // The patient selector bar is kept only when there are two or more patients. With one
        // patient it is hidden and removed in its own transaction, and _barFragment stays null, so
        // switchToPatientAtIndex and reloadPatientAtIndex skip it.
        if (fragment instanceof PatientBarFragment) {
            // if there are more than 1 patients, keep the fragment
            if (Session.getPatientCount() > 1) {
                _barFragment = (PatientBarFragment) fragment;
            } else {// remove the patient selector bar fragment
                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.hide(fragment);
                ft.remove(fragment);
                ft.commit();
                _barFragment = null;
            }
        }
    }

    private void setupFragments() {
        FragmentManager fm = getSupportFragmentManager();

        setupFeatureLoadingFragment(fm);
        setupAlertDialogFragment(fm);
    }

    private void setupAlertDialogFragment(FragmentManager fm) {
        // A fragment found by tag is reused; a new one is created but not added here, because
        // addFragments adds it or onClick shows it later.
        _alertDialogFragment = (AlertDialogFragment) fm.findFragmentByTag(TAG_FRAGMENT_ALERT_DIALOG);

        if (_alertDialogFragment == null) {
            _alertDialogFragment = AlertDialogFragment.newInstance();
        }
    }

    private void setupFeatureLoadingFragment(FragmentManager fm) {
        // Determine if we created the fragment previously.
        _featuresFragment = (FeatureLoadingFragment) fm.findFragmentByTag(TAG_FRAGMENT_FEATURES);
        if (_featuresFragment == null) {
            _featuresFragment = FeatureLoadingFragment.newInstance();
        }

        // Need to alert the fragment if it is not fetching any features.
        if (!Session.isFeatureAvailable2014(AuthenticateResponse.Available2014Features.CustomFeatures)) {
            _featuresFragment.setDidLoadCustomFeatures(true);
        }
    }

    @Override
    protected void onCompletedLayout() {
        if (!GenericUtil.isLoggedIn()) {
            return;
        }

        ViewGroup rootView = (ViewGroup) findViewById(R.id.wp_main_root);
        _patientPager = (SwipeableToggleViewPager) findViewById(R.id.wp_patient_view_pager);

        // Move the viewpager back to the correct patient.
        _patientPager.setCurrentItem(_currentPatientIndex, false);

        if (_featuresFragment != null) {
            // The adapter is attached here only when features are already loaded; otherwise
            // onFeaturesLoaded attaches it.
            if (_featuresFragment.didLoadCustomFeatures()) {
                createAndAttachPagerAdapter();
            }

            // Determine if we have finished loading features.
            if (_featuresFragment.didLoadCustomFeatures() &&
                    AlertsManager.getInstance().isLoadingAlerts(this)) {
                // If we finished loading features, reload the fragments.
                // Remove all the fragments, and then attach them again.
                if (rootView != null) {
                    rootView.removeAllViews();
                }
                addFragments(getSupportFragmentManager());
            } else if (!_featuresFragment.isAdded()) {
                // We have not added the feature fragment yet.
                // Add it so that it will receive callbacks.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // Added with a tag and no container view, so it has no UI and
                // setupFeatureLoadingFragment can find it again after recreation.
                ft.add(_featuresFragment, TAG_FRAGMENT_FEATURES);
                ft.commit();
            }
        }

        _colorBar = (ViewGroup) findViewById(R.id.wp_main_colorbar);
        _patientNameTextView = (TextView) findViewById(R.id.wp_main_current_patient_name);
        // Set _colorBar color and _patientNameTextView text.
        if (Session.getCurrentPatient() != null) {
            // The bar colour uses the session's current patient, while the name uses the saved
            // index; onCreateInitialize made these the same patient by setting the proxy context
            // to that index.
            _colorBar.setBackgroundColor(UiUtil.getUserColor(this));
            _patientNameTextView.setText(getNameToDisplayForPatient(Session.getPatientAtIndex(_currentPatientIndex)));
        }
    }

    /**
     * The only fragment this can add is the alert dialog; moving the pager first keeps the page in
     * line with the saved index when this is reached from a broadcast or a callback.
     */
    private void addFragments(FragmentManager fragmentManager) {
        if (_patientPager != null) {
            // Move the viewpager back to the correct patient.
            _patientPager.setCurrentItem(_currentPatientIndex, false);
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        // Reset the Alert Dialog if the fragment is not already added.
        if (_alertDialogFragment != null) {
            boolean shouldAddAlertFragment = shouldAddAlertFragment();
            if (shouldAddAlertFragment) {
                ft.add(_alertDialogFragment, TAG_FRAGMENT_ALERT_DIALOG);
                // SHOWN is recorded when the dialog is newly added and also when it is already
                // attached, so a later call does not add it again after the user closes it.
                _alertState = AlertState.SHOWN;
            } else if (_alertDialogFragment.isAdded()) {
                _alertState = AlertState.SHOWN;
            }
        }

        // The transaction is committed only if it holds an operation, which means only when the
        // alert dialog was added.
        if (!ft.isEmpty()) {
            ft.commit();
        }
    }

    /**
     * Each check in turn must pass: dialog not attached, state NONE or SHOWING, at least one
     * cached alert, alerts not loading, no secondary-login popup, no pending registration. For
     * example, state NONE with 2 cached alerts and loading finished, but registration pending,
     * gives false; the receiver later clears the flag, and the next call gives true.
     */
    private boolean shouldAddAlertFragment() {
        // The alert dialog has already been added to our view.
        if (_alertDialogFragment.isAdded()) {
            return false;
        }

        // If the alerts have been shown, or if we are not showing the alerts, then do not show.
        if (_alertState == AlertState.SHOWN || _alertState == AlertState.NOT_SHOWING) {
            return false;
        }

        boolean hasAlerts = AlertsManager.getInstance().getAllCachedAlerts().size() > 0;
        boolean shouldAddFragment = hasAlerts && !AlertsManager.getInstance().isLoadingAlerts(this);

        if(!shouldAddFragment) {
            return false;
        }

        // Do not show the alert dialog while the secondary login popup is shown.
        if (_isSecondaryLoginPopupShown) {
            return false;
        }

        // We are waiting for the push notification registration to complete, so don't show the dialog.
        return !_isWaitingForDeviceRegistration;
    }

    @Override
    public void onPatientSelected(List<PatientAccess> patientAccesses, int index) {
        if (index == _currentPatientIndex) {
            return;
        }

        // Set the color bar animation
        animateColorBar(index);

        // Update name animation
        animatePatientName(index);

        _currentPatientIndex = index;
        if (_patientPager != null) {
            _patientPager.setCurrentItem(_currentPatientIndex, false);
        }
    }

    /**
     * Paints the new colour on the bar at once, then places the overlay with the old colour and
     * old name on top and slides the overlay away.
     */
    private void animateColorBar(int newPtIndex) {
        // Get the current patient index.
        int oldColor = UiUtil.getUserColor(this, Session.getWprId(_currentPatientIndex));

        // Get the new index.
        int newColor = UiUtil.getUserColor(this, Session.getWprId(newPtIndex));

        // Show the new color.
        _colorBar.setBackgroundColor(newColor);

        // Figure out if the _oldColorBar has been inflated.
        if (_oldColorBar == null) {
            // Inflate the color bar view.
            _oldColorBar = getLayoutInflater().inflate(R.layout.wp_spr_color_bar, _colorBar, false);
            // Inflated with attachToRoot false and then added by hand, so the overlay is created
            // only once and reused on every later switch.
            _colorBar.addView(_oldColorBar);
        }

        // Cancel previous animations, if any.
        _oldColorBar.clearAnimation();

        // It must be made visible again because the previous animation's end hid it.
        _oldColorBar.setVisibility(View.VISIBLE);
        _oldColorBar.setBackgroundColor(oldColor);

        TextView oldColorBarName = (TextView) _oldColorBar.findViewById(R.id.wp_patient_name);
        oldColorBarName.setText(getNameToDisplayForPatient(Session.getPatientAtIndex(_currentPatientIndex)));

        // This animation will remove the old background color.
        Animation anim = getColorBarAnimation(newPtIndex);

        // Add the animation.
        _oldColorBar.setAnimation(anim);
    }

    /**
     * Direction compares the new index with the still-unchanged current index. For example, going
     * from 2 to 0 in a left-to-right layout is moving left, so wp_out_right is used; a
     * right-to-left layout swaps the pair. The 500 ms duration replaces whatever the resource
     * sets, and this activity listens for the end.
     */
    private Animation getColorBarAnimation(int newPtIndex) {
        // Set whether this swipe is left or right and add an AnimationEndListener to update the colorbar.
        boolean isRtl = getResources().getBoolean(R.bool.wp_is_right_to_left);
        boolean isMovingLeft = newPtIndex < _currentPatientIndex;
        int animationId;
        if (isMovingLeft) {
            animationId = isRtl?  R.anim.wp_out_left: R.anim.wp_out_right;
        } else {
            animationId = isRtl? R.anim.wp_out_right: R.anim.wp_out_left;
        }

        Animation anim = AnimationUtils.loadAnimation(this, animationId);
        anim.setAnimationListener(this);
        anim.setDuration(500);
        return anim;
    }

    /**
     * Any running name animation is cancelled and the text is replaced first, so the animation
     * moves in the new patient's name.
     */
    private void animatePatientName(int index) {
        _patientNameTextView.clearAnimation();

        // Update name
        _patientNameTextView.setText(getNameToDisplayForPatient(Session.getPatientAtIndex(index)));

        Animation anim = getPatientNameAnimation(index);
        _patientNameTextView.setAnimation(anim);
    }

    /**
     * Uses the same direction rule as the colour bar, but with the "in" animations. For example,
     * going from 0 to 3 in a left-to-right layout is not moving left, so wp_in_right is used. It
     * lasts 400 ms and has no listener.
     */
    private Animation getPatientNameAnimation(int newIndex) {
        boolean isRtl = getResources().getBoolean(R.bool.wp_is_right_to_left);
        boolean isMovingLeft = newIndex < _currentPatientIndex;
        int animationId;
        if (isMovingLeft) {
            animationId = isRtl? R.anim.wp_in_right: R.anim.wp_in_left;
        } else {
            animationId = isRtl? R.anim.wp_in_left: R.anim.wp_in_right;
        }

        Animation anim = AnimationUtils.loadAnimation(this, animationId);
        anim.setDuration(400);
        return anim;
    }

    @Override
    public void onFeaturesLoaded(List<? extends ICustomFeature> features) {
        // Attach the PagerAdapter so that the user can switch patients.
        createAndAttachPagerAdapter();

        // While alerts are still loading, fragments are not added yet; alertLoadCompleted adds
        // them when loading finishes, because by then features are loaded.
        if (!AlertsManager.getInstance().isLoadingAlerts(this)) {
            addFragments(getSupportFragmentManager());
        }
    }

    @Override
    public List<? extends ICustomFeature> getCustomFeatures() {
        // Cannot access _featuresFragment if it is null.
        if (_featuresFragment != null) {
            // Returns an empty list rather than null when the loader fragment does not exist yet,
            // so pages can always iterate the result.
            return _featuresFragment.getFeatures();
        } else {
            return new ArrayList<ICustomFeature>();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.wp_actionbar_icon) {
            // A tap on the alerts icon opens the dialog whatever _alertState says, unless the
            // dialog is already attached.
            if (!_alertDialogFragment.isAdded()) {
                _alertDialogFragment.show(getSupportFragmentManager(), TAG_FRAGMENT_ALERT_DIALOG);
            }
        }
    }

    /**
     * Only the colour-bar animation has this activity as its listener, so its end always means the
     * overlay can be hidden.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // Remove the old colorbar.
        _oldColorBar.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void switchToPatientAtIndex(int index) {
        // Forwarded to the selector bar, which then reports the choice back through
        // onPatientSelected; with a single patient there is no bar and nothing happens.
        if (_barFragment != null) {
            _barFragment.switchToPatientAtIndex(index);
        }
    }

    private void createAndAttachPagerAdapter() {
        // A pager adapter has not set the adapter yet.
        if (_patientPager != null && _patientPager.getAdapter() == null) {
            _patientPagerAdapter = new PatientPagerAdapter(Session.getPatientCount(), getSupportFragmentManager());
            _patientPager.setAdapter(_patientPagerAdapter);
        }
    }

    @Override
    public void onAlertsUpdated(PatientAccess patient, List<Alert> cachedAlerts) {
        alertLoadCompleted();
    }

    @Override
    public void onAlertsFailed(PatientAccess patient) {
        alertLoadCompleted();
    }

    /**
     * While the popup is up, nothing happens; its dismiss listener requests another update, which
     * brings control back here. Fragments are re-added only after features have loaded, and the
     * icon follows the total number of cached alerts across patients.
     */
    private void alertLoadCompleted() {
        // Don't do anything if the secondary login popup is being shown.
        if (_isSecondaryLoginPopupShown) {
            return;
        }

        List<Alert> allAlerts = AlertsManager.getInstance().getAllCachedAlerts();

        // Reload the fragments.
        if (_featuresFragment != null && _featuresFragment.didLoadCustomFeatures()) {
            addFragments(getSupportFragmentManager());
        }

        // Change the icon.
        if (allAlerts.size() > 0 && _imgIcon != null) {
            _imgIcon.setImageResource(R.drawable.wp_icon_notifications_on);
            _imgIcon.setContentDescription(getString(R.string.wp_main_notificationson));
        } else if (_imgIcon != null) {
            _imgIcon.setImageResource(R.drawable.wp_icon_notifications);
            _imgIcon.setContentDescription(getString(R.string.wp_main_notificationsoff));
        }
    }

    private void showSecondaryLoginPopup() {
        LinearLayout dialogView = (LinearLayout) getLayoutInflater().inflate(R.layout.wp_secondary_login_alert, null);

        ImageView fingerprint = (ImageView) dialogView.findViewById(R.id.wp_fingerprint_image);
        ImageView passcode = (ImageView) dialogView.findViewById(R.id.wp_passcode_image);

        // Both icons are tinted with the server's header text colour.
        fingerprint.setColorFilter(Session.getServerColors().getPrimaryHeaderTextColor());
        passcode.setColorFilter(Session.getServerColors().getPrimaryHeaderTextColor());

        final boolean showFingerprint = DeviceUtil.isFingerprintAvailable(this);

        // Without fingerprint support, the fingerprint image is hidden and the message becomes
        // passcode-only; the positive button then opens passcode setup instead of the general
        // account settings.
        if (!showFingerprint) {
            fingerprint.setVisibility(View.GONE);
            TextView message = (TextView) dialogView.findViewById(R.id.wp_secondaryloginalert_message);
            message.setText(R.string.wp_secondarylogin_wantsetup_message_passcode);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView)
                .setTitle(R.string.wp_secondarylogin_wantsetup_title)
                .setPositiveButton(R.string.wp_secondarylogin_wantsetup_setnow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (showFingerprint) {
                            // Open getting started screen.
                            startActivity(AccountSettingsActivity.makeIntent(MainActivity.this));
                        } else {
                            // Open passcode setup screen.
                            startActivity(AccountSettingsActivity.makePasscodeIntent(MainActivity.this));
                        }
                    }
                })
                .setNegativeButton(R.string.wp_secondarylogin_wantsetup_never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Save that you will be opting him/her out so that we don't ask again.
                        ThisDevice.setNoLoginAlertStatus(Session.getUserWprId());
                    }
                })
                .setNeutralButton(R.string.wp_secondarylogin_wantsetup_notnow, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // Runs however the dialog is closed, by any button or by cancelling, so the
                    // flags are updated first and then a fresh alert request lets a held-back
                    // alert dialog appear.
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The popup has been shown, so get the alerts.
                        _hasSecondaryLoginPopupBeenShown = true;
                        _isSecondaryLoginPopupShown = false;
                        AlertsManager.getInstance().requestUpdate(MainActivity.this, MainActivity.this);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Combines the branded logo image with the Epic logo.
     *
     * @param brandLogoBitmap The brand logo, scaled to the Epic logo's height.
     * @return The combined image.
     */
    private Bitmap combineEpicLogoWithBrandLogo(Bitmap brandLogoBitmap) {
        Bitmap epicBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wp_epic_actionbar_logo);
        Bitmap scaledBrandBitmap = BitmapUtil.rescaleBitmapToHeight(brandLogoBitmap, epicBitmap.getHeight());

        int width = epicBitmap.getWidth() + scaledBrandBitmap.getWidth();
        int height = epicBitmap.getHeight();

        boolean isRightToLeft = getResources().getBoolean(R.bool.wp_is_right_to_left);
        Bitmap firstImage = scaledBrandBitmap;
        Bitmap secondImage = epicBitmap;
        if (isRightToLeft) {
            firstImage = epicBitmap;
            secondImage = scaledBrandBitmap;
        }
        Bitmap combinedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(combinedBitmap);
        canvas.drawBitmap(firstImage, 0f, 0f, null);
        canvas.drawBitmap(secondImage, firstImage.getWidth(), 0f, null);

        return combinedBitmap;
    }

    private String getNameToDisplayForPatient(PatientAccess patient) {
        // Refusal patients get a display name built by PatientDisplayManager; all other patients
        // show their nickname.
        if (patient.isRefusalPatient()) {
            return PatientDisplayManager.getNameForRefusalPatient(this, patient, true);
        } else {
            return patient.getNickname();
        }
    }

    @Override
    public void onLaunchComponentFragment(Fragment fragment) {
        // Each component fragment opens in its own ComponentActivity rather than inside this
        // screen.
        startActivity(ComponentActivity.makeIntent(this, fragment));
    }

    @Override
    public boolean handleWebServiceTaskFailed(@Nullable WebServiceFailedException webServiceFailedException) {
        // Every web service failure is reported as not handled here.
        return false;
    }
}
