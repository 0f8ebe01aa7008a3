package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class to represent the task in a message. Parcelable for fragments communication.
 */
public class MessageTask implements IObject, Parcelable
{
    /**
     * The task fields are copied to and from a Parcel in a fixed order: name, id, type, completed,
     * ticketId.
     */
    private String _ticketId;
    private String _name;
    private String _id;
    private boolean _completed;
    private int _type;

    /**
     * These constants are not enforced: _type holds whatever integer the XML gives, and stays 0
     * (none of these values) if no valid Type element is parsed.
     */
    @SuppressWarnings("WeakerAccess")
    public static final class Type
    {
        public static final int UNKNOWN                  = -1;
        public static final int SCHEDULING               = 1;
        public static final int QUESTIONNAIRE            = 2;
        public static final int HISTORY_QUESTIONNAIRE    = 3;

        private Type() {} // Prevent class from being instantiated.
    }

    /**
     * <p>
     * Create a new {@link MessageTask} object.
     * </p>
     * Create a {@link MessageTask} object.
     */
    public MessageTask()
    {
    }

    /**
     * <p>
     * Create a new {@link MessageTask} object.
     * </p>
     * Create a {@link MessageTask} object from a {@link Parcel}.
     *
     * @param parcel The parcel containing all the details for this Task.
     */
    @SuppressWarnings("WeakerAccess")
    public MessageTask(Parcel parcel)
    {
        // The read order must match writeToParcel exactly, or every later field is read from the
        // wrong bytes. readBooleanArray needs an array the same length as the one written, here 1.
        final boolean [] arrBools = new boolean[1];
        _name = parcel.readString();
        _id = parcel.readString();
        _type = parcel.readInt();
        parcel.readBooleanArray(arrBools);
        _completed = arrBools[0];
        _ticketId = parcel.readString();
    }

    /**
     * <p>
     * Write this {@link MessageTask} object to a {@link Parcel}.
     * </p>
     * Write the {@link MessageTask} object to a {@link Parcel}.
     *
     * @param dest The destination of the {@link MessageTask} object.
     * @param flags Flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(_name);
        dest.writeString(_id);
        dest.writeInt(_type);

        // The completed flag is sent as a one-element boolean array; the constructor reads it back
        // with an array of the same length.
        boolean [] arrBools = new boolean[1];
        arrBools[0] = _completed;

        dest.writeBooleanArray(arrBools);
        dest.writeString(_ticketId);
    }

    /**
     * <p>
     * Set the name of the {@link MessageTask}.
     * </p>
     * Set the name of the {@link MessageTask}.
     *
     * @param name The name of the {@link MessageTask}.
     */
    @SuppressWarnings("WeakerAccess")
    public void setName(String name)
    {
        _name = name;
    }

    /**
     * <p>
     * Get the name of the {@link MessageTask}.
     * </p>
     * Get the name of the {@link MessageTask}.
     *
     * @return The name of the {@link MessageTask}.
     */
    @SuppressWarnings("unused")
    public String getName()
    {
        return _name;
    }

    /**
     * <p>
     * Set the Epic identifier for this {@link MessageTask}.
     * </p>
     * Set the Epic identifier for this {@link MessageTask}.
     *
     * @param id The Epic identifier for this {@link MessageTask}.
     */
    public void setId(String id)
    {
        _id = id;
    }

    /**
     * <p>
     * Get the Epic identifier for this {@link MessageTask}.
     * </p>
     * Get the Epic identifier for this {@link MessageTask}.
     *
     * @return The Epic identifier for this {@link MessageTask}.
     */
    public String getId()
    {
        return _id;
    }

    /**
     * <p>
     * Set the type of the {@link MessageTask}.
     * </p>
     * Set the type represented by this {@link MessageTask}.
     *
     * @param type The type represented by this {@link MessageTask}.
     */
    public void setType(int type)
    {
        _type = type;
    }

    /**
     * <p>
     * Get the type of the {@link MessageTask}.
     * </p>
     * Get the type represented by this {@link MessageTask}.
     *
     * @return The type represented by this {@link MessageTask}.
     */
    @SuppressWarnings("unused")
    public int getType() { return _type; }

    /**
     * <p>
     * Set whether the {@link MessageTask} has been completed.
     * </p>
     * Set whether the {@link MessageTask} has been completed.
     *
     * @param isCompleted Whether the {@link MessageTask} has been completed.
     */
    public void setIsCompleted(boolean isCompleted)
    {
        _completed = isCompleted;
    }

    /**
     * <p>
     * Get whether the {@link MessageTask} has been completed.
     * </p>
     * Get whether the {@link MessageTask} has been completed.
     *
     * @return Whether the {@link MessageTask} has been completed.
     */
    public boolean isCompleted()
    {
        return _completed;
    }

    /**
     * <p>
     * Get the Ticket ID associated with the message.
     * </p>
     * Get the Ticket ID associated with the message.
     *
     * @return The ticketId to retrieve the task form.
     */
    public String getTicketId() { return _ticketId; }

    /**
     * <p>
     * Set the Ticket ID associated with the message.
     * </p>
     * Set the Ticket ID associated with the message.
     *
     * @param ticketId The ticketId to retrieve the task form.
     */
    @SuppressWarnings("SameParameterValue")
    private void setTicketId(String ticketId) { _ticketId = ticketId; }

    /**
     * <p>
     * Filter information from XML and populate this object with that information.
     * </p>
     * Parse XML information for a message task and set this object's information based on
     * what is parsed from the document.
     *
     * @param parser The XML Pull Parser responsible for parsing information for this task.
     * @param tag    The ID of the tag we are interested in parsing.
     * @throws XmlPullParserException if there is a problem with the provided XML structure.
     */
    @Override
    public void parse(XmlPullParser parser, String tag) throws XmlPullParserException, IOException
    {
        // The parser moves past its current event first, then reads until XmlUtil.checkParseLoop
        // ends the loop for this tag.
        int eventType = parser.next();

        while (XmlUtil.checkParseLoop(parser, eventType, tag))
        {

            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                {

                    // Element names are matched without namespace and ignoring case. Unknown
                    // elements are skipped, and a repeated element overwrites the earlier value.
                    String tagName = XmlUtil.getElementNameWithoutNamespace(parser);
                    if (tagName.equalsIgnoreCase("Name"))
                    {
                        setName(parser.nextText());
                    }

                    else if (tagName.equalsIgnoreCase("ObjectID"))
                    {
                        setId(parser.nextText());
                    }

                    else if (tagName.equalsIgnoreCase("IsCompleted"))
                    {
                        // Boolean.valueOf gives true only for "true" in any case; empty or other
                        // text gives false.
                        setIsCompleted(Boolean.valueOf(parser.nextText()));
                    }

                    else if (tagName.equalsIgnoreCase("Type"))
                    {
                        // Type text that is not an integer leaves _type as it was.
                        try {
                            setType(Integer.parseInt(parser.nextText()));
                        }
                        catch (NumberFormatException e) {}
                    }

                    else if (tagName.equalsIgnoreCase("TicketId"))
                    {
                        setTicketId(parser.nextText());
                    }
                }
            }

            // nextText() stops on the element's end tag, so this next() moves past it.
            eventType = parser.next();
        }
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's marshaled representation.
     *
     * @return Always returns 0.
     **/
    @Override
    public int describeContents()
    {
        // The parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild MessageTask objects when they are unparcelled, for example
     * in fragment arguments.
     */
    public static final Creator<MessageTask> CREATOR = new Creator<MessageTask>()
    {
        @Override
        public MessageTask createFromParcel(final Parcel parcel)
        {
            return new MessageTask(parcel);
        }

        @Override
        public MessageTask[] newArray(int size)
        {
            return new MessageTask[size];
        }
    };
}
