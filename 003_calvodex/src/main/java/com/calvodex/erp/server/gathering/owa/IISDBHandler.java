/*
 * Saves the IIS logging setup of one server. The IISServer row is inserted or updated with the log
 * type and field flags and written at once. If a log directory is given,
 * Servers.UPDATED_IIS_LOG_PATH is set. Optional logon-domain and set-time values are then copied
 * onto the same IISServer row, which is written again. Exceptions are printed and not thrown, so
 * callers get no failure signal.
 */
package com.calvodex.erp.server.gathering.owa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IISDBHandler {
	private static Logger logger = Logger.getLogger("GatheringLogger");	
	
	/**
	 * Updates the IISServer and Servers tables from these properties:
	 * 'LogType','LogExtFileFlags','virtualMetabasePath','LogFileDirectory',
	 * 'defaultLogonDomain','logTypeSetTime','logFlagsSetTime'
	*/
	public static void updateIISServerLogInfo(Long serverID,Properties loggingProps){
		logger.log(Level.INFO, "Entering updateIISServerLogInfo");	
		try{
			Persistence pers = CommonUtil.getPersistence();
			SelectQuery sq = new SelectQueryImpl(new Table("IISServer"));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			Criteria crit = new Criteria(Column.getColumn("IISServer", "SERVER_ID"), serverID, QueryConstants.EQUAL);			
			// Fetches all IISServer rows and finds this server's row in memory; when none exists,
			// a new row is added.
			DataObject iisDO = pers.get(sq);
			Row iisRow = iisDO.getRow("IISServer", crit);
			if(iisRow == null){
				iisRow = new Row("IISServer");
				iisRow.set("SERVER_ID",serverID);
				// LogType and LogExtFileFlags must both be present and parse as longs, or the
				// method stops before anything is written.
				iisRow.set("LOG_TYPE",Long.parseLong(loggingProps.get("LogType").toString()));
				iisRow.set("LOG_FIELD_FLAG",Long.parseLong(loggingProps.get("LogExtFileFlags").toString()));		
				iisDO.addRow(iisRow);
			}
			else{
				iisRow.set("LOG_TYPE",Long.parseLong(loggingProps.get("LogType").toString()));
				iisRow.set("LOG_FIELD_FLAG",Long.parseLong(loggingProps.get("LogExtFileFlags").toString()));
				iisDO.updateRow(iisRow);
			}
			// Writes type and flags first, so they are kept even if the Servers step below fails.
			pers.update(iisDO);
			
			SelectQuery serverSq = new SelectQueryImpl(new Table("Servers"));
			serverSq.addSelectColumn(Column.getColumn(null, "*"));
			DataObject serverDO = pers.get(serverSq);
			crit = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, QueryConstants.EQUAL);
			Row serverRow = serverDO.getRow("Servers", crit);			
			// When LogFileDirectory is given, virtualMetabasePath must also be present and a
			// Servers row must exist for this server.
			if(loggingProps.get("LogFileDirectory")!=null){
				// the site number is the last segment of the metabase path
				String virtualDirectoryMetaBasePath =(String)loggingProps.get("virtualMetabasePath");
				// Takes the text after the last slash, so "/LM/W3SVC/3" gives "3" and the path
				// becomes the directory followed by \W3SVC3; a path with no slash yields the whole
				// string.
				String directoryNo = virtualDirectoryMetaBasePath.substring(virtualDirectoryMetaBasePath.toLowerCase().lastIndexOf("/")+1, virtualDirectoryMetaBasePath.length());
				serverRow.set("UPDATED_IIS_LOG_PATH",loggingProps.get("LogFileDirectory")+"\\W3SVC"+directoryNo);
				serverDO.updateRow(serverRow);							
				pers.update(serverDO);
			}
			
			// Each optional property is applied only when its key is present and must hold a
			// String.
			if(loggingProps.containsKey("defaultLogonDomain")){
				iisRow.set("DEFAULT_LOGON_DOMAIN",(String)loggingProps.get("defaultLogonDomain"));
				iisDO.updateRow(iisRow);
			}
			if(loggingProps.containsKey("logTypeSetTime")){
				iisRow.set("LOG_TYPE_SET_TIME",(String)loggingProps.get("logTypeSetTime"));
				iisDO.updateRow(iisRow);
			}
			if(loggingProps.containsKey("logFlagsSetTime")){
				iisRow.set("LOG_FIELD_SET_TIME",(String)loggingProps.get("logFlagsSetTime"));
				iisDO.updateRow(iisRow);
			}		
			// Second write stores the optional fields; when none were present it carries no new
			// changes.
			pers.update(iisDO);
			logger.log(Level.INFO, "Leaving updateIISServerDetails");	
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

}
