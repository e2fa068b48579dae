/*
 * Base thread for one profile audit run. It receives each result record through updateData, turns
 * it into one Row per table described in auditProps TABLE_DETAILS, and hands the rows to the
 * shared DBQueue under the run's generation id. The calls must follow an order: init stores
 * auditProps and registers the profile as running, getQueueProps sets generationId, then records
 * arrive, updateQueue waits for the queue to finish, and completeAudit unregisters the profile and
 * records the next start date. Two static JSON maps track profile ids per account; their accessors
 * lock on AbstractListener.class.
 */
package com.calvodex.o365.server.profiles.listener;

import com.adventnet.persistence.Row;
import com.calvodex.o365.server.alert.AlertListener;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.NativeListener;
import com.calvodex.o365.server.profiles.ProfilesTaskInterface;
import com.calvodex.o365.server.profiles.db.DBQueue;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.reports.db.DataHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

public abstract class AbstractListener extends Thread implements NativeListener,ProfilesTaskInterface{
	
	protected DBQueue queue = null;
	/**
	 * Event date of the first record in this run; it is set once and passed to
	 * updateNextStartDate.
	 */
	private Long startDate = null;
	/**
	 * Event date of the most recent record, overwritten by each record.
	 */
	private Long lastEventDate = null;
	public JSONObject auditProps = null;
	protected Long reportId = null;
	protected Long generationId=null;
	
	protected Hashtable tableRowMap = new Hashtable();
	protected Hashtable idMap = new Hashtable();
	protected ArrayList dataList = null;
	protected ArrayList<String> uniqueAttribList = null;
	protected boolean updateDetails = true;
	public static int countIds = 0;
	/**
	 * Keys are account ids as strings, and values are ArrayLists of profile ids.
	 */
	public static JSONObject profilesRunning = new JSONObject(); //Contains list of profiles running for each O365 account
	public static JSONObject profileInQueue = new JSONObject(); 
	
	public AbstractListener(){
		queue = DBQueue.getInstance();
		dataList = new ArrayList();
	}
	
	public void init(JSONObject auditProps){
		this.auditProps = auditProps;
		// Registers the profile before the column map is built. A duplicate profile id for the
		// account is only printed and is not added a second time.
		updateRunningAudit();
		try {
			ProfileHandler.getColumnAttributeMap(this.auditProps);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Hashtable getQueueProps(){
		Hashtable tableProps = new Hashtable();
		try {
			// Side effect: sets generationId, which updateData, updateQueue and completeAudit use,
			// so this must run before them.
			generationId = auditProps.getLong("AUDIT_GENERATION_ID");
			tableProps.put("GENERATION_ID", generationId);
			tableProps.put("TABLE_DETAILS", auditProps.getJSONObject("TABLE_DETAILS"));
			tableProps.put("AUDIT_PROPS", auditProps);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return tableProps;
	}
	
	@Override
	public void updateData(Object data){
		try {
			// The data is expected to be a Hashtable; the cast fails on any other type and the
			// record is dropped by the catch below.
			JSONObject dataObject = new JSONObject((Hashtable)data);
			countIds++;
			
			tableRowMap = new Hashtable();
			idMap = new Hashtable();
			JSONObject tableDetails = auditProps.getJSONObject("TABLE_DETAILS");
			dataObject.put("O365_ACCOUNT_ID", auditProps.getLong("O365_ACCOUNT_ID"));
			// Only the first record sets startDate and LATEST_START_TIME. optLong yields 0 when
			// the event column is missing or not numeric.
			if (startDate ==null && auditProps.has("EVENT_DATE_COLUMN")){
				startDate = dataObject.optLong(auditProps.getString("EVENT_DATE_COLUMN"));
				auditProps.put("LATEST_START_TIME", dataObject.optLong(auditProps.getString("EVENT_DATE_COLUMN")));
			}
			
			if (auditProps.has("EVENT_DATE_COLUMN")){
				lastEventDate = dataObject.optLong(auditProps.getString("EVENT_DATE_COLUMN"));
			}
			
			// COLUMN_DETAILS maps each database column to the source attribute name. Columns whose
			// attribute is absent from the record are left unset.
			for (Iterator<String> it=tableDetails.keys();it.hasNext();){
				String key = it.next();
				Row row = new Row(key);

				JSONObject table = tableDetails.getJSONObject(key);
				JSONObject tableColumnDetails = table.getJSONObject("COLUMN_DETAILS");
				String id = getUniqueId(dataObject, table).toString();
				
				for (Iterator<String> columnDetails = tableColumnDetails.keys();columnDetails.hasNext();){
					String column = columnDetails.next();
					// DATA_TYPE is written into the record because getDBCustomizedValues receives
					// the whole record and reads the target column type from it.
					dataObject.put("DATA_TYPE", row.getColumnType(column)); //Used for GetCustomized Value
					
					if (dataObject.has(tableColumnDetails.getString(column))){
						Object dbValue = DataHandler.getDBCustomizedValues(column, tableColumnDetails.getString(column), dataObject);
						row.set(column, dbValue);
					}
					
				}
				// The key column always holds the unique id as a string, overriding any value
				// mapped to it above.
				row.set(table.getString("KEY_COLUMN"), id);
				
				if (tableRowMap.containsKey(key)){
					ArrayList<Row> rows = (ArrayList<Row>) tableRowMap.get(key);
					rows.add(row);
				}else{
					ArrayList<Row> rows = new ArrayList<Row>();
					rows.add(row);
					tableRowMap.put(key, rows);
				}
				
				if (idMap.containsKey(key)){
					ArrayList ids = (ArrayList) tableRowMap.get(key);
					ids.add(row);
				}else {
					ArrayList ids = new ArrayList();
					ids.add(id);
					idMap.put(key,ids);
				}
			}
			// Each record's rows are queued on their own, then the queue is asked to check whether
			// an update is due.
			queue.add(generationId, idMap, tableRowMap);
			queue.checkForNextUpdate(generationId);
			countIds = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * With two or more unique attributes, their string values are concatenated without a separator
	 * and SHA-256 hashed to 64 hex characters, so "x" and "yz" hash the string "xyz". With one
	 * attribute, its raw value is the id; with none, the value mapped to KEY_COLUMN is used. On a
	 * missing attribute null is returned, and the toString call in updateData then drops the
	 * record.
	 */
	private Object getUniqueId(JSONObject dataObject,JSONObject tableColumns){
		Object value = null;
		
		try {
			ArrayList<String> uniqueAttribs = (ArrayList<String>) tableColumns.get("UNIQUE_ATTRIBUTES");
			if (uniqueAttribs.size() > 1){
				StringBuilder id = new StringBuilder();
				for (String attrib : uniqueAttribs){
					id.append(dataObject.get(attrib).toString());
				}
				value = DigestUtils.sha256Hex(id.toString());
			}else if (uniqueAttribs.size() > 0){
				value = dataObject.get(uniqueAttribs.get(0));
			}else {
				value = dataObject.get(tableColumns.getJSONObject("COLUMN_DETAILS").getString(tableColumns.getString("KEY_COLUMN")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
				
	}

	/**
	 * All steps share one try block, so if an earlier step throws, the later ones, including the
	 * alert, are skipped.
	 */
	public void completeAudit(NativeException ne){
		try {
		queue.stopProfileQueue(generationId);
		removeRunningAuditId();
		removeAccountProfileQueue(auditProps.getLong("O365_ACCOUNT_ID"), auditProps.getLong("PROFILE_ID"));
		ProfileHandler.updateNextStartDate(generationId, startDate,lastEventDate,auditProps,ne);
		AlertListener.getInstance().addToQueue(auditProps);
	} catch (Exception e) {
		e.printStackTrace();
	}
		
	}
	
	/**
	 * Blocks the calling thread, polling every 100 ms until the queue reports this generation
	 * complete; it does nothing when updateDetails is false.
	 */
	protected void updateQueue(){
		if (updateDetails){
			while (!queue.isCompleted(generationId)){
				try {
					 Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
		}
	}
	
	/**
	 * Being static synchronized, it holds the same class lock as the synchronized blocks in the
	 * instance methods, so both maps share one lock. A duplicate profile id is printed and not
	 * added.
	 */
	public static synchronized void addAccountProfileQueue(Long accountId,Long profileId){
		try {
			if (!profileInQueue.has(accountId.toString())){
				profileInQueue.put(accountId.toString(), (Object) new ArrayList());
			}
			ArrayList auditIds = (ArrayList) profileInQueue.get(accountId.toString());
			if (auditIds.contains(profileId))
				throw new Exception("Profile in queue already has:"+profileId);
			auditIds.add(profileId);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	private void updateRunningAudit(){
		synchronized (AbstractListener.class) {
		try {
			// optString turns the Long account id into its decimal string, matching the
			// accountId.toString() keys used by isAccountRunning.
			if (!profilesRunning.has(auditProps.optString("O365_ACCOUNT_ID"))){
				profilesRunning.put(auditProps.optString("O365_ACCOUNT_ID"), (Object) new ArrayList());
			}
			
			ArrayList profileIds = (ArrayList) profilesRunning.get(auditProps.optString("O365_ACCOUNT_ID"));
			if (profileIds.contains(auditProps.get("PROFILE_ID")))
				throw new Exception("Already Audit Id exists for account:"+auditProps.get("O365_ACCOUNT_ID"));
			profileIds.add(auditProps.get("PROFILE_ID"));
		}catch (Exception e){
			e.printStackTrace();
		}
		}
	}
	
	public static synchronized void removeAccountProfileQueue(Long accountId,Long profileId){
		try {
			if (!profileInQueue.has(accountId.toString())){
				throw new Exception("No account id found in running status");
			}
			ArrayList ids = (ArrayList) profileInQueue.get(accountId.toString());
			// profileId is a Long, so this is List.remove(Object), which removes by equality
			// rather than by index.
			ids.remove(profileId);
			profileInQueue.put(accountId.toString(), (Object) ids);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void removeRunningAuditId(){
		synchronized (AbstractListener.class) {
		try {
			if (!profilesRunning.has(auditProps.optString("O365_ACCOUNT_ID"))){
				throw new Exception("No account id found in running status");
			}
			ArrayList ids = (ArrayList) profilesRunning.get(auditProps.optString("O365_ACCOUNT_ID"));
			ids.remove(auditProps.get("PROFILE_ID"));
			profilesRunning.put(auditProps.optString("O365_ACCOUNT_ID"), (Object) ids);
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
	}
	
	/**
	 * True only when the account key exists and still lists at least one running profile id.
	 */
	public static synchronized boolean isAccountRunning(Long accountId) throws Exception{
		boolean isAccountRunning = false;

		JSONObject auditsRunning = profilesRunning;
		if (auditsRunning.has(accountId.toString())){
			ArrayList ids = (ArrayList) auditsRunning.get(accountId.toString());
				if (ids.size() > 0){
					isAccountRunning = true;
				}
			}else{
				isAccountRunning = false;
		}
		return isAccountRunning;
	}
}
