package epic.mychart.android.library.appointments;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.accountsettings.DeviceService;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.billing.BillPaymentActivity;
import epic.mychart.android.library.billing.BillingUtils;
import epic.mychart.android.library.billing.WebBillPaymentActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.dialogs.DialogUtil;
import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.geofence.AppointmentLocationManager;
import epic.mychart.android.library.messages.HistoryQuestionnaire;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.sharedmodel.Questionnaire;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.CustomFeatureService;
import epic.mychart.android.library.springboard.FdiContextItem;
import epic.mychart.android.library.telemedicine.InitVideoResponse;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.telemedicine.VideoError;
import epic.mychart.android.library.telemedicine.VideoVendor;
import epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomFeatureImageLoader;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.ThisDevice;
import epic.mychart.android.library.utilities.UiUtil;
import epic.mychart.android.library.utilities.XmlUtil;
import epic.mychart.android.library.webapp.WebPageService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Screen showing the details of a future appointment.
 */
public class FutureAppointmentActivity extends TitledMyChartActivity implements IEntryClickListener, PatientVisitGuideLoadingFragment.IPatientVisitGuideLoadedListener
{
    /**
     * The set checked by makeIntent(Context, int, String).
     */
    static final Set<String> SECURITY_POINTS = Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("APPTREVIEW")));

    /**
     * MIME type of a single calendar event, used with ACTION_EDIT.
     */
    private static final String VND_ANDROID_CURSOR_ITEM_EVENT = "vnd.android.cursor.item/event";
    /**
     * 60 × 1000. Example: 30 minutes is 1,800,000 ms.
     */
    private static final int MINUTES_TO_MILLIS = 60 * 1000;
    //region Extras keys
    public static final String CSN_KEY = "csn";
    private static final String EXTRAS_APPOINTMENT = "extras_theappointment";
    private static final String EXTRAS_CSN = "CSN";
    private static final String EXTRAS_IS_ENCRYPTED = "is_encrypted";
    private static final String EXTRAS_SCHEDULED = "scheduled";
    private static final String EXTRAS_IS_EXTERNAL = "is_external";
    private static final String EXTRAS_ORGID = "orgID";
    //endregion
    private boolean _showExpireECheckIn = false;

    public static final String COPAY_PAYMENT_MADE = "CopayPaymentMade";

    public static final String VIDYO_RESULT_ERROR_KEY = "vidyo_result_error_key";
    public static final String VIDYO_ERROR_KICKED_OUT = "vidyo_error_kicked_out";
    public static final String VIDYO_ERROR_LOST_INTERNET = "vidyo_error_lost_internet";
    public static final String VIDYO_ERROR_BACKGROUND_TIMEOUT = "vidyo_error_background_timeout";

    private static final String ADD_APPOINTMENT_TO_WAIT_LIST_REQUEST = "AddAppointmentToWaitListRequest";
    private static final String ADD_APPOINTMENT_TO_WAIT_LIST_REQUEST_ADDREMOVE_TAG = "AddRemove";
    private static final String ADD_APPOINTMENT_TO_WAIT_LIST_REQUEST_CSN_TAG = "CSN";
    private static final String ADD_APPOINTMENT_TO_WAIT_LIST_REQUEST_NAME = "Visits/AddAppointmentToWaitList";

    //region Result codes/data tags
    //region result data sets
    private static final String RESULT_DATA_KEYS = "result_data_keys";
    private static final String RESULT_DATA_VALUES = "result_data_values";
    //endregion
    //endregion

    // region request codes
    private static final int REQUEST_CODE_COPAY_PAYMENT = 11;
    /**
     * Request codes must stay distinct from each other and from 2, the code used for the cancel
     * screen.
     */
    private static final int REQUEST_CODE_VIDEO_CONFERENCE = 12;
    private static final int REQUEST_CODE_E_CHECK_IN = 13;
    private static final int REQUEST_CODE_ADDITIONAL_STEPS = 14;
    private static final int REQUEST_CODE_QUESTIONNAIRES = 15;
    private static final int REQUEST_CODE_RESCHEDULING = 16;
    private static final int REQUEST_CODE_ACCOUNT_SETTINGS = 17;
    //endregion

    //region pack tags
    private static final String STATE_WAS_CONFIRMED = "wc";
    //endregion

    private Appointment _theAppointment;

    // ------ data ----- //
    private String _phoneNumber;

    // --------------- status fields/controls/etc. ------------//
    private View _loadingView;
    private LinearLayout _timeContainer;
    private TextView _pendingCancellationView;
    private LinearLayout _offerContainer;
    private LinearLayout _providerContainer;
    private TextView _visitTypeText;
    private TextView _dateStringText;
    private ImageView _extDataIcon;
    private TextView _extDataOrg;
    private View _barcodeRoot;
    private LinearLayout _barcodeContainer;
    private TextView _preparationHeaderView;
    private View _preparationCardView;
    private LinearLayout _inpatientLocationContainer;
    private RelativeLayout _rootWaitListView;
    private LinearLayout _surgeriesContainer;
    private LinearLayout _preparationContainer;
    private TextView _callClinic;
    private View _cancelView;
    private ScrollView _scrollView;
    private View _offersView;
    private TextView _videoHeaderTextView;
    private View _videoHeaderView;
    private TextView _videoTestTextView;
    private View _videoVisitToolbar;
    private ImageView _videoTestImageView;
    private View _loadingMessageView;
    private boolean _confirmed;
    private FutureAppointmentDetailsViewHolder _confirmationHolder;
    private boolean _dataReady = false;
    private boolean _dataDisplayed = false;
    private boolean _conferenceFull = false;
    private boolean _shouldFinish;

    private CustomAsyncTask<String> _initVideoRequest;
    private InitVideoResponse _videoResponse;
    private boolean _videoAlertDisplayed;

    private AutoWaitListResponse _autoWaitListResponse;
    private CustomFeatureImageLoader _customFeatureImageLoader;

    private String _eCheckInName;
    private boolean _hasEcheckinAlertBeenDisplayed = false;
    private boolean _wasLaunchedWithEncryptedCSN = false;

    private boolean _autoWaitListAvailable;

    /**
     * Whether the activity was launched with the scheduled flag; the activity finishes if loading then fails.
     */
    private boolean _isScheduled = false;

    /**
     * Whether the patient visit guide feature is available.
     */
    private boolean _pvgAvailable;

    /**
     * Boolean denoting if PVG is allowed for the patient
     */
    private boolean _pvgAllowed;

    /**
     * Filled only by addResult. The two lists stay index-aligned, and the set holds each code
     * once.
     */
    private Set<Integer> _resultCodes;
    private ArrayList<String> _resultDataKeys;
    private ArrayList<Parcelable> _resultDataValues;

    /**
     * Handles the result of requesting the video visit permissions.
     */
    private PermissionUtil.IRequestPermissionListener _permissionListener = new PermissionUtil.IRequestPermissionListener()
    {
        @Override
        public void onAllPermissionsNotGranted()
        {
            // Denial or dismissal makes the toolbar clickable again.
            resetSpinnerAndButtons();
        }

        @Override
        public void onAllPermissionsGranted()
        {
            startVideoCall();
        }

        @Override
        public void onAllPermissionsNotGrantedRetry()
        {
            // The retry asks again without the rationale text, always showing the error on denial.
            PermissionUtil.checkAndRequestForPermissions(FutureAppointmentActivity.this, new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionUtil.DeniedPermissionBehaviorEnum.ALWAYS_SHOW_ERROR,
                                                         R.string.wp_permissions_videovisit_error_title, R.string.wp_permissions_videovisit_error_message, _permissionListener);
        }

        @Override
        public void onPermissionsDismissed()
        {
            resetSpinnerAndButtons();
        }
    };

    private CustomFeatureImageLoader.FeatureImageListener _onGetCustomFeatureImageListener = new CustomFeatureImageLoader.FeatureImageListener()
    {
        @Override
        public boolean isFinishing()
        {
            // Lets the loader check whether this activity is finishing.
            return FutureAppointmentActivity.this.isFinishing();
        }

        @Override
        public void onImageLoadingComplete()
        {
            doLoad();
        }
    };

    private CustomFeatureService.IOnGetCustomLinks _onGetCustomLinkListener = new CustomFeatureService.IOnGetCustomLinks()
    {
        @Override
        public void onGetCustomLinks(ObjectList<CustomFeature> customLinks)
        {
            // A null list skips image loading and goes straight on to the details load.
            if (customLinks != null)
            {
                ArrayList<CustomFeature> list = customLinks.getObjectList();
                // Stored in the session, then images are loaded. Their completion re-enters
                // doLoad.
                Session.setUpcomingAppointmentLinks(list);
                _customFeatureImageLoader.loadImages(FutureAppointmentActivity.this, list);
            }
            else
            {
                doLoad();
            }
        }

        @Override
        public void onFailGetCustomLinks(CallInformation callInformation)
        {
            // A failure still continues to the details load.
            doLoad();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Extras are read only while no appointment is set yet.
        if (_theAppointment == null)
        {
            // getExtras() must be non-null. Every makeIntent overload puts at least one extra.
            _theAppointment = getIntent().getExtras().getParcelable(EXTRAS_APPOINTMENT);
            if (_theAppointment == null)
            {
                _theAppointment = new Appointment();
            }
            // A launch by CSN carries no appointment. The CSN, the encryption and scheduled flags,
            // and the organization come from separate extras, and doLoad fills in the rest.
            if (StringUtils.isNullOrWhiteSpace(_theAppointment.getCsn()))
            {
                _theAppointment.setCsn(getIntent().getExtras().getString(EXTRAS_CSN));
                _wasLaunchedWithEncryptedCSN = getIntent().getExtras().getBoolean(EXTRAS_IS_ENCRYPTED, false);
                _isScheduled = getIntent().getExtras().getBoolean(EXTRAS_SCHEDULED, false);
                _theAppointment.getOrganizationInfo().setOrganizationID(getIntent().getExtras().getString(EXTRAS_ORGID));
                // is_external travels as a String ("true" or "false") because makeIntent stores
                // String.valueOf(isExternal). Reading it as a boolean extra would not find it.
                _theAppointment.getOrganizationInfo().setIsExternal(getIntent().getExtras().getString(EXTRAS_IS_EXTERNAL, "false"));
            }
        }

        _customFeatureImageLoader = new CustomFeatureImageLoader(_onGetCustomFeatureImageListener);
        // Feature flags are read once per activity instance.
        setAvailability();

        // Set the name from CustomStrings.
        _eCheckInName = CustomStrings.get(this, CustomStrings.StringType.ECheckIn);
    }

    private void checkOnDemandNotifications()
    {
        // Three cases: notifications blocked on the device, push already on, or push off for this
        // app.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled())
        {
            DialogUtil.showYesNoDialog(this, R.string.wp_videovisit_notificationtitle, R.string.wp_videovisit_notificationonsblockedtext, R.string.wp_generic_yes, R.string.wp_generic_no, new DialogUtil.IOnTwoButtonClickListener()
            {
                @Override
                public void onYesClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent();
                    // Both extra forms are set because different platform versions read different
                    // keys on this settings screen.
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("app_package", getPackageName());
                    intent.putExtra("app_uid", getApplicationInfo().uid);
                    intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                    startActivity(intent);
                }

                @Override
                public void onNoClick(DialogInterface dialog, int which)
                {
                }

                @Override
                public void onDismiss(DialogInterface dialog)
                {
                }
            });
        }
        else if (ThisDevice.getInstance().getPnStatus() == Device.PnStatus.ON)
        {
            DialogUtil.showOkDialog(this, R.string.wp_videovisit_notificationontitle, R.string.wp_videovisit_notificationontext);
        }
        else
        {
            DialogUtil.showYesNoDialog(this, R.string.wp_videovisit_notificationtitle, R.string.wp_videovisit_notificationtext, R.string.wp_generic_yes, R.string.wp_generic_no, new DialogUtil.IOnTwoButtonClickListener()
            {
                @Override
                public void onYesClick(DialogInterface dialog, int which)
                {
                    // The status is set ON locally before the save. Neither save result changes it
                    // back.
                    ThisDevice.getInstance().setPnStatus(Device.PnStatus.ON);
                    DeviceService.saveDevice(ThisDevice.getInstance(), false, new DeviceService.IDeviceSave()
                    {
                        @Override
                        public void onSave()
                        {
                            Toast.makeText(FutureAppointmentActivity.this, R.string.wp_videovisit_savesuccessfultoast, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFailSave()
                        {
                            Toast.makeText(FutureAppointmentActivity.this, R.string.wp_videovisit_saveunsuccessfultoast, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void OnServerError(CallInformation callInformation)
                        {
                        }
                    });
                }

                @Override
                public void onNoClick(DialogInterface dialog, int which)
                {
                }

                @Override
                public void onDismiss(DialogInterface dialog)
                {
                }
            });
        }
    }

    @Override
    public void onGetGuideResponse(GetVisitGuideResponse response)
    {
        // A null response opens nothing.
        if (response != null)
        {
            startActivity(PdfViewerActivity.makeIntent(this, response.getData()));
        }
    }

    private void setAvailability()
    {
        // AutoWaitList controls both the server details load in doLoad and the wait list row.
        _autoWaitListAvailable = Session.isFeatureAvailable2014(AuthenticateResponse.Available2014Features.AutoWaitList);
        _pvgAllowed = Session.isFeatureEnabled("PATIENTVISITGUIDE");
        _pvgAvailable = Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.VISIT_GUIDE);
    }

    private void showECheckinAlertHelper()
    {
        // The in-app wording and the yes/no dialog are used only with the mobile-optimized
        // feature. Otherwise the website wording comes with an OK.
        if (WebPageService.isMobileOptimizedFeatureAvailable())
        {
            showECheckinAlert(getString(R.string.wp_futureappointment_echeckin_message_alert, _eCheckInName), true);
        }
        else
        {
            showECheckinAlert(getString(R.string.wp_futureappointment_echeckin_website_message_alert, _eCheckInName), false);
        }
    }

    @Override
    public void doLoad()
    {
        // Loading can take two passes. The first fetches the upcoming appointment links. Its
        // listener calls doLoad again once the link images finish or the fetch fails, and that
        // second pass loads the details.
        if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.APPOINTMENT_FDI_LINKS) && !Session.exists("keep_appointmentLinksLoaded"))
        {
            // Don't reload custom upcoming appointment FDI links if they're being kept
            Session.add("keep_appointmentLinksLoaded", true);
            // The session key is added before the request, so the re-entry from the listener falls
            // through to the details load instead of fetching links again.
            CustomFeatureService.getCustomLinks(_onGetCustomLinkListener);
        }
        else if (_autoWaitListAvailable)
        {
            // Details are fetched from the server only when the auto wait list feature is
            // available. Otherwise the appointment built from the intent is shown as it is.
            final OrganizationInfo orgInfo = _theAppointment.getOrganizationInfo();
            AppointmentService.loadFutureAppointmentDetails(_theAppointment.getCsn(), _wasLaunchedWithEncryptedCSN, orgInfo, new AppointmentService.IOnFutureAppointmentDetailsLoadListener()
            {
                @Override
                public void onFutureAppointmentDetailsNotLoaded(CallInformation callInformation)
                {
                    // With the scheduled flag set, the screen is finished before the failure is
                    // reported. handleFailedTask still runs.
                    if (_isScheduled)
                    {
                        FutureAppointmentActivity.this.finish();
                    }
                    handleFailedTask(callInformation, true);
                }

                @Override
                public void onFutureAppointmentDetailsLoaded(String resultString)
                {
                    try
                    {
                        // A fresh object is parsed so that _theAppointment is only replaced once
                        // the response has proved usable. The current wait list entry is copied in
                        // first as its starting value.
                        Appointment updatedAppt = new Appointment();
                        updatedAppt.setWaitListEntry(_theAppointment.getWaitListEntry());
                        updatedAppt.parse(XmlUtil.getParser(resultString), "Appointment");
                        // If the appointment could not be loaded, the required fields are missing
                        if (StringUtils.isNullOrWhiteSpace(updatedAppt.getCsn()) && StringUtils.isNullOrWhiteSpace(updatedAppt.getDat()))
                        {
                            // The current appointment stays unchanged here. The dialog closes the
                            // screen when dismissed.
                            displayDetailsUnavailableError(orgInfo, true);
                            return;
                        }

                        _theAppointment = updatedAppt;
                        _theAppointment.updateOrganizationInfo(orgInfo);
                        WaitListEntry waitListEntry = _theAppointment.getWaitListEntry();
                        if (waitListEntry != null)
                        {
                            List<Offer> offers = waitListEntry.getOffers();
                            for (Offer offer : offers)
                            {
                                // Each parsed offer is linked back to its entry. Anything that
                                // reads an offer's parent depends on this step.
                                offer.setParent(waitListEntry);
                            }
                        }
                        _dataReady = true;
                        displayData();

                        // Only internal appointments, or external ones when MO HappyTogether is available
                        if (_theAppointment != null && _theAppointment.isTelemedicine() && !_theAppointment.canJoinVideoVisit() && _theAppointment.getCannotJoinReason() == InitVideoResponse.TelemedicineCannotJoinReason.ECHECK_IN_INCOMPLETE && !_hasEcheckinAlertBeenDisplayed
                                && (!_theAppointment.getOrganizationInfo().isExternal() || Session.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.MO_HAPPYTOGETHER)))
                        {
                            // The alert is shown at most once per activity instance, so a reload
                            // does not repeat it.
                            showECheckinAlertHelper();
                            _hasEcheckinAlertBeenDisplayed = true;
                        }
                        else if (_theAppointment.isOnDemandVideoVisit())
                        {
                            // On-demand video visits prompt about notifications instead. Only one
                            // of the two prompts appears per load.
                            checkOnDemandNotifications();
                        }
                    }
                    catch (XmlPullParserException | IOException ex)
                    {
                        handleFailedTask(new CallInformation(ex), true);
                    }
                }
            });
        }
        else
        {
            // Without a server load, the audit entry is written here. The wait list path writes
            // none in this method.
            addLogToAudit();
            _dataReady = true;
            displayData();
        }
    }

    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 2 is the cancel screen started by cancelClicked. Only result code 101 from
        // it counts as a cancellation, which is reported back and closes this screen.
        if (requestCode == 2)
        {
            if (resultCode == 101)
            {
                addResult(ResultType.CancelAppt, data.getExtras());
                finish();
            }
        }
        else if (requestCode == REQUEST_CODE_COPAY_PAYMENT)
        {
            if (data != null)
            {
                Bundle bundle = data.getExtras();
                if (bundle != null)
                {
                    boolean copayMade = bundle.getBoolean(COPAY_PAYMENT_MADE);
                    if (copayMade)
                    {
                        // The copay is marked authorized locally before the reload starts.
                        _theAppointment.getCopay().setAuthorized(true);
                        reloadData(_theAppointment.getCsn(), false);
                    }
                }
            }
        }
        else if (requestCode == REQUEST_CODE_VIDEO_CONFERENCE)
        {
            // The toolbar is made clickable again whatever the outcome. If an error extra is
            // present, it picks the message.
            resetSpinnerAndButtons();

            if (data != null)
            {
                Bundle bundle = data.getExtras();
                if (bundle != null)
                {
                    String vidyoError = bundle.getString(VIDYO_RESULT_ERROR_KEY);
                    if (vidyoError != null)
                    {
                        if (vidyoError.equals(VIDYO_ERROR_KICKED_OUT))
                        {
                            displayOkAlert(R.string.wp_videovisit_kickedoutmsg, R.string.wp_videovisit_errortitle, false);
                        }
                        else if (vidyoError.equals(VIDYO_ERROR_LOST_INTERNET))
                        {
                            displayOkAlert(R.string.wp_videovisit_lostconnectionmsg, R.string.wp_videovisit_errortitle, false);
                        }
                        else if (vidyoError.equals(VIDYO_ERROR_BACKGROUND_TIMEOUT))
                        {
                            displayOkAlert(R.string.wp_videovisit_backgroundtimeoutmsg, R.string.wp_videovisit_errortitle, false);
                        }
                        else
                        {
                            displayOkAlert(R.string.wp_videovisit_errormsg, R.string.wp_videovisit_errortitle, false);
                        }
                    }
                }
            }
        }
        // When we return from the account settings activity, we want to ensure a full reload
        // of the activity to reflect new settings, so restart this activity.
        else if (requestCode == REQUEST_CODE_ACCOUNT_SETTINGS && resultCode == RESULT_OK)
        {
            reloadActivity();
        }
        else if ((requestCode == REQUEST_CODE_E_CHECK_IN || requestCode == REQUEST_CODE_ADDITIONAL_STEPS || requestCode == REQUEST_CODE_QUESTIONNAIRES || requestCode == REQUEST_CODE_RESCHEDULING) && resultCode == RESULT_OK)
        {
            boolean isEncrypted = false;
            String csn = _theAppointment.getCsn();

            // The spinner replaces the content until reloadData redisplays it.
            showLoadingIndicator();

            // If rescheduling, set the result, the text, and the encrypted CSN
            if (requestCode == REQUEST_CODE_RESCHEDULING)
            {
                String rescheduleInstr = CustomStrings.get(this, CustomStrings.StringType.RescheduleInstructions);
                String rescheduledText = getString(R.string.wp_futureappointment_rescheduledappt);
                if (!StringUtil.isNullOrEmpty(rescheduleInstr))
                {
                    displayOkAlert(rescheduledText + "\n\n" + rescheduleInstr, "", false);
                }
                else
                {
                    Toast.makeText(FutureAppointmentActivity.this, rescheduledText, Toast.LENGTH_SHORT).show();
                }

                // Rescheduling returns the new appointment's CSN in the encrypted "eCSN" extra.
                // The reload uses that value instead of the old CSN.
                isEncrypted = true;
                csn = data.getStringExtra("eCSN");
                addResult(ResultType.Reschedule, _theAppointment);
            }
            else
            {
                addResult(ResultType.CheckInOnlineUpdate, _theAppointment);
            }

            reloadData(csn, isEncrypted);
        }
    }

    private void reloadData(String csn, boolean isEncrypted)
    {
        final OrganizationInfo orgInfo = _theAppointment.getOrganizationInfo();
        AppointmentService.loadFutureAppointmentDetails(csn, isEncrypted, orgInfo, new AppointmentService.IOnFutureAppointmentDetailsLoadListener()
        {
            @Override
            public void onFutureAppointmentDetailsNotLoaded(CallInformation callInformation)
            {
                handleFailedTask(callInformation, true);
            }

            @Override
            public void onFutureAppointmentDetailsLoaded(String resultString)
            {
                try
                {
                    _theAppointment.parse(XmlUtil.getParser(resultString), "Appointment");
                    // The organization info captured before the parse is put back afterwards.
                    _theAppointment.setOrganizationInfo(orgInfo);
                    // handleLayout only appends views. The containers must be emptied before every
                    // redisplay, or each section would appear twice.
                    removeAllViews();
                    displayData();
                }
                catch (Exception ex)
                {
                    CallInformation callInformation = new CallInformation();
                    callInformation.setException(ex);
                    handleFailedTask(callInformation, true);
                }
            }
        });
    }

    @Override
    protected int layoutID()
    {
        return R.layout.wp_apt_future_appointment;
    }

    @Override
    protected void packInstanceState(@NonNull Bundle bundle)
    {
        bundle.putBoolean(STATE_WAS_CONFIRMED, _confirmed);
    }

    @Override
    protected void unpackInstanceState(@NonNull Bundle bundle)
    {
        _confirmed = bundle.getBoolean(STATE_WAS_CONFIRMED);
    }

    @Override
    protected Object packNonConfigurationInstance()
    {
        return _theAppointment;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(@Nullable Object data)
    {
        // A retained appointment survives a configuration change without a server reload.
        if (data != null)
        {
            _theAppointment = (Appointment)data;
            // _confirmed is the value packed by packInstanceState. Re-applying the confirmation
            // re-issues the result from this new instance.
            if (_confirmed)
            {
                finalizeAppointmentConfirmation();
            }
            _dataReady = true;
        }
        // Stays false when nothing was retained, which means the data still has to be loaded.
        return _dataReady;
    }

    @Override
    protected void setupBasicLayout()
    {
        String title = BaseFeatureType.APPOINTMENTS_LIST.getName(this);
        setTitle(title);
        findViewById(R.id.wp_future_appt_container).setBackgroundColor(Session.getBackgroundColor());

        _visitTypeText = (TextView)findViewById(R.id.futureappointment_VisitType);
        _visitTypeText.setTextColor(Session.getPrimaryHeaderTextColor());
        _dateStringText = (TextView)findViewById(R.id.futureappointment_DateString);
        _dateStringText.setTextColor(Session.getPrimaryHeaderTextColor());
        _extDataIcon = (ImageView)findViewById(R.id.futureappointment_extIcon);
        _extDataOrg = (TextView)findViewById(R.id.futureappointment_extOrg);
        // Called here with the appointment from the intent, and again by displayHeaderText once
        // details are loaded.
        displayExtOrgHeader();

        _barcodeRoot = findViewById(R.id.wp_future_appt_barcode_card_view);
        _offerContainer = (LinearLayout)findViewById(R.id.wp_future_appt_offer_root);
        _barcodeContainer = (LinearLayout)findViewById(R.id.wp_future_appt_barcode_root);

        _timeContainer = (LinearLayout)findViewById(R.id.wp_future_appt_time_root);
        _inpatientLocationContainer = (LinearLayout)findViewById(R.id.wp_future_appt_inpatient_root);
        _surgeriesContainer = (LinearLayout)findViewById(R.id.wp_future_appt_surgeries_root);

        _providerContainer = (LinearLayout)findViewById(R.id.wp_future_appt_provider_root);
        _preparationHeaderView = (TextView)findViewById(R.id.wp_futureappointmentpreparationheader_title);

        _providerContainer = (LinearLayout)findViewById(R.id.wp_future_appt_provider_root);
        _preparationHeaderView = (TextView)findViewById(R.id.wp_futureappointmentpreparationheader_title);
        _preparationCardView = findViewById(R.id.wp_future_appt_preparation_cardview);
        _preparationContainer = (LinearLayout)findViewById(R.id.wp_future_appt_preparation_root);

        _scrollView = (ScrollView)findViewById(R.id.futureappointment_scrollview);
        _scrollView.setBackgroundColor(Session.getBackgroundColor());
        _loadingView = findViewById(R.id.futureappointment_loading);
        _pendingCancellationView = (TextView)findViewById(R.id.wp_futureappointment_cancelpendingheader);

        // First, set up video visit header.
        _videoHeaderView = findViewById(R.id.futureappointment_videoheader);
        _videoHeaderView.setBackgroundColor(Session.getTintColor());
        _videoHeaderTextView = (TextView)findViewById(R.id.futureappointment_videoheadertext);

        // Then set up video visit toolbar.
        _videoVisitToolbar = findViewById(R.id.wp_video_test_root);
        _videoTestTextView = (TextView)findViewById(R.id.futureappointment_videobtn);
        _videoTestImageView = (ImageView)findViewById(R.id.wp_video_test_image);
        _loadingMessageView = findViewById(R.id.futureappointment_connecting);
    }

    @Override
    protected void displayData()
    {
        handleLayout();
        _dataDisplayed = true;
    }

    @Override
    protected boolean isDataDisplayed()
    {
        return _dataDisplayed;
    }

    @Override
    protected boolean isDataReady()
    {
        return _dataReady;
    }

    /**
     * Displays an alert that details could not be retrieved.
     *
     * @param orgInfo The organization info for the appointment.
     * @param finishOnDismiss true if the activity should be closed after the dialog is dismissed.
     */
    private void displayDetailsUnavailableError(OrganizationInfo orgInfo, boolean finishOnDismiss)
    {
        // Proxy wording, which includes the patient's nickname, is used unless the user is a
        // patient at index 0.
        if (!Session.getUser().isPatient() || Session.getPatientIndex() != 0)
        {
            // If there's no org then we use light weight error message
            if (orgInfo == null || StringUtils.isNullOrWhiteSpace(orgInfo.getOrganizationName()))
            {
                displayOkAlert(getBaseContext().getString(R.string.wp_alert_message_appt_details_not_available_proxy),
                               getBaseContext().getString(R.string.wp_alert_title_details_not_available),
                               finishOnDismiss,
                               false);
            }
            else
            {
                // Otherwise, we can display org name to them
                displayOkAlert(getBaseContext().getString(R.string.wp_alert_message_appt_details_not_available_org_proxy,
                                                          orgInfo.getOrganizationName(),
                                                          Session.getCurrentPatient().getNickname()),
                               getBaseContext().getString(R.string.wp_alert_title_details_not_available),
                               finishOnDismiss,
                               false);
            }
        }
        else
        {
            // If there's no org then we use light weight error message
            if (orgInfo == null || StringUtils.isNullOrWhiteSpace(orgInfo.getOrganizationName()))
            {
                displayOkAlert(R.string.wp_alert_message_appt_details_not_available, R.string.wp_alert_title_details_not_available, finishOnDismiss, false);
            }
            else
            {
                // Otherwise, we can display org name to them
                displayOkAlert(getBaseContext().getString(R.string.wp_alert_message_appt_details_not_available_org, orgInfo.getOrganizationName()), getBaseContext().getString(R.string.wp_alert_title_details_not_available), finishOnDismiss, false);
            }
        }
    }

    private void finalizeAppointmentConfirmation()
    {
        _confirmed = true;
        _theAppointment.setConfirmStatus(Appointment.AppointmentConfirmStatus.Confirmed);
        addResult(ResultType.ConfirmAppt, _theAppointment);
    }

    /**
     * Sets up the layout for the screen.
     */
    private void handleLayout()
    {
        LayoutInflater inflater = getLayoutInflater();

        // The spinner is hidden first so the rebuilt content is visible.
        hideLoadingIndicator();

        // Admissions show location, surgeries and barcode instead of the video header, time cell,
        // pending cancellation and video toolbar.
        if (isUpcomingAdmission())
        {
            inflateInpatientLocationCell(inflater, _theAppointment);
            inflateSurgeryDetails(inflater, _theAppointment);
            inflateECheckIn(inflater, _theAppointment);
        }
        else
        {
            displayVideoVisit(_theAppointment);
            inflateTimeCell(inflater, _theAppointment);
            displayPendingCancelation(_theAppointment);
            makeVideoToolbar(_theAppointment);
        }

        displayHeaderText(_theAppointment);
        inflateProviderView(inflater, _theAppointment);
        inflatePreparationViews(inflater, _theAppointment);
        // Must run last, because it hides views created by the earlier steps: the cancel button,
        // the wait list row and the video toolbar.
        hideActionable(inflater, _theAppointment);
    }

    /**
     * Hides actionable views as necessary.
     *
     * @param inflater A layout inflater to use to inflate the screen.
     * @param appt The appointment being displayed.
     */
    private void hideActionable(LayoutInflater inflater, Appointment appt)
    {
        if(appt.getOrganizationInfo().isExternal())
        {
            // External appointments lose the cancel button unless XORG_TELEHEALTH is available.
            // _cancelView is null when no time cell was inflated.
            if(_cancelView != null && !Session.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.XORG_TELEHEALTH))
            {
                _cancelView.setVisibility(View.GONE);
            }

            RelativeLayout waitList = _rootWaitListView;
            if(waitList != null)
            {
                TextView txtIcon = (TextView)waitList.findViewById(R.id.wp_futureappointmentwaitlist_icontext);
                ImageView imgIcon = (ImageView)_rootWaitListView.findViewById(R.id.wp_futureappointmentwaitlist_icon);
                LinearLayout linAction = (LinearLayout)_rootWaitListView.findViewById(R.id.wp_futureappointmentwaitlist_actionbutton);
                TextView txtTopic = (TextView)_rootWaitListView.findViewById(R.id.wp_futureappointmentwaitlist_topic);
                TextView txtDetails = (TextView)_rootWaitListView.findViewById(R.id.wp_futureappointmentwaitlist_details);

                // The row itself stays in place; only its contents are hidden.
                linAction.setVisibility(View.GONE);
                txtIcon.setVisibility(View.GONE);
                imgIcon.setVisibility(View.GONE);
                txtTopic.setVisibility(View.GONE);
                txtDetails.setVisibility(View.GONE);
            }

            TextView actionable = (TextView)findViewById(R.id.futureappointment_actionablebtn);
            // When the Xorg features are available, on-demand visits get no banner text. The
            // banner is made visible only when text was set.
            if(!TelemedicineUtil.isXorgFeatureAvailable())
            {
                actionable.setText(String.format(getString(R.string.wp_appointments_external_banner), appt.getOrganizationInfo().getOrganizationName()));
            }
            else if(!appt.isOnDemandVideoVisit())
            {
                actionable.setText(String.format(getString(R.string.wp_appointments_some_actions_available_external_banner), appt.getOrganizationInfo().getOrganizationName()));
            }
            if(!StringUtil.isNullOrEmpty(actionable.getText()))
            {
                actionable.setVisibility(View.VISIBLE);
            }

            // The video toolbar stays only for external telemedicine visits with the Xorg features
            // available.
            if(_videoVisitToolbar != null && (!TelemedicineUtil.isXorgFeatureAvailable() || !appt.isTelemedicine()))
            {
                _videoVisitToolbar.setVisibility(View.GONE);
            }
        }
    }

    private void displayVideoVisit(Appointment myAppt)
    {
        if (myAppt.isTelemedicine())
        {
            _videoHeaderView.setVisibility(View.VISIBLE);

            if (!myAppt.canJoinVideoVisit() && myAppt.getCannotJoinReason() == InitVideoResponse.TelemedicineCannotJoinReason.ECHECK_IN_INCOMPLETE)
            {
                if (WebPageService.isMobileOptimizedFeatureAvailable())
                {
                    String text = getString(R.string.wp_futureappointment_echeckin_message_alert, _eCheckInName);
                    _videoHeaderTextView.setText(text);
                }
                else
                {
                    String text = getString(R.string.wp_futureappointment_echeckin_website_message_alert, _eCheckInName);
                    _videoHeaderTextView.setText(text);
                }
            }
            else if (!myAppt.canJoinVideoVisit() && myAppt.getCannotJoinReason() == InitVideoResponse.TelemedicineCannotJoinReason.CONFERENCE_FULL)
            {
                String text = getString(R.string.wp_futureappointment_conferencefull_message);
                _videoHeaderTextView.setText(text);
            }
            else
            {
                _videoHeaderTextView.setText(R.string.wp_futureappointment_videobanner);
            }
        }
    }

    private void displayExtOrgHeader()
    {
        // The external organization header needs H2G_ENABLED as well as an external appointment.
        if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED) && _theAppointment.getOrganizationInfo().isExternal())
        {
            _extDataIcon.setVisibility(View.VISIBLE);
            _extDataOrg.setVisibility(View.VISIBLE);
            _extDataOrg.setText(_theAppointment.getOrganizationInfo().getOrganizationName());
        }
        else
        {
            _extDataIcon.setVisibility(View.GONE);
            _extDataOrg.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates preparation views, based on the status of the appointment.
     *
     * @param inflater A layout inflater that can be used to inflate the views.
     * @param appt The appointment being displayed.
     */
    private void inflatePreparationViews(LayoutInflater inflater, Appointment appt)
    {
        // First add the check in online section, if necessary.
        boolean viewAdded = false;
        // This flag is also passed to shouldDisplayQuestionnairesView, which keeps questionnaires
        // hidden until check-in is completed.
        boolean isECheckInEnabled = _showExpireECheckIn || AppointmentService.isECheckInAvailable(appt);

        if (isECheckInEnabled)
        {
            // If this appointment shows ECheckin that means we should show it from now on
            // (regardless of whether or not it is available)
            _showExpireECheckIn = true;

            FutureAppointmentDetailsViewHolder checkInOnlineHolder = makeCheckInOnlineSection(inflater, appt);
            if (checkInOnlineHolder != null)
            {
                // If a check in section was added, set the bool
                _preparationContainer.addView(checkInOnlineHolder.root);
                viewAdded = true;
            }
        }

        // External orgs are not allowed to confirm appointments
        if(!appt.getOrganizationInfo().isExternal())
        {
            // Next add the confirmation cell, if necessary.
            FutureAppointmentDetailsViewHolder confirmationSectionHolder = makeConfirmationSection(inflater, appt);
            if (confirmationSectionHolder != null)
            {
                // Every section after the first is preceded by a thin separator. viewAdded records
                // whether any section came before. Example: check-in plus confirmation gives
                // check-in, separator, confirmation.
                if (viewAdded)
                {
                    inflater.inflate(R.layout.wp_thin_separator, _preparationContainer);
                }
                else
                {
                    viewAdded = true;
                }

                _preparationContainer.addView(confirmationSectionHolder.root);
            }
        }

        // Next we add the copay cell, if necessary.
        if (WPFutureAppointmentCopayDisplayManager.shouldDisplayCopay(appt) && !appt.getOrganizationInfo().isExternal())
        {
            FutureAppointmentDetailsViewHolder copaySectionHolder = inflatePrepStepView(inflater);
            WPFutureAppointmentCopayDisplayManager.copayCellForPayableCopay(appt, copaySectionHolder, this);
            copaySectionHolder.action.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Order of choice: the external billing page when both features are available;
                    // otherwise the copay question when the copay asks the patient; otherwise bill
                    // payment directly.
                    Copay myCopay = _theAppointment.getCopay();

                    // Open Billing Page if we can
                    if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.EXTERNALBILLINGPAGE) && WebPageService.isMobileOptimizedFeatureAvailable())
                    {
                        Intent intent = WebBillPaymentActivity.makeVisitPaymentIntent(FutureAppointmentActivity.this, _theAppointment.getCsn());
                        startActivityForResult(intent, REQUEST_CODE_COPAY_PAYMENT);
                    }
                    else if (myCopay.isAskPatient())
                    {
                        showCopayAlert();
                    }
                    else
                    {
                        startBillPaymentActivity();
                    }
                }
            });

            if (viewAdded)
            {
                inflater.inflate(R.layout.wp_thin_separator, _preparationContainer);
            }
            else
            {
                viewAdded = true;
            }

            _preparationContainer.addView(copaySectionHolder.root);
        }

        // Next we add the questionnaire section, if necessary.
        if (shouldDisplayQuestionnairesView(appt, isECheckInEnabled))
        {
            List<FutureAppointmentDetailsViewHolder> sectionHolders = makeQuestionnaireSections(inflater, appt);
            for (FutureAppointmentDetailsViewHolder questionnaireSectionHolder : sectionHolders)
            {
                if (viewAdded)
                {
                    inflater.inflate(R.layout.wp_thin_separator, _preparationContainer);
                }
                else
                {
                    viewAdded = true;
                }

                _preparationContainer.addView(questionnaireSectionHolder.root);
            }
        }

        // Next the Links section if any exist (internal appointments only)...
        if (!appt.getOrganizationInfo().isExternal())
        {
            // The helper returns the updated flag, so later sections know whether they need a
            // separator.
            if (makeUpcomingAppointmentLinksSection(inflater, appt, viewAdded))
            {
                viewAdded = true;
            }
        }

        // Next we add the PVG section if needed
        if (appt.isPVGAvailable() && _pvgAvailable && _pvgAllowed && !appt.getOrganizationInfo().isExternal())
        {
            FutureAppointmentDetailsViewHolder pvgSectionHolder = makePVGSection(inflater);

            if (pvgSectionHolder != null)
            {
                if (viewAdded)
                {
                    inflater.inflate(R.layout.wp_thin_separator, _preparationContainer);
                }
                else
                {
                    viewAdded = true;
                }

                _preparationContainer.addView(pvgSectionHolder.root);
            }
        }

        // The geolocation cell needs both a monitorable appointment and the feature enabled for
        // the current patient.
        if (AppointmentLocationManager.canBeMonitored(appt) && AppointmentLocationManager.isAppointmentGeolocationFeatureAvailableForPatient(Session.getCurrentPatient()))
        {
            FutureAppointmentDetailsViewHolder geofenceHolder = makeGeolocationSection(inflater);
            if (geofenceHolder != null)
            {
                if (viewAdded)
                {
                    inflater.inflate(R.layout.wp_thin_separator, _preparationContainer);
                }
                else
                {
                    viewAdded = true;
                }

                _preparationContainer.addView(geofenceHolder.root);
            }
        }

        // Finally we add the instructions section, if there are instructions to display.
        if (inflateInstructionsView(inflater, viewAdded))
        {
            viewAdded = true;
        }

        // If there are views in this cell, make it appear. Otherwise, keep it hidden.
        if (viewAdded)
        {
            _preparationHeaderView.setVisibility(View.VISIBLE);
            _preparationHeaderView.setTextColor(Session.getSecondaryHeaderTextColor());
            _preparationCardView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Determines whether or not to display the questionnaires preparation step.
     *
     * @param appt The appointment being displayed.
     * @param isECheckInEnabled If the E-Check-In section is present.
     * @return True if we should display the questionnaires view; otherwise false.
     */
    private boolean shouldDisplayQuestionnairesView(Appointment appt, boolean isECheckInEnabled)
    {
        // Returns true as soon as one unfilled questionnaire is found. makeQuestionnaireSections
        // then shows every list that has any questionnaire, filled or not.
        Appointment.ECheckInStatus echeckinStatus = appt.getECheckInStatus();

        // Questionnaires appear only with the mobile-optimized feature and only for internal
        // appointments.
        if (WebPageService.isMobileOptimizedFeatureAvailable() && !appt.getOrganizationInfo().isExternal())
        {
            // If echeckin is displayed, the user needs to be finished with echeckin to enter questionnaires
            if (isECheckInEnabled && echeckinStatus != Appointment.ECheckInStatus.Completed)
            {
                return false;
            }

            // Any unfilled history questionnaire
            if (Session.isFeatureEnabled("HISTORYQUESTIONNAIRE"))
            {
                for (HistoryQuestionnaire questionnaire : appt.getHistoryQuests())
                {
                    if (!questionnaire.isFilled())
                    {
                        return true;
                    }
                }
            }

            // Any unfilled general questionnaire, on the appointment or its surgical cases
            if (Session.isFeatureEnabled("GENERALQUESTIONNAIRE"))
            {
                for (Questionnaire questionnaire : appt.getQuestionnaires())
                {
                    if (!questionnaire.isFilled())
                    {
                        return true;
                    }
                }

                for (SurgicalCase surgicalCase : appt.getCases())
                {
                    for (Questionnaire questionnaire : surgicalCase.getQuestionnaires())
                    {
                        if (!questionnaire.isFilled())
                        {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Shows the pending cancelation view if necessary, otherwise hide it.
     *
     * @param theAppointment The appointment being displayed.
     */
    private void displayPendingCancelation(Appointment theAppointment)
    {
        if (theAppointment.isCancelRequestSent())
        {
            _pendingCancellationView.setVisibility(View.VISIBLE);
        }
        else
        {
            _pendingCancellationView.setVisibility(View.GONE);
        }
    }

    private void makeVideoToolbar(Appointment myAppt)
    {
        boolean isTelemedicineAppt = myAppt.isTelemedicine();
        boolean lowLevelIntegration = VideoVendor.isMobileDeepIntegratedVendor(myAppt.getVendorID());
        boolean highLevelIntegration = myAppt.getFdiID() > 0;

        // The toolbar is only set up for telemedicine appointments with a deep-integrated vendor
        // or an FDI ID. All others leave it as laid out.
        if (isTelemedicineAppt && (lowLevelIntegration || highLevelIntegration))
        {
            // Clear any previous click state
            _videoTestTextView.setTag(null);

            // Bit 1: no front camera, bit 2: no microphone
            int videoErrorMessage = 0;

            // Example: a device with neither a front camera nor a microphone gives 1 | 2 = 3,
            // which handleIncompatibleDevice maps to the combined message.
            if(!DeviceUtil.hasFrontFacingCamera(this))
            {
                videoErrorMessage |= 1;
            }

            if(!DeviceUtil.hasMicrophone(this))
            {
                videoErrorMessage |= 2;
            }

            //Set this to true if you have no errors and if Vidyo supports
            boolean allowedVideo = (videoErrorMessage == 0 && MyChartManager.isVideoSupported());
            // An FDI-launched visit is never blocked by missing hardware or an unsupported
            // library. Only the in-app flow is.
            boolean canJoinVideoVisit = myAppt.canJoinVideoVisit();

            // back here we make rules about how it should behave
            if (!allowedVideo && !highLevelIntegration)
            {
                handleIncompatibleDevice(_videoTestTextView, videoErrorMessage);
            }
            else if (canJoinVideoVisit)
            {
                handleReadyVideoVisit(_videoTestTextView);
            }
            else
            {
                handleVideoVisit(_videoTestTextView, highLevelIntegration);
            }

            // After all cases for configuring visibility of video toolbar, set it to VISIBLE
            _videoVisitToolbar.setVisibility(View.VISIBLE);
        }
    }

    private void handleIncompatibleDevice(TextView _videoTestText, int videoErrorMessage)
    {
        final int finalMsg;
        // Value 0 falls to default: all hardware is present but video is unsupported, so the
        // message comes from the manager. The toolbar stays clickable so a tap explains what is
        // missing.
        switch (videoErrorMessage)
        {
            case 1:
                _videoTestText.setText(R.string.wp_futureappointment_novideo);
                finalMsg = R.string.wp_futureappointment_nofrontcamera;
                break;
            case 2:
                _videoTestText.setText(R.string.wp_futureappointment_nomikebutton);
                finalMsg = R.string.wp_futureappointment_nomicrophonemsg;
                break;
            case 3:
                _videoTestText.setText(R.string.wp_futureappointment_novideo);
                finalMsg = R.string.wp_futureappointment_novideomsg;
                break;
            default:
                _videoTestText.setText(R.string.wp_futureappointment_novideolibrarybutton);
                finalMsg = MyChartManager.getVideoErrorMessage();
                break;
        }

        _videoVisitToolbar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                displayOkAlert(finalMsg, R.string.wp_futureappointment_missingcomponenttitle, false);
            }
        });
        _videoVisitToolbar.setBackgroundResource(R.drawable.wp_button_flat_disabled);
    }

    private void handleVideoVisit(TextView videoTestText, boolean highLevelIntegration)
    {
        // An FDI visit that cannot be joined yet looks disabled but stays clickable.
        // videoVisitClicked then explains why joining is blocked.
        if (highLevelIntegration)
        {
            _videoVisitToolbar.setBackgroundResource(R.drawable.wp_button_flat_disabled);
            videoTestText.setText(R.string.wp_futureappointment_beginvideo);
        }
        else
        {
            videoTestText.setText(R.string.wp_futureappointment_testvideo);
        }
        _videoVisitToolbar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                videoVisitClicked(view);
            }
        });
    }

    private void handleReadyVideoVisit(TextView _videoTestText)
    {
        _videoTestText.setText(R.string.wp_futureappointment_beginvideo);
        _videoVisitToolbar.setBackgroundResource(R.drawable.wp_button_flat_green_selector);
        _videoVisitToolbar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                videoVisitClicked(view);
            }
        });
    }

    /**
     * Creates the PVG cell, and handles its behavior.
     *
     * @param inflater A layout inflater that can be used to inflate the cell.
     * @return The viewholder that was created for this section.
     */
    private FutureAppointmentDetailsViewHolder makePVGSection(LayoutInflater inflater)
    {
        FutureAppointmentDetailsViewHolder pvgHolder = inflatePrepStepView(inflater);

        pvgHolder.txtTopic.setText(getString(R.string.wp_appointments_visit_guide));
        pvgHolder.txtDetails.setText(getString(R.string.wp_appointments_visit_guide_detailed_string));
        pvgHolder.imgIcon.setImageResource(R.drawable.wp_icon_appointments_pvg);
        pvgHolder.txtIcon.setTextColor(Session.getTintColor());
        UiUtil.colorifyDrawable(pvgHolder.imgIcon.getDrawable());
        pvgHolder.txtIcon.setText(R.string.wp_appointments_pvg_view);
        pvgHolder.action.setClickable(true);

        pvgHolder.action.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                resolveOnPVGClick();
            }
        });

        pvgHolder.action.setBackgroundResource(android.R.color.transparent);

        return pvgHolder;
    }

    private FutureAppointmentDetailsViewHolder makeGeolocationSection(LayoutInflater inflater)
    {
        FutureAppointmentDetailsViewHolder holder = inflatePrepStepView(inflater);

        holder.txtTopic.setText(R.string.wp_appointments_hello_patient_title_text);
        holder.txtIcon.setTextColor(Session.getTintColor());
        holder.action.setBackgroundResource(android.R.color.transparent);

        // Know whether or not the local device permissions will allow this feature & adjust images/text accordingly
        boolean canAccessAppointmentGeofenceFeature = AppointmentLocationManager.getAppointmentGeofenceAllowedLocally();
        holder.imgIcon.setImageResource(canAccessAppointmentGeofenceFeature ? R.drawable.wp_icon_geo_monitored_active_animated : R.drawable.wp_icon_geo_monitored_inactive);
        UiUtil.colorifyDrawable(holder.imgIcon.getDrawable()); // apply tint color to the new image

        // Only this branch sets the animated drawable, so the Animatable cast holds only here.
        if (canAccessAppointmentGeofenceFeature)
        {
            ((Animatable)holder.imgIcon.getDrawable()).start();
            holder.txtIcon.setText(R.string.wp_appointments_hello_patient_icon_text_enabled);
            holder.txtDetails.setText(R.string.wp_appointments_hello_patient_detailed_string_enabled);
            ((LinearLayout)holder.txtIcon.getParent()).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        else
        {
            holder.txtIcon.setText(R.string.wp_appointments_hello_patient_icon_text_disabled);
            holder.txtDetails.setText(R.string.wp_appointments_hello_patient_detailed_string_disabled);
            holder.txtDetails.setContentDescription(getText(R.string.wp_appointments_hello_patient_detailed_string_disabled_talkback));
            holder.action.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A RESULT_OK from account settings restarts this activity so the new setting
                    // is shown.
                    startActivityForResult(AccountSettingsActivity.makeIntent(FutureAppointmentActivity.this), REQUEST_CODE_ACCOUNT_SETTINGS);
                }
            });
        }

        return holder;
    }

    /**
     * Creates the confirmation cell, if appointment may be confirmed.
     *
     * @param inflater A layout inflater that can be used to create the cell.
     * @param appt The appointment being displayed.
     * @return The view to be inflated, or null if the cell should not be inflated.
     */
    private FutureAppointmentDetailsViewHolder makeConfirmationSection(LayoutInflater inflater, Appointment appt)
    {
        boolean isConfirmable = isAppointmentConfirmable(appt);
        boolean isConfirmed = isAppointmentConfirmed(appt);

        if (isConfirmable || isConfirmed)
        {
            FutureAppointmentDetailsViewHolder preparationStepHolder = inflatePrepStepView(inflater);
            // Kept so that didConfirm can update this cell in place after confirming.
            _confirmationHolder = preparationStepHolder;

            return handleConfirmSection(isConfirmable, isConfirmed, preparationStepHolder);
        }

        return null;
    }

    /**
     * Converts the passed in preparation step view holder to account for confirmable or confirmed appointments.
     *
     * @param isConfirmable Whether the appointment is confirmable.
     * @param isConfirmed If the appointment is confirmed.
     * @param holder The holder that will be converted.
     * @return The converted holder, or null if the holder was neither confirmable nor confirmed.
     */
    private FutureAppointmentDetailsViewHolder handleConfirmSection(boolean isConfirmable, boolean isConfirmed, FutureAppointmentDetailsViewHolder holder)
    {
        // Confirmed takes precedence when both flags are true.
        if (isConfirmed)
        {
            handleConfirmedAppt(holder.action, holder.imgIcon, holder.txtIcon, holder.txtTopic, holder.txtDetails);
            return holder;
        }
        else if (isConfirmable)
        {
            handleConfirmableAppt(holder.action, holder.imgIcon, holder.txtIcon, holder.txtTopic, holder.txtDetails);
            return holder;
        }

        return null;
    }
    
    /**
     * Adds a section for each custom feature link of the appointment.
     *
     * @return True if a section was added before or by this call.
     */
    private boolean makeUpcomingAppointmentLinksSection(LayoutInflater inflater, Appointment myAppt, boolean isPreviousSection)
    {
        HashMap<String, CustomFeature> upcomingFDI = Session.getUpcomingAppointmentLinks();

        // No links were loaded this session. Nothing is added, and the separator flag passes
        // through unchanged.
        if (upcomingFDI == null)
        {
            return isPreviousSection;
        }

        List<String> myActions = myAppt.getAdditionalActions();
        // Example: an FDI ID of 42 gives "42", so an additional action "42" is skipped.
        String currentID = Integer.toString(myAppt.getFdiID());

        for (int i = 0; i < myActions.size(); i++)
        {
            String link = myActions.get(i);
            if (upcomingFDI.containsKey(link))
            {
                CustomFeature cuFeature = upcomingFDI.get(link);
    
                // Don't repeat the appointment's webpage (based off FDI ID)
                if (cuFeature == null || link.equals(currentID))
                {
                    continue;
                }
                
                FutureAppointmentDetailsViewHolder fdiLinkHolder = inflatePrepStepView(inflater);

                // make FDI work as a callStringFDI with context now
                cuFeature.setType(CustomFeature.WPFeatureType.CONTEXTUAL_FDI);
                handleUpcomingAppointmentLinksSection(fdiLinkHolder, cuFeature, myAppt);
                if (fdiLinkHolder != null)
                {
                    if (isPreviousSection)
                    {
                        inflater.inflate(R.layout.wp_thin_separator, _preparationContainer);
                    }
                    else
                    {
                        isPreviousSection = true;
                    }
                    _preparationContainer.addView(fdiLinkHolder.root);
                }
            }
        }
        return isPreviousSection;
    }
    
    /**
     * Made to create the Link section in Future Appointments
     *
     * @param desiredActionCard The holder that will be converted.
     * @return The converted holder.
     */
    private FutureAppointmentDetailsViewHolder handleUpcomingAppointmentLinksSection(FutureAppointmentDetailsViewHolder desiredActionCard, CustomFeature cuFeature, Appointment appt)
    {
        desiredActionCard.txtTopic.setText(cuFeature.getTitle());
        desiredActionCard.txtDetails.setText(cuFeature.getDetails());
        desiredActionCard.action.setClickable(true);
        desiredActionCard.imgIcon.setImageBitmap(cuFeature.getFeatureImage());
        desiredActionCard.txtIcon.setText(cuFeature.getImageLabel());
        desiredActionCard.txtIcon.setTextColor(Session.getTintColor());
        
        final Activity activity = this;

        // CSN and DAT are captured when the cell is built. A reload rebuilds every cell, so a
        // click uses the values on screen.
        final List<FdiContextItem> contextItems = new ArrayList<>(2);
        contextItems.add(new FdiContextItem("1", "CSN", appt.getCsn()));
        contextItems.add(new FdiContextItem("1", "DAT", appt.getDat()));
        
        desiredActionCard.action.setOnClickListener(new View.OnClickListener()
        {
    
            @Override
            public void onClick(View v)
            {
                Intent intent = cuFeature.getIntent(activity);
                // If the feature utilizes URI experience the FDI scenario with the desired context
                if (intent != null)
                {
                    cuFeature.launchIntent(activity, intent);
                }
                else
                {
                    // Otherwise, don't provide a default action
                    cuFeature.generateAndLaunchFDIIntent(activity, contextItems, null);
                }
            }
        });
        return desiredActionCard;
    }

    /**
     * Creates the check in online cell, if appointment e-check-in is available.
     *
     * @param inflater A layout inflater that can be used to create the cell.
     * @param appt The appointment being displayed.
     * @return The view to be inflated, or null if the cell should not be inflated.
     */
    private FutureAppointmentDetailsViewHolder makeCheckInOnlineSection(LayoutInflater inflater, Appointment appt)
    {
        // only display on certain statuses OR if we've deemed it so because it wasn't in the past
        if (_showExpireECheckIn)
        {
            // Once the section has been shown, it is built whatever the current status is.
            FutureAppointmentDetailsViewHolder detailsViewHolder = inflatePrepStepView(inflater);
            return handleCheckInOnlineSection(detailsViewHolder, appt);
        }

        switch (appt.getECheckInStatus())
        {
            case NotStarted:
            case InProgress:
            case Completed:
                FutureAppointmentDetailsViewHolder detailsViewHolder = inflatePrepStepView(inflater);
                return handleCheckInOnlineSection(detailsViewHolder, appt);
            default:
                return null;
        }
    }

    /**
     * Converts the given preparation step view holder in accordance with the current status of the ECheckIn process.
     *
     * @param holder The holder to convert.
     * @param myAppt The appointment being displayed.
     * @return The holder.
     */
    private FutureAppointmentDetailsViewHolder handleCheckInOnlineSection(FutureAppointmentDetailsViewHolder holder, final Appointment myAppt)
    {
        boolean extraStepsRequired = myAppt.areAdditionalStepsRequired();
        final Appointment.ECheckInStatus status = myAppt.getECheckInStatus();

        if (status == Appointment.ECheckInStatus.Completed)
        {
            // check in complete
            holder.txtTopic.setText(CustomStrings.get(this, CustomStrings.StringType.ECheckInComplete));
            // Completed with extra steps keeps the cell actionable and leads to the post-check-in
            // steps. Without extra steps it becomes a static row marked done.
            if (extraStepsRequired)
            {
                String details = getString(R.string.wp_futureappointment_checkinonline_complinfo);
                holder.txtDetails.setText(details);
                holder.txtIcon.setText(R.string.wp_futureappointment_additionalstep_title);
                holder.txtIcon.setTextColor(Session.getTintColor());
                holder.imgIcon.setImageResource(R.drawable.wp_icon_more_info);
                UiUtil.colorifyDrawable(holder.imgIcon.getDrawable());

                holder.action.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        final Intent intent = WebPostCheckInOnlineActivity.makePostCheckInOnlineIntent(FutureAppointmentActivity.this, myAppt.getCsn(),
                                                                                                                      myAppt.getOrganizationInfo());
                        if (intent != null)
                        {
                            startActivityForResult(intent, REQUEST_CODE_ADDITIONAL_STEPS);
                        }
                        else
                        {
                            Toast.makeText(FutureAppointmentActivity.this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            else
            {
                String details;
                // With a barcode key, the text points to the barcode instead of naming the
                // feature.
                if (StringUtils.isNullOrWhiteSpace(myAppt.getBarcodeKey()))
                {
                    details = getString(R.string.wp_futureappointment_checkinonline_completed, _eCheckInName);
                }
                else
                {
                    details = getString(R.string.wp_futureappointment_checkinonline_completed_barcode);
                }
                holder.txtDetails.setText(details);
                holder.txtIcon.setVisibility(View.GONE);
                holder.imgIcon.setImageResource(R.drawable.wp_icon_prep_step_complete);
                holder.action.setBackgroundResource(android.R.color.transparent);
                holder.action.setClickable(false);
            }
        }
        else if (status == Appointment.ECheckInStatus.NotStarted || status == Appointment.ECheckInStatus.InProgress || _showExpireECheckIn)
        {
            // check in not complete
            holder.txtTopic.setText(_eCheckInName);

            @StringRes int icon;
            String details;

            // Any status other than NotStarted, including one that reaches this branch only
            // through _showExpireECheckIn, gets the "continue" wording.
            switch (status)
            {
                case NotStarted:
                    icon = R.string.wp_futureappointment_echeckin_begin;
                    details = getString(R.string.wp_futureappointment_checkinonline_notstarted);
                    break;
                case InProgress:
                default:
                    icon = R.string.wp_futureappointment_echeckin_continue;
                    details = getString(R.string.wp_futureappointment_checkinonline_inprogress, _eCheckInName);
                    break;
            }

            holder.txtDetails.setText(details);
            holder.txtIcon.setText(icon);
            holder.txtIcon.setTextColor(Session.getTintColor());
            holder.imgIcon.setImageResource(R.drawable.wp_icon_check_in_online);
            UiUtil.colorifyDrawable(holder.imgIcon.getDrawable());

            holder.action.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Intent intent = WebCheckInOnlineActivity.makeCheckInOnlineIntent(FutureAppointmentActivity.this, myAppt.getCsn(),
                                                                                                      myAppt.getOrganizationInfo());
                    if (intent != null)
                    {
                        startActivityForResult(intent, REQUEST_CODE_E_CHECK_IN);
                    }
                    else
                    {
                        Toast.makeText(FutureAppointmentActivity.this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        return holder;
    }

    /**
     * Makes the questionnaire sections, if necessary.
     *
     * @param inflater A layout inflater which can be used to inflate the cell.
     * @param theAppointment The appointment being displayed; note that this must be a possible questionnaire recipient.
     * @return The list of FutureAppointmentDetailsViewHolders created, or an empty list if none were created.
     */
    private List<FutureAppointmentDetailsViewHolder> makeQuestionnaireSections(LayoutInflater inflater, Appointment theAppointment)
    {
        List<FutureAppointmentDetailsViewHolder> viewHolders = new ArrayList<>();

        // If any history questionnaires or overall questionnaires exist, parent questionnaires cell
        if (theAppointment.getHistoryQuests().size() > 0 || theAppointment.getQuestionnaires().size() > 0)
        {
            // One cell covers the appointment's own history and general questionnaires. Each
            // surgical case with questionnaires then gets its own cell, using that case's CSN and
            // date.
            FutureAppointmentDetailsViewHolder holder = handleQuestionnaireSection(inflatePrepStepView(inflater),
                                                                                   theAppointment.getCsn(),
                                                                                   getString(R.string.wp_futureappointment_questionnaires_message));
            viewHolders.add(holder);
        }

        // If any surgical cases have questionnaires, create those cells
        for (SurgicalCase surgicalCase : theAppointment.getCases())
        {
            if (surgicalCase.getQuestionnaires().size() > 0)
            {
                FutureAppointmentDetailsViewHolder holder = handleQuestionnaireSection(inflatePrepStepView(inflater),
                                                                                       surgicalCase.getCsn(),
                                                                                       getString(R.string.wp_appointment_surgical_questionnaire_details,
                                                                                                 DateUtil.dateToString(this, surgicalCase.getDate(), DateUtil.DateFormatType.LONG_WITHOUT_YEAR)));
                viewHolders.add(holder);
            }
        }

        return viewHolders;
    }

    /**
     * Handles the logic for the passed in holder during questionnaire section creation.
     *
     * @param myHolder The holder to be manipulated.
     * @param csn The csn of the appointment whose questionnaires will be accessed.
     * @param details The string for the details text view.
     * @return The new holder.
     */
    private FutureAppointmentDetailsViewHolder handleQuestionnaireSection(FutureAppointmentDetailsViewHolder myHolder, @NonNull final String csn, String details)
    {
        String questionnairesName = BaseFeatureType.QUESTIONNAIRES.getName(this);

        myHolder.txtTopic.setText(questionnairesName);
        myHolder.txtDetails.setText(details);
        myHolder.txtIcon.setText(R.string.wp_questionnaires_action);
        myHolder.txtIcon.setTextColor(Session.getTintColor());
        myHolder.imgIcon.setImageResource(R.drawable.wp_icon_questionnaire);
        UiUtil.colorifyDrawable(myHolder.imgIcon.getDrawable());

        myHolder.action.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final Intent intent = WebAppointmentQuestionnairesActivity.makeAppointmentQuestionnairesIntent(FutureAppointmentActivity.this, csn);
                if (intent != null)
                {
                    startActivityForResult(intent, REQUEST_CODE_QUESTIONNAIRES);
                }
                else
                {
                    Toast.makeText(FutureAppointmentActivity.this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
                }
            }
        });

        return myHolder;
    }

    /**
     * Inflates a 'preparation step' view for use in the preparation section of this screen.
     *
     * @param inflater A layout inflater that can be used to inflate the step.
     * @return The holder that has been made for this new prep step.
     */
    private FutureAppointmentDetailsViewHolder inflatePrepStepView(LayoutInflater inflater)
    {
        // attachToRoot is false, so the caller decides whether and where the view is added, for
        // example after a separator.
        View view = inflater.inflate(R.layout.wp_apt_future_appointment_preparation_step, _preparationContainer, false);
        FutureAppointmentDetailsViewHolder holder = new FutureAppointmentDetailsViewHolder(view);
        view.setTag(holder);
        return holder;
    }

    /**
     * Handles conversion of the views passed in to correctly represent an appointment that is confirmable.
     *
     * @param actionContainer View to handle clicks.
     */
    private void handleConfirmableAppt(View actionContainer, ImageView imgIcon, TextView txtIcon, TextView txtTopic, TextView txtDetails)
    {
        txtTopic.setText(R.string.wp_futureappointment_prep_confirm_topic);
        txtTopic.setVisibility(View.VISIBLE);
        txtDetails.setText(CustomStrings.get(this, CustomStrings.StringType.AppointmentConfirmDetails));
        txtDetails.setVisibility(View.VISIBLE);
        imgIcon.setImageResource(R.drawable.wp_icon_confirm);
        txtIcon.setText(R.string.wp_futureappointment_confirm);
        txtIcon.setTextColor(Session.getTintColor());
        txtIcon.setVisibility(View.VISIBLE);

        actionContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                confirmAppointment();
            }
        });

        UiUtil.colorifyDrawable(imgIcon.getDrawable());
    }

    /**
     * Launches the call to confirm the appointment.
     */
    private void confirmAppointment()
    {
        // The appointment is identified to the confirm call by its DAT.
        String[] params = {_theAppointment.getDat()};
        CustomAsyncTask<String> asyncTask = new CustomAsyncTask<>(this, new IAsyncListener<String>()
        {
            @Override
            public void onTaskCompleted(String result)
            {
                // The screen is updated in place rather than reloaded.
                finalizeAppointmentConfirmation();
                didConfirm();
            }

            @Override
            public void onTaskFailed(CallInformation callInformation)
            {
                handleFailedTask(callInformation, false);
            }
        });

        asyncTask.get("confirmAppointment", params);
    }

    private void handleConfirmedAppt(View actionContainer, ImageView imgIcon, TextView txtIcon, TextView txtTopic, TextView txtDetails)
    {
        txtTopic.setText(R.string.wp_futureappointment_prep_confirmed_topic);
        txtTopic.setVisibility(View.VISIBLE);
        txtDetails.setText(R.string.wp_futureappointment_prep_confirmed_details);
        txtDetails.setVisibility(View.VISIBLE);
        imgIcon.setImageResource(R.drawable.wp_icon_prep_step_complete);

        txtIcon.setVisibility(View.GONE);
        // The click listener and the pressed background are removed, so the confirmed row no
        // longer reacts to taps.
        actionContainer.setClickable(false);
        actionContainer.setOnClickListener(null);
        actionContainer.setBackgroundResource(android.R.color.transparent);
    }

    /**
     * Sets up the provider view.
     *
     * @param inflater A layout inflater which can be used to inflate the provider view.
     * @param myAppt The appointment whose provider view is being inflated.
     */
    private void inflateProviderView(LayoutInflater inflater, Appointment myAppt)
    {
        // First, inflate the Provider portion of the cell..
        View providerView = inflater.inflate(R.layout.wp_apt_future_appointment_provider, _providerContainer, false);

        View providerRoot = providerView.findViewById(R.id.wp_provider_root);
        TextView txtName = (TextView)providerView.findViewById(R.id.wp_futureappointmentprovider_name);
        TextView txtDepartment = (TextView)providerView.findViewById(R.id.wp_futureappointmentprovider_department);
        TextView txtType = (TextView)providerView.findViewById(R.id.wp_futureappointmentprovider_type);
        TextView txtArrivalLocation = (TextView)providerView.findViewById(R.id.wp_futureappointmentprovider_arrivallocation);
        ProviderImageView imgProvider = (ProviderImageView)providerView.findViewById(R.id.wp_futureappointmentprovider_photo);

        // The provider card is added only when the provider has a non-blank name.
        if (myAppt.getProvider() != null && !StringUtils.isNullOrWhiteSpace(myAppt.getProvider().getName()))
        {
            if (handleProviderView(myAppt.getProvider(), providerRoot, txtName, txtType, txtDepartment, imgProvider, txtArrivalLocation))
            {
                _providerContainer.addView(providerView);
            }
        }

        // Then, the department..
        RelativeLayout departmentView = (RelativeLayout)inflater.inflate(R.layout.wp_apt_future_appointment_department, _providerContainer, false);
        TextView txtAddress = (TextView)departmentView.findViewById(R.id.wp_futureappointmentdepartment_address);
        TextView txtPhone = (TextView)departmentView.findViewById(R.id.wp_futureappointmentdepartment_phone);
        LinearLayout linPhone = (LinearLayout)departmentView.findViewById(R.id.wp_futureappointmentdepartment_call);
        LinearLayout linDirections = (LinearLayout)departmentView.findViewById(R.id.wp_futureappointmentdepartment_drivingdirections);
        ImageView imgDirections = (ImageView)linDirections.findViewById(R.id.wp_futureappointmentdepartment_drivingdirectionsicon);
        ImageView imgPhone = (ImageView)linPhone.findViewById(R.id.wp_futureappointmentdepartment_callicon);

        _callClinic = (TextView)departmentView.findViewById(R.id.wp_call_clinic);

        String address = "";
        boolean allowLocation = false;

        // In-home visits show no address, which also means no directions button.
        if (!myAppt.isInHomeVisit() && myAppt.getProvider() != null)
        {
            address = myAppt.getProvider().getAddress();
            allowLocation = !StringUtil.isNullOrEmpty(address);
        }

        // Telemedicine visits get no department card, and therefore no call button.
        if (!myAppt.isTelemedicine() && myAppt.getProvider() != null)
        {
            String phoneNumber = myAppt.getProvider().getPhone();
            handleProviderDepartmentView(address, phoneNumber, allowLocation, txtAddress, txtPhone, linPhone, imgPhone, linDirections, imgDirections);

            // if there's no phone or address then we don't need to show the department view at all
            if (!StringUtil.isNullOrEmpty(address) || !StringUtil.isNullOrEmpty(phoneNumber))
            {
                _providerContainer.addView(departmentView);
            }
        }
    }

    /**
     * Updates the provider department view based on the information passed in.
     *
     * @param address The address string to be displayed if necessary.
     * @param phoneNumber The phone number to be displayed if necessary.
     */
    private void handleProviderDepartmentView(final String address,
                                              final String phoneNumber,
                                              boolean allowLocation,
                                              TextView txtAddress,
                                              TextView txtPhone,
                                              View linPhone,
                                              ImageView imgPhone,
                                              LinearLayout linDirections,
                                              ImageView imgDirections)
    {
        if (StringUtil.isNullOrEmpty(address))
        {
            txtAddress.setVisibility(View.GONE);
            linDirections.setVisibility(View.GONE);
        }
        else
        {
            txtAddress.setVisibility(View.VISIBLE);
            txtAddress.setText(address);
            // The coordinates are read from _theAppointment's provider department. A non-empty
            // address here therefore requires that provider and its department to be non-null.
            enableMapDirections(allowLocation,
                                linDirections,
                                txtAddress,
                                address,
                                _theAppointment.getProvider().getDepartment().getArrivalCoordinates().latitude,
                                _theAppointment.getProvider().getDepartment().getArrivalCoordinates().longitude);
        }

        if (StringUtil.isNullOrEmpty(phoneNumber))
        {
            linPhone.setVisibility(View.GONE);
            txtPhone.setVisibility(View.GONE);
        }
        else
        {
            txtPhone.setVisibility(View.VISIBLE);
            txtPhone.setText(phoneNumber);

            // Set up click launcher for our client app
            txtPhone.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // _phoneNumber records the last number dialed from this screen.
                    _phoneNumber = phoneNumber;
                    GenericUtil.makeCall(FutureAppointmentActivity.this, phoneNumber);
                }
            });

            linPhone.setVisibility(View.VISIBLE);
            _callClinic.setTextColor(Session.getTintColor());
            UiUtil.colorifyDrawable(imgPhone.getDrawable());
            linPhone.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    _phoneNumber = phoneNumber;
                    GenericUtil.makeCall(FutureAppointmentActivity.this, phoneNumber);
                }
            });
            linPhone.setContentDescription(this.getString(R.string.wp_futureappointment_accessibility_callbutton, phoneNumber));
        }
    }

    /**
     * Sets up the ui with the right info for a planned location.
     *
     * @param myAppt The appointment whose inpatient location view is being displayed.
     * @param txtName The TextView to display the name of the location in (the organization name if the location has no name).
     * @param txtAddress The TextView to display the address in.
     * @param linAddToCalendar The LinearLayout which serves to add the appointment to the user calendar.
     * @param linMap The LinearLayout that will be used to launch the maps.
     */
    private void handleInpatientLocationView(final Appointment myAppt, TextView txtName, TextView txtAddress, LinearLayout linAddToCalendar, LinearLayout linMap)
    {
        String locName = myAppt.getLocation().getName();
        txtName.setText((StringUtil.isNullOrEmpty(locName)) ? myAppt.getOrganizationInfo().getOrganizationName() : locName);
        enableAddToCalendar(linAddToCalendar);

        GenericUtil.showIfPresent(txtAddress, myAppt.getLocation().getAddressForDisplay());
        // The map button is hidden whenever the address view ended up hidden.
        if (txtAddress.getVisibility() == View.GONE)
        {
            linMap.setVisibility(View.GONE);
        }
        else
        {
            // No coordinates are available for the planned location, so 0.0 is passed for both.
            enableMapDirections(true, linMap, txtAddress, myAppt.getLocation().getAddressForDisplay(), 0.0, 0.0);
        }
    }

    /**
     * Handles the logic which inflates data into the views representing the provider.
     *
     * @param myProvider The provider whose data is being displayed.
     * @param root The root of the provider view being inflated.
     * @param txtName The TextView being set with the provider's name.
     * @param txtType The TextView for the provider type, hidden if we're not in an upcoming admission.
     * @param txtDepartment The TextView being set with the department name provided by the provider object.
     * @param imageView The ProviderImageView representing the provider's photo.
     * @param txtArrivalLocation The TextView for the arrival location.
     * @return True if the provider view should be inflated; otherwise false.
     */
    private boolean handleProviderView(Provider myProvider, View root, TextView txtName, TextView txtType, TextView txtDepartment, ProviderImageView imageView, TextView txtArrivalLocation)
    {
        GenericUtil.showIfPresent(txtName, myProvider.getName());

        if (isUpcomingAdmission())
        {
            // For admissions, a provider without a displayed name gets no card at all.
            if (txtName.getVisibility() != View.VISIBLE)
            {
                return false;
            }

            // We hide text views for upcoming admission.
            txtDepartment.setVisibility(View.GONE);
            txtArrivalLocation.setVisibility(View.GONE);
        }
        else
        {
            // No provider type for non-upcoming admission
            txtType.setVisibility(View.GONE);

            if (!_theAppointment.isTelemedicine())
            {
                GenericUtil.showIfPresent(txtDepartment, myProvider.getDepartmentName());
            }

            if (!_theAppointment.isInHomeVisit())
            {
                Department department = myProvider.getDepartment();
                if (department != null)
                {
                    GenericUtil.showIfPresent(txtArrivalLocation, department.getArrivalLocation());
                }

                // The arrival location is not displayed here.
                txtArrivalLocation.setVisibility(View.GONE);
            }
        }

        // The photo is shown only when it can be loaded. Otherwise the view keeps its layout
        // visibility.
        if (imageView.canLoadProviderImage(myProvider))
        {
            imageView.setVisibility(View.VISIBLE);
            imageView.setProviderImage(myProvider, myProvider.getName());
        }

        return true;
    }

    /**
     * Sets up the E-Check-In barcode, if any.
     *
     * @param inflater A layout inflater that can be used to inflate the layout for the barcode (if necessary).
     * @param myAppt The appointment whose E-Check-In data is being used.
     */
    private void inflateECheckIn(LayoutInflater inflater, Appointment myAppt)
    {
        // The barcode card appears only for barcode check-in, in both the admission and the
        // regular layout.
        if (myAppt.isECheckedInWithBarcode())
        {
            View barcode = inflater.inflate(R.layout.wp_apt_future_appointment_echeckin, _barcodeContainer, false);


            ImageView imgECheckInBarcode = (ImageView)barcode.findViewById(R.id.wp_futureappointmentecheckin_barcode);
            TextView txtPretext = (TextView)barcode.findViewById(R.id.wp_futureappointmentecheckin_pretext);
            TextView txtBarcodeKey = (TextView)barcode.findViewById(R.id.wp_futureappointmentecheckin_barcodekey);

            Bitmap checkInImage = myAppt.getBarcodeBitmap();
            handleECheckIn(myAppt, imgECheckInBarcode, txtPretext, txtBarcodeKey, checkInImage);
            _barcodeContainer.addView(barcode);
            _barcodeRoot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the E-Check-In section.
     *
     * @param theAppointment The appointment whose E-Check-In information you desire to view
     * @param imgECheckInBarcode The image view of the barcode
     * @param txtPretext The pretext
     * @param txtBarcodeKey The barcode key
     * @param checkInImage The bitmap of the image we will display for this E-Check-In
     */
    private void handleECheckIn(final Appointment theAppointment,
                                final ImageView imgECheckInBarcode,
                                TextView txtPretext,
                                TextView txtBarcodeKey,
                                Bitmap checkInImage)
    {
        // With a null image, nothing is set and the barcode views keep their layout defaults.
        if (checkInImage != null)
        {

            // Check if the check in image is square (2D Barcode) or rectangular(1D barcode)
            if (checkInImage.getHeight() == checkInImage.getWidth())
            {
                // A square image is treated as a 2D code and scaled to a fixed side. Adding 0.5f
                // rounds the pixel dimension to the nearest pixel, so 120.6 px gives 121 rather
                // than 120.
                int barcodeSideLength = (int)(getResources().getDimension(R.dimen.wp_appointment_2dbarcodeside) + 0.5f);
                checkInImage = Bitmap.createScaledBitmap(checkInImage, barcodeSideLength, barcodeSideLength, false);
            }
            else
            {
                //cache the old barcode
                final Bitmap oldBarcode = checkInImage;
                // MATCH_PARENT makes the view take the card's width, which the delayed task then
                // reads.
                ViewGroup.LayoutParams temp = imgECheckInBarcode.getLayoutParams();
                temp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                imgECheckInBarcode.setLayoutParams(temp);

                // Scale the 1D barcode by card width
                // width can only be retrieved after layout pass completed so use postDelayed
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int barcodeWidth = imgECheckInBarcode.getWidth();
                        // The same rounding applies to the fixed 1D height.
                        int barcodeHeight = (int)(getResources().getDimension(R.dimen.wp_appointment_1dbarcodeheight) + 0.5f);

                        Bitmap resizedImage = Bitmap.createScaledBitmap(oldBarcode, barcodeWidth, barcodeHeight, false);
                        imgECheckInBarcode.setImageBitmap(resizedImage);
                    }
                }, 50);

            }

            txtPretext.setText(getString(R.string.wp_futureappointment_echeckin, _eCheckInName));
            // Until the delayed task runs, a 1D code is shown at its original size. The task then
            // replaces it with the scaled copy.
            imgECheckInBarcode.setImageBitmap(checkInImage);
            txtBarcodeKey.setText(theAppointment.getBarcodeKey());
        }
    }

    /**
     * General info display. (Future appointment, Front of Card)
     *
     * @param myAppt The appointment used to derive the text.
     */
    private void displayHeaderText(Appointment myAppt)
    {
        // Visit type
        GenericUtil.showIfPresent(_visitTypeText, myAppt.getVisitTypeName(getApplicationContext()));

        // Telemedicine appointments are shown in the device time zone
        TimeZone timeZone = myAppt.isTelemedicine() ? TimeZone.getDefault() : myAppt.getTimeZone();
        // Admissions with a known time show date and time. Everything else gets the full date
        // format.
        DateUtil.DateFormatType timeFormatType = isUpcomingAdmission() && !myAppt.isTimeTbd() ? DateUtil.DateFormatType.FULL_DATE_AND_TIME : DateUtil.DateFormatType.FULL;

        String date = DateUtil.dateToString(this, myAppt.getDate(), timeFormatType, timeZone);
        date = myAppt.isOnDemandVideoVisit() ? "" : date;
        _dateStringText.setText(date);

        displayExtOrgHeader();
    }

    /**
     * Handles creation of views associated with upcoming admissions.
     *
     * @param inflater A layout inflater which can be used to inflate views.
     * @param theAppointment The higher-level admission appointment being displayed.
     */
    private void inflateInpatientLocationCell(LayoutInflater inflater, Appointment theAppointment)
    {
        View inpatientLocationView = inflater.inflate(R.layout.wp_apt_future_appointment_inpatient_location, _inpatientLocationContainer, false);
        TextView txtName = (TextView)inpatientLocationView.findViewById(R.id.wp_future_appointment_inpatient_name);
        TextView txtAddress = (TextView)inpatientLocationView.findViewById(R.id.wp_future_appointment_inpatient_address);
        LinearLayout addToCalendar = (LinearLayout)inpatientLocationView.findViewById(R.id.wp_future_appointment_inpatient_location_addtocalendar);
        LinearLayout map = (LinearLayout)inpatientLocationView.findViewById(R.id.wp_future_appointment_inpatient_location_map);
        handleInpatientLocationView(_theAppointment, txtName, txtAddress, addToCalendar, map);
        _inpatientLocationContainer.addView(inpatientLocationView);
    }

    /**
     * Handles creation of views associated with surgery details.
     *
     * @param inflater A layout inflater which can be used to inflate views.
     * @param notAppointment The appointment whose surgical details are being displayed - do not use _theAppointment, all access to appointment data should occur through this parameter.
     */
    private void inflateSurgeryDetails(LayoutInflater inflater, Appointment notAppointment)
    {
        // Dates are formatted with the application context.
        Context context = getApplicationContext();
        DateUtil.DateFormatType dateFormat = DateUtil.DateFormatType.FULL_WITHOUT_TIME_OR_YEAR;

        for (SurgicalCase curCase : notAppointment.getCases())
        {
            LinearLayout surgeryRoot = (LinearLayout)inflater.inflate(R.layout.wp_apt_future_appointment_surgical_case, _surgeriesContainer, false);
            LinearLayout surgeryDetails = (LinearLayout)surgeryRoot.findViewById(R.id.wp_future_appt_surgery_details);

            View tempBorder = null;

            TextView tvCaseTitle = (TextView)surgeryRoot.findViewById(R.id.wp_future_appt_surgery_title);
            tvCaseTitle.setText(getString(R.string.wp_appointment_surgical_details_title, DateUtil.dateToString(context, curCase.getDate(), dateFormat)));
            tvCaseTitle.setTextColor(Session.getSecondaryHeaderTextColor());

            for (SurgicalProcedure procedure : curCase.getProcedures())
            {
                View procedureLayout = inflater.inflate(R.layout.wp_apt_future_appointment_surgical_case_details, surgeryDetails, false);
                // A separator follows each procedure. The last one stays only when an instruction
                // view follows it.
                tempBorder = inflater.inflate(R.layout.wp_thin_separator, surgeryDetails, false);

                surgeryDetails.addView(procedureLayout);
                surgeryDetails.addView(tempBorder);

                TextView tvProcedureName = (TextView)procedureLayout.findViewById(R.id.wp_future_appointment_procedure_name);
                TextView tvPrimarySurgeon = (TextView)procedureLayout.findViewById(R.id.wp_future_appointment_procedure_detail);
                ProviderImageView primaryPhoto = (ProviderImageView)procedureLayout.findViewById(R.id.wp_future_appointment_primary_surgeon_photo);

                handleSurgicalProcedure(procedure, tvProcedureName, tvPrimarySurgeon, primaryPhoto);
            }

            String instructionString = curCase.getPatientInstructions();
            if (!StringUtils.isNullOrWhiteSpace(instructionString))
            {
                FutureAppointmentInstructionView instructionView = new FutureAppointmentInstructionView(this);
                instructionView.setTitle(getString(R.string.wp_appointment_surgical_instructions));
                instructionView.populate(instructionString, true);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                surgeryDetails.addView(instructionView);
            }
            else if (tempBorder != null)
            {
                // Drop the trailing separator after the last procedure
                surgeryDetails.removeView(tempBorder);
            }

            _surgeriesContainer.addView(surgeryRoot);
        }
    }

    /**
     * Handles creation of all views and logic for time container.
     *
     * @param inflater A layout inflater which can be used to inflate views.
     * @param theAppointment The future appointment being rendered.
     */
    private void inflateTimeCell(LayoutInflater inflater, Appointment theAppointment)
    {
        // The call order fixes the order on screen. In _timeContainer, the time row comes before
        // the wait list row.
        inflateOffer(inflater, theAppointment);
        inflateECheckIn(inflater, theAppointment);
        inflateTime(inflater, theAppointment);
        inflateWaitList(inflater, theAppointment);
    }

    /**
     * Inflates the time view.
     *
     * @param inflater A layout inflater which can be used to inflate views.
     * @param theAppointment The future appointment being rendered.
     */
    private void inflateTime(LayoutInflater inflater, Appointment theAppointment)
    {
        RelativeLayout time = (RelativeLayout)inflater.inflate(R.layout.wp_apt_future_appointment_time, _timeContainer, false);
        TextView timeText = (TextView)time.findViewById(R.id.wp_futureappointmenttime_time);
        View cancel = time.findViewById(R.id.wp_futureappointmenttime_cancel);
        LinearLayout linAddToCalendar = (LinearLayout)time.findViewById(R.id.wp_futureappointmenttime_addtocalendar);
        TextView txtArrivalBy = (TextView)time.findViewById(R.id.wp_futureappointmenttime_arrivaltime);
        TextView txtDuration = (TextView)time.findViewById(R.id.wp_futureappointmenttime_duration);
        ImageView imgReasonIcon = (ImageView)time.findViewById(R.id.wp_futureappointmenttime_arrivalreasonicon);
        ImageView imgCancel = (ImageView)cancel.findViewById(R.id.wp_futureappointmenttime_cancelicon);
        TextView txtCancel = (TextView)time.findViewById(R.id.wp_futureappointment_changeappttext);
        View arrival = time.findViewById(R.id.wp_futureappointmenttime_arrival);

        // Kept so the cancel view can be updated after confirmation or hidden for external appointments.
        _cancelView = cancel;
        handleTimeView(theAppointment, timeText, cancel, imgCancel, txtCancel, linAddToCalendar, txtArrivalBy, imgReasonIcon, txtDuration, arrival);
        _timeContainer.addView(time);
    }

    /**
     * Sets up offers.
     *
     * @param inflater A layout inflater which can be used to inflate views.
     * @param theAppointment The future appointment being rendered.
     */
    private void inflateOffer(LayoutInflater inflater, Appointment theAppointment)
    {

        Offer myOffer = getOffer(theAppointment);
        if (myOffer != null)
        {
            View offerView = inflater.inflate(R.layout.wp_apt_offer_cell, _offerContainer, false);
            OffersViewHolder holder = new OffersViewHolder(offerView);
            offerView.setTag(holder);
            handleOfferView(myOffer, inflater, holder);
            _offerContainer.addView(offerView);
            _offersView = offerView;

            // The offer is marked as viewed in the interestedInOffer/declineOffer listeners.
        }
    }

    /**
     * Sets up the wait list row.
     *
     * @param inflater A layout inflater which can be used to inflate views.
     * @param theAppointment The future appointment being rendered.
     */
    private void inflateWaitList(LayoutInflater inflater, Appointment theAppointment)
    {
        if (_autoWaitListAvailable)
        {
            RelativeLayout waitList = (RelativeLayout)inflater.inflate(R.layout.wp_apt_future_appointment_wait_list, _timeContainer, false);
            _rootWaitListView = waitList;

            Offer myOffer = getOffer(theAppointment);
            // An Active top offer hides the row. A successful decline shows it again.
            if (myOffer != null && myOffer.getStatus() == Offer.OfferStatus.Active)
            {
                waitList.setVisibility(View.GONE);
            }
            // The row is added only when either the add or the remove state applies.
            if (resetWaitList(theAppointment, waitList))
            {
                _timeContainer.addView(waitList);
            }
        }
    }

    /**
     * Manages the state of the wait list view to get it placed in the right state(Pop on, Pop off, hidden)
     *
     * @param myAppt The appointment
     * @param root The root of the wait list view
     * @return True to inflate the view, otherwise we hide it.
     */
    private boolean resetWaitList(final Appointment myAppt, final RelativeLayout root)
    {
        TextView txtTopic = (TextView)root.findViewById(R.id.wp_futureappointmentwaitlist_topic);
        TextView txtDetails = (TextView)root.findViewById(R.id.wp_futureappointmentwaitlist_details);
        TextView txtIcon = (TextView)root.findViewById(R.id.wp_futureappointmentwaitlist_icontext);
        ImageView imgIcon = (ImageView)root.findViewById(R.id.wp_futureappointmentwaitlist_icon);
        ProgressBar callingService = (ProgressBar)root.findViewById(R.id.wp_futureappointmentwaitlist_callingService);
        LinearLayout linAction = (LinearLayout)root.findViewById(R.id.wp_futureappointmentwaitlist_actionbutton);

        boolean isOnWaitlist = myAppt.isOnWaitList();
        boolean addable = myAppt.isAddableToWaitList();
        String topic;
        String details;
        String icon;
        int imgRes;
        boolean enabled;

        // Two states: add (not on the list and addable) or remove (on the list). When neither
        // applies, the row is hidden and false is returned.
        if (isOnWaitlist || addable)
        {
            if (!isOnWaitlist && addable)
            {
                topic = getString(R.string.wp_futureappointment_waitlist_topictext_add);
                details = getString(R.string.wp_futureappointment_waitlist_detailstext_add);
                icon = getString(R.string.wp_futureappointment_waitlist_icontext_add);
                imgRes = R.drawable.wp_icon_wait_list_add;
                enabled = true;
            }
            else
            {
                topic = getString(R.string.wp_futureappointment_waitlist_topictext_remove);
                details = getString(R.string.wp_futureappointment_waitlist_detailstext_remove);
                icon = getString(R.string.wp_futureappointment_waitlist_icontext_remove);
                imgRes = R.drawable.wp_icon_wait_list_remove;
                // Removal is enabled only with UPDATEWAITLIST. Otherwise the action is hidden but
                // the text still shows.
                if (!Session.isFeatureEnabled("UPDATEWAITLIST"))
                {
                    enabled = false;
                }
                else
                {
                    enabled = true;
                }
            }

            handleWaitListView(txtTopic, topic, txtDetails, details, txtIcon, icon, imgIcon, imgRes, enabled, linAction, myAppt, root, callingService);
            return true;
        }
        else
        {
            root.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * Makes call to the server to add/remove an appointment from a user's waitlist.
     *
     * @param myAppt our appointment
     * @param root The root of the wait list view.
     * @param txtIcon The icon text view
     * @param imgIcon The icon of our view
     * @param linAction the button for the appointment.
     * @param callingService the view to be displayed while needed
     * @param isOnWaitlist if true the appointment is on the wait list
     */
    private void makeWaitListCall(final Appointment myAppt, final RelativeLayout root, final TextView txtIcon, final ImageView imgIcon, final LinearLayout linAction, final ProgressBar callingService, final boolean isOnWaitlist)
    {
        // The click listener is removed and the spinner shown so no second request can start while
        // this one runs. resetWaitList restores the listener afterwards.
        linAction.setOnClickListener(null);
        txtIcon.setVisibility(View.GONE);
        imgIcon.setVisibility(View.GONE);
        callingService.setVisibility(View.VISIBLE);

        CustomAsyncTask<String> asyncTask = new CustomAsyncTask<>(this, new IAsyncListener<String>()
        {
            @Override
            public void onTaskCompleted(String result)
            {
                _autoWaitListResponse = new AutoWaitListResponse();
                try
                {
                    _autoWaitListResponse.parse(XmlUtil.getParser(result), "AddAppointmentToWaitListResponse");
                }
                catch (XmlPullParserException | IOException ex)
                {
                    handleFailedTask(new CallInformation(ex), false);
                    if (!resetWaitList(myAppt, root))
                    {
                        root.setVisibility(View.GONE);
                    }
                    return;
                }

                if (!_autoWaitListResponse.isSuccess())
                {

                    if (isOnWaitlist)
                    {
                        displayOkAlert(R.string.wp_futureappointment_waitlist_remove_errortext);
                    }
                    else
                    {
                        displayOkAlert(R.string.wp_futureappointment_waitlist_add_errortext);
                    }
                }
                else
                {
                    // The local flag flips only when the server reports success. resetWaitList
                    // then redraws the row in the other state.
                    myAppt.setIsOnWaitList(!myAppt.isOnWaitList());
                }

                if (!resetWaitList(myAppt, root))
                {
                    root.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInformation)
            {
                handleFailedTask(callInformation, false);
                if (!resetWaitList(myAppt, root))
                {
                    root.setVisibility(View.GONE);
                }
            }
        });
        // An inline spinner is used instead of a blocking dialog.
        asyncTask.setShowDialog(false);
        asyncTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);

        try
        {
            CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2014_Service);
            serializer.startDocument();
            serializer.startTag(ADD_APPOINTMENT_TO_WAIT_LIST_REQUEST);
            serializer.writeTag(ADD_APPOINTMENT_TO_WAIT_LIST_REQUEST_CSN_TAG, _theAppointment.getCsn());
            if (isOnWaitlist)
            {
                // The AddRemove tag carries WaitListTagValue numbers: 2 removes, 1 adds.
                serializer.writeTag(ADD_APPOINTMENT_TO_WAIT_LIST_REQUEST_ADDREMOVE_TAG, String.valueOf(WaitListTagValue.Remove.getValue()));
            }
            else
            {
                serializer.writeTag(ADD_APPOINTMENT_TO_WAIT_LIST_REQUEST_ADDREMOVE_TAG, String.valueOf(WaitListTagValue.Add.getValue()));
            }
            serializer.endTag(ADD_APPOINTMENT_TO_WAIT_LIST_REQUEST);
            serializer.endDocument();
            asyncTask.post(ADD_APPOINTMENT_TO_WAIT_LIST_REQUEST_NAME, serializer.toString(), Session.getPatientIndex());
        }
        catch (IOException ex)
        {
            // A serialization failure is reported with the same message as a refusal from the
            // server.
            if (isOnWaitlist)
            {
                displayOkAlert(R.string.wp_futureappointment_waitlist_remove_errortext);
            }
            else
            {
                displayOkAlert(R.string.wp_futureappointment_waitlist_add_errortext);
            }
            if (!resetWaitList(myAppt, root))
            {
                root.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles clicks and phrasing text for the wait list row.
     *
     * @param txtTopic The topic of the view
     * @param topic String value of the topic
     * @param txtDetails The details textview of the view
     * @param details The string value of the details
     * @param txtIconText The text value of the action button
     * @param iconText String value of the action button
     * @param imgIcon The action of our view
     * @param imgIconRes The resource of the icon
     * @param clickable If the image is enabled or not
     * @param action the button for the appointment.
     * @param myAppt our appointment objects
     */
    private void handleWaitListView(final TextView txtTopic, final String topic, final TextView txtDetails, final String details, final TextView txtIconText, final String iconText, final ImageView imgIcon, final int imgIconRes, boolean clickable, final LinearLayout action, final Appointment myAppt, final RelativeLayout root, final ProgressBar callingService)
    {
        GenericUtil.showIfPresent(txtTopic, topic);
        GenericUtil.showIfPresent(txtDetails, details);

        if (clickable)
        {
            action.setVisibility(View.VISIBLE);
            txtIconText.setVisibility(View.VISIBLE);
            imgIcon.setVisibility(View.VISIBLE);
            callingService.setVisibility(View.GONE);

            if (GenericUtil.showIfPresent(txtIconText, iconText))
            {
                txtIconText.setTextColor(Session.getTintColor());
            }

            imgIcon.setImageResource(imgIconRes);
            UiUtil.colorifyDrawable(imgIcon.getDrawable());

            action.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Adding goes straight to the server. Removal asks for confirmation first.
                    if (!myAppt.isOnWaitList() && myAppt.isAddableToWaitList())
                    {
                        makeWaitListCall(myAppt, root, txtIconText, imgIcon, action, callingService, myAppt.isOnWaitList());
                        return;
                    }

                    int dialogText = R.string.wp_futureappointment_waitlist_confirmation_dialog;
                    int dialogTitle = R.string.wp_futureappointment_waitlist_confirmation_title;
                    int getOff = R.string.wp_futureappointment_waitlist_confirmation_getoffbutton;
                    int stay = R.string.wp_futureappointment_waitlist_confirmation_staybutton;

                    // No dialog is built once the activity is finishing.
                    if (!isFinishing())
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(FutureAppointmentActivity.this);
                        builder.setMessage(getString(dialogText))
                               .setPositiveButton(getOff, new DialogInterface.OnClickListener()
                               {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which)
                                   {
                                       dialog.dismiss();
                                       makeWaitListCall(myAppt, root, txtIconText, imgIcon, action, callingService, myAppt.isOnWaitList());
                                   }
                               })
                               .setNegativeButton(stay, new DialogInterface.OnClickListener()
                               {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which)
                                   {
                                       dialog.dismiss();
                                       stayOnWaitList();
                                   }
                               })
                               .setOnCancelListener(new DialogInterface.OnCancelListener()
                               {
                                   @Override
                                   public void onCancel(DialogInterface dialog)
                                   {
                                       nothingClicked();
                                   }
                               });


                        if (dialogTitle > 0)
                        {
                            builder.setTitle(dialogTitle);
                        }
                        else
                        {
                            builder.setTitle("");
                        }

                        AlertDialog dialog = builder.create();

                        // show() can throw BadTokenException when the window is gone. The dialog
                        // is then cancelled instead.
                        try
                        {
                            dialog.show();
                        }
                        catch (WindowManager.BadTokenException ex)
                        {
                            dialog.cancel();
                        }
                    }
                }
            });
        }
        else
        {
            action.setVisibility(View.GONE);
            action.setOnClickListener(null);
        }
    }

    /**
     * Handling offers
     *
     * @param myOffer The offer itself.
     * @param inflater Inflater for our view.
     * @param offerHolder the Offer holder.
     */
    private void handleOfferView(Offer myOffer, LayoutInflater inflater, OffersViewHolder offerHolder)
    {
        OfferDisplayManager.handleStatus(this, offerHolder, myOffer, 0, this);
    }

    /**
     * Returns an offer for the appointment
     */
    private Offer getOffer(Appointment theAppointment)
    {
        WaitListEntry waitListEntry = theAppointment.getWaitListEntry();
        if (waitListEntry != null)
        {
            List<Offer> offers = waitListEntry.getOffers();
            if (offers != null && offers.size() > 0)
            {
                // This sorts the entry's own list in place, so other readers see that order too.
                // The first element after sorting is the offer shown.
                Collections.sort(offers); // This will sort it by increasing order
                return offers.get(0);
            }
        }
        return null;
    }

    /**
     * Handles surgeries.
     *
     * @param procedure The surgical procedure.
     * @param txtProcedureName The TextView for the name of the procedure.
     * @param txtPrimarySurgeon The TextView for the primary surgeon's name.
     * @param photoView The ProviderImageView for the surgeon's photo, hidden if N/A.
     */
    private void handleSurgicalProcedure(SurgicalProcedure procedure, TextView txtProcedureName, TextView txtPrimarySurgeon, ProviderImageView photoView)
    {
        // The primary surgeon must be non-null, because its name goes straight into the text.
        Provider primarySurgeon = procedure.getPrimarySurgeon();

        txtProcedureName.setText(procedure.getName());
        txtPrimarySurgeon.setText(getString(R.string.wp_appointment_primary_surgeon_for_procedure, primarySurgeon.getName()));

        if (photoView.canLoadProviderImage(primarySurgeon))
        {
            photoView.setProviderImage(primarySurgeon, null);
        }
        else
        {
            photoView.setVisibility(View.GONE);
        }
    }

    /**
     * Handles time viewing.
     *
     * @param myAppt The appointment being used.
     * @param txtTime The time view.
     * @param vwCancel The cancel or reschedule view.
     * @param imgCancel The icon for cancel or reschedule.
     * @param txtCancel The text for cancel or reschedule.
     * @param linAddToCalendar The add to calendar view.
     * @param txtArrivalTime The arrival time view.
     * @param imgArrivalReasonIcon The arrival time icon.
     * @param txtDuration The duration view.
     * @param arrival The arrival view.
     */
    private void handleTimeView(final Appointment myAppt,
                                TextView txtTime,
                                View vwCancel,
                                ImageView imgCancel,
                                TextView txtCancel,
                                LinearLayout linAddToCalendar,
                                TextView txtArrivalTime,
                                ImageView imgArrivalReasonIcon,
                                TextView txtDuration,
                                View arrival)
    {
        String duration = getApptDurationString(myAppt);

        boolean isCancelable = AppointmentService.isAppointmentCancelable(myAppt);
        boolean isReschedulable = isAppointmentReschedulable(myAppt);
        boolean isCalendarReady = isAppointmentCalendarReady(myAppt);

        //Check the appointment for arrival times
        boolean hasValidArrivalInfo = AppointmentDisplayManager.shouldDisplayArrivalTime(myAppt);
        if (hasValidArrivalInfo)
        {
            String arrivalByText = AppointmentDisplayManager.getArrivalByString(this, myAppt);
            final String earlyArrivalReason = myAppt.getEarlyArrivalReason();
            GenericUtil.showIfPresent(txtArrivalTime, arrivalByText);

            if (!StringUtil.isNullOrEmpty(earlyArrivalReason)
                    && !StringUtil.isNullOrEmpty(arrivalByText))
            {
                imgArrivalReasonIcon.setVisibility(View.VISIBLE);
                final String finalArrivalByText = arrivalByText;
                arrival.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        displayOkAlert(earlyArrivalReason, finalArrivalByText, false);
                    }
                });

                UiUtil.colorifyDrawable(imgArrivalReasonIcon.getDrawable());
            }
        }
        else
        {
            // Without arrival info, the time becomes the row's main line and gets the title style.
            txtTime.setTextAppearance(this, R.style.WP_Text_Title3);
            txtTime.setTextColor(UiUtil.getColorFromAttribute(this, android.R.attr.textColorPrimary));
        }

        //Always display time - if a time exists
        GenericUtil.showIfPresent(txtTime, AppointmentDisplayManager.getTimeTextForFutureAppointmentWithStartLabel(this, myAppt));

        GenericUtil.showIfPresent(txtDuration, duration);

        // With both actions allowed, a chooser opens. Its item order must match the switch: 0 is
        // reschedule, 1 is cancel.
        if (isCancelable && isReschedulable)
        {
            txtCancel.setText(R.string.wp_futureappointment_rescheduleorcancelbutton);
            txtCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wp_future_appt_icon_text_size_small));
            txtCancel.setTextColor(Session.getTintColor());
            imgCancel.setImageResource(R.drawable.wp_icon_change_appointment);
            vwCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FutureAppointmentActivity.this);
                    String[] selectionOptions = {getString(R.string.wp_futureappointment_rescheduletitle), getString(R.string.wp_cancelappt_cancelbutton)};
                    builder.setTitle(R.string.wp_futureappointmentchangeappt_title)
                           .setItems(selectionOptions, new DialogInterface.OnClickListener()
                           {
                               public void onClick(DialogInterface dialog, int which)
                               {
                                   switch (which)
                                   {
                                       case 0: //Reschedule
                                           rescheduleClicked();
                                           break;
                                       case 1: //Cancel
                                           cancelClicked();
                                           break;
                                   }
                                   dialog.dismiss();
                               }
                           });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }

            });
            UiUtil.colorifyDrawable(imgCancel.getDrawable());
        }
        else if (isReschedulable)
        {
            txtCancel.setText(R.string.wp_futureappointment_reschedulebutton);
            txtCancel.setTextColor(Session.getTintColor());
            imgCancel.setImageResource(R.drawable.wp_icon_change_appointment);
            vwCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    rescheduleClicked();
                }

            });
            UiUtil.colorifyDrawable(imgCancel.getDrawable());
        }
        else if (isCancelable)
        {
            txtCancel.setText(R.string.wp_futureappointment_cancel);
            txtCancel.setTextColor(Session.getTintColor());
            imgCancel.setImageResource(R.drawable.wp_icon_cancel);
            vwCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    cancelClicked();
                }
            });
            UiUtil.colorifyDrawable(imgCancel.getDrawable());
        }
        else
        {
            vwCancel.setVisibility(View.GONE);
        }

        // No add to calendar button for on-demand video visits
        if (isCalendarReady && !_theAppointment.isOnDemandVideoVisit())
        {
            enableAddToCalendar(linAddToCalendar);
        }
        else
        {
            linAddToCalendar.setVisibility(View.GONE);
        }
    }

    /**
     * Handles click for the add to calendar view.
     *
     * @param action The action button in which we will handle the click for this..
     */
    private void enableAddToCalendar(LinearLayout action)
    {
        // The layout must have an ImageView as child 0 and a TextView as child 1. Any other order
        // throws ClassCastException.
        ImageView img = (ImageView)action.getChildAt(0);
        TextView txt = (TextView)action.getChildAt(1);
        int tintColor = Session.getTintColor();
        txt.setTextColor(tintColor);

        UiUtil.colorifyDrawable(img.getDrawable());

        action.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(FutureAppointmentActivity.this);
                String[] selectionOptions = {getString(R.string.wp_futureappointment_alert_addtocalendar_details), getString(R.string.wp_futureappointment_alert_addtocalendar_summary)};
                builder.setTitle(R.string.wp_futureappointment_addtocalendar)
                       .setItems(selectionOptions, new DialogInterface.OnClickListener()
                       {
                           public void onClick(DialogInterface dialog, int which)
                           {
                               // _theAppointment is read at click time, so the latest reloaded
                               // data is used.
                               Appointment myAppointment = _theAppointment;
                               switch (which)
                               {
                                   case 0: //details
                                       launchCalendarForAppointment(myAppointment, true);
                                       break;
                                   case 1: //No details
                                       launchCalendarForAppointment(myAppointment, false);
                                       break;
                               }
                               dialog.dismiss();
                           }
                       });

                AlertDialog selectState = builder.create();
                selectState.show();
            }
        });
    }

    /**
     * Handles click for the driving directions map.
     *
     * @param action The action button in which we will handle the click for this..
     * @param address The address of our appointment
     */
    private void enableMapDirections(boolean allowed,
                                     final LinearLayout action,
                                     TextView txtAddress,
                                     final String address,
                                     final Double lat,
                                     final Double lng)
    {
        // Directions need both the caller's flag and the DRIVINGDIRECTIONS security point.
        if (allowed && Session.getCurrentPatient().hasSecurityPoint("DRIVINGDIRECTIONS"))
        {
            ImageView img = (ImageView)action.getChildAt(0);
            TextView txt = (TextView)action.getChildAt(1);
            int tintColor = Session.getTintColor();
            txt.setTextColor(tintColor);

            UiUtil.colorifyDrawable(img.getDrawable());

            action.setVisibility(View.VISIBLE);
            action.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    GenericUtil.getDirectionsToAddress(FutureAppointmentActivity.this, address, "for future appointment", v, lat, lng);
                }

            });
            action.setContentDescription(this.getString(R.string.wp_futureappointment_accessibility_mapbutton, address));
        }
        else
        {
            action.setVisibility(View.GONE);
            // With the directions button hidden, the address text itself is made important for
            // accessibility.
            txtAddress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }

    /**
     * Displays a progress indicator to show to the user.
     */
    private void showLoadingIndicator()
    {
        _loadingView.setVisibility(View.VISIBLE);
        _scrollView.setVisibility(View.GONE);
    }

    /**
     * Hides a progress indicator that was shown to the user.
     */
    private void hideLoadingIndicator()
    {
        _loadingView.setVisibility(View.GONE);
        _scrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the instruction section, if necessary.
     *
     * @param inflater A LayoutInflater that can be used to inflate the instruction cell.
     * @param needSeparator Whether a separator must be added before the instruction text.
     * @return true if the instruction text was added to the view, otherwise false.
     */
    private boolean inflateInstructionsView(LayoutInflater inflater, boolean needSeparator)
    {
        String instructionText;
        boolean isHTML;

        // Possible instructions in order of priority.
        if (_theAppointment.isSurgery())
        {
            // Surgeries always use the fixed text, whatever instructions the appointment carries.
            isHTML = false;
            instructionText = getString(R.string.wp_futureappointment_surgeryinstructions);
        }
        else if (!StringUtils.isNullOrWhiteSpace(_theAppointment.getHtmlPatientInstruction()))
        {
            isHTML = true;
            instructionText = _theAppointment.getHtmlPatientInstruction();
        }
        else if (!StringUtils.isNullOrWhiteSpace(_theAppointment.getPatientInstruction()))
        {
            isHTML = false;
            // Plain text is trimmed. HTML is passed through as it is.
            instructionText = _theAppointment.getPatientInstruction().trim();
        }
        else
        {
            isHTML = false;
            instructionText = "";
        }

        // If there are instructions to display
        if (!StringUtils.isNullOrWhiteSpace(instructionText))
        {
            // Inflate the appropriate separator.
            if (needSeparator)
            {
                inflater.inflate(R.layout.wp_thin_separator, _preparationContainer);
            }

            // And then the instructions.
            FutureAppointmentInstructionView instructionView = new FutureAppointmentInstructionView(this);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            instructionView.populate(instructionText, isHTML);
            _preparationContainer.addView(instructionView, layoutParams);

            return true;
        }

        return false;
    }

    /**
     * Creates an intent for use with this activity.
     *
     * @param context The context to use to create the intent.
     * @param myAppt The appointment to place into the intent.
     * @return The created intent.
     */
    public static Intent makeIntent(Context context, Appointment myAppt)
    {
        Intent intent = new Intent(context, FutureAppointmentActivity.class);
        // onCreate uses this parcelled appointment directly unless its CSN is blank.
        intent.putExtra(EXTRAS_APPOINTMENT, myAppt);
        return intent;
    }

    /**
     * Creates an intent for use with this activity using only a CSN.
     *
     * @param context The context to use to create the intent.
     * @param csn The CSN of the appointment being brought up.
     * @return The created intent, or null if failed to create the intent.
     */
    public static Intent makeIntent(Context context, String csn)
    {
        return makeIntent(context, csn, false, false);
    }

    /**
     * Creates an intent for use with this activity using only a CSN and whether the csn is encrypted.
     *
     * @param context The context to use to create the intent.
     * @param csn The CSN of the appointment being brought up.
     * @param isCSNEncrypted If the CSN is an encrypted CSN
     * @param isScheduled The scheduled flag passed to the activity.
     *
     * @return The created intent, or null if the CSN is empty.
     */
    public static Intent makeIntent(Context context, String csn, boolean isCSNEncrypted, boolean isScheduled)
    {
        // An empty CSN gives null, which callers must check.
        if (StringUtil.isNullOrEmpty(csn))
        {
            return null;
        }

        Intent intent = new Intent(context, FutureAppointmentActivity.class);
        intent.putExtra(EXTRAS_CSN, csn);
        intent.putExtra(EXTRAS_IS_ENCRYPTED, isCSNEncrypted);
        intent.putExtra(EXTRAS_SCHEDULED, isScheduled);
        return intent;
    }

    /**
     * Creates an intent for use with this activity, returning null if the feature is not available.
     *
     * @param context The context to use to create the intent.
     * @param feature The value passed to the security point check.
     * @param csn The CSN of the appointment being brought up.
     * @return The created intent, or null if unable to create the intent.
     */
    public static Intent makeIntent(Context context, final int feature, final String csn)
    {
        // Returns null unless one of SECURITY_POINTS is enabled for this feature value.
        if (!Session.areAnyOfFeaturesEnabled(SECURITY_POINTS, feature))
        {
            return null;
        }

        return makeIntent(context, csn);
    }

    /**
     * Creates an intent for use with this activity using a CSN and its organization.
     *
     * @param context The context to use to create the intent.
     * @param csn The CSN of the appointment being brought up.
     * @param isCSNEncrypted If the CSN is an encrypted CSN.
     * @param orgId The organization id of the appointment.
     * @param isExternal If this appointment is external.
     *
     * @return The created intent.
     */
    public static Intent makeIntent(Context context, String csn, boolean isCSNEncrypted, String orgId, boolean isExternal)
    {
        Intent intent = new Intent(context, FutureAppointmentActivity.class);
        intent.putExtra(EXTRAS_CSN, csn);
        intent.putExtra(EXTRAS_IS_ENCRYPTED, isCSNEncrypted);
        intent.putExtra(EXTRAS_ORGID, orgId);
        // This overload sets no scheduled flag and stores isExternal as a String.
        intent.putExtra(EXTRAS_IS_EXTERNAL, String.valueOf(isExternal));
        return intent;
    }

    /**
     * Gets the duration of the appointment as a string to be displayed.
     *
     * @param myAppt The appointment to use in deriving the duration string.
     * @return The text to be displayed, or null if there is no duration to display or no duration is to be displayed.
     */
    private String getApptDurationString(Appointment myAppt)
    {
        boolean durationDisplayable = myAppt.isDurationDisplayable();

        if (durationDisplayable && !myAppt.isSurgery() && !myAppt.isOnDemandVideoVisit())
        {
            int duration = myAppt.getDurationMinutes();

            // Example: 45 minutes gives the duration string with "45". Zero or negative gives
            // null, so no duration text is set.
            if (duration > 0)
            {
                return getString(R.string.wp_futureappointmenttime_duration, Integer.toString(duration));
            }
        }

        return null;
    }

    /**
     * Asks the copay question; on yes, opens bill payment.
     */
    private void showCopayAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.wp_futureappointment_copayworkquestion))
               .setPositiveButton(R.string.wp_futureappointment_copaypopupyes, new DialogInterface.OnClickListener()
               {
                   @Override
                   public void onClick(DialogInterface dialog, int which)
                   {
                       startBillPaymentActivity();
                   }
               })
               .setNegativeButton(R.string.wp_futureappointment_copaypopupno, new DialogInterface.OnClickListener()
               {
                   @Override
                   public void onClick(DialogInterface dialog, int which)
                   {
                       dialog.cancel();
                   }
               })
               .setTitle(R.string.wp_futureappointment_copayworkquestiontitle);
        builder.create().show();

    }

    private void startBillPaymentActivity()
    {
        Intent intent = new Intent(this, BillPaymentActivity.class);
        // The payment context travels as an enum ordinal, so the reader must map it back using the
        // same enum order.
        intent.putExtra("PaymentContext", BillingUtils.PaymentContext.VISIT_PAYMENT.ordinal());
        intent.putExtra("SelectedAppt", _theAppointment);
        startActivityForResult(intent, REQUEST_CODE_COPAY_PAYMENT);
    }

    //region Alerts handling
    @Override
    protected void yesClicked()
    {
        // Confirming the cancel stops the pending init request. If a valid session was already
        // returned, a hangup is sent for its video visit key. Both outcomes of the hangup are
        // ignored.
        if (_initVideoRequest != null)
        {
            _initVideoRequest.cancel(true);
            _initVideoRequest = null;
        }
        if (_videoResponse != null && _videoResponse.isValid())
        {
            TelemedicineUtil.sendHangupRequest(this, _videoResponse.getVideoVisitKey(), _theAppointment.getDat(), new IAsyncListener<String>()
            {
                @Override
                public void onTaskCompleted(String result)
                {
                }

                @Override
                public void onTaskFailed(CallInformation callInformation) throws Throwable
                {
                }
            }, _theAppointment.isExternal(), _theAppointment.getOrganizationInfo().getOrganizationID());
        }
        this.resetSpinnerAndButtons();
        _videoAlertDisplayed = false;
        if (_shouldFinish)
        {
            finish();
        }
    }

    @Override
    protected void noClicked()
    {
        // Answering no means keep waiting. If the init response arrived while the dialog was up,
        // it is processed now.
        _videoAlertDisplayed = false;
        if (_videoResponse != null)
        {
            _initVideoRequest = null;
            processVideoResponse();
            resetSpinnerAndButtons();
        }
        _shouldFinish = false;
    }

    @Override
    protected void nothingClicked()
    {
        // Dismissing the dialog counts as no. This is also reached when the wait list removal
        // dialog is cancelled. With no stored video response, that only clears the two flags.
        noClicked();
    }

    @Override
    public void onBackPressed()
    {
        // Back does not leave while an init request is outstanding; it asks about cancelling
        // instead.
        if (_initVideoRequest != null)
        {
            _videoAlertDisplayed = true;
            displayYesNoAlert(R.string.wp_futureappointment_cancelvideotext, R.string.wp_futureappointment_cancelvideotitle, R.string.wp_futureappointment_cancelvideoyes, R.string.wp_futureappointment_cancelvideono);
        }
        else
        {
            super.onBackPressed();
        }
    }
    //endregion

    /**
     * This processes the video response and what the patient should do next.
     */
    private void processVideoResponse()
    {
        // Callers invoke this only while _videoResponse is set, and every path ends with it
        // cleared. A valid response starts the visit. Otherwise the message depends on whether the
        // appointment or the response says joining is allowed.
        if (_videoResponse.isValid())
        {
            // After an earlier full-conference attempt, the banner and button text are switched
            // back before joining.
            if (_conferenceFull)
            {
                _conferenceFull = false;
                resetBannerAndButton(false);
            }
            System.gc(); // Free memory before starting the video visit.
            startActivityForResult(VidyoVisitActivity.makeIntent(FutureAppointmentActivity.this, _theAppointment, _videoResponse), REQUEST_CODE_VIDEO_CONFERENCE);
        }
        else if (_theAppointment.canJoinVideoVisit() || _videoResponse.canJoinVideoVisit())
        {
            if (_videoResponse.getError().getErrorID() == VideoError.VideoErrorID.PatientAlreadyConnected)
            {
                displayOkAlert(R.string.wp_videovisit_alreadyconnected_msg, R.string.wp_videovisit_errortitle, false);
            }
            else if (_videoResponse.getCannotJoinReason() == InitVideoResponse.TelemedicineCannotJoinReason.CONFERENCE_FULL)
            {
                resetBannerAndButton(true);
                showConferenceFullAlert(getString(R.string.wp_futureappointment_conferencefull_message_alert));
                _conferenceFull = true;
            }
            else
            {
                displayOkAlert(R.string.wp_videovisit_errormsg, R.string.wp_videovisit_errortitle, false);
            }
        }
        else if (_videoResponse.getCannotJoinReason() == InitVideoResponse.TelemedicineCannotJoinReason.ECHECK_IN_INCOMPLETE)
        {
            resetSpinnerAndButtons();
            showECheckinAlertHelper();
        }
        else if (_videoResponse.getCannotJoinReason() == InitVideoResponse.TelemedicineCannotJoinReason.CONFERENCE_FULL)
        {
            resetSpinnerAndButtons();
            showConferenceFullAlert(getString(R.string.wp_futureappointment_conferencefull_message_alert));
            resetBannerAndButton(true);
            _conferenceFull = true;
        }
        else
        {
            displayOkAlert(R.string.wp_futureappointment_videocheckok, R.string.wp_futureappointment_videochecktitle, false);
        }

        // Reset the modal UI on return from the failure case.
        resetSpinnerAndButtons();

        _videoResponse = null;
    }

    /**
     * This triggers an alert asking the user if they want to go to E-Checkin now.
     */
    private void showECheckinAlert(String message, boolean yesNo)
    {
        String yes = getString(R.string.wp_futureappointment_goto_echeckin, _eCheckInName);
        String no = getString(R.string.wp_futureappointment_notnow_echeckin);
        String title = getString(R.string.wp_futureappointment_echeckin_title, _eCheckInName);

        // The two-button form leads into check-in. The helper passes false when in-app check-in is
        // unavailable, which shows a single OK.
        if (yesNo)
        {
            DialogUtil.showYesNoDialog(this, title, message, yes, no, new ECheckInDialogButtonClickListener());
        }
        else
        {
            DialogUtil.showOkDialog(this, title, message);
        }
    }

    private void showConferenceFullAlert(String detailMessage)
    {
        DialogUtil.showOkDialog(this, getString(R.string.wp_futureappointment_conferencefull_title), detailMessage);
    }

    /**
     * This will make a call to the service that will then execute the video call
     */
    private void startVideoCall()
    {
        // The connecting view stays up until resetSpinnerAndButtons hides it.
        _loadingMessageView.setVisibility(View.VISIBLE);
        _initVideoRequest = TelemedicineUtil.initVideoRequest(this, new IAsyncListener<String>()
                                                              {
                                                                  @Override
                                                                  public void onTaskCompleted(String result)
                                                                  {
                                                                      // If the cancel dialog is open when the response
                                                                      // arrives, the response is kept for noClicked to
                                                                      // process. Processing it now would start the visit
                                                                      // behind the open dialog.
                                                                      _videoResponse = XmlUtil.parseObject(result, "InitializeResponse", InitVideoResponse.class);

                                                                      // If the video alert was displayed, processVideoResponse() will be called when the visit is canceled.
                                                                      if (!_videoAlertDisplayed)
                                                                      {
                                                                          _initVideoRequest = null;
                                                                          processVideoResponse();
                                                                      }
                                                                  }

                                                                  @Override
                                                                  public void onTaskFailed(CallInformation callInformation)
                                                                  {
                                                                      // Cleared before handling, so back presses and taps
                                                                      // no longer treat a request as pending.
                                                                      _initVideoRequest = null;
                                                                      FutureAppointmentActivity.this.handleFailedTask(callInformation, false);
                                                                      resetSpinnerAndButtons();
                                                                  }
                                                              }, _theAppointment.getDat(), _theAppointment.isExternal(), _theAppointment.getOrganizationInfo().getOrganizationID());
    }

    /**
     * We reset the status and buttons to their normal state
     */
    private void resetSpinnerAndButtons()
    {
        // This also drops any stored video response, so call it only after that response has been
        // used.
        _videoVisitToolbar.setClickable(true);
        _videoTestTextView.setTag(null);
        _videoResponse = null;
        _loadingMessageView.setVisibility(View.GONE);
    }

    /**
     * We reset the banner and button to their normal states
     */
    private void resetBannerAndButton(boolean conferenceIsFull)
    {
        // true shows the conference-full banner with the test button text. false restores the
        // normal banner with begin-video.
        if (conferenceIsFull)
        {
            _videoHeaderTextView.setText(R.string.wp_futureappointment_conferencefull_message);
            _videoTestTextView.setText(R.string.wp_futureappointment_testvideo);
        }
        else
        {
            _videoHeaderTextView.setText(R.string.wp_futureappointment_videobanner);
            _videoTestTextView.setText(R.string.wp_futureappointment_beginvideo);
        }
    }

    /**
     * Handles clicking 'reschedule'.
     */
    private void rescheduleClicked()
    {
        final Intent intent = WebSchedulingActivity.makeReschedulingIntent(this, _theAppointment.getCsn());
        // The result of this launch brings back the new "eCSN" used for the reload.
        startActivityForResult(intent, REQUEST_CODE_RESCHEDULING);
    }

    /**
     * Handles clicking the 'cancel' button for appointments.
     */
    private void cancelClicked()
    {
        // If appointment cannot be canceled, offer to call the clinic
        if (!_theAppointment.isCancelDirectAllowed() && !_theAppointment.isCancelRequestAllowed())
        {
            // If we have no phone number, alert so and exit
            if (_theAppointment.getProvider() == null || _theAppointment.getProvider().getCancelPhone().length() <= 0)
            {
                displayOkAlert(R.string.wp_futureappointment_cannotcancel);
                return;
            }

            // If not then display a yes/no dialog box
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(getString(R.string.wp_futureappointment_calltocancel, _theAppointment.getProvider().getCancelPhone()))
                   .setPositiveButton(R.string.wp_futureappointment_makecall, new DialogInterface.OnClickListener()
                   {
                       @Override
                       public void onClick(DialogInterface dialog, int which)
                       {
                           GenericUtil.makeCall(FutureAppointmentActivity.this, _theAppointment.getProvider().getCancelPhone());
                       }

                   })
                   .setNegativeButton(R.string.wp_futureappointment_donotmakecall, new DialogInterface.OnClickListener()
                   {
                       public void onClick(DialogInterface dialog, int id)
                       {
                           dialog.cancel();
                       }
                   })
                   .setTitle("");
            builder.create().show();
        }
        else
        {
            Intent intent = new Intent(this, CancelAppointmentActivity.class);
            intent.putExtra("appointment", _theAppointment);
            // The flag tells the cancel screen whether direct cancellation is allowed or only a
            // request.
            if (_theAppointment.isCancelDirectAllowed())
            {
                intent.putExtra("isDirCancel", true);
            }
            else
            {
                intent.putExtra("isDirCancel", false);
            }
            // Request code 2 must match the check in onPostLoginActivityResult.
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Loads the PVG if the user clicks on the section.
     * This method presents a loading modal dialog and starts the loading
     * of the PVG.
     */
    private void resolveOnPVGClick()
    {
        PatientVisitGuideLoadingFragment guideModalFragment = PatientVisitGuideLoadingFragment.newInstance();
        FragmentManager fragmentManager = getFragmentManager();

        // The fragment is retained across configuration changes. Its result comes back through
        // onGetGuideResponse.
        guideModalFragment.setRetainInstance(true);
        guideModalFragment.show(fragmentManager, "appointments.pvgloading");
    }

    /**
     * Whether this appointment has been confirmed.
     *
     * @param myAppt The appointment being displayed.
     * @return true if this appointment confirmation status is "Confirmed"; otherwise false.
     */
    private boolean isAppointmentConfirmed(Appointment myAppt)
    {
        // A pending cancellation request hides the confirmed state.
        return (!myAppt.isCancelRequestSent() && myAppt.getConfirmStatus() == Appointment.AppointmentConfirmStatus.Confirmed);
    }

    /**
     * Whether this appointment is confirmable.
     *
     * @param myAppt The appointment being displayed.
     * @return true if this appointment is confirmable; otherwise false.
     */
    private boolean isAppointmentConfirmable(Appointment myAppt)
    {
        // Admissions, surgeries, pending cancellations and anything not Unconfirmed are never
        // confirmable. APPTCONFIRM must also be enabled.
        return (!isUpcomingAdmission()
                && !myAppt.isCancelRequestSent()
                && !myAppt.isSurgery()
                && Session.isFeatureEnabled("APPTCONFIRM")
                && myAppt.getConfirmStatus() == Appointment.AppointmentConfirmStatus.Unconfirmed);
    }

    /**
     * Whether this appointment is reschedulable.
     *
     * @param myAppt The appointment being displayed.
     * @return true if this appointment is reschedulable; otherwise false.
     */
    private boolean isAppointmentReschedulable(Appointment myAppt)
    {
        // External appointments are never reschedulable
        return myAppt.canReschedule() && WebPageService.isMobileOptimizedFeatureAvailable() && Session.isFeatureEnabled("RESCHEDULEAPPT") && !myAppt.isExternal();
    }

    /**
     * Whether the appointment time should be displayed.
     *
     * @param myAppt The appointment being displayed.
     * @return true if this appointment time is able to be displayed; otherwise false.
     */
    private boolean isAppointmentTimeDisplayable(Appointment myAppt)
    {
        // A TBD time or a surgery makes the calendar event all-day.
        return !(myAppt.isTimeTbd() || myAppt.isSurgery());
    }

    /**
     * Updates the confirmation section and the cancel button after the appointment was confirmed.
     */
    private void didConfirm()
    {
        boolean isConfirmable = isAppointmentConfirmable(_theAppointment);
        boolean isConfirmed = isAppointmentConfirmed(_theAppointment);

        // After confirming, isConfirmed is true, so the cell switches to its confirmed look in
        // place. null only when neither state applies, and the cell is then removed.
        FutureAppointmentDetailsViewHolder result = handleConfirmSection(isConfirmable, isConfirmed, _confirmationHolder);
        if (result == null)
        {
            _preparationContainer.removeView(_confirmationHolder.root);
        }

        // Set cancel visibility if necessary
        boolean isCancelable = AppointmentService.isAppointmentCancelable(_theAppointment);
        // Cancel visibility is recomputed from the updated status. _cancelView is set by
        // inflateTime, which runs for every non-admission appointment.
        _cancelView.setVisibility(isCancelable ? View.VISIBLE : View.GONE);
    }

    /**
     * On video visit button clicked, start video conferencing and catch mistakes.
     */
    private void videoVisitClicked(View v)
    {
        // The text view's tag is a busy flag. Null means idle, and it is set to 1 here so repeated
        // taps do not start a second attempt. resetSpinnerAndButtons clears it again. A tap while
        // an init request is still outstanding asks whether to cancel instead.
        if (_videoTestTextView.getTag() == null)
        {
            _videoTestTextView.setTag(1);
            _videoVisitToolbar.setClickable(false);
            // A positive FDI ID means the visit is launched through that FDI rather than the
            // in-app video flow. No camera or microphone permission is requested on this path.
            if (_theAppointment.getFdiID() > 0)
            {
                if (_theAppointment.canJoinVideoVisit())
                {
                    TelemedicineUtil.ExecuteFDI(_theAppointment, FutureAppointmentActivity.this);
                    resetSpinnerAndButtons();
                }
                else if (_theAppointment.getCannotJoinReason() == InitVideoResponse.TelemedicineCannotJoinReason.ECHECK_IN_INCOMPLETE)
                {
                    resetSpinnerAndButtons();
                    showECheckinAlertHelper();
                }
                else if (_theAppointment.getCannotJoinReason() == InitVideoResponse.TelemedicineCannotJoinReason.OUTSIDE_WINDOW && _theAppointment.getEarlyStartDuration() > 0)
                {
                    resetSpinnerAndButtons();
                    displayOkAlert(getString(R.string.wp_futureappointment_outside_visit_window, String.valueOf(_theAppointment.getEarlyStartDuration())), getString(R.string.wp_videovisit_errortitle), false);
                }
                else
                {
                    resetSpinnerAndButtons();
                    displayOkAlert(R.string.wp_futureappointment_missingcomponenttitle, R.string.wp_videovisit_errortitle, false);
                }
            }
            else
            {
                // The init request is only sent from onAllPermissionsGranted, so camera,
                // microphone and storage permission must all be granted first.
                PermissionUtil.checkAndRequestForPermissions(FutureAppointmentActivity.this, new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                             R.string.wp_permissions_videovisit_rationale_title, R.string.wp_permissions_videovisit_rationale_message, PermissionUtil.DeniedPermissionBehaviorEnum.ALWAYS_SHOW_ERROR,
                                                             R.string.wp_permissions_videovisit_error_title, R.string.wp_permissions_videovisit_error_message, _permissionListener);
            }
        }
        else if (_initVideoRequest != null)
        {
            _videoAlertDisplayed = true;
            displayYesNoAlert(R.string.wp_futureappointment_cancelvideotext, R.string.wp_futureappointment_cancelvideotitle, R.string.wp_futureappointment_cancelvideoyes, R.string.wp_futureappointment_cancelvideono);
        }
    }

    /**
     * When clicked, hide the offer and registers the user's response.
     */
    @Override
    public void interestedInOfferClicked(int position, final Offer myOffer)
    {
        OfferDisplayManager.showConfirmationForOffer(this, myOffer, new IConfirmClickedListener()
        {
            @Override
            public void confirmClicked()
            {
                // requestPending blocks repeated confirmations while a response is outstanding.
                // onTaskCompleted clears it.
                if (!myOffer.isRequestPending())
                {
                    myOffer.setRequestPending(true);
                    showLoadingIndicator();
                    LayoutInflater inflater = getLayoutInflater();
                    OffersViewHolder holder = (OffersViewHolder)_offersView.getTag();
                    handleOfferView(myOffer, inflater, holder);
                }
            }
        }, new IAsyncListener<String>()
        {
            @Override
            public void onTaskCompleted(String result)
            {
                myOffer.setRequestPending(false);
                RespondToOfferResponse response = XmlUtil.parseObject(result, "RespondToOfferResponse", RespondToOfferResponse.class);
                OfferUpdate offerUpdate = new OfferUpdate();
                offerUpdate.oldCSN = _theAppointment.getCsn();
                offerUpdate.updatedOffer = myOffer;
                offerUpdate.response = response;

                switch (response.getStatus())
                {
                    case Success:
                        // The appointment returned by the server replaces the current one before
                        // the screen is redrawn.
                        _theAppointment = response.getAppointment();
                        myOffer.setStatus(Offer.OfferStatus.Accepted);
                        redoEverything();
                        addResult(ResultType.OfferUpdate, offerUpdate);
                        break;
                    case Pending:
                        displayOkAlert(R.string.wp_futureappointment_alert_respondpending_accept, R.string.wp_futureappointment_alert_respondpending_accept_title, false);
                        myOffer.setPending(true);
                        addResult(ResultType.OfferUpdate, offerUpdate);
                        break;
                    default:
                        handleAcceptFailure(myOffer, response);
                        break;
                }

                hideLoadingIndicator();
                // The offer is taken off the screen. "Viewed" is posted only when the offer is no
                // longer Active.
                markOfferAsViewed(myOffer);
                AlertsManager.getInstance().invalidateAlertsForPatient(FutureAppointmentActivity.this, Session.getCurrentPatient());
            }

            private void handleAcceptFailure(Offer updatedOffer, RespondToOfferResponse response)
            {
                OfferUpdate offerUpdate = new OfferUpdate();
                offerUpdate.oldCSN = _theAppointment.getCsn();
                offerUpdate.updatedOffer = updatedOffer;
                offerUpdate.response = response;

                switch (response.getOfferStatus())
                {
                    // A failure status with offer status Accepted is handled like a success: the
                    // appointment is replaced and the screen rebuilt.
                    case Accepted:
                        _theAppointment = response.getAppointment();
                        _offerContainer.removeView(_offersView);
                        updatedOffer.setStatus(Offer.OfferStatus.Accepted);
                        redoEverything();
                        addResult(ResultType.OfferUpdate, offerUpdate);
                        break;
                    case Active:
                        displayOkAlert(R.string.wp_futureappointment_alert_respondfail_tryagain, R.string.wp_futureappointment_alert_respondfail_title, false);
                        break;
                    case Declined:
                        OffersViewHolder holder = (OffersViewHolder)_offersView.getTag();
                        handleOfferView(updatedOffer, getLayoutInflater(), holder);
                        updatedOffer.setStatus(Offer.OfferStatus.Declined);
                        addResult(ResultType.OfferUpdate, offerUpdate);
                        displayOkAlert(R.string.wp_futureappointment_alert_respondfail_alreadydeclined, R.string.wp_futureappointment_alert_respondfail_title, false);
                        break;
                    default:
                        updatedOffer.setStatus(response.getOfferStatus());
                        displayOkAlert(R.string.wp_futureappointment_alert_respondfail_unavailable, R.string.wp_futureappointment_alert_respondfail_title, false);
                        break;
                }
                AlertsManager.getInstance().invalidateAlertsForPatient(FutureAppointmentActivity.this, Session.getCurrentPatient());
            }

            @Override
            public void onTaskFailed(CallInformation callInformation)
            {
                myOffer.setRequestPending(false);
                hideLoadingIndicator();
                displayOkAlert(R.string.wp_futureappointment_alert_respondfail_tryagain, R.string.wp_futureappointment_alert_respondfail_title, false);
            }
        });
    }

    /**
     * Redoes the whole activity.
     */
    private void redoEverything()
    {
        String dateText = DateUtil.relativeDateToString(this, _theAppointment.getDate(), DateUtil.DateFormatType.FULL, _theAppointment.getTimeZone());
        String timeText = DateUtil.dateToString(this, _theAppointment.getDate(), DateUtil.DateFormatType.TIME, _theAppointment.getTimeZone());

        displayOkAlert(getString(R.string.wp_futureappointment_alert_offersuccess, dateText, timeText), getString(R.string.wp_futureappointment_alert_offersuccess_title), false);

        // The success alert is raised first, then the screen is rebuilt. _dataDisplayed is reset
        // so displayData marks it displayed again.
        removeAllViews();

        _dataDisplayed = false;
        displayData();
    }

    private void stayOnWaitList()
    {

    }

    /**
     * When clicked, hide the offer and declines it.
     */
    @Override
    public void declineOfferClicked(int position, final Offer myOffer)
    {
        OfferDisplayManager.showConfirmationForDecline(this, myOffer, new IConfirmClickedListener()
        {
            @Override
            public void confirmClicked()
            {
                if (!myOffer.isRequestPending())
                {
                    myOffer.setRequestPending(true);
                    OffersViewHolder holder = (OffersViewHolder)_offersView.getTag();
                    handleOfferView(myOffer, getLayoutInflater(), holder);
                }
            }
        }, new IAsyncListener<String>()
        {
            @Override
            public void onTaskCompleted(String result)
            {
                myOffer.setRequestPending(false);
                RespondToOfferResponse response = XmlUtil.parseObject(result, "RespondToOfferResponse", RespondToOfferResponse.class);
                OfferUpdate offerUpdate = new OfferUpdate();
                offerUpdate.oldCSN = _theAppointment.getCsn();
                offerUpdate.updatedOffer = myOffer;
                offerUpdate.response = response;

                switch (response.getStatus())
                {
                    case Success:
                        myOffer.setStatus(Offer.OfferStatus.Declined);
                        markOfferAsViewed(myOffer);
                        addResult(ResultType.OfferUpdate, offerUpdate);
                        // Show the wait list row
                        _rootWaitListView.setVisibility(View.VISIBLE);
                        // Reset and all.
                        resetWaitList(_theAppointment, _rootWaitListView);
                        break;
                    case Pending:
                        displayOkAlert(R.string.wp_futureappointment_alert_respondpending_decline, R.string.wp_futureappointment_alert_respondpending_decline_title, false);
                        myOffer.setPending(true);
                        markOfferAsViewed(myOffer);
                        addResult(ResultType.OfferUpdate, offerUpdate);
                        break;
                    case Failure:
                        handleDeclineFailure(response, offerUpdate);
                        break;
                }

                AlertsManager.getInstance().invalidateAlertsForPatient(FutureAppointmentActivity.this, Session.getCurrentPatient());
            }

            private void handleDeclineFailure(RespondToOfferResponse response, OfferUpdate offerUpdate)
            {
                // The offer takes the server's status first. The Accepted and default branches
                // then act on that status.
                myOffer.setStatus(response.getOfferStatus());
                switch (response.getOfferStatus())
                {
                    case Active:
                        displayOkAlert(R.string.wp_futureappointment_alert_respondfail_tryagain);
                        break;
                    case Accepted:
                        myOffer.setStatus(Offer.OfferStatus.Accepted);
                        OffersViewHolder holder = (OffersViewHolder)_offersView.getTag();
                        handleOfferView(myOffer, getLayoutInflater(), holder);
                        displayOkAlert(R.string.wp_futureappointment_alert_respondfail_accepted, R.string.wp_futureappointment_alert_respondfail_accepted_title, false);
                        break;
                    default:
                        myOffer.setStatus(response.getOfferStatus());
                        markOfferAsViewed(myOffer);
                        addResult(ResultType.OfferUpdate, offerUpdate);
                        break;
                }

                AlertsManager.getInstance().invalidateAlertsForPatient(FutureAppointmentActivity.this, Session.getCurrentPatient());
            }

            @Override
            public void onTaskFailed(CallInformation callInformation)
            {
                handleFailedTask(callInformation, false);
                // Clearing the pending flag lets the user try the decline again.
                myOffer.setRequestPending(false);
            }
        });
    }

    /**
     * Marks an offer as viewed, using normal protocol.
     *
     * @param offer The offer change being marked as viewed.
     */
    private void markOfferAsViewed(Offer offer)
    {
        hideOfferView();
        // Offers that are still Active are not posted as viewed.
        if (offer.getStatus() != Offer.OfferStatus.Active)
        {
            OfferDisplayManager.postOffersViewed(offer);
        }
    }

    /**
     * Hides the offer view.
     */
    private void hideOfferView()
    {
        if (_offersView != null)
        {
            _offerContainer.removeView(_offersView);
        }
        // Cleared even when already null, so later code sees no offer view.
        _offersView = null;
    }

    /**
     * Adds a value to the intent result to send it back to the activity that opened this one.
     *
     * @param type The Condition type being changed.
     * @param offer The data that comprises the change.
     */
    public void addResult(final ResultType type, Parcelable offer)
    {
        // The result code is 1 plus the sum of every distinct code recorded so far. Each code is
        // its own power of two, so the sum equals their bitwise OR, and getResultTypes can split
        // it apart again. Example: ConfirmAppt (2) and then OfferUpdate (8) give 1 + 2 + 8 = 11.
        // The base of 1 keeps the code above RESULT_CANCELED (0) even when nothing else is set.
        int result = 1;

        if (_resultCodes == null)
        {
            _resultCodes = new HashSet<>(3);
        }
        if (_resultDataKeys == null)
        {
            _resultDataKeys = new ArrayList<>(3);
            _resultDataValues = new ArrayList<>(3);
        }

        // _resultDataKeys and _resultDataValues are parallel lists, so a key and its value share
        // the same index. A repeated type overwrites its value in place. Each type therefore
        // appears once, and the latest data for it wins.
        if (_resultCodes.contains(type.getResultCode()))
        {
            // Replace the result data associated with the actionType.
            int index = _resultDataKeys.indexOf(type.getDataKey());
            _resultDataValues.set(index, offer);
        }
        else
        {
            // Add a new key value
            _resultCodes.add(type.getResultCode());
            _resultDataKeys.add(type.getDataKey());
            _resultDataValues.add(offer);
        }

        // Aggregate a result based on what results are currently in the set.
        for (int code : _resultCodes)
        {
            result += code;
        }

        // The intent is rebuilt and setResult is called on every addition. The caller always
        // receives everything gathered so far, not only the last change.
        Intent result_data = new Intent();
        result_data.putExtra(RESULT_DATA_KEYS, _resultDataKeys);
        result_data.putExtra(RESULT_DATA_VALUES, _resultDataValues);
        setResult(result, result_data);
    }

    /**
     * Returns the result data for the specified action type, if it exists, otherwise null.
     *
     * @param type The type of action data to return.
     * @param data The intent returned from this activity.
     *
     * @return The result data for the specified action type, if it exists, otherwise null.
     */
    public static Parcelable getResultForType(final ResultType type, final Intent data)
    {
        // data must be non-null and must carry the extras written by addResult. The value is taken
        // from the same index in the parallel values list. Returns null when this type was never
        // recorded.
        Bundle bundle = data.getExtras();
        ArrayList<String> keys = bundle.getStringArrayList(RESULT_DATA_KEYS);

        if (keys != null && keys.size() > 0)
        {
            int index = keys.indexOf(type.getDataKey());
            if (index > -1)
            {
                return data.getExtras().getParcelableArrayList(RESULT_DATA_VALUES).get(index);
            }
        }

        return null;
    }

    /**
     * Do calendar launch.
     *
     * @param myAppt The appointment whose details we want to use.
     * @param includeDetails If we should include details at all.
     */
    private void launchCalendarForAppointment(Appointment myAppt, boolean includeDetails)
    {
        Date startTime = myAppt.getArrivalDateTime();
        boolean isTimeDisplayable = isAppointmentTimeDisplayable(myAppt);
        String title = myAppt.getVisitTypeName(this);

        // The arrival time is used as the start when present and the time is displayable.
        // Otherwise the appointment date is used.
        if (startTime == null || !isTimeDisplayable)
        {
            startTime = myAppt.getDate();
        }
        TimeZone apptTimeZone = myAppt.getTimeZone();

        // An all-day event starts at the date-only millis in the appointment's time zone.
        long startMillis = isTimeDisplayable ? startTime.getTime() : DateUtil.dateTimeToDateMillis(startTime, apptTimeZone);
        // Admissions and appointments whose duration is not displayable count as 0 minutes.
        int duration = (!myAppt.isDurationDisplayable() || isUpcomingAdmission()) ? 0 : myAppt.getDurationMinutes();
        long endMillis = startMillis;
        StringBuilder descriptionBuilder = new StringBuilder();
        Provider provider = myAppt.getProvider();
        String providerString = "";
        Department department = null;
        if (provider != null)
        {
            providerString = provider.getName();
            department = provider.getDepartment();
        }

        boolean hasValidArrivalInfo = AppointmentDisplayManager.shouldDisplayArrivalTime(myAppt);
        if (hasValidArrivalInfo)
        {
            String arrivalString = AppointmentDisplayManager.getArrivalByString(this, myAppt);
            if (!StringUtil.isNullOrEmpty(arrivalString))
            {
                descriptionBuilder.append(arrivalString).append("\n");
            }
        }

        //Append the appointment time information
        if (!myAppt.isTimeTbd() && !isUpcomingAdmission())
        {
            String apptTime = AppointmentDisplayManager.getTimeTextForFutureAppointmentWithStartLabel(this, myAppt);
            descriptionBuilder.append(getString(R.string.wp_futureappointment_appointmenttime, apptTime));
        }

        if (isUpcomingAdmission())
        {
            if (Session.inProxyContext())
            {
                title = getString(R.string.wp_appointment_calendar_title_for_inpatient_subject, title, Session.getCurrentPatient().getName());
            }
        }
        else if (Session.inProxyContext())
        {
            title = getString(R.string.wp_futureappointment_event_title_proxy, title, providerString, Session.getCurrentPatient().getName());
        }
        else
        {
            title = getString(R.string.wp_futureappointment_event_title, title, providerString);
        }

        String location = "";
        if (isUpcomingAdmission())
        {
            location = myAppt.getLocation().getAddressForDisplay();
        }
        else if (!myAppt.isInHomeVisit() && department != null)
        {
            location = department.getDisplayAddress();
        }

        if (includeDetails)
        {
            String phone = "";
            String arrivalLocation = "";

            if (!myAppt.isInHomeVisit() && department != null && !isUpcomingAdmission())
            {
                arrivalLocation = department.getArrivalLocation();
                if (!StringUtil.isNullOrEmpty(arrivalLocation))
                {
                    if (descriptionBuilder.length() > 0)
                    {
                        descriptionBuilder.append("\n");
                    }
                    descriptionBuilder.append(getString(R.string.wp_futureappointment_event_description_arrival_location, arrivalLocation));
                }
            }

            if (department != null)
            {
                phone = department.getPhone();
            }
            if (!myAppt.isTelemedicine() && !StringUtil.isNullOrEmpty(phone))
            {
                if (descriptionBuilder.length() > 0)
                {
                    descriptionBuilder.append("\n");
                }
                descriptionBuilder.append(getString(R.string.wp_futureappointment_event_description_phone, phone));
            }

            if (descriptionBuilder.length() > 0)
            {
                descriptionBuilder.append("\n");
            }
            descriptionBuilder.append(myAppt.getPatientInstruction());
        }
        else
        {
            // The no-details event swaps the title, replaces the description's detail with generic
            // text, and clears the location.
            title = getNoDetailEventTitle();
            if (descriptionBuilder.length() > 0)
            {
                descriptionBuilder.append("\n");
            }
            descriptionBuilder.append(getString(R.string.wp_futureappointment_event_description_lowdetail, Session.getMyChartBrandName()));
            location = "";
        }

        Intent calendarIntent = new Intent(Intent.ACTION_EDIT);
        calendarIntent.setType(VND_ANDROID_CURSOR_ITEM_EVENT);
        calendarIntent.putExtra(CalendarContract.Events.TITLE, title);
        calendarIntent.putExtra(CalendarContract.Events.DESCRIPTION, descriptionBuilder.toString());

        calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis);
        // "dtstart" and "dtend" are the CalendarContract.Events column names. They are set
        // alongside the begin and end time extras.
        calendarIntent.putExtra("dtstart", startMillis);

        // All-day events get no end time.
        if (!isTimeDisplayable) // All day event
        {
            calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
        }
        else if (duration > 0 || isUpcomingAdmission()) // Duration set or admission event
        {
            if (!isUpcomingAdmission()) // Set end date based on duration if this is not an admission event
            {
                // The end is measured from the appointment time, not the arrival time. Example:
                // arrival 8:45, appointment 9:00, 30 minutes gives an event from 8:45 to 9:30. The
                // product is computed in int, which stays exact up to 35,791 minutes.
                endMillis = myAppt.getDate().getTime() + (duration * MINUTES_TO_MILLIS);
            }

            // Admissions keep end equal to start and a duration of 0.
            calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis);
            calendarIntent.putExtra("dtend", endMillis);
            calendarIntent.putExtra(CalendarContract.Events.DURATION, duration);
        }

        if (apptTimeZone != null)
        {
            calendarIntent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, apptTimeZone.getID());
        }
        if (!StringUtil.isNullOrEmpty(location))
        {
            calendarIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        }

        // When no app can handle the intent, an alert is shown instead.
        if (GenericUtil.isIntentSafe(this, calendarIntent))
        {
            startActivity(calendarIntent);
        }
        else
        {
            displayOkAlert(R.string.wp_futureappointment_alert_nocalendar_message);
        }
    }

    /**
     * Creates an audit for navigation to this activity.
     */
    public void addLogToAudit()
    {
        AuditLogItem audit = new AuditLogItem(AuditLogItem.LogType.AppointmentDetails, AuditLogItem.CommandActionType.Get, "future appointment details");
        GenericUtil.audit(audit);
    }

    /**
     * Removes all views from the layout.
     */
    private void removeAllViews()
    {
        // Clears everything handleLayout fills, so a following displayData starts empty.
        _offerContainer.removeAllViews();
        _barcodeRoot.setVisibility(View.GONE);
        _barcodeContainer.removeAllViews();
        _timeContainer.removeAllViews();
        _providerContainer.removeAllViews();
        _preparationContainer.removeAllViews();
        _inpatientLocationContainer.removeAllViews();
        _surgeriesContainer.removeAllViews();
        _preparationHeaderView.setVisibility(View.GONE);
    }

    private void reloadActivity()
    {
        // The same intent restarts the activity with the same extras, so the appointment is
        // rebuilt from its launch data.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Checks to see if this appointment represents an upcoming admission.
     *
     * @return true if this appointment represents an upcoming admission (L&D or upcoming regular admission), otherwise false.
     */
    private boolean isUpcomingAdmission()
    {
        // Both UpcomingLD and UpcomingAdmission count as admissions.
        return (_theAppointment.getVisitCategory() == Appointment.VisitCategory.UpcomingLD || _theAppointment.getVisitCategory() == Appointment.VisitCategory.UpcomingAdmission);
    }

    /**
     * Returns true if this appointment represents an upcoming L&D appointment.
     *
     * @return true if this appointment is upcoming L&D.
     */
    private boolean isUpcomingLandD()
    {
        return _theAppointment.getVisitCategory() == Appointment.VisitCategory.UpcomingLD;
    }


    /**
     * Returns the string to use as the title for the appointment event in the device calendar.
     *
     * @return The title.
     */
    private String getNoDetailEventTitle()
    {
        // Proxy variants include the patient's name. Admissions are split further by
        // isUpcomingLandD.
        if (Session.inProxyContext())
        {
            if (isUpcomingAdmission())
            {
                if(isUpcomingLandD())
                {
                    return getString(R.string.wp_appointment_no_detail_ld_proxy, Session.getCurrentPatient().getName());
                }
                else
                {
                    return getString(R.string.wp_appointment_no_detail_admission_proxy, Session.getCurrentPatient().getName());
                }
            }
            else
            {
                return getString(R.string.wp_appointment_no_detail_proxy, Session.getCurrentPatient().getName());
            }
        }
        else
        {
            if (isUpcomingAdmission())
            {
                if(isUpcomingLandD())
                {
                    return getString(R.string.wp_appointment_no_detail_ld);
                }
                else
                {
                    return getString(R.string.wp_appointment_no_detail_admission);
                }
            }
            else
            {
                return getString(R.string.wp_appointment_no_detail);
            }
        }
    }

    private boolean isAppointmentCalendarReady(Appointment myAppointment)
    {
        return true;
    }

    public enum WaitListTagValue
    {
        Unknown (-1),
        Add(1),
        Remove(2);

        private final int value;

        WaitListTagValue(int i)
        {
            this.value = i;
        }

        /**
         * An unmatched number gives Unknown instead of throwing. This overloads the enum's own
         * valueOf(String).
         */
        public static WaitListTagValue valueOf(int i)
        {
            for (WaitListTagValue value : WaitListTagValue.values())
            {
                if (value.getValue() == i)
                {
                    return value;
                }
            }

            return Unknown;
        }

        public int getValue()
        {
            return this.value;
        }
    }

    /**
     * Enumeration for all possible result types. The result codes are unique bits set in an int. Use the data key for unique
     * Bundle keys.
     */
    public enum ResultType
    {
        /**
         * An appointment that was canceled during this session.
         */
        CancelAppt,

        /**
         * An appointment that was confirmed during this session.
         */
        ConfirmAppt,

        /**
         * A copay that was paid during this session.
         */
        Copay,

        /**
         * An offer that was responded to (either by acceptance or rejection) during this session.
         */
        OfferUpdate,

        /**
         * An update to the check in online process of an appointment
         */
        CheckInOnlineUpdate,

        Reschedule;

        /**
         * This value should ONLY be referenced in the getResultCode method.
         */
        private static final int RESULT_CODE_CANCELAPPT = 1; // 00000001b

        /**
         * This value should ONLY be referenced in the getResultCode method.
         */
        private static final int RESULT_CODE_CONFIRMAPPT = 2; // 00000010b

        /**
         * This value should ONLY be referenced in the getResultCode method.
         */
        private static final int RESULT_CODE_COPAY = 4; // 00000100b

        /**
         * This value should ONLY be referenced in the getResultCode method.
         */
        private static final int RESULT_CODE_OFFERUPDATE = 8; // 00001000b

        /**
         * This value should ONLY be referenced in the getResultCode method.
         */
        private static final int RESULT_CODE_CHECKINONLINEUPDATE = 16; // 00010000b

        /**
         * This value should ONLY be referenced in the getResultCode method.
         */
        private static final int RESULT_CODE_RESCHEDULE = 32; // 00100000b

        /**
         * This value should ONLY be referenced in the getDataKey method.
         */
        private static final String RESULT_CANCELAPPT_DATAKEY = "epic.mychart.android.appointments.FutureAppointmentActivity.result_data_cancelappt";

        /**
         * This value should ONLY be referenced in the getDataKey method.
         */
        private static final String RESULT_CONFIRMAPPT_DATAKEY = "epic.mychart.android.appointments.FutureAppointmentActivity.result_data_confirmappt";

        /**
         * This value should ONLY be referenced in the getDataKey method.
         */
        private static final String RESULT_COPAY_DATAKEY = "epic.mychart.android.appointments.FutureAppointmentActivity.result_data_copay";

        /**
         * This value should ONLY be referenced in the getDataKey method.
         */
        private static final String RESULT_OFFERUPDATE_DATAKEY = "epic.mychart.android.appointments.FutureAppointmentActivity.result_data_offerupdate";

        /**
         * This value should ONLY be referenced in the getDataKey method.
         */
        private static final String RESULT_CHECKINONLINEUPDATE_DATAKEY = "epic.mychart.android.appointments.FutureAppointmentActivity.result_data_checkinonlineupdate";

        /**
         * This value should ONLY be referenced in the getDataKey method.
         */
        private static final String RESULT_RESCHEDULE_DATAKEY = "epic.mychart.android.appointments.FutureAppointmentActivity.reschedule";

        /**
         * Gets the unique result code as a private int constant.
         */
        private int getResultCode()
        {
            // Every code must be a distinct single bit (1, 2, 4, 8, 16, 32). A new type needs the
            // next free bit, or addResult's sum would merge two types. The trailing 0 is reached
            // only by a constant not listed here.
            switch (this)
            {
                case CancelAppt:
                    return RESULT_CODE_CANCELAPPT;
                case Copay:
                    return RESULT_CODE_COPAY;
                case ConfirmAppt:
                    return RESULT_CODE_CONFIRMAPPT;
                case OfferUpdate:
                    return RESULT_CODE_OFFERUPDATE;
                case CheckInOnlineUpdate:
                    return RESULT_CODE_CHECKINONLINEUPDATE;
                case Reschedule:
                    return RESULT_CODE_RESCHEDULE;
            }
            return 0;
        }

        /**
         * Gets the unique data key to use to store the response data as a private constant.
         */
        private String getDataKey()
        {
            switch (this)
            {
                case CancelAppt:
                    return RESULT_CANCELAPPT_DATAKEY;
                case Copay:
                    return RESULT_COPAY_DATAKEY;
                case ConfirmAppt:
                    return RESULT_CONFIRMAPPT_DATAKEY;
                case OfferUpdate:
                    return RESULT_OFFERUPDATE_DATAKEY;
                case CheckInOnlineUpdate:
                    return RESULT_CHECKINONLINEUPDATE_DATAKEY;
                case Reschedule:
                    return RESULT_RESCHEDULE_DATAKEY;
            }
            return "";
        }

        /**
         * Creates a list of result types from a particular result code. This is mainly used as a helper method when observing
         * the intent results from this activity.
         *
         * @param aggregateResult The result from the FutureAppointmentActivity.
         * @return The set of the ResultTypes that were aggregated into the returned result code.
         */
        public static Set<ResultType> getResultTypes(int aggregateResult)
        {
            Set<ResultType> resultTypes = new HashSet<>(3);

            // Remove the base value of 1 that addResult adds to the aggregated codes.
            int result = aggregateResult - 1;

            if ((CancelAppt.getResultCode() & result) == CancelAppt.getResultCode())
            {
                resultTypes.add(CancelAppt);
            }
            if ((Copay.getResultCode() & result) == Copay.getResultCode())
            {
                resultTypes.add(Copay);
            }
            if ((OfferUpdate.getResultCode() & result) == OfferUpdate.getResultCode())
            {
                resultTypes.add(OfferUpdate);
            }
            if ((ConfirmAppt.getResultCode() & result) == ConfirmAppt.getResultCode())
            {
                resultTypes.add(ConfirmAppt);
            }
            if ((CheckInOnlineUpdate.getResultCode() & result) == CheckInOnlineUpdate.getResultCode())
            {
                resultTypes.add(CheckInOnlineUpdate);
            }
            if ((Reschedule.getResultCode() & result) == Reschedule.getResultCode())
            {
                resultTypes.add(Reschedule);
            }

            return resultTypes;
        }
    }

    private class ECheckInDialogButtonClickListener implements DialogUtil.IOnTwoButtonClickListener
    {
        @Override
        public void onYesClick(DialogInterface dialog, int which)
        {
            // Always starts check-in for the appointment shown now, not the one shown when the
            // dialog opened.
            final Intent intent = WebCheckInOnlineActivity.makeCheckInOnlineIntent(FutureAppointmentActivity.this, _theAppointment.getCsn(), _theAppointment.getOrganizationInfo());
            if (intent != null)
            {
                startActivityForResult(intent, REQUEST_CODE_E_CHECK_IN);
            }
            else
            {
                Toast.makeText(FutureAppointmentActivity.this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onNoClick(DialogInterface dialog, int which)
        {
        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
        }
    }
}
