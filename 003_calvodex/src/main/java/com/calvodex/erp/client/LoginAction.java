/*
 * Prepares the login page: it chooses the forward by license mode and puts the password-changed
 * flag on the request and the default organization ID on the session. It then copies the theme,
 * license and time zone settings, plus the server's current time zone name and offset, onto the
 * servlet context.
 */
package com.calvodex.erp.client;

import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.Date;
import java.util.TimeZone;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LoginAction extends Action
{
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String forward = new String("loginPage");
		boolean isDemo = LicenseUtil.isDemo();		
		// Demo installations use the "demoLogin" forward instead of "loginPage".
		if(isDemo)
		{
			forward = new String("demoLogin");
		}
		String isPasswordChanged = (String) CommonUtil.getSymParameter("IS_PASSWORD_CHANGED");
		request.setAttribute("isPasswordChanged",isPasswordChanged);
		HttpSession session = request.getSession();		
		Long defaultOrgId = OrgSettingsUtil.getDefaultOrgId();
		String defaultOrgIdStr=null;
		if(defaultOrgId!=null)
		{
			defaultOrgIdStr = defaultOrgId.toString();
		}
		// With no default organization, a null value is set, which under the servlet API removes
		// any earlier orgId.
		session.setAttribute("orgId",defaultOrgIdStr);
		
		// Context attributes are shared by every session, so each login rewrites them for all
		// users.
		ServletContext context = session.getServletContext();
		String selectedTheme = (String)CommonUtil.getSymParameter("THEME");
		context.setAttribute("selectedTheme",selectedTheme);		
		String exceededLicense = (String)CommonUtil.getSymParameter("EXCEEDED_LICENSE");
		context.setAttribute("exceededLicense",exceededLicense);	
		String selectedTimeZone = (String)CommonUtil.getSymParameter("TIMEZONE");
		context.setAttribute("selectedTimeZone",selectedTimeZone);
		
		TimeZone timeZone = TimeZone.getDefault();
		String serverTimeZoneID = null;
		// Picks the daylight-saving short name only while daylight time is in effect now.
		if(timeZone.inDaylightTime(new Date()))
		{	
			serverTimeZoneID = timeZone.getDisplayName(true, TimeZone.SHORT);
		}
		else
		{	
			serverTimeZoneID = timeZone.getDisplayName(false, TimeZone.SHORT);
		}							
		context.setAttribute("serverTimeZoneID",serverTimeZoneID);
		
		// Offset is in milliseconds and includes any current daylight shift, e.g. UTC+5:30 gives
		// 19800000.
		context.setAttribute("serverTimeZoneOffset",TimeZone.getDefault().getOffset(System.currentTimeMillis()));
				
		return mapping.findForward(forward);
	}
}
