package epic.mychart.android.library.messages;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Builds the display strings for message recipients and viewers.
 */
public final class MessageDisplayManager
{
    private static final String VIEWER_NAME_SEPARATOR = ", ";

    private MessageDisplayManager()
    {
    }

    /**
     * Joins the names of the given viewers for display, in list order.
     *
     * @param context The current context.
     * @param viewers The viewers to name.
     * @return The viewer names separated by commas, or an empty string when there are none.
     */
    public static String getSelectedViewersNamesString(Context context, ArrayList<MessageViewer> viewers)
    {
        return TextUtils.join(VIEWER_NAME_SEPARATOR, getDisplayStringsForViewers(viewers));
    }

    /**
     * Gets one display string per viewer, in list order, for a dialog list.
     *
     * @param viewers The viewers to display.
     * @return The viewer names.
     */
    public static CharSequence[] getDisplayStringsForViewers(ArrayList<MessageViewer> viewers)
    {
        CharSequence[] names = new CharSequence[viewers.size()];
        for (int i = 0; i < viewers.size(); i++)
        {
            names[i] = viewers.get(i).getName();
        }
        return names;
    }

    /**
     * Gets the name to show for a recipient in the header of a quoted message.
     *
     * @param recipient The recipient, possibly null.
     * @return The recipient's name, or an empty string when there is no recipient.
     */
    public static String getNameForRecipientInMessageHeader(MessageRecipient recipient)
    {
        if (recipient == null || recipient.getName() == null)
        {
            return "";
        }
        return recipient.getName();
    }
}
