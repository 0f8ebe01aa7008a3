package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.todo.utilities.ToDoUtil;
import com.google.gson.annotations.SerializedName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Date;

/**
 * The update information of a health advisory (UpdateInformation): whether the patient may mark
 * the topic complete, and whether an update the patient entered is still waiting for review.
 *
 * Shared by the To Do health advisory (read from JSON) and the library's health advisory (read
 * from XML through {@link #parse(XmlPullParser, String)}); both use the same element names.
 */
public class HealthAdvisoryUpdateInfo implements Parcelable {

    @SerializedName("IsUpdatePending")
    private boolean _isUpdatePending;
    @SerializedName("CanMarkAsComplete")
    private boolean _canMarkAsComplete;
    /**
     * When the pending update was entered (an ISO 8601 date and time).
     */
    @SerializedName("EnteredDateISO")
    private Date _enteredDate;

    public HealthAdvisoryUpdateInfo() {
    }

    /**
     * Read order must mirror writeToParcel: the two flags, then the entered date.
     */
    public HealthAdvisoryUpdateInfo(Parcel in) {
        boolean[] flags = new boolean[2];
        in.readBooleanArray(flags);
        _isUpdatePending = flags[0];
        _canMarkAsComplete = flags[1];
        _enteredDate = ToDoUtil.readDateFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBooleanArray(new boolean[]{_isUpdatePending, _canMarkAsComplete});
        ToDoUtil.writeDateInParcel(dest, _enteredDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Whether an update entered by the patient is waiting to be reviewed.
     */
    public boolean isUpdatePending() {
        return _isUpdatePending;
    }

    /**
     * Whether the patient may mark this topic as complete.
     */
    public boolean canMarkAsComplete() {
        return _canMarkAsComplete;
    }

    /**
     * When the pending update was entered, or null if unknown.
     */
    public Date getEnteredDateISO() {
        return _enteredDate;
    }

    /**
     * Reads the children of the current element until the end tag named endTagName (compared
     * without namespace and case). Unknown elements are skipped.
     */
    public void parse(XmlPullParser parser, String endTagName) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (event != XmlPullParser.END_DOCUMENT
                && !(event == XmlPullParser.END_TAG && getLocalName(parser).equalsIgnoreCase(endTagName))) {
            if (event == XmlPullParser.START_TAG) {
                switch (getLocalName(parser)) {
                    case "IsUpdatePending":
                        _isUpdatePending = Boolean.parseBoolean(parser.nextText().trim());
                        break;
                    case "CanMarkAsComplete":
                        _canMarkAsComplete = Boolean.parseBoolean(parser.nextText().trim());
                        break;
                    case "EnteredDateISO":
                        _enteredDate = ToDoUtil.DateUtil.stringToDate(parser.nextText(), ToDoUtil.DateUtil.DateFormatType.ISO_8601);
                        break;
                    default:
                        break;
                }
            }
            event = parser.next();
        }
    }

    private static String getLocalName(XmlPullParser parser) {
        String name = parser.getName();
        if (name == null) {
            return "";
        }
        return name.substring(name.indexOf(':') + 1);
    }

    public static final Creator<HealthAdvisoryUpdateInfo> CREATOR = new Creator<HealthAdvisoryUpdateInfo>() {
        @Override
        public HealthAdvisoryUpdateInfo createFromParcel(Parcel in) {
            return new HealthAdvisoryUpdateInfo(in);
        }

        @Override
        public HealthAdvisoryUpdateInfo[] newArray(int size) {
            return new HealthAdvisoryUpdateInfo[size];
        }
    };
}
