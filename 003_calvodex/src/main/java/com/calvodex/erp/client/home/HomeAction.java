/*
 * Struts action for the home page. It settles the session's org id, then reorders the draggable
 * components of tab 1, and finally clears the layout session before forwarding to "homePage". The
 * reorder runs in three stages in a fixed order: monitoring summary, server storage and mailbox
 * size, then trend charts. Each stage runs only while its IS_FIRST row is true and the needed data
 * exists, and afterwards it sets the flag false so it runs once. The later stages pick their
 * target slots from the availability flags set by the earlier ones. getPriorityId reads a
 * component's current PRIORITY_ID by display name. Any exception is printed and the forward is
 * still returned.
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
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class HomeAction extends Action {
	
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		try {
			HttpSession session = request.getSession();

			String selectedOrgId = request.getParameter("orgId");

			// A request parameter always wins and is stored in the session for later requests;
			// otherwise the existing session value is used, or the default org on first visit.
			if (selectedOrgId != null) {
				session.setAttribute("orgId", selectedOrgId);
			} else {
				if (session.getAttribute("orgId") == null) {
					selectedOrgId = OrgSettingsUtil.getDefaultOrgId().toString();
					session.setAttribute("orgId", selectedOrgId);
				} else {
					selectedOrgId = (String) session.getAttribute("orgId");
				}
			}
			
			/**
			 * Update priorities of ADS draggable components in the first tab.
			 * On first usage, if any monitor data is available, "Org Monitoring Summary"
			 * is moved to the first position.
			 **/
			
			DataObject adsComponentsDO = CommonUtil.getPersistence().get("ADSTabVsContainer",new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), 1, QueryConstants.EQUAL));
			// The returned bundle is discarded.
			ResourceBundleMgr.getInstance().getBundle();
			boolean isMonitorDataAvailable = false;
			boolean isServerMailboxDailyDataAvailable = false;
			Criteria crit = new Criteria(Column.getColumn("DashboardComponents", "COMPONENT_TITLE"),"orgMonitoringSummary",QueryConstants.EQUAL);
			DataObject dashboardComponentDO = CommonUtil.getPersistence().get("DashboardComponents",crit.and(new Criteria(Column.getColumn("DashboardComponents", "IS_FIRST"), true, QueryConstants.EQUAL)));
			// getPriorityId returns -1 when no tab-1 component has this display name.
			Long priority = getPriorityId("orgMonitoringSummaryHome");
			//Check Monitoring Data
				if(!dashboardComponentDO.isEmpty()){
					// A non-numeric orgId throws here; the outer catch then skips every later
					// stage and also the layout session reset.
					Long orgId = Long.parseLong(selectedOrgId);
					String[] tableNames = { 
								"TestMailflowMonitor",
								"ServerReplicationHealthMonitor",
								"DriveVolumeMonitor",
								"ServerServiceHealthMonitor",
								"TestActiveSyncMonitor",
								"TestOwaConnectivityMonitor",
								"TestECPConnectivityMonitor",
								"TestIMAPConnectivityMonitor",
								"TestWEBConnectivityMonitor",
								"TestPOPConnectivityMonitor"};
					
					for (String tableName :  tableNames) {
						// A null or empty table name for this org skips that monitor; the loop
						// stops at the first table that holds any row.
						String monitorTable = DashboardUtil.getOriginalTable(tableName, orgId);
						if(monitorTable!= null && !monitorTable.equalsIgnoreCase("")){
							DataObject monitorDao = CommonUtil.getPersistence().get(monitorTable, (Criteria) null);
							if(!monitorDao.isEmpty()){
								isMonitorDataAvailable = true;
								break;
							}
						}
						
					}
					if(isMonitorDataAvailable){
						
					Iterator iterator = adsComponentsDO.getRows("ADSTabVsContainer");
					while (iterator.hasNext()) {
						Row r = (Row) iterator.next();
						// Rotates the rows at or above the summary's slot: the summary takes slot
						// 1 and each row before it moves down one. Example: summary at 3 with rows
						// 1,2,3,4 gives 2,3,1,4. Rows after the summary keep their slots.
						if( (long)((Long)r.get("PRIORITY_ID")) <= priority){
							if((long)((Long)r.get("PRIORITY_ID")) == priority){
								r.set("PRIORITY_ID", 1L);
							}
							else{
								r.set("PRIORITY_ID", ((Long)r.get("PRIORITY_ID") + 1));
							}
						}
						// Every row is marked updated, including rows whose slot did not change.
						adsComponentsDO.updateRow(r); 
					}
					
					CommonUtil.getPersistence().update(adsComponentsDO);
											
					/**
					 * Update IS_FIRST flag in DashboardComponents table.
					 **/
					Row row = dashboardComponentDO.getRow("DashboardComponents");
					row.set("IS_FIRST", false);
					dashboardComponentDO.updateRow(row);
					CommonUtil.getPersistence().update(dashboardComponentDO);
					}
				}
				else{
					// Once the first-run flag is gone, monitoring counts as present only if the
					// summary currently holds slot 1.
					if(priority == 1)
						isMonitorDataAvailable = true; 
				}
						
			//Check Server Data and Mailbox Data
				Criteria crit2 = new Criteria(Column.getColumn("HomeDashboardComponents", "COMPONENT_TITLE"),"Server Storage and Mailbox Size",QueryConstants.EQUAL);
				Criteria criteria = new Criteria(Column.getColumn("HomeDashboardComponents", "IS_FIRST"), true, QueryConstants.EQUAL);
				dashboardComponentDO = CommonUtil.getPersistence().get("HomeDashboardComponents",criteria.and(crit2));
				// Mailbox Size's current slot is the upper bound of the rows that get shifted.
				priority = getPriorityId("Mailbox Size");
				if (!dashboardComponentDO.isEmpty()) {
					if (CommonUtil.getCount("ServersDaily", (Criteria) null) > 0 && CommonUtil.getCount("MailboxDaily", (Criteria) null) > 0) {
						isServerMailboxDailyDataAvailable = true;
						// Read from the database, so it reflects the monitoring reorder saved
						// above.
						Long monitorPriority = getPriorityId("orgMonitoringSummaryHome");
						Iterator iterator = adsComponentsDO.getRows("ADSTabVsContainer");
						while (iterator.hasNext()) {
							Row r = (Row) iterator.next();
		
							// With the summary in slot 1, Server Storage and Mailbox Size take
							// slots 2 and 3, and other rows from slot 2 up to Mailbox Size's old
							// slot move down two. Example: rows 2,3 plus storage 4 and mailbox 5
							// become 4,5,2,3.
							if (monitorPriority == 1) {
								if ((long) ((Long) r.get("PRIORITY_ID")) > 1
										&& (long) ((Long) r.get("PRIORITY_ID")) <= priority) {
									// Each getPriorityId call is a fresh query against saved data;
									// this loop's changes are saved only after it ends, so the
									// comparisons use the original slots.
									if (((Long) r.get("PRIORITY_ID")).equals(getPriorityId("Server Storage"))) {
										r.set("PRIORITY_ID", 2L);
									} else if (((Long) r.get("PRIORITY_ID")).equals(getPriorityId("Mailbox Size"))) {
										r.set("PRIORITY_ID", 3L);
									} else {
										r.set("PRIORITY_ID",((Long) r.get("PRIORITY_ID") + 2));
									}
								}
							} else {
								// Without the summary first, the pair takes slots 1 and 2 and the
								// rows before them shift by two. Example: rows 1,2 plus storage 3
								// and mailbox 4 become 3,4,1,2.
								if ((long) ((Long) r.get("PRIORITY_ID")) <= priority) {
									if (((Long) r.get("PRIORITY_ID")).equals(getPriorityId("Server Storage"))) {
										r.set("PRIORITY_ID", 1L);
									} else if (((Long) r.get("PRIORITY_ID")).equals(getPriorityId("Mailbox Size"))) {
										r.set("PRIORITY_ID", 2L);
									} else {
										r.set("PRIORITY_ID",((Long) r.get("PRIORITY_ID") + 2));
									}
								}
							}
							adsComponentsDO.updateRow(r);
						}
						
						CommonUtil.getPersistence().update(adsComponentsDO);
						
						/**
						 * Update IS_FIRST flag in HomeDashboardComponents table.
						 **/
						Row row = dashboardComponentDO.getRow("HomeDashboardComponents");
						row.set("IS_FIRST", false);
						dashboardComponentDO.updateRow(row);
						CommonUtil.getPersistence().update(dashboardComponentDO);
					}
				} else {
					// Once the first-run flag is gone, this group counts as present only when
					// Mailbox Size currently sits in slot 1 or 2.
					if (priority == 2 || priority== 1) {
						isServerMailboxDailyDataAvailable = true;
					}
				}
				
				//Check TrendChart Data
				dashboardComponentDO = CommonUtil.getPersistence().get("HomeDashboardComponents",criteria.and(crit2.negate()));
				if (!dashboardComponentDO.isEmpty()) {
					// All three traffic tables must hold rows before the trend charts are moved.
					if (CommonUtil.getCount("ServerSentTraf", (Criteria) null) > 0 && CommonUtil.getCount("ServerRcvdTraf", (Criteria) null) > 0 && CommonUtil.getCount("OrgSummaryTraf", (Criteria) null) > 0) {
						
						Iterator iterator = adsComponentsDO.getRows("ADSTabVsContainer");
						while (iterator.hasNext()) {
							Row r = (Row) iterator.next();
							// The trend charts start right after the slots the earlier groups
							// hold: 3 with both groups, 1 with monitoring only, 2 with server and
							// mailbox only, 0 with neither. Rows past those slots that are not
							// trend charts move down three. Example with both groups: Org Traffic
							// No Message at 7 goes to 4.
							if(isServerMailboxDailyDataAvailable && isMonitorDataAvailable){
								if((long)((Long)r.get("PRIORITY_ID")) > 3){
								if (((Long) r.get("PRIORITY_ID")).equals(getPriorityId("Org Traffic No Message"))) {
									r.set("PRIORITY_ID", 4L);
								} else if (((Long) r.get("PRIORITY_ID")).equals(getPriorityId("Common Text Sent"))) {
									r.set("PRIORITY_ID", 5L);
								} else if (((Long) r.get("PRIORITY_ID")).equals(getPriorityId("Common Text Received"))) {
									r.set("PRIORITY_ID", 6L);
								} else {
									r.set("PRIORITY_ID",((Long) r.get("PRIORITY_ID") + 3));
								}
								}
							}
							else if(isMonitorDataAvailable){
								if((long)((Long)r.get("PRIORITY_ID")) > 1){
								if (((Long) r.get("PRIORITY_ID")).equals(getPriorityId("Org Traffic No Message"))) {
									r.set("PRIORITY_ID", 2L);
								} else if (((Long) r.get("PRIORITY_ID")).equals(getPriorityId("Common Text Sent"))) {
									r.set("PRIORITY_ID", 3L);
								} else if (((Long) r.get("PRIORITY_ID")).equals(getPriorityId("Common Text Received"))) {
									r.set("PRIORITY_ID", 4L);
								} else {
									r.set("PRIORITY_ID",((Long) r.get("PRIORITY_ID") + 3));
								}
								}
							}
							else if(isServerMailboxDailyDataAvailable){
								if((long)((Long)r.get("PRIORITY_ID")) > 2){
								if (((Long) r.get("PRIORITY_ID")).equals(getPriorityId("Org Traffic No Message"))) {
									r.set("PRIORITY_ID", 3L);
								} else if (((Long) r.get("PRIORITY_ID")).equals(getPriorityId("Common Text Sent"))) {
									r.set("PRIORITY_ID", 4L);
								} else if (((Long) r.get("PRIORITY_ID")).equals(getPriorityId("Common Text Received"))) {
									r.set("PRIORITY_ID", 5L);
								} else {
									r.set("PRIORITY_ID",((Long) r.get("PRIORITY_ID") + 3));
								}
								}
							}
							else{
								if (((Long) r.get("PRIORITY_ID")).equals(getPriorityId("Org Traffic No Message"))) {
									r.set("PRIORITY_ID", 1L);
								} else if (((Long) r.get("PRIORITY_ID")).equals(getPriorityId("Common Text Sent"))) {
									r.set("PRIORITY_ID", 2L);
								} else if (((Long) r.get("PRIORITY_ID")).equals(getPriorityId("Common Text Received"))) {
									r.set("PRIORITY_ID", 3L);
								} else {
									r.set("PRIORITY_ID",((Long) r.get("PRIORITY_ID") + 3));
								}
							}
							adsComponentsDO.updateRow(r);
						}
						
						CommonUtil.getPersistence().update(adsComponentsDO);
						
						/**
						 * Update IS_FIRST flag in HomeDashboardComponents table.
						 **/
						Row row = dashboardComponentDO.getRow("HomeDashboardComponents");
						row.set("IS_FIRST", false);
						dashboardComponentDO.updateRow(row);
						CommonUtil.getPersistence().update(dashboardComponentDO);
					}
				}				
				/**
				 * Reset LayoutBean session values for home page.
				 **/		
				new LayoutBean(request).removeSession();
			} catch (Exception e) {
				e.printStackTrace();
			}		
		return mapping.findForward("homePage");
	}
	
	/**
	 * Joins ADSTabVsContainer to ADSContainerVsComponent by container id and then to
	 * ADSModuleVsComponent by component id, limits the result to tab 1 and the given display name,
	 * and returns that row's PRIORITY_ID. It returns -1 when nothing matches or the query fails.
	 */
	public  Long getPriorityId(String componentDisplayName){
		Long retVal = -1L ; 
		try {
			Table table1 = Table.getTable("ADSTabVsContainer");
			SelectQuery sq = new SelectQueryImpl(table1);
			// A "*" column with no table selects all columns of the joined tables.
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			Criteria c = new Criteria(Column.getColumn("ADSTabVsContainer", "CONTAINER_ID"), 
									  Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), 
									  QueryConstants.EQUAL);
			Join join1 = new Join("ADSTabVsContainer", "ADSContainerVsComponent",c, Join.INNER_JOIN);
			sq.addJoin(join1);
			
			c = new Criteria(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"), 
					  Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), 
					  QueryConstants.EQUAL);
			join1 = new Join("ADSContainerVsComponent", "ADSModuleVsComponent",c, Join.INNER_JOIN);
			sq.addJoin(join1);

			Criteria crit1 = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), 1, QueryConstants.EQUAL);
			crit1 = crit1.and(new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_DISPLAY_NAME"), componentDisplayName,QueryConstants.EQUAL));
			sq.setCriteria(crit1);
			DataObject adsComponentsDO = CommonUtil.getPersistence().get(sq);
			// If several rows match, the last one read wins.
			Iterator iterator = adsComponentsDO.getRows("ADSTabVsContainer");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				retVal = (Long) row.get("PRIORITY_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;		
	}
}
