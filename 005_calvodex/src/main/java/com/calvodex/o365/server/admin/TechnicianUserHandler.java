package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.SessionListener;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.license.LicenseHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Office 365 module's technicians: every product account other than the default admin, with
 * the help-desk roles it holds per tenant (ADSTechnicianDelegatedRoles; DOMAIN_NAME is the tenant
 * or RoleHandler.ALL_ACCOUNTS). Each active technician uses one technician licence; adding or
 * enabling one beyond the licensed count is refused.
 */
public class TechnicianUserHandler {

	private static Logger logger = Logger.getLogger("O365Logger");
	private static final String USER_ROLE_MAP = "ADSTechnicianDelegatedRoles";
	private static final String TECHNICIAN_ROLE = "Operator";

	/**
	 * The sign-in domains a technician can be added under: the product's own domain, then the
	 * domains of the managed tenants.
	 */
	public static JSONArray getAuthentications() {
		JSONArray authentications = new JSONArray().put(AuthConstants.O365_AUTHENTICATION);
		try {
			DataObject dObj = CommonUtil.getPersistence().get("O365Domains", (Criteria) null);
			for (Iterator it = dObj.getRows("O365Domains"); it.hasNext();) {
				authentications.put(((Row) it.next()).get("DOMAIN_NAME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return authentications;
	}

	public static JSONObject getTechnicians() throws Exception {
		return getTechnicians(new JSONObject());
	}

	/**
	 * One page of technicians by name: TECHNICIAN_DETAILS and NAVIGATION. The request may give
	 * RECORDS_PER_PAGE (0 or absent: all), PAGE_NAVIGATION (from 1) and SEARCH_TEXT (part of the
	 * name).
	 */
	public static JSONObject getTechnicians(JSONObject request) throws Exception {
		JSONArray all = new JSONArray();
		String search = request.optString("SEARCH_TEXT", "").toLowerCase();
		DataObject logins = CommonUtil.getPersistence().get("AaaLogin", (Criteria) null);
		ArrayList<Row> rows = new ArrayList<Row>();
		for (Iterator it = logins.getRows("AaaLogin"); it.hasNext();) {
			rows.add((Row) it.next());
		}
		rows.sort((a, b) -> String.valueOf(a.get("NAME")).compareToIgnoreCase(String.valueOf(b.get("NAME"))));
		for (Row row : rows) {
			Long userId = (Long) row.get("USER_ID");
			if (!RoleHandler.isDefaultAdmin(userId) && String.valueOf(row.get("NAME")).toLowerCase().contains(search)) {
				all.put(toTechnician(row));
			}
		}
		int recPerPage = request.optInt("RECORDS_PER_PAGE", 0);
		int page = Math.max(1, request.optInt("PAGE_NAVIGATION", 1));
		int start = recPerPage > 0 ? (page - 1) * recPerPage : 0;
		int end = recPerPage > 0 ? Math.min(all.length(), start + recPerPage) : all.length();
		JSONArray technicians = new JSONArray();
		for (int i = start; i < end; i++) {
			technicians.put(all.get(i));
		}
		JSONObject navigation = new JSONObject();
		navigation.put("START_COUNT", all.length() < 1 ? 0 : start + 1);
		navigation.put("END_COUNT", end);
		navigation.put("TOTAL_COUNT", all.length());
		navigation.put("RECORDS_PER_PAGE", recPerPage);
		navigation.put("PAGE_NAVIGATION", page);
		return new JSONObject().put("TECHNICIAN_DETAILS", technicians).put("NAVIGATION", navigation);
	}

	private static JSONObject toTechnician(Row loginRow) throws Exception {
		Long userId = (Long) loginRow.get("USER_ID");
		JSONObject technician = new JSONObject();
		technician.put("USER_ID", userId);
		technician.put("LOGIN_ID", loginRow.get("LOGIN_ID"));
		technician.put("USER_NAME", loginRow.get("NAME"));
		technician.put("NAME", loginRow.get("NAME"));
		technician.putOpt("DOMAIN_NAME", loginRow.get("DOMAINNAME"));
		DataObject status = CommonUtil.getPersistence().get("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, QueryConstants.EQUAL));
		technician.put("STATUS", status.isEmpty() ? "ACTIVE" : status.getFirstRow("AaaUserStatus").get("STATUS"));
		JSONArray roles = RoleHandler.getUserRoles(userId);
		technician.put("ROLES", roles);
		JSONArray accounts = new JSONArray();
		for (int i = 0; i < roles.length(); i++) {
			accounts.put(roles.getJSONObject(i).optString("DOMAIN_NAME"));
		}
		technician.put("DELEGATED_ACCOUNTS", accounts);
		return technician;
	}

	/**
	 * USER_ID, LOGIN_ID, USER_NAME (also as NAME), DOMAIN_NAME, STATUS, ROLES and DELEGATED_ACCOUNTS of the user,
	 * the default admin included; null when there is no such user.
	 */
	public static JSONObject getTechnicianDetails(Long userId) throws Exception {
		DataObject dObj = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		return dObj.isEmpty() ? null : toTechnician(dObj.getFirstRow("AaaLogin"));
	}

	/**
	 * The details of request's USER_ID under TECHNICIAN_DETAILS, with the roles list as
	 * ROLE_DETAILS.
	 */
	public static JSONObject getDetailedTechnician(JSONObject request) throws Exception {
		JSONObject dataModel = new JSONObject();
		if (request != null && request.has("USER_ID")) {
			JSONObject technician = getTechnicianDetails(request.getLong("USER_ID"));
			dataModel.putOpt("TECHNICIAN_DETAILS", technician);
		}
		dataModel.put("ROLE_DETAILS", RoleHandler.getRoles());
		return dataModel;
	}

	/**
	 * Adds the technicians of details: TECHNICIANS, an array of {USER_NAME, DOMAIN_NAME,
	 * PASSWORD}, or those keys on details itself. ROLE_ID is the help-desk role and
	 * DELEGATED_ACCOUNTS the tenants it covers (absent or empty: all tenants). The result lists
	 * the technicians not added: {USER_NAME, MESSAGE}, the message being the licence-exceeded key
	 * when no technician licence is left.
	 */
	public static JSONArray addTechnician(JSONObject details) throws Exception {
		JSONArray errors = new JSONArray();
		JSONArray technicians = details.optJSONArray("TECHNICIANS");
		if (technicians == null) {
			technicians = new JSONArray().put(details);
		}
		ArrayList<Long> added = new ArrayList<Long>();
		for (int i = 0; i < technicians.length(); i++) {
			JSONObject technician = technicians.getJSONObject(i);
			String userName = technician.getString("USER_NAME").trim().toLowerCase();
			String domainName = technician.optString("DOMAIN_NAME", AuthConstants.O365_AUTHENTICATION);
			try {
				if (!isLicenseAvailable()) {
					throw new Exception("o365.license.count_exceeded");
				}
				if (CommonUtil.getLoginId(userName, domainName) != null) {
					throw new Exception("o365.admin.technicians.user_already_exists");
				}
				com.calvodex.erp.server.authentication.util.UserHandler.addUser(userName, technician.optString("PASSWORD", ""), domainName, TECHNICIAN_ROLE);
				Long userId = com.calvodex.o365.server.authentication.account.UserHandler.getUserId(userName, domainName);
				setDelegation(userId, details.getLong("ROLE_ID"), details.optJSONArray("DELEGATED_ACCOUNTS"));
				added.add(userId);
			} catch (Exception e) {
				logger.log(Level.INFO, "Technician " + userName + " not added: " + e.getMessage());
				errors.put(new JSONObject().put("USER_NAME", userName).put("MESSAGE", e.getMessage()));
			}
		}
		return errors;
	}

	/**
	 * Gives the technicians (USER_IDS array, or USER_ID) the ROLE_ID over DELEGATED_ACCOUNTS,
	 * replacing their roles. The default admin cannot be changed; such ids come back as errors
	 * {USER_ID, MESSAGE}.
	 */
	public static JSONArray updateTechnician(JSONObject details) throws Exception {
		JSONArray errors = new JSONArray();
		JSONArray userIds = details.optJSONArray("USER_IDS");
		if (userIds == null) {
			userIds = new JSONArray().put(details.getLong("USER_ID"));
		}
		ArrayList<Long> updated = new ArrayList<Long>();
		for (int i = 0; i < userIds.length(); i++) {
			Long userId = userIds.getLong(i);
			try {
				if (RoleHandler.isDefaultAdmin(userId)) {
					throw new Exception("o365.admin.technicians.no_permission_modify_default_user");
				}
				setDelegation(userId, details.getLong("ROLE_ID"), details.optJSONArray("DELEGATED_ACCOUNTS"));
				updated.add(userId);
			} catch (Exception e) {
				errors.put(new JSONObject().put("USER_ID", userId).put("MESSAGE", e.getMessage()));
			}
		}
		refreshSessions(updated);
		return errors;
	}

	private static void setDelegation(Long userId, Long roleId, JSONArray accounts) throws Exception {
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(USER_ROLE_MAP, "USER_ID"), userId, QueryConstants.EQUAL));
		if (accounts == null || accounts.length() == 0) {
			accounts = new JSONArray().put(RoleHandler.ALL_ACCOUNTS);
		}
		WritableDataObject dObj = new WritableDataObject();
		for (int i = 0; i < accounts.length(); i++) {
			Row row = new Row(USER_ROLE_MAP);
			row.set("ROLE_ID", roleId);
			row.set("USER_ID", userId);
			row.set("DOMAIN_NAME", accounts.getString(i));
			dObj.addRow(row);
		}
		CommonUtil.getPersistence().add(dObj);
	}

	/**
	 * params ACTION is ENABLE, DISABLE or DELETE, applied to each entry of TECHNICIAN_DETAILS (a
	 * USER_ID or an object with one). The default admin is left alone, and enabling beyond the
	 * licensed count is refused; those come back as errors {USER_ID, MESSAGE}.
	 */
	public static JSONArray manageActions(JSONObject params) throws Exception {
		JSONArray errors = new JSONArray();
		JSONArray technicians = params.getJSONArray("TECHNICIAN_DETAILS");
		String action = params.optString("ACTION", "").toUpperCase();
		ArrayList<Long> changed = new ArrayList<Long>();
		for (int i = 0; i < technicians.length(); i++) {
			Object entry = technicians.get(i);
			Long userId = entry instanceof JSONObject ? ((JSONObject) entry).getLong("USER_ID") : technicians.getLong(i);
			try {
				if (RoleHandler.isDefaultAdmin(userId)) {
					throw new Exception("o365.admin.technicians.no_permission_modify_default_user");
				}
				switch (action) {
					case "ENABLE":
						if (!"ACTIVE".equals(getStatus(userId)) && !isLicenseAvailable()) {
							throw new Exception("o365.license.count_exceeded");
						}
						setStatus(userId, "ACTIVE");
						break;
					case "DISABLE":
						setStatus(userId, "DISABLED");
						break;
					case "DELETE":
						deleteTechnician(userId);
						break;
					default:
						throw new Exception("Unknown action " + action);
				}
				changed.add(userId);
			} catch (Exception e) {
				errors.put(new JSONObject().put("USER_ID", userId).put("MESSAGE", e.getMessage()));
			}
		}
		refreshSessions(changed);
		return errors;
	}

	private static String getStatus(Long userId) throws Exception {
		DataObject dObj = CommonUtil.getPersistence().get("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, QueryConstants.EQUAL));
		return dObj.isEmpty() ? null : (String) dObj.getFirstRow("AaaUserStatus").get("STATUS");
	}

	private static void setStatus(Long userId, String status) throws Exception {
		DataObject dObj = CommonUtil.getPersistence().get("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, QueryConstants.EQUAL));
		if (!dObj.isEmpty()) {
			Row row = dObj.getFirstRow("AaaUserStatus");
			row.set("STATUS", status);
			row.set("UPDATEDTIME", System.currentTimeMillis());
			dObj.updateRow(row);
			CommonUtil.getPersistence().update(dObj);
		}
	}

	/**
	 * Removes the technician's roles and account.
	 */
	public static void deleteTechnician(Long userId) throws Exception {
		if (RoleHandler.isDefaultAdmin(userId)) {
			throw new Exception("o365.admin.technicians.no_permission_modify_default_user");
		}
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(USER_ROLE_MAP, "USER_ID"), userId, QueryConstants.EQUAL));
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
	}

	private static void refreshSessions(ArrayList<Long> userIds) {
		if (!userIds.isEmpty()) {
			SessionListener.updateAuthObject(userIds);
		}
	}

	/**
	 * Technician licences in use: the active accounts other than the default admin.
	 */
	public static Long totalUsedLicense() {
		long count = 0;
		try {
			DataObject dObj = CommonUtil.getPersistence().get("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
			for (Iterator it = dObj.getRows("AaaUserStatus"); it.hasNext();) {
				if (!RoleHandler.isDefaultAdmin((Long) ((Row) it.next()).get("USER_ID"))) {
					count++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	private static boolean isLicenseAvailable() {
		return totalUsedLicense() < LicenseHandler.purchasedTechniciansCount();
	}

	/**
	 * The tenants (O365_ACCOUNT) delegated to the user; null when the user may see every tenant
	 * (the default admin, or a role over all tenants).
	 */
	public static JSONArray getDelegatedAccounts(Long userId) {
		if (RoleHandler.isDefaultAdmin(userId)) {
			return null;
		}
		JSONArray accounts = new JSONArray();
		JSONArray roles = RoleHandler.getUserRoles(userId);
		for (int i = 0; i < roles.length(); i++) {
			String account = roles.getJSONObject(i).optString("DOMAIN_NAME", null);
			if (RoleHandler.ALL_ACCOUNTS.equals(account)) {
				return null;
			} else if (account != null) {
				accounts.put(account);
			}
		}
		return accounts;
	}

	private static boolean isAccountDelegated(Long userId, String accountName) {
		JSONArray accounts = getDelegatedAccounts(userId);
		if (accounts == null) {
			return true;
		}
		for (int i = 0; i < accounts.length(); i++) {
			if (accounts.getString(i).equalsIgnoreCase(accountName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The domain names of the tenant the user is limited to. Delegation is per tenant, so a user
	 * with the tenant gets an empty array (no limit within it); a user without the tenant gets
	 * [""], which matches no domain.
	 */
	public static JSONArray getDelegatedDomains(Long userId, String accountName) {
		return isAccountDelegated(userId, accountName) ? new JSONArray() : new JSONArray().put("");
	}

	public static JSONArray getDelegatedDomains(Long userId, Long accountId) {
		return getDelegatedDomains(userId, getAccountName(accountId));
	}

	/**
	 * As getDelegatedDomains, with O365_DOMAIN_IDs: empty for no limit, ["-1"] for none.
	 */
	public static JSONArray getDelegatedDomainIds(Long userId, String accountName) {
		return isAccountDelegated(userId, accountName) ? new JSONArray() : new JSONArray().put("-1");
	}

	private static String getAccountName(Long accountId) {
		try {
			DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			if (!dObj.isEmpty()) {
				return (String) dObj.getFirstRow("O365AccountConfiguration").get("O365_ACCOUNT");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Export of the technicians list (TABLE_NAME HDT_CONFIG, one row per technician) or of their
	 * roles (HDT_DETAILS, one row per role and tenant). Columns are read by name from the
	 * technician, then from the role; arrays are joined with ", ".
	 */
	public static ExportInterface.DataProvider getExportDataProvider(final JSONObject config, ReportExporter.ExportConfig exportConfig) {
		return new ExportInterface.DataProvider() {
			@Override
			public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
				ReportExporter reportExporter = exportConfig.getReportExporter();
				boolean perRole = "HDT_DETAILS".equalsIgnoreCase(config.optString("TABLE_NAME"));
				JSONArray technicians = getTechnicians().getJSONArray("TECHNICIAN_DETAILS");
				for (int i = 0; i < technicians.length(); i++) {
					JSONObject technician = technicians.getJSONObject(i);
					JSONArray roles = technician.getJSONArray("ROLES");
					int rows = perRole ? Math.max(1, roles.length()) : 1;
					for (int r = 0; r < rows; r++) {
						JSONObject role = perRole && roles.length() > 0 ? roles.getJSONObject(r) : new JSONObject();
						Object[] vals = new Object[exportConfig.exportColumns.size()];
						for (int c = 0; c < exportConfig.exportColumns.size(); c++) {
							String column = exportConfig.exportColumns.get(c).columnName;
							Object value = role.has(column) ? role.opt(column) : technician.opt(column);
							if (value instanceof JSONArray) {
								StringBuilder joined = new StringBuilder();
								for (Object item : (JSONArray) value) {
									joined.append(joined.length() > 0 ? ", " : "").append(item instanceof JSONObject ? ((JSONObject) item).optString("ROLE_NAME") : item);
								}
								value = joined.toString();
							}
							vals[c] = value;
						}
						reportExporter.onNext(vals);
					}
				}
				reportExporter.onComplete();
			}

			@Override
			public void onException(Exception e) {
				e.printStackTrace();
			}
		};
	}
}
