package epic.mychart.android.library.scheduling;

import java.util.ArrayList;
import java.util.Date;

/**
 * An open time that can be scheduled, with the appointments booked together at that time.
 */
public class Slot
{
    private final Date _time;
    private final ArrayList<SlotAppointment> _appointments;

    public Slot(Date time, ArrayList<SlotAppointment> appointments)
    {
        _time = time;
        _appointments = appointments;
    }

    public Date getTime()
    {
        return _time;
    }

    public ArrayList<SlotAppointment> getAppointments()
    {
        return _appointments;
    }
}
