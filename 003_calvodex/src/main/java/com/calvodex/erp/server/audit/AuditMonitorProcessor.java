/*
 * Turns stored audit and monitoring configuration rows into in-memory monitor objects and hands
 * them to MonitorManager or MonitoringManager for one organization. registerMonitors reads each
 * AUDReportConfig row and asks getMonitorObject to build the monitor. For audit categories,
 * getTypeIdMap expands the selected mailboxes, servers, domains or OUs into a map from server type
 * to server id to mailbox ids. For monitoring categories, getMonitorInputs expands the inputs into
 * flat lists of server, database or mailbox ids. A second path seeds ServerStatusTable from dummy
 * AUDAction rows and registers one TestMonitor per status row. Every method queries persistence
 * directly, and every public entry point prints and swallows its exceptions, so callers get empty
 * or partial results instead of errors.
 */
package com.calvodex.erp.server.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellTaskUtil;
import com.calvodex.erp.server.inputdata.InputClientHandler;
import com.calvodex.erp.server.inputdata.InputManager;
import com.calvodex.erp.server.monitor.MonitorManager;
import com.calvodex.erp.server.monitor.NewMonitor;
import com.calvodex.erp.server.monitor.eventlog.configuration.Action;
import com.calvodex.erp.server.monitor.monitoring.MonitoringManager;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Holds no fields, so each static method works only on its arguments and on what it reads from
 * persistence or the manager singletons.
 */
public class AuditMonitorProcessor {

    /**
     * Sorts monitors by category type: type "1" goes into the map for MonitorManager, type "3"
     * into the map for MonitoringManager, and any other type, or a category whose version check
     * fails for the org, is left out. Both managers receive their map only after the loop
     * finishes. An exception on any row therefore skips both updates for the whole batch.
     */
    public static void registerMonitors(Long orgId, DataObject monitorDO) {
        HashMap auditMonitorMap = new HashMap();
        HashMap monitorMap = new HashMap();
        try {
            // Loads every archive policy once so that getMonitorObject can pick each monitor's
            // policy from memory instead of issuing one query per monitor.
            DataObject archiveDO = CommonUtil.getPersistence().get("ArchivePolicy", (Criteria) null);
            Row monitorRow;
            for (Iterator<Row> monitorIterator = monitorDO.getRows("AUDReportConfig"); monitorIterator.hasNext(); ) {
                monitorRow = monitorIterator.next();
                Long monitorId = (Long) monitorRow.get("REPORT_CONFIG_ID");
                Long categoryId = (Long) monitorRow.get("CATEGORY_ID");
                String supportedVersion = AuditCategoryHandler.getInstance().getSupportedVerison(categoryId);
                Category catObj = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
                String catType = catObj.getCategoryType();
                // Rows whose category version this org cannot show are skipped before any input
                // expansion is done.
                if(AuditCategoryHandler.checkCanShowReport(orgId,supportedVersion)){
                    if (catType.equals("1")) {
                        AuditMonitor auditMonitor = getMonitorObject(monitorRow, archiveDO, supportedVersion, catObj);
                        if (auditMonitor != null) {
                            auditMonitorMap.put(monitorId, auditMonitor);
                        }
                    } else if (catType.equals("3")) {
                        AuditMonitor auditMonitor = getMonitorObject(monitorRow, archiveDO, supportedVersion, catObj);
                        if (auditMonitor != null) {
                            monitorMap.put(monitorId, auditMonitor);
                        }
                    }
                }
            }
            // The map is built afresh on each call, so it holds only the monitors from this
            // monitorDO.
            MonitorManager.getInstance().update(orgId, auditMonitorMap);
            MonitoringManager.getInstance().update(orgId, monitorMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the fields common to both category types first, then the type-specific inputs, and
     * registers for queue updates last. On an exception the monitor built so far is returned, and
     * the stack trace is printed, rather than null. A later step that throws leaves the remaining
     * fields unset.
     */
    public static AuditMonitor getMonitorObject(Row monitorRow, DataObject archiveDO, String supportedVersion, Category catObj) {
        AuditMonitor auditMonitor = null;
        try {
            auditMonitor = new AuditMonitor();
            QueueFactory qf = QueueFactory.getInstance();
            Long monitorId = (Long) monitorRow.get("REPORT_CONFIG_ID");
            Long categoryId = (Long) monitorRow.get("CATEGORY_ID");
            auditMonitor.setId(monitorId);
            auditMonitor.setCategoryId(categoryId);
            Boolean isEnabled = (Boolean) monitorRow.get("IS_ENABLED");
            auditMonitor.setIsEnabled(isEnabled);
            Long inputHandlerId = (Long) monitorRow.get("INPUT_ID");
            // Matches the monitor's ARCHIVE_POLICY_ID against the policies preloaded by the
            // caller; the policy's TABLENAME becomes the monitor's table name.
            Criteria criteria = new Criteria(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"), monitorRow.get("ARCHIVE_POLICY_ID"), QueryConstants.EQUAL);
            Row row = archiveDO.getRow("ArchivePolicy", criteria);
            auditMonitor.setTableName((String) row.get("TABLENAME"));
            auditMonitor.setReportId((Long) monitorRow.get("REPORT_ID"));
            Long orgId = (Long) monitorRow.get("ORG_ID");
            auditMonitor.setOrgId(orgId);
            String catType = catObj.getCategoryType();
            if (catType.equals("1")) {
                // These lists start empty and are filled as a side effect of getTypeIdMap, so they
                // must be set on the monitor only after that call returns.
                ArrayList<Long> mbxList = new ArrayList<Long>();
                ArrayList<Long> userList = new ArrayList<Long>();
                Hashtable inputDetails = InputManager.getMonitorInputs(inputHandlerId);
                ArrayList<Action> actionList = Action.getActionList(monitorId);
                ArrayList<String> typeList = new ArrayList<String>();
                // Collapses the actions to their distinct server types, keeping first-seen order;
                // for example, actions on ExchangeServer, DomainController and ExchangeServer give
                // the list [ExchangeServer, DomainController], so each type is expanded only once.
                for (Action action : actionList) {
                    String serverType = action.getServerType();
                    if (!typeList.contains(serverType)) {
                        typeList.add(serverType);
                    }
                }
                auditMonitor.setTypeIdMap(getTypeIdMap(inputDetails, typeList, mbxList, userList, orgId, supportedVersion));
                auditMonitor.setMailBoxIds(mbxList);
                auditMonitor.setUserIds(userList);
                auditMonitor.setGatheringType(catObj.getGatheringType());
                auditMonitor.setActionList(actionList);
            }
            else if (catType.equals("3")) {
                Hashtable inputDetails = InputManager.getMonitorInputs(inputHandlerId);
                String objType = catObj.getObjectType();
                // Monitoring categories get a flat id list whose meaning (servers, databases,
                // public folder databases or mailboxes) depends on the input key and the
                // category's object type.
                ArrayList<Long> inputs = getMonitorInputs(inputDetails, orgId, supportedVersion, objType, categoryId);
                auditMonitor.setInputList(inputs);
                Long gatheringInterval = (Long) monitorRow.get("GATHERING_INTERVAL");
                auditMonitor.setGatheringInterval(gatheringInterval);
            }
            // Registration with the queue factory is the final step, so a monitor that failed
            // earlier never gets a registration id.
            auditMonitor.setRegId(qf.registerForUpdation("MultiReport"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return auditMonitor;
    }

    /**
     * Builds one TestMonitor per ServerStatusTable row. Each monitor's type map has the shape
     * {serverType: {serverId: null}} and its action list holds the single action named by the
     * row's ACTION_ID.
     */
    public static void registerTestMonitors(DataObject statusDO) {
        try {
            HashMap testMonitorMap = new HashMap();
            Long randOrgId = null;
            // All AUDAction rows are loaded once and filtered in memory per status row.
            DataObject actionDO = CommonUtil.getPersistence().get("AUDAction", (Criteria) null);
            for (Iterator serverIterator = statusDO.getRows("ServerStatusTable"); serverIterator.hasNext(); ) {
                Row serverRow = (Row) serverIterator.next();
                TestMonitor testMonitor = new TestMonitor();
                Long monitorId = (Long) serverRow.get("REPORT_CONFIG_ID");
                testMonitor.setId(monitorId);
                String serverType = (String) serverRow.get("SERVER_TYPE");
                Long serverId = (Long) serverRow.get("SERVER_ID");
                testMonitor.setServerType(serverType);
                testMonitor.setServerId(serverId);
                Long orgId = (Long) serverRow.get("ORG_ID");
                testMonitor.setOrgId(orgId);
                // The org id must be set before loadStatusDO runs, since it is the last field
                // assigned before that call.
                testMonitor.loadStatusDO();
                HashMap typeIdMap = new HashMap();
                HashMap<Long, ArrayList<Long>> idList = new HashMap<Long, ArrayList<Long>>();
                idList.put(serverId, null);
                typeIdMap.put(serverType, idList);
                testMonitor.setTypeIdMap(typeIdMap);
                Long actId = (Long) serverRow.get("ACTION_ID");
                Criteria criteria = new Criteria(Column.getColumn("AUDAction", "ACTION_ID"), actId, QueryConstants.EQUAL);
                Row actRow = actionDO.getRow("AUDAction", criteria);
                ArrayList<Action> actList = new ArrayList<Action>();
                actList.add(Action.createAction(actRow, actId));
                testMonitor.setActionList(actList);
                // Keeps only the org id of the last row read, and the whole batch is pushed under
                // it; callers pass status rows from one org, as registerServer and
                // startAuditMonitor do.
                randOrgId = orgId;
                testMonitorMap.put(monitorId, testMonitor);
            }
            // With no status rows the org id stays null and the manager is not touched.
            if(randOrgId!=null) {
                MonitorManager.getInstance().update(randOrgId, testMonitorMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates one status row for each dummy action whose MACHINE_TYPE equals the server's type,
     * stores them, then registers test monitors for exactly those rows. Only the first
     * EventLogServer row that matches both id and type is used.
     */
    public static void registerServer(Long serverId, String serverType, Long orgId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("AUDAction", "IS_DUMMY"), true, QueryConstants.EQUAL);
            DataObject actionDO = CommonUtil.getPersistence().get("AUDAction", criteria);
            criteria = new Criteria(Column.getColumn("EventLogServer", "SERVER_ID"), serverId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("EventLogServer", "SERVER_TYPE"), serverType, QueryConstants.EQUAL));
            DataObject serversDO = CommonUtil.getPersistence().get("EventLogServer", criteria);
            DataObject serverStatusDO = CommonUtil.getPersistence().constructDataObject();
            Row serverRow = serversDO.getRow("EventLogServer");
            for (Iterator actionIterator = actionDO.getRows("AUDAction"); actionIterator.hasNext(); ) {
                Row actRow = (Row) actionIterator.next();
                String actServerType = (String) actRow.get("MACHINE_TYPE");
                if (actServerType.equals(serverType)) {
                    // The AUDReportConfig row exists only to draw a generated REPORT_CONFIG_ID for
                    // the status row; the config row itself is never added to the data object.
                    Row config = new Row("AUDReportConfig");
                    DBUtil.fillGeneratedValues(config);
                    Row serverStatus = new Row("ServerStatusTable");
                    serverStatus.set("REPORT_CONFIG_ID", config.get("REPORT_CONFIG_ID"));
                    serverStatus.set("SERVER_ID", serverRow.get("SERVER_ID"));
                    serverStatus.set("SERVER_TYPE", serverType);
                    serverStatus.set("ACTION_ID", actRow.get("ACTION_ID"));
                    serverStatus.set("ORG_ID", orgId);
                    // IS_CONFIG_DECIDER is copied from the action; isDLConfigured later filters on
                    // it.
                    serverStatus.set("IS_CONFIG_DECIDER", actRow.get("IS_CONFIG_DECIDER"));
                    serverStatusDO.addRow(serverStatus);
                }
            }
            // Persisting comes before registration, so the test monitors refer to stored rows; if
            // the add fails, nothing is registered.
            CommonUtil.getPersistence().add(serverStatusDO);
            registerTestMonitors(serverStatusDO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the same seeding as registerServer for every EventLogServer of the org, pairing each
     * server with each matching dummy action. It only persists the rows and does not register test
     * monitors; startAuditMonitor does that later for rows whose STATUS is false.
     */
    public static void initializeServerStatusTable(Long orgId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("AUDAction", "IS_DUMMY"), true, QueryConstants.EQUAL);
            DataObject actionDO = CommonUtil.getPersistence().get("AUDAction", criteria);
            criteria = new Criteria(Column.getColumn("EventLogServer", "ORG_ID"), orgId, QueryConstants.EQUAL);
            DataObject serversDO = CommonUtil.getPersistence().get("EventLogServer", criteria);
            DataObject serverStatusDO = CommonUtil.getPersistence().constructDataObject();
            for (Iterator serverIterator = serversDO.getRows("EventLogServer"); serverIterator.hasNext(); ) {
                Row serverRow = (Row) serverIterator.next();
                String serverType = (String) serverRow.get("SERVER_TYPE");
                // The action rows are walked again for every server, so the number of rows added
                // is the sum over servers of the actions matching that server's type.
                for (Iterator actionIterator = actionDO.getRows("AUDAction"); actionIterator.hasNext(); ) {
                    Row actRow = (Row) actionIterator.next();
                    String actServerType = (String) actRow.get("MACHINE_TYPE");
                    if (actServerType.equals(serverType)) {
                        Row config = new Row("AUDReportConfig");
                        DBUtil.fillGeneratedValues(config);
                        Row serverStatus = new Row("ServerStatusTable");
                        serverStatus.set("REPORT_CONFIG_ID", config.get("REPORT_CONFIG_ID"));
                        serverStatus.set("SERVER_ID", serverRow.get("SERVER_ID"));
                        serverStatus.set("SERVER_TYPE", serverType);
                        serverStatus.set("ACTION_ID", actRow.get("ACTION_ID"));
                        serverStatus.set("ORG_ID", orgId);
                        serverStatus.set("IS_CONFIG_DECIDER", actRow.get("IS_CONFIG_DECIDER"));
                        serverStatusDO.addRow(serverStatus);
                    }
                }
            }
            CommonUtil.getPersistence().add(serverStatusDO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects MAILBOX_ID values from an already loaded Mailbox data object, filtered in memory by
     * one column, without a new query.
     */
    private static ArrayList<Long> getMbxList(DataObject mbxDO, String colName, Long colValue) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Mailbox", colName), colValue, QueryConstants.EQUAL);
        ArrayList<Long> mbxList = new ArrayList<Long>();
        Iterator mbxIterator = mbxDO.getRows("Mailbox", criteria);
        while (mbxIterator.hasNext()) {
            Row mbxRow = (Row) mbxIterator.next();
            mbxList.add((Long) mbxRow.get("MAILBOX_ID"));
        }
        return mbxList;
    }

    /**
     * Re-registers every row in monitorDO under the org of its first AUDReportConfig row;
     * registerMonitors then replaces that org's entries in the managers.
     */
    public static void updateMonitor(Long oldMonitorId, DataObject monitorDO) {
        try {
            Row monitorRow = monitorDO.getRow("AUDReportConfig");
            Long orgId = (Long) monitorRow.get("ORG_ID");
            registerMonitors(orgId, monitorDO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The id is removed from both managers because a monitor is registered in only one of them,
     * and the caller need not know which.
     */
    public static void deleteRegiesteredMonitor(Long oldMonitorId) {
        MonitorManager.getInstance().delete(oldMonitorId);
        MonitoringManager.getInstance().delete(oldMonitorId);
    }

    /**
     * Loads the org's report configs whose category belongs to the given category type and
     * registers them. For the audit category type it also registers test monitors for the org's
     * status rows whose STATUS is false.
     */
    public static void startAuditMonitor(Long orgId, Long categoryType) {
        try {
            Criteria monitorCriteria = new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"), orgId, QueryConstants.EQUAL);
            ArrayList catList = AuditCategoryHandler.getInstance().getCategoryIds(categoryType.longValue());
            int size = catList.size();
            // The category ids are copied into a Long array so they can feed an IN criterion.
            Long[] catIds = new Long[size];
            for(int i=0;i<size;i++)
                catIds[i] = (Long) catList.get(i);
            Criteria catIdCri = new Criteria(Column.getColumn("AUDReportConfig", "CATEGORY_ID"), catIds, QueryConstants.IN);
            monitorCriteria = monitorCriteria.and(catIdCri);
            registerMonitors(orgId, AuditReportConfigView.getMonitorDO(monitorCriteria));
            // compareTo returns 0 only when the values are equal; it is used here to compare the
            // Long by value.
            if(categoryType.compareTo(Long.valueOf(AuditUtil.AUD_CAT_AUDIT)) == 0) {
                Criteria criteria = new Criteria(Column.getColumn("ServerStatusTable", "STATUS"), false, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("ServerStatusTable", "ORG_ID"), orgId, QueryConstants.EQUAL));
                DataObject statusDO = CommonUtil.getPersistence().get("ServerStatusTable", criteria);
                registerTestMonitors(statusDO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the OU whose baseTableId column equals objGuid, then returns every row of tableName
     * whose DN ends with the OU's DN. This takes in objects in nested OUs as well. For example, a
     * mailbox with DN "CN=a,OU=Team,OU=Sales,DC=x" matches OU "OU=Sales,DC=x". An unknown OU
     * yields an empty data object, so callers loop over nothing.
     */
    private static DataObject getOUTableDO(String objGuid, String baseTableId, String tableName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("OrganizationalUnits", baseTableId), objGuid, QueryConstants.EQUAL);
        DataObject ouDO = CommonUtil.getPersistence().get("OrganizationalUnits", criteria);
        Row ouRow = ouDO.getRow("OrganizationalUnits", criteria);
        if (ouRow != null) {
            String ouDN = (String) ouRow.get("DISTINGUISHED_NAME");
            // Any table other than Mailbox is matched on the ADUsers DN column, so tableName
            // should be Mailbox or ADUsers.
            if (tableName.equals("Mailbox")) {
                criteria = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DN"), ouDN, QueryConstants.ENDS_WITH);
            } else {
                criteria = new Criteria(Column.getColumn("ADUsers", "DISTINGUISHED_NAME"), ouDN, QueryConstants.ENDS_WITH);
            }
            return CommonUtil.getPersistence().get(tableName, criteria);
        }
        return CommonUtil.getPersistence().constructDataObject();
    }

    /**
     * Reads the first DomainController row with this id and returns its DOMAIN_ID.
     */
    private static Long getDomainId(Long dcId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DomainController", "DOMAIN_CONTROLLER_ID"), dcId, QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistence().get("DomainController", criteria);
        Row dcRow = dataObject.getRow("DomainController");
        return (Long) dcRow.get("DOMAIN_ID");
    }

    /**
     * Returns every domain controller id in the domain; the list is empty when the domain has
     * none.
     */
    private static ArrayList<Long> getDomainControllers(Long domainId) throws Exception {
        ArrayList<Long> dcList = new ArrayList<Long>();
        Criteria criteria = new Criteria(Column.getColumn("DomainController", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistence().get("DomainController", criteria);
        for (Iterator domainIterator = dataObject.getRows("DomainController"); domainIterator.hasNext(); ) {
            Row domainRow = (Row) domainIterator.next();
            dcList.add((Long) domainRow.get("DOMAIN_CONTROLLER_ID"));
        }
        return dcList;
    }

    /**
     * Adds to userList every AD user selected by the input rows. For a non-OU class, users whose
     * baseTableId column equals the row's object id are used; for OUs, every user under the OU's
     * DN is used. An empty input adds nothing, so empty means no users, unlike the mailbox path.
     */
    private static void populateObjUserIds(
            String objClass, DataObject inputDO, String inputTableName, String baseTableId, ArrayList<Long> userList
    ) throws Exception {
        if (!inputDO.isEmpty()) {
            for (Iterator idIterator = inputDO.getRows(inputTableName); idIterator.hasNext(); ) {
                Row idRow = (Row) idIterator.next();
                DataObject userDO;
                if (!objClass.equals("organizationalunits")) {
                    //objId
                    Long objId = (Long) idRow.get(2);
                    userDO = CommonUtil.getPersistence().get("ADUsers", new Criteria(Column.getColumn("ADUsers", baseTableId), objId, QueryConstants.EQUAL));
                } else {
                    //objGuid
                    String objGuid = (String) idRow.get(2);
                    userDO = getOUTableDO(objGuid, baseTableId, "ADUsers");
                }
                for (Iterator userIterator = userDO.getRows("ADUsers"); userIterator.hasNext(); ) {
                    Row userRow = (Row) userIterator.next();
                    Long userId = (Long) userRow.get("ADUSER_ID");
                    // The list contains check keeps user ids unique across rows and across object
                    // classes, at the cost of a linear scan per user.
                    if (!userList.contains(userId)) {
                        userList.add(userId);
                    }
                }
            }
        }
    }

    /**
     * Maps server ids to the mailbox ids selected for them; collected mailbox ids are also added to mbxList.
     */
    private static HashMap<Long, ArrayList<Long>> getObjServerIds(
            String objClass, DataObject inputDO, String inputTableName, String baseTableId, String type,
            ArrayList<Long> mbxList, Long orgId
    ) throws Exception {
        // Map values carry three meanings: an empty list for a whole Exchange server, a list of
        // the mailbox ids chosen on that server, or null for domain controllers, which have no
        // per-mailbox list.
        HashMap<Long, ArrayList<Long>> serverIdMbxIdMap = new HashMap<Long, ArrayList<Long>>();
        // An empty selection means all: for ExchangeServer, every managed, admin-enabled,
        // non-deleted server of the org, each with an empty list; otherwise every domain
        // controller of the org's non-deleted domains, each with null. In this case mbxList is
        // left untouched.
        if (inputDO.isEmpty()) {
            if (type.equals("ExchangeServer")) {
                Criteria c = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), Boolean.valueOf(true), QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("Servers", "STATUS"), "Managed", QueryConstants.EQUAL));
                DataObject serverDO = CommonUtil.getPersistence().get("Servers", c);
                for (Iterator serverIterator = serverDO.getRows("Servers"); serverIterator.hasNext(); ) {
                    Row serverRow = (Row) serverIterator.next();
                    serverIdMbxIdMap.put((Long) serverRow.get("SERVER_ID"), new ArrayList<Long>());
                }
            } else {
            	Table table1 = Table.getTable("Domains");
            	SelectQuery sq = new SelectQueryImpl(table1);
            	// The select-all column pulls every column of the joined tables, so the
            	// DomainController rows read below are present in the result.
            	Column col = Column.getColumn(null, "*");
            	sq.addSelectColumn(col);
            	Criteria c = new Criteria(Column.getColumn("Domains", "DOMAIN_ID"), Column.getColumn("DomainController", "DOMAIN_ID"), QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("Domains", "DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));
                Join join1 = new Join("Domains", "DomainController", c, Join.INNER_JOIN);
                sq.addJoin(join1);
                DataObject serverDO = CommonUtil.getPersistence().get(sq);
                for (Iterator serverIterator = serverDO.getRows("DomainController"); serverIterator.hasNext(); ) {
                    Row serverRow = (Row) serverIterator.next();
                    serverIdMbxIdMap.put((Long) serverRow.get("DOMAIN_CONTROLLER_ID"), null);
                }
            }
            return serverIdMbxIdMap;
        }
        for (Iterator idIterator = inputDO.getRows(inputTableName); idIterator.hasNext(); ) {
            Row idRow = (Row) idIterator.next();
            Long objId = null;
            DataObject mbxDO;
            // The Mailbox query runs for every row, even for the servers and domains cases below,
            // which never read its result.
            if (!objClass.equals("organizationalunits")) {
                //objId
                objId = (Long) idRow.get(2);
                mbxDO = CommonUtil.getPersistence().get("Mailbox", new Criteria(Column.getColumn("Mailbox", baseTableId), objId, QueryConstants.EQUAL));
            } else {
                //objGuid
                String objGuid = (String) idRow.get(2);
                mbxDO = getOUTableDO(objGuid, baseTableId, "Mailbox");
            }
            // A selected server stands for all of its mailboxes, so it gets an empty list rather
            // than a list of ids.
            if (objClass.equals("servers") && type.equals("ExchangeServer")) {
                serverIdMbxIdMap.put(objId, new ArrayList<Long>());
            } else if (objClass.equals("domains") && type.equals("DomainController")) {
                ArrayList<Long> dcIdList = getDomainControllers(objId);
                for (Long dcId : dcIdList) {
                    serverIdMbxIdMap.put(dcId, null);
                }
            } else {
                for (Iterator mbxIterator = mbxDO.getRows("Mailbox"); mbxIterator.hasNext(); ) {
                    Row mbxRow = (Row) mbxIterator.next();
                    Long mbxId = (Long) mbxRow.get("MAILBOX_ID");
                    // For ExchangeServer, mailboxes are grouped under their own SERVER_ID; for
                    // example, mailboxes 7 and 9 on server 2 give {2: [7, 9]}. For any other type,
                    // the DCs of each mailbox's domain are added with null.
                    if (type.equals("ExchangeServer")) {
                        Long serverId = (Long) mbxRow.get("SERVER_ID");
                        ArrayList mailboxList = serverIdMbxIdMap.get(serverId);
                        // A server first reached through a mailbox starts a new list; a server
                        // already present keeps its list, and the mailbox is appended to it.
                        if (mailboxList == null) {
                            mailboxList = new ArrayList<Long>();
                        }
                        mailboxList.add(mbxId);
                        serverIdMbxIdMap.put(serverId, mailboxList);
                    } else {
                        Long domainId = (Long) mbxRow.get("DOMAIN_ID");
                        ArrayList<Long> dcIdList = getDomainControllers(domainId);
                        for (Long dcId : dcIdList) {
                            serverIdMbxIdMap.put(dcId, null);
                        }
                    }
                    // Every mailbox reached this way is also recorded once in the shared mbxList,
                    // whatever the server type.
                    if (!mbxList.contains(mbxId)) {
                        mbxList.add(mbxId);
                    }
                }
            }
        }
        return serverIdMbxIdMap;
    }

    /**
     * Merges the per-class results of getObjServerIds into one map for a single server type. When
     * the same server comes from two classes, an empty list already stored wins and keeps the
     * whole server, a null stays null, and otherwise the mailbox ids are unioned. For example,
     * stored [1, 2] and new [2, 3] give [2, 3, 1]; stored [] and new [5] give [].
     */
    private static HashMap<Long, ArrayList<Long>> getServerIds(
            HashMap objClassMap, String type, ArrayList<Long> mbxList, Long orgId, String supportedVersion
    ) throws Exception {
        HashMap<Long, ArrayList<Long>> serverIdList = new HashMap<Long, ArrayList<Long>>();
        for (Iterator objClassMapIterator = objClassMap.keySet().iterator(); objClassMapIterator.hasNext(); ) {
            String objClass = (String) objClassMapIterator.next();
            // The class details supply the input table and base-table column that getObjServerIds
            // needs to read the selection rows.
            HashMap adObjectDetails = InputClientHandler.getInstance().getADObjectDetails(objClass);
            DataObject inputDO = (DataObject) objClassMap.get(objClass);
            HashMap<Long, ArrayList<Long>> objServerIdList = getObjServerIds(
                    objClass, inputDO, (String) adObjectDetails.get("inputTable"), (String) adObjectDetails.get("baseTableId"),
                    type, mbxList, orgId
            );
            for (Iterator serverIdMbxIdIterator = objServerIdList.keySet().iterator(); serverIdMbxIdIterator.hasNext(); ) {
                Long serverId = (Long) serverIdMbxIdIterator.next();
                ArrayList<Long> newmailboxIdList = objServerIdList.get(serverId);
                if (serverIdList.containsKey(serverId)) {
                    ArrayList<Long> mailboxIdList = serverIdList.get(serverId);
                    if (mailboxIdList == null || mailboxIdList.size() == 0) {
                        newmailboxIdList = mailboxIdList != null ? new ArrayList<Long>() : null;
                    } else if (newmailboxIdList.size() != 0) {
                        for (Long mboxId : mailboxIdList
                                ) {
                            if (!newmailboxIdList.contains(mboxId))
                                newmailboxIdList.add(mboxId);
                        }
                    }

                }
                // Exchange servers that fail the category's version check are dropped, even when
                // they were chosen explicitly; other server types are kept without a check.
                if (type.equals("ExchangeServer")) {
                    if (OrgSettingsUtil.checkServerSupportedVersion(serverId, supportedVersion)) {
                        serverIdList.put(serverId, newmailboxIdList);
                    }
                } else {
                    serverIdList.put(serverId, newmailboxIdList);
                }
            }
        }
        return serverIdList;
    }

    /**
     * A null class map means no caller users were configured, and userList is left unchanged.
     */
    private static void populateUserIds(HashMap objClassMap, ArrayList<Long> userList) throws Exception {
        if (objClassMap != null) {
            for (Iterator objClassMapIterator = objClassMap.keySet().iterator(); objClassMapIterator.hasNext(); ) {
                String objClass = (String) objClassMapIterator.next();
                HashMap adObjectDetails = InputClientHandler.getInstance().getADObjectDetails(objClass);
                DataObject inputDO = (DataObject) objClassMap.get(objClass);
                populateObjUserIds(objClass, inputDO, (String) adObjectDetails.get("inputTable"), (String) adObjectDetails.get("baseTableId"), userList);
            }
        }
    }

    /**
     * Builds {serverType: {serverId: mailboxIds}} from the TargetMailbox selection, once per
     * server type, then fills userList from the CallerUser selection. mbxList and userList are
     * output parameters that both accumulate across calls and are never cleared here.
     */
    public static HashMap getTypeIdMap(Hashtable inputDetails, ArrayList<String> typeList, ArrayList<Long> mbxList, ArrayList<Long> userList, Long orgId, String supportedVersion) throws Exception {
        HashMap retVal;
        retVal = new HashMap();
        HashMap objectClassMap = ((HashMap) inputDetails.get("TargetMailbox"));
        for (String type : typeList) {
            HashMap<Long, ArrayList<Long>> serverIds = getServerIds(objectClassMap, type, mbxList, orgId, supportedVersion);
            retVal.put(type, serverIds);
        }
        objectClassMap = ((HashMap) inputDetails.get("CallerUser"));
        populateUserIds(objectClassMap, userList);
        return retVal;
    }

    /**
     * Walks every input key and object class and concatenates the resulting id lists. Ids are not
     * deduplicated, so an id reached through two keys appears twice. An exception stops the walk
     * and returns the ids gathered so far.
     */
    public static ArrayList<Long> getMonitorInputs(Hashtable inputDetails, Long orgId, String supportedVersion, String objectType, Long categoryId) {
        ArrayList<Long> retVal = new ArrayList<>();
        try {
            for (Iterator inputIterator = inputDetails.keySet().iterator(); inputIterator.hasNext(); ) {
                String inputKey = (String) inputIterator.next();
                HashMap objectClassMap = ((HashMap) inputDetails.get(inputKey));
                for (Iterator objClassMapIterator = objectClassMap.keySet().iterator(); objClassMapIterator.hasNext(); ) {
                    String objClass = (String) objClassMapIterator.next();
                    HashMap adObjectDetails = InputClientHandler.getInstance().getADObjectDetails(objClass);
                    DataObject inputDO = (DataObject) objectClassMap.get(objClass);
                    retVal.addAll(getMonitorInputList(inputKey, inputDO, (String) adObjectDetails.get("inputTable"), orgId, supportedVersion, objectType, categoryId));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  retVal;
    }
    /**
     * Lists the org's non-deleted, admin-enabled servers that are not UnManaged and that pass the
     * version check, filtered by the input key. Each key accepts a server by its own role test.
     * For example, TargetServer accepts every server unless the role flag is exactly 16385 and the
     * version is 15.0. TargetDatabase, TargetPFDatabase and MonitoringMailbox accept every
     * version-checked server, and TargetDAG accepts only servers with a DAG id.
     */
    private static ArrayList<Long> getServerIdsList(String inputKey, Long orgId, String supportedVersion, Criteria crit) {
        ArrayList<Long> retVal = new ArrayList<>();
        try {
            Criteria c = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), Boolean.valueOf(true), QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("Servers", "STATUS"), "UnManaged", QueryConstants.NOT_EQUAL));
            // An extra criterion, such as the DAG filter from getMonitorInputList, narrows the
            // base server query.
            if(crit != null) {
                c = c.and(crit);
            }
            DataObject serverDO = CommonUtil.getPersistence().get("Servers", c);
            Iterator itr = serverDO.getRows("Servers");
            while (itr.hasNext()) {
                Row serverRow = (Row) itr.next();
                Long serverId = (Long) serverRow.get("SERVER_ID");
                Integer roleFlag = (Integer) serverRow.get("SERVER_ROLE");
                String serverVersion = (String) serverRow.get("SERVER_VERSION");
                Long dagId = (Long) serverRow.get("DAG_ID");
                if (OrgSettingsUtil.checkServerVersionAlone(orgId, serverId, supportedVersion)) {
                    if (
                            (
                                    inputKey.equals("TargerMailboxServer") && ExchangeServerUtil.isServerRoleInstalled(roleFlag, ExchangeServerUtil.ServerRoles.Mailbox, serverVersion, "audit")
                            )
                                    || (
                                    inputKey.equals("TargetClientAccessServer") && ExchangeServerUtil.isServerRoleInstalled(roleFlag, ExchangeServerUtil.ServerRoles.CAS, serverVersion, "audit") && !(serverVersion.equalsIgnoreCase("15.0"))
                            )
                                    || (
                                    inputKey.equals("TargetServer")
                                            && (
                                            roleFlag.intValue() != 16385 || !serverVersion.equalsIgnoreCase("15.0")
                                    )
                            )
                                    || (
                                    inputKey.equals("TargetDatabase")
                            )
                                    || (
                                    dagId!=null && inputKey.equals("TargetDAG")
                            )
                                    || (
                                    inputKey.equals("TargetPFDatabase")
                            )
                                    || (
                                    inputKey.equals("MonitoringMailbox")
                            )
                                    || (
                                    inputKey.equals("TargetClientAccessServer") && ExchangeServerUtil.isServerRoleInstalled(roleFlag, ExchangeServerUtil.ServerRoles.Mailbox, serverVersion, "audit") && serverVersion.equalsIgnoreCase("15.0")
                            )
                            ) {
                        retVal.add(serverId);
                    }

                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return retVal;
    }
    /**
     * Maps server ids to the ids of their non-deleted private stores. The ids are passed to the IN
     * criterion as strings. An empty server list still builds an IN criterion with no values.
     */
    private static ArrayList<Long> getDatabaseIdsList(ArrayList<Long> serverList) {
        ArrayList<Long> retVal = new ArrayList<>();
        try {
            int size = serverList.size();
            String[] serverIds = new String[size];
            for(int i = 0; i < size; i++) {
                serverIds[i] = serverList.get(i).toString();
            }
            Criteria criteria = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), serverIds, QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("PrivateStores", "DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));
            DataObject dbObj = CommonUtil.getPersistence().get("PrivateStores", criteria);
            Iterator itrerator = dbObj.getRows("PrivateStores");
            while (itrerator.hasNext()) {
                Row dbRow = (Row) itrerator.next();
                retVal.add((Long) dbRow.get("PRIVATE_STORE_ID"));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }
    /**
     * Selects the same base server set as the keyed overload, but keeps servers by version prefix
     * and role bits, with && binding tighter than ||. For versions starting with 14 or 8, bit 32
     * or bit 64 is enough; for 15, all bits of 54 must be set. For example, version "15.1" with
     * role 118 passes because 118 & 54 is 54, while role 50 fails because 50 & 54 is 50.
     */
    private static ArrayList<Long> getServerIdsList(Long orgId, Criteria crit) {
        ArrayList<Long> retVal = new ArrayList<>();
        try {
            Criteria c = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), Boolean.valueOf(true), QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("Servers", "STATUS"), "UnManaged", QueryConstants.NOT_EQUAL));
            if(crit != null) {
                c = c.and(crit);
            }
            DataObject serverDO = CommonUtil.getPersistence().get("Servers", c);
            Iterator itr = serverDO.getRows("Servers");
            while (itr.hasNext()) {
                Row serverRow = (Row) itr.next();
                Long serverId = (Long) serverRow.get("SERVER_ID");
                Integer serverrole = (Integer) serverRow.get("SERVER_ROLE");
                String serverVersion = (String) serverRow.get("SERVER_VERSION");
                Long dagId = (Long) serverRow.get("DAG_ID");
                if (serverVersion.startsWith("14") && (((serverrole & 32) == 32) || ((serverrole & 64) == 64)) || serverVersion.startsWith("15") && ((serverrole & 54) == 54) || serverVersion.startsWith("8") && (((serverrole & 32) == 32) || ((serverrole & 64) == 64))) {
                    retVal.add(serverId);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return retVal;
    }
    /**
     * An empty selection means all eligible servers, which are then turned into databases, public
     * folder databases or mailboxes depending on the key. A non-empty selection yields the stored
     * ids, except that DAG ids are replaced by their member servers, or by those servers'
     * databases when the object type is Database.
     */
    private static ArrayList<Long> getMonitorInputList(String inputKey, DataObject inputDO, String inputTable, Long orgId,
                                                       String supportedVersion, String objectType, Long categoryId) {
        ArrayList<Long> retVal = new ArrayList<Long>();
        try {
            if (inputDO.isEmpty()) {
                // The category looked up by this name key takes the role-bit server list instead
                // of the input-key filter.
                Long emailQueuecatid = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.email_queue_health");
                if(categoryId.equals(emailQueuecatid)){
                    retVal = getServerIdsList(orgId, null);
                }
                else {
                    retVal = getServerIdsList(inputKey, orgId, supportedVersion, null);
                }
                // For TargetDAG with a non-Database object type, the server list itself is
                // returned.
                if(inputKey.equals("TargetDatabase") || (objectType.equals("Database") && inputKey.equals("TargetDAG"))){
                    retVal = getDatabaseIdsList(retVal);
                }
                else if(inputKey.equals("TargetPFDatabase")) {
                    retVal = getPFDatabaseIdsList(retVal);
                }
                else if(inputKey.equals("MonitoringMailbox")) {
                    retVal = getMailboxIdsList(retVal);
                }
            }
            else {
                Iterator idIterator = inputDO.getRows(inputTable);
                while (idIterator.hasNext()) {
                    Row idRow = (Row) idIterator.next();
                    // Column index 2 of each input row holds the selected object's id.
                    retVal.add((Long) idRow.get(2));
                }
                if(inputKey.equals("TargetDAG")) {
                    int size = retVal.size();
                    String[] dagIds = new String[size];
                    for (int i = 0; i < size; i++) {
                        dagIds[i] = retVal.get(i).toString();
                    }
                    Criteria crit = new Criteria(Column.getColumn("Servers", "DAG_ID"), dagIds, QueryConstants.IN);
                    // The DAG member servers go through the same TargetDAG key test, so the org
                    // and version filters apply to them as well.
                    retVal = getServerIdsList(inputKey, orgId, supportedVersion, crit);
                    if(objectType.equals("Database")) {
                        retVal = getDatabaseIdsList(retVal);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  retVal;
    }

    /**
     * Rebuilds the type map for the first non-deleted config of a report and adds four metadata
     * keys beside the server-type keys. Anyone iterating the map must skip those keys. If no
     * config row exists, the read throws and the map returned is the empty one made above.
     */
    public static HashMap getTypeIdMap(Long reportId) {
        HashMap typeIdMap = new HashMap();
        try {
            Criteria criteria = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), false, QueryConstants.EQUAL));
            DataObject monitorDO = CommonUtil.getPersistence().get("AUDReportConfig", criteria);
            ArrayList<Long> mbxList = new ArrayList<Long>();
            ArrayList<Long> userList = new ArrayList<Long>();
            Row monitorRow = monitorDO.getRow("AUDReportConfig");
            Long monitorId = (Long) monitorRow.get("REPORT_CONFIG_ID");
            Long inputHandlerId = (Long) monitorRow.get("INPUT_ID");
            Hashtable inputDetails = InputManager.getMonitorInputs(inputHandlerId);
            ArrayList<Action> actionList = Action.getActionList(monitorId);
            ArrayList<String> typeList = new ArrayList<String>();
            boolean isConfig = false;
            for (Action action : actionList) {
                String serverType = action.getServerType();
                if (!typeList.contains(serverType)) {
                    typeList.add(serverType);
                }
                // CONFIG is true when at least one action has its config flag set; the |= keeps it
                // true once set.
                isConfig |= action.getIsConfig();
            }
            Long categoryId = (Long) monitorRow.get("CATEGORY_ID");
            String supportedVersion = AuditCategoryHandler.getInstance().getSupportedVerison(categoryId);
            // The mailbox and user lists are filled here but are not put in the map, so only the
            // type map and the metadata reach the caller.
            typeIdMap = getTypeIdMap(inputDetails, typeList, mbxList, userList, (Long) monitorRow.get("ORG_ID"), supportedVersion);
            typeIdMap.put("REPORT_CONFIG_ID", monitorId);
            typeIdMap.put("ARCHIVE_ID", (Long) monitorRow.get("ARCHIVE_POLICY_ID"));
            typeIdMap.put("CONFIG", isConfig);
            typeIdMap.put("CATEGORY_ID", categoryId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return typeIdMap;
    }

    /**
     * Checks for status rows of this Exchange server that are config deciders and have STATUS
     * true. The answer is true whenever size reports a value other than -1 for ServerStatusTable.
     * On an exception the answer stays false.
     */
    public static boolean isDLConfigured(Long serverId) {
        boolean retVal = false;
        try {
            Criteria criteria = new Criteria(Column.getColumn("ServerStatusTable", "SERVER_ID"), serverId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ServerStatusTable", "SERVER_TYPE"), "ExchangeServer", QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("ServerStatusTable", "IS_CONFIG_DECIDER"), true, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("ServerStatusTable", "STATUS"), true, QueryConstants.EQUAL));
            DataObject statusDO = CommonUtil.getPersistence().get("ServerStatusTable", criteria);
            retVal = statusDO.size("ServerStatusTable") != -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Works like getDatabaseIdsList but reads non-deleted public stores of the given servers and
     * returns their PUBLIC_STORE_ID values.
     */
    private static ArrayList<Long> getPFDatabaseIdsList(ArrayList<Long> serverList) {
        ArrayList<Long> retVal = new ArrayList<>();
        try {
            int size = serverList.size();
            String[] serverIds = new String[size];
            for(int i = 0; i < size; i++) {
                serverIds[i] = serverList.get(i).toString();
            }
            Criteria criteria = new Criteria(Column.getColumn("PublicStores", "SERVER_ID"), serverIds, QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("PublicStores", "DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));
            DataObject dbObj = CommonUtil.getPersistence().get("PublicStores", criteria);
            Iterator itrerator = dbObj.getRows("PublicStores");
            while (itrerator.hasNext()) {
                Row dbRow = (Row) itrerator.next();
                retVal.add((Long) dbRow.get("PUBLIC_STORE_ID"));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }
    /**
     * Returns the ids of the non-deleted mailboxes hosted on the given servers, so an empty
     * MonitoringMailbox selection expands to every mailbox on the eligible servers.
     */
    private static ArrayList<Long> getMailboxIdsList(ArrayList<Long> serverList) {
        ArrayList<Long> retVal = new ArrayList<>();
        try {
            int size = serverList.size();
            String[] serverIds = new String[size];
            for(int i = 0; i < size; i++) {
                serverIds[i] = serverList.get(i).toString();
            }
            Criteria criteria = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverIds, QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));
            DataObject dbObj = CommonUtil.getPersistence().get("Mailbox", criteria);
            Iterator itrerator = dbObj.getRows("Mailbox");
            while (itrerator.hasNext()) {
                Row dbRow = (Row) itrerator.next();
                retVal.add((Long) dbRow.get("MAILBOX_ID"));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Starts data collection for each id that is currently registered in MonitoringManager. Ids
     * that are missing are skipped without notice, and an exception stops the loop for the ids
     * still left.
     */
    public static void triggerDefaultSizeMonitors(ArrayList<Long> monitorIds){
        try {
            if (!monitorIds.isEmpty()) {
                for(int i = 0; i < monitorIds.size(); i++){
                    Long monitorId = monitorIds.get(i);
                    // The monitor map is fetched again for each id, so monitors registered during
                    // the loop can still be found.
                    HashMap monitorList = MonitoringManager.getInstance().getMonitors();
                    NewMonitor elm = (NewMonitor) monitorList.get(monitorId);
                    if(elm != null){
                        PowerShellTaskUtil.triggerDataCollection(monitorId, elm);
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
