/*
 * Reads a billing statement's PDF out of an XML reply. parse walks parser events until
 * XmlUtil.checkParseLoop reports the end tag. The text of a "blob" element, matched in lower case
 * without its namespace, is base64-decoded into the byte array that getBlob returns.
 */
package epic.mychart.android.library.billing;

import android.util.Base64;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The PDF of a billing statement, sent as base64 text.
 */
public class BillingStatementResponse implements IObject {
    /**
     * Starts empty rather than null, so getBlob gives a zero-length array when no blob element
     * arrives.
     */
    private byte[] _blob = new byte[0];

    public BillingStatementResponse() {
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG
                    && StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser)).equals("blob")) {
                // A later blob element replaces an earlier one, and Base64.decode throws
                // IllegalArgumentException on text that is not valid base64.
                _blob = Base64.decode(parser.nextText(), Base64.DEFAULT);
            }
            eventType = parser.next();
        }
    }

    /**
     * @return The bytes of the PDF; empty if none was sent.
     */
    public byte[] getBlob() {
        return _blob;
    }
}
