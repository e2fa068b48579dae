/*
 * Stores gathered public folder records, processed by registration ID. process() groups the batch
 * by registration ID and, for each registration, runs pfPropertiesProcess once for every
 * process-type entry in its pre-invoke info, each time on the same folder list.
 * pfPropertiesProcess resolves each folder's ID from a GUID cache, or creates a PublicFolders row
 * with a generated ID. It then writes the folders to the temp table named in that type's details
 * and notifies the inherited listener.
 */
package com.calvodex.erp.server.queue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.dbloaders.PublicFolderFileDump;
import com.calvodex.erp.server.gathering.PublicFolder;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class PublicFolderQueue extends AbstractQueue
{
	
	

	@SuppressWarnings("rawtypes")
	public void process(ArrayList cl)
	{
		// Hashtable rejects null keys, so a null registration ID aborts the whole batch through
		// the outer catch.
		Hashtable registrationID_DataMAP = new Hashtable();
		try
		{
			for (Iterator iterator = cl.iterator(); iterator.hasNext();)
			{
				PublicFolder pf = (PublicFolder) iterator.next();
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
				try
				{
					@SuppressWarnings("unchecked")
					Hashtable<String, Hashtable> preInvokeInfo = queuePrePostInvoke
							.getPreInvokeInfo(registrationID);
					// Every process type receives the same list, so folders are resolved, stamped
					// and dumped once per type; two types mean two full passes.
					for (Enumeration enumerate_preInvokeInfo = preInvokeInfo.keys(); enumerate_preInvokeInfo
							.hasMoreElements();)
					{
						String key_processType = (String) enumerate_preInvokeInfo
								.nextElement();
						Hashtable value_processDetails = preInvokeInfo
								.get(key_processType);
						pfPropertiesProcess((ArrayList) registrationID_DataMAP
								.get(registrationID), value_processDetails);
					}
					// Reached only when every process type succeeded for this registration.
					registrationID_DataMAP.remove(registrationID);
				}
				catch (Exception ex)
				{
					// An exception from pfPropertiesProcess ends processing of the remaining process
					// types of this registration; other registrations are still processed.
					ex.printStackTrace();
				}
			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void pfPropertiesProcess(ArrayList list, Hashtable processDetails) throws Exception
	{
		EmpUtil.log(2,"PublicFolderQueue:process stars count="+list.size());
		List<PublicFolder> publicFolders_toProcess = new ArrayList<PublicFolder>();
		// One timestamp is taken for the whole call, so every folder in the list carries the same
		// date-time.
		String dateTime = TimeUtil.getCurrentDateTime();
		CacheManager cm = CacheManager.getInstance();
		Iterator publicFolder_Iterator = list.iterator();
		DataObject dataObj = null;
		dataObj = CommonUtil.getPersistence().constructDataObject();
		while (publicFolder_Iterator.hasNext())
		{
			PublicFolder pf = (PublicFolder) publicFolder_Iterator.next();
			// The GUID is lowercased before lookup, so GUIDs differing only in case map to one
			// cached ID; a null GUID throws and aborts this call.
			Object pf_id = cm.getCacheValue("PublicFolderGUIDCache", pf
					.getGuid().toLowerCase(), "PUB_FOLDER_ID");
			pf.setDateTime(dateTime);
			pf.setDeleted(0);
			if(pf_id != null)
			{
				pf.setPublicFolderID((Long)pf_id);
			}
			else
			{
				// No cached ID: a PublicFolders row is built from the folder's attributes and its
				// generated PUB_FOLDER_ID is assigned to the folder.
				Row r = new Row("PublicFolders");
				r.set("PUB_FOLDER_GUID", pf.getGuid());
				r.set("PUB_FOLDER_DISPLAY_NAME", pf.getDisplayName());
				r.set("PUB_FOLDER_EMAIL", pf.getMail());
				r.set("LEGACY_EXCHANGE_DN", pf.getLegacyExchDN());
				r.set("PUB_FOLDER_HOMEMDB", pf.getHomeMDB());
				dataObj.addRow(r);
				DBUtil.fillGeneratedValues(r);
				Long generated_pf_id = (Long) r.get("PUB_FOLDER_ID");
				pf.setPublicFolderID(generated_pf_id);
			}
			publicFolders_toProcess.add(pf);
		}
		// Every folder is added above, so this list is empty only for empty input; then no dump is
		// written, but the listener below is still called with the empty list.
		if(publicFolders_toProcess.size() != 0)
		{
			Hashtable tempTableDetails = (Hashtable)processDetails.get("TempTableDetails");
			PublicFolderFileDump pfFileDump = new PublicFolderFileDump(
					(String)tempTableDetails.get("TableName"));
			pfFileDump.writeData(publicFolders_toProcess,(List)processDetails.get("Columns"));
			pfFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE,null);
		}
		queueNotificationListener.actionPerformed(null,publicFolders_toProcess, null);
		EmpUtil.log(2,"PublicFolderQueue:process ends");
	}
}
