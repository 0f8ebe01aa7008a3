package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPNewMessagesAlert;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * A model for handling a new messages alert.
 */
public class NewMessagesAlert extends Alert implements IWPNewMessagesAlert
{
    ////////////////////////////////////////////////////
    /// Member Variables
    ////////////////////////////////////////////////////
    private String _subject;
    private String _providerName;
    private String _messageId;


    ////////////////////////////////////////////////////
    /// Initialization Code
    ////////////////////////////////////////////////////

    /**
     * Creates a new instance of a NewMessagesAlert using information from the given dummy alert.
     *
     * @param dummyAlert A DummyAlert filled with information about this alert.
     */
    public NewMessagesAlert(@NonNull DummyAlert dummyAlert) {
        super(dummyAlert);

        // Subject and provider name may be null or empty; getDisplayString then falls back to the
        // shorter count-only wording.
        _subject = dummyAlert.getAlertInfo().getSubject();
        _providerName = dummyAlert.getAlertInfo().getProviderName();
        // The KEY value is kept as the message ID, which opens the single message when the count
        // is 1.
        _messageId = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.KEY);
    }


    ////////////////////////////////////////////////////
    /// Getters and Setters
    ////////////////////////////////////////////////////
    /**
     * Returns the provider name for the message sender.
     */
    @Override
    public String getProviderName() {
        return _providerName;
    }

    /**
     * Returns the subject for the message.
     */
    @Override
    public String getMessageSubject() {
        return _subject;
    }

    /**
     * Returns the message ID.
     */
    @Override
    public String getMessageId() {
        return _messageId;
    }


    ////////////////////////////////////////////////////
    /// IAlert Requirements
    ////////////////////////////////////////////////////
    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context) {
        // The count picks the plural form and is also passed as the last format argument, because
        // getQuantityString does not insert the quantity by itself.
        int count = getCount();
        // The detailed wording needs both a subject and a provider name. If either is null or
        // empty, the generic count-only text is used.
        if (!StringUtil.isNullOrEmpty(getMessageSubject()) && !StringUtil.isNullOrEmpty(getProviderName()))
        {
            // Patient-subject wording adds the patient nickname as the first format argument.
            if (GenericUtil.isPatientSubject(getPatient()))
            {  //Ex: My Childs Nickname tried to contact you from ProviderName. (X Message)
                return context.getResources().getQuantityString(R.plurals.wp_alerts_newmessage_pt, count, getPatient().getNickname(), getProviderName(), getMessageSubject(), count);
            }
            else
            {  //Ex: My Name tried to contact you from ProviderName (X Message).
                return context.getResources().getQuantityString(R.plurals.wp_alerts_newmessage, count, getProviderName(), getMessageSubject(), count);
            }
        }
        else
        {
            if (GenericUtil.isPatientSubject(getPatient()))
            {  //Ex: My Child Tried to contact you (1234 Messages).
                return context.getResources().getQuantityString(R.plurals.wp_alerts_newmessage_pt_2010, count, getPatient().getNickname(), count);
            }
            else
            {
                //Ex: You have new messages (1234 Messages).
                return context.getResources().getQuantityString(R.plurals.wp_alerts_newmessage_2010, count, count);
            }
        }
    }

    @Override
    public Intent getActivityIntent(@NonNull Context context) {
        Intent output;
        int count = getCount();
        // Only a single new message gets a direct link by ID. Any other count, including zero,
        // opens the messages list.
        output = count == 1 ? MessagesActivity.makeIntent(context, getMessageId(), this) : null;

        // A null single-message intent falls back to the messages list intent.
        return output != null ? output : MessagesActivity.makeIntent(context, this);
    }

    @Override
    public int getIconDrawableRes() {
        return R.drawable.branding_springboard_messages;
    }

    @Nullable
    @Override
    public Bitmap getBitmapIcon() {
        return BaseFeatureType.MESSAGES_LIST.getBitmap();
    }

    @Override
    protected boolean isWebOnly() {
        return false;
    }

    @Override
    public boolean is2016PlusAlert() {
        return false;
    }

    @Override
    public boolean isBillingAlertType() {
        return false;
    }
}
