/*
 * Reads and updates PowerShellMonitor rows through the shared persistence layer. The reads either
 * fetch every row or only those matching a set of REPORT_CONFIG_ID values and one OBJECT_ID. A
 * reset pass clears the status of rows still marked "Running". The methods keep no state of their
 * own, so they can be called in any order.
 */
package com.calvodex.erp.server.datacollection.powershell.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;

public class PowerShellMonitorDBHandler {

    /**
     * Each monitor id is turned into its string form so that the whole list can go into one IN
     * criterion, which is then ANDed with an exact OBJECT_ID match.
     */
    public static DataObject getPSMonitorDAO(ArrayList monIds, Long objId) throws Exception {
        int size = monIds.size();
        String[] monitorIds = new String[size];
        for (int i = 0; i < size; i++) {
            monitorIds[i] = monIds.get(i).toString();
        }
        Criteria orgCri = new Criteria(Column.getColumn("PowerShellMonitor", "REPORT_CONFIG_ID"), monitorIds, QueryConstants.IN);
        orgCri = orgCri.and(new Criteria(Column.getColumn("PowerShellMonitor", "OBJECT_ID"), objId, QueryConstants.EQUAL));
        DataObject dao = CommonUtil.getPersistence().get("PowerShellMonitor", orgCri);
        return dao;
    }

    public static DataObject getPSMonitorDAO() throws Exception {
        // A null criteria places no filter, so the returned DataObject holds every
        // PowerShellMonitor row.
        DataObject dao = CommonUtil.getPersistence().get("PowerShellMonitor", (Criteria) null);
        return dao;
    }

    public static Collection getColumnList(Long categoryId) throws Exception {
        return AuditCategoryHandler.getVariablesForCategory(categoryId);
    }
    
      /**
       * Clears STATUS and ERROR_CODE on each row whose STATUS is exactly "Running" and leaves
       * every other row unchanged. Any exception is printed and not thrown, so callers never see a
       * failure.
       */
      public static void updateProcessingStatusAsNULL(){
        try{
            EmpUtil.logging(Level.FINE, "PowershellMonitor updateProcessingStatusAsNULL method starts", "monitor");
            DataObject eventLogServer = CommonUtil.getPersistence().get("PowerShellMonitor",(Criteria) null);
            Iterator<Row> iterator = eventLogServer.getRows("PowerShellMonitor");
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Object status = row.get("STATUS");
                if (status != null && status.toString().equals("Running")) {
                    EmpUtil.logging(Level.FINE, "PowershellMonitor updateProcessingStatusAsNULL method"+status, "monitor");
                    row.set("STATUS", null);
                    row.set("ERROR_CODE", null);
                    eventLogServer.updateRow(row);
                }
            }
            // A single update after the loop writes every row that was marked through updateRow.
            CommonUtil.getPersistence().update(eventLogServer);
            EmpUtil.logging(Level.FINE, "PowershellMonitor updateProcessingStatusAsNULL method ends", "monitor");
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
  
}
