package com.calvodex.erp.server.security;

import javax.servlet.http.HttpServletResponse;

/**
 * Security settings of the web client. setHeader adds the browser security headers to every
 * response: no framing by other sites, no content type sniffing, the browser XSS filter in block
 * mode, and no referrer sent to other origins.
 */
public class SecurityManager {

	private static volatile SecurityManager instance = null;

	private SecurityManager() {

	}

	public static SecurityManager getInstance() {
		if (instance == null) {
			synchronized (SecurityManager.class) {
				if (instance == null) {
					instance = new SecurityManager();
				}
			}
		}
		return instance;
	}

	public static void setHeader(HttpServletResponse response) {
		response.setHeader("X-Frame-Options", "SAMEORIGIN");
		response.setHeader("X-Content-Type-Options", "nosniff");
		response.setHeader("X-XSS-Protection", "1; mode=block");
		response.setHeader("Referrer-Policy", "same-origin");
	}
}
