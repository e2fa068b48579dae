/*
 * Prepares each request before the rest of the chain runs. It sets UTF-8 on the request and
 * response, applies security headers, and rejects query runs whose QUERY parameter holds angle
 * brackets or slashes. For paths other than static resources, it makes sure the session holds a
 * locale and that JSTL formatting tags see a localization context built from it. The locale is
 * shared with later code through the USER_LOCALE and AAA_SYSTEM_SETTINGS session attributes, which
 * are written only when a session has no locale yet.
 */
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
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.core.Config;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

import org.json.JSONObject;

public class EncodingFilter implements Filter
{
    public void init(FilterConfig filterConfig){}
    
    public void destroy(){
        
    }
    
    
    public void doFilter(ServletRequest servletRequest ,ServletResponse servletResponse,FilterChain filterChain) throws IOException ,ServletException
    {
        try
        {
            final HttpServletRequest request = (HttpServletRequest)servletRequest;
            final HttpServletResponse response = (HttpServletResponse)servletResponse;
            // The request encoding must be set before any parameter is read, so this call comes
            // ahead of the getParameter call below.
            servletRequest.setCharacterEncoding("UTF-8");
            // The singleton is fetched before the static header call, and the instance itself is
            // not kept.
            com.calvodex.erp.server.security.SecurityManager.getInstance();
            com.calvodex.erp.server.security.SecurityManager.setHeader(response);
            final String requestURI = request.getRequestURI();
            // Example: a request to /app/runQuery.do with QUERY=a/b is answered with 400 and never
            // reaches the chain.
            if (requestURI.contains("/runQuery.do")) {
                final String query = request.getParameter("QUERY");
                if (query != null && (query.contains("<") || query.contains(">") || query.contains("/"))) {
                    ((HttpServletResponse)servletResponse).sendError(HttpServletResponse.SC_BAD_REQUEST, "Not Allowed");
                    return;
                }
            }
            // Paths under styles, cewolf, js or images skip the session and locale work, so these
            // requests do not open a session here.
            if(requestURI.contains("/styles") || requestURI.contains("/cewolf") || requestURI.contains("/js") || requestURI.contains("/images")){
                
            } else {
                final HttpSession session = request.getSession();
                Locale locale = (Locale)session.getAttribute("USER_LOCALE");
                // Only the first request of a session resolves the locale from the request. Later
                // requests reuse the stored value.
                if(locale == null){
                    locale = ResourceBundleMgr.getInstance().getServerLocale(request);
                    session.setAttribute("USER_LOCALE", locale);
                    final JSONObject  systemSettings = new JSONObject();
                    systemSettings.put("USER_LOCALE", locale);
                    session.setAttribute("AAA_SYSTEM_SETTINGS", systemSettings);
                }
                ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request ); 
                LocalizationContext lContext = new LocalizationContext(rb,locale) ;
                // Config.set scopes the context to this request, so fmt tags in the views reached
                // through the chain use this bundle and locale.
                Config.set(servletRequest, Config.FMT_LOCALIZATION_CONTEXT, lContext);
                
            }
            servletResponse.setCharacterEncoding("UTF-8");
            filterChain.doFilter(servletRequest ,servletResponse);
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // IOException and ServletException pass through unchanged. Any other exception,
            // runtime ones included, is wrapped in a ServletException.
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
