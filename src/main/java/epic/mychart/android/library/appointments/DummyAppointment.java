package epic.mychart.android.library.appointments;

/**
 * A placeholder row in the appointment lists: an empty-list message, a "load more" cell or a
 * loading cell.
 */
public class DummyAppointment extends Appointment
{
    /**
     * The kind of placeholder row.
     */
    public enum DummyType
    {
        Empty,
        LoadMore,
        Loading
    }

    private final DummyType _type;

    public DummyAppointment(DummyType type)
    {
        super();
        _type = type;
    }

    public DummyType getType()
    {
        return _type;
    }
}
