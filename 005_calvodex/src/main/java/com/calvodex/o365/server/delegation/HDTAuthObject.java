/*
 * Builds one technician's delegation rights from the database and answers permission checks
 * against them. The constructor runs init, which records the admin flags and calls
 * setAccountDetails for accounts, super-admin accounts and delegated domains. Unless the user is a
 * default admin, init then calls setUserActions for the per-account report, task, parameter,
 * profile, tab and menu grants. Account id -1 marks a role row that joined no
 * O365AccountConfiguration row, and the checks treat it as covering every account. The static
 * methods reach the copy held in the session through SessionListener, and getAccountsVTsReports
 * combines isSuperAdmin, the report map and the O365DelegatedVTenants table.
 */
package com.calvodex.o365.server.delegation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.SessionListener;
import com.calvodex.o365.server.db.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class HDTAuthObject {

    /**
     * Table names used by the queries below; the O365 ones link an action to the reports, tasks,
     * parameters and audit profiles it grants.
     */
    public static final String USER_ROLE_MAP = "ADSTechnicianDelegatedRoles";
    public static final String ROLE_ACTION_MAP = "ADSRoleVsActions";
    public static final String ADS_ROLES = "ADSRoles";
    public static final String ADS_ACTIONS = "ADSActions";
    public static final String ACTION_TYPE = "ADSActionTypes";

    public static final String ACTION_REPORTS = "O365ActionVsReports";
    public static final String ACTION_TASKS = "O365ActionVsTasks";
    public static final String ACTION_PARAMS = "O365ActionVsParams";
    public static final String REPORT_PROFILE = "O365ReportProfileVsParameters";
    public static final String AUDIT_VS_ACTIONS = "O365AuditVsActions";

    /**
     * Set from RoleHandler in init; the per-account check is the isSuperAdmin(Long) method, which
     * reads isDefaultAdmin and superAdminAccounts rather than this flag.
     */
    public boolean isSuperAdmin;
    public boolean isDefaultAdmin;
    /**
     * Each maps a report, task, parameter, profile or report-profile id to the account ids it is
     * granted on, with -1 for a role row that joined no account; all five stay null when init
     * skips setUserActions for a default admin.
     */
    public HashMap<Long, HashSet<Long>> reportsVsAccountIds, tasksVsAccountId, paramsVsAccountId, profilesVsAccountId, reportProfilesVsAccountId;

    // For Domain
    public HashMap<String, HashSet<String>> accountVsDomains = new HashMap<String, HashSet<String>>();
    /**
     * Keyed by the role row's DOMAIN_NAME and holding the ids from
     * TechnicianUserHandler.getDelegatedDomainIds, alongside the names kept in accountVsDomains.
     */
    public HashMap<String, HashSet<String>> accountVsDomainIds = new HashMap<String, HashSet<String>>();

    //Menus and Tabs
    public HashMap<String, HashSet<Long>> accountVsTabs = new HashMap<String, HashSet<Long>>();
    public HashSet<String> tabs =new HashSet<String>();
    /**
     * Account ids on which a role named Super Admin (case ignored) is delegated, including -1 when
     * such a row joined no account.
     */
    public HashSet<Long> superAdminAccounts = new HashSet<Long>();
    public HashSet<String> lhsMenus =new HashSet<String>();

    // Accounts of the user's roles (not the all-accounts key), and the LHS_MENU/SETTINGS actions per account
    public static final String ALL_ACCOUNTS = "o365.admin.technicians.delegated_object.all_accounts";
    /**
     * Holds only real account ids, because setAccountDetails never adds -1 here.
     */
    public HashSet<Long> allowedTenants = new HashSet<Long>();
    public HashMap<Long, HashSet<String>> accountVsMenus = new HashMap<Long, HashSet<String>>();
    /**
     * Kept for getAccountsVTsReports, which looks up virtual tenants by user id.
     */
    private Long loginId;

    /** The auth object kept in the user's session, or a new one. */
    public static HDTAuthObject getHDTAuthObject(Long loginId) {
        return SessionListener.getAuthObject(loginId);
    }

    /** Rebuilds the auth object in the user's sessions after the delegation changed. */
    public static void reinitHDTAuthObject(Long loginId) {
        SessionListener.reinitAuthObject(loginId);
    }

    /**
     * Reinitialises each login in list order; a null list throws NullPointerException.
     */
    public static void reinitHDTAuthObject(List<Long> loginIds) {
        for (Long loginId : loginIds) {
            reinitHDTAuthObject(loginId);
        }
    }

    public HDTAuthObject(Long loginId) {
        init(loginId);
    }

    /**
     * Adds accountId to the set for actionId and creates the set on the first call for that id;
     * the set drops duplicate account ids, which occur because the joined query returns one row
     * per combination.
     */
    public void addToInnerHashMap(HashMap<Long, HashSet<Long>> collection, Long actionId, Long accountId) {
        if (collection.containsKey(actionId)) {
            collection.get(actionId).add(accountId);
        } else {
            collection.put(actionId, new HashSet<Long>() {{
                add(accountId);
            }});
        }
    }

    /**
     * The admin flags are read before setAccountDetails. setUserActions runs only for users who
     * are not default admins, since isSuperAdmin(Long) already answers true for default admins
     * without the action maps.
     */
    private void init(Long loginId) {
        this.loginId = loginId;
        isDefaultAdmin = RoleHandler.isDefaultAdmin(loginId);
        isSuperAdmin = RoleHandler.isSuperAdmin(loginId);
        setAccountDetails(loginId);
        if (!isDefaultAdmin) {
            setUserActions(loginId);
        }
    }

    /**
     * A default admin passes everywhere. Otherwise accId must be non-null and at least one
     * super-admin account recorded: with superAdminAccounts {5}, accId 5 gives true, 7 gives false
     * and -1 gives true; with {-1}, any non-null accId gives true.
     */
    public Boolean isSuperAdmin(Long accId) {
        return isDefaultAdmin || (accId != null && superAdminAccounts.size() > 0
                && (accId == -1L || superAdminAccounts.contains(accId) || superAdminAccounts.contains(-1L)));
    }

    /**
     * Reads each role row for the user with its role name and, when DOMAIN_NAME matches an
     * O365_ACCOUNT, the account id; the left join keeps rows on no account, and these count as -1.
     * Errors are printed and swallowed, so the sets may be partly filled, and the connection and
     * data set are closed in the finally block.
     */
    public void setAccountDetails(Long loginId) {
        DataSet ds = null;
        Connection conn = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(USER_ROLE_MAP));
            query.addSelectColumn(Column.getColumn(USER_ROLE_MAP, "DOMAIN_NAME"));
            query.addSelectColumn(Column.getColumn(ADS_ROLES, "ROLE_NAME"));
            query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "ACCOUNT_NAME"));

            query.addJoin(new Join(USER_ROLE_MAP, ADS_ROLES, new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(USER_ROLE_MAP, "O365AccountConfiguration", new String[]{"DOMAIN_NAME"}, new String[]{"O365_ACCOUNT"}, Join.LEFT_JOIN));

            Criteria criteria = new Criteria(Column.getColumn(USER_ROLE_MAP, "USER_ID"), loginId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            RelationalAPI api = RelationalAPI.getInstance();
            conn = api.getConnection();
            ds = api.executeQuery(query, conn);
            while (ds.next()) {
                // Stays -1 when the left join found no account for this row's DOMAIN_NAME.
                Long accId = -1L;
                if (ds.getValue("O365_ACCOUNT_ID") != null) {
                    accId = (Long) ds.getValue("O365_ACCOUNT_ID");
                }
                if (accId != -1L) {
                    allowedTenants.add(accId);
                }
                if ((ds.getValue("ROLE_NAME") != null) && (ds.getValue("ROLE_NAME").toString().equalsIgnoreCase("Super Admin"))) {
                    superAdminAccounts.add(accId);
                }
                if (ds.getValue("DOMAIN_NAME") != null) {
                    String domain = ds.getValue("DOMAIN_NAME").toString();
                    // Each distinct DOMAIN_NAME is looked up once however many roles share it, and
                    // the first lookup's result is kept.
                    if (!accountVsDomains.containsKey(domain)) {
                        accountVsDomains.put(domain, new HashSet<String>(Arrays.asList(JSONUtil.getStringArray(TechnicianUserHandler.getDelegatedDomains(loginId, domain)))));
                    }
                    if (!accountVsDomainIds.containsKey(domain)) {
                        accountVsDomainIds.put(domain, new HashSet<String>(Arrays.asList(JSONUtil.getStringArray(TechnicianUserHandler.getDelegatedDomainIds(loginId, domain)))));
                    }
                }
            }
        } catch (Exception se) {
            se.printStackTrace();
        } finally {
            DBUtil.safeClose(conn, ds);
        }
    }

    /**
     * Collects what the user's roles grant, with one row per action and each linked report, task,
     * parameter and profile. The five id maps are replaced on each call, while the tab and menu
     * collections keep what earlier calls added. Errors are printed and swallowed.
     */
    public void setUserActions(Long loginId) {
        DataSet ds = null;
        Connection conn = null;
        reportsVsAccountIds = new HashMap<Long, HashSet<Long>>();
        tasksVsAccountId = new HashMap<Long, HashSet<Long>>();
        paramsVsAccountId = new HashMap<Long, HashSet<Long>>();
        profilesVsAccountId = new HashMap<Long, HashSet<Long>>();
        reportProfilesVsAccountId = new HashMap<Long, HashSet<Long>>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(ADS_ACTIONS));
            query.addSelectColumn(Column.getColumn(ADS_ACTIONS, "ACTION_ID"));
            query.addSelectColumn(Column.getColumn(ADS_ACTIONS, "ACTION_NAME"));
            query.addSelectColumn(Column.getColumn(ACTION_TYPE, "TYPE_NAME"));
            query.addSelectColumn(Column.getColumn(ACTION_REPORTS, "REPORT_ID"));
            query.addSelectColumn(Column.getColumn(ACTION_TASKS, "TASK_ID"));
            query.addSelectColumn(Column.getColumn(ACTION_PARAMS, "PARAM_ID"));
            query.addSelectColumn(Column.getColumn(REPORT_PROFILE, "REPORT_PROFILE_ID"));
            query.addSelectColumn(Column.getColumn(ACTION_PARAMS, "PROFILE_ID"));
            query.addSelectColumn(Column.getColumn(USER_ROLE_MAP, "DOMAIN_NAME"));
            query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"));

            query.addJoin(new Join(ADS_ACTIONS, ROLE_ACTION_MAP, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(ADS_ACTIONS, ACTION_TYPE, new String[]{"ACTION_TYPE_ID"}, new String[]{"TYPE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join(ROLE_ACTION_MAP, ADS_ROLES, new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(ADS_ROLES, USER_ROLE_MAP, new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(USER_ROLE_MAP, "O365AccountConfiguration", new String[]{"DOMAIN_NAME"}, new String[]{"O365_ACCOUNT"}, Join.LEFT_JOIN));
            query.addJoin(new Join(ROLE_ACTION_MAP, ACTION_REPORTS, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join(ROLE_ACTION_MAP, ACTION_TASKS, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join(ROLE_ACTION_MAP, ACTION_PARAMS, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN));

            // Report profiles are reached through parameters: a PARAM_ID matches an audit action's
            // PARAMETER_VALUE_ID, and that action's row lists the profiles.
            query.addJoin(new Join(ACTION_PARAMS, AUDIT_VS_ACTIONS, new String[]{"PARAM_ID"}, new String[]{"PARAMETER_VALUE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join(AUDIT_VS_ACTIONS, REPORT_PROFILE, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN));

            Criteria criteria = new Criteria(Column.getColumn(USER_ROLE_MAP, "USER_ID"), loginId, QueryConstants.EQUAL);
            // Keeps rows whose account is licensed or whose DOMAIN_NAME is the all-accounts key,
            // the same text as ALL_ACCOUNTS; rows on an unlicensed account, or on no account under
            // another name, are dropped.
            Criteria licenseCriteria = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), true, QueryConstants.EQUAL);
            licenseCriteria = licenseCriteria.or(new Criteria(Column.getColumn(USER_ROLE_MAP, "DOMAIN_NAME"), "o365.admin.technicians.delegated_object.all_accounts", QueryConstants.EQUAL));
            criteria = criteria.and(licenseCriteria);
            query.setCriteria(criteria);
            RelationalAPI api = RelationalAPI.getInstance();
            conn = api.getConnection();
            ds = api.executeQuery(query, conn);
            while (ds.next()) {
                Long accId = -1L;
                if (ds.getValue("O365_ACCOUNT_ID") != null) {
                    accId = (Long) ds.getValue("O365_ACCOUNT_ID");
                }
                // Reports
                if (ds.getValue("REPORT_ID") != null) {
                    addToInnerHashMap(reportsVsAccountIds, ds.getAsLong("REPORT_ID"), accId);
                }
                // Task
                if (ds.getValue("TASK_ID") != null) {
                    addToInnerHashMap(tasksVsAccountId, ds.getAsLong("TASK_ID"), accId);
                }

                // Report Profiles
                if (ds.getValue("REPORT_PROFILE_ID") != null) {
                    addToInnerHashMap(reportProfilesVsAccountId, ds.getAsLong("REPORT_PROFILE_ID"), accId);
                }
                // Profiles
                if (ds.getValue("PROFILE_ID") != null) {
                    addToInnerHashMap(profilesVsAccountId, ds.getAsLong("PROFILE_ID"), accId);
                }
                if (ds.getValue("PARAM_ID") != null) {
                    addToInnerHashMap(paramsVsAccountId, ds.getAsLong("PARAM_ID"), accId);
                }
                // Only TAB, LHS_MENU and SETTINGS types are recorded here; other types and rows
                // without a type add only to the id maps above.
                if (ds.getValue("TYPE_NAME") != null) {
                    String type = ds.getValue("TYPE_NAME").toString();
                    if (type.equalsIgnoreCase("TAB")) {
                        String key = ds.getValue("ACTION_NAME").toString();
                        if (accountVsTabs.containsKey(key)) {
                            accountVsTabs.get(key).add(accId);
                        } else {
                            accountVsTabs.put(key, new HashSet<Long>(Arrays.asList(accId)));
                        }
                        tabs.add(ds.getValue("ACTION_NAME").toString());
                    } else if (type.equalsIgnoreCase("LHS_MENU") || type.equalsIgnoreCase("SETTINGS") ){
                        lhsMenus.add(ds.getValue("ACTION_NAME").toString());
                        if (!accountVsMenus.containsKey(accId)) {
                            accountVsMenus.put(accId, new HashSet<String>());
                        }
                        accountVsMenus.get(accId).add(ds.getValue("ACTION_NAME").toString());
                    }
                }
            }
            // menus given on all accounts hold for each account
            if (accountVsMenus.containsKey(-1L)) {
                for (Long accId : allowedAccounts(loginId)) {
                    if (!accountVsMenus.containsKey(accId)) {
                        accountVsMenus.put(accId, new HashSet<String>());
                    }
                    accountVsMenus.get(accId).addAll(accountVsMenus.get(-1L));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(conn, ds);
        }
    }

    /** The accounts the user's roles are on; every configured account for a role on all accounts. */
    public HashSet<Long> allowedAccounts(Long loginId) {
        // The DOMAIN_NAME values of the user's role rows are collected first, and then every
        // account configuration is scanned; when the all-accounts key is present, every account
        // qualifies. On failure the stack trace is printed and the accounts found so far are
        // returned.
        HashSet<Long> accounts = new HashSet<Long>();
        try {
            HashSet<String> names = new HashSet<String>();
            DataObject roles = DataAccess.get(USER_ROLE_MAP, new Criteria(Column.getColumn(USER_ROLE_MAP, "USER_ID"), loginId, QueryConstants.EQUAL));
            Iterator it = roles.getRows(USER_ROLE_MAP);
            while (it.hasNext()) {
                Object name = ((Row) it.next()).get("DOMAIN_NAME");
                if (name != null) {
                    names.add(name.toString());
                }
            }
            DataObject accs = DataAccess.get("O365AccountConfiguration", (Criteria) null);
            it = accs.getRows("O365AccountConfiguration");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                if (names.contains(ALL_ACCOUNTS) || names.contains(row.get("O365_ACCOUNT"))) {
                    accounts.add(((Number) row.get("O365_ACCOUNT_ID")).longValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accounts;
    }

    /**
     * Virtual tenants (O365DelegatedVTenants) through which the user sees the report on the account:
     * -1 (all) for an admin of the account, none when the report is not delegated on it.
     */
    public HashSet<Long> getAccountsVTsReports(Long accId, Long reportId) {
        // Returns {-1} at once for a super admin on the account, before the report map (null for
        // default admins) is read.
        HashSet<Long> vts = new HashSet<Long>();
        if (isSuperAdmin(accId)) {
            vts.add(-1L);
            return vts;
        }
        HashSet<Long> accounts = reportsVsAccountIds != null ? reportsVsAccountIds.get(reportId) : null;
        // A grant recorded on -1 counts for every account.
        if (accounts == null || !(accounts.contains(accId) || accounts.contains(-1L))) {
            return vts;
        }
        try {
            DataObject acc = DataAccess.get("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
            // The account's O365_ACCOUNT name, or null when no configuration has this id; in that
            // case only tenant rows that are null or on all accounts match.
            Object account = acc.isEmpty() ? null : acc.getFirstRow("O365AccountConfiguration").get("O365_ACCOUNT");
            // USER_ID is compared with the login id's string form.
            DataObject dObj = DataAccess.get("O365DelegatedVTenants", new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), String.valueOf(loginId), QueryConstants.EQUAL));
            Iterator it = dObj.getRows("O365DelegatedVTenants");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Object tenant = row.get("DELEGATED_TENANT");
                // Rows without a VIRTUAL_TENANT_ID are skipped, and a null DELEGATED_TENANT
                // matches like the all-accounts key.
                if ((tenant == null || ALL_ACCOUNTS.equals(tenant) || tenant.equals(account)) && row.get("VIRTUAL_TENANT_ID") != null) {
                    vts.add(((Number) row.get("VIRTUAL_TENANT_ID")).longValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vts;
    }

    /**
     * Report-profile ids in the map's key order, or null when setUserActions never ran, as for a
     * default admin.
     */
    public ArrayList<Long> getReportProfiles() {
        if (reportProfilesVsAccountId != null) {
            return new ArrayList<Long>(reportProfilesVsAccountId.keySet());
        }
        return null;
    }
}
