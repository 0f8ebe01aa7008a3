/*
 * Turns the coverages reply into a list. parse reads events until checkParseLoop reports endTag.
 * When it reaches a Coverages element, it hands that element to XmlUtil.parseList, which collects
 * each Coverage child, and getCoverages returns the result.
 */
package epic.mychart.android.library.insurance;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The patient's coverages, as returned by the coverages service.
 */
public class CoveragesResponse implements IObject {
    /**
     * Starts as an empty list, so a reply with no Coverages element still leaves a list to return.
     * A second Coverages element replaces the first list instead of adding to it.
     */
    private List<Coverage> coverages = new ArrayList<>();

    public CoveragesResponse() {
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG
                    && StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser)).equals("coverages")) {
                coverages = XmlUtil.parseList(parser, "Coverage", "Coverages", Coverage.class).getObjectList();
            }
            eventType = parser.next();
        }
    }

    /**
     * @return The coverages, never null.
     */
    public List<Coverage> getCoverages() {
        return coverages;
    }
}
