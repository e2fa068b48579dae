/*
 * Reads and updates per-organization PowerShell collection settings (PowerShellOrg), the
 * organization's Exchange servers (Servers), their session flags (PSSessionInfo) and the
 * AdminAuditLogCmdLets list. The server selection methods share one pattern: query the org's
 * non-deleted, admin-enabled servers, parse SERVER_VERSION as a float, keep servers whose version
 * band and CAS, HUB or Mailbox role match, and return SERVER_FLAT_NAME mapped to CONNECTION_URI.
 * The session-aware variants also sort by PSSessionInfo.IS_SESSION_AVAILABLE and cap rows using
 * the EX2K10_SESSION_COUNT and EX2K13_SESSION_COUNT parameters. The static synchronized methods
 * share the class lock. Most methods print exceptions and return defaults.
 */
package com.calvodex.erp.server.datacollection.powershell.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * Only static methods and no fields, so nothing here is shared between calls except the class lock
 * used by the synchronized methods.
 */
public class PowerShellOrgDBHandler {
    /**
     * Loads the PowerShellOrg rows whose ORG_ID equals orgId. The result may be empty. Unlike most
     * methods below, persistence failures are thrown to the caller rather than printed.
     */
    public static DataObject getPSOrgDAO(Long orgId) throws Exception {
        DataObject dao = null;
        Criteria orgCri = new Criteria(Column.getColumn("PowerShellOrg", "ORG_ID"), orgId, QueryConstants.EQUAL);
        dao = CommonUtil.getPersistence().get("PowerShellOrg", orgCri);
        return dao;
    }

    /**
     * Same lookup as getPSOrgDAO, but keyed on SCHEDULE_ID, so a scheduler job id can be traced
     * back to its organization row.
     */
    public static DataObject getAuditOrgDAO(Long scheduleId) throws Exception {
        DataObject auditOrgDAO = null;
        Criteria scheduleIDCriteria = new Criteria(Column.getColumn("PowerShellOrg", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        auditOrgDAO = CommonUtil.getPersistence().get("PowerShellOrg", scheduleIDCriteria);
        return auditOrgDAO;
    }

    /**
     * Keeps servers whose parsed version is above 14.0 and that have the CAS, HUB or Mailbox role.
     * Only the Mailbox check receives gatheringType. For example, "15.1" and "14.3" pass the
     * version test, but "14.0" fails it because the comparison is strict.
     */
    public static HashMap<String, String> getServerUriMap(final Long orgId, final String gatheringType) {
        final HashMap<String, String> serverNames = new HashMap<String, String>();
        try {
            Criteria c = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL);
            Criteria delCric = new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL);
            delCric = delCric.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, QueryConstants.EQUAL));
            final DataObject dao = CommonUtil.getPersistence().get("Servers", c.and(delCric));
            final Iterator<Row> iter = dao.getRows("Servers");
            while (iter.hasNext()) {
                final Row row = iter.next();
                final String serverVersionStr = (String)row.get("SERVER_VERSION");
                final Integer serverRole = (Integer)row.get("SERVER_ROLE");
                // A null or non-numeric SERVER_VERSION makes the Float constructor throw. The
                // catch below then ends the loop, and the map holds only the servers added before
                // the bad row.
                final float serverVersion = new Float(serverVersionStr);
                if (serverVersion > 14.0 && (ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.CAS, serverVersionStr, null) || ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.HUB, serverVersionStr, null) || ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox, serverVersionStr, gatheringType))) {
                    final String serverName = (String)row.get("SERVER_FLAT_NAME");
                    final String connUri = (String)row.get("CONNECTION_URI");
                    // Keyed by flat name, so a second server with the same SERVER_FLAT_NAME
                    // overwrites the first entry.
                    serverNames.put(serverName, connUri);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return serverNames;
    }

    /**
     * Does one of two things depending on isSessionUpdate. When it is false, it selects a capped,
     * availability-ordered list of the org's servers. When it is true, it only writes the session
     * flag for serverId and returns an empty map. Because the method is synchronized, the two
     * modes never interleave with each other or with updatePsSessionInfo in this JVM.
     */
    public static synchronized HashMap<String, String> getServerNameUriMap(final Long orgId, final boolean isSessionUpdate, final Long serverId, final boolean sessionStatus, final String gatheringType) {
        final HashMap<String, String> serverNames = new HashMap<String, String>();
        try {
            if (!isSessionUpdate) {
                final SelectQuery sq = new SelectQueryImpl(Table.getTable("Servers"));
                final String[] columnList = { "SERVER_ID", "SERVER_FLAT_NAME", "SERVER_DNS_NAME", "DELETED", "ORG_ID", "ADMIN_ENABLED", "SERVER_VERSION", "SERVER_ROLE", "CONNECTION_URI" };
                sq.addSelectColumns(DBUtil.getSelectColumnList("Servers", columnList));
                Criteria c = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
                sq.setCriteria(c);
                // A left join keeps servers that have no PSSessionInfo row, so they are still
                // candidates. Their IS_SESSION_AVAILABLE is null when sorting.
                c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), Column.getColumn("PSSessionInfo", "SERVER_ID"), QueryConstants.EQUAL);
                final Join join1 = new Join("Servers", "PSSessionInfo", c, Join.LEFT_JOIN);
                sq.addJoin(join1);
                // This ordering decides which servers survive the range cut below, so changing the
                // sort changes which servers are handed out.
                final SortColumn sortColumn = new SortColumn(Column.getColumn("PSSessionInfo", "IS_SESSION_AVAILABLE"), false);
                sq.addSortColumn(sortColumn);
                // The cap is the sum of both session-count parameters. For example, 2 and 3 give
                // Range(1, 5), which reads at most the first five ordered rows. A missing or
                // non-numeric parameter makes parseInt throw, and the method then returns an empty
                // map.
                final int rangeValue = Integer.parseInt(CommonUtil.getSymParameter("EX2K10_SESSION_COUNT")) + Integer.parseInt(CommonUtil.getSymParameter("EX2K13_SESSION_COUNT"));
                final Range range = new Range(1, rangeValue);
                sq.setRange(range);
                final DataObject dao = CommonUtil.getPersistence().get(sq);
                final Iterator<Row> iter = dao.getRows("Servers");
                while (iter.hasNext()) {
                    final Row row = iter.next();
                    final String serverVersionStr = (String)row.get("SERVER_VERSION");
                    final Integer serverRole = (Integer)row.get("SERVER_ROLE");
                    final float serverVersion = new Float(serverVersionStr);
                    // The role and version filter runs after the range cut, so the map can hold
                    // fewer than rangeValue servers even if more qualifying servers exist further
                    // down the ordering.
                    if (serverVersion > 14.0 && (ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.CAS, serverVersionStr, null) || ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.HUB, serverVersionStr, null) || ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox, serverVersionStr, gatheringType))) {
                        final String serverName = (String)row.get("SERVER_FLAT_NAME");
                        final String connUri = (String)row.get("CONNECTION_URI");
                        serverNames.put(serverName, connUri);
                    }
                }
            }
            else {
                // In this mode, no server query runs and the caller gets the empty map created
                // above.
                updatePsSessionInfo(serverId, sessionStatus);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return serverNames;
    }

    /**
     * Picks servers by a version band chosen from cmdletServerVersion's prefix. "14" keeps
     * versions strictly between 14.0 and 15.0. "15" keeps 15.0 and above. Null or any other prefix
     * keeps everything above 14.0. In every band, at least one of the CAS, HUB or Mailbox roles
     * must be installed, and all role checks pass null rather than a gathering type.
     */
    public static synchronized HashMap<String, String> getServerUriMap(final Long orgId, final String cmdletServerVersion, final String gatheringType) {
        final HashMap<String, String> serverNames = new HashMap<String, String>();
        try {
            Criteria c = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL);
            Criteria delCric = new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL);
            delCric = delCric.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, QueryConstants.EQUAL));
            final DataObject dao = CommonUtil.getPersistence().get("Servers", c.and(delCric));
            final Iterator<Row> iter = dao.getRows("Servers");
            while (iter.hasNext()) {
                final Row row = iter.next();
                final String serverVersionStr = (String)row.get("SERVER_VERSION");
                final Integer serverRole = (Integer)row.get("SERVER_ROLE");
                final float serverVersion = new Float(serverVersionStr);
                // This outer test sends the "14" prefix to the else branch, and sends null or any
                // other prefix into the nested choice below.
                if (cmdletServerVersion == null || !cmdletServerVersion.startsWith("14")) {
                    if (cmdletServerVersion != null && cmdletServerVersion.startsWith("15")) {
                        // For the "15" band, a server is skipped when its version is below 15.0 or
                        // when none of the three roles is installed. For example, "15.0" with the
                        // Mailbox role is kept.
                        if (serverVersion < 15.0 || (!ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.CAS, serverVersionStr, null) && !ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.HUB, serverVersionStr, null) && !ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox, serverVersionStr, null))) {
                            continue;
                        }
                        final String serverName = (String)row.get("SERVER_FLAT_NAME");
                        final String connUri = (String)row.get("CONNECTION_URI");
                        serverNames.put(serverName, connUri);
                    }
                    else {
                        // This is the fallback band, used when cmdletServerVersion is null or has
                        // an unrecognized prefix. It uses the same strict greater-than-14.0 test
                        // as the two-argument getServerUriMap.
                        if (serverVersion <= 14.0 || (!ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.CAS, serverVersionStr, null) && !ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.HUB, serverVersionStr, null) && !ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox, serverVersionStr, null))) {
                            continue;
                        }
                        final String serverName = (String)row.get("SERVER_FLAT_NAME");
                        final String connUri = (String)row.get("CONNECTION_URI");
                        serverNames.put(serverName, connUri);
                    }
                }
                else {
                    // For the "14" band, "14.3" is kept, while "14.0" and "15.0" are dropped by
                    // the strict bounds on both sides.
                    if (serverVersion <= 14.0 || serverVersion >= 15.0 || (!ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.CAS, serverVersionStr, null) && !ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.HUB, serverVersionStr, null) && !ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox, serverVersionStr, null))) {
                        continue;
                    }
                    final String serverName = (String)row.get("SERVER_FLAT_NAME");
                    final String connUri = (String)row.get("CONNECTION_URI");
                    serverNames.put(serverName, connUri);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return serverNames;
    }

    /**
     * Delegates with objectId 0, which means no PrivateStores restriction is applied.
     */
    public static synchronized HashMap<String, String> getServerNameUriMap(final Long orgId, final String cmdletServerVersion, final boolean isSessionUpdate, final Long serverId, final boolean sessionStatus, final String gatheringType) {
        return getServerNameUriMap(orgId, cmdletServerVersion, isSessionUpdate, serverId, sessionStatus, gatheringType, 0L);
    }

    /**
     * Combines the session-ordered, capped query of the five-argument overload with the version
     * bands of the three-argument getServerUriMap. The bands are applied twice: in SQL through
     * SERVER_VERSION STARTS_WITH, and again in Java on the parsed float. When isSessionUpdate is
     * true, it only updates the session flag and returns an empty map.
     */
    public static synchronized HashMap<String, String> getServerNameUriMap(final Long orgId, final String cmdletServerVersion, final boolean isSessionUpdate, final Long serverId, final boolean sessionStatus, final String gatheringType, final long objectId) {
        final HashMap<String, String> serverNames = new HashMap<String, String>();
        try {
            if (!isSessionUpdate) {
                final SelectQuery sq = new SelectQueryImpl(Table.getTable("Servers"));
                final String[] columnList = { "SERVER_ID", "SERVER_FLAT_NAME", "SERVER_DNS_NAME", "DELETED", "ORG_ID", "ADMIN_ENABLED", "SERVER_VERSION", "SERVER_ROLE", "CONNECTION_URI" };
                sq.addSelectColumns(DBUtil.getSelectColumnList("Servers", columnList));
                Criteria c = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
                // A non-zero objectId restricts the query to the one server that hosts that
                // PrivateStores row. If no such row exists, getRow yields null, the next line
                // throws, and the catch returns an empty map.
                if(objectId != 0) {
                    // limit to the server hosting the given private store
                    Criteria criteria = new Criteria(Column.getColumn("PrivateStores", "PRIVATE_STORE_ID"), objectId, QueryConstants.EQUAL);
                    DataObject obj = CommonUtil.getPersistence().get("PrivateStores", criteria);
                    Row row = obj.getRow("PrivateStores");
                    c = c.and(new Criteria(Column.getColumn("Servers", "SERVER_ID"), row.get("SERVER_ID"), QueryConstants.EQUAL));
                }
                int rangeValue = Integer.parseInt(CommonUtil.getSymParameter("EX2K10_SESSION_COUNT")) + Integer.parseInt(CommonUtil.getSymParameter("EX2K13_SESSION_COUNT"));
                // A "14" or "15" prefix replaces the summed cap with that version's own session
                // count. It also filters in SQL, so only servers of that version compete for the
                // limited range. Any other prefix keeps the sum and adds no SQL version filter.
                if (cmdletServerVersion != null && cmdletServerVersion.startsWith("14")) {
                    rangeValue = Integer.parseInt(CommonUtil.getSymParameter("EX2K10_SESSION_COUNT"));
                    c = c.and(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), 14, QueryConstants.STARTS_WITH));
                }
                else if (cmdletServerVersion != null && cmdletServerVersion.startsWith("15")) {
                    rangeValue = Integer.parseInt(CommonUtil.getSymParameter("EX2K13_SESSION_COUNT"));
                    c = c.and(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), 15, QueryConstants.STARTS_WITH));
                }
                sq.setCriteria(c);
                // The variable c is reused here for the join condition. The row filter was already
                // handed to setCriteria above, so reassigning c does not change that filter.
                c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), Column.getColumn("PSSessionInfo", "SERVER_ID"), QueryConstants.EQUAL);
                final Join join1 = new Join("Servers", "PSSessionInfo", c, Join.LEFT_JOIN);
                sq.addJoin(join1);
                final SortColumn sortColumn = new SortColumn(Column.getColumn("PSSessionInfo", "IS_SESSION_AVAILABLE"), false);
                // PRIORITY is the secondary key. Among servers with equal session availability, it
                // decides which ones fall inside the range.
                final SortColumn sortColumn2 = new SortColumn(Column.getColumn("Servers", "PRIORITY"), true);
                final List<SortColumn> sortColumnList = new ArrayList<SortColumn>();
                sortColumnList.add(sortColumn);
                sortColumnList.add(sortColumn2);
                sq.addSortColumns(sortColumnList);
                final Range range = new Range(1, rangeValue);
                sq.setRange(range);
                final DataObject dao = CommonUtil.getPersistence().get(sq);
                final Iterator<Row> iter = dao.getRows("Servers");
                while (iter.hasNext()) {
                    final Row row = iter.next();
                    final String serverVersionStr = (String)row.get("SERVER_VERSION");
                    final Integer serverRole = (Integer)row.get("SERVER_ROLE");
                    final float serverVersion = new Float(serverVersionStr);
                    // The Java bands match the three-argument getServerUriMap. The difference is
                    // that the Mailbox role check here receives gatheringType.
                    if (cmdletServerVersion == null || !cmdletServerVersion.startsWith("14")) {
                        if (cmdletServerVersion != null && cmdletServerVersion.startsWith("15")) {
                            if (serverVersion < 15.0 || (!ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.CAS, serverVersionStr, null) && !ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.HUB, serverVersionStr, null) && !ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox, serverVersionStr, gatheringType))) {
                                continue;
                            }
                            final String serverName = (String)row.get("SERVER_FLAT_NAME");
                            final String connUri = (String)row.get("CONNECTION_URI");
                            serverNames.put(serverName, connUri);
                        }
                        else {
                            if (serverVersion <= 14.0 || (!ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.CAS, serverVersionStr, null) && !ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.HUB, serverVersionStr, null) && !ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox, serverVersionStr, gatheringType))) {
                                continue;
                            }
                            final String serverName = (String)row.get("SERVER_FLAT_NAME");
                            final String connUri = (String)row.get("CONNECTION_URI");
                            serverNames.put(serverName, connUri);
                        }
                    }
                    else {
                        if (serverVersion <= 14.0 || serverVersion >= 15.0 || (!ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.CAS, serverVersionStr, null) && !ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.HUB, serverVersionStr, null) && !ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox, serverVersionStr, gatheringType))) {
                            continue;
                        }
                        final String serverName = (String)row.get("SERVER_FLAT_NAME");
                        final String connUri = (String)row.get("CONNECTION_URI");
                        serverNames.put(serverName, connUri);
                    }
                }
            }
            else {
                updatePsSessionInfo(serverId, sessionStatus);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return serverNames;
    }

    /**
     * Counts servers using exactly the filter of getServerUriMap(orgId, gatheringType). The count
     * can still exceed that map's size when two qualifying servers share a flat name, because the
     * map collapses them and this counter does not. On failure, it returns the count reached so
     * far.
     */
    public static Long getConnectionServerListSize(final Long orgId, final String gatheringType) {
        Long size = 0L;
        try {
            EmpUtil.logging(Level.INFO, "PowerShellOrgDBHandler.getConnectionServerListSize starts - orgId : " + orgId, gatheringType);
            Criteria c = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL);
            Criteria delCric = new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL);
            delCric = delCric.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, QueryConstants.EQUAL));
            final DataObject dao = CommonUtil.getPersistence().get("Servers", c.and(delCric));
            final Iterator<Row> iter = dao.getRows("Servers");
            while (iter.hasNext()) {
                final Row row = iter.next();
                final String serverVersionStr = (String)row.get("SERVER_VERSION");
                final Integer serverRole = (Integer)row.get("SERVER_ROLE");
                final float serverVersion = new Float(serverVersionStr);
                if (serverVersion > 14.0 && (ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.CAS, serverVersionStr, null) || ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.HUB, serverVersionStr, null) || ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox, serverVersionStr, gatheringType))) {
                    ++size;
                }
            }
            EmpUtil.logging(Level.INFO, "PowerShellOrgDBHandler.getConnectionServerListSize ends - size : " + size, gatheringType);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return size;
    }

    /**
     * Returns the first matching row's SCHEDULE_ID, or null when the org has no PowerShellOrg row.
     * Lookup failures are thrown.
     */
    public static Long getScheduleID(final Long orgId) throws Exception {
        final DataObject dataObj = getPSOrgDAO(orgId);
        Long retVal = null;
        if (!dataObj.isEmpty()) {
            final Row serverRow = dataObj.getFirstRow("PowerShellOrg");
            retVal = (Long)serverRow.get("SCHEDULE_ID");
        }
        return retVal;
    }

    /**
     * Sets ADMIN_STATUS to true on the org's PowerShellOrg rows. Failures are only printed, so the
     * caller cannot tell whether the update happened.
     */
    public static void enable(final Long orgId) {
        try {
            EmpUtil.logging(Level.INFO, "PowerShellOrgDBHandler.enable orgId= " + orgId, "audit");
            final UpdateQuery updateQuery = new UpdateQueryImpl("PowerShellOrg");
            updateQuery.setUpdateColumn("ADMIN_STATUS", true);
            updateQuery.setCriteria(new Criteria(Column.getColumn("PowerShellOrg", "ORG_ID"), orgId, QueryConstants.EQUAL));
            CommonUtil.getPersistence().update(updateQuery);
            EmpUtil.logging(Level.INFO, "PowerShellOrgDBHandler.enable ends..", "audit");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets ADMIN_STATUS to true on the PowerShellOrg rows matched by crit. When crit is null, no
     * criteria is set on the update query.
     */
    public static void enable(final Criteria crit) {
        final String gatheringType = "audit";
        try {
            EmpUtil.logging(Level.INFO, "PowerShellOrgDBHandler.disable crit starts", gatheringType);
            final UpdateQuery updateQuery = new UpdateQueryImpl("PowerShellOrg");
            updateQuery.setUpdateColumn("ADMIN_STATUS", true);
            if (crit != null) {
                updateQuery.setCriteria(crit);
            }
            CommonUtil.getPersistence().update(updateQuery);
            EmpUtil.logging(Level.INFO, "PowerShellOrgDBHandler.disable crit ends..", gatheringType);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Mirror of enable(Long): sets ADMIN_STATUS to false for the org. Failures are printed and not
     * thrown.
     */
    public static void disable(final Long orgId) {
        final String gatheringType = "audit";
        try {
            EmpUtil.logging(Level.INFO, "PowerShellOrgDBHandler.disable starts", gatheringType);
            final UpdateQuery updateQuery = new UpdateQueryImpl("PowerShellOrg");
            updateQuery.setUpdateColumn("ADMIN_STATUS", false);
            updateQuery.setCriteria(new Criteria(Column.getColumn("PowerShellOrg", "ORG_ID"), orgId, QueryConstants.EQUAL));
            CommonUtil.getPersistence().update(updateQuery);
            EmpUtil.logging(Level.INFO, "PowerShellOrgDBHandler.disable ends..", gatheringType);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Mirror of enable(Criteria): sets ADMIN_STATUS to false. When crit is null, no criteria is
     * attached to the update.
     */
    public static void disable(final Criteria crit) {
        final String gatheringType = "audit";
        try {
            EmpUtil.logging(Level.INFO, "PowerShellOrgDBHandler.disable crit starts", gatheringType);
            final UpdateQuery updateQuery = new UpdateQueryImpl("PowerShellOrg");
            updateQuery.setUpdateColumn("ADMIN_STATUS", false);
            if (crit != null) {
                updateQuery.setCriteria(crit);
            }
            CommonUtil.getPersistence().update(updateQuery);
            EmpUtil.logging(Level.INFO, "PowerShellOrgDBHandler.disable crit ends..", gatheringType);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Converts hours and minutes into one period in minutes and passes it, with the org's
     * SCHEDULE_ID, to ScheduleUtil.updatePeriodicScheduler.
     */
    public static void saveTime(final Long hours, final Long minutes, final Long orgId, final String gatheringType) {
        try {
            EmpUtil.logging(Level.INFO, "PowerShellOrgDBHandler.saveTime starts", gatheringType);
            final DataObject psoDAO = getPSOrgDAO(orgId);
            final Row row = psoDAO.getRow("PowerShellOrg");
            // For example, 2 hours and 15 minutes give 2 * 60 + 15 = 135. A null hours or minutes
            // throws while unboxing, and the catch swallows it.
            final Long timePeriod = hours * 60L + minutes;
            // If the org has no PowerShellOrg row, the scheduler is left untouched, yet the end
            // message is still logged.
            if (row != null) {
                final HashMap schedulerPropsMap = new HashMap();
                schedulerPropsMap.put("SCHEDULE_ID", (Long)row.get("SCHEDULE_ID"));
                schedulerPropsMap.put("TIME_PERIOD", timePeriod);
                schedulerPropsMap.put("UNIT_OF_TIME", "Minutes");
                ScheduleUtil.updatePeriodicScheduler(schedulerPropsMap);
            }
            EmpUtil.logging(Level.INFO, "PowerShellOrgDBHandler.saveTime ends", gatheringType);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true when at least one PowerShellOrg row exists for the org. It returns false both
     * when none exist and when counting fails.
     */
    public static Boolean showPowerShellOrgConfig(final Long orgId) {
        try {
            final int count = CommonUtil.getCount("PowerShellOrg", new Criteria(Column.getColumn("PowerShellOrg", "ORG_ID"), orgId, QueryConstants.EQUAL));
            if (count > 0) {
                return true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a status table from the org's first PowerShellOrg row. Keys are left out when the org
     * has no row or when the matching column is null.
     */
    public static Hashtable getConfiguredOrgDetails(final Long orgId) {
        final String gatheringType = "audit";
        final Hashtable retVal = new Hashtable();
        try {
            EmpUtil.logging(Level.FINE, "PowerShellOrgDBHandler.getConfiguredOrgDetails starts orgId = " + orgId, gatheringType);
            final DataObject dao = getPSOrgDAO(orgId);
            if (dao != null && !dao.isEmpty() && dao.size("PowerShellOrg") > 0) {
                final Row row = dao.getFirstRow("PowerShellOrg");
                // A Hashtable throws on null values, which is why the optional columns are checked
                // before each put.
                if (row.get("STATUS") != null) {
                    retVal.put("STATUS", row.get("STATUS"));
                }
                if (row.get("ERROR_CODE") != null) {
                    retVal.put("ERROR_CODE", row.get("ERROR_CODE"));
                }
                if (row.get("LAST_READ_TIME") != null) {
                    String lastReadTime = (String)row.get("LAST_READ_TIME");
                    final String timeZone = CommonUtil.getERPUsersPersonal("TIMEZONE");
                    // LAST_READ_TIME is converted through TimeUtil only when the user's TIMEZONE
                    // setting equals GMT, ignoring case. For any other setting, the stored string
                    // is returned as is.
                    if (timeZone.equalsIgnoreCase("GMT")) {
                        lastReadTime = TimeUtil.getDateFromTimeStamp(lastReadTime, timeZone);
                    }
                    retVal.put("LAST_READ_TIME", lastReadTime);
                }
                retVal.put("ADMIN_STATUS", row.get("ADMIN_STATUS"));
                retVal.put("ORG_ID", row.get("ORG_ID"));
                retVal.put("IS_CONFIGURED", row.get("IS_CONFIGURED"));
                // Hands the same table and the row's SCHEDULE_ID to
                // PowerShellServerDBHandler.getEventFetchInterval.
                PowerShellServerDBHandler.getEventFetchInterval(retVal, row.get("SCHEDULE_ID"));
            }
            EmpUtil.logging(Level.FINE, "PowerShellOrgDBHandler.getConfiguredOrgDetails ends", gatheringType);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Returns two lists. CMDLETS has one entry per AdminAuditLogCmdLets row. CMDLETS_PARAMETER
     * holds the distinct comma-separated parameter names across all rows, in first-seen order.
     */
    public static Hashtable getAdminAuditLogCmdParams() {
        final String gatheringtype = "audit";
        final Hashtable retVal = new Hashtable();
        try {
            EmpUtil.logging(Level.INFO, "PowerShellOrgDBHandler.getAdminAuditLogCmdParams starts", gatheringtype);
            final DataObject dao = CommonUtil.getPersistence().get("AdminAuditLogCmdLets", (Criteria)null);
            final ArrayList cmdletList = new ArrayList();
            final ArrayList cmdparaList = new ArrayList();
            final Iterator iter = dao.getRows("AdminAuditLogCmdLets");
            while (iter.hasNext()) {
                final Row row = (Row)iter.next();
                cmdletList.add(row.get("CMDLETS"));
                final String tempPara = (String)row.get("CMDLETS_PARAMETER");
                // For example, "Identity,Name" followed by "Name,Server" gives [Identity, Name,
                // Server]. Names are not trimmed, so " Name" and "Name" count as different. A null
                // CMDLETS_PARAMETER throws before either list is stored, so the returned table is
                // then empty.
                final String[] tempList = tempPara.split(",");
                for (final String paraName : tempList) {
                    if (!cmdparaList.contains(paraName)) {
                        cmdparaList.add(paraName);
                    }
                }
            }
            retVal.put("CMDLETS", cmdletList);
            retVal.put("CMDLETS_PARAMETER", cmdparaList);
            EmpUtil.logging(Level.INFO, "PowerShellOrgDBHandler.getAdminAuditLogCmdParams ends", gatheringtype);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Writes IS_CONFIGURED for the org's PowerShellOrg rows. The value is passed through
     * unchanged, including null.
     */
    public static void setIsConfigured(final Long orgId, final Boolean config) {
        try {
            EmpUtil.logging(Level.FINE, "PowerShellOrgDBHandler.setIsConfigured starts - orgId=" + orgId + " config=" + config, "audit");
            final UpdateQuery updateQuery = new UpdateQueryImpl("PowerShellOrg");
            updateQuery.setUpdateColumn("IS_CONFIGURED", config);
            updateQuery.setCriteria(new Criteria(Column.getColumn("PowerShellOrg", "ORG_ID"), orgId, QueryConstants.EQUAL));
            CommonUtil.getPersistence().update(updateQuery);
            EmpUtil.logging(Level.FINE, "PowerShellOrgDBHandler.setIsConfigured ends", "audit");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Defaults to false when the org has no row or the read fails. If the column itself is null,
     * it returns null.
     */
    public static Boolean getIsConfigured(final Long orgId) {
        Boolean retVal = false;
        try {
            EmpUtil.log(Level.INFO, "PowerShellOrgDBHandler.getIsConfigured starts - orgId=" + orgId);
            final DataObject dao = CommonUtil.getPersistence().get("PowerShellOrg", new Criteria(Column.getColumn("PowerShellOrg", "ORG_ID"), orgId, QueryConstants.EQUAL));
            final Row row = dao.getFirstRow("PowerShellOrg");
            if (row != null) {
                retVal = (Boolean)row.get("IS_CONFIGURED");
            }
            EmpUtil.log(Level.INFO, "PowerShellOrgDBHandler.getIsConfigured ends");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * newCmdlets maps each cmdlet name to an AUDRuleVariables VARIABLE_ID. Only entries whose
     * variable is the cmdlet-name variable are added to AdminAuditLogCmdLets.
     */
    public static void addCmdlets(final HashMap newCmdlets) {
        try {
            final DataObject cmdletsDao = CommonUtil.getPersistence().get("AdminAuditLogCmdLets", (Criteria)null);
            final DataObject ruleVarDao = CommonUtil.getPersistence().get("AUDRuleVariables", (Criteria)null);
            final Iterator mapIter = newCmdlets.keySet().iterator();
            while (mapIter.hasNext()) {
                final String cmdName = (String)mapIter.next();
                final Long variableId = (Long)newCmdlets.get(cmdName);
                final Criteria ruleVarCri = new Criteria(Column.getColumn("AUDRuleVariables", "VARIABLE_ID"), variableId, QueryConstants.EQUAL);
                // A VARIABLE_ID with no matching row gives a null row. The next line then throws,
                // the loop stops, and nothing is written, because the only persist call comes
                // after the loop.
                final Row ruleVarRow = ruleVarDao.getRow("AUDRuleVariables", ruleVarCri);
                final String varName = (String)ruleVarRow.get("VARIABLE_NAME");
                if (varName.equalsIgnoreCase("erp.audit.AUDRuleVariables.variable_name.CmdletName")) {
                    final Criteria cmdCri = new Criteria(Column.getColumn("AdminAuditLogCmdLets", "CMDLETS"), cmdName, QueryConstants.EQUAL);
                    Row cmdRow = cmdletsDao.getRow("AdminAuditLogCmdLets", cmdCri);
                    if (cmdRow == null) {
                        cmdRow = new Row("AdminAuditLogCmdLets");
                        cmdRow.set("CMDLETS", cmdName);
                        // New cmdlets start with the parameter list "*".
                        cmdRow.set("CMDLETS_PARAMETER", "*");
                        cmdletsDao.addRow(cmdRow);
                    }
                    else {
                        // An existing row keeps its CMDLETS_PARAMETER. Only the same name is set
                        // again.
                        cmdRow.set("CMDLETS", cmdName);
                        cmdletsDao.updateRow(cmdRow);
                    }
                }
            }
            // All additions and updates are written in one update call once every entry has been
            // processed.
            CommonUtil.getPersistence().update(cmdletsDao);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the org's ERROR_CODE, or "" when there is no row, the column is null, or the read
     * fails.
     */
    public static String getErrorCode(final Long orgId) {
        String retVal = "";
        try {
            EmpUtil.logging(Level.INFO, "PowerShellOrgDBHandler.getErrorCode begins....", "audit");
            final Criteria getErrorCodeCrit = new Criteria(Column.getColumn("PowerShellOrg", "ORG_ID"), orgId, QueryConstants.EQUAL);
            final DataObject dobj = CommonUtil.getPersistence().get("PowerShellOrg", getErrorCodeCrit);
            final Row row = dobj.getRow("PowerShellOrg");
            if (row != null) {
                final String value = (String)row.get("ERROR_CODE");
                if (value != null) {
                    retVal = value;
                }
            }
            EmpUtil.logging(Level.INFO, "PowerShellOrgDBHandler.getErrorCode ends. retVal = " + retVal, "audit");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Scans every PowerShellOrg row across all organizations. It clears STATUS to null wherever
     * the string form of STATUS is exactly "Processing", then writes all changes in one update
     * call.
     */
    public static void updateProcessingStatusAsNULL() {
        try {
            EmpUtil.logging(Level.INFO, "AdminAuditLog - updateProcessingStatusAsNULL method starts", "audit");
            final DataObject powershellOrg = CommonUtil.getPersistence().get("PowerShellOrg", (Criteria)null);
            final Iterator<Row> iterator = powershellOrg.getRows("PowerShellOrg");
            while (iterator.hasNext()) {
                final Row row = iterator.next();
                final Object status = row.get("STATUS");
                if (status != null && status.toString().equals("Processing")) {
                    EmpUtil.logging(Level.INFO, "AdminAuditLog - updateProcessingStatusAsNULL method" + status, "audit");
                    row.set("STATUS", null);
                    powershellOrg.updateRow(row);
                }
            }
            CommonUtil.getPersistence().update(powershellOrg);
            EmpUtil.logging(Level.INFO, "AdminAuditLog - updateProcessingStatusAsNULL method ends", "audit");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true when no non-deleted server of the org has a SERVER_VERSION starting with "14.".
     * This includes orgs with no servers at all. ADMIN_ENABLED is not considered. If counting
     * fails, it returns false.
     */
    public static boolean getExchange2k13(final Long orgID) {
        boolean retVal = false;
        try {
            Criteria crit = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "14.", QueryConstants.STARTS_WITH));
            final int count = CommonUtil.getCount("Servers", crit);
            if (count == 0) {
                retVal = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Sets RETRY_STATUS to 1 on the org's row when one exists.
     */
    public static void updateRetryStatus(final Long orgID, final String gatheringType) {
        try {
            EmpUtil.logging(Level.INFO, "AdminAuditLog - updateRetryStatus method starts", gatheringType);
            final Criteria Crit = new Criteria(Column.getColumn("PowerShellOrg", "ORG_ID"), orgID, QueryConstants.EQUAL);
            final DataObject powershellOrg = CommonUtil.getPersistence().get("PowerShellOrg", Crit);
            final Row row = powershellOrg.getRow("PowerShellOrg");
            if (row != null) {
                row.set("RETRY_STATUS", 1);
                powershellOrg.updateRow(row);
            }
            // The update runs even when no row was found. In that case the data object carries no
            // changes.
            CommonUtil.getPersistence().update(powershellOrg);
            EmpUtil.logging(Level.INFO, "AdminAuditLog - updateRetryStatus method ends", gatheringType);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns "0" when the org has no row or the read fails. Otherwise it returns the stored
     * RETRY_STATUS cast to String.
     */
    public static String getRetryStatus(final Long orgId, final String gatheringType) {
        String retVal = "0";
        try {
            EmpUtil.logging(Level.INFO, "PowerShellOrgDBHandler.getRetryStatus begins....", gatheringType);
            final Criteria getRetryStatusCrit = new Criteria(Column.getColumn("PowerShellOrg", "ORG_ID"), orgId, QueryConstants.EQUAL);
            final DataObject dobj = CommonUtil.getPersistence().get("PowerShellOrg", getRetryStatusCrit);
            final Row row = dobj.getRow("PowerShellOrg");
            if (row != null) {
                retVal = (String)row.get("RETRY_STATUS");
            }
            EmpUtil.logging(Level.INFO, "PowerShellOrgDBHandler.getErrorCode ends. retVal = " + retVal, gatheringType);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Sets IS_SESSION_AVAILABLE on the PSSessionInfo row of serverId. If the server has no such
     * row, nothing happens, because no row is inserted. Sharing the class lock with the
     * session-aware getServerNameUriMap overloads keeps a flag change from landing halfway through
     * a server selection.
     */
    public static synchronized void updatePsSessionInfo(final Long serverId, final boolean sessionStatus) {
        try {
            final Criteria c = new Criteria(Column.getColumn("PSSessionInfo", "SERVER_ID"), serverId, QueryConstants.EQUAL);
            final DataObject dao = CommonUtil.getPersistence().get("PSSessionInfo", c);
            if (!dao.isEmpty()) {
                final Row psRow = dao.getRow("PSSessionInfo");
                psRow.set("IS_SESSION_AVAILABLE", sessionStatus);
                dao.updateRow(psRow);
                CommonUtil.getPersistence().update(dao);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
