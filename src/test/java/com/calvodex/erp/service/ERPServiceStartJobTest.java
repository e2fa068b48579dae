package com.calvodex.erp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.server.audit.AuditReportConfigCreator;
import com.calvodex.erp.server.monitor.monitoring.MonitoringManager;
import com.calvodex.erp.server.redis.RedisManager;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import java.io.File;
import java.nio.file.Files;
import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** Product startup (ERPService.start) with one organization: its monitors are started. */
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

	/** The bundled Redis of a new install (stubs/redis/setup) answers after the first start (which gives it its password)
	 *  and after a restart of the host. */
	@Test
	public void redisStartsAgainOnRestart() throws Exception {
		File home = Files.createTempDirectory("erp-restart").toFile();
		try {
			FileUtils.copyDirectory(new File(System.getProperty("server.home"), "conf"), new File(home, "conf"));
			assertEquals(0, new ProcessBuilder("sh", "stubs/redis/setup", home.getPath()).inheritIO().start().waitFor());
			for (int start = 1; start <= 2; start++) {
				Process host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
						"-Dserver.home=" + home, ERPServiceStartJobTest.class.getName()).redirectErrorStream(true).start();
				String out = new String(host.getInputStream().readAllBytes());
				assertTrue("start " + start + ": " + out, host.waitFor() == 0 && out.contains("redis answers"));
				// the first start gave Redis its password, which Redis wrote into its configuration
				assertTrue(Files.readString(new File(home, "redis/conf/redis.conf").toPath()).contains("CONFIG REWRITE"));
			}
		} finally {
			FileUtils.deleteDirectory(home);
		}
	}

	/** A host start in its own process: waits for the bundled Redis to answer with its own password, then ends (the host
	 *  stops Redis). */
	public static void main(String[] args) throws Exception {
		com.adventnet.mfw.Starter.initialize();
		File conf = new File(System.getProperty("server.home"), "redis/conf/redis.conf");
		for (int i = 0; i < 60 && !(RedisManager.pingServer() && !Files.readString(conf.toPath()).contains("<default-redis-password>")); i++) Thread.sleep(500);
		System.out.println(RedisManager.pingServer() ? "redis answers" : "redis does not answer");
		System.exit(0);
	}
}
