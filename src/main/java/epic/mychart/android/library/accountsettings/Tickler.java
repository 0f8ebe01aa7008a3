package epic.mychart.android.library.accountsettings;

/**
 * The kind of message a push notification carries (its tickler type), as sent with the
 * notification.
 */
public enum Tickler
{
    Unknown(-1);

    private final int _type;

    Tickler(int type)
    {
        _type = type;
    }

    public Integer getType()
    {
        return _type;
    }

    /**
     * Maps a tickler type sent with a notification to its constant; types this app does not know
     * are Unknown.
     */
    public static Tickler toWPTickler(int type)
    {
        for (Tickler tickler : values())
        {
            if (tickler._type == type)
            {
                return tickler;
            }
        }
        return Unknown;
    }
}
