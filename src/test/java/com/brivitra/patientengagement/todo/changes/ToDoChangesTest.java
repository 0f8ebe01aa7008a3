/*
 * Walks the To Do Changes tab through a HostDriver with a scripted server whose state holds
 * patient P1's changes. It checks the list, newest first with unread marks, a change's detail with
 * the provider it messaged, the viewed flag the server keeps, and opening straight on the Changes
 * tab as the alert of new changes does. The change helper returns a change object from the
 * server's state by ID, so a test can edit it before the screen loads it. unreadMark finds a row's
 * unread mark from any text in that row.
 */
package com.brivitra.patientengagement.todo.changes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.brivitra.librarychart.HostDriver;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.utilities.Session;

/**
 * Job 6 of To Do: the changes the care team made, a change's detail with the provider it
 * messaged, and a viewed change stays viewed.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDoChangesTest
{
    /**
     * Started before each test and stopped after it.
     */
    private HostDriver _driver;

    @Before
    public void setUp() throws Exception
    {
        _driver = HostDriver.start();
    }

    @After
    public void tearDown()
    {
        _driver.stop();
    }

    @Test
    public void changesTheirDetailAndViewedMarks()
    {
        openToDo("alice").tap("Changes");
        String texts = _driver.texts();
        assertTrue(texts, texts.contains("2 tasks were added"));
        assertTrue(texts.contains("Walk for 20 minutes, Log your blood pressure"));
        assertTrue(texts.contains("A message was sent to Primary Care Provider."));
        // Newest first: the change of yesterday above the one of weeks ago.
        assertTrue(texts.indexOf("2 tasks were added") < texts.indexOf("1 task was added"));
        // An unviewed change shows its unread mark, and a viewed one has the mark INVISIBLE rather
        // than GONE.
        assertEquals(View.VISIBLE, unreadMark("2 tasks were added"));
        assertEquals(View.INVISIBLE, unreadMark("1 task was added"));

        _driver.tap("2 tasks were added");
        assertEquals("Change Details", _driver.activity().getTitle().toString());
        texts = _driver.texts();
        assertTrue(texts.contains("Your care team added tasks after your visit."));
        assertTrue(texts.contains("Dr. Rosa Diaz"));
        assertTrue(texts.contains("Family Medicine"));
        // Opening the detail marks the change viewed in the server's state, not only on the
        // screen.
        assertTrue(change("C1").get("IsViewed").getAsBoolean());

        _driver.tap("Send a message");
        // The detail's message link opens the message compose screen.
        assertTrue(_driver.activity() instanceof ComposeActivity);

        // Back on the list the change is marked viewed; opening it again tells the server nothing new.
        _driver.back().back();
        // The two backs leave compose and then the detail.
        assertEquals(View.INVISIBLE, unreadMark("2 tasks were added"));
        _driver.tap("2 tasks were added");
        // There is only one putviewedtodochange request in all, so opening an already viewed
        // change again sends none.
        assertEquals(1, _driver.server.requests.stream().filter(r -> r.endsWith("/putviewedtodochange")).count());
        assertFalse(_driver.server.requests.stream().anyMatch(r -> r.endsWith("/gettodochanges") && r.contains("_2018")));
    }

    @Test
    public void aChangeWhoseProviderHasNoOrganizationOpens()
    {
        // Removes orgInfo from the provider in C1's first action, the one that contacted the
        // provider; the detail must still open and name the provider.
        change("C1").getAsJsonArray("Actions").get(0).getAsJsonObject().getAsJsonObject("ProviderContacted").remove("orgInfo");
        openToDo("alice").tap("Changes").tap("2 tasks were added");
        assertEquals("Change Details", _driver.activity().getTitle().toString());
        assertTrue(_driver.texts().contains("Dr. Rosa Diaz"));
    }

    @Test
    public void anAlertAboutChangesOpensOnTheChangesTab()
    {
        _driver.login("alice", "alice-pw1");
        // As the alert of new changes does.
        IToDoComponentAPI toDo = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        PatientContext patient = ContextProvider.get().getContext(Session.getServer(), Session.getUser(), Session.getCurrentPatient());
        // The true argument opens the fragment on the Changes tab, which the next asserts confirm:
        // the change text shows, and a task's text does not until Tasks is tapped.
        _driver.activity().startActivity(ComponentActivity.makeIntent(_driver.activity(), toDo.getToDoFragment(patient, true)));
        _driver.idle();
        String texts = _driver.texts();
        assertTrue(texts, texts.contains("2 tasks were added"));
        assertFalse(texts.contains("A brisk walk around the block"));
        _driver.tap("Tasks");
        assertTrue(_driver.texts().contains("A brisk walk around the block"));
    }

    /** The visibility of the unread mark of the change row that shows the text. */
    private int unreadMark(String text)
    {
        View view = _driver.find(text);
        // Climbs from the text's view through its parents to the first one that holds an unread
        // view, which is the change row.
        while (view.findViewById(R.id.wp_unread_view) == null)
        {
            view = (View) view.getParent();
        }
        // Looks the mark up again on that row and returns its visibility constant.
        return view.findViewById(R.id.wp_unread_view).getVisibility();
    }

    /**
     * Returns the server's own JSON object, so edits to it reach what the server serves; fails
     * with the ID when P1 has no such change.
     */
    private JsonObject change(String changeId)
    {
        for (com.google.gson.JsonElement change : _driver.server.state.getAsJsonObject("todo").getAsJsonObject("P1").getAsJsonArray("changes"))
        {
            if (change.getAsJsonObject().get("ChangeID").getAsString().equals(changeId))
            {
                return change.getAsJsonObject();
            }
        }
        throw new AssertionError(changeId);
    }

    /** Logs in and opens To Do. */
    private HostDriver openToDo(String user)
    {
        // Passwords are the user name plus -pw1, so a user u logs in with u-pw1.
        return _driver.login(user, user + "-pw1").tap("To Do");
    }
}
