/*
 * Adapts a single-sign-on ticket to the ERP login: init resolves the account for the ticket,
 * isValidAccount checks that account, authenticate reports the ticket's own validity, and
 * setSessionAttributes copies account and server-wide settings into the session and servlet
 * context. The ticket and account DataObject are instance state set by init, so init(Ticket) must
 * run before the other methods. For domain logins init only rewrites the ticket's domain name, and
 * the account is loaded later in isValidAccount. For other logins the account is loaded in init.
 * Errors in init and setSessionAttributes are printed and swallowed rather than thrown.
 */
package com.calvodex.erp.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.sso.CustomSSOAuthenticator;
import com.calvodex.ads.fw.sso.cookie.Ticket;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.util.CommonUtil;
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

public class ERPCustomSSOAuthenticator implements CustomSSOAuthenticator
{
	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * Read by every other method, which assume init(Ticket) has already stored it.
	 */
	private Ticket ticketObj  = null;
	/**
	 * Account rows for the ticket user, filled in init for non-domain logins and in isValidAccount
	 * for domain logins, then used for session setup and returned by getDataObject; stays null if
	 * no lookup succeeded.
	 */
	private DataObject accountDO = null;
	
	public void init(Properties ntlmProperties) {
		//NO Imp
	}

	public void init(Ticket ticketObj) {
		this.ticketObj = ticketObj;
		try {
			// Fixed label tried first for non-domain logins; the ticket's own domain is the
			// fallback when no account is found under it.
			String domainName = "ERP Authentication";
			if(ticketObj.isDomainAuthentication){
				JSONObject domainDetails = ADSDomainHandler.getDomainDetails(ticketObj.domainName);
				// Empty details mean the domain is unknown to the handler, so the ticket's name is
				// left as given.
				if (domainDetails.length() != 0){
					// Rewrites the ticket in place with the canonical domain name, which
					// isValidAccount later matches against the Domains table.
					ticketObj.domainName=domainDetails.optString("DOMAIN_NAME",null);
				}
			}
			else
			{
				accountDO = UserHandler.getAccountDO(ticketObj.loginName,
						ticketObj.serviceName, domainName);
				// Both null and an empty DataObject count as no account and trigger the second
				// lookup.
				if(accountDO==null || accountDO.isEmpty()){
					accountDO = UserHandler.getAccountDO(ticketObj.loginName,
				               ticketObj.serviceName, ticketObj.domainName);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isValidAccount() throws LoginException {
		ADSResourceBundle rb = null;
		try {
			rb = I18N.getInstance().getBundle();
			String domainName = "ERP Authentication";
			if (ticketObj.isDomainAuthentication) {
				String value = null;
				try {
					// The uppercased ticket domain is matched against any of the three name
					// columns, so a NetBIOS, full or DNS form finds the same row.
					Criteria c = new Criteria(Column.getColumn("Domains","DOMAIN_NETBIOS_NAME"),ticketObj.domainName.toUpperCase(),QueryConstants.EQUAL,false);
					c = c.or(new Criteria(Column.getColumn("Domains","DOMAIN_NAME"),ticketObj.domainName.toUpperCase(),QueryConstants.EQUAL,false));
					c = c.or(new Criteria(Column.getColumn("Domains","DOMAIN_DNS_NAME"),ticketObj.domainName.toUpperCase(),QueryConstants.EQUAL,false));
					DataObject dao = DataAccess.get("Domains",c);
					// Any failure here, including no matching row, is caught, so value stays null
					// and the fallback below runs.
					Row rw = dao.getRow("Domains");
					value = EMPADAuthenticator.getAAALoginDomainName(ticketObj.loginName, (String) rw.get("DOMAIN_NETBIOS_NAME"),(String) rw.get("DOMAIN_NAME"), (String) rw.get("DOMAIN_NETBIOS_NAME"));
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				// Fallback through the domain handler; no details at all means no configured
				// account, raised with a bundle key that the outer catch translates.
				if(value==null) {
					JSONObject domainDetails = ADSDomainHandler.getDomainDetails(ticketObj.domainName);
					if (domainDetails.length()==0)
					{
						throw new LoginException("erp.login.authentication_error_no_such_account_configured_for_the_user");
					}
					domainName = EMPADAuthenticator.getAAALoginDomainName(ticketObj.loginName, domainDetails.optString("DOMAIN_NAME",null), domainDetails.optString("DOMAIN_DNS_NAME",null), domainDetails.optString("DOMAIN_FLAT_NAME",null));
				}
				else {
					domainName = value;
				}
				// Domain logins load the account here, replacing whatever init stored.
				accountDO = UserHandler.getAccountDO(ticketObj.loginName,ticketObj.serviceName, domainName);
			}
			else {
				domainName = ticketObj.domainName;
			}
			// For non-domain logins this validates the account loaded in init.
			return EMPADAuthenticator.isValidAccount(accountDO);
		}
		catch (Exception e) {
			// Exception messages are treated as bundle keys, e.g. the no-account key above becomes
			// its localised text; a message with no bundle entry is passed on unchanged.
			String message = e.getMessage();
			try {
				message = rb.getString(message);
			}
			catch (Exception ex) {
				// Keep the raw message when it cannot be looked up in the bundle.
			}
			throw new LoginException(message);
		}
	}

	/**
	 * Relies only on the ticket's validity flag; no credentials are checked here.
	 */
	public boolean authenticate() {
		boolean isValidUser = false;
		try {
			isValidUser = ticketObj.isValidTicket;
			return isValidUser;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void setSessionAttributes(HttpServletRequest request) {
		try {
			EMPADAuthenticator.setSessionAttributes(accountDO, request);
			HttpSession session = request.getSession();
			ServletContext context = session.getServletContext();
			// Default organisation and shared display settings are set only while the servlet
			// context has no orgId attribute.
			if (context.getAttribute("orgId") == null) {
				Long defaultOrgId = OrgSettingsUtil.getDefaultOrgId();
				String defaultOrgIdStr = null;
				if (defaultOrgId != null) {
					defaultOrgIdStr = defaultOrgId.toString();
				}
				// Stored on the session, and null when no default organisation exists.
				session.setAttribute("orgId", defaultOrgIdStr);

				String selectedTheme = CommonUtil.getSymParameter("THEME");
				context.setAttribute("selectedTheme", selectedTheme);
				String exceededLicense = CommonUtil.getSymParameter("EXCEEDED_LICENSE");
				context.setAttribute("exceededLicense", exceededLicense);
				String selectedTimeZone = CommonUtil.getERPUsersPersonal("TIMEZONE");
				context.setAttribute("selectedTimeZone", selectedTimeZone);
				TimeZone timeZone = TimeZone.getDefault();
				String serverTimeZoneID = null; 
				// Chooses the short daylight or standard name by whether the server zone is in
				// daylight time right now.
				if(timeZone.inDaylightTime(new Date())){
					serverTimeZoneID = timeZone.getDisplayName(true, TimeZone.SHORT);
				}else{
					serverTimeZoneID = timeZone.getDisplayName(false, TimeZone.SHORT);
				}
				context.setAttribute("serverTimeZoneID", serverTimeZoneID);
				// Current offset from UTC in milliseconds with daylight saving included, e.g. a
				// UTC+05:30 zone gives 19800000.
				context.setAttribute("serverTimeZoneOffset", TimeZone.getDefault().getOffset(System.currentTimeMillis()));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public DataObject getDataObject() {
		return accountDO;
	}

	/**
	 * NTLM is not supported here; this always returns false.
	 */
	public boolean ntlmAuthenticate() throws LoginException {
		return false;
	}
}
