/*
 * Models one health advisory, filled either from server XML by parse or from a Parcel, and ordered
 * by its priority key. parse steps through pull-parser events until the closing tag it is given,
 * copying the text of known child tags into fields and handing UpdateInformation to a nested
 * parser. getStatus turns the raw status code into a Status value and keeps it, but update info
 * that reports a pending update wins; isActionable builds on getStatus. writeToParcel and the
 * Parcel constructor mirror each other field by field, and compareTo sorts ascending by key, with
 * absent keys pushed to Integer.MAX_VALUE.
 */
package epic.mychart.android.library.healthadvisories;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.brivitra.patientengagement.todo.models.HealthAdvisoryUpdateInfo;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class that represents a health advisory that has a status, 3 dates, and a priority key.
 * Health advisories are compared by their priority keys.
 */
public class HealthAdvisory implements IParcelable, Comparable<HealthAdvisory> {
    /**
     * These codes are matched exactly, case included, by the switch in getStatus; any other string
     * maps to Status.Unknown.
     */
    private static final String STATUS_OVERDUE = "100_OVERDUE";
    private static final String STATUS_DUE = "200_DUE";
    private static final String STATUS_DUESOON = "300_DUESOON";
    private static final String STATUS_POSTPONED = "400_POSTPONED";
    private static final String STATUS_NOTDUE = "500_NOTDUE";
    private static final String STATUS_ADDRESSED = "600_ADDRESSED";
    private static final String STATUS_SATISFIED = "700_SATISFIED";
    private static final String STATUS_AGED_OUT = "800_AGED_OUT";
    private static final String STATUS_EXCLUDED = "900_EXCLUDED";
    private static final String STATUS_UNKNOWN = "99999_UNKNOWN";
    /**
     * Largest int, so for non-negative keys compareTo places advisories carrying it after all
     * others.
     */
    private static final int NO_PRIORITY = Integer.MAX_VALUE;

    //Basic info.
    private String _topicId;
    private String _name;
    private Date _lastDoneDate;
    private Date _dueDate;
    private Date _postponedDate;
    private String _statusCode;
    private String _statusText;
    private String _dueDateOverride;
    private int _priorityKey;
    /**
     * Stays null until getStatus first runs; it is not parcelled, so after unparcelling it is
     * rebuilt from _statusCode on the next call.
     */
    private Status _status;

    //Update info.
    private HealthAdvisoryUpdateInfo _updateInfo;

    //region Getter methods

    public String getTopicId() {
        return _topicId;
    }

    public String getName() {
        return _name;
    }

    public Date getLastDoneDate() {
        return _lastDoneDate;
    }

    public Date getPostponedDate() {
        return _postponedDate;
    }

    public Date getDueDate() {
        return _dueDate;
    }

    public String getStatusCode() {
        return _statusCode;
    }

    /**
     * @return the meaning of this health advisory's status code.
     */
    public Status getStatus() {
        //Update the pending status if applicable.
        if (_updateInfo != null && _updateInfo.isUpdatePending()) {
            // Pending is not cached, so the status code counts again once the update info no
            // longer reports a pending update.
            return Status.Pending;
        }

        //Process other statuses.
        if (_status == null) {
            // A switch on a String throws NullPointerException when the value is null, so this
            // needs _statusCode to be set, which only happens if parse saw a Status tag or the
            // Parcel held one.
            switch (_statusCode) {
                case STATUS_OVERDUE:
                    _status = Status.Overdue;
                    break;
                case STATUS_DUE:
                    _status = Status.Due;
                    break;
                case STATUS_DUESOON:
                    _status = Status.DueSoon;
                    break;
                case STATUS_POSTPONED:
                    _status = Status.Postponed;
                    break;
                case STATUS_NOTDUE:
                    _status = Status.NotDue;
                    break;
                case STATUS_ADDRESSED:
                    _status = Status.Addressed;
                    break;
                // The SATISFIED code maps to Completed; the enum name differs from the code.
                case STATUS_SATISFIED:
                    _status = Status.Completed;
                    break;
                case STATUS_AGED_OUT:
                    _status = Status.AgedOut;
                    break;
                case STATUS_EXCLUDED:
                    _status = Status.Excluded;
                    break;
                default:
                    _status = Status.Unknown;
            }
        }
        return _status;
    }

    public String getStatusText() {
        return _statusText;
    }

    public String getDueDateOverride() {
        return _dueDateOverride;
    }

    public int getPriorityKey() {
        return _priorityKey;
    }

    public HealthAdvisoryUpdateInfo getUpdateInfo() { return _updateInfo; }

    //endregion

    //region Setter methods
    public void setUpdateInfo(HealthAdvisoryUpdateInfo updateInfo){
        _updateInfo = updateInfo;
    }

    //endregion

    /**
     * @return true if this is an health advisory which can be acted upon (meaning we can still postpone/complete it).
     * Any other statuses (Pending, Excluded, Completed, etc.) will return false.
     */
    public boolean isActionable() {
        // Goes through getStatus, so a pending update makes even an overdue advisory
        // non-actionable.
        switch (getStatus()) {
            case Overdue:
            case Due:
            case DueSoon:
            case Postponed:
                return true;
            default:
                return false;
        }
    }

    //region Parcelable

    public HealthAdvisory() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later field.
     */
    public HealthAdvisory(Parcel in) {
        _topicId = in.readString();
        _name = in.readString();
        _lastDoneDate = dateFromParcel(in);
        _postponedDate = dateFromParcel(in);
        _dueDate = dateFromParcel(in);
        _statusCode = in.readString();
        _statusText = in.readString();
        _dueDateOverride = in.readString();
        _priorityKey = in.readInt();
        // The class loader lets Android rebuild the update info; a null written by writeParcelable
        // reads back as null.
        _updateInfo = in.readParcelable(HealthAdvisoryUpdateInfo.class.getClassLoader());
    }

    /**
     * Android's Parcelable contract looks up this static CREATOR to unmarshal instances and
     * arrays.
     */
    public static final Parcelable.Creator<HealthAdvisory> CREATOR = new Parcelable.Creator<HealthAdvisory>() {
        @Override
        public HealthAdvisory createFromParcel(Parcel source) {
            return new HealthAdvisory(source);
        }

        @Override
        public HealthAdvisory[] newArray(int size) {
            return new HealthAdvisory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_topicId);
        dest.writeString(_name);
        // Null dates are written as -1; a Date exactly one millisecond before the epoch would
        // therefore read back as null.
        dest.writeLong(_lastDoneDate == null ? -1 : _lastDoneDate.getTime());
        dest.writeLong(_postponedDate == null ? -1 : _postponedDate.getTime());
        dest.writeLong(_dueDate == null ? -1 : _dueDate.getTime());
        dest.writeString(_statusCode);
        dest.writeString(_statusText);
        dest.writeString(_dueDateOverride);
        dest.writeInt(_priorityKey);
        dest.writeParcelable(_updateInfo, flags);
    }

    /**
     * Reverses the -1 encoding from writeToParcel: -1 gives null, any other value is milliseconds
     * since the epoch.
     */
    private Date dateFromParcel(Parcel in){
        long date = in.readLong();
        return date != -1 ? new Date(date) : null;
    }

    //endregion

    @Override
    public int compareTo(@NonNull HealthAdvisory another) {
        // Subtraction gives ascending order: keys 3 and 10 yield -7, so the advisory with key 3
        // comes first.
        return _priorityKey - another._priorityKey;
    }

    @Override
    public void parse(XmlPullParser parser, String endTagName) throws XmlPullParserException, IOException {
        // The first next() moves past the current event, and the loop ends at the end tag whose
        // name equals endTagName ignoring case and namespace.
        int event = parser.next();
        String elementName = XmlUtil.getElementNameWithoutNamespace(parser);
        while(!(event == XmlPullParser.END_TAG && elementName.equalsIgnoreCase(endTagName))){
            switch (event){
                case XmlPullParser.START_TAG:
                    // Child tag names are matched case-sensitively here, unlike the end-tag check;
                    // unknown tags are passed over one event at a time.
                    switch (elementName){
                        case "TopicId":
                            _topicId = parser.nextText();
                            break;
                        case "Name":
                            _name = parser.nextText();
                            break;
                        case "LastDoneDate":
                            _lastDoneDate = DateUtil.stringToDate(parser.nextText(), DateUtil.DateFormatType.SERVER_DATE);
                            break;
                        case "PostponedDate":
                            _postponedDate = DateUtil.stringToDate(parser.nextText(), DateUtil.DateFormatType.SERVER_DATE);
                            break;
                        case "DueDate":
                            _dueDate = DateUtil.stringToDate(parser.nextText(), DateUtil.DateFormatType.SERVER_DATE);
                            break;
                        case "Status":
                            _statusCode = parser.nextText();
                            break;
                        case "StatusText":
                            _statusText = parser.nextText();
                            break;
                        case "DueDateOverride":
                            _dueDateOverride = parser.nextText();
                            break;
                        case "PriorityKey":
                            // Text that is not an integer leaves _priorityKey unchanged, so "abc"
                            // keeps 0 and the check after the loop turns it into NO_PRIORITY.
                            try {
                                _priorityKey = Integer.parseInt(parser.nextText());
                            }
                            catch (NumberFormatException e){}
                            break;
                        case "UpdateInformation":
                            HealthAdvisoryUpdateInfo updateInfo = new HealthAdvisoryUpdateInfo();
                            // The nested parse consumes events up to its own closing
                            // UpdateInformation tag, so this loop resumes after that element.
                            updateInfo.parse(parser, "UpdateInformation");
                            setUpdateInfo(updateInfo);
                            break;
                    }
                    break;
            }
            event = parser.next();
            elementName = XmlUtil.getElementNameWithoutNamespace(parser);
        }

        //Assign lowest priority to advisories missing the tag.
        if (_priorityKey == 0) {
            // An explicit key of 0 is treated the same as a missing one.
            _priorityKey = NO_PRIORITY;
        }
    }

    /**
     * List of statuses that a health advisory can be in.
     */
    public enum Status {
        Unknown,
        Overdue,
        Due,
        DueSoon,
        Postponed,
        NotDue,
        Addressed,
        Completed,
        AgedOut,
        Excluded,
        /**
         * No status code maps here; only getStatus returns it, when the update info reports a
         * pending update.
         */
        Pending
    }
}
