/*
 * Keeps an in-memory map from each account ID to an ordered list of Exchange Web Services URLs,
 * and creates one-time schedules for the migration feature. registerExchangeServers builds each
 * list from the Organizations row and that organization's non-deleted Servers rows. The other map
 * methods read or reorder those lists while holding the same lock: getExchangeServer hands out the
 * head of the list, and deprioritizeExchangeServer moves a URL to the tail, so callers can rotate
 * through the servers. registerExchangeServers has to run before the lookups, or the map has no
 * entry for the account. The schedule methods fill run-once time fields through
 * getExecutionTimeOnlyOnce, create the schedule, then record it with
 * MigrationUtil.populateDependencyTable.
 */
package com.calvodex.erp.server.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Keeps the Exchange server list of each account and creates the schedules
 * needed by the Mailbox Migration feature.
 */
public class MigrationHandler {

    /**
     * Account ID to EWS URLs in priority order, where index 0 is the one handed out. Every access
     * synchronizes on this map object.
     */
    private static Map<Long, List<String>> accountsAndES = new HashMap<Long, List<String>>();

    private static Logger logger = Logger.getLogger("ERPMigrationLogger"); 
    
    /**
     * Rebuilds the map entry of every organization, but never clears the map, so an account
     * missing from Organizations keeps its old entry.
     */
    public static void registerExchangeServers() {
        try {
            // The whole rebuild holds the lock, so readers never see a list that is still being
            // filled, even though each list is put into the map before its servers are added.
            synchronized (accountsAndES) {
        SelectQuery orgListQuery = new SelectQueryImpl(Table.getTable("Organizations"));
        orgListQuery.addSelectColumn(Column.getColumn("Organizations", "*"));
        DataObject dObj = CommonUtil.getPersistence().get(orgListQuery);
        if (!dObj.isEmpty()) {
            Iterator rowIterator = dObj.getRows("Organizations");
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                long accountID = (Long) row.get("ORG_ID");
                String ewsUrl = (String) row.get("EWS_URL");
                List<String> exchangeServers = new ArrayList<String>();
                if (ewsUrl != null ) {
                    exchangeServers.add(ewsUrl);
                }
                // The list is stored before the server URLs are appended; this works because later
                // additions change the same list object.
                accountsAndES.put(accountID, exchangeServers);
                
                String customEWSUrl = (String) row.get("EWS_URL");
                // Only non-empty URLs that are not already present are added, so every URL appears
                // in the list once.
                if (customEWSUrl != null && !customEWSUrl.isEmpty() && !exchangeServers.contains(customEWSUrl)) {
                    exchangeServers.add(customEWSUrl);
                }
                SelectQuery serverSelQuery = new SelectQueryImpl(Table.getTable("Servers"));
                serverSelQuery.addSelectColumn(Column.getColumn("Servers", "*"));
                // The criteria select this organization's servers that are not marked DELETED.
                Criteria accountIdCriteria = new Criteria(Column.getColumn("Servers", "ORG_ID"), (Long) (((Long)row.get("ORG_ID"))).longValue(), QueryConstants.EQUAL);
                Criteria isSelectedCriteria = new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL);
                serverSelQuery.setCriteria(accountIdCriteria.and(isSelectedCriteria));
                // With the ascending flag set to false, servers are read in descending
                // SERVER_VERSION order, so URLs from higher versions come earlier in the list.
                SortColumn sortColumn = new SortColumn("Servers", "SERVER_VERSION", false);
                serverSelQuery.addSortColumn(sortColumn);
                DataObject serverDobj = com.calvodex.erp.server.util.CommonUtil.getPersistence().get(serverSelQuery);
                if (!serverDobj.isEmpty()) {
                    Iterator serverIterator = serverDobj.getRows("Servers");
                    
                    while (serverIterator.hasNext()) {
                        Row serverRow = (Row) serverIterator.next();
                        String servername = (String) serverRow.get("SERVER_NAME");
                        String ewsinternalUrl = (String) serverRow.get("EWS_URL");
                        String ewsdefaultUrl = "https://" + servername.toLowerCase() + "/EWS/Exchange.asmx";
                        if (ewsinternalUrl != null && !exchangeServers.contains(ewsinternalUrl)) {
                           exchangeServers.add(ewsinternalUrl);
                        }
                        if (!exchangeServers.contains(ewsdefaultUrl)) {
                            exchangeServers.add(ewsdefaultUrl);
                        }
                    }
                    
                }
            }
        }
            }
        } catch (Exception e) {
            // Any failure is logged at INFO level and swallowed, so lists built before the failure
            // stay in the map.
            logger.log(Level.INFO, "MigrationHandler registerExchangeServers Exception : ", e);
        }
    }
    public static int getNumberOfExchangeServers(long accountID) {
        synchronized (accountsAndES) {
            // An account ID of -1 means no account and gives 0; any other ID returns the length of
            // that account's list.
            int i = (accountID == -1) ? 0 : (accountsAndES.get(accountID).size());
            return i;
        }
    }
    
    /**
     * Returns Properties holding only EWS_URL, set to the first URL in the list; the loop breaks
     * after one pass. If the account has no list or an empty one, the Properties are empty.
     */
    public static Properties getExchangeServer(long accountID) {
        synchronized (accountsAndES) {
            Properties serverProps = new Properties();
            List<String> exchangeServers = accountsAndES.get(accountID);
            if (exchangeServers != null && !exchangeServers.isEmpty()) {
                for (Iterator<String> iterator = exchangeServers.iterator(); iterator.hasNext();) {
                    String ewsUrl = iterator.next();
                    serverProps.put("EWS_URL", ewsUrl);
                    break;
                }
            }
            return serverProps;
        }
    }

    /**
     * Moves the URL to the end of the list and keeps the order of the rest, for example [A, B, C]
     * with A gives [B, C, A]. A URL that is not in the list leaves the map unchanged.
     */
    public static void deprioritizeExchangeServer(long accountID, String ewsURLToBeDeprioritized) {
        synchronized (accountsAndES) {
            List<String> exchangeServers = accountsAndES.get(accountID);
            if (exchangeServers != null && exchangeServers.contains(ewsURLToBeDeprioritized)) {
                List<String> prioritizedExchangeServers = new ArrayList<String>();
                exchangeServers.remove(ewsURLToBeDeprioritized);
                prioritizedExchangeServers.addAll(exchangeServers);
                prioritizedExchangeServers.add(ewsURLToBeDeprioritized);
                // The entry is replaced with a new list; the old list object has also lost the URL
                // because of the remove call above.
                accountsAndES.put(accountID, prioritizedExchangeServers);
            }
        }
    }
    
    /**
     * Tests only whether the URL is in the account's list, whatever its position.
     */
    public static boolean checkIfServerIsSelected(long accountID, String ewsURLToBeDeprioritized) {
        synchronized (accountsAndES) {
            List<String> exchangeServers = accountsAndES.get(accountID);
            if (exchangeServers != null && exchangeServers.contains(ewsURLToBeDeprioritized)) {
                return true;
            }
            return false;
        }
    }
    
    /**
     * Schedules the "Migration" task to run once, 15 minutes from now, on MigrationThreadPool, and
     * links it to scheduleID as type CREATED_USER_MIGRATION_SCHEDULE with params {"auditId":
     * auditPK}. Returns 0 if schedule creation throws; if only the dependency insert fails, it
     * still returns the new schedule ID.
     */
    public static Long createRunImmediatelySchedule(Long scheduleID, Long auditPK) {
        Long userMigrationScheduleID =0L;
        JSONObject scheduleProps = new JSONObject();
        try {

            getExecutionTimeOnlyOnce(scheduleProps, 15, 0);
            String taskName = "Migration";
            JSONObject params = new JSONObject();  
            params.put("auditId", auditPK);
            String scheduleName = "UserCreationSchedule for ID=" + scheduleID + " AuditID= " + auditPK;
            scheduleProps.put("SCHEDULE_NAME", scheduleName);
            scheduleProps.put("TASK_NAME", taskName);
            scheduleProps.put("POOL_NAME", "MigrationThreadPool");
            userMigrationScheduleID = MigrationSchedulerCreator.createUserSchedule(scheduleProps);
            MigrationUtil.populateDependencyTable(userMigrationScheduleID, scheduleID, params, MigrationConstants.CREATED_USER_MIGRATION_SCHEDULE);
        } catch (Exception e) {
            logger.log(Level.INFO, "MigrationHandler createRunImmediatelySchedule Exception : ", e);
        }
        return userMigrationScheduleID;
    }
    
    /**
     * Same flow as createRunImmediatelySchedule: a run-once "O365Gathering Task" 10 minutes ahead
     * on DefaultThreadPool, linked to scheduleId as type USER_CREATED_GATHER_O365_MAILBOX with
     * params {"accountID": accountID}.
     */
    public static Long updateO365Gathering(Long accountID, Long scheduleId) {
        Long userScheduleID =0L;
        try {
            JSONObject scheduleProps = new JSONObject();
            getExecutionTimeOnlyOnce(scheduleProps, 10, 0);
            long time = System.currentTimeMillis();
            String taskName = "O365Gathering Task";
            // The current time in milliseconds makes the name differ between repeated calls for
            // the same account.
            String scheduleName = "O365Gathering account ID =" + accountID + " time_" + time;
            JSONObject params = new JSONObject();  
            params.put("accountID", accountID);
            scheduleProps.put("SCHEDULE_NAME", scheduleName);
            scheduleProps.put("TASK_NAME", taskName);
            scheduleProps.put("POOL_NAME", "DefaultThreadPool");
            userScheduleID = MigrationSchedulerCreator.createUserSchedule(scheduleProps);
            MigrationUtil.populateDependencyTable(userScheduleID, scheduleId, params, MigrationConstants.USER_CREATED_GATHER_O365_MAILBOX);
        } catch (Exception e) {
            logger.log(Level.INFO, "MigrationHandler updateO365Gathering Exception : ", e);
        }
        return userScheduleID;
    }

    /**
     * Writes the current local date and time as strings, adding min to the minute field and sec to
     * the second field. For example, at 09:20:05 with min 15 and sec 0 it sets hours "9", mins
     * "35" and seconds "5".
     */
    public static void getExecutionTimeOnlyOnce(JSONObject scheduleProps, int min, int sec) {
        scheduleProps.put("scheduleFrequency", "onlyOnce");
        Calendar calendar = Calendar.getInstance();
        scheduleProps.put("hours", String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
        scheduleProps.put("seconds", String.valueOf(calendar.get(Calendar.SECOND) + sec));
        scheduleProps.put("mins", String.valueOf(calendar.get(Calendar.MINUTE) + min));
        scheduleProps.put("dateOfMonth", String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        // Calendar.MONTH counts from 0, so 1 is added to give the month number from 1 to 12.
        scheduleProps.put("monthOfYear", String.valueOf(calendar.get(Calendar.MONTH) + 1));
        scheduleProps.put("yearOfDecade", String.valueOf(calendar.get(Calendar.YEAR)));
    }

    /**
     * Returns true when ReportHandler finds a job for these report IDs and this account, with null
     * as its third argument.
     */
    public static Boolean getReportJob(List<Long> reportIds, Long accountId){
        ReportsJob job = ReportHandler.getReportJob(reportIds, accountId, null);
        if(job!=null){
            return true;
        }
        return false;
    }
}
