package com.calvodex.erp.client.ember.api.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.erp.client.ember.api.ApiSession;
import org.json.JSONObject;
import org.junit.Test;

/** Job 44: navigation (/exchange/api/json/common/listTabs). */
public class NavigationJobTest {

	/** The seeded admin is the super admin; the default tab is the first visible tab, or Logout.do when none is configured. */
	@Test
	public void adminTabsWithoutConfiguredTabs() throws Exception {
		ApiSession.Reply r = new ApiSession().call("/common/listTabs", ApiSession.params());
		assertEquals(200, r.code);
		JSONObject tabs = new JSONObject(r.body);
		JSONObject user = tabs.getJSONObject("userDetails");
		assertTrue(user.getBoolean("IS_ADMIN"));
		assertTrue(user.getBoolean("isSuperAdmin"));
		assertEquals(1, tabs.getJSONObject("loginDetails").getLong("loginId"));
		org.json.JSONArray list = tabs.getJSONArray("tabs");
		assertEquals(list.isEmpty() ? "Logout.do" : list.getJSONObject(0).getString("TAB_URL"), tabs.getString("defaultTab"));
	}
}
