/*
 * Cookie-based SSO login for ERP users: init resolves the ticket's account, isValidAccount
 * confirms it, and postAuthenticate copies account details into the HTTP session. The ticket,
 * account DataObject and request are fields inherited from CookieSSOAuthenticator and shared
 * across these steps, so init must run first. Domain logins only normalise the domain name in init
 * and load the account in isValidAccount. Other logins load it in init, trying the fixed ERP label
 * before the ticket's domain. Failures in isValidAccount surface as a LoginException carrying a
 * localised message and the original cause.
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
import com.calvodex.ads.fw.sso.cookie.CookieSSOAuthenticator;
import com.calvodex.ads.fw.sso.cookie.Ticket;
import com.calvodex.erp.server.authentication.util.UserHandler;

import javax.security.auth.login.LoginException;

import org.json.JSONObject;

public class ERPCustomSSOAuthenticatorHandler extends CookieSSOAuthenticator{
    
    public void init(Ticket ticketObj) {
        try {
                // Fixed label tried first; the ticket's domain is used only when nothing is found
                // under it.
                String domainName="ERP Authentication";
                if(ticketObj.isDomainAuthentication){
                    JSONObject domainDetails = ADSDomainHandler.getDomainDetails(ticketObj.domainName);
                    if (domainDetails.length() != 0){
                        // Canonical domain name replaces the ticket's value so the later Domains
                        // query can match it.
                        ticketObj.domainName=domainDetails.optString("DOMAIN_NAME",null);
                    }
                }
                else
                {
                        accountDO = UserHandler.getAccountDO(ticketObj.loginName,
                                        ticketObj.serviceName, domainName);
                        
                        if(accountDO==null || accountDO.isEmpty()){
                                accountDO = UserHandler.getAccountDO(ticketObj.loginName,
                                               ticketObj.serviceName, ticketObj.domainName);
                        }
                }
                // Stored last, so the ticket is kept only when the lookups above finished without
                // an exception.
                this.ticketObj = ticketObj;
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
                        	// The uppercased ticket domain may match any of the three name
                        	// columns; any failure, including no matching row, leaves value null.
                        	Criteria c = new Criteria(Column.getColumn("Domains","DOMAIN_NETBIOS_NAME"),ticketObj.domainName.toUpperCase(),QueryConstants.EQUAL,false); 
    						c = c.or(new Criteria(Column.getColumn("Domains","DOMAIN_NAME"),ticketObj.domainName.toUpperCase(),QueryConstants.EQUAL,false));
    						c = c.or(new Criteria(Column.getColumn("Domains","DOMAIN_DNS_NAME"),ticketObj.domainName.toUpperCase(),QueryConstants.EQUAL,false));
    						DataObject dao = DataAccess.get("Domains",c);
    						Row rw = dao.getRow("Domains");
    						value = EMPADAuthenticator.getAAALoginDomainName(ticketObj.loginName, (String) rw.get("DOMAIN_NETBIOS_NAME"),(String) rw.get("DOMAIN_NAME"), (String) rw.get("DOMAIN_NETBIOS_NAME"));
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        // Fallback through the domain handler; no details means no configured
                        // account, raised as a bundle key for the catch below.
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
                        // Account loaded for the resolved login domain name, overriding anything
                        // init set.
                        accountDO = UserHandler.getAccountDO(ticketObj.loginName,ticketObj.serviceName, domainName);
                }
                else {
                        domainName = ticketObj.domainName;
                }
                // Non-domain logins validate the account loaded in init.
                return EMPADAuthenticator.isValidAccount(accountDO);
        }
        catch (Exception e) {
                // Messages are looked up as bundle keys and kept raw when no entry exists.
                String msg = e.getMessage();
                try {
                        msg = rb.getString(msg);
                }
                catch (Exception ex) {
                        // The message is not a bundle key or the bundle is unavailable; keep it as is.
                }
                LoginException le = new LoginException(msg);
                // Keeps the original exception as the cause so the failed lookup's stack trace is
                // not lost.
                le.initCause(e);
                throw le;
        }
  }
    
    public void postAuthenticate() throws LoginException
	{
		// Creates the session if none exists before the account attributes are written to it.
		request.getSession();
		EMPADAuthenticator.setSessionAttributes(accountDO, request);
	}

}
