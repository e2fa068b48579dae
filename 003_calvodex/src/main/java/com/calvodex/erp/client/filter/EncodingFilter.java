package com.calvodex.erp.client.filter;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.jstl.core.Config;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

/**
 * <p/>
 * This filter sets character encoding as UTF-8.
 * </p>
 */
public class EncodingFilter implements Filter {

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
     * This method is used to destroy the filter.
     * </p>
     */
    public void destroy() {

    }

    /**
     * <p/>
     * This method sets the security headers and the localization context, and
     * sets the request and response CharacterEncoding type as UTF-8.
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
            HttpServletResponse response = (HttpServletResponse) servletresponse;
            // The SecurityManager instance is fetched before the static setHeader call. Its return
            // value is not kept.
            com.calvodex.erp.server.security.SecurityManager.getInstance();
            com.calvodex.erp.server.security.SecurityManager.setHeader(response);
            Locale locale = servletrequest.getLocale();
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            LocalizationContext lContext = new LocalizationContext(rb, locale);
            // This is the JSTL localization context setting, so fmt tags on the page use the
            // bundle for the request's locale.
            Config.set(servletrequest, "javax.servlet.jsp.jstl.fmt" + ".localizationContext", lContext); //No I18N

            // The request encoding takes effect only if set before any parameter is read, so it is
            // set before the chain runs.
            servletrequest.setCharacterEncoding("UTF-8"); //No I18N
            servletresponse.setCharacterEncoding("UTF-8"); //No I18N
            filterchain.doFilter(servletrequest, servletresponse);
        } catch (Exception e) {
            // Any exception, including ones from later filters and the target resource, is printed
            // and passed on to the container.
            e.printStackTrace();
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            if (e instanceof ServletException) {
                throw (ServletException) e;
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new ServletException(e);
        }
    }
}
