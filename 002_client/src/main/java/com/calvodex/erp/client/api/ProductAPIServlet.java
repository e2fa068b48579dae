package com.calvodex.erp.client.api;

import com.calvodex.ads.fw.api.RestAPIUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the APIs under /RestAPI/<Name> that RestAPIFilter lets through. The API's row (ADSProductAPIs, by the
 * request path) names the handler class (API_NAME), whose getInstance() answers; the parameter operation names
 * its method(request, response), else execute or unspecified. A failure goes back to RestAPIFilter as its code.
 */
public class ProductAPIServlet extends HttpServlet {
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		try {
			String uri = request.getRequestURI().replaceFirst(request.getContextPath(), "");
			Class clas = Class.forName(RestAPIUtil.getAPIDetails(uri, null).getString("API_NAME"));
			Object handler = clas.getMethod("getInstance").invoke(null);
			for (String name : new String[] {request.getParameter("operation"), "execute", "unspecified"}) {
				Method method;
				try {
					method = clas.getMethod(String.valueOf(name), HttpServletRequest.class, HttpServletResponse.class);
				} catch (NoSuchMethodException e) {
					continue;
				}
				// "result": the answer is in the request attribute RESPONSE, which the API response page writes;
				// "page": the API's own page, /jsp/common/<Name>.jsp, writes its request attributes
				Object forward = method.invoke(handler, request, response);
				if ("result".equals(forward) && !response.isCommitted()) {
					request.getRequestDispatcher("/RestAPIResponse.do").forward(request, response);
				} else if ("page".equals(forward) && !response.isCommitted()) {
					request.getRequestDispatcher("/jsp/common/" + clas.getSimpleName() + ".jsp").forward(request, response);
				}
				return;
			}
			throw new Exception("00000006");
		} catch (Exception e) {
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			throw new ServletException(cause.getMessage(), cause);
		}
	}
}
