/*
 * Holds a health advisory filled by Gson and turns its server status code into a Status. The first
 * getStatus call maps and caches the status, but a pending update, if one is set, always overrides
 * it with PENDING. isActionable builds on getStatus and is true only for the due and postponed
 * states. compareTo sorts advisories by ascending priority key, and isSameTaskItem never matches
 * another item.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Health Advisory Info model class.
 */
public class HealthAdvisory implements Comparable<HealthAdvisory>, ITaskItem {
    private static final int NO_PRIORITY = Integer.MAX_VALUE;
    /**
     * getStatus matches these codes exactly; any other string maps to UNKNOWN.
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

    @SerializedName("TopicId")
    private String _topicId;
    @SerializedName("Name")
    private String _name;
    @SerializedName("LastDoneDate")
    private Date _lastDoneDate;
    @SerializedName("PostponedDate")
    private Date _postponedDate;
    @SerializedName("DueDate")
    private Date _dueDate;
    @SerializedName("Status")
    private String _statusCode;
    /**
     * Filled by getStatus from _statusCode and reused on later calls.
     */
    private Status _status;
    @SerializedName("StatusText")
    private String _statusText;
    @SerializedName("DueDateOverride")
    private String _dueDateOverride;
    @SerializedName("PriorityKey")
    private int _priorityKey;
    @SerializedName("UpdateInformation")
    private HealthAdvisoryUpdateInfo _updateInfo;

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

    /**
     * Retrieves the status code provided from the model.
     * @return Returns the status code.
     */
    public String getStatusCode() {
        return _statusCode;
    }

    /**
     * Retrieves the associated status for the health advisory.
     * @return Returns associated status or can be marked as "pending."
     */
    public Status getStatus() {
        // A pending update overrides the server status. It is not cached, so the server status is
        // returned again once the update info changes.
        if (_updateInfo != null && _updateInfo.isUpdatePending()) {
            return Status.PENDING;
        }

        // The cache is used only when no update is pending, so PENDING is never stored in it.
        if (_status == null) {
            // _statusCode must be non-null here, because a switch on a null String throws
            // NullPointerException.
            switch(_statusCode) {
                case STATUS_OVERDUE:
                    _status = Status.OVERDUE;
                    break;
                case STATUS_DUE:
                    _status = Status.DUE;
                    break;
                case STATUS_DUESOON:
                    _status = Status.DUE_SOON;
                    break;
                case STATUS_POSTPONED:
                    _status = Status.POSTPONED;
                    break;
                case STATUS_NOTDUE:
                    _status = Status.NOT_DUE;
                    break;
                case STATUS_ADDRESSED:
                    _status = Status.ADDRESSED;
                    break;
                case STATUS_SATISFIED:
                    _status = Status.COMPLETED;
                    break;
                case STATUS_AGED_OUT:
                    _status = Status.AGED_OUT;
                    break;
                case STATUS_EXCLUDED:
                    _status = Status.EXCLUDED;
                    break;
                case STATUS_UNKNOWN:
                default:
                    _status = Status.UNKNOWN;
                    break;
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

    public HealthAdvisoryUpdateInfo getUpdateInfo() {
        return _updateInfo;
    }

    public void setUpdateInfo(HealthAdvisoryUpdateInfo updateInfo) {
        _updateInfo = updateInfo;
    }

    /**
     * Checks if there are any action steps needed for the associated health advisory.
     *
     * @return Returns true if any steps are needed and false otherwise.
     */
    public boolean isActionable() {
        // For example, code "300_DUESOON" maps to DUE_SOON and gives true; a pending update gives
        // PENDING and false, as do COMPLETED and UNKNOWN.
        switch(getStatus()) {
            case OVERDUE:
            case DUE:
            case DUE_SOON:
            case POSTPONED:
                return true;
        }
        return false;
    }

    public enum Status {
        UNKNOWN, OVERDUE, DUE, DUE_SOON, POSTPONED, NOT_DUE, ADDRESSED, COMPLETED, AGED_OUT, EXCLUDED, PENDING
    }

    /**
     * Compares the priority of one To Do object against another for sorting.
     */
    @Override
    public int compareTo(@NonNull HealthAdvisory o) {
        // Sorts ascending: keys 3 and 7 give -4, so the advisory with key 3 comes first.
        return _priorityKey - o._priorityKey;
    }

    /**
     * A stored value of -1 means no date and returns null; any other long is treated as epoch
     * milliseconds.
     */
    private Date dateFromParcel(Parcel src) {
        long time = src.readLong();
        return time != -1 ? new Date(time) : null;
    }

    @Override
    public boolean isSameTaskItem(ITaskItem taskItem) {
        // Always false, so no advisory is treated as the same task item as another.
        return false;
    }
}
