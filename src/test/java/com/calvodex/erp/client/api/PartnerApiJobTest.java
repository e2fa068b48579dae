/*
 * Exercises the endpoints a registered partner product calls. It uses a PartnerProduct that
 * registers itself with the running console through the sync handshake and keeps the key it gets.
 * partner() creates the partner and its WebConsole lazily on first use, and every test that calls
 * it then shares them. partnerCall builds GetURIResponse URLs with that key. Two tests skip HTTP
 * and run GetURIResponse.execute on a mocked request whose output is captured in body.
 */
package com.calvodex.erp.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.testutil.WebConsole;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
import partnerhost.PartnerProduct;

/** The partner product's (Log360) API entries GetURIResponse and Reports, for a partner registered as it registers. */
public class PartnerApiJobTest {
	/**
	 * Shared across the tests of the class once partner() has registered it; no code here resets
	 * it.
	 */
	private static PartnerProduct partner;
	private static WebConsole web;

	/** The partner product, registered with this product through the suite's sync (its product row and handshake API). */
	private static synchronized WebConsole partner() throws Exception {
		if (web == null) {
			web = new WebConsole();
			partner = new PartnerProduct("t1 Partner " + System.nanoTime());
			String registered = partner.register(web.url(""));
			// The assertion message is the full registration answer, so a failure shows which of
			// the four steps did not succeed.
			assertEquals(registered, "[\"Success\",\"Success\",\"Success\",\"Success\"]", new JSONObject(registered).getJSONArray("RESULTS").toString());
		}
		return web;
	}

	/** A partner's call of /RestAPI/GetURIResponse for the local admin, with the handshake key key. */
	private static String partnerCall(String key, String operation, String request) throws Exception {
		// The partner name holds spaces and the request is JSON, so both are URL-encoded; the key
		// is appended as given, which lets a test pass a forged one. The body is trimmed because
		// callers parse or compare it whole.
		return partner().get("/RestAPI/GetURIResponse?userName=admin&isProductUser=true&PRODUCT_NAME=" + URLEncoder.encode(partner.name, StandardCharsets.UTF_8)
			+ "&HANDSHAKE_KEY=" + key + "&operation=" + operation + "&request=" + URLEncoder.encode(request, StandardCharsets.UTF_8)).body().trim();
	}

	@Test
	public void partnerWithItsHandshakeGetsTheComplianceCriteriaAndReportList() throws Exception {
		partner();
		JSONObject criteria = new JSONObject(partnerCall(partner.key, "getComplianceData", "{\"GET_CRITERIA\":true}"));
		// "exchange" is the criteria name this product answers for compliance data.
		assertEquals("exchange", criteria.getJSONObject("REPORT_CRITERIA").getString("CRITERIA_NAME"));
		// the same through the partner's compliance reports API
		criteria = new JSONObject(partner.call(web.url(""), "/RestAPI/Reports", "operation=getComplianceData&userName=admin&isProductUser=true&request="
			+ URLEncoder.encode("{\"GET_CRITERIA\":true}", StandardCharsets.UTF_8)).trim());
		assertEquals("exchange", criteria.getJSONObject("REPORT_CRITERIA").getString("CRITERIA_NAME"));
		String list = partnerCall(partner.key, "getReportsList", "");
		assertTrue(list, list.equals("00005003") || list.startsWith("["));  // no organization yet, or the list
	}

	@Test
	public void runQueryAndEmbeddedIndexAnswerTheirPages() throws Exception {
		partner();
		// The same authentication query string that partnerCall builds, used here for endpoints
		// other than GetURIResponse.
		String key = "&userName=admin&isProductUser=true&PRODUCT_NAME=" + URLEncoder.encode(partner.name, StandardCharsets.UTF_8) + "&HANDSHAKE_KEY=" + partner.key;
		String page = web.get("/RestAPI/ESRunQuery?x=1" + key).body();
		// The run-query page carries an AUTHCONSTRAINT and a QUERY field.
		assertTrue(page, page.contains("AUTHCONSTRAINT") && page.contains("name=\"QUERY\""));
		// With isResource=true the url parameter names a page of the web app, which is served
		// back; here it is the index page with its report outlet.
		page = web.get("/RestAPI/GetURIResponse?isResource=true&url=/index.html" + key).body();
		assertTrue(page, page.contains("id=\"reportOutlet\""));
	}

	@Test
	public void partnerRegisteringAgainFromANewAddressKeepsOneRowAndItsNewKeyPasses() throws Exception {
		String name = "t1 Moving Partner " + System.nanoTime();
		// Two partner instances share one product name but listen on different addresses, like one
		// product moving hosts.
		PartnerProduct first = new PartnerProduct(name), again = new PartnerProduct(name);
		try {
			// partner() also makes sure the shared console exists for web.url below.
			first.register(partner().url(""));
			// Stopping the first partner leaves its address dead, so the second registration must
			// replace it.
			first.stop();
			assertEquals("[\"Success\",\"Success\",\"Success\",\"Success\"]", new JSONObject(again.register(web.url(""))).getJSONArray("RESULTS").toString());
			// Registering again under the same name must leave exactly one product row.
			assertEquals(1, CommonUtil.getPersistence().get("ADSProducts", new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), name, 0)).size("ADSProducts"));
			String criteria = again.call(web.url(""), "/RestAPI/Reports", "operation=getComplianceData&userName=admin&isProductUser=true&request="
				+ URLEncoder.encode("{\"GET_CRITERIA\":true}", StandardCharsets.UTF_8));
			// A compliance call by the second partner succeeding shows its new key was accepted.
			assertTrue(criteria, criteria.contains("REPORT_CRITERIA"));
		} finally {
			again.stop();
		}
	}

	/** The partner's user, signed in there, comes with the partner's SSO ticket cookie; the program asks the partner for the ticket. */
	@Test
	public void partnersTicketSignsItsUserInAndAForgedOneIsRefused() throws Exception {
		partner();
		// the filter keeps whether the product is integrated from the first request; the partner came after it
		WebConsole.servletContext().removeAttribute("IS_PRODUCT_INTEGRATED");
		WebConsole signedIn = new WebConsole(), forged = new WebConsole();
		// A ticket the partner itself issued for admin, which this product must confirm with the
		// partner.
		signedIn.setCookie("CUSTOM_SSO_TICKET", partner.issueTicket("admin", null));
		signedIn.setCookie("CUSTOM_SSO_APP_NAME", "\"" + partner.name + "\"");  // as the partner's framework sets it
		// The first request signs the browser in; the API call that follows succeeds only on the
		// session that sign-in created.
		signedIn.get("/Home.do");
		assertTrue(signedIn.get("/exchange/api/json/admin/getReportSettings").body().contains("dateFormat"));
		forged.setCookie("CUSTOM_SSO_TICKET", "forged" + System.nanoTime());
		forged.setCookie("CUSTOM_SSO_APP_NAME", "\"" + partner.name + "\"");
		// The forged ticket is refused, so the home URL shows the login page and the API answers
		// 401.
		assertTrue(forged.get("/Home.do").body().contains("<h1>Login</h1>"));
		assertEquals(401, forged.get("/exchange/api/json/admin/getReportSettings").statusCode());
	}

	/** A technician added after the partner registered is sent to the partner by the sync. */
	@Test
	public void technicianAddedAfterRegistrationReachesThePartner() throws Exception {
		partner();
		String name = "t1synctech" + System.nanoTime();
		ApiSession s = new ApiSession();
		// Adds a technician through the admin API with access to all organizations.
		s.call("/admin/addOrUpdateUser", ApiSession.params("queryParams", new JSONObject().put("operation", "add").put("userType", "ERPUser").put("userName", name)
			.put("password", "Tech#2024pass").put("roleName", "1").put("exportPermission", "true").put("editPasswordPermission", "false")
			.put("delegatedOrganizations", new JSONObject().put("All Organizations", "All Organizations")).put("delegatedForests", new JSONObject())
			.put("delegatedTenants", new JSONObject()).toString()));
		try {
			// received() holds the sync messages the partner got; the stream looks for a
			// TechnicianSync whose columns carry the new name, and the assertion message lists
			// them all on failure.
			assertTrue(partner.received().toString(), partner.received().stream().anyMatch(r -> r.getString("MODULE_NAME").equals("TechnicianSync")
				&& r.getJSONArray("COLUMNS").toString().contains("\"VALUE\":\"" + name + "\"")));
		} finally {
			// Deletes by the login id looked up from the name, whether or not the sync check
			// passed.
			s.call("/admin/deleteUser", ApiSession.params("queryParams", new JSONObject().put("loginId", String.valueOf(UserHandler.getLoginId(name))).toString()));
		}
	}

	@Test
	public void badHandshakeMissingHandshakeAndUnknownApiGetTheErrorAnswer() throws Exception {
		// Three failures, each expected to answer its own ERROR_CODE: a wrong handshake key, no
		// PRODUCT_NAME or key at all, and an unknown API path.
		assertEquals("00000003", new JSONObject(partnerCall("forged", "getReportsList", "")).getString("ERROR_CODE"));
		assertEquals("00000007", new JSONObject(partner().get("/RestAPI/GetURIResponse?operation=getReportsList&userName=admin&isProductUser=true").body()).getString("ERROR_CODE"));
		assertEquals("00000006", new JSONObject(partner().get("/RestAPI/NoSuchApi").body()).getString("ERROR_CODE"));
	}
	/**
	 * JUnit builds a new instance for each test, so each test's call output starts empty.
	 */
	private final StringWriter body = new StringWriter();

	/**
	 * Builds a request from alternating name and value arguments; the loop bound drops a trailing
	 * name without a value, and any parameter not given reads as null.
	 */
	private String call(String... kv) throws Exception {
		Map<String, String> p = new HashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
		HttpServletRequest r = mock(HttpServletRequest.class);
		when(r.getParameter(anyString())).thenAnswer(i -> p.get(i.getArgument(0)));
		when(r.getSession()).thenReturn(mock(HttpSession.class));
		when(r.getLocale()).thenReturn(Locale.US);
		HttpServletResponse resp = mock(HttpServletResponse.class);
		// Everything the action writes lands in body, which call returns trimmed.
		when(resp.getWriter()).thenReturn(new PrintWriter(body, true));
		// Runs the action in-process, so no servlet container or filter takes part.
		GetURIResponse.getInstance().execute(r, resp);
		return body.toString().trim();
	}

	@Test
	public void pagesUnderWebInfAreRefused() throws Exception {
		// A resource URL under WEB-INF is answered with an error object instead of the file.
		assertEquals("Access Denied", new JSONObject(call("url", "/WEB-INF/web.xml", "isResource", "true")).getString("error"));
	}

	/** Reports are listed only after the Essential Data Gathering of the default organization has finished. */
	@Test
	public void reportListWaitsForEssentialDataGathering() throws Exception {
		Long orgId = null;
		// Records whether a default organization exists, so the inserted row becomes the default
		// only when none does.
		boolean hadDefault = new com.calvodex.erp.server.util.OrgSettingsUtil().getDefaultOrgId() != null;
		try {
			Row org = new Row("Organizations");
			// A unique name, so the row cannot clash with an existing organization.
			org.set("ORG_NAME", "t1-partner-" + System.nanoTime() + ".local");
			org.set("IS_DEFAULT", !hadDefault);
			DataObject d = CommonUtil.getPersistence().constructDataObject();
			d.addRow(org);
			// The add returns the stored data object, from which the generated ORG_ID is read for
			// the cleanup.
			orgId = (Long) CommonUtil.getPersistence().add(d).getFirstRow("Organizations").get("ORG_ID");
			// The freshly inserted organization has had no data gathering, so the report list is
			// expected to answer with this code instead of a list.
			assertEquals("00005004", call("operation", "getReportsList", "userName", "admin", "isProductUser", "true"));
		} finally {
			// Deletes only when the insert got as far as returning an id.
			if (orgId != null) CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgId, 0));
		}
	}
}
