/*
 * Saves one server's gathered logging settings, the Properties built by IISHandler.getIISDetails.
 * It inserts or updates the server's IISServer row with LOG_TYPE and LOG_FIELD_FLAG and writes it.
 * When a log directory was reported, it stores a derived log path on the Servers row. It then adds
 * the optional logon domain and set-time values to the same IISServer row and writes again. Any
 * failure is printed and not rethrown, so callers get no signal.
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

	public static void updateIISServerLogInfo(Long serverID, Properties loggingProps){
		logger.log(Level.INFO, "Entering updateIISServerLogInfo");
		try {
			Persistence pers = CommonUtil.getPersistence();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("IISServer"));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			// All IISServer rows are loaded and this server's row is found in memory with this
			// criteria.
			Criteria crit = new Criteria(Column.getColumn("IISServer", "SERVER_ID"), serverID, QueryConstants.EQUAL);	
			DataObject iisDO = pers.get(sq);
			Row iisRow = iisDO.getRow("IISServer", crit);
			if(iisRow == null) {
				iisRow = new Row("IISServer");
				iisRow.set("SERVER_ID", serverID);
				// LogType and LogExtFileFlags must both be present and numeric; otherwise parsing
				// throws and the method stops in the catch block.
				iisRow.set("LOG_TYPE", Long.parseLong(loggingProps.get("LogType").toString()));
				iisRow.set("LOG_FIELD_FLAG", Long.parseLong(loggingProps.get("LogExtFileFlags").toString()));
				iisDO.addRow(iisRow);
			} else {
				iisRow.set("LOG_TYPE", Long.parseLong(loggingProps.get("LogType").toString()));
				iisRow.set("LOG_FIELD_FLAG", Long.parseLong(loggingProps.get("LogExtFileFlags").toString()));			
				iisDO.updateRow(iisRow);
			}
			// The type and flags are written here, before the Servers row is touched.
			pers.update(iisDO);
			SelectQuery serverSq = new SelectQueryImpl(Table.getTable("Servers"));
			serverSq.addSelectColumn(Column.getColumn(null, "*"));
			DataObject serverDO = pers.get(serverSq);
			crit = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, QueryConstants.EQUAL);	
			Row serverRow = serverDO.getRow("Servers", crit);
			if(loggingProps.get("LogFileDirectory") != null) {
				String virtualDirectoryMetaBasePath = (String) loggingProps.get("virtualMetabasePath");
				String directoryNo = virtualDirectoryMetaBasePath.substring(virtualDirectoryMetaBasePath.toLowerCase().lastIndexOf("/")+1, virtualDirectoryMetaBasePath.length());
				serverRow.set("UPDATED_IIS_LOG_PATH", loggingProps.get("LogFileDirectory")+"\\W3SVC"+directoryNo);
				serverDO.updateRow(serverRow);
				pers.update(serverDO);
			}
			// These optional values go onto the same iisRow object and are written by the second
			// update below.
			if(loggingProps.containsKey("defaultLogonDomain")) {
				iisRow.set("DEFAULT_LOGON_DOMAIN", (String) loggingProps.get("defaultLogonDomain"));	
				iisDO.updateRow(iisRow);
			} 
			if(loggingProps.containsKey("logTypeSetTime")) {
				iisRow.set("LOG_TYPE_SET_TIME", (String) loggingProps.get("logTypeSetTime"));	
				iisDO.updateRow(iisRow);
			}
			if(loggingProps.containsKey("logFlagsSetTime")) {
				iisRow.set("LOG_FIELD_SET_TIME", (String) loggingProps.get("logFlagsSetTime"));	
				iisDO.updateRow(iisRow);
			}				
			pers.update(iisDO);
			logger.log(Level.INFO, "Leaving updateIISServerDetails");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
