/*
 * Tests for the ENABLE_ARCHIVE management task. The first test checks the task's stored definition
 * and that the authorization filter rejects startTask with code O0000002. The other three each add
 * a tenant with O365Tenant, start the task through TasksAction as the signed-in admin, and poll
 * the database until the task's input objects are marked successful. The last two use
 * java.util.logging handlers as hooks. Their publish methods block pool threads at chosen log
 * messages, and CountDownLatch objects order those pauses against the test's own calls. Each test
 * removes its tenant and any handlers in a finally block.
 */
package com.calvodex.o365.client.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.o365.client.filter.APIAuthorization;
import com.calvodex.o365.server.management.ManagementTaskHandler;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.testutil.O365Call;
import com.calvodex.testutil.O365Tenant;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONArray;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The Office 365 management tasks are defined (task, operation, cmdlet), and starting one
 * (/o365/RestAPI/WC/Mgmt/Task?operation=startTask) is refused only by the product's rule: this product's integrated
 * module carries no MANAGEMENT services (O0000002). Behind that check (the test calls TasksAction.startTask, which the
 * refused request would reach; no licence is set), the task run on two mailboxes picked from the tenant's mailboxes report
 * enables their archives in the tenant added in the console and records each object's status.
 */
public class ManagementTaskJobTest {

	@Test
	public void definedTaskIsRefusedOnlyByTheProductsModules() throws Exception {
		// The task id is looked up by the task's name, not hard-coded.
		Long taskId = SchedulerImpl.lng(SchedulerImpl.one("SELECT task_id FROM o365mgmttasks WHERE task_name = 'ENABLE_ARCHIVE'"));
		JSONObject task = TaskUtils.getTask(taskId);
		// Every assertion here uses the whole task JSON as its message, so a failure shows all of
		// the task's fields.
		assertEquals(task.toString(), "identity", task.getString("OBJECT_IDENTIFIER_ATTRIB_NAME"));
		assertEquals(task.toString(), "com.calvodex.o365.server.management.handler.powershell.ExchangeOperationHandler",
				task.getJSONArray("OPERATION_DETAILS").getJSONObject(0).getString("OPERATION_HANDLER"));
		// lSTATUS holds the licence message key for an unsupported product. The refusal checked
		// below comes from the authorization filter, not from this field.
		assertEquals(task.toString(), "o365.license.supported_product.not_supported", task.getString("lSTATUS"));

		// Map.of is immutable and returns null for any other name, so the mocked getParameter
		// reports every other parameter as absent.
		Map<String, String> params = Map.of("operation", "startTask", "TASK_ID", taskId.toString());
		HttpServletRequest r = mock(HttpServletRequest.class);
		when(r.getRequestURI()).thenReturn("/o365/RestAPI/WC/Mgmt/Task");
		when(r.getParameter(anyString())).thenAnswer(i -> params.get(i.getArgument(0)));
		when(r.getSession()).thenReturn(mock(HttpSession.class));
		// isAuthorized reads the signed-in user from AuthUtil, so the admin credential is set
		// first. The finally block flushes it so later tests do not inherit it.
		AuthUtil.setUserCredential(O365Call.admin());
		try {
			new APIAuthorization().isAuthorized(r);
			// AssertionError is an Error, not an Exception, so the catch below does not swallow
			// it. The test therefore fails if isAuthorized returns normally.
			throw new AssertionError("startTask was let through");
		} catch (Exception e) {
			// Any other exception message, or a null one, fails here.
			assertEquals("O0000002", e.getMessage());
		} finally {
			AuthUtil.flushCredentials();
		}
	}

	@Test
	public void taskBehindTheCheckArchivesTwoMailboxesOfTheTenant() throws Exception {
		O365Tenant tenant = new O365Tenant();
		ApiSession s = new ApiSession();
		// The returned id is the account's app_config_id, which is passed below as
		// O365_ACCOUNT_ID.
		Long account = tenant.add(s);
		try {
			String taskId = SchedulerImpl.one("SELECT task_id FROM o365mgmttasks WHERE task_name = 'ENABLE_ARCHIVE'").toString();
			// REPORT_DEPENDENCY names the report whose rows feed the task and that report's
			// dependent columns.
			JSONObject dependency = new JSONObject(O365Call.call(new TasksAction(), "getTaskDetails", "TASK_ID", taskId)).getJSONObject("REPORT_DEPENDENCY");
			// INPUT_DATA imitates rows picked from that report. COLUMN_ID lists the first
			// dependent column, and INPUT_ROWS holds one inner array per row with the value for
			// that column. Two rows give two input objects.
			JSONObject input = new JSONObject().put("COLUMN_ID", new JSONArray().put(dependency.getJSONArray("DEPENDENT_COLUMNS").getJSONObject(0).getLong("COLUMN_ID")))
					.put("INPUT_ROWS", new JSONArray().put(new JSONArray().put("ann@" + tenant.domain)).put(new JSONArray().put("bob@" + tenant.domain)));
			JSONObject started = new JSONObject(O365Call.call(new TasksAction(), "startTask", "TASK_ID", taskId, "O365_ACCOUNT_ID", account.toString(),
					"REPORT_ID", String.valueOf(dependency.getLong("REPORT_ID")), "INPUT_DATA", input.toString()));
			// A RESULT of success only means the run was accepted. The objects are processed
			// asynchronously, which is why the test polls.
			assertEquals(started.toString(), "success", started.getString("RESULT"));
			// Counts this account's input objects that are processed and carry the success status,
			// across all of its executions.
			String sql = "SELECT count(*) FROM o365mgmttaskinputvsobjs o JOIN o365taskexecutiondetails e ON e.task_execution_id = o.task_execution_id"
					+ " WHERE e.o365_account_id = ? AND o.is_processed AND o.status = 'o365.mgmt.common.success'";
			// The loop body is empty because the condition does the work. It rechecks every 500 ms
			// and stops once the count reaches 2 or after 60 s.
			for (long end = System.currentTimeMillis() + 60000; SchedulerImpl.lng(SchedulerImpl.one(sql, account)) < 2 && System.currentTimeMillis() < end; Thread.sleep(500)) { }
			// The count is queried again after the loop, so a timeout fails with the actual count
			// shown.
			assertEquals(2L, SchedulerImpl.lng(SchedulerImpl.one(sql, account)).longValue());
			// o365tenant.json is the description O365Tenant wrote into the nativehost.org folder.
			// The test expects the run to have recorded each mailbox's archive status there.
			String described = Files.readString(Paths.get(System.getProperty("nativehost.org"), "o365tenant.json"));
			// The -1 limit keeps trailing empty strings, so a match at the very end still counts.
			// For example, "xM" split on M gives ["x",""], which is 1 match; without the limit it
			// gives ["x"], which is 0.
			assertEquals(described, 2, described.split("\"ArchiveStatus\": \"Active\"", -1).length - 1);
		} finally {
			tenant.remove(s, account);
		}
	}

	/** A task started while the task pool, its list done, is ending (held there until the task is handed over) still runs. */
	@Test
	public void taskStartedAsThePoolEndsStillRuns() throws Exception {
		O365Tenant tenant = new O365Tenant();
		ApiSession s = new ApiSession();
		Long account = tenant.add(s);
		String sql = "SELECT count(*) FROM o365mgmttaskinputvsobjs o JOIN o365taskexecutiondetails e ON e.task_execution_id = o.task_execution_id"
				+ " WHERE e.o365_account_id = ? AND o.is_processed AND o.status = 'o365.mgmt.common.success'";
		// ending fires when the pool is held at its end with the first object done. handed fires
		// when the second run's execution is logged after that. release frees the held thread.
		CountDownLatch ending = new CountDownLatch(1), handed = new CountDownLatch(1), release = new CountDownLatch(1);
		// publish runs on the thread that logs, so blocking inside it pauses that thread at that
		// exact message.
		Handler hold = new Handler() {
			@Override public void publish(LogRecord r) {
				try {
					// Holds the thread only once: on the first "Finished Add Tasks" message seen
					// after ann's object succeeded. The success count is queried on the logging
					// thread itself.
					if (r.getMessage().startsWith("Finished Add Tasks") && SchedulerImpl.lng(SchedulerImpl.one(sql, account)) == 1 && ending.getCount() == 1) {
						ending.countDown();
						// Keeps the pool in its ending step for up to 60 s while the test starts
						// bob's run.
						release.await(60, TimeUnit.SECONDS);
					} else if (r.getMessage().startsWith("Execution Details") && ending.getCount() == 0) {
						handed.countDown();
					}
				} catch (Exception e) { reportError(null, e, 0); }
			}
			@Override public void flush() { }
			@Override public void close() { }
		};
		// The handler is attached to both loggers so it sees the messages it matches on either
		// one.
		Logger.getLogger("Thread Pool Logger").addHandler(hold);
		Logger.getLogger("O365TaskLogger").addHandler(hold);
		try {
			String taskId = SchedulerImpl.one("SELECT task_id FROM o365mgmttasks WHERE task_name = 'ENABLE_ARCHIVE'").toString();
			JSONObject dependency = new JSONObject(O365Call.call(new TasksAction(), "getTaskDetails", "TASK_ID", taskId)).getJSONObject("REPORT_DEPENDENCY");
			for (String user : new String[] {"ann", "bob"}) {
				JSONObject input = new JSONObject().put("COLUMN_ID", new JSONArray().put(dependency.getJSONArray("DEPENDENT_COLUMNS").getJSONObject(0).getLong("COLUMN_ID")))
						.put("INPUT_ROWS", new JSONArray().put(new JSONArray().put(user + "@" + tenant.domain)));
				assertEquals("success", new JSONObject(O365Call.call(new TasksAction(), "startTask", "TASK_ID", taskId, "O365_ACCOUNT_ID", account.toString(),
						"REPORT_ID", String.valueOf(dependency.getLong("REPORT_ID")), "INPUT_DATA", input.toString())).getString("RESULT"));
				// After ann's run the test waits for the pool to be held. After bob's run it waits
				// for bob's execution to be handed over while the pool is still held.
				assertTrue(user, (user.equals("ann") ? ending : handed).await(60, TimeUnit.SECONDS));
			}
			Thread.sleep(1000);
			release.countDown();
			// Both objects must reach success within 30 s of the release.
			for (long end = System.currentTimeMillis() + 30000; SchedulerImpl.lng(SchedulerImpl.one(sql, account)) < 2 && System.currentTimeMillis() < end; Thread.sleep(500)) { }
			assertEquals(2L, SchedulerImpl.lng(SchedulerImpl.one(sql, account)).longValue());
		} finally {
			// The release is repeated here so a failed assertion does not leave a pool thread
			// blocked for up to 60 s. countDown on a latch already at zero has no effect.
			release.countDown();
			// The handlers are detached so other tests' log messages are not held.
			Logger.getLogger("Thread Pool Logger").removeHandler(hold);
			Logger.getLogger("O365TaskLogger").removeHandler(hold);
			tenant.remove(s, account);
		}
	}

	/** A task stopped as a CSV task is (its execution deleted) while it is handed to the pool fails to start there: the pool lets it go and ends. */
	@Test
	public void taskWhoseStartFailsLeavesThePool() throws Exception {
		O365Tenant tenant = new O365Tenant();
		ApiSession s = new ApiSession();
		Long account = tenant.add(s);
		// handing fires on the first "Execution Details" message. stopped keeps the thread that
		// logged it blocked until the execution row is gone.
		CountDownLatch handing = new CountDownLatch(1), stopped = new CountDownLatch(1);
		Handler hold = new Handler() {
			@Override public void publish(LogRecord r) {
				try {
					// Testing handing's count means only the first such message is held.
					if (r.getMessage().startsWith("Execution Details") && handing.getCount() == 1) {
						handing.countDown();
						stopped.await(60, TimeUnit.SECONDS);
					}
				} catch (Exception e) { reportError(null, e, 0); }
			}
			@Override public void flush() { }
			@Override public void close() { }
		};
		Logger log = Logger.getLogger("O365TaskLogger"); // held, so the handler stays on the logger the task handler takes
		log.addHandler(hold);
		try {
			String taskId = SchedulerImpl.one("SELECT task_id FROM o365mgmttasks WHERE task_name = 'ENABLE_ARCHIVE'").toString();
			JSONObject dependency = new JSONObject(O365Call.call(new TasksAction(), "getTaskDetails", "TASK_ID", taskId)).getJSONObject("REPORT_DEPENDENCY");
			JSONObject input = new JSONObject().put("COLUMN_ID", new JSONArray().put(dependency.getJSONArray("DEPENDENT_COLUMNS").getJSONObject(0).getLong("COLUMN_ID")))
					.put("INPUT_ROWS", new JSONArray().put(new JSONArray().put("ann@" + tenant.domain)));
			assertEquals("success", new JSONObject(O365Call.call(new TasksAction(), "startTask", "TASK_ID", taskId, "O365_ACCOUNT_ID", account.toString(),
					"REPORT_ID", String.valueOf(dependency.getLong("REPORT_ID")), "INPUT_DATA", input.toString())).getString("RESULT"));
			assertTrue(handing.await(60, TimeUnit.SECONDS));
			// The highest execution id for the account is the run just started. max over no rows
			// gives null, which the wait below relies on.
			String execution = "SELECT max(task_execution_id) FROM o365taskexecutiondetails WHERE o365_account_id = ?";
			// Stops the run as a CSV task does. The wait below expects this to delete the
			// execution row.
			O365Call.call(new TasksAction(), "stopTask", "IS_CSV", "true", "TASK_EXECUTION_ID", SchedulerImpl.one(execution, account).toString());
			// Polls every 200 ms, for up to 30 s, until the account has no execution row left.
			for (long end = System.currentTimeMillis() + 30000; SchedulerImpl.one(execution, account) != null && System.currentTimeMillis() < end; Thread.sleep(200)) { }
			// Lets the held thread go on only after the execution row is deleted, so it resumes
			// with nothing left to start.
			stopped.countDown();
			// getState becomes TERMINATED only once the pool thread's run method has returned.
			for (long end = System.currentTimeMillis() + 30000; ManagementTaskHandler.threadPoolInstance.getState() != Thread.State.TERMINATED && System.currentTimeMillis() < end; Thread.sleep(500)) { }
			assertEquals(Thread.State.TERMINATED, ManagementTaskHandler.threadPoolInstance.getState());
		} finally {
			// Repeated so a failure above does not leave the held thread waiting for 60 s.
			stopped.countDown();
			log.removeHandler(hold);
			tenant.remove(s, account);
		}
	}
}
