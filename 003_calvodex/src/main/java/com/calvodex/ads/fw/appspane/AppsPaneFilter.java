/*
 * Servlet filter that routes requests into the single-console apps pane. On each request it puts
 * the redirect path on the request and checks two things: whether this product is the parent app
 * or is integrated with it, and whether single console is on. If both hold, the first root or .do
 * request of a session is redirected to the configured home page, and the requested URL is kept in
 * the session as completeURL for AppsPaneAction; a logout URL clears the loaded markers. Otherwise
 * AppsHome.do requests without RELOAD are dispatched straight to the redirect path.
 */
package com.calvodex.ads.fw.appspane;

import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AppsPaneFilter implements Filter {
	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * Saved by init; REDIRECT_URL, HOMEPAGE_URL, EXCLUDE_URL_PATTERN and LOGOUT_URL are read from
	 * it on each request.
	 */
	private FilterConfig config = null;

	public void destroy() {

	}

	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain fc)
			throws IOException, ServletException {
		String redirect = null;
		String homePage = null;
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		HttpSession session = request.getSession();
		try {
			String contextPath = request.getContextPath() != null ? request
					.getContextPath() : "";
			String uri = request.getRequestURI();
			String parentAppName = AppsPaneHandler.getParentApp();
			String productName = CommonUtil.getProductName();
			redirect = config.getInitParameter("REDIRECT_URL");
			homePage = config.getInitParameter("HOMEPAGE_URL");
			// Stored for AppsPaneAction, which appends it to this server's base URL; context /ads
			// with REDIRECT_URL home.do gives /ads/home.do.
			request.setAttribute("redirect_url",
					contextPath + "/" + redirect);
			Boolean isSingleConsoleEnabled = AppsPaneHandler
					.isSingleConsoleEnabled();
			boolean isIntegrated = false;

			if (productName.equals(parentAppName)) {
				isIntegrated = true;
			} else {
				isIntegrated = CommonUtil.isProductIntegrated(parentAppName);
			}
			// Strips the context path so the checks below see app-relative paths, e.g.
			// /ads/Login.do becomes /Login.do; String.replace removes every occurrence, not just
			// the prefix.
			uri = uri.replace(contextPath, "");
			if (isIntegrated && isSingleConsoleEnabled) {
				String excludedURLs = config.getInitParameter("EXCLUDE_URL_PATTERN");
				// Pattern.matches needs the regex to match the whole relative URI, not only part
				// of it.
				if (excludedURLs != null && Pattern.matches(excludedURLs, uri)) {
					fc.doFilter(servletRequest, servletResponse);
					return;
				}
				// Any URI containing the logout path clears both the cookie and the session
				// marker, so the next session is sent to the apps pane again.
				if (uri.indexOf(config.getInitParameter("LOGOUT_URL")) != -1) {
					CommonUtil.removeCookie(request, response,
							"APPS_PANE_LOADED");
					session.removeAttribute("IS_APPS_PANE_LOADED");
					fc.doFilter(request, response);
					return;
				} else if (uri.equals("/") || uri.contains(".do")) {
					String appsPaneLoaded = "false";
					String isAppsPaneLoaded = "false";
					if (CommonUtil.getCookie(request, "APPS_PANE_LOADED") != null) {
						appsPaneLoaded = CommonUtil.getCookie(request,
								"APPS_PANE_LOADED");
					}
					if ((String) session
							.getAttribute("IS_APPS_PANE_LOADED") != null) {
						isAppsPaneLoaded = (String) session
								.getAttribute("IS_APPS_PANE_LOADED");

					}
					// The query string is kept so the page first asked for can be restored with
					// its parameters.
					StringBuffer requestURL = request.getRequestURL();
					String queryString = request.getQueryString();
					String completeUrl;
					if (queryString == null) {
						completeUrl = requestURL.toString();
					} else {
						completeUrl = requestURL.append('?')
								.append(queryString).toString();
					}
					// Redirects only when neither the cookie nor the session marks the pane as
					// loaded; both are set before redirecting, so later requests in this session
					// pass through to the chain.
					if ("false".equals(appsPaneLoaded)
							&& "false".equals(isAppsPaneLoaded)) {
						session.setAttribute("IS_APPS_PANE_LOADED", "true");
						CommonUtil.setCookie(response, "APPS_PANE_LOADED",
								"true");
						session.setAttribute("completeURL", completeUrl);
						response.sendRedirect(contextPath + homePage);
						return;
					}
				}
			} else {
				String reload = request.getParameter("RELOAD") != null ? request
						.getParameter("RELOAD") : "false";
				if (uri.contains("AppsHome.do")
						&& "false".equalsIgnoreCase(reload)) {
					// Outside single console, the redirect path is served directly; include is
					// used once the response is committed because forward is not allowed then.
					RequestDispatcher rqtDispatcher = request
							.getRequestDispatcher(redirect);
					if (response.isCommitted())
						rqtDispatcher.include(request, response);
					else
						rqtDispatcher.forward(request, response);
					return;
				}
			}
		} catch (Exception e) {
			// Errors are logged and the request still continues down the chain below.
			out.log(Level.INFO,
					"Exception in AppsPaneFilter: doFilter()" + e.getMessage());
		}
		fc.doFilter(request, response);
	}

	public void init(FilterConfig filterconfig) {
		config = filterconfig;
	}
}
