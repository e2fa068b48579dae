/*
 * Covers two admin endpoints: updateLogPath, which stores a server's message tracking folder, and
 * updateStorePath, which checks a database file path. The Before method adds an organization and
 * one Servers row through the persistence layer, and the After method deletes them. update posts a
 * path for that server under id msgLogPath, and LogPathUtil.getLogPath reads it back by log type.
 * The store path test instead adds a described organization whose gathering supplies database DB1,
 * and drops it in finally.
 */
package com.calvodex.erp.client.ember.api.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.server.scheduler.GatheringTestSupport;
import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.LogPathUtil;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The message tracking log folder of one Exchange server (/admin/updateLogPath) and a database's store path (/admin/updateStorePath). */
public class LogPathJobTest {
	private Long orgId, serverId;

	@Before
	public void server() throws Exception {
		Row org = new Row("Organizations");
		org.set("ORG_NAME", "t1logs" + System.nanoTime() + ".local");
		DataObject o = CommonUtil.getPersistence().constructDataObject();
		o.addRow(org);
		orgId = (Long) CommonUtil.getPersistence().add(o).getFirstRow("Organizations").get("ORG_ID");
		Row r = new Row("Servers");
		r.set("SERVER_NAME", "t1ex" + System.nanoTime());
		r.set("ORG_ID", orgId);
		DataObject d = CommonUtil.getPersistence().constructDataObject();
		d.addRow(r);
		// The generated SERVER_ID is read from the added row, as ORG_ID is above.
		serverId = (Long) CommonUtil.getPersistence().add(d).getFirstRow("Servers").get("SERVER_ID");
	}

	@After
	public void drop() throws Exception {
		// The server row is deleted before the organization row it refers to.
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, 0));
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgId, 0));
	}

	private void update(String path) throws Exception {
		// The reply is ignored; callers judge the call only by what LogPathUtil reads back.
		new ApiSession().call("/admin/updateLogPath", ApiSession.params("queryParams",
			new JSONObject().put("serverId", serverId).put("id", "msgLogPath").put("logPath", path).toString()));
	}

	@Test
	public void customPathIsStoredAndDashClearsIt() throws Exception {
		// The Java literal stands for the UNC path \\ex01\d$\TransportRoles\Logs\MessageTracking.
		update("\\\\ex01\\d$\\TransportRoles\\Logs\\MessageTracking");
		assertEquals("\\\\ex01\\d$\\TransportRoles\\Logs\\MessageTracking", LogPathUtil.getLogPath(serverId, "msg"));
		Row row = CommonUtil.getPersistence().get("Servers", new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, 0)).getFirstRow("Servers");
		// Storing a custom path also marks the server row as custom-updated.
		assertEquals(Boolean.TRUE, row.get("IS_CUSTOM_UPDATED"));
		// The owa log type still reads "-", so the update touched only the msg path.
		assertEquals("-", LogPathUtil.getLogPath(serverId, "owa"));

		// Posting "-" clears the custom path, and "-" is what is then read back.
		update("-");
		assertEquals("-", LogPathUtil.getLogPath(serverId, "msg"));
	}

	/** A store path whose file the server does not hold (Z:\none\DB1.edb) is refused and not saved for the gathered database DB1. */
	@Test
	public void missingStorePathIsRefused() throws Exception {
		Long described = GatheringTestSupport.addDescribedOrg("t15s" + System.nanoTime());
		try {
			// The DB1 private store is found by joining to the servers of the described
			// organization.
			Long storeId = SchedulerImpl.lng(SchedulerImpl.one("SELECT p.private_store_id FROM privatestores p JOIN servers s ON s.server_id = p.server_id WHERE s.org_id = ? AND p.private_store_name = 'DB1'", described));
			ApiSession.Reply r = new ApiSession().call("/admin/updateStorePath", ApiSession.params("queryParams",
				new JSONObject().put("storeId", storeId).put("storeType", "Private").put("edbPath", "Z:\\none\\DB1.edb").put("storeName", "DB1").toString()));
			assertTrue(r.body, new JSONObject(r.body).has("errorMessage"));
			// A null result means no row holds the refused path, so nothing was saved.
			assertNull(SchedulerImpl.one("SELECT updated_edb_path FROM privatestores WHERE private_store_id = ? AND updated_edb_path = ?", storeId, "Z:\\none\\DB1.edb"));
		} finally {
			GatheringTestSupport.dropDescribedOrg(described);
		}
	}
}
