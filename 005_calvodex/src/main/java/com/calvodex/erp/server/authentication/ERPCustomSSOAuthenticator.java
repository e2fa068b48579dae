/*
 * Completes a login that arrives as an SSO ticket, reusing the account checks and session setup of
 * EMPADAuthenticator. init runs first and stores the ticket: non-domain tickets load the account
 * at once, while domain tickets only get their domain name expanded. isValidAccount then loads the
 * account for domain tickets and validates it. authenticate reports the ticket's own validity
 * flag, and setSessionAttributes fills the session and servlet context. The account data object is
 * state shared across these calls, and getDataObject exposes it.
 */
package com.calvodex.erp.server.authentication;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.sso.CustomSSOAuthenticator;
import com.calvodex.ads.fw.sso.cookie.Ticket;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ERPCustomSSOAuthenticator implements CustomSSOAuthenticator {
	private static Logger out = Logger.getLogger("ADSLogger");
	private Ticket ticketObj = null;
	private DataObject accountDO = null;
	/**
	 * @Description Initializes the authenticator from the custom SSO ticket.
	 * 
	 * @param ticketObj
	 * 
	 */
	public void init(Ticket ticketObj) {
		this.ticketObj = ticketObj;
		try {

			// Local accounts are stored under this domain name, the same value as
			// EMPADAuthenticator.ERP_AUTHENTICATION.
			String domainName = "ERP Authentication"; // Domain name used for normal (non-domain) authentication accounts
			
			if(ticketObj.isDomainAuthentication) {
				
				JSONObject domainDetails = DomainUtil.getDomainDetails(ticketObj.domainName);
				
				// An empty result means the domain is unknown; the ticket keeps its original name,
				// and isValidAccount later rejects it.
				if(domainDetails.length() != 0) {
						
					ticketObj.domainName =  domainDetails.getString("DOMAIN_NAME");
				}
			}else{
				accountDO = UserHandler.getAccountDO(ticketObj.loginName, ticketObj.serviceName, domainName);
			}
			this.ticketObj = ticketObj;			
		} catch (Exception e) {
			// Errors are only printed. The ticket is already stored, and accountDO stays null
			// after a failed local lookup, which isValidAccount reports as a null account.
			e.printStackTrace();
		}

	}
	/**
	 * @throws LoginException 
	 * @Description Checks whether the account is available or not.
	 */
	public boolean isValidAccount() throws LoginException {	
		ADSResourceBundle rb = null;
		try{
			rb =I18N.getInstance().getBundle();
			if(ticketObj.isDomainAuthentication){				
				JSONObject domainDetails = DomainUtil.getDomainDetails(ticketObj.domainName);
				if(domainDetails.length() == 0) {
					throw new LoginException("erp.login.authentication_error_no_such_account_configured_for_the_user");
				}				
				// The account is fetched by the domain's NetBIOS name, while the ticket now holds
				// the full DOMAIN_NAME.
				accountDO = UserHandler.getAccountDO(ticketObj.loginName,ticketObj.serviceName, domainDetails.getString("DOMAIN_NETBIOS_NAME") );
			}
			return EMPADAuthenticator.isValidAccount(accountDO);
		}
		catch(Exception e){
			// Every failure message is treated as a bundle key and translated through the ADS
			// bundle.
			throw new LoginException(rb.getString(e.getMessage()));
		}

	}
	/**
	 * @description This function is used to authenticate the ticket
	 */
	public boolean authenticate() {
		try {	
			// No credential is checked here; the result is the validity flag carried by the
			// ticket.
			return ticketObj.isValidTicket;
		} catch (Exception e) {
			e.printStackTrace();			
			return false;
		}
	}
	/**
	 * @Description Sets the session and context attributes after SSO login.
	 */
	public void setSessionAttributes(HttpServletRequest request) {
		try {
			EMPADAuthenticator.setSessionAttributes(accountDO,request);	
			HttpSession session = request.getSession();
			ServletContext context = session.getServletContext();
			// The default organization, theme, license, time zone and server time zone values are
			// written only while the servlet context has no orgId attribute.
			if((context.getAttribute("orgId")) == null){
				Long defaultOrgId = OrgSettingsUtil.getDefaultOrgId();
				String defaultOrgIdStr = null;
				if(defaultOrgId != null){ 
					defaultOrgIdStr = defaultOrgId.toString();
				}
				session.setAttribute("orgId", defaultOrgIdStr);
				String selectedTheme = CommonUtil.getSymParameter("THEME");
				context.setAttribute("selectedTheme", selectedTheme);
				String exceededLicense = CommonUtil.getSymParameter("EXCEEDED_LICENSE");
				context.setAttribute("exceededLicense", exceededLicense);
				String selectedTimeZone = CommonUtil.getSymParameter("TIMEZONE");
				context.setAttribute("selectedTimeZone", selectedTimeZone);
				TimeZone timeZone = TimeZone.getDefault();
				String serverTimeZoneID = null;
				// The short zone name follows the daylight state at this moment, and the offset is
				// in milliseconds, including any daylight shift.
				if (timeZone.inDaylightTime(new Date())){
					serverTimeZoneID =  timeZone.getDisplayName(true, TimeZone.SHORT);
				}else{
					serverTimeZoneID =  timeZone.getDisplayName(false, TimeZone.SHORT);
				}
				context.setAttribute("serverTimeZoneID", serverTimeZoneID);
				context.setAttribute("serverTimeZoneOffset", TimeZone.getDefault().getOffset(System.currentTimeMillis()));	
			}
		}
		catch(Exception e) {
			// Failures are only printed, so the login proceeds even if some attributes were not
			// set.
			e.printStackTrace();
		}
	}
	/**
	 * @description This function will return the data object
	 */
	public DataObject getDataObject() {
		return accountDO;
	}
	
	@Override
	public void init(Properties ntlmProperties) {
		
	}
	@Override
	public boolean ntlmAuthenticate() throws LoginException {
		return false;
	}
}
