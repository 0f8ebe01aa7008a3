package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The response of the 2017 message list service: one page of messages across organizations, the
 * per-organization trackers to load the next page from, and whether any organization has more.
 */
public class GetMessageListResponse implements IObject
{
    private final ArrayList<Message> _messages = new ArrayList<>();
    private final List<IncrementalLoadingTracker> _nextMessagesFromCommunity = new ArrayList<>();
    private Boolean _loadMoreForAllOrgs = Boolean.FALSE;

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String element = XmlUtil.getElementNameWithoutNamespace(parser).toLowerCase(Locale.US);
                if (element.equals("messages"))
                {
                    _messages.addAll(XmlUtil.parseList(parser, "Message", "Messages", Message.class).getObjectList());
                }
                else if (element.equals("nextmessagesfromcommunity"))
                {
                    _nextMessagesFromCommunity.clear();
                    _nextMessagesFromCommunity.addAll(XmlUtil.parseList(parser, "IncrementalLoadingTracker", "NextMessagesFromCommunity", IncrementalLoadingTracker.class).getObjectList());
                }
                else if (element.equals("loadmoreforallorgs"))
                {
                    _loadMoreForAllOrgs = Boolean.valueOf(parser.nextText());
                }
            }

            eventType = parser.next();
        }
    }

    /**
     * @return The messages of this page, in server order.
     */
    public List<Message> getMessages()
    {
        return _messages;
    }

    /**
     * @return Whether any organization has more messages to load; never null.
     */
    public Boolean getLoadMoreForAllOrgs()
    {
        return _loadMoreForAllOrgs;
    }

    /**
     * @return The trackers to send with the request for the next page.
     */
    public List<IncrementalLoadingTracker> getNextMessagesFromCommunity()
    {
        return _nextMessagesFromCommunity;
    }
}
