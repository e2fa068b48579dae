/*
 * Keeps database tables in memory as named caches, each built from a CacheList definition whose
 * CacheKeyDetails and CacheValueDetails rows give the key and value columns. getCache either
 * returns a loaded cache or starts a LoadDBData thread and polls until that thread has stored the
 * cache or recorded a failure. The loader threads and the callers share cacheLoadingList and
 * failedLoadList under lock: an id stays in the loading list while its thread runs. A loaded cache
 * maps a composite key string to a table of column name to value.
 */
package com.calvodex.erp.server.cache;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class CacheManager
{
	/**
	 * Joins the key column values of a row, so the values "5" and "X" give the key "5|**|X".
	 */
	public static final String DELIMITER = "|**|";

	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile CacheManager instance = null;

	/**
	 * Cache name to loaded table; a name is absent until its loader has stored the whole table.
	 */
	private Hashtable cacheMap = null;

	/**
	 * Caches whose keys are lowercased when stored and when looked up, so lookups in them ignore
	 * case.
	 */
	private ArrayList caseSensitiveCaches = null;

	/**
	 * Guards cacheLoadingList and failedLoadList.
	 */
	private Object lock = new Object();
	/**
	 * Ids of caches whose loader thread is still running.
	 */
	private ArrayList cacheLoadingList = null;
	// Ids whose last load failed; guarded by lock.
	private ArrayList failedLoadList = new ArrayList();

	public static CacheManager getInstance()
	{
		if (instance == null)
		{
			synchronized (CacheManager.class)
			{
				if (instance == null)
				{
					instance = new CacheManager();
				}
			}
		}
		return instance;
	}

	private CacheManager()
	{
		caseSensitiveCaches = new ArrayList();
		cacheMap = new Hashtable();
		cacheLoadingList = new ArrayList();
	}

	private synchronized void init()
	{
		try
		{
			cacheMap = new Hashtable();
			DataObject dataObj = CommonUtil.getPersistence().getForPersonality("Cache", (Criteria) null);
			Iterator it = dataObj.getRows("CacheList");
			while (it.hasNext())
			{
				Row r = (Row) it.next();
				String cacheName = (String) r.get("CACHE_NAME");
				Long cacheId = (Long) r.get("CACHE_ID");
				Boolean isCaseSensitive = (Boolean) r.get("IS_CASE_SENSITIVE");
				if (isCaseSensitive)
				{
					caseSensitiveCaches.add(cacheName);
				}
				synchronized (lock)
				{
					cacheLoadingList.add(cacheId);
					LoadDBData loadDB = new LoadDBData(cacheId, dataObj);
					loadDB.start();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void updateCache(String cacheName, Hashtable cacheValue)
	{
		// Replaces the whole table in one put, so readers never see a half-loaded cache.
		cacheMap.put(cacheName, cacheValue);
	}

	/**
	 * The key must be the composite string built with DELIMITER in key-priority order, and must
	 * not be null for a lowercased cache.
	 */
	public Object getCacheValue(String cacheName, String key, String columnName)
	{
		Hashtable cacheObject = getCache(cacheName);
		if (cacheObject == null)
		{
			return null;
		}
		if (caseSensitiveCaches.contains(cacheName))
		{
			key = key.toLowerCase();
		}
		Hashtable cacheValue = (Hashtable) cacheObject.get(key);
		if (cacheValue == null)
		{
			return null;
		}
		return cacheValue.get(columnName);
	}

	public Hashtable getCache(String cacheName)
	{
		// A null or empty name returns null without touching the database.
		if (cacheName == null || cacheName.equalsIgnoreCase(""))
		{
			return null;
		}
		if (cacheMap.get(cacheName) != null)
		{
			return (Hashtable) cacheMap.get(cacheName);
		}
		else
		{
			Long cacheId = null;
			try
			{
				// The same DataObject is handed to the loader, which reads the key and value
				// column rows from it.
				DataObject dataObj = CommonUtil.getPersistence().getForPersonality("Cache", new Criteria(Column.getColumn("CacheList", "CACHE_NAME"), cacheName, QueryConstants.EQUAL));
				if (dataObj.isEmpty())
				{
					return null;
				}
				Row r = dataObj.getFirstRow("CacheList");
				cacheId = (Long) r.get("CACHE_ID");
				Boolean isCaseSensitive = (Boolean) r.get("IS_CASE_SENSITIVE");
				// Checked again inside the lock so that concurrent callers start only one loader
				// per id. An old failure flag is cleared first so this attempt's outcome is the
				// one reported.
				if (!cacheLoadingList.contains(cacheId))
				{
					synchronized (lock)
					{
						if (isCaseSensitive)
						{
							caseSensitiveCaches.add(cacheName);
						}
						if (!cacheLoadingList.contains(cacheId))
						{
							cacheLoadingList.add(cacheId);
							failedLoadList.remove(cacheId);
							LoadDBData loadDB = new LoadDBData(cacheId, dataObj);
							loadDB.start();
						}
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			// The id is null when the definition lookup threw, so there is nothing to wait for.
			if (cacheId == null)
			{
				return null;
			}
			// Blocks the caller until a loader thread has stored this cache or failed to load it.
			return waitAndGetCache(cacheName, cacheId);
		}
	}

	// Polls until the loader thread has stored the cache; a cache reset after its loader stored it is loaded again.
	private Hashtable waitAndGetCache(String cacheName, Long cacheId)
	{
		try
		{
			// Checks every 100 ms while the loader thread runs.
			while (cacheMap.get(cacheName) == null)
			{
				Thread.sleep(100);
				if (cacheMap.get(cacheName) == null && !cacheLoadingList.contains(cacheId))
				{
					// A failed load gives null, as a cache that cannot be read does.
					synchronized (lock)
					{
						// Removing the flag consumes it: with two waiters on a failed load, the
						// first gets null and the second calls getCache, which starts a new load.
						if (failedLoadList.remove(cacheId))
						{
							return null;
						}
					}
					return getCache(cacheName);
				}
			}
		}
		catch (Exception e)
		{
			// On interruption the current entry, possibly null, is returned.
			e.printStackTrace();
		}
		return (Hashtable) cacheMap.get(cacheName);
	}

	public void resetAllCache()
	{
		// Every cache is reloaded on its next getCache; a loader already running stores its table
		// into the new map.
		cacheMap = new Hashtable();
	}

	public void resetCache(String cacheName)
	{
		// The cache is reloaded from the database on its next getCache call.
		cacheMap.remove(cacheName);
	}

	/**
	 * Loads one cache id in its own thread, reading its definition from the DataObject it was
	 * given.
	 */
	class LoadDBData extends Thread
	{
		Long cacheId = null;
		DataObject dataObj = null;
		private TreeMap<Integer, String> keyIteratorMap = null;

		public LoadDBData(Long id, DataObject dataObject)
		{
			cacheId = id;
			dataObj = dataObject;
		}

		public void run()
		{
			Connection con = null;
			Statement stmt = null;
			ResultSet rs = null;
			try
			{
				Hashtable cacheValue = new Hashtable();
				Criteria crit = new Criteria(new Column("CacheList", "CACHE_ID"), cacheId, QueryConstants.EQUAL);
				Row row = dataObj.getRow("CacheList", crit);
				String cacheName = (String) row.get("CACHE_NAME");
				String tableName = (String) row.get("TABLE_NAME");
				String className = (String) row.get("VALUE_CLASSNAME");
				Boolean isCaseSensitive = (Boolean) row.get("IS_CASE_SENSITIVE");
				Boolean excludeDeletedValues = (Boolean) row.get("EXCLUDE_DELETED_VALUES");
				// Selects the key columns and then the value columns from the cache's table.
				SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
				Criteria keyCriteria = new Criteria(new Column("CacheKeyDetails", "CACHE_ID"), cacheId, QueryConstants.EQUAL);
				Iterator keyIterator = dataObj.getRows("CacheKeyDetails", keyCriteria);
				fillSelectColumns(keyIterator, tableName, sq);
				Criteria valueCriteria = new Criteria(new Column("CacheValueDetails", "CACHE_ID"), cacheId, QueryConstants.EQUAL);
				Iterator valueIterator = dataObj.getRows("CacheValueDetails", valueCriteria);
				fillSelectColumns(valueIterator, tableName, sq);
				// Keeps only rows whose DELETED column is false.
				if (excludeDeletedValues)
				{
					Criteria c = new Criteria(Column.getColumn(tableName, "DELETED"), false, QueryConstants.EQUAL);
					sq.setCriteria(c);
				}
				
				RelationalAPI rapi = RelationalAPI.getInstance();
				con = rapi.getConnection();
				stmt = con.createStatement();
        		
        		String query = rapi.getSelectSQL(sq);
        		EmpUtil.log(2,"LoadDBData:run Query String from Relational API"+query);
				
        		rs = stmt.executeQuery(query);
				while (rs.next())
				{
					// Rebuilt for every result row from its key columns.
					String key = "";
					keyIterator = dataObj.getRows("CacheKeyDetails", keyCriteria);
					// key columns ordered by their priority
					keyIteratorMap = new TreeMap<Integer, String>();
					while (keyIterator.hasNext())
					{
						Row r = (Row) keyIterator.next();
						String columnName = (String) r.get("COLUMN_NAME");
						Integer priority = (Integer) r.get("PRIORITY");
						keyIteratorMap.put(priority, columnName);
					}
					// This pass only counts the key rows. Each pollFirstEntry takes the lowest
					// remaining priority, so priority 1 "ORG" = "5" and priority 2 "CODE" = "X"
					// give "5|**|X". A null value adds nothing, and no delimiter is added while
					// the key is still empty: a null first column with "X" second gives "X", and
					// all-null columns give "".
					keyIterator = dataObj.getRows("CacheKeyDetails", keyCriteria);
					while (keyIterator.hasNext())
					{
						Map.Entry<Integer, String> keyDetail = keyIteratorMap.pollFirstEntry();
						String columnName = keyDetail.getValue();
						if (!key.equalsIgnoreCase(""))
						{
							key += CacheManager.DELIMITER;
						}
						String keyVal = rs.getString(columnName);
						if (keyVal != null)
						{
							key += keyVal;
						}
						keyIterator.next();
					}
					// The value table is created by reflection from VALUE_CLASSNAME's no-argument
					// constructor; a class that is not a Hashtable makes the whole load fail.
					Hashtable val = (Hashtable) this.getClass().getClassLoader().loadClass(className).newInstance();
					valueIterator = dataObj.getRows("CacheValueDetails", valueCriteria);
					while (valueIterator.hasNext())
					{
						Row r = (Row) valueIterator.next();
						String columnName = (String) r.get("COLUMN_NAME");
						Object colVal = rs.getObject(columnName);
						// Null column values are left out, since a Hashtable cannot hold null
						// values.
						if (colVal != null)
						{
							val.put(columnName, colVal);
						}
					}
					if (isCaseSensitive)
					{
						key = key.toLowerCase();
					}
					// Rows whose key is empty are dropped, and a repeated key replaces the earlier
					// row's values.
					if (!key.equalsIgnoreCase(""))
					{
						cacheValue.put(key, val);
					}
				}
				updateCache(cacheName, cacheValue);
				synchronized (lock)
				{
					cacheLoadingList.remove(cacheId);
				}
				EmpUtil.log(2,"LoadDBData:run Updated Cache Name "+cacheName );
			}
			catch (Exception e)
			{
				e.printStackTrace();
				synchronized (lock)
				{
					// The failure is flagged before the finally block clears the loading flag, so
					// a waiter that sees the id leave the loading list also sees the failure.
					failedLoadList.add(cacheId);
				}
			}
			finally
			{
				try
				{
					// Each close has its own try, so a null or failing result set, which occurs
					// when the load fails before the query runs, does not stop the statement and
					// connection from closing.
					rs.close();
				}
				catch(Exception e)
				{
					rs=null;
				}
				try
				{
					stmt.close();
				}
				catch(Exception e)
				{
					stmt=null;
				}
				try
				{
					con.close();
				}
				catch(Exception e)
				{
					con=null;
				}
				synchronized (lock)
				{
					// Clearing the loading flag even after a failure lets waiting callers stop
					// polling.
					cacheLoadingList.remove(cacheId);
				}
			}
		}

		/**
		 * Adds a select column for each row's COLUMN_NAME; an error stops it with only the earlier
		 * columns added.
		 */
		private void fillSelectColumns(Iterator it, String tableName, SelectQuery sq)
		{
			try
			{
				while (it.hasNext())
				{
					Row keyRow = (Row) it.next();
					String columnName = (String) keyRow.get("COLUMN_NAME");
					sq.addSelectColumn(new Column(tableName, columnName));
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
