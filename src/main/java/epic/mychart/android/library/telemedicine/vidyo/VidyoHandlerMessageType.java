package epic.mychart.android.library.telemedicine.vidyo;

/**
 * The messages the video client's callbacks (MyChartManager) post to the video visit screen's
 * handler, by their Message.what value.
 */
public enum VidyoHandlerMessageType
{
    SWITCH_CAMERA(1),
    MSG_BOX(2),
    CALL_ENDED(3),
    CALL_STARTED(4),
    LOGIN_SUCCESSFUL(5),
    LINKENDPOINT_SUCCESSFUL(6),
    LOGOUT(7),
    SHOW_VIDEO(8),
    SHOW_WAITINGROOM(9),
    MUTE_AUDIO(10),
    UNMUTE_AUDIO(11),
    MUTE_VIDEO(12),
    UNMUTE_VIDEO(13),
    SERVER_MUTED_AUDIO(14),
    SERVER_MUTED_VIDEO(15),
    VIDYO_ERROR(16),
    VIDYO_KICKED_OUT(17),
    VIDYO_LOST_CONNECTION(18);

    private final int _value;

    VidyoHandlerMessageType(int value)
    {
        _value = value;
    }

    public int getValue()
    {
        return _value;
    }
}
