package com.calvodex.erp.client.filter;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.erp.server.util.CommonUtil;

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
 * This filter checks for the organization settings.
 * 1. To check for any organizations present in the organization table
 * 2. To forward the request to the configured forward page (if any organization
 * not found)
 * </p>
 */

public class OrgSettingsFilter implements Filter {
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
        // The "forward" parameter must be set. It is both the dispatch target and the text
        // searched by the contains test.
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
     * This method is to forward the request to another resource if the request
     * found no data in the organization table (no organization present).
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

        try {

            // The Organizations table is read on every request that passes through this filter.
            DataObject dataObject = CommonUtil.getPersistence().get("Organizations", (Criteria) null); //No I18N

            int size = dataObject.size("Organizations"); //No I18N

            path = ((HttpServletRequest) servletrequest).getServletPath();

            boolean allow = false;
            String forwardPage = null;

            // Login, logout, licence, API and SSO paths always pass, even with no organization.
            if (path.equals("/Login.do") || path.equals("/Logout.do") || path.equals("/UpgradeLicense.do") || path.equals("/RestAPIResponse.do") || path.equals("/JumpToAction.do") || path.equals("/instantFeedback.do") || path.equals("/SSOutAction.do") || path.equals("/AppsHome.do")) { //No I18N
                allow = true;

            } else if (size > 0 || forward.contains(path)) {
                allow = true;
            } else {
                forwardPage = forward;
            }

            if (allow) {
                filterchain.doFilter(servletrequest, servletresponse);
            } else {

                // no organization present: forward to the configured page
                if (root == null) {
                    root = config.getServletContext().getRequestDispatcher(forwardPage);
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
            // Errors are printed and passed on to the container as a ServletException.
            e.printStackTrace();
            throw new ServletException(e);
        }
    }
}
