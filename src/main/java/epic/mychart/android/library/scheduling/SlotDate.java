package epic.mychart.android.library.scheduling;

import java.util.Date;

/**
 * A day in the scheduling date strip and whether it has open slots.
 */
public class SlotDate
{
    /**
     * Whether a day has open slots: still being loaded, some, none, or not known.
     */
    public enum SlotStatus
    {
        Loading,
        Available,
        Unavailable,
        Unknown
    }

    private final Date _date;
    private final SlotStatus _status;

    public SlotDate(Date date, SlotStatus status)
    {
        _date = date;
        _status = status;
    }

    public Date getDate()
    {
        return _date;
    }

    public SlotStatus getStatus()
    {
        return _status;
    }
}
