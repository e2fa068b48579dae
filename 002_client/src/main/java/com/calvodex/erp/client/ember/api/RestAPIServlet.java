package com.calvodex.erp.client.ember.api;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hands every request under /exchange/api/* to RestAPIHandler, and answers with the code it returns
 * when the mapped method wrote nothing.
 */
public class RestAPIServlet extends HttpServlet {
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		int errCode = RestAPIHandler.getInstance().execute(request, response);
		if(errCode != HttpServletResponse.SC_OK && !response.isCommitted()) {
			response.sendError(errCode);
		}
	}
}
