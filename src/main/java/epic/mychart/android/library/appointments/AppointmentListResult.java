package epic.mychart.android.library.appointments;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//Return object containing all of the values parsed from an appointment list XML response.
public class AppointmentListResult implements IObject {

	//Local variables that represent the parsed values.
	private final ArrayList<Appointment> appointments;
	/**
	 * All three lists start empty, so a response missing an element leaves its list empty rather
	 * than null.
	 */
	private final ArrayList<WaitListEntry> entries;
	private final List<IncrementalLoadingTracker> nextAppointmentsMap;
	
	{
		appointments = new ArrayList<>(0);
		entries = new ArrayList<>(0);
		nextAppointmentsMap = new ArrayList<>();
	}
	
	//Method used for parsing an XML response.
	@Override
	@SuppressWarnings("SameParameterValue")
	public void parse(XmlPullParser parser, String endTagName) throws XmlPullParserException, IOException {
		// Moves past the current tag before looping. The loop stops once checkParseLoop sees
		// endTagName.
		int eventType = parser.next();
		while(XmlUtil.checkParseLoop(parser, eventType, endTagName)) {
			if (eventType == XmlPullParser.START_TAG)
			{
				// Lowercased with Locale.US so the tag match does not depend on the device locale.
				// Namespaces are stripped first.
				String element = XmlUtil.getElementNameWithoutNamespace(parser).toLowerCase(Locale.US);
				//The end tag used in parsing an element will depend on the element itself.
				if (element.equals("appointments") || element.equals("appointmentlist"))
					appointments.addAll(XmlUtil.parseList(parser, "Appointment", XmlUtil.getElementNameWithoutNamespace(parser), Appointment.class).getObjectList());
				else if (element.equals("waitlistentries"))
					entries.addAll(XmlUtil.parseList(parser, "WaitListEntry", "WaitListEntries", WaitListEntry.class).getObjectList());
				else if (element.equals("nextappointmentmap")) {
					nextAppointmentsMap.clear(); // Replace any previously parsed map rather than appending to it
					nextAppointmentsMap.addAll(XmlUtil.parseList(parser, "IncrementalLoadingTracker", "nextAppointmentMap", IncrementalLoadingTracker.class).getObjectList());
				}
			}
			
			eventType = parser.next();
		}
	}
	
	//Getters to get the values that we parse.
	public ArrayList<Appointment> getAppointments() { return appointments; }
	/**
	 * These getters return the live lists, so changes by callers affect this result.
	 */
	public ArrayList<WaitListEntry> getEntries() { return entries; }
	public List<IncrementalLoadingTracker> getNextAppointmentsMap() { return nextAppointmentsMap; }
}
