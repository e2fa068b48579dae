/*
 * Reads and updates the Exchange-style store paths (EDB and STM files) kept for an organization's
 * servers. getServerMap and getDefaultServerId look up the organization's non-deleted Servers
 * rows. getStorePaths flattens that server's PrivateStores and PublicStores rows into display
 * maps. isValidStorePath checks a proposed path pair by asking DefaultGatheringUtil for the file
 * sizes with the organization's credentials, and updateStorePath then writes the paths into the
 * store row. Every method catches its own exceptions and prints them, so callers get an empty,
 * null or fallback result instead of an exception.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

public class StorePathUtil {
	
	/**
	 * Builds a SERVER_ID to SERVER_NAME map from the organization's servers whose DELETED flag is
	 * false; the map is empty when there are none or when the query fails.
	 */
	public static Map<Long,String> getServerMap(Long organizationId) {
		
		Map<Long,String> serverMap = new HashMap();
		try {		

			Criteria c = new Criteria(Column.getColumn("Servers","ORG_ID"),organizationId,QueryConstants.EQUAL);
			c		   = c.and(new Criteria(Column.getColumn("Servers","DELETED"),false,QueryConstants.EQUAL));
			DataObject dao = CommonUtil.getPersistence().get("Servers",c );
			
			if(dao.size("Servers")>0){
				Iterator i = dao.getRows("Servers");
				Row r ;
				while(i.hasNext()){
					r = (Row)i.next();
					serverMap.put((Long)r.get("SERVER_ID"),(String)r.get("SERVER_NAME") );
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return serverMap;
	}
	
	/**
	 * Returns the SERVER_ID of the row that getRow yields from the organization's non-deleted
	 * servers, or null when there is none or the lookup throws.
	 */
	public static Long getDefaultServerId(Long organizationId) {
		
		Long serverId = null;
		try {		

			Criteria c = new Criteria(Column.getColumn("Servers","ORG_ID"),organizationId,QueryConstants.EQUAL);
			c		   = c.and(new Criteria(Column.getColumn("Servers","DELETED"),false,QueryConstants.EQUAL));
			DataObject dao = CommonUtil.getPersistence().get("Servers",c );
			
			if(dao.size("Servers")>0){
				Row r = dao.getRow("Servers");				
				serverId = (Long)r.get("SERVER_ID");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return serverId;
	}
	/**
	 * Returns one map per store on the server, holding STORE_ID, STORE_NAME, EDB_PATH, STM_PATH
	 * and STORE_TYPE ("Private" or "Public"). All private stores are listed before all public
	 * ones, and deleted stores are skipped.
	 */
	public static List<Map<String,Object>> getStorePaths(Long serverId) {
		
		List<Map<String,Object>> storesList = new ArrayList();
		try {
			
			Criteria c = new Criteria( Column.getColumn("PrivateStores","SERVER_ID"), serverId, QueryConstants.EQUAL);			 
				c = c.and(new Criteria(Column.getColumn("PrivateStores", "DELETED"), false, QueryConstants.EQUAL));
				
			DataObject dataObject = CommonUtil.getPersistence().get("PrivateStores", c );			
			if(dataObject.size("PrivateStores") > 0){
				Iterator priStoreIt = dataObject.getRows("PrivateStores");
				Row priStoreRow;
				
				while(priStoreIt.hasNext()){
					Map<String,Object> storeMap= new HashMap();
					priStoreRow = (Row)priStoreIt.next();
					storeMap.put("STORE_ID", priStoreRow.get("PRIVATE_STORE_ID") );
					storeMap.put("STORE_NAME", priStoreRow.get("PRIVATE_STORE_NAME") );
					
					String edbPath = (String)priStoreRow.get("UPDATED_EDB_PATH");
					// A path never updated is shown as "-"; isValidStorePath also treats an STM
					// path of "-" as absent, so this display value can be passed back without
					// being checked as a real path.
					edbPath = (edbPath == null)?"-":edbPath;
					storeMap.put("EDB_PATH", edbPath );
					
					String stmPath = (String)priStoreRow.get("UPDATED_STM_PATH");
					stmPath = (stmPath == null)?"-":stmPath;
					storeMap.put("STM_PATH", stmPath );
					storeMap.put("STORE_TYPE", "Private");
					storesList.add(storeMap);
				}
			}
			// The same criteria variable is rebuilt for the public-store table, so public rows are
			// filtered by the same server and DELETED rule.
			c = new Criteria( Column.getColumn("PublicStores","SERVER_ID"), serverId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("PublicStores", "DELETED"), false, QueryConstants.EQUAL));
			
			dataObject = CommonUtil.getPersistence().get("PublicStores", c );
			
			if(dataObject.size("PublicStores")>0){
				Iterator pubStoreIt = dataObject.getRows("PublicStores");
				Row priStoreRow;
				
				while(pubStoreIt.hasNext()){
					Map<String,Object> storeMap= new HashMap();
					priStoreRow = (Row)pubStoreIt.next();
					storeMap.put("STORE_ID", priStoreRow.get("PUBLIC_STORE_ID") );
					storeMap.put("STORE_NAME", priStoreRow.get("PUBLIC_STORE_NAME") );
					
					String edbPath = (String)priStoreRow.get("UPDATED_EDB_PATH");
					edbPath = (edbPath == null)?"-":edbPath;
					storeMap.put("EDB_PATH", edbPath );
					
					String stmPath = (String)priStoreRow.get("UPDATED_STM_PATH");
					stmPath = (stmPath == null)?"-":stmPath;
					storeMap.put("STM_PATH", stmPath );
					storeMap.put("STORE_TYPE", "Public");
					storesList.add(storeMap);
				}
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return storesList;
	}
	
	/**
	 * Returns null when the paths look usable, or a message from resourceBundle describing the
	 * first failure. Null is also returned when the store has no joined server row or when any
	 * step throws, so null alone does not prove that a check ran.
	 */
	public static String isValidStorePath(Long storeId, String storeType, String edbPath, String stmPath,ResourceBundle resourceBundle){
				
		String errorMessage = null;
		Properties storePathDetails = new Properties();
		try{	
			
			String tableName;
			String idColumnName;
			
			// Any storeType other than "Private", in any letter case, is looked up as a public
			// store; both branches record EDB_PATH the same way.
			if( storeType.equalsIgnoreCase("Private") ){
				
				tableName = "PrivateStores";
				idColumnName = "PRIVATE_STORE_ID";
			
				storePathDetails.put("EDB_PATH", edbPath);
			}
			else{
				
				tableName = "PublicStores";
				idColumnName = "PUBLIC_STORE_ID";
				
				storePathDetails.put("EDB_PATH", edbPath);
			}
			// An STM path that is null, empty or "-" is left out of the request, and its size is
			// not checked below.
			boolean isStmPath = (stmPath==null || stmPath.equals("") || stmPath.equals("-"))?false:true;
			
			if(isStmPath)
				storePathDetails.put("STM_PATH", stmPath);
			
			SelectQuery selectQuery = new SelectQueryImpl( Table.getTable(tableName) );
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));		
			// The left join pulls in the store's Servers row, whose name, IP, id and ORG_ID are
			// needed to reach the file system of the right machine.
			selectQuery.addJoin( new Join(tableName, "Servers",new String[] {"SERVER_ID"}, new String[] {"SERVER_ID"}, Join.LEFT_JOIN) );

			Criteria criteria =  new Criteria( Column.getColumn(tableName, idColumnName), storeId,QueryConstants.EQUAL);			
			selectQuery.setCriteria(criteria);
			
			DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);		
			
			if( dataObject.size("Servers")>0 ){
				
				Row serverRow = dataObject.getRow("Servers");			
				
				String serverName = (String)serverRow.get("SERVER_NAME");			
				storePathDetails.put("SERVER_NAME", serverName);
				
				String serverIP = (String)serverRow.get("SERVER_IP");				
				storePathDetails.put("SERVER_ID", serverRow.get("SERVER_ID"));
				
				if(serverIP != null){
				
					storePathDetails.put("SERVER_IP", serverIP);				
				}			
				storePathDetails.put("STORE_ID", storeId);
				
				Long orgID = (Long)serverRow.get("ORG_ID");			
				
				// The credentials belong to the server's organization and are passed with the
				// one-item path list to the size query.
				Properties domainCredentials = OrgSettingsUtil.getOrganizationWithCredentialsDetails(orgID);
				List<Properties> storePathList = new ArrayList();
				storePathList.add(storePathDetails);
								
				List<Properties> storeSizes = DefaultGatheringUtil.getStoreSize(domainCredentials,storePathList);			
												
				if(storeSizes!=null){
					
					Iterator storeSize = storeSizes.iterator();
					// Only one path set was sent, so only the first result is read.
					Properties storePathSize = (Properties)storeSize.next();
					
					// A size of -1 marks a failed check. If either size property is missing,
					// parseLong throws, and the catch then leaves the result null.
					long edbSize = Long.parseLong( storePathSize.getProperty("EDB_SIZE") );
					long stmSize = Long.parseLong( storePathSize.getProperty("STM_SIZE") );
					
					// The EDB file is checked first, so an STM failure is reported only when the
					// EDB size was found.
					if( edbSize==-1 ){							

						// The error property holds a resource key, defaulting to the unknown-error
						// key. For example, the file-not-found key becomes its localized text with
						// ".edb" put in as the message argument.
						errorMessage = storePathSize.getProperty("EDB_ERROR_MESSAGE", "erp.admin.storePath.status_msg_unknown_error");
						
						if(errorMessage.equalsIgnoreCase("erp.admin.storePath.status_msg_error_file_not_found")){
							
							errorMessage = MessageFormat.format(resourceBundle.getString(errorMessage),".edb");
						}						
						else if(errorMessage.contains("The operation completed successfully.")){
							
							errorMessage = resourceBundle.getString("erp.admin.storePath.status_msg_unknown_error");
						}
						else{
							
							errorMessage = resourceBundle.getString(errorMessage);
						}						
					}
					else if(isStmPath && stmSize==-1){
					
						errorMessage = storePathSize.getProperty("STM_ERROR_MESSAGE", "erp.admin.storePath.status_msg_unknown_error");
						if(errorMessage.equalsIgnoreCase("erp.admin.storePath.status_msg_error_file_not_found")){
							
							errorMessage = MessageFormat.format(resourceBundle.getString(errorMessage),".stm");
						}						
						else if(errorMessage.contains("The operation completed successfully.")){
							
							errorMessage = resourceBundle.getString("erp.admin.storePath.status_msg_unknown_error");
						}
						else{
							
							errorMessage = resourceBundle.getString(errorMessage);
						}		
					}
				}
			}
		}		
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return errorMessage;
	}
	/**
	 * Writes the given paths into UPDATED_EDB_PATH and UPDATED_STM_PATH of the store row. A null
	 * or empty path keeps its stored value. Returns null on success or when no row matches, and a
	 * localized error message when an exception is caught.
	 */
	public static String updateStorePath(ResourceBundle resourceBundle,Long storeId, String storeType, String edbPath, String stmPath ) {
		
		String message = null;
		try {
			
			String tableName = null;
			String idColumnName = null;
			
			if( storeType.equalsIgnoreCase("Private") ){
				
				tableName = new String("PrivateStores");
				idColumnName = new String("PRIVATE_STORE_ID");
			}
			else if( storeType.equalsIgnoreCase("Public") ){
				
				tableName = new String("PublicStores");
				idColumnName = new String("PUBLIC_STORE_ID");
			}
			Criteria c = new Criteria(Column.getColumn(tableName,idColumnName),storeId,QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get(tableName,c );
			if(dao.size(tableName)>0){
				
				Row storeRow= dao.getRow(tableName);
				if(edbPath!=null && !edbPath.equals(""))
					storeRow.set("UPDATED_EDB_PATH",edbPath);
				if(stmPath!=null && !stmPath.equals(""))
					storeRow.set("UPDATED_STM_PATH",stmPath);
				
				// updateRow marks the changed row in the DataObject, and update then writes that
				// DataObject back through persistence.
				dao.updateRow(storeRow);
				CommonUtil.getPersistence().update(dao);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			message = resourceBundle.getString("erp.admin.storePath.status_msg_error_updating_information_store_path");
		}
		
		return message;
	}
}
