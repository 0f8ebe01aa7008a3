package com.brivitra.patientengagement.todo.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.todo.models.service.GetToDoServiceResponse;
import com.brivitra.patientengagement.todo.tasks.ToDoCellLinkItem;
import com.brivitra.patientengagement.todo.tasks.ToDoDayCompletedDataItem;
import com.brivitra.patientengagement.todo.tasks.ToDoListHeaderCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The list engine behind every To Do list: which items each list shows and in what order, the day
 * headers, the day-complete card, the upcoming placeholder, the medication buckets and groups, and
 * what a status change does to them.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDoTasksTest
{
    // The flags of the lists: finished, only overdue, future, headers, card.
    private static final boolean[] TODAY = {false, false, false, false, true};
    /**
     * Overdue and upcoming both show finished items under day headers; only the only-overdue and
     * future flags tell them apart, and neither carries the card.
     */
    private static final boolean[] OVERDUE = {true, true, false, true, false};
    private static final boolean[] UPCOMING = {true, false, true, true, false};

    @Test
    public void todaysListOrdersVisitsRemindersAndTasksAndLeavesOutOtherDays()
    {
        // Today's visit is at 23:00, later than both of today's walks, yet it still heads the
        // list.
        ToDoTasks tasks = tasks("{\"Appointments\":[{\"CSN\":\"1\",\"VisitType\":{\"Name\":\"Office Visit\"},\"DateTime\":\"" + at(0, "23:00") + "\"},"
                        + "{\"CSN\":\"2\",\"VisitType\":{\"Name\":\"Lab\"},\"DateTime\":\"" + at(2, "08:00") + "\"}],"
                        + "\"HealthAdvisories\":[{\"Name\":\"Flu shot\",\"Status\":\"200_DUE\",\"PriorityKey\":2},{\"Name\":\"Eye exam\",\"Status\":\"100_OVERDUE\",\"PriorityKey\":1}],"
                        + "\"Tasks\":[" + task("T1", 0, "Walk", instance(0, "15:00", 0), instance(0, "09:00", 0), instance(-1, "09:00", 0), instance(1, "09:00", 0)) + "]}");

        List<ITaskItem> today = list(tasks, TODAY);
        // Visits come first, then advisories, with the overdue priority-1 Eye exam ahead of the
        // due Flu shot, then tasks by time, 09:00 before 15:00 though they were listed the other
        // way round; other days' visit and walks are left out.
        assertEquals(names(today), "Office Visit, Eye exam, Flu shot, Walk 09:00, Walk 15:00", names(today));
        // Yesterday's walk is the one overdue task.
        assertEquals(1, tasks.getOverdueTaskCount());
        // The later visit and tomorrow's walk are upcoming.
        assertEquals(2, tasks.getFutureTaskCount());
        // Nothing is finished today, so progress is 0.
        assertEquals(0, tasks.getTodayTaskProgress(), 0);
    }

    @Test
    public void overdueAndUpcomingListsHaveDayHeadersAndLaterDaysWaitBehindAPlaceholder()
    {
        // The instance two days back has status 1, and a list that shows finished items still
        // includes it.
        ToDoTasks tasks = tasks("{\"Tasks\":[" + task("T1", 0, "Walk", instance(-2, "09:00", 1), instance(-1, "09:00", 0), instance(0, "09:00", 0),
                instance(1, "09:00", 0), instance(3, "09:00", 0), instance(9, "09:00", 0), instance(12, "09:00", 0)) + "]}");

        // Overdue: finished ones too, each day under its header.
        List<ITaskItem> overdue = list(tasks, OVERDUE);
        // Header for day -2, its walk, header for day -1, its walk; today's walk belongs to
        // neither the overdue nor the upcoming list.
        assertEquals(4, overdue.size());
        assertTrue(overdue.get(0) instanceof ToDoListHeaderCell);
        assertEquals(day(-2), ((ToDoListHeaderCell) overdue.get(0)).getDate());
        assertEquals(day(-1), ((ToDoListHeaderCell) overdue.get(2)).getDate());

        // Upcoming: the next week with headers, the rest counted on the placeholder.
        List<ITaskItem> upcoming = list(tasks, UPCOMING);
        // Days 1 and 3 each get a header and their walk, and one placeholder stands for days 9 and
        // 12, which fall beyond the next week: 2 + 2 + 1 = 5.
        assertEquals(5, upcoming.size());
        FutureTasks placeholder = (FutureTasks) upcoming.get(4);
        assertEquals(day(3), ((ToDoListHeaderCell) upcoming.get(2)).getDate());
        // Expanding adds four items, a header and a walk for each of days 9 and 12, and reports
        // that count.
        assertEquals(4, tasks.expandFuturePlaceHolderEntry(placeholder));
        upcoming = list(tasks, UPCOMING);
        // The four new items replace the placeholder: 4 + 4 = 8, with day 12's header at index 6
        // and its walk last.
        assertEquals(8, upcoming.size());
        assertEquals(day(12), ((ToDoListHeaderCell) upcoming.get(6)).getDate());
        assertFalse(upcoming.get(7) instanceof FutureTasks);
        // A placeholder no list shows any more is not expanded again.
        assertEquals(-1, tasks.expandFuturePlaceHolderEntry(placeholder));
    }

    @Test
    public void theDayCompleteCardComesWithTheFirstFinishedTaskAndCountsSkips()
    {
        // Two walks today and one tomorrow; the card appears only once something today is
        // finished.
        ToDoTasks tasks = tasks("{\"Tasks\":[" + task("T1", 0, "Walk", instance(0, "09:00", 0), instance(0, "12:00", 0), instance(1, "09:00", 0)) + "]}");
        List<ITaskItem> today = list(tasks, TODAY);
        // Before any task is finished, today's list has no card, so its position is -1.
        assertEquals(-1, tasks.getPositionOfListItem(false, false, false, false, true, new ToDoDayCompletedDataItem()));
        TaskInstance first = (TaskInstance) today.get(0);
        TaskInstance second = (TaskInstance) today.get(1);

        // Done, in a list without finished tasks: the task leaves and the card takes the top.
        assertTrue(tasks.updateStatusForTask(first, false, Task.TaskStatus.COMPLETED));
        // Right after the update the instance is flagged as saving.
        assertTrue(first.isStatusSaving());
        today = list(tasks, TODAY);
        // The card and the remaining 12:00 walk; the finished walk left because this list hides
        // finished items, which the true return reported.
        assertEquals(2, today.size());
        ToDoDayCompletedDataItem card = (ToDoDayCompletedDataItem) today.get(0);
        // The total counts today's two walks and not tomorrow's, so 1 of 2 finished gives 50
        // percent.
        assertEquals(2, card.getTotalTasksToday());
        assertEquals(1, card.getFinishedTasksCount());
        assertEquals(50, tasks.getTodayTaskProgress(), 0.01);
        assertFalse(tasks.shouldShowFirework());

        // Skipped counts as finished; all of today finished sets off the fireworks.
        assertTrue(tasks.updateStatusForTask(second, false, Task.TaskStatus.SKIPPED));
        card = (ToDoDayCompletedDataItem) list(tasks, TODAY).get(0);
        // A skip counts toward finished and is also counted on its own.
        assertEquals(2, card.getFinishedTasksCount());
        assertEquals(1, card.getSkippedTasksCount());
        // Both of today's walks are finished, so the fireworks show.
        assertTrue(tasks.shouldShowFirework());

        // In a list with finished tasks the task stays where it is.
        assertFalse(tasks.updateStatusForTask(second, true, Task.TaskStatus.INCOMPLETE));
        // With the finished flag true the update returns false because the task stays in place,
        // and setting it back to incomplete turns the fireworks off.
        assertFalse(tasks.shouldShowFirework());
    }

    @Test
    public void theCardSaysNoTasksTodayOnlyWhenThereAreTasksOnOtherDays()
    {
        ToDoTasks later = tasks("{\"Tasks\":[" + task("T1", 0, "Walk", instance(1, "09:00", 0)) + "]}");
        // With tasks only on another day, today's list still holds a card, and its zero total lets
        // it say there are no tasks today.
        ToDoDayCompletedDataItem card = (ToDoDayCompletedDataItem) list(later, TODAY).get(0);
        assertEquals(0, card.getTotalTasksToday());

        ToDoTasks visitsOnly = tasks("{\"Appointments\":[{\"CSN\":\"1\",\"VisitType\":{\"Name\":\"Office Visit\"},\"DateTime\":\"" + at(0, "10:00") + "\"}]}");
        // Visits are not To Do tasks.
        assertFalse(visitsOnly.hasToDoTask());
        // Only the visit shows: with no task on any day there is no card.
        assertEquals(1, list(visitsOnly, TODAY).size());
    }

    @Test
    public void medicationsOfOneReminderGroupShareACabinetAndSameGroupDosesShareARow()
    {
        // Bucket 1's default time of 28800 seconds is 08:00.
        String morning = ",\"Bucket\":{\"Number\":1,\"Title\":\"Morning\",\"DefaultTime\":28800}";
        ToDoTasks tasks = tasks("{\"Tasks\":["
                + task("M1", 1, "Lisinopril", instance(0, "06:00", 0, morning)) + ","
                + task("M2", 1, "Metformin", instance(0, "07:00", 0, morning)) + ","
                // Alone in its group tomorrow: a row of its own.
                + task("M3", 1, "Aspirin", instance(1, "08:00", 0, morning)) + ","
                // Two doses given together: one row.
                + task("M4", 1, "Insulin", instance(0, "18:00", 0, ",\"GroupID\":\"G1\"")) + ","
                + task("M5", 1, "Insulin", instance(0, "18:00", 0, ",\"GroupID\":\"G1\"")) + "]}");

        List<ITaskItem> today = list(tasks, TODAY);
        // The morning bucket gathers both of today's morning doses, and the two Insulin doses
        // sharing GroupID G1 become one row: two items.
        assertEquals(2, today.size());
        MedsBucketTask cabinet = (MedsBucketTask) today.get(0);
        assertEquals(2, cabinet.getMedsCount());
        // The group's time counts, not the instances' own times.
        assertEquals(at(0, "08:00"), server(cabinet.getDueDate()));
        // Each dose in the cabinet is flagged as shown in a bucket.
        assertTrue(cabinet.getTaskInstances().get(0).isDisplayedInBucket());
        MedsGroupTask doses = (MedsGroupTask) today.get(1);
        assertEquals(2, doses.getTaskInstances().size());

        // Tomorrow's Aspirin is alone in its bucket that day, so after its day header it shows as
        // a plain instance at index 1.
        assertTrue(list(tasks, UPCOMING).get(1) instanceof TaskInstance);

        // Done on the group: every dose is done.
        tasks.updateStatusForTask(doses, false, Task.TaskStatus.COMPLETED);
        // Updating the group updated every dose in it.
        for (TaskInstance dose : doses.getTaskInstances())
        {
            assertEquals(Task.TaskStatus.COMPLETED, dose.getTaskStatusEnum());
        }
        // The card counts the two doses, not the one row.
        assertEquals(2, ((ToDoDayCompletedDataItem) list(tasks, TODAY).get(0)).getFinishedTasksCount());
    }

    @Test
    public void linksAndLookupsByItem()
    {
        // Walks yesterday, today and in two days; the links are added with today's date after the
        // data is loaded.
        ToDoTasks tasks = tasks("{\"Tasks\":[" + task("T1", 0, "Walk", instance(-1, "09:00", 0), instance(0, "09:00", 0), instance(2, "09:00", 0)) + "]}");
        tasks.addListItem(new Date(), new ToDoTasks.ToDoLinkItem(ToDoCellLinkItem.LinkType.TODAY_TO_FUTURE));
        tasks.addListItem(new Date(), new ToDoTasks.ToDoLinkItem(ToDoCellLinkItem.LinkType.TODAY_TO_OVERDUE));

        List<ITaskItem> today = list(tasks, TODAY);
        // Overdue link, today's walk, future link: the overdue link comes first though it was
        // added second.
        assertEquals(3, today.size());
        assertEquals(ToDoCellLinkItem.LinkType.TODAY_TO_OVERDUE, ((ToDoCellLinkItem) today.get(0)).getType());
        assertEquals(ToDoCellLinkItem.LinkType.TODAY_TO_FUTURE, ((ToDoCellLinkItem) today.get(2)).getType());
        // Links show only in today's list.
        assertEquals(2, list(tasks, OVERDUE).size());

        TaskInstance walk = (TaskInstance) today.get(1);
        // Position 1, between the two links.
        assertEquals(1, tasks.getPositionOfListItem(false, false, false, false, true, walk));
        // Today's list has no headers, yet an item still reports its day.
        assertEquals(day(0), tasks.getGroupDateForItem(false, false, false, false, true, walk));
        // With headers off, no header position is found.
        assertEquals(-1, tasks.getGroupHeaderPosition(false, false, false, false, true, day(0)));
        // In the overdue list, yesterday's header is first.
        assertEquals(0, tasks.getGroupHeaderPosition(true, true, false, true, false, day(-1)));
        // Position 3 is past the end of the three items, so the result is null.
        assertNull(tasks.getListItemAtPosition(false, false, false, false, true, 3));
        // Without a patient who may act on tasks, no overdue task is actionable.
        assertEquals(0, tasks.getActionableOverdueTaskCount());
    }

    //region Building the data

    private static ToDoTasks tasks(String json)
    {
        // Parsed once and then passed to updateWithData, with null for the arguments these tests
        // leave out.
        GetToDoServiceResponse response = GsonUtil.getGson().fromJson(json, GetToDoServiceResponse.class);
        ToDoTasks tasks = new ToDoTasks();
        tasks.updateWithData(null, response.getAppointments(), response.getHealthAdvisories(), response.getUpcomingOrders(), response.getTasks(), null, null);
        return tasks;
    }

    private static List<ITaskItem> list(ToDoTasks tasks, boolean[] flags)
    {
        List<ITaskItem> items = new ArrayList<>();
        // The count is asked for on each round with the same flags, passed in the order the arrays
        // hold them.
        for (int i = 0; i < tasks.getListItemCount(flags[0], flags[1], flags[2], flags[3], flags[4]); i++)
        {
            items.add(tasks.getListItemAtPosition(flags[0], flags[1], flags[2], flags[3], flags[4], i));
        }
        return items;
    }

    /**
     * Names each visit, advisory or task instance; task instances get their due HH:mm, so a walk
     * at 09:00 reads "Walk 09:00", and other items such as the card, headers or links add nothing.
     */
    private static String names(List<ITaskItem> items)
    {
        List<String> names = new ArrayList<>();
        for (ITaskItem item : items)
        {
            if (item instanceof Appointment)
            {
                names.add(((Appointment) item).getVisitTypeName());
            }
            else if (item instanceof HealthAdvisory)
            {
                names.add(((HealthAdvisory) item).getName());
            }
            else if (item instanceof TaskInstance)
            {
                names.add(((TaskInstance) item).getTaskInfo().getTitle() + " " + server(((TaskInstance) item).getDueTime()).substring(11, 16));
            }
        }
        return String.join(", ", names);
    }

    private static String task(String id, int docType, String title, String... instances)
    {
        // The title doubles as the Medication name, so the same helper builds medication tasks.
        return "{\"TaskID\":\"" + id + "\",\"DocType\":{\"Value\":" + docType + "},\"Title\":\"" + title + "\",\"Medication\":{\"Name\":\"" + title
                + "\"},\"TaskInstances\":[" + String.join(",", instances) + "]}";
    }

    private static String instance(int day, String time, int status, String... more)
    {
        // TaskInstant and DueTime get the same value; each extra string is spliced inside the
        // object and must start with a comma.
        return "{\"TaskInstant\":\"" + at(day, time) + "\",\"DueTime\":\"" + at(day, time) + "\",\"IsActionable\":true,\"TaskStatus\":{\"Value\":" + status + "}"
                + String.join("", more) + "}";
    }

    private static String at(int day, String time)
    {
        // A local date-time without a zone: day -1 with "09:00" gives yesterday's date followed by
        // "T09:00:00".
        return LocalDate.now().plusDays(day) + "T" + time + ":00";
    }

    private static Date day(int day)
    {
        // Midnight of that local day as a Date, the form in which header dates are compared.
        return new Date(java.sql.Timestamp.valueOf(LocalDate.now().plusDays(day).atStartOfDay()).getTime());
    }

    private static String server(Date date)
    {
        // Uses the same pattern as at(), in the default zone, so a Date parsed from at(0, "08:00")
        // formats back to that same string.
        return new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
    }

    //endregion
}
