package com.brivitra.patientengagement.todo.tasks;

import com.brivitra.patientengagement.todo.models.ITaskItem;

/**
 * A row of today's list that opens the overdue or the future list.
 */
public class ToDoCellLinkItem implements ITaskItem {

    /**
     * The list a link row opens.
     */
    public enum LinkType {
        TODAY_TO_FUTURE,
        TODAY_TO_OVERDUE
    }

    private final LinkType _type;

    public ToDoCellLinkItem(LinkType type) {
        _type = type;
    }

    public LinkType getType() {
        return _type;
    }

    /**
     * Links are the same item when they open the same list.
     */
    @Override
    public boolean isSameTaskItem(ITaskItem taskItem) {
        return taskItem instanceof ToDoCellLinkItem && ((ToDoCellLinkItem) taskItem)._type == _type;
    }
}
