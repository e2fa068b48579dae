/*
 * Keeps the MANAGED flag on Mailbox rows and the STATUS of Servers rows in line with the mailbox
 * license count. Most writes to mailbox flags go through manageCacheMbxTable, which sets MANAGED
 * on every Mailbox row of a loaded DataObject and persists it. The flows in updateManagedMailbox,
 * upgradeLicense, applyNewLicense and updateServerStatus first unmanage a set of mailboxes and
 * then manage a chosen subset, in that order. They then set or recompute server STATUS, clear the
 * LICENSE_COUNT_REACHED status message and record LICENSE_UPDATED. Many methods catch exceptions
 * and print them, returning whatever was built so far.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.status.StatusMessageHandler;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.datacollection.eventlog.ServerType;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class MBXLicenseUtil {

	/**
	 * Counts managed, non-deleted mailboxes; a null serverId counts across every server. An
	 * exception while building the criteria is only printed, and the count is still run with
	 * whatever criteria exist.
	 */
	public static long getManagedMailboxCount(Long serverId) {
		Criteria c = null;
		try {
			c = new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, 0);
			c = c.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, 0));
			if(serverId != null)
			{
				c = c.and(new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverId, 0));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return CommonUtil.getCount("Mailbox", c);
	}

	/**
	 * Counts non-deleted servers of one organization; the name condition is added only when
	 * searchPattern is non-null.
	 */
	public static int getServerCount(Long organizationId, String searchPattern){
		Criteria c = null;
		try {
			c = new Criteria(Column.getColumn("Servers", "ORG_ID"), organizationId, 0);
			c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, 0));
			if(searchPattern != null)
			{
				c = c.and(new Criteria(Column.getColumn("Servers", "SERVER_NAME"), searchPattern, 12, false));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return CommonUtil.getCount("Servers", c);
	}

	/**
	 * Builds one page of server rows for display, each with total, managed and admin-enabled data.
	 * The same filter is used here and in getServerCount, so a page and its total agree.
	 */
	public static List<Map<String, Object>> getServerDetails(ResourceBundle resourceBundle, Long organizationId, String searchPattern, int fromIndex, int rangeValue) {

		List<Map<String, Object>> serverDetails = new ArrayList<Map<String, Object>>();
		try {
			SelectQuery serverList = new SelectQueryImpl(Table.getTable("Servers"));
			String[] columnList = { "SERVER_ID", "SERVER_NAME", "MAILBOX_COUNT", "STATUS", "DELETED", "ORG_ID", "ADMIN_ENABLED" };
			serverList.addSelectColumns(DBUtil.getSelectColumnList("Servers", columnList));
			Criteria c = new Criteria(Column.getColumn("Servers", "ORG_ID"),
					organizationId, 0);
			c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, 0));
			if(searchPattern != null)
			{
				c = c.and(new Criteria(Column.getColumn("Servers", "SERVER_NAME"), searchPattern, 12, false));
			}
			SortColumn sortcolumn = new SortColumn(Column.getColumn("Servers", "SERVER_NAME"), false);
			serverList.addSortColumn(sortcolumn);
			serverList.setCriteria(c);
			// The range starts one past fromIndex and holds rangeValue rows, e.g. fromIndex 20 and
			// rangeValue 10 ask for ten rows starting at 21.
			Range range = new Range(fromIndex + 1, rangeValue);
			serverList.setRange(range);
			DataObject dataObject = CommonUtil.getPersistence().get(serverList);
			Iterator<Row> iterator1 = dataObject.getRows("Servers", c);
			while(iterator1.hasNext()) {
				Map<String, Object> serverMap = new HashMap<String, Object>();
				Row serverRow = iterator1.next();
				serverMap.put("ServerId",serverRow.get("SERVER_ID"));
				serverMap.put("ServerName",serverRow.get("SERVER_NAME"));
				// c is rebuilt for each server: first it counts all non-deleted mailboxes of that
				// server, then the MANAGED condition narrows it to the managed count.
				c = new Criteria(Column.getColumn("Mailbox", "DELETED"), false, 0);
				c = c.and(new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverRow.get("SERVER_ID"), 0));
				serverMap.put("MailboxCount", CommonUtil.getCount("Mailbox", c));
				c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, 0));
				int ManagedMailboxCount = CommonUtil.getCount("Mailbox", c);
				String status = (String)serverRow.get("STATUS");
				// A server in Processing is shown disabled, and its managed count is replaced by
				// localized text whose key ends with the status, e.g.
				// erp.admin.licenseMgmt.server_status_text_Processing.
				if(status.equalsIgnoreCase("Processing")) {
					serverMap.put("Disable", "disabled");
					String statusKey = new String("erp.admin.licenseMgmt.server_status_text_"+serverRow.get("STATUS"));
					serverMap.put("ManagedMailboxCount", resourceBundle.getString(statusKey));
				} else {
					serverMap.put("Disable", "");
					// A count of -1 from CommonUtil.getCount is shown as 0.
					if(ManagedMailboxCount == -1){
						serverMap.put("ManagedMailboxCount", 0);
					} else {
						serverMap.put("ManagedMailboxCount", ManagedMailboxCount);
					}
				}
				serverMap.put("adminStatus", serverRow.get("ADMIN_ENABLED"));
				serverDetails.add(serverMap);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();	
		}
		return serverDetails;
	}

	/**
	 * params is a JSON object whose keys are the mailbox ids to manage on serverId. A null params
	 * unmanages every mailbox of the server instead. The returned object is the parsed params plus
	 * statusMessage.
	 */
	public static JSONObject updateManagedMailbox(String params, Long serverId)
	{
		EmpUtil.emplog(2, "updateManagedMailbox method begin");
		JSONObject json = new JSONObject();
		String status = null;
		String serverStaus = null;
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		UpdateQuery updateQuery = new UpdateQueryImpl("Servers");
		// These criteria cover the server's non-deleted mailboxes and serve both the reset and,
		// once narrowed by id, the selection.
		Criteria c = new Criteria(Column.getColumn("Mailbox", "DELETED"), false, 0);
		c = c.and(new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverId, 0));
		try
		{
			if(params != null)
			{
				json = new JSONObject(params);
				String licenseType = LicenseUtil.getLicenseType();
				// Only for these license types, or when the license is invalid, is the request
				// checked against the quota. Example: 100 licenses with 90 managed in total leaves
				// 10. If this server has 5 managed and 20 keys are sent, alertcount is 20 - (5 +
				// 10) = 5, so a warning with 5 is returned and nothing changes. The server's own
				// managed mailboxes count as free because they are unmanaged first.
				if(licenseType.equals("R") || licenseType.equals("F") ||  !LicenseUtil.isLicenseValid()){
					Long remaining = Long.parseLong(LicenseUtil.getMailboxLicenseCount()) - getManagedMailboxCount(null);
					Long alertcount = json.length() - (getManagedMailboxCount(serverId) + remaining);
					if(alertcount > 0)
					{
						status = MessageFormat.format(rb.getString("erp.common.license_warning_text_license_count_reached"), alertcount);
						json.put("statusMessage", status);
						EmpUtil.emplog(2, "updateManagedMailbox: "+status);
						EmpUtil.emplog(2, "updateManagedMailbox method ends");
						return json;
					}
				}
				// Every mailbox of the server is unmanaged before the selected ones are managed.
				// Reversing the two calls would unmanage the selection.
				manageCacheMbxTable(CommonUtil.getPersistence().get("Mailbox", c), false);
				// At this point json holds only the requested ids, because statusMessage is added
				// later, so json.length() is the id count.
				String[] mailboxId = new String[json.length()];
				int i=0;
				Iterator it = json.keys();
				while(it.hasNext())
				{
					mailboxId[i++] = (String)it.next();

				}
				// Narrows c to the requested ids. The keys are kept as strings.
				c = c.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), mailboxId, 8));
				manageCacheMbxTable(CommonUtil.getPersistence().get("Mailbox", c), true);
				serverStaus = "Managed";
			}
			else {
				manageCacheMbxTable(CommonUtil.getPersistence().get("Mailbox", c), false);
				// With no selection, hub or CAS servers stay Managed even though all their
				// mailboxes are now unmanaged.
				boolean isHubOrCasServer = ExchangeServerUtil.isHubOrCasServer(serverId);
				if(  !isHubOrCasServer ) {
					serverStaus = "UnManaged";
				}
				else {
					serverStaus = "Managed";
				}
			}
			EmpUtil.emplog(2, "updateManagedMailbox changing serverStatus as "+serverStaus);
			// Only the STATUS of this one server row is written.
			updateQuery.setUpdateColumn("STATUS", serverStaus);
			updateQuery.setCriteria(new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, 0));
			CommonUtil.getPersistence().update(updateQuery);
			status="Successfully Managed";
			json.put("statusMessage", status);
			// The count-reached message is cleared after every successful change, whatever was
			// selected.
			StatusMessageHandler.updateStatusMessage("LICENSE", "LICENSE_COUNT_REACHED", false, true, new JSONObject());
			LicenseUtil.setLicenseCountMsg("LICENSE_UPDATED");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		EmpUtil.emplog(2, "updateManagedMailbox method ends");
		return json;
	}

	/**
	 * Writes MANAGED directly with one update over every matching Mailbox row. It does not go
	 * through manageCacheMbxTable, and exceptions reach the caller.
	 */
	public static void updateMailboxTable(Criteria c,boolean flag) throws Exception
	{
		UpdateQuery updateQuery = new UpdateQueryImpl("Mailbox");
		updateQuery.setUpdateColumn("MANAGED",flag);
		updateQuery.setCriteria(c);
		CommonUtil.getPersistence().update(updateQuery);
	}

	/**
	 * Returns two parallel arrays: index i in selectedIDs and in selectedValues describes the same
	 * managed mailbox. On an exception the object may lack both keys.
	 */
	public static JSONObject getManagedMailboxs(Long serverId)
	{
		JSONObject json = new JSONObject();
		JSONArray  selectedIDs = new JSONArray();
		JSONArray  selectedValues = new JSONArray();
		try 
		{
			Criteria c = new Criteria(Column.getColumn("Mailbox", "DELETED"), false, 0);
			c = c.and(new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverId, 0));
			c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, 0));
			DataObject mailboxDO = CommonUtil.getPersistence().get("Mailbox", c);
			Iterator<Row> itr = mailboxDO.getRows("Mailbox");
			while(itr.hasNext())
			{
				Row mailboxRow = itr.next();
				selectedIDs.put(mailboxRow.get("MAILBOX_ID"));
				selectedValues.put(mailboxRow.get("MAILBOX_DISPLAY_NAME"));
			}
			json.put("selectedIDs", selectedIDs);
			json.put("selectedValues", selectedValues);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return json;
	}
	/**
	 * @throws Exception 
	 */
	public static void upgradeLicense() throws Exception {

		// Only for these license types are mailboxes re-chosen: all are unmanaged and at most the
		// licensed number of the currently managed ones are managed again. Other types only log.
		// Exceptions are printed, not rethrown.
		try {
			String licenseType = LicenseUtil.getLicenseType();
			String[] columnList = {
					"MAILBOX_ID", "MAILBOX_GUID",
					"MAILBOX_ALIAS_NAME",
					"MAILBOX_DN","MAILBOX_DISPLAY_NAME",
					"LEGACY_EXCHANGE_DN","DOMAIN_ID",
					"PRIVATE_STORE_ID","SERVER_ID",
					"ADMIN_ID","ORG_ID"
			};

			EmpUtil.emplog(2, "upgradeLicense method begin");
			if(licenseType.equals("R") || licenseType.equals("F"))
			{

				// The pattern puts today's date before a literal 00:00:00, so only MailboxDaily
				// rows stored at midnight of today match.
				Calendar currentDate = Calendar.getInstance();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
				String dateNow = formatter.format(currentDate.getTime());


				Table baseTable = Table.getTable("Mailbox");
				Table joinTable = Table.getTable("MailboxDaily");
				SelectQuery query = new SelectQueryImpl(baseTable);
				query.addSelectColumns(DBUtil.getSelectColumnList("Mailbox",columnList));
				String[] mbxDailyColList = {"SIZE","DATE"};
				query.addSelectColumns(DBUtil.getSelectColumnList("MailboxDaily",mbxDailyColList));

				Join join =  new Join(baseTable, joinTable,
						new String[] {"MAILBOX_ID"}, new String[] {"MAILBOX_ID"},
						2); 

				query.addJoin(join);
				Criteria c = new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, 0);
				c = c.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, 0));
				// The join and this date condition keep only mailboxes that have a daily row for
				// today, ordered by that row's SIZE.
				c = c.and(new Criteria(Column.getColumn("MailboxDaily", "DATE"), dateNow, 0));
				query.setCriteria(c);
				//				Depends on Available License 
				Range range = new Range(0, Integer.parseInt(LicenseUtil.getMailboxLicenseCount()));
				query.setRange(range);
				SortColumn sortcolumn = new SortColumn(Column.getColumn("MailboxDaily", "SIZE"), false);
				query.addSortColumn(sortcolumn);
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				// When no mailbox has a row for today, the same managed mailboxes are chosen by
				// MAILBOX_ID instead, under the same cap.
				if(dataObject.size("Mailbox")<=0)
				{
					SelectQuery sq = new SelectQueryImpl(baseTable);
					sq.addSelectColumns(DBUtil.getSelectColumnList("Mailbox",columnList));
					c = new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, 0);
					c = c.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, 0));
					sq.setCriteria(c);
					sq.setRange(range);
					sortcolumn = new SortColumn(Column.getColumn("Mailbox", "MAILBOX_ID"), false);
					sq.addSortColumn(sortcolumn);
					dataObject = CommonUtil.getPersistence().get(sq);
				}
				// All non-deleted mailboxes are unmanaged before the chosen rows are managed. The
				// chosen rows come from the query above, so the reset cannot remove them from the
				// selection.
				manageCacheMbxTable(CommonUtil.getPersistence().get("Mailbox", new Criteria(Column.getColumn("Mailbox", "DELETED"), false, 0)), false);
				manageCacheMbxTable(dataObject, true);
				// Server STATUS is recomputed only after the mailbox flags are persisted, since it
				// reads the managed counts.
				changeServerStatus();
				StatusMessageHandler.updateStatusMessage("LICENSE", "LICENSE_COUNT_REACHED", false, true, new JSONObject());
				LicenseUtil.setLicenseCountMsg("LICENSE_UPDATED");
				// With an audit-enabled license, event log and PowerShell handlers are enabled,
				// called with null arguments.
				if(LicenseUtil.isAuditEnabledLicense()){
					EventLogServerDBHandler.enable(null, null);
					PowerShellServerDBHandler.enable((Criteria)null);
					PowerShellOrgDBHandler.enable((Criteria)null);
				}
			}
			EmpUtil.emplog(2, "upgradeLicense method ends");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Unlike upgradeLicense, this applies to every license type and picks from all non-deleted
	 * mailboxes whatever their current flag. Example: 100 licenses and 250 mailboxes leave the
	 * first 100 in MAILBOX_ID order managed and 150 unmanaged.
	 */
	public static void applyNewLicense() {

		try {
			EmpUtil.log(2, "MBXLicenseUtil applyNewLicense starts");
			// MAILBOX_ID must be among the loaded columns because manageCacheMbxTable reads it
			// from every row.
			String[] columnList = {"MAILBOX_ID", "MANAGED", "DELETED"};

			manageCacheMbxTable(CommonUtil.getPersistence().get("Mailbox", new Criteria(Column.getColumn("Mailbox", "DELETED"), false, 0)), false);
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
			sq.addSelectColumns(DBUtil.getSelectColumnList("Mailbox",columnList));
			sq.setCriteria(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, 0));
			Range range = new Range(0, Integer.parseInt(LicenseUtil.getMailboxLicenseCount()));
			sq.setRange(range);
			SortColumn sortcolumn = new SortColumn(Column.getColumn("Mailbox", "MAILBOX_ID"), false);
			sq.addSortColumn(sortcolumn);
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			manageCacheMbxTable(dataObject, true);
			changeServerStatus();
			StatusMessageHandler.updateStatusMessage("LICENSE", "LICENSE_COUNT_REACHED", false, true, new JSONObject());
			LicenseUtil.setLicenseCountMsg("LICENSE_UPDATED");
			if(LicenseUtil.isAuditEnabledLicense()){
				EventLogServerDBHandler.enable(null, null);
				PowerShellServerDBHandler.enable((Criteria)null);
				PowerShellOrgDBHandler.enable((Criteria)null);
			}
			EmpUtil.log(2, "MBXLicenseUtil applyNewLicense ends");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Recomputes STATUS for every non-deleted server and saves all rows with one update at the
	 * end. Exceptions reach the caller; upgradeLicense and applyNewLicense catch them.
	 */
	public static void changeServerStatus() throws Exception{
		EmpUtil.emplog(2, "changeServerStatus method begin");
		Persistence per = CommonUtil.getPersistence();
		Criteria c = new Criteria(Column.getColumn("Servers", "DELETED"), false, 0);

		DataObject dataObject = per.get("Servers",c);
		Iterator<Row> it = dataObject.getRows("Servers");
		while (it.hasNext()) {
			Row r = it.next();
			Long serverMailboxCount = (Long) r.get("MAILBOX_COUNT");
			Long serverId = (Long)r.get("SERVER_ID");
			boolean isHubOrCasServer = ExchangeServerUtil.isHubOrCasServer(serverId);
			// A server is Managed if it has any managed mailbox or its stored MAILBOX_COUNT is 0.
			// Otherwise it becomes UnManaged, except that hub or CAS servers keep their current
			// STATUS.
			if( (getManagedMailboxCount((Long)r.get("SERVER_ID")) > 0 ) || serverMailboxCount  == 0 ) {
				EmpUtil.emplog(2, "changeServerStatus to Manage for server:"+r.get("SERVER_NAME"));
        		r.set("STATUS","Managed");
			}
			else {
				if( !isHubOrCasServer ) {
					EmpUtil.emplog(2, "changeServerStatus to UnManage for server:"+r.get("SERVER_NAME"));
					r.set("STATUS","UnManaged");
				}
				
			}
			dataObject.updateRow(r);
		}
		CommonUtil.getPersistence().update(dataObject);
		EmpUtil.emplog(2, "changeServerStatus method ends");
	}

//	To change the server status while managing/ Unmanaging server
	public static synchronized HashMap updateServerStatus(String action, Long serverId){

		// Manages or unmanages every non-deleted mailbox of one server, within the license quota,
		// and sets its STATUS. The method is synchronized on the class, so two calls never
		// interleave. It returns statusMessage and licenseMessageStyle.
		String serverStatus = null;
		String status = null;
		HashMap messageMap = new HashMap();
		// Starts as INFO and becomes SEVERE when no license or only part of one is available.
		messageMap.put("licenseMessageStyle", "INFO");
		try {
			EmpUtil.emplog(2, "updateServerStatus - action: "+ action+" for server:"+DBUtil.getServerName(serverId));
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			Criteria mbxCriteria =  new Criteria(Column.getColumn("Mailbox", "DELETED"), false, 0);
			mbxCriteria = mbxCriteria.and(new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverId, 0)); 
			// Only "Manage", in any case, takes this branch; any other action unmanages. A null
			// action throws here, and the map comes back with only the INFO style.
			if(action.equalsIgnoreCase("Manage"))
			{
				if(LicenseUtil.getLicenseType().equals("R") || LicenseUtil.getLicenseType().equals("F") ||  !LicenseUtil.isLicenseValid()) {
					int remaining =  Integer.parseInt(LicenseUtil.getMailboxLicenseCount()) - (int)getManagedMailboxCount(null); 

					int mailboxCount = CommonUtil.getCount("Mailbox", mbxCriteria);
					// unManagedCount is the number of the server's non-deleted mailboxes that are
					// not managed yet.
					Long unManagedCount = mailboxCount - getManagedMailboxCount(serverId);

					// With no licenses left and any mailbox on the server, nothing changes and the
					// server's STATUS is not updated.
					if(remaining == 0 && mailboxCount > 0 ) {
						EmpUtil.emplog(2,"ManageAll Actions Triggered - Registered version: No Licene to manage servers");
						messageMap.put("statusMessage", rb.getString("erp.admin.licenseMgmt.status_msg_do_not_have_license_to_manage_more_servers"));
						messageMap.put("licenseMessageStyle", "SEVERE");
						return messageMap;
					}
					// Example: 10 licenses remain and the server has 25 mailboxes, 5 of them
					// managed. unManagedCount is 20, which exceeds 10, so the first 10 unmanaged
					// mailboxes by MAILBOX_ID are managed and the message reports 20 - 10 = 10
					// left out.
					if(unManagedCount > remaining && mailboxCount != 0) {
						EmpUtil.emplog(2,"ManageAll Actions Triggered - Registered version: Partially license applied for mailbox");
						String[] columnList = {"MAILBOX_ID", "MANAGED",
								"MAILBOX_GUID",
								"MAILBOX_ALIAS_NAME",
								"MAILBOX_DN","MAILBOX_DISPLAY_NAME",
								"LEGACY_EXCHANGE_DN","DOMAIN_ID",
								"PRIVATE_STORE_ID","SERVER_ID",
								"ADMIN_ID","ORG_ID"
						};

						SelectQuery query = new SelectQueryImpl(Table.getTable("Mailbox"));
						query.addSelectColumns(DBUtil.getSelectColumnList("Mailbox",columnList));
						query.setCriteria(mbxCriteria.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), false, 0)));

						Range range = new Range(0, remaining);
						query.setRange(range);
						SortColumn sortcolumn = new SortColumn(Column.getColumn("Mailbox", "MAILBOX_ID"), false);
						query.addSortColumn(sortcolumn);
						DataObject dataObject = CommonUtil.getPersistence().get(query);
						// The flag is set on the loaded rows here, and manageCacheMbxTable sets it
						// again and persists them.
						dataObject.set("Mailbox", "MANAGED", true); 
						manageCacheMbxTable(dataObject, true);
						status = MessageFormat.format(rb.getString("erp.common.license_warning_text_license_count_reached_unable_to_manage"), unManagedCount-remaining);
						messageMap.put("licenseMessageStyle", "SEVERE");
					}
					else
					{
						EmpUtil.emplog(2,"ManageAll Actions Triggered - Registered version: License available to manage servers");
						// Enough licenses remain, so every non-deleted mailbox of the server is
						// managed.
						manageCacheMbxTable(CommonUtil.getPersistence().get("Mailbox", mbxCriteria), true);
						status = MessageFormat.format(rb.getString("erp.common.license_text_successfully_managed_the_server"), DBUtil.getServerName(serverId));
					}
				}
				else {
					// Other license types skip the quota check altogether.
					EmpUtil.emplog(2,"ManageAll Actions Triggered - Non-Registered version: Managing servers");
					manageCacheMbxTable(CommonUtil.getPersistence().get("Mailbox", mbxCriteria), true);
					status = MessageFormat.format(rb.getString("erp.common.license_text_successfully_managed_the_server"), DBUtil.getServerName(serverId));
				}
				// The server is marked Managed even when only part of its mailboxes could be
				// managed.
				serverStatus = "Managed";
			}
			else {
				// Unmanaging a hub or CAS server still leaves its STATUS as Managed, while all its
				// mailboxes become unmanaged.
				boolean isHubOrCasServer = ExchangeServerUtil.isHubOrCasServer(serverId);
				if( !isHubOrCasServer ) {
					serverStatus = "UnManaged";
				}
				else {
					serverStatus = "Managed";
				}
				EmpUtil.emplog(2,"UnManageAll Actions Triggered - UnManaging servers");
				manageCacheMbxTable(CommonUtil.getPersistence().get("Mailbox", mbxCriteria), false);
				status = MessageFormat.format(rb.getString("erp.common.license_text_successfully_unmanaged_the_server"),DBUtil.getServerName(serverId));
			}
			messageMap.put("statusMessage", status);


			// The STATUS update touches the row only if the server is not deleted.
			Criteria c = new Criteria(Column.getColumn("Servers", "DELETED"), false, 0);
			c = c.and(new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, 0));
			UpdateQuery updateQuery = new UpdateQueryImpl("Servers");
			updateQuery.setUpdateColumn("STATUS", serverStatus);
			updateQuery.setCriteria(c);

			CommonUtil.getPersistence().update(updateQuery);
			StatusMessageHandler.updateStatusMessage("LICENSE", "LICENSE_COUNT_REACHED", false, true, new JSONObject());
			LicenseUtil.setLicenseCountMsg("LICENSE_UPDATED");
		}
		      catch(Exception e)
		      {
			       e.printStackTrace();
		      }
		return messageMap;
	}
	/**
	 * @throws Exception 
	 */
	public static JSONObject checkServerStatus(Long orgId) throws Exception {

		// Only the first non-deleted server of the organization in SERVER_ID sort order is
		// checked. If its STATUS is Processing, "failed" is reported; otherwise, or with no
		// servers, "success". Query exceptions reach the caller.
		JSONObject json = new JSONObject();
		String status = "success";
//		Get list of servers and check for the processing status
		SelectQuery serverList = new SelectQueryImpl(Table.getTable("Servers"));
		String[] columnList = { "SERVER_ID", "STATUS","DELETED","ORG_ID" };
		serverList.addSelectColumns(DBUtil.getSelectColumnList("Servers", columnList));
		Criteria c = new Criteria(Column.getColumn("Servers", "DELETED"), false, 0);
		c = c.and(new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0));
		serverList.setCriteria(c);
		SortColumn sortcolumn = new SortColumn(Column.getColumn("Servers", "SERVER_ID"), false);
		serverList.addSortColumn(sortcolumn);
		DataObject dataObject = CommonUtil.getPersistence().get(serverList);
		Row r = dataObject.getFirstRow("Servers");

		if(r != null)
		{
			if("Processing".equalsIgnoreCase((String)r.get("STATUS")))
			{
				status = "failed";
			}
		}
		json.put("statusMessage", status);
		return json;
	}

	public static void manageCacheMbxTable(final DataObject dobj, final boolean flag)
	{
		// Sets MANAGED to flag on every Mailbox row of dobj, then saves dobj with one update. Each
		// row's cache entry is looked up by the mailbox id as text, with a new Hashtable used when
		// none exists. Rows must carry a Long MAILBOX_ID. Failures, including a null dobj, are
		// only printed, so callers go on as if it succeeded.
		try
		{
			CacheManager cm = CacheManager.getInstance();
			Hashtable mbxCache = cm.getCache("MailboxInputCache");

			Iterator iterator = dobj.getRows("Mailbox");
			while (iterator.hasNext()) {
				final Row mbxRow = (Row)iterator.next();

				mbxRow.set("MANAGED", flag);

				final Long mbxId = (Long)mbxRow.get("MAILBOX_ID");
				Hashtable cacheValue =(Hashtable)mbxCache.get(mbxId.toString());
				if(cacheValue == null)
				{
					cacheValue = new Hashtable();
				}
				cacheValue.put("MANAGED",flag);
				dobj.updateRow(mbxRow);
			}
			CommonUtil.getPersistence().update(dobj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * 
	 * @throws Exception 
	 */
	public static void excludeDisabledMailbox(Long orgId) throws Exception
	{
		// Uses plain JDBC over the organization's mailboxes whose user_account_control has bit
		// value 2 set. First their cache entries get MANAGED false, then a single UPDATE clears
		// the flag in the table. The deleted flag is not checked here. The result set, statement
		// and connection are closed in finally, even on error.
		Connection conn = null;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			EmpUtil.emplog(2, "excludeDisabledMailbox starts");
			CacheManager cm = CacheManager.getInstance();
	        Hashtable mbxCache = cm.getCache("MailboxInputCache");  
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			String query = "select mailbox_id from mailbox where user_account_control & 2 = 2 and org_id="+orgId;
			EmpUtil.emplog(2, "excludeDisabledMailbox query1:"+query);
			rs = stmt.executeQuery(query);
			while(rs.next())
			{
				Hashtable cacheValue =(Hashtable)mbxCache.get(rs.getString(1));
				if(cacheValue == null)
				{
					cacheValue = new Hashtable();
				}
				cacheValue.put("MANAGED",false);
			}
			// DBUtil.getDBBooleanValue supplies the literal in the form the database expects,
			// since the SQL is built as text.
			query = "update mailbox set managed = "+DBUtil.getDBBooleanValue("false")+" where user_account_control & 2 = 2 and org_id="+orgId;
			EmpUtil.emplog(2, "excludeDisabledMailbox query2:"+query);
			stmt.executeUpdate(query);
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
		finally{
			DBUtil.safeClose(rs, stmt, conn);
		}
	}
	/**
	 * Counts managed, non-deleted mailboxes of the organization whose user_account_control has bit
	 * value 2 set. count(*) yields one row, so the loop reads it once. Returns 0 when the query
	 * fails.
	 */
	public static int disabledMailboxCount(Long orgId)throws Exception
	{
		Connection conn = null;
		ResultSet rs = null;
		Statement stmt = null;
		int retVal = 0;
		try {
			    EmpUtil.emplog(2, "MBXLicenseUtil::disabledMailboxCount() starts");
				conn = RelationalAPI.getInstance().getConnection();
				stmt = conn.createStatement();
				String query = "select count(*) from mailbox where user_account_control & 2 = 2 and managed="+DBUtil.getDBBooleanValue("true")+" and deleted="+DBUtil.getDBBooleanValue("false")+" and org_id="+orgId;
				
				EmpUtil.emplog(2, "MBXLicenseUtil::disabledMailboxCount() query : "+query);
				rs = stmt.executeQuery(query);
				while(rs.next())
				{
					retVal = rs.getInt(1);
				}
				
				EmpUtil.emplog(2, "MBXLicenseUtil::disabledMailboxCount() ends - retVal : "+retVal);
			}
		catch (Exception e) {
		    e.printStackTrace();
		}
		finally{
			DBUtil.safeClose(rs, stmt, conn);
		}
		return retVal;
	}

	public static boolean changeServerStatus(String action, Long serverId){
		
		
		// Runs three independent steps, each in its own try: auditing, license state and the
		// ADMIN_ENABLED column. A failing step sets the result to false but never stops the later
		// steps. "Enable" maps to Manage and "Disable" to UnManage. Any other action leaves
		// licenseAction null and adminStatus true.
		boolean isSuccess = true;
		boolean adminStatus = true;
		String licenseAction = null;
		// The version is converted before any try block, so an exception here reaches the caller
		// and no step runs.
		float serverVersion = new Float(ExchangeServerUtil.getServerVersion(serverId)).floatValue();
		try{
			if( action.equalsIgnoreCase("Enable")) {
				EmpUtil.emplog(2, "Enabling the exchange servers");
				licenseAction  = "Manage";
				adminStatus = true;
				// PowerShell collection is switched only for versions above 14; event log
				// collection is switched for every version.
				if(serverVersion > 14){
					PowerShellServerDBHandler.enable(serverId);
				}
				EventLogServerDBHandler.enable(ServerType.ExchangeServer, serverId);
				EmpUtil.emplog(2, "Successfully enabled the exchange server");
			}
			else if(action.equalsIgnoreCase("Disable")){
				EmpUtil.emplog(2, "Disabling the exchange server");
				licenseAction  = "UnManage";
				adminStatus = false;
				if(serverVersion > 14){
					PowerShellServerDBHandler.disable(serverId);
				}
				EventLogServerDBHandler.disable(ServerType.ExchangeServer, serverId);
				EmpUtil.emplog(2, "Successfully disabled the exchange server");
			}
		}catch(Exception e){
			EmpUtil.emplog(2, "Failed changing the Exchange Server status at auditing");
			isSuccess = false;
			e.printStackTrace();
		}
		
		try{
			EmpUtil.emplog(2, "Updating the license information action:"+licenseAction);
			// updateServerStatus catches its own exceptions, and its returned message map is not
			// used here.
			updateServerStatus(licenseAction, serverId);
			EmpUtil.emplog(2, "Successfully updated the license information");
		}catch(Exception e){
			EmpUtil.emplog(2, "Failed changing the license information");
			isSuccess = false;
			e.printStackTrace();
		}
		
		try{
			EmpUtil.emplog(2, "Updating the admin status at servers table. Action:"+action);
			UpdateQuery updateQuery = new UpdateQueryImpl("Servers");
			updateQuery.setUpdateColumn("ADMIN_ENABLED", adminStatus);
			Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, 0);
			updateQuery.setCriteria(c);
			CommonUtil.getPersistence().update(updateQuery);
			EmpUtil.emplog(2, "Successfully updated the admin status at servers table. Action:"+action);
		}catch(Exception e){
			EmpUtil.emplog(2, "Failed to update the admin status at servers table. Action:"+action);
			isSuccess = false;
			e.printStackTrace();
		}
		
		// The audit object id map is reloaded after all three steps, whether or not they
		// succeeded.
		AuditCategoryHandler.getInstance().loadObjIdMap();
		
		return isSuccess;
	}
}
