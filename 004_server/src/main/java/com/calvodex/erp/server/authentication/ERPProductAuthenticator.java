/*
 * Product login checks for Active Directory users and super administrators: authenticateADUser
 * binds against a directory server for the user's domain, while isSuperAdmin resolves the domain
 * login name, validates the credentials and then checks the user's role.
 */
package com.calvodex.erp.server.authentication;

import com.adventnet.authentication.lm.ADAuthenticator;
import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.delegation.HDTRoleHandler;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.util.DomainUtil;

import org.json.JSONObject;

public class ERPProductAuthenticator extends ADSProductAuthenticator {

	@Override
	public boolean authenticateADUser(String loginName,String password,String domainName) throws Exception{
		// Prefers the global-catalog server mapped to this NetBIOS name; the first domain
		// controller in the list is the fallback when none is mapped.
		String serverName = DefaultGatheringUtil.getGCNameForNetBiosName(domainName);
		long orgId = DomainUtil.getDomainOrgId(domainName);
		// LDAPS use is a per-organisation setting, reached through the domain's organisation id.
		boolean isLDAPSEnabled = DomainUtil.getIsLDAPSEnabled(orgId);
		if (serverName == null){
			serverName = (String) ADSDomainHandler.getDCList(domainName).get(0);
		}
		if (new ADAuthenticator().authenticateUser(serverName, domainName, loginName, password, isLDAPSEnabled)){
			return true;
		}
		else{
			// A failed bind is thrown as a coded exception, so this method never returns false.
			throw new Exception("00003000");
		}
	}
	
	public Boolean isSuperAdmin(String loginName, String password,String domainName, boolean skipPasswordCheck) throws Exception{
	    	try {
			// The application's own domain is used as is; other domains are mapped to their login
			// domain name when the handler knows them.
			if (!CommonUtil.getApplicationDomainName().equals(domainName)) {
				JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
				if (domainDetails.has("DOMAIN_NAME")) {
					domainName = EMPADAuthenticator.getAAALoginDomainName(loginName, domainDetails.optString("DOMAIN_NAME",null),domainDetails.optString("DOMAIN_DNS_NAME",null),domainDetails.optString("DOMAIN_FLAT_NAME",null));
				}
			}
			// Only a valid user whose role for its login id is a super-admin role returns true;
			// skipPasswordCheck is passed through to the inherited check.
			if(isValidUser(loginName,password,domainName,skipPasswordCheck)) {
				Long adsRoleId=UserHandler.getADSRoleId(UserHandler.getLoginId(loginName,domainName));
				if(HDTRoleHandler.isSuperAdminRole(adsRoleId)){
					return true;
				}
			}
		}catch (final Exception e) {
		    throw e;
		}
		return false;
  	}
}
