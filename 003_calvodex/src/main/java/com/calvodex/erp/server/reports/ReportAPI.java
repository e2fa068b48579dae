package com.calvodex.erp.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.sql.QueryUtil;
import com.calvodex.erp.server.sql.SQLQueryAPI;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Provides the API to get report details
 *
 */

public class ReportAPI {
    /**
     * Get report DataObject for the given report id
     * @param reportId
     * @return report DataObject
     */
    public static DataObject getReportDataObject(Long reportId) {
        DataObject dataObject = null;
        
        try {
            // Query to get the report with its CVConfig
            Table table = Table.getTable("Reports");
            SelectQuery sq = new SelectQueryImpl(table);
            Column col = Column.getColumn(null,"*");
            sq.addSelectColumn(col);
            Criteria c = new Criteria(Column.getColumn("Reports","REPORT_ID"),Column.getColumn("ReportCVMapping","REPORT_ID"),0);
            Join join = new Join("Reports","ReportCVMapping",c,2);
            sq.addJoin(join);
            c = new Criteria(Column.getColumn("ReportCVMapping","CV_ID"),Column.getColumn("CVConfig","CV_ID"),0);
            join = new Join("ReportCVMapping","CVConfig",c,2);
            sq.addJoin(join);
            c = new Criteria(Column.getColumn("CVConfig","CV_ID"),Column.getColumn("SQLQuery","CV_ID"),0);
            join = new Join("CVConfig","SQLQuery",c,2);
            sq.addJoin(join);
            c = new Criteria(Column.getColumn("CVConfig","CV_ID"),Column.getColumn("TableViewConfig","CV_ID"),0);
            join = new Join("CVConfig","TableViewConfig",c,2);
            sq.addJoin(join);
            c = new Criteria(Column.getColumn("CVConfig","CV_ID"),Column.getColumn("ColumnConfiguration","CV_ID"),0);
            join = new Join("CVConfig","ColumnConfiguration",c,1);
            sq.addJoin(join);
            sq.setCriteria(new Criteria(Column.getColumn("Reports", "REPORT_ID"),reportId,0));
            if (EmpUtil.isCachedPersistence) {
                dataObject = CommonUtil.getCachedPersistence().get(sq);
                dataObject = (DataObject)dataObject.clone();
            }
            else {
                dataObject = CommonUtil.getPersistence().get(sq);
            }
            long[] cvIds = getIds(dataObject,"CVConfig","CV_ID");
            dataObject.append(getGraphDao(dataObject,cvIds));
            dataObject.append(getStatisticsDao(dataObject,cvIds));
            
            // Column To Report Navigation Map
            dataObject.append(getColumnNavigDao(dataObject));
            
            // Report Filter Map
            dataObject.append(getFilterDao(reportId));
            
            // Report Element Map
            dataObject.append(getElementDao(reportId));
        } catch (Exception e) {
            EmpUtil.emplog(3,e.getMessage());
        }
        return dataObject;
    }
    
    /**
     * Gets the Graph Options info for the cv ids
     * @param dataObject
     * @param cvIds
     * @return GraphOptions DataObject
     * @throws Exception
     */
    private static DataObject getGraphDao(DataObject dataObject, long[] cvIds) throws Exception {
        DataObject dao = null;
        
        // Get the GraphOptions info
        Criteria c = new Criteria(Column.getColumn("GraphOptions","CV_ID"),cvIds,8);
        if(EmpUtil.isCachedPersistence) {
            dao = CommonUtil.getCachedPersistence().get("GraphOptions",c);
        }
        else {
            dao = CommonUtil.getPersistence().get("GraphOptions",c);
        }
        return dao;
    }
    
    /**
     * Gets the Statistics Table info for the cv ids
     * @param dataObject
     * @param cvIds
     * @return StatisticsTable DataObject
     * @throws Exception
     */
    private static DataObject getStatisticsDao(DataObject dataObject, long[] cvIds) throws Exception {
        DataObject dao = null;
        
        // Get StatisticsTable info
        Criteria c = new Criteria(Column.getColumn("StatisticsTable","CV_ID"),cvIds,8);
        if(EmpUtil.isCachedPersistence) {
            dao = CommonUtil.getCachedPersistence().get("StatisticsTable",c);
        }
        else {
            dao = CommonUtil.getPersistence().get("StatisticsTable",c);
        }
        return dao;
    }
    
    /**
     * Gets the ColumnToReportNavigationMap info for the column conf ids
     * @param dataObject
     * @return ColumnToReportNavigationMap DataObject
     * @throws Exception
     */
    private static DataObject getColumnNavigDao(DataObject dataObject) throws Exception {
        DataObject dao = null;
        long[] columnConfigIds = getIds(dataObject,"ColumnConfiguration","COLUMN_CONF_ID");
        Criteria c = new Criteria(Column.getColumn("ColumnToReportNavigationMap","COLUMN_CONF_ID"),columnConfigIds,8);
        if(EmpUtil.isCachedPersistence) {
            dao = CommonUtil.getCachedPersistence().get("ColumnToReportNavigationMap",c);
        }
        else {
            dao = CommonUtil.getPersistence().get("ColumnToReportNavigationMap",c);
        }
        return dao;
    }
    
    /**
     * Gets the ReportFilterMap info for the report id
     * @param reportId
     * @return ReportFilterMap DataObject
     * @throws Exception
     */
    private static DataObject getFilterDao(long reportId) throws Exception {
        DataObject dao = null;
        Table table = Table.getTable("ReportFilterMap");
        SelectQuery sq = new SelectQueryImpl(table);
        Column col = Column.getColumn(null,"*");
        sq.addSelectColumn(col);
        Criteria c = new Criteria(Column.getColumn("ReportFilterMap","FILTER_ID"),Column.getColumn("Filters","FILTER_ID"),0);
        Join join = new Join("ReportFilterMap","Filters",c,2);
        sq.addJoin(join);
        sq.setCriteria(new Criteria(Column.getColumn("ReportFilterMap", "REPORT_ID"),reportId,0));
        if(EmpUtil.isCachedPersistence) {
            dao = CommonUtil.getCachedPersistence().get(sq);
        }
        else {
            dao = CommonUtil.getPersistence().get(sq);
        }
        return dao;

    }
    
    /**
     * Gets the ReportElementMap info for the report id
     * @param reportId
     * @return ReportElementMap DataObject
     * @throws Exception
     */
    private static DataObject getElementDao(long reportId) throws Exception {
        DataObject dao = null;
        Table table = Table.getTable("ReportElementMap");
        SelectQuery sq = new SelectQueryImpl(table);
        Column col = Column.getColumn(null,"*");
        sq.addSelectColumn(col);
        Criteria c = new Criteria(Column.getColumn("ReportElementMap","ELEMENT_ID"),Column.getColumn("Element","ELEMENT_ID"),0);
        Join join = new Join("ReportElementMap","Element",c,2);
        sq.addJoin(join);
        c = new Criteria(Column.getColumn("Element","ELEMENT_ID"),Column.getColumn("ElementAttr","ELEMENT_ID"),0);
        join = new Join("Element","ElementAttr",c,2);
        sq.addJoin(join);
        c = new Criteria(Column.getColumn("ElementAttr","ELEMENT_ID"),Column.getColumn("SelectElementAttr","ELEMENT_ID"),0);
        join = new Join("ElementAttr","SelectElementAttr",c,1);
        sq.addJoin(join);
       
        sq.setCriteria(new Criteria(Column.getColumn("ReportElementMap", "REPORT_ID"),reportId,0));
        if(EmpUtil.isCachedPersistence) {
            dao = CommonUtil.getCachedPersistence().get(sq);
        }
        else {
            dao = CommonUtil.getPersistence().get(sq);
        }
        return dao;
    }
    
    /**
     * Returns the long array of id's of the columnIdentifier in the table
     * @param dataObject
     * @param tableName
     * @param columnIdentifier
     * @return long[] id's array
     */
    private static long[] getIds(DataObject dataObject,String tableName, String columnIdentifier) {
        long[] columnIds = null;
        try {
            if (!dataObject.isEmpty()) {
                int i=0;
                columnIds = new long[dataObject.size(tableName)];
                Iterator<Row> it =dataObject.getRows(tableName,(Criteria)null);
                while(it.hasNext()){
                    Row row = (Row) it.next();
                    columnIds[i]=(Long)row.get(columnIdentifier);
                    i++;
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return columnIds;
    }
    
    /**
     * Gets the report details for the given object
     * @param dataObject
     * @return Map containing the details of the report
     */
    public static Map<String, Object> getReportDetails(DataObject dataObject) {
        Map<String,Object> reportMap = new HashMap<String, Object>();
        try {
            if(!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("Reports");
                List<String> list = row.getColumns();
                for(String columnName: list) {
                    reportMap.put(columnName,row.get(columnName));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reportMap;
    }
    
    /**
     * Returns the number of rows for the given report view
     * @param dataObject
     * @param cvId
     * @param searchCriteria
     * @param inputValues
     * @param filterCriteria
     * @return int total rows count
     */
    public static int getRowsCount(DataObject dataObject, Long cvId, String searchCriteria, Map<String,String> inputValues, String filterCriteria) {
        Integer count = 0;
        try {
            String countSqlString = SQLQueryAPI.getSQLCountString(dataObject,cvId,searchCriteria,inputValues,filterCriteria);
            count = QueryUtil.getRowsCount(countSqlString);
            
        } catch (Exception e) {	  
            e.printStackTrace();
        }
        return count;
    }
    
    /**
     * Returns the list of rows for the given report
     * @param resourceBundle
     * @param dataObject
     * @param reportId
     * @param cvId
     * @param searchCriteria
     * @param inputValues
     * @param filterCriteria
     * @param columnList
     * @param sortColumn
     * @param sortOrder
     * @param startIndex
     * @param noOfObjects
     * @return List of row lists
     */
    public static List<List<Object>> getReportRows(ResourceBundle resourceBundle, DataObject dataObject, Long reportId, Long cvId, String searchCriteria, Map<String,String> inputValues, String filterCriteria,
            List<Map<String, Object>>columnList, String sortColumn, String sortOrder, int startIndex, int noOfObjects) {
        List<List<Object>> reportRowsList = new ArrayList<List<Object>>();
        try {
            List<Map<String, Object>> sqlColumnList = CustomViewAPI.getColumnListForSQL(dataObject,cvId,inputValues);
            Map<String,Object> addionalSQLPropsMap = new HashMap<String, Object>();
            addionalSQLPropsMap.put("sortColumn",sortColumn);
            addionalSQLPropsMap.put("sortOrder",sortOrder);
            addionalSQLPropsMap.put("startIndex",startIndex);
            addionalSQLPropsMap.put("noOfObjects",noOfObjects);
            String sqlString = SQLQueryAPI.getSQLString(dataObject,cvId,searchCriteria,inputValues,filterCriteria,addionalSQLPropsMap, sqlColumnList);
            boolean isLinkNeeded = true;
            long orgId = Long.parseLong((String)inputValues.get("orgId"));
            String date = getDataCollectedDate(reportId, orgId);
            String inputDate = (String)inputValues.get("inputDate");
            if(inputDate!=null && date!=null) {
                if(! inputDate.equals(date)) {
                    isLinkNeeded = false;
                }
            }
            String tableName = inputValues.get("tableName");
            if(tableName!=null) {
                isLinkNeeded = false;
            }
            reportRowsList = QueryUtil.getRows(resourceBundle, sqlString, columnList, inputValues, false, isLinkNeeded);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reportRowsList;
    }
    
    /**
     * Gives the visible and non visible custom columns
     * @param dataObject
     * @param cvId
     * @return Map of visible and non visible column lists
     */
    public static Map<String,List<Map<String,Object>>> getCustomVisibleList(DataObject dataObject,Long cvId) {
        Map<String,List<Map<String,Object>>> customColumnMap = new HashMap<String, List<Map<String,Object>>>();
        int visible = 2;
        List<Map<String, Object>> visibleList = CustomViewAPI.getVisibleColumnList(dataObject,cvId,visible);
        customColumnMap.put("visibleList",visibleList);
        visible = 3;
        List<Map<String, Object>> nonVisibleList = CustomViewAPI.getVisibleColumnList(dataObject,cvId,visible);
        customColumnMap.put("nonVisibleList",nonVisibleList);
        return customColumnMap;
    }
    
    /**
     * gets the xcolumn values from graph options
     * @param dataObject
     * @param cvId
     * @param graphOptId
     * @param inputData
     * @return search criteria for the xcolumn, or null if there are no graph options
     */
    public static String getXColumnValue(DataObject dataObject,Long cvId, Long graphOptId, String inputData) {
        String searchCriteria = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("GraphOptions","GRAPH_OPT_ID"),graphOptId,0);
            criteria = criteria.and(new Criteria(Column.getColumn("GraphOptions","CV_ID"),cvId,0));
            if(dataObject.size("GraphOptions")>0) {
                Row graphRow = dataObject.getRow("GraphOptions",criteria);
                String xColumn = (String)graphRow.get("XCOLUMN");
                searchCriteria = SQLQueryAPI.getXColumnValue(xColumn,inputData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return searchCriteria;
    }
    
    /**
     * Gets the date on which data has been gathered for viewing
     * @param reportId
     * @param orgId
     * @return date on which data has been collected
     */
    public static String getDataCollectedDate(long reportId,long orgId) {
    	
    	String date = null;
    	String taskGathering = null;
    	    	   	
    	Connection connection = null;
		PreparedStatement statement = null;
    	try {
		    Criteria criteria = new Criteria(Column.getColumn("ReportTaskMap","REPORT_ID"),reportId,0);
		    DataObject dataObject = CommonUtil.getPersistence().get("ReportTaskMap",criteria);
		    if(dataObject.size("ReportTaskMap")>0) {
		    	Row reportTaskRow = dataObject.getRow("ReportTaskMap");
		        if(reportTaskRow != null) {
		            taskGathering = (String)reportTaskRow.get("TASK_NAME");
		            String sqlString = "SELECT DATE(TASK_COLLECTED_TIME) FROM TaskCollectedTime WHERE TASK_NAME=? AND ORG_ID=?";
		            connection = RelationalAPI.getInstance().getConnection();
		            statement = connection.prepareStatement(sqlString);
		            statement.setString(1, taskGathering);
		            statement.setLong(2, orgId);
		            ResultSet resultSet = statement.executeQuery();
			        while (resultSet.next()) {
			            Object dateObj = resultSet.getObject(1);
			            if (dateObj != null) {
			            	date = dateObj.toString();
			            }
			            break;
			        }
		            if(date==null) {
                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        date = sdf.format(cal.getTime());

		            }
		        }
		    }
		} catch (Exception e) {	  
			e.printStackTrace();
		}
		finally{
            try {
                if(statement!=null) {
                    statement.close();
                }
                if(connection!=null) {
                    connection.close();
                }
            }
            catch(Exception ex) {

            }
        }
       return date;
    }
   
}
