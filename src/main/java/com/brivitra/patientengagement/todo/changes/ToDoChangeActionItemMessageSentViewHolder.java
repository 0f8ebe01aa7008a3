/*
 * Gives the title, details and icon of a message-sent row from a MessageSentChangeAction. Both
 * text methods use the same test: the single-recipient flag must be set and the provider must be
 * non-null. When the test passes, the title names the provider's type and the details give the
 * provider's name. Otherwise the title uses the clinic wording and the details are null.
 */
package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.MessageSentChangeAction;

/**
 * Row for a message sent as part of a change: to whom it went, and the provider's name when the
 * single recipient is known.
 */
public class ToDoChangeActionItemMessageSentViewHolder extends ToDoChangeActionItemViewHolder<MessageSentChangeAction> {

    public ToDoChangeActionItemMessageSentViewHolder(Context context) {
        super(context);
    }

    @Override
    public String getTitleText(Context context, MessageSentChangeAction messageSent) {
        if (messageSent.isSingleRecipientInfoAvailable() && messageSent.getProvider() != null) {
            String recipientType = messageSent.getProvider().getTypeString(context).toString();
            // A blank type is replaced with the default recipient wording, so the formatted title
            // never has an empty gap.
            if (StringUtils.isNullOrWhiteSpace(recipientType)) {
                recipientType = context.getString(R.string.wp_todo_change_message_sent_recipient_default_message);
            }
            return context.getString(R.string.wp_todo_changes_details_message_sent_recipient, recipientType);
        }
        return context.getString(R.string.wp_todo_changes_details_message_sent_clinic);
    }

    @Override
    public String getDetailsText(Context context, MessageSentChangeAction messageSent) {
        if (messageSent.isSingleRecipientInfoAvailable() && messageSent.getProvider() != null) {
            return messageSent.getProvider().getName();
        }
        // Null details when the single recipient is not known or has no provider.
        return null;
    }

    @Override
    public Drawable getIcon(Context context, MessageSentChangeAction messageSent) {
        // Every message row gets the same icon.
        return context.getDrawable(R.drawable.wp_icon_todo_change_message);
    }
}
