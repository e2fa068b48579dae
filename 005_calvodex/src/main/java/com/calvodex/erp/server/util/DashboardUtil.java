/*
 * Gathers data for monitoring and audit dashboards by reading configuration and monitoring tables,
 * either through the persistence layer or through raw JDBC statements on a connection from
 * RelationalAPI, and reshaping the rows into lists, hashtables, JSON and HTML snippets for
 * display. Lookups chain from the org's default report configurations to archive policies, report
 * ids and alert profile ids. getTableData drives executeSelectQuery, fillDetails and
 * setReportLinkDetails, while getDashboardAlerts builds its HTML cells through formatMsg,
 * getDriveNames and getDropdownHTML. There are no fields, so calls share nothing but the database.
 * Many methods catch every exception, print it and return what they built so far or a placeholder
 * such as "-", "" or -1.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.monitor.monitoring.MonitorDashBoardUtil;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.sql.SQLQueryAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardUtil {
    /**
     * Narrows the listing to one dashboard component by building a criteria on
     * DASHBOARD_COMPONENT_ID with the given id and delegating to the Criteria overload.
     */
    public static ArrayList<Hashtable<String, Object>> getDashboardList(ResourceBundle resourceBundle, Long componentId) throws Exception
    {
    	Criteria criteria = new Criteria(Column.getColumn("DashboardComponents","DASHBOARD_COMPONENT_ID"),componentId,0);
    	return getDashboardList(resourceBundle, criteria);
    }

    /**
     * The cast on null is what picks the Criteria overload, since a bare null would fit both the
     * Long and the Criteria versions.
     */
    public static ArrayList<Hashtable<String, Object>> getDashboardList(ResourceBundle resourceBundle) throws Exception
    {
    	return getDashboardList(resourceBundle, (Criteria)null);
    }


    /**
     * Reads DashboardComponents rows through the persistence layer and copies three columns of
     * each row into a new Hashtable, keeping row order. Hashtable rejects null values, so a row
     * whose id, title or provider is null makes put throw, and that exception leaves this method.
     */
    public static ArrayList<Hashtable<String, Object>> getDashboardList(ResourceBundle resourceBundle, Criteria criteria) throws Exception {
        ArrayList<Hashtable<String, Object>> dashboardList = new ArrayList<Hashtable<String, Object>>();
        Persistence persistence = (Persistence) CommonUtil.getPersistence();
        DataObject dashboardDO = persistence.get("DashboardComponents", criteria);
        Iterator<Row> dashboardRows = dashboardDO.getRows("DashboardComponents");
        while(dashboardRows.hasNext()){
        	Row dashboardRow = dashboardRows.next();
            Hashtable<String, Object> dashboardMap = new Hashtable<String, Object>();
            dashboardMap.put("DASHBOARD_COMPONENT_ID",(Long) dashboardRow.get("DASHBOARD_COMPONENT_ID"));
        	dashboardMap.put("COMPONENT_TITLE", (String) dashboardRow.get("COMPONENT_TITLE"));
        	dashboardMap.put("COMPONENT_PROVIDER", (String) dashboardRow.get("COMPONENT_PROVIDER"));
        	dashboardList.add(dashboardMap);
        }
        return dashboardList;
    }

    /**
     * Resolves the ArchivePolicy row for tableName among the policies referenced by the org's
     * default, non-deleted report configurations, and returns the TABLENAME stored in that row.
     * getEmailQueueCount queries the returned name as its table. Returns the empty string when the
     * policy ids cannot be read, no row matches, or any step throws.
     */
    public static String getOriginalTable(String tableName,Long orgId){
    	String retVal="";
    	try{
    		String[] arr=getArchivePolicyIds(orgId);
    		// getArchivePolicyIds returns null only when its own lookup threw; an org with no
    		// configurations gives an empty array, which still reaches the query.
    		if(arr!=null){
    			Criteria crit=new Criteria(Column.getColumn("ArchivePolicy","ARCHIVE_POLICY_ID"),arr,8);
    			crit=crit.and(new Criteria(Column.getColumn("ArchivePolicy","TABLENAME"),tableName,10));
    			DataObject dataObj=CommonUtil.getPersistence().get("ArchivePolicy",crit);
    			Row row=dataObj.getRow("ArchivePolicy");
    			if(row!=null){
    				retVal=(String)row.get("TABLENAME");
    			}
    		}//End of if
    	}catch(Exception e){
    		e.printStackTrace();
    	}//End of catch
    	return retVal;
    }//End of getOriginalTable
    /**
     * Appends to rowDetails one value per name in columns: the AVG of that column over the rows of
     * tableName that match crit, read as a long, or "-" for every column when the query returns no
     * row. The caller's list is changed in place and nothing is returned, so after a failure
     * rowDetails may hold fewer values than columns.
     */
    public static void addColumnAverage(String tableName, ArrayList columns,Criteria crit, ArrayList rowDetails){
    	try{
    		SelectQuery sq=new SelectQueryImpl(Table.getTable(tableName));
    		Iterator itr=columns.iterator();
    		while(itr.hasNext()){
    			// Select columns are added in the iteration order of columns, which is what lets
    			// result position i line up with the i-th name in the loops below.
    			sq.addSelectColumn(Column.getColumn(tableName,itr.next().toString()).average());
    		}//End of while
    		sq.setCriteria(crit);

    		RelationalAPI relapi = RelationalAPI.getInstance();
    		Connection conn = null;
    		try{
    			conn = relapi.getConnection();
    			DataSet ds=relapi.executeQuery(sq, conn);
    			// An aggregate select without grouping yields a single row, so the loop reads
    			// result columns 1..n by position.
    			if(ds.next()){
    				for(int i = 1; i <= columns.size(); i++){
    					rowDetails.add(( ds.getAsLong(i)));
    				}//End of for
    			}//End of if
    			else{//No data available
    				for(int i = 1; i <= columns.size(); i++){
    					rowDetails.add("-");
    				}//End of for
    			}//End of else
    			ds.close();
    		}//End of try
    		finally{
    			conn.close();
    		}//End of finally
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}//End of catch
    }//End addColumnAverage

    /**
     * Converts a colon-separated duration such as h:m:s into total seconds as a string, treating
     * commas as decimal points. The last field is the seconds and each earlier field is multiplied
     * by a growing power of 60: "1:02:03" gives 3 + 2*60 + 1*3600 = 3723.0, returned as "3723.0".
     * A single field is returned with commas replaced, so "12,5" gives "12.5".
     */
    public static String getTimeSeconds(String microSeconds){
    	String retVal="0";
    	try{
    		String[] arr=microSeconds.split(":");
    		int size=arr.length;
    		String seconds=arr[size-1];
    		// The sign test runs on the trimmed input, so " -5" also yields "0"; an empty or null
    		// input throws here or earlier and the catch leaves the initial "0".
    		if(microSeconds.trim().charAt(0) == '-')
             {
                 retVal="0";
             }//End of if
    		else if(size==1){
    			retVal=seconds.replaceAll(",", ".");
    		}//End of else if
    		else{
    			// Only the seconds field has commas converted; earlier fields must already parse
    			// as Double, otherwise the catch returns "0".
    			Double result=new Double(seconds.replaceAll(",", "."));
    			int i=1;
    			// j walks the fields from right to left while i is the matching exponent: for
    			// three fields, (i, j) takes (1, 1) then (2, 0).
    			int j=size-2;
    			while(i<size){
    				result=result+Math.pow(60, i)*(new Double(arr[j]));
    				i++;
    				j--;
    			}//End of while
    			retVal=result.toString().replaceAll(",",".");
    		}//End of else
    	}catch(Exception e){
    		e.printStackTrace();
    	}//End of catch
    	return retVal;
    }//End getTimeSeconds

	/**
	 * Collects ARCHIVE_POLICY_ID of each AUDReportConfig row for orgId that is not deleted and is
	 * marked default, as strings for an array criteria. The array is sized by a separate count
	 * with the same criteria, so the count and the fetched rows must agree. Returns null when
	 * anything throws, which callers take as no policies.
	 */
	private static String[] getArchivePolicyIds(Long orgId) {
    	try{
    		Criteria crit=new Criteria(Column.getColumn("AUDReportConfig","ORG_ID"),orgId,0);
			crit=crit.and(new Criteria(Column.getColumn("AUDReportConfig","DELETED"),false,0));
			crit=crit.and(new Criteria(Column.getColumn("AUDReportConfig","IS_DEFAULT"),true,0));
    		DataObject dataObj=CommonUtil.getPersistence().get("AUDReportConfig",crit);
    		String[] arr=new String[CommonUtil.getCount("AUDReportConfig", crit)];
    		Iterator itr=dataObj.getRows("AUDReportConfig");
    		int i=0;
    		while(itr.hasNext()){
    			Row repRow=(Row)itr.next();
    			arr[i++]=repRow.get("ARCHIVE_POLICY_ID").toString();
    		}//End of while
    		return arr;
    	}catch(Exception e){
    		e.printStackTrace();
    	}//End of catch
    	return null;
    }//End of getArchivePolicyIds

	/**
	 * Delegates with isStorageDashboard false, so object names rather than alert profile names
	 * fill the second cell of each row.
	 */
	public static ArrayList getDashboardAlerts(Long orgId,Criteria c,int size) {
		return getDashboardAlerts(orgId, c, size, false);
	}//End of getDashboardAlerts
    /**
     * Returns a two-element list: first the table rows, then the column headings. Each row holds
     * severity HTML, a name, a message and the formatted time. If the loop throws, retVal is still
     * empty; if the headings fail, it holds only the rows.
     */
    public static ArrayList getDashboardAlerts(Long orgId,Criteria c,int size, boolean isStorageDashboard) {

		ArrayList retVal=new ArrayList();
		try{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			String format=TimeUtil.getDateFormat()+" "+TimeUtil.getTimeFormat();
			// Every timestamp is rendered in the timezone held by the SystemParams row named
			// TIMEZONE; any failure reading that row ends in the catch with an empty list.
			Criteria cr = new Criteria(Column.getColumn("SystemParams","PARAM_NAME"),"TIMEZONE",0);
		    	DataObject dobj = CommonUtil.getPersistence().get("SystemParams",cr);
			Row row = dobj.getRow("SystemParams");
			String timeZone = row.get("PARAM_VALUE").toString();

			SelectQuery sq=new SelectQueryImpl(Table.getTable("AUDAlerts"));
			Criteria crit=new Criteria(Column.getColumn("AUDAlerts","ORG_ID"),orgId,0);
			crit=crit.and(new Criteria(Column.getColumn("AUDAlerts","ALERT_OBJECT_TYPE"),null,1));
            // The caller's criteria, when given, is ANDed on top of the org and object-type
            // conditions.
            if (c != null) {
            	crit = crit.and(c);
			}//End of if
            // Sorting TIMESTAMP with ascending set to false puts the newest alerts first, so
            // Range(0, size) keeps the latest size alerts.
            sq.addSortColumn(new SortColumn("AUDAlerts","TIMESTAMP",false));
            sq.addSelectColumn(Column.getColumn("AUDAlerts","ALERT_ID"));
            sq.addSelectColumn(Column.getColumn("AUDAlerts","TIMESTAMP"));
			sq.addSelectColumn(Column.getColumn("AUDAlerts","ALERT_PROFILE_NAME"));
			sq.addSelectColumn(Column.getColumn("AUDAlerts","ALERT_PROFILE_TYPE"));
			sq.addSelectColumn(Column.getColumn("AUDAlerts","ALERT_MESSAGE"));
            sq.addSelectColumn(Column.getColumn("AUDAlerts","ALERT_OBJECT_NAME"));
            sq.addSelectColumn(Column.getColumn("AUDAlerts","ALERT_OBJECT_ID"));
            sq.addSelectColumn(Column.getColumn("AUDAlerts","ALERT_OBJECT_TYPE"));
			sq.setCriteria(crit);
			Range range=new Range(0,size);
			sq.setRange(range);
			Long objId=0L;
			DataObject alertObj=CommonUtil.getPersistence().get(sq);
			ArrayList rowList=new ArrayList();
			for(final Iterator alertIterator = alertObj.getRows("AUDAlerts"); alertIterator.hasNext();){
			  final Row alertRow=(Row) alertIterator.next();

			  objId=(Long) alertRow.get("ALERT_OBJECT_ID");
			  String objType=(String) alertRow.get("ALERT_OBJECT_TYPE");
			  String message=(String)alertRow.get("ALERT_MESSAGE");
			  String objName=(String)alertRow.get("ALERT_OBJECT_NAME");
			  String profileName=(String)alertRow.get("ALERT_PROFILE_NAME");
			  // A null object name becomes "-"; formatMsg maps a "-" entry to an empty list item.
			  if(objName ==  null){
					objName = "-";
			    }

			  String timeStamp = CommonUtil.formatDateAlerts((Timestamp)alertRow.get("TIMESTAMP"),format, timeZone);
			  ArrayList alertDetail=new ArrayList();
			  Long alertType=(Long)alertRow.get("ALERT_PROFILE_TYPE");
			  // ALERT_PROFILE_TYPE picks the severity label: 1 critical, 2 trouble, any other
			  // value attention, each with its icon markup and text from the resource bundle.
			  if(alertType == 1){
				  alertDetail.add("<i class=\"icn-severity critical-circle\"></i>"+rb.getString("erp.audit.alert.severity.critical"));
			  }//End of if
			  else if(alertType == 2){
				  alertDetail.add("<i class=\"icn-severity trouble-circle\"></i>"+rb.getString("erp.audit.alert.severity.trouble"));
			  }//End of else
			  else{
				  alertDetail.add("<i class=\"icn-severity attention-circle\"></i>"+rb.getString("erp.audit.alert.severity.attention"));
			  }//End of else

			  // Three layouts for the name and message cells: storage dashboards show the profile
			  // name with the message expanded by formatMsg; alerts with a non-zero object id show
			  // the object name with the message passed through formatAlertMessage for the
			  // timezone; the rest show "-" with formatMsg's list.
			  if(isStorageDashboard){
				  alertDetail.add(profileName);
				  message = formatMsg(message, objName, objType, orgId);
				  alertDetail.add(message);
			  } else if(objId != 0){
				  alertDetail.add(objName);
				  message = CommonUtil.formatAlertMessage(message, timeZone);
				  alertDetail.add(message);
			  }//End of else if
			  else{
				  alertDetail.add("-");
				  message = formatMsg(message, objName, objType, orgId);
				  alertDetail.add(message);
			  }//End of else

			  alertDetail.add(timeStamp);
			  rowList.add(alertDetail);
			}//End of for
			// The result is positional: index 0 holds the rows and index 1 the headings.
			retVal.add(rowList);
			ArrayList columnList=new ArrayList();
			columnList.add(rb.getString("erp.audit.alerts.severity"));
			// The second heading follows the second cell chosen above: object name normally, alert
			// profile name for storage dashboards.
			if(!isStorageDashboard) {
				columnList.add(rb.getString("erp.report.common.column_heading_object_name"));
			} else {
				columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_alert_profile_name"));
			}
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_alert_message"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_generated_time"));
			columnList = MonitorDashBoardUtil.addToList(columnList);
			retVal.add(columnList);
		}//End of try
		catch(Exception e){
			e.printStackTrace();
		}//End of catch
		return retVal;
	}//End of getDashboardAlerts
    /**
     * Returns four alert counts for orgId inside the FROM..TO window of dataModel, in a fixed
     * order: first with the same object-type condition getDashboardAlerts uses, then for the
     * TargetDAG, Server and TargetDatabase object types, each with the comparison code given
     * beside it. If dataModel lacks FROM or TO, getString throws and an empty list is returned; a
     * later failure leaves the counts gathered so far.
     */
    public static ArrayList getMonitorAlerts(Long orgId,JSONObject dataModel) {
        ArrayList retVal=new ArrayList();
        try{
            Criteria crit=new Criteria(Column.getColumn("AUDAlerts","ORG_ID"),orgId,0);
            crit=crit.and(new Criteria(Column.getColumn("AUDAlerts","TIMESTAMP"),dataModel.getString("FROM"),4));
            crit=crit.and(new Criteria(Column.getColumn("AUDAlerts","TIMESTAMP"),dataModel.getString("TO"),6));
            int count=CommonUtil.getCount("AUDAlerts",crit.and(new Criteria(Column.getColumn("AUDAlerts","ALERT_OBJECT_TYPE"),null,1)));
            retVal.add(count);
			count=CommonUtil.getCount("AUDAlerts",crit.and(new Criteria(Column.getColumn("AUDAlerts","ALERT_OBJECT_TYPE"),"TargetDAG",0)));
            retVal.add(count);
			count=CommonUtil.getCount("AUDAlerts",crit.and(new Criteria(Column.getColumn("AUDAlerts","ALERT_OBJECT_TYPE"),"Server",11)));
            retVal.add(count);
			count=CommonUtil.getCount("AUDAlerts",crit.and(new Criteria(Column.getColumn("AUDAlerts","ALERT_OBJECT_TYPE"),"TargetDatabase",0)));
            retVal.add(count);
		}catch(Exception e){
            e.printStackTrace();
        }
        return retVal;
        }
    /**
     * Runs each query and lays the results out as up to 10 display rows: display row j holds, for
     * each query i in order, a sub-list starting with the label "Monitoring Data" followed by the
     * values of columns.get(i) from that query's j-th result row. columns must hold a String[] for
     * every query at the same index. Values are strings, "-" for a null or a missing row.
     */
    public static ArrayList getColumnsFromQuery(String[] queries, ArrayList columns){
    	ArrayList rowList=new ArrayList();
    	ArrayList finalList=new ArrayList();
		Connection connection=null;
		Statement statement=null;
		ResultSet resultSet=null;
		try{
			connection=RelationalAPI.getInstance().getConnection();
			statement=connection.createStatement();
			int size=queries.length;
			// rowEmpty[j] counts the cells of display row j filled with "-" because a query had no
			// j-th row; null values in an existing row are not counted.
			int[] rowEmpty=new int[10];
			int totalColumns=0;
			for(int i=0;i<size;i++){
				resultSet=statement.executeQuery(queries[i]);
				// Exactly ten result rows per query are read; any further rows are ignored.
				for(int j=0;j<10;j++){
					ArrayList rowDetails=new ArrayList();
					// Display row j is created by the first query and extended by each later one,
					// so the sub-lists for each query line up by index.
					if(j<rowList.size()){
						rowDetails=(ArrayList)rowList.get(j);
					}//End of if
					ArrayList rowSubCol=new ArrayList();
					rowSubCol.add("Monitoring Data");
					String[] columnNames=(String[])columns.get(i);
					int columnSize=columnNames.length;
					// Each query's column count is added once per display row, ten times in all;
					// the division after the loops brings it back to the number of value cells in
					// one display row.
					totalColumns+=columnSize;
					if(resultSet.next()){
						for(int k=0;k<columnSize;k++){
							if(resultSet.getObject(columnNames[k])!=null){
								// These five time columns are parsed with a 24-hour pattern with
								// milliseconds and re-rendered in the configured date and time
								// format and TIMEZONE, which is read from SystemParams again for
								// every such cell.
								if(columnNames[k].toString().equalsIgnoreCase("TIME_GENERATED") || columnNames[k].toString().equalsIgnoreCase("LAST_FULL_BACKUP") || columnNames[k].toString().equalsIgnoreCase("LAST_COPY_BACKUP") || columnNames[k].toString().equalsIgnoreCase("LAST_DIFFERENTIAL_BACKUP") || columnNames[k].toString().equalsIgnoreCase("LAST_INCREMENTAL_BACKUP")){
									String format=TimeUtil.getDateFormat()+" "+TimeUtil.getTimeFormat();
									Criteria cr = new Criteria(Column.getColumn("SystemParams","PARAM_NAME"),"TIMEZONE",0);
								    	DataObject dobj = CommonUtil.getPersistence().get("SystemParams",cr);
									Row row = dobj.getRow("SystemParams");
									String timeZone = row.get("PARAM_VALUE").toString();
								    	String datetime = resultSet.getObject(columnNames[k]).toString();
								   	Timestamp timestamp = TimeUtil.getTimeStamp(datetime,"yyyy-MM-dd HH:mm:ss.SSS");
								   	String timeStampString = CommonUtil.formatDateAlerts(timestamp,format, timeZone);
								   	rowSubCol.add(timeStampString);

								}else{
									rowSubCol.add(resultSet.getObject(columnNames[k]).toString());
								}//End of else
							}//End of if
							else{//null value
								rowSubCol.add("-");
							}//End of else
						}//End of for
					}//End of if
					else{//No data
						for(int k=0;k<columnSize;k++){
							rowEmpty[j]++;
							rowSubCol.add("-");
						}//End of for
					}//End of else
					rowDetails.add(rowSubCol);
					if(j<rowList.size()){
						rowList.set(j,rowDetails);
					}//End of if
					else{
						rowList.add(rowDetails);
					}//End of else
				}//End of for
				resultSet.close();
			}//End of for
			// Example: two queries with 2 and 3 columns give 50 / 10 = 5; a display row missing
			// from both results has rowEmpty 5 and ends the list, while one missing only from the
			// first has 2 and is kept.
			totalColumns=totalColumns/10;
			// stops at the first row that has no data
			for(int j=0;j<10 && rowEmpty[j]<totalColumns;j++){
				finalList.add(rowList.get(j));
			}//End of for
		}
		catch(Exception e){
			e.printStackTrace();
		}//End of catch
		finally{
			// Closes run in the order statement, connection, result set, and an exception from one
			// skips the ones after it.
			try{
				if(statement!=null){
					statement.close();
				}//End of if
				if(connection!=null){
					connection.close();
				}//End of if
				if(resultSet!=null){
					resultSet.close();
				}//End of if
			}catch(Exception e){
				e.printStackTrace();
			}//End of catch
		}//End of finally
		return finalList;
    }//End of getColumnsFromQuery

    /**
     * Runs the query and returns its RESULT column from the first row as a string, or "-" when
     * there is no row, the value is null or anything fails, so the query must name its value
     * RESULT.
     */
    public static String getResultFromQuery(String query){
    	String retVal="-";
    	Connection connection=null;
		Statement statement=null;
		ResultSet resultSet=null;
		try{
    		connection=RelationalAPI.getInstance().getConnection();
    		statement=connection.createStatement();
    		resultSet=statement.executeQuery(query);
    		if(resultSet.next()){
    			if(resultSet.getObject("RESULT")!=null){
	    			retVal=resultSet.getObject("RESULT").toString();
    			}//End of if
	    	}//End of if
    	}
		catch(Exception e){
			e.printStackTrace();
		}//End of catch
		finally{
			try{
				if(statement!=null){
					statement.close();
				}//End of if
				if(connection!=null){
					connection.close();
				}//End of if
				if(resultSet!=null){
					resultSet.close();
				}//End of if
			}catch(Exception e){
				e.printStackTrace();
			}//End of catch
		}//End of finally
    	return retVal;
    }//End of getResultFromQuery
    /**
     * Builds a JSON object with Servers, Databases and Dags, each mapping id strings to names for
     * orgId. Servers and databases come from one Servers to PrivateStores join and are kept only
     * when not deleted and the server's SERVER_VERSION parses above 14.0; a database is judged by
     * its own server's version. The three maps are attached only at the end, so any failure, such
     * as a version that is not a number, returns an empty object.
     */
    public static JSONObject getDashboardObjects(Long orgId){
    	JSONObject objectList=new JSONObject();
    	JSONObject servers=new JSONObject();
    	JSONObject database=new JSONObject();
    	JSONObject dags=new JSONObject();
    	try{
    		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("Servers"));
            	sql.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
            	sql.addSelectColumn(Column.getColumn("Servers", "SERVER_NAME"));
            	sql.addSelectColumn(Column.getColumn("Servers", "ORG_ID"));
            	sql.addSelectColumn(Column.getColumn("Servers", "DELETED"));
            	sql.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));
            	sql.addSelectColumn(Column.getColumn("Servers", "ADMIN_ENABLED"));
            	sql.addSelectColumn(Column.getColumn("PrivateStores", "PRIVATE_STORE_ID"));
            	sql.addSelectColumn(Column.getColumn("PrivateStores", "PRIVATE_STORE_NAME"));
            	sql.addSelectColumn(Column.getColumn("PrivateStores", "SERVER_ID"));
            	sql.addSelectColumn(Column.getColumn("PrivateStores", "ORG_ID"));
            	sql.addSelectColumn(Column.getColumn("PrivateStores", "DELETED"));
            	Join join1 = new Join("Servers", "PrivateStores",
            			new String[] { "SERVER_ID" }, new String[] { "SERVER_ID" }, 2);
            	sql.addJoin(join1);
            	// Only Servers.ORG_ID is filtered in the query; PrivateStores rows come along
            	// through the join.
            	Criteria orgcrt=new Criteria(Column.getColumn("Servers","ORG_ID"),orgId,0);
            	sql.setCriteria(orgcrt);
            	DataObject dataObj=CommonUtil.getPersistence().get(sql);
            	Criteria cri=new Criteria(Column.getColumn("Servers", "DELETED"),false,0);
            	Iterator itr=dataObj.getRows("Servers",cri);
            	while(itr.hasNext()){
            		Row serverRow=(Row)itr.next();
            		String serverVersionStr=(String)serverRow.get("SERVER_VERSION");
            		// Example: "15.1" passes, while "14.0" and "14" do not, since the test is
            		// strictly greater.
            		float serverVersion=new Float(serverVersionStr);
            		if(serverVersion>14.0){
              		servers.put(serverRow.get("SERVER_ID").toString(),(String)serverRow.get("SERVER_NAME"));
            		}//End of if
            	}
            	cri=new Criteria(Column.getColumn("PrivateStores", "DELETED"),false,0);
            	Iterator itr1=dataObj.getRows("PrivateStores",cri);
            	while(itr1.hasNext()){
            		Row databaseRow=(Row)itr1.next();
            		// The database's SERVER_ID finds its server inside the DataObject already
            		// fetched, so no further query is issued.
            		Row serverRow=dataObj.getRow("Servers",new Criteria(Column.getColumn("Servers", "SERVER_ID"),databaseRow.get("SERVER_ID"),0));
            		String serverVersionStr=(String)serverRow.get("SERVER_VERSION");
            		float serverVersion=new Float(serverVersionStr);
            		if(serverVersion>14.0){
            			database.put(databaseRow.get("PRIVATE_STORE_ID").toString(),(String)databaseRow.get("PRIVATE_STORE_NAME"));
            		}//End of if
            	}
              
            orgcrt=new Criteria(Column.getColumn("DatabaseAvailGroups","ORG_ID"),orgId,0);
            // DAGs need only belong to the org and be non-deleted; no version test applies.
            dataObj = CommonUtil.getPersistence().get("DatabaseAvailGroups",orgcrt.and(new Criteria(Column.getColumn("DatabaseAvailGroups","DELETED"),false,0)));
            Iterator itr2=dataObj.getRows("DatabaseAvailGroups");
            while(itr2.hasNext()){
            	Row dagRow=(Row)itr2.next();
            	dags.put(dagRow.get("DAG_ID").toString(),(String)dagRow.get("DAG_NAME"));
            }  
            objectList.put("Servers",servers);
            objectList.put("Databases",database);
            objectList.put("Dags",dags);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return objectList;
    }

    /**
     * Appends four values to rowDetails, one per name in roleOrder, taken from a map of the
     * query's first column to its second; a role absent from the results gives "-". When two
     * result rows share a first-column value, the later one wins. A failure while reading results,
     * such as a null in either column, aborts before anything is appended.
     */
    public static void fillRoleDetails(String query,ArrayList rowDetails) {
		String[] roleOrder={"Client Access Server Role","Hub Transport Server Role","Mailbox Server Role","Unified Messaging Server Role"};
		Connection connection=null;
		Statement statement=null;
		ResultSet resultSet=null;
		Hashtable hs = new Hashtable();
		try{
			connection=RelationalAPI.getInstance().getConnection();
			statement=connection.createStatement();
			resultSet=statement.executeQuery(query);
			while(resultSet.next()){
				hs.put(resultSet.getObject(1).toString(), resultSet.getObject(2).toString());
			}
			for(int i=0;i<4;i++){
				if(hs.get(roleOrder[i])!= null){
					rowDetails.add(hs.get(roleOrder[i]));
				}
				else
				{
					rowDetails.add("-");
				}
			}
		}//End of try
		catch(Exception e){
			e.printStackTrace();
		}//End of catch
		finally{
			try{
				if(statement!=null){
					statement.close();
				}//End of if
				if(connection!=null){
					connection.close();
				}//End of if
				if(resultSet!=null){
					resultSet.close();
				}//End of if
			}catch(Exception e){
				e.printStackTrace();
			}//End of catch
		}//End of finally
	}//End of fillRoleDetails

	/**
	 * Reports whether the server behind the object has a DAG_ID. For "Databases" the id is first
	 * turned into its store's SERVER_ID; any other type is taken as a server id. Any exception
	 * makes it answer true.
	 */
	public static boolean isDagDetailsToDisplay(String objectType, Long objectId) {
		try{
			if (objectType.equals("Databases")) {
				Criteria privatestorecrit =new Criteria(Column.getColumn("PrivateStores", "PRIVATE_STORE_ID"),objectId,0);
				DataObject dobj = CommonUtil.getPersistence().get("PrivateStores",privatestorecrit);
				objectId=(Long) dobj.getFirstRow("PrivateStores").get("SERVER_ID");
			}
			Criteria servcrit =new Criteria(Column.getColumn("Servers", "SERVER_ID"),objectId,0);
			DataObject dobj = CommonUtil.getPersistence().get("Servers",servcrit);
			Long dagId=(Long) dobj.getFirstRow("Servers").get("DAG_ID");
			if (dagId != null) {
			    return true;
			} else {
			    return false;
			}
		}catch(Exception e){
			e.printStackTrace();
			return true;
		}
	}//End of isDagDetailsToDisplay
	
	/**
	 * Joins the SERVER_ID of each Servers row in the given DAG with commas, for example "4,9,12",
	 * and returns "-1" when there is none; after a failure it returns whatever was built.
	 */
	public static String getServerIds(Long objectId){
	    String retVal="";
	    int i=1;
	    try{
    		Criteria servcrit =new Criteria(Column.getColumn("Servers", "DAG_ID"),objectId,0);
    		DataObject dobj = CommonUtil.getPersistence().get("Servers",servcrit);
    		Iterator itr=dobj.getRows("Servers");
    		while(itr.hasNext()){
    		    Row serverRow=(Row)itr.next();
    		    if(i!=1){
    			retVal+=",";
    		    }//End of if
    		    retVal+=serverRow.get("SERVER_ID");
    		    i++;
    		}//End of while
    		// The reference comparison holds only while retVal is still the initial literal, which
    		// is the case exactly when no id was appended.
    		if(retVal==""){
    		    retVal="-1";
    		}//End of if
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	    return retVal;
	}//End of getServerIds
	/**
	 * Same output shape as getServerIds, but lists the PRIVATE_STORE_ID of the stores on each
	 * server of the DAG. PrivateStores is read once with a null criteria and then filtered in
	 * memory per server.
	 */
	public static String getDatabaseIds(Long objectId){
	    String retVal="";
	    int i=1;
	    try{
	    	Criteria servcrit =new Criteria(Column.getColumn("Servers", "DAG_ID"),objectId,0);
	    	DataObject servdobj = CommonUtil.getPersistence().get("Servers",servcrit);
	    	DataObject dbdobj=CommonUtil.getPersistence().get("PrivateStores", (Criteria)null);
	    	Iterator itr=servdobj.getRows("Servers");
	    	while(itr.hasNext()){
	    		Row serverRow=(Row)itr.next();
	    		Criteria dbcrt=new Criteria(Column.getColumn("PrivateStores","SERVER_ID"),serverRow.get("SERVER_ID"),0);
	    		Iterator itr1=dbdobj.getRows("PrivateStores",dbcrt);
	    		while(itr1.hasNext()){
	    			Row dbRow=(Row)itr1.next();
	    			if(i!=1){
	    				retVal+=",";
	    			}//End of if
	    			retVal+=dbRow.get("PRIVATE_STORE_ID");
	    			i++;
	    		}//End of while
	    	}//End of while
	    	if(retVal==""){
	    		retVal="-1";
	    	}//End of if
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	    return retVal;
	}//End of getDatabaseIds

	/**
	 * Fetches the SQL template stored for graph_opt_id in GraphVsTable, fills its placeholders
	 * through SQLQueryAPI.getSQLString from inputValues, passes it through the query generator's
	 * replaceBooleanValue and runs it. Each result row becomes a LinkedHashMap in column order,
	 * keyed by "erp.monitoring.dashboard.popup." plus the lower-cased column name, so a column
	 * UP_TIME becomes erp.monitoring.dashboard.popup.up_time. Any failure returns the rows read so
	 * far.
	 */
	public static ArrayList<LinkedHashMap<Object,Object>> getGraphDetails(Long graph_opt_id, String dashboardObjectId, String orgId, String from, String to, String objectId) {
		ArrayList<LinkedHashMap<Object,Object>> tabledata = new ArrayList<LinkedHashMap<Object,Object>>();
		Map<String,String> inputValues = new HashMap<String,String>();
		 Connection connection = null;
		 Statement statement = null;
		 ResultSet resultSet = null;
		    try{
	    		Criteria crt = new Criteria(Column.getColumn("GraphVsTable","GRAPH_OPT_ID"),graph_opt_id,0);
	    		DataObject dobj = CommonUtil.getPersistence().get("GraphVsTable",crt);
	    		Row row = dobj.getFirstRow("GraphVsTable");
	    		String query = (String)row.get("QUERY");
	    		// Only the ids "Up Time" and "Down Time", in any case, give STATUS and RESULT an
	    		// entry in inputValues.
	    		if(dashboardObjectId.equalsIgnoreCase("Up Time")){
	    			inputValues.put("STATUS", "true");
	    			inputValues.put("RESULT", " = 'Success'");
	    		}
	    		else if(dashboardObjectId.equalsIgnoreCase("Down Time")){
	    			inputValues.put("STATUS", "false");
	    			inputValues.put("RESULT", " != 'Success'");
	    		}
	    		if(dashboardObjectId != null){
	    			// Single quotes are doubled, the usual escaping inside SQL string literals, so
	    			// O'Neil becomes O''Neil once substituted; quoteLiteral applies the same rule
	    			// to the other values.
	    			dashboardObjectId = dashboardObjectId.replaceAll("'", "''");
	    		}
	    		inputValues.put("DashboardObjectId",dashboardObjectId);
	    		inputValues.put("orgId",quoteLiteral(orgId));
	    		inputValues.put("FROM",quoteLiteral(from));
	    		inputValues.put("TO",quoteLiteral(to));
	    		if(objectId != null){
	    			inputValues.put("ObjectId",quoteLiteral(objectId));
	    		}
	    		query=SQLQueryAPI.getSQLString(query,inputValues);
	    		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
				query = queryGenerator.replaceBooleanValue(query);
				connection = (Connection)RelationalAPI.getInstance().getConnection();
				statement = connection.createStatement();
				resultSet = statement.executeQuery(query);
				ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
				int columnCount = resultSetMetaData.getColumnCount();
				while(resultSet.next()){	
					LinkedHashMap<Object, Object> columns = new LinkedHashMap<Object,Object>();	
					for ( int i = 1 ; i<=columnCount ; i++)
					{
						columns.put("erp.monitoring.dashboard.popup."+resultSetMetaData.getColumnName(i).toLowerCase(),resultSet.getObject(i));
					}
					tabledata.add(columns);
				}
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	finally {
	    		try {
	    			if (resultSet != null) {
	    				resultSet.close();
	    			}
	    			if (statement != null) {
	    				statement.close();
	    			}
	    			if (connection != null) {
	    				connection.close();
	    			}
	    		} 
	    		catch (Exception se) {
	    			se.printStackTrace();
	    		}
	    	}
			return tabledata;
	}
	
	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal; null stays null.
	 */
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Normalises a boolean-like string under key to "1" or "0" and adds key + "_ALERT" as "true"
	 * or "false": ENABLED = "TRUE" gives ENABLED = "1" and ENABLED_ALERT = "true". Only "true" or
	 * "1", ignoring case, count as true, so "yes" gives "0" and "false". The table is changed in
	 * place and returned; a missing key leaves it as is, and a non-String value makes the cast
	 * throw, which is caught and also leaves it unchanged.
	 */
	public static Hashtable checkAndConvert(Hashtable parsedEvent, String key) {
		try {
			String value = (String) parsedEvent.get(key);
			if (value != null) {
				String newKey = new String(key.concat("_ALERT"));
				if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1")) {
					value = "1";
					parsedEvent.put(newKey, "true");
				}
				else
				{
					value = "0";
					parsedEvent.put(newKey, "false");
				}
				parsedEvent.put(key, value);
			    }
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return parsedEvent;
	}
	
	/**
	 * Runs the query and returns one Hashtable per result row, holding each name in cols read by
	 * column label. A null value is stored as "-", which Hashtable needs because it rejects null
	 * values. A failure returns the rows collected so far, and DBUtil.safeClose releases the
	 * result set, statement and connection.
	 */
	public static ArrayList<Hashtable<String, Object>> fillDetails(String query, String[] cols) {
    	ArrayList<Hashtable<String, Object>> retVal = new ArrayList<Hashtable<String, Object>>();
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();
			resultSet = statement.executeQuery(query);
			while (resultSet.next()) {
				Hashtable<String, Object> rowDetails = new Hashtable<String, Object>();
				for(String colName : cols) {
					if(resultSet.getObject(colName) != null) {
						rowDetails.put(colName, resultSet.getObject(colName));
					}
					else {
						rowDetails.put(colName, "-");
					}
				}//End of for
				retVal.add(rowDetails);
			}//End of while
		}// End of try
		catch (Exception e) {
			e.printStackTrace();
		}// End of catch
		finally {
			try {
				DBUtil.safeClose(resultSet, statement, connection);
			} catch (Exception e) {
				e.printStackTrace();
			}// End of catch
		}// End of finally
		return retVal;
	}//End of fillDetails
	
	/**
	 * Looks up the report configuration joined to the ArchivePolicy row whose TABLENAME equals
	 * tableName and returns its category_id, report_id and report_config_id. The result is empty
	 * when nothing matches or the lookup fails; with several matches only the first
	 * AUDReportConfig row is used.
	 */
	public static Hashtable<String, Object> getReportDetails(String tableName) {
    	Hashtable<String, Object> retVal = new Hashtable<String, Object>();
    	try {
    		SelectQueryImpl selQuery = new SelectQueryImpl(Table.getTable("ArchivePolicy"));
    		selQuery.addSelectColumn(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"));
    		selQuery.addSelectColumn(Column.getColumn("ArchivePolicy", "TABLENAME"));
    		selQuery.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
    		selQuery.addSelectColumn(Column.getColumn("AUDReportConfig", "ARCHIVE_POLICY_ID"));
    		selQuery.addSelectColumn(Column.getColumn("AUDReportConfig", "CATEGORY_ID"));
    		selQuery.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
    		Join join = new Join("ArchivePolicy", "AUDReportConfig", new String[] { "ARCHIVE_POLICY_ID" }, new String[] { "ARCHIVE_POLICY_ID" }, 2);
    		selQuery.addJoin(join);
    		Criteria cri = new Criteria(Column.getColumn("ArchivePolicy", "TABLENAME"), tableName, 0);
    		selQuery.setCriteria(cri);
    		DataObject dao = CommonUtil.getPersistence().get(selQuery);
    		if(dao != null && !dao.isEmpty()) {
    			Row row = dao.getFirstRow("AUDReportConfig");
    			if(row != null) {
    				retVal.put("category_id", row.get("CATEGORY_ID"));
    				retVal.put("report_id", row.get("REPORT_ID"));
    				retVal.put("report_config_id", row.get("REPORT_CONFIG_ID"));
    			}
    		}
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	return retVal;
    }//End of getReportDetails
	
	/**
	 * Delegates with hasPriStores true, so the monitor table is queried whenever it is named.
	 */
	public static void getTableData(Long orgId, JSONObject dataModel, String monitorTable, String cols[], String orderByColName, String whereClauseColName, String dataModelCols[], Long limit, Object objId, ArrayList reportList, Boolean hasReportLink, Boolean hasTimePeriod) {
		getTableData(orgId, dataModel, monitorTable, cols, orderByColName, whereClauseColName, dataModelCols, limit, objId, reportList, hasReportLink, hasTimePeriod, true);
	}//End of getTableData
	/**
	 * Adds a monitor table's values to reportList for display. When hasReportLink is set,
	 * dataModel first receives the report link keys. Rows from executeSelectQuery are read from
	 * last to first, and the dataModelCols values of all of them go into one flat list, with
	 * result columns mapped to status words and backup times reformatted.
	 */
	public static void getTableData(Long orgId, JSONObject dataModel, String monitorTable, String cols[], String orderByColName, String whereClauseColName, String dataModelCols[], Long limit, Object objId, ArrayList reportList, Boolean hasReportLink, Boolean hasTimePeriod, Boolean hasPriStores) {
    	try {
    		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    		ArrayList<Object> rowDetails = new ArrayList<Object>();
    		ArrayList<Hashtable<String, Object>> resultSet = new ArrayList<Hashtable<String, Object>>();
    		if(hasReportLink) {
	    		setReportLinkDetails(monitorTable, rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"), dataModel);
    		}
    		// With hasPriStores false or an empty table name no query runs, and the else branch
    		// below fills placeholders.
    		if(monitorTable.isEmpty() == false && hasPriStores) {
    			resultSet = executeSelectQuery(monitorTable, cols, orderByColName, whereClauseColName, objId, dataModel, limit, hasTimePeriod);
    		}
    		if(resultSet != null && resultSet.isEmpty() == false) {
    			// Iterating backwards reverses the query's row order; with several rows, their
    			// values are concatenated in that reversed order.
    			for(int i=resultSet.size()-1;i>=0;i--) {
    				Hashtable<String, Object> row = resultSet.get(i);
					for(String colName : dataModelCols) {
						Object val = row.get(colName);
						// Example: "Success" gives Healthy, "Partial Failure" gives Critical,
						// "Skipped by policy" gives Warning, and anything else gives "-",
						// including the "-" that fillDetails stores for nulls.
						if((colName.equalsIgnoreCase("MAILFLOW_RESULT") || colName.equalsIgnoreCase("RESULT"))) {
							if(val.toString().toLowerCase().equalsIgnoreCase("success")) {
								rowDetails.add("Healthy");
							}//End of if
							else if(val.toString().toLowerCase().contains("failure")){
								rowDetails.add("Critical");
							}//End of else if
							else if(val.toString().toLowerCase().contains("skipped")){
								rowDetails.add("Warning");
							}//End of else if
							else {//No Data
								rowDetails.add("-");
							}//End of else
						}//End of if
						else if(colName.equalsIgnoreCase("LAST_FULL_BACKUP") 
								|| colName.equalsIgnoreCase("LAST_COPY_BACKUP")
								|| colName.equalsIgnoreCase("LAST_DIFFERENTIAL_BACKUP")
								|| colName.equalsIgnoreCase("LAST_INCREMENTAL_BACKUP")
								) {
							// fillDetails stores "-" for null values, so that marker passes
							// through unchanged.
							if(val.toString().equalsIgnoreCase("-")) {
								rowDetails.add("-");
							}
							else {
								// Backup times are re-rendered in the configured date and time
								// format and TIMEZONE, read from SystemParams for every such cell.
								String format=TimeUtil.getDateFormat()+" "+TimeUtil.getTimeFormat();
								Criteria cr = new Criteria(Column.getColumn("SystemParams","PARAM_NAME"),"TIMEZONE",0);
								DataObject dobj = CommonUtil.getPersistence().get("SystemParams",cr);
								Row trow = dobj.getRow("SystemParams");
								String timeZone = trow.get("PARAM_VALUE").toString();
							   	String datetime = val.toString();
							   	Timestamp timestamp = TimeUtil.getTimeStamp(datetime,"yyyy-MM-dd hh:mm:ss.SSS");
							   	String timeStampString = CommonUtil.formatDateAlerts(timestamp,format, timeZone);
							   	rowDetails.add(timeStampString);
							}
						}
						else {
							rowDetails.add(val);
						}//End of else
					}//End of for
				}//End of for
    		}//End of if
    		else {
    			for(String colName : dataModelCols) {
    				// Without private stores the MAILFLOW_RESULT cell says "No Active Database";
    				// every other column, and every column when the query simply returned nothing,
    				// gets "-".
    				if(colName.equalsIgnoreCase("MAILFLOW_RESULT") && !hasPriStores) {
    					rowDetails.add("No Active Database");
    				}
    				else {
    					rowDetails.add("-");
    				}
				}//End of for
    		}//End of else
    		// The layout depends on the caller: an empty reportList receives this row as one
    		// nested list, while a non-empty one is extended with the individual values.
    		if(reportList.size() > 0) {
    			reportList.addAll(rowDetails);
    		}//End of if
			else {
				reportList.add(rowDetails);
			}//End of else
		}// End of try
		catch (Exception ex) {
			ex.printStackTrace();
		}//End of catch
	}//End of getTableData
	
	/**
	 * Builds the SQL through the configured query generator and runs it with fillDetails,
	 * returning one Hashtable per row keyed by cols. The FROM and TO bounds are passed only when
	 * hasTimePeriod is set and dataModel has them; otherwise null goes in their place. JSON errors
	 * propagate to the caller.
	 */
	public static ArrayList<Hashtable<String, Object>> executeSelectQuery(String monitorTable, String[] cols, String orderByColName, String whereClauseColName, Object objId, JSONObject dataModel, Long limit, Boolean hasTimePeriod) throws JSONException {
		String startDate = null;
    	String endDate = null;
		if(hasTimePeriod) {
    		startDate = (dataModel.has("FROM"))?dataModel.getString("FROM"):null;
        	endDate = (dataModel.has("TO"))?dataModel.getString("TO"):null;
		}
    	QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
    	String dbQuery = qr.getSelectQuery(monitorTable, cols, orderByColName, whereClauseColName, startDate, endDate, objId, limit);
        return DashboardUtil.fillDetails(dbQuery, cols);
	}//End of executeSelectQuery
	
	/**
	 * Finds the report tied to tableName through getReportDetails and writes HAS_REPORT_LINK,
	 * REPORT_LINK and REPORT_LINK_COLUMN into dataModel. When no report matches, report_id is
	 * absent and null is passed to getReporLink.
	 */
	public static void setReportLinkDetails(String tableName, String reportLinkColName, JSONObject dataModel) throws JSONException {
		Hashtable<String, Object> tableDetails = DashboardUtil.getReportDetails(tableName);
		Long reportId = (Long) tableDetails.get("report_id");
		String reportLink = AuditCategoryHandler.getReporLink("Monitor", reportId, null);
		dataModel.put("HAS_REPORT_LINK", true);
		dataModel.put("REPORT_LINK", reportLink);
		dataModel.put("REPORT_LINK_COLUMN", reportLinkColName);
	}//End of setReportLinkDetails
	
	/**
	 * Returns three counts for the server in dataModel, in order Poison, Unreachable and
	 * Submission queues. Each is NO_OF_MESSAGES from the newest row of that queue in the time
	 * window, or -1 when the queue has no row there. The table comes from getOriginalTable for
	 * EmailQueueMonitor, and the window from dataModel FROM and TO or else the last 30 days in the
	 * system timezone. A missing serverId or any other failure returns what was collected so far.
	 */
	public static ArrayList getEmailQueueCount(Long orgId,JSONObject dataModel) {
        ArrayList retVal=new ArrayList();
        try{
        	
            String emailQueueTable = DashboardUtil.getOriginalTable("EmailQueueMonitor", orgId);
            Long serverId = dataModel.getLong("serverId");
            String from="";
            String to = "";
            if(dataModel.has("FROM")){
	            from=dataModel.getString("FROM");
	            // TO is read whenever FROM exists, so a model with FROM but no TO throws and
	            // returns an empty list.
	            to=dataModel.getString("TO");
            }else{
            	Map<String,Timestamp> periodMap= TimeUtil.getTimePeriod("Last_30_Days",CommonUtil.getSymParameter("TIMEZONE"));
            			from=periodMap.get("FROM").toString();
            			to=periodMap.get("TO").toString();
            }
            
            SelectQueryImpl selQuery = new SelectQueryImpl(Table.getTable(emailQueueTable));
			selQuery.addSelectColumn(Column.getColumn(emailQueueTable, "UNIQUE_ID"));
			selQuery.addSelectColumn(Column.getColumn(emailQueueTable, "QUEUE_NAME"));
			selQuery.addSelectColumn(Column.getColumn(emailQueueTable, "NO_OF_MESSAGES"));
			selQuery.addSelectColumn(Column.getColumn(emailQueueTable, "TIME_GENERATED"));
			selQuery.addSelectColumn(Column.getColumn(emailQueueTable, "SERVER_ID"));
			SortColumn sortColumn=new SortColumn(Column.getColumn(emailQueueTable,"TIME_GENERATED"),false);
			selQuery.addSortColumn(sortColumn);
			// The three queries differ only in the queue name matched here; the descending sort on
			// TIME_GENERATED is what places the most recent sample first.
			Criteria crit=new Criteria(Column.getColumn(emailQueueTable, "QUEUE_NAME"),"Poison",12);
			crit=crit.and(new Criteria(Column.getColumn(emailQueueTable, "SERVER_ID"),serverId,0));
            crit=crit.and(new Criteria(Column.getColumn(emailQueueTable,"TIME_GENERATED"),from,4));
            crit=crit.and(new Criteria(Column.getColumn(emailQueueTable,"TIME_GENERATED"),to,6));
			selQuery.setCriteria(crit);
			DataObject dao = CommonUtil.getPersistence().get(selQuery);
			if(dao != null && !dao.isEmpty()) {
				Row row = dao.getFirstRow(emailQueueTable);
				if(row != null) {
					Long queueCount = (Long)row.get("NO_OF_MESSAGES");
					retVal.add(queueCount);
				}
			}//End of if
			else {
				// -1 marks no data and cannot be confused with a real count of 0.
				retVal.add((long)-1);
			}//End of else
			
			SelectQueryImpl selQuery1 = new SelectQueryImpl(Table.getTable(emailQueueTable));
			selQuery1.addSelectColumn(Column.getColumn(emailQueueTable, "UNIQUE_ID"));
			selQuery1.addSelectColumn(Column.getColumn(emailQueueTable, "QUEUE_NAME"));
			selQuery1.addSelectColumn(Column.getColumn(emailQueueTable, "NO_OF_MESSAGES"));
			selQuery1.addSelectColumn(Column.getColumn(emailQueueTable, "TIME_GENERATED"));
			selQuery1.addSelectColumn(Column.getColumn(emailQueueTable, "SERVER_ID"));
			SortColumn sortColumn1=new SortColumn(Column.getColumn(emailQueueTable,"TIME_GENERATED"),false);
			selQuery1.addSortColumn(sortColumn1);
			Criteria crit1=new Criteria(Column.getColumn(emailQueueTable, "QUEUE_NAME"),"Unreachable",12);
			crit1=crit1.and(new Criteria(Column.getColumn(emailQueueTable, "SERVER_ID"),serverId,0));
            crit1=crit1.and(new Criteria(Column.getColumn(emailQueueTable,"TIME_GENERATED"),from,4));
            crit1=crit1.and(new Criteria(Column.getColumn(emailQueueTable,"TIME_GENERATED"),to,6));
			selQuery1.setCriteria(crit1);
			DataObject dao2 = CommonUtil.getPersistence().get(selQuery1);
			if(dao2 != null && !dao2.isEmpty()) {
				Row row = dao2.getFirstRow(emailQueueTable);
				if(row != null) {
					Long queueCount = (Long)row.get("NO_OF_MESSAGES");
					retVal.add(queueCount);
				}
			}//End of if
			else {
				retVal.add((long)-1);
			}//End of else
			
			
			SelectQueryImpl selQuery2 = new SelectQueryImpl(Table.getTable(emailQueueTable));
			selQuery2.addSelectColumn(Column.getColumn(emailQueueTable, "UNIQUE_ID"));
			selQuery2.addSelectColumn(Column.getColumn(emailQueueTable, "QUEUE_NAME"));
			selQuery2.addSelectColumn(Column.getColumn(emailQueueTable, "NO_OF_MESSAGES"));
			selQuery2.addSelectColumn(Column.getColumn(emailQueueTable, "TIME_GENERATED"));
			selQuery2.addSelectColumn(Column.getColumn(emailQueueTable, "SERVER_ID"));
			SortColumn sortColumn2=new SortColumn(Column.getColumn(emailQueueTable,"TIME_GENERATED"),false);
			selQuery2.addSortColumn(sortColumn2);
			Criteria crit2=new Criteria(Column.getColumn(emailQueueTable, "QUEUE_NAME"),"Submission",12);
			crit2=crit2.and(new Criteria(Column.getColumn(emailQueueTable, "SERVER_ID"),serverId,0));
            crit2=crit2.and(new Criteria(Column.getColumn(emailQueueTable,"TIME_GENERATED"),from,4));
            crit2=crit2.and(new Criteria(Column.getColumn(emailQueueTable,"TIME_GENERATED"),to,6));
			selQuery2.setCriteria(crit2);
			DataObject dao3 = CommonUtil.getPersistence().get(selQuery2);
			if(dao3 != null && !dao3.isEmpty()) {
				Row row = dao3.getFirstRow(emailQueueTable);
				if(row != null) {
					Long queueCount = (Long)row.get("NO_OF_MESSAGES");
					retVal.add(queueCount);
				}
			}//End of if
			else {
				retVal.add((long)-1);
			}//End of else
		}catch(Exception e){
            e.printStackTrace();
        }
        return retVal;
        }
	/**
	 * Same lookup as getOriginalTable, but returns the matching ARCHIVE_POLICY_ID, or -1 when none
	 * is found or the lookup fails. Its result type matches the input of
	 * getreportIdfromarchivepolicyId, whose result in turn matches getalertprofileIdfromreportId,
	 * and each returns -1 on a miss.
	 */
	public static Long getarchivepolicyId(String tableName, Long orgId) {
		Long retVal = -1L;
    	try {
    		String[] arr = DashboardUtil.getArchivePolicyIds(orgId);
    		if(arr != null) {
	    		Criteria crit=new Criteria(Column.getColumn("ArchivePolicy","ARCHIVE_POLICY_ID"),arr,8);
	    		crit=crit.and(new Criteria(Column.getColumn("ArchivePolicy","TABLENAME"),tableName,10));
	    		DataObject dataObj=CommonUtil.getPersistence().get("ArchivePolicy",crit);
	    		Row row=dataObj.getRow("ArchivePolicy");
	    		if(row != null) {
	    			retVal = (Long)row.get("ARCHIVE_POLICY_ID");
	    		}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
		}
    	return retVal;
    }//End of getarchivepolicyId
	/**
	 * Returns REPORT_ID from an AUDReportConfig row with this archive policy, or -1; a -1 passed
	 * on from the previous step is simply queried as policy -1.
	 */
	public static Long getreportIdfromarchivepolicyId(Long archivepolicyId) {
		Long retVal = -1L;
    	try {
    		Criteria crit=new Criteria(Column.getColumn("AUDReportConfig","ARCHIVE_POLICY_ID"),archivepolicyId,0);
    		DataObject dataObj=CommonUtil.getPersistence().get("AUDReportConfig",crit);
    		Row row=dataObj.getRow("AUDReportConfig");
    		if(row != null) {
    			retVal = (Long)row.get("REPORT_ID");
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
		}
    	return retVal;
    }//End of getreportIdfromarchivepolicyId
	/**
	 * Returns ALERT_PROFILE_ID from one alert monitor mapping of the report, or -1; when several
	 * profiles map to the report only one comes back, whereas getAlertProfileIdListFromTableName
	 * returns them all.
	 */
	public static Long getalertprofileIdfromreportId(Long reportId) {
		Long retVal = -1L;
    	try {
    		Criteria crit=new Criteria(Column.getColumn("AUDAlertMonitorsMap","REPORT_ID"),reportId,0);
    		DataObject dataObj=CommonUtil.getPersistence().get("AUDAlertMonitorsMap",crit);
    		Row row=dataObj.getRow("AUDAlertMonitorsMap");
    		if(row != null) {
    			retVal = (Long)row.get("ALERT_PROFILE_ID");
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
		}
    	return retVal;
    }//End of getalertprofileIdfromreportId
	/**
	 * Turns an alert's object field into an HTML dropdown: message is shown inline and the names
	 * go into a more list built by getDropdownHTML. A field containing ":" is read as server and
	 * drive pairs through getDriveNames; otherwise it is a comma list of ids resolved through the
	 * name map chosen by objType. Names are joined with ";" and each becomes an li element.
	 */
	private static String formatMsg(String message, String objName, String objType, Long orgId) {
		StringBuilder retVal = new StringBuilder();
		StringBuilder columnBuilder = new StringBuilder();
		ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgId);
		Map<Long, String> idNameMap = new HashMap<Long, String>();
		if(objName.indexOf(":") !=-1){
			ArrayList<String> driveNames = getDriveNames(objName, orgId, false);
			for(int i=0; i < driveNames.size(); i++){
				columnBuilder.append(driveNames.get(i));
				if(i != driveNames.size() -1)	{
					columnBuilder.append(";");
				}
			}
		}
		else{
			// An objType outside these four keeps the empty map, so every id resolves to no name
			// and only empty list items remain.
			if(objType.equalsIgnoreCase("Mailbox")){
				idNameMap = exchObjMap.getmailboxIdDisplayNameMap();
			}
			else if(objType.equalsIgnoreCase("Server")){
				idNameMap = exchObjMap.getServersIDNameMap();
			}
			else if(objType.equalsIgnoreCase("TargetDatabase")){
				idNameMap = exchObjMap.getprivatestoreNameIDMap();
			}
			else if(objType.equalsIgnoreCase("TargetPFDatabase")){
				idNameMap = exchObjMap.getpublicstoreNameIDMap();
			}
			String splitBy = ",";
			String[] array = objName.split(splitBy);
			for (int i=0; i<array.length; i++){
				// Example: with a map of 3 to DB1 and 7 to DB2, "3,-,7" builds "DB1;;DB2", since
				// "-" or an unknown id leaves an empty slot. A non-numeric entry makes new Long
				// throw out of this method.
				String objectName = "-".equals(array[i]) ? null : idNameMap.get(new Long(array[i]));
				if (objectName != null){
					// Angle brackets are escaped so a name cannot open HTML tags in the list.
					objectName=objectName.replaceAll("<","&lt;");
					objectName=objectName.replaceAll(">","&gt;");
					columnBuilder.append(objectName);
				}
				if (i != array.length-1){
					columnBuilder.append(";");
				}
			}
		}
		// The replacement is a backslash followed by an apostrophe, so O'Neil becomes O\'Neil in
		// the markup.
		String temp = columnBuilder.toString().replaceAll("'","\\\\\\'");
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		// Each ";" closes one item and opens the next, so "DB1;;DB2" becomes three li elements
		// with an empty middle one.
		temp="<li class=\"erp-width-100\">"+temp.replaceAll(";", "</li><li class=\"erp-width-100\">")+"</li>";
		retVal.append(getDropdownHTML(message, temp, rb, true));
		return retVal.toString();
	}
	/**
	 * Wraps val in a span followed by a dropdown whose menu list is moreVal, which must already be
	 * li markup; the link label comes from erp.common.text_more in the bundle. Inside a container,
	 * two extra classes go on the dropdown div and the link. Neither val nor moreVal is escaped
	 * here.
	 */
	public static String getDropdownHTML(String val,String moreVal,ResourceBundle resourceBundle,boolean isInsideContainer){
		String moreincontainer="";
		String moreincontainer2="";
		String pullRight="pull-right";
		if (isInsideContainer) {
		    moreincontainer="moreincontainer";
		    moreincontainer2="moreincontainer2";
		    pullRight="";
		}
		
		 String dropdownHTML = new StringBuilder()
	                .append("<span class=\"erp-mr-10\" style=\"color:#000000\">")
	                .append(val)
	                .append("&nbsp;<div class=\"pointed-dropdown ")
	                .append(moreincontainer)
	                .append(" dropdown input-dropdown\" style=\"width: 31px;\">")
	                .append("<a class=\"link ")
	                .append(moreincontainer2)
	                .append("\" data-toggle=\"dropdown\" aria-expanded=\"true\">")
	                .append(resourceBundle.getString("erp.common.text_more"))
	                .append("</a>")
	                .append("<div class=\"dropdown-menu\" role=\"menu\">")
	                    .append("<span class=\"pointed-tip-arrow\"></span>")
	                    .append("<ul class=\"contList\" style=\"max-height:500px\">")
	                        .append(moreVal)
	                    .append("</ul>")
	                .append("</div>")
	                .append("</div>")
	                .append("</span>").toString();
	    return dropdownHTML;
	}
	/**
	 * Computes used space as a rounded percentage and flags it: 200 total with 30 free gives 85,
	 * stored as "85%" with STATUS Critical, while 80 or less is Healthy. The difference is cast to
	 * double before dividing so the fraction is not cut to 0. A totVol of 0 divides in floating
	 * point and does not throw.
	 */
	public static Hashtable getDriveStatus(Long totVol, Long freeSpace){
		Hashtable retVal = new Hashtable();
		double usedSpace = ((double)(totVol - freeSpace)/totVol) * 100;
		retVal.put("USED_SPACE",Math.round(usedSpace) + "%");
		if (Math.round(usedSpace) > 80){
			retVal.put("STATUS","Critical");
		}else{
			retVal.put("STATUS","Healthy");
		}
		return retVal;
	}
	
	/**
	 * Turns comma-separated "serverId:code" pairs into "letter:(server name)" labels: the code is
	 * parsed as an int and 55 added, so "12:10" gives character 65, A, and the label "A:(" plus
	 * the name of server 12 plus ")". A pair with nothing after ":" is skipped, an unknown server
	 * id prints null as the name, and a pair without ":" makes substring throw. With
	 * isForExporting a heading label comes first.
	 */
	public static ArrayList<String> getDriveNames(String paramName, Long orgId, boolean isForExporting){
		ArrayList<String> retVal = new ArrayList<String>();
		ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgId);
		Map<Long, String> idNameMap = new HashMap<Long, String>();
		idNameMap = exchObjMap.getServersIDNameMap();
		String splitBy = ",";
		String[] array = paramName.split(splitBy);
		if (isForExporting) {
		    retVal.add("Drive Letter(Server Name)");
		}
		for (int i=0; i<array.length; i++){
			String val = array[i];
			String serverId = val.substring(0,val.indexOf(":"));
			String driveLtr = val.substring(val.indexOf(":")+1);
			if (driveLtr == null || driveLtr.equalsIgnoreCase("")) {
			    continue;
			}
			char c = (char)(Integer.parseInt(driveLtr)+55);
			retVal.add(c+":"+"("+idNameMap.get(new Long(serverId))+")");
		}
		return retVal;
	}
	/**
	 * Lists every ALERT_PROFILE_ID mapped to the org's default, non-deleted report configurations
	 * whose archive policy matches orignalTable, joining AUDReportConfig to ArchivePolicy on
	 * ARCHIVE_POLICY_ID and to AUDAlertMonitorsMap on REPORT_ID. Returns an empty list when
	 * nothing matches or the lookup fails.
	 */
	public static ArrayList<Long> getAlertProfileIdListFromTableName(String orignalTable,Long orgId){
		ArrayList<Long> retVal = new ArrayList<Long>();
		try{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AUDReportConfig"));
			sql.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
			sql.addSelectColumn(Column.getColumn("AUDReportConfig", "ARCHIVE_POLICY_ID"));
			sql.addSelectColumn(Column.getColumn("AUDReportConfig", "IS_DEFAULT"));
			sql.addSelectColumn(Column.getColumn("AUDReportConfig", "DELETED"));
			sql.addSelectColumn(Column.getColumn("AUDReportConfig", "ORG_ID"));
			sql.addSelectColumn(Column.getColumn("AUDAlertMonitorsMap", "ALERT_PROFILE_ID"));
			sql.addSelectColumn(Column.getColumn("AUDAlertMonitorsMap", "REPORT_ID"));
			sql.addSelectColumn(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"));
			sql.addSelectColumn(Column.getColumn("ArchivePolicy", "TABLENAME"));
			Join join1 = new Join("AUDReportConfig", "ArchivePolicy",new String[] { "ARCHIVE_POLICY_ID" }, new String[] { "ARCHIVE_POLICY_ID" }, 2);
			Join join2 = new Join("AUDReportConfig", "AUDAlertMonitorsMap",new String[] { "REPORT_ID" }, new String[] { "REPORT_ID" }, 2);
        	sql.addJoin(join1);
        	sql.addJoin(join2);
        	Criteria cri=new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"),orgId,0);
        	cri=cri.and(new Criteria(Column.getColumn("AUDReportConfig", "DELETED"),false,0));
        	cri=cri.and(new Criteria(Column.getColumn("AUDReportConfig", "IS_DEFAULT"),true,0));
        	cri=cri.and(new Criteria(Column.getColumn("ArchivePolicy", "TABLENAME"),orignalTable,10));
        	sql.setCriteria(cri);
        	DataObject dao = CommonUtil.getPersistence().get(sql);
			if(dao != null && !dao.isEmpty()){
				Iterator iter = dao.getRows("AUDAlertMonitorsMap");
				while(iter.hasNext()){
					Row row = (Row)iter.next();
					retVal.add((Long)row.get("ALERT_PROFILE_ID"));
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
}
