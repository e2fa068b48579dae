/*
 * A servlet filter that publishes UI settings on each request before passing it down the chain. It
 * sets a request attribute saying whether the default admin password has changed and puts the
 * default organization id in the session. It also puts the theme, the license-overrun value, a
 * stored time zone and the server's time zone name and offset in the servlet context. Those
 * context values are shared by all sessions, so each request overwrites them with current values.
 */
package com.calvodex.erp.server.adsimpl;

import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ProductSettings implements Filter
{
	 public void init(FilterConfig filterconfig)
	 {
		 
	 }
	 public void doFilter(ServletRequest servletRequest , ServletResponse servletResponse , FilterChain filterChain)throws IOException , ServletException
	 {
		HttpServletRequest request = (HttpServletRequest)servletRequest;
		String isPasswordChanged = "false";
		if(ForcePasswordResetHandler.isDefaultAdminPasswordChanged())
		{
			isPasswordChanged = "true";
		}
		// Stored as the string "true" or "false", not as a Boolean.
		request.setAttribute("isPasswordChanged",isPasswordChanged);

		// getSession creates a session if none exists, so every filtered request ends up with one.
		// orgId is set to null when there is no default organization.
		HttpSession session = request.getSession();
		Long defaultOrgId = OrgSettingsUtil.getDefaultOrgId();
		String defaultOrgIdStr = null;
		
		if (defaultOrgId != null)
		{
			defaultOrgIdStr = defaultOrgId.toString();
		}
		
		session.setAttribute("orgId", defaultOrgIdStr);
		
		ServletContext context = session.getServletContext();
		
		String selectedTheme = CommonUtil.getSymParameter("THEME");
		context.setAttribute("selectedTheme",selectedTheme);
		
		String exceededLicense = CommonUtil.getSymParameter("EXCEEDED_LICENSE");
		context.setAttribute("exceededLicense", exceededLicense);
		
		// Reads TIMEZONE for the fixed id 1, not for the user making the request.
		String selectedTimeZone = CommonUtil.getERPUsersPersonal(Long.valueOf(1), "TIMEZONE");
		context.setAttribute("selectedTimeZone", selectedTimeZone);
		TimeZone timeZone = TimeZone.getDefault();
		String serverTimeZoneID = null;
		// The short name follows daylight saving at the moment of the request. The offset below is
		// in milliseconds and also includes any daylight saving then in effect.
		if (timeZone.inDaylightTime(new Date()))
		{
			serverTimeZoneID = timeZone.getDisplayName(true, TimeZone.SHORT); 
		}
		else
		{
			serverTimeZoneID = timeZone.getDisplayName(false, TimeZone.SHORT);
		}
		context.setAttribute("serverTimeZoneID", serverTimeZoneID);
		context.setAttribute("serverTimeZoneOffset",TimeZone.getDefault().getOffset(System.currentTimeMillis()));
		
		filterChain.doFilter(servletRequest, servletResponse);
	 }
	 public void destroy()
	 {
		 
	 }			
}
