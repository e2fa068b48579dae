/*
 * Drives the cookie single sign-on filter with a partner product row that is added to ADSProducts
 * before each test and removed after it. The first three tests call CustomSSOFilter.doFilter
 * directly on mocked requests built by Call. Call's map-backed session and recorded cookies let
 * each test read what the filter stored and set. The last two tests go through a live WebConsole.
 * A ticket leaves as the CUSTOM_SSO_TICKET cookie set for a logged-in user and comes back with
 * CUSTOM_SSO_APP_NAME naming the partner; the filter turns it into a redirect to j_security_check,
 * whose login module then marks the session.
 */
package com.calvodex.ads.fw.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.erp.server.authentication.EMPADAuthenticator;
import com.calvodex.erp.server.scheduler.GatheringTestSupport;
import com.calvodex.testutil.WebConsole;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Cookie SSO with an integrated partner product (CustomSSOFilter, CookieSSOImpl, CustomSSOAuthHandler). */
public class CookieSSOJobTest {
	/**
	 * The System.nanoTime suffix lets each test instance insert and delete its own product row
	 * without colliding with rows left by other runs.
	 */
	private final String partner = "t1-partner-" + System.nanoTime();
	/**
	 * JUnit creates a new instance for each test method, so each test gets a filter freshly
	 * initialised by integrate.
	 */
	private final CustomSSOFilter filter = new CustomSSOFilter();

	@Before
	public void integrate() throws Exception {
		// The partner row is what makes this product count as integrated with another one, which
		// the ticket tests need.
		Row r = new Row("ADSProducts");
		r.set("PRODUCT_NAME", partner);
		r.set("DISPLAY_NAME", partner);
		DataObject d = new WritableDataObject();
		d.addRow(r);
		DataAccess.add(d);
		// the filter's init-params as web.xml gives them
		Map<String, String> params = new HashMap<>();
		// Regex matched against request URIs; /Home.do and / fall outside it, so the tests'
		// requests reach the SSO handling.
		params.put("EXCLUDE_URL_PATTERN", "/(Logout|SSOutAction|RestAPIResponse)\\.do");
		params.put("NTLM_ENABLED", "true");
		params.put("CUSTOM_SSO_AUTH_CLASS", "com.calvodex.erp.server.authentication.ERPCustomSSOAuthenticator");
		params.put("LOGOUT_URL", "/Logout.do");
		FilterConfig config = mock(FilterConfig.class);
		// Answers each init-parameter lookup from the map, so a name not in it yields null, as an
		// unset parameter would.
		when(config.getInitParameter(anyString())).thenAnswer(i -> params.get(i.getArgument(0)));
		filter.init(config);
	}

	@After
	public void separate() throws Exception {
		// Removes only the row added in integrate, matched by its unique product name.
		DataAccess.delete(new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), partner, 0));
	}

	/**
	 * One mocked servlet round trip: a request with a fixed URI, principal and cookies, a response
	 * that records added cookies, and a chain whose doFilter call shows whether the filter let the
	 * request through.
	 */
	static class Call {
		/**
		 * Backs the mocked HttpSession; ConcurrentHashMap rejects null values, which is why
		 * setAttribute below routes null to remove.
		 */
		final Map<String, Object> session = new ConcurrentHashMap<>();
		final List<Cookie> cookiesSet = new ArrayList<>();
		final HttpServletRequest request = mock(HttpServletRequest.class);
		final HttpServletResponse response = mock(HttpServletResponse.class);
		final FilterChain chain = mock(FilterChain.class);

		Call(String uri, Principal user, Cookie... cookies) {
			HttpSession s = mock(HttpSession.class);
			ServletContext ctx = mock(ServletContext.class);
			when(s.getServletContext()).thenReturn(ctx);
			when(s.getMaxInactiveInterval()).thenReturn(1800);
			when(s.getAttribute(anyString())).thenAnswer(i -> session.get(i.getArgument(0)));
			// Follows the servlet rule that setting an attribute to null removes it; putting null
			// into the ConcurrentHashMap would throw instead.
			doAnswer(i -> i.getArgument(1) == null ? session.remove(i.getArgument(0)) : session.put(i.getArgument(0), i.getArgument(1))).when(s).setAttribute(anyString(), any());
			doAnswer(i -> session.remove(i.getArgument(0))).when(s).removeAttribute(anyString());
			when(request.getSession()).thenReturn(s);
			// Both getSession overloads give the same mock, so whether or not the filter asks to
			// create a session, it sees the one backed by the session map.
			when(request.getSession(any(Boolean.class))).thenReturn(s);
			when(request.getRequestURI()).thenReturn(uri);
			when(request.getContextPath()).thenReturn("");
			when(request.getUserPrincipal()).thenReturn(user);
			// The servlet API gives null, not an empty array, when a request has no cookies, and
			// the filter is tested against that.
			when(request.getCookies()).thenReturn(cookies.length == 0 ? null : cookies);
			when(request.getLocale()).thenReturn(Locale.US);
			when(request.getServerName()).thenReturn("localhost");
			when(request.getRemoteAddr()).thenReturn("127.0.0.1");
			when(request.getRemoteHost()).thenReturn("127.0.0.1");
			doAnswer(i -> cookiesSet.add(i.getArgument(0))).when(response).addCookie(any());
		}

		String cookie(String name) {
			// Returns the value of the first cookie with that name that the filter added, or null
			// when none was added or that first one has max age 0, which a browser treats as a
			// deletion.
			for (Cookie c : cookiesSet) if (c.getName().equals(name)) return c.getMaxAge() == 0 ? null : c.getValue();
			return null;
		}
	}

	/** A console user gets a ticket cookie; the partner sends it back and the ticket logs the same user in. */
	@Test
	public void ticketIssuedHereLogsInThroughThePartnerCookie() throws Exception {
		Call login = new Call("/", null);
		// Logs admin in through the ordinary authenticator and keeps the returned SSO id to look
		// up its credential.
		String ssoId = PAM.login(new EMPADAuthenticator(), login.request, "admin", "admin", "ERP Authentication", "System");
		// The principal lambda makes the request look authenticated as admin.
		Call home = new Call("/Home.do", () -> "admin");
		// Puts the login's credential in place for the filter call; the finally clears it even if
		// doFilter throws, so it does not carry into later steps.
		AuthUtil.setUserCredential(PAM.getCredential(ssoId));
		try {
			filter.doFilter(home.request, home.response, home.chain);
		} finally {
			AuthUtil.flushCredentials();
		}
		String ticket = home.cookie("CUSTOM_SSO_TICKET");
		assertNotNull("a logged-in user of an integrated product gets an SSO ticket", ticket);
		verify(home.chain).doFilter(home.request, home.response);

		// A second browser with no principal, bringing back only the ticket and the partner's
		// name.
		Call back = new Call("/Home.do", null, new Cookie("CUSTOM_SSO_TICKET", ticket), new Cookie("CUSTOM_SSO_APP_NAME", partner));
		filter.doFilter(back.request, back.response, back.chain);
		// The ticket travels as the password, so the login module named by AUTHRULE_NAME can
		// validate it in place of a real password.
		verify(back.response).sendRedirect(org.mockito.ArgumentMatchers.startsWith("j_security_check?j_username=admin&j_password=" + ticket + "&AUTHRULE_NAME=CustomSSOAuthenticator"));
		// A redirect ends the request, so the chain must not run.
		verify(back.chain, never()).doFilter(any(), any());

		// j_security_check then runs the login module of AUTHRULE_NAME CustomSSOAuthenticator
		PAM.login(new CustomSSOAuthHandler(), back.request, "admin", ticket, "ERP Authentication", "System");
		// These session attributes are what the CustomSSOAuthHandler login leaves behind once it
		// accepts the ticket.
		assertEquals("true", back.session.get("IS_CUSTOM_SSO_AUTHENTICATED"));
		assertNotNull(back.session.get("JSESSIONIDSSO"));
	}

	/** A console user who opens the application root keeps the SSO ticket: only the logout URL logs out. */
	@Test
	public void theRootIsNoLogout() throws Exception {
		Call login = new Call("/", null);
		String ssoId = PAM.login(new EMPADAuthenticator(), login.request, "admin", "admin", "ERP Authentication", "System");
		// The same logged-in admin as in the ticket test, but at the root URI rather than the
		// configured LOGOUT_URL.
		Call root = new Call("/", () -> "admin");
		AuthUtil.setUserCredential(PAM.getCredential(ssoId));
		try {
			filter.doFilter(root.request, root.response, root.chain);
		} finally {
			AuthUtil.flushCredentials();
		}
		// A logout would set NTLM_LOGGED_OUT; null here means the cookie was never set or was set
		// with max age 0.
		assertNull(root.cookie("NTLM_LOGGED_OUT"));
		assertNotNull(root.cookie("CUSTOM_SSO_TICKET"));
	}

	/** A ticket the partner cannot vouch for (unreachable here) is dropped and the request goes on to the login page. */
	@Test
	public void unknownTicketIsDropped() throws Exception {
		// The nanoTime suffix makes a ticket that no login has issued.
		Call c = new Call("/Home.do", null, new Cookie("CUSTOM_SSO_TICKET", "forged" + System.nanoTime()), new Cookie("CUSTOM_SSO_APP_NAME", partner));
		filter.doFilter(c.request, c.response, c.chain);
		// No redirect means the ticket was not accepted; the chain call shows the request
		// continued unauthenticated.
		verify(c.response, never()).sendRedirect(anyString());
		verify(c.chain).doFilter(c.request, c.response);
		// Checked on the raw list because cookie() returns null for a deleted cookie and could not
		// tell it from one never set.
		assertTrue(c.cookiesSet.stream().anyMatch(k -> k.getName().equals("CUSTOM_SSO_TICKET") && k.getMaxAge() == 0));
	}

	/** With NTLM enabled for a domain the partner synced here, a browser that names that domain in NTLM's first message and is not logged in by it goes on once. */
	@Test
	public void ntlmRequestNotLoggedInGoesOnOnce() throws Exception {
		// A unique domain, so the synced configuration rows can be deleted by name afterwards.
		String domain = "t" + System.nanoTime();
		JSONArray columns = new JSONArray().put(new JSONObject().put("NAME", "DomainName").put("VALUE", domain + ".local"))
				.put(new JSONObject().put("NAME", "DomainDNSName").put("VALUE", domain + ".local")).put(new JSONObject().put("NAME", "DomainFlatName").put("VALUE", domain.toUpperCase()));
		// Stores the domain through the same executor entry the sync uses, and expects its success
		// answer.
		assertEquals("success", new com.calvodex.erp.server.dbsync.ERPExecutorImpl().execute(new JSONObject().put("MODULE_NAME", "DomainConfiguration").put("OPERATION", 2).put("COLUMNS", columns)));
		WebConsole web = new WebConsole();
		Long orgId = GatheringTestSupport.newOrg();
		try {
			web.login("admin", "admin");
			// Turns NTLM sign-on on through the console's own action with a service account; the
			// finally turns it off and deletes the account row.
			assertEquals("success", web.post("/NTLMSSOAction.do", "methodToCall", "enableSSO", "ENABLE_NTLM", "true", "ACCOUNT_NAME", "ERPSSO", "ACCOUNT_PASSWORD", "secret").body());
			String flatName = ADSDomainHandler.getDomainFlatName(ADSDomainHandler.getDefaultDomainName());
			Call c = new Call("/Home.do", null);
			// An NTLM type-1 message, Base64-encoded in the Authorization header as browsers send
			// it, naming the flat name read back for the default domain.
			when(c.request.getHeader("Authorization")).thenReturn("NTLM " + Base64.getEncoder().encodeToString(
					new Type1Message(NtlmFlags.NTLMSSP_NEGOTIATE_OEM | NtlmFlags.NTLMSSP_NEGOTIATE_NTLM, flatName, null).toByteArray()));
			filter.doFilter(c.request, c.response, c.chain);
			// The session marker shows the NTLM handshake began, while the request still went on
			// to the chain once.
			assertEquals("started", c.session.get("ntlm"));
			verify(c.chain).doFilter(c.request, c.response);
		} finally {
			web.post("/NTLMSSOAction.do", "methodToCall", "enableSSO", "ENABLE_NTLM", "false");
			DataAccess.delete(new Criteria(Column.getColumn("ADSSSOConfig", "ACCOUNT_NAME"), "ERPSSO", 0));
			DataAccess.delete(new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), domain + ".local", 0));
			GatheringTestSupport.dropOrg(orgId);
		}
	}

	/**
	 * In a browser, through the SSO landing URL /Home.do: a console user gets the ticket cookies there (the product name
	 * in CUSTOM_SSO_APP_NAME holds spaces); another browser that brings the ticket back from the partner reaches
	 * CustomSSOFilter without a login, is logged in by the ticket and lands on the home page.
	 */
	@Test
	public void ticketLogsInThroughTheHomeUrl() throws Exception {
		// A console session for the user signing in locally; the other browser below shares none
		// of its cookies.
		WebConsole user = new WebConsole();
		// the filter keeps whether the product is integrated from the first request; the partner came after it
		WebConsole.servletContext().removeAttribute("IS_PRODUCT_INTEGRATED");
		Long orgId = GatheringTestSupport.newOrg();
		try {
			// The form login lands on the home page, where the filter sets the ticket cookies.
			assertTrue(user.login("admin", "admin").body().contains("<h1>homePage</h1>"));
			String ticket = user.cookie("CUSTOM_SSO_TICKET");
			assertNotNull("the console user gets an SSO ticket", ticket);
			// CUSTOM_SSO_APP_NAME carries this product's own name, which holds spaces, and must
			// come back unchanged.
			assertEquals(CommonUtil.getProductName(), user.cookie("CUSTOM_SSO_APP_NAME"));

			WebConsole other = new WebConsole();
			// Only the two cookies are set, so reaching the home page proves the ticket alone
			// signed this browser in.
			other.setCookie("CUSTOM_SSO_TICKET", ticket);
			other.setCookie("CUSTOM_SSO_APP_NAME", partner);
			String home = other.get("/Home.do").body();
			assertTrue(home, home.contains("<h1>homePage</h1>"));
		} finally {
			GatheringTestSupport.dropOrg(orgId);
			// Cleared again so a later test does not reuse the value computed while this test's
			// partner row existed.
			WebConsole.servletContext().removeAttribute("IS_PRODUCT_INTEGRATED");
		}
	}
}
