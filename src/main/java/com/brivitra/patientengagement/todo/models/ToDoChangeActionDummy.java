package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Flat Gson target for a change action. getToDoChangeAction turns it into the typed subclass that
 * matches _changeActionType.
 */
public class ToDoChangeActionDummy {
    /**
     * The change Action Type
     */
    @SerializedName("ChangeActionType")
    private int _changeActionType;

    /**
     * List of Tasks added.
     */
    @SerializedName("TasksAdded")
    private List<Task> _tasksAdded;

    /**
     * Whether information on a single recipient is available.
     */
    @SerializedName("SingleRecipientInfoAvailable")
    private boolean _singleRecipientInfoAvailable;

    /**
     * The Provider Contacted for Message.
     */
    @SerializedName("ProviderContacted")
    private Provider _provider;


    /**
     * Creates a new ChangeActionDummy
     */
    public ToDoChangeActionDummy() {

    }

    /**
     * sets the Tasks List
     *
     * @param tasksAdded Tasks Added
     */
    private void setTasksAdded(List<Task> tasksAdded) {
        // Gson fills the fields directly by reflection, so these setters are not needed for
        // deserialisation.
        this._tasksAdded = tasksAdded;
    }

    /**
     * Sets whether single recipient information is available
     *
     * @param singleRecipientInfoAvailable Single recipient information available
     */
    private void setSingleRecipientInfoAvailable(boolean singleRecipientInfoAvailable) {
        this._singleRecipientInfoAvailable = singleRecipientInfoAvailable;
    }

    /**
     * Sets the Provider contacted
     *
     * @param provider Provider contacted
     */
    private void setProvider(Provider provider) {
        this._provider = provider;
    }

    /**
     * converts the dummy to the actual complex class type
     */
    public ToDoChangeAction getToDoChangeAction() {
        ToDoChangeAction.ChangeActionType changeActionType =
                ToDoChangeAction.ChangeActionType.fromInt(_changeActionType);

        // Only the two handled types produce an action; every other type returns null, so callers
        // must handle null.
        switch (changeActionType) {
            case TASKS_ADDED_CHANGE:
                // _tasksAdded may be null when the JSON lacks TasksAdded.
                return new TasksAddedChangeAction(changeActionType, _tasksAdded);
            case MESSAGE_SENT_CHANGE:
                // The recipient flag and provider are read only for message-sent actions.
                return new MessageSentChangeAction(changeActionType, _singleRecipientInfoAvailable, _provider);
            default:
        }

        return null;
    }
}
