/*
 * Groups ModuleExceptions gathered per server id for one org, mapping each distinct exception to a
 * comma-joined list of server names. Names come from the org's id-to-name map obtained through
 * EmpUtil. removeDisabledServers filters each list down to servers whose ADMIN_ENABLED value is
 * true. The descriptive getters delegate to the first key of the TreeMap in its natural ordering.
 */
package com.calvodex.erp.server.exception.dependencyexception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Logger;

public class ServerDependencyException extends DependencyException {

    private TreeMap<ModuleException, String> moduleExceptionMap;
    protected boolean dataCollectedOnce;
    private static Logger logger = Logger.getLogger("GatheringLogger");

    public ServerDependencyException(Long orgId, Map<Long, ModuleException> serverExceptionMap){
        // Fetched once per construction and reused for every id in the loop.
        Map<Long, String> serversIDNameMap = EmpUtil.getInstance().getExchangeObjMaps(orgId).getServersIDNameMap();
        TreeMap<ModuleException, String> moduleExceptionMap = new TreeMap<ModuleException, String>();
        Iterator idIterator = serverExceptionMap.keySet().iterator();
        while(idIterator.hasNext()){
            Long id=Long.parseLong(idIterator.next().toString());
            ModuleException me = serverExceptionMap.get(id);
            String serverList=null;
            // Id 0, or an id missing from the name map, contributes null. A found list is filtered
            // to enabled servers and may come back as an empty string.
            if(id!=0){
                serverList=serversIDNameMap.get(id);
                if(serverList!=null){
                    serverList=removeDisabledServers(serverList);
                }
            }
            // Merging keeps whichever side is non-empty and otherwise puts the stored list first.
            // Stored "S1" plus new "S2" gives "S1,S2", stored "" plus new "S2" gives "S2", and
            // stored "S1" plus new null or "" keeps "S1".
            if(moduleExceptionMap.containsKey(me)) {
                String servers=moduleExceptionMap.get(me);
                if(servers==null || servers.equals("")){
                    serverList = serverList;
                }
                else if(serverList==null || serverList.equals("")){
                    serverList=servers;
                }
                else{
                    serverList=servers +","+serverList;
                }
            }
            moduleExceptionMap.put(me, serverList);
        }
        this.moduleExceptionMap = moduleExceptionMap;
    }

    @Override
    public int getType() {
        return this.moduleExceptionMap.firstKey().getType();
    }

    @Override
    public int getErrorType() {
        return this.moduleExceptionMap.firstKey().getErrorType();
    }

    @Override
    public int getSeverity() {
        return this.moduleExceptionMap.firstKey().getSeverity();
    }

    @Override
    public Hashtable getAdditionalInfoMap(){
        return this.moduleExceptionMap.firstKey().getAdditionalInfoMap();
    }

    @Override
    public String getMessage(ResourceBundle resourceBundle) {
        return this.moduleExceptionMap.firstKey().getMessage(resourceBundle);
    }

    @Override
    public TreeMap<ModuleException, String> getExceptionMap() {
        return this.moduleExceptionMap;
    }

    @Override
    public void setDataCollectedOnce(boolean dataCollectedOnce) {
        this.dataCollectedOnce = dataCollectedOnce;
    }

    @Override
    public boolean getDataCollectedOnce() {
        return dataCollectedOnce;
    }

    // Keeps only the comma-separated server names whose ADMIN_ENABLED flag is set.
    public String removeDisabledServers(String servers){
        String retVal = "";
        boolean isFirstTime = true;
        try{
            StringTokenizer serverNames = new StringTokenizer(servers, ",");
            // One query on the Servers table is reused, and only its criteria change per name, so
            // each token costs one persistence call.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Servers"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            String serverName;
            Row row=null;
            DataObject dataObject=null;
            while(serverNames.hasMoreTokens()){
                serverName = serverNames.nextToken();
                // Matches SERVER_NAME with a LIKE criterion on the token as given. The first
                // returned row's ADMIN_ENABLED value alone decides whether the name is kept.
                Criteria criteria = new Criteria(Column.getColumn("Servers", "SERVER_NAME"), serverName, QueryConstants.LIKE,false);
                sq.setCriteria(criteria);
                dataObject = CommonUtil.getPersistence().get(sq);
                row = dataObject.getFirstRow("Servers");
                boolean adminStatus = (Boolean)row.get("ADMIN_ENABLED");
                if(adminStatus){
                    // Avoids a leading comma: "S1,S2,S3" with only S1 and S3 enabled yields
                    // "S1,S3".
                    if(isFirstTime){
                        retVal = serverName;
                        isFirstTime=false;
                    }
                    else{
                        retVal = retVal + "," + serverName;
                    }
                }
            }
        }
        catch(Exception ex){
            // Any exception ends the scan and the names kept so far are returned, so a failure
            // partway through yields a shorter list, not an error.
            ex.printStackTrace();
        }
        return retVal;
    }
}
