package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.todo.utilities.ToDoUtil;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One change made to the patient's To Do list: when and why it was made, and the actions it
 * consists of. The actions are parsed as {@link ToDoChangeActionDummy} and turned into their
 * typed classes by {@link #updateChangeActions()}.
 */
public class ToDoChange implements Parcelable {

    @SerializedName("ChangeID")
    private String _changeId;
    @SerializedName("ChangeDAT")
    private String _changeDAT;
    @SerializedName("ChangeInstant")
    private Date _changeInstant;
    @SerializedName("ChangeReasons")
    private List<String> _changeReasons;
    @SerializedName("IsViewed")
    private boolean _viewedByUser;
    @SerializedName("Actions")
    private List<ToDoChangeActionDummy> _actionDummies;

    /**
     * Not mapped from JSON; filled by updateChangeActions and carried through a Parcel.
     */
    private transient List<ToDoChangeAction> _actions = new ArrayList<>();

    public ToDoChange() {
    }

    /**
     * Read order must mirror writeToParcel: ID, DAT, instant, reasons, viewed flag, then the typed
     * actions. The parsed dummies are not parcelled.
     */
    public ToDoChange(Parcel in) {
        _changeId = in.readString();
        _changeDAT = in.readString();
        _changeInstant = ToDoUtil.readDateFromParcel(in);
        _changeReasons = new ArrayList<>();
        in.readStringList(_changeReasons);
        boolean[] flags = new boolean[1];
        in.readBooleanArray(flags);
        _viewedByUser = flags[0];
        _actions = new ArrayList<>();
        in.readList(_actions, ToDoChangeAction.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_changeId);
        dest.writeString(_changeDAT);
        ToDoUtil.writeDateInParcel(dest, _changeInstant);
        dest.writeStringList(_changeReasons);
        dest.writeBooleanArray(new boolean[]{_viewedByUser});
        dest.writeList(getActions());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getChangeId() {
        return _changeId;
    }

    public String getChangeDAT() {
        return _changeDAT;
    }

    public Date getChangeInstant() {
        return _changeInstant;
    }

    /**
     * Gets the reasons for the change as one text, the reasons separated by spaces.
     */
    public String getChangeReasonJoin() {
        return ToDoUtil.StringUtil.combine(_changeReasons, " ");
    }

    /**
     * Gets the typed actions of this change; empty until {@link #updateChangeActions()} ran.
     */
    public List<ToDoChangeAction> getActions() {
        if (_actions == null) {
            _actions = new ArrayList<>();
        }
        return _actions;
    }

    /**
     * Gets the actions of this change that are of the given type, in their order.
     */
    public <T extends ToDoChangeAction> List<T> getSubType(Class<T> type) {
        List<T> subTypeActions = new ArrayList<>();
        for (ToDoChangeAction action : getActions()) {
            if (type.isInstance(action)) {
                subTypeActions.add(type.cast(action));
            }
        }
        return subTypeActions;
    }

    public boolean isViewedByUser() {
        return _viewedByUser;
    }

    public void setViewedByUser(boolean viewedByUser) {
        _viewedByUser = viewedByUser;
    }

    /**
     * Turns the parsed actions into their typed classes. Actions of an unknown type are dropped.
     */
    public void updateChangeActions() {
        _actions = new ArrayList<>();
        if (_actionDummies != null) {
            for (ToDoChangeActionDummy dummy : _actionDummies) {
                ToDoChangeAction action = dummy != null ? dummy.getToDoChangeAction() : null;
                if (action != null) {
                    _actions.add(action);
                }
            }
        }
    }

    public static final Creator<ToDoChange> CREATOR = new Creator<ToDoChange>() {
        @Override
        public ToDoChange createFromParcel(Parcel in) {
            return new ToDoChange(in);
        }

        @Override
        public ToDoChange[] newArray(int size) {
            return new ToDoChange[size];
        }
    };
}
