/*
 * Tests the admin API for product settings (session timeout and web port) and for LDAP custom
 * attributes, down to gathering and reports. The settings tests read the current values, send them
 * back through form with one change, and restore the read values afterwards. The custom attribute
 * tests add a field through saveCustomField, look up its FIELD_ID by name in ERPCustomFields, and
 * delete it again, in finally where the test can fail midway. The last test also edits the LDIF of
 * a described organization before adding it, so the gathered values are known in advance.
 */
package com.calvodex.erp.client.ember.api.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.server.scheduler.GatheringTestSupport;
import com.calvodex.erp.server.util.CommonUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Product settings (/admin/getProductSettings, /admin/setProductSettings). */
public class ProductSettingsJobTest {

	/** server.home (conf/server.xml), as the host sets it. */
	@BeforeClass
	public static void host() throws Exception {
		com.adventnet.mfw.Starter.initialize();
	}

	/** The settings as the form sends them back: what getProductSettings shows, with the user's changes. */
	private static JSONObject form(JSONObject shown) {
		// Port and HTTPS values come from the stored parameters, not from shown, so a save changes
		// only what a test puts over this object; timeOut is turned into a string whatever type
		// the reply used.
		return new JSONObject().put("timeOut", shown.get("timeOut").toString()).put("logLevel", shown.optString("logLevel"))
			.put("usageStats", shown.optString("usageStats")).put("gdprStats", shown.optString("gdprStats")).put("language", shown.optString("language"))
			.put("portNumber", CommonUtil.getSymParameter("PORT_NUMBER")).put("httpsPortNumber", CommonUtil.getSymParameter("HTTPS_PORT_NUMBER"))
			.put("enableHTTPS", CommonUtil.getSymParameter("ENABLE_HTTPS")).put("IS_KEYSTORE_ENCRYPT_ENABLED", "false");
	}

	@Test
	public void newSessionTimeoutIsStoredAndApplied() throws Exception {
		ApiSession s = new ApiSession();
		JSONObject shown = new JSONObject(s.call("/admin/getProductSettings", ApiSession.params()).body);
		String oldTimeout = shown.get("timeOut").toString();
		// Picks a value different from the current one: 45, or 50 if 45 is already set.
		String newTimeout = "45".equals(oldTimeout) ? "50" : "45";
		try {
			JSONObject r = new JSONObject(s.call("/admin/setProductSettings", ApiSession.params("queryParams", form(shown).put("timeOut", newTimeout).toString())).body);
			assertEquals(r.toString(), "Success", r.optString("status"));
			// s.session is a Mockito mock; the timeout in minutes must be applied as seconds, e.g.
			// 45 gives 2700.
			verify(s.session).setMaxInactiveInterval(Integer.parseInt(newTimeout) * 60);
			assertEquals(newTimeout, new JSONObject(s.call("/admin/getProductSettings", ApiSession.params()).body).get("timeOut").toString());
		} finally {
			// Sends the original form back, restoring the timeout even when an assertion failed.
			s.call("/admin/setProductSettings", ApiSession.params("queryParams", form(shown).toString()));
		}
		// Confirms that the restore took effect.
		assertEquals(oldTimeout, new JSONObject(s.call("/admin/getProductSettings", ApiSession.params()).body).get("timeOut").toString());
	}

	@Test
	public void portOutOfRangeIsRefused() throws Exception {
		ApiSession s = new ApiSession();
		JSONObject shown = new JSONObject(s.call("/admin/getProductSettings", ApiSession.params()).body);
		String port = CommonUtil.getSymParameter("PORT_NUMBER");
		// 70000 is above 65535, the largest TCP port number.
		JSONObject r = new JSONObject(s.call("/admin/setProductSettings", ApiSession.params("queryParams", form(shown).put("portNumber", "70000").toString())).body);
		assertTrue(r.toString(), r.getString("errorMessage").contains("out_of_range"));
		// The refused save leaves the stored port unchanged.
		assertEquals(port, CommonUtil.getSymParameter("PORT_NUMBER"));
	}

	/** An LDAP custom attribute for mailboxes saved from the LDAP attributes page shows in its list; deleted, it is no longer gathered. */
	@Test
	public void ldapCustomAttributeIsSaved() throws Exception {
		ApiSession s = new ApiSession();
		// fieldId 0 with operation add asks for a new field; MailBox true ties it to mailboxes.
		JSONObject field = new JSONObject().put("operation", "add").put("fieldId", "0").put("DISPLAY_NAME", "Cost Centre").put("LDAP_NAME", "costCentre")
			.put("DATA_TYPE", "CHAR").put("MailBox", "true");
		JSONObject r = new JSONObject(s.call("/admin/saveCustomField", ApiSession.params("queryParams", field.toString())).body);
		assertEquals(r.toString(), "erp_admin_custom_settgs_ldap_attrbs_statmsg_custom_attribute_added", r.optString("statusMessage"));
		// The list is read before the delete, so the later asserts check the state while the field
		// existed.
		String list = s.call("/admin/getCustomFields", ApiSession.params("JSONString", "{}")).body;
		Long id = (Long) DataAccess.get("ERPCustomFields", new Criteria(Column.getColumn("ERPCustomFields", "LDAP_NAME"), "costCentre", QueryConstants.EQUAL))
			.getFirstValue("ERPCustomFields", "FIELD_ID");
		// Deleted before the assertions, so a failing assertion still leaves no field behind.
		s.call("/admin/deleteCustomField", ApiSession.params("queryParams", new JSONObject().put("fieldId", id.toString()).toString()));
		assertTrue(list, list.contains("Cost Centre") && list.contains("costCentre"));
		assertTrue(list, new JSONObject(list).getJSONArray("customColumnMap").length() > 0);
		// deleted, its attribute is no longer gathered with the mailboxes
		assertTrue(com.calvodex.erp.server.util.CustomAttributeUtil.getCustomAttributeList(1L).isEmpty());
	}

	/** A date-time LDAP custom attribute for mailboxes is read at the time its file time value gives (2030-01-01 12:00 GMT), not a day earlier. */
	@Test
	public void ldapDateTimeAttributeKeepsItsDay() throws Exception {
		ApiSession s = new ApiSession();
		s.call("/admin/saveCustomField", ApiSession.params("queryParams", new JSONObject().put("operation", "add").put("fieldId", "0").put("DISPLAY_NAME", "Pwd Set")
			.put("LDAP_NAME", "pwdLastSet").put("DATA_TYPE", "DATETIME").put("MailBox", "true").toString()));
		Long id = (Long) DataAccess.get("ERPCustomFields", new Criteria(Column.getColumn("ERPCustomFields", "LDAP_NAME"), "pwdLastSet", QueryConstants.EQUAL))
			.getFirstValue("ERPCustomFields", "FIELD_ID");
		try {
			// Builds the attribute map that a gathered mailbox reads, with each value in a list.
			java.util.Properties prop = new java.util.Properties();
			prop.put("customGathering", "true");
			prop.put("objectGUID", new java.util.ArrayList<>(java.util.List.of("ann-guid")));
			prop.put("pwdLastSet", new java.util.ArrayList<>(java.util.List.of("135379728000000000")));
			// The comparison is on the string form, so both the time and its formatting must
			// match.
			assertEquals("2030-01-01 12:00:00.0", String.valueOf(new com.calvodex.erp.server.gathering.Mailbox(prop).getCustomLdapValues().get("pwdLastSet")));
		} finally {
			s.call("/admin/deleteCustomField", ApiSession.params("queryParams", new JSONObject().put("fieldId", id.toString()).toString()));
		}
	}

	/**
	 * A custom LDAP attribute added on the settings page for mailboxes and groups, described on two users and the group, is
	 * gathered with them and shows as a column of the Mailboxes and Distribution Group Members reports.
	 */
	@Test
	public void ldapCustomAttributeIsGatheredWithTheMailboxesAndGroups() throws Exception {
		ApiSession s = new ApiSession();
		// id makes the display name, the column name and the described organization unique per
		// run.
		String id = "t" + System.nanoTime();
		JSONObject field = new JSONObject().put("operation", "add").put("fieldId", "0").put("DISPLAY_NAME", "Ext " + id).put("LDAP_NAME", "extensionAttribute6")
			.put("DATA_TYPE", "CHAR").put("MailBox", "true").put("DistributionGroups", "true");
		s.call("/admin/saveCustomField", ApiSession.params("queryParams", field.toString()));
		Long fieldId = (Long) DataAccess.get("ERPCustomFields", new Criteria(Column.getColumn("ERPCustomFields", "DISPLAY_NAME"), "Ext " + id, QueryConstants.EQUAL))
			.getFirstValue("ERPCustomFields", "FIELD_ID");
		java.nio.file.Path dir = GatheringTestSupport.describeOrg(id);
		java.nio.file.Path ldif = dir.resolve("directory.ldif");
		java.util.List<String> lines = new java.util.ArrayList<>();
		for (String l : java.nio.file.Files.readAllLines(ldif)) {
			lines.add(l);
			// After the cn line of Ann, Bob or Sales, adds the attribute with E- plus the name;
			// substring(4) drops "cn: ", e.g. "cn: Ann" gives E-Ann, and Cara gets none.
			if (l.equals("cn: Ann") || l.equals("cn: Bob") || l.equals("cn: Sales")) lines.add("extensionAttribute6: E-" + l.substring(4));
		}
		java.nio.file.Files.write(ldif, lines);
		Long orgId = null;
		try {
			orgId = GatheringTestSupport.addDescribedOrg(id, dir);
			// reports 1 and 22 offer the attribute's column; chosen with the report's other optional columns, it shows the gathered values
			assertEquals("Ann=E-Ann Bob=E-Bob Cara=- ", chosenColumn(s, orgId, 1, "MAILBOX_DISPLAY_NAME", "EXT_" + id.toUpperCase() + "_CUSTOM"));
			// The group report has one row per member, so Sales and its value appear twice.
			assertEquals("Sales=E-Sales Sales=E-Sales ", chosenColumn(s, orgId, 22, "DISPLAY_NAME", "EXT_" + id.toUpperCase() + "_CUSTOM"));
		} finally {
			// Drops the organization, then the field; orgId is still null if the add failed.
			GatheringTestSupport.dropDescribedOrg(orgId);
			s.call("/admin/deleteCustomField", ApiSession.params("queryParams", new JSONObject().put("fieldId", fieldId.toString()).toString()));
		}
	}

	/** The report's rows as name=value of the column, after the report's optional columns are chosen in its column chooser. */
	private static String chosenColumn(ApiSession s, Long orgId, int report, String name, String column) throws Exception {
		// The same request is sent before and after choosing columns: 25 rows from index 1, sorted
		// ascending by the name column.
		JSONObject req = new JSONObject().put("reportId", report).put("orgId", orgId).put("cvId", report).put("fromIndex", 1).put("range", 25).put("filterInputs", new JSONObject())
			.put("sortColumn", name).put("sortOrder", "ASC").put("inputValues", new JSONObject().put("orgId", orgId));
		JSONArray offered = new JSONObject(s.call("/report/getReportData", ApiSession.params("JSONString", req.toString())).body).getJSONObject("REPORTDATA").getJSONArray("totalColumnsList");
		JSONArray chosen = new JSONArray();
		// Every offered column that is not visible is chosen, the custom attribute's column among
		// them.
		for (int i = 0; i < offered.length(); i++) if (offered.getJSONObject(i).getInt("VISIBLE") != 1) chosen.put(offered.getJSONObject(i).get("COLUMN_CONF_ID"));
		// Saving the chosen ids makes the second fetch include those columns.
		s.call("/report/saveAddOrRemoveColumns", ApiSession.params("JSONString", new JSONObject().put("inputParams", new JSONObject().put("orgId", orgId).put("cvId", report).put("columnIds", chosen)).toString()));
		JSONObject data = new JSONObject(s.call("/report/getReportData", ApiSession.params("JSONString", req.toString())).body).getJSONObject("REPORTDATA");
		StringBuilder shown = new StringBuilder();
		// Each row gives name=value and then a space, so the result ends with a space, as the
		// expected strings do.
		for (Object row : data.getJSONArray("reportRows")) shown.append(((JSONObject) row).getJSONObject(name).get("value")).append('=').append(((JSONObject) row).getJSONObject(column).get("value")).append(' ');
		return shown.toString();
	}
}
