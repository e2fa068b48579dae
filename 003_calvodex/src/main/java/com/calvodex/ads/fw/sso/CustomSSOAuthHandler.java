/*
 * Authenticates a single sign-on login by reading what the SSO filters left in the HTTP session
 * and handing the check to the authenticator class named in CUSTOM_SSO_AUTH_CLASS. The "sso_type"
 * session attribute picks the path: "cookie" uses the stored ticket object, and "ntlm" builds
 * properties from the NTLM user and domain. On success, the authenticator's data object becomes
 * the account object and the authenticator writes its own session attributes.
 */
package com.calvodex.ads.fw.sso;

import com.adventnet.authentication.lm.ADAuthenticator;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.sso.cookie.Ticket;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

public class CustomSSOAuthHandler extends ADAuthenticator {
	  
  private static Logger out = Logger.getLogger("ADSLogger");
	
  @Override
  public boolean authenticate() throws LoginException {
	  logger.log(Level.INFO, "CustomSSOAuthenticator invoked with loginName '{0}' and domainName '{1}'", new String[] {loginName,domainName});
	  boolean result = false;
	  HttpSession session = request.getSession();
	  try{
	  ADSResourceBundle rb = I18N.getInstance().getBundle(this.request);
	  // Only "cookie" and "ntlm" are handled; a missing or other sso_type leaves result false, so
	  // the method returns false without throwing.
	  if(session.getAttribute("sso_type")!=null && session.getAttribute("sso_type").equals("cookie")){
		  	Ticket ticketDetails = (Ticket) session.getAttribute("CUSTOM_SSO_TICKET_DETAILS");
			String authClass = (String) session.getAttribute("CUSTOM_SSO_AUTH_CLASS");
			// Set to "false" before any check, so a rejected ticket is seen by CookieSSOImpl on
			// the next request and not tried again.
			session.setAttribute("IS_CUSTOM_SSO_AUTHENTICATED", "false");
			if (ticketDetails != null) {
				CustomSSOAuthenticator authenticator = (CustomSSOAuthenticator) AuthUtil.createInstance(authClass);
				authenticator.init(ticketDetails);
				this.accountDO = authenticator.getDataObject();
				if (authenticator.isValidAccount()) {
					if (authenticator.authenticate()) {
						this.accountDO = authenticator.getDataObject();
						authenticator.setSessionAttributes(this.request);
						result = true;
						session.setAttribute("IS_CUSTOM_SSO_AUTHENTICATED", "true");
					} else {
						throw new LoginException(rb.getString("ads.login.authentication_error_auth_failed_invalid_ticket"));
					}
				} else {
					throw new LoginException(rb.getString("ads.login.authentication_error_invalid_account"));
				}
			} else {
				throw new LoginException(rb.getString("ads.login.authentication_error_auth_failed_invalid_ticket"));
			}
	  }
      else if(session.getAttribute("sso_type")!=null && session.getAttribute("sso_type").equals("ntlm")){
		  // Stays empty unless the session's "ntlm" status is exactly "success"; an empty set
		  // rejects the login just below.
		  Properties ntlmProperties = new Properties();
		  try{
		  String status=(String) session.getAttribute("ntlm");
		  if ("success".equals(status)){
			  	ntlmProperties.put("loginName",session.getAttribute("NTLM_USER"));
				ntlmProperties.put("domainName",session.getAttribute("NTLM_DOMAIN"));
				ntlmProperties.put("serviceName","System");
		  }
		  }
		  catch(Exception e){
			  e.printStackTrace();
			  out.log(Level.INFO,e.getMessage());
		  }
		  if (ntlmProperties.isEmpty()) {
			  throw new LoginException(rb.getString("ads.login.authentication_error_auth_failed_invalid_ticket"));
		  }
		 
			// Failures here are printed and the method returns false instead of throwing, unlike
			// the cookie path.
			try
			{
			String authClass = (String) session.getAttribute("CUSTOM_SSO_AUTH_CLASS");
			out.log(Level.INFO,"authClass="+authClass);
			CustomSSOAuthenticator authenticator = (CustomSSOAuthenticator) AuthUtil.createInstance(authClass);
			authenticator.init(ntlmProperties);
			authenticator.ntlmAuthenticate();
			this.accountDO = authenticator.getDataObject();
			authenticator.setSessionAttributes(this.request);
			return true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
	        result = false;
      }
	  }catch (Exception e) {
		  e.printStackTrace();
		  throw new LoginException(e.getMessage());
	  }
	  return result;
	  }
}
