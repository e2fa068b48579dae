/*
 * Builds storage-monitoring dashboard content for one organization, first as raw lists and then,
 * through getDashboardJsonData, as JSON for the UI. The "sizeAlerts" component reads alerts with
 * ALERT_OBJECT_ID 0 inside the FROM/TO range. The "storageDashboard" component picks a server,
 * calls getStoreDetails twice to get the newest size of each mailbox and public folder database,
 * grouped by drive, then reads the newest volume row of each of those drives and merges both into
 * one table per drive. getStorageSummary also writes the chosen server back into the caller's
 * dataModel. Every method catches its own exceptions and returns whatever it built so far.
 */
package com.calvodex.erp.server.monitor.monitoring;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields, so calls share no state; every query is built afresh from the arguments.
 */
public class StorageDashboard implements  MonitoringDashboard{

	@Override
	public ArrayList getDashboardData(Long orgId, String componentName, JSONObject dataModel) {
		ArrayList retVal = new ArrayList();
		try {
			if (componentName.equals("sizeAlerts")) {
				// FROM and TO are passed as the raw strings from dataModel, or null when absent.
				Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"), Long.valueOf(0L), QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("FROM", null), QueryConstants.GREATER_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("TO", null), QueryConstants.LESS_EQUAL));
				retVal = DashboardUtil.getDashboardAlerts(orgId, crit, 5, true);
			} else if (componentName.equals("storageDashboard")) {
				retVal = getStorageSummary(orgId, dataModel);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

	
	/**
	 * Returns a two-element list: index 0 is a Hashtable from drive letter to that drive's
	 * details, and index 1 is the popup header list. Both are added only at the end, so any
	 * exception gives an empty list.
	 */
	private ArrayList getStorageSummary(Long orgId, JSONObject dataModel) {
		ArrayList retVal = new ArrayList();
		SelectQuery sq = null;
		// 1024^3 = 1073741824 bytes per GB; the long divisions below truncate, so 1610612736 free
		// bytes show as "1GB".
		long bytes = 1024l * 1024l * 1024l;
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			new ArrayList();
			ArrayList columnList = new ArrayList();
			columnList.add(rb.getString("erp.audit.AUDRuleVariables.variable_display_name.Object_Name"));
			columnList.add(rb.getString("erp.report.common.graph_axis_text_size_GB"));
			Long serverId = 0L;
			boolean isToday = true;
			HashMap<String, String> serverIdNameMap = new HashMap<String, String>();
			// If this list is empty and no objectId is given, serverIds.get(0) throws and the
			// method returns an empty list.
			ArrayList<Long> serverIds = (ArrayList)OrgSettingsUtil.getServerIds("NOT_APPLICABLE", orgId);
			// Loads all of the org's Servers rows in one query, then the loop matches each id in
			// memory; ids with no row are left out of the map, which can leave serverName null.
			DataObject serverDao = CommonUtil.getPersistence().get("Servers", new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL));
			Iterator<Long> iter = serverIds.iterator();
			while (iter.hasNext()) {
				Long id = (Long)iter.next();
				Criteria cri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), id, QueryConstants.EQUAL);
				Row row = serverDao.getRow("Servers", cri);
				if (row != null) {
					serverIdNameMap.put(id.toString(), (String)row.get("SERVER_NAME"));
				}
			}
			String timezone = CommonUtil.getERPUsersPersonal("TIMEZONE");
			String serverIdStr = dataModel.optString("objectId", null);
			// getTimePeriod runs even when FROM or TO is present, because the default is evaluated
			// as an argument.
			String from  =  dataModel.optString("FROM", ((Timestamp)TimeUtil.getTimePeriod("today", timezone).get("FROM")).toString());
			String to  =  dataModel.optString("TO", ((Timestamp)TimeUtil.getTimePeriod("today", timezone).get("TO")).toString());
			// A missing "timeduration" or the value "today" means no date bounds are applied
			// below, so the newest rows are used whatever their date.
			if ((!dataModel.has("timeduration")) || (dataModel.optString("timeduration", null).equalsIgnoreCase("today"))) {
				isToday = true;
			} else {
				isToday = false;
			}
			String serverName = "";
			// Without an objectId the first configured server is shown.
			if ((serverIdStr == null) || (serverIdStr.equals(""))) {
				serverId = (Long)serverIds.get(0);
			} else {
				serverId = Long.parseLong(serverIdStr);
			}
			serverName = (String)serverIdNameMap.get(serverId.toString());
			Hashtable volumeInfo = new Hashtable();
			String driveVolumeMonitorTable = DashboardUtil.getOriginalTable("DriveVolumeMonitor", orgId);
			String MbxTable = DashboardUtil.getOriginalTable("MbxDatabaseSizeMonitor", orgId);
			String publicfolderTable = DashboardUtil.getOriginalTable("PFDatabaseSizeMonitor", orgId);
			// Only the drive table name is checked; the two store table names are used as
			// returned.
			if (!driveVolumeMonitorTable.isEmpty()) {
				// The column arrays are positional: getStoreDetails reads index 1 as the name and
				// 2 as the path of the store table, and 1 as the name, 2 as the time and 3 as the
				// size of the size table.
				HashMap<String, Hashtable> privateStoreDetails = getStoreDetails("Mailbox Database", serverId, "PrivateStores", new String[] { "PRIVATE_STORE_ID", "PRIVATE_STORE_NAME", "EDB_PATH" }, MbxTable, new String[] { "UNIQUE_ID", "DATABASE_NAME", "TIME_GENERATED", "SIZE" }, from, to, isToday); 
				HashMap<String, Hashtable> publicStoreDetails = getStoreDetails("Public Folder Database", serverId, "PublicStores", new String[] { "PUBLIC_STORE_ID", "PUBLIC_STORE_NAME", "EDB_PATH" }, publicfolderTable, new String[] { "UNIQUE_ID", "PF_DATABASE_NAME", "TIME_GENERATED", "SIZE" }, from, to, isToday); 
				// The drive table is queried only for drives holding at least one store, so drives
				// without databases never appear.
				if ((!privateStoreDetails.isEmpty()) || (!publicStoreDetails.isEmpty())) {
					HashSet<String> utilizedDrives = new HashSet<String>();
					utilizedDrives.addAll(privateStoreDetails.keySet());
					utilizedDrives.addAll(publicStoreDetails.keySet());
					// The subquery yields the newest TIME_GENERATED for each DRIVE_LETTER of this
					// server; when isToday is false it is limited to times strictly between from
					// and to.
					SelectQuery subQuery = new SelectQueryImpl(Table.getTable(driveVolumeMonitorTable));
					Column column = Column.getColumn(driveVolumeMonitorTable, "TIME_GENERATED").maximum();
					subQuery.addSelectColumn(column);
					subQuery.addGroupByColumn(Column.getColumn(driveVolumeMonitorTable, "DRIVE_LETTER"));
					subQuery.setCriteria(new Criteria(Column.getColumn(driveVolumeMonitorTable, "SERVER_NAME"), serverName, QueryConstants.EQUAL));
					if (!isToday) {
						Criteria dateCriteria = new Criteria(Column.getColumn(driveVolumeMonitorTable, "TIME_GENERATED"), from, QueryConstants.GREATER_THAN);
						dateCriteria = dateCriteria.and(new Criteria(Column.getColumn(driveVolumeMonitorTable, "TIME_GENERATED"), to, QueryConstants.LESS_THAN));
						subQuery.setCriteria(subQuery.getCriteria().and(dateCriteria));
					}
					DerivedColumn derivedColumn = new DerivedColumn("DERIVED_COLUMN", subQuery);
					sq =new SelectQueryImpl(Table.getTable(driveVolumeMonitorTable));
					sq.addSelectColumn(Column.getColumn(driveVolumeMonitorTable, "*"));
					sq.addSortColumn(new SortColumn(Column.getColumn(driveVolumeMonitorTable, "TIME_GENERATED"), false));
					Criteria criteria = new Criteria(Column.getColumn(driveVolumeMonitorTable, "SERVER_NAME"), serverName, QueryConstants.EQUAL);
					// Keeps rows whose time equals one of those maxima, then limits them to the
					// drives found in the store maps.
					criteria = criteria.and(new Criteria(Column.getColumn(driveVolumeMonitorTable, "TIME_GENERATED"), derivedColumn, QueryConstants.IN));
					criteria = criteria.and(new Criteria(Column.getColumn(driveVolumeMonitorTable, "DRIVE_LETTER"), utilizedDrives.toArray(), QueryConstants.IN));
					sq.setCriteria(criteria);
					DataObject obj = CommonUtil.getPersistenceLite().get(sq);
					Iterator<Row> rows = obj.getRows(driveVolumeMonitorTable);
					while (rows.hasNext()) {
						Row r = (Row)rows.next();
						Hashtable driveInfo = new Hashtable();
						String name = (String)r.get("DRIVE_LETTER");
						Long freeSpace = (Long)r.get("FREE_SPACE");
						// Free and total space are turned into whole GB before getDriveStatus sees
						// them.
						freeSpace = Long.valueOf(freeSpace.longValue() / bytes);
						Long totVol = (Long)r.get("TOTAL_VOLUME");
						totVol = Long.valueOf(totVol.longValue() / bytes);
						driveInfo.put("FREE_SPACE", freeSpace + "GB");
						driveInfo.put("TOTAL_SPACE", totVol + "GB");
						// getDashboardJsonData later takes USED_SPACE, STATUS, DISK_USAGE_CRITICAL
						// and DISK_USAGE_WARNING out of this same table, so it relies on these
						// merged status entries.
						Hashtable driveStatus = DashboardUtil.getDriveStatus(totVol, freeSpace , serverId);
						driveInfo.putAll(driveStatus);
						// Store entries are keyed "name (type)", so a mailbox and a public folder
						// database with the same name stay separate.
						if (privateStoreDetails.containsKey(name)) {
							driveInfo.putAll(privateStoreDetails.get(name));
						}
						if (publicStoreDetails.containsKey(name)) {
							driveInfo.putAll(publicStoreDetails.get(name));
						}
						// Keyed by drive letter, so a later row for the same drive replaces an
						// earlier one.
						volumeInfo.put(name, driveInfo);
					}
				}
			}
			// These writes change the caller's dataModel, which is how the server picker gets its
			// options and selection; objectId is now stored as a Long.
			dataModel.put("selectComponentName", rb.getString("erp.monitoring.dashboard.popup.server_name"));
			dataModel.put("hasObjectFilter", Boolean.valueOf(true));
			dataModel.put("objectIdNameMap", serverIdNameMap);
			dataModel.put("objectName", serverName);
			dataModel.put("objectId", serverId);
			// Position matters: getDashboardJsonData casts index 0 to Hashtable and index 1 to
			// ArrayList.
			retVal.add(volumeInfo);
			retVal.add(columnList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

	
	/**
	 * Returns drive key to a Hashtable of "storeName (objectType)" and size in GB as a
	 * three-decimal string. An exception leaves the map as filled so far.
	 */
	private HashMap getStoreDetails(String objectType, Long serverId, String rootTableName, String[] rootTableColumns, String targetTableName, String[] targetTableColumns, String from ,String to , boolean isToday) {
	    HashMap<String, Hashtable> map = new HashMap<String, Hashtable>();
	    try {
	      float bytes = 1.07374182E+009F;
	      SelectQuery subQuery = new SelectQueryImpl(Table.getTable(targetTableName));
	      // The subquery gives the newest time per database name, bounded strictly by from and to
	      // only when isToday is false.
	      Column column = Column.getColumn(targetTableName, targetTableColumns[2]).maximum();
	      subQuery.addSelectColumn(column);
	      subQuery.addGroupByColumn(Column.getColumn(targetTableName, targetTableColumns[1]));
	      if (!isToday) {
	        Criteria dateCriteria = new Criteria(Column.getColumn(targetTableName, targetTableColumns[2]), from, QueryConstants.GREATER_THAN);
	        dateCriteria = dateCriteria.and(new Criteria(Column.getColumn(targetTableName, targetTableColumns[2]), to, QueryConstants.LESS_THAN));
	        subQuery.setCriteria(dateCriteria);
	      }
	      DerivedColumn derivedColumn = new DerivedColumn("DERIVED_COLUMN", subQuery);
	      SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(targetTableName));
	      // Inner join on database name equal to store name, so stores without a size row drop
	      // out.
	      selectQuery.addJoin(new Join(targetTableName, rootTableName, new String[] { targetTableColumns[1] }, new String[] { rootTableColumns[1] }, Join.INNER_JOIN));
	      for (String col : rootTableColumns) {
	        selectQuery.addSelectColumn(Column.getColumn(rootTableName, col));
	      }
	      for (String col : targetTableColumns) {
	        selectQuery.addSelectColumn(Column.getColumn(targetTableName, col));
	      }
	      selectQuery.addSortColumn(new SortColumn(Column.getColumn(targetTableName, targetTableColumns[2]), false));
	      Criteria criteria = new Criteria(Column.getColumn(rootTableName, "SERVER_ID"), serverId, QueryConstants.EQUAL);
	      // Stores marked DELETED are left out.
	      criteria = criteria.and(new Criteria(Column.getColumn(rootTableName, "DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));
	      criteria = criteria.and(new Criteria(Column.getColumn(targetTableName, targetTableColumns[2]), derivedColumn, QueryConstants.IN));
	      selectQuery.setCriteria(criteria);
	      DataObject storeDO = CommonUtil.getPersistenceLite().get(selectQuery);
	      // Iterates the store rows; each size row is then looked up by name in the already-loaded
	      // DataObject instead of by a new query.
	      Iterator<Row> rows = storeDO.getRows(rootTableName);
	      while (rows.hasNext()) {
	        Row row = (Row)rows.next();
	        String storeName = (String)row.get(rootTableColumns[1]);
	        String path = (String)row.get(rootTableColumns[2]);
	        // The drive key is the first two characters of EDB_PATH (a path "D:\DB\x.edb" gives
	        // "D:"), and it must equal the DRIVE_LETTER values of the drive table, which are
	        // filtered on these keys and merged by them. A null path or one shorter than two
	        // characters is skipped.
	        if (path == null || path.length() < 2) {
	          continue;
	        }
	        String driveName = path.substring(0, 2);
	        Row r = storeDO.getRow(targetTableName, new Criteria(Column.getColumn(targetTableName, targetTableColumns[1]), storeName, QueryConstants.EQUAL));
	        // A store with no matching size row adds nothing, not even an empty drive entry.
	        if (r != null) {
	          // Several stores on one drive share one Hashtable; a repeat of the same name and
	          // type overwrites the earlier size.
	          if (!map.containsKey(driveName)) {
	            map.put(driveName, new Hashtable());
	          }
	          Hashtable hashtable = (Hashtable) map.get(driveName);
	          Long size = (Long)r.get(targetTableColumns[3]);
	          // A size of -1 is shown as 0.
	          if (size.longValue() == -1L) {
	            size = Long.valueOf(0L);
	          }
	          DecimalFormat f = new DecimalFormat("#0.000");
	          // Divides by 2^30 as a float: 1610612736 bytes gives 1.5, formatted "1.500".
	          String formattedValue = f.format(size.longValue() / 1.07374182E+009F);
	          hashtable.put(storeName + " (" + objectType + ")", formattedValue);
	        }
	      }
	    }
	    catch (Exception e) {
	      e.printStackTrace();
	    }
	    return map;
	  }
	
	@Override
	public JSONObject getDashboardJsonData(Long orgId, String componentName, JSONObject dataModel) {
		JSONObject finalJsonObject = new JSONObject();
		ArrayList retVal = new ArrayList();
		try {
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
			if (componentName.equals("sizeAlerts")) {
				Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"), Long.valueOf(0L), QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("FROM", null), QueryConstants.GREATER_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("TO", null), QueryConstants.LESS_EQUAL));
				retVal = DashboardUtil.getDashboardAlerts(orgId, crit, 5, true);
				// Expects getDashboardAlerts to return [rows, columns], each row being a list read
				// at indexes 1, 2 and 3.
				ArrayList reportList = (ArrayList) retVal.get(0);
				ArrayList  columnList = (ArrayList) retVal.get(1);
				JSONArray alertList = new JSONArray(); 
				for(int i=0;i<reportList.size();i++) {
					ArrayList row=  (ArrayList) reportList.get(i);
					String value = "";
					String escapedString = "";
					Boolean showTip = false;
					value = row.get(2).toString();
					// row[2] contains value string
					 
					JSONArray messageList = new JSONArray();;
					JSONObject message = new JSONObject();
					// Messages over 70 characters are cut to 70 plus "...", with the full text
					// HTML-escaped into TOOL_TIP. Text that already contains the localized "more"
					// marker is kept whole.
					if (value.length() > 70 && !value.contains(resourceBundle.getString("erp.common.text_more"))) {
		                value = value.substring(0, 70) + "...";
		                showTip = true;
		                escapedString = CommonUtil.htmlEscape(row.get(2).toString());
		                message.put("TOOL_TIP", escapedString);
					} 	  	                	                
					message.put("VALUE", value);
					message.put("STYLE", "color:#000000");
					message.put("TAG_TYPE", "span");
					messageList.put(message);
					// A "-" in row[1] means the second span is left out.
					if (!row.get(1).toString().equalsIgnoreCase("-")) { 
						message= new JSONObject();
						message.put("VALUE", row.get(1));
						message.put("TAG_TYPE", "span");
						messageList.put(message);
						}
	               		// row[3] is always added, rendered with an "i" tag.
	               		message= new JSONObject();
		                message.put("VALUE",row.get(3));
		                message.put("TAG_TYPE", "i");
		                messageList.put(message);                
		                alertList.put(messageList);
					}
				JSONObject innerData = new JSONObject();
				if( dataModel.has("HEIGHT")){
					innerData.put("HEIGHT",dataModel.get("HEIGHT")); 
				}
				// get() throws if containerId is missing, which returns the empty object because
				// DATA has not been set yet.
				innerData.put("CONTAINER_ID",dataModel.get("containerId")); 
				innerData.put("MESSAGE_LIST",alertList); 
				innerData.put("COMPONENT_TYPE","alertList"); 
				finalJsonObject.put("DATA", innerData);
				finalJsonObject.put("NAME", "dashboard-component");
			} 
			
			else if (componentName.equals("storageDashboard")) {
				retVal = getStorageSummary(orgId, dataModel);
				// If getStorageSummary returned an empty list, get(0) throws and the result is an
				// empty object.
				Hashtable reportList = (Hashtable) retVal.get(0);
				ArrayList  columnList = (ArrayList) retVal.get(1);
				JSONArray columnListJsonArray = new JSONArray();
				JSONArray popupColumnList = new JSONArray();
				  // Popup headers: the first, the object name, is 90px wide and the rest 10px.
				  for (int j = 0; j < columnList.size(); j++)
				  {
					JSONObject header = new JSONObject();
					header.put("value", columnList.get(j));
					if(j == 0) {
						header.put("width", "90px");
					}
					else {
						 header.put("width", "10px");	
					}
					popupColumnList.put(header);
				  }
				  // Five table columns; each row below fills five cells in this order: drive,
				  // total, used, free, status cell.
				  columnListJsonArray.put(resourceBundle.getString("erp.report.common.column_heading_drive_name"));
				  columnListJsonArray.put(resourceBundle.getString("erp.report.common.column_heading_total_space"));
				  columnListJsonArray.put(resourceBundle.getString("erp.report.common.column_heading_used_space"));
				  columnListJsonArray.put(resourceBundle.getString("erp.report.organization.serverStorage.graph_m-axis_text_free_space"));
				  columnListJsonArray.put(resourceBundle.getString("erp.monitoring.dashboard.columnname.monitoring_object_status"));
				  Long crticalValue = 0l;
				  Long warningValue = 0l;
				  // Hashtable enumeration order is unspecified, so drives appear in no set order.
				  Enumeration<String> enumeration = reportList.keys();
				  JSONArray reportListJsonArray = new  JSONArray();
				  while (enumeration.hasMoreElements()) { 
					  JSONArray rowList = new JSONArray();
					  JSONObject popupObject = new JSONObject();
					  String key = enumeration.nextElement();
					  rowList.put(new JSONObject().put("value", key));
					  popupObject.put("ID","FileListDiv_" + key );
					  popupObject.put("HEADING",key + " " + resourceBundle.getString("erp.report.common.column_heading_drive_exchange_file"));
					  Hashtable driveDetails = (Hashtable) reportList.get(key);
					  // remove() takes the fixed keys out so that only store entries remain in
					  // driveDetails for the popup loop; the enumeration is made after these
					  // removals for that reason.
					  String totalSpace =  (String) driveDetails.remove("TOTAL_SPACE");
					  rowList.put(new JSONObject().put("value", totalSpace ));
					  String usedSpace =  (String) driveDetails.remove("USED_SPACE");
					  rowList.put(new JSONObject().put("value", usedSpace ));
					  String freeSpace =  (String) driveDetails.remove("FREE_SPACE");
					  rowList.put(new JSONObject().put("value", freeSpace ));
					  // Overwritten for each drive, so the top-level thresholds sent at the end
					  // come from the last drive enumerated, or stay 0 when there are none.
					  crticalValue  = (Long) driveDetails.remove("DISK_USAGE_CRITICAL");
					  warningValue  = (Long) driveDetails.remove("DISK_USAGE_WARNING");
					  // A missing STATUS makes equalsIgnoreCase throw, and the whole table is lost
					  // to the catch.
					  String status =  (String) driveDetails.remove("STATUS");
					  // Any status other than healthy or warning shows the red close icon.
					  String cls="icn-circle-close-red";
					  if(status.equalsIgnoreCase("healthy")) {
							 cls="icn-circle-tick-green";
					  }
					  if(status.equalsIgnoreCase("warning")) {
							 cls=" icn-attention-sm";
					  }
					  JSONObject cellObject =new JSONObject();
					  cellObject.put("hasPopup", true );
					  cellObject.put("i_tag_left_class", "erp-inline-icon erp-ml-m3 "+ cls );
					  cellObject.put("value", resourceBundle.getString("erp.monitoring.dashboard_view_files") );
					  Enumeration<String> enumeration1 =  driveDetails.keys();
					  JSONObject popupData= new JSONObject();
	  				  popupData.put("popupHeading", key.toString() + " " + resourceBundle.getString("erp.report.common.column_heading_drive_exchange_file") );
					  popupData.put("columnList", popupColumnList );
	  				  JSONArray popupReportList = new JSONArray();
							// Each popup row is [store label, size string] taken from the entries
							// getStoreDetails produced.
							while (enumeration1.hasMoreElements()){
								JSONArray popupRow = new JSONArray();
								String name =  enumeration1.nextElement();
							 	popupRow.put(name);
							    String objSize = (String) driveDetails.get(name);
							    popupRow.put(objSize);
								popupReportList.put(popupRow);
								}
							popupData.put("reportList", popupReportList );
							cellObject.put("popupData", popupData );
							rowList.put(cellObject);
					        reportListJsonArray.put(rowList);
					  String s= "";
				  }
				  JSONObject data = new JSONObject();
				  data.put("columnList", columnListJsonArray);
				  data.put("reportList", reportListJsonArray);
				  // Sent once for the table, not for each row.
				  data.put("DISK_USAGE_CRITICAL", crticalValue);
				  data.put("DISK_USAGE_WARNING", warningValue);
				  finalJsonObject.put("DATA",data);
				  finalJsonObject.put("NAME", "ui-table");
			  }  
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return finalJsonObject;
	}
}
