/*
 * Stands up a mocked servlet session, logs a local user in through PAM with EMPADAuthenticator,
 * then drives /exchange/api/json routes through RestAPIHandler and captures what they write. The
 * constructor must run first: it initializes the host, wires the session's attribute calls to one
 * shared map and keeps the sign-on id that every call turns back into a credential. Every request
 * built here shares that one session, so attributes set while logging in stay visible to later
 * calls on the same instance.
 */
package com.calvodex.erp.client.ember.api;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.erp.server.authentication.EMPADAuthenticator;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** A console session of the seeded admin (logged in through the program's login module) calling /exchange/api/json routes. */
public class ApiSession {
	/**
	 * Backs the mocked session's get, set and remove attribute calls for the whole life of this
	 * instance.
	 */
	public final Map<String, Object> attributes = new ConcurrentHashMap<>();
	public final HttpSession session = mock(HttpSession.class);
	private final String ssoId;

	/**
	 * Holds one call's outcome: the status code from execute, the writer text trimmed, the raw
	 * output-stream bytes and the headers, where a repeated header name keeps only its last value.
	 */
	public static class Reply {
		public int code;
		public String body;
		public byte[] bytes;
		public Map<String, String> headers = new HashMap<>();
	}

	public ApiSession() throws Exception {
		this("admin", "admin");
	}

	/** A console session of the given local user. */
	public ApiSession(String user, String password) throws Exception {
		com.adventnet.mfw.Starter.initialize(); // server.home/server.dir, persistence, task engine: as the host brings them up
		when(session.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.getArgument(0)));
		// A null value removes the key instead of storing it, since ConcurrentHashMap rejects null
		// values and put would throw.
		doAnswer(i -> i.getArgument(1) == null ? attributes.remove(i.getArgument(0)) : attributes.put(i.getArgument(0), i.getArgument(1))).when(session).setAttribute(anyString(), any());
		doAnswer(i -> attributes.remove(i.getArgument(0))).when(session).removeAttribute(anyString());
		// The nanoTime suffix gives each instance its own session id.
		when(session.getId()).thenReturn("test-" + System.nanoTime());
		ServletContext context = mock(ServletContext.class);
		// Maps a web path under the host's erp webapp, e.g. "/x.json" becomes server.home +
		// "/webapps/erp/x.json"; with server.home unset the prefix is the text "null".
		when(context.getRealPath(anyString())).thenAnswer(i -> System.getProperty("server.home") + "/webapps/erp" + i.getArgument(0));
		when(session.getServletContext()).thenReturn(context);
		// The login request carries no parameters; user and password go to PAM.login directly, and
		// the returned sign-on id is kept for call.
		HttpServletRequest login = request("/j_security_check", new HashMap<>());
		ssoId = PAM.login(new EMPADAuthenticator(), login, user, password, "ERP Authentication", "System");
	}

	public HttpServletRequest request(String uri, Map<String, String> params) {
		HttpServletRequest r = mock(HttpServletRequest.class);
		Map<String, String[]> map = new HashMap<>();
		// Each parameter becomes a one-element array, the shape getParameterMap returns.
		params.forEach((k, v) -> map.put(k, new String[] {v}));
		Map<String, Object> requestAttributes = new HashMap<>();
		// Request attributes live in a map of their own, so they end with the request, unlike
		// session attributes.
		when(r.getAttribute(anyString())).thenAnswer(i -> requestAttributes.get(i.getArgument(0)));
		doAnswer(i -> requestAttributes.put(i.getArgument(0), i.getArgument(1))).when(r).setAttribute(anyString(), any());
		when(r.getRequestURI()).thenReturn(uri);
		when(r.getUserPrincipal()).thenReturn(() -> "admin");
		when(r.getRequestURL()).thenReturn(new StringBuffer("http://localhost:8181" + uri));
		when(r.getContextPath()).thenReturn("");
		when(r.getSession()).thenReturn(session);
		when(r.getSession(any(Boolean.class))).thenReturn(session);
		when(r.getParameter(anyString())).thenAnswer(i -> params.get(i.getArgument(0)));
		when(r.getParameterMap()).thenReturn(map);
		// thenAnswer builds a fresh enumeration on each call, so every caller starts at the first
		// name.
		when(r.getParameterNames()).thenAnswer(i -> java.util.Collections.enumeration(map.keySet()));
		when(r.getLocale()).thenReturn(Locale.US);
		when(r.getHeader("user-agent")).thenReturn("Mozilla/5.0");
		when(r.getRemoteHost()).thenReturn("127.0.0.1");
		when(r.getRemoteAddr()).thenReturn("127.0.0.1");
		when(r.getServerName()).thenReturn("localhost");
		when(r.getScheme()).thenReturn("http");
		when(r.getServerPort()).thenReturn(8181);
		return r;
	}

	/** GET/POST /exchange/api/json{path} through RestAPIHandler, as the host's servlet would route it. */
	public Reply call(String path, Map<String, String> params) throws Exception {
		HttpServletRequest r = request("/exchange/api/json" + path, params);
		Reply reply = new Reply();
		StringWriter body = new StringWriter();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		HttpServletResponse resp = mock(HttpServletResponse.class);
		when(resp.getWriter()).thenReturn(new PrintWriter(body, true));
		when(resp.getOutputStream()).thenReturn(new ServletOutputStream() {
			public void write(int b) { bytes.write(b); }
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener l) { }
		});
		doAnswer(i -> reply.headers.put(i.getArgument(0), i.getArgument(1))).when(resp).setHeader(anyString(), anyString());
		doAnswer(i -> reply.headers.put(i.getArgument(0), i.getArgument(1))).when(resp).addHeader(anyString(), anyString());
		// The credential is set just before execute and flushed in finally, so a call that throws
		// leaves none behind for the next call.
		AuthUtil.setUserCredential(PAM.getCredential(ssoId));
		try {
			reply.code = RestAPIHandler.getInstance().execute(r, resp);
		} finally {
			AuthUtil.flushCredentials();
		}
		reply.body = body.toString().trim();
		reply.bytes = bytes.toByteArray();
		return reply;
	}

	public static Map<String, String> params(String... kv) {
		Map<String, String> m = new HashMap<>();
		// Pairs are read two at a time and a trailing key without a value is dropped, e.g.
		// params("a", "1", "b") gives {a=1}; no arguments give an empty map.
		for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}
}
