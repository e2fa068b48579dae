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

/**
 * <p/>
 * This filter checks for the Audit Module configuration.
 * 1. To check for The Audit site Configuration
 * 2. To forward the request to some other page if Audit Module is not
 * configured
 * </p>
 */
public class ServerConfigFilter implements Filter {
    /**
     * <p/>
     * contans the reference for RequestDispatcher object to forward the
     * request to other resource
     * </p>
     */
    private RequestDispatcher root = null;
    /**
     * <p/>
     * contains the reference for FilterConfig object to retrieve servlet
     * (web.xml) init parameters.
     * </p>
     */
    private FilterConfig config = null;
    /**
     * <p/>
     * contains the forward action
     * </p>
     */
    private String forward = null;

    /**
     * <p/>
     * This method is used to get all the init parameters.
     * </p>
     *
     * @param filterconfig an objet of FilterConfig(contains all the filter
     *        init parameters)
     */
    public void init(FilterConfig filterconfig) {
        config = filterconfig;
        forward = filterconfig.getInitParameter("forward"); //No I18N
    }

    /**
     * <p/>
     * This method is used to destroy the filter.
     * </p>
     */
    public void destroy() {
        root = null;
    }

    /**
     * <p/>
     * This method is to forward the request to another resource if an audit
     * page is requested while no organization has the audit module
     * configured.
     * </p>
     *
     * @param servletrequest HttpServletRequest object from which request
     *        parameters are retrieved.
     * @param servletresponse HttpServletResponse object in which response
     *        parameters are set.
     * @param filterchain FilterChain object to forward request & response to
     *        next filters.
     */
    public void doFilter(ServletRequest servletrequest, ServletResponse servletresponse, FilterChain filterchain) throws IOException, ServletException {
        String path = "";
        String url = "";

        try {

            // Checked on every request, including ones no rule below applies to.
            boolean isAuditConfigured = EventLogServerDBHandler.isAnyOneOrgConfigured();

            path = ((HttpServletRequest) servletrequest).getServletPath();

            // checking the audit site configuration
            url = ((HttpServletRequest) servletrequest).getQueryString();
            if (url == null) {
                url = "";
            }

            boolean allow = true;
            // Audit pages are blocked only when no organization has audit configured. Alerts and
            // ArchiveAction count as audit pages when "audit" appears anywhere in the query, e.g.
            // "type=audit".
            if ((path.equals("/Audit.do") || (path.equals("/Alerts.do") && url.contains("audit")) || (path.equals("/ArchiveAction.do") && url.contains("audit")) || path.equals("/AuditAction.do") || path.equals("/AuditIndex.do")) && !isAuditConfigured) {
                allow = false;
            }
            // The monitor header request is blocked under the same condition.
            if ((path.equals("/MonitorAction.do") && url.contains("methodToCall=getMonitorHeader")) && !isAuditConfigured) {
                allow = false;
            }
            if (allow) {
                filterchain.doFilter(servletrequest, servletresponse);
            } else {

                if (root == null) {
                    // The dispatcher for the "forward" init parameter is created once and reused
                    // for later requests.
                    root = config.getServletContext().getRequestDispatcher(forward);
                }

                // forward needs an uncommitted response, so a committed one gets the page included
                // instead.
                if (servletresponse.isCommitted()) {
                    root.include(servletrequest, servletresponse);
                } else {
                    root.forward(servletrequest, servletresponse);
                }

            }

        } catch (Exception e) {
            // Errors are printed and passed on to the container.
            e.printStackTrace();
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            if (e instanceof ServletException) {
                throw (ServletException) e;
            }
            throw new ServletException(e);
        }
    }

}
