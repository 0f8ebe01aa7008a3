package com.brivitra.patientengagement.todo.models;

import android.content.Context;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.tasks.ToDoCellLinkItem;
import com.brivitra.patientengagement.todo.tasks.ToDoDayCompletedDataItem;
import com.brivitra.patientengagement.todo.tasks.ToDoListHeaderCell;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The items of a To Do list (appointments, health advisories, orders, tasks, medication groups and
 * buckets, link rows and footers), sorted by day, and the lists the adapters show from them.
 *
 * Every adapter shows the same items through five flags:
 * showFinished (finished items stay), showOnlyOverdue (overdue items), showFuture (future items),
 * showHeaderInfo (a header row before each day) and showThumbUp (the "day complete" card on top).
 * With neither showOnlyOverdue nor showFuture, today's items are shown; with both, all items.
 * The shown lists are built on demand and kept until {@link #onDataSetChanged()}.
 */
public class ToDoTasks {

    //region Constants
    /**
     * Order of the items within one day.
     */
    private static final int WEIGHT_OVERDUE_LINK = 0;
    private static final int WEIGHT_APPOINTMENT = 10;
    private static final int WEIGHT_HEALTH_ADVISORY = 20;
    private static final int WEIGHT_ORDER = 30;
    private static final int WEIGHT_TASK = 40;
    private static final int WEIGHT_FUTURE_LINK = 1000;

    /**
     * In lists of future days, items after this many days from today are hidden behind a
     * {@link FutureTasks} row until it is tapped.
     */
    private static final int FUTURE_DAYS_SHOWN = 7;
    //endregion

    //region Members
    private final List<ToDoTaskItem> _items = new ArrayList<>();
    private PatientContext _patientContext;
    /**
     * The shown lists, by their flags (see getListKey).
     */
    private final Map<Integer, List<ITaskItem>> _listItems = new HashMap<>();
    /**
     * The lists (by their flags) whose hidden future items were shown by tapping the placeholder.
     */
    private final Set<Integer> _expandedFutureLists = new HashSet<>();
    //endregion

    //region Building the data

    /**
     * Replaces the items with the given data. Any list may be null.
     *
     * The tasks are split into their instances, each given its task info and the patient context.
     * Medications due in the same reminder group on the same day become one {@link MedsBucketTask}
     * when the bucket holds more than one medication (counting a medication group once); other
     * medications sharing a GroupID and due time become a {@link MedsGroupTask}.
     * The instances and groups of a bucket (taskInstances and medsGroupTasks) are shown as they
     * are, skipping the instances that belong to one of the groups.
     */
    public void updateWithData(PatientContext patientContext, List<Appointment> appointments, List<HealthAdvisory> healthAdvisories,
                               List<Order> orders, List<Task> tasks, List<TaskInstance> taskInstances, List<MedsGroupTask> medsGroupTasks) {
        _patientContext = patientContext;
        _items.clear();
        _expandedFutureLists.clear();
        Date today = new Date();

        if (appointments != null) {
            for (Appointment appointment : appointments) {
                Date date = appointment.getDate() != null ? appointment.getDate() : today;
                _items.add(new ToDoDataItem(date, appointment, WEIGHT_APPOINTMENT));
            }
        }

        if (healthAdvisories != null) {
            List<HealthAdvisory> sortedAdvisories = new ArrayList<>(healthAdvisories);
            Collections.sort(sortedAdvisories);
            for (HealthAdvisory healthAdvisory : sortedAdvisories) {
                _items.add(new ToDoDataItem(today, healthAdvisory, WEIGHT_HEALTH_ADVISORY));
            }
        }

        if (orders != null) {
            for (Order order : orders) {
                _items.add(new ToDoDataItem(today, order, WEIGHT_ORDER));
            }
        }

        if (tasks != null) {
            List<TaskInstance> medInstances = new ArrayList<>();
            for (Task task : tasks) {
                TaskInfo taskInfo = task.getTaskInfo();
                if (task.getTaskInstances() == null) {
                    continue;
                }
                for (TaskInstance taskInstance : task.getTaskInstances()) {
                    taskInstance.setTaskInfo(taskInfo);
                    taskInstance.setPatientContext(patientContext);
                    taskInstance.setIsDisplayedInBucket(false);
                    if (taskInfo.getDocTypeEnum() == Task.TaskDocType.MAR) {
                        medInstances.add(taskInstance);
                    } else {
                        addTaskItem(taskInstance);
                    }
                }
            }
            addMedicationItems(medInstances);
        }

        if (medsGroupTasks != null) {
            for (MedsGroupTask medsGroupTask : medsGroupTasks) {
                for (TaskInstance taskInstance : medsGroupTask.getTaskInstances()) {
                    setPatientContext(taskInstance, patientContext);
                }
                addTaskItem(medsGroupTask);
            }
        }

        if (taskInstances != null) {
            Set<TaskInstance> groupedInstances = Collections.newSetFromMap(new IdentityHashMap<TaskInstance, Boolean>());
            if (medsGroupTasks != null) {
                for (MedsGroupTask medsGroupTask : medsGroupTasks) {
                    groupedInstances.addAll(medsGroupTask.getTaskInstances());
                }
            }
            for (TaskInstance taskInstance : taskInstances) {
                setPatientContext(taskInstance, patientContext);
                if (!groupedInstances.contains(taskInstance)) {
                    addTaskItem(taskInstance);
                }
            }
        }

        sortItems();
        onDataSetChanged();
    }

    /**
     * Adds an item (e.g. a link row or a footer) on the given day, in its place by weight.
     */
    public void addListItem(Date date, ToDoTaskItem item) {
        item._date = date;
        _items.add(item);
        sortItems();
        onDataSetChanged();
    }

    /**
     * Sorts the items of a medication bucket by their display names, keeping rows such as the
     * footer (by weight) at the end.
     */
    public void sortItemsForMedBucket(final Context context, final PatientContext patientContext) {
        Collections.sort(_items, new Comparator<ToDoTaskItem>() {
            @Override
            public int compare(ToDoTaskItem item1, ToDoTaskItem item2) {
                int result = Integer.compare(item1.getWeight(), item2.getWeight());
                if (result == 0) {
                    String name1 = ToDoUtil.getTaskDisplayName(item1, context, patientContext);
                    String name2 = ToDoUtil.getTaskDisplayName(item2, context, patientContext);
                    result = String.CASE_INSENSITIVE_ORDER.compare(name1 != null ? name1 : "", name2 != null ? name2 : "");
                }
                return result;
            }
        });
        onDataSetChanged();
    }

    /**
     * Puts the medication instances of the tasks into buckets, groups or single rows.
     */
    private void addMedicationItems(List<TaskInstance> medInstances) {
        Map<String, List<TaskInstance>> instancesByBucket = new LinkedHashMap<>();
        List<TaskInstance> unbucketedInstances = new ArrayList<>();
        for (TaskInstance taskInstance : medInstances) {
            NotificationGroup bucket = taskInstance.getBucket();
            Date dueDate = taskInstance.getDueDate();
            if (bucket == null || bucket.getNumber() == 0 || dueDate == null) {
                unbucketedInstances.add(taskInstance);
                continue;
            }
            String key = bucket.getNumber() + "_" + ToDoUtil.DateUtil.getBeginningOfDay(dueDate).getTime();
            List<TaskInstance> bucketInstances = instancesByBucket.get(key);
            if (bucketInstances == null) {
                bucketInstances = new ArrayList<>();
                instancesByBucket.put(key, bucketInstances);
            }
            bucketInstances.add(taskInstance);
        }

        for (List<TaskInstance> bucketInstances : instancesByBucket.values()) {
            if (countMedications(bucketInstances) > 1) {
                MedsBucketTask bucketTask = null;
                for (TaskInstance taskInstance : bucketInstances) {
                    taskInstance.setIsDisplayedInBucket(true);
                    if (bucketTask == null) {
                        bucketTask = new MedsBucketTask(taskInstance);
                    } else {
                        bucketTask.addTaskInstance(taskInstance);
                    }
                }
                addTaskItem(bucketTask);
            } else {
                unbucketedInstances.addAll(bucketInstances);
            }
        }

        Map<String, MedsGroupTask> groupsByKey = new LinkedHashMap<>();
        Map<String, TaskInstance> firstInstanceByKey = new LinkedHashMap<>();
        for (TaskInstance taskInstance : unbucketedInstances) {
            String groupID = taskInstance.getGroupID();
            if (StringUtils.isNullOrWhiteSpace(groupID)) {
                addTaskItem(taskInstance);
                continue;
            }
            String key = groupID + "_" + (taskInstance.getDueTime() != null ? taskInstance.getDueTime().getTime() : "");
            MedsGroupTask group = groupsByKey.get(key);
            if (group != null) {
                group.addTaskInstance(taskInstance);
            } else if (firstInstanceByKey.containsKey(key)) {
                group = new MedsGroupTask(firstInstanceByKey.remove(key));
                group.addTaskInstance(taskInstance);
                groupsByKey.put(key, group);
            } else {
                firstInstanceByKey.put(key, taskInstance);
            }
        }
        for (TaskInstance taskInstance : firstInstanceByKey.values()) {
            addTaskItem(taskInstance);
        }
        for (MedsGroupTask group : groupsByKey.values()) {
            addTaskItem(group);
        }
    }

    /**
     * Counts the medications among the instances, counting the instances of one medication group
     * once.
     */
    private static int countMedications(List<TaskInstance> taskInstances) {
        int count = 0;
        Set<String> groupIDs = new HashSet<>();
        for (TaskInstance taskInstance : taskInstances) {
            String groupID = taskInstance.getGroupID();
            if (StringUtils.isNullOrWhiteSpace(groupID) || groupIDs.add(groupID)) {
                count++;
            }
        }
        return count;
    }

    private void addTaskItem(TaskInstance taskInstance) {
        Date date = taskInstance.getDueDate() != null ? taskInstance.getDueDate() : new Date();
        _items.add(new ToDoDataItem(date, taskInstance, WEIGHT_TASK));
    }

    private void addTaskItem(TaskGroup taskGroup) {
        Date date = taskGroup.getDueDate() != null ? taskGroup.getDueDate() : new Date();
        _items.add(new ToDoDataItem(date, taskGroup, WEIGHT_TASK));
    }

    private static void setPatientContext(TaskInstance taskInstance, PatientContext patientContext) {
        if (patientContext != null) {
            taskInstance.setPatientContext(patientContext);
        }
    }

    /**
     * Sorts by day, then weight, then time. The sort is stable, so items that tie keep their
     * order.
     */
    private void sortItems() {
        Collections.sort(_items, new Comparator<ToDoTaskItem>() {
            @Override
            public int compare(ToDoTaskItem item1, ToDoTaskItem item2) {
                int result = compareDates(ToDoUtil.DateUtil.getBeginningOfDay(item1.getDate()), ToDoUtil.DateUtil.getBeginningOfDay(item2.getDate()));
                if (result == 0) {
                    result = Integer.compare(item1.getWeight(), item2.getWeight());
                }
                if (result == 0) {
                    result = compareDates(item1.getDate(), item2.getDate());
                }
                return result;
            }
        });
    }

    private static int compareDates(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return date1 == null ? (date2 == null ? 0 : 1) : -1;
        }
        return date1.compareTo(date2);
    }

    /**
     * Forgets the shown lists, so they are built again from the items and their statuses.
     */
    public void onDataSetChanged() {
        _listItems.clear();
    }

    //endregion

    //region Shown lists

    /**
     * Gets the number of rows of the list shown with the given flags.
     */
    public int getListItemCount(boolean showFinished, boolean showOnlyOverdue, boolean showFuture, boolean showHeaderInfo, boolean showThumbUp) {
        return getListItems(showFinished, showOnlyOverdue, showFuture, showHeaderInfo, showThumbUp).size();
    }

    /**
     * Gets the row at the given position of the list shown with the given flags, or null if there
     * is no such row.
     */
    public ITaskItem getListItemAtPosition(boolean showFinished, boolean showOnlyOverdue, boolean showFuture, boolean showHeaderInfo, boolean showThumbUp,
                                           int position) {
        List<ITaskItem> listItems = getListItems(showFinished, showOnlyOverdue, showFuture, showHeaderInfo, showThumbUp);
        if (position < 0 || position >= listItems.size()) {
            return null;
        }
        return listItems.get(position);
    }

    /**
     * Gets the position of the given item in the list shown with the given flags.
     *
     * @return the position, or -1 if the item is not shown
     */
    public int getPositionOfListItem(boolean showFinished, boolean showOnlyOverdue, boolean showFuture, boolean showHeaderInfo, boolean showThumbUp,
                                     ITaskItem taskItem) {
        List<ITaskItem> listItems = getListItems(showFinished, showOnlyOverdue, showFuture, showHeaderInfo, showThumbUp);
        for (int position = 0; position < listItems.size(); position++) {
            if (isSameItem(listItems.get(position), taskItem)) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Gets the position of the header of the given day in the list shown with the given flags.
     *
     * @return the position, or -1 if the list has no header for that day
     */
    public int getGroupHeaderPosition(boolean showFinished, boolean showOnlyOverdue, boolean showFuture, boolean showHeaderInfo, boolean showThumbUp,
                                      Date date) {
        if (!showHeaderInfo || date == null) {
            return -1;
        }
        List<ITaskItem> listItems = getListItems(showFinished, showOnlyOverdue, showFuture, showHeaderInfo, showThumbUp);
        for (int position = 0; position < listItems.size(); position++) {
            ITaskItem listItem = listItems.get(position);
            if (listItem instanceof ToDoListHeaderCell && ToDoUtil.DateUtil.isSameDay(((ToDoListHeaderCell) listItem).getDate(), date)) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Gets the day under which the given item is shown.
     *
     * @return the start of that day, or null if the item is not among the items
     */
    public Date getGroupDateForItem(boolean showFinished, boolean showOnlyOverdue, boolean showFuture, boolean showHeaderInfo, boolean showThumbUp,
                                    ITaskItem taskItem) {
        ToDoTaskItem item = findItem(taskItem);
        return item != null ? ToDoUtil.DateUtil.getBeginningOfDay(item.getDate()) : null;
    }

    private List<ITaskItem> getListItems(boolean showFinished, boolean showOnlyOverdue, boolean showFuture, boolean showHeaderInfo, boolean showThumbUp) {
        int key = getListKey(showFinished, showOnlyOverdue, showFuture, showHeaderInfo, showThumbUp);
        List<ITaskItem> listItems = _listItems.get(key);
        if (listItems == null) {
            listItems = buildListItems(showFinished, showOnlyOverdue, showFuture, showHeaderInfo, showThumbUp);
            _listItems.put(key, listItems);
        }
        return listItems;
    }

    private static int getListKey(boolean showFinished, boolean showOnlyOverdue, boolean showFuture, boolean showHeaderInfo, boolean showThumbUp) {
        return (showFinished ? 1 : 0) | (showOnlyOverdue ? 2 : 0) | (showFuture ? 4 : 0) | (showHeaderInfo ? 8 : 0) | (showThumbUp ? 16 : 0);
    }

    private List<ITaskItem> buildListItems(boolean showFinished, boolean showOnlyOverdue, boolean showFuture, boolean showHeaderInfo, boolean showThumbUp) {
        List<ITaskItem> listItems = new ArrayList<>();
        boolean collapseFuture = showFuture && showHeaderInfo
                && !_expandedFutureLists.contains(getListKey(showFinished, showOnlyOverdue, showFuture, showHeaderInfo, showThumbUp));
        Calendar lastShownDay = Calendar.getInstance();
        lastShownDay.add(Calendar.DATE, FUTURE_DAYS_SHOWN);
        Date lastShownFutureDate = ToDoUtil.DateUtil.getEndOfDay(lastShownDay.getTime());

        int hiddenFutureCount = 0;
        Date headerDate = null;
        for (ToDoTaskItem item : _items) {
            if (!isShown(item, showFinished, showOnlyOverdue, showFuture)) {
                continue;
            }
            if (collapseFuture && item.isFuture() && !item.isAlwaysVisible()
                    && item.getDate() != null && item.getDate().after(lastShownFutureDate)) {
                hiddenFutureCount++;
                continue;
            }
            if (showHeaderInfo && item.getDate() != null && (headerDate == null || !ToDoUtil.DateUtil.isSameDay(headerDate, item.getDate()))) {
                headerDate = ToDoUtil.DateUtil.getBeginningOfDay(item.getDate());
                listItems.add(ToDoListHeaderCell.getInstance(headerDate));
            }
            listItems.add(item.getData());
        }

        if (hiddenFutureCount > 0) {
            listItems.add(new FutureTasks(hiddenFutureCount));
        }

        if (showThumbUp && hasToDoTask()) {
            int[] counts = getTodayTaskCounts();
            if (counts[0] == 0 || counts[1] > 0) {
                listItems.add(0, new ToDoDayCompletedDataItem(counts[0], counts[1], counts[2]));
            }
        }
        return listItems;
    }

    private static boolean isShown(ToDoTaskItem item, boolean showFinished, boolean showOnlyOverdue, boolean showFuture) {
        if (item.isAlwaysVisible()) {
            return true;
        }
        if (!showFinished && item.isFinished()) {
            return false;
        }
        if (showOnlyOverdue && showFuture) {
            return true;
        } else if (showOnlyOverdue) {
            return item.isOverdue();
        } else if (showFuture) {
            return item.isFuture();
        }
        return !item.isOverdue() && !item.isFuture();
    }

    /**
     * Shows the future items hidden behind the given placeholder in the list that shows it.
     *
     * @return the number of rows that take the place of the placeholder, or -1 if no list shows it
     */
    public int expandFuturePlaceHolderEntry(FutureTasks futureTasks) {
        for (Map.Entry<Integer, List<ITaskItem>> entry : _listItems.entrySet()) {
            List<ITaskItem> listItems = entry.getValue();
            int placeholderPosition = -1;
            for (int position = 0; position < listItems.size(); position++) {
                if (listItems.get(position) == futureTasks) {
                    placeholderPosition = position;
                    break;
                }
            }
            if (placeholderPosition == -1) {
                continue;
            }

            int key = entry.getKey();
            int oldCount = listItems.size();
            _expandedFutureLists.add(key);
            _listItems.remove(key);
            int newCount = getListItems((key & 1) != 0, (key & 2) != 0, (key & 4) != 0, (key & 8) != 0, (key & 16) != 0).size();
            return newCount - (oldCount - 1);
        }
        return -1;
    }

    //endregion

    //region Status changes

    /**
     * Sets the status of a task instance or of every instance of a medication group, marking them
     * as saving.
     *
     * @return true if the item no longer shows where it was (a finished item in a list without
     * finished items)
     */
    public boolean updateStatusForTask(ITaskItem taskItem, boolean showFinished, Task.TaskStatus status) {
        boolean isFinished = false;
        if (taskItem instanceof TaskInstance) {
            TaskInstance taskInstance = (TaskInstance) taskItem;
            taskInstance.setTaskStatusEnum(status);
            taskInstance.setStatusIsSaving(true);
            isFinished = taskInstance.isFinished();
        } else if (taskItem instanceof TaskGroup) {
            TaskGroup taskGroup = (TaskGroup) taskItem;
            for (TaskInstance taskInstance : taskGroup.getTaskInstances()) {
                taskInstance.setTaskStatusEnum(status);
                taskInstance.setStatusIsSaving(true);
            }
            isFinished = taskGroup.isFinished();
        }
        onDataSetChanged();
        return !showFinished && isFinished;
    }

    /**
     * Replaces the item that is the same as the given one (e.g. a medication bucket coming back
     * from its own screen) with it, giving its instances this list's patient context.
     */
    public void tryUpdateListItem(ITaskItem taskItem) {
        for (int index = 0; index < _items.size(); index++) {
            ToDoTaskItem item = _items.get(index);
            if (item instanceof ToDoDataItem && isSameItem(item.getData(), taskItem)) {
                if (taskItem instanceof TaskInstance) {
                    setPatientContext((TaskInstance) taskItem, _patientContext);
                } else if (taskItem instanceof TaskGroup) {
                    for (TaskInstance taskInstance : ((TaskGroup) taskItem).getTaskInstances()) {
                        setPatientContext(taskInstance, _patientContext);
                    }
                }
                _items.set(index, new ToDoDataItem(item.getDate(), taskItem, item.getWeight()));
                onDataSetChanged();
                return;
            }
        }
    }

    //endregion

    //region Counts

    /**
     * Whether there are no items at all.
     */
    public boolean isEmpty() {
        return _items.isEmpty();
    }

    /**
     * Whether any of the items is a task (a task instance, medication group or bucket).
     */
    public boolean hasToDoTask() {
        for (ToDoTaskItem item : _items) {
            if (item.getData() instanceof TaskInstance || item.getData() instanceof TaskGroup) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the number of overdue items, finished ones included.
     */
    public int getOverdueTaskCount() {
        int count = 0;
        for (ToDoTaskItem item : _items) {
            if (item.isOverdue()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Gets the number of overdue items that are not finished and that the patient can act on.
     */
    public int getActionableOverdueTaskCount() {
        int count = 0;
        for (ToDoTaskItem item : _items) {
            if (item.isOverdue() && !item.isFinished() && isActionable(item.getData())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Gets the number of items due after today.
     */
    public int getFutureTaskCount() {
        int count = 0;
        for (ToDoTaskItem item : _items) {
            if (item.isFuture()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Gets the share of today's tasks that are finished, from 0 to 100.
     */
    public float getTodayTaskProgress() {
        int[] counts = getTodayTaskCounts();
        return counts[0] == 0 ? 0 : (100f * counts[1]) / counts[0];
    }

    /**
     * Whether today's tasks are all finished, which the list celebrates.
     */
    public boolean shouldShowFirework() {
        int[] counts = getTodayTaskCounts();
        return counts[0] > 0 && counts[1] == counts[0];
    }

    /**
     * Counts today's tasks, a medication group or bucket counting each of its medications.
     *
     * @return the total, the finished (skipped included) and the skipped counts
     */
    private int[] getTodayTaskCounts() {
        int total = 0;
        int finished = 0;
        int skipped = 0;
        for (ToDoTaskItem item : _items) {
            if (item.isOverdue() || item.isFuture()) {
                continue;
            }
            ITaskItem data = item.getData();
            if (data instanceof TaskInstance) {
                TaskInstance taskInstance = (TaskInstance) data;
                total++;
                if (taskInstance.isFinished()) {
                    finished++;
                }
                if (taskInstance.isSkipped()) {
                    skipped++;
                }
            } else if (data instanceof TaskGroup) {
                TaskGroup taskGroup = (TaskGroup) data;
                total += taskGroup.getMedsCount();
                finished += taskGroup.getTakenMedCount() + taskGroup.getSkippedMedCount();
                skipped += taskGroup.getSkippedMedCount();
            }
        }
        return new int[]{total, finished, skipped};
    }

    private static boolean isActionable(ITaskItem data) {
        if (data instanceof TaskInstance) {
            return ((TaskInstance) data).isActionable();
        } else if (data instanceof TaskGroup) {
            return ((TaskGroup) data).isActionable();
        }
        return false;
    }

    /**
     * Gets all the items, whatever the lists show.
     */
    public List<ToDoTaskItem> getCurrentToDoItems() {
        return new ArrayList<>(_items);
    }

    //endregion

    //region Helpers

    private ToDoTaskItem findItem(ITaskItem taskItem) {
        for (ToDoTaskItem item : _items) {
            if (isSameItem(item.getData(), taskItem)) {
                return item;
            }
        }
        return null;
    }

    private static boolean isSameItem(ITaskItem listItem, ITaskItem taskItem) {
        return listItem == taskItem || (listItem != null && taskItem != null && listItem.isSameTaskItem(taskItem));
    }

    //endregion

    //region Item classes

    /**
     * One item of a To Do list: the data it shows, the day it is shown under, and its state for
     * the list filters.
     */
    public static abstract class ToDoTaskItem {
        private Date _date;

        public ToDoTaskItem() {
        }

        /**
         * Gets the date of the item; items are sorted and grouped by its day.
         */
        public Date getDate() {
            return _date;
        }

        /**
         * Gets the row data shown for this item.
         */
        public abstract ITaskItem getData();

        /**
         * Gets the order of the item within its day; lower comes first.
         */
        public abstract int getWeight();

        public abstract boolean isFinished();

        public abstract boolean isSkipped();

        /**
         * Whether the item shows in every list, whatever the filters.
         */
        public abstract boolean isAlwaysVisible();

        public abstract boolean isOverdue();

        /**
         * Whether the item is due after today.
         */
        public abstract boolean isFuture();
    }

    /**
     * A row of today's list linking to the overdue or future list. The overdue link comes first
     * in the day, the future link last.
     */
    public static class ToDoLinkItem extends ToDoTaskItem {
        private final ToDoCellLinkItem _linkItem;

        public ToDoLinkItem(ToDoCellLinkItem.LinkType linkType) {
            _linkItem = new ToDoCellLinkItem(linkType);
        }

        @Override
        public ITaskItem getData() {
            return _linkItem;
        }

        @Override
        public int getWeight() {
            return _linkItem.getType() == ToDoCellLinkItem.LinkType.TODAY_TO_OVERDUE ? WEIGHT_OVERDUE_LINK : WEIGHT_FUTURE_LINK;
        }

        @Override
        public boolean isFinished() {
            return false;
        }

        @Override
        public boolean isSkipped() {
            return false;
        }

        @Override
        public boolean isAlwaysVisible() {
            return false;
        }

        @Override
        public boolean isOverdue() {
            return false;
        }

        @Override
        public boolean isFuture() {
            return false;
        }
    }

    /**
     * An appointment, health advisory, order, task instance, medication group or bucket. Tasks
     * take their state from their statuses and due dates; appointments are future when after
     * today; the others are always today's and never finished.
     */
    private static class ToDoDataItem extends ToDoTaskItem {
        private final ITaskItem _data;
        private final int _weight;

        ToDoDataItem(Date date, ITaskItem data, int weight) {
            super._date = date;
            _data = data;
            _weight = weight;
        }

        @Override
        public ITaskItem getData() {
            return _data;
        }

        @Override
        public int getWeight() {
            return _weight;
        }

        @Override
        public boolean isFinished() {
            if (_data instanceof TaskInstance) {
                return ((TaskInstance) _data).isFinished();
            } else if (_data instanceof TaskGroup) {
                return ((TaskGroup) _data).isFinished();
            }
            return false;
        }

        @Override
        public boolean isSkipped() {
            if (_data instanceof TaskInstance) {
                return ((TaskInstance) _data).isSkipped();
            } else if (_data instanceof TaskGroup) {
                return ((TaskGroup) _data).isSkipped();
            }
            return false;
        }

        @Override
        public boolean isAlwaysVisible() {
            return false;
        }

        @Override
        public boolean isOverdue() {
            if (_data instanceof TaskInstance) {
                return ((TaskInstance) _data).isOverdue();
            } else if (_data instanceof TaskGroup) {
                return ((TaskGroup) _data).isOverdue();
            }
            return false;
        }

        @Override
        public boolean isFuture() {
            if (_data instanceof TaskInstance) {
                return ((TaskInstance) _data).isFuture();
            } else if (_data instanceof TaskGroup) {
                return ((TaskGroup) _data).isFuture();
            } else if (_data instanceof Appointment) {
                return !ToDoUtil.DateUtil.isDateBeforeTomorrow(getDate());
            }
            return false;
        }
    }

    //endregion
}
