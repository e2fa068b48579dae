/*
 * Chooses which event-log collection API to use by querying the joined EventCollectionMethods and
 * EventCollectionAPI tables. getLowestOSversion reduces the host's and the target's OS versions to
 * the smaller major number. That number feeds the private getAPIInfo query, which filters API
 * entries by method type, minimum OS version, remote support and language. getAPIName and the
 * public getAPIInfo both build on that query: the first picks a listener or fetcher by OS version
 * and falls back to OpenEventLog, and the second prefers a listener and falls back to a fetcher.
 * getAPIList lists every API name for one method type.
 */
package com.calvodex.erp.server.datacollection.eventlog.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
     * Lists the API names joined to the collection method whose METHOD_NAME equals apiType's name.
     * A query failure, or an API_NAME with no matching APIName constant, is passed on to the caller.
     */
    public static ArrayList<APIName> getAPIList(APIType apiType) throws Exception {
        EmpUtil.log(Level.INFO, "EventLogAPIDecider getAPIList method begins...");
        ArrayList<APIName> retVal = new ArrayList<>();

        try {
            SelectQuery evtCollMethodsSQ = new SelectQueryImpl(Table.getTable("EventCollectionMethods"));
            evtCollMethodsSQ.addSelectColumn(Column.getColumn(null, "*"));
            Criteria joinCriteria = new Criteria(Column.getColumn("EventCollectionMethods", "METHOD_ID"), Column.getColumn("EventCollectionAPI", "METHOD_ID"), QueryConstants.EQUAL);
            Join evtCollapiJoin = new Join("EventCollectionMethods", "EventCollectionAPI", joinCriteria, Join.INNER_JOIN);
            evtCollMethodsSQ.addJoin(evtCollapiJoin);
            Criteria apiTypeCriteria = new Criteria(Column.getColumn("EventCollectionMethods", "METHOD_NAME"), apiType.toString(), QueryConstants.EQUAL);
            evtCollMethodsSQ.setCriteria(apiTypeCriteria);

            DataObject ecmDAO = CommonUtil.getCachedPersistence().get(evtCollMethodsSQ);
            Iterator ecmIterator = ecmDAO.getRows("EventCollectionAPI");
            while (ecmIterator.hasNext()) {
                Row ecaRow = (Row) ecmIterator.next();
                retVal.add(APIName.valueOf(ecaRow.get("API_NAME").toString()));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        EmpUtil.log(Level.INFO, "EventLogAPIDecider getAPIList method ends... " + retVal);
        return retVal;
    }

    /**
     * Returns OpenEventLog when no row matches or the lookup fails. If the private query throws,
     * it returns null, getRow then throws, and the catch below leaves the default in place.
     */
    public static APIName getAPIName(String language, String targetMachineOSVersion, boolean remoteServer) throws Exception {
        EmpUtil.log(Level.INFO, "EventLogAPIDecider getAPIName method starts..." + targetMachineOSVersion);
        APIName retVal = APIName.OpenEventLog;
        // Runs outside the try, so a version string whose major part is not numeric throws
        // NumberFormatException to the caller.
        Integer osVersion = getLowestOSversion(targetMachineOSVersion);

        DataObject apiInfoDO = null;
        try {
            EmpUtil.log(Level.INFO, "EventLogAPIDecider getAPIName method - lowest os version " + osVersion);
            // Example: target "10.0" on a host reporting "6.3" gives 6, which is above 5, so the
            // "vc++" listener query runs. Target "5.2" gives 5 and takes the "c" fetcher branch.
            if (osVersion > 5) {
                apiInfoDO = getAPIInfo("vc++", osVersion, remoteServer, APIType.EventLogListener);
                // Only the first matching EventCollectionAPI row is used, even when several
                // entries satisfy the criteria.
                Row row = apiInfoDO.getRow("EventCollectionAPI");
                if (row != null) {
                    EmpUtil.log(Level.INFO, "EventLogAPIDecider getAPIName method - listener type is not null");
                    retVal = APIName.valueOf(row.get("API_NAME").toString());
                }
            } else {
                apiInfoDO = getAPIInfo("c", osVersion, remoteServer, APIType.EventLogFetcher);
                Row row = apiInfoDO.getRow("EventCollectionAPI");
                if (row != null) {
                    EmpUtil.log(Level.INFO, "EventLogAPIDecider getAPIName method - fetcher type is not null");
                    retVal = APIName.valueOf(row.get("API_NAME").toString());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        EmpUtil.log(Level.INFO, "EventLogAPIDecider getAPIName method ends..." + retVal);

        return retVal;
    }

    /**
     * Tries the listener entry first. The fetcher lookup runs when the listener lookup returns
     * null, which the private overload does when its query throws, or an empty result.
     */
    public static DataObject getAPIInfo(String language, String targetMachineOSVersion, boolean remoteServer) throws Exception {
        EmpUtil.log(Level.INFO, "EventLogAPIDecider getAPIInfo - begins " + targetMachineOSVersion);

        // Like getAPIName, the version parsing happens before the try, so a bad version string
        // reaches the caller as an exception.
        Integer osVersion = getLowestOSversion(targetMachineOSVersion);
        EmpUtil.log(Level.INFO, "EventLogAPIDecider getAPIInfo - getLowestOSversion" + osVersion);
        DataObject apiInfo = null;
        try {
            apiInfo = getAPIInfo(language, osVersion, remoteServer, APIType.EventLogListener);
            if (apiInfo == null || apiInfo.isEmpty()) {
                EmpUtil.log(Level.INFO, "EventLogAPIDecider getAPIInfo - EventLogListener is null");
                apiInfo = getAPIInfo(language, osVersion, remoteServer, APIType.EventLogFetcher);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return apiInfo;
    }

    /**
     * All four criteria are ANDed together. An entry matches when its minimum supported version is
     * at or below osVersion, so osVersion 6 accepts entries with minimum 5 or 6 but not 10. Any
     * query failure is printed, and null is returned.
     */
    private static DataObject getAPIInfo(String language, Integer osVersion, boolean remoteServer, APIType apiType) {
        DataObject retVal = null;
        try {
            SelectQuery evtCollMethodsSQ = new SelectQueryImpl(Table.getTable("EventCollectionMethods"));
            evtCollMethodsSQ.addSelectColumn(Column.getColumn(null, "*"));
            Criteria joinCriteria = new Criteria(Column.getColumn("EventCollectionMethods", "METHOD_ID"), Column.getColumn("EventCollectionAPI", "METHOD_ID"), QueryConstants.EQUAL);
            Join evtCollapiJoin = new Join("EventCollectionMethods", "EventCollectionAPI", joinCriteria, Join.INNER_JOIN);
            evtCollMethodsSQ.addJoin(evtCollapiJoin);
            Criteria miniumnosVersionCriteria = new Criteria(Column.getColumn("EventCollectionAPI", "MINIMUM_SUPPORTED_OS_VERSION"), osVersion, QueryConstants.LESS_EQUAL);
            Criteria remoteSupportCriteria = new Criteria(Column.getColumn("EventCollectionAPI", "REMOTE_SUPPORT"), remoteServer, QueryConstants.EQUAL);
            Criteria collMethodCriteria = new Criteria(Column.getColumn("EventCollectionMethods", "METHOD_NAME"), apiType.toString(), QueryConstants.EQUAL);
            Criteria languageCriteria = new Criteria(Column.getColumn("EventCollectionAPI", "LANGUAGE"), language, QueryConstants.EQUAL);
            evtCollMethodsSQ.setCriteria(collMethodCriteria.and(miniumnosVersionCriteria).and(remoteSupportCriteria).and(languageCriteria));

            retVal = CommonUtil.getCachedPersistence().get(evtCollMethodsSQ);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Only the major component before the first dot is compared. The smaller of the JVM host's
     * os.version and the target version is returned; for example, "10.0" against a host at "6.1"
     * gives 6. When the two are equal, the host value is returned.
     */
    public static Integer getLowestOSversion(String targetMachineOSVersion) {
        String currentOSStr = System.getProperty("os.version");
        String osArray[] = currentOSStr.split("\\.");
        String targetOSArray[] = targetMachineOSVersion.split("\\.");
        Integer targetOS = Integer.parseInt(targetOSArray[0]);
        Integer currentOS = Integer.parseInt(osArray[0]);
        if (currentOS > targetOS) {
            return targetOS;
        }
        return currentOS;
    }
}
