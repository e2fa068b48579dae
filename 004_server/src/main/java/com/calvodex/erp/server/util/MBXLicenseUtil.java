/*
 * Manages mailbox and Exchange-server licensing: it counts managed mailboxes and enabled servers,
 * moves the Mailbox.MANAGED, Servers.ADMIN_ENABLED and Servers.STATUS columns within the purchased
 * license count, and builds paged listings for the UI. Most write paths compute "remaining =
 * licensed count minus managed count", pick the rows that fit, and pass them to a
 * manageCacheMbxTable overload, which sets MANAGED per row, touches the MailboxInputCache entry
 * and persists the DataObject. Bulk reassignments clear every mailbox to unmanaged first, then
 * re-manage the chosen set, then call changeServerStatus, because STATUS is derived from the final
 * managed counts. A CSV path (getParams, isFieldPresent, getMbxNames, processMailboxes) applies
 * uploaded name lists.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.status.StatusMessageHandler;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.datacollection.eventlog.ServerType;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.o365.admin.O365LicenseUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class has no fields; its static helpers share state only through the persistence layer and
 * the Hashtable caches that CacheManager returns, so callers are responsible for any ordering
 * between the license-reassignment methods.
 */
public class MBXLicenseUtil {

    /**
     * Counts the Mailbox rows that are managed and not deleted; this total is the mailbox license
     * consumption that the remaining-license arithmetic elsewhere subtracts from the purchased
     * count.
     */
    public static long getManagedMailboxCount(Long serverId){
        Criteria c = null;
        try{
            c = new Criteria(Column.getColumn("Mailbox","MANAGED"),true,QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Mailbox","DELETED"),false,QueryConstants.EQUAL));
            // A null serverId leaves out the server filter, so the count covers every server;
            // updateManagedMailbox, updateServerStatus and the private manageCacheMbxTable pass
            // null to get the global usage.
            if(serverId!=null)
                c = c.and(new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverId, QueryConstants.EQUAL));

        }catch(Exception e){
            // The exception is only printed, and the count below still runs with whatever criteria
            // had been built by then, which may be null if the first constructor failed.
            e.printStackTrace();
        }
        // The result of CommonUtil.getCount is widened to long here, while getServerCount and
        // getManagedServerCount return the same call as int.
        return CommonUtil.getCount("Mailbox", c);
    }
    
    /**
     * Same count as getManagedMailboxCount, but over the o365Mailboxes table and always global,
     * since that table is not filtered by server here.
     */
    public static long getManagedO365MailboxCount(){
        Criteria c = null;
        try{
            c = new Criteria(Column.getColumn("o365Mailboxes","MANAGED"),true,QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("o365Mailboxes","DELETED"),false,QueryConstants.EQUAL));
        }catch(Exception e){
            e.printStackTrace();
        }
        return CommonUtil.getCount("o365Mailboxes", c);
    }

	/**
	 * Counts the non-deleted servers of one organization, optionally narrowed by the same
	 * SERVER_NAME search criteria that getServerDetails uses, so the total matches the pages that
	 * method returns.
	 */
	public static int getServerCount(Long organizationId,String searchPattern) {
		Criteria c =null;
		try{
			c = new Criteria(Column.getColumn("Servers","ORG_ID"),organizationId,QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("Servers","DELETED"),false,QueryConstants.EQUAL));
            // A null searchPattern adds no name filter, so every non-deleted server in the
            // organization is counted.
            if(searchPattern != null)
                c = c.and(new Criteria(Column.getColumn("Servers", "SERVER_NAME"), searchPattern, 12,
                        false));

		}catch(Exception e){
			// On failure the count still runs with the partially built criteria, as in the other
			// counting helpers.
			e.printStackTrace();
		}
        return CommonUtil.getCount("Servers", c);
	}
	/**
	 * Counts non-deleted servers whose ADMIN_ENABLED is true, which is server-based license
	 * consumption; updateServerStatus passes null to get the total across all organizations.
	 */
	public static int getManagedServerCount(Long organizationId) {
        Criteria c = null;
        try {
            c = new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, QueryConstants.EQUAL));
            // Only a non-null organizationId narrows the count to one organization.
            if(organizationId != null)
                c = c.and(new Criteria(Column.getColumn("Servers", "ORG_ID"), organizationId, QueryConstants.EQUAL));
        } catch (Exception e) {
            // Errors are printed and the count still runs with the criteria built so far.
            e.printStackTrace();
        }
        return CommonUtil.getCount("Servers", c);
    }

    /**
     * Returns one page of an organization's servers as maps holding ServerId, ServerName,
     * MailboxCount, ManagedMailboxCount, Disable and adminStatus. Rows are sorted first by
     * ADMIN_ENABLED, then by SERVER_NAME, and each row triggers two more count queries against
     * Mailbox.
     */
    public static List<Map<String, Object>> getServerDetails(ResourceBundle resourceBundle,Long organizationId, String searchPattern, int fromIndex, int rangeValue){
        List<Map<String, Object>> serverDetails = new ArrayList<Map<String, Object>>();
        try{  
              SelectQuery serverList = new SelectQueryImpl(Table.getTable("Servers"));
              // MAILBOX_COUNT and ORG_ID are selected but the loop below reads only SERVER_ID,
              // SERVER_NAME, STATUS and ADMIN_ENABLED; the mailbox counts come from fresh count
              // queries.
              String[] columnList = {"SERVER_ID","SERVER_NAME", "MAILBOX_COUNT", "STATUS","DELETED","ORG_ID","ADMIN_ENABLED"};
              serverList.addSelectColumns(DBUtil.getSelectColumnList("Servers", columnList));
              Criteria c = new Criteria(Column.getColumn("Servers", "ORG_ID"), organizationId, QueryConstants.EQUAL);
              c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
              // This name filter matches the one in getServerCount, so a page size computed from
              // that count lines up with these rows.
              if(searchPattern != null)
                  c = c.and(new Criteria(Column.getColumn("Servers", "SERVER_NAME"), searchPattern, 12,
                          false));                                                                                                                                                  
              // The first sort key groups servers by ADMIN_ENABLED and the second orders them by
              // name within each group; both SortColumn objects are built with the same false
              // direction flag.
              SortColumn sortAdminStatuscolumn = new SortColumn(Column.getColumn("Servers", "ADMIN_ENABLED"), false);
              SortColumn sortcolumn = new SortColumn(Column.getColumn("Servers", "SERVER_NAME"), false);
              List<SortColumn> sortColumns = new ArrayList<>();
              sortColumns.add(sortAdminStatuscolumn);
              sortColumns.add(sortcolumn);
              serverList.addSortColumns(sortColumns);
              serverList.setCriteria(c);
              // The start index is fromIndex + 1; for example fromIndex 20 with rangeValue 10
              // requests Range(21, 10).
              Range range = new Range(fromIndex + 1, rangeValue);
              serverList.setRange(range);
              // One fetch loads the whole page; the in-memory iteration below works on that
              // DataObject, and no further Servers query runs.
              DataObject dataObject = CommonUtil.getPersistence().get(serverList);
              // getRows re-applies criteria c to the fetched rows, so only rows matching the
              // organization, DELETED and search filters are iterated.
              Iterator<Row> iterator1 = dataObject.getRows("Servers", c);
              while (iterator1.hasNext()) {
                Map<String, Object> serverMap = new HashMap<String,Object>();
                Row serverRow = iterator1.next();
                serverMap.put("ServerId", serverRow.get("SERVER_ID"));
                serverMap.put("ServerName", serverRow.get("SERVER_NAME"));

                // The variable c is reused for Mailbox criteria; this is possible because the
                // iterator has already been created from the server criteria.
                c = new Criteria(Column.getColumn("Mailbox", "DELETED"), false, QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverRow.get("SERVER_ID"), QueryConstants.EQUAL));
                // MailboxCount covers every non-deleted mailbox on the server; the next line
                // narrows the same criteria with MANAGED true to get the managed subset.
                serverMap.put("MailboxCount", CommonUtil.getCount("Mailbox",c));
                c = c.and(new Criteria(Column.getColumn("Mailbox","MANAGED"),true,QueryConstants.EQUAL));
                int ManagedMailboxCount = CommonUtil.getCount("Mailbox",c);
                // A null STATUS throws here, and the outer catch then returns only the maps
                // collected before this row.
                String status = (String) serverRow.get("STATUS");
                // While a server is Processing, its row is marked "disabled" and
                // ManagedMailboxCount holds localized text looked up under the key prefix plus the
                // raw STATUS value instead of a number.
                if (status.equalsIgnoreCase("Processing")) {
                    serverMap.put("Disable", "disabled");
                    String statusKey = new String("erp.admin.licenseMgmt.server_status_text_"+serverRow.get("STATUS"));
                    serverMap.put("ManagedMailboxCount", resourceBundle.getString(statusKey));
                }else{
                	serverMap.put("Disable", "");
                    // A count of -1 from CommonUtil.getCount is shown as 0, so the UI always
                    // receives a non-negative number here.
                    if(ManagedMailboxCount == -1){
                    	serverMap.put("ManagedMailboxCount",0);	
                    }else{
                    	serverMap.put("ManagedMailboxCount",ManagedMailboxCount);
                    }
                }
                serverMap.put("adminStatus",  serverRow.get("ADMIN_ENABLED"));
                serverDetails.add(serverMap);
            }
        }
        catch(Exception e){
            // Errors are printed and the list collected so far is returned, so a failure part-way
            // yields a short page rather than an exception.
            e.printStackTrace();
        }
        return serverDetails;
    }

	/**
	 * Sets exactly the mailboxes named by the keys of the params JSON as managed on one server and
	 * marks the server Managed. With null params it unmanages all of the server's mailboxes. It
	 * returns the parsed JSON with a statusMessage added; on a license shortfall it returns early
	 * with a warning and changes nothing.
	 */
	public static JSONObject updateManagedMailbox(String params,Long serverId) {
	    EmpUtil.emplog(2,"updateManagedMailbox method begin");
		JSONObject json = new JSONObject();
		String status = null;
        String serverStaus = null;
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        UpdateQuery updateQuery = new UpdateQueryImpl("Servers");
        // This criteria covers all non-deleted mailboxes of the server; it is used first to clear
        // them and is later narrowed with the chosen ids to set them.
        Criteria c = new Criteria(Column.getColumn("Mailbox","DELETED"),false,QueryConstants.EQUAL);
        c =	c.and(new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverId, QueryConstants.EQUAL));
		try {
			if(params != null) {
                json = new JSONObject(params);
                String licenseType = LicenseUtil.getLicenseType();
                // The license limit is enforced only for license types R or F, or when the license
                // is not valid; in every other case any number of mailboxes can be managed.
                if(licenseType.equals("R") || licenseType.equals("F") || !LicenseUtil.isLicenseValid()){
                    // remaining is the licensed mailbox count minus the managed count across all
                    // servers; parseLong throws on a non-numeric count, which the outer catch
                    // swallows.
                    Long remaining = Long.parseLong(LicenseUtil.getMailboxLicenseCount()) - getManagedMailboxCount(null);
                    // The server's currently managed mailboxes are added back because they will be
                    // cleared and reused. Example: license 100, 90 managed in total with 30 of
                    // them on this server gives remaining 10; a request for 45 gives 45 - (30 +
                    // 10) = 5, so the method warns about 5 and makes no change.
                    Long alertcount = json.length()  - (getManagedMailboxCount(serverId) + remaining);
                    if(alertcount > 0){
                       status = MessageFormat.format(rb.getString("erp.common.license_warning_text_license_count_reached"),alertcount);
                       json.put("statusMessage", status);
                       EmpUtil.emplog(2,"updateManagedMailbox: "+status);
                       EmpUtil.emplog(2,"updateManagedMailbox method ends");
                       // The early return happens before any write, so the mailbox flags and
                       // server status are left as they were.
                       return  json;
                    }
                }
                // Clearing has to come before setting: every mailbox of the server is first marked
                // unmanaged, so mailboxes left out of params end up unmanaged.
                manageCacheMbxTable(CommonUtil.getPersistence().get("Mailbox", c), false);
                // The JSON keys, whose order is not significant, become the id array for an IN
                // criteria; their values are never read.
                String[] mailboxId = new String[json.length()];
				int i = 0;
                for (Iterator it = json.keys(); it.hasNext(); ) {
                	mailboxId[i++] = (String) it.next();
                }
                // The clearing criteria is narrowed by MAILBOX_ID IN the requested ids, so only
                // the requested mailboxes of this server that are not deleted are set to managed.
                c = c.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), mailboxId, QueryConstants.IN));
                manageCacheMbxTable(CommonUtil.getPersistence().get("Mailbox", c), true);
                serverStaus = "Managed";
            }else{
				manageCacheMbxTable(CommonUtil.getPersistence().get("Mailbox", c), false);
                // Hub or CAS servers keep the status Managed even after all their mailboxes are
                // unmanaged, the same rule that changeServerStatus applies.
                boolean isHubOrCasServer = ExchangeServerUtil.isHubOrCasServer(serverId);
                if (!isHubOrCasServer) {
                    serverStaus = "UnManaged";
                }else{
                    serverStaus = "Managed";
				}
            }
            EmpUtil.emplog(2,"updateManagedMailbox changing serverStatus as "+ serverStaus);
            updateQuery.setUpdateColumn("STATUS",serverStaus);
            updateQuery.setCriteria(new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, QueryConstants.EQUAL));
            // Only the STATUS column of this one server is written, and it is written after the
            // mailbox flags have already been persisted.
            CommonUtil.getPersistence().update(updateQuery);
			status = "Successfully Managed";
            json.put("statusMessage", status);                                                                         
            // A successful change clears the LICENSE_COUNT_REACHED status message and records
            // LICENSE_UPDATED, and updateServerStatus, upgradeLicense and applyNewLicense end the
            // same way.
            StatusMessageHandler.updateStatusMessage("LICENSE", "LICENSE_COUNT_REACHED", false, true, new JSONObject());
            LicenseUtil.setLicenseCountMsg("LICENSE_UPDATED");
		} catch (Exception e) {
			// Exceptions are printed, not rethrown, and the writes already made are not undone
			// here; the caller then gets the JSON without a success statusMessage.
			e.printStackTrace();
		}
        EmpUtil.emplog(2,"updateManagedMailbox method ends");
        return json;
	}

	/**
	 * A bulk UPDATE of Mailbox.MANAGED; unlike manageCacheMbxTable, it does not touch
	 * MailboxInputCache and does not recompute server status.
	 */
	public static void updateMailboxTable(Criteria c, boolean flag) throws Exception{
	    UpdateQuery updateQuery = new UpdateQueryImpl("Mailbox");
	    updateQuery.setUpdateColumn("MANAGED", flag);
        updateQuery.setCriteria(c);
        CommonUtil.getPersistence().update(updateQuery);
    }
	
	/**
	 * A bulk UPDATE of Servers.ADMIN_ENABLED; upgradeLicense and applyNewLicense call it with null
	 * criteria to reset every server before enabling the licensed subset.
	 */
	public static void updateServersTable(Criteria c, boolean flag) throws Exception{
        UpdateQuery updateQuery = new UpdateQueryImpl("Servers");
        updateQuery.setUpdateColumn("ADMIN_ENABLED", flag);
        updateQuery.setCriteria(c);
        CommonUtil.getPersistence().update(updateQuery);
    }
	
	/**
	 * Builds two parallel arrays for a selection widget: selectedIDs[i] and selectedValues[i] are
	 * the id and display name of the same managed mailbox on the server. If the fetch fails, both
	 * keys are missing from the result.
	 */
	public static JSONObject getManagedMailboxs(Long serverId) {
		JSONObject json = new JSONObject();
		JSONArray selectedIDs = new JSONArray();
		JSONArray selectedValues = new JSONArray();
		try {
			Criteria c = new Criteria(Column.getColumn("Mailbox", "DELETED"), false, QueryConstants.EQUAL);
	        c = c.and(new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverId, QueryConstants.EQUAL));
	        c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, QueryConstants.EQUAL));
	        DataObject mailboxDO = CommonUtil.getPersistence().get("Mailbox", c);
	        Iterator<Row> itr = mailboxDO.getRows("Mailbox");
	        while (itr.hasNext()) {
	            Row mailboxRow = itr.next();
	            selectedIDs.put(mailboxRow.get("MAILBOX_ID"));
	            selectedValues.put(mailboxRow.get("MAILBOX_DISPLAY_NAME"));
	        }
	        json.put("selectedIDs", selectedIDs);
	        json.put("selectedValues", selectedValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
    /**
     * Reassigns licenses only for license types R or F. A mailbox-based license keeps at most the
     * licensed number of currently managed mailboxes, preferring those ordered by today's daily
     * SIZE. A server-based license keeps the first N servers and manages all their mailboxes. Both
     * paths then recompute server status, clear the count-reached message and re-enable audit
     * collection when licensed.
     */
    public static void upgradeLicense() throws Exception {
    	try{
    		String licenseType  = LicenseUtil.getLicenseType();
    		String[] columnList = { "MAILBOX_ID", "MAILBOX_GUID", "MAILBOX_ALIAS_NAME", "MAILBOX_DN", "MAILBOX_DISPLAY_NAME", "LEGACY_EXCHANGE_DN", "DOMAIN_ID", "PRIVATE_STORE_ID", "SERVER_ID", "ADMIN_ID", "ORG_ID"};
    		EmpUtil.emplog(2,"upgradeLicense method begin");
    		// Other license types leave every flag untouched and only write the log lines.
    		if(licenseType.equals("R") || licenseType.equals("F")){
                if ( !LicenseUtil.isErpServerBasedLicense()) {
                    Calendar currentDate = Calendar.getInstance();  
                    // The pattern writes a literal 00:00:00 time, so the DATE equality below
                    // matches only daily rows stamped at midnight of the current day.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
                    String dateNow =formatter.format(currentDate.getTime());  
                    Table baseTable = Table.getTable("Mailbox");
                    Table joinTable = Table.getTable("MailboxDaily");
                    SelectQuery query = new SelectQueryImpl(baseTable);    
                    query.addSelectColumns(DBUtil.getSelectColumnList("Mailbox", columnList));
                    String[] mbxDailyColList = { "SIZE", "DATE" };
                    query.addSelectColumns(DBUtil.getSelectColumnList("MailboxDaily", mbxDailyColList));
                    // The inner join drops managed mailboxes that have no MailboxDaily row for
                    // today, which is why the fallback query below exists.
                    Join join = new Join(baseTable, joinTable, new String[] { "MAILBOX_ID" }, new String[] { "MAILBOX_ID"}, Join.INNER_JOIN);
                    query.addJoin(join);
                    Criteria c = new Criteria(Column.getColumn("Mailbox", "MANAGED"),true,QueryConstants.EQUAL);
                    c  = c.and(new Criteria(Column.getColumn("Mailbox", "DELETED"),false,QueryConstants.EQUAL));
                    c  = c.and(new Criteria(Column.getColumn("MailboxDaily", "DATE"),dateNow,QueryConstants.EQUAL));
                    query.setCriteria(c);
                    // The range caps the selection at the purchased mailbox count, and the same
                    // range is reused by the fallback query; a non-numeric count makes parseInt
                    // throw, and the outer catch ends the method.
                    Range range = new Range(0,Integer.parseInt(LicenseUtil.getMailboxLicenseCount()));
                    query.setRange(range);
                    // Ordering by daily SIZE decides which managed mailboxes keep a license when
                    // more are managed than the count allows.
                    SortColumn sortcolumn = new SortColumn(Column.getColumn("MailboxDaily", "SIZE"), false);
                    query.addSortColumn(sortcolumn);
                    DataObject dataObject = CommonUtil.getPersistence().get(query);
                    if(dataObject.size("Mailbox") <= 0) {
                    	 // No MailboxDaily entries for today; fall back to the managed mailboxes ordered by id
                        SelectQuery sq = new SelectQueryImpl(baseTable);
                        sq.addSelectColumns(DBUtil.getSelectColumnList("Mailbox", columnList));
                        c = new Criteria(Column.getColumn("Mailbox","MANAGED"),true,QueryConstants.EQUAL);
                        c = c.and(new Criteria(Column.getColumn("Mailbox", "DELETED"),false,QueryConstants.EQUAL));
                        sq.setCriteria(c);
                        // The fallback keeps the same cap of licensed-count rows but orders by
                        // MAILBOX_ID, because there is no size data to order by.
                        sq.setRange(range);
                        sortcolumn  =  new SortColumn(Column.getColumn("Mailbox","MAILBOX_ID"), false);
                        sq.addSortColumn(sortcolumn);
                        dataObject = CommonUtil.getPersistence().get(sq);
                    }
                    // Every non-deleted mailbox is cleared first; without this, mailboxes outside
                    // the selection would stay managed beyond the license.
                    manageCacheMbxTable(CommonUtil.getPersistence().get("Mailbox",new Criteria(Column.getColumn("Mailbox", "DELETED"),false,QueryConstants.EQUAL)),false);
                    // These two id lists from the license criteria are passed to the five-argument
                    // overload, which skips both lists when it picks rows and reserves room for
                    // the selected ids.
                    ArrayList selectedMailboxIds = LicenseUtil.getLicenseCriteriaMailboxIds(true);
                    ArrayList rejectedMailboxIds = LicenseUtil.getLicenseCriteriaMailboxIds(false);
                    manageCacheMbxTable(dataObject, true, selectedMailboxIds, rejectedMailboxIds,Long.parseLong(LicenseUtil.getMailboxLicenseCount()));
                    // For license type strings other than Enterprise,
                    // LicenseUtil.manageLicenseBasedOnCriteria runs after the capped selection has
                    // been persisted.
                    if (!LicenseUtil.getLicenseTypeString().equalsIgnoreCase("Enterprise")){
                        LicenseUtil.manageLicenseBasedOnCriteria();
                    }
                    // This must run last, because changeServerStatus derives each server's STATUS
                    // from the managed counts just written.
                    changeServerStatus();			
                } 
                else {
                    ArrayList<Long> oldManagedServerIds = ExchangeServerUtil.getServerIds(null);
                    ArrayList<Long> managedServerIds = new ArrayList<Long>();
                    int availedLicense = Integer.parseInt(LicenseUtil.getServerLicenseCount());
                    // availedLicense is the smaller of the licensed server count and the number of
                    // servers. For example, 3 licensed of 5 servers keeps the first 3 ids in list
                    // order, while 3 licensed of 2 servers keeps both.
                    availedLicense = (availedLicense > oldManagedServerIds.size()? oldManagedServerIds.size():availedLicense);
                    for (int i=0 ; i < availedLicense ; i++) {
                        managedServerIds.add(oldManagedServerIds.get(i));
                    }
                    // Null criteria disables every server; the next call then enables only the
                    // kept ids, so a server dropped from the list ends up disabled.
                    updateServersTable(null, false);
                    Criteria serverCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), managedServerIds.toArray(), QueryConstants.IN);
                    updateServersTable(serverCriteria, true);
                    // All mailboxes are cleared, then every non-deleted mailbox on an enabled
                    // server is managed; the server-based path has no per-mailbox cap.
                    manageCacheMbxTable(CommonUtil.getPersistence().get("Mailbox",new Criteria(Column.getColumn("Mailbox", "DELETED"),false,QueryConstants.EQUAL)),false);
                    Table baseTable = Table.getTable("Mailbox");
                    SelectQuery sq = new SelectQueryImpl(baseTable);
                    sq.addSelectColumns(DBUtil.getSelectColumnList("Mailbox", columnList));
                    Criteria mailboxCriteria = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), managedServerIds.toArray(), QueryConstants.IN);
                    mailboxCriteria = mailboxCriteria.and(new Criteria(Column.getColumn("Mailbox", "DELETED"),false,QueryConstants.EQUAL));
                    sq.setCriteria(mailboxCriteria);
                    DataObject dataObject = CommonUtil.getPersistence().get(sq);
                    manageCacheMbxTable(dataObject, true);
                    changeServerStatus();
                }
                StatusMessageHandler.updateStatusMessage("LICENSE", "LICENSE_COUNT_REACHED", false, true, new JSONObject());
                LicenseUtil.setLicenseCountMsg("LICENSE_UPDATED");
                // With an audit-enabled license, the event-log and PowerShell collectors are
                // re-enabled with null arguments rather than per server.
                if(LicenseUtil.isAuditEnabledLicense()){
                    EventLogServerDBHandler.enable(null,null);
                	PowerShellServerDBHandler.enable((Criteria)null);
                	PowerShellOrgDBHandler.enable((Criteria)null);
                }
            }
    		EmpUtil.emplog(2,"upgradeLicense method ends");
    	}catch(Exception e){
    		// Failures are printed and not rethrown, although the method declares Exception;
    		// callers cannot tell a partial reassignment from a complete one.
    		e.printStackTrace();
    	}
	}
    
    /**
     * Like upgradeLicense but applied without any license-type check: in mailbox mode it chooses
     * among all non-deleted mailboxes by MAILBOX_ID, not only the managed ones, and in server mode
     * it draws from ExchangeServerUtil.getAllServerIds.
     */
    public static void applyNewLicense(){
        try{
        	EmpUtil.log(2,"MBXLicenseUtil applyNewLicense starts");
            // Only these three columns are needed, because manageCacheMbxTable reads MAILBOX_ID
            // and writes MANAGED.
            String[] columnList = { "MAILBOX_ID", "MANAGED", "DELETED" };
            // The clear runs before the branch, so both license modes start from all mailboxes
            // unmanaged.
            manageCacheMbxTable(CommonUtil.getPersistence().get("Mailbox",new Criteria(Column.getColumn("Mailbox", "DELETED"),false,QueryConstants.EQUAL)),false);
            if ( !LicenseUtil.isErpServerBasedLicense()) {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
                sq.addSelectColumns(DBUtil.getSelectColumnList("Mailbox", columnList));
                sq.setCriteria(new Criteria(Column.getColumn("Mailbox","DELETED"), false, QueryConstants.EQUAL));
                // Example: a license for 50 with 80 non-deleted mailboxes manages the first 50 in
                // MAILBOX_ID order, and the other 30 stay unmanaged from the clear above.
                Range range = new Range(0,Integer.parseInt(LicenseUtil.getMailboxLicenseCount()));
                sq.setRange(range);
                SortColumn sortcolumn  =  new SortColumn(Column.getColumn("Mailbox","MAILBOX_ID"), false);
                sq.addSortColumn(sortcolumn);
                DataObject dataObject = CommonUtil.getPersistence().get(sq);
                manageCacheMbxTable(dataObject, true);
                changeServerStatus();
            }
            else {
            	ArrayList<Long> allServerIds = ExchangeServerUtil.getAllServerIds(null);
                ArrayList<Long> managedServerIds = new ArrayList<Long>();
            	int availedLicense = Integer.parseInt(LicenseUtil.getServerLicenseCount());
            	// The same min(license, servers) rule as in upgradeLicense, applied to the full
            	// server list returned by getAllServerIds.
            	availedLicense = (availedLicense > allServerIds.size()? allServerIds.size():availedLicense);
                for (int i=0 ; i < availedLicense ; i++) {
                	managedServerIds.add(allServerIds.get(i));
                }
                updateServersTable(null, false);
                Criteria serverCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), managedServerIds.toArray(), QueryConstants.IN);
                updateServersTable(serverCriteria, true);
                // Clearing again inside this branch is repeated work after the clear at the top of
                // the method; it is harmless because the flag values are the same.
                manageCacheMbxTable(CommonUtil.getPersistence().get("Mailbox",new Criteria(Column.getColumn("Mailbox", "DELETED"),false,QueryConstants.EQUAL)),false);
                Table baseTable = Table.getTable("Mailbox");
                SelectQuery sq = new SelectQueryImpl(baseTable);
                sq.addSelectColumns(DBUtil.getSelectColumnList("Mailbox", columnList));
                Criteria mailboxCriteria = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), managedServerIds.toArray(), QueryConstants.IN);
                mailboxCriteria = mailboxCriteria.and(new Criteria(Column.getColumn("Mailbox", "DELETED"),false,QueryConstants.EQUAL));
                sq.setCriteria(mailboxCriteria);
                DataObject dataObject = CommonUtil.getPersistence().get(sq);
                manageCacheMbxTable(dataObject, true);
            	changeServerStatus();
            }
            // The status message and audit handling below run for both license modes once the
            // flags are in place.
            StatusMessageHandler.updateStatusMessage("LICENSE", "LICENSE_COUNT_REACHED", false, true, new JSONObject());
            LicenseUtil.setLicenseCountMsg("LICENSE_UPDATED");
            if(LicenseUtil.isAuditEnabledLicense()){
                EventLogServerDBHandler.enable(null,null);
            	PowerShellServerDBHandler.enable((Criteria)null);
            	PowerShellOrgDBHandler.enable((Criteria)null);
            }
            EmpUtil.log(2,"MBXLicenseUtil applyNewLicense ends");
        }catch(Exception e){
            // Errors are printed only; the method has no return value to report failure.
            e.printStackTrace();
        }
    }
    
    /**
     * Derives Servers.STATUS for every non-deleted server from its managed mailboxes and writes
     * all rows in one update. A server becomes Managed if it has managed mailboxes or a
     * MAILBOX_COUNT of 0. It becomes UnManaged if it has none managed but a non-zero count, unless
     * it is a hub or CAS server.
     */
    public static void changeServerStatus() throws Exception{
	    EmpUtil.emplog(2,"changeServerStatus method begin");
	    Persistence per = CommonUtil.getPersistence();
        Criteria c = new Criteria(Column.getColumn("Servers","DELETED"),false,QueryConstants.EQUAL);
        DataObject dataObject=per.get("Servers",c);
        Iterator it=dataObject.getRows("Servers");
        while(it.hasNext()){
            Row r = (Row)it.next();
            // MAILBOX_COUNT is the stored column, not a fresh count, whereas the managed count
            // comes from a live query on each iteration.
            Long serverMailboxCount = (Long)r.get("MAILBOX_COUNT");
            Long serverId = (Long)r.get("SERVER_ID");
            boolean isHubOrCasServer = ExchangeServerUtil.isHubOrCasServer(serverId);
            // Example: MAILBOX_COUNT 40 with none managed on a plain mailbox server gives
            // UnManaged; MAILBOX_COUNT 0 gives Managed even with nothing managed, because the
            // second condition fails.
            if((getManagedMailboxCount((Long)r.get("SERVER_ID")) <= 0) && serverMailboxCount != 0){
                // A hub or CAS server with no managed mailboxes keeps its current STATUS, and the
                // row is still passed to updateRow unchanged.
                if (!isHubOrCasServer) {
                EmpUtil.emplog(2,"changeServerStatus to UnManage for server:"+r.get("SERVER_NAME"));
                r.set("STATUS","UnManaged");
                }
            }else{
                EmpUtil.emplog(2,"changeServerStatus to Manage for server:"+r.get("SERVER_NAME"));
                r.set("STATUS","Managed");
            }
            dataObject.updateRow(r);
        }
        // All the row changes are persisted together here, so no STATUS value reaches the database
        // before the loop has finished.
        CommonUtil.getPersistence().update(dataObject);
	EmpUtil.emplog(2,"changeServerStatus method ends");
	}
	
	/**
	 * Manages or unmanages one server under either license mode. It is synchronized so that
	 * concurrent calls of this method cannot interleave their license arithmetic with their
	 * writes. The returned map carries statusMessage, licenseMessageStyle (INFO unless a limit is
	 * hit, then SEVERE), priority (true only for a partial manage) and, in server mode,
	 * enableStatus FAILURE when no server license is left.
	 */
	public static synchronized HashMap updateServerStatus(String action,Long serverId){
        String serverStatus = null;
        String status = null;
        HashMap messageMap = new HashMap();
        messageMap.put("licenseMessageStyle", "INFO");
        messageMap.put("priority",false);
        try{
        	EmpUtil.emplog(2,"updateServerStatus - action: "+action+" for server:"+DBUtil.getServerName(serverId));
        	ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            Criteria mbxCriteria = new Criteria(Column.getColumn("Mailbox", "DELETED"),false,QueryConstants.EQUAL);
            mbxCriteria = mbxCriteria.and(new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverId, QueryConstants.EQUAL));
            // In mailbox mode any action other than "Manage" unmanages; in server mode any action
            // other than "Enable" disables.
            if(!LicenseUtil.isErpServerBasedLicense()){
                if(action.equalsIgnoreCase("Manage")) {
                    // Only license types R or F, or an invalid license, are limited; other
                    // licenses manage every mailbox of the server.
                    if (LicenseUtil.getLicenseType().equals("R") || LicenseUtil.getLicenseType().equals("F") || !LicenseUtil.isLicenseValid()){
                        // Three cases follow: no license left while the server has mailboxes is
                        // refused; more unmanaged mailboxes than remaining licenses manages as
                        // many as fit; otherwise all are managed. Example: license 100, 95 managed
                        // gives remaining 5; a server with 20 mailboxes, 8 of them managed, has 12
                        // unmanaged, which is more than 5, so 5 are managed and the message
                        // reports 7.
                        int remaining = Integer.parseInt(LicenseUtil.getMailboxLicenseCount()) - (int)getManagedMailboxCount(null);
                        int mailboxCount = CommonUtil.getCount("Mailbox", mbxCriteria);
                        Long unManagedCount = mailboxCount - getManagedMailboxCount(serverId);
                        if(remaining == 0 && mailboxCount > 0){
                        	EmpUtil.emplog(2,"ManageAll Actions Triggered - Registered version: No Licene to manage servers");
                     	    messageMap.put("statusMessage",rb.getString("erp.admin.licenseMgmt.status_msg_do_not_have_license_to_manage_more_servers"));
                    	    messageMap.put("licenseMessageStyle","SEVERE");
                    	    // The refusal returns before STATUS or the status message are written,
                    	    // so the server keeps its previous state.
                    	    return messageMap;
                        }
                        else if(unManagedCount > remaining && mailboxCount != 0){
                        	EmpUtil.emplog(2,"ManageAll Actions Triggered - Registered version: Partially license applied for mailbox");
                            String[] columnList = { "MAILBOX_ID", "MANAGED", "MAILBOX_GUID", "MAILBOX_ALIAS_NAME", "MAILBOX_DN", "MAILBOX_DISPLAY_NAME", "LEGACY_EXCHANGE_DN", "DOMAIN_ID", "PRIVATE_STORE_ID", "SERVER_ID", "ADMIN_ID", "ORG_ID" };
                            SelectQuery query = new SelectQueryImpl(Table.getTable("Mailbox"));
                            query.addSelectColumns(DBUtil.getSelectColumnList("Mailbox",columnList));
                            // Narrowing to MANAGED false ensures the remaining licenses go only to
                            // mailboxes not yet managed, chosen in MAILBOX_ID order.
                            query.setCriteria(mbxCriteria.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), false, QueryConstants.EQUAL)));
                            Range range = new Range(0,remaining);
                            query.setRange(range);
                            SortColumn sortcolumn  =  new SortColumn(Column.getColumn("Mailbox","MAILBOX_ID"), false);
                            query.addSortColumn(sortcolumn);
                            DataObject dataObject = CommonUtil.getPersistence().get(query);
                            // Setting MANAGED on all fetched rows here is repeated by
                            // manageCacheMbxTable, which also updates the cache entries and
                            // persists them.
                            dataObject.set("Mailbox",  "MANAGED",  true);
                            manageCacheMbxTable(dataObject, true);
                            status = MessageFormat.format(rb.getString("erp.common.license_warning_text_license_count_reached_unable_to_manage"), (unManagedCount - remaining));
                            messageMap.put("licenseMessageStyle", "SEVERE");
                            // priority true is what changeSS checks before passing this warning on
                            // to its caller.
                            messageMap.put("priority", true);
                        }
                        else{
                        	EmpUtil.emplog(2,"ManageAll Actions Triggered - Registered version: License available to manage servers");
                            manageCacheMbxTable(CommonUtil.getPersistence().get("Mailbox",mbxCriteria), true);
                            status = MessageFormat.format(rb.getString("erp.common.license_text_successfully_managed_the_server"),DBUtil.getServerName(serverId));
                        }
                    } 
                    else {
                    	EmpUtil.emplog(2,"ManageAll Actions Triggered - Non-Registered version: Managing servers");
                        manageCacheMbxTable(CommonUtil.getPersistence().get("Mailbox",mbxCriteria), true);
                        status = MessageFormat.format(rb.getString("erp.common.license_text_successfully_managed_the_server"),DBUtil.getServerName(serverId));
                    }
                    serverStatus = "Managed";
                } 
                else {
                    // Unmanaging clears every mailbox of the server; a hub or CAS server is still
                    // recorded as Managed.
                    boolean isHubOrCasServer = ExchangeServerUtil.isHubOrCasServer(serverId);
                    if (!isHubOrCasServer) {
                        serverStatus = "UnManaged";
                    }else{
                        serverStatus = "Managed";
                    }
                    EmpUtil.emplog(2,"UnManageAll Actions Triggered - UnManaging servers");
                    manageCacheMbxTable(CommonUtil.getPersistence().get("Mailbox",mbxCriteria), false);
                    status = MessageFormat.format(rb.getString("erp.common.license_text_successfully_unmanaged_the_server"),DBUtil.getServerName(serverId));
                }
            }
            else {
            		// In server mode, enabling consumes one server license, and remaining is the
            		// licensed server count minus the enabled servers across all organizations.
            		if(action.equalsIgnoreCase("Enable")) {
            			if (LicenseUtil.getLicenseType().equals("R") || LicenseUtil.getLicenseType().equals("F") || !LicenseUtil.isLicenseValid()) {
            				long totalLicenseCount = Long.parseLong(LicenseUtil.getServerLicenseCount());
            				long usedLicenseCount = getManagedServerCount(null);
            				long remainingLicenseCount = totalLicenseCount - usedLicenseCount;
            				// Only exactly zero remaining is refused; the refusal sets
            				// enableStatus FAILURE, which changeSS turns into isSuccess false.
            				if (remainingLicenseCount == 0) {
            					EmpUtil.emplog(2,"Registered version: No License to manage servers");
            					messageMap.put("statusMessage",rb.getString("erp.admin.licenseMgmt.status_msg_do_not_have_license_to_manage_servers"));
            					messageMap.put("licenseMessageStyle","SEVERE");
            					messageMap.put("enableStatus","FAILURE");
            					return messageMap;
            				}
            				else {
            					EmpUtil.emplog(2,"Registered version: License available to manage servers");
            					Criteria	serverCriteria			=	new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, QueryConstants.EQUAL);
                        		// The server's ADMIN_ENABLED is set before its mailboxes are
                        		// managed, and the server-based branches handle the flag here
                        		// instead of leaving it to changeSS.
                        		updateServersTable(serverCriteria, true);
                        		manageCacheMbxTable(CommonUtil.getPersistence().get("Mailbox",mbxCriteria), true);
                                status = MessageFormat.format(rb.getString("erp.common.license_text_successfully_managed_the_server"),DBUtil.getServerName(serverId));
            				}
            			}
            			else {
            				EmpUtil.emplog(2, "Non-Registered version : Update admin_Status as true for the selected server - starts");
                    		Criteria	serverCriteria			=	new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, QueryConstants.EQUAL);
                    		updateServersTable(serverCriteria, true);
                    		manageCacheMbxTable(CommonUtil.getPersistence().get("Mailbox",mbxCriteria), true);
                    		status = MessageFormat.format(rb.getString("erp.common.license_text_successfully_managed_the_server"),DBUtil.getServerName(serverId));
                    		EmpUtil.emplog(2, "Non-Registered version : Update admin_Status as true for the selected server - starts");
            			}
            			serverStatus = "Managed";
            		}
            		else {
            			// Disabling clears ADMIN_ENABLED and unmanages every mailbox of the
            			// server, and a hub or CAS server still gets the status Managed.
            			EmpUtil.emplog(2, "Update admin_Status as false for the selected server - starts");
            			boolean isHubOrCasServer = ExchangeServerUtil.isHubOrCasServer(serverId);
                        if (!isHubOrCasServer) {
                            serverStatus = "UnManaged";
                        }else{
                            serverStatus = "Managed";
                        }
                		Criteria	serverCriteria			=	new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, QueryConstants.EQUAL);
                		updateServersTable(serverCriteria, false);
                		manageCacheMbxTable(CommonUtil.getPersistence().get("Mailbox",mbxCriteria), false);
                		status = MessageFormat.format(rb.getString("erp.common.license_text_successfully_unmanaged_the_server"),DBUtil.getServerName(serverId));	
                		EmpUtil.emplog(2, "Update admin_Status as false for the selected server - ends");
                    }
            	}
                // Every branch that does not return early reaches this point, so STATUS is written
                // for this server only if it is not deleted.
                messageMap.put("statusMessage", status);
        	    Criteria			c 			=	new Criteria(Column.getColumn("Servers","DELETED"),false,QueryConstants.EQUAL);
				c = 	c.and(new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, QueryConstants.EQUAL));
				UpdateQuery 		updateQuery = new UpdateQueryImpl("Servers");
                updateQuery.setUpdateColumn("STATUS",serverStatus);
				updateQuery.setCriteria(c);
				CommonUtil.getPersistence().update(updateQuery);
                StatusMessageHandler.updateStatusMessage("LICENSE", "LICENSE_COUNT_REACHED", false, true, new JSONObject());
                LicenseUtil.setLicenseCountMsg("LICENSE_UPDATED");
            }
         catch (Exception e) {
            e.printStackTrace();
        }
        return messageMap;
    }
	
	/**
	 * Reports "failed" when the organization's first server in SERVER_ID sort order has the status
	 * Processing and "success" otherwise, including when the organization has no servers. Only
	 * that one row is inspected.
	 */
	public static JSONObject checkServerStatus(Long orgId) throws Exception {
		JSONObject json = new JSONObject();
		String status = "success";
		SelectQuery serverList = new SelectQueryImpl(Table.getTable("Servers"));
		String[] columnList = {"SERVER_ID", "STATUS","DELETED","ORG_ID"};
		serverList.addSelectColumns(DBUtil.getSelectColumnList("Servers", columnList));
		Criteria c = new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL));
	    serverList.setCriteria(c);
		SortColumn sortcolumn = new SortColumn(Column.getColumn("Servers", "SERVER_ID"), false);
		serverList.addSortColumn(sortcolumn);
		DataObject dataObject = CommonUtil.getPersistence().get(serverList);
		Row r = dataObject.getFirstRow("Servers");
		if(r != null && "Processing".equalsIgnoreCase((String)r.get("STATUS"))) {
			 status = "failed";
		}
		json.put("statusMessage", status);
		return json;
	}
	
	/**
	 * Sets MANAGED to flag on every Mailbox row in the given DataObject and persists them in one
	 * update; when MailboxInputCache already holds an entry for the mailbox id, its MANAGED key is
	 * set as well. Rows of other tables in the DataObject are not changed. Errors are printed
	 * only, so callers cannot tell whether the update was persisted.
	 */
	public static void manageCacheMbxTable(DataObject dobj, boolean flag) {
        try {
            CacheManager cm = CacheManager.getInstance();
            Hashtable mbxCache = (Hashtable) cm.getCache("MailboxInputCache");
            for (Iterator iterator = dobj.getRows("Mailbox"); iterator.hasNext();) {
            	Row mbxRow = (Row) iterator.next();
            	mbxRow.set("MANAGED", flag);
            	Long mbxId = (Long) mbxRow.get("MAILBOX_ID");
        		// Cache keys are mailbox ids converted to strings, so the Long read from the row
        		// is turned into a String before the lookup.
        		Hashtable cacheValue = (Hashtable) mbxCache.get(mbxId.toString());
	            if (cacheValue == null) {
	                cacheValue = new Hashtable();
	            }
	            cacheValue.put("MANAGED", flag);
            	dobj.updateRow(mbxRow);
            }
            CommonUtil.getPersistence().update(dobj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * A capped variant used by upgradeLicense. When flag is true, rows are managed in the
	 * DataObject's order, skipping ids in the selected or rejected lists, until licenseCount minus
	 * the number of selected ids is reached; every other row is set to unmanaged. Example: license
	 * 10 with 3 selected ids allows at most 7 rows to be managed here.
	 */
	public static void manageCacheMbxTable(DataObject dobj, boolean flag,ArrayList selectedMailboxIds,ArrayList rejectedMailboxIds,Long licenseCount) {
        try {
            CacheManager cm = CacheManager.getInstance();
            Hashtable mbxCache = (Hashtable) cm.getCache("MailboxInputCache");
            Long count =0L;
            for (Iterator iterator = dobj.getRows("Mailbox"); iterator.hasNext();) {
            	Row mbxRow = (Row) iterator.next();
            	Long mbxId = (Long) mbxRow.get("MAILBOX_ID");
            	boolean isManaged;
            	// With flag false the first test fails for every row, so all rows become
            	// unmanaged; the counter only counts rows managed in this call.
            	if(flag && !selectedMailboxIds.contains(mbxId) && !rejectedMailboxIds.contains(mbxId) && count<(licenseCount-selectedMailboxIds.size())) {
            		isManaged = true;
            		count++;
            	} else {
            		isManaged = false;
            	}
            	mbxRow.set("MANAGED",isManaged);
        		Hashtable cacheValue = (Hashtable) mbxCache.get(mbxId.toString());
	            if (cacheValue == null) {
	                cacheValue = new Hashtable();
	            }
	            cacheValue.put("MANAGED", isManaged);
            	dobj.updateRow(mbxRow);
            }
            CommonUtil.getPersistence().update(dobj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * For one organization, marks every mailbox whose user_account_control has bit value 2 set as
	 * unmanaged, first in the MailboxInputCache entries that exist and then with a raw SQL UPDATE.
	 * The DELETED state is not considered.
	 */
	public static void excludeDisabledMailbox(Long orgId) throws Exception{
	        Connection  conn	=	null;
	        ResultSet rs = null;
	        Statement stmt = null;
	        try{
	        	EmpUtil.emplog(2,"excludeDisabledMailbox starts");
	            CacheManager cm = CacheManager.getInstance();
	            Hashtable mbxCache = (Hashtable) cm.getCache("MailboxInputCache");
	        	conn = RelationalAPI.getInstance().getConnection();
	            stmt = conn.createStatement();
	            // orgId is a Long concatenated into the SQL text; a null orgId produces the
	            // literal text "null" in the query.
	            String query = "select mailbox_id from mailbox where user_account_control & 2 = 2 and org_id="+orgId;
	            EmpUtil.emplog(2,"excludeDisabledMailbox query1:"+query);
	            rs = stmt.executeQuery(query);
	            while(rs.next()){
	            	Hashtable cacheValue = (Hashtable) mbxCache.get(rs.getString(1));
		            if (cacheValue == null) {
		                cacheValue = new Hashtable();
		            }
		            cacheValue.put("MANAGED", false);
	            }
	            // DBUtil.getDBBooleanValue supplies the database-specific literal for false, so
	            // the same statement works across supported databases.
	            query = "update mailbox "+" set managed = " + DBUtil.getDBBooleanValue("false") + " where user_account_control & 2 = 2 and org_id="+orgId;
	            EmpUtil.emplog(2,"excludeDisabledMailbox query2:"+query);
	            stmt.executeUpdate(query);
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            // The result set, statement and connection are released in finally whether or not
	            // a query failed.
	            DBUtil.safeClose(rs, stmt, conn);
	        }
	    }
	 
	/**
	 * Counts managed, non-deleted mailboxes of an organization whose user_account_control has bit
	 * value 2 set, using raw SQL; it returns 0 on any error.
	 */
	public static int disabledMailboxCount(Long orgId) throws Exception {
        Connection conn    =    null;
        ResultSet rs = null;
        Statement stmt = null;
        int retVal  = 0;
        try{
        	EmpUtil.emplog(2,"MBXLicenseUtil::disabledMailboxCount() starts");
        	conn  = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            String query 	= "select count(*) from mailbox where user_account_control & 2 = 2 and managed="+DBUtil.getDBBooleanValue("true")+" and deleted="+DBUtil.getDBBooleanValue("false")+" and org_id="+orgId;
            EmpUtil.emplog(2,"MBXLicenseUtil::disabledMailboxCount() query : "+query);
            rs = stmt.executeQuery(query);
            // The query returns a single row, so the loop assigns retVal at most once.
            while(rs.next()){
            	retVal = rs.getInt(1);
            }
            EmpUtil.emplog(2,"MBXLicenseUtil::disabledMailboxCount() ends - retVal : "+retVal);
        }
        catch(Exception e){
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(rs, stmt, conn);
        }
        return retVal;
    }
	
	/**
	 * Distinct from the no-argument changeServerStatus: this one runs the full enable or disable
	 * flow in changeSS and reduces its result map to the isSuccess flag.
	 */
	public static boolean changeServerStatus(String action, Long serverId) {
        HashMap msg = changeSS(action, serverId);
        return  ((Boolean) msg.get("isSuccess")).booleanValue();
    }
    
	/**
	 * Enables or disables a server for both auditing and licensing. In mailbox mode the audit
	 * collectors are toggled first, then updateServerStatus runs with Enable mapped to Manage and
	 * Disable to UnManage, and then ADMIN_ENABLED is written. Each step has its own try, so a
	 * failure sets isSuccess false and the later steps still run. In server mode
	 * updateServerStatus runs first, and auditing is toggled only if that succeeded.
	 */
	public static HashMap changeSS(String action,Long serverId){
        boolean isSuccess = true;
        boolean adminStatus = true;
        HashMap message = new HashMap();
        message.put("priority", false);
        String licenseAction = null;
        // The version parse runs outside any try block, so a version string that is not numeric
        // throws out of changeSS; the PowerShell handler is used only for versions above 14.
        float serverVersion = new Float(ExchangeServerUtil.getServerVersion(serverId));
        if(!LicenseUtil.isErpServerBasedLicense()){
            EmpUtil.emplog(2,"changeServerStatus - mailbox based license handling starts");
	    	try{
				if(action.equalsIgnoreCase("Enable")) {
                    EmpUtil.emplog(2,"Enabling the exchange servers");
					// For an action other than Enable or Disable, licenseAction stays null and
					// adminStatus stays true.
					licenseAction = "Manage";
					adminStatus = true;
                    if (serverVersion > 14)
                        PowerShellServerDBHandler.enable(serverId);
                    EventLogServerDBHandler.enable(ServerType.ExchangeServer, serverId);
                    EmpUtil.emplog(2,"Successfully enabled the exchange server");
				}
				else if(action.equalsIgnoreCase("Disable")){
                    EmpUtil.emplog(2,"Disabling the exchange server");
					licenseAction = "UnManage";
					adminStatus = false;
                    if (serverVersion > 14)
                        PowerShellServerDBHandler.disable(serverId);
                    EventLogServerDBHandler.disable(ServerType.ExchangeServer,serverId);
                    EmpUtil.emplog(2,"Successfully disabled the exchange server");
				}
		    }catch(Exception e){
                EmpUtil.emplog(2,"Failed changing the Exchange Server status at auditing");
		    	isSuccess = false;
		    	e.printStackTrace();
		    }
	    	try{
                EmpUtil.emplog(2,"Updating the license information action:"+licenseAction);
		    	HashMap msg = updateServerStatus(licenseAction,serverId);
		    	// Only a partial manage sets priority true in updateServerStatus, and that warning
		    	// is the only message copied back to the caller.
		    	if((Boolean)msg.get("priority")){
		    		message.put("priority", msg.get("priority"));
		    		message.put("statusMessage", msg.get("statusMessage"));
		    	}
                EmpUtil.emplog(2,"Successfully updated the license information");
		    }catch(Exception e){
                EmpUtil.emplog(2,"Failed changing the license information");
		    	isSuccess = false;
		    	e.printStackTrace();
		    }
            // ADMIN_ENABLED is written even when auditing or the license update failed, so the
            // stored flag follows the requested action.
            try{
                EmpUtil.emplog(2,"Updating the admin status at servers table. Action:"+action);
                UpdateQuery updateQuery = new UpdateQueryImpl("Servers");
                updateQuery.setUpdateColumn("ADMIN_ENABLED", adminStatus);
                Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"),serverId, QueryConstants.EQUAL);
                updateQuery.setCriteria(c);
                CommonUtil.getPersistence().update(updateQuery);
                EmpUtil.emplog(2,"Successfully updated the admin status at servers table. Action:"+action);
            }catch(Exception e) {
                EmpUtil.emplog(2,"Failed to update the admin status at servers table. Action:"+action);
                isSuccess = false;
                e.printStackTrace();
            }
	    	EmpUtil.emplog(2,"changeServerStatus - mailbox based license handling ends");
        } 
        else {
            EmpUtil.emplog(2,"changeServerStatus - server based license handling starts");
        	boolean isAdminStatusUpdated = false;	
            try{
                EmpUtil.emplog(2,"Changing admin_status of server based on license availed - action:"+action);
                // In server mode updateServerStatus both checks the server license and writes
                // ADMIN_ENABLED, so no separate update is needed here.
                HashMap messageMap = updateServerStatus(action,serverId);
                if(messageMap.get("enableStatus")!= null && messageMap.get("enableStatus").toString().equalsIgnoreCase("FAILURE")){
                    isSuccess = false;
                }
                else {
                    isAdminStatusUpdated = true;
                }
            EmpUtil.emplog(2,"Successfully changed admin_status of server");
            }catch(Exception e){
        	EmpUtil.emplog(2,"Failed changing admin_status of server");
        	isSuccess = false;
        	e.printStackTrace();
            }
	  // Audit collection is changed only after the license change has succeeded, which is the
	  // reverse of the order used in mailbox mode.
	  if(isAdminStatusUpdated){
	    	try{
    	    if(action.equalsIgnoreCase("Enable")) {
        		EmpUtil.emplog(2,"Enabling the exchange server");
       	   	    if(serverVersion > 14.0) PowerShellServerDBHandler.enable(serverId);
	    	    EventLogServerDBHandler.enable(ServerType.ExchangeServer, serverId);
        	    EmpUtil.emplog(2,"Successfully enabled the exchange server");
		    }
    	    else if(action.equalsIgnoreCase("Disable")){
        		EmpUtil.emplog(2,"Disabling the exchange server");
       	   	    if(serverVersion > 14.0) PowerShellServerDBHandler.disable(serverId);
	    	    EventLogServerDBHandler.disable(ServerType.ExchangeServer,serverId);
        	    EmpUtil.emplog(2,"Successfully disabled the exchange server");
	    	}
      	    }catch(Exception e){
    		    EmpUtil.emplog(2,"Failed changing the Exchange Server status in auditing module");
    		    isSuccess = false;
    		    e.printStackTrace();
    	    }
    	}
	    	EmpUtil.emplog(2,"changeServerStatus - server based license handling ends");
	    }
	    // The audit object-id map is reloaded in both modes, whatever the outcome, before the
	    // result is returned.
	    AuditCategoryHandler.getInstance().loadObjIdMap();
        message.put("isSuccess",isSuccess);
	return message;
        }
    
    /**
     * Copies an uploaded file into a "license" directory under the working directory, creating
     * that directory if needed, and returns the stored file's absolute path. The whole input is
     * read into one buffer sized by available().
     */
    public static String storeFile(String fileName,File formFile) throws Exception {
        FileOutputStream fout = null;
        File saveFile = null;
        try {
            InputStream fileInput = new FileInputStream(formFile);
            byte file[] = new byte[fileInput.available()];
            fileInput.read(file);
            String currentPath = System.getProperty("user.dir");
            String directory = new String(currentPath + File.separator + "license");
            File saveDir = new File(directory);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
            saveFile = new File(directory + File.separator + fileName);
            // The trailing separator keeps a sibling directory from passing the prefix test: for
            // example, "../license2/x" resolves to ".../license2/x", which does not start with
            // ".../license/". Any name that resolves outside the directory raises IOException.
            String basePath = saveDir.getCanonicalPath() + File.separator;
            if (!saveFile.getCanonicalPath().startsWith(basePath)) {
                throw new IOException("Invalid license file name: " + fileName);
            }
            fout = new FileOutputStream(saveFile);
            fout.write(file);
            EmpUtil.log(2,"The License File " + fileName + " stored successfully...");
            return(saveFile.getAbsolutePath());
        }
		catch (FileNotFoundException ex) {
            EmpUtil.log(3,"Exception while storing the licence file under license directory ");
            throw ex;
        }
		catch (IOException ex) {
            EmpUtil.log(3,"Exception while storing the licence file under license directory ");
            throw ex;
        }
		finally {
            if (fout != null) {
                fout.close();
            }
        }
    }
    
    /**
     * Reads only the header line of the CSV and returns true as soon as one comma-separated column
     * equals, case-insensitively, MAILBOX_EMAIL or MAILBOX_UPN, or SAM_ACCOUNT_NAME when mbxType
     * is OnPremise. A missing or empty file leads to the catch and returns false.
     */
    public static boolean isFieldPresent(String licensePath, String mbxType){
        boolean isPresent = false;
        try{
            String splitBy = ",";
            // The path is resolved through SecurityFileUtil.getFile against CommonUtil's
            // white-listed paths before the file is opened.
            BufferedReader br = new BufferedReader(new FileReader(SecurityFileUtil.getFile(licensePath, CommonUtil.getWhiteListedPaths())));
            String line = br.readLine();
            String[] colNames = line.split(splitBy);
            String[] templateNames = { "MAILBOX_EMAIL", "MAILBOX_UPN", ""};

            // Only on-premise imports accept SAM_ACCOUNT_NAME as an identifying column, so the
            // third template slot is filled only for them.
            if(mbxType.equalsIgnoreCase("OnPremise")){
                templateNames[2] = "SAM_ACCOUNT_NAME";
            }
            int k = 0;
            for (int i = 0; i < colNames.length; i++) {
                for (int j = 0; j < templateNames.length; j++) {
                    if (colNames[i].equalsIgnoreCase(templateNames[j])) {
                        isPresent = true;
                        break;
                    }
                }
                if (isPresent) { return isPresent; }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return isPresent;
    }

    /**
     * Extracts one identifier per data row. The header records the position of every column that
     * matches a template, in header order; each row then takes the first non-empty value at those
     * positions, restores escaped characters, doubles single quotes and lowercases it. Example:
     * header "Name,MAILBOX_UPN,MAILBOX_EMAIL" gives positions {1,2,-1}, and a row "x,,a@b" yields
     * "a@b".
     */
    public static ArrayList<String> getMbxNames(String licensePath) throws Exception {
        ArrayList<String> mbxList = new ArrayList<>();
        try{
           String splitBy = ",";
           BufferedReader br = new BufferedReader(new FileReader(SecurityFileUtil.getFile(licensePath, CommonUtil.getWhiteListedPaths())));
           String line = br.readLine();
           String[] colNames = line.split(splitBy);
           String[] templateNames = { "MAILBOX_EMAIL", "MAILBOX_UPN", "SAM_ACCOUNT_NAME"};
           int[] indexArray = { -1, -1, -1};
           int k = 0;
           for(int i = 0; i < colNames.length; i++){
                for(int j = 0; j < 3; j++){
                    if(colNames[i].equalsIgnoreCase(templateNames[j])){
                        // indexArray has three slots and k grows once per matching header column,
                        // so more than three matching columns throws
                        // ArrayIndexOutOfBoundsException, which is rethrown below.
                        indexArray[k++] = i;
                    }
                }
            }
            line = br.readLine();
            while (line != null) {
                // escapeStrings hides commas inside quoted fields before the split, so a value
                // such as "Doe, John" stays in one column.
                line = escapeStrings(line);
                String[] b = line.split(splitBy);
                k = 0;
                while(k < 3){
                    // The bounds check skips rows that are shorter than the recorded column
                    // position, and empty values fall through to the next recorded column.
                    if(indexArray[k] != -1 && indexArray[k] < b.length && b[indexArray[k]] != null && !(b[indexArray[k]].isEmpty())){
                        String str = b[indexArray[k]];
                        str = unEscapeSpclChars(str);
                        // Doubling quotes turns o'neil into o''neil before the value is
                        // lowercased.
                        str = str.replaceAll("'","''");
                        mbxList.add(str.toLowerCase());
                        break;
                    }
                    k++;
                }
                line = br.readLine();
            }
            br.close();
            return mbxList;
        }
        catch(Exception ex){
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * First backslash-escapes special characters, then replaces every comma inside a pair of
     * double quotes with the placeholder S_P_L, keeping the quotes. Example: a,"x,y",b becomes
     * a,"xS_P_Ly",b, which splits into three fields. An opening quote with no closing quote stops
     * the scan, and the rest of the line is returned as it is.
     */
    private static String escapeStrings(String line) throws Exception {
        try{
            line = escapeSpclChars(line);
            int strtIndex = line.indexOf("\"");
            while(strtIndex != -1){
                int endIndex = -1;
                if(strtIndex != -1){
                    endIndex = line.indexOf("\"" , strtIndex + 1);
                    if(endIndex != -1){
                        String sub = line.substring(strtIndex, endIndex + 1);
                        String tmp = sub.replaceAll(",", "S_P_L");
                        line = line.substring(0, strtIndex) + tmp + line.substring(endIndex + 1);
                        // The scan resumes after the rewritten segment, using tmp's length,
                        // because the replacement can change the line's length.
                        strtIndex = line.indexOf("\"", strtIndex + tmp.length());
                        continue;
                    }
                    else{
                        return line;
                    }
                }
                else{
                    return line;
                }
            }
            return line;
        }
        catch(Exception ex){
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Prefixes each listed character with a backslash, for example "(a)" becomes "\(a\)". The
     * regex "\\" + c matches the character itself, and the replacement "\\\\" + c emits a literal
     * backslash before it.
     */
    private static String escapeSpclChars(String line)throws Exception {
        String[] spclChars = {"(", ")", "{", "}", "[", "]", "+", "*", "?", "<", ">"} ;
        try{
            for(int i = 0; i < spclChars.length; i++){
                line = line.replaceAll("\\" + spclChars[i], "\\\\" + spclChars[i]);
            }
            return line;
        }
        catch(Exception e){
            throw e;
        }
    }

    /**
     * Reverses escapeSpclChars and escapeStrings with literal replacements; the placeholder S_P_L
     * is turned back into a comma, and the repeats in later loop passes find nothing left to
     * replace.
     */
    private static String unEscapeSpclChars(String line) throws Exception {
        String[] spclChars = {"(", ")", "{", "}", "[", "]", "+", "*", "?", "<", ">"} ;
        try{
            for(int i = 0; i < spclChars.length; i++){
                line = line.replace("\\" + spclChars[i], spclChars[i]);
                line = line.replaceAll("S_P_L", ",");
            }
            return line;
        }
        catch(Exception e){
            throw e;
        }
    }

    /**
     * Applies a lowercased name list from getMbxNames to a mailbox table. It selects non-deleted
     * rows whose MAILBOX_EMAIL or MAILBOX_UPN is in the list; for Mailbox it also matches
     * SAM_ACCOUNT_NAME and limits rows to the organization. It returns the names that were not
     * applied, as computed by the private manageCacheMbxTable.
     */
    public static ArrayList<String> processMailboxes(ArrayList<String> mbxList, boolean isManage, String tableName,Long orgID) throws Exception {
        ArrayList<String> rejectedList = new ArrayList<>();
        String[] mbx = mbxList.toArray(new String[mbxList.size()]);
        Criteria c = new Criteria(Column.getColumn(tableName, "DELETED"), false, QueryConstants.EQUAL);
        Criteria c1 = (new Criteria(Column.getColumn(tableName,"MAILBOX_EMAIL"), mbx, QueryConstants.IN)).or(new Criteria(Column.getColumn(tableName,"MAILBOX_UPN"),mbx,QueryConstants.IN));
        // Only the Mailbox table is matched on SAM_ACCOUNT_NAME and filtered by ORG_ID; other
        // table names, such as o365Mailboxes, are matched on email or UPN across all
        // organizations.
        if(tableName.equalsIgnoreCase("Mailbox")) {
            c1 = c1.or(new Criteria(Column.getColumn(tableName,"SAM_ACCOUNT_NAME"),mbx,QueryConstants.IN));
            c1 = c1.and(new Criteria(Column.getColumn(tableName, "ORG_ID"), orgID, QueryConstants.EQUAL));
        }
        c = c.and(c1);
        return manageCacheMbxTable(CommonUtil.getPersistence().get(tableName,c), isManage, mbxList,tableName);
    }

    /**
     * Sets MANAGED on matched rows within the remaining license count and removes each applied
     * row's name from mbxList. Managing also removes names of rows that were already managed, then
     * persists, re-runs LicenseUtil.changeStatus for servers that have managed mailboxes, and
     * returns the names left over. Example: remaining 2 and three unmanaged matches means the
     * first two are managed, and the third name stays in the returned list.
     */
    private static ArrayList<String> manageCacheMbxTable(DataObject dobj, boolean flag,ArrayList<String> mbxList,String tableName) throws Exception {
        try {
            CacheManager cm = CacheManager.getInstance();
            Hashtable mbxCache = null;
            String colName = "";
            int remaining = 0;
            // For license type T remaining stays 0 and is never checked, so any number of
            // mailboxes can be managed.
            String licenseType = LicenseUtil.getLicenseType();
            if(tableName.equalsIgnoreCase("mailbox")){
                mbxCache = (Hashtable) cm.getCache("MailboxInputCache");
                colName = "MAILBOX_ID";
                if(!licenseType.equals("T")){
                    remaining = Integer.parseInt(LicenseUtil.getMailboxLicenseCount()) - (int)getManagedMailboxCount(null);
                }
            }
            else{
                mbxCache = (Hashtable) cm.getCache("o365MailboxManagedCache");
                colName = "O365MAILBOX_ID";
                if(!licenseType.equals("T")){
                    remaining = Integer.parseInt(LicenseUtil.getMailboxLicenseCount()) - (int)O365LicenseUtil.getManagedMailboxCount(null);
                }
            }
            for (Iterator iterator = dobj.getRows(tableName); iterator.hasNext();) {
                Row mbxRow = (Row) iterator.next();
                Boolean ismanaged = (Boolean) mbxRow.get("MANAGED");
                // Once no licenses remain, rows to be managed are skipped entirely: their flag,
                // cache entry and list name stay unchanged.
                if(remaining <= 0 && !licenseType.equals("T") && flag){
                    continue;
                }
                mbxRow.set("MANAGED", flag);
                Long mbxId = (Long) mbxRow.get(colName);
                String mbxName = (String) mbxRow.get("MAILBOX_UPN");
                String mbxEmail = (String) mbxRow.get("MAILBOX_EMAIL");
                String samAcntName = "";
                if(tableName.equalsIgnoreCase("Mailbox")){
                    samAcntName = (String) mbxRow.get("SAM_ACCOUNT_NAME");
                }
                // mbxList holds lowercased values, so each row's UPN, then email, then SAM account
                // name is lowercased and only the first match is removed.
                if (mbxList.contains(mbxName.toLowerCase())) {
                    mbxList.remove(mbxName.toLowerCase());
                }
                else if (mbxList.contains(mbxEmail.toLowerCase())) {
                    mbxList.remove(mbxEmail.toLowerCase());
                }
                else if(mbxList.contains(samAcntName.toLowerCase())) {
                    mbxList.remove(samAcntName.toLowerCase());
                }
                Hashtable cacheValue = (Hashtable) mbxCache.get(mbxId.toString());
                if (cacheValue == null) {
                    cacheValue = new Hashtable();
                }
                cacheValue.put("MANAGED", flag);
                dobj.updateRow(mbxRow);
                // remaining drops only when a row actually changes state, so re-managing a mailbox
                // that is already managed uses no license.
                if(flag != ismanaged){
                    remaining--;
                }
            }
            if ( flag ) {
                // Rows skipped by the cap that were already managed still count as applied, so
                // checkManageMbx removes their names too.
                mbxList = checkManageMbx(dobj, mbxList, tableName, colName);
            }
            CommonUtil.getPersistence().update(dobj);
            String[] columnList = {"SERVER_ID", "STATUS"};
            Table baseTable = Table.getTable("Servers");
            Table joinTable = Table.getTable("Mailbox");
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumns(DBUtil.getSelectColumnList("Servers",columnList));
            String[] mbxColList = { "MAILBOX_ID", "SERVER_ID" };
            query.addSelectColumns(DBUtil.getSelectColumnList("Mailbox", mbxColList));
            Join join = new Join(baseTable,joinTable,new String[]{"SERVER_ID"},new String[]{"SERVER_ID"},Join.INNER_JOIN);
            query.addJoin(join);
            // The join returns each server together with its managed, non-deleted mailboxes, and
            // LicenseUtil.changeStatus is called only if at least one such server exists.
            Criteria c = new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, QueryConstants.EQUAL));
            query.setCriteria(c);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (dataObject.size("Servers") > 0) {
                LicenseUtil.changeStatus(dataObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mbxList;
    }

    /**
     * Removes from mbxList the UPN, email or SAM account name (first match only) of every row in
     * the DataObject whose MANAGED is now true, so the list keeps only names whose rows remain
     * unmanaged.
     */
    private static ArrayList<String> checkManageMbx(DataObject dobj, ArrayList<String> mbxList,String tableName ,String colName) throws Exception {
        try {
            EmpUtil.emplog(2,"CheckManageMbx - Checking that remaining mailboxes are already managed or not");
            for (Iterator iterator = dobj.getRows(tableName); iterator.hasNext();) {
                Row mbxRow = (Row) iterator.next();
                Boolean ismanaged = (Boolean) mbxRow.get("MANAGED");
                if(ismanaged){
                    Long mbxId = (Long) mbxRow.get(colName);
                    String mbxName = (String) mbxRow.get("MAILBOX_UPN");
                    String mbxEmail = (String) mbxRow.get("MAILBOX_EMAIL");
                    String samAcntName = "";
                    if (tableName.equalsIgnoreCase("Mailbox")) {
                        samAcntName = (String) mbxRow.get("SAM_ACCOUNT_NAME");
                    }
                    if (mbxList.contains(mbxName.toLowerCase())) {
                        mbxList.remove(mbxName.toLowerCase());
                    } else if (mbxList.contains(mbxEmail.toLowerCase())) {
                        mbxList.remove(mbxEmail.toLowerCase());
                    } else if (mbxList.contains(samAcntName.toLowerCase())) {
                        mbxList.remove(samAcntName.toLowerCase());
                    }
                }
            }
            EmpUtil.emplog(2,"CheckManageMbx - ends");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mbxList;
    }

    /**
     * A null path is ignored; otherwise the file is deleted and the success message is logged
     * without checking the boolean that File.delete returns.
     */
    public static void deleteImportedFile(String filePath) throws Exception {
        try{
            if(filePath != null){
                File f = new File(filePath);
                f.delete();
                EmpUtil.log(2,"Deleted imported CSV file");
            }
        }
        catch(Exception ex){
            EmpUtil.log(2,"Error while deleting the imported CSV file");
            ex.printStackTrace();
        }
    }
    
    /**
     * Parses a multipart request into a map: form fields map name to value, and each file part is
     * written to the "license" directory under its base name with LicensePath and FileName
     * recorded. With two file parts, FileName is the two names joined together and LicensePath is
     * the second file. Parse errors are printed and yield whatever entries were collected.
     */
    public static HashMap getParams(HttpServletRequest request) throws Exception {
        HashMap<String,String> retVal = new HashMap<String,String>();
        // Uploads above 3 MB are buffered in java.io.tmpdir instead of memory before being written
        // out.
        final int MEMORY_THRESHOLD   =   1024 * 1024 * 3;  // 3MB
        DiskFileItemFactory factory = new DiskFileItemFactory();
        // sets memory threshold - beyond which files are stored in disk 
        factory.setSizeThreshold(MEMORY_THRESHOLD);
        // sets temporary location to store files
        factory.setRepository(new File(System.getProperty("java.io.tmpdir")));
        ServletFileUpload upload = new ServletFileUpload(factory);
        
        String currentPath = System.getProperty("user.dir");
        String directory = new String(currentPath + File.separator + "license");
        File saveDir = new File(directory);
        if (!saveDir.exists()) {
             saveDir.mkdirs();
        }
        
        try
        {
            // parses the request's content to extract file data
            List<FileItem> formItems = upload.parseRequest(request);
            String fileName1 = "";
            if (formItems != null && formItems.size() > 0) 
            {
                for (FileItem item : formItems) 
                {
                    if (!item.isFormField()) 
                    {
                        String fieldName = item.getFieldName();
                        // Only the last path component of the client-supplied name is kept, so
                        // "dir/lic.xml" is stored as "lic.xml".
                        String fileName = new File(item.getName()).getName();
                        fileName1 += fileName;
                        String filePath = saveDir + File.separator + fileName;
                        File storeFile = new File(filePath);
                        item.write(storeFile);
                        retVal.put("LicensePath", storeFile.getAbsolutePath());
                        retVal.put("FileName", fileName1);
                    }
                    else {
                        String fieldname = item.getFieldName();
                        String fieldvalue = item.getString();
                        retVal.put(fieldname,fieldvalue);
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }
    
    /**
     * Unmanages every matching mailbox in the Mailbox table through the criteria path, with no id
     * list.
     */
    public static void unmanageAllMailbox(Long accountId, boolean isOrg, JSONObject params) throws Exception {
    	updateMailboxStatus(accountId, isOrg, false, params);
    }
    
    /**
     * Manages every matching mailbox in the Mailbox table, subject to the license check in
     * updateMailboxStatusUsingMailboxIds.
     */
    public static void manageAllMailbox(Long accountId, boolean isOrg, JSONObject params) throws Exception {
    	updateMailboxStatus(accountId, isOrg, true, params);
    }
    
    public static void updateMailboxStatus(Long accountId, boolean isOrg, boolean isManageable, JSONObject params) throws Exception {
    	updateMailboxStatus(accountId, isOrg, isManageable, params, "Mailbox");
    }
    
    /**
     * Passing null mbxIds selects the criteria-based path, which does not create a temporary
     * table.
     */
    public static void updateMailboxStatus(Long accountId, boolean isOrg, boolean isManageable, JSONObject params, String tableName) throws Exception {
    	updateMailboxStatusUsingMailboxIds(accountId, isOrg, isManageable, params, tableName, null);
    }
    
    /**
     * Manages or unmanages the mailboxes of one organization (isOrg) or one server. With mbxIds,
     * only those ids are affected, through a temporary join table. Without them, the scope may be
     * narrowed by saved filter criteria when params has INCLUDE_CRITERIA. When managing under a
     * limited license, it manages as many as fit and throws IllegalStateException with a localized
     * message if the request exceeds the remaining count.
     */
    public static void updateMailboxStatusUsingMailboxIds(Long accountId, boolean isOrg, boolean isManageable, JSONObject params, String tableName, ArrayList<Long> mbxIds) throws Exception {
    	ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        // NOT_EQUAL true keeps every row whose DELETED is not true, and the scope criteria below
        // are ANDed onto it.
        Criteria mbxCriteria = new Criteria(Column.getColumn(tableName, "DELETED"), true, QueryConstants.NOT_EQUAL);
        ArrayList<Long> managedServers = new ArrayList<Long>(); 
        if ( isOrg ) {
        	managedServers = ExchangeServerUtil.getServerIds(accountId);
        }
        String purchasedUserCountStr = LicenseUtil.getMailboxLicenseCount();
        /* Applying Criteria */
        DataObject schedulerDO = null;
        // Saved filter criteria from ERPManageLicenseConfig are loaded only for the criteria path
        // and only when INCLUDE_CRITERIA is true.
        if(mbxIds == null && params != null && params.optBoolean("INCLUDE_CRITERIA")) {
        	schedulerDO = CommonUtil.getPersistence().get("ERPManageLicenseConfig", (Criteria) null);
        }
        DataObject columns = null;
        if(accountId != null) {
        	Criteria accountCrit = new Criteria();
        	if ( isOrg ) {
        		accountCrit = new Criteria(Column.getColumn(tableName, "ORG_ID"), accountId, QueryConstants.EQUAL);
        	} else {
        		accountCrit = new Criteria(Column.getColumn(tableName, "SERVER_ID"), accountId, QueryConstants.EQUAL);
        	}
        	Row scheduleRow = null;
        	
        	if(schedulerDO != null) {
            	scheduleRow = schedulerDO.getRow("ERPManageLicenseConfig", new Criteria(Column.getColumn("ERPManageLicenseConfig", "ORG_ID"), accountId, QueryConstants.EQUAL));
        	}
        	
        	if(scheduleRow != null) {
        		String filterParams = scheduleRow.get("FILTER_PARAMS").toString();
        		JSONObject critParams = new JSONObject(filterParams);
        		// When managing, the saved ML_CONTAINER filter applies; when unmanaging,
        		// UML_CONTAINER applies; with neither present, the scope is the whole organization
        		// or server.
        		if(isManageable && critParams.has("ML_CONTAINER")) {
        			accountCrit = accountCrit.and(FilterUtil.getFilterCriteria(critParams.getJSONArray("ML_CONTAINER"), columns));
        		} else if(critParams.has("UML_CONTAINER") && !isManageable) {
        			accountCrit = accountCrit.and(FilterUtil.getFilterCriteria(critParams.getJSONArray("UML_CONTAINER"), columns));
        		}
        	}
        	mbxCriteria = mbxCriteria.and(accountCrit);
        } else {
        	// managedServers is filled only when isOrg is true, so for a server scope the loop
        	// that ORs per-server criteria has no ids to iterate.
        	if(schedulerDO != null && !schedulerDO.isEmpty()) {
            	Iterator<Long> tenantIds = managedServers.iterator();
             	
             	Criteria tenantCrit = null;
                while (tenantIds.hasNext()) {
                	Long accId = tenantIds.next();
                	Row scheduleRow = schedulerDO.getRow("ERPManageLicenseConfig", new Criteria(Column.getColumn("ERPManageLicenseConfig", "ORG_ID"), accountId, QueryConstants.EQUAL));
                	
                	Criteria localCrit = new Criteria(Column.getColumn(tableName, "SERVER_ID"), ((isOrg) ? ExchangeServerUtil.getOrgID(accountId, null) : accountId), QueryConstants.EQUAL);
                	if(scheduleRow != null) {
                		String filterParams = scheduleRow.get("FILTER_PARAMS").toString();
                		JSONObject critParams = new JSONObject(filterParams);
                		if(isManageable && critParams.has("ML_CONTAINER")) {
                			localCrit = localCrit.and(FilterUtil.getFilterCriteria(critParams.getJSONArray("ML_CONTAINER"), columns));
                		} else if(critParams.has("UML_CONTAINER") && !isManageable) {
                			localCrit = localCrit.and(FilterUtil.getFilterCriteria(critParams.getJSONArray("UML_CONTAINER"), columns));
                		}
                	}
                	
                	if(tenantCrit == null) {
                		tenantCrit = localCrit;
                	} else {
                		tenantCrit = tenantCrit.or(localCrit);
                	}
                }
                mbxCriteria = mbxCriteria.and(tenantCrit);
        	}
        	else if(isOrg) {
				mbxCriteria = mbxCriteria.and(new Criteria(Column.getColumn(tableName, "SERVER_ID"), managedServers.toArray(new String[managedServers.size()]), QueryConstants.IN));
        	}
        }
        
        DataObject mbxDetails = null;
        SelectQuery mbxQuery = new SelectQueryImpl(Table.getTable(tableName));
        
        String[] selectColumn = {"MAILBOX_ID", "CANONICAL_NAME", "MANAGED", "DELETED", "ORG_ID", "SERVER_ID"};
        mbxQuery.addSelectColumns(DBUtil.getSelectColumnList("Mailbox", selectColumn));
        // The temporary table name carries the accountId, so calls for different accounts build
        // separate tables.
        String tempTableName = "mbxLicenseTempTable_"+accountId;
        /* Load the given mailbox ids into a temporary table and join it to the mailbox query */
		if(mbxIds != null) {
			TableDefinition tempTable = new TableDefinition();
			tempTable.setTableName(tempTableName);
			
			ColumnDefinition colDef = new ColumnDefinition();
	        colDef.setColumnName("MAILBOX_ID");
	        colDef.setDataType("BIGINT");
	        colDef.setNullable(false);
	        tempTable.addColumnDefinition(colDef);

	        colDef = new ColumnDefinition();
	        colDef.setColumnName("MBXLIC_ID");
	        colDef.setDataType("BIGINT");
	        colDef.setNullable(false);
	        tempTable.addColumnDefinition(colDef);
	        
	        // MBXLIC_ID, numbered 1, 2, 3 and so on, is the primary key, so duplicate mailbox ids
	        // in mbxIds can still be inserted as separate rows.
	        PrimaryKeyDefinition pkeyDef = new PrimaryKeyDefinition();
	        pkeyDef.addColumnName("MBXLIC_ID");
	        pkeyDef.setName(tempTableName + "_PK");
	        tempTable.setPrimaryKey(pkeyDef);
			
			CommonUtil.getPersistence().createTable("erp", tempTable);
			
			DataObject dob = CommonUtil.getPersistence().get(tempTableName, (Criteria) null);
			
			if(mbxIds != null) {
				int count = 1;
				for(int i = 0; i < mbxIds.size(); i++) {
					Row row = new Row(tempTableName);
					row.set("MBXLIC_ID", count++);
					row.set("MAILBOX_ID", mbxIds.get(i));
					dob.addRow(row);
				}
				
				CommonUtil.getPersistence().add(dob);
			}
			
			// The inner join on MAILBOX_ID keeps only Mailbox rows whose ids were loaded into the
			// temporary table.
			Criteria cri = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), Column.getColumn(tempTableName, "MAILBOX_ID"), QueryConstants.EQUAL);
			Join mbxJoin = new Join("Mailbox", tempTableName, cri, Join.INNER_JOIN);
	        mbxQuery.addJoin(mbxJoin);
	        
	        // The scope criteria is attached only for the Mailbox table; for other table names,
	        // the id join alone decides which rows are fetched.
	        if(tableName.equalsIgnoreCase("Mailbox")) {
				mbxQuery.setCriteria(mbxCriteria);
	        }
			mbxDetails = CommonUtil.getPersistence().get(mbxQuery);
		}
        
		if(isManageable) {
			/** Calculating whether licensed mailbox count is reached or not **/
			String licenseCode = LicenseManager.getLicenseCode();
			// && binds tighter than ||, so type F always enters the limit check, while type R
			// enters it only when the purchased count is not "unlimited".
			if(licenseCode.equals("R") && !purchasedUserCountStr.equalsIgnoreCase("unlimited") || licenseCode.equals("F")) {
				Long purchasedUserCount = Long.parseLong(LicenseUtil.getMailboxLicenseCount());
				// params may supply OVERALL_COUNT and MANAGED_COUNT so that the caller's
				// precomputed counts replace the LicenseUtil queries.
				Long overallManagedUsers = (long) ((params != null && params.has("OVERALL_COUNT")) ? params.getLong("OVERALL_COUNT") : Long.parseLong(LicenseUtil.getManagedMailboxCount(null, isOrg)));
				Long orgId = ((isOrg) ? ExchangeServerUtil.getOrgID(accountId, null) : accountId);
				Long totalManagedUsers = (long) ((params != null && params.has("MANAGED_COUNT")) ? params.getLong("MANAGED_COUNT") : Long.parseLong(LicenseUtil.getManagedMailboxCount(orgId, isOrg)));
				// totalUsers is 0 for an empty id list, the number of fetched rows when ids were
				// given, and otherwise a count of the scope criteria.
				Long totalUsers = (long) ((mbxIds != null && mbxIds.size() == 0) ? mbxIds.size() : (mbxIds != null && mbxDetails != null) ? mbxDetails.size("Mailbox") : CommonUtil.getCount(tableName, mbxCriteria));
				// Example: purchased 100 with 97 managed overall gives remaining 3; a scope with
				// 10 users, 4 of them managed, has 6 unmanaged, which is more than 3, so the
				// second branch manages 3 and throws a message reporting 3.
				Long remaining = purchasedUserCount - overallManagedUsers;
				Long unmanagedUsers = totalUsers - totalManagedUsers;
				
				// With no licenses left and a non-empty scope, the method always ends by throwing,
				// and the message text differs between a null accountId and a given one.
				if(remaining <= 0 && totalUsers > 0) {
					if(remaining < 0 || managedServers.size() == 0) {
						String[] columnList = new String[]{ "DELETED", "CANONICAL_NAME", "MANAGED" };
						SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
						query.addSelectColumns(com.calvodex.o365.server.db.DBUtil.getSelectColumnList(tableName, columnList));
						Criteria c = new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL);
						c = c.and(new Criteria(Column.getColumn(tableName, "DELETED"), false, QueryConstants.EQUAL));
						query.setCriteria(c);
						SortColumn sortcolumn = new SortColumn(Column.getColumn("Mailbox", "CANONICAL_NAME"), false);
						query.addSortColumn(sortcolumn);
						query.setRange(new Range(0, remaining.intValue()));
						DataObject dataObject = CommonUtil.getPersistence().get(query);
						manageCacheMbxTable(dataObject, true);
					}
					
					String msg;
					if(accountId == null) {
						msg = rb.getString("o365.admin.licenseMgmt.success_upgrade_to_manage_more");
					} else {
						msg = rb.getString("o365.admin.licenseMgmt.upgrade_to_manage_more");
					}
					throw new IllegalStateException(msg);
				} else if(unmanagedUsers > remaining && totalUsers != 0) {
					String[] columnList = new String[]{ "MAILBOX_ID", "CANONICAL_NAME", "MANAGED" };
					// mbxQuery is reused, so on the id path it keeps the temporary-table join
					// while the MANAGED false filter and the CANONICAL_NAME ordering are added.
					mbxQuery.setCriteria(mbxCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), false, QueryConstants.EQUAL)));
					SortColumn sortcolumn = new SortColumn(Column.getColumn("Mailbox", "CANONICAL_NAME"), false);
					mbxQuery.addSortColumn(sortcolumn);
					mbxQuery.setRange(new Range(0, remaining.intValue()));
					DataObject dataObject = CommonUtil.getPersistence().get(mbxQuery);
					manageCacheMbxTable(dataObject, true);
					// Math.abs makes the reported shortfall positive; the automation overload
					// reports the plain difference.
					String message = MessageFormat.format(rb.getString("o365.admin.license_warning_text_license_count_reached_unable_to_manage"), String.valueOf(Math.abs(unmanagedUsers - remaining)));
					throw new IllegalStateException(message);
				}
				else {
					if(mbxIds != null) {
						manageCacheMbxTable(mbxDetails, true);
					} else {
						updateManagedUsers(accountId, mbxCriteria, true, tableName, false);
					}
					// Managing an id list that matched no rows throws the "no match" message after
					// the (empty) update has run.
					if(mbxIds != null && totalUsers == 0) {
						throw new IllegalStateException(rb.getString("erp.admin.criteria.no.match"));
					}
				}
			} else {
				if(mbxIds != null) {
					manageCacheMbxTable(mbxDetails, true);
				} else {
					updateManagedUsers(accountId, mbxCriteria, true, tableName, false);
				}
			}
		} else {
			if(mbxIds != null) {
				manageCacheMbxTable(mbxDetails, false);
			} else {
				updateManagedUsers(accountId, mbxCriteria, false, tableName, false);
			}
		}
		// The temporary table is dropped only when execution reaches this line; the branches that
		// throw leave the method before it.
		if(mbxIds != null) {
			CommonUtil.getPersistence().dropTable(tempTableName);
		}
    }
    
    /**
     * Same scoping and license rules as updateMailboxStatusUsingMailboxIds, but there is no id
     * list: an extra automation criteria is ANDed onto the scope, and when one is given, the saved
     * ERPManageLicenseConfig filters are not loaded.
     */
    public static void updateMailboxStatus(Long accountId, boolean isOrg, boolean isManageable, JSONObject params, String tableName, Criteria automationCrit) throws Exception {
    	ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Criteria mbxCriteria = new Criteria(Column.getColumn(tableName, "DELETED"), true, QueryConstants.NOT_EQUAL);
        ArrayList<Long> managedServers = new ArrayList<Long>(); 
        if ( isOrg ) {
        	managedServers = ExchangeServerUtil.getServerIds(accountId);
        }
        String purchasedUserCountStr = LicenseUtil.getMailboxLicenseCount();
        /* Applying Criteria */
        DataObject schedulerDO = null;
        if(automationCrit == null && params != null && params.optBoolean("INCLUDE_CRITERIA")) {
        	schedulerDO = CommonUtil.getPersistence().get("ERPManageLicenseConfig", (Criteria) null);
        }
        DataObject columns = null;
        if(accountId != null) {
        	Criteria accountCrit = new Criteria();
        	if ( isOrg ) {
        		accountCrit = new Criteria(Column.getColumn(tableName, "ORG_ID"), accountId, QueryConstants.EQUAL);
        	} else {
        		accountCrit = new Criteria(Column.getColumn(tableName, "SERVER_ID"), accountId, QueryConstants.EQUAL);
        	}
        	Row scheduleRow = null;
        	
        	if(schedulerDO != null) {
            	scheduleRow = schedulerDO.getRow("ERPManageLicenseConfig", new Criteria(Column.getColumn("ERPManageLicenseConfig", "ORG_ID"), accountId, QueryConstants.EQUAL));
        	}
        	
        	if(scheduleRow != null) {
        		String filterParams = scheduleRow.get("FILTER_PARAMS").toString();
        		JSONObject critParams = new JSONObject(filterParams);
        		if(isManageable && critParams.has("ML_CONTAINER")) {
        			accountCrit = accountCrit.and(FilterUtil.getFilterCriteria(critParams.getJSONArray("ML_CONTAINER"), columns));
        		} else if(critParams.has("UML_CONTAINER") && !isManageable) {
        			accountCrit = accountCrit.and(FilterUtil.getFilterCriteria(critParams.getJSONArray("UML_CONTAINER"), columns));
        		}
        	}
        	mbxCriteria = mbxCriteria.and(accountCrit);
        } else {
        	if(schedulerDO != null && !schedulerDO.isEmpty()) {
            	Iterator<Long> tenantIds = managedServers.iterator();
             	
             	Criteria tenantCrit = null;
                while (tenantIds.hasNext()) {
                	Long accId = tenantIds.next();
                	Row scheduleRow = schedulerDO.getRow("ERPManageLicenseConfig", new Criteria(Column.getColumn("ERPManageLicenseConfig", "ORG_ID"), accountId, QueryConstants.EQUAL));
                	
                	// In this overload each server contributes its own id, accId, to the OR-ed
                	// per-server criteria.
                	Criteria localCrit = new Criteria(Column.getColumn(tableName, "SERVER_ID"), accId, QueryConstants.EQUAL);
                	
                	if(scheduleRow != null) {
                		String filterParams = scheduleRow.get("FILTER_PARAMS").toString();
                		JSONObject critParams = new JSONObject(filterParams);
                		if(isManageable && critParams.has("ML_CONTAINER")) {
                			localCrit = localCrit.and(FilterUtil.getFilterCriteria(critParams.getJSONArray("ML_CONTAINER"), columns));
                		} else if(critParams.has("UML_CONTAINER") && !isManageable) {
                			localCrit = localCrit.and(FilterUtil.getFilterCriteria(critParams.getJSONArray("UML_CONTAINER"), columns));
                		}
                	}
                	
                	if(tenantCrit == null) {
                		tenantCrit = localCrit;
                	} else {
                		tenantCrit = tenantCrit.or(localCrit);
                	}
                }
                mbxCriteria = mbxCriteria.and(tenantCrit);
        	}
        	else if(isOrg) {
				mbxCriteria = mbxCriteria.and(new Criteria(Column.getColumn(tableName, "SERVER_ID"), managedServers.toArray(new String[managedServers.size()]), QueryConstants.IN));
        	}
        }
        
        // The automation criteria is added last, so the license counts below are computed only
        // over rows it also matches.
        if(automationCrit != null) {
        	mbxCriteria = mbxCriteria.and(automationCrit);
        }
        
		if(isManageable) {
			/** Calculating whether licensed mailbox count is reached or not **/
			String licenseCode = LicenseManager.getLicenseCode();
			if(licenseCode.equals("R") && !purchasedUserCountStr.equalsIgnoreCase("unlimited") || licenseCode.equals("F")) {
				Long purchasedUserCount = Long.parseLong(LicenseUtil.getMailboxLicenseCount());
				Long overallManagedUsers = (long) ((params != null && params.has("OVERALL_COUNT")) ? params.getLong("OVERALL_COUNT") : Long.parseLong(LicenseUtil.getManagedMailboxCount(null, isOrg)));
				Long orgId = ((isOrg) ? ExchangeServerUtil.getOrgID(accountId, null) : accountId);
				Long totalManagedUsers = (long) ((params != null && params.has("MANAGED_COUNT")) ? params.getLong("MANAGED_COUNT") : Long.parseLong(LicenseUtil.getManagedMailboxCount(orgId, isOrg)));
				Long totalUsers = new Long(CommonUtil.getCount(tableName, mbxCriteria));
				Long remaining = purchasedUserCount - overallManagedUsers;
				Long unmanagedUsers = totalUsers - totalManagedUsers;
				
				if(remaining <= 0 && totalUsers > 0) {
					if(remaining < 0 || managedServers.size() == 0) {
						String[] columnList = new String[]{ "DELETED", "CANONICAL_NAME", "MANAGED" };
						SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
						query.addSelectColumns(com.calvodex.o365.server.db.DBUtil.getSelectColumnList(tableName, columnList));
						Criteria c = new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL);
						c = c.and(new Criteria(Column.getColumn(tableName, "DELETED"), false, QueryConstants.EQUAL));
						query.setCriteria(c);
						SortColumn sortcolumn = new SortColumn(Column.getColumn("Mailbox", "CANONICAL_NAME"), false);
						query.addSortColumn(sortcolumn);
						query.setRange(new Range(0, remaining.intValue()));
						DataObject dataObject = CommonUtil.getPersistence().get(query);
						manageCacheMbxTable(dataObject, true);
					}
					
					String msg;
					if(accountId == null) {
						msg = rb.getString("o365.admin.licenseMgmt.success_upgrade_to_manage_more");
					} else {
						msg = rb.getString("o365.admin.licenseMgmt.upgrade_to_manage_more");
					}
					throw new IllegalStateException(msg);
				} else if(unmanagedUsers > remaining && totalUsers != 0) {
					String[] columnList = new String[]{ "MAILBOX_ID", "CANONICAL_NAME", "MANAGED" };
					// A fresh query is built here because this overload has no shared mbxQuery; it
					// manages the first remaining unmanaged rows in CANONICAL_NAME order.
					SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
					query.addSelectColumns(com.calvodex.o365.server.db.DBUtil.getSelectColumnList(tableName, columnList));
					query.setCriteria(mbxCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), false, QueryConstants.EQUAL)));
					SortColumn sortcolumn = new SortColumn(Column.getColumn("Mailbox", "CANONICAL_NAME"), false);
					query.addSortColumn(sortcolumn);
					query.setRange(new Range(0, remaining.intValue()));
					DataObject dataObject = CommonUtil.getPersistence().get(query);
					manageCacheMbxTable(dataObject, true);
					String message = MessageFormat.format(rb.getString("o365.admin.license_warning_text_license_count_reached_unable_to_manage"), String.valueOf(unmanagedUsers - remaining));
					throw new IllegalStateException(message);
				}
				else {
					updateManagedUsers(accountId, mbxCriteria, true, tableName, false);
					// With an automation criteria, an empty match set throws the "no match"
					// message after the update has run.
					if(automationCrit != null && totalUsers == 0) {
						throw new IllegalStateException(rb.getString("erp.admin.criteria.no.match"));
					}
				}
			} else {
				updateManagedUsers(accountId, mbxCriteria, true, tableName, false);
			}
		} else {
			updateManagedUsers(accountId, mbxCriteria, false, tableName, false);
		}
    }
    
    /**
     * Writes MANAGED with a bulk UPDATE on tableName, then re-fetches the rows matching the same
     * criteria from the Mailbox table and passes them to manageCacheMbxTable, which sets the flag
     * again, refreshes the cache entries and persists.
     */
    public static void updateManagedUsers(Long accountId, Criteria c, boolean flag,String tableName, boolean isSelected) throws DataAccessException, ParseException, JSONException {
        UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
        updateQuery.setCriteria(c);
        updateQuery.setUpdateColumn("MANAGED", flag);
        CommonUtil.getPersistence().update(updateQuery);
        manageCacheMbxTable(CommonUtil.getPersistence().get("Mailbox", c), flag);
    }
    
    /**
     * Manages or unmanages mailboxes picked by CANONICAL_NAME within one organization or server.
     * When managing under license type R or F with a numeric purchased count, it throws a
     * localized warning if the selection exceeds the licenses left. Only when no exception is
     * thrown does updateManagedUsers write the flags.
     */
    public static void updateUsersStatus(Long accountId, boolean isOrg, JSONArray userNames, JSONObject params, boolean flag) throws Exception {
    	ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        
        String tableName = "Mailbox";
        // userNames is converted to a String array for the IN match on CANONICAL_NAME.
        String[] list = JSONUtil.getStringArray(userNames);
        
        /* getting the appropriate criteria for the purpose of selecting */
        Criteria crit = null;
        if ( isOrg ) {
    		crit = new Criteria(Column.getColumn(tableName, "ORG_ID"), accountId, QueryConstants.EQUAL);
    	} else {
    		crit = new Criteria(Column.getColumn(tableName, "SERVER_ID"), accountId, QueryConstants.EQUAL);
    	}
        crit = crit.and(new Criteria(Column.getColumn(tableName, "CANONICAL_NAME"), list, QueryConstants.IN,false));
        
        String licenseType = LicenseManager.getLicenseCode();
        
        if(flag && (licenseType.equals("R") || licenseType.equals("F"))) {
        	String purchasedCount = LicenseUtil.getMailboxLicenseCount();
        	if(!purchasedCount.equalsIgnoreCase("unlimited")) {
	        	Long purchasedUserCount = Long.parseLong(purchasedCount);
	            Long overallManagedUsers = (long) ((params != null && params.has("OVERALL_COUNT")) ? params.getLong("OVERALL_COUNT") : Long.parseLong(LicenseUtil.getManagedMailboxCount(null, isOrg)));
	            Long remaining = purchasedUserCount - overallManagedUsers;
	            Long orgId = ((isOrg) ? ExchangeServerUtil.getOrgID(accountId, null) : accountId);
	            Long totalManagedUsers = (long) ((params != null && params.has("MANAGED_COUNT")) ? params.getLong("MANAGED_COUNT") : Long.parseLong(LicenseUtil.getManagedMailboxCount(orgId, isOrg)));
	            // Only selected mailboxes that are not yet managed count against the license, so
	            // reselecting already managed ones costs nothing.
	            Criteria localCrit = crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"), false, QueryConstants.EQUAL));   
	            Long selectedLength = new Long(CommonUtil.getCount(tableName, localCrit));
	            // Example: purchased 50 with 48 managed gives remaining 2; selecting 5 unmanaged
	            // names is more than 2, so alertcount is |5 - 2| = 3 and the method throws.
	            // Selecting 2 gives 2 - (managed + 2), which is at most 0, so the update proceeds.
	            Long alertcount = (selectedLength - (totalManagedUsers + remaining));
	            if (purchasedUserCount != -1 && (remaining < 0 || selectedLength > remaining)){
	            	alertcount = Math.abs(selectedLength - remaining);
	            }
	            if (purchasedUserCount != -1 && alertcount > 0){
	                   throw new Exception(rb.handleGetObject("o365.admin.license_warning_text_license_count_reached", new String [] {String.valueOf(alertcount)}));
	            }
        	}
        }       
            
        updateManagedUsers(accountId, crit, flag, tableName, true);
    }
    
    /**
     * Builds one page of an organization's servers for the UI, with NAVIGATION details, per-server
     * JSON, and flags saying whether every server on the page is enabled or disabled. A FILTER
     * value other than ALL is parsed as a boolean on ADMIN_ENABLED, and a non-empty SERVER_NAME
     * search adds a name filter.
     */
    public static JSONObject getServerDetails(JSONObject requestDetails){
	     JSONObject serverModel = new JSONObject();
	     JSONArray servers = new JSONArray();
	     try{
	    	 Long organizationId = requestDetails.getLong("ACCOUNT_ID");
	         SelectQuery serverList = new SelectQueryImpl(Table.getTable("Servers"));
	         String[] columnList = {"SERVER_ID","SERVER_NAME", "MAILBOX_COUNT", "STATUS","DELETED","ORG_ID","ADMIN_ENABLED"};
	         serverList.addSelectColumns(DBUtil.getSelectColumnList("Servers", columnList));
	         Criteria c = new Criteria(Column.getColumn("Servers", "ORG_ID"), organizationId, QueryConstants.EQUAL);
	         c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
	         if( requestDetails.has("FILTER") && !requestDetails.optString("FILTER", null).equalsIgnoreCase("ALL")) {
            	  c = c.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), Boolean.parseBoolean(requestDetails.getString("FILTER")), QueryConstants.EQUAL));
              }
             int recPerPage = Integer.parseInt(CommonUtil.getSymParameter("RANGE"));
             int pageNav = 1;
             int startCount = 0;
             int endCount = 0;
             JSONObject navig = requestDetails.has("NAVIGATION_DETAILS") ? requestDetails.getJSONObject("NAVIGATION_DETAILS") : null;
             if(navig != null) {
            	if(navig.has("RECORDS_PER_PAGE") && (navig.get("RECORDS_PER_PAGE")!= null)){
             	    recPerPage = navig.getInt("RECORDS_PER_PAGE");
                    // A page size sent by the client is saved as the RANGE parameter, so later
                    // calls without one reuse it.
                    CommonUtil.updateSymParameter("RANGE", String.valueOf(recPerPage));
                }
        	 	else {
            	    recPerPage = Integer.parseInt(CommonUtil.getSymParameter("RANGE"));
                    navig.put("RECORDS_PER_PAGE",recPerPage);
         	    }	
        	 	recPerPage = navig.has("RECORDS_PER_PAGE") ? Integer.parseInt(navig.optString("RECORDS_PER_PAGE", null)) : Integer.parseInt(CommonUtil.getSymParameter("RANGE"));
                pageNav =  navig.has("PAGE_NAVIGATION") ? Integer.parseInt(navig.optString("PAGE_NAVIGATION", null)) : 1;
                
                if(navig.has("SEARCH_QUERY")) {
                	JSONObject searchQuery = navig.getJSONObject("SEARCH_QUERY");
                	if(searchQuery.has("SERVER_NAME") && !searchQuery.optString("SERVER_NAME", null).equalsIgnoreCase("")) {
                		 c = c.and(new Criteria(Column.getColumn("Servers", "SERVER_NAME"), searchQuery.optString("SERVER_NAME", null), 12, false));
                	}
                }
             }
             // The total is counted with the same criteria as the page query, so the page
             // arithmetic below matches the rows fetched.
             int totalCount = CommonUtil.getCount("Servers", c);
             // recPerPage 0 makes this division throw ArithmeticException, which the outer catch
             // turns into an empty or partial serverModel.
             int maxPageNav =  totalCount/recPerPage;
             // A page of -1 or a page past the end is moved to the last page. Example: 23 servers
             // at 10 per page gives maxPageNav 2; asking for page 5 gives page 3, because 23 % 10
             // is not 0.
             if( (pageNav == -1) || (pageNav > maxPageNav) ) {
             	if((totalCount%recPerPage)==0) {
 					pageNav = maxPageNav; 
 				} else {
 					pageNav = maxPageNav+1;
 				}
             }
             // The start is one-based: page 3 at 10 per page gives 1 + 30 - 10 = 21.
             startCount =1+ (recPerPage*pageNav)-recPerPage;
             serverList.setRange(new Range(startCount, recPerPage));
             SortColumn sortcolumn = new SortColumn(Column.getColumn("Servers", "SERVER_NAME"), false);
             serverList.addSortColumn(sortcolumn);
			 serverList.setCriteria(c);
			 DataObject dataObject = CommonUtil.getPersistence().get(serverList);
			 // Both flags start true and are cleared by the first server that contradicts them, so
			 // an empty page reports both as true.
			 boolean allServersEnabled = true;
			 boolean allServersDisabled = true;
			 Iterator<Row> iterator1 = dataObject.getRows("Servers",c);
	          while (iterator1.hasNext()) {
	            	 JSONObject serverDetails = new JSONObject();
	            	 Row serverRow = iterator1.next();
	                 serverDetails = getServerDetails(serverRow);
	                 if(!serverDetails.getBoolean("adminStatus") && allServersEnabled) {
	                	 allServersEnabled = false;
	                 }
	                 if(serverDetails.getBoolean("adminStatus") && allServersDisabled) {
	                 	allServersDisabled = false;
	                 }
	                 servers.put(serverDetails);
	                 endCount++;
	         }
	          JSONObject navigation = new JSONObject();
              navigation.put("START_COUNT", totalCount < 1 ? 0 : startCount);
              // END_COUNT is the offset of the page plus the rows returned; for example, page 3
              // with 3 rows gives 20 + 3 = 23.
              navigation.put("END_COUNT", totalCount < 1 ? 0 : ((recPerPage*pageNav)-recPerPage)+endCount);
              navigation.put("TOTAL_COUNT", totalCount);
              navigation.put("RECORDS_PER_PAGE", recPerPage);
              navigation.put("PAGE_NAVIGATION", pageNav);
              serverModel.put("NAVIGATION", navigation);
              serverModel.put("IS_ALL_ENABLED",allServersEnabled);
              serverModel.put("IS_ALL_DISABLED", allServersDisabled);
              serverModel.put("SERVERS", servers);
	     }
	     catch(Exception e){
	            e.printStackTrace();
	     }
	     return serverModel;
    }
    
    /**
     * Converts one Servers row to the JSON used by the paged listing: the same fields as the
     * map-based getServerDetails plus serverClass, which is icn-okay when ADMIN_ENABLED is true
     * and icn-cancel otherwise. A null STATUS or ADMIN_ENABLED throws, and the map is returned as
     * filled so far.
     */
    public static JSONObject getServerDetails(Row serverRow){
    	JSONObject serverMap = new JSONObject();
    	ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
    	try {
    		serverMap.put("ServerId", serverRow.get("SERVER_ID"));
            serverMap.put("ServerName",serverRow.get("SERVER_NAME"));
            Criteria c = new Criteria(Column.getColumn("Mailbox", "DELETED"), false, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverRow.get("SERVER_ID"), QueryConstants.EQUAL));
            serverMap.put("MailboxCount", CommonUtil.getCount("Mailbox", c));
            c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, QueryConstants.EQUAL));
            int ManagedMailboxCount = CommonUtil.getCount("Mailbox", c);
            String status = (String) serverRow.get("STATUS");
            if (status.equalsIgnoreCase("Processing")) {
                serverMap.put("Disable", "disabled");
                String statusKey = new String("erp.admin.licenseMgmt.server_status_text_" + serverRow.get("STATUS"));
                serverMap.put("ManagedMailboxCount", resourceBundle.getString(statusKey));
            } else {
                serverMap.put("Disable", "");
                if (ManagedMailboxCount == -1) {
                    serverMap.put("ManagedMailboxCount", 0);
                } else {
                    serverMap.put("ManagedMailboxCount", ManagedMailboxCount);
                }
            }
            serverMap.put("adminStatus", (Object) (Boolean) serverRow.get("ADMIN_ENABLED"));
            String serverClass = "icn-cancel";
            if((Boolean) serverRow.get("ADMIN_ENABLED")) {
            	serverClass = "icn-okay";
            }
            serverMap.put("serverClass", serverClass);
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	return serverMap;
    }
    
    public static JSONObject getAccountUsers(Long accountId, JSONObject reqDetails ) {
    	return getAccountUsers(accountId, reqDetails, "Mailbox");
    }
    
	/**
	 * Returns one page of a server's non-deleted mailboxes (accountId is matched against
	 * SERVER_ID), with navigation details and the count of managed mailboxes. The counts are
	 * recomputed whenever a managed filter, search or recipient search is present, or the client
	 * sent no cached count; otherwise the client's SELECTED_COUNT and TOTAL_COUNT are reused.
	 */
	public static JSONObject getAccountUsers(Long accountId, JSONObject reqDetails, String tableName) {
		JSONObject dataModel = null ;
		JSONArray users = null;
		DataSet dataSet = null;
		Connection connection = null;
		JSONObject columnObject = null;
		try {
			JSONObject navigation = reqDetails.has("NAVIGATION_DETAILS") ? reqDetails.getJSONObject("NAVIGATION_DETAILS") : null;
			Criteria crit = new Criteria(Column.getColumn(tableName, "SERVER_ID"), accountId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(tableName, "DELETED"), false, QueryConstants.EQUAL));
			int recPerPage = Integer.parseInt(CommonUtil.getSymParameter("RANGE"));
            int pageNav = 1;
            int startCount = 0;
            int endCount = 0;
            int selectedCount;
            int totalUsers;
            if(navigation != null) {
            	 recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", null)) : Integer.parseInt(CommonUtil.getSymParameter("RANGE"));
                 // org.json's isNull is true for a missing key as well as for an explicit null, so
                 // either case starts at page 1.
                 pageNav = (!navigation.isNull("PAGE_NAVIGATION" )) ? Integer.parseInt(navigation.optString("PAGE_NAVIGATION", null)) : 1;
                 if(navigation.has("SEARCH_QUERY")) {
                	JSONObject searchQuery = navigation.getJSONObject("SEARCH_QUERY");
                 	if(searchQuery.has("MAILBOX_DISPLAY_NAME") && !searchQuery.optString("MAILBOX_DISPLAY_NAME").equalsIgnoreCase("")) {
                 		crit = crit.and(new Criteria(Column.getColumn(tableName, "MAILBOX_DISPLAY_NAME"), searchQuery.optString("MAILBOX_DISPLAY_NAME"), 12, false));
                 	}
                 	if(searchQuery.has("CANONICAL_NAME") && !searchQuery.optString("CANONICAL_NAME").equalsIgnoreCase("")) {
                 		crit = crit.and(new Criteria(Column.getColumn(tableName, "CANONICAL_NAME"), searchQuery.optString("CANONICAL_NAME"), 12, false));
                 	}
                 }
                 
                 if(navigation.has("FILTER_BY_MANAGED") && navigation.get("FILTER_BY_MANAGED") != null &&  navigation.get("FILTER_BY_MANAGED") != "") {
            		crit = crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"), Boolean.valueOf(navigation.getBoolean("FILTER_BY_MANAGED")), 0, false));
                 }
                 
                 // selectedCount is computed before the FILTER_CONTAINER criteria is added below,
                 // so it ignores that filter while totalUsers includes it.
                 if(navigation.has("FILTER_BY_MANAGED") || navigation.has("SEARCH_QUERY") || navigation.has("SEARCH_RECPIENT") || !navigation.has("SELECTED_COUNT"))
                 {
                     Criteria countCriteria = crit;
                     countCriteria = countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
                     selectedCount = CommonUtil.getCount(tableName, countCriteria);
                 }
                 else {
                     selectedCount = navigation.getInt("SELECTED_COUNT"); 
                 }
                 if(reqDetails.optBoolean("FILTER_ENABLED", false)){
                     JSONArray filter = reqDetails.optJSONArray("FILTER_CONTAINER");
                     // getCriteria returns null for an empty filter array or when it fails at the
                     // first entry, in which case the criteria is left unchanged.
                     Criteria filterCrit = getCriteria(filter);
                     crit = ((filterCrit != null) ? crit.and(filterCrit) : crit);
                 }
                 if(navigation.has("FILTER_BY_MANAGED") || navigation.has("SEARCH_QUERY") || navigation.has("SEARCH_RECPIENT") || !navigation.has("TOTAL_COUNT"))
                 {
                     totalUsers = CommonUtil.getCount(tableName, crit);
                 }
                 else {
                     totalUsers = Integer.parseInt(navigation.getString("TOTAL_COUNT")); 
                 } 
            }
            else {
            	totalUsers = CommonUtil.getCount(tableName, crit);
            	Criteria countCriteria = crit;
                countCriteria = countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
                selectedCount = CommonUtil.getCount(tableName, countCriteria);
            }
            // The page clamping here follows the same rules as the server listing: -1 or a page
            // past the end moves to the last page.
            int maxPageNav =  totalUsers/recPerPage;
            if( (pageNav == -1) || (pageNav > maxPageNav) ) {
            	if((totalUsers % recPerPage) == 0) {
					pageNav = maxPageNav; 
				} else {
					pageNav = maxPageNav+1;
				} 
            }
            startCount =1+ (recPerPage*pageNav)-recPerPage;
 			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.setRange(new Range(startCount,recPerPage));
			String[] columnList = {"MAILBOX_ID","MAILBOX_DISPLAY_NAME","CANONICAL_NAME","MANAGED", "DELETED","SERVER_ID"};
			query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
			SortColumn sortcolumn = new SortColumn(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"), false);
			query.addSortColumn(sortcolumn);
			query.setCriteria(crit);
			dataModel = new JSONObject();
			RelationalAPI  relationalAPI  = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query,connection);
            users = new JSONArray();
            // The DataSet is read row by row over a raw connection rather than loaded into a
            // DataObject; the connection and DataSet are closed in finally.
            if(dataSet.next()){
               do{
                    JSONObject usersDetails = new JSONObject();
                    usersDetails.put("MAILBOX_ID",(Object)dataSet.getValue("MAILBOX_ID"));
                    usersDetails.put("MAILBOX_DISPLAY_NAME",(Object)dataSet.getValue("MAILBOX_DISPLAY_NAME"));
                    usersDetails.put("CANONICAL_NAME", (Object)dataSet.getValue("CANONICAL_NAME"));
                    usersDetails.put("MANAGED", (Object)dataSet.getValue("MANAGED"));
                    // CURRENTLY_MANAGED repeats MANAGED so that the client can compare its edited
                    // MANAGED value against the value stored when the page was loaded.
                    usersDetails.put("CURRENTLY_MANAGED", (Object)dataSet.getValue("MANAGED"));
                    usersDetails.put("SERVER_ID", (Object)dataSet.getValue("SERVER_ID"));
            	    users.put(usersDetails);
            	    endCount++;
           	  }while(dataSet.next());
            // MAILBOXES is added only when the page has at least one row, so clients must handle a
            // missing key.
            dataModel.put("MAILBOXES", users);
            }
            dataModel.put("COLUMN_DETAILS",LicenseUtil.getColumnParams(true));
            if(navigation == null) {
            	navigation = new JSONObject();
            }
            navigation.put("START_COUNT", endCount > 0 ? startCount : 0);
            navigation.put("END_COUNT",  endCount > 0 ? startCount + endCount - 1 : 0);
            // When the page is empty, TOTAL_COUNT is reported as 0 even if totalUsers is greater
            // than 0.
            navigation.put("TOTAL_COUNT", endCount > 0 ? totalUsers : 0);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            dataModel.put("NAVIGATION", navigation);
            dataModel.put("TABLE_NAME", tableName);
            dataModel.put("MANAGED_USERS", selectedCount);
		}catch(Exception e) {
			 e.printStackTrace(); 
		}
		finally {
			com.calvodex.o365.server.db.DBUtil.safeClose(connection, dataSet);
		}
		return dataModel;
	}
	
	/**
	 * For each server in scope (all of the organization's servers, or the single given id), sets
	 * ADMIN_ENABLED true when the server has no mailboxes or at least one managed mailbox;
	 * otherwise the flag is left as it is, and the row is written back either way.
	 */
	public static void setEnabled(Long accountId, boolean isOrg) throws Exception {
		ArrayList<Long> serverIds = new ArrayList<Long>();
		if(isOrg) {
			serverIds = getServerIds(accountId);
		}
		else {
			serverIds.add(accountId);
		}
		DataObject dataObject = null;
		for(Long Id : serverIds) {
			Criteria c = new Criteria(Column.getColumn("Mailbox", "DELETED"), false, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), Id, QueryConstants.EQUAL));
			int totalCount = CommonUtil.getCount("Mailbox", c);
			// With no mailboxes the criteria is not narrowed, so count is also 0 and the
			// totalCount test alone enables the server.
			if(totalCount != 0) {
				c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, QueryConstants.EQUAL));
			}
			int count = CommonUtil.getCount("Mailbox", c);
			c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), Id, QueryConstants.EQUAL);
			dataObject = CommonUtil.getPersistence().get("Servers", c);
			// If the server id has no Servers row, getFirstRow yields no row, and the exception
			// propagates to the caller through the declared throws.
			Row row = dataObject.getFirstRow("Servers");
			if(totalCount == 0 || count > 0) {
				row.set("ADMIN_ENABLED", true);
			}
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		}
	}
	
	/**
	 * Filters the server DataObject returned by ExchangeServerUtil in memory instead of querying;
	 * a null orgId returns every non-deleted server. An error or a null DataObject returns an
	 * empty list.
	 */
	public static ArrayList<Long> getServerIds(Long orgId) {
		ArrayList<Long> serverIdList = new ArrayList<Long>();

		try {
			Criteria serverCri = new Criteria(Column.getColumn("Servers", "DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL);
			if (orgId != null) {
				serverCri = serverCri.and(new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL));
			}
			DataObject server = ExchangeServerUtil.getServerDataObject();

			if (server != null) {
				Iterator<Row> serversIterator = server.getRows("Servers", serverCri);
				while (serversIterator.hasNext()) {
					Row serverRow = serversIterator.next();
					Long serverId = (Long) serverRow.get("SERVER_ID");
					serverIdList.add(serverId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return serverIdList;
	}
    
    /**
     * Produces the same maps as the ResourceBundle-based getServerDetails, with identical
     * criteria, ordering, range start of fromIndex + 1 and per-server counts.
     */
    public static List<Map<String, Object>> getServerDetails1(ResourceBundle resourceBundle,Long organizationId, String searchPattern, int fromIndex, int rangeValue){
        List<Map<String, Object>> serverDetails = new ArrayList<Map<String, Object>>();
        try{
                SelectQuery serverList = new SelectQueryImpl(Table.getTable("Servers"));
                String[] columnList = {"SERVER_ID","SERVER_NAME", "MAILBOX_COUNT", "STATUS","DELETED","ORG_ID","ADMIN_ENABLED"};
                serverList.addSelectColumns(DBUtil.getSelectColumnList("Servers", columnList));
                Criteria c = new Criteria(Column.getColumn("Servers", "ORG_ID"), organizationId, QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
                if(searchPattern != null)
                    c = c.and(new Criteria(Column.getColumn("Servers", "SERVER_NAME"), searchPattern, 12,
                            false));
                SortColumn sortAdminStatuscolumn = new SortColumn(Column.getColumn("Servers", "ADMIN_ENABLED"), false);
                SortColumn sortcolumn = new SortColumn(Column.getColumn("Servers", "SERVER_NAME"), false);
                List<SortColumn> sortColumns = new ArrayList<>();
                sortColumns.add(sortAdminStatuscolumn);
                sortColumns.add(sortcolumn);
                serverList.addSortColumns(sortColumns);
                serverList.setCriteria(c);
                Range range = new Range(fromIndex + 1, rangeValue);
                serverList.setRange(range);
                DataObject dataObject = CommonUtil.getPersistence().get(serverList);
                Iterator<Row> iterator1 = dataObject.getRows("Servers", c);
                while (iterator1.hasNext()) {
                Map<String, Object> serverMap = new HashMap<String,Object>();
                Row serverRow = iterator1.next();
                serverMap.put("ServerId", serverRow.get("SERVER_ID"));
                serverMap.put("ServerName", serverRow.get("SERVER_NAME"));

                c = new Criteria(Column.getColumn("Mailbox", "DELETED"), false, QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverRow.get("SERVER_ID"), QueryConstants.EQUAL));
                serverMap.put("MailboxCount", CommonUtil.getCount("Mailbox",c));
                c = c.and(new Criteria(Column.getColumn("Mailbox","MANAGED"),true,QueryConstants.EQUAL));
                int ManagedMailboxCount = CommonUtil.getCount("Mailbox",c);
                String status = (String) serverRow.get("STATUS");
                if (status.equalsIgnoreCase("Processing")) {
                    serverMap.put("Disable", "disabled");
                    String statusKey = new String("erp.admin.licenseMgmt.server_status_text_"+serverRow.get("STATUS"));
                    serverMap.put("ManagedMailboxCount", resourceBundle.getString(statusKey));
                }else{
                        serverMap.put("Disable", "");
                    if(ManagedMailboxCount == -1){
                            serverMap.put("ManagedMailboxCount",0);
                    }else{
                            serverMap.put("ManagedMailboxCount",ManagedMailboxCount);
                    }
                }
                serverMap.put("adminStatus",  serverRow.get("ADMIN_ENABLED"));
                serverDetails.add(serverMap);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return serverDetails;
    }
    
    /**
     * Folds the filter JSON objects left to right into one criteria, with no grouping: the first
     * sets c, and each later one is ANDed when FILTER_CONDITION is 0 or missing, and ORed
     * otherwise. Example: A, then B with OR, then C with AND gives ((A or B) and C). An empty
     * array returns null; an error returns what was built so far.
     */
    private static Criteria getCriteria(JSONArray filterContainer) {
    	Criteria c = null;
    	try {	
   		 	for(int j=0;j<filterContainer.length();j++){
                JSONObject filter = filterContainer.getJSONObject(j);
                Column column = Column.getColumn(filter.optString("TABLE_NAME", null), filter.optString("COLUMN_NAME", null));
                Object filterValue = filter.has("FILTER_VALUE") ? filter.get("FILTER_VALUE") : null;
                // QUERY_CONSTANT is read with getInt, so an entry without it throws and ends the
                // fold at that point.
                int filterType = filter.getInt("QUERY_CONSTANT");
                if(filterType == 16) { // For 'Is empty' condition
                	filterValue = new String[]{"", null, "-"};
                	filterType = 8; // Assigning IN operator
                }
                else if(filterType == 17) { // For 'Is not empty' condition
                	filterValue = new String[]{"", null, "-"};
                	filterType = 9; // Assigning NOT IN operator
                }
                else if("DATETIME".equalsIgnoreCase(column.getDataType()) && (filter.has("START_DATE") || filter.has("END_DATE"))){
		   			filterValue = new Date[] { TimeZoneHandler.getUTCDate(filter.optLong("START_DATE")), TimeZoneHandler.getUTCDate(filter.optLong("END_DATE")) };
		   		}
	   		 	else if(filter.optString("COLUMN_TYPE", null).equalsIgnoreCase("5")) {
		   			JSONArray groupIds = filter.getJSONArray("SELECTED_OBJECTS");
		   			ArrayList arr = new ArrayList();
		   			for(int i=0;i<groupIds.length();i++) {
		   				arr.add(groupIds.getJSONObject(i).optString("SERVER_VALUE", null));
		   			}
		   			filterValue = arr.toArray();
		   		}
	   		 	else if((filterValue != null) && (filterType == QueryConstants.IN || filterType == QueryConstants.NOT_IN)) {
	   		 		if(filter.optString("COLUMN_TYPE", null).equalsIgnoreCase("10")) { // Multi select
		   				JSONArray selectedValues = new JSONArray(String.valueOf(filterValue));
		   				ArrayList arrayList = new ArrayList();
				   		for(int i=0;i<selectedValues.length();i++) {
				   			arrayList.add(selectedValues.get(i).toString());
				   		}
		   				filterValue = arrayList.toArray(); 
		   			} else {
		   				// Other IN or NOT IN values are split on commas; for example "a,b" becomes
		   				// {"a","b"}.
		   				String[] values = filterValue.toString().split(",");
			        	filterValue = values;
		   			}			        	
			    }
	   		 	else if((filterValue != null) && (filterType == 2 || filterType == 3)) {
		   			// For filter types 2 and 3 the value is wrapped in asterisks; for example
		   			// "sales" becomes "*sales*".
		   			filterValue = "*" + filterValue.toString() + "*";
		   		}
                if(j == 0){
		   		    if(filter.optString("COLUMN_TYPE", null).equalsIgnoreCase("5")) {
		   		    	// For COLUMN_TYPE "5", the Departments and PrivateStores tables use the
		   		    	// collected values through FilterUtil.getCriteria, while other tables are
		   		    	// matched through FilterUtil.getMemberOfCriteria on SELECTED_OBJECTS.
		   		    	if(filter.optString("TABLE_NAME").equalsIgnoreCase("Departments") || filter.optString("TABLE_NAME").equalsIgnoreCase("PrivateStores")) {
		   		    		c = FilterUtil.getCriteria(filterValue, filter.optString("COLUMN_NAME", null), filterType, filter);
		   		    	} else {
		   		    		c = FilterUtil.getMemberOfCriteria(filter.getJSONArray("SELECTED_OBJECTS"), filterType);
		   		    	}
		   		 	}
		   		    else {
		   		    	c = FilterUtil.getCriteria(filterValue, filter.optString("COLUMN_NAME", null), filterType, filter);
		   		    }
         		}
                else {
                	Criteria c2 = null;
                	if(filter.optString("COLUMN_TYPE", null).equalsIgnoreCase("5")) {
        		   	   	if(filter.optString("TABLE_NAME").equalsIgnoreCase("Departments") || filter.optString("TABLE_NAME").equalsIgnoreCase("PrivateStores")) {
        		   	   		c2 = FilterUtil.getCriteria(filterValue, filter.optString("COLUMN_NAME", null), filterType, filter);
        		   	   	} else {
        		   	   		c2 = FilterUtil.getMemberOfCriteria(filter.getJSONArray("SELECTED_OBJECTS"), filterType);
        		   	   	}
         		 	}
                	else {
                		c2 = FilterUtil.getCriteria(filterValue, filter.optString("COLUMN_NAME", null), filterType, filter);
        		   	}
                	// optLong returns 0 when FILTER_CONDITION is absent, so a missing condition
                	// means AND.
                	if(filter.optLong("FILTER_CONDITION") == 0){
		   			  c = c.and(c2);
		   			}
		   		    else {
		   				c = c.or(c2);
		   			}
                }
   		 	}
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
    	return c;
    }


    /**
     * Removes a user's favourite reports that point to reports outside the categories their
     * actions allow. It collects the allowed REPORT_IDs, finds favourite parameters named reportId
     * whose value is not among them, and deletes the matching ADSMyFavReports rows.
     */
    public static void clearMyReports(ERPAuthObject authObject) throws Exception {


        ArrayList<Long> actionList = authObject.getUserActions();
        ArrayList<String> reportIds = new ArrayList<>() ;
        ArrayList<Long> favreportIds = new ArrayList<>() ;

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Reports"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        // The join condition itself carries the ACTION_ID IN filter, so the select sets no
        // separate criteria.
        Criteria c = new Criteria(Column.getColumn("Reports","REPORT_CATEGORY_ID"),Column.getColumn("ReportCategories","REPORT_CATEGORY_ID"),0);
        c = c.and(new Criteria(Column.getColumn("ReportCategories","ACTION_ID"),actionList.toArray(),QueryConstants.IN));
        Join join1 = new Join("Reports","ReportCategories",c,Join.INNER_JOIN);
        selectQuery.addJoin(join1);
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        for(Iterator iterator = dataObject.getRows("Reports"); iterator.hasNext();){
            Row row = (Row) iterator.next();
            // Ids are kept as strings so they can be compared with the text values in PARAM_VALUE.
            reportIds.add(Long.toString((Long) row.get("REPORT_ID")));

        }

        selectQuery = new SelectQueryImpl(Table.getTable("ADSMyFavReportParams"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        c = new Criteria(Column.getColumn("ADSMyFavReportParams","PARAM_NAME"),"reportId",QueryConstants.EQUAL,false);
        // NOT_IN against the allowed ids picks only favourites that point to reports outside the
        // user's categories.
        c = c.and(new Criteria(Column.getColumn("ADSMyFavReportParams","PARAM_VALUE"),reportIds.toArray(),QueryConstants.NOT_IN));
        selectQuery.setCriteria(c);
        dataObject = CommonUtil.getPersistence().get(selectQuery);

        for(Iterator iterator = dataObject.getRows("ADSMyFavReportParams"); iterator.hasNext();){
            Row row = (Row) iterator.next();
            favreportIds.add((Long)row.get("FAV_REP_ID"));
        }

        c = new Criteria(Column.getColumn("ADSMyFavReports","FAV_REP_ID"), favreportIds.toArray(),QueryConstants.IN);
        // The delete runs through getPersistenceLite with the FAV_REP_ID criteria rather than
        // through a fetched DataObject.
        CommonUtil.getPersistenceLite().delete(c);

    }

    /**
     * A variant of isFieldPresent with caller-supplied templates: it returns true as soon as one
     * header column matches any template, ignoring case, and false on any error.
     */
    public static boolean isFieldPresent(String licensePath, String[] templateNames){
        boolean isPresent = false;
        try{
            String splitBy = ",";
            BufferedReader br = new BufferedReader(new FileReader(SecurityFileUtil.getFile(licensePath, CommonUtil.getWhiteListedPaths())));
            String line = br.readLine();
            String[] colNames = line.split(splitBy);
            int k = 0;
            for (int i = 0; i < colNames.length; i++) {
                for (int j = 0; j < templateNames.length; j++) {
                    if (colNames[i].equalsIgnoreCase(templateNames[j])) {
                        isPresent = true;
                        break;
                    }
                }
                if (isPresent) { return isPresent; }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return isPresent;
    }


    /**
     * A variant of getMbxNames with caller-supplied templates. indexArray still has three slots,
     * so more than three matching header columns throws, and each row checks only those three
     * positions in header order.
     */
    public static ArrayList<String> getMbxNames(String licensePath,String[] templateNames) throws Exception{
        ArrayList<String> mbxList = new ArrayList<>();
        try{
            String splitBy = ",";
            BufferedReader br = new BufferedReader(new FileReader(SecurityFileUtil.getFile(licensePath, CommonUtil.getWhiteListedPaths())));
            String line = br.readLine();
            String[] colNames = line.split(splitBy);
            int templateLength = templateNames.length;
            int[] indexArray = { -1, -1, -1};
            int k = 0;
            for(int i = 0; i < colNames.length; i++){
                for(int j = 0; j < templateLength; j++){
                    if(colNames[i].equalsIgnoreCase(templateNames[j])){
                        // Each matching header column takes the next slot, so the positions follow
                        // the CSV's column order and not the order of templateNames.
                        indexArray[k++] = i;
                    }
                }
            }
            line = br.readLine();
            while (line != null) {
                line = escapeStrings(line);
                String[] b = line.split(splitBy);
                k = 0;
                // For each row the first of the recorded columns that holds a non-empty value
                // provides the name, so a row contributes at most one entry.
                while(k < 3){
                    if(indexArray[k] != -1 && indexArray[k] < b.length && b[indexArray[k]] != null && !(b[indexArray[k]].isEmpty())){
                        String str = b[indexArray[k]];
                        str = unEscapeSpclChars(str);
                        str = str.replaceAll("'","''");
                        mbxList.add(str.toLowerCase());
                        break;
                    }
                    k++;
                }
                line = br.readLine();
            }
            br.close();
            return mbxList;
        }
        catch(Exception ex){
            ex.printStackTrace();
            throw ex;
        }
    }


}
