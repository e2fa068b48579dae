/*
 * Starts and stops event-log collection for servers recorded in the EventLogServer table. The
 * org-level startDataCollection gathers that org's Exchange servers and the domain controllers of
 * its non-deleted domains, then passes each set to the DataObject overload. That overload submits
 * an EventLogCollector to the shared thread pool for rows with FETCH_MODE 2 whose server is known
 * and administratively enabled. The deleteAuditTask overloads delete schedules and stop running
 * servers for FETCH_MODE 1. Only the three-argument form also removes the matching rows. Every
 * method prints and swallows its exceptions.
 */
package com.calvodex.erp.server.datacollection.eventlog.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.eventlog.EventLogCollectionManager;
import com.calvodex.erp.server.datacollection.eventlog.EventLogCollector;
import com.calvodex.erp.server.datacollection.eventlog.EventLogServer;
import com.calvodex.erp.server.datacollection.eventlog.EventLogThreadPool;
import com.calvodex.erp.server.datacollection.eventlog.ServerType;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.Iterator;
import java.util.logging.Level;

public class EventLogTaskUtil {

    /**
     * orgId must parse as a long; if it does not, NumberFormatException is caught below and
     * nothing is started.
     */
    public static void startDataCollection(String orgId) {
        try {
            //Exchange servers first, then the domain controllers of each domain.
            startDataCollection(EventLogServerDBHandler.getExchangeServers(Long.parseLong(orgId)));
            Criteria domainCriteria = new Criteria(Column.getColumn("Domains", "ORG_ID"), Long.parseLong(orgId), QueryConstants.EQUAL);
            // Domains flagged DELETED are skipped, so their controllers get no collection.
            domainCriteria = domainCriteria.and(new Criteria(Column.getColumn("Domains", "DELETED"), false, QueryConstants.EQUAL));
            DataObject domainDAO = CommonUtil.getPersistence().get("Domains", domainCriteria);
            Iterator<Row> domainRows = domainDAO.getRows("Domains");
            while (domainRows.hasNext()) {
                Row row = domainRows.next();
                startDataCollection(EventLogServerDBHandler.getDomainControllerDAO((Long) row.get("DOMAIN_ID")));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles every EventLogServer row of the org but leaves the rows in place, unlike the
     * three-argument overload. A row with a null FETCH_MODE throws on compareTo, and the catch
     * then ends processing of the remaining rows.
     */
    public static void deleteAuditTask(Long orgID) {
        try {
            EmpUtil.log(Level.INFO, "deleteAuditTask starts");

            Criteria orgIDcri = new Criteria(Column.getColumn("EventLogServer", "ORG_ID"), orgID, QueryConstants.EQUAL);
            DataObject evtServer = CommonUtil.getPersistence().get("EventLogServer", orgIDcri);
            Iterator<Row> rows = evtServer.getRows("EventLogServer");
            while (rows.hasNext()) {
                Row row = rows.next();
                Object scheduleID = row.get("SCHEDULE_ID");
                Integer fetchMode = (Integer) row.get("FETCH_MODE");

                if (scheduleID != null) {
                    EmpUtil.log(Level.INFO, "deleteAuditSchedules schedule id = " + scheduleID);
                    ScheduleHandler.deleteSchedule((Long) scheduleID);
                }

                // Only FETCH_MODE 1 servers are stopped through the manager. A server the manager
                // does not hold returns null and is skipped.
                if (fetchMode.compareTo(1) == 0) {
                    EventLogServer logserver = EventLogCollectionManager.getInstance().getDataCollectionServer((Long) row.get("EVENTLOGSERVER_ID"));
                    if (logserver != null) {
                        EventLogCollectionManager.getInstance().stop(logserver);
                    }
                }
            }
            EmpUtil.log(Level.INFO, "deleteAuditTask ends");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Narrows the org's rows to one server by SERVER_ID and SERVER_TYPE, then cleans up the
     * schedule and collection for each matching row.
     */
    public static void deleteAuditTask(Long serverID, String serverType, Long orgID) {
        try {
            EmpUtil.log(Level.INFO, "EventLogTaskUtil.deleteAuditTask() starts "+orgID);
            Criteria orgIDcri = new Criteria(Column.getColumn("EventLogServer", "ORG_ID"), orgID, QueryConstants.EQUAL);
            Criteria serverIDcri = new Criteria(Column.getColumn("EventLogServer", "SERVER_ID"), serverID, QueryConstants.EQUAL);
            serverIDcri = serverIDcri.and(new Criteria(Column.getColumn("EventLogServer", "SERVER_TYPE"), serverType, QueryConstants.EQUAL));
            DataObject evtServer = CommonUtil.getPersistence().get("EventLogServer", orgIDcri.and(serverIDcri));
            Iterator<Row> rows = evtServer.getRows("EventLogServer");
            while (rows.hasNext()) {
                Row row = rows.next();
                Object scheduleID = row.get("SCHEDULE_ID");
                Integer fetchMode = (Integer) row.get("FETCH_MODE");

                if (scheduleID != null) {
                    EmpUtil.log(Level.INFO, "EventLogTaskUtil.deleteAuditSchedules() schedule id = " + scheduleID);
                    ScheduleHandler.deleteSchedule((Long) scheduleID);
                }

                if (fetchMode.compareTo(1) == 0) {
                    EventLogServer logserver = EventLogCollectionManager.getInstance().getDataCollectionServer((Long) row.get("EVENTLOGSERVER_ID"));
                    if (logserver != null) {
                        EventLogCollectionManager.getInstance().stop(logserver);
                    }
                }
            }

            // Deletion comes after the loop because the rows' schedule and server IDs are needed
            // first. An exception inside the loop skips this step, leaving the rows in the table.
            CommonUtil.getPersistenceLite().delete(orgIDcri.and(serverIDcri));
            EmpUtil.log(Level.INFO, "deleteAuditTask ends");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Expects rows of the EventLogServer table. Each qualifying row gets a new collector task;
     * rows with any other fetch mode, with an unknown server, or with admin status off are passed
     * over.
     */
    public static void startDataCollection(DataObject configuredServers) {
        try {
            Iterator<Row> rows = configuredServers.getRows("EventLogServer");
            while (rows.hasNext()) {
                Row row = rows.next();
                EventLogServer logServer = EventLogCollectionManager.getInstance().getDataCollectionServer((Long) row.get("EVENTLOGSERVER_ID"));
                Integer fetchMode = (Integer) row.get("FETCH_MODE");

                // fetchMode is unboxed here, so a null FETCH_MODE throws NullPointerException, and
                // the catch stops the remaining rows from being started.
                if (fetchMode == 2 && logServer != null && logServer.getAdminStatus()) {
                    EmpUtil.log(Level.INFO, "EventLogTaskUtil.startDataCollection " + logServer.getServerType().toString());
                    EventLogThreadPool threadPool = EventLogThreadPool.getInstance();
                    EventLogCollector collector = new EventLogCollector(logServer);
                    threadPool.runTask(collector);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies the same FETCH_MODE 2 and admin-status checks as the DataObject overload, but only
     * to the first row returned for this server, and does nothing when no row exists.
     */
    public static void startDataCollection(Long serverID,ServerType serverType)
    {
        try {
            DataObject configuredServers = EventLogServerDBHandler.getAuditServerDAO(serverID,serverType.toString());
            Row row = configuredServers.getRow("EventLogServer");
            if (row != null) {
                EventLogServer logServer = EventLogCollectionManager.getInstance().getDataCollectionServer((Long) row.get("EVENTLOGSERVER_ID"));
                Integer fetchMode = (Integer) row.get("FETCH_MODE");

                if (fetchMode == 2 && logServer != null && logServer.getAdminStatus()) {
                    EmpUtil.log(Level.INFO, "EventLogTaskUtil.startDataCollection " + logServer.getServerType().toString());
                    EventLogThreadPool threadPool = EventLogThreadPool.getInstance();
                    EventLogCollector collector = new EventLogCollector(logServer);
                    threadPool.runTask(collector);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
