package epic.mychart.android.library.scheduling;

/**
 * One way to fill a pool of a slot appointment: a bookable resource.
 */
public class SlotAppointmentPoolOption
{
    private final Resource _resource;

    public SlotAppointmentPoolOption(Resource resource)
    {
        _resource = resource;
    }

    public Resource getResource()
    {
        return _resource;
    }
}
