/*
 * Servlet filter that runs single sign-on ahead of the normal request chain, coordinating
 * cookie-ticket SSO (via CookieSSOImpl.doAction) and NTLM SSO across requests through flags kept
 * in the HTTP session. It passes straight through when the product is not integrated or the URI
 * matches the EXCLUDE_URL_PATTERN init parameter. Otherwise it decides once per session whether
 * NTLM applies, obtains the user's domain through NTLM, loads that domain's SSO settings, and
 * drives an NTLMSSOImpl object kept in the session until it reports success. Some branches return
 * without running the chain, leaving the response to what the SSO helpers wrote.
 */
package com.calvodex.ads.fw.sso;

import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.sso.cookie.CookieSSOImpl;
import com.calvodex.ads.fw.sso.cookie.TicketHandler;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOImpl;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOSettings;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class CustomSSOFilter implements Filter, CustomSSOConstants
{
    private static Logger out; 
    private FilterConfig config;
    
	static {
        CustomSSOFilter.out = Logger.getLogger("ADSLogger");
    }
    
    public CustomSSOFilter() {
        this.config = null;
    }
    
    public void destroy() {
    }
    
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain fc) throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest)servletRequest;
        final HttpServletResponse response = (HttpServletResponse)servletResponse;
        HttpSession session = request.getSession();
        final String uri = request.getRequestURI();
        // Records whether the chain already ran, so the catch block rethrows those errors instead
        // of running the chain a second time at the end.
        boolean chainInvoked = false;
        try {
            // Computed once and cached in the servlet context, where CookieSSOImpl reads the same
            // value.
            Object isIntegrated = session.getServletContext().getAttribute("IS_PRODUCT_INTEGRATED");
            if (isIntegrated == null) {
                isIntegrated = CommonUtil.isProductIntegrated();
                session.getServletContext().setAttribute("IS_PRODUCT_INTEGRATED", isIntegrated);
            }
            if (!(boolean)isIntegrated) {
                CustomSSOFilter.out.log(Level.FINE, "Product Not Integrated! Do Nothing!");
                chainInvoked = true;
                fc.doFilter(servletRequest, servletResponse);
                return;
            }
            final String excludedURLs = this.config.getInitParameter("EXCLUDE_URL_PATTERN");
            if (excludedURLs != null && Pattern.matches(excludedURLs, uri)) {
                CustomSSOFilter.out.log(Level.INFO, "Excluded URL : {0}! Do Nothing!", uri);
                chainInvoked = true;
                fc.doFilter(servletRequest, servletResponse);
                return;
            }
            if(NTLMSSOSettings.checkNTLMEnabled()){
            	NTLMSSOUtil.authenticateIE(request, response);
            }
            Hashtable<String, String> hash = new Hashtable<String, String>();
            // May redirect to j_security_check and set "authenticated"; that flag makes the check
            // below return without running the chain.
            CookieSSOImpl.doAction(servletRequest, servletResponse, fc, this.config);
            final TicketHandler ticketHandler = new TicketHandler();
            // A logout is recognised from the NTLM_LOGGED_OUT cookie written by CookieSSOImpl on
            // logout, or else from the LogoutFromSSO request parameter.
            String logoutFromSSO = ticketHandler.getCookie(request, "NTLM_LOGGED_OUT");
            if(logoutFromSSO==null)
            logoutFromSSO = request.getParameter("LogoutFromSSO");
            if("true".equals(session.getAttribute("authenticated"))){
            	session.removeAttribute("authenticated");
            	return;
            }
            if (request.getUserPrincipal() != null) {
            	chainInvoked = true;
            	fc.doFilter(request, response);
            	return;
            }
            // Decided once per session: NTLM is on when the NTLM settings enable it and the
            // NTLM_ENABLED init parameter is absent or "true", and it is forced off when the
            // session already uses cookie SSO.
            if(session.getAttribute("ntlm_enabled") ==null){
            	 if(NTLMSSOSettings.checkNTLMEnabled() && (this.config.getInitParameter("NTLM_ENABLED")==null || this.config.getInitParameter("NTLM_ENABLED").equalsIgnoreCase("true")))
            		 session.setAttribute("ntlm_enabled","true");
            	 else
            		 session.setAttribute("ntlm_enabled","false");
            	
            	 String ssoCookie =(String) session.getAttribute("sso_type");
            	 if(ssoCookie!=null){
            	 if(ssoCookie.equals("cookie"))
            		 session.setAttribute("ntlm_enabled","false");
            	 }  
            }
            // After a logout, "supplydomain" set to "failed" keeps the next block from looking up
            // the domain through NTLM again.
            if(session.getAttribute("domain")==null && logoutFromSSO!=null){
            	session.setAttribute("supplydomain", "failed");
            }
            if(session.getAttribute("domain")==null && logoutFromSSO==null && session.getAttribute("supplydomain")==null){
            	String enableNtlm =(String) session.getAttribute("ntlm_enabled");
            	if(enableNtlm.equals("true")){
            		NTLMSSOUtil.getDomain(request,response);
            		out.log(Level.INFO,"after type3");
            		// When getDomain left a "type3" attribute, it is cleared and the request ends
            		// here without running the chain.
            		if(session.getAttribute("type3")!=null){
            		session.removeAttribute("type3");
            		return;
            		}
            	}
            	else
            		session.setAttribute("supplydomain", "failed");
            }
            if(session.getAttribute("domain")!=null){
            	JSONObject domainDetails=ADSDomainHandler.getDomainDetails((String)session.getAttribute("domain"));
            	String dns=(String) domainDetails.get("DOMAIN_DNS_NAME");
            	hash=NTLMSSOSettings.getSSOProperties(dns);
            	// A domain whose IS_ENABLED setting is "false" gets a null table, which blocks all
            	// three NTLM steps below.
            	String isEnabled=hash.get("IS_ENABLED");
            	if(isEnabled.equalsIgnoreCase("false")){
            		hash=null;
            	}
            	session.setAttribute("supplydomain", "success");
            }
            if(request.getUserPrincipal() ==null && session.getAttribute("ntlm_enabled").equals("true") && session.getAttribute("domain")!=null){
            	out.log(Level.INFO, "Inside NTLM Filter Section");
				session.setAttribute("CUSTOM_SSO_AUTH_CLASS",this.config.getInitParameter("CUSTOM_SSO_AUTH_CLASS"));
				if(session.getAttribute("authenticated") ==null && logoutFromSSO == null && hash!=null && session.getAttribute("sso") ==null)
				{
					session.setAttribute("sso", "enable");
				}
            	// Created only while "ntlm" is unset and stored under "ntlm_class", so later
            	// requests reuse the same NTLMSSOImpl while "ntlm" is "started".
            	if(session.getAttribute("authenticated") ==null && logoutFromSSO == null && hash!=null &&  session.getAttribute("ntlm") == null)
            	{
            		NTLMSSOImpl ntlmsso = new NTLMSSOImpl();
            		session.setAttribute("ntlm_class",ntlmsso);
            		session.setAttribute("ntlm","started");
            	}
            	if(session.getAttribute("authenticated") ==null && logoutFromSSO == null && hash!=null &&  session.getAttribute("ntlm") != null && session.getAttribute("ntlm").equals("started"))
            	{
            		NTLMSSOImpl ntlmsso=(NTLMSSOImpl) session.getAttribute("ntlm_class");
            		ntlmsso.doFilter(request,response,fc,hash);
            		 // Success is read from the upper-case "NTLM" attribute; the helper is then
            		 // dropped and lower-case "ntlm" becomes "success", the value
            		 // CustomSSOAuthHandler checks.
            		 if(session.getAttribute("NTLM") != null && session.getAttribute("NTLM").equals("success"))
                     {
            			 session.removeAttribute("ntlm_class");
                         session.setAttribute("ntlm", "success");
                         chainInvoked = true;
            			 fc.doFilter(request, response);
                         return;
                     }
            	}
            }
          
        }
        catch (Exception e) {
            CustomSSOFilter.out.log(Level.INFO, "Exception in CustomSSOFilter: doFilter()", e);
            // Errors raised before the chain ran are only logged, and the request still falls
            // through to the chain below.
            if (chainInvoked) {
                if (e instanceof IOException) throw (IOException) e;
                if (e instanceof ServletException) throw (ServletException) e;
                if (e instanceof RuntimeException) throw (RuntimeException) e;
                throw new ServletException(e);
            }
        }
        fc.doFilter((ServletRequest)request, (ServletResponse)response);
    }
    
    public void init(final FilterConfig filterconfig) {
        this.config = filterconfig;
        final List DN_PATTERN = new ArrayList();
    }
}
