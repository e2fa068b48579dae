package com.calvodex.testutil;

import com.adventnet.mfw.Starter;
import java.lang.reflect.Method;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import javax.servlet.ServletContext;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/** A browser on the console: the web layer served as the host serves it (once per test JVM, on a free port), with its own cookies. */
public class WebConsole {
	private static int port;
	private static Tomcat tomcat;
	private final CookieManager cookies = new CookieManager();
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NORMAL).build();

	public WebConsole() throws Exception {
		synchronized (WebConsole.class) {
			if (port == 0) {
				try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
				System.setProperty("http.port", String.valueOf(port));
				Starter.initialize();
				Method web = Starter.class.getDeclaredMethod("startWeb");
				web.setAccessible(true);
				tomcat = (Tomcat) web.invoke(null);
			}
		}
	}

	/** The console's servlet context (the program keeps some settings there, e.g. IS_PRODUCT_INTEGRATED). */
	public static ServletContext servletContext() {
		return ((Context) tomcat.getHost().findChild("")).getServletContext();
	}

	/** The value of a cookie this browser holds, or null. */
	public String cookie(String name) {
		for (HttpCookie c : cookies.getCookieStore().get(URI.create(url("/")))) if (c.getName().equals(name)) return c.getValue();
		return null;
	}

	/** Gives this browser a cookie for the console, as another product on the same host would. */
	public void setCookie(String name, String value) {
		HttpCookie c = new HttpCookie(name, value);
		c.setPath("/");
		c.setVersion(0);
		cookies.getCookieStore().add(URI.create(url("/")), c);
	}

	public String url(String path) {
		return "http://localhost:" + port + path;
	}

	public HttpResponse<String> get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(url(path))).GET().build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Posts a form (name, value, ...) as a browser does. */
	public HttpResponse<String> post(String path, String... kv) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			if (form.length() > 0) form.append('&');
			form.append(URLEncoder.encode(kv[i], StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		}
		return client.send(HttpRequest.newBuilder(URI.create(url(path))).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Posts a file as a browser's upload form does (multipart/form-data, one file field). */
	public HttpResponse<String> upload(String path, String field, String fileName, byte[] content) throws Exception {
		String boundary = "----t" + System.nanoTime();
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return client.send(HttpRequest.newBuilder(URI.create(url(path))).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Opens the console, which asks for the login form, and logs in. The answer is the page the login lands on. */
	public HttpResponse<String> login(String user, String password) throws Exception {
		get("/");
		return post("/j_security_check", "j_username", user, "j_password", password);
	}
}
