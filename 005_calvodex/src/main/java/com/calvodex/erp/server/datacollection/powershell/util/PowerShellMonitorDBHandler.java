/*
 * Reads and resets rows of the PowerShellMonitor table through the persistence service from
 * CommonUtil. Lookups either filter by several report config ids plus one object id, or fetch the
 * whole table. A reset pass clears STATUS and ERROR_CODE on rows still marked Running.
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
import java.util.Iterator;
import java.util.logging.Level;

public class PowerShellMonitorDBHandler {

	public static DataObject getPSMonitorDAO(ArrayList monIds,Long objId) throws Exception {
		int size = monIds.size();
		// Each id is turned into its toString form so the IN criteria receives a String array, for
		// example ids 5 and 7 become "5" and "7".
		String[] monitorIds = new String[size];
		for(int i = 0;i < size;i++){
			monitorIds[i] = monIds.get(i).toString();
		}
		Criteria orgCri =new Criteria(Column.getColumn("PowerShellMonitor", "REPORT_CONFIG_ID"), monitorIds, QueryConstants.IN);
		orgCri = orgCri.and(new Criteria(Column.getColumn("PowerShellMonitor", "OBJECT_ID"), objId, QueryConstants.EQUAL));
		DataObject dao = CommonUtil.getPersistence().get("PowerShellMonitor", orgCri);
		return dao;

	}
	public static DataObject getPSMonitorDAO() throws Exception {
		// A null criteria returns every row of the table.
		DataObject dao = CommonUtil.getPersistence().get("PowerShellMonitor",(Criteria) null);
		return dao;

	}

	public static ArrayList getColumnList(Long categoryId) throws Exception{
		return  AuditCategoryHandler.getVariablesForCategory(categoryId);
	}

	public static void updateProcessingStatusAsNULL() {
		try {
			EmpUtil.log(Level.FINE, "PowershellMonitor updateProcessingStatusAsNULL method starts");
			DataObject eventLogServer = CommonUtil.getPersistence().get("PowerShellMonitor", (Criteria) null);
			Row row = null;
			Object status = null;
			Iterator<Row> iterator = eventLogServer.getRows("PowerShellMonitor");
			while (iterator.hasNext()) {
				row = iterator.next();
				status = row.get("STATUS");
				// Only an exact "Running" value is reset; null or other statuses are left
				// unchanged.
				if(status != null && status.toString().equals("Running")) {
					EmpUtil.log(Level.FINE, "PowershellMonitor updateProcessingStatusAsNULL method" + status);
					row.set("STATUS", null);
					row.set("ERROR_CODE", null);
					eventLogServer.updateRow(row);
				}
			}

			// Row changes stay in the DataObject until this single update writes them all.
			CommonUtil.getPersistence().update(eventLogServer);
			EmpUtil.log(Level.FINE, "PowershellMonitor updateProcessingStatusAsNULL method ends");
		}catch (Exception ex) {
			// Failures are printed and not rethrown, so callers cannot detect them.
			ex.printStackTrace();
		}
	}
}
