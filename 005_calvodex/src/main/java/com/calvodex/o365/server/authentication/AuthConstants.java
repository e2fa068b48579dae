package com.calvodex.o365.server.authentication;

import com.calvodex.ads.fw.util.CommonUtil;

/**
 * Names used by the Office 365 module's sign-in.
 */
public class AuthConstants {

	/**
	 * The domain name of the product's own (local) accounts, the application domain of this
	 * install. Accounts in any other domain sign in against Office 365.
	 */
	public static final String O365_AUTHENTICATION = CommonUtil.getApplicationDomainName();
}
