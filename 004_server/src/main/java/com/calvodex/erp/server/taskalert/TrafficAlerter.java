/*
 * Contract for traffic alert workers: setters supply table lists, organization and schedule
 * details, max-id snapshots and NDR details, while startThread and process are the entry points.
 */
package com.calvodex.erp.server.taskalert;

import java.util.ArrayList;

public interface TrafficAlerter {
    public void startThread();
    
    public void setTableNameList(ArrayList<String> tables,ArrayList<String> trafTables,ArrayList<String> ndrTables);
    
    public void setOrgDetails(Long orgId,Long accountId,Long loginId,Long scheduleHour);
    
    public void setTrafTablesMaxIdDetails(Object maxDetailsForTrafTables,Object maxDetailsForNDRTrafTables,Object qDetails);
    
    public void setNdrTrafDetails(String ndrTrafName,ArrayList<Long> qDetails);
    
    public void process();

}
