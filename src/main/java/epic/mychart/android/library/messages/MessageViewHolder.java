package epic.mychart.android.library.messages;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.images.ImageService;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.UiUtil;

import java.util.Date;

/**
 * <p>
 * MessageViewHolder is a helper to encapsulate all the view finding for a message item.
 * </p>
 * MessageViewHolder is a helper to encapsulate all the view finding for a message item.
 *
 */
public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
{
    private TextView _fromView;
    private TextView _subjectView;
    private TextView _bodyView;
    private View _providerUnreadView;
    private ImageView _providerUnreadImageView;
    private TextView _dateView;
    private View _root;
    private View _patientUnreadView;
    private ImageView _taskIcon;
    private ImageView _externalDataIcon;
    private ProviderImageView _providerImageView;
    private TextView _deleteCellLeft;
    private TextView _deleteCellRight;
    private Context _context;
    private boolean _swipingFromRightToLeft;

    private MessageService.IOnMessageSelectListener _callback;

    private Message _message;

    /**
     * The folder only sets the task icon's content description: INBOX describes a task, SENT an
     * attachment, and other folders leave it unset. The whole row receives click and long-click
     * events.
     */
    MessageViewHolder(Context context, View itemView, MessageService.IOnMessageSelectListener callback, MessageService.MessageFolder folder) {
        super(itemView);
        _context = context;
        _callback = callback;

        _root = itemView.findViewById(R.id.wp_message_cell_root);
        _patientUnreadView = itemView.findViewById(R.id.wp_unread_view);
        _providerImageView = (ProviderImageView) itemView.findViewById(R.id.wp_provider_image);
        _taskIcon = (ImageView) itemView.findViewById(R.id.wp_task_icon_view);
        if (folder == MessageService.MessageFolder.INBOX) {
            _taskIcon.setContentDescription(context.getString(R.string.wp_listitem_messagetaskicondescription));
        } else if (folder == MessageService.MessageFolder.SENT) {
            _taskIcon.setContentDescription(context.getString(R.string.wp_listitem_messageattachmentdescription));
        }
        _fromView = (TextView) itemView.findViewById(R.id.wp_from_view);
        _subjectView = (TextView) itemView.findViewById(R.id.wp_subject_view);
        _bodyView = (TextView) itemView.findViewById(R.id.wp_body_view);
        _dateView = (TextView) itemView.findViewById(R.id.wp_date_view);
        _externalDataIcon = (ImageView)itemView.findViewById(R.id.wp_external_data_icon);
        _providerUnreadView = itemView.findViewById(R.id.wp_provider_unread_view);
        _providerUnreadImageView = (ImageView) itemView.findViewById(R.id.wp_provider_unread_imageview);
        _deleteCellLeft = (TextView) itemView.findViewById(R.id.wp_message_delete_cell_left);
        _deleteCellRight = (TextView) itemView.findViewById(R.id.wp_message_delete_cell_right);

        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    /**
     * Get the root of the message.
     * @return the view at the root of the message.
     */
    public View getRoot() {
        return _root;
    }

    /**
     * Bring the message cell back to the original position.
     */
    public void bringMessageCellToFront() {
        // Undoes any horizontal offset from a swipe so the row covers its delete labels again.
        _root.setX(0);
        _root.invalidate();
    }

    /**
     * Swipe the message cell.
     * @param isLeft person swiped the message to the left.
     */
    public void onSwiped(boolean isLeft) {
        // if the state of swipe has not changed return early.
        if(isLeft) {
            // _swipingFromRightToLeft records which delete label is showing: swiping left shows
            // the right label. Repeated swipes in the same direction return early and leave
            // visibility alone.
            if (_swipingFromRightToLeft) {
                return;
            }
            _swipingFromRightToLeft = true;
            _deleteCellLeft.setVisibility(View.INVISIBLE);
            _deleteCellRight.setVisibility(View.VISIBLE);
        } else {
            if (!_swipingFromRightToLeft) {
                return;
            }
            _swipingFromRightToLeft = false;
            _deleteCellLeft.setVisibility(View.VISIBLE);
            _deleteCellRight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Setup the ViewHolder for the inbox folder and show the sender's name.
     * @param message the message that should be used to populate the UI.
     */
    void setupInbox(Message message) {
        // The provider-unread marker is only used in the sent folder.
        _providerUnreadView.setVisibility(View.GONE);
        _fromView.setText(message.getFrom().getFormattedName(_context));
        if (ImageService.isProviderPhotosEnabled()) {
            _providerImageView.setProviderImage(message, message.getFrom().getFormattedName(_context));
            _providerImageView.setVisibility(View.VISIBLE);
        } else {
            _providerImageView.setVisibility(View.GONE);
        }
        if (!message.getRead()) {
            AndroidApi.setTextAppearance(_context, _fromView, R.style.WP_Text_Headline);
            _patientUnreadView.setVisibility(View.VISIBLE);
        } else {
            AndroidApi.setTextAppearance(_context, _fromView, R.style.WP_Text_Body);
            _patientUnreadView.setVisibility(View.INVISIBLE);
        }
        // INVISIBLE rather than GONE keeps the icon's space, so rows with and without a task stay
        // aligned.
        if (message.getHasIncompleteTask()) {
            _taskIcon.setImageResource(R.drawable.wp_task_icon);
            UiUtil.colorifyDrawable(_taskIcon.getDrawable());
            _taskIcon.setVisibility(View.VISIBLE);
        } else {
            _taskIcon.setVisibility(View.INVISIBLE);
        }

        // The shared fields are filled in after the folder-specific ones.
        setup(message);
    }

    /**
     * Setup the ViewHolder for the sent folder and show the recipient's name.
     * @param message the message that should be used to populate the UI.
     */
    void setupSent(Message message) {
        // The patient-unread dot is only used in the inbox.
        _patientUnreadView.setVisibility(View.GONE);
        _fromView.setText(message.getTo().getFormattedName(_context));
        if (ImageService.isProviderPhotosEnabled()) {
            _providerImageView.setProviderImage(message, message.getTo().getName());
            _providerImageView.setVisibility(View.VISIBLE);
        } else {
            _providerImageView.setVisibility(View.GONE);
        }

        if (!message.getRead()) {
            AndroidApi.setTextAppearance(_context, _fromView, R.style.WP_Text_Headline);
            _providerUnreadView.setVisibility(View.VISIBLE);
            // When a sent message has not been read, the provider-unread marker shows and its icon
            // is tinted white.
            _providerUnreadImageView.setColorFilter(ContextCompat.getColor(_context, R.color.wp_White));
        } else {
            AndroidApi.setTextAppearance(_context, _fromView, R.style.WP_Text_Body);
            _providerUnreadView.setVisibility(View.GONE);
        }

        if (message.getHasAttachments()) {
            _taskIcon.setImageResource(R.drawable.wp_attachments_paperclip);
            UiUtil.colorifyDrawable(_taskIcon.getDrawable());
            _taskIcon.setVisibility(View.VISIBLE);
        } else {
            _taskIcon.setVisibility(View.INVISIBLE);
        }

        setup(message);
    }

    /**
     * Set up the UI of this ViewHolder to display the {@link Message}'s contents.
     * @param message The {@link Message} to represent in this ViewHolder.
     */
    private void setup(Message message) {
        // The message is kept for the click handlers. Until the first bind it is null, and clicks
        // are ignored.
        _message = message;

        String subject = message.getSubject();
        // The preview shows only the plain text of the processed body.
        String body = MessageService.processMessage(_context, message.getBody(), null).toString();
        String dateString = dateInString(message.getDate());

        if (!StringUtil.isNullOrEmpty(subject)) {
            _subjectView.setText(subject);
        } else {
            _subjectView.setText(R.string.wp_messages_no_subject);
        }
        // A body that is only whitespace counts as empty, but the subject check only treats null
        // or "" as missing.
        if (!StringUtils.isNullOrWhiteSpace(body)) {
            _bodyView.setText(body);
            _bodyView.setVisibility(View.VISIBLE);
        } else {
            _bodyView.setText("");
            //Hide the body if not using provider photos; otherwise its visibility is left unchanged.
            if (!Session.isFeatureAvailable2016(AuthenticateResponse.Available2016Features.PROVIDER_PHOTOS)) {
                _bodyView.setVisibility(View.GONE);
            }
        }

        // The external icon needs both the feature flag and an external organization on the
        // message.
        if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED) && message.getOrganization().isExternal()) {
            _externalDataIcon.setVisibility(View.VISIBLE);
        } else {
            _externalDataIcon.setVisibility(View.GONE);
        }

        _dateView.setText(dateString);

        // assign a unique name to this element so that we can reference it within the fragment.
        _root.setTransitionName(message.getId());
        // Holders are recycled, so each bind resets the swipe state. The right label shows with
        // the flag set to match, and the cell moves back to x = 0.
        _deleteCellLeft.setVisibility(View.INVISIBLE);
        _deleteCellRight.setVisibility(View.VISIBLE);
        _swipingFromRightToLeft = true;
        bringMessageCellToFront();
    }

    /**
     * Get the date of the {@link Message} in a string.
     * @param date The date to convert from a Date object to a String.
     * @return The String representing the {@link Message}'s date.
     */
    private String dateInString(Date date) {
        // The date is formatted relative to now, then trimmed and capitalized.
        final DateUtil.DateFormatType type = DateUtil.DateFormatType.RELATIVE;

        return StringUtil.trimAndCapitalize(DateUtil.dateToString(_context, date, type));
    }

    @Override
    public void onClick(View view) {
        // Clicks do nothing if the holder has not been bound or has no listener.
        if (_message != null && _callback != null) {
            _callback.onMessageSelect(_message, _root);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (_message != null && _callback != null) {
            _callback.onMessageLongClicked(_message, this);
            // Returning true consumes the long press so no click follows. Returning false lets the
            // click through.
            return true;
        }
        return false;
    }


}
