package epic.mychart.android.library.springboard;

/**
 * One context entry sent with a GetExtensibleLink request, such as the CSN or DAT of an
 * appointment.
 */
public class FdiContextItem
{
    private final String _type;
    private final String _name;
    private final String _value;

    public FdiContextItem(String type, String name, String value)
    {
        _type = type;
        _name = name;
        _value = value;
    }

    public String getType()
    {
        return _type;
    }

    public String getName()
    {
        return _name;
    }

    public String getValue()
    {
        return _value;
    }
}
