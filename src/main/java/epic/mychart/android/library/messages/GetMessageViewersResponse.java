/*
 * Holds a server reply listing who can view a message, along with the viewer and confidentiality
 * settings, filled either by parse from XML or from a Parcel. The settings arrive as integers and
 * are mapped to enums through lookups that fall back to a default rather than UNSPECIFIED for
 * unknown codes. getViewers returns a sorted copy that puts the signed-in user first and the
 * current patient second, reading both IDs from Session at call time.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetMessageViewersResponse implements IParcelable
{
    /**
     * Higher scores sort earlier; a viewer matching neither ID scores 0.
     */
    private static final int VIEWER_SCORE_PRIMARY_USER = 2;
    private static final int VIEWER_SCORE_SECONDARY_PATIENT = 1;

    public enum MessageViewerDisplayMode
    {
        /** Message viewers should not be displayed */
        HIDE,
        /** Message viewers should be displayed by name */
        SPECIFIC_NAMES,
        /** Message viewers should be displayed generically */
        GENERIC
    }

    public enum MessageViewerSetting
    {
        UNSPECIFIED(-1), NO_VIEWERS(0), ALL_VIEWERS(1);
        private final int type;

        MessageViewerSetting(int type) { this.type = type; }

        public int getType() { return type; }

        /**
         * Unknown codes map to NO_VIEWERS, not UNSPECIFIED; for example 7 gives NO_VIEWERS while
         * -1 gives UNSPECIFIED.
         */
        public static MessageViewerSetting toMessageViewerSetting(int type)
        {
            for(MessageViewerSetting setting : MessageViewerSetting.values())
            {
                if(setting.getType() == type)
                {
                    return setting;
                }
            }

            return NO_VIEWERS;
        }
    }

    public enum ConfidentialitySetting
    {
        UNSPECIFIED(-1), NO(0), YES(1);
        private final int type;

        ConfidentialitySetting(int type) { this.type = type; }

        public int getType() { return type; }

        /**
         * Same lookup as above but with NO as the fallback, so an unknown code such as 3 reads as
         * not confidential.
         */
        public static ConfidentialitySetting toConfidentialitySetting(int type)
        {
            for(ConfidentialitySetting setting : ConfidentialitySetting.values())
            {
                if(setting.getType() == type)
                {
                    return setting;
                }
            }

            return NO;
        }
    }

    /**
     * Starts empty so readTypedList and parse can fill it in place; parse clears it before adding.
     */
    private ArrayList<MessageViewer> _viewers = new ArrayList<>(0);
    private MessageViewerSetting _setting;
    private ConfidentialitySetting _confidentiality;

    /**
     * The user ID is checked first, so a viewer whose ID matches both IDs scores 2; both
     * comparisons ignore case.
     */
    private static int getSortScore(MessageViewer viewer, String wprId, String patientAccountId)
    {
        if (StringUtil.equalIgnoreCase(viewer.getId(), wprId))
        {
            return VIEWER_SCORE_PRIMARY_USER;
        }
        else if (StringUtil.equalIgnoreCase(viewer.getId(), patientAccountId))
        {
            return VIEWER_SCORE_SECONDARY_PATIENT;
        }
        return 0;
    }

    public ArrayList<MessageViewer> getViewers()
    {
        return sortedViewersArray(_viewers);
    }

    /**
     * Sorts a copy and leaves the passed list unchanged. A current patient must be set in Session,
     * since its account ID is read without a null check.
     */
    public static ArrayList<MessageViewer> sortedViewersArray(ArrayList<MessageViewer> viewers)
    {
        PatientAccess currentPatient = Session.getCurrentPatient();
        final String patientAccountId = currentPatient.getAccountId();
        final String userWprId = Session.getUserWprId();

        ArrayList<MessageViewer> writerList = new ArrayList<>(viewers);
        Collections.sort(writerList, new Comparator<MessageViewer>()
        {
            @Override
            public int compare(MessageViewer lhs, MessageViewer rhs)
            {
                int rhsScore = getSortScore(rhs, userWprId, patientAccountId);
                int lhsScore = getSortScore(lhs, userWprId, patientAccountId);
                // Subtracting the left score from the right sorts by descending score, and
                // Collections.sort is stable, so equal scores keep their input order; for example
                // [other, patient, user] becomes [user, patient, other].
                return rhsScore - lhsScore;
            }
        });

        return writerList;
    }

    public MessageViewerSetting getSetting()
    {
        return _setting;
    }

    public ConfidentialitySetting getConfidentiality() { return _confidentiality; }

    public GetMessageViewersResponse(){}

    /**
     * Reads in the same order that writeToParcel writes: the viewer list, then the setting code,
     * then the confidentiality code.
     */
    public GetMessageViewersResponse(Parcel in)
    {
        in.readTypedList(_viewers, MessageViewer.CREATOR);
        _setting = MessageViewerSetting.toMessageViewerSetting(in.readInt());
        _confidentiality = ConfidentialitySetting.toConfidentialitySetting(in.readInt());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeTypedList(_viewers);
        // Both settings must be non-null here; after the no-argument constructor they stay null
        // until parse reads ViewerSetting and ConfidentialitySetting.
        dest.writeInt(_setting.getType());
        dest.writeInt(_confidentiality.getType());
    }

    public static final Parcelable.Creator<GetMessageViewersResponse> CREATOR = new Parcelable.Creator<GetMessageViewersResponse>()
    {
        @Override
        public GetMessageViewersResponse createFromParcel(Parcel source)
        {
            return new GetMessageViewersResponse(source);
        }

        @Override
        public GetMessageViewersResponse[] newArray(int size)
        {
            return new GetMessageViewersResponse[size];
        }
    };


    /**
     * Element names are compared ignoring case and anything unrecognized is skipped; the loop runs
     * while XmlUtil.checkParseLoop allows for baseTagName.
     */
    @Override
    public void parse(XmlPullParser parser, String baseTagName) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();

        while (XmlUtil.checkParseLoop(parser, eventType, baseTagName))
        {
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    String startTag = XmlUtil.getElementNameWithoutNamespace(parser);

                    if (startTag.equalsIgnoreCase("viewers"))
                    {
                        _viewers.clear();
                        // XmlUtil.parseList reads the MessageViewer items inside the Viewers
                        // element, and the result replaces any earlier viewers.
                        _viewers.addAll(XmlUtil.parseList(parser, "MessageViewer", "Viewers", MessageViewer.class).getObjectList());
                    }
                    else if (startTag.equalsIgnoreCase("ViewerSetting"))
                    {
                        // Integer.valueOf throws NumberFormatException if the element text is not
                        // a whole number.
                        _setting = MessageViewerSetting.toMessageViewerSetting(Integer.valueOf(parser.nextText()));
                    }
                    else if (startTag.equalsIgnoreCase("ConfidentialitySetting"))
                    {
                        _confidentiality = ConfidentialitySetting.toConfidentialitySetting(Integer.valueOf(parser.nextText()));
                    }
                    break;
            }

            eventType = parser.next();
        }
    }
}
