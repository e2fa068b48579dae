/*
 * Drives the task-scheduling handler through mocked servlet calls and checks what it stores with
 * direct SchedulerImpl queries. Before each test a new organization is made, and it is dropped
 * after the test. call() hands that organization id to the handler through the session and the
 * JSON parameters through JSONString. It then returns whatever the handler wrote to the response.
 * Replies carry sSTATUS on success and eSTATUS on refusal.
 */
package com.calvodex.erp.client.ember.api.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.server.scheduler.GatheringTestSupport;
import com.calvodex.testutil.WebConsole;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A gathering schedule saved through /taskscheduling/saveSchedule, then run now through preponeTask. */
public class TaskSchedulingJobTest {
    /**
     * Set anew before each test and read by call() and by the org_id assertions, so every schedule
     * a test saves belongs to this organization.
     */
    private Long orgId;

    @Before
    public void setUp() throws Exception {
        // A new organization per test keeps each test's schedules apart from those of the others.
        orgId = GatheringTestSupport.newOrg();
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this even when the test failed, so the organization and what hangs on it does
        // not outlive the test.
        GatheringTestSupport.dropOrg(orgId);
    }

    /**
     * Reaches the handler method by name through reflection, so the method must be public and take
     * exactly (HttpServletRequest, HttpServletResponse). Otherwise getMethod throws
     * NoSuchMethodException, and an exception inside the handler arrives wrapped in
     * InvocationTargetException.
     */
    private String call(String method, JSONObject params) throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        HttpSession session = mock(HttpSession.class);
        when(request.getSession()).thenReturn(session);
        // Only getSession and this attribute are stubbed; any other request call gets Mockito's
        // default, such as null.
        when(session.getAttribute("orgId")).thenReturn(orgId.toString());
        when(request.getParameter("JSONString")).thenReturn(params.toString());
        HttpServletResponse response = mock(HttpServletResponse.class);
        StringWriter out = new StringWriter();
        // The handler's reply collects in out, which is read only after invoke returns.
        when(response.getWriter()).thenReturn(new PrintWriter(out, true));
        TaskSchedulingHandler.class.getMethod(method, HttpServletRequest.class, HttpServletResponse.class).invoke(TaskSchedulingHandler.getInstance(), request, response);
        return out.toString();
    }

    /**
     * Builds a create payload for a Daily run at hour 0, minute 1 of the Distribution List
     * Membership task, with no data sources. Callers change single fields with put, which replaces
     * an existing key (for example action to update, or scheduleType).
     */
    private JSONObject save(String name) {
        return new JSONObject().put("action", "create").put("scheduleName", name).put("scheduleDescription", "test")
                .put("taskName", "Distribution List Membership").put("selectedTask", "Distribution List Membership").put("scheduleType", "Daily")
                .put("scheduleTime", new JSONObject().put("hours", "0").put("minutes", "1")).put("dataSourceType", "").put("dataSourcesSelected", "");
    }

    @Test
    public void savedScheduleRunsNowAndItsRunIsAudited() throws Exception {
        // The nanoTime suffix keeps names unique, because a repeated name is refused (see the
        // duplicate test) and scheduleId finds the schedule by name.
        String name = "TS-" + System.nanoTime();
        assertTrue(new JSONObject(call("saveSchedule", save(name))).has("sSTATUS"));
        Long sid = GatheringTestSupport.scheduleId(name);
        assertNotNull("schedule stored", sid);
        // The stored organization must be the one the session carried.
        assertEquals(orgId, SchedulerImpl.lng(SchedulerImpl.one("SELECT org_id FROM scheduleinfo WHERE schedule_id = ?", sid)));
        // A schedule_time row in task_input shows the next run is set.
        assertNotNull("next run armed", SchedulerImpl.one("SELECT schedule_time FROM task_input WHERE schedule_id = ?", sid));

        // Its reply is not checked; the run is judged by its audit row.
        call("preponeTask", new JSONObject().put("scheduleId", sid));
        Map<String, Object> audit = GatheringTestSupport.awaitAudit(sid, 60);
        // STATUS_MESSAGE serves as the failure message, so a failed run shows its reason.
        assertEquals(audit.get("STATUS_MESSAGE") + "", "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
        assertEquals("Distribution List Membership", audit.get("TASK_NAME"));
    }

    /** A message tracking schedule takes the traffic thresholds offered for a new schedule, one of them changed. */
    @Test
    public void trafficAlertThresholdsAreSetWithTheSchedule() throws Exception {
        // isNewTask asks for the thresholds offered to a schedule not yet saved.
        JSONArray actions = new JSONObject(call("getAdvSettingsJson", new JSONObject().put("taskName", "Message Tracking Logs").put("isNewTask", true)))
                .getJSONArray("ADVANCED_SETTINGS");
        for (int i = 0; i < actions.length(); i++) {
            // Only the INTEXT filter of MAIL_SENT_COUNT is changed, in place, to enabled with
            // COUNT "1". Every other action and filter goes back as offered.
            if (!actions.getJSONObject(i).getString("ACTION_NAME").equals("MAIL_SENT_COUNT")) continue;
            JSONArray filters = actions.getJSONObject(i).getJSONArray("FILTERS");
            for (int j = 0; j < filters.length(); j++) {
                if (filters.getJSONObject(j).getString("FILTER_NAME").equals("INTEXT")) filters.getJSONObject(j).getJSONObject("THRESOLD_PARAMS").put("IS_ENABLED", true).put("COUNT", "1");
            }
        }
        String name = "TS-" + System.nanoTime();
        JSONObject save = save(name).put("taskName", "Message Tracking Logs").put("selectedTask", "Message Tracking Logs").put("logFiles", "Yesterday")
                .put("ADVANCED_SETTINGS", new JSONObject().put("IS_THRESOLD_ENABLED", true).put("ACTION_THRESOLD_VALUES", actions));
        assertTrue(new JSONObject(call("saveSchedule", save)).has("sSTATUS"));
        Long sid = GatheringTestSupport.scheduleId(name);
        // The joins turn action and filter names into their ids. The COUNT saved for this schedule
        // comes back as the string "1" that was sent.
        assertEquals("1", SchedulerImpl.one("SELECT p.param_value FROM taskalertthresoldparams p JOIN taskalertaction a ON a.action_id = p.action_id"
                + " JOIN taskalertfilters f ON f.filter_id = p.filter_id WHERE p.schedule_id = ? AND a.action_name = 'MAIL_SENT_COUNT' AND f.filter_name = 'INTEXT'"
                + " AND p.param_name = 'COUNT'", sid));
    }

    @Test
    public void aSecondScheduleOfTheSameNameIsRefused() throws Exception {
        String name = "TS-" + System.nanoTime();
        // The first save is not checked; the second, with the same name, must be refused.
        call("saveSchedule", save(name));
        JSONObject reply = new JSONObject(call("saveSchedule", save(name)));
        assertTrue(reply.toString(), reply.has("eSTATUS"));
        // count(*) comes back through lng, so exactly one schedule row carries the name.
        assertEquals(1L, SchedulerImpl.lng(SchedulerImpl.one("SELECT count(*) FROM schedule WHERE schedule_name = ?", name)).longValue());
    }

    /** The console's create-schedule page (/Scheduler.do, form bean SchedulerBean): its form, posted as the page posts it, saves the schedule, listed with the others. */
    @Test
    public void createSchedulePageSavesTheSchedule() throws Exception {
        String bare = "TSB" + System.nanoTime(); // saved through the REST reach without a description, as its form may
        JSONObject saved = save(bare);
        saved.remove("scheduleDescription");
        // Saving this bare schedule first makes the list page below show that a schedule with no
        // description is still listed.
        call("saveSchedule", saved);
        WebConsole browser = new WebConsole();
        browser.login("admin", "admin");
        String page = browser.get("/Scheduler.do?methodToCall=createSchedule").body();
        // The form must offer the test's organization as an option, or the post below could not
        // name it.
        assertTrue(page, page.contains("name=\"scheduleName\"") && page.contains("<option value=\"" + orgId + "\""));
        String name = "TSF" + System.nanoTime();
        // Every field the page posts is sent, the unused ones blank. The reply is the schedule
        // list page.
        String list = browser.post("/Scheduler.do", "methodToCall", "createSchedule", "action", "Create", "organizationID", orgId.toString(),
                "scheduleName", name, "scheduleDescription", "form", "taskName", "Distribution List Membership", "scheduleType", "Daily",
                "hoursSelected", "0", "minutesSelected", "1", "repeatHoursSelected", "", "dateSelected", "", "weekDaySelected", "",
                "monthDaySelected", "", "skipFrequency", "", "dataSourceType", "", "dataSourcesSelected", "", "defaultCredentialsUsedFlag", "true",
                "userName", "", "password", "", "rangeDateType", "Yesterday", "lastNDaysDateRange", "", "customRangeDateFrom", "",
                "customRangeDateTo", "", "contentFilterValue", "").body();
        // The success text appears as its raw message key.
        assertTrue(list, list.contains(name) && list.contains(bare) && list.contains("erp.admin.taskScheduling.schedule_successful_creation_text"));
        Long sid = GatheringTestSupport.scheduleId(name);
        assertEquals(orgId, SchedulerImpl.lng(SchedulerImpl.one("SELECT org_id FROM scheduleinfo WHERE schedule_id = ?", sid)));
    }

    /** A Run Immediately schedule changed to Daily, its credentials left as they were, is no longer marked Run Immediately. */
    @Test
    public void aRunImmediatelyScheduleChangedToDailyIsNoLongerMarkedRunImmediately() throws Exception {
        String name = "TS-" + System.nanoTime();
        // Saving as Run Immediately sets run_immediately_flag to true, as the next assertion
        // checks.
        call("saveSchedule", save(name).put("scheduleType", "Run Immediately"));
        Long sid = GatheringTestSupport.scheduleId(name);
        assertEquals(Boolean.TRUE, SchedulerImpl.one("SELECT run_immediately_flag FROM scheduleinfo WHERE schedule_id = ?", sid));
        // save() puts scheduleType back to Daily and carries no credential fields, so only the
        // schedule type changes in this update.
        JSONObject reply = new JSONObject(call("saveSchedule", save(name).put("action", "update").put("scheduleId", sid)));
        assertTrue(reply.toString(), reply.has("sSTATUS"));
        assertEquals(Boolean.FALSE, SchedulerImpl.one("SELECT run_immediately_flag FROM scheduleinfo WHERE schedule_id = ?", sid));
    }

    /** The task list of an organization that has no schedules yet is answered, with an empty list. */
    @Test
    public void taskListOfAnOrganizationWithoutSchedulesIsAnswered() throws Exception {
        // getScheduledTasks reads its organization from selectedOrgId inside the params parameter,
        // not from the session. That is why it is called directly instead of through call().
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getParameter("params")).thenReturn(new JSONObject().put("selectedOrgId", orgId).toString());
        HttpServletResponse response = mock(HttpServletResponse.class);
        StringWriter out = new StringWriter();
        when(response.getWriter()).thenReturn(new PrintWriter(out, true));
        TaskSchedulingHandler.getInstance().getScheduledTasks(request, response);
        // A new organization has no schedules, so the list must be present and empty; the raw
        // reply is the failure message.
        assertEquals(out.toString(), 0, new JSONObject(out.toString()).getJSONArray("scheduledTasksList").length());
    }
}
