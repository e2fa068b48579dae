/*
 * Prepares the login page and returns the name of the view to show: "demoLogin" under a demo
 * license, otherwise "loginPage". It tells the page, through a request attribute, whether the
 * default admin password has been changed, and stores the default org id in the session as a
 * string. It also writes the theme, the exceeded-license flag, the time zone of user 1 and the
 * server's time zone name and offset into the servlet context. A single shared instance is created
 * lazily through double-checked locking.
 */
package com.calvodex.erp.client;

import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.Date;
import java.util.TimeZone;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoginAction{
    /**
     * The field is volatile so that a thread passing the unlocked null check in getInstance sees a
     * fully built object.
     */
    private static volatile LoginAction instance = null;
    public static LoginAction getInstance() {
        if (instance == null) {
            synchronized (LoginAction.class) {
                // The check is repeated under the lock so that two threads that both saw null do
                // not create two instances.
                if (instance == null) {
                    instance = new LoginAction();
                }
            }
        }
        return instance;
    }
    
    public String execute(HttpServletRequest request, HttpServletResponse response)throws Exception
    {
    	String forward = new String("loginPage");
    	boolean isDemo = LicenseUtil.isDemo();
    	if (isDemo) {
    	    forward = new String("demoLogin");
    	}
        // The value is a string rather than a boolean, so the page reads the text "true" or
        // "false".
        String isPasswordChanged = "false";
        if(ForcePasswordResetHandler.isDefaultAdminPasswordChanged()){
            isPasswordChanged = "true";
        }
        request.setAttribute("isPasswordChanged", isPasswordChanged);
        HttpSession session = request.getSession();
        Long defaultOrgId = OrgSettingsUtil.getDefaultOrgId();
        String defaultOrgIdStr = null;
        if(defaultOrgId != null) {
            defaultOrgIdStr = defaultOrgId.toString();    
        }
        // This is null when no default org id exists, and the Servlet API treats setting a null
        // attribute as removing it.
        session.setAttribute("orgId",defaultOrgIdStr);
        // Context attributes are shared by every session, so each login visit overwrites what all
        // users see.
        ServletContext context = session.getServletContext();
        String selectedTheme= CommonUtil.getSymParameter("THEME");
        context.setAttribute("selectedTheme", selectedTheme);
        String exceededLicense=CommonUtil.getSymParameter("EXCEEDED_LICENSE");
        context.setAttribute("exceededLicense", exceededLicense);
        // The time zone is read from the personal settings of user id 1, whoever is logging in.
        String selectedTimeZone=CommonUtil.getERPUsersPersonal(1L, "TIMEZONE");
        context.setAttribute("selectedTimeZone",selectedTimeZone);
        TimeZone timeZone = TimeZone.getDefault();
        String serverTimeZoneID = null;
        // The short name follows the current instant, so a zone that observes daylight saving
        // shows its daylight name only while daylight time is in effect.
        if (timeZone.inDaylightTime(new Date())) {
            serverTimeZoneID = timeZone.getDisplayName(true, TimeZone.SHORT);
        }
        else {
            serverTimeZoneID = timeZone.getDisplayName(false, TimeZone.SHORT);
        }
        context.setAttribute("serverTimeZoneID",serverTimeZoneID);
        // The offset is in milliseconds for the current instant, daylight shift included, and is
        // stored as a boxed Integer.
        context.setAttribute("serverTimeZoneOffset",TimeZone.getDefault().getOffset(System.currentTimeMillis()));
        return forward;
    }
}
