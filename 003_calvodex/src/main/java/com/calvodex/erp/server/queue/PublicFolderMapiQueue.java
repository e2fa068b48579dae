/*
 * Stores gathered public folder records and their replica servers, processing each batch one
 * registration ID at a time. process() groups the batch by registration ID and picks a path for
 * each group from that registration's pre-invoke info. If the PublicFolderProperties details
 * contain an isReplicaListener key, only folders already in the properties cache are handled.
 * Otherwise folder IDs are found or created, repeated IDs are filtered through the shared
 * GatheredList table, and properties, daily and replica dumps are written. Both paths end by
 * notifying the inherited listener, and exceptions are printed and swallowed.
 */
package com.calvodex.erp.server.queue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.dbloaders.PublicFolderMapiFileDump;
import com.calvodex.erp.server.gathering.mapi.PublicFolder;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;

public class PublicFolderMapiQueue extends AbstractQueue
{
	
	
	@SuppressWarnings("rawtypes")
	public void process(ArrayList cl)
	{
		// Maps each registration ID to its folders in arrival order. Hashtable rejects null keys,
		// so a folder with a null registration ID throws at put and the catch below abandons the
		// whole batch.
		Hashtable registrationID_DataMAP = new Hashtable();
		try
		{
			for (Iterator iterator = cl.iterator(); iterator.hasNext();)
			{
				PublicFolder pf = (PublicFolder) iterator.next();
				// Get-or-create: the first folder of an ID starts a new list, and the put
				// re-stores the same list for later folders.
				ArrayList pf_arrayList = (ArrayList) registrationID_DataMAP
						.get(pf.getRegistrationID());
				if (pf_arrayList == null)
				{
					pf_arrayList = new ArrayList();
				}
				pf_arrayList.add(pf);
				registrationID_DataMAP.put(pf.getRegistrationID(), pf_arrayList);
			}
			for (Enumeration enumerate_registrationID_DataMAP = registrationID_DataMAP
					.keys(); enumerate_registrationID_DataMAP.hasMoreElements();)
			{
				Long registrationID = (Long) enumerate_registrationID_DataMAP
						.nextElement();
				Hashtable preInvokeInfo = queuePrePostInvoke
						.getPreInvokeInfo(registrationID);
				// Only the presence of the keys is tested, so an isReplicaListener entry mapped to
				// false still selects the replica path.
				if(preInvokeInfo.containsKey("PublicFolderProperties")){
					Hashtable publicFolderProperties = (Hashtable)preInvokeInfo.get("PublicFolderProperties");
					if(publicFolderProperties.containsKey("isReplicaListener")){
						// remove hands the group to the chosen path and drops it from the map, so
						// each registration is processed once per call.
						publicFolderReplicasprocess((ArrayList)registrationID_DataMAP
								.remove(registrationID), preInvokeInfo);
					}else{
						publicFolderMapiprocess((ArrayList) registrationID_DataMAP
								.remove(registrationID), preInvokeInfo);
					}
				}else{
					publicFolderMapiprocess((ArrayList) registrationID_DataMAP
							.remove(registrationID), preInvokeInfo);
				}
				
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}

	@SuppressWarnings({ "rawtypes", "deprecation", "unchecked" })
	public void publicFolderMapiprocess(ArrayList list, Hashtable processDetails)
	{
		try
		{
			EmpUtil.log(2,"PublicFolderMapiQueue:Process starts count="+list.size());
			// Digits are not pattern letters, so the time part is printed literally as zeros; with
			// the GMT zone every folder in this run gets the current UTC day, whatever the
			// server's zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
			dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
			String pfDailyDate = dateFormat.format(new Date());
			CacheManager cm = CacheManager.getInstance();
			Iterator publicFolder_iterator = list.iterator();
			ArrayList<PublicFolder> pf_AL = new ArrayList<PublicFolder>();
			ArrayList<PublicFolder> pf_replica_AL = new ArrayList<PublicFolder>();
			DataObject dataObj = null;
			dataObj = CommonUtil.getPersistence().constructDataObject();
			Hashtable pfProp = (Hashtable)processDetails.get("PublicFolderProperties");
			Hashtable tempTableDetails = (Hashtable) pfProp
					.get("TempTableDetails");
			@SuppressWarnings({ "unchecked" })
			Hashtable<Long,Integer> gatheredList = (Hashtable<Long,Integer>)tempTableDetails
			.get("GatheredList");
			while (publicFolder_iterator.hasNext())
			{
				PublicFolder pf = (PublicFolder) publicFolder_iterator.next();
				// The cache key is the source key and org ID joined by "|**|", so the same source
				// key in two orgs resolves to separate folder IDs.
				Object public_folder_id = cm.getCacheValue("PublicFolderPropertiesCache",
						pf.getPublicFolderSourceKey()+"|**|"+pf.getOrgID(),
						"PUBLIC_FOLDER_ID");
				pf.setDeleted(0);
				Long pf_id = null;
				if(public_folder_id != null)
				{
					pf.setPublicFolderID(public_folder_id);
					pf_id = (Long)public_folder_id;
				}
				else
				{
					
					// No cached ID: a new PublicFolderProperties row is built and
					// fillGeneratedValues assigns its PUBLIC_FOLDER_ID, which becomes the folder's
					// ID.
					Row r = new Row("PublicFolderProperties");
					r.set("FOLDER_SOURCE_KEY", pf.getPublicFolderSourceKey());
					r.set("FOLDER_TYPE", pf.getFolderType());
					r.set("ORG_ID", pf.getOrgID());
					dataObj.addRow(r);
					DBUtil.fillGeneratedValues(r);
					Long new_public_folder_id = (Long) r.get("PUBLIC_FOLDER_ID");
					pf_id = new_public_folder_id;
					pf.setPublicFolderID(new_public_folder_id);
				}
				// GatheredList comes from the pre-invoke details, so IDs recorded here stay in
				// that table after this call. If two records share one ID, only the first goes
				// into pf_AL for the properties and daily dumps, but both still add replica rows
				// below.
				if(!gatheredList.containsKey(pf_id))
				{
					gatheredList.put(pf_id, 1);
					pf_AL.add(pf);
				}
				// The daily date is set even on records filtered out above.
				pf.setPfDailyGatheringDate(pfDailyDate);
				ArrayList<Long> replicaServerList = pf.getReplicaServerList();
				if(replicaServerList != null)
				{
					// Each replica server ID yields one record holding only folder ID, server ID
					// and org ID; a folder listing three servers adds three records.
					for (int j = 0; j < replicaServerList.size(); j++) {
						PublicFolder pf_replica = new PublicFolder();
						pf_replica.setPublicFolderID(pf.getPublicFolderID());
						pf_replica.setReplicaServerID(replicaServerList.get(j));
						pf_replica.setOrgID(pf.getOrgID());
						pf_replica_AL.add(pf_replica);
					}
				}
			}
			PublicFolderMapiFileDump pfpropertiesFileDump = new PublicFolderMapiFileDump((String)tempTableDetails
			.get("TableName"));
			// The properties and daily dumps write the same filtered list, each with the column
			// list from its own details table.
			pfpropertiesFileDump.writeData(pf_AL, (List)pfProp.get("Columns"));
			pfpropertiesFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);
			
			Hashtable pfDaily = (Hashtable)processDetails.get("PublicFoldersDaily");
			tempTableDetails = (Hashtable) pfDaily
					.get("TempTableDetails");
			PublicFolderMapiFileDump pfdailyFileDump = new PublicFolderMapiFileDump((String)tempTableDetails
			.get("TableName"));
			pfdailyFileDump.writeData(pf_AL, (List)pfDaily.get("Columns"));
			pfdailyFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);
			
			Hashtable pfFldrRep = (Hashtable)processDetails.get("PublicFolderReplicas");
			tempTableDetails = (Hashtable) pfFldrRep
					.get("TempTableDetails");
			PublicFolderMapiFileDump pfreplicaFileDump = new PublicFolderMapiFileDump((String)tempTableDetails
			.get("TableName"));
			pfreplicaFileDump.writeData(pf_replica_AL, (List)pfFldrRep.get("Columns"));
			// The replica dump flushes with IGNORE, while the properties and daily dumps use
			// REPLACE.
			pfreplicaFileDump.flush(FileDumpWriter.FileDumpOption.IGNORE, null);
			// The listener receives only the filtered list, not the replica records.
			queueNotificationListener.actionPerformed(null, pf_AL, null);
			EmpUtil.log(2,"PublicFolderMapiQueue:Process ends");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void publicFolderReplicasprocess(ArrayList list, Hashtable processDetails) {
		try
		{
			
			EmpUtil.log(2,"PublicFolderMapiQueue:PublicFolderReplicasProcess starts count="+list.size());
			CacheManager cm = CacheManager.getInstance();
			Iterator publicFolder_iterator = list.iterator();
			ArrayList<PublicFolder> pf_replica_AL = new ArrayList<PublicFolder>();
			ArrayList pfList = new ArrayList();
			while (publicFolder_iterator.hasNext())
			{
				PublicFolder pf = (PublicFolder) publicFolder_iterator.next();
				Object public_folder_id = cm.getCacheValue("PublicFolderPropertiesCache",
						pf.getPublicFolderSourceKey()+"|**|"+pf.getOrgID(),
						"PUBLIC_FOLDER_ID");
				if(public_folder_id != null)
				{
					pf.setPublicFolderID(public_folder_id);
					ArrayList<Long> replicaServerList = pf.getReplicaServerList();
					if(replicaServerList != null)
					{
						for (int j = 0; j < replicaServerList.size(); j++) {
							PublicFolder pf_replica = new PublicFolder();
							pf_replica.setPublicFolderID(pf.getPublicFolderID());
							pf_replica.setReplicaServerID(replicaServerList.get(j));
							pf_replica.setOrgID(pf.getOrgID());
							pf_replica_AL.add(pf_replica);
						}
					}
					pfList.add(pf);
				}
			}
			Hashtable pfProp = (Hashtable)processDetails.get("PublicFolderProperties");
			Hashtable tempTableDetails = (Hashtable) pfProp
					.get("TempTableDetails");
			PublicFolderMapiFileDump pfpropertiesFileDump = new PublicFolderMapiFileDump((String)tempTableDetails
			.get("TableName"));
			pfpropertiesFileDump.writeData(pfList, (List)pfProp.get("Columns"));
			pfpropertiesFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);
			
			Hashtable pfFldrRep = (Hashtable)processDetails.get("PublicFolderReplicas");
			tempTableDetails = (Hashtable) pfFldrRep
					.get("TempTableDetails");
			PublicFolderMapiFileDump pfreplicaFileDump = new PublicFolderMapiFileDump((String)tempTableDetails
			.get("TableName"));
			pfreplicaFileDump.writeData(pf_replica_AL, (List)pfFldrRep.get("Columns"));
			pfreplicaFileDump.flush(FileDumpWriter.FileDumpOption.IGNORE, null);
			queueNotificationListener.actionPerformed(null, list, null);
			EmpUtil.log(2,"PublicFolderMapiQueue:PublicFolderReplicasProcess ends");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
	}

}
