/*
 * Prepares the home page. It picks the layout tab, settles the org and forest ids kept in the
 * session, then moves dashboard components that now have data to the top of the tab's priority
 * order. Three passes run in order: monitoring summary, server storage with mailbox size, then
 * traffic. Each pass after the first reads priorities already stored by the earlier ones through
 * getPriorityId and the flags they set, so their order matters. Each pass runs only while its
 * dashboard row has IS_FIRST true, and clears that flag after reordering.
 */
package com.calvodex.erp.client.home;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.layout.LayoutBean;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.skype.server.util.SkypeUtil;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class HomeAction {

	public HomeAction() {
	}

	/**
	 * Always returns "homePage". An exception, such as a missing auth object or a non-numeric org
	 * id, is printed and skips the remaining steps, while updates already stored by earlier passes
	 * are kept.
	 */
	public String execute(HttpServletRequest request, HttpServletResponse response) {

		try {
			HttpSession session = request.getSession();
			ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
			Long tabID = 1L;

			// By default the first tab is shown.
			// Users with the log360 role get the tab of the log360 default layout.
			Long roleId = authObject.getRoleId();
			session.setAttribute("roleId", roleId);
			String log360Role="log360";
			// For the log360 role, the tab is taken from the first tab row of the layout with that
			// name.
			if (UserHandler.getRoleId(log360Role) == roleId) 	{
				DataObject dobj = CommonUtil.getPersistence().get("ADSLayout",new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), "admp.home.layout.name.log360.default_layout", QueryConstants.EQUAL));
				Row row = dobj.getFirstRow("ADSLayout");
				Long layoutId = (Long)row.get("LAYOUT_ID");
				dobj = CommonUtil.getPersistence().get("ADSLayoutTabs",new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));
				row = dobj.getFirstRow("ADSLayoutTabs");
				tabID = (Long)row.get("TAB_ID");
			}

			session.setAttribute("tabID", tabID);
			// An org id in the request wins and replaces the stored one. If there is none, an
			// existing session value is kept. Only when nothing is stored is the default org
			// saved, which may be null.
			String selectedOrgId = request.getParameter("orgId");
			if (selectedOrgId != null) {
				session.setAttribute("orgId", selectedOrgId);
			} else if (session.getAttribute("orgId") == null) {
				Long orgId = OrgSettingsUtil.getDefaultOrgId();
				selectedOrgId = orgId != null ? orgId.toString() : null;
				session.setAttribute("orgId", selectedOrgId);
			} else {
				selectedOrgId = (String) session.getAttribute("orgId");
			}
			
			String selectedForestId = request.getParameter("forestId");

			// The forest id follows the same rule as the org id; the method does not use it
			// further.
			if (selectedForestId != null) {
					session.setAttribute("forestId", selectedForestId);
			} else if (session.getAttribute("forestId") == null) {
					Long forestId = SkypeUtil.getDefaultForestId();
					selectedForestId = forestId != null ? forestId.toString(): null;
					session.setAttribute("forestId", selectedForestId);
			}
			// Holds all container rows of the chosen tab; each pass edits this same DataObject.
			Criteria c = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabID, QueryConstants.EQUAL);
			DataObject adsComponentsDO = CommonUtil.getPersistence().get("ADSTabVsContainer", c);
			ResourceBundleMgr.getInstance().getBundle();
			boolean isMonitorDataAvailable = false;
			boolean isServerMailboxDailyDataAvailable = false;
			Criteria crit = new Criteria(Column.getColumn("DashboardComponents", "COMPONENT_TITLE"), "orgMonitoringSummary", QueryConstants.EQUAL);      
			DataObject dashboardComponentDO = CommonUtil.getPersistence().get("DashboardComponents", crit.and(new Criteria(Column.getColumn("DashboardComponents", "IS_FIRST"), true, QueryConstants.EQUAL))) ;
			// The summary's current priority, read from the database; -1 if it cannot be found.
			Long priority = getPriorityId("orgMonitoringSummaryHome");
			if (!dashboardComponentDO.isEmpty()&& selectedOrgId != null) {
				Long orgId = Long.parseLong(selectedOrgId); 
				String tableNames[] =new String[]{"TestMailflowMonitor","ServerReplicationHealthMonitor","DriveVolumeMonitor","ServerServiceHealthMonitor","TestActiveSyncMonitor","TestOwaConnectivityMonitor","TestECPConnectivityMonitor",
						"TestIMAPConnectivityMonitor","TestWEBConnectivityMonitor","TestPOPConnectivityMonitor"};        		   
				// Data counts as present as soon as one resolved monitor table has any row; null
				// or empty table names are skipped.
				for(String tableName: tableNames){
					String monitorTable =DashboardUtil.getOriginalTable(tableName, orgId);
					if(monitorTable!=null && !monitorTable.equalsIgnoreCase("")){
						DataObject monitorDao = CommonUtil.getPersistence().get(monitorTable,(Criteria)null);
						if(!monitorDao.isEmpty()){
							isMonitorDataAvailable = true;
							break;
						}
					}
				}
				if(isMonitorDataAvailable){
					// Rotation example with the summary at priority 4: rows 1, 2, 3, 4 become 2,
					// 3, 4, 1, and rows above 4 keep their values.
					Iterator iterator = adsComponentsDO.getRows("ADSTabVsContainer");
					while(iterator.hasNext()){
						Row r = (Row) iterator.next();
						if((Long)r.get("PRIORITY_ID") <= priority){
							if(((Long)r.get("PRIORITY_ID")).equals(priority)){
								r.set("PRIORITY_ID", 1l);
							}
							else {
								r.set("PRIORITY_ID", (Long)r.get("PRIORITY_ID")+1);
							}
						}
						adsComponentsDO.updateRow(r);
					}
					// All rows are edited in memory and written with one update after the loop.
					CommonUtil.getPersistence().update(adsComponentsDO);
					Row row = dashboardComponentDO.getRow("DashboardComponents");
					row.set("IS_FIRST", false);
					dashboardComponentDO.updateRow(row);
					// Clearing IS_FIRST keeps this pass from running on later visits.
					CommonUtil.getPersistence().update(dashboardComponentDO);
				}    		  
			}
			else if(priority == 1l){
				isMonitorDataAvailable = true;
			}

			crit = new Criteria(Column.getColumn("HomeDashboardComponents", "COMPONENT_TITLE"), "Server Storage and Mailbox Size", QueryConstants.EQUAL);      
			Criteria criteria = new Criteria(Column.getColumn("HomeDashboardComponents", "IS_FIRST"),true,QueryConstants.EQUAL);
			dashboardComponentDO = CommonUtil.getPersistence().get("HomeDashboardComponents", criteria.and(crit)) ;
			priority = getPriorityId("Mailbox Size");
			if (!dashboardComponentDO.isEmpty()&& selectedOrgId != null) {
				// This pass needs both daily tables to have at least one row.
				if(CommonUtil.getCount("ServersDaily", (Criteria)null)>0 && CommonUtil.getCount("MailboxDaily", (Criteria)null)>0){
					isServerMailboxDailyDataAvailable = true;
					// Read after pass one's update, so it is 1 if the summary was just moved to
					// the top.
					Long priorityId  = getPriorityId("orgMonitoringSummaryHome");
					Iterator iterator = adsComponentsDO.getRows("ADSTabVsContainer");
					while(iterator.hasNext()){
						Row r = (Row) iterator.next();
						// Example with the summary at 1, Server Storage at 5 and Mailbox Size at
						// 6: row 5 becomes 2, row 6 becomes 3, rows 2, 3, 4 become 4, 5, 6, and
						// row 1 is untouched.
						if(priorityId == 1){
							if((Long)r.get("PRIORITY_ID") > 1 && (Long)r.get("PRIORITY_ID") <= priority){
								// The lookups inside the loop read the database, which is not
								// written until after the loop, so every row is compared with the
								// priorities from before this pass.
								if(((Long)r.get("PRIORITY_ID")).equals(getPriorityId("Server Storage"))){
									r.set("PRIORITY_ID", 2l);
								}
								else if(((Long)r.get("PRIORITY_ID")).equals(getPriorityId("Mailbox Size"))){
									r.set("PRIORITY_ID", 3l);
								}
								else{
									r.set("PRIORITY_ID", (Long)r.get("PRIORITY_ID")+2);
								}
							}
						} 
						else {
							// Without the summary at the top, Server Storage and Mailbox Size take
							// slots 1 and 2. Example: with Mailbox Size at 4, rows 1 and 2 become
							// 3 and 4.
							if((Long)r.get("PRIORITY_ID") <= priority){
								if(((Long)r.get("PRIORITY_ID")).equals(getPriorityId("Server Storage"))){
									r.set("PRIORITY_ID", 1l);
								}
								else if(((Long)r.get("PRIORITY_ID")).equals(getPriorityId("Mailbox Size"))){
									r.set("PRIORITY_ID", 2l);
								}
								else {
									r.set("PRIORITY_ID", (Long)r.get("PRIORITY_ID")+2);
								}
							}
						}
						adsComponentsDO.updateRow(r);
					}
					CommonUtil.getPersistence().update(adsComponentsDO);
					Row row = dashboardComponentDO.getRow("HomeDashboardComponents");
					row.set("IS_FIRST", false);
					dashboardComponentDO.updateRow(row);
					CommonUtil.getPersistence().update(dashboardComponentDO);
				}
			}
			else if(priority == 2l || priority == 1l){
				isServerMailboxDailyDataAvailable = true;
			} 
			// Selects rows still flagged first whose title is not the storage and mailbox one;
			// this is the traffic pass.
			dashboardComponentDO = CommonUtil.getPersistence().get("HomeDashboardComponents", criteria.and(crit.negate())) ;
			if (!dashboardComponentDO.isEmpty()) {
				// Runs only when all three traffic tables have at least one row.
				if(CommonUtil.getCount("ServerSentTraf", (Criteria)null)>0 && CommonUtil.getCount("ServerRcvdTraf", (Criteria)null)>0 && CommonUtil.getCount("OrgSummaryTraf", (Criteria)null)>0 ){
					Iterator iterator = adsComponentsDO.getRows("ADSTabVsContainer");
					while(iterator.hasNext()){
						Row r = (Row) iterator.next();
						// The three traffic components go right after the slots already taken.
						// With both earlier groups they take 4, 5, 6 among rows above 3. With only
						// the monitor they take 2, 3, 4 among rows above 1. With only mailbox data
						// they take 3, 4, 5 among rows above 2. With neither they take 1, 2, 3 and
						// every row is shifted. Other rows in range move up by 3.
						if(isServerMailboxDailyDataAvailable && isMonitorDataAvailable){
							// Example with both groups and traffic at 7, 8, 9: those rows become
							// 4, 5, 6, rows 4, 5, 6 become 7, 8, 9, and row 10 becomes 13.
							if((Long)r.get("PRIORITY_ID") > 3l){
								if(((Long)r.get("PRIORITY_ID")).equals(getPriorityId("Org Traffic No Message"))){
									r.set("PRIORITY_ID", 4l);
								}
								else if(((Long)r.get("PRIORITY_ID")).equals(getPriorityId("Common Text Sent"))){
									r.set("PRIORITY_ID", 5l);
								}
								else if(((Long)r.get("PRIORITY_ID")).equals(getPriorityId("Common Text Received"))){
									r.set("PRIORITY_ID", 6l);
								}
								else{
									r.set("PRIORITY_ID", (Long)r.get("PRIORITY_ID")+3);
								}
							}
						}
						else if(isMonitorDataAvailable){
							if((Long)r.get("PRIORITY_ID") > 1l){
								if(((Long)r.get("PRIORITY_ID")).equals(getPriorityId("Org Traffic No Message"))){
									r.set("PRIORITY_ID", 2l);
								}
								else if(((Long)r.get("PRIORITY_ID")).equals(getPriorityId("Common Text Sent"))){
									r.set("PRIORITY_ID", 3l);
								}
								else if(((Long)r.get("PRIORITY_ID")).equals(getPriorityId("Common Text Received"))){
									r.set("PRIORITY_ID", 4l);
								}
								else{
									r.set("PRIORITY_ID", (Long)r.get("PRIORITY_ID") + 3);
								}
							}
						}
						else if(isServerMailboxDailyDataAvailable){
							if((Long)r.get("PRIORITY_ID") > 2l){
								if(((Long)r.get("PRIORITY_ID")).equals(getPriorityId("Org Traffic No Message"))){
									r.set("PRIORITY_ID", 3l);
								}
								else if(((Long)r.get("PRIORITY_ID")).equals(getPriorityId("Common Text Sent"))){
									r.set("PRIORITY_ID", 4l);
								}
								else if(((Long)r.get("PRIORITY_ID")).equals(getPriorityId("Common Text Received"))){
									r.set("PRIORITY_ID", 5l);
								}
								else{
									r.set("PRIORITY_ID", (Long)r.get("PRIORITY_ID")+3);
								}
							}
						}
						else {
							if(((Long)r.get("PRIORITY_ID")).equals(getPriorityId("Org Traffic No Message"))){
								r.set("PRIORITY_ID", 1l);
							}
							else if(((Long)r.get("PRIORITY_ID")).equals(getPriorityId("Common Text Sent"))){
								r.set("PRIORITY_ID", 2l);
							}
							else if(((Long)r.get("PRIORITY_ID")).equals(getPriorityId("Common Text Received"))){
								r.set("PRIORITY_ID", 3l);
							}
							else{
								r.set("PRIORITY_ID", (Long)r.get("PRIORITY_ID")+3);
							}
						}
						adsComponentsDO.updateRow(r);
					}	
					CommonUtil.getPersistence().update(adsComponentsDO);
					// getRow yields a single row, so only that row's IS_FIRST is cleared.
					Row row = dashboardComponentDO.getRow("HomeDashboardComponents");
					row.set("IS_FIRST", false);
					dashboardComponentDO.updateRow(row);
					CommonUtil.getPersistence().update(dashboardComponentDO); 

				}
			}
			// Runs after every priority write above.
			LayoutBean layoutBean = new LayoutBean(request);
			layoutBean.removeSession();
		} catch(Exception e) {
			e.printStackTrace();
		}  
		return "homePage";
	}

	/**
	 * Joins tab containers to container components to module components and keeps tab 1 rows with
	 * the given display name. If several rows match, the last one iterated wins. Returns -1 when
	 * nothing matches or the query fails. The tab is always 1, whatever tab execute picked.
	 */
	public Long getPriorityId(String componentDisplayName) {
		Long retVal = -1L;
		try {
			Table table1 = Table.getTable("ADSTabVsContainer");
			SelectQuery sq = new SelectQueryImpl(table1);
			// A "*" column with no table selects the columns of all joined tables.
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			Criteria c = new Criteria(Column.getColumn("ADSTabVsContainer", "CONTAINER_ID"),Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"),QueryConstants.EQUAL);
			Join join1 = new Join("ADSTabVsContainer", "ADSContainerVsComponent", c, 2);
			sq.addJoin(join1);
			c = new Criteria(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"),Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"),QueryConstants.EQUAL);
			join1 = new Join("ADSContainerVsComponent", "ADSModuleVsComponent", c, 2);
			sq.addJoin(join1);

			Criteria crit1 = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"),1, QueryConstants.EQUAL);
			crit1 =  crit1.and(new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_DISPLAY_NAME"), componentDisplayName, QueryConstants.EQUAL));
			sq.setCriteria(crit1);
			DataObject adsComponentsDO =  CommonUtil.getPersistence().get(sq);
			Iterator iterator = adsComponentsDO.getRows("ADSTabVsContainer");
			while (iterator.hasNext()) {
				Row row =  (Row)iterator.next();
				retVal = (Long)row.get("PRIORITY_ID");    		  
			}
		} catch(Exception e) {
			e.printStackTrace();
		}    	
		return retVal;
	}

}
