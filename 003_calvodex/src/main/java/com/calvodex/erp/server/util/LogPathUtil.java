/*
 * Reads and updates the per-server log path columns of the Servers table, and lists organizations
 * by id. The read methods turn a missing path into "-", and updateLogPath turns "-" or an empty
 * string back into null, so values shown by the readers can be submitted unchanged. Every method
 * catches its own exceptions, prints them and falls back: to an empty or partial map, to "-", or
 * for updateLogPath to an error message.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONObject;

public class LogPathUtil {
    
	/**
	 * Fetches Organizations with no criteria and maps ORG_ID to ORG_NAME. Returns an empty map
	 * when there are no rows or the read fails.
	 */
	public static Map<Long,String> getOrganizationMap() {
		Map<Long, String> organizationMap = new HashMap<Long, String>();
        
		try {
		
			Criteria c = null;
			DataObject dao = CommonUtil.getPersistence().get("Organizations", c);
			if(dao.size("Organizations") > 0) {
				 Iterator<Row> iterator = dao.getRows("Organizations");
			        while(iterator.hasNext()) {
			            Row orgRow = iterator.next();
			            organizationMap.put((Long) orgRow.get("ORG_ID"), (String) orgRow.get("ORG_NAME"));
			        }
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
        return organizationMap;
    }
	
	/**
	 * Loops over every matching row, so if several matched, the last row's values would win. The
	 * result holds serverId, serverName and the three path keys, or is empty when the server is
	 * not found.
	 */
	public static Map<String, Object> getLogPaths(Long serverId) {
	    Map<String, Object> logPathMap = new HashMap<String, Object>();
	    
	    try {
	        Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, 0);
            DataObject dao = CommonUtil.getPersistence().get("Servers", c);
            if(dao.size("Servers") > 0) {
                Iterator<Row> iterator = dao.getRows("Servers");
                while(iterator.hasNext()) {
                    Row serverRow = iterator.next();
                    logPathMap.put("serverId", (Long) serverRow.get("SERVER_ID"));
                    logPathMap.put("serverName", (String) serverRow.get("SERVER_NAME"));

                    String msgLogPath = (String) serverRow.get("UPDATED_MSG_LOG_PATH");
                    if(msgLogPath == null)
                        msgLogPath = "-";
                    logPathMap.put("msgLogPath", msgLogPath);

                    String owaLogPath = (String) serverRow.get("UPDATED_IIS_LOG_PATH");
                    if(owaLogPath == null)
                        owaLogPath = "-";
                    logPathMap.put("owaLogPath", owaLogPath);

                    String failedOwaLogPath = (String) serverRow.get("IIS_FAILED_LOG_PATH");
                    if(failedOwaLogPath == null)
                        failedOwaLogPath = "-";
                    logPathMap.put("failedOwaLogPath", failedOwaLogPath);
                }
            }
	    } catch(Exception e) {
	        e.printStackTrace();
	    }
	    return logPathMap;
	}
	
	/**
	 * Has the same path keys as getLogPaths, but reads only the first matching row and returns
	 * serverRole instead of serverId.
	 */
	public static Map<String, Object> getLogPath(Long serverId) {
        Map<String, Object> logPathMap = new HashMap<String, Object>();
        
        try {
            Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, 0);
            DataObject dao = CommonUtil.getPersistence().get("Servers", c);
            if(dao.size("Servers") > 0) {
                Row serverRow = dao.getRow("Servers");
                logPathMap.put("serverName", (String) serverRow.get("SERVER_NAME"));
                logPathMap.put("serverRole", (Integer) serverRow.get("SERVER_ROLE"));

                String msgLogPath = (String) serverRow.get("UPDATED_MSG_LOG_PATH");
                if(msgLogPath == null)
                    msgLogPath = "-";
                logPathMap.put("msgLogPath", msgLogPath);

                String owaLogPath = (String) serverRow.get("UPDATED_IIS_LOG_PATH");
                if(owaLogPath == null)
                    owaLogPath = "-";
                logPathMap.put("owaLogPath", owaLogPath);

                String failedOwaLogPath = (String) serverRow.get("IIS_FAILED_LOG_PATH");
                if(failedOwaLogPath == null)
                    failedOwaLogPath = "-";
                logPathMap.put("failedOwaLogPath", failedOwaLogPath);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return logPathMap;
    }
	
	/**
	 * Overwrites only the path fields present in json; an empty string or "-" clears the column to
	 * null, and any other value is stored as given. IS_CUSTOM_UPDATED is set whenever the row
	 * exists, even if json holds none of the keys. Returns null on success or when the server does
	 * not exist. It returns a localized error message when any step throws, including when json
	 * holds a non-string value.
	 */
	public static String updateLogPath(ResourceBundle resourceBundle, Long serverId, JSONObject json) {
		String message = null;
        
		try {
		    Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, 0);
            DataObject dao = CommonUtil.getPersistence().get("Servers", c);
            if(dao.size("Servers") > 0) {
                Row serverRow = dao.getRow("Servers");
                
                String value = null;
                if(json.has("msgLogPath")) {
                    value = (String) json.get("msgLogPath");
                    serverRow.set("UPDATED_MSG_LOG_PATH", (value.equals("") || value.equals("-")) ? null : value);
                }
                if(json.has("owaLogPath")) {
                    value = (String) json.get("owaLogPath");
                    serverRow.set("UPDATED_IIS_LOG_PATH", (value.equals("") | value.equals("-")) ? null : value);
                }
                if(json.has("failedOwaLogPath")) {
                    value = (String) json.get("failedOwaLogPath");
                    serverRow.set("IIS_FAILED_LOG_PATH", (value.equals("") | value.equals("-")) ? null : value);
                }

                serverRow.set("IS_CUSTOM_UPDATED", Boolean.TRUE);
                // The change is first marked on the row in the DataObject, then written back
                // through the persistence update.
                dao.updateRow(serverRow);
                CommonUtil.getPersistence().update(dao);
            }
		
		} catch(Exception e) {
			e.printStackTrace();
			message = resourceBundle.getString("erp.admin.logPath.status_msg_error_updating_log_path");
		}
		return message;
	}
	
	
	 /**
	  * logType "owa", "failed_owa" or "msg" picks the column, compared ignoring case. An unknown
	  * or null type, a missing server, a null column or a failed read all give "-".
	  */
	 public static String getLogPath( Long serverId, String logType )
	    {
	        String logPath="-";
	        try
	        {
	              Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, 0);
	              DataObject dao = CommonUtil.getPersistence().get("Servers", c);
	              if(dao!=null && !dao.isEmpty())
	              {
	            	  Row row = dao.getRow("Servers");
	            	  if(logType.equalsIgnoreCase("owa"))
	            		  logPath = (String) row.get("UPDATED_IIS_LOG_PATH");
	            	  else if(logType.equalsIgnoreCase("failed_owa"))
	            		  logPath = (String) row.get("IIS_FAILED_LOG_PATH");
	            	  else if(logType.equalsIgnoreCase("msg"))
	            		  logPath = (String) row.get("UPDATED_MSG_LOG_PATH");
	              }
	        }
	        catch(Exception ex)
	        {
	            ex.printStackTrace();
	        }
	        logPath = (logPath==null) ? "-" : logPath;
	        return logPath;
	    }
	 
}
