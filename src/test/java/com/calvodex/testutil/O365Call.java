/*
 * Turns a call into a mocked servlet request and response and signs in, by default as admin
 * through PAM on every call. It then invokes the named Struts method reflectively and returns what
 * it wrote. The credential is set before the invocation and flushed afterwards. The result is the
 * writer's text followed by the output stream's bytes.
 */
package com.calvodex.testutil;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PAM;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.erp.server.authentication.EMPADAuthenticator;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/** Calls an Office 365 DispatchAction method (/o365/RestAPI/WC/<Action>?operation=<method>) as the signed-in admin (or another user). */
public final class O365Call {
	private O365Call() { }

	/**
	 * Logs in as admin/admin through EMPADAuthenticator, using a mocked login request from
	 * 127.0.0.1. Each call logs in again.
	 */
	public static Credential admin() throws Exception {
		com.adventnet.mfw.Starter.initialize(); // server.home/server.dir, persistence, task engine: as the host brings them up
		HttpServletRequest login = mock(HttpServletRequest.class);
		HttpSession session = mock(HttpSession.class);
		when(login.getSession()).thenReturn(session);
		// Both getSession forms return the same mocked session.
		when(login.getSession(any(Boolean.class))).thenReturn(session);
		when(login.getRemoteAddr()).thenReturn("127.0.0.1");
		when(login.getRemoteHost()).thenReturn("127.0.0.1");
		when(login.getLocale()).thenReturn(Locale.US);
		return PAM.getCredential(PAM.login(new EMPADAuthenticator(), login, "admin", "admin", "ERP Authentication", "System"));
	}

	/** The response text (or written bytes, as UTF-8) of action.method with the given parameters (name, value, ...). */
	public static String call(DispatchAction action, String method, String... kv) throws Exception {
		return new String(bytes(action, method, kv), "UTF-8");
	}

	/** As call, signed in as the given user. */
	public static String call(Credential user, DispatchAction action, String method, String... kv) throws Exception {
		return new String(bytes(user, action, method, kv), "UTF-8");
	}

	/** The response of action.method as bytes (its text, then its written bytes): an exported file, e.g. a PDF. */
	public static byte[] bytes(DispatchAction action, String method, String... kv) throws Exception {
		// Each call signs in as admin afresh through admin().
		return bytes(admin(), action, method, kv);
	}

	private static byte[] bytes(Credential user, DispatchAction action, String method, String... kv) throws Exception {
		Map<String, String> params = new HashMap<>();
		// Reads the arguments as name-value pairs. A trailing name without a value is ignored, and
		// a repeated name keeps its last value.
		for (int i = 0; i + 1 < kv.length; i += 2) params.put(kv[i], kv[i + 1]);
		Map<String, Object> attributes = new HashMap<>();
		HttpServletRequest r = mock(HttpServletRequest.class);
		HttpSession session = mock(HttpSession.class);
		when(r.getSession()).thenReturn(session);
		when(r.getSession(any(Boolean.class))).thenReturn(session);
		when(r.getParameter(anyString())).thenAnswer(i -> params.get(i.getArgument(0)));
		when(r.getParameterNames()).thenAnswer(i -> Collections.enumeration(params.keySet()));
		// The attributes map lets values set by setAttribute be read back with getAttribute during
		// the call.
		when(r.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.getArgument(0)));
		doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(r).setAttribute(anyString(), any());
		// The request URI ends in the action's simple class name, for example
		// /o365/RestAPI/WC/TasksAction.
		when(r.getRequestURI()).thenReturn("/o365/RestAPI/WC/" + action.getClass().getSimpleName());
		when(r.getLocale()).thenReturn(Locale.US);
		when(r.getRemoteAddr()).thenReturn("127.0.0.1");
		HttpServletResponse resp = mock(HttpServletResponse.class);
		StringWriter out = new StringWriter();
		when(resp.getWriter()).thenReturn(new PrintWriter(out, true));
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		// Only write(int) is overridden. OutputStream's bulk writes fall back to it byte by byte,
		// so every write lands in the buffer.
		when(resp.getOutputStream()).thenReturn(new javax.servlet.ServletOutputStream() {
			@Override public void write(int b) { bytes.write(b); }
			@Override public boolean isReady() { return true; }
			@Override public void setWriteListener(javax.servlet.WriteListener l) { }
		});
		AuthUtil.setUserCredential(user);
		// Only the AuthUtil credential is flushed in the finally block; the HDT auth object set
		// here stays in place.
		HDTAuthHandler.setAuthObject(new HDTAuthObject(user.getUserId()));
		try {
			// The method must be public and have the Struts action signature, or getMethod throws
			// NoSuchMethodException. Exceptions it throws arrive wrapped in
			// InvocationTargetException.
			Method m = action.getClass().getMethod(method, ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class);
			m.invoke(action, mock(ActionMapping.class), null, r, resp);
		} finally {
			AuthUtil.flushCredentials();
		}
		java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
		// The writer's text comes first and the stream's bytes follow. A method that uses both
		// therefore yields both, concatenated.
		all.write(out.toString().getBytes("UTF-8"));
		bytes.writeTo(all);
		return all.toByteArray();
	}
}
