/*
 * Decides whether a storage-monitor report has usable data for an organization and, if not, throws
 * a ServerDependencyException that explains why. checkStatus takes the archive and report-config
 * ids from the supplied map. It asks isTablesNotEmpty whether the archive table has ever held data
 * and isDatagathered whether any PowerShellMonitor row has a read time. Only when a read time
 * exists does checkAndFillException turn the stored error code into a ModuleException. Each
 * exception is stored under key 0, so the thrown exception carries at most one entry. Lookup
 * failures inside the helpers are printed and treated as false rather than propagated.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

public class StorageMonitorDependencyHandler implements DependencyHandler
{
    private static Logger logger = Logger.getLogger("GatheringLogger");
    
    @Override
    public void checkStatus(final Long orgId, final HashMap typeIdMap) throws Exception {
        // Only a DependencyException leaves this method. Any other failure, such as a null map or
        // a map value of the wrong type, is printed and the method returns normally, which the
        // caller cannot tell apart from having no dependency problem.
        try {
            final Long arcId = (Long)typeIdMap.get("ARCHIVE_ID");
            final Long reportConfigId = (Long)typeIdMap.get("REPORT_CONFIG_ID");
            final Long catId = (Long)typeIdMap.get("CATEGORY_ID");
            // isOnce is true when the archive table has ever held data. It is also copied onto the
            // thrown exception through setDataCollectedOnce.
            final boolean isOnce = isTablesNotEmpty(arcId);
            final boolean isGathered = isDatagathered(arcId, reportConfigId);
            final HashMap<Long, ModuleException> serverExceptionList = new HashMap<Long, ModuleException>();
            // Error codes are read only when some monitor row has a read time, so a config that
            // was never read cannot produce the NO_DATA, Running or Data_Unavailable exceptions.
            if (isGathered) {
                checkAndFillException(orgId, reportConfigId, serverExceptionList);
            }
            // Worked cases: an empty archive table with at most one live meta entry and no read
            // time gives isOnce false and isGathered false, so EMPTY_TABLE is added. A table with
            // rows but no read time gives isOnce true and isGathered false, so NO_DATA_TODAY is
            // added. The else branch only ever adds to an empty list, because
            // checkAndFillException is skipped whenever isGathered is false.
            if (serverExceptionList.size() == 0 && !isOnce) {
                final ModuleException me = ModuleExceptionFactory.getException("MONITOR_STORAGE", "MONITOR_NO_DATA", "EMPTY_TABLE", "-1", null, null, orgId, "monitor");
                serverExceptionList.put(0L, me);
            }
            else if (isOnce && !isGathered) {
                final ModuleException me = ModuleExceptionFactory.getException("MONITOR_STORAGE", "MONITOR_NO_DATA", "NO_DATA_TODAY", "-1", null, null, orgId, "monitor");
                serverExceptionList.put(0L, me);
            }
            // An empty list here means data exists and no mapped error code was found, so the
            // method returns without throwing.
            if (serverExceptionList.size() != 0) {
                final DependencyException de = new ServerDependencyException(orgId, serverExceptionList);
                de.setDataCollectedOnce(isOnce);
                throw de;
            }
        }
        catch (final DependencyException de) {
            // Rethrown explicitly so that the generic catch below does not swallow the dependency
            // exception raised above.
            throw de;
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public boolean checkActions(final String type, final HashMap<String, Object> inputs, final String gatheringType) throws Exception {
        return false;
    }
    
    @Override
    public void updateStatus(final HashMap<String, String> inputs) {
    }
    
    @Override
    public String getRegistryValues(final String path, final String key) {
        return null;
    }
    
    // Only the first row carrying a non-empty error code is considered.
    private static void checkAndFillException(final Long orgId, final Long reportConfigId, final HashMap<Long, ModuleException> serverExceptionList) {
        // A null code falls through the loop just like an empty one. Codes 515, 0 and 415 each map
        // to one MONITOR_STORAGE exception under key 0. Any other non-empty code still ends the
        // scan but adds nothing, so checkStatus then decides from isOnce alone. A failed query is
        // printed and leaves the list untouched.
        try {
            final Criteria criteria = new Criteria(Column.getColumn("PowerShellMonitor", "REPORT_CONFIG_ID"), reportConfigId, QueryConstants.EQUAL);
            final DataObject monitorDO = CommonUtil.getPersistence().get("PowerShellMonitor", criteria);
            final Iterator itr = monitorDO.getRows("PowerShellMonitor");
            while (itr.hasNext()) {
                final Row pwrRow = (Row)itr.next();
                final String errorCode = (String)pwrRow.get("ERROR_CODE");
                if (errorCode != null) {
                    if (errorCode.equals("")) {
                        continue;
                    }
                    if (errorCode.equals("515")) {
                        final ModuleException me = ModuleExceptionFactory.getException("MONITOR_STORAGE", "MONITOR_EXCEPTION", "NO_DATA", "-1", null, null, orgId, "monitor");
                        serverExceptionList.put(0L, me);
                    }
                    else if (errorCode.equals("0")) {
                        final ModuleException me = ModuleExceptionFactory.getException("MONITOR_STORAGE", "0", "Running", "-1", null, null, orgId, "monitor");
                        serverExceptionList.put(0L, me);
                    }
                    else if (errorCode.equals("415")) {
                        final ModuleException me = ModuleExceptionFactory.getException("MONITOR_STORAGE", "Data_Unavailable", "Data_Unavailable", "-1", null, null, orgId, "monitor");
                        serverExceptionList.put(0L, me);
                    }
                    return;
                }
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    private static boolean isTablesNotEmpty(final Long arcId) {
        // Resolves the archive policy's TABLENAME and returns true when that table has any rows.
        // Failing that, it counts non-deleted ERP_MetaTable entries with the same table name and
        // needs more than one. With one entry and an empty table the result is false; with two
        // entries it is true even though the named table is empty. Any exception gives false, the
        // same answer as no data.
        try {
            Criteria criteria = new Criteria(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"), arcId, QueryConstants.EQUAL);
            final DataObject archiveDO = CommonUtil.getPersistence().get("ArchivePolicy", criteria);
            final Row arcRow = archiveDO.getRow("ArchivePolicy");
            final String table = (String) arcRow.get("TABLENAME");
            if (CommonUtil.getCount(table, (Criteria)null) > 0) {
                return true;
            }

            criteria = new Criteria(Column.getColumn("ERP_MetaTable", "TABLE_NAME"), table, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ERP_MetaTable", "DELETED"), false, QueryConstants.EQUAL));
            final DataObject metaDetails = CommonUtil.getPersistence().get("ERP_MetaTable", criteria);
            if (metaDetails.size("ERP_MetaTable") > 1) {
                return true;
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }
    
    private static boolean isTodayDataPresent(final Long arcId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"), arcId, QueryConstants.EQUAL);
            final DataObject archiveDO = CommonUtil.getPersistence().get("ArchivePolicy", criteria);
            final Row arcRow = archiveDO.getRow("ArchivePolicy");
            final String table = (String) arcRow.get("TABLENAME");
            final Date today = new Date();
            Timestamp date = new Timestamp(today.getTime());
            date = TimeUtil.setZero(date);
            criteria = new Criteria(Column.getColumn(table, "TIME_GENERATED"), date, QueryConstants.GREATER_EQUAL, false);
            if (CommonUtil.getCount(table, criteria) <= 0) {
                return false;
            }
            return true;
        }
        catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    private static boolean isDatagatheredToday(final Long arcId, final Long reportConfigId) {
        try {
            final Criteria criteria = new Criteria(Column.getColumn("PowerShellMonitor", "REPORT_CONFIG_ID"), reportConfigId, QueryConstants.EQUAL);
            final Date today = new Date();
            Timestamp date = new Timestamp(today.getTime());
            date = TimeUtil.setZero(date);
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final Date startOfToday = sdf.parse(date.toString());
            final DataObject monitorDO = CommonUtil.getPersistence().get("PowerShellMonitor", criteria);
            final Iterator itr = monitorDO.getRows("PowerShellMonitor");
            while (itr.hasNext()) {
                final Row pwrRow = (Row)itr.next();
                final String lastReadTime = (String)pwrRow.get("LAST_READ_TIME");
                if (lastReadTime != null) {
                    final Date lastReadDate = sdf.parse(lastReadTime);
                    if (lastReadDate.compareTo(startOfToday) >= 0) {
                        return true;
                    }
                    continue;
                }
            }
            return false;
        }
        catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    private static boolean isDatagathered(final Long arcId, final Long reportConfigId) {
        // Returns true at the first PowerShellMonitor row for the report config whose
        // LAST_READ_TIME is non-null, whatever time it holds. No rows, all-null times or a failed
        // query give false. arcId plays no part in the result.
        try {
            final Criteria criteria = new Criteria(Column.getColumn("PowerShellMonitor", "REPORT_CONFIG_ID"), reportConfigId, QueryConstants.EQUAL);
            final DataObject monitorDO = CommonUtil.getPersistence().get("PowerShellMonitor", criteria);
            final Iterator itr = monitorDO.getRows("PowerShellMonitor");
            while (itr.hasNext()) {
                final Row pwrRow = (Row)itr.next();
                final String lastReadTime = (String)pwrRow.get("LAST_READ_TIME");
                if (lastReadTime != null) {
                    return true;
                }
            }
            return false;
        }
        catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
