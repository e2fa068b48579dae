/*
 * Turns one batch of gathered event rows for a single report table into delimited dump lines, then
 * writes them to that table's report file. The table name picks the path. Size-monitor tables
 * filter rows against managed objects, normalise byte sizes and raise one alert for the whole
 * batch. Every other table enriches each row from cached mailbox data, may forward it to the log
 * forwarder and raises an alert per row. Both paths build each line from the table's schema
 * columns through the event's column-to-key map, and a row that throws is printed and dropped
 * while the rest of the batch continues.
 */
package com.calvodex.erp.server.queue;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.alert.AlertProfileManager;
import com.calvodex.erp.server.datalisteners.LogForwarderListener;
import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.dbloaders.ReportFileDump;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;
import com.calvodex.erp.server.util.LogForwarderUtil;
import com.calvodex.erp.server.util.UserAttributeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportProcessor implements Runnable
{
    /**
     * Rows of the batch, each a Hashtable of event values keyed by field name; rows gain extra
     * keys during processing and are then handed to alerts.
     */
    private ArrayList<Hashtable> dataList = null;
    /**
     * Shared by all instances; holds the listener whose thread is started once forwarding applies
     * to a row.
     */
    private static LogForwarderListener logForwardThread = null;
    /**
     * Report table whose schema gives the dump columns and whose name selects the monitor or audit
     * path.
     */
    private String tableName = null;

    /**
     * Keeps the table name and the batch as given; nothing is read until run.
     */
    public ReportProcessor(String tableName, ArrayList<Hashtable> data)
    {
        this.tableName = tableName;
        this.dataList = data;
    }

    /**
     * Runs the whole batch on the calling thread; any exception outside the per-row handlers ends
     * the run without writing the report file.
     */
    @Override
    public void run()
    {
        String gatheringType = "";
        ArrayList<String> toDumpLines = new ArrayList<>();
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        
        try {
            TableDefinition schemaTableDef = MetaDataUtil.getTableDefinitionByName(this.tableName);
            List columnList = schemaTableDef.getColumnList();
            // The array is one shorter than the schema column list because UNIQUE_ID is left out,
            // so the table is expected to hold exactly one column of that name. The resulting
            // schema order is the field order of every line and is also passed to flush at the
            // end.
            String[] columns = new String[columnList.size() - 1];
            int colCount = 0;
            int i;
            for (i = 0; i < columnList.size(); ++i) {
                final ColumnDefinition colDef = (ColumnDefinition) columnList.get(i);
                final String colName = colDef.getColumnName();
                if (!colName.equalsIgnoreCase("UNIQUE_ID")) {
                    columns[colCount++] = colName;
                }
            }
            String fieldDelimiter = DBUtil.getFieldDelimiter();

            // These are substring checks, so any table whose name contains one of the three names
            // takes the monitor path; all others take the audit path.
            if ((this.tableName.contains("MailboxSizeMonitor")) || (this.tableName.contains("MbxDatabaseSizeMonitor")) || (this.tableName.contains("PFDatabaseSizeMonitor")))
            {
                gatheringType = "monitor";
                // Starts as an empty table that only carries the alert type; after each accepted
                // row it is replaced by that row.
                Hashtable event = new Hashtable();
                // sizes and objectAlertName grow together, one entry per accepted row, so index n
                // of each describes the same object.
                ArrayList<Long> sizes = new ArrayList<>();
                ArrayList<String> objectAlertName = new ArrayList<>();
                ArrayList<String> managedObjects = new ArrayList<>();
                Map<String, Long> nameIdMap = new HashMap<>();
                // flag makes the lookups below run once per batch, on the first row that reaches
                // them; managed and managedObjects then apply to every later row.
                int flag=0;
                boolean managed=true;

                for (final Iterator iterator1 = this.dataList.iterator(); iterator1.hasNext();) {
                    
                    try
                    {
                        String dumpLine = new String();
                        final Hashtable eventTable = (Hashtable) iterator1.next();
                        // Per event id and category, maps schema column names to the keys under
                        // which this row holds their values.
                        final Hashtable columnValueMap = AuditCategoryHandler.getInstance().getColumnListMap((Integer) eventTable.get("EVENT_ID"), (Long) eventTable.get("CategoryId"));
                        final Long mbxId = (Long) eventTable.get("MAILBOX_ID");
                        final Long orgId = (Long) eventTable.get("ORG_ID");
                        final Long reportId=(Long)eventTable.get("ReportId");
                        final String tableName=(String)eventTable.get("TableName");
                        
                        String serverName = "";
                        Hashtable r = null;
                        
                        // The first row's table name decides which input table is consulted and
                        // which alert type the whole batch uses, so a batch is expected to hold
                        // rows of one kind.
                        if (flag == 0) {
                            if (tableName.contains("PFDatabaseSizeMonitor")) 
                            {
                                // When this returns true every row passes the filters below;
                                // otherwise only names it placed in managedObjects pass.
                                managed = AuditCategoryHandler.getManagedObjectNames("PFStoreInputs", "PUBLIC_STORE_NAME", reportId, managedObjects);
                                eventTable.put("OBJECT_ALERT_TYPE", "TargetPFDatabase");
                            
                            } else if (tableName.contains("MbxDatabaseSizeMonitor")) {

                                managed = AuditCategoryHandler.getManagedObjectNames("StoreInputs", "PRIVATE_STORE_NAME", reportId, managedObjects);
                                eventTable.put("OBJECT_ALERT_TYPE", "TargetDatabase");
                            
                            } else {
                                managed = AuditCategoryHandler.getManagedObjectNames("MailboxInputs", "MAILBOX_ID", reportId, managedObjects);
                                eventTable.put("OBJECT_ALERT_TYPE", "MonitoringMailbox");
                            }
                            ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgId);
                            Map<Long, String> idNameMap = exchObjMap.getmailboxIdDisplayNameMap();
                            // Inverts id-to-display-name so mailbox rows, which carry a display
                            // name, can be matched to an id; if two mailboxes share a display
                            // name, the one met last wins.
                            for (Map.Entry<Long, String> entry : idNameMap.entrySet()) {
                                nameIdMap.put(entry.getValue(), entry.getKey());
                            }
                            EmpUtil.logging(Level.FINE, "ReportProcessor else managed::" + managed+" -> idNamemap :: "+nameIdMap.toString(), gatheringType);
                            event.put("OBJECT_ALERT_TYPE", eventTable.get("OBJECT_ALERT_TYPE"));
                            flag = 1;
                        }

                        if (tableName.contains("MbxDatabaseSizeMonitor")) {
                            long size = 0;

                            String alertName = eventTable.get("Name").toString();

                            if (managed || managedObjects.contains(alertName)) {
                                final DataObject object = CommonUtil.getPersistence().get("PRIVATESTORES", new Criteria(Column.getColumn("PRIVATESTORES", "PRIVATE_STORE_NAME"), alertName, QueryConstants.EQUAL));

                                String databaseSize = eventTable.get("DatabaseSize").toString();

                                // The size is the text between "(" and "bytes" with commas and
                                // spaces removed, e.g. "1.5 GB (1,610,612,736 bytes)" gives
                                // 1610612736. Text without "(" stores -1, and text with "(" but no
                                // "bytes" makes substring throw, so the row is dropped by the
                                // catch below.
                                if(databaseSize.indexOf("(")!=-1)
                                {
                                    size = Long.parseLong(databaseSize.substring(databaseSize.indexOf("(") + 1, databaseSize.indexOf("bytes")).replace(",", "").replace(" ",""));
                                    eventTable.put("DatabaseSize", size);
                                    sizes.add(size);
                                }
                                else
                                {
                                    eventTable.put("DatabaseSize", -1);
                                    sizes.add(-1L);
                                }
                                objectAlertName.add(alertName);
                                // DatabaseId falls back to 0 when no stored private store has this
                                // name.
                                if (!object.isEmpty()) {
                                    final Row row = object.getFirstRow("PRIVATESTORES");
                                    eventTable.put("DatabaseId", row.get("PRIVATE_STORE_ID"));
                                } else {
                                    eventTable.put("DatabaseId", 0);
                                }
                            }
                            else
                            {
                                EmpUtil.logging(Level.FINE, "ReportProcessor skipped mbxdatabase ::" + alertName, gatheringType);
                                // A skipped row adds no dump line and no entry to sizes or
                                // objectAlertName.
                                continue;
                            }
                        } 
                        else if (tableName.contains("PFDatabaseSizeMonitor")) 
                        {
                            long size = 0;

                            String alertName = eventTable.get("Name").toString();

                            if (managed || managedObjects.contains(alertName)) {
                                String databaseSize = eventTable.get("DatabaseSize").toString();
                                // Same size parsing and -1 fallback as for mailbox databases.
                                if (databaseSize.indexOf("(") != -1) {
                                    size = Long.parseLong(databaseSize.substring(databaseSize.indexOf("(") + 1, databaseSize.indexOf("bytes")).replace(",", "").replace(" ", ""));
                                    eventTable.put("DatabaseSize", size);
                                    sizes.add(size);
                                } else {
                                    eventTable.put("DatabaseSize", -1);
                                    sizes.add(-1L);
                                }
                                objectAlertName.add(alertName);
                            } else {
                                EmpUtil.logging(Level.FINE, "ReportProcessor skipped pfdatabase ::" + alertName, gatheringType);
                                continue;
                            }
                        } else if (tableName.contains("MailboxSizeMonitor")) {
                            long size = 0;

                            // Mailbox rows are matched by display name; the id found, in string
                            // form, becomes the alert name and is what is checked against
                            // managedObjects.
                            if (nameIdMap.containsKey(eventTable.get("DisplayName").toString())) 
                            {
                                String alertName = nameIdMap.get(eventTable.get("DisplayName").toString()).toString();

                                if (managed || managedObjects.contains(alertName)) 
                                {
                                    // TotalItemSize is parsed and replaced in the same way as
                                    // database sizes.
                                    String databaseSize = eventTable.get("TotalItemSize").toString();
                                    if (databaseSize.indexOf("(") != -1) {
                                        size = Long.parseLong(databaseSize.substring(databaseSize.indexOf("(") + 1, databaseSize.indexOf("bytes")).replace(",", "").replace(" ", ""));
                                        eventTable.put("TotalItemSize", size);
                                        sizes.add(size);
                                    } else {
                                        eventTable.put("TotalItemSize", -1);
                                        sizes.add(-1L);
                                    }
                                    objectAlertName.add(alertName);
                                } else {
                                    EmpUtil.logging(Level.FINE, "ReportProcessor skipped mailbox ::" + alertName, gatheringType);
                                    continue;
                                }
                            } 
                            else 
                            {
                                EmpUtil.logging(Level.FINE, "ReportProcessor skipped mailbox due to coresponding id not found :: displayName " + eventTable.get("DisplayName"), gatheringType);
                                continue;
                            }
                        }
                        // Builds the line in schema order: a column with no key in the event's map
                        // becomes the database null marker, a key with no value becomes "-", and
                        // every other value is escaped before being appended.
                        for (i = 0; i < columns.length; ++i) {
                            if (!dumpLine.equals("")) {
                                dumpLine = dumpLine + fieldDelimiter;
                            }
                            final Object key = columnValueMap.get(columns[i]);
                            if (key != null) {
                                Object obj;
                                if (r != null) {
                                    try {
                                        obj = r.get(key.toString());
                                        eventTable.put(key, obj);
                                    }
                                    catch (final Exception e) {
                                        obj = eventTable.get(key);
                                    }
                                }
                                else {
                                    obj = eventTable.get(key);
                                }
                                if (obj == null) {
                                    obj = "-";
                                }
                                final QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
                                dumpLine += queryGenerator.getEscapedString(obj.toString());
                            }
                            else {
                                dumpLine += DBUtil.getDBNullChar();
                            }
                        }

                        // event ends up as the last accepted row, which is given the alert type
                        // set on the first row.
                        eventTable.put("OBJECT_ALERT_TYPE", event.get("OBJECT_ALERT_TYPE"));
                        event = eventTable;
                        toDumpLines.add(dumpLine);
                    }
                    catch(Exception e){
                        // Only this row is lost; rows accepted before it still reach the dump and
                        // the batch alert.
                        e.printStackTrace();
                    }
                }
                // One alert is sent for the whole batch, with the per-object size and name lists
                // in matching order. If every row was skipped, the alert carries only these two
                // empty lists and the alert type.
                event.put("Size", sizes);
                event.put("OBJECT_ALERT_NAME", objectAlertName);
                AlertProfileManager alm = AlertProfileManager.getInstance(gatheringType);
                alm.update(event);
            }

            else
            {
                gatheringType = "audit";
                // Each row goes through enrichment, the permission filter, its dump line, log
                // forwarding and its alert, in that order; a continue at any filter step drops the
                // row from all later steps.
                for (final Iterator iterator1 = this.dataList.iterator(); iterator1.hasNext();) 
                {
                    try
                    {
                        String dumpLine = new String();
                        Hashtable logForwarder = new Hashtable();
                        final Hashtable eventTable = (Hashtable) iterator1.next();

                        final Hashtable columnValueMap = AuditCategoryHandler.getInstance().getColumnListMap((Integer) eventTable.get("EVENT_ID"), (Long) eventTable.get("CategoryId"));
                        final Long mbxId = (Long) eventTable.get("MAILBOX_ID");
                        final Long orgId = (Long) eventTable.get("ORG_ID");
                        String serverName = "";
                        Hashtable r = null;

                        // A row tied to a mailbox is dropped when the cached mailbox row for its
                        // organisation is missing; otherwise it gains the server name and mailbox
                        // display name, and r later supplies column values.
                        if (mbxId != null) 
                        {
                            r = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxRow(mbxId.longValue());
                            if (r == null) {
                                EmpUtil.logging(Level.INFO, "Didnt get row from Exchange Obj Maps , missed Data is : " + eventTable, gatheringType);
                                continue;
                            }
                            serverName = EmpUtil.getInstance().getExchangeObjMaps(orgId).getServerName((Long) r.get("SERVER_ID"));
                            if (serverName == null) {
                                // Hashtable rejects null values, so a missing server name is
                                // stored as "-".
                                serverName = "-";
                            }
                            eventTable.put("MACHINE_NAME", serverName);
                            eventTable.put("MAILBOX_DISP_NAME", EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxDisplayName(mbxId));
                        }

                        final String attrText = (String) eventTable.get("Attribute LDAP Display Name");

                        if ((Integer) eventTable.get("EVENT_ID") == 5136) 
                        {
                            // For event 5136 on either security-descriptor attribute, the raw new
                            // descriptor is copied to ATTRIBUTES_NEW_VALUE and compared with the
                            // old one to list the changed permissions.
                            if (attrText != null && (attrText.equalsIgnoreCase("msExchMailboxSecurityDescriptor") || attrText.equalsIgnoreCase("nTSecurityDescriptor"))) 
                            {
                                final String aceType = attrText.equalsIgnoreCase("msExchMailboxSecurityDescriptor") ? "MB" : "DS";
                                if (r != null) {
                                    eventTable.put("DOMAIN_ID", (Long) r.get("DOMAIN_ID"));
                                }
                                final String newVal = (String) eventTable.get("Attribute Value");
                                eventTable.put("ATTRIBUTES_NEW_VALUE", newVal);
                                final ArrayList changedPerms = UserAttributeUtil.compareACLs(eventTable, aceType, true);
                                // Directory-descriptor changes are kept only when some changed
                                // permission's comma-separated PERMISSION text contains "Send As";
                                // other DS changes drop the whole row, while mailbox-descriptor
                                // changes are always kept.
                                if (aceType.equals("DS")) {
                                    boolean canDump = false;
                                    final Iterator itr = changedPerms.iterator();
                                    while (itr.hasNext()) {
                                        Hashtable row = (Hashtable) itr.next();
                                        String rowValue = (String) row.get("PERMISSION");
                                        StringTokenizer st = new StringTokenizer(rowValue, ",");
                                        while (st.hasMoreTokens()) {
                                            final String value = st.nextToken();
                                            if (value.contains("Send As")) {
                                                canDump = true;
                                            }
                                        }
                                    }
                                    if (!canDump) {
                                        continue;
                                    }
                                }
                                logForwarder.put("PERMISSION_CHANGES", changedPerms);
                            } 
                            else if (attrText != null && attrText.equalsIgnoreCase("msExchMailboxMoveFlags")) {
                                // Move-flag values are dumped and forwarded as "-" in place of the
                                // raw value.
                                eventTable.put("Attribute Value", "-");
                            }
                        }

                        // The store operation goes only into the forwarded payload, not into the
                        // dump line.
                        if (attrText != null && attrText.equalsIgnoreCase("msExchESEParamCircularLog")) 
                        {
                            String storeOperation = (String) eventTable.get("STORE_OPERATION");
                            logForwarder.put("STORE_OPERATION", storeOperation);
                        }

                        for (i = 0; i < columns.length; ++i) 
                        {
                            if (!dumpLine.equals("")) {
                                dumpLine += fieldDelimiter;
                            }

                            final Object key = columnValueMap.get(columns[i]);
                            if (key != null) 
                            {
                                Object obj;
                                // With a mailbox row, the value is taken from it and written back
                                // into the event; if the mailbox row has no value, Hashtable.put
                                // throws on the null and the event's own value is used instead.
                                if (r != null) {
                                    try 
                                    {
                                        obj = r.get(key.toString());
                                        eventTable.put(key, obj);
                                    } 
                                    catch (final Exception e) 
                                    {
                                        obj = eventTable.get(key);
                                    }
                                } 
                                else 
                                {
                                    obj = eventTable.get(key);
                                }

                                if (obj == null) 
                                {
                                    obj = "-";
                                }

                                final QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
                                dumpLine += queryGenerator.getEscapedString(obj.toString());
                                // Columns whose names contain IDENTITY are dumped but left out of
                                // the forwarded payload.
                                if (!columns[i].contains("IDENTITY")) 
                                {
                                    logForwarder.put(columns[i], obj);
                                }
                            } 
                            else 
                            {
                                dumpLine += DBUtil.getDBNullChar();
                            }
                        }

                        // The line is added before forwarding and alerting, so a failure in those
                        // later steps still leaves this row in the dump.
                        toDumpLines.add(dumpLine);

                        Long catId = (Long) eventTable.get("CategoryId");
                        Long reportId=(Long)eventTable.get("ReportId");

                        // The listener thread starts when either forwarding mode is on, but only
                        // the first mode makes checkAndForwardLogs queue the payload.
                        if ((LogForwarderUtil.getInstance().getIsEnabled() || LogForwarderUtil.getInstance().getIsL3CEnabled()) && AuditCategoryHandler.getCategoryType(catId) == 1L) 
                        {
                            this.logForwardThread = LogForwarderListener.getInstance();
                            this.logForwardThread.startThread();
                        }

                        // Only category type 1 rows get a forwarded payload.
                        if (AuditCategoryHandler.getCategoryType(catId) == 1L)
                        {
                            logForwarder.put("TIME_GENERATED_InMillis", eventTable.get("TIME_GENERATED"));
                            String reportName = AuditCategoryHandler.getreportTitle(reportId);
                            String categoryName = AuditCategoryHandler.getAUDCategoryName(catId);
                            // A title such as "X-2" is localised by its part before the first dash
                            // and keeps the part after it, giving localised X followed by " 2";
                            // any further dash-separated parts are dropped. A title or category
                            // with no resource key throws, which skips forwarding and the alert
                            // for this row.
                            if(reportName.contains("-"))
                            {
                                String[] rName=reportName.split("-");
                                reportName = rName[0];
                                String rNo = rName[1];
                                logForwarder.put("REPORT_NAME", rb.getString(reportName) + " " + rNo);
                            }
                            else
                            {
                                logForwarder.put("REPORT_NAME", rb.getString(reportName));
                            }
                            logForwarder.put("CATEGORY_NAME", rb.getString(categoryName));

                            // Time is formatted in GMT, e.g. 0 ms gives "1970-01-01 00:00:00 GMT",
                            // while the raw millis stay under TIME_GENERATED_InMillis.
                            SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
                            datetimeFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
                            long dateTime = (Long) eventTable.get("TIME_GENERATED");
                            Date genDate = new Date(dateTime);
                            String date = datetimeFormat.format(genDate);
                            logForwarder.put("TIME_GENERATED", date);
                            formatOldNewValues(logForwarder);
                            checkAndForwardLogs(logForwarder, gatheringType);
                        }

                        String objectAlertName = null;
                        // The alert name comes from the first of these keys present. From a DN it
                        // is the text between the first "CN=" and the next comma, so
                        // "CN=Sales,OU=Groups" gives "Sales"; a DN with "CN=" but no later comma
                        // makes substring throw, and the row's alert is skipped.
                        if (eventTable.containsKey("Object DN")) 
                        {
                            String searchStr = "CN=";
                            String dnStr = (String) eventTable.get("Object DN");
                            int startIndex = dnStr.indexOf(searchStr);
                            if (startIndex != -1) {
                                int nextDnIndex = dnStr.indexOf(",", startIndex);
                                objectAlertName = dnStr.substring(startIndex + searchStr.length(), nextDnIndex);
                            }
                        } else if (eventTable.containsKey("ObjectModified")) {
                            objectAlertName = eventTable.get("ObjectModified").toString();
                        } else if (eventTable.containsKey("MAILBOX_NAME")) {
                            objectAlertName = eventTable.get("MAILBOX_NAME").toString();
                        } else if (eventTable.containsKey("STORE_NAME")) {
                            objectAlertName = eventTable.get("STORE_NAME").toString();
                        } else if (eventTable.containsKey("DATABASE_NAME")) {
                            objectAlertName = eventTable.get("DATABASE_NAME").toString();
                        } else if (eventTable.containsKey("Object Name")) {
                            objectAlertName = eventTable.get("Object Name").toString();
                        } else if (eventTable.containsKey("GROUP_NAME")) {
                            objectAlertName = eventTable.get("GROUP_NAME").toString();
                        }

                        // Guarded because Hashtable rejects null values.
                        if (objectAlertName != null) {
                            eventTable.put("OBJECT_ALERT_NAME", objectAlertName);
                        }

                        // Storage-monitoring categories get no per-row alert on this path.
                        if (!AuditCategoryHandler.getInstance().isStorageMonitoringCat(catId))
                        {
                            final AlertProfileManager alm = AlertProfileManager.getInstance(gatheringType);
                            alm.update(eventTable);
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            
            EmpUtil.logging(1, "ReportProcessor : starts", "audit");

            // An empty result writes nothing, leaving the report file untouched; otherwise the
            // lines are flushed with the REPLACE option and the same column order used to build
            // them.
            if (toDumpLines.size() != 0) {
                final ReportFileDump rfd = new ReportFileDump(this.tableName);
                rfd.writeData(toDumpLines);
                rfd.flush(FileDumpWriter.FileDumpOption.REPLACE, columns);
            }

            EmpUtil.logging(1, "ReportProcessor: Data flushed and ends", "audit");
        } 
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues the payload only when the main log forwarder is enabled; the L3C setting alone
     * forwards nothing. The Hashtable is converted to a JSON object for the queue.
     */
    public void checkAndForwardLogs(Hashtable data, String gatheringType) {
        if (!LogForwarderUtil.getInstance().getIsEnabled()) {
            return;
        }
        
        JSONObject logForwardParam = new JSONObject(data);
        forwardLogs(logForwardParam, gatheringType);
    }

    /**
     * Names the field that holds the event time in millis, then queues the payload under the
     * gathering type; any failure is printed and not passed to the caller.
     */
    public void forwardLogs(JSONObject logForwardParam, String gatheringType) {
        try {
            logForwardParam.put("ERP_EVENT_DATE_COLUMN", "TIME_GENERATED_InMillis");
            LogForwarderListener.addToQueue(logForwardParam, gatheringType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For security-descriptor attributes, replaces the raw old and new descriptor strings in the
     * payload with JSON objects holding their SACL and DACL lists, parsed for the row's domain.
     * The old value is replaced first, so a failure while parsing the new one leaves only the old
     * one formatted; a missing DOMAIN_ID fails on unboxing before any change.
     */
    public void formatOldNewValues(Hashtable logFwData) {
        try {
            String attrText = (String) logFwData.get("ATTRIBUTES_TEXT");
            if (attrText != null && (attrText.equalsIgnoreCase("msExchMailboxSecurityDescriptor") || attrText.equalsIgnoreCase("nTSecurityDescriptor")))
            {
                final String newVal = (String) logFwData.get("ATTRIBUTES_NEW_VALUE");
                final String oldVal = (String) logFwData.get("ATTRIBUTES_OLD_VALUE");
                final String aceType = attrText.equalsIgnoreCase("msExchMailboxSecurityDescriptor") ? "MB" : "DS";
                long domainId = (Long)logFwData.get("DOMAIN_ID");
                JSONObject FormatedOldValue = new JSONObject();
                JSONObject FormatedNewValue = new JSONObject();

                Hashtable aclTable = DefaultGatheringUtil.getSecurityDescFromSD(domainId, oldVal);
                JSONArray saclList = UserAttributeUtil.getACLList(aclTable, aceType, "Sacl");
                JSONArray daclList = UserAttributeUtil.getACLList(aclTable, aceType, "Dacl");
                FormatedOldValue.put("SACL_TYPE", saclList);
                FormatedOldValue.put("DACL_TYPE", daclList);
                logFwData.put("ATTRIBUTES_OLD_VALUE", FormatedOldValue);

                aclTable = DefaultGatheringUtil.getSecurityDescFromSD(domainId, newVal);
                saclList = UserAttributeUtil.getACLList(aclTable, aceType, "Sacl");
                daclList = UserAttributeUtil.getACLList(aclTable, aceType, "Dacl");
                FormatedNewValue.put("SACL_TYPE", saclList);
                FormatedNewValue.put("DACL_TYPE", daclList);
                logFwData.put("ATTRIBUTES_NEW_VALUE", FormatedNewValue);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
