/*
 * Turns the open-slots response into a tree of Slot, SlotAppointment, SlotAppointmentPool,
 * SlotAppointmentPoolOption and Resource objects, kept in document order. parse walks to each Slot
 * element and hands the parser down a chain of static readers, one for each nesting level. Each
 * reader consumes events up to its own element's end tag and returns what it built, so its caller
 * goes on right after that element. The only state they share is the parser's position, plus
 * _slots, which parse fills.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The open times that can be scheduled. Each Slot element has its Time and its SlotAppointment
 * elements; an appointment has its SlotAppointmentPool elements, a pool its
 * SlotAppointmentPoolOption elements, and an option the Department and Provider of its resource.
 * Elements that hold these lists (Appointments, Pools, Options, Resource) are read through.
 */
public class GetOpenSlotsResponse implements IObject
{
    /**
     * parse appends to this list and never clears it, so a second call adds its slots after the
     * first's. getSlots returns this same list.
     */
    private final ArrayList<Slot> _slots = new ArrayList<>();

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        // Elements other than Slot are passed over, so wrapper elements between the root and each
        // Slot need no handling of their own.
        for (int event = parser.next(); XmlUtil.checkParseLoop(parser, event, endTag); event = parser.next())
        {
            if (event == XmlPullParser.START_TAG && XmlUtil.getElementNameWithoutNamespace(parser).equals("Slot"))
            {
                _slots.add(parseSlot(parser));
            }
        }
    }

    private static Slot parseSlot(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        Date time = null;
        ArrayList<SlotAppointment> appointments = new ArrayList<>();
        // The loop ends at the Slot end tag and leaves the parser there for parse's next
        // parser.next call. A Slot without a Time element keeps a null time, and one without
        // SlotAppointment elements gets an empty list.
        for (int event = parser.next(); XmlUtil.checkParseLoop(parser, event, "Slot"); event = parser.next())
        {
            if (event == XmlPullParser.START_TAG && XmlUtil.getElementNameWithoutNamespace(parser).equals("Time"))
            {
                time = DateUtil.stringToDate(parser.nextText(), DateUtil.DateFormatType.ISO_8601);
            }
            else if (event == XmlPullParser.START_TAG && XmlUtil.getElementNameWithoutNamespace(parser).equals("SlotAppointment"))
            {
                appointments.add(new SlotAppointment(parsePools(parser)));
            }
        }
        return new Slot(time, appointments);
    }

    private static ArrayList<SlotAppointmentPool> parsePools(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        ArrayList<SlotAppointmentPool> pools = new ArrayList<>();
        // Stops at the SlotAppointment end tag, so wrapper elements such as Pools are read through
        // and only SlotAppointmentPool start tags add a pool.
        for (int event = parser.next(); XmlUtil.checkParseLoop(parser, event, "SlotAppointment"); event = parser.next())
        {
            if (event == XmlPullParser.START_TAG && XmlUtil.getElementNameWithoutNamespace(parser).equals("SlotAppointmentPool"))
            {
                pools.add(new SlotAppointmentPool(parseOptions(parser)));
            }
        }
        return pools;
    }

    private static ArrayList<SlotAppointmentPoolOption> parseOptions(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        ArrayList<SlotAppointmentPoolOption> options = new ArrayList<>();
        for (int event = parser.next(); XmlUtil.checkParseLoop(parser, event, "SlotAppointmentPool"); event = parser.next())
        {
            if (event == XmlPullParser.START_TAG && XmlUtil.getElementNameWithoutNamespace(parser).equals("SlotAppointmentPoolOption"))
            {
                options.add(new SlotAppointmentPoolOption(parseResource(parser)));
            }
        }
        return options;
    }

    private static Resource parseResource(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        Department department = new Department();
        Provider provider = new Provider();
        // Department and Provider start out empty, so a missing element leaves an empty object in
        // the Resource, not null. Each parse call is given its own element name as the end tag and
        // returns there.
        for (int event = parser.next(); XmlUtil.checkParseLoop(parser, event, "SlotAppointmentPoolOption"); event = parser.next())
        {
            if (event == XmlPullParser.START_TAG && XmlUtil.getElementNameWithoutNamespace(parser).equals("Department"))
            {
                department.parse(parser, "Department");
            }
            else if (event == XmlPullParser.START_TAG && XmlUtil.getElementNameWithoutNamespace(parser).equals("Provider"))
            {
                provider.parse(parser, "Provider");
            }
        }
        return new Resource(department, provider);
    }

    /**
     * @return The open times, in the order the server sent them.
     */
    public ArrayList<Slot> getSlots()
    {
        return _slots;
    }
}
