package epic.mychart.android.library.telemedicine;

/**
 * Whether the patient's video of a video visit is being streamed, as sent in StreamingStatus.
 */
public enum VideoStreamStatus
{
    Undefined(-1),
    NotStreaming(0),
    Streaming(1);

    private final int _value;

    VideoStreamStatus(int value)
    {
        _value = value;
    }

    /**
     * Text that is not a number gives Undefined.
     */
    public static VideoStreamStatus getEnum(String value)
    {
        try
        {
            return getEnum(Integer.parseInt(value));
        }
        catch (NumberFormatException nfe)
        {
            return Undefined;
        }
    }

    /**
     * A value that matches no member gives Undefined.
     */
    public static VideoStreamStatus getEnum(int value)
    {
        for (VideoStreamStatus status : values())
        {
            if (status._value == value)
            {
                return status;
            }
        }
        return Undefined;
    }

    public int getValue()
    {
        return _value;
    }
}
