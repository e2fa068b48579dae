/*
 * Reads and updates store path records through the shared persistence layer. getServerMap and
 * getDefaultServerId look up the servers of an organization. getStorePaths turns the private and
 * public store rows of one server into uniform maps. updateStorePath writes edited paths back to
 * the matching row. The STORE_ID and STORE_TYPE values in getStorePaths' maps are the storeId and
 * storeType that updateStorePath takes. Each method catches its exceptions and returns a partial
 * result, null or an error message instead of throwing.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class StorePathUtil
{
	
	/**
	 * Maps SERVER_ID to SERVER_NAME for the organization's rows that are not marked DELETED. The
	 * map is empty when nothing matches or the query fails.
	 */
	public static Map<Long,String> getServerMap( Long organizationId )
	{
		Criteria c;
		Map<Long,String> serverMap = new HashMap<Long,String>();
		Iterator<Row> iterator;
        Row serverRow;
        DataObject dao;
		try
		{
			c = new Criteria(Column.getColumn("Servers", "ORG_ID"), organizationId, 0);
			c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, 0));
			dao = CommonUtil.getPersistence().get("Servers", c);
			if(dao.size("Servers")> 0)
			{
				iterator = dao.getRows("Servers");
				while(iterator.hasNext())
		        {
					serverRow = iterator.next();
					serverMap.put( (Long) serverRow.get("SERVER_ID"), (String) serverRow.get("SERVER_NAME") );
		        }
			}
		}
		catch(Exception e)
        {
			e.printStackTrace();
        }
		
		return serverMap;
	}
    
    /**
     * Returns the SERVER_ID of the row that getRow yields among all of the organization's servers,
     * with no DELETED filter. Returns null when there is no such row or the query fails.
     */
    public static Long getDefaultServerId( Long organizationId )
    {
        Criteria c;
        Long serverId = null;
        DataObject dao;
        Row serverRow;
        
        try
        {
            c = new Criteria(Column.getColumn("Servers", "ORG_ID"), organizationId, 0);
            dao = CommonUtil.getPersistence().get("Servers", c);
            if(dao.size("Servers")> 0)
            {
                serverRow = dao.getRow("Servers");
                serverId = (Long) serverRow.get("SERVER_ID");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return serverId;
    }
	
	/**
	 * Builds one map per non-deleted store, private stores first and then public, each with
	 * STORE_ID, STORE_NAME, EDB_PATH, STM_PATH and STORE_TYPE. A store with no UPDATED_EDB_PATH
	 * gets EDB_PATH "-", so the maps never hold null paths. A failure in the private query skips
	 * the public one and returns an empty list. A failure in the public query keeps the private
	 * entries.
	 */
	public static List<Map<String, Object>> getStorePaths( Long serverId )
	{
		Criteria c;
		DataObject dataObject;
		Row priStoreRow;
		Iterator<Row> priStoreIt,pubStoreIt;
		Map<String, Object> storeMap;
		String edbPath,stmPath;
		List<Map<String, Object>> storesList = new ArrayList<Map<String, Object>>();
		
		try
		{
			c = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), serverId, 0);
			c = c.and(new Criteria(Column.getColumn("PrivateStores", "DELETED"), false, 0));
			dataObject = CommonUtil.getPersistence().get("PrivateStores", c);
			if(dataObject.size("PrivateStores")> 0)
			{
				priStoreIt = dataObject.getRows("PrivateStores");
		        while(priStoreIt.hasNext())
		        {
		        	storeMap = new HashMap<String, Object>();
		        	priStoreRow = priStoreIt.next();
		        	
		        	storeMap.put("STORE_ID", priStoreRow.get("PRIVATE_STORE_ID"));
		        	storeMap.put("STORE_NAME", priStoreRow.get("PRIVATE_STORE_NAME"));
		        	
		        	edbPath = (String) priStoreRow.get("UPDATED_EDB_PATH");
		        	if(edbPath == null)
		        		edbPath = "-";
		        	storeMap.put("EDB_PATH", edbPath);
		        	
		        	stmPath = (String) priStoreRow.get("UPDATED_STM_PATH");
		        	if(stmPath == null)
		        		stmPath = "-";
		        	storeMap.put("STM_PATH", stmPath);
                    
                    storeMap.put( "STORE_TYPE", "Private" );
		        	
		        	storesList.add(storeMap);
		        }
			}
			
			c = new Criteria(Column.getColumn("PublicStores", "SERVER_ID"), serverId, 0);
			c = c.and(new Criteria(Column.getColumn("PublicStores", "DELETED"), false, 0));
			dataObject = CommonUtil.getPersistence().get("PublicStores", c);
			if(dataObject.size("PublicStores")> 0)
			{
				pubStoreIt = dataObject.getRows("PublicStores");
		        while(pubStoreIt.hasNext())
		        {
		        	storeMap = new HashMap<String, Object>();
		        	// priStoreRow is reused for the public row, which is read through the same
		        	// UPDATED_EDB_PATH and UPDATED_STM_PATH column names.
		        	priStoreRow = pubStoreIt.next();
		        	
		        	storeMap.put("STORE_ID", priStoreRow.get("PUBLIC_STORE_ID"));
		        	storeMap.put("STORE_NAME", priStoreRow.get("PUBLIC_STORE_NAME"));
		        	
		        	edbPath = (String) priStoreRow.get("UPDATED_EDB_PATH");
		        	if(edbPath == null)
		        		edbPath = "-";
		        	storeMap.put("EDB_PATH", edbPath);
		        	
		        	stmPath = (String) priStoreRow.get("UPDATED_STM_PATH");
		        	if(stmPath == null)
		        		stmPath = "-";
		        	storeMap.put("STM_PATH", stmPath);
                    storeMap.put( "STORE_TYPE", "Public" );
		        	
		        	storesList.add(storeMap);
		        }
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return storesList;
	}
	
	/**
	 * Returns null on success or when no row has storeId. Returns the localized error text when
	 * any exception occurs, including when storeType is null.
	 */
	public static String updateStorePath( ResourceBundle resourceBundle, Long storeId, String storeType, String edbPath, String stmPath )
	{
        String tableName,idColumnName,message=null;
		Criteria c;
		DataObject dao;
		Row storeRow;
		
		try
		{
			tableName = null;
			idColumnName = null;
			// storeType is compared ignoring case, so "private" and "PRIVATE" both select
			// PrivateStores. Any other value leaves tableName null.
			if ( storeType.equalsIgnoreCase( "Private" ) )
			{
				tableName = new String("PrivateStores");
				idColumnName = new String("PRIVATE_STORE_ID");
			}
			else if(storeType.equalsIgnoreCase( "Public" ) )
			{
				tableName = new String("PublicStores");
				idColumnName = new String("PUBLIC_STORE_ID");
			}
			c = new Criteria(Column.getColumn(tableName, idColumnName), storeId, 0);
			dao = CommonUtil.getPersistence().get(tableName, c);
			if(dao.size(tableName)> 0)
			{
				storeRow = dao.getRow(tableName);
				
				// A null or empty path leaves the stored value unchanged, so a caller can change
				// just one of the two paths.
				if ( edbPath != null && ! edbPath.equals("") )
					storeRow.set("UPDATED_EDB_PATH", edbPath);
				if ( stmPath != null && ! stmPath.equals("") )
					storeRow.set("UPDATED_STM_PATH", stmPath);
				// updateRow records the change in the DataObject, and update then writes that
				// DataObject back through the persistence layer.
				dao.updateRow(storeRow);
				CommonUtil.getPersistence().update(dao);
			}
		}
		catch(Exception e)
        {
			e.printStackTrace();
			message = resourceBundle.getString("erp.admin.storePath.status_msg_error_updating_information_store_path");
        }
		return message;
	}

}
