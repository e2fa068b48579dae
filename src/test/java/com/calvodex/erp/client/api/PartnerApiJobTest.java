package com.calvodex.erp.client.api;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.json.JSONObject;
import org.junit.Test;

/** Job 6: the partner product's (Log360) API entry GetURIResponse. */
public class PartnerApiJobTest {
	private final StringWriter body = new StringWriter();

	private String call(String... kv) throws Exception {
		Map<String, String> p = new HashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
		HttpServletRequest r = mock(HttpServletRequest.class);
		when(r.getParameter(anyString())).thenAnswer(i -> p.get(i.getArgument(0)));
		when(r.getSession()).thenReturn(mock(HttpSession.class));
		when(r.getLocale()).thenReturn(Locale.US);
		HttpServletResponse resp = mock(HttpServletResponse.class);
		when(resp.getWriter()).thenReturn(new PrintWriter(body, true));
		GetURIResponse.getInstance().execute(r, resp);
		return body.toString().trim();
	}

	@Test
	public void pagesUnderWebInfAreRefused() throws Exception {
		assertEquals("Access Denied", new JSONObject(call("url", "/WEB-INF/web.xml", "isResource", "true")).getString("error"));
	}

	/** Reports are listed only after the Essential Data Gathering of the default organization has finished. */
	@Test
	public void reportListWaitsForEssentialDataGathering() throws Exception {
		Long orgId = null;
		boolean hadDefault = new com.calvodex.erp.server.util.OrgSettingsUtil().getDefaultOrgId() != null;
		try {
			Row org = new Row("Organizations");
			org.set("ORG_NAME", "t1-partner-" + System.nanoTime() + ".local");
			org.set("IS_DEFAULT", !hadDefault);
			DataObject d = CommonUtil.getPersistence().constructDataObject();
			d.addRow(org);
			orgId = (Long) CommonUtil.getPersistence().add(d).getFirstRow("Organizations").get("ORG_ID");
			assertEquals("00005004", call("operation", "getReportsList", "userName", "admin", "isProductUser", "true"));
		} finally {
			if (orgId != null) CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgId, 0));
		}
	}
}
