package com.calvodex.o365.client.reports;

import static org.junit.Assert.*;

import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.testutil.O365Tenant;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.testutil.O365Call;

/**
 * Job 46: the tenant picker of the Office 365 reports (ReportsAction.getAccountsList) offers managed (licensed) tenants
 * only; a report of a tenant added in the console generates from the tenant, lists its rows and exports them.
 */
public class O365ReportsJobTest {

	@Test
	public void onlyManagedTenantsAreOffered() throws Exception {
		long mark = System.nanoTime();
		String managed = "t4-managed-" + mark + ".onmicrosoft.com", unmanaged = "t4-unmanaged-" + mark + ".onmicrosoft.com";
		Long managedId = SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO o365accountconfiguration (o365_account, account_name, license_status) VALUES (?, ?, true) RETURNING o365_account_id", managed, managed));
		SchedulerImpl.exec("INSERT INTO o365accountconfiguration (o365_account, account_name, license_status) VALUES (?, ?, false)", unmanaged, unmanaged);
		try {
			JSONArray accounts = new JSONArray(O365Call.call(new ReportsAction(), "getAccountsList"));
			String listed = accounts.toString();
			assertTrue(listed, listed.contains("{\"SERVER_VALUE\":" + managedId + ",\"CLIENT_VALUE\":\"" + managed + "\"}")
					|| listed.contains("{\"CLIENT_VALUE\":\"" + managed + "\",\"SERVER_VALUE\":" + managedId + "}"));
			assertFalse(listed, listed.contains(unmanaged));
		} finally {
			SchedulerImpl.exec("DELETE FROM o365accountconfiguration WHERE o365_account IN (?, ?)", managed, unmanaged);
		}
	}

	@Test
	public void describedTenantsUsersAreGeneratedListedAndExported() throws Exception {
		O365Tenant tenant = new O365Tenant();
		ApiSession s = new ApiSession();
		Long id = tenant.add(s);
		try {
			String report = SchedulerImpl.one("SELECT report_id FROM o365reports WHERE report_name = 'ALL_USERS'").toString();
			O365Call.call(new ReportsAction(), "generateReport", "REPORT_ID", report, "O365_ACCOUNT_ID", id.toString(), "IS_REAL_TIME", "true");
			JSONArray rows = new JSONArray();
			String listed = "";
			for (long end = System.currentTimeMillis() + 60000; rows.length() < 3 && System.currentTimeMillis() < end; Thread.sleep(500)) {
				listed = O365Call.call(new ReportsAction(), "getReportData", "REPORT_ID", report, "O365_ACCOUNT_ID", id.toString());
				rows = new JSONObject(listed).getJSONObject("TABLE_DATA").getJSONArray("ROWS");
			}
			assertEquals(listed, 3, rows.length());
			assertTrue(listed, listed.contains("ann@" + tenant.domain) && listed.contains("bob@" + tenant.domain) && listed.contains("Cid Fox"));
			String csv = O365Call.call(new ReportsAction(), "exportData", "REPORT_ID", report, "O365_ACCOUNT_ID", id.toString(), "O365_ACCOUNT_NAME", tenant.domain, "FILE_FORMAT", "csv");
			assertTrue(csv, csv.contains("cid@" + tenant.domain));
		} finally {
			SchedulerImpl.exec("DELETE FROM o365users WHERE o365_account_id = ?", id);
			tenant.remove(s, id);
		}
	}
}
