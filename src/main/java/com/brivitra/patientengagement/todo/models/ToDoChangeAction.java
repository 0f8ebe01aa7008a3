package com.brivitra.patientengagement.todo.models;

/**
 * One action taken as part of a To Do change, e.g. tasks added or a message sent. Built from the
 * parsed {@link ToDoChangeActionDummy}.
 */
public abstract class ToDoChangeAction {

    protected ChangeActionType _changeActionType;

    public ToDoChangeAction() {
    }

    public ToDoChangeAction(ChangeActionType changeActionType) {
        _changeActionType = changeActionType;
    }

    /**
     * The kinds of change actions, by the int value the server sends as ChangeActionType.
     */
    public enum ChangeActionType {
        UNKNOWN(0),
        TASKS_ADDED_CHANGE(1),
        MESSAGE_SENT_CHANGE(2);

        private final int _value;

        ChangeActionType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * A value without a constant gives UNKNOWN, never null.
         */
        public static ChangeActionType fromInt(int value) {
            for (ChangeActionType type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }
}
