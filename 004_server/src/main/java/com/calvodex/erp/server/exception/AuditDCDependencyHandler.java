/*
 * Checks the domains behind the domain controllers chosen for an audit category. When any domain
 * is not ready, or no data exists yet, it throws a DomainDependencyException that maps domain ids
 * to ModuleExceptions. checkStatus resolves controllers to domains through getDomainId, then tests
 * each domain's added status, access, and SACL and audit policy setup in a fixed order. It may
 * then replace the per-domain entries with one entry keyed 0. The result of isTablesNotEmpty picks
 * between a no-data entry and no exception, and it is stored on the thrown exception.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.datacollection.eventlog.configuration.AuditPolicyConfigurator;
import com.calvodex.erp.server.datacollection.eventlog.configuration.SACLConfigurator;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.dependencyexception.DomainDependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

public class AuditDCDependencyHandler implements DependencyHandler {

	private static Logger logger = Logger.getLogger("GatheringLogger");

	@Override
	public void checkStatus(Long orgId, HashMap typeIdMap) throws Exception {
		try{
		HashMap<Long, ArrayList<Long>> dcList = (HashMap)typeIdMap.get("DomainController");
		Long arcId = (Long)typeIdMap.get("ARCHIVE_ID");
		Long categoryId = (Long)typeIdMap.get("CATEGORY_ID");
		boolean isOnce = isTablesNotEmpty(arcId);
		HashMap<Long, ModuleException> domainExceptionList = new HashMap<Long, ModuleException>();
		ArrayList<Long> domainIdList = new ArrayList<Long>();
		int configuredCount = 0;
		int unaddedCount = 0;
		AuditCategoryHandler aCH = AuditCategoryHandler.getInstance();
		Long subCatId = aCH.getSubCategoryId(categoryId);
		Iterator dcIdIterator = dcList.keySet().iterator();

		// collect the distinct domains of the selected domain controllers
		while(dcIdIterator.hasNext()){
			Long dcId = (Long) dcIdIterator.next();
			Long domainId = getDomainId(dcId);
			// getDomainId yields 0 for a missing row or a failed lookup, so such a controller adds
			// nothing; the contains test keeps each domain once, so controllers in domains A, A
			// and B give the list [A, B].
			if (domainId != 0 && !domainIdList.contains(domainId)) {
				domainIdList.add(domainId);
			}
		}
		for (Long domainId : domainIdList) {
			boolean sacl = SACLConfigurator.isSACLConfigured(domainId);
			boolean gpo = AuditPolicyConfigurator.isAuditPolicyConfigured(domainId);
			boolean isAll = EventLogServerDBHandler.isAllDcAccessDenied(domainId);
			boolean isDomainAdded = getDomainStatus(domainId);
			// Each domain gets one entry from the first failing test, in this order: unadded, all
			// controllers denied access, SACL and audit policy both missing, SACL missing, audit
			// policy missing. A domain that passes every test gets ONE_DOMAIN and counts as
			// configured.
			if (isDomainAdded == false) {
				ModuleException me = ModuleExceptionFactory.getException("AUDIT_DC", "DOMAIN_UNADDED", "ADD", "-1", null, null, orgId, "audit");
				domainExceptionList.put(domainId, me);
				unaddedCount++;
				continue;
			}
			if(isAll){
				ModuleException me = ModuleExceptionFactory.getException("AUDIT_DC", "ACCESS_ERROR", "ACCESS_DENIED", "-1", null, null, orgId, "audit");
				domainExceptionList.put(domainId, me);
				continue;
			}
			if (sacl == false && gpo == false) {
				ModuleException me = ModuleExceptionFactory.getException("AUDIT_DC", "BOTH_CONFIG", "SACL_GPO", "-1", null, null, orgId, "audit");
				domainExceptionList.put(domainId, me);
				continue;
			}
			if (sacl == false) {
				ModuleException me = ModuleExceptionFactory.getException("AUDIT_DC", "SACL_CONFIG", "SACL", "-1", null, null, orgId, "audit");
				domainExceptionList.put(domainId, me);
				continue;
			}
			if (gpo == false) {
				ModuleException me = ModuleExceptionFactory.getException("AUDIT_DC", "GPO_CONFIG", "GPO", "-1", null, null, orgId, "audit");
				domainExceptionList.put(domainId, me);
				continue;
			}
			ModuleException me = ModuleExceptionFactory.getException("AUDIT_DC", "ONE_DOMAIN", "CONFIGURED", "-1", null, null, orgId, "audit");
			domainExceptionList.put(domainId, me);
			configuredCount++;
		}
		// Clearing the map here means ONE_DOMAIN entries reach the caller only beside a failing
		// domain; e.g. A configured and B lacking SACL leaves {A: ONE_DOMAIN, B: SACL_CONFIG} with
		// a count of 1 of 2, and that map is thrown as is.
		if (configuredCount == domainIdList.size()) {
			domainExceptionList = new HashMap<Long, ModuleException>();
			// With no archived data, subcategory 74 gets the configuration partition SACL entry
			// instead of NO_DATA; with data the map stays empty and nothing is thrown.
			if (!isOnce && subCatId.compareTo(Long.valueOf(74L)) == 0) {
				ModuleException me = ModuleExceptionFactory.getException("AUDIT_DC", "CONFIG_PARTITION_SACL_CONFIG", "CONFIG_PARTITION_SACL", "-1", null, null, orgId, "audit");
				domainExceptionList.put(0L, me);
			} else if (!isOnce) {
				ModuleException me = ModuleExceptionFactory.getException("AUDIT_DC", "NO_DATA", "EMPTY_TABLE", "-1", null, null, orgId, "audit");
				domainExceptionList.put(0L, me);
			}
		}
		// This test runs last, so it overrides the branch above; an empty domain list matches both
		// tests as 0 of 0 and ends with the ALL_UNADDED entry.
		if (unaddedCount == domainIdList.size()) {
			domainExceptionList = new HashMap<Long, ModuleException>();
			ModuleException me = ModuleExceptionFactory.getException("AUDIT_DC", "ALL_UNADDED", "ADD", "-1", null, null, orgId, "audit");
			domainExceptionList.put(0L, me);
		}
		if (domainExceptionList.size() != 0) {
			DependencyException de = new DomainDependencyException(domainExceptionList);
			de.setDataCollectedOnce(isOnce);
			throw de;
		}
		}
		catch(DependencyException de){
			throw de;
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * A domain counts as added when the SACLStatus rows for its id give a size other than -1; any
	 * exception gives false, which checkStatus reports as unadded.
	 */
	private static boolean getDomainStatus(Long domId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("SACLStatus", "DOMAIN_ID"), domId, 0);
			DataObject archiveDO = CommonUtil.getPersistence().get("SACLStatus", criteria);
			boolean retVal = archiveDO.size("SACLStatus") == -1 ? false : true;
			return retVal;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// true if the archive table has rows or more than one live meta table entry exists for it
	private static boolean isTablesNotEmpty(Long arcId) {
		// The table name comes from the archive policy row; any exception here yields false, which
		// checkStatus treats as no data collected yet.
		try {
			Criteria criteria = new Criteria(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"), arcId, 0);
			DataObject archiveDO = CommonUtil.getPersistence().get("ArchivePolicy", criteria);
			Row arcRow = archiveDO.getRow("ArchivePolicy");
			String table = (String) arcRow.get("TABLENAME");
			if (CommonUtil.getCount(table, null) > 0) {
				return true;
			}
			criteria = new Criteria(Column.getColumn("ERP_MetaTable", "TABLE_NAME"), table, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ERP_MetaTable", "DELETED"), false, 0));
			DataObject metaDetails = CommonUtil.getPersistence().get("ERP_MetaTable", criteria);
			if (metaDetails.size("ERP_MetaTable") <= 1) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the DOMAIN_ID of the controller's DomainController row, or 0 when there is no row or
	 * the lookup throws.
	 */
	public static Long getDomainId(Long dcId){
		try{
			Criteria criteria = new Criteria(Column.getColumn("DomainController", "DOMAIN_CONTROLLER_ID"), dcId, 0);
			DataObject domainDataObject = CommonUtil.getPersistence().get("DomainController", criteria);
			Row domainRow = domainDataObject.getRow("DomainController");
			if(domainRow != null){
				return (Long) domainRow.get("DOMAIN_ID");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0L;
	}
	

	@Override
	public boolean checkActions(String type, HashMap<String, Object> inputs,String gatheringType) throws Exception {
      return false;
	}

	@Override
	public String getRegistryValues(String path, String key) {
		return null;
	}

	@Override
	public void updateStatus(HashMap<String, String> inputs) {
	
	}
}
