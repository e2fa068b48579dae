package com.calvodex.erp.server.monitor.powershell;

import com.calvodex.erp.server.datacollection.powershell.PowerShellCollectionManager;
import com.calvodex.erp.server.datacollection.powershell.PowerShellOrg;
import com.calvodex.erp.server.datacollection.powershell.PowerShellServer;
import com.calvodex.erp.server.datacollection.powershell.PowerShellServerAction;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.monitor.Monitor;
import com.calvodex.erp.server.util.ExchangeServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds the PowerShell monitors and registers with PowerShellCollectionManager only the orgs,
 * servers and mailboxes that differ from what it last registered.
 */
public class PSMonitorManager {
	private static volatile PSMonitorManager psmManager = null;
	private static PSProcessor psp = null;
	HashMap psMonitors=null;
	HashMap<Long,ArrayList> originalServerMbxIdMap=null;
	HashMap<Long,ArrayList> modifiedServerMbxIdMap=null;
	ArrayList originalOrgList=null;
	ArrayList modifiedOrgList=null;
	private boolean isOrgType=false;
	
	
	private PSMonitorManager(){
	psMonitors = new HashMap();
	originalServerMbxIdMap = new HashMap<Long,ArrayList>();
	originalOrgList = new ArrayList();
	modifiedOrgList = new ArrayList();
	}
	
	public static PSMonitorManager getInstance(){
		if(psmManager==null){
	    	synchronized(PSMonitorManager.class){		//synchronized block
	    		if(psmManager==null){
	    			// One PSProcessor is created with the manager and passed as the callback on
	    			// every register call.
	    			psp=new PSProcessor();
	    			psmManager = new PSMonitorManager();
	    		}
	    	}
	     }
	   return psmManager;    
	}
	
	public boolean setEnabledDisabled(Long monitorId,boolean value){
		if(psMonitors.containsKey(monitorId)){
			Monitor psm=null;
			psm= (Monitor) psMonitors.get(monitorId);
			psm.setIsEnabled(value);
			return true;
		}
		return false;
	}
	

	/**
	 * The copy is taken under the lock so dispatcher threads can iterate it while monitors are
	 * updated or deleted.
	 */
	public HashMap getMonitors(){
		HashMap map;
		synchronized(psMonitors){
			map=new HashMap(psMonitors);   			//Keeping the current Monitors in temp hash map.
		}
		return map;
	}
	
	public void update(Long orgId,HashMap elMonitorRec){
		synchronized(psMonitors){
			psMonitors.putAll(elMonitorRec);
			isOrgType=false;
			loadModifiedServerTypeMap();
			processOriginalServerTypeMap(orgId);
		}
	}
	
	public boolean delete(Long monitorId){
		synchronized(psMonitors){
			if(psMonitors.containsKey(monitorId)){
				Monitor psm = (Monitor)psMonitors.remove(monitorId);
				Long orgId= psm.getOrgId();
				isOrgType=false;
				loadModifiedServerTypeMap();			
				processOriginalServerTypeMap(orgId);
				return true;
				}
				return false;
			}
	   }
	
	/**
	 * Rebuilds the wanted server to mailbox map from all monitors. ORG-gathering monitors only add
	 * their org id and set isOrgType. modifiedOrgList is rebuilt here, so an org drops out once
	 * its monitors are gone.
	 */
	private void loadModifiedServerTypeMap(){
		modifiedServerMbxIdMap = new HashMap<Long,ArrayList>();
		modifiedOrgList = new ArrayList();
		Iterator monitorIterator=psMonitors.keySet().iterator();
		while(monitorIterator.hasNext()){
			Long monitorID=(Long)monitorIterator.next();
			Monitor psmonitor=(Monitor)psMonitors.get(monitorID);
			if(psmonitor.getGatheringType().equalsIgnoreCase("ORG")){
				isOrgType=true;
				if(!modifiedOrgList.contains(psmonitor.getOrgId()))
					modifiedOrgList.add(psmonitor.getOrgId());
				continue;
			}
			updateModifiedServerTypeMap(psmonitor.getTypeIdMap());
		}		
	}
	
	private ArrayList<PowerShellServer> addServers(HashMap serverMap){
		ArrayList<PowerShellServer> pssList=new ArrayList();
		Iterator serverIdIterator=serverMap.keySet().iterator();
		while(serverIdIterator.hasNext()){
			Long serverID=(Long)serverIdIterator.next();
			ArrayList<Long> mboxIds=(ArrayList)serverMap.get(serverID);
			pssList.add(new PowerShellServer(serverID,mboxIds,PowerShellServerAction.Add));
		}
		return pssList;
	}
	
	private ArrayList<PowerShellOrg> addOrgs(ArrayList orgIds){
		ArrayList<PowerShellOrg> psoList=new ArrayList();
		for(int i=0;i<orgIds.size();i++){
			Long orgId=(Long)orgIds.get(i);
			psoList.add(new PowerShellOrg(orgId,PowerShellServerAction.Add));
		}
		return psoList;
	}
	
	/**
	 * Diffs the wanted state against the last registered one. For orgs, everything is Add when
	 * nothing was sent before; otherwise dropped orgs get Delete and new ones get Add. For
	 * servers, new ones get Add, dropped ones get Delete, and a changed mailbox list gets Modify.
	 * Example: original {1:[10,11]} and modified {1:[10]} removes 10 from a copy of the old list, leaves
	 * [11], and sends Modify for server 1 with [10].
	 */
	private void processOriginalServerTypeMap(Long orgId){
		HashMap psMap=new HashMap();
		ArrayList<PowerShellServer> pssList=new ArrayList();
		ArrayList<PowerShellOrg> psoList =new ArrayList();
		
		//New Monitor and ORG Type Monitor Add
		if(isOrgType || originalOrgList.size()!=0){	
			if(originalOrgList.size()==0)
				psoList.addAll(addOrgs(modifiedOrgList));
			else{
				ArrayList modifiedOrgListCopy=new ArrayList(modifiedOrgList);
				Iterator iter= originalOrgList.iterator();
				while(iter.hasNext()){
					Long orgID=(Long)iter.next();
					if(modifiedOrgListCopy.contains(orgID))
						modifiedOrgListCopy.remove(orgID);
					else
						psoList.add(new PowerShellOrg(orgID,PowerShellServerAction.Delete));
				}
				if(modifiedOrgListCopy.size()!=0){
					psoList.addAll(addOrgs(modifiedOrgListCopy));
				}
			}
			if(psoList.size()!=0){
				psMap.put("org", psoList);
			}
		}
		
		
		if(originalServerMbxIdMap.size()==0)
			pssList.addAll(addServers(modifiedServerMbxIdMap));
		
		else{
			HashMap modifiedServerMbxIdCopy=new HashMap(modifiedServerMbxIdMap);
			Iterator serverIdIterator=originalServerMbxIdMap.keySet().iterator();
			while(serverIdIterator.hasNext()){
				Long serverID=(Long)serverIdIterator.next();
				if(modifiedServerMbxIdCopy.containsKey(serverID)){ // Monitor add same server
				ArrayList<Long> newMailboxList=(ArrayList)modifiedServerMbxIdCopy.remove(serverID);
				ArrayList<Long> oldMailboxList=new ArrayList<Long>(originalServerMbxIdMap.get(serverID));
				// An empty mailbox list stands for the whole server, so two empty lists mean
				// nothing changed.
				if(newMailboxList.size()==0 && oldMailboxList.size()==0)
					continue;
				else if(newMailboxList.size()!=0){	// New Monitor having Particular mailboxes
					boolean isChanged=false;
					// Removing each new id from the old list leaves only the dropped ids. Any new
					// id not found there means a mailbox was added.
					for(Long mboxId:newMailboxList)
						if(!oldMailboxList.remove(mboxId)){			// Check for Both Old and New Mailbox are diff .
							isChanged=true;
							break;
						}
					if(isChanged || oldMailboxList.size()!=0)// Mailbox lists differ
						pssList.add(new PowerShellServer(serverID,newMailboxList,PowerShellServerAction.Modify));
					}
				else 												// New Mailbox list Zero
					pssList.add(new PowerShellServer(serverID,newMailboxList,PowerShellServerAction.Modify));
				}
				else
					pssList.add(new PowerShellServer(serverID,null,PowerShellServerAction.Delete));
			}
			if(modifiedServerMbxIdCopy.size()!=0)
				pssList.addAll(addServers(modifiedServerMbxIdCopy));
		}
		// Server changes are sent and kept as the baseline only for the servers of an org that is
		// already configured. The others are computed again on the next update.
		HashMap sentServerMbxIdMap=new HashMap(modifiedServerMbxIdMap);
		for(Iterator<PowerShellServer> pssIterator=pssList.iterator();pssIterator.hasNext();){
			Long serverID=pssIterator.next().getServerID();
			if(!PowerShellServerDBHandler.isAlreadyConfigured(ExchangeServerUtil.getOrgID(serverID,"monitor"))){
				pssIterator.remove();
				if(originalServerMbxIdMap.containsKey(serverID))
					sentServerMbxIdMap.put(serverID,originalServerMbxIdMap.get(serverID));
				else
					sentServerMbxIdMap.remove(serverID);
			}
		}
		if(pssList.size()!=0){
			psMap.put("server", pssList);							// notify servers only when already configured
			}
		
		if(psMap.size()!=0){
			try {
				// A failed register is only printed. The baselines move forward only after it
				// succeeds.
				PowerShellCollectionManager.getInstance().register(psMap, psp, "monitor");
				if(psMap.containsKey("org"))
					originalOrgList=new ArrayList(modifiedOrgList);
				if(psMap.containsKey("server"))
					originalServerMbxIdMap=sentServerMbxIdMap;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Merges one monitor's ExchangeServer mailbox ids into the wanted map. An empty list means all
	 * mailboxes, and it wins over any list. Example: [10] merged with [11,10] gives [10,11], and
	 * [10] merged with [] gives [].
	 */
	private void updateModifiedServerTypeMap(HashMap typeIdMap){
		// Throws NullPointerException if a non-ORG monitor has no "ExchangeServer" entry.
		HashMap<Long,ArrayList<Long>> serverIdList=(HashMap)typeIdMap.get("ExchangeServer");
		Iterator serverIdIterator=serverIdList.keySet().iterator();
		while(serverIdIterator.hasNext()){
			ArrayList<Long> mailboxList;
			Long serverId=(Long)serverIdIterator.next();
			mailboxList=modifiedServerMbxIdMap.get(serverId);
			if(mailboxList==null)
				mailboxList=new ArrayList((ArrayList)serverIdList.get(serverId));
			else if(!(mailboxList.size()==0)){
				ArrayList<Long> newMailboxList=serverIdList.get(serverId);
					if(newMailboxList.size()==0)	//For removing duplicates, iterating newly created mailbox with modified one. 
						mailboxList=new ArrayList();
					else{
					for(Long mboxId:newMailboxList)
							if(!mailboxList.contains(mboxId))
								mailboxList.add(mboxId);
					}
				}
			modifiedServerMbxIdMap.put(serverId, mailboxList);
			}
	} 
}
