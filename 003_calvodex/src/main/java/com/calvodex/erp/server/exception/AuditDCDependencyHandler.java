/*
 * Checks whether auditing is set up on the domains behind the domain controllers in typeIdMap, and
 * reports problems by throwing a DomainDependencyException that maps domain ids to
 * ModuleExceptions. checkStatus maps each controller to its domain through getDomainId. For each
 * domain it asks the SACL, audit-policy and access-denied checks, and it uses getDomainStatus to
 * see whether the domain has SACLStatus data. isTablesNotEmpty decides whether the category's
 * archive table has data; that result picks the no-data messages and is set on the thrown
 * exception. The remaining interface methods return fixed values or do nothing.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

/**
 * This custom class can be called to check if the Domain Controller has been configured properly for auditing
 *
 */
public class AuditDCDependencyHandler implements DependencyHandler {

    private static Logger logger = Logger.getLogger("GatheringLogger");

    /**
     * throws a DependencyException based upon the configuration of domain controller.
     *
     * @param orgId     the organization id
     * @param typeIdMap the map containing required details.
     * @throws Exception
     */
    @Override
    public void checkStatus(Long orgId, HashMap typeIdMap) throws Exception {

        // typeIdMap must hold DomainController (a map keyed by controller id), ARCHIVE_ID and
        // CATEGORY_ID. If DomainController is missing, the resulting exception is caught below and
        // the method returns without throwing.
        try {
            HashMap<Long, ArrayList<Long>> dcList = (HashMap)typeIdMap.get("DomainController");
            Long arcId = (Long) typeIdMap.get("ARCHIVE_ID");
            Long categoryId = (Long) typeIdMap.get("CATEGORY_ID");
            boolean isOnce = isTablesNotEmpty(arcId);
            HashMap<Long, ModuleException> domainExceptionList = new HashMap<Long, ModuleException>();
            ArrayList<Long> domainIdList = new ArrayList<Long>();

            int configuredCount = 0;
            int unaddedCount = 0;

            AuditCategoryHandler auditCatHandler = AuditCategoryHandler.getInstance();
            Long subCatId = auditCatHandler.getSubCategoryId(categoryId);

            //to get all domains id under this org

            Iterator dcIdIterator = dcList.keySet().iterator();
            while (dcIdIterator.hasNext()) {
                Long dcId = (Long) dcIdIterator.next();
                // getDomainId returns 0 for an unknown controller or a failed lookup, and such
                // controllers are skipped. Duplicates collapse so each domain is checked once.
                // Example: controllers 11 and 12 in domain 3 plus unknown controller 13 give
                // domainIdList [3].
                Long domainId = getDomainId(dcId);                             //get domain id for current domain
                if ((!domainId.equals(0L)) && (!domainIdList.contains(domainId))) {
                    domainIdList.add(domainId);
                }
            }

            for (Long domainId: domainIdList) {
                boolean sacl = SACLConfigurator.isSACLConfigured(domainId);
                boolean gpo = AuditPolicyConfigurator.isAuditPolicyConfigured(domainId);
                boolean isAll = EventLogServerDBHandler.isAllDcAccessDenied(domainId);
                boolean isDomainAdded = getDomainStatus(domainId);

                // Branch order sets priority: an unadded domain wins over an access error, and an
                // access error wins over missing SACL or policy. Each domain gets exactly one
                // entry, including a CONFIGURED entry when every check passes.
                if (!isDomainAdded) {
                    ModuleException me = ModuleExceptionFactory.getException("AUDIT_DC", "DOMAIN_UNADDED", "ADD", "-1", null, null, orgId);
                    domainExceptionList.put(domainId, me);
                    unaddedCount++;
                } else if (isAll) {
                    ModuleException me = ModuleExceptionFactory.getException("AUDIT_DC", "ACCESS_ERROR", "ACCESS_DENIED", "-1", null, null, orgId);
                    domainExceptionList.put(domainId, me);
                } else if (!sacl && !gpo) {
                    ModuleException me = ModuleExceptionFactory.getException("AUDIT_DC", "BOTH_CONFIG", "SACL_GPO", "-1", null, null, orgId);
                    domainExceptionList.put(domainId, me);
                } else if (!sacl) {
                    ModuleException me = ModuleExceptionFactory.getException("AUDIT_DC", "SACL_CONFIG", "SACL", "-1", null, null, orgId);
                    domainExceptionList.put(domainId, me);
                } else if (!gpo) {
                    ModuleException me = ModuleExceptionFactory.getException("AUDIT_DC", "GPO_CONFIG", "GPO", "-1", null, null,  orgId);
                    domainExceptionList.put(domainId, me);
                } else {
                    ModuleException me = ModuleExceptionFactory.getException("AUDIT_DC", "ONE_DOMAIN", "CONFIGURED", "-1", null, null,  orgId);
                    domainExceptionList.put(domainId, me);
                    configuredCount++;
                }
            }
            // When every domain is configured, the CONFIGURED entries are discarded. An entry
            // under key 0 is still added if the archive table has no data, and the subcategory id
            // picks which of the two no-data messages is used.
            if (configuredCount == domainIdList.size()) {
                domainExceptionList = new HashMap<Long, ModuleException>();
                    if ((!isOnce) && (subCatId.compareTo(74L) == 0)) {
                    ModuleException me = ModuleExceptionFactory.getException("AUDIT_DC", "CONFIG_PARTITION_SACL_CONFIG", "CONFIG_PARTITION_SACL", "-1", null, null,  orgId);
                    domainExceptionList.put(0L, me);
                } else if (!isOnce) {
                    ModuleException me = ModuleExceptionFactory.getException("AUDIT_DC", "NO_DATA", "EMPTY_TABLE", "-1", null, null,  orgId);
                    domainExceptionList.put(0L, me);
                }
            }
            // With an empty domainIdList, both counts are 0 and match the size, so both blocks run
            // and this ALL_UNADDED entry replaces any no-data entry.
            if (unaddedCount == domainIdList.size()) {
                domainExceptionList = new HashMap<Long, ModuleException>();
                ModuleException me = ModuleExceptionFactory.getException("AUDIT_DC", "ALL_UNADDED", "ADD", "-1", null, null,  orgId);
                domainExceptionList.put(0L, me);
            }
            // An empty map, which means all domains are configured and data exists, returns
            // normally.
            if (domainExceptionList.size() != 0) {
                DependencyException de = new DomainDependencyException(domainExceptionList);
                // Carries isOnce so that the caller can tell whether data was ever collected.
                de.setDataCollectedOnce(isOnce);
                throw de;
            }
        } catch (DependencyException de) {
            throw de;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true unless the SACLStatus query for the domain reports a size of -1. A failed query
     * returns false, which checkStatus treats as an unadded domain.
     */
    private static boolean getDomainStatus(Long domId) {
        boolean retVal = false;

        try {
            Criteria criteria = new Criteria(Column.getColumn("SACLStatus", "DOMAIN_ID"), domId, QueryConstants.EQUAL);
            DataObject archiveDO = CommonUtil.getPersistence().get("SACLStatus", criteria);
            retVal = archiveDO.size("SACLStatus") == -1 ? false : true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }


    /**
     * @param arcId The Archive Policy ID for category
     * @return boolean The result.
     */
    private static boolean isTablesNotEmpty(Long arcId) {
        // True when the archive table named by the policy row has rows. Otherwise it is true only
        // when ERP_MetaTable holds more than one non-deleted entry for that table name. A missing
        // policy row leads to the exception path and returns false.
        try {
            Criteria criteria = new Criteria(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"), arcId, QueryConstants.EQUAL);
            DataObject archiveDO = CommonUtil.getPersistence().get("ArchivePolicy", criteria);
            Row arcRow = archiveDO.getRow("ArchivePolicy");
            String table = (String) arcRow.get("TABLENAME");
            if (CommonUtil.getCount(table, null) > 0) {
                return true;
            } else {
                criteria = new Criteria(Column.getColumn("ERP_MetaTable", "TABLE_NAME"), table, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("ERP_MetaTable", "DELETED"), false, QueryConstants.EQUAL));
                DataObject metaDetails = CommonUtil.getPersistence().get("ERP_MetaTable", criteria);
                return metaDetails.size("ERP_MetaTable") > 1 ? true : false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the DOMAIN_ID of the controller row, or 0L when there is no row or the lookup
     * throws; checkStatus uses 0 as the skip marker.
     */
    public static Long getDomainId(Long dcId) {
        DataObject domainDataObject = null;
        Row domainRow = null;

        try {
            Criteria criteria = new Criteria(Column.getColumn("DomainController", "DOMAIN_CONTROLLER_ID"), dcId, QueryConstants.EQUAL);
            domainDataObject = CommonUtil.getPersistence().get("DomainController", criteria);
            domainRow = domainDataObject.getRow("DomainController");

            if (domainRow != null) {
                return (Long) domainRow.get("DOMAIN_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0L;
    }

    /**
     * Always returns false.
     */
    @Override
    public boolean checkActions(String type, HashMap<String, Object> inputs) throws Exception {
        return false;
    }

    /**
     * Does nothing.
     */
    @Override
    public void updateStatus(HashMap<String, String> inputs) {

    }

    /**
     * Returns null without reading any registry.
     */
    @Override
    public String getRegistryValues(String path, String key) {
        return null;
    }
}
