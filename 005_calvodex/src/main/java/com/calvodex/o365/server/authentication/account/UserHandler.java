package com.calvodex.o365.server.authentication.account;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * Look-ups of the product's user accounts (AaaLogin, AaaUser).
 */
public class UserHandler {

	/**
	 * USER_ID of the login name in the domain, both matched ignoring case. Throws when there is
	 * no such account.
	 */
	public static Long getUserId(String userName, String domainName) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, QueryConstants.EQUAL, false);
		crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
		DataObject dObj = CommonUtil.getPersistence().get("AaaLogin", crit);
		if (dObj.isEmpty()) {
			throw new Exception("No user " + userName + " in " + domainName);
		}
		return (Long) dObj.getFirstRow("AaaLogin").get("USER_ID");
	}

	/**
	 * The DNS name of an Active Directory domain given by its NetBIOS (flat) name, from the
	 * Domains table. A name that is not a known flat name is returned as it is.
	 */
	public static String handleADDomainName(String domainFlatName) {
		try {
			if (domainFlatName != null) {
				Criteria crit = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), domainFlatName, QueryConstants.EQUAL, false);
				DataObject dObj = CommonUtil.getPersistence().get("Domains", crit);
				if (!dObj.isEmpty()) {
					Row row = dObj.getFirstRow("Domains");
					Object dnsName = row.get("DOMAIN_DNS_NAME") != null ? row.get("DOMAIN_DNS_NAME") : row.get("DOMAIN_NAME");
					if (dnsName != null) {
						return dnsName.toString();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return domainFlatName;
	}

	/**
	 * The account's data object as the framework reads it (AaaLogin, AaaAccount, statuses,
	 * password), with the AaaUser row added when it is not already there.
	 */
	public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws Exception {
		DataObject accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
		if (accountDO != null && !accountDO.containsTable("AaaUser") && accountDO.containsTable("AaaLogin")) {
			Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), accountDO.getFirstRow("AaaLogin").get("USER_ID"), QueryConstants.EQUAL);
			accountDO.append(CommonUtil.getPersistence().get("AaaUser", crit));
		}
		return accountDO;
	}
}
