/*
 * Sends requests for the older audit and report pages to the single-page client. Other requests
 * pass on unless they need audit data that no organization has yet. Audit, AuditAction,
 * AuditIndex, and Alerts or ArchiveAction with "audit" in the query string are redirected to the
 * audit view, and index.do with "reports" in the query goes to the email traffic report view. The
 * monitor header call is forwarded to the page in the forward init parameter while no organization
 * is configured for audit; the dispatcher for it is created once and reused.
 */
package com.calvodex.erp.client.filter;

import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServerConfigFilter implements Filter
{
    private RequestDispatcher root = null;
    private FilterConfig config = null;
    private String forward = null;
    
    public void init(FilterConfig filterConfig){
        config = filterConfig;
        forward = filterConfig.getInitParameter("forward");
    }
    
    public void destroy(){
        root = null;
    }
    
    
		
    public void doFilter(ServletRequest servletRequest ,ServletResponse servletResponse,FilterChain filterChain) throws IOException ,ServletException
    {
    	String path = "";
    	String url = "";
    	
        try
        {
        	 // The configuration check runs on every request before the path is known, so a
        	 // failure here turns any request into a ServletException.
        	 boolean isAuditConfigured = EventLogServerDBHandler.isAnyOneOrgConfigured();
            path = ((HttpServletRequest)servletRequest).getServletPath();
            // A missing query string becomes empty so the contains checks below never run on null.
            url = ((HttpServletRequest)servletRequest).getQueryString();
            if(url == null){
            	url = "";
            }
            // Requests are allowed by default, and only the checks below turn that off.
            boolean allow = true;
            // The query checks are plain substring tests, so for example ?tab=auditlog on
            // Alerts.do also matches.
            if(path.equals("/Audit.do") ||  
            		(path.equals("/Alerts.do") && url.contains("audit")) ||
            		(path.equals("/ArchiveAction.do") && url.contains("audit")) ||
            		path.equals("/AuditAction.do") || path.equals("/AuditIndex.do")){
            	((HttpServletResponse)servletResponse).sendRedirect("/exchange/index.html#/audit");
            	return;
            } else if(path.equals("/index.do") && url.contains("reports")){
            	((HttpServletResponse)servletResponse).sendRedirect("/exchange/index.html#/reports/index/Email Traffic");
            	return;
            }else if(path.equals("/Audit.do") ||
            		(path.equals("/Alerts.do") && url.contains("audit")) ||
            		(path.equals("/ArchiveAction.do") && url.contains("audit")) ||
            		path.equals("/AuditAction.do") || path.equals("/AuditIndex.do")){
            	((HttpServletResponse)servletResponse).sendRedirect("/exchange/index.html#/audit");
            	return;
            } else if(path.equals("/index.do") && url.contains("reports")){
            	((HttpServletResponse)servletResponse).sendRedirect("/exchange/index.html#/reports/index/Email Traffic");
            	return;
            }else if((path.equals("/Audit.do") ||  
            		(path.equals("/Alerts.do") && url.contains("audit")) ||
            		(path.equals("/ArchiveAction.do") && url.contains("audit")) ||
            		path.equals("/AuditAction.do") || path.equals("/AuditIndex.do")) && !isAuditConfigured){
            	allow = false;
            }
            // Only the monitor header call in MonitorAction.do is held back while no organization
            // is configured for audit.
            if(path.equals("/MonitorAction.do") && url.contains("methodToCall=getMonitorHeader") && !isAuditConfigured){
            	allow = false;
            }
            if(allow){
                filterChain.doFilter(servletRequest ,servletResponse);
                return;
            }
            else
            {
            	if(root == null)
                root = config.getServletContext().getRequestDispatcher(forward);
                
                // include is used once output is committed, because forward on a committed
                // response throws IllegalStateException.
                if(servletResponse.isCommitted()){
                    root.include(servletRequest,servletResponse);
                }
                else{
                    root.forward(servletRequest,servletResponse);
                }
                
            }
        }
        catch (Exception e)
        {
            // Every exception, including IOException and ServletException from the chain or the
            // dispatcher, is wrapped in a new ServletException.
            e.printStackTrace();
            throw new ServletException(e);
        }
    }
    
}
