package com.calvodex.o365.server.authentication.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.delegation.HDTAuthObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Roles of the Office 365 module's technicians. The default admin is the product's own "admin"
 * account; technicians get help-desk roles (ADSRoles) per tenant in ADSTechnicianDelegatedRoles,
 * whose DOMAIN_NAME is the tenant or ALL_ACCOUNTS.
 */
public class RoleHandler {

	public static final String SUPER_ADMIN = "Super Admin";
	public static final String ALL_ACCOUNTS = "o365.admin.technicians.delegated_object.all_accounts";
	private static final String USER_ROLE_MAP = "ADSTechnicianDelegatedRoles";

	private static Long defaultAdminUserId = null;
	private static Long defaultAdminLoginId = null;

	/**
	 * USER_ID of the login "admin" in the product's own domain; null when there is none yet.
	 */
	public static Long getDefaultAdminUserId() {
		if (defaultAdminUserId == null) {
			loadDefaultAdmin();
		}
		return defaultAdminUserId;
	}

	private static synchronized void loadDefaultAdmin() {
		try {
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), "admin", QueryConstants.EQUAL, false);
			crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, QueryConstants.EQUAL, false));
			DataObject dObj = CommonUtil.getPersistence().get("AaaLogin", crit);
			if (!dObj.isEmpty()) {
				Row row = dObj.getFirstRow("AaaLogin");
				defaultAdminLoginId = (Long) row.get("LOGIN_ID");
				defaultAdminUserId = (Long) row.get("USER_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True for the default admin, given either its user id or its login id.
	 */
	public static boolean isDefaultAdmin(Long id) {
		Long adminUserId = getDefaultAdminUserId();
		return id != null && (id.equals(adminUserId) || id.equals(defaultAdminLoginId));
	}

	/**
	 * True for the default admin and for users holding the Super Admin role for any tenant.
	 */
	public static boolean isSuperAdmin(Long userId) {
		if (isDefaultAdmin(userId)) {
			return true;
		}
		for (Object role : getUserRoles(userId)) {
			if (SUPER_ADMIN.equalsIgnoreCase(((JSONObject) role).optString("ROLE_NAME"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only product (local) accounts have a password in the product to change.
	 */
	public static boolean canChangePassword(String domainName) {
		return AuthConstants.O365_AUTHENTICATION.equalsIgnoreCase(domainName);
	}

	/**
	 * Every help-desk role as {ROLE_ID, ROLE_NAME, ROLE_DESC}, by name.
	 */
	public static JSONArray getRoles() {
		JSONArray roles = new JSONArray();
		try {
			DataObject dObj = CommonUtil.getPersistence().get("ADSRoles", (Criteria) null);
			List<JSONObject> sorted = new ArrayList<JSONObject>();
			for (Iterator it = dObj.getRows("ADSRoles"); it.hasNext();) {
				Row row = (Row) it.next();
				JSONObject role = new JSONObject();
				role.put("ROLE_ID", row.get("ROLE_ID"));
				role.put("ROLE_NAME", row.get("ROLE_NAME"));
				role.putOpt("ROLE_DESC", row.get("ROLE_DESCRIPTION"));
				sorted.add(role);
			}
			sorted.sort((a, b) -> a.optString("ROLE_NAME").compareToIgnoreCase(b.optString("ROLE_NAME")));
			for (JSONObject role : sorted) {
				roles.put(role);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return roles;
	}

	/**
	 * The user's roles as {ROLE_ID, ROLE_NAME, DOMAIN_NAME} (DOMAIN_NAME is the tenant or
	 * ALL_ACCOUNTS). The default admin, who holds no rows, gets Super Admin over ALL_ACCOUNTS.
	 */
	public static JSONArray getUserRoles(Long userId) {
		JSONArray roles = new JSONArray();
		try {
			List<String> tables = new ArrayList<String>();
			tables.add(USER_ROLE_MAP);
			tables.add("ADSRoles");
			DataObject dObj = CommonUtil.getPersistence().get(tables, new Criteria(Column.getColumn(USER_ROLE_MAP, "USER_ID"), userId, QueryConstants.EQUAL));
			if (dObj.containsTable(USER_ROLE_MAP)) {
				for (Iterator it = dObj.getRows(USER_ROLE_MAP); it.hasNext();) {
					Row row = (Row) it.next();
					Row roleRow = dObj.getRow("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), row.get("ROLE_ID"), QueryConstants.EQUAL));
					JSONObject role = new JSONObject();
					role.put("ROLE_ID", row.get("ROLE_ID"));
					role.putOpt("ROLE_NAME", roleRow != null ? roleRow.get("ROLE_NAME") : null);
					role.putOpt("DOMAIN_NAME", row.get("DOMAIN_NAME"));
					roles.put(role);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (roles.length() == 0 && isDefaultAdmin(userId)) {
			roles.put(new JSONObject().put("ROLE_NAME", SUPER_ADMIN).put("DOMAIN_NAME", ALL_ACCOUNTS));
		}
		return roles;
	}

	/**
	 * USER_IDs holding the role for any tenant.
	 */
	public static ArrayList<Long> getAssociatedUserIds(Long roleId) {
		ArrayList<Long> userIds = new ArrayList<Long>();
		try {
			DataObject dObj = CommonUtil.getPersistence().get(USER_ROLE_MAP, new Criteria(Column.getColumn(USER_ROLE_MAP, "ROLE_ID"), roleId, QueryConstants.EQUAL));
			for (Iterator it = dObj.getRows(USER_ROLE_MAP); it.hasNext();) {
				Long userId = (Long) ((Row) it.next()).get("USER_ID");
				if (!userIds.contains(userId)) {
					userIds.add(userId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userIds;
	}

	public static ArrayList<String> getAssociatedUsers(Long roleId) {
		return getAssociatedUsers(roleId, "");
	}

	/**
	 * Names ("name@domain", the domain left out for product accounts) of the users holding the
	 * role, by name; with a non-empty userName only those containing it, ignoring case.
	 */
	public static ArrayList<String> getAssociatedUsers(Long roleId, String userName) {
		ArrayList<String> users = new ArrayList<String>();
		ArrayList<Long> userIds = getAssociatedUserIds(roleId);
		if (userIds.isEmpty()) {
			return users;
		}
		try {
			DataObject dObj = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userIds.toArray(new Long[userIds.size()]), QueryConstants.IN));
			for (Iterator it = dObj.getRows("AaaLogin"); it.hasNext();) {
				Row row = (Row) it.next();
				String domain = (String) row.get("DOMAINNAME");
				String name = (String) row.get("NAME") + (domain == null || canChangePassword(domain) ? "" : "@" + domain);
				if (userName == null || userName.isEmpty() || name.toLowerCase().contains(userName.toLowerCase())) {
					users.add(name);
				}
			}
			users.sort(String.CASE_INSENSITIVE_ORDER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return users;
	}

	/**
	 * True when the user may run the report on the account: the default admin, a Super Admin of
	 * the account (or of all accounts), or a user whose roles give the report for the account (or
	 * for all accounts).
	 */
	public static boolean isDelegatedReport(Long userId, Long reportId, Long accountId) {
		if (isDefaultAdmin(userId)) {
			return true;
		}
		HDTAuthObject authObject = new HDTAuthObject(userId);
		if (authObject.isSuperAdmin(accountId)) {
			return true;
		}
		HashSet<Long> accounts = authObject.reportsVsAccountIds != null ? authObject.reportsVsAccountIds.get(reportId) : null;
		return accounts != null && (accounts.contains(accountId) || accounts.contains(-1L));
	}
}
