package com.calvodex.erp.server.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.FileDumpUtil;
import com.calvodex.erp.server.util.MetaTableHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BaseQueryGenerator is an common implementation for all <code>QueryGenerator</code>
 *
 */
public abstract class BaseQueryGenerator implements QueryGenerator {
    
    /**
     * Map for the query
     */
    protected Map<String, String> createQueryMap = new HashMap<String, String>();
    
    /**
     * File encoding type
     * @return file encoding type in String
     */
    @Override
    public String getFileEncoding() {
        return System.getProperty("file.encoding");
    }
    
    /**
     * File encoding type
     * @return file encoding type in String
     */
    @Override
     public String getFileEncoding(boolean isESEnabled){
    
           if(isESEnabled==true){
                        return System.getProperty("file.encoding");
                }
    else{
           return getFileEncoding();
     }
     }
    
 
 
    /**
     * Field delimiter
     * @return TAB
     */
    @Override
    public String getFieldDelimiter() {
        return "\t";
    }
    
    
    @Override
    public String getFieldDelimiter(boolean isESEnabled){
	 if(isESEnabled==true){
                        return "\t";
                }
    else{
            return getFieldDelimiter();
    }
    }	

 
 
    /**
     * Value written for a database NULL
     * @return null marker
     */

    @Override
    public String getDBNullValue() {
        return "\\N";
    }
    
    @Override
    public String getDBBooleanValue(String bool){
        String retVal=bool.equalsIgnoreCase("True")?"TRUE":"FALSE";//NO I18N
        return retVal;
    }
    
    @Override
    public String getEscapedString(String value){
        String retVal=FileDumpUtil.getEscapedQuotedString(value);
        return retVal;
    }
    @Override
    public String getLimitQuery(String constructedSQL, Map<String, Object> addionalSQLPropsMap) {
        String sortColumn = (String) addionalSQLPropsMap.get("sortColumn");
        String sortOrder = (String) addionalSQLPropsMap.get("sortOrder");
        if(sortOrder!=null){
            sortOrder = sortOrder.equalsIgnoreCase("ASC") ? "ASC" : "DESC";//NO I18N
        }
        Integer startIndex = (Integer) addionalSQLPropsMap.get("startIndex");
        Integer noOfObjects = (Integer) addionalSQLPropsMap.get("noOfObjects");
        if (sortColumn != null) {
            sortOrder =sortOrder!=null ? sortOrder : "";
            if(sortColumn.contains(";")){//";" separates several sort columns, each gets the sort order
                sortColumn = sortColumn.replaceAll(";", " "+sortOrder+",");
            }
            constructedSQL = constructedSQL.concat(" ORDER BY " + sortColumn + " " + sortOrder);
        }
        if (noOfObjects != null) {
            constructedSQL = constructedSQL.concat(" LIMIT " + noOfObjects + " OFFSET " + (startIndex - 1));
        }
        return constructedSQL;
    }

    /**
     * Dump data to Database
     * @param sql
     */
    protected void dumpToDatabase(String sql){
        RelationalAPI rapi = RelationalAPI.getInstance();//NO I18N
        Connection con = null;//NO I18N
        Statement stmt = null;//NO I18N
        try{
			   con = rapi.getConnection();
			   stmt = con.createStatement();
               stmt.executeUpdate(sql);
        }catch(Exception exp){
            exp.printStackTrace();
            throw new RuntimeException(exp);
        }finally{
			   DBUtil.safeClose(stmt, con);
        }
    }
	
    /**
     * To get the query
     * @param key
     * @return
     */

    @Override
    public String getQuery(String key) {
         return createQueryMap.get(key);
    }

     /**
      * This method spanse the original report query and create the new one for graph
      * @param columnString
      * @param reportSQL
      * @param groupByString
      * @param criteria
      * @return String, Graph query string
      */
    @Override
     public String getGraphQuery(String columnString,String reportSQL,String groupByString,String criteria){
        StringBuffer graphSQLBuf=new StringBuffer("SELECT "+columnString+" FROM ("+reportSQL+" ) as graphRowQuery ");
        if(groupByString!=null){
        String groupBy=new String(" GROUP BY "+groupByString);
        graphSQLBuf=graphSQLBuf.append(groupBy);
        }
        if(criteria != null){
           graphSQLBuf =graphSQLBuf.append(criteria);
        }
       
        return graphSQLBuf.toString();
    }
       
     /**
      * This method returns time zone
     * @param zone
     * @return String
     */
     @Override
     public String getQueryTimeZone(String zone){
           return zone;
     }
           
     /**
      * This method escapes the system variables
      * @param columnName
      * @return String
      */
     @Override
     public String escapeSystemVariables(String columnName){
        return columnName;
    }

     /**
      * This method returns the default time data type
      * @return String
      */
     @Override
     public String getDefaultTimeDataType() {
         return "TIMESTAMP";
     }
     
 	@Override
 	public String getLastPolling(String tableName, String keyColumn, Long objectId, String startDateTime, String endDateTime) {
 		StringBuilder sb = new StringBuilder();
 		sb.append("SELECT * FROM " + getTableList(tableName, startDateTime, endDateTime));								//No I18N
 		sb.append(" WHERE " + keyColumn + " = "	+ objectId);															//No I18N
 		sb.append(" AND TIME_GENERATED BETWEEN '" + startDateTime + "' AND '" + endDateTime									//No I18N
 		+ "' ORDER BY TIME_GENERATED DESC LIMIT 10");		//No I18N
 		return sb.toString();
 	}

 	@Override
 	public String getLastPollingIn(String tableName, String keyColumn, String[] objectList, String startDateTime, String endDateTime) {
 		StringBuilder sb = new StringBuilder();
 		sb.append("SELECT * FROM " + getTableList(tableName, startDateTime, endDateTime));										//No I18N
 		sb.append(" WHERE " + keyColumn + " IN (");																				//No I18N
 		for (int i = 0; i < objectList.length; i++) {
 			if(i != 0) {
 				sb.append(", ");
 			}
 			sb.append(objectList[i]);
 			
 		}
 		sb.append(") AND TIME_GENERATED BETWEEN '" + startDateTime + "' AND '" + endDateTime							//No I18N
 		+ "' ORDER BY TIME_GENERATED DESC LIMIT 10");		//No I18N
 		return sb.toString();
 	}
 	
 	/**
 	 * returns queue table list.
 	 * @param tableName
 	 * @param startDateTime
 	 * @param endDateTime
 	 * @return Final query
 	 */
 	protected String getQueueTableList(String tableName, String startDateTime, String endDateTime) {
 			StringBuilder finalTables = new StringBuilder();
 			try {
 				HashMap inputValues= new HashMap();
 				inputValues.put("FROM", startDateTime);
 				inputValues.put("TO", endDateTime);
 				String columnList="MAX(TIME_GENERATED) as TIME_GENERATED,MAX(DATABASE_NAME) as DATABASE_NAME,MAX(COPY_QUEUE_LENGTH) as COPY_QUEUE_LENGTH,MAX(REPLAY_QUEUE_LENGTH) as REPLAY_QUEUE_LENGTH,DATABASE_ID";	//NO I18N
 				finalTables.append("( ");
 				String names[] = MetaTableHandler.getTableNames(tableName, inputValues);
 				for (int i = 0; i < names.length; i++) {
 					if (i != 0) {
 						finalTables.append(" UNION ALL ");
 					} 
 						finalTables.append("(SELECT " + columnList + " FROM " + names[i]+" GROUP BY CAST(TIME_GENERATED AS DATE),DATABASE_ID)");
 				}
 				finalTables.append(" ) AS TEMPTABLE");
 			} catch (Exception e) {
 				e.printStackTrace();
 				throw new RuntimeException(e);
 			}
 			return finalTables.toString();
 	}
 	
 	/**
 	 * Returns table list which is filtered by date range.
 	 * @param tableName
 	 * @param startDateTime
 	 * @param endDateTime
 	 * @return Final query
 	 */
 	protected String getTableList(String tableName, String startDateTime,
 			String endDateTime) {
 			StringBuilder finalTables = new StringBuilder();
 			try {
 				HashMap inputValues= new HashMap();
 				inputValues.put("FROM", startDateTime);
 				inputValues.put("TO", endDateTime);
 				
 				finalTables.append("( ");
 				String names[] = MetaTableHandler.getTableNames(tableName, inputValues);
 				String columnList=null;
 				for (int i = 0; i < names.length; i++) {
 					if (i != 0) {
 						finalTables.append(" UNION ALL ");
 					} 
 					if(i==0)
 					{
 						columnList=getColumns(names[i]);
 					}
 						finalTables.append("(SELECT " + columnList + " FROM " + names[i]+")");
 				}
 				finalTables.append(" ) AS TEMPTABLE");
 			} catch (Exception e) {
 				e.printStackTrace();
 			}
 			return finalTables.toString();
 	}

 	/**
 	 * returns tables columns
 	 * @param tableName
 	 * @return String of columns
 	 */
 	protected String getColumns(String tableName) {
 			String column ="";
 			try {
 				Row row = new Row(tableName);
 				List colList = row.getColumns();
 				for (int i = 0; i < colList.size(); i++) {
 					if (i != 0) {
 						column = column + ",";
 					}
 					column = column + (String) colList.get(i);
 				}
 			} catch (Exception e) {
 				e.printStackTrace();
 				column = "*";	//NO I18N
 			}
 			return column;
 	}

 	/**
 	 * Returns index value of the report statistics query
 	 * @param query
 	 * @return index
 	 */
 	@Override
 	public int reportStatisticsQueryIndex(String query){
 		int index = query.indexOf(",",query.indexOf(")"));
 		return index;
 	}

 	/**
 	 * appends right functions to the query for remaining seconds query.
 	 * @param query
 	 * @param queryGranularity
 	 * @return query
 	 */
 	@Override
 	public String appendRightFunction(String query, String queryGranularity) {
 		return query;
 	}

 	@Override
 	public String replaceBooleanValue(String query) {
 		return query;
 	}

 	@Override
 	public void executeQuery(String query, Boolean isUpdate) {
 		Connection conn = null;
 		ResultSet rs = null;
 		PreparedStatement stmt = null;
 		try {
 			conn = RelationalAPI.getInstance().getConnection();
 			stmt=conn.prepareStatement(query);
			if(isUpdate){
				stmt.executeUpdate();
			}else{
				rs= stmt.executeQuery();
			}
 		}catch (Exception e){
 			e.printStackTrace();
 			throw new RuntimeException(e);
 		}finally {
 			DBUtil.safeClose(rs, stmt, conn);
 		}
 	}
 	
 	@Override
 	 public String msEscape(String searchCriteria){
 	  return searchCriteria;
 	 }
	 
	 
 @Override
 public String msEscape(String searchCriteria, boolean isESEnabled){
  return searchCriteria;
 }


 	@Override
 	public String convertToDecimal(String query){
 		return query;
 	}
 	
 	@Override
 	public String escapeQuery(String inputQuery) {
 		return inputQuery;
 	}
 	
	@Override
	public String escapeBackSlash(String inputQuery){
		return inputQuery;
	}
 	
	@Override
	public String escapeFilePath(String filePath) {
		return filePath.replaceAll("'", "''");
	}

	@Override
	public String getTime(String fromValue, String format) {
		return fromValue;
	}

	@Override
	public String getRenameConstraintQuery(String tableName, String oldColumnName, String newColumnName) {
		return null;
	}

}
