package com.calvodex.erp.client.filter;

import com.calvodex.erp.client.tracker.UrlClicksHandler;
import com.calvodex.erp.server.metrack.URLTrackHandler;
import com.calvodex.o365.server.metrack.METrackHandler;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * <p/>
 * This filter handles the url clicks tracking and the usage tracking of reports (which also writes the technician
 * audit of report views, runs and exports).
 * </p>
 */
public class METrackFilter implements Filter {

    /**
     * <p/>
     * This method is used to get all the init parameters.
     * </p>
     *
     * @param filterconfig an objet of FilterConfig(contains all the filter
     *        init parameters)
     */
    public void init(FilterConfig filterconfig) {
    }

    /**
     * <p/>
     * This method is used to destroy the filter. It stores the tracked clicks
     * and audit data.
     * </p>
     */
    public void destroy() {
        // destroy runs when the container takes the filter out of service. Clicks are stored
        // first, then audit data.
        UrlClicksHandler.getInstance().update();
        UrlClicksHandler.getInstance().updateAudit();
    }

    /**
     * <p/>
     * This method records the click of the requested url and passes the
     * request on to the next filter.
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
        try {
            // The click and the usage are recorded before the chain runs. The cast assumes every
            // request is an HTTP request.
            UrlClicksHandler.getInstance().updateClicks((HttpServletRequest) servletrequest);
            URLTrackHandler.getInstance().trackUsage(servletrequest);
            METrackHandler.getInstance().trackUsage(servletrequest);
        } catch (Exception e) {
            // A tracking error is only printed; the request still goes on.
            e.printStackTrace();
        }
        filterchain.doFilter(servletrequest, servletresponse);
    }
}
