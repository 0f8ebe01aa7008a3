/*
 * Holds an account's statements, whether more statements exist that cannot be shown, and its
 * recent payments, all read by parse from XML. Unlike the account types next to it, it has no
 * Parcel support.
 */
package epic.mychart.android.library.billing;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The details of a billing account: its statements and its recent payments.
 */
public class BillDetail implements IObject {
    /**
     * Both lists start empty, so the getters return an empty list rather than null when the
     * elements are missing.
     */
    private ObjectList<Statement> _statements = new ObjectList<>();
    private boolean _unviewableStatementsAvailable;
    private ArrayList<RecentPayment> _recentPayments = new ArrayList<>();

    public BillDetail() {
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser))) {
                    case "statements":
                        // Replaces the list rather than appending, so a second Statements element
                        // would win over the first.
                        _statements = XmlUtil.parseList(parser, "Statement", "Statements", Statement.class);
                        break;
                    case "unviewablestatementsavailable":
                        // Boolean.parseBoolean gives true only for "true" in any letter case;
                        // empty or any other text gives false.
                        _unviewableStatementsAvailable = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "recentpayments":
                        // Keeps just the plain list from the parsed ObjectList, unlike statements,
                        // which keep the ObjectList.
                        _recentPayments = XmlUtil.parseList(parser, "RecentPayment", "RecentPayments", RecentPayment.class).getObjectList();
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * @return The statements that can be shown in the app.
     */
    public ObjectList<Statement> getStatements() {
        return _statements;
    }

    /**
     * @return True if the account has more statements, which can only be seen on the website.
     */
    public boolean areUnviewableStatementsAvailable() {
        return _unviewableStatementsAvailable;
    }

    public ArrayList<RecentPayment> getRecentPayments() {
        return _recentPayments;
    }
}
