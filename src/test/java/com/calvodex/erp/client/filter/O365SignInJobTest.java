/*
 * Tests O365AuthFilter on mocked servlet requests and walks the sign-in pages through a WebConsole
 * browser. request builds a mock whose session reads and writes the shared map, so attributes the
 * filter stores can be checked afterwards; a token is a JSESSIONIDSSO cookie. Filter tests check
 * three outcomes: 401 for a missing or unknown token, pass-through with the credential stored in
 * the session for a token from PAM.login, and 400 for the exchange licence path. The tenant tests
 * register and refresh a tenant account, add technicians, and follow the sign-in by posting each
 * returned page's form with submit.
 */
package com.calvodex.erp.client.filter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.adventnet.authentication.PAM;
import com.calvodex.erp.server.authentication.EMPADAuthenticator;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.o365.client.admin.Office365Settings;
import com.calvodex.testutil.O365Call;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.testutil.O365Tenant;
import com.calvodex.testutil.WebConsole;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.FilterChain;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.json.JSONObject;
import org.junit.Test;

/** The O365 module's web-client calls (/RestAPI/WC, /o365/RestAPI/WC) need the console's SSO token (O365AuthFilter). */
public class O365SignInJobTest {
	/**
	 * Every mock session made by request shares this map, so all requests in one test see the same
	 * attributes; JUnit builds a new instance for each test, so it starts empty.
	 */
	private final Map<String, Object> session = new ConcurrentHashMap<>();
	private final HttpServletResponse response = mock(HttpServletResponse.class);
	private final FilterChain chain = mock(FilterChain.class);

	private HttpServletRequest request(String uri, Cookie... cookies) {
		HttpSession s = mock(HttpSession.class);
		// Answers getAttribute from the map, where a missing name gives null.
		when(s.getAttribute(anyString())).thenAnswer(i -> session.get(i.getArgument(0)));
		// ConcurrentHashMap rejects null keys and values, so setAttribute with a null value throws
		// NullPointerException.
		doAnswer(i -> session.put(i.getArgument(0), i.getArgument(1))).when(s).setAttribute(anyString(), any());
		HttpServletRequest r = mock(HttpServletRequest.class);
		when(r.getSession()).thenReturn(s);
		// Both getSession forms return the same mock, whatever the create flag.
		when(r.getSession(any(Boolean.class))).thenReturn(s);
		when(r.getRequestURI()).thenReturn(uri);
		when(r.getContextPath()).thenReturn("");
		// With no cookies passed, the varargs array is empty, not null.
		when(r.getCookies()).thenReturn(cookies);
		when(r.getLocale()).thenReturn(Locale.US);
		when(r.getRemoteHost()).thenReturn("127.0.0.1");
		return r;
	}

	@Test
	public void webClientCallWithoutTokenIsUnauthenticated() throws Exception {
		HttpServletRequest r = request("/o365/RestAPI/WC/ManageLicense");
		new O365AuthFilter().doFilter(r, response, chain);
		verify(response).sendError(401, "Unauthenticated");
		verify(chain, never()).doFilter(any(), any());
	}

	@Test
	public void webClientCallWithConsoleTokenGoesThrough() throws Exception {
		// A real console sign-in gives the SSO id the filter must accept.
		String ssoId = PAM.login(new EMPADAuthenticator(), request("/j_security_check"), "admin", "admin", "ERP Authentication", "System");
		HttpServletRequest r = request("/o365/RestAPI/WC/ManageLicense", new Cookie("JSESSIONIDSSO", ssoId));
		new O365AuthFilter().doFilter(r, response, chain);
		verify(chain).doFilter(r, response);
		verify(response, never()).sendError(any(Integer.class), anyString());
		// The filter must put in the session the very credential object PAM holds for that id.
		assertSame(PAM.getCredential(ssoId), session.get("com.adventnet.authentication.credential"));
	}

	@Test
	public void forgedTokenIsUnauthenticated() throws Exception {
		// The nanoTime suffix makes a token no login ever issued.
		HttpServletRequest r = request("/RestAPI/WC/Audit", new Cookie("JSESSIONIDSSO", "forged-" + System.nanoTime()));
		new O365AuthFilter().doFilter(r, response, chain);
		verify(response).sendError(401, "Unauthenticated");
		verify(chain, never()).doFilter(any(), any());
	}

	@Test
	public void exchangeLicenceCallIsNotAllowed() throws Exception {
		// No cookie is sent, so the 400 comes from the path alone.
		HttpServletRequest r = request("/exchange/RestAPI/WC/License");
		new O365AuthFilter().doFilter(r, response, chain);
		verify(response).sendError(400, "Not Allowed");
		verify(chain, never()).doFilter(any(), any());
	}

	/** /webclient/VerifyUser takes a user name only from a browser shown the sign-in page, then asks the password of a technician the module knows. */
	@Test
	public void verifyUserPassesATechnicianTheModuleKnows() throws Exception {
		WebConsole admin = new WebConsole();
		admin.login("admin", "admin");
		String tech = "t1tech" + System.nanoTime();
		// Adds a technician with role 1 and empty delegations through the admin console.
		admin.post("/exchange/api/json/admin/addOrUpdateUser", "queryParams", new JSONObject().put("operation", "add").put("userType", "ERPUser").put("userName", tech)
			.put("password", "Passw0rd!x").put("roleName", "1").put("delegatedOrganizations", new JSONObject()).put("delegatedForests", new JSONObject())
			.put("delegatedTenants", new JSONObject()).toString());
		WebConsole browser = new WebConsole();
		String verify = "/webclient/VerifyUser?userName=" + tech;
		// The first get shows the sign-in form; the second get from the same browser shows the
		// user name filled into j_username.
		assertTrue(browser.get(verify).body().contains("action=\"/webclient/VerifyUser\""));
		String page = browser.get(verify).body();
		assertTrue(page, page.contains("name=\"j_username\" value=\"" + tech + "\""));
		// An unknown user name yields the no_such_account marker.
		assertTrue(browser.get("/webclient/VerifyUser?userName=nobody" + tech).body().contains("no_such_account"));
	}

	/** Behind the licence check on technicians (the test adds the technician as addTechnician does once past it), a
	 *  tenant's user signs in through Azure AD: VerifyUser, the stand-in's authorize, its form post back, j_security_check. */
	@Test
	public void tenantTechnicianSignsInThroughAzureAD() throws Exception {
		O365Tenant tenant = new O365Tenant();
		ApiSession s = new ApiSession();
		Long account = tenant.add(s);
		// The account is refreshed and its REST API details fetched before the technician is
		// added.
		O365Call.call(new Office365Settings(), "refreshAccount", "O365_ACCOUNT_ID", account.toString());
		O365Call.call(new Office365Settings(), "getRestAPIDetails", "O365_ACCOUNT_ID", account.toString());
		try {
			UserHandler.addUser("ann", "", tenant.domain, "Operator");
			WebConsole browser = new WebConsole();
			String verify = "/webclient/VerifyUser?userName=ann@" + tenant.domain;
			browser.get(verify);
			// The first get sets up the browser's session. The inner submit posts the VerifyUser
			// page's form on to authorize, and the outer one posts the returned form to
			// j_security_check.
			submit(browser, submit(browser, browser.get(verify).body()));
			// A credential under the browser's new SSO cookie shows the sign-in succeeded.
			assertNotNull(PAM.getCredential(browser.cookie("JSESSIONIDSSO")));
		} finally {
			// The tenant is removed even when sign-in fails.
			tenant.remove(s, account);
		}
	}

	/** Azure AD's answer for ann signs in no one when the form sent on to j_security_check names another of the tenant's users. */
	@Test
	public void azureADAnswerForOneUserDoesNotSignInAnother() throws Exception {
		O365Tenant tenant = new O365Tenant();
		ApiSession s = new ApiSession();
		Long account = tenant.add(s);
		O365Call.call(new Office365Settings(), "refreshAccount", "O365_ACCOUNT_ID", account.toString());
		O365Call.call(new Office365Settings(), "getRestAPIDetails", "O365_ACCOUNT_ID", account.toString());
		try {
			UserHandler.addUser("ann", "", tenant.domain, "Operator");
			UserHandler.addUser("bob", "", tenant.domain, "Operator");
			WebConsole browser = new WebConsole();
			String verify = "/webclient/VerifyUser?userName=ann@" + tenant.domain;
			browser.get(verify);
			// The returned form is rewritten to name bob instead of ann before it goes to
			// j_security_check.
			submit(browser, submit(browser, browser.get(verify).body()).replace("value=\"ann@", "value=\"bob@"));
			// No credential under the cookie means the mismatched answer signed in no one.
			assertNull(PAM.getCredential(browser.cookie("JSESSIONIDSSO")));
		} finally {
			tenant.remove(s, account);
		}
	}

	/** Posts the page's form as its onload script does; the answer's page. */
	private static String submit(WebConsole browser, String page) throws Exception {
		// Captures the action's path and drops any scheme and host, so browser.post gets a path
		// alone.
		Matcher action = Pattern.compile("action=\"(?:https?://[^/\"]+)?([^\"]+)\"").matcher(page);
		assertTrue(page, action.find());
		List<String> form = new ArrayList<>();
		// Collects every name/value pair in page order as alternating entries, the form post
		// takes; the pattern only matches when name comes before value.
		for (Matcher m = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page); m.find(); ) form.addAll(List.of(m.group(1), m.group(2)));
		return browser.post(action.group(1), form.toArray(new String[0])).body();
	}
}
