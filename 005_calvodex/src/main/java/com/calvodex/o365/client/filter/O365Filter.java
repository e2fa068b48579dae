/*
 * Runs on each request to set product encoding and record usage. When the product is integrated
 * and no credential is on the current thread, it rebuilds the login from the single-sign-on cookie
 * of an existing session. A rebuilt, non-empty credential is placed on the thread and in the
 * session, together with an HDT_AUTH_OBJECT for the user; the rest of the chain then runs and the
 * thread credential is flushed. Without one, requests under the RestAPI/WC paths get a 401 while
 * other requests pass on unauthenticated. Any exception is wrapped in a ServletException.
 */
package com.calvodex.o365.client.filter;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.metrack.METrackHandler;

import java.io.IOException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.authenticator.Constants;

public class O365Filter implements Filter
{
  private static Logger out = Logger.getLogger("O365Logger");
  private FilterConfig filterConfig = null;
  
  public O365Filter()
  {
  }
  
  public void init(FilterConfig filterconfig)
  {
    this.filterConfig = filterconfig;
  }
  
  public void destroy()
  {
  }
  
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterchain)
    throws IOException, ServletException
  {
    try 
    {
      // Encoding and usage tracking happen before the authentication check, so they apply to every
      // request, authenticated or not.
      ProductHandler.setProductEncoding(servletRequest, servletResponse);
      METrackHandler.getInstance().trackUsage(servletRequest);
      // A credential already on the thread, or a product that is not integrated, skips the whole
      // SSO lookup and goes straight to the chain at the end.
      if (ProductHandler.isIntegratedProduct && (AuthUtil.getUserCredential() == null)) {
        HttpServletRequest hreq = (HttpServletRequest)servletRequest;
        hreq.isRequestedSessionIdValid();
        // getSession(false) never creates a session; with none there is no SSO state to read, and
        // only the 401 check in the else branch applies.
        HttpSession httpSession = hreq.getSession(false);
        Credential credential = null;
        if (httpSession != null) {
          Enumeration<String> sessAttributes = httpSession.getAttributeNames();
          String ssoId = null;
          out.fine("SSO cookie name:" + Constants.SINGLE_SIGN_ON_COOKIE);
          out.fine("session parameters");
          while (sessAttributes.hasMoreElements()) {
            String attribName = sessAttributes.nextElement();
            out.fine(attribName);
          }
          out.fine("cookies");
          Cookie[] cookies = hreq.getCookies();
          if (cookies != null) {
            // If several cookies match the SSO name case-insensitively, the last one in the array
            // wins.
            for (Cookie cookie : cookies) {
              out.fine(cookie.getName());
              if (cookie.getName().equalsIgnoreCase(Constants.SINGLE_SIGN_ON_COOKIE)) {
                ssoId = cookie.getValue();
              }
            }
          }
          if (ssoId != null) {
            // The credential is rebuilt from the context path and the SSO id; the two log lines
            // let the session's existing credential be compared with the new one.
            credential = AuthDBUtil.constructCredential(hreq.getContextPath(), ssoId, hreq);
            out.fine("Existing credential:" + (httpSession.getAttribute("com.adventnet.authentication.credential") != null ? ((Credential)httpSession.getAttribute("com.adventnet.authentication.credential")).toString() : "None"));
            out.fine("New credential:" + (credential != null ? credential.toString() : "None"));
          }
          else {
            out.fine("ssoId is null");
          }
          if ((credential != null) && (!credential.isEmpty()))
          {
            HDTAuthObject authObject;
            // An auth object already in the session is reused, so it keeps the user id from the
            // first rebuild in this session; a new one is built from the credential's user id only
            // when none is stored.
            if (httpSession.getAttribute("HDT_AUTH_OBJECT") != null) {
              HDTAuthHandler.setAuthObject((HDTAuthObject)httpSession.getAttribute("HDT_AUTH_OBJECT"));
              authObject = (HDTAuthObject)httpSession.getAttribute("HDT_AUTH_OBJECT");
            }
            else {
              authObject = new HDTAuthObject(credential.getUserId());
              httpSession.setAttribute("HDT_AUTH_OBJECT", authObject);
              HDTAuthHandler.setAuthObject(authObject);
            }
            out.log(Level.FINE, "credential constructed via ssoId/from session is set in thread local");
            // The credential goes both on the thread, for this request's chain, and in the
            // session; it is cleared from the thread once the chain finishes, whether or not it throws.
            try {
              AuthUtil.setUserCredential(credential);
              httpSession.setAttribute("com.adventnet.authentication.credential", credential);
              filterchain.doFilter(servletRequest, servletResponse);
            } finally {
              AuthUtil.flushCredentials();
            }
            // Returning here keeps the chain from running a second time at the bottom of the
            // method.
            return;
          }
          // Both the bare and the /o365-prefixed REST paths are refused; other URIs fall through
          // to the chain without a credential.
          if ((hreq.getRequestURI().startsWith("/RestAPI/WC")) || (hreq.getRequestURI().startsWith("/o365/RestAPI/WC"))) {
            ((HttpServletResponse)servletResponse).sendError(401, "Unauthenticated");
            return;
          }
        }
        else {
          out.severe("httpsession is null");
          if ((hreq.getRequestURI().startsWith("/RestAPI/WC")) || (hreq.getRequestURI().startsWith("/o365/RestAPI/WC"))) {
            ((HttpServletResponse)servletResponse).sendError(401, "Unauthenticated");
            return;
          }
        }
      }
      filterchain.doFilter(servletRequest, servletResponse);
    } catch (Exception e) {
      e.printStackTrace();
      throw new ServletException(e);
    }
  }
}
