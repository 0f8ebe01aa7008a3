/*
 * Reads the server's XML reply to a paperless billing change and keeps the one status it carries.
 * parse walks events until the end tag and sets the status at each newstatus element, so
 * getNewStatus is meaningful only after parse returns.
 */
package epic.mychart.android.library.billing;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The answer to a paperless billing sign-up or cancellation: the patient's new status.
 */
public class UpdatePaperlessStatusResponse implements IObject {
    /**
     * Stays NotSignedUp when the reply holds no newstatus element.
     */
    private PaperlessStatus _newStatus = PaperlessStatus.NotSignedUp;

    public UpdatePaperlessStatusResponse() {
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag)) {
            // Names are compared lowercased and without namespace, so NewStatus and newstatus both
            // match; a repeated element overwrites the earlier value.
            if (eventType == XmlPullParser.START_TAG
                    && StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser)).equals("newstatus")) {
                _newStatus = PaperlessStatus.fromID(parser.nextText());
            }
            eventType = parser.next();
        }
    }

    public PaperlessStatus getNewStatus() {
        return _newStatus;
    }
}
