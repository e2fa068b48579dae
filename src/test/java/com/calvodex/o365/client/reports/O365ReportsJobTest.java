/*
 * Adds a tenant and checks that the account picker lists it with its id and domain. It then
 * generates the ALL_USERS report in real time and polls getReportData until the tenant's three
 * users appear. Finally it exports the rows as CSV and as PDF and checks the exported text. The
 * finally block deletes the users generated for the account and then removes the tenant.
 */
package com.calvodex.o365.client.reports;

import static org.junit.Assert.*;

import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.testutil.O365Tenant;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.testutil.O365Call;

/**
 * The tenant picker of the Office 365 reports (ReportsAction.getAccountsList) offers a tenant added in the console
 * (managed: the free install limits no tenants); a report of the tenant generates from it, lists its rows and exports them
 * (CSV, and PDF through the module's design webapps/o365/jrxml/Office365Reports.xml).
 */
public class O365ReportsJobTest {

	@Test
	public void describedTenantsUsersAreGeneratedListedAndExported() throws Exception {
		O365Tenant tenant = new O365Tenant();
		ApiSession s = new ApiSession();
		Long id = tenant.add(s);
		try {
			String listed = new JSONArray(O365Call.call(new ReportsAction(), "getAccountsList")).toString();
			// JSONObject does not fix key order, so both serialized orders of the entry are
			// accepted.
			assertTrue(listed, listed.contains("{\"SERVER_VALUE\":" + id + ",\"CLIENT_VALUE\":\"" + tenant.domain + "\"}")
					|| listed.contains("{\"CLIENT_VALUE\":\"" + tenant.domain + "\",\"SERVER_VALUE\":" + id + "}"));
			String report = SchedulerImpl.one("SELECT report_id FROM o365reports WHERE report_name = 'ALL_USERS'").toString();
			O365Call.call(new ReportsAction(), "generateReport", "REPORT_ID", report, "O365_ACCOUNT_ID", id.toString(), "IS_REAL_TIME", "true");
			JSONArray rows = new JSONArray();
			// Polls every 500 ms for up to 60 s until the three described users are listed. listed
			// keeps the last response for the assertion messages.
			for (long end = System.currentTimeMillis() + 60000; rows.length() < 3 && System.currentTimeMillis() < end; Thread.sleep(500)) {
				listed = O365Call.call(new ReportsAction(), "getReportData", "REPORT_ID", report, "O365_ACCOUNT_ID", id.toString());
				rows = new JSONObject(listed).getJSONObject("TABLE_DATA").getJSONArray("ROWS");
			}
			assertEquals(listed, 3, rows.length());
			// Cid has no mailbox, so the display name "Cid Fox" shows that users without one are
			// listed too.
			assertTrue(listed, listed.contains("ann@" + tenant.domain) && listed.contains("bob@" + tenant.domain) && listed.contains("Cid Fox"));
			String csv = O365Call.call(new ReportsAction(), "exportData", "REPORT_ID", report, "O365_ACCOUNT_ID", id.toString(), "O365_ACCOUNT_NAME", tenant.domain, "FILE_FORMAT", "csv");
			assertTrue(csv, csv.contains("cid@" + tenant.domain));
			byte[] pdf = O365Call.bytes(new ReportsAction(), "exportData", "REPORT_ID", report, "O365_ACCOUNT_ID", id.toString(), "O365_ACCOUNT_NAME", tenant.domain, "FILE_FORMAT", "pdf");
			// Only the text of page 1 of the exported PDF is checked.
			String text = new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
			assertTrue(text, text.contains("ann@" + tenant.domain) && text.contains("Cid"));
		} finally {
			// The o365users rows for this account are deleted before the tenant is removed.
			SchedulerImpl.exec("DELETE FROM o365users WHERE o365_account_id = ?", id);
			tenant.remove(s, id);
		}
	}
}
