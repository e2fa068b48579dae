/*
 * Builds the server monitoring dashboard widgets. For an organisation id and a component name, it
 * reads the Servers table, per-org monitor tables resolved through DashboardUtil.getOriginalTable,
 * and the AUDAlerts table, and turns them into tables of status strings. getDashboardData returns
 * the raw form, a two-item list of report rows followed by column headers. getDashboardJsonData
 * runs the same builders and reshapes their output into JSON for the UI, adding localized labels,
 * icon classes, tooltips and report links. The dataModel JSONObject flows both ways: its FROM and
 * TO bound the queries, and builders write back keys such as objectIdNameMap and objectId that the
 * JSON step then reads, so a builder must run before its conversion.
 */
package com.calvodex.erp.server.monitor.monitoring;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; each call works only from its arguments, the persistence layer and the
 * dataModel it reads and mutates.
 */
public class ServerDashboard implements MonitoringDashboard{

	/**
	 * Raw entry point: picks a builder by exact componentName match and returns its [reportList,
	 * columnList] pair, except serverAlerts, which returns whatever
	 * DashboardUtil.getDashboardAlerts gives. An unknown name, or an exception, yields an empty
	 * list. componentName must not be null, since equals is called on it.
	 */
	@Override
	public ArrayList getDashboardData(Long orgId, String componentName,
			JSONObject dataModel) {
		ArrayList retVal = new ArrayList();
		try{
			if(componentName.equals("serverSummary")) {
				retVal = getServerSummary(orgId, dataModel);
			}
			else if(componentName.equals("serverAlerts")) {
				// The serverAlerts criteria carry no org filter of their own; the org id is passed
				// separately to getDashboardAlerts. A missing FROM or TO passes null into the
				// timestamp bounds.
				Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "Server", QueryConstants.ENDS_WITH);
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("FROM", null), QueryConstants.GREATER_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("TO", null), QueryConstants.LESS_EQUAL));
				retVal = DashboardUtil.getDashboardAlerts(orgId, crit, 5);
			}
			else if(componentName.equals("serverCASSummary")) {
				retVal = getCASSummary(orgId, dataModel);
			}
			else if(componentName.equals("serverMBXSummary")) {
				retVal = getMBXSummary(orgId, dataModel);
			}
			else if(componentName.equals("serverROLESummary")) {
				retVal = getOtherSummary(orgId, dataModel);
			}
			else if(componentName.equals("serverServiceHealth")) {
				retVal = getServiceHealth(orgId, dataModel);
			}
			else if(componentName.equals("mailflowHealth")) {
				retVal = getMailflowHealth(orgId, dataModel);
			}
			else if(componentName.equals("casServerStatus")) {
				retVal = getCASStatus(orgId, dataModel);
			}
			else if(componentName.equals("mbxServerStatus")) {
				retVal = getMbxRoleStatus(orgId, dataModel);
			}
			else if(componentName.equals("serviceStatus")) {
				retVal = getAllServicesStatus(orgId, dataModel);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Builds the service list for one server. Report rows are [serviceName, state] pairs, with
	 * every not-running or server-down pair placed before the running ones, and columnList holds
	 * two single-item header lists. It also writes the server picker data (objectIdNameMap of id
	 * to name, the chosen objectId and objectName) back into dataModel for the serviceStatus
	 * branch of getDashboardJsonData.
	 */
	private ArrayList getAllServicesStatus(Long orgId,	JSONObject dataModel) {
		ArrayList retVal = new ArrayList();
		try{
			
			HashMap<String,String> serverIdNameMap = new HashMap<String,String>();
	        ArrayList reportList = new ArrayList();
	        ArrayList columnList = new ArrayList();
	          /**
	           * Creates list for adding all the column names that should be displayed in the ui.
	           */
	        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	        
	        addToList(columnList, rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_service_name"));
	        addToList(columnList, rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_running_state"));

	        /**
	         * Array of columns(columns that are required in the database query) that are required to be obtained for every resultSet.
	         */
	        String[] cols = {"TIME_GENERATED", "SERVICE_NOT_RUNNING","SERVICE_RUNNING","SERVER_NAME"};
	        String[] orderByCols = {"ROLE_NAME","TIME_GENERATED"};
	        /**
	         * Array of columns that are to be displayed in dashboard.
	         */
	        String[] displayCols = {"SERVICE_NOT_RUNNING","SERVICE_RUNNING"};
	        // An empty table name means the monitor table does not exist for this org; the query
	        // step is then skipped, leaving an empty report with headers.
	        String monitorTable = DashboardUtil.getOriginalTable("ServerServiceHealthMonitor", orgId);
	        
	        String serverName = null;
	        Long serverId = null;

	        // Only ids returned for the 2010SP1_AND_ABOVE setting are considered. serverDao holds
	        // the org's Servers rows, fetched once, and each id is looked up in that one
	        // DataObject.
	        ArrayList<Long> serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
	
	        DataObject serverDao = CommonUtil.getPersistence().get("Servers", new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL));
	        Long defaultServerId = null;
	        Iterator<Long> iter = serverIds.iterator();
	        while(iter.hasNext()) {
	            
	        	Long id = iter.next();
	            Criteria cri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), id, QueryConstants.EQUAL);
	            Row row = serverDao.getRow("Servers",cri);
	            if(row != null) {
	            	// Servers whose SERVER_ROLE is exactly 16385 with version 15.0 are left out of
	            	// both the picker and the default choice; every other row found is kept.
	            	Integer roleFlag=(Integer)row.get("SERVER_ROLE"); 
	  				String serverVersion=(String)row.get("SERVER_VERSION");
	  				
	            	if(roleFlag.intValue() == 16385 && serverVersion.equalsIgnoreCase("15.0"))
	            	{
	            		continue;
	            	}
	            	// The first kept id, in getServerIds order, becomes the default when the
	            	// caller gave no objectId.
	            	if(defaultServerId == null) {
			                defaultServerId = id;
			        }
	            	   
			            serverIdNameMap.put(id.toString(), (String)row.get("SERVER_NAME") );
				}
	        }
	
	        // objectId is read as a String. A missing or empty value falls back to the default
	        // server. A non-empty one is parsed with Long.parseLong, so a non-numeric value throws
	        // and the catch returns an empty retVal.
	        String serverIdStr = dataModel.has("objectId") ? (String) dataModel.get("objectId") : null;
	        if((serverIdStr == null || serverIdStr.equals("")) && defaultServerId!=null) {
	        	serverId = defaultServerId;
	        }
	        else if(serverIdStr != null && !serverIdStr.equals("")) {
	        	serverId = Long.parseLong(serverIdStr);
	        }
	
	        // Nothing is queried when the table is missing or no server could be chosen; the
	        // picker keys and headers are still produced below.
	        if (!monitorTable.isEmpty() && serverId != null) {
	
	        	// Fetches rows for this server, distinct on ROLE_NAME, ordered by ROLE_NAME then
	        	// TIME_GENERATED, capped at 10 and bounded by FROM and TO.
	        	ArrayList<Hashtable<String, Object>> resultSet = executeDistinctQuery(monitorTable, "ROLE_NAME", cols, orderByCols,"SERVER_ID", serverId, dataModel, 10L);
	            // Computed once and applied to every service: if
	            // OrganizationDashboard.checkServerDown reports the server down, every service is
	            // labelled server down, whichever column it came from.
	            boolean isServerDown = OrganizationDashboard.checkServerDown(serverId,monitorTable);
	            if(resultSet != null && !resultSet.isEmpty()){
	            	
	            	
	            	// servicesList remembers names already emitted, so a service seen in several
	            	// rows or in both columns appears once, with the state of its first
	            	// occurrence. Within a row, SERVICE_NOT_RUNNING is read before
	            	// SERVICE_RUNNING.
	            	ArrayList<String> servicesList = new ArrayList<String>();
	            	ArrayList servicesRunningList = new ArrayList();
	            	ArrayList servicesNotRunningList = new ArrayList();
	                
	            	int i = 0;
	                for( i=0;i<resultSet.size(); i++) {
	
	                    Hashtable<String, Object> rowDetails = resultSet.get(i);	                 
	                    // serverName keeps the value from the last row processed and is later
	                    // returned to the UI as objectName.
	                    serverName = rowDetails.get("SERVER_NAME").toString();
	                   
	                    for(String colName: displayCols) {
	                    	
	                        String tempStr = rowDetails.get(colName).toString();
	                        // Each cell is a space-separated list of service names; an empty cell
	                        // or a lone '-' carries none. Example: row 1 has NOT_RUNNING 'A B' and
	                        // RUNNING 'C', and row 2 has RUNNING 'A'. The result is A not running,
	                        // B not running, C running, and the second A is skipped.
	                        if(!tempStr.equals("") && !tempStr.equals("-")) {
	                        	
	                            String[] splitStr = tempStr.split(" ");
	                            for(String str: splitStr){
	                            	
	                            	ArrayList list = new ArrayList();
	                            	if(!servicesList.contains(str)){
		                            	if(isServerDown) {
	                            		
		                            		list.add(str);
		                            		list.add("server down");	                            		
		                            		servicesNotRunningList.add(list);
		                            	}
		                            	else {
		                            		if(colName.equals("SERVICE_NOT_RUNNING")){
		                            			list.add(str);
		                        				list.add("not running");	                            		
		                            			servicesNotRunningList.add(list);
		                            		}
		                            		else
		                            		{
		                            			list.add(str);
		                        				list.add("running");	                            		
		                            			servicesRunningList.add(list);
		                            		}
		                            		
		                            	}
	                                	servicesList.add(str);
	                            	}
	                                
	                            } 
	                        }
	                    }
	                    
	                } 
			        
	                // Not-running and server-down pairs are appended before running ones, so they
	                // head the table whatever order the rows came in.
	                reportList.addAll(servicesNotRunningList);
	                reportList.addAll(servicesRunningList);
	            }
	        }
	        
	        // These keys feed the server picker in the serviceStatus branch of
	        // getDashboardJsonData. objectId is written back as the chosen Long, or null when none
	        // was chosen.
	        dataModel.put("selectComponentName", rb.getString("erp.monitoring.dashboard.popup.server_name"));
	        dataModel.put("hasObjectFilter",true);
	    	dataModel.put("objectIdNameMap",serverIdNameMap);
	        dataModel.put("objectName",serverName);
	        dataModel.put("objectId",serverId);
	        
	        retVal.add(reportList);
	        retVal.add(columnList);
	       	 
			

		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return retVal;
	}

	/**
	 * Builds one row per server with the Mailbox role: [SERVER_NAME, replication status from
	 * TestMRSHealthMonitor, mail flow status from TestMailflowMonitor]. Here serverIdNameMap is
	 * keyed by server name with the id as value, the reverse of the other builders. The
	 * mbxServerStatus converter needs this to map each row's first cell, the name, back to an id.
	 */
	private ArrayList getMbxRoleStatus(Long orgId, JSONObject dataModel) {
		ArrayList retVal = new ArrayList();
		JSONObject serverIdNameMap = new JSONObject();
		try {
				
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			
			ArrayList reportList = new ArrayList();
	        ArrayList columnList = new ArrayList();

	        addToList(columnList,rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
	        addToList(columnList,rb.getString("erp.monitoring.dashboard.columnname.monitoring_repl_health"));
	        addToList(columnList,rb.getString("erp.monitoring.dashboard.columnname.monitoring_mailflow_health"));
	        
	        // Loads the Servers table with no org filter; the org restriction comes only from the
	        // id list returned by getServerIds.
	        DataObject dobj = CommonUtil.getPersistence().get("Servers", (Criteria) null);
	    	
	    	ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
	    	Iterator itr = serverIds.iterator();
	    	while(itr.hasNext()) {
	        
	    		Long sId = (Long) itr.next();
				Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), sId, QueryConstants.EQUAL);
				Row serverRow = dobj.getRow("Servers", c);
				if(serverRow != null) {	
				   ArrayList rowDetails = new ArrayList();
				   
					Long serverId = (Long) serverRow.get("SERVER_ID");
					Integer roleFlag=(Integer)serverRow.get("SERVER_ROLE"); 
					String serverVersion=(String)serverRow.get("SERVER_VERSION");
					
					// ExchangeServerUtil decides role membership from the SERVER_ROLE flags and
					// the version string; servers without the Mailbox role produce no row.
					if(ExchangeServerUtil.isServerRoleInstalled(roleFlag,ExchangeServerUtil.ServerRoles.Mailbox,serverVersion,null)){
						
						rowDetails.add(serverRow.get("SERVER_NAME"));
						serverIdNameMap.put((String)serverRow.get("SERVER_NAME"), serverId.toString());

						String[] mrsCols = {"TIME_GENERATED", "CHECK_NAME","PASSED", "MESSAGE"};
						String[] mrsDataModelCols = {"PASSED"};
						 /**
				         * Array of columns(columns that are required in the database query) in the order in which they should be displayed .
				         */
				        String[] mrsOrderByCols = {"CHECK_NAME", "TIME_GENERATED"};
				        String monitorTable = DashboardUtil.getOriginalTable("TestMRSHealthMonitor",orgId);
				        // Normally appends exactly one cell, the combined check status, so it
				        // lands at index 1 after the name.
				        getMRSData(orgId,dataModel, monitorTable,"CHECK_NAME",mrsCols, mrsOrderByCols,"SERVER_ID",mrsDataModelCols,10L,serverId,rowDetails,false);
						
				        String[] mfCols = {"TIME_GENERATED", "MAILFLOW_RESULT"};
						String[] mfDataModelCols = {"MAILFLOW_RESULT"}; 
						monitorTable = DashboardUtil.getOriginalTable("TestMailflowMonitor",orgId);
						// The getTableData overload used depends on whether PRIVATE_STORE_COUNT is
						// set. Both are expected to append the mail flow status at index 2, which
						// the next step reads as a String.
						if( serverRow.get("PRIVATE_STORE_COUNT") != null){
							DashboardUtil.getTableData(orgId,dataModel,monitorTable,mfCols,"TIME_GENERATED","SERVER_ID",mfDataModelCols,1L,serverId,rowDetails,false,true);
						}
						else{
							DashboardUtil.getTableData(orgId,dataModel,monitorTable,mfCols,"TIME_GENERATED","SERVER_ID",mfDataModelCols,1L,serverId,rowDetails,false,true,false);
						}
						
						// Appends a localized hint after a ';' for warning, critical and No Active
						// Database. getDashboardJsonData later splits on the first ';' to separate
						// the status word from its tooltip. Example: 'Warning' becomes
						// 'Warning;<hint>'.
						String currentstatus = (String)rowDetails.get(2);
						if(currentstatus.equalsIgnoreCase("warning")){
							rowDetails.set(2, rowDetails.get(2)+";"+rb.getString("erp.monitoring.dashboard.tooltip.mailflowresult_warning"));
						}
						else if(currentstatus.equalsIgnoreCase("critical")){
							rowDetails.set(2, rowDetails.get(2)+";"+rb.getString("erp.monitoring.dashboard.tooltip.mailflowresult_critical"));
						}
						else if(currentstatus.equalsIgnoreCase("No Active Database")){
							rowDetails.set(2, rowDetails.get(2)+";"+rb.getString("erp.monitoring.dashboard.tooltip.mailflowresult_no_databases"));
						}
				        
				        reportList.add(rowDetails);
					
					}
					
				}
			
	    	}
	    	// Put even when empty, because the mbxServerStatus converter reads this key for the
	    	// first cell of every row without a has() check.
	    	dataModel.put("objectIdNameMap",serverIdNameMap);
			retVal.add(reportList);
			retVal.add(columnList);
		
		} catch (Exception e) {
			e.printStackTrace();
		
		}
		return retVal;
	}

	 /**
	  * Reduces the latest check rows of one server to a single status cell, appended flat to
	  * reportList with addAll. All PASSED flags are ANDed: all true gives Healthy, and any false
	  * gives Critical followed by ';' and the MESSAGE texts of the failed checks, joined with no
	  * separator. Example: checks A passed, B failed with 'x' and C failed with 'y'; read back to
	  * front, this gives 'Critical;yx'.
	  */
	 private void getMRSData(Long orgId,JSONObject dataModel,String monitorTable,String distinctColName,String[] cols,String[] orderByCols,String whereClauseColName,String[] dataModelCols,Long limit,Object objId,ArrayList reportList,Boolean hasReportLink){
		 
		 try{
			 	
			 	ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			 	
				 ArrayList<Object> rowDetails = new ArrayList<Object>();
		       
				 ArrayList<Hashtable<String, Object>> resultSet = new ArrayList<Hashtable<String, Object>>();
				 
		         
		         String message = "";
		         // Report link keys are written into dataModel only when hasReportLink is true;
		         // getMbxRoleStatus passes false.
		         if(hasReportLink){
		        	 	DashboardUtil.setReportLinkDetails(monitorTable,rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"), dataModel);
		        	 	
				 }
		         String status = "-";
			         if (!monitorTable.isEmpty()) {
					         resultSet = executeDistinctQuery(monitorTable, distinctColName, cols, orderByCols, whereClauseColName, objId, dataModel, limit);
		         	 }
			         if(resultSet != null && !resultSet.isEmpty()){
		    		 	// PASSED must be a non-null Boolean in every row; unboxing a null throws,
		    		 	// and the catch then adds no cell at all.
		    		 	Boolean statusVal = true;
		    		 	for(int i=resultSet.size()-1;i >= 0; i--){
		    		 		Hashtable<String, Object> map = resultSet.get(i);
		    				 
		    				statusVal = statusVal & (Boolean)map.get("PASSED");
		    				if(!(Boolean) map.get("PASSED")){
		    					message = message + map.get("MESSAGE");
		    				}
		    				 
		    		 	}
		    		 	 status = statusVal ? "Healthy" : "Critical";
		    		 	
		    		 	// A Critical status with no collected message stays bare, with no ';'
		    		 	// suffix.
		    		 	if(!statusVal && !message.isEmpty()){
				         	status = status + ";" + message;
				         }
				         rowDetails.add(status);
		    		 	
		         	 }
			         else{
			        	 // With no rows, or no table, one '-' is added per dataModelCols entry, so
			        	 // callers reading by index still find a cell.
			        	 for (String colName : dataModelCols) {
			 				rowDetails.add("-");	 		
			 			}
			         }					
					reportList.addAll(rowDetails);				 
		 } catch(Exception ex){
			 	ex.printStackTrace();
		 }
	 }
	 
	/**
	 * Builds the status card for one selected server: rows of [monitor label, status], where
	 * status is Healthy, Warning, Critical or '-'. Warning and Critical carry ';' plus the latest
	 * ERROR text from getCASErrorMessage. Versions whose string contains 14 read the
	 * Test...Monitor tables through DashboardUtil.getTableData, and others read the
	 * ...ServerHealthMonitor tables through getServerHealthTableData. With no eligible or chosen
	 * server, it returns empty rows and puts an unSupportedVersion message into dataModel instead.
	 */
	private ArrayList getCASStatus(Long orgId, JSONObject dataModel) {
		 ArrayList retVal = new ArrayList();
		 try{
			 ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			 
			 HashMap<String,String> serverIdNameMap = new HashMap<String,String>();
			 HashMap<String,String>  serverIdVsVersion = new HashMap<String,String>();
			 
		     ArrayList reportList = new ArrayList();
		     ArrayList columnList = new ArrayList();	     /**
		        * Creates list for adding all the column names that should be displayed in the ui.
		        */
		     columnList.add(rb.getString("erp.audit.event.properties"));
		     columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_status"));
		     
		     /**
		         * Array of columns(columns that are required in the database query) that are required to be obtained for every resultSet.
		         */
		     String[] cols = {"TIME_GENERATED", "RESULT"};
		     /**
		         * Array of columns that are to be displayed in dashboard.
		         */
		     String[] dataModelCols = {"RESULT"};
		     String serverName = null;
		     Long serverId = null;
		
		     ArrayList<Long> serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
		
		     DataObject serverDao = CommonUtil.getPersistence().get("Servers", new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL));
		
		     Iterator<Long> iter = serverIds.iterator();
		     while(iter.hasNext()) {
		
		            Long id = iter.next();
		            Criteria cri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), id, QueryConstants.EQUAL);
		            Row row = serverDao.getRow("Servers", cri);
		            if(row != null) {
		            	Integer roleFlag=(Integer)row.get("SERVER_ROLE"); 
		  				String serverVersion=(String)row.get("SERVER_VERSION");
		  				
		            	// Versions are recorded for every Servers row found, eligible or not, so a
		            	// caller-supplied objectId can still be resolved at the version lookup
		            	// below.
		            	serverIdVsVersion.put(id.toString(),serverVersion);
					    // Eligible means the CAS role on any version other than 15.0, or the
					    // Mailbox role on version 15.0.
					    if (((ExchangeServerUtil.isServerRoleInstalled(roleFlag, ExchangeServerUtil.ServerRoles.CAS, serverVersion, null)) && 
						    	!serverVersion.equalsIgnoreCase("15.0")) ||
						    	(serverVersion.equalsIgnoreCase("15.0") && 
								(ExchangeServerUtil.isServerRoleInstalled(roleFlag, ExchangeServerUtil.ServerRoles.Mailbox, serverVersion, null)))) {
						        // The version is truncated to its whole number and then filtered:
						        // above 14 is accepted, and exactly 14 needs the digits after the
						        // dot to be at least 3. Example: '14.3' gives 14 and 3, accepted;
						        // '14.1' gives 1, rejected; '15.0' gives 15, accepted.
						        Long serverVersionNum = (long) Double.parseDouble(serverVersion);
						        if(serverVersionNum > 14){
						        	serverIdNameMap.put(id.toString(), (String) row.get("SERVER_NAME"));
						        } else if (serverVersionNum == 14){
						        	Long sp = Long.parseLong(serverVersion.substring(serverVersion.indexOf('.')+1));
						        	if(sp >= 3){
						        		serverIdNameMap.put(id.toString(), (String) row.get("SERVER_NAME"));
						        	}
						        }
					    }
		
					}
		     }
		
		     
		     /**
		        * Initial value for the server id to be set based on the default server or the one provided in the data model.
		        */
		     String serverIdStr = dataModel.has("objectId") ? (String) dataModel.get("objectId") : null;
		     
		     /**
		       * Sets the server id value as default one if the id is null.
		       * Otherwise based on the server id provided by the user in the data model.
		       */
		     if((serverIdStr == null || serverIdStr.equals(""))&& !serverIdNameMap.isEmpty()) {
		           // With no objectId, the default is the first key the HashMap iterates, which
		           // need not be the first server returned by getServerIds.
		           serverId = Long.parseLong((String)serverIdNameMap.keySet().toArray()[0]);
		     }
		     else if(serverIdStr!=null && !serverIdStr.equals("")){
		           serverId = Long.parseLong(serverIdStr);
		     }
		
		     if(serverId!=null){

			     ArrayList rowDetails = new ArrayList();
			     
			     // The version comes from serverIdVsVersion, so a supplied id must belong to a
			     // Servers row of this org listed by getServerIds. Otherwise the contains check
			     // below throws, and the catch returns an empty result.
			     String serverVersion = serverIdVsVersion.get(serverId.toString());
			     String monitorTable = null;
			     
			     // The same version split repeats for each monitor. A version containing 14
			     // selects the older table and the label key ending in _10; any other version
			     // selects the ServerHealth table. Each call appends the status at index 1, after
			     // the label at index 0.
			     if(serverVersion.contains("14")){
			     rowDetails.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_activesync_connectivity_10"));
		         monitorTable = DashboardUtil.getOriginalTable("TestActiveSyncMonitor",orgId);
		         
		         DashboardUtil.getTableData(orgId,dataModel,monitorTable,cols,"TIME_GENERATED","SERVER_ID",dataModelCols,1L,serverId,rowDetails,false,true);
			     }
			     else{
			    	 rowDetails.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_activesync_connectivity"));
			         monitorTable = DashboardUtil.getOriginalTable("ActiveSyncServerHealthMonitor",orgId);
			         
			         DashboardUtil.getServerHealthTableData(dataModel,monitorTable,serverId,rowDetails,true);

			     }
		         
		         // Only Warning and Critical get an error detail. The same check follows every
		         // monitor row and queries the table just used for its newest non-null ERROR in
		         // the FROM..TO window.
		         if(((String)rowDetails.get(1)).equalsIgnoreCase("warning") || ((String)rowDetails.get(1)).equalsIgnoreCase("critical")){		        	
		        		rowDetails.set(1,rowDetails.get(1)+";"+getCASErrorMessage(monitorTable,1L,serverId, dataModel));
				 }
				reportList.add(rowDetails);
				
				// The TestOwaConnectivityMonitor row is added only when OrgSettingsUtil places the
				// server in the 2010SP1_TO_2010SP3 range. It reads up to two rows, one per
				// distinct URL_TYPE.
				if(OrgSettingsUtil.checkServerSupportedVersion(serverId,"2010SP1_TO_2010SP3")){
					rowDetails = new ArrayList();
					rowDetails.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_owa_connectivity_10"));
					monitorTable = DashboardUtil.getOriginalTable("TestOwaConnectivityMonitor",orgId);
					
					 ArrayList<Hashtable<String, Object>> resultSet = executeDistinctQuery(monitorTable, "URL_TYPE", cols, new String[]{"URL_TYPE","TIME_GENERATED"},"SERVER_ID", serverId, dataModel, 2L);
			 		 
					 if(resultSet != null && !resultSet.isEmpty()){
	    		 		// Each RESULT sets a bit: success 1, failure 2, skipped 4, and the union
	    		 		// decides the status. Examples: success plus failure gives 3, Critical;
	    		 		// success alone gives 1, Healthy; success plus skipped gives 5, Warning.
	    		 		// Unrecognized results add nothing, so a union of 0 falls to '-'.
	    		 		int statusVal = 0;
		    		 	for(int i=resultSet.size()-1;i >= 0; i--){
		    		 		Hashtable<String, Object> map = resultSet.get(i);
		    		 		String tempVal = map.get("RESULT").toString();
		    		 		if(tempVal.equalsIgnoreCase("success")){
		    		 			statusVal |= 1;
		    		 		}
		    		 		else if(tempVal.equalsIgnoreCase("failure")){
		    				 	statusVal  |= 2;
		    		 		}
		    		 		else if(tempVal.equalsIgnoreCase("skipped")){
		    		 			statusVal |= 4;
		    		 		}	
		    		 	}
		    		 	if(statusVal == 2 || statusVal == 3 || statusVal == 6){
		    		 		rowDetails.add("Critical");
		    		 	}
		    		 	else if(statusVal == 1){
		    		 		rowDetails.add("Healthy");
		    		 	}
		    		 	else if(statusVal == 4 || statusVal == 5){
		    		 		rowDetails.add("Warning");
		    		 	}
		    		 	else{
		    		 		rowDetails.add("-");
		    		 	}
	         	 }
					 else{
						 rowDetails.add("-");
					 }
					 
					 if(((String)rowDetails.get(1)).equalsIgnoreCase("warning") || ((String)rowDetails.get(1)).equalsIgnoreCase("critical")){		        	
			        		rowDetails.set(1,rowDetails.get(1)+";"+getCASErrorMessage(monitorTable,1L,serverId, dataModel));
					 }
			         
					reportList.add(rowDetails);
				}
		         

		         // The remaining monitor rows follow the same version split and error-suffix step.
		         // Each starts a fresh rowDetails, so rows never share cells.
		         rowDetails = new ArrayList();
		         if(serverVersion.contains("14")){
		         rowDetails.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_ecp_connectivity_10"));
		         monitorTable = DashboardUtil.getOriginalTable("TestECPConnectivityMonitor",orgId);
		         
		         DashboardUtil.getTableData(orgId,dataModel,monitorTable,cols,"TIME_GENERATED","SERVER_ID",dataModelCols,1L,serverId,rowDetails,false,true);
		         }
		         else{
		        	 rowDetails.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_ecp_connectivity"));
		         
			         monitorTable = DashboardUtil.getOriginalTable("EcpServerHealthMonitor",orgId);
			         
			         DashboardUtil.getServerHealthTableData(dataModel,monitorTable,serverId,rowDetails,true);
		        	 
		         }
		         
		         if(((String)rowDetails.get(1)).equalsIgnoreCase("warning") || ((String)rowDetails.get(1)).equalsIgnoreCase("critical")){		        	
		        		rowDetails.set(1,rowDetails.get(1)+";"+getCASErrorMessage(monitorTable,1L,serverId, dataModel));
				 }
				reportList.add(rowDetails);
		         
		         rowDetails = new ArrayList();
		         if(serverVersion.contains("14")){
		         rowDetails.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_rps_connectivity_10"));
		         monitorTable = DashboardUtil.getOriginalTable("TestRPSConnectivityMonitor",orgId);

		         DashboardUtil.getTableData(orgId,dataModel,monitorTable,cols,"TIME_GENERATED","SERVER_ID",dataModelCols,1L,serverId,rowDetails,false,true);
		         }
		         else{
		        	 rowDetails.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_rps_connectivity"));
			         monitorTable = DashboardUtil.getOriginalTable("RpsServerHealthMonitor",orgId);

			         DashboardUtil.getServerHealthTableData(dataModel,monitorTable,serverId,rowDetails,true);
		         }
		         
		         
		         if(((String)rowDetails.get(1)).equalsIgnoreCase("warning") || ((String)rowDetails.get(1)).equalsIgnoreCase("critical")){		        	
		        		rowDetails.set(1,rowDetails.get(1)+";"+getCASErrorMessage(monitorTable,1L,serverId, dataModel));
				 }
				reportList.add(rowDetails);

 
		         rowDetails = new ArrayList();
		         if(serverVersion.contains("14")){
		         rowDetails.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_imap_connectivity_10"));
		         monitorTable = DashboardUtil.getOriginalTable("TestIMAPConnectivityMonitor",orgId);
		         
		         // For the older IMAP and POP tables, the status comes from getImapPopHealth,
		         // which also reads ERROR. It reports Warning when ERROR contains the given
		         // service-not-running text, before looking at RESULT.
		         getImapPopHealth(orgId, dataModel, monitorTable, new String[]{"TIME_GENERATED", "RESULT","ERROR"},"TIME_GENERATED", "SERVER_ID", dataModelCols, 1L,serverId, rowDetails,false,true, "ERROR","Service 'MSExchangeIMAP4' is not running.","Warning");
		        
		         }
		         else{
		        	 rowDetails.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_imap_connectivity"));
		        	 monitorTable = DashboardUtil.getOriginalTable("ImapServerHealthMonitor",orgId);
		        	 DashboardUtil.getServerHealthTableData(dataModel,monitorTable,serverId,rowDetails,true);

		         }
		         
		         
		         if(((String)rowDetails.get(1)).equalsIgnoreCase("warning") || ((String)rowDetails.get(1)).equalsIgnoreCase("critical")){		        	
		        		rowDetails.set(1,rowDetails.get(1)+";"+getCASErrorMessage(monitorTable,1L,serverId, dataModel));
				 }
				reportList.add(rowDetails);
		         
		
		         rowDetails = new ArrayList();
		         if(serverVersion.contains("14")){
		         rowDetails.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_web_connectivity_10"));
		         monitorTable = DashboardUtil.getOriginalTable("TestWEBConnectivityMonitor",orgId);
		         
		         DashboardUtil.getTableData(orgId,dataModel,monitorTable,cols,"TIME_GENERATED","SERVER_ID",dataModelCols,1L,serverId,rowDetails,false,true);
		         }
		         else{
		        	 rowDetails.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_web_connectivity"));
			         monitorTable = DashboardUtil.getOriginalTable("WebServerHealthMonitor",orgId);
			         
			         DashboardUtil.getServerHealthTableData(dataModel,monitorTable,serverId,rowDetails,true);

		         }
		         
		         if(((String)rowDetails.get(1)).equalsIgnoreCase("warning") || ((String)rowDetails.get(1)).equalsIgnoreCase("critical")){		        	
		        		rowDetails.set(1,rowDetails.get(1)+";"+getCASErrorMessage(monitorTable,1L,serverId, dataModel));
				 }
				 reportList.add(rowDetails);

		        
		        
		         rowDetails = new ArrayList();
		         if(serverVersion.contains("14")){
		         rowDetails.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_pop_connectivity_10"));
		         monitorTable = DashboardUtil.getOriginalTable("TestPOPConnectivityMonitor",orgId);

		         getImapPopHealth(orgId, dataModel, monitorTable, new String[]{"TIME_GENERATED", "RESULT","ERROR"},"TIME_GENERATED", "SERVER_ID", dataModelCols, 1L,serverId, rowDetails,false,true, "ERROR","Service 'MSExchangePOP3' is not running.","Warning");
		        	
		         }
		         else{
			        	 rowDetails.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_pop_connectivity"));
			    		 monitorTable = DashboardUtil.getOriginalTable("PopServerHealthMonitor",orgId);
			    		 DashboardUtil.getServerHealthTableData(dataModel,monitorTable,serverId,rowDetails,true);
		         }
		        
		         if(((String)rowDetails.get(1)).equalsIgnoreCase("warning") || ((String)rowDetails.get(1)).equalsIgnoreCase("critical")){		        	
		        		rowDetails.set(1,rowDetails.get(1)+";"+getCASErrorMessage(monitorTable,1L,serverId, dataModel));
				 }
				reportList.add(rowDetails);
		         
		         // These picker keys feed the casServerStatus branch of getDashboardJsonData,
		         // which turns objectIdNameMap into the SERVERS options.
		         dataModel.put("selectComponentName", rb.getString("erp.monitoring.dashboard.popup.server_name"));
		         dataModel.put("hasObjectFilter",true);
			     dataModel.put("objectIdNameMap",serverIdNameMap);
		         dataModel.put("objectName",serverName);
		         dataModel.put("objectId",serverId);
		     }
		     else{
		    	 // Reached when no server passed the role and version filters and no objectId was
		    	 // given; the JSON step copies this text into UNSUPPORTED.
		    	 dataModel.put("unSupportedVersion", rb.getString("erp.monitoring.clientAccessAvailability.supported_2010_sp3_and_above"));
		     }
		     
		     retVal.add(reportList);
		     retVal.add(columnList);

		     
		 }catch(Exception e){
			 e.printStackTrace();
		  }
	     
	     return retVal;
	}

	/**
	 * One row per Mailbox-role server: [SERVER_FLAT_NAME, mail flow status], taken from the single
	 * newest TestMailflowMonitor row. getTableData is called with its report-link flag set, so
	 * dataModel gains the report link keys. Column headers here are plain strings, not single-item
	 * sub-lists.
	 */
	public ArrayList getMailflowHealth(Long orgId, JSONObject dataModel)
	{
		
		ArrayList retVal = new ArrayList();
		try{
			ArrayList reportList = new ArrayList();
			
			String[] cols = {"TIME_GENERATED", "MAILFLOW_RESULT"};
			String[] dataModelCols = {"MAILFLOW_RESULT"}; 
			
			DataObject dobj = CommonUtil.getPersistence().get("Servers", (Criteria) null);
	    	
	    	ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
	    	Iterator itr = serverIds.iterator();
	    	while(itr.hasNext()) {
				Long sId = (Long) itr.next();
				Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), sId, QueryConstants.EQUAL);
				Row serverRow = dobj.getRow("Servers", c);
				if(serverRow != null) {	
				   ArrayList rowDetails = new ArrayList();
				   
					Long serverId = (Long) serverRow.get("SERVER_ID");
					Integer roleFlag=(Integer)serverRow.get("SERVER_ROLE"); 
					String serverVersion=(String)serverRow.get("SERVER_VERSION");
					
					if(ExchangeServerUtil.isServerRoleInstalled(roleFlag,ExchangeServerUtil.ServerRoles.Mailbox,serverVersion,null)){
					
						rowDetails.add(serverRow.get("SERVER_FLAT_NAME")); 
						
						 String monitorTable = DashboardUtil.getOriginalTable("TestMailflowMonitor",orgId);
						 // The same PRIVATE_STORE_COUNT choice of getTableData overload as in
						 // getMbxRoleStatus.
						 if( serverRow.get("PRIVATE_STORE_COUNT") != null){
								DashboardUtil.getTableData(orgId,dataModel,monitorTable,cols,"TIME_GENERATED","SERVER_ID",dataModelCols,1L,serverId,rowDetails,true,false);
							}
							else{
								DashboardUtil.getTableData(orgId,dataModel,monitorTable,cols,"TIME_GENERATED","SERVER_ID",dataModelCols,1L,serverId,rowDetails,true,false,false);
							}
		             
						 reportList.add(rowDetails);
					 }
				}
	    	}
			retVal.add(reportList);
			
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			ArrayList columnList = new ArrayList();
	        columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
	        columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mailflow_status"));
	        retVal.add(columnList);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	 /**
	  * Shared path for distinct lookups. It reads FROM and TO from dataModel, null when absent,
	  * and has the configured QueryGenerator build its distinct query from the other arguments. It
	  * returns one Hashtable per result row, keyed by the names in cols. A JSONException
	  * propagates to the caller instead of being caught here.
	  */
	 private ArrayList<Hashtable<String, Object>> executeDistinctQuery(String monitorTable,String distinctColName,String[] cols,String[] orderByCols,String whereClauseColName,Object objId,JSONObject dataModel,Long limit) throws JSONException{
		 	String startDate = dataModel.optString("FROM", null);
		    String endDate = dataModel.optString("TO", null);
		    QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
		    String dbQuery = qr.getDistinctQuery(monitorTable,distinctColName,cols, orderByCols,whereClauseColName, startDate, endDate,objId, limit);
		    return DashboardUtil.fillDetails(dbQuery, cols);
	 }
	
	/**
	 * Wraps getServiceHealthDetails into the [reportList, columnList] pair, with two plain-string
	 * headers: server name and services status.
	 */
	public ArrayList getServiceHealth(Long orgId, JSONObject dataModel) {
		ArrayList retVal = new ArrayList();
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

	        ArrayList reportList = getServiceHealthDetails(orgId, dataModel);
	        
	        retVal.add(reportList);
	        
	        ArrayList columnList = new ArrayList();
	        columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
	        columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_services_status"));
	        retVal.add(columnList);
		} catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}	
	
	/**
	 * One row per listed server: [SERVER_FLAT_NAME, status]. The status is Server Down, Healthy
	 * when IS_SERVICES_RUNNING is true in every role row, Critical when any is false, or '-' when
	 * no rows came back. It also writes HAS_REPORT_LINK, REPORT_LINK and REPORT_LINK_COLUMN into
	 * dataModel.
	 */
	public ArrayList getServiceHealthDetails(Long orgId, JSONObject dataModel){
		ArrayList retVal = new ArrayList();
		try{
			/**
		         * Array of columns(columns that are required in the database query) that are required to be obtained for every resultSet.
		         */        
			  String[] cols = {"TIME_GENERATED", "IS_SERVICES_RUNNING"};
			  /**
		         * Array of columns(columns that are required in the database query) in the order in which they should be displayed .
		         */
		        String[] orderByCols = {"ROLE_NAME", "TIME_GENERATED"};
		        String monitorTable = DashboardUtil.getOriginalTable("ServerServiceHealthMonitor",orgId);
		        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

		        // Both dates stay null, so the distinct query here is built without the FROM and
		        // TO of dataModel, unlike executeDistinctQuery.
		        String startDate = null, endDate = null;
		        
		        // The report id registered for the monitor table is turned into a Monitor report
		        // link through AuditCategoryHandler.
		        Hashtable tableDetails = DashboardUtil.getReportDetails(monitorTable);
		        Long categoryId = (Long) tableDetails.get("category_id");
		        Long reportId = (Long) tableDetails.get("report_id");
		        
		        String reportLink = AuditCategoryHandler.getReporLink("Monitor", reportId, null);
		        dataModel.put("HAS_REPORT_LINK", true);
		        dataModel.put("REPORT_LINK", reportLink);
		        dataModel.put("REPORT_LINK_COLUMN", rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
		        
		        DataObject dobj = CommonUtil.getPersistence().get("Servers", (Criteria) null);
		    	
		    	ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
		    	Iterator itr = serverIds.iterator();
			    while(itr.hasNext()) {
					Long sId = (Long) itr.next();
					Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), sId, QueryConstants.EQUAL);
					Row serverRow = dobj.getRow("Servers", c);
					if(serverRow != null) {	
					   ArrayList serverDetails = new ArrayList();
					   
					   Long serverId = (Long) serverRow.get("SERVER_ID");
					   String status = "-";
					   
					   Integer roleFlag=(Integer)serverRow.get("SERVER_ROLE"); 
						String serverVersion=(String)serverRow.get("SERVER_VERSION");
						
						// The same exclusion as in getAllServicesStatus: SERVER_ROLE 16385 with
						// version 15.0 gets no row.
						if(!(roleFlag.intValue() == 16385 && serverVersion.equalsIgnoreCase("15.0")))
						{
	
					        /**
					         * Table does not exist
					         */
					        if (monitorTable.isEmpty()) {
					            // With no monitor table, every server is skipped, so the result is
					            // an empty list rather than '-' rows.
					            continue;
					        }
					        
					       serverDetails.add(serverRow.get("SERVER_FLAT_NAME")); 
					       
					       ArrayList<Hashtable<String, Object>> resultSet = new ArrayList<Hashtable<String, Object>>();
					       
					       // The down check runs first, and a down server is not queried at all.
					       boolean isServerDown = OrganizationDashboard.checkServerDown(serverId,monitorTable);
					       
					       if(!isServerDown){
						           QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
						           String dbQuery = qr.getDistinctQuery(monitorTable,"ROLE_NAME",cols, orderByCols,"SERVER_ID", startDate, endDate, serverId, 10L);
						           resultSet = DashboardUtil.fillDetails(dbQuery, cols);
						           if(resultSet != null && !resultSet.isEmpty()){
						        	   	Boolean isServicesRunning = true;
						        	   	// Up to 10 role rows are ANDed. Example: roles with true,
						        	   	// false, true give Critical; all true gives Healthy.
						        	   	for(int i=resultSet.size()-1;i >= 0; i--){
							        	   	Hashtable<String, Object> rowDetails = resultSet.get(i);
							        	   	isServicesRunning = isServicesRunning & (Boolean)rowDetails.get("IS_SERVICES_RUNNING");
						        	   	}
						        	   	status = isServicesRunning ?  "Healthy" : "Critical";
						       	 	}
						 		}
	
					        else{
					        	status = "Server Down";
					        }
					
					       serverDetails.add(status);
					       retVal.add(serverDetails);
				 		}
					}
			    }
			}catch(Exception ex){
	            ex.printStackTrace();
	        }
		return retVal;
	}
	
	/**
	 * Pairs getOtherDetails rows with six single-item header lists: server name, alert count, then
	 * four role down-time headers. These must line up with the cells that getOtherDetails and
	 * DashboardUtil.fillRoleDetails append.
	 */
	public ArrayList getOtherSummary(Long orgId, JSONObject dataModel){
		ArrayList retVal = new ArrayList();
        try {
        	ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        	
			ArrayList reportList = getOtherDetails(orgId, dataModel);
		
	        retVal.add(reportList);
	
	        ArrayList columnList = new ArrayList();
	        
	        addToList(columnList, rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
	        addToList(columnList, rb.getString("erp.monitoring.dashboard.columnname.monitoring_alert_count"));
	        addToList(columnList, rb.getString("erp.monitoring.dashboard.columnname.monitoring_cas_down_time"));
	        addToList(columnList, rb.getString("erp.monitoring.dashboard.columnname.monitoring_hub_down_time"));
	        addToList(columnList, rb.getString("erp.monitoring.dashboard.columnname.monitoring_mbx_down_time"));
	        addToList(columnList, rb.getString("erp.monitoring.dashboard.columnname.monitoring_um_down_time"));
	
			retVal.add(columnList);
    	} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
 	/**
 	 * Wraps each header in its own single-item list. The JSON converters flatten these by walking
 	 * every sub-list, and the mbxServerStatus branch reads get(0) of the sub-list at a cell's
 	 * column index to name the monitor in report links.
 	 */
 	public void addToList(ArrayList columnList, String columnName){
		ArrayList subList = new ArrayList();
		subList.add(columnName);
		columnList.add(subList);
	}
 	
 	/**
 	 * Per listed server, builds [SERVER_FLAT_NAME, alert count in the FROM..TO window, then the
 	 * cells DashboardUtil.fillRoleDetails appends from the QueryGenerator.getRoleDownTime query].
 	 * Servers missing from the Servers table are skipped, and so is every server when the service
 	 * health table is absent.
 	 */
 	private ArrayList getOtherDetails(Long orgId, JSONObject dataModel) {

		ArrayList serverDetails = new ArrayList();

		try {
			String monitorTable = DashboardUtil.getOriginalTable("ServerServiceHealthMonitor",orgId);

			DataObject dobj = CommonUtil.getPersistence().get("Servers", (Criteria) null);

			ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
			Iterator itr = serverIds.iterator();
			while (itr.hasNext()) {
				Long sId = (Long) itr.next();
				Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), sId, QueryConstants.EQUAL);
				Row serverRow = dobj.getRow("Servers", c);

				/**
				 * Table does not exist
				 */
				if (serverRow == null || monitorTable.isEmpty()) {
					continue;
				}

				ArrayList rowDetails = new ArrayList();
				Long serverId = (Long) serverRow.get("SERVER_ID");
				rowDetails.add(serverRow.get("SERVER_FLAT_NAME"));
				
				// The alert count covers AUDAlerts rows of this org whose object type ends with
				// Server and whose object id is this server, within FROM..TO.
				Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ORG_ID"), orgId, QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "Server", QueryConstants.ENDS_WITH));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"), serverId, QueryConstants.EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("FROM", null), QueryConstants.GREATER_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("TO", null), QueryConstants.LESS_EQUAL));
				int count = CommonUtil.getCount("AUDAlerts", crit);
				
				rowDetails.add(count);
				QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
				String dbQuery = qr.getRoleDownTime(monitorTable,dataModel.optString("FROM", null), dataModel.optString("TO", null), serverId);
				DashboardUtil.fillRoleDetails(dbQuery, rowDetails);
				
				serverDetails.add(rowDetails);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serverDetails;
	}
 	
 	/**
 	 * Builds two header rows. The first has five group titles (server name, ECP, IMAP, web
 	 * service, POP). The second has eight sub-headers: an up-time and average-latency pair for
 	 * each of the four groups. Each report row is [SERVER_FLAT_NAME, ECP list, IMAP list, Web
 	 * list, POP list], where each list is [label, up-time result, average result], or just [label]
 	 * when that table is missing.
 	 */
 	public ArrayList getCASSummary(Long orgId, JSONObject dataModel){
		ArrayList retVal = new ArrayList();
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			
			ArrayList columnList = new ArrayList();
			
			ArrayList subList = new ArrayList();
			
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_ecp_connectivity"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_imap_connectivity"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_web_service"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_pop_connectivity"));
			
			columnList.add(subList);
			
			subList = new ArrayList();
			
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_up_time"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_latency"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_up_time"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_latency"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_up_time"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_latency"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_up_time"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_latency"));
			
			columnList.add(subList);
			
			ArrayList reportList = new ArrayList();
			
			DataObject dobj = CommonUtil.getPersistence().get("Servers", (Criteria) null);
	    	
	    	// Unlike most builders, this one uses the 2010SP1_TO_2010SP3 id set. The same role and
	    	// version rule as getCASStatus decides which servers get a row.
	    	ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_TO_2010SP3", orgId);
	    	Iterator itr = serverIds.iterator();
	    	while(itr.hasNext()) {
				Long sId = (Long) itr.next();
				Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), sId, QueryConstants.EQUAL);
				Row serverRow = dobj.getRow("Servers", c);
				if(serverRow != null) {	
				
				   Long serverId = (Long) serverRow.get("SERVER_ID");
				   Integer roleFlag=(Integer)serverRow.get("SERVER_ROLE"); 
				   String serverVersion=(String)serverRow.get("SERVER_VERSION");
				  
				   if(((ExchangeServerUtil.isServerRoleInstalled(roleFlag, ExchangeServerUtil.ServerRoles.CAS, serverVersion, null)) && 
					   !serverVersion.equalsIgnoreCase("15.0")) ||
					   (serverVersion.equalsIgnoreCase("15.0") && 
					   (ExchangeServerUtil.isServerRoleInstalled(roleFlag, ExchangeServerUtil.ServerRoles.Mailbox, serverVersion, null)))){
					
					ArrayList rowDetails = new ArrayList();
					rowDetails.add(serverRow.get("SERVER_FLAT_NAME"));
					
					// The order of these four calls fixes the cell order and must match the group
					// titles above.
					getECPDetails(orgId, rowDetails,sId, dataModel);
					getIMAPDetails(orgId, rowDetails,sId, dataModel);
				    getWebDetails(orgId, rowDetails,sId, dataModel);
					getPOPDetails(orgId, rowDetails,sId, dataModel);
					reportList.add(rowDetails);
				}
			}
		}
			retVal.add(reportList);
			retVal.add(columnList);
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return retVal;
	}
 	
 	/**
 	 * Uses the same two-level layout as getCASSummary for Mailbox-role servers. The group titles
 	 * are assistant, replication and mail flow health, each with an up-time header and one metric
 	 * header. Rows are [SERVER_FLAT_NAME, Assistant list, MRS list, Mailflow list].
 	 */
 	public ArrayList getMBXSummary(Long orgId, JSONObject dataModel){
		ArrayList retVal = new ArrayList();
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			
			ArrayList columnList = new ArrayList();
			
			ArrayList subList = new ArrayList();
			
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_assistant_health"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_repl_health"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mailflow_health"));
			
			columnList.add(subList);
			
			subList = new ArrayList();
			
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_up_time"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_last_dbupdate"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_up_time"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_last_scan"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_up_time"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_latency"));
			
			columnList.add(subList);
			
			ArrayList reportList = new ArrayList();
			
			DataObject dobj = CommonUtil.getPersistence().get("Servers", (Criteria) null);
	    	
	    	ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
	    	Iterator itr = serverIds.iterator();
	    	while(itr.hasNext()) {
				Long sId = (Long) itr.next();
				Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), sId, QueryConstants.EQUAL);
				Row serverRow = dobj.getRow("Servers", c);
				if(serverRow != null) {	
				   Long serverId = (Long) serverRow.get("SERVER_ID");
				   Integer roleFlag=(Integer)serverRow.get("SERVER_ROLE"); 
					 String serverVersion=(String)serverRow.get("SERVER_VERSION");
				   if(ExchangeServerUtil.isServerRoleInstalled(roleFlag,ExchangeServerUtil.ServerRoles.Mailbox,serverVersion,null)){
							ArrayList rowDetails = new ArrayList();
							rowDetails.add(serverRow.get("SERVER_FLAT_NAME"));
							
							getAssistantDetails(orgId, rowDetails,sId, dataModel);
							getMRSDetails(orgId, rowDetails,sId, dataModel);
							getMailDetails(orgId, rowDetails,sId, dataModel);
							reportList.add(rowDetails);
					 	}
					}
			}
			retVal.add(reportList);
			retVal.add(columnList);
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return retVal;
	}
		
	/**
	 * Appends one sub-list [label, up-time result, average ETSLU] for the server. EVENT_TYPE and
	 * Information are given to the up-time query as the column and value of the good state, and
	 * both queries are bounded by FROM and TO. Without the table only the label is added, which
	 * the JSON converter shows as '-' twice.
	 */
	private void getAssistantDetails(Long orgId,ArrayList reportList,Long objectId,JSONObject dataModel){
		try{
			ArrayList rowList = new ArrayList();
		    String monitorTable = DashboardUtil.getOriginalTable("TestAssistantHealthMonitor",orgId);
		    rowList.add("Assistant Data");
		    if (!monitorTable.isEmpty()) {
		        QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
		        String dbQuery = qr.getMonitoringUpTimeQuery(monitorTable,"EVENT_TYPE","Information",dataModel.optString("FROM", null), dataModel.optString("TO", null),objectId);
		        rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
		        dbQuery = qr.getMonitoringAvg(monitorTable,"ETSLU", dataModel.optString("FROM", null), dataModel.optString("TO", null),"SERVER_ID",objectId);
		        rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
		    }
		    reportList.add(rowList);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same shape as the assistant helper, with PASSED equal to true for the up-time query and
	 * SCAN_AGE averaged.
	 */
	private void getMRSDetails(Long orgId,ArrayList reportList,Long objectId,JSONObject dataModel){
		try{
			ArrayList rowList = new ArrayList();
		    String monitorTable = DashboardUtil.getOriginalTable("TestMRSHealthMonitor",orgId);
		    rowList.add("MRS Data");
		    if (!monitorTable.isEmpty()) {
		        QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
		        String dbQuery = qr.getMonitoringUpTimeQuery(monitorTable,"PASSED",Boolean.valueOf(true),dataModel.optString("FROM", null), dataModel.optString("TO", null),objectId);
		        rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
		        dbQuery = qr.getMonitoringAvg(monitorTable,"SCAN_AGE", dataModel.optString("FROM", null), dataModel.optString("TO", null),"SERVER_ID",objectId);
		        rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
		    }
		    reportList.add(rowList);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same shape, with MAILFLOW_RESULT equal to Success for the up-time query and MESSAGE_LATENCY
	 * averaged.
	 */
	private void getMailDetails(Long orgId,ArrayList reportList,Long objectId,JSONObject dataModel){
		try{
			ArrayList rowList = new ArrayList();
		    String monitorTable = DashboardUtil.getOriginalTable("TestMailflowMonitor",orgId);
		    rowList.add("Mailflow Data");
		    if (!monitorTable.isEmpty()) {
		        QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
		        String dbQuery = qr.getMonitoringUpTimeQuery(monitorTable,"MAILFLOW_RESULT","Success",dataModel.optString("FROM", null), dataModel.optString("TO", null),objectId);
		        rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
		        dbQuery = qr.getMonitoringAvg(monitorTable,"MESSAGE_LATENCY", dataModel.optString("FROM", null), dataModel.optString("TO", null),"SERVER_ID",objectId);
		        rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
		    }
		    reportList.add(rowList);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same shape for the ECP table: RESULT equal to Success for the up-time query and
	 * LATENCY_MILLI_SECONDS averaged. The IMAP, Web and POP helpers below differ only in table and
	 * label.
	 */
	private void getECPDetails(Long orgId,ArrayList reportList,Long objectId,JSONObject dataModel){
		try{
			ArrayList rowList = new ArrayList();
		    String monitorTable = DashboardUtil.getOriginalTable("TestECPConnectivityMonitor",orgId);
		    rowList.add("ECP Data");
		    if (!monitorTable.isEmpty()) {
		        QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
		        String dbQuery = qr.getMonitoringUpTimeQuery(monitorTable,"RESULT","Success",dataModel.optString("FROM", null), dataModel.optString("TO", null),objectId);
		        rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
		        dbQuery = qr.getMonitoringAvg(monitorTable,"LATENCY_MILLI_SECONDS", dataModel.optString("FROM", null), dataModel.optString("TO", null),"SERVER_ID",objectId);
		        rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
		    }
		    reportList.add(rowList);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The text label at position 0 is dropped by the multiColumnSummary converter, which reads
	 * only positions 1 and 2.
	 */
	private void getIMAPDetails(Long orgId,ArrayList reportList,Long objectId,JSONObject dataModel){
		try{
			ArrayList rowList = new ArrayList();
		    String monitorTable = DashboardUtil.getOriginalTable("TestIMAPConnectivityMonitor",orgId);
		    rowList.add("IMAP Data");
		    if (!monitorTable.isEmpty()) {
		        QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
		        String dbQuery = qr.getMonitoringUpTimeQuery(monitorTable,"RESULT","Success",dataModel.optString("FROM", null), dataModel.optString("TO", null),objectId);
		        rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
		        dbQuery = qr.getMonitoringAvg(monitorTable,"LATENCY_MILLI_SECONDS", dataModel.optString("FROM", null), dataModel.optString("TO", null),"SERVER_ID",objectId);
		        rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
		    }
		    reportList.add(rowList);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * If either query throws, the catch skips reportList.add, so the row gets one fewer cell and
	 * later groups shift left in the JSON output.
	 */
	private void getWebDetails(Long orgId,ArrayList reportList,Long objectId,JSONObject dataModel){
		try{
			ArrayList rowList = new ArrayList();
		    String monitorTable = DashboardUtil.getOriginalTable("TestWEBConnectivityMonitor",orgId);
		    rowList.add("Web Data");
		    if (!monitorTable.isEmpty()) {
		        QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
		        String dbQuery = qr.getMonitoringUpTimeQuery(monitorTable,"RESULT","Success",dataModel.optString("FROM", null), dataModel.optString("TO", null),objectId);
		        rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
		        dbQuery = qr.getMonitoringAvg(monitorTable,"LATENCY_MILLI_SECONDS", dataModel.optString("FROM", null), dataModel.optString("TO", null),"SERVER_ID",objectId);
		        rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
		    }
		    reportList.add(rowList);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void getPOPDetails(Long orgId,ArrayList reportList,Long objectId,JSONObject dataModel){
		try{
			ArrayList rowList = new ArrayList();
		    String monitorTable = DashboardUtil.getOriginalTable("TestPOPConnectivityMonitor",orgId);
		    rowList.add("POP Data");
		    if (!monitorTable.isEmpty()) {
		        QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
		        String dbQuery = qr.getMonitoringUpTimeQuery(monitorTable,"RESULT","Success",dataModel.optString("FROM", null), dataModel.optString("TO", null),objectId);
		        rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
		        dbQuery = qr.getMonitoringAvg(monitorTable,"LATENCY_MILLI_SECONDS", dataModel.optString("FROM", null), dataModel.optString("TO", null),"SERVER_ID",objectId);
		        rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
		    }
		    reportList.add(rowList);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Pairs getServerDetails rows with three single-item headers: server name, alert count and
	 * status.
	 */
	public ArrayList getServerSummary(Long orgId, JSONObject dataModel) {
		ArrayList retVal = new ArrayList();
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			
			ArrayList reportList = getServerDetails(orgId, dataModel);
			
	        retVal.add(reportList);
	        
	        ArrayList columnList = new ArrayList();
	        
	        addToList(columnList, rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
	        addToList(columnList, rb.getString("erp.monitoring.dashboard.columnname.monitoring_alert_count"));
	        addToList(columnList, rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_status"));
	
	        retVal.add(columnList);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Per listed server, except the SERVER_ROLE 16385 with version 15.0 combination, builds
	 * [SERVER_FLAT_NAME, alert count, status text]. The count uses the same AUDAlerts criteria as
	 * getOtherDetails.
	 */
	private ArrayList getServerDetails(Long orgId, JSONObject dataModel) {
		
		ArrayList serverDetails = new ArrayList();
		
		try{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			
			DataObject dobj = CommonUtil.getPersistence().get("Servers", (Criteria) null);
	    	
	    	ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
	    	Iterator itr = serverIds.iterator();
	    	
	    	while(itr.hasNext()) {
	    	
				Long sId = (Long) itr.next();
				Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), sId, QueryConstants.EQUAL);
				Row serverRow = dobj.getRow("Servers", c);
				if(serverRow != null) {	
					ArrayList rowDetails = new ArrayList();
					
					Integer roleFlag=(Integer)serverRow.get("SERVER_ROLE"); 
					String serverVersion=(String)serverRow.get("SERVER_VERSION");
					if(roleFlag.intValue() == 16385 && serverVersion.equalsIgnoreCase("15.0"))
	            	{
	            		continue;
	            	}
					rowDetails.add(serverRow.get("SERVER_FLAT_NAME"));
					
					Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ORG_ID"), orgId, QueryConstants.EQUAL);
					crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "Server", QueryConstants.ENDS_WITH));
					crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"), serverRow.get("SERVER_ID"), QueryConstants.EQUAL));
					crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("FROM", null), QueryConstants.GREATER_EQUAL));
					crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("TO", null), QueryConstants.LESS_EQUAL));
					int count = CommonUtil.getCount("AUDAlerts", crit);
					rowDetails.add(count);
					// Any alert in the window marks the server with the localized Error label.
					// Example: 3 alerts give Error, and 0 alerts give the localized success text.
					if(count > 0){
						rowDetails.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.Error"));
					}
					else{
						rowDetails.add(rb.getString("erp.admin.reportScheduling.schedule_run_successfully"));
					}
					
					serverDetails.add(rowDetails);

				}
	    	}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serverDetails;
	}
	
	/**
	 * Fills status cells for a connectivity table that also records an ERROR column. Rows from
	 * DashboardUtil.executeSelectQuery are read last to first. For a dataModelCols entry named
	 * RESULT, the value becomes ftStatus, Healthy, Critical, Warning or '-'; any other column is
	 * copied raw. With limit 1 this yields one cell per entry.
	 */
	public static void getImapPopHealth(Long orgId,JSONObject dataModel,String monitorTable,String[] cols,String orderByColName,String whereClauseColName,String[] dataModelCols,Long limit,Object objId,ArrayList reportList,Boolean hasReportLink,Boolean hasTimePeriod,String ftCol,String ftColVal,String ftStatus){
		
		 try{
		     ArrayList<Object> rowDetails = new ArrayList<Object>();
		     ArrayList<Hashtable<String, Object>> resultSet = new ArrayList<Hashtable<String, Object>>();  
		    if(hasReportLink){

		    	ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

		    	DashboardUtil.setReportLinkDetails(monitorTable,rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"), dataModel);
		    }
		    if (!monitorTable.isEmpty()) {
		         resultSet = DashboardUtil.executeSelectQuery(monitorTable, cols, orderByColName, whereClauseColName,objId, dataModel, limit, hasTimePeriod);
		     }
		    if(resultSet != null && !resultSet.isEmpty()){
		    	for(int i=resultSet.size()-1;i >= 0; i--){
		    		Hashtable<String, Object> row = resultSet.get(i);
		          	Object tempCheckVal = row.get(ftCol);
		          	// A null ftCol value is read as empty, so it never matches ftColVal.
		          	String ftCheckVal = tempCheckVal == null ? "" : tempCheckVal.toString();
		          		for (String colName : dataModelCols) {
		          			Object val = row.get(colName);
		          			if(colName.equalsIgnoreCase("RESULT")){
		          				// The ftCol check runs before RESULT: ERROR containing ftColVal,
		          				// compared case-insensitively, gives ftStatus even when RESULT is
		          				// Failure. Otherwise success maps to Healthy, text containing
		          				// failure to Critical, text containing skipped to Warning, and
		          				// anything else to '-'.
		          				if(ftCheckVal.toLowerCase().contains(ftColVal.toLowerCase())){
		          					rowDetails.add(ftStatus);
		          				}
		          				else if(val.toString().toLowerCase().equalsIgnoreCase("success")){
		               				rowDetails.add("Healthy");
		               			}
		          				else if(val.toString().toLowerCase().contains("failure")){
		               				rowDetails.add("Critical");
		              			}
		          				else if(val.toString().toLowerCase().contains("skipped")){
		               				rowDetails.add("Warning");
		               			}
		               			else{
		               				rowDetails.add("-");
		               			}
		                	}
		                	else{
		               			rowDetails.add(val);
		                	}
		             	} 
		    		 }   		 
		     	}

		     else{
		    	 for (String colName : dataModelCols) {
		 			rowDetails.add("-");	 		
		 		}
		     } 
		     // A non-empty reportList, such as a getCASStatus row already holding its label,
		     // receives the cells flattened. An empty one receives them as one nested list.
		     if(reportList.size()>0){
		    	 reportList.addAll(rowDetails);
		     }
		     else{
			     reportList.add(rowDetails);
		         }
		 	}catch(Exception ex){
		 		ex.printStackTrace();
		     }
	 }
	
	/**
	 * Returns the ERROR of the newest row in monitorTable for this server that falls within
	 * FROM..TO and has a non-null ERROR. Newlines become spaces so the text fits in the ';'-joined
	 * status cell. With no such row it returns a fixed generic text; if the query fails it returns
	 * null.
	 */
	public static String getCASErrorMessage(String monitorTable,Long limit,Object serverId,JSONObject dataModel){
		
		String error = null;
		try{
			Criteria cri = new Criteria(Column.getColumn(monitorTable, "SERVER_ID"), serverId, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn(monitorTable,"TIME_GENERATED"), dataModel.optString("FROM",null),QueryConstants.GREATER_EQUAL));
			cri =cri.and(new Criteria(Column.getColumn(monitorTable,"TIME_GENERATED"),dataModel.optString("TO",null),QueryConstants.LESS_EQUAL));
			cri =cri.and(new Criteria(Column.getColumn(monitorTable,"ERROR"),null,QueryConstants.NOT_EQUAL));
			SelectQuery query = new SelectQueryImpl(Table.getTable(monitorTable));
			query.addSelectColumn(Column.getColumn(monitorTable, "*"));
				
	        SortColumn sortColumn = new SortColumn(Column.getColumn(monitorTable,"TIME_GENERATED") ,false);
	        query.addSortColumn(sortColumn);
	        query.setCriteria(cri);
	       
	        // Range(0,1), combined with the descending TIME_GENERATED sort, keeps only the newest
	        // matching row.
	        Range range = new Range(0,1);
		    query.setRange(range);
		    DataObject dao= CommonUtil.getPersistence().get(query);
			if(dao.size(monitorTable)>0){
				Row row = dao.getFirstRow(monitorTable);
				error = (String)row.get("ERROR");
				// The pattern is a regex-escaped newline, so each newline character in the error
				// becomes a single space.
				error = error.replaceAll("\\\n"," ");
			}
			else{
				error = "Unknown error has occured in the component.";
			}
		}

	     catch(Exception ex){
	            ex.printStackTrace();
	        }
		return error;
	}
	
	/**
	 * JSON entry point. It builds a base link to the report dashboard layout from the time
	 * selection, runs the same builder as getDashboardData, and reshapes the output into {NAME,
	 * DATA}. NAME is ui-table with columnList and reportList, or dashboard-component with a
	 * COMPONENT_TYPE in DATA. An exception leaves whatever had already been put into
	 * finalJsonObject.
	 */
	@Override
	public JSONObject getDashboardJsonData(Long orgId, String componentName,
			JSONObject dataModel) {
		  JSONObject finalJsonObject = new JSONObject();
		  
		  ArrayList retVal = new ArrayList();
		  try{
			  
		      ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		      
	          String duration = "";
	          String fromduration = "";
	          String toduration = "";
	          Boolean isHomeTab = false;
	          String emberAppUrlChar = "?";
	          
	          // For the time selection, timeduration wins if present; otherwise FROM and TO
	          // together mean a custom period; otherwise last30days is used.
	          if(dataModel.has("timeduration") ) {
	        	  duration = dataModel.get("timeduration").toString();
	          }
	          else if(dataModel.has("FROM") && dataModel.has("TO") ) {
	        	  fromduration = (String)dataModel.get("FROM");
	        	  toduration = (String)dataModel.get("TO");
	        	  duration = "customPeriod";
	          }
	          else{
	        	  isHomeTab = true;
	        	  duration = "last30days";
	          }
	          
           // layoutName must be in dataModel. org.json get throws when it is absent, and the catch
           // then returns an empty object.
           String reportLink = "#/monitoring/dashboard/"+MonitorDashBoardUtil.getLayoutId("admp.home.layout.name.report_dashboard");

           // Only custom periods carry raw times, so spaces and colons are percent-encoded
           // afterwards across the whole link. Example: startTime 'a b:c' becomes 'a%20b%3Ac'.
           if(duration.equalsIgnoreCase("customPeriod")) {
               reportLink += (emberAppUrlChar+"inputDays="+duration+"&startTime="+fromduration+"&endTime="+toduration+"&previousLayoutName="+dataModel.get("layoutName").toString());
               reportLink = reportLink.replaceAll(" ", "%20");
               reportLink = reportLink.replaceAll(":", "%3A");
           }
           else {
               reportLink += (emberAppUrlChar+"inputDays="+duration+"&previousLayoutName="+dataModel.get("layoutName").toString());
           }
           
           // This is the caller's objectId, read before any builder runs, so a default server
           // chosen later is not in this base link. Branches that need it append selectedObjectId
           // again from dataModel after their builder.
           if(dataModel.has("objectId")) {
               reportLink += "&selectedObjectId="+dataModel.optString("objectId", null);
           }
	          
			  if(componentName.equals("serverSummary")) {
				  retVal = getServerSummary(orgId, dataModel);
				  ArrayList reportList = (ArrayList)retVal.get(0);
				  ArrayList columnList = (ArrayList)retVal.get(1);
				  JSONArray reporListJsonArray = new JSONArray();
				  JSONArray columnListJsonArray = new JSONArray();
				  
				  // Headers arrive as single-item lists from addToList, so every element of every
				  // sub-list is flattened into one array.
				  for(int j = 0; j < columnList.size(); j++){
				  		ArrayList subList = (ArrayList)columnList.get(j);
				  		for (int i = 0; i < subList.size(); i++) {
				  			columnListJsonArray.put(subList.get(i));
						}	
				  }
				  
				  for(Object object : reportList){
					    ArrayList row = (ArrayList)object;
					  
					  Boolean colorUpdateNeeded = false;

					  JSONArray rowJsonArray = new JSONArray();
					  // Every cell becomes {value: text}; the alert count is sent in its string
					  // form.
					  for(Object rowValue : row){
						  JSONObject cellValue = new JSONObject();
						  String value = rowValue.toString();
						  
						  
						  cellValue.put("value",value);
						  rowJsonArray.put(cellValue);
					  }
					  reporListJsonArray.put(rowJsonArray);
				  }
			  		
				  JSONObject data = new JSONObject();
				  data.put("columnList",columnListJsonArray);
				  data.put("reportList",reporListJsonArray);
				  finalJsonObject.put("DATA", data);
				  finalJsonObject.put("NAME", "ui-table");
				  
			  }
			  else if(componentName.equals("serverAlerts")) {
				  Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "Server", QueryConstants.ENDS_WITH);
				  crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("FROM", null), QueryConstants.GREATER_EQUAL));
				  crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("TO", null), QueryConstants.LESS_EQUAL));
				  retVal = DashboardUtil.getDashboardAlerts(orgId, crit, 5);

				  ArrayList reportList = (ArrayList)retVal.get(0);
				  ArrayList columnList = (ArrayList)retVal.get(1);
				  JSONArray alertList = new JSONArray();

				  // Alert rows are read by position: index 2 is the message, index 1 an optional
				  // second part skipped when it is '-', and index 3 is shown in an italic tag.
				  for(int i=0; i< reportList.size(); i++)
				  {
					  ArrayList row = (ArrayList)reportList.get(i);
					  String value =  "";
					  String escapedString = "";
					  Boolean showTip = false;
					  value = row.get(2).toString();
					  JSONArray messageList = new JSONArray();
					  JSONObject message = new JSONObject();
					  
					  // Messages over 70 characters are cut to 70 plus '...', with the
					  // HTML-escaped full text in TOOL_TIP, unless they already contain the
					  // localized more text. Example: an 85-character message shows 73 characters.
					  if (value.length() > 70 && (!value.contains(resourceBundle.getString("erp.common.text_more")))) {
					         value = value.substring(0, 70) + "...";
					         showTip = true;
					         escapedString = CommonUtil.htmlEscape(row.get(2).toString());
					         message.put("TOOL_TIP",escapedString);
					  }
					  message.put("VALUE",value);
					  message.put("STYLE","color:#000000");
					  message.put("TAG_TYPE", "span");
					  
					  messageList.put(message);
					  
					  if(!row.get(1).toString().equalsIgnoreCase("-")){
						  message = new JSONObject();
						  message.put("VALUE",row.get(1));
						  message.put("TAG_TYPE", "span");
						  messageList.put(message);
					  }
					  
					  message = new JSONObject();
					  message.put("VALUE",row.get(3));
					  message.put("TAG_TYPE", "i");
					  messageList.put(message);
					  
					  alertList.put(messageList);

				  }
				  JSONObject innerData = new JSONObject();
				  if(dataModel.has("HEIGHT")){
					  innerData.put("HEIGHT",dataModel.get("HEIGHT"));
				  }
				  // containerId must be in dataModel; HEIGHT is optional and copied only when
				  // present.
				  innerData.put("CONTAINER_ID",dataModel.get("containerId"));
				  innerData.put("MESSAGE_LIST",alertList);
				  innerData.put("COMPONENT_TYPE", "alertList");
				  finalJsonObject.put("DATA",innerData); 
				  finalJsonObject.put("NAME","dashboard-component");
			  }
			  else if(componentName.equals("serverCASSummary") || componentName.equals("serverMBXSummary")) {
				  if(componentName.equals("serverCASSummary")) {
					  retVal = getCASSummary(orgId, dataModel);
				  }
				  else if(componentName.equals("serverMBXSummary")) {
					  retVal = getMBXSummary(orgId, dataModel);
				  }
				  
				  // Each header list and each metric sub-list is re-parsed from its toString text
				  // as a JSONArray. For a metric list [label, upTime, avg], only positions 1 and 2
				  // are emitted, with '-' when the list is shorter. A CAS row therefore gives 1 +
				  // 8 cells and an MBX row 1 + 6, matching the sub-headers.
				  ArrayList reportList = (ArrayList)retVal.get(0);
				  ArrayList columnList = (ArrayList)retVal.get(1);
				  JSONArray columnJsonArray1 = new JSONArray((columnList.get(0)).toString()); 
				  JSONArray columnJsonArray2= new JSONArray((columnList.get(1)).toString());
				  JSONArray reportJsonArray = new JSONArray();
				  for(int i=0; i<reportList.size(); i++){
					  ArrayList innerList = (ArrayList)reportList.get(i);
					  JSONArray row = new JSONArray();
					  for(int j=0; j<innerList.size(); j++){
						  if(j==0){
							  row.put((innerList.get(0)).toString());
						  }
						  else{
							  JSONArray cellList = new JSONArray((innerList.get(j)).toString());
							  row.put(cellList.length() > 1 ? cellList.get(1) : "-");
							  row.put(cellList.length() > 2 ? cellList.get(2) : "-");
						  }
					  
					  }
					  reportJsonArray.put(row);
				  }
				  JSONObject data = new JSONObject();
				  data.put("REPORT_LIST",reportJsonArray);
				  data.put("COLUMN_LIST_1",columnJsonArray1);
				  data.put("COLUMN_LIST_2",columnJsonArray2);
				  data.put("COMPONENT_TYPE", "multiColumnSummary");
				  data.put("COMPONENT_FOR",componentName);
				  finalJsonObject.put("DATA", data);	
				  finalJsonObject.put("NAME", "dashboard-component");
			  }
			  else if(componentName.equals("serverServiceHealth")) {
				  retVal = getServiceHealth(orgId, dataModel);
			  }
			  else if(componentName.equals("mailflowHealth")) {
				  retVal = getMailflowHealth(orgId, dataModel);	
			  }
			  else if(componentName.equals("casServerStatus")) {
					retVal = getCASStatus(orgId, dataModel);
					
					// objectIdNameMap was just written by getCASStatus as id to name; each entry
					// becomes a picker option, with SERVER_VALUE as the id and CLIENT_VALUE as the
					// name.
					JSONObject serverIds = dataModel.has("objectIdNameMap") ? new JSONObject (dataModel.get("objectIdNameMap").toString()) : null;
					
					JSONArray servers = new JSONArray();
					if(serverIds != null){
					  Iterator<String> keysItr = serverIds.keys();
					  while(keysItr.hasNext()) {
						    String key = keysItr.next();
						    JSONObject server = new JSONObject();
						    server.put("SERVER_VALUE", key);
						    server.put("CLIENT_VALUE", serverIds.get(key));
						    servers.put(server);
					  }
					}
					
					ArrayList reportList = (ArrayList)retVal.get( 0 );
				    ArrayList columnList = (ArrayList)retVal.get( 1 );
				    JSONArray innerJsonArray = new JSONArray();
					int i = 0;
				    for(Object object : reportList){
				    	i++;
				    	ArrayList row = (ArrayList)object;
				  	  	JSONObject cellObject = new JSONObject();
				  	  	cellObject.put("HEADER_NAME",row.get( 0 ));
				  	  	// Only exact status words get a localized label and icon. A value with a
				  	  	// ';' error suffix is shown raw, but the contains check below still gives
				  	  	// it a report link.
				  	  	String value = row.get( 1 ).toString();
						if(value.equalsIgnoreCase("Healthy")){
							cellObject.put("VALUE",resourceBundle.getString("erp.monitoring.dashboard.result.healthy"));	
							cellObject.put("I_TAG_CLASS","erp-inline-icon icn-circle-tick-green erp-ml-m3");
						}
						else if(value.equalsIgnoreCase("Warning")){
							cellObject.put("VALUE",resourceBundle.getString("erp.monitoring.dashboard.result.warning"));
							cellObject.put("I_TAG_CLASS","erp-inline-icon icn-attention-sm erp-ml-m3");
						}
						else if(value.equalsIgnoreCase("Critical")){
							cellObject.put("VALUE",resourceBundle.getString("erp.monitoring.dashboard.result.critical"));
							cellObject.put("I_TAG_CLASS","erp-inline-icon icn-circle-close-red erp-ml-m3");
						}
						else{
							cellObject.put("VALUE",value);
						}
						if(value.contains("Healthy") || value.contains("Warning") || value.contains("Critical")){
							// The link names the monitor label and the selected server's name. It
							// relies on objectIdNameMap, which getCASStatus writes whenever it
							// produced status rows.
							String monitorName = row.get( 0 )+" - "+serverIds.optString(dataModel.optString("objectId", null), null);
							cellObject.put("reportLink", reportLink+"&monitorName="+monitorName+"&selectedObjectId="+dataModel.get("objectId"));
						}
	                  
				  	  	innerJsonArray.put(cellObject);
				    }
					
					JSONObject data = new JSONObject();
					data.put("REPORT_LIST",innerJsonArray);
					data.put("SERVERS",servers);
					data.put("SELECTED_SERVER",dataModel.has("objectId") ? dataModel.get("objectId"): null);
					data.put("SHOW_SERVER",true);
					// A fresh random ID is sent on every call.
					data.put("ID", RandomNumberGenerator.GetRandomInteger());
					data.put("COMPONENT_TYPE","casStatusModal");
					if(dataModel.has("unSupportedVersion")){
						data.put("UNSUPPORTED", dataModel.get("unSupportedVersion"));
					}
					finalJsonObject.put("DATA", data);	
					
					finalJsonObject.put("NAME", "dashboard-component");
					
				}
			  
			  else if(componentName.equals("mbxServerStatus") || componentName.equals("serverROLESummary")) {
				 if(componentName.equals("serverROLESummary")) {  
				 	retVal = getOtherSummary(orgId, dataModel);
				 }
				 else if(componentName.equals("mbxServerStatus")){
					 retVal = getMbxRoleStatus(orgId, dataModel);	
				 }
				 
				 ArrayList reportList = (ArrayList)retVal.get(0);
				 ArrayList columnList = (ArrayList)retVal.get(1);
				 JSONArray reporListJsonArray = new JSONArray();
				 JSONArray columnListJsonArray = new JSONArray();
				  
				  
				  for(int j = 0; j < columnList.size(); j++){
					  ArrayList subList = (ArrayList)columnList.get(j);
					  for (int i = 0; i < subList.size(); i++) {
						  columnListJsonArray.put(subList.get(i));
					  }
				  }
				  int count = 0;
				  for(Object object : reportList){
					  ArrayList row = (ArrayList)object;
					  
					  Boolean colorUpdateNeeded = false;
					
					  JSONArray rowJsonArray = new JSONArray();
					  String selectedObjectId = null;
					  int colcount = 0;
					  for(Object rowValue : row){
						  JSONObject cellValue = new JSONObject();
						  String value = rowValue.toString();
						  cellValue.put("value",value);
						
						  String toolTip = "";
						  String icnClass = "";
						  
						  // Critical styles cover texts starting with failed, dismount,
						  // servicedown, critical or not running, or exactly Server Down. Not
						  // running and Server Down use fixed keys. The rest split at the first
						  // ';', using the first part as the key word and the second as the
						  // tooltip. Example: 'Critical;disk full' gives key
						  // erp.monitoring.dashboard.result.critical and tooltip 'disk full' plus
						  // the know-more text.
						  if(rowValue.toString().toLowerCase().startsWith("failed") || rowValue.toString().toLowerCase().startsWith("dismount") || rowValue.toString().toLowerCase().startsWith("servicedown") || rowValue.toString().toLowerCase().startsWith("critical") || rowValue.toString().toLowerCase().startsWith("not running") || rowValue.toString().equalsIgnoreCase("Server Down")){
							  if(rowValue.toString().equalsIgnoreCase("not running")){
								  icnClass = "erp-inline-icon icn-circle-close-red erp-ml-m3";
								  value = resourceBundle.getString("erp.monitoring.dashboard.result.not_running");
								  toolTip = resourceBundle.getString("erp.monitoring.dashboard.tooltip.component_is")+" "+resourceBundle.getString("erp.monitoring.dashboard.result.not_running");
							  }
							  else if(rowValue.toString().equalsIgnoreCase("Server Down")){
								  icnClass = "erp-inline-icon icn-circle-close-red erp-ml-m3";
								  value = resourceBundle.getString("erp.monitoring.dashboard.result.server_down");
								  toolTip = resourceBundle.getString("erp.monitoring.dashboard.result.server_down");
							  }
							  else{
								  if(rowValue.toString().contains(";")){
									  String[] array = rowValue.toString().split(";", 2);
									  value = array[0];
									  // A second part starting with '-' falls back to the generic
									  // critical tooltip, and one equal to Not Applicable gets a
									  // fixed localized text instead.
									  if(!array[1].startsWith("-") && !array[1].equalsIgnoreCase("Not Applicable")){
										  toolTip = array[1]+" "+resourceBundle.getString("erp.monitoring.dashboard.tooltip.click_know_more");
									  }
									  else if(array[1].equalsIgnoreCase("Not Applicable")){
										  toolTip = resourceBundle.getString("erp.audit.serverconfiguration.tab.exchangeserver_diagnosticlogging_not_applicable");
									  }
									  else{
										  toolTip = resourceBundle.getString("erp.monitoring.dashboard.tooltip.critical")+" "+resourceBundle.getString("erp.monitoring.dashboard.tooltip.click_know_more");
									  }
								  }
								  else{
									  toolTip = resourceBundle.getString("erp.monitoring.dashboard.tooltip.critical")+" "+resourceBundle.getString("erp.monitoring.dashboard.tooltip.click_know_more");
								  }
								  icnClass = "erp-inline-icon icn-circle-close-red erp-ml-m3";
								  // Spaces become underscores before the key lookup, so every
								  // status word reaching here needs a matching
								  // erp.monitoring.dashboard.result key. Otherwise getString
								  // throws and the whole component is lost to the catch.
								  value = value.replaceAll(" ", "_").toLowerCase();
								  value = resourceBundle.getString("erp.monitoring.dashboard.result."+value);
							  }
						  }
						  else if(rowValue.toString().equalsIgnoreCase("healthy") || rowValue.toString().equalsIgnoreCase("running") || rowValue.toString().equalsIgnoreCase("mounted") || rowValue.toString().toLowerCase().contains("healthy")){
							  icnClass = "erp-inline-icon icn-circle-tick-green erp-ml-m3";
							  toolTip = resourceBundle.getString("erp.monitoring.dashboard.tooltip.component_is")+" "+resourceBundle.getString("erp.monitoring.dashboard.result.running");
							  value = resourceBundle.getString("erp.monitoring.dashboard.result."+value.toString().toLowerCase());
						  }
						  else if(rowValue.toString().toLowerCase().startsWith("warning") || rowValue.toString().toLowerCase().startsWith("suspended") || rowValue.toString().toLowerCase().startsWith("resynchronizing") ){
							  if(rowValue.toString().contains(";")){
								  String[] array = rowValue.toString().split(";", 2);
								  value = array[0];
								  if(!array[1].startsWith("-") && !array[1].equalsIgnoreCase("Not Applicable")){
									  toolTip = array[1]+" "+resourceBundle.getString("erp.monitoring.dashboard.tooltip.click_know_more");
								  }
								  else if(array[1].equalsIgnoreCase("Not Applicable")){
									  toolTip = resourceBundle.getString("erp.audit.serverconfiguration.tab.exchangeserver_diagnosticlogging_not_applicable");
								  }
								  else{
									  toolTip = resourceBundle.getString("erp.monitoring.dashboard.tooltip.warning")+" "+resourceBundle.getString("erp.monitoring.dashboard.tooltip.click_know_more");
								  }
							  }
							  else{
								  toolTip = resourceBundle.getString("erp.monitoring.dashboard.tooltip.warning")+" "+resourceBundle.getString("erp.monitoring.dashboard.tooltip.click_know_more");
							  }
							  icnClass = "erp-inline-icon icn-attention-sm erp-ml-m3";
							  value = resourceBundle.getString("erp.monitoring.dashboard.result."+value.toString().toLowerCase());
						  }
						  else if(rowValue.toString().startsWith("No Active Database")){
							  toolTip =  rowValue.toString()+".";
						  }
						  cellValue.put("value",value);
						  cellValue.put("tooltip",toolTip);
						  cellValue.put("i_tag_left_class",icnClass);
						  
						  // For mbxServerStatus, the first cell is the server name. It is mapped
						  // back to its id through the name-keyed objectIdNameMap, and that id
						  // then goes into the links of the row's later cells.
						  if(colcount == 0 && componentName.equals("mbxServerStatus")) {
							  JSONObject serverIds = new JSONObject(dataModel.get("objectIdNameMap").toString());
							  selectedObjectId = serverIds.getString(value);
						  }
						  
						  
						  // Links are added only when the localized value equals the localized
						  // healthy, critical or warning text. The monitor name joins this
						  // column's header, taken from get(0) of the matching columnList
						  // sub-list, with the server name in cell 0.
						  if(value.equalsIgnoreCase(resourceBundle.getString("erp.monitoring.dashboard.result.healthy")) || value.equalsIgnoreCase(resourceBundle.getString("erp.monitoring.dashboard.result.critical")) || value.equalsIgnoreCase(resourceBundle.getString("erp.monitoring.dashboard.result.warning"))) {
		                	  
		                	  String monitorName  =  ((ArrayList)columnList.get(colcount)).get(0)+" - "+(String)row.get( 0 );
		                	  String finalReportLink = reportLink+"&monitorName="+monitorName;
		                	  if(selectedObjectId != null) {
		                		  finalReportLink += "&selectedObjectId="+selectedObjectId;
		                	  }
		                	  cellValue.put("reportLink", finalReportLink);
		                  }
						  
						  rowJsonArray.put(cellValue);
						  colcount ++;	
					  }
					  
					  count++;  
					  reporListJsonArray.put(rowJsonArray);
					  
				  }
				  JSONObject data = new JSONObject();
				  data.put("columnList", columnListJsonArray);
				  data.put("reportList", reporListJsonArray);
				  finalJsonObject.put("DATA", data);
				  finalJsonObject.put("NAME", "ui-table");
			  }
			  else if(componentName.equals("serviceStatus")) {
				  // Relies on getAllServicesStatus having written objectIdNameMap; without it, get
				  // throws and the catch returns an empty object.
				  retVal = getAllServicesStatus(orgId, dataModel);
				  
				  JSONObject serverIds = new JSONObject(dataModel.get("objectIdNameMap").toString());
				  
				  Iterator<String> keysItr = serverIds.keys();
				  JSONArray servers = new JSONArray();
				  while(keysItr.hasNext()) {
					    String key = keysItr.next();
					    JSONObject server = new JSONObject();
					    server.put("SERVER_VALUE", key);
					    server.put("CLIENT_VALUE", serverIds.get(key));
					    servers.put(server);
				  }
				  
				  
				  ArrayList reportList = (ArrayList)retVal.get(0);
				  ArrayList columnList = (ArrayList)retVal.get(1);
				  JSONArray reporListJsonArray = new JSONArray();
				  JSONArray columnListJsonArray = new JSONArray();
				  
				  for(int j = 0; j < columnList.size(); j++){
				  		ArrayList subList = (ArrayList)columnList.get(j);
				  		for (int i = 0; i < subList.size(); i++) {
				  			columnListJsonArray.put(subList.get(i));
						}	
				  }
				  
				  for(Object object : reportList){
					    ArrayList row = (ArrayList)object;
					
					  Boolean colorUpdateNeeded = false;
					
					  JSONArray rowJsonArray = new JSONArray();
					  for(Object rowValue : row){
						  JSONObject cellValue = new JSONObject();
						  String value = rowValue.toString();
						  cellValue.put("value",value);
						  
						  // Service states are the exact words written by getAllServicesStatus:
						  // running, not running and server down. Each gets a localized label,
						  // tooltip and icon, while service-name cells pass through unchanged.
						  if(value.equalsIgnoreCase("running")){
							  cellValue.put("value",resourceBundle.getString("erp.monitoring.dashboard.result.running"));
							  cellValue.put("tooltip",resourceBundle.getString("erp.monitoring.dashboard.tooltip.component_is")+" "+resourceBundle.getString("erp.monitoring.dashboard.result.running"));
							  cellValue.put("i_tag_left_class","erp-inline-icon icn-circle-tick-green erp-ml-m3");
						  }
						  else if(value.equalsIgnoreCase("not running")){
							  cellValue.put("value",resourceBundle.getString("erp.monitoring.dashboard.result.not_running"));
							  cellValue.put("tooltip",resourceBundle.getString("erp.monitoring.dashboard.tooltip.component_is")+" "+resourceBundle.getString("erp.monitoring.dashboard.result.not_running"));  
							  cellValue.put("i_tag_left_class","erp-inline-icon icn-circle-close-red erp-ml-m3");
						  }
						  else if(value.equalsIgnoreCase("server down")){
							  cellValue.put("value",resourceBundle.getString("erp.monitoring.dashboard.result.server_down"));
							  cellValue.put("tooltip",resourceBundle.getString("erp.monitoring.dashboard.tooltip.component_is")+" "+resourceBundle.getString("erp.monitoring.dashboard.result.server_down"));
							  cellValue.put("i_tag_left_class","erp-inline-icon icn-circle-close-red erp-ml-m3");
						  }
						  
						  // Status cells link to the report with the localized services-status
						  // title, the selected server's name and its id. Rows exist only when a
						  // server was chosen, so objectId is set by then.
						  if(value.equalsIgnoreCase("running") || value.equalsIgnoreCase("not running") || value.equalsIgnoreCase("server down") ) {
		                	  
		                	  String monitorName  = "Services Status";
		                	  monitorName = resourceBundle.getString("erp.monitoring.dashboard.columnname.monitoring_services_status");
		                	  cellValue.put("reportLink", reportLink+"&monitorName="+monitorName+" - "+serverIds.optString(dataModel.optString("objectId", null), null)+("&selectedObjectId="+dataModel.get("objectId").toString()));
		                  }
						  
						  rowJsonArray.put(cellValue);
					  }
					    
					  reporListJsonArray.put(rowJsonArray);
					  
				  }
				  JSONObject data = new JSONObject();
				  data.put("columnList", columnListJsonArray);
				  data.put("reportList", reporListJsonArray);
				  data.put("SERVERS",servers);
				  // opt yields null when objectId is absent, which leaves SELECTED_SERVER out of
				  // the JSON.
				  data.put("SELECTED_SERVER",dataModel.opt("objectId"));
				  data.put("SHOW_SERVER",true);
				  data.put("ID", RandomNumberGenerator.GetRandomInteger());
				  finalJsonObject.put("DATA", data);
				  finalJsonObject.put("NAME", "ui-table");
				  
			  }
		  }catch(Exception e) {
			  e.printStackTrace();
		  }
		  return finalJsonObject;
	}

}
