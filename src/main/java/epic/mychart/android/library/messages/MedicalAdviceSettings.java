package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * What a patient may use when asking for medical advice: the providers and pools to write to, the
 * subjects to pick from, and the attachment settings.
 */
public class MedicalAdviceSettings implements IObject
{
    private final ArrayList<MessageRecipient> _providers = new ArrayList<>();
    private final ArrayList<MessageRecipient> _pools = new ArrayList<>();
    private final ArrayList<Category> _subjects = new ArrayList<>();
    private AttachmentSettings _attachmentSettings;

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                switch (XmlUtil.getElementNameWithoutNamespace(parser).toLowerCase(Locale.US))
                {
                    case "providers":
                        _providers.addAll(XmlUtil.parseList(parser, "WPMessageRecipient", "Providers", MessageRecipient.class).getObjectList());
                        break;
                    case "pools":
                        _pools.addAll(XmlUtil.parseList(parser, "WPMessageRecipient", "Pools", MessageRecipient.class).getObjectList());
                        break;
                    case "subjects":
                        _subjects.addAll(XmlUtil.parseList(parser, "Category", "Subjects", Category.class).getObjectList());
                        break;
                    case "attachmentsettings":
                        _attachmentSettings = new AttachmentSettings();
                        _attachmentSettings.parse(parser, "AttachmentSettings");
                        break;
                }
            }

            eventType = parser.next();
        }
    }

    /**
     * @return The attachment settings, or null when the response has none (attachments off).
     */
    public AttachmentSettings getAttachmentSettings()
    {
        return _attachmentSettings;
    }

    /**
     * @return The live list of providers, to which the caller may add the pools.
     */
    public ArrayList<MessageRecipient> getProviderList()
    {
        return _providers;
    }

    public List<MessageRecipient> getPoolList()
    {
        return _pools;
    }

    public ArrayList<Category> getSubjectList()
    {
        return _subjects;
    }
}
