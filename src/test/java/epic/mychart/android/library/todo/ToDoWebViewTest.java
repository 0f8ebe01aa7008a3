package epic.mychart.android.library.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.messages.ComposeActivity;

/**
 * Job 5 of To Do, the web pages: an education task's article and an assigned questionnaire. The
 * page reports the person's choice by going to an address with its result, which completes the
 * task on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDoWebViewTest
{
    private HostDriver _driver;

    @Before
    public void setUp() throws Exception
    {
        _driver = HostDriver.start();
        openToDo("alice");
    }

    @After
    public void tearDown()
    {
        _driver.stop();
    }

    @Test
    public void understandingAnArticleCompletesItsTask() throws Exception
    {
        _driver.tap("Read about heart health");
        EducationWebViewActivity article = (EducationWebViewActivity) _driver.activity();
        assertEquals("EDU7", article.getIntent().getStringExtra("iedID"));
        long loads = loads();

        _driver.web(page("result=understand"), null);
        assertTrue(_driver.activity() instanceof ComponentActivity);
        assertEquals(1, task("T2").getAsJsonArray("instances").get(0).getAsJsonObject().get("status").getAsInt());
        assertEquals(2, task("T2").getAsJsonObject("EducationPoint").get("EducationPointStatus").getAsInt());
        assertEquals(loads + 1, loads());
    }

    @Test
    public void questionsOnAnArticleOpenAMessage() throws Exception
    {
        _driver.tap("Read about heart health");
        _driver.web(page("result=questions"), null);
        assertTrue(_driver.activity() instanceof ComposeActivity);
        assertEquals(4, task("T2").getAsJsonObject("EducationPoint").get("EducationPointStatus").getAsInt());
        assertEquals(1, task("T2").getAsJsonArray("instances").get(0).getAsJsonObject().get("status").getAsInt());
    }

    @Test
    public void aFinishedQuestionnaireCompletesItsTask() throws Exception
    {
        _driver.tap("Weekly check-in");
        PatientAssignedQuestionnaireWebViewActivity questionnaire = (PatientAssignedQuestionnaireWebViewActivity) _driver.activity();
        // The one questionnaire of the series, with the series' answer.
        assertEquals("Q12_SA5", questionnaire.getIntent().getStringExtra("svyQtn"));
        assertEquals("T3", questionnaire.getIntent().getStringExtra("taskID"));

        long loads = loads();
        _driver.web(page("qtnStatus=finished"), null);
        assertTrue(_driver.activity() instanceof ComponentActivity);
        assertEquals(1, task("T3").getAsJsonArray("instances").get(0).getAsJsonObject().get("status").getAsInt());
        // The list reloads two seconds later, when the server has had time to score the answers.
        assertEquals(loads, loads());
        _driver.waitFor(2000);
        assertEquals(loads + 1, loads());
    }

    /** An address of the organization's web pages with the given query. */
    private String page(String query)
    {
        return _driver.server.baseUrl() + "/MyChart/inside.asp?" + query;
    }

    private long loads()
    {
        return _driver.server.requests.stream().filter(r -> r.endsWith("/gettodos")).count();
    }

    private JsonObject task(String taskId)
    {
        for (JsonElement task : _driver.server.state.getAsJsonObject("todo").getAsJsonObject("P1").getAsJsonArray("tasks"))
        {
            if (task.getAsJsonObject().get("TaskID").getAsString().equals(taskId))
            {
                return task.getAsJsonObject();
            }
        }
        throw new AssertionError(taskId);
    }

    /** Logs in and opens To Do. */
    private HostDriver openToDo(String user)
    {
        return _driver.login(user, user + "-pw1").tap("To Do");
    }
}
