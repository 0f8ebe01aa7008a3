package epic.mychart.android.library.scheduling;

import java.util.ArrayList;

/**
 * One appointment of an open slot, made of the pools it is booked from.
 */
public class SlotAppointment
{
    private final ArrayList<SlotAppointmentPool> _pools;

    public SlotAppointment(ArrayList<SlotAppointmentPool> pools)
    {
        _pools = pools;
    }

    public ArrayList<SlotAppointmentPool> getPools()
    {
        return _pools;
    }
}
