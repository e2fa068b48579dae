/*
 * Authenticates a user from an SSO cookie ticket against the O365 authentication domain. init
 * stores the ticket and loads the account record. authenticate rejects tickets not marked valid
 * and reloads the account, and getDataObject hands back whichever account record was loaded last.
 * The NTLM entry points do nothing and report failure.
 */
package com.calvodex.o365.server.authentication.sso.cookie;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.sso.CustomSSOAuthenticator;
import com.calvodex.ads.fw.sso.cookie.Ticket;
import com.calvodex.o365.server.authentication.AuthConstants;

import java.util.Properties;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

/**
 * user login authenticator
 */
public class CookieAuthenticator implements CustomSSOAuthenticator {

    private static Logger out = Logger.getLogger("ADSLogger");
    
    private Ticket ticketObj = null;
    private DataObject accountDO = null;
    private String domainName = null;
	
	@Override
	public void init(Ticket ticketObj) {
		try {
			// Tickets flagged for domain authentication are skipped, so ticketObj, accountDO and
			// domainName keep their null defaults.
			if (!ticketObj.isDomainAuthentication) {
				domainName = AuthConstants.O365_AUTHENTICATION;
				accountDO = AuthDBUtil.getAccountDO(ticketObj.loginName, ticketObj.serviceName, domainName);
				this.ticketObj = ticketObj;
			} 
		}catch(Exception e) {
			e.printStackTrace();
		}
	}	
	@Override
	public boolean isValidAccount() throws LoginException {
		return true;
	}	
	@Override
	public boolean authenticate() throws LoginException {
		boolean isValid = true;
		try {
			// The LoginException thrown here is caught below and rethrown as a new LoginException
			// with the same message key.
			if (!ticketObj.isValidTicket) {
			   	throw new LoginException("ads.login.authentication_error_invalid_ticket");
			}
            accountDO = AuthDBUtil.getAccountDO(ticketObj.loginName, ticketObj.serviceName, domainName);
		}catch(Exception e) {
			e.printStackTrace();
			throw new LoginException(e.getMessage());
		}
		return isValid;
	}
	@Override
	public void setSessionAttributes(HttpServletRequest request) throws LoginException {
	}
	@Override
	public void init(Properties ntlmProperties) {
	}
	
	@Override
	public boolean ntlmAuthenticate() throws LoginException {
		return false;
	}
	@Override
	public DataObject getDataObject() {
		return accountDO;
	}
}
