package com.calvodex.erp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.server.audit.AuditReportConfigCreator;
import com.calvodex.erp.server.monitor.monitoring.MonitoringManager;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1: product startup (ERPService.start) with one organization: its monitors are started. */
public class ERPServiceStartJobTest {

	/** server.home, persistence and the task engine, as the host brings them up before the services. */
	@BeforeClass
	public static void host() throws Exception {
		com.adventnet.mfw.Starter.initialize();
	}

	@Test
	public void startRecordsBuildAndLoadsTheOrganization() throws Exception {
		boolean cold = PersistenceInitializer.isColdStart();
		Row org = new Row("Organizations");
		org.set("ORG_NAME", "t1-start-" + System.nanoTime() + ".local");
		org.set("DISPLAY_NAME", "t1 start");
		DataObject dobj = CommonUtil.getPersistence().constructDataObject();
		dobj.addRow(org);
		dobj = CommonUtil.getPersistence().add(dobj);
		Long orgId = (Long) dobj.getFirstRow("Organizations").get("ORG_ID");
		try {
			// the default audit reports and health monitors its first gathering creates
			AuditReportConfigCreator.createDefaultMonitors(orgId);
			MonitoringManager.createMonitoringDefaultMonitors(orgId);
			new ERPService().start();
			// the organization's CPU and memory monitors are loaded for monitoring
			for (Object id : SchedulerImpl.query("SELECT report_config_id FROM audreportconfig WHERE org_id = ? AND category_id IN (5, 6)", orgId).stream()
					.map(r -> r.get("REPORT_CONFIG_ID")).toArray())
				assertNotNull(MonitoringManager.getInstance().getMonitors().get(SchedulerImpl.lng(id)));
			assertEquals(2L, (long) SchedulerImpl.lng(SchedulerImpl.one("SELECT COUNT(*) FROM audreportconfig WHERE org_id = ? AND category_id IN (5, 6)", orgId)));
			assertEquals("5708", CommonUtil.getSymParameter("BUILD_NUMBER"));
			assertEquals("64", CommonUtil.getSymParameter("PRODUCT_ARCHITECTURE"));
			if (cold) {
				// first run: the web server port comes from conf/server.xml
				assertEquals("8080", CommonUtil.getSymParameter("PORT_NUMBER"));
			} else {
				// warm start: every organization gets its Exchange object maps
				assertNotNull(EmpUtil.getInstance().getExchangeObjMaps(orgId));
			}
		} finally {
			SchedulerImpl.exec("DELETE FROM audreportconfig WHERE org_id = ?", orgId);
			SchedulerImpl.exec("DELETE FROM erpmonitorconfiguration WHERE org_id = ?", orgId);
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgId, 0));
		}
	}
}
