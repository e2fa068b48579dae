/*
 * Starts device-sync report generations and keeps their progress collectors in memory.
 * generateReport first inserts a generation row, then reads the organization's global catalog and
 * credentials, and splits the report's columns by collection method. It passes both column sets to
 * listeners that share one SyncDeviceUpdater, and stores that updater under the generation id.
 * Callers later read progress with getStatusUpdater and drop it with removeStatusUpdater. Every
 * method prints and swallows exceptions, so failures show up as null ids, missing updaters or an
 * empty column map rather than as thrown errors.
 */
package com.calvodex.erp.server.statusupdater;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datalisteners.SyncDeviceListener;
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

public class ReportController 
{
	/**
	 * Maps generation id (Long) to its StatusUpdater. Hashtable methods are synchronized, so
	 * single put, get and remove calls from different threads do not interleave.
	 */
	private Hashtable genIdVsReport = null; 
	private static ReportController handler = null;
	
	private ReportController()
	{
		genIdVsReport = new Hashtable();
	}
	
	/**
	 * Lazily creates the single instance; the second null check inside the lock stops two callers
	 * that both passed the first check from each creating one.
	 */
	public static ReportController getInstance()
	{
		if(handler == null)
		{
			synchronized(ReportController.class)
			{
				if(handler == null)
				{
					handler = new ReportController();
				}
			}
		}
		return handler;
	}
	
	/**
	 * The generation row is written with status 0 before any lookup, and its id is returned even
	 * when the organization is not found or a step throws; in those cases no updater is registered
	 * and getStatusUpdater returns null for that id.
	 */
	public Long generateReport(Integer reportId, Long orgId, Long loginId)
	{
		Long generationId = addReportGenerationDetails( reportId, 0L, "Sync Device Listener", loginId );
		
		try 
		{
			Criteria crit = new Criteria(Column.getColumn("Organizations","ORG_ID"),orgId,QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("Organizations",crit);
			
			// Empty when no Organizations row has this ORG_ID, which leaves the generation without
			// an updater.
			if ( !dataObject.isEmpty() ) 
			{
				Row orgRow = dataObject.getRow("Organizations");
				String gc = (String) orgRow.get( "GLOBAL_CATALOG" );
				
				Long credentialId = (Long) orgRow.get( "CREDENTIAL_ID" );
				
				Properties domainCred = DefaultGatheringUtil.getDomainCredentials(credentialId);
				
				Map colMap = getDeviceColumnList(reportId.longValue());
				
				// getDeviceColumnList returns an empty map if its query fails, so either list can
				// be null here.
				List adsiColList = (ArrayList)colMap.get("adsi");
				List psColList = (ArrayList)colMap.get("powershell");
				
				// Both listeners receive the same updater, so their objects and counts add up in
				// one place.
				StatusUpdater statusUpdater = new SyncDeviceUpdater();
				
				if(adsiColList != null && !adsiColList.isEmpty())
				{
					// join is called on the ADSI listener before the PowerShell listener is
					// constructed, so the two are started in this order.
					SyncDeviceListener sdl = new SyncDeviceListener( gc, domainCred, orgId, statusUpdater, generationId, loginId,adsiColList );
					sdl.join();
				}
				
				if(psColList != null && !psColList.isEmpty())
				{
					new SyncDevicePowerShellListener( gc, domainCred, orgId, statusUpdater, generationId, loginId,psColList );
				}
				
				// Registered only after both listeners have been constructed.
				genIdVsReport.put(generationId, statusUpdater);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return generationId;
	}
	
	public void addStatusUpdater(Long generationId, StatusUpdater statusUpdater)
	{
		genIdVsReport.put(generationId, statusUpdater);
	}
	
	public StatusUpdater getStatusUpdater(Long generationId)
	{
		return (StatusUpdater) genIdVsReport.get(generationId);
	}
	
	public void removeStatusUpdater(Long generationId)
	{
		if(genIdVsReport.containsKey(generationId))
		{
			genIdVsReport.remove(generationId);
		}
	}
	
	/**
	 * Inserts a generation row that uses the current time both as CREATION_TIME millis and, in
	 * text form, as its name. The generated REPORT_GENERATION_ID is read back from the same Row
	 * after add. Returns null if the insert fails.
	 */
	public static Long addReportGenerationDetails(Integer reportId, Long status, String desc, Long loginId) 
	{
        Long ret = null;
        
        try
		{
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			Row r = new Row("ERPObjectGenerationDetails");
			r.set( "LOGIN_ID",loginId);
			r.set( "REPORT_ID",reportId);
	        r.set( "CREATION_TIME",new Long(System.currentTimeMillis()));
	        r.set( "STATUS",status );
	        r.set( "REPORT_GENERATION_NAME",new Date().toString());
	        r.set( "DESCRIPTION",desc );
			dataObj.addRow(r);
			CommonUtil.getPersistence().add( dataObj );
			ret = (Long) r.get("REPORT_GENERATION_ID");
        }
		catch(Exception e)
		{
			e.printStackTrace();
		}
        
        return ret;
    }
	
	/**
	 * Fetches the row by generation id and overwrites STATUS (stored as a Long), DESCRIPTION and
	 * LOGIN_ID.
	 */
	public static void updateReportGenerationDetails(Long generationId, int status, String desc, Long loginId) 
	{
        try
		{
			Column col = new Column("ERPObjectGenerationDetails","REPORT_GENERATION_ID");
			Criteria criteria = new Criteria(col, generationId, QueryConstants.EQUAL);
		    DataObject dataObj = CommonUtil.getPersistence().get("ERPObjectGenerationDetails", criteria);
		    Row r = dataObj.getRow("ERPObjectGenerationDetails");
	        r.set( "STATUS",new Long(status) );
	        r.set( "DESCRIPTION",desc );
	        r.set( "LOGIN_ID",loginId );
	        dataObj.updateRow(r);
	        CommonUtil.getPersistence().update(dataObj);
        }
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }
	
	/**
	 * Splits a report's columns by COLLECTION_METHOD: 1 goes to both lists, 2 only to "adsi", 3
	 * only to "powershell", and any other value is dropped. Rows (A,1), (B,2), (C,3), (D,4) give
	 * adsi [A,B] and powershell [A,C].
	 */
	public Map getDeviceColumnList(Long reportId)
	{
		Map colMap = new HashMap();
		List adsiColList = new ArrayList();
		List psColList = new ArrayList();
		
		try
		{
			Criteria cri = new Criteria(Column.getColumn("DeviceReportIdColumnMap","REPORT_ID"),reportId, QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("DeviceReportIdColumnMap",cri);
			
			for(Iterator iter = dao.getRows("DeviceReportIdColumnMap"); iter.hasNext();)
			{
				Row row = (Row)iter.next();
				String colName = (String)row.get("COLUMNNAME");
				
				Integer collectionMethod = (Integer)row.get("COLLECTION_METHOD");
				
				// Unboxing a null COLLECTION_METHOD throws here; the catch then returns the map
				// without either key.
				switch (collectionMethod) 
				{
					case 1:
						adsiColList.add(colName);
						psColList.add(colName);
						break;
					case 2:
						adsiColList.add(colName);
						break;
					case 3:
						psColList.add(colName);
						break;
					default:
						break;
				}
			}
			
			// The keys are added only after every row has been read, so a failure part-way leaves
			// the map empty.
			colMap.put("adsi", adsiColList);
			colMap.put("powershell", psColList);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return colMap;
	}
}
