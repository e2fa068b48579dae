package com.calvodex.o365.client.reports;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.junit.Test;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.testutil.O365Call;

/** Job 46: the tenant picker of the Office 365 reports (ReportsAction.getAccountsList) offers managed (licensed) tenants only. */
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
}
