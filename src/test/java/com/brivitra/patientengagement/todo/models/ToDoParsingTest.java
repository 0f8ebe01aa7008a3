/*
 * Feeds hand-written JSON through the shared Gson instance into the To Do service response types
 * and checks what the models derive. It covers a task's kind and each instance's status, a
 * questionnaire's web-view ID, due times with and without a zone, the changes' typed actions and
 * joined reasons, and the reminder settings' digest time. Some codes map to GENERIC or UNKNOWN
 * rather than failing, and an action of type 7 is dropped.
 */
package com.brivitra.patientengagement.todo.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.todo.models.service.GetNotificationSettingsServiceResponse;
import com.brivitra.patientengagement.todo.models.service.GetToDoChangesServiceResponse;
import com.brivitra.patientengagement.todo.models.service.GetToDoServiceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Reading the To Do services' JSON: tasks with their kinds and statuses, the changes with their
 * typed actions, and the reminder settings' digest time.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDoParsingTest
{
    @Test
    public void tasksKeepTheirKindStatusAndQuestionnaire()
    {
        GetToDoServiceResponse response = GsonUtil.getGson().fromJson("{\"Tasks\":["
                + "{\"TaskID\":\"T3\",\"DocType\":{\"Value\":22},\"Title\":\"Check-in\",\"QuestionnaireSeries\":{\"SeriesAnswerID\":\"SA5\",\"QuestionnaireIDs\":[\"Q12\"]},"
                + "\"TaskInstances\":[{\"TaskInstant\":\"i1\",\"DueTime\":\"2024-03-05T09:00:00\",\"TaskStatus\":{\"Value\":5}},"
                + "{\"TaskInstant\":\"i2\",\"DueTime\":\"2024-03-06T09:00:00Z\",\"TaskStatus\":{\"Value\":2}}]},"
                + "{\"TaskID\":\"T9\",\"DocType\":{\"Value\":3},\"TaskInstances\":[]}],\"IsNotifOn\":false}", GetToDoServiceResponse.class);

        assertFalse(response.getIsNotifOn());
        // A list absent from the JSON reads as empty, not null.
        assertTrue(response.getAppointments().isEmpty());
        Task questionnaire = response.getTasks().get(0);
        // DocType value 22 maps to QUESTIONNAIRE.
        assertEquals(Task.TaskDocType.QUESTIONNAIRE, questionnaire.getDocTypeEnum());
        // An unknown kind is a generic task.
        assertEquals(Task.TaskDocType.GENERIC, response.getTasks().get(1).getDocTypeEnum());

        TaskInstance skipped = questionnaire.getTaskInstances().get(0);
        // The instance needs its task's info before it can build the questionnaire ID from the
        // task's series.
        skipped.setTaskInfo(questionnaire.getTaskInfo());
        // Status value 5 is SKIPPED, and a skipped instance counts as finished.
        assertEquals(Task.TaskStatus.SKIPPED, skipped.getTaskStatusEnum());
        assertTrue(skipped.isFinished());
        // Joins the task's QuestionnaireIDs entry Q12 and its SeriesAnswerID SA5 with an
        // underscore.
        assertEquals("Q12_SA5", skipped.getWebViewQuestionnaireID());
        // A trailing Z is read as UTC, so 09:00 on that day is this fixed instant whatever the
        // machine's zone.
        assertEquals(1709715600000L, questionnaire.getTaskInstances().get(1).getDueTime().getTime());
        // Status value 2 maps to UNKNOWN.
        assertEquals(Task.TaskStatus.UNKNOWN, questionnaire.getTaskInstances().get(1).getTaskStatusEnum());
        // Not actionable without a patient who may act on tasks.
        assertFalse(skipped.isActionable());
    }

    @Test
    public void changesBecomeTypedActions()
    {
        GetToDoChangesServiceResponse response = GsonUtil.getGson().fromJson("{\"Changes\":[{\"ChangeID\":\"C1\",\"ChangeDAT\":\"64201\","
                + "\"ChangeInstant\":\"2024-03-05T10:00:00\",\"ChangeReasons\":[\"Your visit.\",\"New plan.\"],\"IsViewed\":false,\"Actions\":["
                + "{\"ChangeActionType\":1,\"TasksAdded\":[{\"TaskID\":\"T1\",\"Title\":\"Walk\"}]},"
                + "{\"ChangeActionType\":2,\"SingleRecipientInfoAvailable\":true,\"ProviderContacted\":{\"Name\":\"Dr. Diaz\",\"orgInfo\":[]}},"
                + "{\"ChangeActionType\":7}]}]}", GetToDoChangesServiceResponse.class);

        ToDoChange change = response.getChanges().get(0);
        // Must run before getActions: it turns the raw actions into typed ones, type 1 into
        // TasksAdded and type 2 into MessageSent, and drops type 7, so three actions become two.
        change.updateChangeActions();
        assertEquals(2, change.getActions().size());
        assertEquals("Walk", change.getSubType(TasksAddedChangeAction.class).get(0).getTasksAdded().get(0).getTitle());
        assertEquals(1, change.getSubType(MessageSentChangeAction.class).size());
        // The reasons are joined with a single space.
        assertEquals("Your visit. New plan.", change.getChangeReasonJoin());
        assertFalse(change.isViewedByUser());
    }

    @Test
    public void theDigestTimeIsSecondsAfterMidnightUtc()
    {
        GetNotificationSettingsServiceResponse settings = GsonUtil.getGson().fromJson(
                "{\"ReceiveTaskReminders\":true,\"UseDailyDigest\":true,\"DailyDigestTimeUTC\":\"52200\"}", GetNotificationSettingsServiceResponse.class);
        // 52200 seconds is 14.5 hours, so the Date read in UTC is 14:30; a local calendar could
        // show another hour.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTime(settings.getDailyDigestTimeUTC());
        assertEquals(14, utc.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, utc.get(Calendar.MINUTE));
        assertTrue(settings.isUseDailyDigest());
    }
}
