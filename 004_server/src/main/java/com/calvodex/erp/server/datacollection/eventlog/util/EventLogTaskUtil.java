/*
 * Starts and tears down event log collection for audited servers, using EventLogServer rows from
 * the database together with the in-memory servers held by EventLogCollectionManager. Starting
 * looks up each row's server by EVENTLOGSERVER_ID and submits a new EventLogCollector to the
 * shared EventLogThreadPool only when FETCH_MODE is 2, the server is registered and its admin
 * status is true. Deleting removes each row's schedule through ScheduleHandler and stops the
 * registered server when FETCH_MODE is 1; the per-server overload also deletes the matching rows.
 * Every method prints and swallows exceptions instead of throwing them.
 */
package com.calvodex.erp.server.datacollection.eventlog.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
   * Exchange servers start first, then controllers of each non-deleted domain. A bad orgId skips
   * all domains; a failing domain is skipped on its own and the remaining domains still start.
   */
  public static void startDataCollection(String orgId){
    try{
      // A non-numeric orgId throws here, before even the Exchange servers start.
      startDataCollection(EventLogServerDBHandler.getExchangeServers(Long.parseLong(orgId)));
      Criteria domainCriteria = new Criteria(Column.getColumn("Domains", "ORG_ID"), Long.parseLong(orgId), 0);
      domainCriteria = domainCriteria.and(new Criteria(Column.getColumn("Domains", "DELETED"), false, 0));
      DataObject domainDAO = CommonUtil.getPersistence().get("Domains", domainCriteria);
      Iterator<Row> domainRows = domainDAO.getRows("Domains");
      while(domainRows.hasNext()){
        Row row = domainRows.next();
        try{
          startDataCollection(EventLogServerDBHandler.getDomainControllerDAO((Long) row.get("DOMAIN_ID")));
        }catch (Exception ex){
          ex.printStackTrace();
        }
      }
    }catch (Exception ex){
    	ex.printStackTrace();
    }
  }

  /**
   * Stops scheduling and live collection for every server of the organization but leaves its
   * EventLogServer rows in place.
   */
  public static void deleteAuditTask(Long orgID){
    try {
      EmpUtil.logging(Level.INFO, "deleteAuditTask starts", "audit");
      Criteria orgIDcri = new Criteria(Column.getColumn("EventLogServer", "ORG_ID"), orgID, 0);
      DataObject evtServer = CommonUtil.getPersistence().get("EventLogServer", orgIDcri);
      Iterator<Row> rows = evtServer.getRows("EventLogServer");
      while(rows.hasNext()){
        Row row = rows.next();
        Object scheduleID = row.get("SCHEDULE_ID");
        Integer fetchMode = (Integer)row.get("FETCH_MODE");
        if(scheduleID != null){
          EmpUtil.logging(Level.INFO, "deleteAuditSchedules schedule id = "+scheduleID, "audit");
          ScheduleHandler.deleteSchedule((Long)scheduleID);
        }
        // FETCH_MODE is unboxed here, so a row without it throws and the outer catch ends the
        // loop, leaving later rows untouched.
        if(fetchMode.compareTo(1)==0){
          EventLogServer logserver = EventLogCollectionManager.getInstance().getDataCollectionServer((Long)row.get("EVENTLOGSERVER_ID"));
          if(logserver != null){
          EventLogCollectionManager.getInstance().stop(logserver);
          }
        }
      }
      EmpUtil.logging(Level.INFO, "deleteAuditTask ends", "audit");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Same teardown as the organization-wide version, narrowed to one server by id and type,
   * followed by removal of its rows.
   */
  public static void deleteAuditTask(Long serverID, String serverType, Long orgID){
    try {
      EmpUtil.logging(Level.INFO, "EventLogTaskUtil.deleteAuditTask() starts "+orgID, "audit");
      Criteria orgIDcri = new Criteria(Column.getColumn("EventLogServer", "ORG_ID"), orgID, 0);
      Criteria serverIDcri = new Criteria(Column.getColumn("EventLogServer", "SERVER_ID"), serverID, 0);
      serverIDcri = serverIDcri.and(new Criteria(Column.getColumn("EventLogServer", "SERVER_TYPE"), serverType, 0));
      DataObject evtServer = CommonUtil.getPersistence().get("EventLogServer", orgIDcri.and(serverIDcri));
      Iterator<Row> rows = evtServer.getRows("EventLogServer");
      while(rows.hasNext()){
        Row row = rows.next();
        Object scheduleID = row.get("SCHEDULE_ID");
        Integer fetchMode = (Integer)row.get("FETCH_MODE");
        if(scheduleID != null){
          EmpUtil.logging(Level.INFO, "EventLogTaskUtil.deleteAuditSchedules() schedule id = "+scheduleID, "audit");
          ScheduleHandler.deleteSchedule((Long)scheduleID);
        }
        if(fetchMode.compareTo(1)==0){
          EventLogServer logserver = EventLogCollectionManager.getInstance().getDataCollectionServer((Long)row.get("EVENTLOGSERVER_ID"));
          if(logserver != null){
          EventLogCollectionManager.getInstance().stop(logserver);
          }
        }
      }
      // Runs only after every row is processed; a failure in the loop skips the delete, so the
      // rows stay.
      CommonUtil.getPersistenceLite().delete(orgIDcri.and(serverIDcri));
      EmpUtil.logging(Level.INFO, "deleteAuditTask ends", "audit");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Reads rows of the EventLogServer table only; a null DataObject or a null FETCH_MODE throws and
   * the catch stops starting any remaining servers.
   */
  public static void startDataCollection(DataObject configuredServers){
    try{
      Iterator<Row> rows = configuredServers.getRows("EventLogServer");
      while(rows.hasNext()){
        Row row = rows.next();
        EventLogServer logServer = EventLogCollectionManager.getInstance().getDataCollectionServer((Long) row.get("EVENTLOGSERVER_ID"));
        Integer fetchMode = (Integer) row.get("FETCH_MODE");
        // Rows not known to the collection manager, or with admin status off, are skipped without
        // logging.
        if(fetchMode == 2&&logServer!=null && logServer.getAdminStatus()){
          EmpUtil.logging(Level.INFO,"EventLogTaskUtil.startDataCollection " + logServer.getServerType().toString(),"audit");
          EventLogThreadPool threadPool = EventLogThreadPool.getInstance();
          EventLogCollector collector = new EventLogCollector(logServer);
          threadPool.runTask(collector);
        }
      }
    }catch(Exception ex){
    	ex.printStackTrace();
    }
  }
  
  /**
   * Starts collection for a single server; only the first matching row is used and no row means
   * nothing starts.
   */
  public static void startDataCollection(Long serverID, ServerType serverType){
    try{
      DataObject configuredServers = EventLogServerDBHandler.getAuditServerDAO(serverID, serverType.toString());
      Row row = configuredServers.getRow("EventLogServer");
      if(row != null){
        EventLogServer logServer = EventLogCollectionManager.getInstance().getDataCollectionServer((Long) row.get("EVENTLOGSERVER_ID"));
        Integer fetchMode = (Integer) row.get("FETCH_MODE");
        // The same three checks as the bulk version decide whether a new collector is submitted.
        if(fetchMode == 2&&logServer != null && logServer.getAdminStatus()){
          EmpUtil.logging(Level.INFO,"EventLogTaskUtil.startDataCollection " + logServer.getServerType().toString(),"audit");
          EventLogThreadPool threadPool = EventLogThreadPool.getInstance();
          EventLogCollector collector = new EventLogCollector(logServer);
          threadPool.runTask(collector);
        }
      }
      
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }
  
}
