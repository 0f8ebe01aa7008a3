package epic.mychart.android.library.testresults;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//
// The response of the 2017 test result list service: one page of results across organizations,
// and the per-organization trackers to send back for the next page.
//
public class GetTestResultsResponse implements IObject
{
	private ObjectList<TestResultHeader> _testResults = new ObjectList<>();
	private final List<IncrementalLoadingTracker> _nextLabMaps = new ArrayList<>();

	@Override
	public void parse(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException
	{
		int eventType = xpp.next();
		while(XmlUtil.checkParseLoop(xpp, eventType, elementName))
		{
			if(eventType == XmlPullParser.START_TAG)
			{
				String key = StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(xpp));

				switch(key)
				{
					case "testresults":
						_testResults = XmlUtil.parseList(xpp, "Test", "TestResults", TestResultHeader.class);
						break;

					case "nextlabmaps":
						// Replaces any earlier map rather than appending to it
						_nextLabMaps.clear();
						_nextLabMaps.addAll(XmlUtil.parseList(xpp, "IncrementalLoadingTracker", "NextLabMaps", IncrementalLoadingTracker.class).getObjectList());
						break;
				}
			}

			eventType = xpp.next();
		}
	}

	//
	// Returns the test results of this page, in server order
	//
	public ObjectList<TestResultHeader> GetTestResults()
	{
		return _testResults;
	}

	//
	// Returns the trackers to send with the request for the next page
	//
	public List<IncrementalLoadingTracker> GetNextLabMaps()
	{
		return _nextLabMaps;
	}
}
