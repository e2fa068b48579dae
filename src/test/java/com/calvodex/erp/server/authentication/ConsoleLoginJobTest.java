/*
 * Logs in through PAM.login with the EMPADAuthenticator module, using mocked servlet requests
 * whose session reads and writes a map the test inspects. It then checks the session attributes
 * left behind and the ERPHDTActivityDetails rows recorded for this instance's client address.
 * request(), activity() and dropActivity share that address, so each test sees only its own login
 * rows. The last test instead posts the real login form through WebConsole.
 */
package com.calvodex.erp.server.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.authentication.PAM;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.erp.server.scheduler.GatheringTestSupport;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.testutil.WebConsole;
import java.net.http.HttpResponse;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.junit.After;
import org.junit.Test;

/** Console login (j_security_check through the login module EMPADAuthenticator) and the session it leaves. */
public class ConsoleLoginJobTest {
	/**
	 * Backing store of the mocked session: getAttribute reads it and setAttribute writes it, so
	 * the test sees whatever the login module stores.
	 */
	private final Map<String, Object> attributes = new ConcurrentHashMap<>();
	/**
	 * Address in 10.3.x.y, with each of the last two parts reduced modulo 250, giving each test
	 * instance its own activity rows.
	 */
	private final String clientIp = "10.3." + (System.nanoTime() % 250) + "." + (System.nanoTime() / 7 % 250);

	/**
	 * Each call makes a new request and session mock, but every session shares the attributes map.
	 */
	private HttpServletRequest request() {
		HttpSession session = mock(HttpSession.class);
		when(session.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.getArgument(0)));
		doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(session).setAttribute(anyString(), any());
		HttpServletRequest r = mock(HttpServletRequest.class);
		when(r.getSession()).thenReturn(session);
		// getSession with either boolean returns the same session, so the module's writes always
		// reach the map.
		when(r.getSession(any(Boolean.class))).thenReturn(session);
		when(r.getRequestURI()).thenReturn("/j_security_check");
		when(r.getLocale()).thenReturn(Locale.US);
		// Host and address both return clientIp, the value the activity rows are queried and
		// deleted by.
		when(r.getRemoteHost()).thenReturn(clientIp);
		when(r.getRemoteAddr()).thenReturn(clientIp);
		return r;
	}

	private DataObject activity() throws Exception {
		// Reads the activity rows whose CLIENT_IP equals this instance's address.
		return CommonUtil.getPersistence().get("ERPHDTActivityDetails", new Criteria(Column.getColumn("ERPHDTActivityDetails", "CLIENT_IP"), clientIp, 0));
	}

	@After
	public void dropActivity() throws Exception {
		// Runs after each test, so one test's login rows never count in another's size check.
		DataAccess.delete(new Criteria(Column.getColumn("ERPHDTActivityDetails", "CLIENT_IP"), clientIp, 0));
	}

	@Test
	public void adminLogsInAndGetsSession() throws Exception {
		String ssoId = PAM.login(new EMPADAuthenticator(), request(), "admin", "admin", "ERP Authentication", "System");
		// The id PAM.login returns must also be stored in the session as JSESSIONIDSSO, and the
		// admin account's login id is 1.
		assertEquals(ssoId, attributes.get("JSESSIONIDSSO"));
		assertEquals(1L, attributes.get("AAA_LOGIN_ID"));
		assertEquals("ERP Authentication", attributes.get("AAA_DOMAINNAME"));
		assertNotNull(attributes.get("USER_LOCALE"));
		assertNotNull(attributes.get("ERP_AUTH_OBJ"));
		assertEquals(1, activity().size("ERPHDTActivityDetails"));
		assertEquals(1L, activity().getFirstRow("ERPHDTActivityDetails").get("LOGIN_ID"));
	}

	@Test
	public void wrongPasswordIsRefusedAndAudited() throws Exception {
		try {
			PAM.login(new EMPADAuthenticator(), request(), "admin", "not-the-password", "ERP Authentication", "System");
			fail("a wrong password must not log in");
		} catch (LoginException expected) {
		}
		// A refused login leaves no auth object in the session, yet one activity row records the
		// attempt under the typed name.
		assertEquals(null, attributes.get("ERP_AUTH_OBJ"));
		assertEquals(1, activity().size("ERPHDTActivityDetails"));
		assertEquals("admin", activity().getFirstRow("ERPHDTActivityDetails").get("TECHNICIAN_NAME"));
	}

	@Test
	public void domainUserWithoutReachableDomainIsRefused() throws Exception {
		try {
			PAM.login(new EMPADAuthenticator(), request(), "jdoe@corp.example", "secret", "ERP Authentication", "System");
			fail("no domain controller answers here, so a domain login must fail");
		} catch (LoginException expected) {
		}
		assertEquals(null, attributes.get("ERP_AUTH_OBJ"));
	}

	/**
	 * In a browser: "/" shows the login page; its form (j_username, j_password, domainName) posted to j_security_check
	 * refuses a wrong password on the login page with the login module's message, and with admin/admin lands on the
	 * home page. (Until an organization exists the program shows its organization settings instead, so one is added.)
	 */
	@Test
	public void loginPageFormLandsOnHomePage() throws Exception {
		// An organization must exist, or login lands on the organization settings instead of the
		// home page; it is dropped in finally.
		Long orgId = GatheringTestSupport.newOrg();
		try {
			WebConsole browser = new WebConsole();
			String page = browser.get("/").body();
			assertTrue(page, page.contains("action=\"/j_security_check\"") && page.contains("name=\"j_username\"")
					&& page.contains("name=\"j_password\"") && page.contains("name=\"domainName\""));
			String refused = browser.post("/j_security_check", "j_username", "admin", "j_password", "wrong", "domainName", "ERP Authentication").body();
			// The refused page shows the login module's message key and offers the password field
			// again.
			assertTrue(refused, refused.contains("erp.login.authentication_error_invalid_loginName_or_password") && refused.contains("name=\"j_password\""));
			HttpResponse<String> home = browser.post("/j_security_check", "j_username", "admin", "j_password", "admin", "domainName", "ERP Authentication");
			// The posts follow redirects, so the final URI path shows where login landed.
			assertEquals("/Home.do", home.uri().getPath());
			assertTrue(home.body(), home.body().contains("<h1>homePage</h1>"));
			// The browser keeps its session, so "/" now serves the home page.
			assertTrue(browser.get("/").body().contains("<h1>homePage</h1>"));
		} finally {
			GatheringTestSupport.dropOrg(orgId);
			DataAccess.delete(new Criteria(Column.getColumn("ERPHDTActivityDetails", "CLIENT_IP"), "127.0.0.1", 0));
		}
	}
}
