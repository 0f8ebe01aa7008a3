/*
 * Reads one coverage element into three strings by walking parser events up to the end tag and
 * keeping the text of the elements it knows.
 */
package epic.mychart.android.library.insurance;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One insurance coverage of the patient.
 */
public class Coverage implements IObject {
    /**
     * The three fields stay null when their element is absent, so each getter may return null.
     */
    private String coverageID;
    private String displayName;
    private String memberID;

    public Coverage() {
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Names are lowercased before the switch, so CoverageID and coverageId match
                // alike. Unknown elements are skipped, and a repeated one overwrites the earlier
                // value.
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser))) {
                    case "coverageid":
                        coverageID = parser.nextText();
                        break;
                    case "displayname":
                        displayName = parser.nextText();
                        break;
                    case "memberid":
                        memberID = parser.nextText();
                        break;
                }
            }
            // nextText leaves the parser on the element's end tag, so this step moves past it.
            eventType = parser.next();
        }
    }

    public String getCoverageID() {
        return coverageID;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMemberID() {
        return memberID;
    }
}
