package epic.mychart.android.library.messages;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.dialogs.DialogUtil;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;

/**
 * A fragment for displaying an inbox or sent item message.
 */
public abstract class MessageFragment extends MyChartFragment {
    /**
     * The root {@link View} for the {@link MessageFragment}
     */
    protected View _rootView;

    /**
     * The {@link Message} whose data is presented in this fragment.
     */
    protected Message _message;

    /**
     * The folder of the message.
     */
    protected MessageService.MessageFolder _folder;

    /**
     * The message ID of the message, for when we don't have an {@link Message} yet.
     */
    protected String _messageId;

    /**
     * True if the message ID is encrypted, false otherwise. Defaults to false.
     */
    protected boolean _isMessageIDEncrypted = false;

    /**
     * The default {@link BottomButton} for sending a reply back to the message sender.
     */
    protected BottomButton _replyButton;

    /**
     * The {@link View} used for initial load in this fragment.
     */
    protected View _loader;

    /**
     * The inner {@link ScrollView} for this {@link MessageFragment}.
     */
    protected ScrollView _scrollView;

    /**
     * The {@link TextView} used to display the subject of the message.
     */
    private TextView _subject;

    /**
     * The {@link TextView} used to display the recipient of the message.
     */
    protected TextView _recipient;

    /**
     * The {@link TextView} used to display the date the message was sent.
     */
    private TextView _date;

    /**
     * The {@link ProviderImageView} view to display.
     */
    protected ProviderImageView _providerImageView;

    /**
     * The {@link ImageView} to display whether the message came from external organization
     */
    private ImageView _externalDataIcon;

    /**
     * The {@link TextView} used to display the external organization name
     */
    private TextView _externalOrgName;

    /**
     * The {@link TextView} used to display the body of the message.
     */
    private TextView _body;

    /**
     * Interface for handling deletion.
     */
    public interface IOnMessageOperationListener {
        /**
         * Should implement code to attempt to delete the message.
         *
         * @param message The {@link Message} to delete.
         * @param folder The {@link MessageService.MessageFolder} for the message.
         */
        void onDeleteMessage(Message message, MessageService.MessageFolder folder);

        /**
         * Should implement code to complete additional tasks, such as removing it from management of MessageContainer's if necessary.
         *
         * @param message The {@link Message} to perform additional tasks on.
         */
        void onCompleteTasks(Message message);

        /**
         * Handles tasks required for marking a Message as having been read.
         *
         * @param message The {@link Message} to sync
         */
        void onReadMessage(Message message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called, so the delete item would not
        // appear.
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            // The message is optional here. When it is absent, setupHeader does nothing and
            // loadDetails falls back to _messageId.
            _message = args.getParcelable(".messages.MessageService#KEY_MESSAGE");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        _rootView = inflater.inflate(R.layout.wp_msg_body, container, false);

        _loader = _rootView.findViewById(R.id.wp_loading_dialog);
        _scrollView = (ScrollView) _rootView.findViewById(R.id.MessageBody_MessageScroll);
        _subject = (TextView) _rootView.findViewById(R.id.MessageBody_Subject);
        _recipient = (TextView) _rootView.findViewById(R.id.MessageBody_Sender);
        _date = (TextView) _rootView.findViewById(R.id.MessageBody_Date);
        _providerImageView = (ProviderImageView) _rootView.findViewById(R.id.wp_provider_image);
        _externalDataIcon = (ImageView) _rootView.findViewById(R.id.wp_external_data_icon);
        _externalOrgName = (TextView) _rootView.findViewById(R.id.wp_external_data_text);
        _body = (TextView) _rootView.findViewById(R.id.MessageBody_MessageBody);

        // Set default background
        _loader.setBackgroundColor(AndroidApi.getColor(getResources(), R.color.wp_general_background));

        // The reply button is only looked up when the INBOX feature is on. Otherwise _replyButton
        // stays null, and every later use checks for that.
        if (Session.isFeatureEnabled("INBOX")) {
            _replyButton = (BottomButton) _rootView.findViewById(R.id.wp_message_reply);
            _replyButton.setScrollView(_scrollView);
        }

        return _rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // The header is filled at once from the parceled message, if one was passed. loadDetails
        // calls setupHeader again through setMessageDetail once the full message arrives.
        setupHeader();
        loadDetails();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Skips inflating when the delete item is already in the menu, so it is never added twice.
        if (menu.findItem(R.id.MessageBodyMenu_Delete) == null) {
            inflater.inflate(R.menu.wp_message_body, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        if (id == R.id.MessageBodyMenu_Delete) {
            tryDeleteMessage(_message);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the header values.
     */
    private void setupHeader() {
        if (_message != null) {
            // Inbox items show the sender and all other folders show the recipient. A null _folder
            // also takes the getTo branch.
            if (_folder == MessageService.MessageFolder.INBOX) {
                _recipient.setText(_message.getFrom().getFormattedName(getContext()));
            } else {
                _recipient.setText(_message.getTo().getFormattedName(getContext()));
            }
            if (_message.getDate() != null) {
                _date.setText(DateUtil.dateToString(getContext(), _message.getDate(), DateUtil.DateFormatType.DATETIME));
            }
            else {
                _date.setText("");
            }
            // When no image can be loaded, the view keeps its layout visibility.
            if (_providerImageView.canLoadProviderImage(_message)) {
                _providerImageView.setVisibility(View.VISIBLE);
                _providerImageView.setProviderImage(_message, "");
            }
            // A null or empty subject shows the placeholder text. A whitespace-only subject is
            // shown as is.
            if (_message.getSubject() == null || _message.getSubject().length() == 0) {
                _subject.setText(R.string.wp_messages_no_subject);
            } else {
                _subject.setText(_message.getSubject());
            }

            // Display external data icon and organization name
            if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)
                    && _message.getOrganization() != null && _message.getOrganization().isExternal()) {
                _externalDataIcon.setVisibility(View.VISIBLE);
                _externalOrgName.setText(_message.getOrganization().getOrganizationName());
                _externalOrgName.setVisibility(View.VISIBLE);
            } else {
                _externalDataIcon.setVisibility(View.GONE);
                _externalOrgName.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Read message.
     *
     * @param message Message to read
     */
    private void downloadAndReadMessage(Message message) {
        // This only sets the read flag on the local object and stores it as the current message.
        // setMessageDetail then renders it.
        message.setRead(true);
        _message = message;
    }

    protected void loadDetails() {
        String messageId;
        OrganizationInfo organization = null;
        // With no organization known, for example when only _messageId is set, an empty
        // organization ID and isExternal false are sent.
        String organizationID = "";
        boolean isExternal = false;
        if (_message != null) {
            messageId = _message.getId();
            organization = _message.getOrganization();
        } else {
            messageId = _messageId;
        }

        if (organization != null) {
            organizationID = organization.getOrganizationID();
            isExternal = organization.isExternal();
        }

        _loader.setVisibility(View.VISIBLE);
        // A final copy is needed so the anonymous listener can capture the organization.
        final OrganizationInfo org = organization;
        MessageService.loadMessageDetail(messageId, organizationID, isExternal, _isMessageIDEncrypted, _folder, new MessageService.OnMessageDetailLoadListener() {
            @Override
            public void onMessageDetailLoaded(Message message) {
                // The loader stays visible here. setMessageDetail hides it after the body is set.
                _scrollView.setVisibility(View.VISIBLE);

                // Associate the returned message with the proper organization.
                if (org != null) {
                    // The loaded message replaces _message. Without copying the organization, the
                    // external organization header and image lookups would lose it.
                    message.setOrganization(org);
                }
                // The detail comes without its folder, which picks the sender's or the recipient's photo.
                message.setFolder(_folder);

                downloadAndReadMessage(message);
                setMessageDetail();
            }

            @Override
            public void onMessageDetailNotLoaded(CallInformation callInformation) {
                // On failure the header and body keep whatever they showed before, and only the
                // loader is removed.
                _loader.setVisibility(View.GONE);
                _scrollView.setVisibility(View.VISIBLE);
                if (_replyButton != null) {
                    _replyButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Prepares viewers and viewer icons and the body of the message for reading/deletion.
     */
    protected void setMessageDetail() {
        // _message is non-null here, because downloadAndReadMessage stores the loaded message just
        // before this call.
        Message msg = _message;
        // Update the recipient and date
        setupHeader();

        // Update viewers
        setupMessageViewers(msg);

        // Set the body
        if (!StringUtils.isNullOrWhiteSpace(msg.getBody())) {
            SpannableString processedBody = MessageService.processMessage(getContext(), msg.getBody(), new MessageService.IOnMessageLinkListener() {
                @Override
                public void onDeepLinkInvoked(String deepLink) {
                    launchActivityFromDeepLink(deepLink);
                }
            });
            _body.setText(processedBody);
            // Without LinkMovementMethod, the clickable spans in the processed body would not
            // respond to taps.
            _body.setMovementMethod(LinkMovementMethod.getInstance());
            _body.setVisibility(View.VISIBLE);

        } else {
            _body.setText("");
            _body.setVisibility(View.INVISIBLE);
        }

        if(_replyButton != null) {
            _replyButton.setVisibility(View.VISIBLE);
        }

        _loader.setVisibility(View.GONE);

        //If replies are allowed, set up the reply bottom button
        setupReply();
    }

    /**
     * Sets up replying to the message. Does nothing by default; subclasses may override.
     */
    protected void setupReply() {
    }

    /**
     * Shows the viewers of the message in the message body's header, if necessary.
     *
     * @param message The {@link Message} to display viewers for
     */
    private void setupMessageViewers(Message message) {
        LinearLayout viewersLayout = (LinearLayout) _rootView.findViewById(R.id.wp_message_body_viewers);
        TextView viewersText = (TextView) _rootView.findViewById(R.id.wp_message_body_viewers_text);

        // Check if the message viewers feature is available. If not, don't show message viewers at all
        if (!Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.MESSAGE_VIEWERS)) {
            viewersLayout.setVisibility(View.GONE);
            return;
        }

        // Set the viewers layout to visible or gone, depending on if there's anything we should display
        ArrayList<MessageViewer> viewers = MessagesUtil.getDisplayableMessageViewersForDetails(getActivity(), message.getViewers(), message.getShowViewersSetting());
        // An empty result hides the whole section, so no header text is shown without names.
        if (viewers.size() == 0) {
            viewersLayout.setVisibility(View.GONE);
            return;
        } else {
            viewersLayout.setVisibility(View.VISIBLE);
        }

        // Parse the viewers into a string for the textView
        String viewersNames = MessageDisplayManager.getSelectedViewersNamesString(getActivity(), viewers);
        viewersText.setText(getString(R.string.wp_message_body_viewers_section, viewersNames));
    }

    /**
     * Launches the activity for a deep link, showing an error dialog if it could not be launched.
     *
     * @param strUrlForDeepLinkInvocation The deep link URL to launch.
     */
    private void launchActivityFromDeepLink(String strUrlForDeepLinkInvocation) {
        DeepLinkManager.DeepLinkLaunchResult result = DeepLinkManager.launchActivityForDeepLink(getContext(), strUrlForDeepLinkInvocation);

        // When the error message is null or whitespace, the failure is silent and no dialog is
        // shown.
        if (result != DeepLinkManager.DeepLinkLaunchResult.LaunchSuccess) {
            String errorMessage = DeepLinkManager.getErrorMessageForDeepLinkLaunchResult(getContext(), result);
            if (!StringUtils.isNullOrWhiteSpace(errorMessage)) {
                DialogUtil.showOkDialog(getContext(), getString(R.string.wp_messagebody_unavailable_alert_title), errorMessage);
            }
        }
    }

    /**
     * Called from the delete menu item with the current _message, which is null until a message is
     * passed in or loaded.
     */
    protected abstract void tryDeleteMessage(Message message);
}
