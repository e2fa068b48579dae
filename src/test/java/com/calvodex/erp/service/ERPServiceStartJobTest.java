package com.calvodex.erp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1: product startup (ERPService.start) with one organization. */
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
			new ERPService().start();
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
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgId, 0));
		}
	}
}
