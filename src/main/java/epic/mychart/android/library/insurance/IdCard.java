package epic.mychart.android.library.insurance;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The ID card of a coverage, as an HTML page.
 */
public class IdCard implements IObject {
    private String html;

    public IdCard() {
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG
                    && StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser)).equals("html")) {
                html = parser.nextText();
            }
            eventType = parser.next();
        }
    }

    /**
     * @return The HTML of the card; null or blank when the coverage has no card.
     */
    public String getHtml() {
        return html;
    }
}
