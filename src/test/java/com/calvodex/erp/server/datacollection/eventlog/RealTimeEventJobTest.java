package com.calvodex.erp.server.datacollection.eventlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.server.datacollection.eventlog.api.EventLogAPIFactory;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.APIName;
import com.calvodex.erp.server.datacollection.eventlog.api.model.EventLogListener;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.scheduler.GatheringTestSupport;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * Real-time event-log audit. The organization's domain is audited in real time through the console; behind the licence check
 * the domain controller's watcher is registered as RealTimeEventCollector registers it, and a directory change the
 * domain controller then logs reaches the directory changes report, whichever of the organization's event-log monitors (its Exchange
 * servers are audited too: Mailbox Logon) checks the event's user first.
 */
public class RealTimeEventJobTest {
	private Long orgId;

	@After
	public void drop() throws Exception {
		if (orgId != null) SchedulerImpl.exec("DELETE FROM eventlogserver WHERE org_id = ?", orgId);
		GatheringTestSupport.dropDescribedOrg(orgId);
	}

	@Test
	public void describedEventArrivesInRealTime() throws Exception {
		String id = "t33" + System.nanoTime();
		orgId = GatheringTestSupport.addAuditedOrg(id);
		RealTimeEventCollector collector = watchDomainController(orgId);
		try {
			describeDirectoryChange(id);
			Long reportId = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_id FROM audreportconfig WHERE org_id = ? AND category_id = 2", orgId));
			JSONObject data = null;
			for (int i = 0; i < 60; i++) {
				Thread.sleep(500);
				data = new JSONObject(new ApiSession().call("/report/getReportData", ApiSession.params("JSONString", new JSONObject().put("reportId", reportId).put("orgId", orgId)
						.put("cvId", SchedulerImpl.one("SELECT cv_id FROM reportcvmapping WHERE report_id = ?", reportId)).put("fromIndex", 1).put("range", 25)
						.put("filterInputs", new JSONObject()).put("inputValues", new JSONObject().put("orgId", orgId).put("isMultipleTable", "false")).toString())).body).getJSONObject("REPORTDATA");
				if (data.getJSONArray("reportRows").length() > 0) break;
			}
			assertEquals(data.toString(), 1, data.getJSONArray("reportRows").length());
			assertEquals(data.toString(), true, data.getJSONArray("reportRows").toString().contains("CN=Sales"));
		} finally {
			collector.setTerminate(true);
		}
	}

	/** A Windows 2003 domain controller's watcher is a listener that RealTimeEventCollector can register. */
	@Test
	public void watcherOf2k3DomainControllerIsAListener() {
		assertTrue(String.valueOf(EventLogAPIFactory.getInstance().getAPI(APIName.EventLogWatcher2k3)),
				EventLogAPIFactory.getInstance().getAPI(APIName.EventLogWatcher2k3) instanceof EventLogListener);
	}

	/** Turns the audited organization's domain controller to real-time collection in the console and registers its watcher as RealTimeEventCollector does once the licence check has passed. */
	public static RealTimeEventCollector watchDomainController(Long orgId) throws Exception {
		Long dcId = SchedulerImpl.lng(SchedulerImpl.one("SELECT d.domain_controller_id FROM domaincontroller d JOIN domains m ON m.domain_id = d.domain_id WHERE m.org_id = ?", orgId));
		new ApiSession().call("/admin/changeScheduleType", ApiSession.params("queryParams", new JSONObject().put("selectedOrgId", orgId).put("serverType", "DomainController")
				.put("scheduleType", "REALTIME").put("checkBoxValue", new JSONObject().put(dcId.toString(), "").toString()).toString()));
		Long elsId = SchedulerImpl.lng(SchedulerImpl.one("SELECT eventlogserver_id FROM eventlogserver WHERE server_id = ? AND server_type = 'DomainController'", dcId));
		EventLogServer dc = EventLogCollectionManager.getInstance().getDataCollectionServer(elsId);
		RealTimeEventCollector collector = new RealTimeEventCollector(dc, EventLogCollectionManager.getInstance().getCallBackList());
		((EventLogListener) EventLogAPIFactory.getInstance().getAPI(dc.getAPIName())).register(EventLogServerDBHandler.getEventLogInformation(dc),
				dc.getCredential(), new NativeException(), collector, EventLogCollectionManager.getInstance().getCallBackList());
		return collector;
	}

	/** DC1 of the organization describeOrg(id) describes logs that ann changed the group Sales (her names as DSChangeParser takes them from the message's Subject). */
	public static void describeDirectoryChange(String id) throws Exception {
		Files.write(Path.of(System.getProperty("nativehost.org"), "events.ldif"), List.of("machine: DC1", "log: Security", "eventId: 5136", "time: " + System.currentTimeMillis() / 1000,
				"message: A directory service object was modified.", "CALLER_USER_NAME: ann", "USER_NAME: " + id.toUpperCase() + "|**|ann",
				"OBJECT_NAME: CN=Sales,CN=Users,DC=" + id + ",DC=local", "Attribute LDAP Display Name: member", ""));
	}
}
