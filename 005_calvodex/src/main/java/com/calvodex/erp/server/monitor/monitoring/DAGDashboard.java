/*
 * Builds the tables behind a dashboard for database availability groups (DAGs) from monitoring
 * tables, alert rows and server and store records. getDashboardData picks a handler by component
 * name. Most handlers are summary/details pairs: the details method queries one per-org monitoring
 * table for the FROM–TO window in dataModel and turns result rows into lists of display strings,
 * and the summary method wraps those rows with localized column headings as [rows, headings].
 * Several details methods also write filter data back into the caller's dataModel, so callers must
 * read those keys after the call returns. Shared private helpers resolve a DAG's servers and their
 * private stores.
 */
package com.calvodex.erp.server.monitor.monitoring;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONObject;

/**
 * Has no fields, so every call works only from its arguments, the database and the shared utility
 * classes.
 */
public class DAGDashboard implements MonitoringDashboard {
	
	
	/**
	 * Returns an empty list for an unknown componentName, and also when the handler throws,
	 * because retVal is only replaced after the call returns and the exception is printed rather
	 * than rethrown.
	 */
	@Override
	public ArrayList getDashboardData( Long orgId,String componentName, JSONObject dataModel ) {
        ArrayList retVal=new ArrayList(); 
        try{
        	// componentName is dereferenced first, so it must not be null; dataModel must carry
        	// FROM and TO strings for every branch that queries.
        	if(componentName.equals("dagSummary")){
        		retVal = getDAGSummary( orgId, dataModel );
            }else if(componentName.equals("dagAlerts")){
            	// Alerts for all DAG objects of type TargetDAG whose TIMESTAMP is bounded by the
            	// FROM and TO strings; 5 is passed to getDashboardAlerts here and 10 in the
            	// per-object branch below.
            	Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"),"TargetDAG", 0);
            	crit=crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"),dataModel.getString("FROM"),4 ));
            	crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"),dataModel.getString("TO"),6 ));
            	retVal=DashboardUtil.getDashboardAlerts(orgId,crit,5);
            }else if(componentName.equals("dagDBObj")){
                retVal=getDBObjSummary( orgId, dataModel );
            }else if(componentName.equals("dagServerObj")){
            	retVal=getServerObjSummary( orgId, dataModel );
            }else if(componentName.equals("dagAlertsObj")){
                // Same filter as dagAlerts, narrowed to one DAG by reading objectId from dataModel
                // as a long.
                Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"),"TargetDAG", 0);
            	crit=crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"),dataModel.getString("FROM"),4 ));
            	crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"),dataModel.getString("TO"),6 ));
            	crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"),dataModel.getLong("objectId"),0 ));
            	retVal=DashboardUtil.getDashboardAlerts(orgId,crit,10);
            }else if(componentName.equals("dagReplicationHealth")){
                retVal=getDagReplicationHealth( orgId, dataModel );
            }else if(componentName.equals("dagDBCopyStatus")){
                retVal=getDBCopyStatusSummary( orgId, dataModel );
            }else if(componentName.equals("dagCopyQueues")){
                retVal=getDBCopyQueueSummary( orgId, dataModel );
            }else if(componentName.equals("dagReplayQueues")){
                retVal=getDBReplayQueueSummary( orgId, dataModel );
            }else if(componentName.equals("dagNetworkHealth")){
            	retVal=getdagNetworkHealth( orgId, dataModel );
            }else if(componentName.equals("dagActivationPreferenceDetails")){
            	retVal=getdagActivationPreference( orgId, dataModel );
            }
        }catch(Exception e){
        	e.printStackTrace();
        }
        return retVal;
	}
		
	/**
	 * Returns [rows, headings], where headings is itself two lists: a one-item title row and then
	 * the five column labels. The labels are in the same order as the columns read by
	 * getDBObjDetails.
	 */
	public ArrayList getDBObjSummary( Long orgId, JSONObject dataModel ) {
		ArrayList objDetails= new ArrayList();
		try{
				ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
				// Rows are fetched before the resource bundle is used for headings, so a missing
				// bundle key still drops the whole result to an empty list through the catch.
				ArrayList reportList=getDBObjDetails( orgId, dataModel );
	   		    objDetails.add(reportList);
	   		    
		   		// subList1 is reassigned rather than cleared, because the first list is already
		   		// held inside columnList.
		   		ArrayList columnList = new ArrayList();
				ArrayList subList1 = new ArrayList();
				
				subList1.add(rb.getString("erp.report.common.column_heading_text_copy_status_last"));
				columnList.add(subList1);
			
				subList1 = new ArrayList();
				subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.Status"));
				subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
				subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.CopyQueueLength"));
				subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.ReplayQueueLength"));
				subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.ActiveDatabaseCopy"));
				
				columnList.add(subList1);
		   		 
		   		objDetails.add(columnList);
		}catch(Exception e){
			e.printStackTrace();
		}
		return objDetails;
	}
	
	/**
	 * Gives one row per store of the DAG named by objectId, taken from the polling the generator's
	 * getLastPollingIn query selects within FROM–TO.
	 */
	public ArrayList getDBObjDetails( Long orgId, JSONObject dataModel ) {
		ArrayList rowList=new ArrayList();
		try{
			// getOriginalTable resolves the org's physical table name; an empty name means there
			// is no monitoring data, and the method then returns an empty list.
			String dbCopyTable = DashboardUtil.getOriginalTable("DatabaseCopyStatusMonitor", orgId);
			String[] dbQuery	= {""};
			ArrayList columns	= new ArrayList();
			// objectId is the DAG id here; it is turned into that DAG's server ids and then into
			// their private store ids.
			String[] dbList	= getDBList( getServerIdsList( dataModel.getLong("objectId") ) );
			if(!dbCopyTable.isEmpty()){
				QueryGenerator qr						= QueryGeneratorFactory.getInstance().getQueryGenerator();
				// dbQuery and columns are parallel: query index 0 is read with the column array at
				// columns index 0 by getColumnsFromQuery.
				dbQuery[0]							= qr.getLastPollingIn(dbCopyTable,"DATABASE_ID",dbList,dataModel.getString("FROM"),dataModel.getString("TO"));
															
				String[] dbCopyColumns 				= {"STATUS","TIME_GENERATED","COPY_QUEUE_LENGTH","REPLAY_QUEUE_LENGTH","ACTIVE_COPY"};
	
				columns.add( dbCopyColumns);
				
				// getDBList returns null on failure, so both null and an empty store list skip the
				// query and leave rowList empty.
				if( dbList != null && dbList.length>0 ) {
			   		rowList = DashboardUtil.getColumnsFromQuery(dbQuery, columns );
				}
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
		return rowList;
	}
	
	
	/**
	 * Same layout as getDBObjSummary: [rows, [title row, four labels]], with labels matching the
	 * CHECK_NAME, TIME_GENERATED, RESULT and ERROR columns read by getServerObjDetails.
	 */
	public ArrayList getServerObjSummary( Long orgId, JSONObject dataModel ) {
		ArrayList objDetails= new ArrayList();
		try{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			ArrayList reportList=getServerObjDetails( orgId, dataModel );
	   		objDetails.add(reportList);
	   		    
		   	ArrayList columnList = new ArrayList();
			ArrayList subList1 = new ArrayList();
			
			subList1.add(rb.getString("erp.report.common.column_heading_text_server_health_last"));
			columnList.add(subList1);
			
			subList1 = new ArrayList();
			subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.checkName"));
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.Result"));
			subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.Error"));
			
			columnList.add(subList1);
		   		 
		   	objDetails.add(columnList);
		}catch(Exception e){
			e.printStackTrace();
		}
		return objDetails;
	}
	
	/**
	 * Replication-health check results for the servers of the DAG named by objectId, from the
	 * polling the getLastPollingIn query selects within FROM–TO.
	 */
	public ArrayList getServerObjDetails( Long orgId, JSONObject dataModel ) {
		ArrayList rowList=new ArrayList();
		try{
			String srTable = DashboardUtil.getOriginalTable("ServerReplicationHealthMonitor", orgId);
			String[] dbQuery	= {""};
			ArrayList columns	= new ArrayList();
			ArrayList<Long> sIds	= getServerIdsList( dataModel.getLong("objectId") );
			// Server ids are converted to strings because getLastPollingIn takes a String array of
			// ids.
			int size=sIds.size();
			String[] serverIds=new String[size];
			// With no servers or no monitoring table the query is never built and an empty list is
			// returned.
			if(size>0 && !srTable.isEmpty()){
				for(int i=0;i<size;i++){
					serverIds[i]=sIds.get(i).toString();
				}
				QueryGenerator qr						= QueryGeneratorFactory.getInstance().getQueryGenerator();
				dbQuery[0]							= qr.getLastPollingIn(srTable,"SERVER_ID",serverIds,dataModel.getString("FROM"),dataModel.getString("TO") );
															
				String[] dbCopyColumns 				= {"CHECK_NAME","TIME_GENERATED","RESULT","ERROR"};
	
				columns.add( dbCopyColumns);
					    				   		
			   	rowList = DashboardUtil.getColumnsFromQuery(dbQuery, columns );
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return rowList;
	}
	
	
	/**
	 * Returns [rows, headings], one row per non-deleted DAG: name, alert count, average copy queue
	 * and average replay queue.
	 */
	public ArrayList getDAGSummary( Long orgId, JSONObject dataModel ) {
		ArrayList retVal= new ArrayList();
		try{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			ArrayList reportList=getDAGDetails( orgId, dataModel );
	   		retVal.add(reportList);
	   		    
		   	ArrayList columnList = new ArrayList();
			
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_dag_name"));
			
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_alert_count"));
			
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_copy"));
			
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_replay"));
		   		 
			// The heading list goes through MonitorDashBoardUtil.addToList before use; the same
			// step is applied in every summary method except the two object summaries.
			columnList=MonitorDashBoardUtil.addToList(columnList );
			retVal.add(columnList);
		}catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * For each DAG this runs one count query and, when stores exist, two average queries, so the
	 * cost grows with the number of DAGs.
	 */
	private ArrayList getDAGDetails(Long orgId, JSONObject dataModel) {
		ArrayList dagDetails 		= new ArrayList();
		try{
			String monitorTable	= DashboardUtil.getOriginalTable("DatabaseCopyStatusMonitor", orgId);
			// DAGs are selected only by the DELETED flag; the org id is applied only to the alert
			// count below.
			Criteria	c			= new Criteria(Column.getColumn("DatabaseAvailGroups", "DELETED"), false, 0);
			DataObject dobj			= CommonUtil.getPersistence().get("DatabaseAvailGroups", c);
			Iterator itr			= dobj.getRows("DatabaseAvailGroups");
			while(itr.hasNext()){
				ArrayList rowDetails	= new ArrayList();
				Row dagRow			= (Row) itr.next();
				rowDetails.add( dagRow.get("DAG_NAME"));
				
				// Alert count per DAG: org, TargetDAG type, this DAG's id and a TIMESTAMP bounded
				// by FROM and TO.
				Criteria crit  = new Criteria(Column.getColumn("AUDAlerts", "ORG_ID"),orgId,0);
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"),"TargetDAG", 0));
            	crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"),dagRow.get("DAG_ID"), 0));
            	crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"),dataModel.getString("FROM"),4 ));
            	crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"),dataModel.getString("TO"),6 ));
				int count=CommonUtil.getCount("AUDAlerts",crit);
				rowDetails.add( count );
				
				// The cast assumes DAG_ID is stored as a Long, since getServerIdsList takes a
				// Long.
				String dbIds[] = getDBList( getServerIdsList( (Long) dagRow.get("DAG_ID") ) );
				
				// Averages are computed over all store ids of the DAG across its servers, once for
				// COPY_QUEUE_LENGTH and once for REPLAY_QUEUE_LENGTH.
				if(dbIds != null && dbIds.length>0 && !monitorTable.isEmpty()){
					QueryGenerator qr		= QueryGeneratorFactory.getInstance().getQueryGenerator();
					String dbQuery			= qr.getMonitoringAvgQueue(monitorTable,"COPY_QUEUE_LENGTH",dataModel.getString("FROM"),dataModel.getString("TO"),dbIds);
	        		
	        		rowDetails.add( DashboardUtil.getResultFromQuery(dbQuery) );
	        		
	        		dbQuery				= qr.getMonitoringAvgQueue(monitorTable,"REPLAY_QUEUE_LENGTH",dataModel.getString("FROM"),dataModel.getString("TO"),dbIds);
	        		
	        		rowDetails.add( DashboardUtil.getResultFromQuery(dbQuery) );
				}else{
					rowDetails.add( "-" );
					
					rowDetails.add( "-" );
				}
				
	        	dagDetails.add( rowDetails );
        	}
        }catch(Exception e){
            e.printStackTrace(); 
        }   
        return dagDetails;
	}

	
	/**
	 * Returns ids of non-deleted servers whose DAG_ID equals dagId. On failure it prints the error
	 * and returns the ids gathered so far, possibly none.
	 */
	private static ArrayList<Long> getServerIdsList( Long dagId ) {
		ArrayList<Long> retVal= new ArrayList<Long>();
		try{
			Column col 		= Column.getColumn("Servers", "DAG_ID");
        	Criteria c		= new Criteria(col, dagId, 0);
        	col				= Column.getColumn("Servers", "DELETED");
    		c				= c.and(new Criteria(col,false,0));
			DataObject serverDO	= CommonUtil.getPersistence().get("Servers", c);
			Iterator itr	= serverDO.getRows("Servers");
			while(itr.hasNext()){
				Row serverRow	= (Row) itr.next();
				Long serverId	= (Long)serverRow.get("SERVER_ID");
				retVal.add( serverId );
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Maps server ids to the PRIVATE_STORE_ID values, as strings, of non-deleted private stores on
	 * those servers; returns null if anything fails.
	 */
	private static String[] getDBList( ArrayList<Long> serverList) {
		try{
			int size=serverList.size();
			String[] serverIds=new String[size];
			for(int i=0;i<size;i++){
				serverIds[i]=serverList.get(i).toString();
			}
			Column col			= Column.getColumn("PrivateStores", "SERVER_ID");
	   		Criteria criteria	= new Criteria(col, serverIds, 8);
	   		col					= Column.getColumn("PrivateStores", "DELETED");
	   		criteria			= criteria.and(new Criteria(col,false,0));
	   		// The array is sized by a separate count query using the same criteria, and then
	   		// filled from the row fetch.
	   		String[] db			= new String[CommonUtil.getCount("PrivateStores", criteria)];
			DataObject dbObj	= CommonUtil.getPersistence().get("PrivateStores", criteria);
			int i=0;
			for (Iterator itrerator = dbObj.getRows("PrivateStores"); itrerator.hasNext();) {
				Row row = (Row) itrerator.next();
				db[i++]=(row.get("PRIVATE_STORE_ID")).toString();
			}
			
			return db;
		}catch(Exception e){
			e.printStackTrace();			
		}
		return null;
	}
	
	
	/**
	 * Returns [rows, headings] for one server's replication checks: check name, result and uptime
	 * percentage. It also records the server choice and the server list in dataModel for the
	 * page's object filter.
	 */
	public ArrayList getDagReplicationHealth( Long orgId, JSONObject dataModel ) {
		ArrayList retVal	= new ArrayList();
		try {
			HashMap<String, String> serverIdNameMap = new HashMap<String, String>();
			ArrayList reportList = new ArrayList();
			
			ResourceBundle rb 	= ResourceBundleMgr.getInstance().getBundle();
	   		ArrayList columnList	= new ArrayList();
	   		
	   		columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_service_name"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_running_state"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_dag_up_time"));
			
			columnList=MonitorDashBoardUtil.addToList(columnList );
	   		
	   		// cols lists what fillDetails reads from each result row; only displayCols become
	   		// visible cells, and the uptime is added separately.
	   		String[] cols			= new String[]{"TIME_GENERATED","CHECK_NAME","RESULT","SERVER_NAME"};
        	String[] orderByCols	= new String[]{"CHECK_NAME","TIME_GENERATED"};
        	String[] displayCols	= new String[]{"CHECK_NAME","RESULT"}; 
        	
        	String monitorTable 	= DashboardUtil.getOriginalTable("ServerReplicationHealthMonitor",orgId);
        	String serverName = null;
        	Long serverId = null;
        	// Only servers matched by the "2010SP1_AND_ABOVE" setting are offered; with none, or
        	// with no monitoring table, both lists stay empty and dataModel is left untouched.
        	ArrayList<Long> serverIds	= (ArrayList<Long>) OrgSettingsUtil.getServerIds( "2010SP1_AND_ABOVE",orgId,true);
        	if(serverIds != null && !serverIds.isEmpty() && !monitorTable.isEmpty()){
        		// A non-empty objectId string selects the server; otherwise the first listed
        		// server is used. For example, an absent objectId with servers [12, 15] picks 12.
        		String serverIdStr = dataModel.has("objectId") ? (String) dataModel.get("objectId") : null;
        		if(serverIdStr != null && !serverIdStr.equals("")){
        			serverId = Long.parseLong(serverIdStr);
        		}else{
        			serverId = serverIds.get(0);
        		}
        		// One fetch of the org's Servers rows, which the loop below searches in memory to
        		// avoid a query per server id.
        		DataObject serverDao	= CommonUtil.getPersistence().get("Servers", new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0).and(new Criteria(Column.getColumn("Servers", "DAG_ID"), null, 1)));//No I18N
        		
        		// Builds the id-to-name map for the filter; ids with no matching Servers row are
        		// left out.
        		for(Iterator<Long> iter = serverIds.iterator(); iter.hasNext() ;){
        			Long id	= iter.next();
        			Criteria cri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), id, 0);//No I18N
	                Row row = serverDao.getRow("Servers", cri);//No I18N
	                if(row!=null){
	                	serverIdNameMap.put(id.toString(), ((String) row.get("SERVER_NAME")));//No I18N
	                }
        		}
        		QueryGenerator qr		= QueryGeneratorFactory.getInstance().getQueryGenerator();
        		// getDistinctQuery builds the query for distinct CHECK_NAME values for this
        		// serverId within FROM–TO, ordered by CHECK_NAME and TIME_GENERATED, with 20L
        		// passed as its last argument.
        		String dbQuery			= qr.getDistinctQuery(monitorTable,"CHECK_NAME",cols,orderByCols,"SERVER_ID",dataModel.getString("FROM"),dataModel.getString("TO"),serverId,20L);
        		// Wrapping the generated query lets the rows be re-sorted by RESULT without
        		// changing the generator.
        		dbQuery = "SELECT * FROM ("+dbQuery+") AS TEMPTABLE ORDER BY RESULT ASC";//No i18N
       	    	ArrayList<Hashtable<String,Object>>	resultSet= DashboardUtil.fillDetails(dbQuery,cols);
       	    	if(resultSet != null && !resultSet.isEmpty()){
       	    		ArrayList servicesList	= new ArrayList();
       	    		for(int i=0;i<resultSet.size();i++){
       	    			Hashtable<String,Object>	rowDetails	=  resultSet.get(i);
       	    			// serverName ends up holding the SERVER_NAME of the last row and stays
       	    			// null when there are no rows; it is written to dataModel below.
       	    			serverName = rowDetails.get("SERVER_NAME").toString();
       	    			ArrayList list	= new ArrayList();
	       	    		for(String colName:displayCols){
	       	    			String str	= rowDetails.get(colName).toString();
	       	    			// A result starting with "*failed" in any case gets the latest error
	       	    			// text appended after ";". For example, "*Failed" becomes
	       	    			// "*Failed;<error>", or "*Failed;null" when getDAGerrorMessage finds
	       	    			// nothing.
	       	    			if(str.toLowerCase().startsWith("*failed")){
	       	    				String checkNametoget = rowDetails.get(displayCols[0]).toString();
	       	    				str= str + ";" +getDAGerrorMessage(monitorTable,serverId,checkNametoget,dataModel);
	       	    			}
	       	    			list.add(str);
	       	    		}
	       	    		String checkName	= rowDetails.get("CHECK_NAME").toString();
	       	    		// Uptime is computed per check from rows whose RESULT is "Passed" within
	       	    		// FROM–TO, for the same server.
	       	    		String dbUpTimeQuery			= qr.getMonitoringUpTimeQuery(monitorTable,"RESULT","Passed" ,dataModel.getString("FROM"),dataModel.getString("TO"),serverId,checkName);
	       	    		String upTime= DashboardUtil.getResultFromQuery(dbUpTimeQuery);
	       	    		// Cuts the value at its first decimal point and adds "%", so "97.53" shows
	       	    		// as "97%".
	       	    		upTime=upTime.substring(0, upTime.indexOf("."))+"%";
	       	    		list.add(upTime);
	       	    		servicesList.add(list);
       	    		}
       	    		reportList.addAll(servicesList);
       	    	 
       	    	}
			
			// These keys are read by the caller after return: the filter label, the flag that
			// enables the object filter, the id-to-name map and the chosen server's name and id.
			dataModel.put("selectComponentName",rb.getString("erp.monitoring.dashboard.popup.server_name"));
			dataModel.put("hasObjectFilter",true);
			dataModel.put("objectIdNameMap",serverIdNameMap);
			dataModel.put("objectName",serverName);
			dataModel.put("objectId",serverId);
			
        	}
        	
	   		// The headings are returned even when no rows were found, so the table can render
	   		// empty.
	   		retVal.add(reportList);
	   		retVal.add(columnList);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
		
	
	/**
	 * Returns [rows, headings]; the four headings match the four cells built per row in
	 * getDBCopyStatusDetails.
	 */
	public ArrayList getDBCopyStatusSummary( Long orgId, JSONObject dataModel ) {
		ArrayList objDetails= new ArrayList();
		try{
			ArrayList reportList=getDBCopyStatusDetails( orgId, dataModel );
			objDetails.add(reportList);
	   		   ResourceBundle rb 	= ResourceBundleMgr.getInstance().getBundle();
	   		ArrayList columnList	= new ArrayList();
	   		
	   		columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_database_name"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_State"));
			columnList.add(rb.getString("erp.monitoring.dashboard.popup.mailbox_server"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_active_copy"));
			
			columnList=MonitorDashBoardUtil.addToList(columnList );
	   		
	   		objDetails.add(columnList);
		}catch(Exception e){
			e.printStackTrace();
		}
		return objDetails;
	}
	
	/**
	 * Lists the latest state of each database copy within FROM–TO: name, status, mailbox server
	 * and active copy. It then writes a name-to-id map into dataModel under objectIdNameMap.
	 */
	public ArrayList getDBCopyStatusDetails( Long orgId, JSONObject dataModel ) {
		ArrayList rowList=new ArrayList();
		try{
			String dbCopyTable = DashboardUtil.getOriginalTable("DatabaseCopyStatusMonitor", orgId);
			String[] cols			= new String[]{"DATABASE_COPY_NAME","STATUS","MAILBOX_SERVER","ACTIVE_COPY","DATABASE_ID"};
        	String[] orderByCols	= new String[]{"DATABASE_COPY_NAME","TIME_GENERATED"};
        	ArrayList<Hashtable<String,Object>>	resultSet= new ArrayList<Hashtable<String,Object>>();
			if(!dbCopyTable.isEmpty()){
				QueryGenerator qr						= QueryGeneratorFactory.getInstance().getQueryGenerator();
				// No filter column or value is passed (both null), so copies on every server are
				// included; 20L is the last argument to getDistinctQuery.
				String dbQuery							= qr.getDistinctQuery(dbCopyTable,"DATABASE_COPY_NAME",cols,orderByCols,null,dataModel.getString("FROM"),dataModel.getString("TO"),null,20L);//No i18N
        	   	    resultSet 							= DashboardUtil.fillDetails(dbQuery,cols);
				if(resultSet != null && !resultSet.isEmpty()){
					for(int i=0;i<resultSet.size();i++){
						Hashtable<String,Object>
						rowDetails				= resultSet.get(i);
						ArrayList serverDetails	= new ArrayList();
						// Stops before the last entry of cols, so DATABASE_ID is kept out of the
						// visible cells and used only for the map below.
						for(int j = 0 ; j < cols.length -1; j++){
							String val= rowDetails.get(cols[j]).toString();
							serverDetails.add(val);
						}
						rowList.add( serverDetails );
					}
					// Keyed by copy name with the id as value, the reverse of the id-to-name map
					// built in getDagReplicationHealth; copies sharing a name keep only the last
					// id seen.
					HashMap<String,String> dbIdNameMap=new HashMap<String, String>();
					for(int i=0;i<resultSet.size();i++){
						Hashtable<String,Object>rowDetails		= resultSet.get(i);
						String dbId = rowDetails.get(cols[cols.length-1]).toString();
						String dbName= rowDetails.get(cols[0]).toString();
						dbIdNameMap.put(dbName, dbId);
					}
					
					dataModel.put("objectIdNameMap",dbIdNameMap);
					
				}
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
		return rowList;
	}
	
	
	
	/**
	 * Returns [rows, headings] for copy queues: database name, queue length and a derived state.
	 */
	public ArrayList getDBCopyQueueSummary( Long orgId, JSONObject dataModel ) {
		ArrayList objDetails= new ArrayList();
		try{
			ArrayList reportList=getDBCopyQueueDetails( orgId, dataModel );
			objDetails.add(reportList);
			ResourceBundle rb 	= ResourceBundleMgr.getInstance().getBundle();
			ArrayList columnList	= new ArrayList();
	   		
	   		columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_database_name"));
			columnList.add(rb.getString("erp.report.common.column_heading_text_queue_length"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_State"));
			
			columnList=MonitorDashBoardUtil.addToList(columnList );
	   		
	   		objDetails.add(columnList);
		}catch(Exception e){
			e.printStackTrace();
		}
		return objDetails;
	}
	
	/**
	 * Lists passive copies with their copy queue length and a state derived from that length, and
	 * writes the name-to-id map into dataModel.
	 */
	public ArrayList getDBCopyQueueDetails( Long orgId, JSONObject dataModel ) {
		ArrayList rowList=new ArrayList();
		ArrayList<Hashtable<String,Object>>	resultSet= new ArrayList<Hashtable<String,Object>>();
		try{
			String dbCopyTable = DashboardUtil.getOriginalTable("DatabaseCopyStatusMonitor", orgId);
			String[] cols			= new String[]{"DATABASE_COPY_NAME","COPY_QUEUE_LENGTH","STATUS","DATABASE_ID"};
        	String[] orderByCols	= new String[]{"DATABASE_COPY_NAME","TIME_GENERATED"};
			
			if(!dbCopyTable.isEmpty()){
				QueryGenerator qr						= QueryGeneratorFactory.getInstance().getQueryGenerator();
				// Filters IS_ACTIVE_COPY against DBUtil's database form of false, so only rows not
				// flagged as active copies are returned; 10L is passed as the last argument.
				String dbQuery							= qr.getDistinctQuery(dbCopyTable,"DATABASE_COPY_NAME",cols,orderByCols,"IS_ACTIVE_COPY",dataModel.getString("FROM"),dataModel.getString("TO"),DBUtil.getDBBooleanValue("false"),10L);
        	   	    resultSet 							= DashboardUtil.fillDetails(dbQuery,cols);
				if(resultSet != null && !resultSet.isEmpty()){
					for(int i=0;i<resultSet.size();i++){
						Hashtable<String,Object>
						rowDetails				= resultSet.get(i);
						ArrayList serverDetails	= new ArrayList();
						String val= rowDetails.get("DATABASE_COPY_NAME").toString();
						serverDetails.add(val);
						String queueLen= rowDetails.get("COPY_QUEUE_LENGTH").toString();
						serverDetails.add(queueLen);
						val= rowDetails.get("STATUS").toString();
						// Length thresholds: up to 3 gives Healthy, 4 to 6 gives Warning, above 6
						// gives Critical. For example, 2 gives Healthy, 5 gives Warning and 9
						// gives Critical; a non-numeric value throws and ends the method with the
						// rows built so far.
						Long length=Long.parseLong(queueLen);
						if(length<=3){
							val="Healthy";
						}else if(length>3 && length<=6){
							val="Warning";
						}else{
							val="Critical";
						}
						serverDetails.add(val);
						rowList.add( serverDetails );
					}
					// Same name-to-id map as in getDBCopyStatusDetails, taken from the first and
					// last entries of cols.
					HashMap<String,String> dbIdNameMap=new HashMap<String, String>();
					for(int i=0;i<resultSet.size();i++){
						Hashtable<String,Object>rowDetails		= resultSet.get(i);
						String dbId = rowDetails.get(cols[cols.length-1]).toString();
						String dbName= rowDetails.get(cols[0]).toString();
						dbIdNameMap.put(dbName, dbId);
					}
					
					dataModel.put("objectIdNameMap",dbIdNameMap);
					
				}
				
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
		return rowList;
	}
	

	/**
	 * Returns [rows, headings] for replay queues, in the same layout as getDBCopyQueueSummary.
	 */
	public ArrayList getDBReplayQueueSummary( Long orgId, JSONObject dataModel ) {
		ArrayList objDetails= new ArrayList();
		try{
			ArrayList reportList=getDBReplayQueueDetails( orgId, dataModel );
			objDetails.add(reportList);
			ResourceBundle rb 	= ResourceBundleMgr.getInstance().getBundle();
			ArrayList columnList	= new ArrayList();
	   		
	   		columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_database_name"));
			columnList.add(rb.getString("erp.report.common.column_heading_text_queue_length"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_State"));
			
			columnList=MonitorDashBoardUtil.addToList(columnList );
	   		
	   		objDetails.add(columnList);
		}catch(Exception e){
			e.printStackTrace();
		}
		return objDetails;
	}
	
	/**
	 * Same as getDBCopyQueueDetails but reads REPLAY_QUEUE_LENGTH, using the same passive-copy
	 * filter and the same 3 and 6 thresholds.
	 */
	public ArrayList getDBReplayQueueDetails( Long orgId, JSONObject dataModel ) {
		ArrayList rowList=new ArrayList();
		ArrayList<Hashtable<String,Object>>	resultSet= new ArrayList<Hashtable<String,Object>>();
		try{
			String dbCopyTable = DashboardUtil.getOriginalTable("DatabaseCopyStatusMonitor", orgId);
			String[] cols			= new String[]{"DATABASE_COPY_NAME","REPLAY_QUEUE_LENGTH","STATUS","DATABASE_ID"};
        	String[] orderByCols	= new String[]{"DATABASE_COPY_NAME","TIME_GENERATED"};
			
			if(!dbCopyTable.isEmpty()){
				QueryGenerator qr						= QueryGeneratorFactory.getInstance().getQueryGenerator();
				String dbQuery							= qr.getDistinctQuery(dbCopyTable,"DATABASE_COPY_NAME",cols,orderByCols,"IS_ACTIVE_COPY",dataModel.getString("FROM"),dataModel.getString("TO"),DBUtil.getDBBooleanValue("false"),10L);
        	   	    resultSet 							= DashboardUtil.fillDetails(dbQuery,cols);
				if(resultSet != null && !resultSet.isEmpty()){
					for(int i=0;i<resultSet.size();i++){
						Hashtable<String,Object>
						rowDetails				= resultSet.get(i);
						ArrayList serverDetails	= new ArrayList();
						String val= rowDetails.get("DATABASE_COPY_NAME").toString();
						serverDetails.add(val);
						String queueLen= rowDetails.get("REPLAY_QUEUE_LENGTH").toString();
						serverDetails.add(queueLen);
						val= rowDetails.get("STATUS").toString();
						// Parsed as an int here, so a length beyond the int range throws and ends
						// the method.
						int length=Integer.parseInt(queueLen);
						if(length<=3){
							val="Healthy";
						}else if(length>3 && length<=6){
							val="Warning";
						}else{
							val="Critical";
						}
						serverDetails.add(val);
						rowList.add( serverDetails );
					}
					HashMap<String,String> dbIdNameMap=new HashMap<String, String>();
					for(int i=0;i<resultSet.size();i++){
						Hashtable<String,Object>rowDetails		= resultSet.get(i);
						String dbId = rowDetails.get(cols[cols.length-1]).toString();
						String dbName= rowDetails.get(cols[0]).toString();
						dbIdNameMap.put(dbName, dbId);
					}
					
					dataModel.put("objectIdNameMap",dbIdNameMap);
					
				}
				
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
		return rowList;
	}
	
	/**
	 * Returns [rows, headings]: DAG network name plus a state for its subnets and a state for its
	 * interfaces.
	 */
	public ArrayList getdagNetworkHealth( Long orgId, JSONObject dataModel ) {
		ArrayList objDetails= new ArrayList();
		try{
			ArrayList reportList=getdagNetworkHealthDetails( orgId, dataModel );
			objDetails.add(reportList);
			ResourceBundle rb 	= ResourceBundleMgr.getInstance().getBundle();
			ArrayList columnList	= new ArrayList();
	   		
	   		columnList.add(rb.getString("erp.report.common.column_heading_text_dag_network_name"));
			columnList.add(rb.getString("erp.report.common.column_heading_subnets"));
			columnList.add(rb.getString("erp.report.common.column_heading_text_interfaces"));
			
			columnList=MonitorDashBoardUtil.addToList(columnList );
	   		
	   		objDetails.add(columnList);
		}catch(Exception e){
			e.printStackTrace();
		}
		return objDetails;
	}
	
	/**
	 * Rates each DAG network's latest SUBNETS and INTERFACES text within FROM–TO as Healthy,
	 * Warning or Critical. Nothing is written back to dataModel here.
	 */
	public ArrayList getdagNetworkHealthDetails( Long orgId, JSONObject dataModel ) {
		ArrayList rowList=new ArrayList();
		ArrayList<Hashtable<String,Object>>	resultSet= new ArrayList<Hashtable<String,Object>>();
		try{
			String dbNetworkHealthTable = DashboardUtil.getOriginalTable("DAGNetworkHealthMonitor", orgId);
			String[] cols			= new String[]{"DAG_NETWORK_NAME","SUBNETS","INTERFACES"};
        	String[] orderByCols	= new String[]{"DAG_NETWORK_NAME","TIME_GENERATED"};
			
			if(!dbNetworkHealthTable.isEmpty()){
				QueryGenerator qr						= QueryGeneratorFactory.getInstance().getQueryGenerator();
				String dbQuery							= qr.getDistinctQuery(dbNetworkHealthTable,"DAG_NETWORK_NAME",cols,orderByCols,null,dataModel.getString("FROM"),dataModel.getString("TO"),null,20L);
        	   	    resultSet 							= DashboardUtil.fillDetails(dbQuery,cols);
				if(resultSet != null && !resultSet.isEmpty()){
					for(int i=0;i<resultSet.size();i++){
						Hashtable<String,Object>
						rowDetails				= resultSet.get(i);
						ArrayList serverDetails	= new ArrayList();
						String val= rowDetails.get("DAG_NETWORK_NAME").toString();
						serverDetails.add(val);
						String subnets= rowDetails.get("SUBNETS").toString();
						// The text is split on "}" and each piece is counted as up, down or other
						// by a case-insensitive substring test, with "up" checked before "down".
						String[] subnetparts=subnets.split("}");
						int up=0;
						int down=0;
						int others=0;
						for(int j=0;j<subnetparts.length;j++){
							if(subnetparts[j].toLowerCase().contains("up")){
								up++;
							}else if(subnetparts[j].toLowerCase().contains("down")){
								down++;
							}else{
								others++;
							}
						}
						// No up pieces gives Critical; all pieces up gives Healthy; otherwise
						// Warning. For example, "{a,Up}{b,Down}" splits into two pieces with up=1
						// and down=1, giving Warning.
						if(up==0){
							val="Critical";
						}else if(down==0&& others==0){
							val="Healthy";
						}else{
							val="Warning";
						}
						
						serverDetails.add(val);
						
						// The counters are reset so that interfaces are rated on their own and are
						// not added to the subnet counts.
						subnets= rowDetails.get("INTERFACES").toString();
						String[] interfaceparts=subnets.split("}");
						up=0;
						down=0;
						others=0;
						for(int k=0;k<interfaceparts.length;k++){
							if(interfaceparts[k].toLowerCase().contains("up")){
								up++;
							}else if(interfaceparts[k].toLowerCase().contains("down")){
								down++;
							}else{
								others++;
							}
						}
						if(up==0){
							val="Critical";
						}else if(down==0&& others==0){
							val="Healthy";
						}else{
							val="Warning";
						}
						
						serverDetails.add(val);
						
						rowList.add( serverDetails );
					}
					
					
				}
				
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
		return rowList;
	}
	
	
	

	
	/**
	 * Returns [rows, headings]: database name, active server, mounted value and whether it is
	 * mounted on the preferred server.
	 */
	public ArrayList getdagActivationPreference( Long orgId, JSONObject dataModel ) {
		ArrayList objDetails= new ArrayList();
		try{
			ArrayList reportList=getdagActivationPreferenceDetails( orgId, dataModel );
			objDetails.add(reportList);
			ResourceBundle rb 	= ResourceBundleMgr.getInstance().getBundle();
			ArrayList columnList	= new ArrayList();
	   		
	   		columnList.add(rb.getString("erp.report.common.column_heading_text_database_name"));
			columnList.add(rb.getString("erp.report.common.column_heading_Currently_active_on_server"));
			columnList.add(rb.getString("erp.report.common.column_heading_mounted"));
			columnList.add(rb.getString("erp.report.common.column_heading_mounted_on_prefered_server"));
			
			columnList=MonitorDashBoardUtil.addToList(columnList );
	   		
	   		objDetails.add(columnList);
		}catch(Exception e){
			e.printStackTrace();
		}
		return objDetails;
	}
	
	/**
	 * Checks, for each database's latest row within FROM–TO, whether it is mounted on the first
	 * server of its activation preference.
	 */
	public ArrayList getdagActivationPreferenceDetails( Long orgId, JSONObject dataModel ) {
		ArrayList rowList=new ArrayList();
		ArrayList<Hashtable<String,Object>>	resultSet= new ArrayList<Hashtable<String,Object>>();
		try{
			String dbNetworkHealthTable = DashboardUtil.getOriginalTable("ActivationPreferenceDetailsMonitor", orgId);
			String[] cols			= new String[]{"DATABASE_NAME","ACTIVE_SERVER","IS_MOUNTED","ACTIVATION_PREFERENCE"};
        	String[] orderByCols	= new String[]{"DATABASE_NAME","TIME_GENERATED"};
			
			if(!dbNetworkHealthTable.isEmpty()){
				QueryGenerator qr						= QueryGeneratorFactory.getInstance().getQueryGenerator();
				String dbQuery							= qr.getDistinctQuery(dbNetworkHealthTable,"DATABASE_NAME",cols,orderByCols,null,dataModel.getString("FROM"),dataModel.getString("TO"),null,20L);
        	   	    resultSet 							= DashboardUtil.fillDetails(dbQuery,cols);
				if(resultSet != null && !resultSet.isEmpty()){
					for(int i=0;i<resultSet.size();i++){
						Hashtable<String,Object>
						rowDetails				= resultSet.get(i);
						ArrayList serverDetails	= new ArrayList();
						// IS_MOUNTED is read both for the test and as a visible cell; "true" or
						// "1", in any case, counts as mounted.
						String mounted= rowDetails.get("IS_MOUNTED").toString();
						String val= rowDetails.get("DATABASE_NAME").toString();
						serverDetails.add(val);
						val= rowDetails.get("ACTIVE_SERVER").toString();
						String activeServer=val;
						serverDetails.add(val);
						val= rowDetails.get("IS_MOUNTED").toString();
						serverDetails.add(val);
						val= rowDetails.get("ACTIVATION_PREFERENCE").toString();
						
						if(mounted.equalsIgnoreCase("true")||mounted.equalsIgnoreCase("1")){
							
							// Healthy only if the preference text, ignoring case, starts with "{["
							// or "[" followed by the active server name. For example, active
							// server "EX01" with preference "[EX01, 1]" gives healthy, and "[EX02,
							// 1]" gives critical.
							if(!val.toLowerCase().startsWith(("{["+activeServer).toLowerCase()) && !val.toLowerCase().startsWith(("["+activeServer).toLowerCase())){
								val="critical";
							}else{
								val="healthy";
							}
							serverDetails.add(val);
						}else{
							// An unmounted database is always marked critical, whatever its
							// preference.
							serverDetails.add("critical");
						}
						rowList.add( serverDetails );
					}
					
					
				}
				
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
		return rowList;
	}
	
	
	
	/**
	 * Returns the ERROR text of the newest row in monitorTable for this server and check within
	 * FROM–TO, or null when there is no such row or the lookup fails.
	 */
	public static String getDAGerrorMessage(String monitorTable,Object serverId,String checkName,JSONObject dataModel){
		
		String error	= null;
		try {
			Criteria cri	= new Criteria( Column.getColumn(monitorTable, "SERVER_ID"), serverId, 0 );
        	cri 			= cri.and(new Criteria( Column.getColumn(monitorTable, "CHECK_NAME"), checkName, 0 ));
        	// TIME_GENERATED is bounded by the same FROM and TO strings used for the result rows,
        	// so the error comes from the same window.
        	cri 			= cri.and(new Criteria( Column.getColumn(monitorTable, "TIME_GENERATED"), dataModel.getString("FROM"), 4 ));
        	cri 			= cri.and(new Criteria( Column.getColumn(monitorTable, "TIME_GENERATED"), dataModel.getString("TO"), 6 ));
    		SelectQuery query	= new SelectQueryImpl( Table.getTable(monitorTable) );
    		query.addSelectColumn( Column.getColumn(monitorTable, "*")); 
        	// The ascending flag is false so that the newest row comes first, and the range below
        	// keeps only that row.
        	SortColumn sortColumn 	= new SortColumn( Column.getColumn(monitorTable, "TIME_GENERATED"), false );
        	query.addSortColumn( sortColumn );
        	query.setCriteria( cri );
        	Range range 		= new Range(0, 1);
        	query.setRange( range );
        	
        	DataObject dao	= CommonUtil.getPersistence().get(query);            	
        	if( dao.size( monitorTable ) > 0 ){
        		Row row 	= dao.getFirstRow( monitorTable );
        		error 		= (String) row.get("ERROR");
        		// Replaces line breaks with spaces so that the message stays on one line when it
        		// is joined to the result with ";".
        		error = error.replaceAll("\\\n", " ");//No i18N
        	}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
    		return error;
	}
	
}
