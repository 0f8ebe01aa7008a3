package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * POJO that represents when a message has been sent to a provider.
 */
public class MessageSentChangeAction extends ToDoChangeAction implements Parcelable {

    private boolean _singleRecipientInfoAvailable;
    Provider _provider;

    public MessageSentChangeAction(){
        super();
    }

    public MessageSentChangeAction(ChangeActionType type, boolean singleRecipientInfoAvailable, Provider provider){
        super(type);
        _singleRecipientInfoAvailable = singleRecipientInfoAvailable;
        _provider = provider;
    }

    /**
     * The type is rebuilt with ChangeActionType.fromInt from the int that writeToParcel writes
     * with getValue.
     */
    public MessageSentChangeAction(Parcel src){
        _changeActionType = ChangeActionType.fromInt(src.readInt());
        // The array length must match the one-element array written in writeToParcel, or
        // readBooleanArray will not read it back correctly.
        boolean[] bools = new boolean[1];
        src.readBooleanArray(bools);
        _singleRecipientInfoAvailable = bools[0];
        _provider = src.readParcelable(Provider.class.getClassLoader());
    }

    public static final Creator<MessageSentChangeAction> CREATOR = new Creator<MessageSentChangeAction>() {
        @Override
        public MessageSentChangeAction createFromParcel(Parcel src) { return new MessageSentChangeAction(src);}

        @Override
        public MessageSentChangeAction[] newArray(int size) { return new MessageSentChangeAction[size]; }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_changeActionType.getValue());
        dest.writeBooleanArray(new boolean[] { _singleRecipientInfoAvailable });
        // The provider is written last, so it must also be read last.
        dest.writeParcelable(_provider, flags);
    }

    public boolean isSingleRecipientInfoAvailable() { return _singleRecipientInfoAvailable; }

    public Provider getProvider(){
        return _provider;
    }



}
