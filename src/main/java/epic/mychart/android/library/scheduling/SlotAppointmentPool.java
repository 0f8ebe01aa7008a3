package epic.mychart.android.library.scheduling;

import java.util.ArrayList;

/**
 * A pool of a slot appointment: the options, any one of which can be booked for it.
 */
public class SlotAppointmentPool
{
    private final ArrayList<SlotAppointmentPoolOption> _options;

    public SlotAppointmentPool(ArrayList<SlotAppointmentPoolOption> options)
    {
        _options = options;
    }

    public ArrayList<SlotAppointmentPoolOption> getOptions()
    {
        return _options;
    }
}
