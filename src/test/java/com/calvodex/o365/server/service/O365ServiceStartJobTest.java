/*
 * Brings up the host once, then adds a new AaaUser whose AaaUserStatus is ACTIVE. It starts
 * O365Service and expects the new user to become DISABLED while user 1 stays ACTIVE. The finally
 * block stops the service, deletes the new user, and sets every user that was active before the
 * test back to ACTIVE.
 */
package com.calvodex.o365.server.service;

import static org.junit.Assert.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

/** O365 module startup. The free licence (LICENSE_TYPE_CODE F) allows no technicians beside the default admin. */
public class O365ServiceStartJobTest {

	/** server.home, persistence and the task engine, as the host brings them up before the services. */
	@BeforeClass
	public static void host() throws Exception {
		com.adventnet.mfw.Starter.initialize();
	}

	/**
	 * Reads STATUS from the first AaaUserStatus row that matches the user id.
	 */
	private static String status(Long userId) throws Exception {
		return (String) CommonUtil.getPersistence().get("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, 0))
			.getFirstRow("AaaUserStatus").get("STATUS");
	}

	@Test
	public void freeLicenceDisablesTechnicians() throws Exception {
		List<Long> activeBefore = new ArrayList<>();
		DataObject active = CommonUtil.getPersistence().get("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), "ACTIVE", 0));
		// Records every active user id so the finally block can restore them.
		for (Iterator<Row> it = active.getRows("AaaUserStatus"); it.hasNext();) activeBefore.add((Long) it.next().get("USER_ID"));
		DataObject dobj = CommonUtil.getPersistence().constructDataObject();
		Row user = new Row("AaaUser");
		// The nanoTime suffix makes the name unique on every run.
		user.set("FIRST_NAME", "t1tech" + System.nanoTime());
		dobj.addRow(user);
		// add returns the data object with the USER_ID it generated.
		dobj = CommonUtil.getPersistence().add(dobj);
		Long userId = (Long) dobj.getFirstRow("AaaUser").get("USER_ID");
		DataObject st = CommonUtil.getPersistence().constructDataObject();
		Row s = new Row("AaaUserStatus");
		s.set("USER_ID", userId);
		s.set("STATUS", "ACTIVE");
		st.addRow(s);
		CommonUtil.getPersistence().add(st);
		O365Service service = new O365Service();
		try {
			service.start();
			assertEquals("DISABLED", status(userId));
			// User 1 is the default admin, which the free licence still allows.
			assertEquals("ACTIVE", status(1L));
		} finally {
			service.stop();
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, 0));
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0));
			// Starting the service may disable more users than the one added here, so the status
			// of every user recorded as active is reset.
			DataObject back = CommonUtil.getPersistence().get("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), activeBefore.toArray(new Long[0]), 8));
			back.set("AaaUserStatus", "STATUS", "ACTIVE");
			CommonUtil.getPersistence().update(back);
		}
	}
}
