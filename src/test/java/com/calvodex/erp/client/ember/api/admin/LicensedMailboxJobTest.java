/*
 * Checks the mailbox licence limit applied by MBXLicenseUtil and the console's CSV uploads against
 * an organization of 30 unmanaged mailboxes. The Before method builds them through the persistence
 * layer, and the After method deletes them. select asks to manage a range of those mailboxes and
 * turns any exception into its message. managed counts the organization's rows whose MANAGED is
 * true, so each test compares a call's outcome with the count it leaves.
 */
package com.calvodex.erp.client.ember.api.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.MBXLicenseUtil;
import com.calvodex.testutil.WebConsole;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Choosing the licensed mailboxes of an organization; the free licence allows 25. */
public class LicensedMailboxJobTest {
	private Long orgId;
	/**
	 * Every org name, canonical name and address starts with this per-run prefix, so rows of other
	 * runs never match.
	 */
	private final String prefix = "t1mbx" + System.nanoTime() + "/";

	@Before
	public void organizationWith30Mailboxes() throws Exception {
		DataObject d = CommonUtil.getPersistence().constructDataObject();
		Row org = new Row("Organizations");
		org.set("ORG_NAME", prefix + "org.local");
		d.addRow(org);
		// The generated ORG_ID is read from the first Organizations row of the added data object.
		orgId = (Long) CommonUtil.getPersistence().add(d).getFirstRow("Organizations").get("ORG_ID");
		DataObject m = CommonUtil.getPersistence().constructDataObject();
		// Thirty mailboxes, more than the 25 the free licence allows, so selecting all of them
		// goes beyond the limit.
		for (int i = 0; i < 30; i++) {
			Row r = new Row("Mailbox");
			r.set("ORG_ID", orgId);
			r.set("CANONICAL_NAME", prefix + "user" + i);
			r.set("MAILBOX_UPN", prefix + "user" + i + "@org.local");
			r.set("MAILBOX_EMAIL", prefix + "user" + i + "@org.local");
			r.set("MANAGED", false);
			r.set("DELETED", false);
			m.addRow(r);
		}
		CommonUtil.getPersistence().add(m);
	}

	@After
	public void drop() throws Exception {
		// Mailboxes are deleted before the organization row they refer to.
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgId, 0));
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgId, 0));
	}

	/** What /licensemgmt/updateMailboxStatus does with SELECTED_USERS of an organization (after clearing the report cache in
	 *  the bundled Redis, which cannot run here and only slows the call down by a minute). */
	private String select(int from, int to) {
		JSONArray names = new JSONArray();
		// from is inclusive and to exclusive: select(0, 2) names user0 and user1.
		for (int i = from; i < to; i++) names.put(prefix + "user" + i);
		try {
			MBXLicenseUtil.updateUsersStatus(orgId, true, names, new JSONObject(), true);
			return null;
		} catch (Exception e) {
			// String.valueOf turns a null message into "null", so a failure never returns null,
			// which means success.
			return String.valueOf(e.getMessage());
		}
	}

	private int managed() throws Exception {
		// The query runs a second time for the returned value; a negative size counts as zero.
		return CommonUtil.getPersistence().get("Mailbox", new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgId, 0)
			.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, 0))).size("Mailbox") < 0 ? 0 : CommonUtil.getPersistence().get("Mailbox", new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgId, 0).and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, 0))).size("Mailbox");
	}

	@Test
	public void selectionBeyondTheLicenceIsRefused() throws Exception {
		String error = select(0, 30);
		// The whole selection of 30 is refused with license_count_reached, and the next assertion
		// shows that not even the first 25 became managed.
		assertTrue(error, error != null && error.contains("license_count_reached"));
		assertEquals(0, managed());
	}

	@Test
	public void selectionWithinTheLicenceIsManaged() throws Exception {
		assertEquals(null, select(0, 2));
		assertEquals(2, managed());
	}

	/** The console's CSV upload of the mailboxes to manage (column MAILBOX_UPN), posted as a browser posts it. */
	@Test
	public void csvOfMailboxesIsTaken() throws Exception {
		WebConsole console = new WebConsole();
		console.login("admin", "admin");
		// A header naming the MAILBOX_UPN column, then one UPN per line for user0 and user1.
		String csv = "MAILBOX_UPN\n" + prefix + "user0@org.local\n" + prefix + "user1@org.local\n";
		String answer = console.upload("/exchange/api/json/licensemgmt/manageCSVUsers?CSV_ACCOUNT_ID=" + orgId + "&CSV_MANAGE=true", "UPLOADED_FILE",
			"t1-mailboxes.csv", csv.getBytes()).body();
		assertTrue(answer, answer.contains("status_msg_csv_manage_success"));
		assertEquals(2, managed());
		// the same on the console's Struts page (form field csvBrowse)
		answer = console.upload("/License.do?methodToCall=manageLicenseImportCSV&process=manage&mbxType=OnPremise&orgId=" + orgId, "csvBrowse",
			"t1-more.csv", ("MAILBOX_UPN\n" + prefix + "user2@org.local\n").getBytes()).body();
		assertTrue(answer, answer.contains("status_msg_csv_manage_success"));
		// The third mailbox is added to the two from the first upload, giving three, so an upload
		// does not replace the earlier selection.
		assertEquals(3, managed());
	}
}
