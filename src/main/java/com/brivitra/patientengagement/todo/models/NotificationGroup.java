package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A reminder group ("bucket") such as Morning or Bedtime, with its default time and the time the
 * patient chose. Group number 0 means the task belongs to no group.
 *
 * Times travel as seconds after midnight. They are handed out as wall-clock times on the GMT epoch
 * day, which is how ToDoUtil formats and combines them (in GMT/UTC).
 */
public class NotificationGroup implements Parcelable {

    private static final long SECONDS_IN_DAY = 24 * 60 * 60;

    @SerializedName("Number")
    private long _number;
    @SerializedName("Title")
    private String _title;
    @SerializedName("PersonalizedTime")
    private Integer _personalizedTime;
    @SerializedName("DefaultTime")
    private Integer _defaultTime;

    public NotificationGroup() {
    }

    /**
     * Read order must mirror writeToParcel: number, title, then the two times (-1 for none).
     */
    public NotificationGroup(Parcel in) {
        _number = in.readLong();
        _title = in.readString();
        int personalizedTime = in.readInt();
        _personalizedTime = personalizedTime != -1 ? personalizedTime : null;
        int defaultTime = in.readInt();
        _defaultTime = defaultTime != -1 ? defaultTime : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_number);
        dest.writeString(_title);
        dest.writeInt(_personalizedTime != null ? _personalizedTime : -1);
        dest.writeInt(_defaultTime != null ? _defaultTime : -1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The group number, compared with {@link ReleasedGroups#getId()}.
     */
    public long getNumber() {
        return _number;
    }

    public String getTitle() {
        return _title;
    }

    /**
     * The time the patient chose for this group, or null if none was chosen.
     */
    public Date getPersonalizedTime() {
        return timeFromSeconds(_personalizedTime);
    }

    /**
     * Stores the time of day (in GMT) of the given date as the patient's time for this group.
     */
    public void setPersonalizedTime(Date personalizedTime) {
        if (personalizedTime == null) {
            _personalizedTime = null;
        } else {
            long seconds = (personalizedTime.getTime() / 1000) % SECONDS_IN_DAY;
            if (seconds < 0) {
                seconds += SECONDS_IN_DAY;
            }
            _personalizedTime = (int) seconds;
        }
    }

    /**
     * The organization's default time for this group, or null if none is set.
     */
    public Date getDefaultTime() {
        return timeFromSeconds(_defaultTime);
    }

    private static Date timeFromSeconds(Integer seconds) {
        return seconds != null ? new Date(seconds * 1000L) : null;
    }

    /**
     * Groups are the same bucket when their numbers match, whatever their times.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof NotificationGroup && ((NotificationGroup) o)._number == _number;
    }

    @Override
    public int hashCode() {
        return (int) (_number ^ (_number >>> 32));
    }

    public static final Creator<NotificationGroup> CREATOR = new Creator<NotificationGroup>() {
        @Override
        public NotificationGroup createFromParcel(Parcel in) {
            return new NotificationGroup(in);
        }

        @Override
        public NotificationGroup[] newArray(int size) {
            return new NotificationGroup[size];
        }
    };

    /**
     * The groups released with the product, by their group number.
     */
    public enum ReleasedGroups {
        MORNING(1),
        MIDDAY(2),
        AFTERNOON(3),
        EVENING(4),
        BEDTIME(5),
        AS_NEEDED(6),
        ANYTIME(7),
        OTHER(8);

        private final long _id;

        ReleasedGroups(long id) {
            _id = id;
        }

        public long getId() {
            return _id;
        }
    }
}
