/*
 * Drives the screen for writing and sending a patient message: a new request, a reply, or a
 * question about a test result. The integer "fromActivity" extra, set by the static makeIntent
 * helpers, chooses the mode. doLoad starts one server fetch whose callback fills recipients,
 * subjects and attachment settings, sets _dataLoaded and calls displayData, which builds the body
 * text, input filters, dropdowns and attachment strip. Picked or captured media returns through
 * onPostLoginActivityResult, is checked against the server's attachment settings and is shown as
 * thumbnails. Sending validates with canSend, then posts either an XML body or a streamed body
 * with base64 attachments.
 */
package epic.mychart.android.library.messages;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.IWPProvider;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.custominterfaces.IOnMediaConvertedToFileListener;
import epic.mychart.android.library.custominterfaces.IOnScrollChangedListener;
import epic.mychart.android.library.custominterfaces.IServiceStreamWriter;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.ExternalFile;
import epic.mychart.android.library.customobjects.MediaFile;
import epic.mychart.android.library.customviews.CustomHorizontalScrollView;
import epic.mychart.android.library.customviews.NoDefaultDropdown;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.dialogs.DialogUtil;
import epic.mychart.android.library.fragments.AttachmentDialogFragment;
import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.images.ImageService;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.timer.IdleTimer;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.FileSignatureUtil;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.IntentUtil;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.Storage;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.UiUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class implements an Activity for the compose message functionality.  Used for composing a new 
 * message or a blurb from the results detail screen.
 */
public class ComposeActivity extends TitledMyChartActivity
        implements IServiceStreamWriter, MessageViewersPopupFragment.IOnMessageViewersSelected,
        AttachmentDialogFragment.FileUploadCallback {
    //Constants
    private static final String ORIGINAL_MESSAGE_PREFIX = "\n\n";
    /**
     * Action of the local broadcast sent after the server confirms a message, just before the
     * activity finishes. It is package-visible so other classes in this package can listen for it.
     */
    static final String MESSAGE_SENT = "epic.mychart.android.library.messages.ComposeActivity#MESSAGE_SENT";


    //Instance state keys
    private static final String PARCEL_PROVIDERS = ".messages.ComposeActivity#providers";
    private static final String PARCEL_SUBJECTS = ".messages.ComposeActivity#subjects";
    private static final String PARCEL_ALLOWCAPTURE = ".messages.ComposeActivity#allowCapture";
    private static final String PARCEL_ALLOWPHOTOS = ".messages.ComposeActivity#allowPhotos";
    private static final String PARCEL_ALLOWVIDEOS = ".messages.ComposeActivity#allowVideos";
    private static final String PARCEL_ATTACHMENTSETTINGS = ".messages.ComposeActivity#attachmentSettings";
    private static final String PARCEL_ATTACHMENTS = ".messages.ComposeActivity#attachments";
    private static final String PARCEL_TEMPIMAGEKEY = ".messages.ComposeActivity#tempImageKey";
    private static final String PARCEL_TEMPIMAGEFILEPATH = ".messages.ComposeActivity#tempImageFilePath";
    private static final String PARCEL_INITIALFOCUS = ".messages.ComposeActivity#initialFocus";


    //Instance state keys
    private static final String PARCEL_SELECTEDRECIPIENT = "PARCEL_SELECTEDPROVIDER";
    /**
     * Keys in both groups are read only in packInstanceState and unpackInstanceState, so a key
     * just has to match between those two methods. Their string values are not interpreted
     * anywhere else in this class.
     */
    private static final String PARCEL_CUSTOMSUBJECT = "PARCEL_CUSTOMSUBJECT";
    private static final String PARCEL_ALLOW_ATTACHMENTS = "PARCEL_ALLOW_ATTACHMENTS";
    private static final String PARCEL_SELECTEDSUBJECT = "PARCEL_SELECTEDSUBJECT";
    private static final String PARCEL_ISMSGREPLY = "PARCEL_ISMSGREPLY";
    private static final String PARCEL_ISRESULTQUESTION = "PARCEL_ISRESULTQUESTION";
    private static final String PARCEL_ISMEDADVICEREQUEST = "PARCEL_ISMEDADVICEREQUEST";
    private static final String PARCEL_ORIGINALMESSAGE = "PARCEL_ORIGINALMESSAGE";
    private static final String PARCEL_MESSAGE = "PARCEL_MESSAGE";
    private static final String PARCEL_SUBJECT = "PARCEL_SUBJECT";
    private static final String PARCEL_ORIGINALID = "PARCEL_ORIGINALID";
    private static final String PARCEL_ADDEDBLURB = "PARCEL_ADDEDBLURB";
    private static final String PARCEL_BLURBLENGTH = "PARCEL_BLURBLENGTH";
    private static final String PARCEL_CURRENTATTACHMENT = "PARCEL_CURRENTATTACHMENT";

    /**
     * Length limits enforced through ToastingLengthFilter on the typed subject, the attachment
     * label dialog and the message body. doDisplay raises the body limit by the length of a quoted
     * original or a test-result blurb, so those prefilled parts do not use up the 5000 characters.
     */
    private static final int SUBJECT_LENGTH_MAX = 100;
    private static final int LABEL_LENGTH_MAX = 30;
    private static final int MESSAGE_LENGTH_MAX = 5000;
    private static final String FRAGMENT_VIEWERS = "messages.ViewerFragment";
    /**
     * getMediaMimeTypes uses these prefixes for two things: building a fallback type from an
     * extension the platform map doesn't know, and dropping mapped types that belong to another
     * media kind.
     */
    private static final String BASE_IMAGE_MIMETYPE = "image/";
    private static final String BASE_VIDEO_MIMETYPE = "video/";

    //Member Variables
    private ArrayList<MessageRecipient> _recipients;
    /**
     * Server-supplied subject categories. When null or empty, doDisplay switches to a free-text
     * subject (_customSubject) instead of the dropdown.
     */
    private ArrayList<Category> _subjects;
    /**
     * Full viewer list, from which buildXmlBody derives the Viewers tag. A reply fills it from the
     * intent, and getMessageViewers replaces it only while it is still empty.
     */
    private ArrayList<MessageViewer> _viewers = new ArrayList<>(0); // all viewers
    /**
     * Subset offered in the viewer popup. While it is empty, setupViewerButton keeps the viewer
     * row hidden.
     */
    private ArrayList<MessageViewer> _displayableViewers = new ArrayList<>(0);
    /**
     * Viewers the user has chosen. They start as every displayable viewer and are replaced
     * wholesale by handleSelectedViewers.
     */
    private ArrayList<MessageViewer> _selectedViewers = new ArrayList<>(0);
    private ArrayList<Attachment> _attachments = new ArrayList<>();
    /**
     * _toButton stays null until setupToButton runs in a load callback, so code that can run
     * earlier, such as packInstanceState, checks it for null.
     */
    private NoDefaultDropdown _subjectButton, _toButton;
    private TextView _chooseRecipientButton;
    private ProviderImageView _providerImageView;
    private TextView _viewersButton;
    private TextView _toText;
    /**
     * Id of the message being replied to, sent as ParentMessageID. It stays empty for new
     * messages.
     */
    private String _originalId = "";
    /**
     * First recipient handed in by makeIntent(Context, IWPProvider). filterProviderFromCareTeam
     * uses it to narrow the server's recipient list to that provider or its pool.
     */
    private MessageRecipient _providerFromCareTeam;
    /**
     * Formatted quote of the message being replied to, built by replyifyBody and appended under
     * the reply by setupOriginalText.
     */
    private String _originalMessage = "";
    /**
     * Dropdown indexes restored from saved state and reapplied by displayData, where -1 means
     * nothing is chosen. _blurbLength is the length of the test-result prompt placed at the start
     * of the body.
     */
    private int _selectedRecipient = -1, _selectedSubject = -1, _blurbLength;
    private EditText _subjectView, _messageView;
    /**
     * True when the subject is typed rather than picked. It decides whether updateTitle, canSend
     * and buildXmlBody read _subjectView or the subject dropdown.
     */
    private boolean _customSubject = false;
    /**
     * Set by doDisplay when exactly one recipient exists. The To dropdown is then not used, and
     * recipient index 0 is sent.
     */
    private boolean _oneProvider = false;
    /**
     * Starts true and during loading is only narrowed, by ANDing in the feature flag, the reply
     * extra and the server settings. Once any step makes it false, it stays false.
     */
    private boolean _allowAttachments = true;
    /**
     * One-shot flag: displayData runs the care-team filter once and then clears it.
     */
    private boolean _filterProviderFromCareTeam;
    /**
     * These fields hold the exact text pieces the app put into the body. canSend compares the
     * whole body with their concatenation to refuse a message the user never edited.
     */
    private String _addedBlurb = "";
    private String _addedSignature = "";
    private String _addedOriginal = "";
    private String _messageText = "";
    private String _subjectText = "";
    /**
     * _dataLoaded is set only by the load paths. _dataDisplayed is set at the end of displayData.
     * The base class reads both through isDataReady and isDataDisplayed. The other three flags
     * record which doLoad branch was taken.
     */
    private boolean _dataLoaded = false, _dataDisplayed = false, _messageReply = false, _resultQuestion = false, _medAdviceRequest = false;
    /**
     * _msgCanSend becomes false after a failed reply send, and from then on the Send item only
     * shows the failure dialog again. _sendMsgException records whether the last failure was a
     * transport or serialization failure rather than a server answer other than true, and that
     * choice picks the dialog text.
     */
    private boolean _msgCanSend = true, _sendMsgException = false;
    /**
     * Lengths of the quote and of the signature, each including its two-newline prefix. Both stay
     * 0 when that piece is absent, and the length arithmetic in canSend and packInstanceState
     * relies on that.
     */
    private int _originalLength, _signatureLength;
    private LinearLayout _attachmentListView;
    private View _attachmentGroup;
    private CustomHorizontalScrollView _attachmentScrollView;
    private TextView _attachmentText;
    private View _loader;
    private RelativeLayout _composeParent;
    private View _viewerParent;
    private ImageView _leftArrow, _rightArrow;
    private View _attachmentLoadingView;
    private AlertDialog _setLabelAlert, _modifyAttachmentAlert;
    private EditText _editLabelView;
    /**
     * Index into _attachments that the modify and label dialogs act on. It is set when a thumbnail
     * is tapped or a new attachment is added.
     */
    private int _selectedAttachment;
    private GetMessageViewersResponse.MessageViewerSetting _viewerSetting;
    private GetMessageViewersResponse.ConfidentialitySetting _confidentiality;
    /**
     * Server limits for attachment count, sizes and extensions. Validation, MIME filtering,
     * thumbnail slot counting and the hint text all read it.
     */
    private AttachmentSettings _attachmentSettings;
    private boolean _allowPhotos, _allowVideos, _allowCapture;
    private AttachmentDialogFragment _addAttachmentFragment;
    /**
     * Records which control had focus when state was saved. handleFocus reopens or refocuses that
     * control at the end of displayData.
     */
    private FocusOn _initialFocus = FocusOn.Nothing;

    // Map of Uris to our ExternalFile objects to be able to edit files once we get a result.
    private final Map<String, ExternalFile> _uriExternalFileMap = new HashMap<>();

    /**
     * Returns true if messaging is visible on the home screen
     *
     * @return Whether messaging is shown from the springboard
     */
    public static boolean isMessagingOn() {
        // Depends only on the session's feature flag, not on any state of this activity.
        return Session.isFeatureEnabled("MEDICALADVICE");
    }

    /**
     * Returns a default Intent to configure the ComposeActivity
     *
     * @param context Context-sensitive reference to the current Application
     * @return An Intent to configure the ComposeActivity
     */
    public static Intent makeIntent(Context context) {
        return new Intent(context, ComposeActivity.class);
    }

    /**
     * Returns an Intent to configure the ComposeActivity with the specified properties and parameters
     *
     * @param context     Context-sensitive reference to the current Application
     * @param subjectText "About" text - default subject line
     * @param messageText Default message body
     * @param fromActivity Value corresponding to the activity that was navigated from
     * @return An Intent to configure the ComposeActivity with the specified properties and parameters
     */
    public static Intent makeIntent(Context context, String subjectText, String messageText, int fromActivity) {
        // Both texts are wrapped in format resources before being stored, so the screen receives
        // finished subject and body strings. fromActivity passes through unchanged and chooses the
        // doLoad branch, where 4 means prefilled text without attachments.
        Intent intent = ComposeActivity.makeIntent(context);
        intent.putExtra("extras_subject", context.getString(R.string.wp_todo_education_message_subject, subjectText));
        intent.putExtra("extras_body", context.getString(R.string.wp_todo_education_message_body, messageText));
        intent.putExtra("fromActivity", fromActivity);
        return intent;
    }

    /**
     * Returns an Intent to configure the ComposeActivity with the specified properties and parameters
     *
     * @param context  Context-sensitive reference to the current Application
     * @param provider Default message recipient
     * @return An Intent to configure the ComposeActivity with the specified properties and parameters
     */
    public static Intent makeIntent(Context context, IWPProvider provider) {
        Intent intent = ComposeActivity.makeIntent(context);
        // With a null provider the intent carries no extras, and doLoad treats it as a plain new
        // message.
        if (provider != null) {
            MessageRecipient recipient = new MessageRecipient(provider);
            ArrayList<MessageRecipient> recipientList = new ArrayList<>(1);
            recipientList.add(recipient);
            intent.putParcelableArrayListExtra("extras_providers", recipientList);
            // Value 3 makes doLoad fetch the full recipient list and then narrow it to this
            // provider in filterProviderFromCareTeam.
            intent.putExtra("fromActivity", 3);
        }
        return intent;
    }

    /**
     * Returns an Intent to configure the ComposeActivity with the specified properties and parameters
     *
     * @param context Context-sensitive reference to the current Application
     * @param detail  Details about the TestResult to prefill the Compose screen with
     * @return An Intent to configure the ComposeActivity with the specified properties and parameters
     */
    public static Intent makeIntent(Context context, TestResultDetail detail) {
        Intent intent = ComposeActivity.makeIntent(context);
        ArrayList<MessageRecipient> recipients = null;
        if (detail.getRecipients() != null) {
            // Recipients are optional; without them no providers extra is added to the intent.
            recipients = detail.getRecipients().getObjectList();
        }
        // Create the prompt message based on the lab name and time
        String message;
        String resultDate = DateUtil.dateToString(context, detail.getResultDate());
        String reason = detail.getName();
        String subject = String.format(context.getString(R.string.wp_testdetail_composesubject), reason);
        // Picks one of three body templates: no date when the formatted date is empty, date only
        // when the result has no time, otherwise date and time. For example, a result that has a
        // date but no time uses composebodydateonly with the name and the date.
        if (resultDate.length() == 0) {
            message = context.getString(R.string.wp_testdetail_composebodynodate, reason);
        } else if (detail.getIsResultTimeNull()) {
            message = context.getString(R.string.wp_testdetail_composebodydateonly, reason, resultDate);
        } else {
            String resultTime = DateUtil.dateToString(context, detail.getResultDate(), DateUtil.DateFormatType.TIME);
            message = context.getString(R.string.wp_testdetail_composebody, detail.getName(), resultDate, resultTime);
        }
        if (recipients != null) {
            intent.putParcelableArrayListExtra("extras_providers", recipients);
        }
        // Value 2 selects the test-result branch in doLoad. That branch stores this body as
        // _addedBlurb, and displayData places it at the start of the text.
        intent.putExtra("fromActivity", 2);
        intent.putExtra("extras_body", message);
        intent.putExtra("extras_subject", subject);
        return intent;
    }

    @Override
    public void handleSelectedViewers(ArrayList<MessageViewer> viewers) {
        // Called by the viewers popup. It replaces the selection list wholesale and refreshes the
        // button text, and buildXmlBody later turns this list into the Viewers tag.
        _selectedViewers = viewers;
        _viewersButton.setText(MessageDisplayManager.getSelectedViewersNamesString(this, _selectedViewers));
    }

    @Override
    public PermissionUtil.IRequestPermissionListener getPhotoTakeListener() {
        // These getters give the attachment dialog the permission listeners declared at the end of
        // the class. When permission is granted, each listener launches its camera or picker with
        // a request code from 1 to 4, which onPostLoginActivityResult decodes.
        return _permissionPhotoListener;
    }

    @Override
    public PermissionUtil.IRequestPermissionListener getVideoTakeListener() {
        return _permissionVideoListener;
    }

    @Override
    public PermissionUtil.IRequestPermissionListener getDocumentSelectListener() {
        // intentionally does nothing to satisfy the interface
        return null;
    }

    @Override
    public PermissionUtil.IRequestPermissionListener getPhotoSelectListener() {
        return _permissionPhotoSelectListener;
    }

    @Override
    public PermissionUtil.IRequestPermissionListener getVideoSelectListener() {
        return _permissionVideoPickerListener;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only fields are restored here. displayData later reads _messageText, _selectedSubject,
        // _selectedRecipient and _initialFocus when it fills the views.
        unpackInstanceState(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is audited as cancelling the request before the default key handling
            // runs.
            GenericUtil.audit(new AuditLogItem(AuditLogItem.LogType.MedicalAdviceRequest, AuditLogItem.CommandActionType.Get, "Cancel med advice request"));
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Both dialogs are dismissed so neither stays attached to a window that is being
        // destroyed.
        if (_setLabelAlert != null) {
            _setLabelAlert.dismiss();
        }

        if (_modifyAttachmentAlert != null) {
            _modifyAttachmentAlert.dismiss();
        }

        // Temporary files are removed only when the activity is actually finishing, not when it is
        // recreated, because saved state still points at attachment files and a pending capture
        // file.
        if (isFinishing()) {
            // remove any temporary files created from image capture/video capture/or copying local images into app internal storage.
            DeviceUtil.deleteExternalFiles(this);
        }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posted with a short delay so the scroll view has been laid out at its new width before
        // arrow visibility is measured.
        _attachmentScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateScrollArrowVisibility();
            }
        }, 100);
    }

    @Override
    protected int layoutID() {
        return R.layout.wp_msg_compose;
    }

    @Override
    public void doCancel() {
    }

    @Override
    public void doLoad() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Attachments require the image-upload feature. The branches below can only turn this off
        // further.
        _allowAttachments = _allowAttachments && Session.isFeatureEnabled("IMAGEUPLOAD");

        // fromActivity picks the mode: 1 reply, 2 test-result question, 3 message to a chosen
        // provider, 4 prefilled subject and body. Anything else, including no extras at all, is a
        // plain new message. Each branch ends in displayData, either directly or from a load
        // callback.
        if (extras != null && extras.getInt("fromActivity") == 1) { //We're doing a message reply, special stuff
            _messageReply = true;
            _recipients = extras.getParcelableArrayList("extras_providers");
            String subject = extras.getString("extras_subject");
            if (StringUtil.isNullOrEmpty(subject)) {
                subject = getString(R.string.wp_messages_no_subject);
            }
            // The reply subject is built from the replysubject resource around the original
            // subject. An empty original subject uses the no-subject string first.
            _subjectText = getString(R.string.wp_compose_replysubject, subject);

            _originalId = extras.getString("extras_original");
            // replyifyBody reads _recipients.get(0), so _recipients has to be assigned first, as
            // it is above.
            _originalMessage = replyifyBody(extras);

            _viewers = extras.getParcelableArrayList("extras_viewers");
            _viewers = GetMessageViewersResponse.sortedViewersArray(_viewers);

            // A reply can carry attachments only if the original message allows it. In that case
            // reply-specific attachment settings are fetched before the screen is displayed.
            _allowAttachments = _allowAttachments && extras.getBoolean("extras_allow_attachments");
            if (_allowAttachments) {
                getReplySettings();
            } else {
                _dataLoaded = true;
                displayData();
            }
        } else if (extras != null && extras.getInt("fromActivity") == 2) { // Ask about test results, we only need recipients and a standard text blurb
            _resultQuestion = true;
            _recipients = extras.getParcelableArrayList("extras_providers");
            _subjectText = extras.getString("extras_subject");
            _addedBlurb = extras.getString("extras_body");
            // _blurbLength widens the body length limit in doDisplay and feeds canSend's check for
            // a message sent without any edits.
            _blurbLength = _addedBlurb != null ? _addedBlurb.length() : 0;
            getSubjects();
        } else if (extras != null && extras.getInt("fromActivity") == 3) {
            _medAdviceRequest = true;
            _filterProviderFromCareTeam = true;
            _recipients = extras.getParcelableArrayList("extras_providers");
            // Here _recipients is the one-element list from makeIntent(Context, IWPProvider).
            // getMessageRecipientsAndSubjects later replaces it with the server list, so its first
            // entry is kept for filtering.
            if (!_recipients.isEmpty()) {
                _providerFromCareTeam = _recipients.get(0);
            }
            getMessageRecipientsAndSubjects();
        } else if (extras != null && extras.getInt("fromActivity") == 4) {
            _subjectText = extras.getString("extras_subject");
            _messageText = extras.getString("extras_body");
            // This path disables attachments outright, so no attachment strip is built for it.
            _allowAttachments = false; // no attachments from education to do
            getMessageRecipients();
        } else { // Vanilla message object
            _medAdviceRequest = true;
            getMessageRecipientsAndSubjects();
        }
        // Viewers load on their own request when the server supports them. Their callback only
        // updates viewer fields and the viewer row.
        if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.MESSAGE_VIEWERS)) {
            getMessageViewers();
        }
    }

    @Override
    protected void packInstanceState(Bundle savedInstanceState) {
        // Save off
        savedInstanceState.putInt(PARCEL_SELECTEDRECIPIENT, _toButton != null ? _toButton.getSelected() : -1);
        savedInstanceState.putBoolean(PARCEL_CUSTOMSUBJECT, _customSubject);
        savedInstanceState.putBoolean(PARCEL_ALLOW_ATTACHMENTS, _allowAttachments);
        savedInstanceState.putInt(PARCEL_SELECTEDSUBJECT, _subjectButton != null ? _subjectButton.getSelected() : -1);
        savedInstanceState.putString(PARCEL_ORIGINALMESSAGE, _originalMessage);
        // Only the user's own text is saved: the quote and its two-newline separator are cut off
        // the end. For example, with a 50-character body and _originalLength 20, the first cut
        // keeps 32 characters; those end in the separator, so the first 30 are saved. For
        // non-replies _originalLength is 0, and the whole text is kept, including any signature or
        // blurb.
        String messageText = "";
        if (_messageView != null) {
            messageText = _messageView.getText().toString();
            int overallLength = messageText.length();
            if (_messageReply && _originalLength > 0) { // this is a reply message
                String originalMessageBlurb = messageText.substring(0, overallLength - (_originalLength - 2));
                if (!originalMessageBlurb.endsWith("\n\n")) { // subtract one more if they don't have two line feeds before the body
                    messageText = originalMessageBlurb.substring(0, overallLength - (_originalLength - 1));
                } else {
                    messageText = originalMessageBlurb.substring(0, overallLength - _originalLength);
                }
            } else {
                messageText = messageText.substring(0, overallLength - _originalLength);
            }
        }
        savedInstanceState.putString(PARCEL_MESSAGE, messageText);
        savedInstanceState.putString(PARCEL_SUBJECT, _subjectView !=  null ? _subjectView.getText().toString() : "");
        savedInstanceState.putString(PARCEL_ORIGINALID, _originalId);
        savedInstanceState.putBoolean(PARCEL_ISMSGREPLY, _messageReply);
        savedInstanceState.putBoolean(PARCEL_ISRESULTQUESTION, _resultQuestion);
        savedInstanceState.putBoolean(PARCEL_ISMEDADVICEREQUEST, _medAdviceRequest);
        savedInstanceState.putString(PARCEL_ADDEDBLURB, _addedBlurb);
        savedInstanceState.putInt(PARCEL_BLURBLENGTH, _blurbLength);
        savedInstanceState.putInt(PARCEL_CURRENTATTACHMENT, _selectedAttachment);
        savedInstanceState.putParcelableArrayList(PARCEL_PROVIDERS, _recipients);
        savedInstanceState.putParcelableArrayList(PARCEL_SUBJECTS, _subjects);
        savedInstanceState.putParcelableArrayList(PARCEL_ATTACHMENTS, _attachments);
        savedInstanceState.putBoolean(PARCEL_ALLOWCAPTURE, _allowCapture);
        savedInstanceState.putBoolean(PARCEL_ALLOWPHOTOS, _allowPhotos);
        savedInstanceState.putBoolean(PARCEL_ALLOWVIDEOS, _allowVideos);
        savedInstanceState.putParcelable(PARCEL_ATTACHMENTSETTINGS, _attachmentSettings);

        // Controls are checked in this order, so the first one that reports focus wins. Its enum
        // name is stored and later read back with FocusOn.valueOf, so renaming a constant changes
        // what can be restored.
        FocusOn activeFocus = FocusOn.Nothing;
        if (_subjectButton.hasFocus()) {
            activeFocus = FocusOn.SubjectSelection;
        } else if (_toButton != null && _toButton.hasFocus()) {
            activeFocus = FocusOn.ProviderSelection;
        } else if (_subjectView.hasFocus()) {
            activeFocus = FocusOn.SubjectBox;
        } else if (_messageView.hasFocus()) {
            activeFocus = FocusOn.MessageBox;
        } else if (_viewersButton.hasFocus()) {
            activeFocus = FocusOn.ViewerBox;
        }
        savedInstanceState.putString(PARCEL_INITIALFOCUS, activeFocus.name());

        // While a camera capture is in progress, its Uri key sits in app storage. Saving the
        // matching ExternalFile lets onPostLoginActivityResult find the file even if this activity
        // is recreated before the camera returns.
        String tempImageKey = Storage.getApplicationString("imageUri", "");
        if (!StringUtils.isNullOrWhiteSpace(tempImageKey)) {
            ExternalFile tempImageFilePath = _uriExternalFileMap.get(tempImageKey);
            if (tempImageFilePath != null) {
                savedInstanceState.putString(PARCEL_TEMPIMAGEKEY, tempImageKey);
                savedInstanceState.putParcelable(PARCEL_TEMPIMAGEFILEPATH, tempImageFilePath);
            }
        }
    }

    @Override
    protected void unpackInstanceState(Bundle unpack) {
        _selectedRecipient = unpack.getInt(PARCEL_SELECTEDRECIPIENT, -1);
        _customSubject = unpack.getBoolean(PARCEL_CUSTOMSUBJECT, false);
        // The default here is false, unlike the field's initial true, so a bundle without this key
        // disables attachments.
        _allowAttachments = unpack.getBoolean(PARCEL_ALLOW_ATTACHMENTS, false);
        _selectedSubject = unpack.getInt(PARCEL_SELECTEDSUBJECT, -1);
        _originalMessage = unpack.getString(PARCEL_ORIGINALMESSAGE);
        _messageText = unpack.getString(PARCEL_MESSAGE);
        _subjectText = unpack.getString(PARCEL_SUBJECT);
        _originalId = unpack.getString(PARCEL_ORIGINALID);
        _messageReply = unpack.getBoolean(PARCEL_ISMSGREPLY, false);
        _resultQuestion = unpack.getBoolean(PARCEL_ISRESULTQUESTION, false);
        _medAdviceRequest = unpack.getBoolean(PARCEL_ISMEDADVICEREQUEST, false);
        _addedBlurb = unpack.getString(PARCEL_ADDEDBLURB);
        _blurbLength = unpack.getInt(PARCEL_BLURBLENGTH, 0);
        _selectedAttachment = unpack.getInt(PARCEL_CURRENTATTACHMENT);
        _recipients = unpack.getParcelableArrayList(PARCEL_PROVIDERS);
        _subjects = unpack.getParcelableArrayList(PARCEL_SUBJECTS);
        _attachments = unpack.getParcelableArrayList(PARCEL_ATTACHMENTS);
        _allowCapture = unpack.getBoolean(PARCEL_ALLOWCAPTURE);
        _allowPhotos = unpack.getBoolean(PARCEL_ALLOWPHOTOS);
        _allowVideos = unpack.getBoolean(PARCEL_ALLOWVIDEOS);
        _attachmentSettings = unpack.getParcelable(PARCEL_ATTACHMENTSETTINGS);

        // Reads the focus name that packInstanceState writes on every save.
        _initialFocus = FocusOn.valueOf(unpack.getString(PARCEL_INITIALFOCUS));
        String tempImageKey = unpack.getString(PARCEL_TEMPIMAGEKEY, null);
        ExternalFile tempImageFilePath = unpack.getParcelable(PARCEL_TEMPIMAGEFILEPATH);
        // Restores the pending-capture mapping. When no capture was pending, both the key and the
        // value come back null.
        _uriExternalFileMap.put(tempImageKey, tempImageFilePath);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu is inflated only when the Send item is missing, so creating the menu again does
        // not add a second Send item.
        if (menu.findItem(R.id.ComposeMenu_Send) == null) {
            inflater.inflate(R.menu.wp_compose, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.ComposeMenu_Send) {
            // Sending is allowed only after data has loaded and while no earlier reply send has
            // failed. Otherwise the failure dialog is shown again.
            if (_dataLoaded && _msgCanSend) {
                doSend();
            } else {
                showOptionsForFailedMessage();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setupBasicLayout() {
        // Setup the base layout
        _composeParent = (RelativeLayout) findViewById(R.id.Compose_Parent);
        _loader = findViewById(R.id.wp_setting_loading);
        setTitle(BaseFeatureType.GET_MEDICAL_ADVICE.getName(this));
        initViews();
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void displayData() {
        // The care-team filter runs on the first display after the server list arrives and is then
        // switched off.
        if (_filterProviderFromCareTeam) {
            filterProviderFromCareTeam();
            _filterProviderFromCareTeam = false;
        }
        // Restored or prefilled text is appended to whatever the field already holds. The pieces
        // added afterwards give the order: user text, signature, then quoted original, with a
        // test-result blurb put in front of everything.
        _messageView.setText(_messageView.getText() + _messageText);
        // Add the body to the Compose body field
        if (_messageReply) {
            // addSignature returns the body length after the signature, which is the point where
            // the quote begins. setupOriginalText uses it to start the color span.
            int forceOriginalIntoView = addSignature();
            setupOriginalText(forceOriginalIntoView);
            doDisplay();
            // The cursor is placed at the top, so typing starts above the signature and the quote.
            _messageView.setSelection(0);
            GenericUtil.audit(new AuditLogItem(AuditLogItem.LogType.Messaging, AuditLogItem.CommandActionType.Put, "new reply to message"));
        } else if (_resultQuestion) {
            addSignature();
            doDisplay();
            // The blurb is added only when data has loaded. addSignature likewise writes to the
            // field only when _dataLoaded is true.
            if (_dataLoaded) {
                _messageView.setText(_addedBlurb + _messageView.getText());
            }
            GenericUtil.audit(new AuditLogItem(AuditLogItem.LogType.MedicalAdviceRequest, AuditLogItem.CommandActionType.Put, "new test result message"));
        } else {
            addSignature();
            doDisplay();
            GenericUtil.audit(new AuditLogItem(AuditLogItem.LogType.Messaging, AuditLogItem.CommandActionType.Get, "medAdvice-form"));
        }

        // Restores the saved dropdown picks. A fresh start passes -1, which leaves the dropdowns
        // unselected.
        if (!_customSubject) {
            _subjectButton.setSelected(_selectedSubject);
        }

        if (!_oneProvider) {
            _toButton.setSelected(_selectedRecipient);
        }

        handleFocus();
        updateTitle();
        _dataDisplayed = true;
    }

    @Override
    protected boolean isDataDisplayed() {
        return _dataDisplayed;
    }

    @Override
    protected boolean isDataReady() {
        return _dataLoaded;
    }

    private void deleteAttachment() {
        // Removes the attachment and redraws every slot from its index up to the first empty one,
        // since later attachments shift one slot left. Example with max 5 and 3 attachments:
        // deleting index 1 makes slot 1 show the old item 2 and slot 2 show the add icon. Since 2
        // + 1 < 5, the old add slot at index 3 is removed. When the strip was full (5 of 5), there
        // was no add slot, so nothing is removed and slot 4 becomes one.
        _attachments.remove(_selectedAttachment);
        for (int i = _selectedAttachment; i <= _attachments.size(); i++) {
            setThumbnail(i);
        }

        // Check if we need to remove the now-extra thumbnail slot
        if (_attachments.size() + 1 < _attachmentSettings.getMaxAllowed()) {
            _attachmentListView.removeViewAt(_attachments.size() + 1);
        }

        updateAttachmentViews();
    }

    @Override
    protected void onPostLoginActivityResult(final int requestCode, int resultCode, final Intent data) {
        // The request codes match the launchers in the permission listeners: 1 camera photo, 2
        // picked image, 3 camera video, 4 picked video. Cancelled results and other codes are
        // ignored.
        if (resultCode == RESULT_OK && (requestCode == 1 || requestCode == 2
                || requestCode == 3 || requestCode == 4)) {

            ExternalFile file = null;
            // A camera photo returns no data. Its target file was registered under its Uri string
            // in _uriExternalFileMap and in app storage before launch, and the stored key is
            // removed once it has been read.
            if (requestCode == 1) {
                String filedataKey = Storage.getApplicationString("imageUri", "");
                if (!StringUtil.isNullOrEmpty(filedataKey)) {
                    file = _uriExternalFileMap.get(filedataKey);
                    Storage.removeApplicationSetting("imageUri");
                }
            }
            else if (data != null) { //We have data from a gallery picker.
                Uri fileUri = data.getData();
                file = ExternalFile.copyFromUri(this, ExternalFile.FileType.TEMPORARY, fileUri);
            }

            if (file != null && file.isCreated()) {
                MediaFile mediaFile = new MediaFile(this, file);
                Attachment.AttachmentType attachmentType;
                boolean isValid;

                // Codes 1 and 2 are images and are checked against the image limits. Codes 3 and 4
                // are videos and are checked against the video limits.
                if (requestCode == 1 || requestCode == 2) {
                    attachmentType = Attachment.AttachmentType.IMAGE;
                    isValid = isImageAttachmentValid(mediaFile, true);
                }
                else {
                    attachmentType = Attachment.AttachmentType.VIDEO;
                    isValid = isVideoAttachmentValid(mediaFile, true);
                }
                mediaFile.setType(attachmentType);

                if (isValid) {
                    // The attachment is only added when external storage is writable. If it is
                    // not, a snackbar is shown and the result is dropped.
                    if (!DeviceUtil.isExternalStorageWriteable()) {
                        Snackbar.make(_attachmentScrollView, R.string.wp_generic_toast_extstoragenotavailable, Snackbar.LENGTH_SHORT).show();
                        return;
                    }

                    showAttachmentLoading(true);
                    // A media file without a path is converted to a file first. Otherwise the
                    // Attachment is built in AsyncTask.doInBackground and added in onPostExecute.
                    if (StringUtil.isNullOrEmpty(mediaFile.getFilePath())) {
                        convertMediaToFile(mediaFile);
                    } else {
                        new AsyncTask<MediaFile, Integer, Attachment>() {
                            @Override
                            protected Attachment doInBackground(MediaFile... mediaFiles) {
                                MediaFile mediaFile = mediaFiles[0];
                                return generateAttachment(mediaFile);
                            }

                            @Override
                            protected void onPostExecute(Attachment attachment) {
                                addAttachment(attachment);
                            }
                        }.execute(mediaFile);
                    }
                }
            } else {
                Snackbar.make(_attachmentScrollView, R.string.wp_attach_filenotfounderror, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Swaps the attachment strip for the loading view while a new attachment is being prepared,
     * and swaps it back afterwards.
     */
    private void showAttachmentLoading(boolean on) {
        _attachmentGroup.setVisibility(on ? View.GONE : View.VISIBLE);
        _attachmentLoadingView.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs three checks in order and stops at the first failure: extension, size in kilobytes,
     * then file signature. The signature passes if it matches the file's own extension or any
     * allowed video extension. For example, a 60000 KB file with a 50000 KB limit fails the size
     * check, and the alert shows both numbers. The alert appears only when showAlerts is true.
     */
    private boolean isVideoAttachmentValid(MediaFile attachment, boolean showAlerts) {
        long fileSize = attachment.getKilobytes();
        String extension = attachment.getExtension();
        String error = "";
        if (!_attachmentSettings.isVideoExtensionAllowed(extension)) {
            error = getString(R.string.wp_attach_wrongvideoextension, extension, formatExtensionList(_attachmentSettings.getAllowedVideoExtensions()));
        } else if (fileSize > _attachmentSettings.getMaxVideoSize()) {
            String actualSize = Long.toString(fileSize);
            String maxSize = Long.toString(_attachmentSettings.getMaxVideoSize());
            error = getString(R.string.wp_attach_videotoolarge, actualSize, maxSize);
        } else { //Check file signature
            boolean isSignatureValid = FileSignatureUtil.DoesFileSignatureMatchExtension(attachment) ||
                    FileSignatureUtil.IsFileSignatureInAllowedExtensions(attachment, _attachmentSettings.getAllowedVideoExtensions());
            if (!isSignatureValid) {
                error = getString(R.string.wp_attach_wrongvideosignature, extension, formatExtensionList(_attachmentSettings.getAllowedVideoExtensions()));
            } else { // No errors
                return true;
            }
        }

        if (showAlerts && !StringUtil.isNullOrEmpty(error)) {
            displayOkAlert(error, "", false);
        }

        return false;
    }

    /**
     * Runs the same three checks as isVideoAttachmentValid, but against the image extensions and
     * the image size limit.
     */
    private boolean isImageAttachmentValid(MediaFile attachment, boolean showAlerts) {
        long fileSize = attachment.getKilobytes();
        String extension = attachment.getExtension();
        String error = "";
        if (!_attachmentSettings.isImageExtensionAllowed(extension)) {
            error = getString(R.string.wp_attach_wrongimageextension, extension, formatExtensionList(_attachmentSettings.getAllowedImageExtensions()));
        } else if (fileSize > _attachmentSettings.getMaxImageSize()) {
            String actualSize = Long.toString(fileSize);
            String maxSize = Long.toString(_attachmentSettings.getMaxImageSize());
            error = getString(R.string.wp_attach_imagetoolarge, actualSize, maxSize);
        } else { //Check file signature
            boolean isSignatureValid = FileSignatureUtil.DoesFileSignatureMatchExtension(attachment) ||
                    FileSignatureUtil.IsFileSignatureInAllowedExtensions(attachment, _attachmentSettings.getAllowedImageExtensions());
            if (!isSignatureValid) {
                error = getString(R.string.wp_attach_wrongimagesignature, extension, formatExtensionList(_attachmentSettings.getAllowedImageExtensions()));
            } else { // No errors
                return true;
            }
        }

        if (showAlerts && !StringUtil.isNullOrEmpty(error)) {
            displayOkAlert(error, "", false);
        }

        return false;
    }

    /**
     * On success the converter calls back twice: onConverted builds the Attachment and keeps it in
     * bgResult, then onConvertedOnUi adds it. A failure passes null, which addAttachment reports
     * as file not found.
     */
    private void convertMediaToFile(final MediaFile attachment) {
        DeviceUtil.convertMediaToFile(this, attachment, true, new IOnMediaConvertedToFileListener() {
            private Attachment bgResult = null;

            @Override
            public void onConverted(MediaFile mediaFile) {
                bgResult = generateAttachment(attachment);
            }

            @Override
            public void onConvertedOnUi(MediaFile mediaFile) {
                addAttachment(bgResult);
            }

            @Override
            public void onFailConverted(IOException e) {
                addAttachment(null);
            }
        });
    }

    private Attachment generateAttachment(MediaFile mediaFile) {
        return new Attachment(this, mediaFile);
    }

    /**
     * Fills the slot that showed the add icon and appends a new add slot while still under the
     * maximum. It then selects the new attachment, scrolls to the end and opens the label dialog
     * for it. The loading view is hidden on both the success and the null path.
     */
    private void addAttachment(Attachment result) {
        if (result == null) {
            Snackbar.make(_attachmentScrollView, R.string.wp_attach_filenotfounderror, Snackbar.LENGTH_SHORT).show();
        } else {
            _attachments.add(result);
            setThumbnail(_attachments.size() - 1);

            // If not already at the maximum, add a space for the next attachment
            if (_attachmentSettings.getMaxAllowed() > _attachments.size()) {
                addThumbnailView();
            }

            _selectedAttachment = _attachments.size() - 1;
            updateAttachmentViews();
            _attachmentScrollView.post(new Runnable() {
                @Override
                public void run() {
                    _attachmentScrollView.fullScroll(View.FOCUS_RIGHT);
                }
            });
            setLabelDialogText();
            _setLabelAlert.setTitle(R.string.wp_attach_addlabeltitle);
            _setLabelAlert.show();
        }

        showAttachmentLoading(false);
    }

    @Override
    public void writeToOuputStream(OutputStream outputStream) throws IOException, OutOfMemoryError {
        // Streams the attachment request body: the same message tags as SendMessage inside
        // SendMessageWithAttachments, then one Attachment element per item. Each element holds
        // base64 data, the file extension and a label. The data-stream post started in doSend
        // calls this method.
        CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2011_Service);

        serializer.setOutput(new OutputStreamWriter(outputStream, "UTF-8"));
        serializer.startDocument();
        serializer.startTag("SendMessageWithAttachments");
        buildXmlBody(serializer);
        serializer.startTag("Attachments");

        // One buffer is reused for every attachment, and its length is passed along with it to
        // writeAttachment.
        byte[] buffer = new byte[1023];
        for (int i = 0; i < _attachments.size(); i++) {
            Attachment attachment = _attachments.get(i);
            serializer.startTag("Attachment");
            serializer.startTag("Base64Data");
            serializer.writeAttachment(getContentResolver(), 1023, buffer, attachment);
            serializer.endTag("Base64Data");
            String attExt = attachment.getExtension();
            // An attachment with a blank label is sent with its default per-type numbered label,
            // so the Label tag is never blank.
            String label = StringUtils.isNullOrWhiteSpace(attachment.getLabel()) ? getDefaultLabel(i) : attachment.getLabel();
            serializer.writeTag("FileType", attExt);
            serializer.writeTag("Label", label);
            serializer.endTag("Attachment");
        }

        serializer.endTag("Attachments");
        serializer.endTag("SendMessageWithAttachments");
        serializer.endDocument();
        serializer.flush();
    }

    /**
     * Reopens the dropdown or refocuses the field recorded in _initialFocus. Dropdowns are
     * reopened by calling their click handler with their own button.
     */
    private void handleFocus() {
        switch (_initialFocus) {
            case SubjectSelection:
                _subjectButton.onClick(this, _subjectButton.getButton());
                break;
            case SubjectBox:
                _subjectView.requestFocus();
                break;
            case MessageBox:
                _messageView.requestFocus();
                break;
            case ViewerBox:
                _viewersButton.callOnClick();
                //fall through
            case ProviderSelection:
                _toButton.onClick(this, _toButton.getButton());
                break;
            default:
                break;
        }
    }

    @SuppressLint("SetTextI18n")
    private void setupOriginalText(int position) {
        // Appends the quote with its two-newline separator and colors everything from position + 2
        // to the end, so the separator keeps the normal color. For example, with a 40-character
        // body before the quote, the span starts at index 42.
        _addedOriginal = ORIGINAL_MESSAGE_PREFIX + _originalMessage;
        _originalLength = _addedOriginal.length();
        _messageView.setText(_messageView.getText() + _addedOriginal);
        Spannable str = _messageView.getText();
        str.setSpan(new ForegroundColorSpan(AndroidApi.getColor(getResources(), R.color.wp_OriginalMessageText)), position + 2, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @SuppressLint("SetTextI18n")
    private int addSignature() {
        // _signatureLength first holds the raw signature length. When that is non-zero, it becomes
        // the length with the prefix, so a signature "Dr" gives 4. An empty signature leaves
        // _addedSignature empty and the length 0. The text goes into the field only once data has
        // loaded.
        String addedSignature = Storage.getUserSettingString(getString(R.string.wp_key_preferences_signature));
        _signatureLength = addedSignature.length();
        if (_signatureLength > 0) {
            _addedSignature = ORIGINAL_MESSAGE_PREFIX + addedSignature;
            if (_dataLoaded) {
                _messageView.setText(_messageView.getText() + _addedSignature);
            }
            _signatureLength = _addedSignature.length();
        }
        return _messageView.getText().length();
    }

    private void doDisplay() {
        String maxLength = Integer.toString(MESSAGE_LENGTH_MAX);

        // Set the max length restrictions on the message EditText
        if (_originalLength > 0) { // message reply
            _messageView.setFilters(new InputFilter[]{new ToastingLengthFilter(this, MESSAGE_LENGTH_MAX + _originalLength, getString(R.string.wp_compose_maxmessagelength, maxLength)), new BottomUneditableFilter(_originalLength - 1), new CharacterSetInputFilter(this)});
        } else { // new message
            _messageView.setFilters(new InputFilter[]{new ToastingLengthFilter(this, MESSAGE_LENGTH_MAX + _blurbLength, getString(R.string.wp_compose_maxmessagelength, maxLength)), new CharacterSetInputFilter(this)});
        }

        // The loader is hidden and the form shown only here, after the filters are in place.
        _loader.setVisibility(View.GONE);
        _composeParent.setVisibility(View.VISIBLE);

        addEditTextListeners(_messageView, false);

        // With subjects available, the subject is picked from a dropdown that also refreshes the
        // title. Otherwise a typed subject field is shown, prefilled from _subjectText and limited
        // to 100 characters.
        if (_subjects != null && !_subjects.isEmpty()) {
            // Dropdown with subject names
            setupSubjectsDropdown(_subjectButton, GenericUtil.getNamesFromCategoryList(_subjects), true);
        } else {
            _customSubject = true;
            _subjectButton.getButton().setVisibility(View.GONE);
            // EditText for typing a new subject
            String subjectMaxLength = Integer.toString(SUBJECT_LENGTH_MAX);
            // Set the max length restriction on the Subject EditText
            _subjectView.setFilters(new InputFilter[]{new ToastingLengthFilter(this, SUBJECT_LENGTH_MAX, getString(R.string.wp_compose_maxsubjectlength, subjectMaxLength)), new CharacterSetInputFilter(this)});
            _subjectView.setText(_subjectText);
            _subjectView.setVisibility(View.VISIBLE);
            addEditTextListeners(_subjectView, true);
        }

        // More than one recipient gets a dropdown, exactly one gets a fixed label (with a photo
        // when provider photos are enabled), and none ends the screen after an alert.
        if (_recipients.size() > 1) {
            // Dropdown with provider names
            for (MessageRecipient recipient : _recipients) {
                recipient.setDisplayName(this);
            }
            setupMessageRecipientDropdown((MessageRecipientDropdown) _toButton, _recipients);
        } else if (_recipients.size() == 1) {
            // Display only the provider, they can't select any others
            MessageRecipient recipient = _recipients.get(0);
            _toText.setVisibility(View.VISIBLE);
            _toText.setText(recipient.getFormattedName(this));
            if (ImageService.isProviderPhotosEnabled()) {
                _providerImageView.setVisibility(View.VISIBLE);
                _providerImageView.setProviderImage(recipient, recipient.getFormattedName(this));
            } else {
                _providerImageView.setVisibility(View.GONE);
            }
            _oneProvider = true;
        } else {
            // They have no selectable providers, they can't send this type of message
            displayOkAlertThenFinish(R.string.wp_compose_alert_noselectableprovider_message, R.string.wp_compose_alert_noselectableprovider_title);
        }

        // The strip gets one slot per existing attachment plus one add slot, capped at the
        // maximum. For example, with max 3 and 1 restored attachment, min(3, 2) = 2 slots; with 3
        // attachments, min(3, 4) = 3 and there is no add slot.
        if (_allowAttachments) {
            buildAlerts();
            // Existing slots are cleared first, so a later display pass does not duplicate them.
            _attachmentListView.removeAllViews();

            int numberToAdd = Math.min(_attachmentSettings.getMaxAllowed(), _attachments.size() + 1);
            for (int i = 0; i < numberToAdd; i++) {
                addThumbnailView();
            }

            _attachmentScrollView.setOnScrollChangedListener(new IOnScrollChangedListener() {
                @Override
                public void onScrollChanged(int scrollX, int scrollY, int oldX, int oldY) {
                    updateScrollArrowVisibility();
                }
            });

            updateAttachmentViews();
            _attachmentGroup.setVisibility(View.VISIBLE);
            findViewById(R.id.wp_separator_for_attachement).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every edit resets the idle timer. When titleListener is true, the field also refreshes the
     * title on each key event and after each change.
     */
    private void addEditTextListeners(final EditText view, final boolean titleListener) {
        if (titleListener) {
            view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    updateTitle();
                    return false;
                }
            });
        }

        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (titleListener) {
                    updateTitle();
                }
                IdleTimer.resetTimer();
            }
        });
    }

    private void setupMessageRecipientDropdown(MessageRecipientDropdown recipientDropdown, List<MessageRecipient> choiceList) {
        recipientDropdown.getButton().setVisibility(View.VISIBLE);

        // One listener serves both the name button and the provider photo, so tapping either one
        // opens the recipient dropdown.
        DropdownOnClickListener dropdownClickListener = new DropdownOnClickListener(this, recipientDropdown);
        recipientDropdown.getButton().setOnClickListener(dropdownClickListener);

        if (ImageService.isProviderPhotosEnabled()) {
            recipientDropdown.getProviderImageView().setVisibility(View.VISIBLE);
            recipientDropdown.getProviderImageView().setOnClickListener(dropdownClickListener);
        }

        recipientDropdown.setItems(choiceList);
    }

    /**
     * When updateTitleListner is true, both focus changes and clicks refresh the title from the
     * current pick.
     */
    private void setupSubjectsDropdown(NoDefaultDropdown dropdown, List<String> items, final boolean updateTitleListner) {
        dropdown.getButton().setVisibility(View.VISIBLE);
        dropdown.getButton().setOnClickListener(new DropdownOnClickListener(this, dropdown));
        if (updateTitleListner) {
            dropdown.getButton().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    updateTitle();
                }
            });
            dropdown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateTitle();
                }
            });
        }
        dropdown.setItems(items);
    }

    /**
     * The title is the typed or picked subject. A blank subject, or no pick (-1), falls back to
     * the feature name.
     */
    private void updateTitle() {
        String title = null;

        if (_customSubject) {
            title = _subjectView.getText().toString();
        } else {
            int selected = _subjectButton.getSelected();

            if (selected > -1) {
                title = _subjects.get(selected).getName();
            }
        }

        setTitle(StringUtils.isNullOrWhiteSpace(title) ? BaseFeatureType.GET_MEDICAL_ADVICE.getName(this) : title);
    }

    private void setupViewerButton() {
        // The viewer row appears only once there is at least one displayable viewer. The button
        // then shows the selected names and opens the popup.
        if (_displayableViewers.size() == 0) {
            _viewerParent.setVisibility(View.GONE);
        } else {
            _viewerParent.setVisibility(View.VISIBLE);
            _viewersButton.setText(MessageDisplayManager.getSelectedViewersNamesString(this, _selectedViewers));
            _viewersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fragmanager = getFragmentManager();
                    // only display viewers that are displayable to the user
                    MessageViewersPopupFragment frag = MessageViewersPopupFragment.newInstance(_displayableViewers, _selectedViewers, _confidentiality);
                    // Retained so the popup instance survives activity recreation.
                    frag.setRetainInstance(true);
                    frag.show(fragmanager, FRAGMENT_VIEWERS);
                }
            });
        }
    }

    private List<String> getNamesFromProviders(List<MessageRecipient> choiceList) {
        List<String> names = new ArrayList<>(choiceList.size());
        for (MessageRecipient recipient : choiceList) {
            names.add(recipient.getFormattedName(this));
        }

        return names;
    }

    /**
     * Looks up the views once at layout time. _toButton is not created here but in setupToButton,
     * called from a load callback.
     */
    private void initViews() {
        _subjectView = (EditText) findViewById(R.id.Compose_SubjectNone);
        _chooseRecipientButton = (TextView) findViewById(R.id.Compose_ToButton);
        _toText = (TextView) findViewById(R.id.Compose_ToText);
        _providerImageView = (ProviderImageView) findViewById(R.id.wp_provider_image);
        TextView subjectButton = (TextView) findViewById(R.id.Compose_SubjectButton);
        _subjectButton = new NoDefaultDropdown<>(subjectButton, R.string.wp_compose_subjectspinnerprompt);
        _messageView = (EditText) findViewById(R.id.Compose_Message);
        _viewersButton = (TextView) findViewById(R.id.Compose_ViewerListLabel);
        _viewerParent = findViewById(R.id.Compose_ViewerParent);
        // Stays hidden until getMessageViewers returns viewers.
        _viewerParent.setVisibility(View.GONE);
        _attachmentListView = (LinearLayout) findViewById(R.id.Compose_AttachmentList);
        _attachmentGroup = findViewById(R.id.Compose_AttachmentGroup);
        _attachmentText = (TextView) findViewById(R.id.Compose_AttachmentScrollLabel);
        _attachmentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachmentDialog();
            }
        });
        _attachmentScrollView = (CustomHorizontalScrollView) findViewById(R.id.Compose_AttachmentScrollView);
        _leftArrow = (ImageView) findViewById(R.id.Compose_AttachmentLeftArrow);
        _rightArrow = (ImageView) findViewById(R.id.Compose_AttachmentRightArrow);
        _attachmentLoadingView = findViewById(R.id.wp_compose_attachmentloading);

        ((TextView) findViewById(R.id.Compose_RegardingText)).setText(Session.getPatientNickname());
        ((TextView) findViewById(R.id.Compose_MedicalAdviceHeader)).setText(CustomStrings.get(this, CustomStrings.StringType.MedicalAdviceHeader));
    }

    /**
     * Fills the original-message template from the reply extras: date sent, the first recipient's
     * header name, the To name, the subject and the body.
     */
    private String replyifyBody(Bundle extras) {
        return getString(R.string.wp_compose_origmsgtemplate, extras.getString("extras_datesent"), MessageDisplayManager.getNameForRecipientInMessageHeader(_recipients.get(0)), extras.getString("extras_to_name"), extras.getString("extras_subject"), extras.getString("extras_body"));
    }

    /**
     * Writes the tags shared by both send paths. The message type is -1 for replies and 11
     * otherwise. When a proxy sends, the body is prefixed with a line naming the user and the
     * patient, except in the Finland environment. A typed subject is sent with an empty subject
     * ID.
     */
    private void buildXmlBody(CustomXmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
        String messageType = _messageReply ? "-1" : "11";
        String postBody = _messageView.getText().toString();
        if (Session.inProxyContext() && !Session.isFinlandEnv()) {
            postBody = getString(R.string.wp_compose_messagesentbyproxy, Session.getUser().getName(), Session.getPatientName()) + ORIGINAL_MESSAGE_PREFIX + postBody;
        }
        String subject;
        String subjectID;
        if (_customSubject) {
            subject = _subjectView.getText().toString();
            subjectID = "";
        } else {
            subject = _subjects.get(_subjectButton.getSelected()).getName();
            subjectID = _subjects.get(_subjectButton.getSelected()).getID();
        }

        // With one provider, index 0 is sent. Otherwise the dropdown's selected index is used,
        // which canSend has already checked is not negative.
        serializer.writeTag("To", (_oneProvider ? _recipients.get(0) : _recipients.get(_toButton.getSelected())).getId());
        serializer.writeTag("ReplyTo", "");
        serializer.writeTag("Subject", subject);
        serializer.writeTag("Body", postBody);
        serializer.writeTag("MessageType", messageType);
        serializer.writeTag("ParentMessageID", _originalId);
        serializer.writeTag("Confidential", "");
        // MessagesUtil builds the Viewers string from the selected viewers and the full viewer
        // list.
        serializer.writeTag("Viewers", MessagesUtil.getMessageViewerIdsString(_selectedViewers, _viewers));
        serializer.writeTag("SubjectID", subjectID);
    }

    /**
     * Runs its checks in a fixed order and stops at the first failure, showing that alert only
     * when displayAlerts is true. It checks the recipient, the chosen or typed subject (not
     * blank), a body that is neither empty nor all whitespace, reply text above the quote, and a
     * body that is more than the app's own inserted text.
     */
    private boolean canSend(boolean displayAlerts) {
        int messageLength = _messageView.getText().length();

        if (!_oneProvider && _toButton.getSelected() < 0) { // recipient needs to be set
            if (displayAlerts) {
                displayOkAlert(R.string.wp_compose_alert_recipient);
            }
            // Don't audit this, it's a parameter validation.
            return false;
        } else if (!_customSubject && _subjectButton.getSelected() < 0) { // subject not set
            if (displayAlerts) {
                displayOkAlert(R.string.wp_compose_alert_choosesubject);
            }
            return false;
        } else if (_customSubject && _subjectView.getText().length() == 0) { // subject not set
            if (displayAlerts) {
                displayOkAlert(R.string.wp_compose_alert_entersubject);
            }
            return false;
        } else if (_customSubject && StringUtils.isNullOrWhiteSpace(_subjectView.getText())) { // subject whitespace
            if (displayAlerts) {
                displayOkAlert(R.string.wp_compose_alert_entersubject);
            }
            return false;
        } else if (messageLength == _originalLength & !_messageReply) { // message not set
            if (displayAlerts) {
                displayOkAlert(R.string.wp_compose_alert_nomessage);
            }
            return false;
        } else if (StringUtils.isNullOrWhiteSpace(_messageView.getText())) { // message all whitespace
            if (displayAlerts) {
                displayOkAlert(R.string.wp_compose_alert_messagewhitespace);
            }
            return false;
        } else if (_messageReply && messageLength < _originalLength) {
            if (displayAlerts) {
                displayOkAlert(R.string.wp_compose_alert_nomessage);
            }
            return false;
        } else if (_messageReply && StringUtils.isNullOrWhiteSpace(_messageView.getText().toString().substring(0, messageLength - _originalLength + 1))) {
            if (displayAlerts) {
                displayOkAlert(R.string.wp_compose_alert_messagewhitespace);
            }
            return false;
        } else if (messageLength == _blurbLength + _signatureLength + _originalLength) { // check for test results, the default message + their signature
            String addedTotal = _addedBlurb + _addedSignature + _addedOriginal;
            if (_messageView.getText().toString().equals(addedTotal)) {
                if (displayAlerts) {
                    displayOkAlert(R.string.wp_compose_alert_nomessage);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * A reply that failed with a server answer other than true (not an exception) shows the
     * no-reply text. When that dialog is dismissed, a cancelled result is set that asks the caller
     * to disable reply. Every other case shows the generic sending error.
     */
    private void showOptionsForFailedMessage() {
        DialogUtil.IOnOneButtonClickListener msgReplyListener = null;
        int msgReplyWString = 0;
        if (_messageReply && !_sendMsgException) {
            msgReplyWString = R.string.wp_compose_sendingnoreply;
            msgReplyListener = new DialogUtil.IOnOneButtonClickListener() {
                @Override
                public void onOkClick(DialogInterface dialog, int which) {
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                    Intent intent = new Intent();
                    intent.putExtra("epic.mychart.android.library.messages.MessageFragment#ExtraShouldDisableReply", true);
                    setResult(RESULT_CANCELED, intent);
                }
            };
        } else {
            msgReplyListener = null;
            msgReplyWString = R.string.wp_compose_sendingerror;
        }
        DialogUtil.showOkDialog(this, 0, msgReplyWString, 0, msgReplyListener);
    }

    private void doSend() {
        if (!canSend(true)) {
            return;
        }
        CustomAsyncTask task = new CustomAsyncTask<String>(this, getString(R.string.wp_compose_sending), new IAsyncListener<String>() {
            public void onTaskCompleted(String results) {
                // Success means the lowercased raw response contains ">true</". The dialog's
                // dismissal then broadcasts MESSAGE_SENT and finishes the activity.
                if (StringUtil.usLowerCase(results).contains(">true</")) {
                    DialogUtil.showOkDialog(ComposeActivity.this, R.string.wp_compose_title_messagesent, R.string.wp_compose_alert_messagesent, R.string.wp_compose_alert_messagesent_ok, new DialogUtil.IOnOneButtonClickListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            LocalBroadcastManager.getInstance(ComposeActivity.this).sendBroadcast(new Intent(MESSAGE_SENT));
                            finish();
                        }

                        @Override
                        public void onOkClick(DialogInterface dialog, int which) {
                        }
                    });
                } else {
                    GenericUtil.audit(new AuditLogItem(AuditLogItem.LogType.MedicalAdviceRequest, AuditLogItem.CommandActionType.Put, "failed sending a message"));
                    // A failed reply blocks further sends through _msgCanSend. Setting
                    // _sendMsgException to false selects the no-reply dialog text.
                    if (_messageReply == true) {
                        _msgCanSend = false;
                    }
                    _sendMsgException = false;
                    showOptionsForFailedMessage();
                }
            }

            public void onTaskFailed(CallInformation callInfo) {
                GenericUtil.audit(new AuditLogItem(AuditLogItem.LogType.MedicalAdviceRequest, AuditLogItem.CommandActionType.Put, "failed sending a message"));
                if (_messageReply == true) {
                    _msgCanSend = false;
                }
                _sendMsgException = true;
                showOptionsForFailedMessage();
            }
        });

        // With attachments, the body is streamed through writeToOuputStream to
        // sendMessageWithAttachments. Without attachments, the whole XML is built in memory and
        // posted to SendMessage under its own namespace.
        if (_attachments.size() > 0) {
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
            task.postDataStream("sendMessageWithAttachments", this, Session.getPatientIndex());
        } else {
            try {
                CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2010_Service);
                serializer.startDocument();
                serializer.startTag("SendMessage");
                buildXmlBody(serializer);
                serializer.endTag("SendMessage");
                serializer.endDocument();
                task.post("SendMessage", serializer.toString(), Session.getPatientIndex());
            } catch (Exception ex) {
                // A serialization exception is handled like a transport failure, so the generic
                // error dialog is shown.
                if (_messageReply == true) {
                    _msgCanSend = false;
                }
                _sendMsgException = true;
                showOptionsForFailedMessage();
            }

        }
    }


    private void setupToButton() {
        // Wraps the recipient button and the provider photo in one dropdown. Every load path
        // except the reply path calls this before displayData.
        _toButton = new MessageRecipientDropdown(_chooseRecipientButton, R.string.wp_compose_tospinnerprompt, _providerImageView);
    }

    private void getMessageRecipientsAndSubjects() {
        new CustomAsyncTask<MedicalAdviceSettings>(new IAsyncListener<MedicalAdviceSettings>() {
            public void onTaskCompleted(MedicalAdviceSettings results) {
                // Recipients are the provider list followed by the pool list, so dropdown indexes
                // count providers first.
                setAttachmentVariables(results.getAttachmentSettings());
                _recipients = results.getProviderList();
                _recipients.addAll(results.getPoolList());
                setupToButton();
                _subjects = results.getSubjectList();
                _dataLoaded = true;
                displayData();
            }

            public void onTaskFailed(CallInformation callInfo) {
                handleFailedTask(callInfo, true);
            }
        }).getObject("medicalAdviceRecipients", null, MedicalAdviceSettings.class, "MedicalAdviceSettings", Session.getPatientIndex());
    }

    private void getMessageRecipients() {
        new CustomAsyncTask<MedicalAdviceSettings>(new IAsyncListener<MedicalAdviceSettings>() {
            // Takes recipients and attachment settings but leaves _subjects unset, so doDisplay
            // shows the typed subject field prefilled from the intent.
            public void onTaskCompleted(MedicalAdviceSettings results) {
                setAttachmentVariables(results.getAttachmentSettings());
                _recipients = results.getProviderList();
                _recipients.addAll(results.getPoolList());
                setupToButton();
                _dataLoaded = true;
                displayData();
            }

            public void onTaskFailed(CallInformation callInfo) {
                handleFailedTask(callInfo, true);
            }
        }).getObject("medicalAdviceRecipients", null, MedicalAdviceSettings.class, "MedicalAdviceSettings", Session.getPatientIndex());
    }

    private void getSubjects() {
        CustomAsyncTask task = new CustomAsyncTask<MedicalAdviceSettings>(this, new IAsyncListener<MedicalAdviceSettings>() {
            // Keeps the recipients from the intent and takes only subjects and attachment
            // settings, with the progress dialog turned off.
            public void onTaskCompleted(MedicalAdviceSettings results) {
                setAttachmentVariables(results.getAttachmentSettings());
                _subjects = results.getSubjectList();
                setupToButton();
                _dataLoaded = true;
                displayData();
            }

            public void onTaskFailed(CallInformation callInfo) {
                handleFailedTask(callInfo, true);
            }
        });
        task.setShowDialog(false);
        task.getObject("medicalAdviceRecipients", null, MedicalAdviceSettings.class, "MedicalAdviceSettings", Session.getPatientIndex());
    }

    private void getReplySettings() {
        CustomAsyncTask task = new CustomAsyncTask<AttachmentSettings>(this, new IAsyncListener<AttachmentSettings>() {
            // For replies only attachment settings are needed. The recipients, subject and quote
            // already came from the intent.
            public void onTaskCompleted(AttachmentSettings results) {
                setAttachmentVariables(results);
                _dataLoaded = true;
                displayData();
            }

            public void onTaskFailed(CallInformation callInfo) {
                handleFailedTask(callInfo, true);
            }
        });
        task.setShowDialog(false);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
        task.getObject("message/replySettings", null, AttachmentSettings.class, "AttachmentSettings", Session.getPatientIndex());
    }

    private void getMessageViewers() {
        final Context context = this;
        MessageService.getMessageViewers("", new MessageService.IOnGetMessageViewerListener() {
            @Override
            public void onViewerGet(GetMessageViewersResponse response) {
                if (_viewers.isEmpty()) {
                    _viewers = response.getViewers();
                }
                _viewerSetting = response.getSetting();
                _confidentiality = response.getConfidentiality();

                // removing default viewers that the user cannot view after setting up the dropdown item for viewers
                _displayableViewers = new ArrayList<>(MessagesUtil.getDisplayableMessageViewersForComposeReply(context, _viewers, _viewerSetting, _confidentiality));
                _selectedViewers = new ArrayList<>(_displayableViewers);
                setupViewerButton();
            }

            @Override
            public void onServerError(CallInformation callinfo) {
                if (_viewerParent != null) {
                    _viewerParent.setVisibility(View.GONE);
                }
            }
        });
    }

    private void setAttachmentVariables(AttachmentSettings attachmentSettings) {
        // Camera capture needs both a camera and an SD card. Attachments stay on only if they were
        // already allowed, storage is writable, at least one attachment is permitted, and photos
        // or videos are allowed. Null settings turn attachments off.
        if (attachmentSettings != null) {
            _attachmentSettings = attachmentSettings;
            _allowPhotos = _attachmentSettings.areImagesAllowed();
            _allowVideos = _attachmentSettings.areVideosAllowed();
            _allowCapture = DeviceUtil.hasCamera(getApplicationContext()) && DeviceUtil.hasSDCard();
            _allowAttachments = _allowAttachments && DeviceUtil.isExternalStorageWriteable() && _attachmentSettings.getMaxAllowed() > 0 && (_allowPhotos || _allowVideos);
        }
        else {
            _allowAttachments = false;
        }
    }

    /**
     * Refreshes the hint under the strip from the remaining count. For example, max 3 with 1
     * attachment shows the count 2 on its own. With none, the start text is placed in front and
     * colored with the theme's primary text color.
     */
    private void updateAttachmentViews() {
        // The prompt is only shown while more attachments can still be added.
        if (_attachments.size() < _attachmentSettings.getMaxAllowed()) {
            _attachmentText.setVisibility(View.VISIBLE);
        } else {
            _attachmentText.setVisibility(View.GONE);
        }

        // This shows the remaining allowed attachments
        String invocationCount = Integer.toString(_attachmentSettings.getMaxAllowed() - _attachments.size());
        String hintSecondLine = String.format(getString(R.string.wp_attach_hintend), invocationCount);

        if (_attachments.size() == 0) {
            // With no attachments yet, the highlighted call to action precedes the remaining count
            String hintFirstLine = getString(R.string.wp_attach_hintstart);
            _attachmentText.setText(String.format("%1$s %2$s", hintFirstLine, hintSecondLine), TextView.BufferType.SPANNABLE);
            Spannable str = (Spannable) _attachmentText.getText();
            str.setSpan(new ForegroundColorSpan(UiUtil.getColorFromAttribute(this, android.R.attr.textColorPrimary)), 0, hintFirstLine.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            _attachmentText.setText(str);
        } else {
            _attachmentText.setText(hintSecondLine);
        }

        _attachmentScrollView.post(new Runnable() {
            @Override
            public void run() {
                updateScrollArrowVisibility();
            }
        });
    }

    /**
     * The right arrow shows while the last child's right edge lies beyond the visible right edge.
     * The left arrow hides only when the first child's left edge equals the current scroll offset.
     */
    private void updateScrollArrowVisibility() {
        // Determine if the right and left arrows need to be displayed
        if (_attachmentScrollView.getChildAt(_attachmentScrollView.getChildCount() - 1).getRight() - (_attachmentScrollView.getWidth() + _attachmentScrollView.getScrollX()) > 0) {
            _rightArrow.setVisibility(View.VISIBLE);
        } else {
            _rightArrow.setVisibility(View.INVISIBLE);
        }

        if (_attachmentScrollView.getChildAt(0).getLeft() == _attachmentScrollView.getScrollX()) {
            _leftArrow.setVisibility(View.INVISIBLE);
        } else {
            _leftArrow.setVisibility(View.VISIBLE);
        }
    }

    private void buildAlerts() {
        // Builds the reusable modify-attachment menu and the label dialog, and both act on
        // _selectedAttachment. The menu's placeholder title is replaced before every show.
        if (_addAttachmentFragment == null)
            _addAttachmentFragment = AttachmentDialogFragment.newInstance(_allowCapture, _allowPhotos, _allowVideos, false);

        CharSequence[] options = {getString(R.string.wp_attach_preview), getString(R.string.wp_attach_changelabel),
                                  getString(R.string.wp_attach_delete)};

        AlertDialog.Builder modifyAttachmentBuilder = new AlertDialog.Builder(this);
        modifyAttachmentBuilder.setTitle("temp");
        modifyAttachmentBuilder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Attachment att = _attachments.get(_selectedAttachment);
                switch (which) {
                    case 0:
                        // Preview opens the attachment with a view intent whose MIME type comes
                        // from its lowercased extension.
                        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(StringUtil.usLowerCase(att.getExtension()));
                        Intent attachmentIntent = IntentUtil.getViewIntent(att.getContentUri(), type);
                        GenericUtil.launchIntentOrPlayStore(ComposeActivity.this, attachmentIntent, null, false, 0, CustomFeature.WPFeatureType.APP);
                        break;
                    case 1:
                        setLabelDialogText();
                        _setLabelAlert.setTitle(R.string.wp_attach_changelabeltitle);
                        _setLabelAlert.show();
                        break;
                    case 2:
                        deleteAttachment();
                        break;
                }
            }
        });
        _modifyAttachmentAlert = modifyAttachmentBuilder.create();

        AlertDialog.Builder labelBuilder = new AlertDialog.Builder(this);
        _editLabelView = new EditText(this);

        // Add length/character filtering
        String maxLabelLength = Integer.toString(LABEL_LENGTH_MAX);
        _editLabelView.setFilters(new InputFilter[]{new ToastingLengthFilter(this, LABEL_LENGTH_MAX, getString(R.string.wp_attach_maxlabellength, maxLabelLength)), new CharacterSetInputFilter(this)});
        labelBuilder.setView(_editLabelView);
        // OK stores the typed text as the label. An empty label later falls back to the default
        // numbered label.
        labelBuilder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                _attachments.get(_selectedAttachment).setLabel(_editLabelView.getText().toString());
                dialog.dismiss();
            }
        });
        labelBuilder.setNegativeButton(R.string.wp_generic_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        _setLabelAlert = labelBuilder.create();
    }

    /**
     * Joins the extensions with the localized list separator, with none after the last. For
     * example, [jpg, png] gives jpg, the separator, then png. An empty list gives an empty string.
     */
    private String formatExtensionList(List<String> extensions) {
        StringBuilder sb = new StringBuilder();

        int size = extensions.size();
        for (int i = 0; i < size; i++) {
            sb.append(extensions.get(i));
            if (i != size - 1) {
                sb.append(CustomStrings.get(this, CustomStrings.StringType.ListSeparatorPrimary));
            }
        }

        return sb.toString();
    }

    /**
     * A slot below the attachment count shows that attachment's thumbnail, or a generic image or
     * video picture when it has none. Any other slot shows the add icon. The ImageView at that
     * index must already exist in the strip.
     */
    private void setThumbnail(int index) {
        ImageView view = (ImageView) _attachmentListView.getChildAt(index);
        if (index < _attachments.size()) {
            Attachment attachment = _attachments.get(index);
            Bitmap thumbnail = attachment.getThumbnail(this);
            if (thumbnail != null) {
                view.setImageBitmap(thumbnail);
            } else { // no thumbnail found, show generic thumbnail
                if (attachment.getType() == Attachment.AttachmentType.VIDEO) {
                    view.setImageResource(R.drawable.wp_no_thumbnail_video);
                } else {
                    view.setImageResource(R.drawable.wp_no_thumbnail_image);
                }
            }

            view.setContentDescription(getLabelForAttachment(index));
        } else { // no attachment at this location yet. show add new attachment icon
            view.setImageResource(R.drawable.wp_add_attachment);
            view.setBackgroundResource(R.color.wp_message_compose_thumbnail_background);
            view.setContentDescription(getString(R.string.wp_attach_hintstart));
        }
    }

    private void setLabelDialogText() {
        String label = _attachments.get(_selectedAttachment).getLabel();
        if (StringUtils.isNullOrWhiteSpace(label)) {
            _editLabelView.setText("");
        } else {
            _editLabelView.setText(label);
        }
        _editLabelView.setHint(getDefaultLabel(_selectedAttachment));
    }

    /**
     * Numbers attachments per type by position. For example, image, video, image gives image 1,
     * video 1 and image 2 through the matching resources. A type outside the three cases gives an
     * empty label.
     */
    private String getDefaultLabel(int location) {
        Attachment.AttachmentType type = _attachments.get(location).getType();
        int count = 1;
        for (int i = 0; i < location; i++) {
            if (_attachments.get(i).getType() == type) {
                count++;
            }
        }

        String label = "";
        switch (type) {
            case IMAGE:
                label = getString(R.string.wp_attach_image, count);
                break;
            case VIDEO:
                label = getString(R.string.wp_attach_video, count);
                break;
            case PDF:
                label = getString(R.string.wp_attach_pdf, count);
                break;
        }
        return label;
    }

    /**
     * The slot's index equals its position and is stored as its tag. Each tap compares the tag
     * with the current count, so the same view acts as an attachment or as the add button as the
     * list changes.
     */
    private void addThumbnailView() {
        final int location = _attachmentListView.getChildCount();
        final ImageView thumbnail = new ImageView(this);
        thumbnail.setTag(location);

        int length = Math.round(getResources().getDimension(R.dimen.wp_compose_attachmentside));
        int margin = Math.round(getResources().getDimension(R.dimen.wp_compose_attachmentleftrightmargin));
        LinearLayout.LayoutParams thumbnailParams = new LinearLayout.LayoutParams(length, length);
        thumbnailParams.setMargins(margin, 0, margin, 0);
        thumbnail.setLayoutParams(thumbnailParams);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the position is no longer valid, they clicked on the add button
                if ((Integer) thumbnail.getTag() < _attachments.size()) {
                    _selectedAttachment = (Integer) thumbnail.getTag();
                    String label = getLabelForAttachment(_selectedAttachment);
                    _modifyAttachmentAlert.setTitle(label);
                    _modifyAttachmentAlert.show();
                } else {
                    showAttachmentDialog();
                }
            }
        });
        _attachmentListView.addView(thumbnail);
        setThumbnail(location);
    }

    private String getLabelForAttachment(int loc) {
        String label = _attachments.get(loc).getLabel();
        if (StringUtils.isNullOrWhiteSpace(label)) {
            label = getDefaultLabel(loc);
        }
        return label;
    }

    private String[] getImageMimeTypes() {
        return getMediaMimeTypes(BASE_IMAGE_MIMETYPE, _attachmentSettings.getAllowedImageExtensions());
    }

    private String[] getVideoMimeTypes() {
        return getMediaMimeTypes(BASE_VIDEO_MIMETYPE, _attachmentSettings.getAllowedVideoExtensions());
    }

    /**
     * Lowercases each extension and asks MimeTypeMap for its type, falling back to prefix plus
     * extension. Only types under the prefix are kept, and a set removes duplicates. For example,
     * jpg and jpeg both map to image/jpeg and yield one entry.
     */
    private String[] getMediaMimeTypes(String prefix, List<String> allowedExtensions) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        Set<String> mimeTypes = new HashSet<>(allowedExtensions.size());

        for (String extension : allowedExtensions) {
            extension = StringUtil.usLowerCase(extension); // Map does not accept uppercase file extensions
            String mimetype = mimeTypeMap.getMimeTypeFromExtension(extension);
            if (StringUtil.isNullOrEmpty(mimetype)) {
                mimetype = prefix + extension;
            }

            if (mimetype.startsWith(prefix)) { // Filter out other media kinds: apps, etc.
                mimeTypes.add(mimetype);
            }
        }

        String[] items = new String[mimeTypes.size()];
        mimeTypes.toArray(items);
        return items;
    }

    private void filterProviderFromCareTeam() {
        for (MessageRecipient r : _recipients) {
            // First looks for a recipient whose getSerId equals the provider's id. Failing that,
            // it takes the first pool the provider belongs to. Either way the list shrinks to that
            // single entry, which doDisplay then shows as a fixed recipient. With no match the
            // list is unchanged.
            String careTeamProviderId = _providerFromCareTeam.getId();
            if (careTeamProviderId.equals(r.getSerId())) {
                _recipients.clear();
                _recipients.add(r);
                return;
            }
        }

        for (MessageRecipient r : _recipients) {
            if (_providerFromCareTeam.isInPool(r)) {
                // if the chosen provider is in a pool, then get that pool
                _recipients.clear();
                _recipients.add(r);
                return;
            }
        }
    }

    /**
     * Values are saved by name in packInstanceState and read back with valueOf.
     */
    private enum FocusOn {
        ProviderSelection,
        SubjectSelection,
        SubjectBox,
        ViewerBox,
        MessageBox,
        Nothing
    }

    /**
     * The dialog fragment is created lazily with the current capture, photo and video flags and
     * reused afterwards.
     */
    private void showAttachmentDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (_addAttachmentFragment == null) {
            _addAttachmentFragment = AttachmentDialogFragment.newInstance(_allowCapture, _allowPhotos, _allowVideos, false);
        }
        _addAttachmentFragment.show(ft, "dialog");
    }

    @Override
    protected Object packNonConfigurationInstance() {
        // No object is carried across configuration changes; all state goes through the
        // saved-state bundle instead.
        return null;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object o) {
        return false;
    }

    private final PermissionUtil.IRequestPermissionListener _permissionPhotoListener = new PermissionUtil.IRequestPermissionListener() {
        @Override
        public void onAllPermissionsGranted() {
            // Creates a temporary jpg file and records its content Uri string in memory and in app
            // storage under imageUri. It then launches the camera with request code 1, and
            // onPostLoginActivityResult looks the file up by that key.
            ExternalFile file = new ExternalFile(ExternalFile.FileType.TEMPORARY, "jpg");
            if (!file.isCreated()) {
                Toast.makeText(ComposeActivity.this, R.string.wp_generic_toast_extstoragenotavailable, Toast.LENGTH_SHORT).show();
                return;
            }

            Uri uri = file.contentUri(ComposeActivity.this);
            String uriString = uri.toString();
            _uriExternalFileMap.put(uriString, file);
            Storage.setApplicationString("imageUri", uriString);

            Intent photoTakeIntent = IntentUtil.getTakeImageIntent(uri);
            GenericUtil.launchIntentOrPlayStore(ComposeActivity.this, photoTakeIntent, null, true, 1, CustomFeature.WPFeatureType.APP);
        }

        @Override
        public void onAllPermissionsNotGranted() {
            //Do nothing
        }

        @Override
        public void onAllPermissionsNotGrantedRetry() {
            // Asks again for camera and storage permission with the SHOW_IF_NEVER_ASK_AGAIN
            // behavior, passing this same listener, so a grant comes back to
            // onAllPermissionsGranted.
            String[] permissionsToRequest = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            PermissionUtil.DeniedPermissionBehaviorEnum behavior = PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN;
            PermissionUtil.checkAndRequestForPermissions(ComposeActivity.this, permissionsToRequest, behavior, R.string.wp_permissions_photo_error_title, R.string.wp_permissions_photo_take_error_message, _permissionPhotoListener);
        }

        @Override
        public void onPermissionsDismissed() {
            //Do nothing
        }
    };

    private final PermissionUtil.IRequestPermissionListener _permissionVideoListener = new PermissionUtil.IRequestPermissionListener() {
        @Override
        public void onAllPermissionsGranted() {
            // The size limit in kilobytes times 1024 gives bytes, so 50000 KB becomes 51,200,000.
            // The video result returns with request code 3.
            Intent videoTakeIntent = IntentUtil.getTakeVideoIntent(_attachmentSettings.getMaxVideoSize() * 1024L);
            GenericUtil.launchIntentOrPlayStore(ComposeActivity.this, videoTakeIntent, null, true, 3, CustomFeature.WPFeatureType.APP);
        }

        @Override
        public void onAllPermissionsNotGranted() {
            //Do nothing
        }

        @Override
        public void onAllPermissionsNotGrantedRetry() {
            String[] permissionsToRequest = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            PermissionUtil.DeniedPermissionBehaviorEnum behavior = PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN;
            PermissionUtil.checkAndRequestForPermissions(ComposeActivity.this, permissionsToRequest, behavior, R.string.wp_permissions_video_error_title, R.string.wp_permissions_video_error_message, _permissionVideoListener);
        }

        @Override
        public void onPermissionsDismissed() {
            //Do nothing
        }
    };

    private final PermissionUtil.IRequestPermissionListener _permissionPhotoSelectListener = new PermissionUtil.IRequestPermissionListener() {
        @Override
        public void onAllPermissionsGranted() {
            // The picker is limited to the MIME types of the allowed image extensions, and its
            // result returns with request code 2.
            Intent imagePickerIntent = IntentUtil.getPickImageIntent(getImageMimeTypes());
            GenericUtil.launchIntentOrPlayStore(ComposeActivity.this, imagePickerIntent, null, true, 2, CustomFeature.WPFeatureType.APP);
        }

        @Override
        public void onAllPermissionsNotGranted() {
            //Do nothing
        }

        @Override
        public void onAllPermissionsNotGrantedRetry() {
            // Picking existing media asks only for storage permission, not camera permission.
            String[] permissionsToRequest = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            PermissionUtil.DeniedPermissionBehaviorEnum behavior = PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN;
            PermissionUtil.checkAndRequestForPermissions(ComposeActivity.this, permissionsToRequest, behavior, R.string.wp_permissions_photo_select_error_title, R.string.wp_permissions_photo_select_error_message, _permissionPhotoSelectListener);
        }

        @Override
        public void onPermissionsDismissed() {
            //Do nothing
        }
    };

    private final PermissionUtil.IRequestPermissionListener _permissionVideoPickerListener = new PermissionUtil.IRequestPermissionListener() {
        @Override
        public void onAllPermissionsGranted() {
            // The picker is limited to the MIME types of the allowed video extensions, and its
            // result returns with request code 4.
            Intent videoPickerIntent = IntentUtil.getPickVideoIntent(getVideoMimeTypes());
            GenericUtil.launchIntentOrPlayStore(ComposeActivity.this, videoPickerIntent, null, true, 4, CustomFeature.WPFeatureType.APP);

        }

        @Override
        public void onAllPermissionsNotGranted() {
            //Do nothing
        }

        @Override
        public void onAllPermissionsNotGrantedRetry() {
            String[] permissionsToRequest = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            PermissionUtil.DeniedPermissionBehaviorEnum behavior = PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN;
            PermissionUtil.checkAndRequestForPermissions(ComposeActivity.this, permissionsToRequest, behavior, R.string.wp_permissions_video_select_error_title, R.string.wp_permissions_video_select_error_message, _permissionVideoPickerListener);
        }

        @Override
        public void onPermissionsDismissed() {
            //Do nothing
        }
    };
}
