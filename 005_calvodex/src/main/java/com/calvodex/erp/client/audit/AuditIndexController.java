/*
 * Tiles controller that, before the audit index tile renders, loads the organization-based audit
 * report hierarchy keyed by Long and exposes it as the reportsHierarchy request attribute.
 */
package com.calvodex.erp.client.audit;

import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class AuditIndexController implements Controller
{
    public void execute(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) 
    {
        ResourceBundleMgr.getInstance().getBundle(request);
        // getSession() creates a session when none exists yet.
        request.getSession();
        
        Map<Long, Map<String, Object>> reportsHierarchy = AuditCategoryHandler.getOrgBasedReportsHierarchy("Audit");
        request.setAttribute("reportsHierarchy", reportsHierarchy);
    }

    /**
     * perform does nothing; all the work is in execute.
     */
    @Override
    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
    }

}
