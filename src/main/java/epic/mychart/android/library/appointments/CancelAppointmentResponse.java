package epic.mychart.android.library.appointments;

import epic.mychart.android.library.custominterfaces.IObject;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The reply to a cancellation: a single boolean element, "true" when the appointment was
 * cancelled (or the request sent).
 */
public class CancelAppointmentResponse implements IObject
{
    private boolean _success;

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        // The parser stands on the start of the boolean element, whose text is the result.
        _success = Boolean.valueOf(parser.nextText().trim());
    }

    public boolean isSuccess()
    {
        return _success;
    }
}
