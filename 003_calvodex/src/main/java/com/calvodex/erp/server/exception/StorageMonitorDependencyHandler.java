/*
 * Reports the storage-monitor state for one archive policy and report config by throwing a
 * ServerDependencyException whose single entry is keyed 0. checkStatus combines private probes:
 * whether the archive's table has data or counts as populated through its meta table, whether any
 * PowerShellMonitor row of the config was read today, and, when one was, the error code of the
 * first monitor row carrying one. The checkActions, updateStatus and getRegistryValues overrides
 * do no work here.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.dependencyexception.ServerDependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

public class StorageMonitorDependencyHandler implements DependencyHandler {
	private static Logger logger =Logger.getLogger("GatheringLogger");
	/**
	 * Every entry uses key 0, so a later put replaces an earlier one. For example, a table that
	 * was never populated and has no monitor code gives EMPTY_TABLE. A populated table not read
	 * today gives NO_DATA_TODAY. Code 515 read today gives MONITOR_EXCEPTION. Read today with no
	 * code on a populated table returns normally.
	 */
	@Override
	public void checkStatus(Long orgId, HashMap typeIdMap) throws Exception {
		try{
			// The map must hold Long values. A null map or a wrong type throws, and the exception
			// is printed and swallowed at the generic catch.
			Long arcId = (Long) (typeIdMap.get("ARCHIVE_ID"));
			Long reportConfigId =(Long) (typeIdMap.get("REPORT_CONFIG_ID"));
			Long catId =(Long) (typeIdMap.get("CATEGORY_ID"));
			boolean isOnce = isTablesNotEmpty(arcId);
			boolean isGathered= isDatagatheredToday(arcId, reportConfigId);
			HashMap<Long,ModuleException> serverExceptionList= new HashMap<Long,ModuleException>();
			if(isGathered){ 
					checkAndFillException(orgId, reportConfigId, serverExceptionList);
			}

			// EMPTY_TABLE is added only when no monitor exception was collected. So a monitor code
			// seen today outranks the empty-table case even when the table was never populated.
			if (serverExceptionList.size() == 0 && !isOnce) {
				ModuleException me = ModuleExceptionFactory.getException("MONITOR_STORAGE", "MONITOR_NO_DATA", "EMPTY_TABLE", "-1", null, null, orgId);
				serverExceptionList.put(0l, me);
			}else if (isOnce && !isGathered) {
				ModuleException me = ModuleExceptionFactory.getException("MONITOR_STORAGE", "MONITOR_NO_DATA", "NO_DATA_TODAY", "-1", null, null, orgId);
				serverExceptionList.put(0l, me);
			}

			if(serverExceptionList.size() != 0){
				DependencyException de = new ServerDependencyException(orgId,serverExceptionList);
				// Any collected entry is thrown, including the "Running" one that error code 0
				// produces.
				de.setDataCollectedOnce(isOnce);
				throw(de);
			}
		}catch(DependencyException de){
			throw de;
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Error codes 515, 0 and 415 each add one exception under key 0. Any other non-empty code adds
	 * nothing but still ends the scan. Lookup failures are printed and leave the map unchanged.
	 */
	private static void checkAndFillException(Long orgId, Long reportConfigId, HashMap<Long, ModuleException> serverExceptionList) {
		try{
			Criteria criteria = new Criteria(Column.getColumn("PowerShellMonitor", "REPORT_CONFIG_ID"), reportConfigId, 0);
			DataObject monitorDO = CommonUtil.getPersistence().get("PowerShellMonitor", criteria);
			Iterator itr = monitorDO.getRows("PowerShellMonitor");
			// Only the first row with a non-empty error code is evaluated
			while(itr.hasNext()){
				Row pwrRow = (Row) itr.next();
				String errorCode = (String)pwrRow.get("ERROR_CODE");
				if(errorCode !=null && !errorCode.equals("")){
					if (errorCode.equals("515")) {
						ModuleException me = ModuleExceptionFactory.getException("MONITOR_STORAGE", "MONITOR_EXCEPTION", "NO_DATA", "-1", null, null, orgId);
						serverExceptionList.put(0l, me);
					}
					else if(errorCode.equals("0")){
						ModuleException me = ModuleExceptionFactory.getException("MONITOR_STORAGE", "0", "Running", "-1", null, null, orgId);
						serverExceptionList.put(0l, me);
					}
					else if(errorCode.equals("415")){
						ModuleException me = ModuleExceptionFactory.getException("MONITOR_STORAGE", "Data_Unavailable", "Data_Unavailable", "-1", null, null, orgId);
						serverExceptionList.put(0l, me);
					}
					
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true when the table named by the policy's TABLENAME has any rows. A missing policy
	 * row or any lookup failure returns false.
	 */
	private static boolean isTablesNotEmpty(Long arcId) {
		try{
			Criteria criteria = new Criteria(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"), arcId, 0);
			DataObject archiveDO = CommonUtil.getPersistence().get("ArchivePolicy", criteria);
			Row arcRow = archiveDO.getRow("ArchivePolicy");
			String table = (String) arcRow.get("TABLENAME");
			if(CommonUtil.getCount(table, null) > 0){
				return true;
			}
			
			// An empty table still counts as populated when its meta table lists more than one active column
			criteria = new Criteria(Column.getColumn("ERP_MetaTable", "TABLE_NAME"), table, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ERP_MetaTable", "DELETED"), false, 0));
			DataObject metaDetails = CommonUtil.getPersistence().get("ERP_MetaTable", criteria);
			if(metaDetails.size("ERP_MetaTable") <= 1){
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Counts rows of the archive table whose TIME_GENERATED passes the comparison against the
	 * current timestamp after TimeUtil.setZero. True only when that count is positive; failures
	 * return false.
	 */
	private static boolean isTodayDataPresent(Long arcId) {
		try{
			Criteria criteria = new Criteria(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"), arcId, 0);
			DataObject archiveDO = CommonUtil.getPersistence().get("ArchivePolicy", criteria);
			Row arcRow = archiveDO.getRow("ArchivePolicy");
			String table = (String) arcRow.get("TABLENAME");
			Date today = new Date();
			Timestamp date = new Timestamp(today.getTime());
			date = TimeUtil.setZero(date);
			criteria = new Criteria(Column.getColumn(table, "TIME_GENERATED"), date, 4,false);
			if(CommonUtil.getCount(table, criteria) > 0){
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return false;
	}
	
	/**
	 * Returns true as soon as one monitor row's LAST_READ_TIME, parsed as yyyy-MM-dd HH:mm:ss, is
	 * not earlier than the reference date. Rows with no read time are skipped. A parse or lookup
	 * failure returns false.
	 */
	private static boolean isDatagatheredToday(Long arcId, Long reportConfigId) {
		try{
			Criteria criteria = new Criteria(Column.getColumn("PowerShellMonitor", "REPORT_CONFIG_ID"), reportConfigId, 0);
			Date today = new Date();
			Timestamp date = new Timestamp(today.getTime());
			date = TimeUtil.setZero(date);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The reference timestamp goes through the same format as the stored times, so both
			// sides compare at second precision. DateFormat.parse reads the leading text and
			// ignores the fractional seconds that Timestamp.toString appends.
			Date date1 = sdf.parse(date.toString());
			DataObject monitorDO = CommonUtil.getPersistence().get("PowerShellMonitor", criteria);
			Iterator itr = monitorDO.getRows("PowerShellMonitor");
			while(itr.hasNext()){
				Row pwrRow = (Row) itr.next();
				String lastReadTime = (String)pwrRow.get("LAST_READ_TIME");
				if(lastReadTime == null){
					continue;
				}
				Date date2 = sdf.parse(lastReadTime);
				if(date2.compareTo(date1) >= 0){
					return true;
				}
			}
			return false;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * This handler offers no actions, so every type returns false.
	 */
	@Override
	public boolean checkActions(String type, HashMap<String,Object> inputs) throws Exception{
		
		return false;
	}

	/**
	 * Status is not persisted for this dependency; the inputs are ignored.
	 */
	@Override
	public void updateStatus(HashMap<String,String> inputs) {
	}

	@Override
	public String getRegistryValues(String path,String key) {
		return null;
	}

}
