/*
 * Chooses which event log collection API to use for a target machine by querying the
 * EventCollectionMethods table joined with EventCollectionAPI through the cached persistence
 * layer. getLowestOSversion reduces the target's OS version and this host's OS version to the
 * smaller major number, and that number feeds the query filters in getAPIName and getAPIInfo.
 * getAPIName sends a major version above 5 to a listener lookup and any other to a fetcher lookup,
 * and keeps OpenEventLog when nothing usable is found. getAPIInfo tries the listener first and the
 * fetcher second, and getAPIList lists every API name registered for one method type.
 */
package com.calvodex.erp.server.datacollection.eventlog.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.APIName;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.APIType;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

public class EventLogAPIDecider {
  /**
   * Returns the API names joined to the method row whose METHOD_NAME equals the enum name of
   * apiType, in the order the persistence layer returns them; no match gives an empty list.
   */
  public static ArrayList<APIName> getAPIList(APIType apiType)
        throws Exception {
    EmpUtil.logging(Level.INFO,"EventLogAPIDecider getAPIList method begins...","audit");
    ArrayList<APIName> retVal = new ArrayList<APIName>();
    try {
      SelectQuery evtCollMethodsSQ = new SelectQueryImpl(Table.getTable("EventCollectionMethods"));
      evtCollMethodsSQ.addSelectColumn(Column.getColumn(null, "*"));
      // Each EventCollectionAPI row is tied to its method through METHOD_ID, so only APIs of the
      // selected method come back.
      Criteria joinCriteria = new Criteria(Column.getColumn("EventCollectionMethods", "METHOD_ID"), Column.getColumn("EventCollectionAPI", "METHOD_ID"), 0);
      Join evtCollapiJoin = new Join ("EventCollectionMethods", "EventCollectionAPI", joinCriteria, 2);
      evtCollMethodsSQ.addJoin(evtCollapiJoin);
      Criteria apiTypeCriteria = new Criteria(Column.getColumn("EventCollectionMethods", "METHOD_NAME"), apiType.toString(), 0);
      evtCollMethodsSQ.setCriteria(apiTypeCriteria);
      DataObject ecmDAO = CommonUtil.getCachedPersistence().get(evtCollMethodsSQ);
      Iterator ecmIterator = ecmDAO.getRows("EventCollectionAPI");
      while(ecmIterator.hasNext()){
        Row ecaRow = (Row) ecmIterator.next();
        // valueOf throws for a name that is no APIName constant; the catch then passes it on to
        // the caller.
        retVal.add(APIName.valueOf(ecaRow.get("API_NAME").toString()));
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      // Unlike the other lookups here, failures are printed and then passed on, so callers never
      // get a partial list.
      throw ex;
    }
    EmpUtil.logging(Level.INFO, "EventLogAPIDecider getAPIList method ends... " + retVal, "audit");
    return retVal;
  }


  /**
   * Picks the language and method type from the lowest major OS version; any failure after the
   * version is computed is printed and yields the default.
   */
  public static APIName getAPIName(String language, String targetMachineOSVersion, boolean remoteServer) throws Exception {
    EmpUtil.logging(Level.INFO,"EventLogAPIDecider getAPIName method starts..." + targetMachineOSVersion,"audit");
    // The default is kept when no row matches, when the query fails, or when API_NAME is not an
    // APIName constant.
    APIName retVal = APIName.OpenEventLog;
    // Runs outside the try, so a non-numeric version segment throws NumberFormatException to the
    // caller.
    Integer osVersion = getLowestOSversion(targetMachineOSVersion);
    DataObject apiInfoDO = null;
    try{
      EmpUtil.logging(Level.INFO,"EventLogAPIDecider getAPIName method - lowest os version " + osVersion,"audit");
      // Example: host "10.0" and target "6.1" give 6, so the vc++ listener is looked up; target
      // "5.2" gives 5 and the c fetcher path.
      if (osVersion > 5) {
        apiInfoDO = getAPIInfo("vc++", osVersion, remoteServer, APIType.EventLogListener);
        // If the query failed, apiInfoDO is null and this call throws; the catch below then
        // returns the default. getRow reads just the first matching row.
        Row row = apiInfoDO.getRow("EventCollectionAPI");
        if(row!=null) {
          EmpUtil.logging(Level.INFO,"EventLogAPIDecider getAPIName method - listener type is not null","audit");
          retVal = APIName.valueOf(row.get("API_NAME").toString());
        }
      } else {
        apiInfoDO = getAPIInfo("c", osVersion, remoteServer, APIType.EventLogFetcher);
        Row row = apiInfoDO.getRow("EventCollectionAPI");
        if(row!=null){
          EmpUtil.logging(Level.INFO,"EventLogAPIDecider getAPIName method - fetcher type is not null","audit");
          retVal = APIName.valueOf(row.get("API_NAME").toString());
        }
      }
    } catch(Exception ex){
      ex.printStackTrace();
    }
    EmpUtil.logging(Level.INFO,"EventLogAPIDecider getAPIName method ends..." + retVal,"audit");
    return retVal;
  }

  /**
   * Returns the listener match for the given language, else the fetcher match; the result may be
   * null or empty when neither query finds rows.
   */
  public static DataObject getAPIInfo(String language, String targetMachineOSVersion, boolean remoteServer) throws Exception {
      EmpUtil.logging(Level.INFO,"EventLogAPIDecider getAPIInfo - begins " + targetMachineOSVersion,"audit");
      Integer osVersion = getLowestOSversion(targetMachineOSVersion);
      EmpUtil.logging(Level.INFO,"EventLogAPIDecider getAPIInfo - getLowestOSversion" + osVersion,"audit");
      DataObject apiInfo = null;
      try {
        apiInfo = getAPIInfo(language, osVersion, remoteServer, APIType.EventLogListener);
        // The fetcher lookup runs when the listener lookup yields null, which the private
        // overload returns when its query throws, or an empty result.
        if (apiInfo == null || apiInfo.isEmpty()) {
          EmpUtil.logging(Level.INFO,"EventLogAPIDecider getAPIInfo - EventLogListener is null","audit");
          apiInfo = getAPIInfo(language, osVersion, remoteServer, APIType.EventLogFetcher);
        }
      } catch (Exception ex) {
          ex.printStackTrace();
      }
      return apiInfo;
  }

  /**
   * Returns null instead of throwing when building or running the query fails.
   */
  private static DataObject getAPIInfo(String language, Integer osVersion, boolean remoteServer, APIType apiType) {
      DataObject retVal = null;
      try{
        SelectQuery evtCollMethodsSQ = new SelectQueryImpl(Table.getTable("EventCollectionMethods"));
        evtCollMethodsSQ.addSelectColumn(Column.getColumn(null, "*"));
        Criteria joinCriteria = new Criteria(Column.getColumn("EventCollectionMethods", "METHOD_ID"), Column.getColumn("EventCollectionAPI", "METHOD_ID"), 0);
        Join evtCollapiJoin = new Join ("EventCollectionMethods", "EventCollectionAPI", joinCriteria, 2);
        evtCollMethodsSQ.addJoin(evtCollapiJoin);
        Criteria miniumnosVersionCriteria = new Criteria(Column.getColumn("EventCollectionAPI", "MINIMUM_SUPPORTED_OS_VERSION"), osVersion, 6);
        Criteria remoteSupportCriteria = new Criteria(Column.getColumn("EventCollectionAPI", "REMOTE_SUPPORT"), Boolean.valueOf(remoteServer), 0);
        Criteria collMethodCriteria = new Criteria(Column.getColumn("EventCollectionMethods", "METHOD_NAME"), apiType.toString(), 0);
        Criteria languageCriteria = new Criteria(Column.getColumn("EventCollectionAPI", "LANGUAGE"), language, 0);
        // All four filters must hold: method type, minimum supported OS version against osVersion,
        // remote support flag and language.
        evtCollMethodsSQ.setCriteria(collMethodCriteria.and(miniumnosVersionCriteria).and(remoteSupportCriteria).and(languageCriteria));
        retVal = CommonUtil.getCachedPersistence().get(evtCollMethodsSQ);
      } catch(Exception ex){
        ex.printStackTrace();
      }
      return retVal;
  }

  /**
   * Compares only the part before the first dot; example: os.version "10.0" and target "6.3" give
   * 10 and 6, so 6 is returned.
   */
  public static Integer getLowestOSversion(String targetMachineOSVersion){
    String currentOSStr = System.getProperty("os.version");
    String[] osArray = currentOSStr.split("\\.");
    String[] targetOSArray = targetMachineOSVersion.split("\\.");
    Integer targetOS = Integer.parseInt(targetOSArray[0]);
    Integer currentOS = Integer.parseInt(osArray[0]);
    // Equal versions fall through and return the current value, which is the same number.
    if(currentOS > targetOS){
      return targetOS;
    } else return currentOS;
  }
}
