/*
 * Process-wide singleton that tracks report generations. generateReport writes a generation row,
 * looks up the organization's global catalog and domain credentials, starts a
 * SyncDevicePowerShellListener with a new SyncDeviceUpdater, and registers that updater under the
 * generation id so pollers can fetch it through getStatusUpdater. A second map links a report id
 * and org id pair to a generation id. Static helpers insert and update rows in
 * ERPObjectGenerationDetails, and getDeviceColumnList splits a report's columns by collection
 * method.
 */
package com.calvodex.erp.server.statusupdater;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datalisteners.SyncDevicePowerShellListener;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ReportController {
    /**
     * Maps a generation id to its StatusUpdater; Hashtable methods are synchronized, so concurrent
     * listeners and pollers can share it.
     */
    private Hashtable genIdVsReport = null;
	/**
	 * Keys are strings built as reportId + "_" + orgId, so report 5 in org 2 is stored under
	 * "5_2".
	 */
	private Hashtable reportIdVsGenId = null;
	/**
	 * Volatile makes double-checked locking in getInstance work: a thread that sees a non-null
	 * handler also sees its maps created.
	 */
	private static volatile ReportController handler = null;
    
	private ReportController() {
		genIdVsReport = new Hashtable();
		reportIdVsGenId = new Hashtable();
	}
    
    public static ReportController getInstance() {
        if(handler == null) {
            synchronized(ReportController.class) {
                if(handler == null) {
                    handler = new ReportController();
                }
            }
        }
        return handler;
    }
	

	 public Long generateReport(Integer reportId , Long orgId, Long loginId) {
		 // The row is written with status 0 before the organization lookup, so an id is returned
		 // even when the org is absent or the lookup fails; in that case no updater is registered
		 // and getStatusUpdater returns null for it.
		 Long generationId = addReportGenerationDetails(reportId, new Long(0), "Onclick Sync Device Listener", loginId) ;
		 try {
			Criteria crit = new Criteria(Column.getColumn("Organizations","ORG_ID"),orgId,QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("Organizations",crit);
			if (!dataObject.isEmpty()) {
				Row orgRow = dataObject.getRow("Organizations");
				String gc = (String)orgRow.get("GLOBAL_CATALOG");
				Properties domainCred = DefaultGatheringUtil.getDomainCredentials((Long)orgRow.get("CREDENTIAL_ID")) ;
				
				StatusUpdater statusUpdater = new SyncDeviceUpdater();
				// The same updater instance is registered just below, so whatever the listener
				// reports into it is what pollers read by generation id.
				new SyncDevicePowerShellListener(gc,domainCred, orgId.longValue(),statusUpdater, generationId, loginId);
			
				genIdVsReport.put(generationId, statusUpdater);
			}   
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 return generationId;
	 }
    
    public void addStatusUpdater(Long generationId , StatusUpdater statusUpdater){
        genIdVsReport.put(generationId , statusUpdater);
    }


    
    public StatusUpdater getStatusUpdater(Long generationId) {
        return (StatusUpdater)genIdVsReport.get(generationId);
    }
    
    public void removeStatusUpdater(Long generationId) {
        if (genIdVsReport.containsKey(generationId)) {
            genIdVsReport.remove(generationId);
        }
    }
	
	public void addReportIdGenerationIdMap(Long reportId, Long generationId, Long orgId){
		reportIdVsGenId.put(reportId+"_"+orgId, generationId);
	}
	
	public Long getGenerationId(Long reportId, Long orgId){
		// Returns 0 rather than null when no mapping exists, so callers must test for 0.
		Long genId = new Long(0);
		if(reportIdVsGenId.containsKey(reportId+"_"+orgId)){
			genId = (Long)reportIdVsGenId.get(reportId+"_"+orgId);
		}
		return genId;
	}
	
	public void removeGenerationId(Long reportId, Long orgId){
		if(reportIdVsGenId.containsKey(reportId+"_"+orgId)){
			reportIdVsGenId.remove(reportId+"_"+orgId);
		}
	}
	
	/**
	 * Static, so it can be used without the singleton. The generated id is read from the row after
	 * add, so it depends on the persistence layer filling REPORT_GENERATION_ID; any exception is
	 * printed and null is returned.
	 */
	public static Long addReportGenerationDetails(Integer reportId, Long status,String desc, Long loginId) {
        Long ret = null;
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row("ERPObjectGenerationDetails");
			r.set("LOGIN_ID", loginId);
            r.set("REPORT_ID", reportId);
            r.set("CREATION_TIME", new Long(System.currentTimeMillis()));
            r.set("STATUS", status);
            // The generation name is the current time's Date.toString text.
            r.set("REPORT_GENERATION_NAME",new Date().toString());
            r.set("DESCRIPTION",desc);
            dataObj.addRow(r);
            CommonUtil.getPersistence().add(dataObj);
            ret =  (Long)r.get("REPORT_GENERATION_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
	
	/**
	 * Exceptions are printed, not thrown, so callers get no signal that the update failed.
	 */
	public static void updateReportGenerationDetails(Long generationId, int status, String desc, Long loginId) {
        try {
            Column col = Column.getColumn("ERPObjectGenerationDetails","REPORT_GENERATION_ID");
            Criteria criteria = new Criteria(col,generationId,QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("ERPObjectGenerationDetails",criteria);
            Row r = dataObj.getRow("ERPObjectGenerationDetails");
            // The int status is boxed to Long to match the type written by
            // addReportGenerationDetails.
            r.set("STATUS", new Long(status));
            r.set("DESCRIPTION",desc);
			r.set("LOGIN_ID",loginId);
            dataObj.updateRow(r);
            CommonUtil.getPersistence().update(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Returns a map with keys "adsi" and "powershell". Both are put only after the loop, so any
	 * exception, including a null COLLECTION_METHOD failing to unbox in the switch, returns an
	 * empty map.
	 */
	public Map getDeviceColumnList(Long reportId) {
		Map colMap = new HashMap();
		List adsiColList = new ArrayList();
		List psColList = new ArrayList();
		try {
            Criteria cri = new Criteria(Column.getColumn("DeviceReportIdColumnMap","REPORT_ID"), reportId, QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("DeviceReportIdColumnMap", cri);
			Iterator iter = dao.getRows("DeviceReportIdColumnMap");
			while (iter.hasNext()) {
				Row row = (Row)iter.next();
				String colName = (String)row.get("COLUMNNAME");
				Integer collectionMethod = (Integer)row.get("COLLECTION_METHOD");
				// 1: both ADSI and PowerShell, 2: ADSI only, 3: PowerShell only
				switch (collectionMethod) {
					case 1 : adsiColList.add(colName); psColList.add(colName); break;
					case 2 : adsiColList.add(colName); break;
					case 3 : psColList.add(colName); break;	
					default : break;
				}
			}
			colMap.put("adsi", adsiColList);
			colMap.put("powershell", psColList);
		} catch(Exception ex) {
			ex.printStackTrace();
		} 
		return colMap;
	}
}
