package com.calvodex.o365.server.profiles.db;

import com.calvodex.o365.server.reports.ReportQueue;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Singleton buffering the rows of each profile audit run, keyed by its generation id, and
 * writing them with DBHandler.addOrUpdate. Rows are written once BATCH_SIZE ids are pending, when
 * the run asks whether it is complete, and when it stops.
 */
public class DBQueue {

	private static final int BATCH_SIZE = 500;
	private static final DBQueue INSTANCE = new DBQueue();
	private Hashtable<Long, ProfileQueue> generationIdQueueMap = new Hashtable<Long, ProfileQueue>();

	private DBQueue() {
	}

	public static DBQueue getInstance() {
		return INSTANCE;
	}

	/**
	 * props carries TABLE_DETAILS, the JSONObject of table name to KEY_COLUMN and column details.
	 * A generation registered before keeps its queue.
	 */
	public void registerForUpdation(Long generationId, Hashtable props) {
		ReportQueue.reportLogger.log(Level.FINE, "PROFILES: registering generation " + generationId);
		getQueue(generationId).tableDetails = (JSONObject) props.get("TABLE_DETAILS");
	}

	/**
	 * Adds one record's ids and rows, both maps keyed by table name.
	 */
	public void add(Long generationId, Hashtable idMap, Hashtable tableRowMap) {
		ProfileQueue queue = getQueue(generationId);
		synchronized (queue) {
			merge(queue.idMap, idMap);
			merge(queue.tableRowMap, tableRowMap);
		}
	}

	/**
	 * Writes the pending rows when BATCH_SIZE or more ids wait.
	 */
	public void checkForNextUpdate(Long generationId) {
		ProfileQueue queue = generationIdQueueMap.get(generationId);
		if (queue != null && queue.pendingIds() >= BATCH_SIZE) {
			queue.flush();
		}
	}

	/**
	 * Writes what is pending; true once nothing is left. An unknown generation is complete.
	 */
	public boolean isCompleted(Long generationId) {
		ProfileQueue queue = generationIdQueueMap.get(generationId);
		if (queue == null) {
			return true;
		}
		queue.flush();
		return queue.pendingIds() == 0;
	}

	/**
	 * Writes what is pending and forgets the generation.
	 */
	public void stopProfileQueue(Long generationId) {
		ProfileQueue queue = generationIdQueueMap.remove(generationId);
		if (queue != null) {
			queue.flush();
		}
	}

	private synchronized ProfileQueue getQueue(Long generationId) {
		ProfileQueue queue = generationIdQueueMap.get(generationId);
		if (queue == null) {
			queue = new ProfileQueue();
			generationIdQueueMap.put(generationId, queue);
		}
		return queue;
	}

	private static void merge(Hashtable destination, Hashtable source) {
		for (Enumeration keys = source.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			ArrayList list = (ArrayList) destination.get(key);
			if (list == null) {
				list = new ArrayList();
				destination.put(key, list);
			}
			list.addAll((ArrayList) source.get(key));
		}
	}

	private static class ProfileQueue {
		JSONObject tableDetails = new JSONObject();
		Hashtable idMap = new Hashtable();
		Hashtable tableRowMap = new Hashtable();

		synchronized int pendingIds() {
			int count = 0;
			for (Object ids : idMap.values()) {
				count += ((ArrayList) ids).size();
			}
			return count;
		}

		/**
		 * Takes the pending maps, so records added meanwhile wait for the next flush, and writes
		 * them. The ids go to addOrUpdate as strings.
		 */
		void flush() {
			Hashtable ids;
			Hashtable rows;
			synchronized (this) {
				if (idMap.isEmpty()) {
					return;
				}
				ids = idMap;
				rows = tableRowMap;
				idMap = new Hashtable();
				tableRowMap = new Hashtable();
			}
			Hashtable<String, ArrayList<String>> idStrings = new Hashtable<String, ArrayList<String>>();
			for (Enumeration keys = ids.keys(); keys.hasMoreElements();) {
				String table = (String) keys.nextElement();
				ArrayList<String> list = new ArrayList<String>();
				for (Object id : (ArrayList) ids.get(table)) {
					list.add(String.valueOf(id));
				}
				idStrings.put(table, list);
			}
			DBHandler.addOrUpdate(idStrings, rows, tableDetails);
		}
	}
}
