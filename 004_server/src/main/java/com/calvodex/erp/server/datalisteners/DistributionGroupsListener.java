/*
 * Gathers distribution groups from directory domains into the DistributionGroups table on its own
 * thread. The three-argument constructor stores the GC and credentials and starts the thread. run
 * registers with the QueueFactory and hands it the temp-table and column layout. It then asks
 * ADSyncHandler, for each configured domain of the org, for a full or incremental "adgroup" sync
 * through an ADSyncImple that is given this listener. Records come back through addRow and
 * updateData, which queue DistributionGroup objects under the registration ID, while updateRow
 * writes changed attributes directly to existing rows; run then waits for the queue, post-invokes,
 * deregisters and raises isCompleted.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.ads.fw.adsync.ADSyncInterface;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.DistributionGroup;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.OUUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.StringUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class DistributionGroupsListener extends Thread  implements NativeListener 
{
    /**
     * Assigned only in run by registerForUpdation; addRow and updateData stamp it on each queued
     * record, so a record queued before registration would carry null.
     */
    private Long registrationID;
    private Long orgId;
    private QueueFactory qf=null;
    private String gc = null;
    private Properties domainCredentials=null;
    /**
     * Volatile so threads polling isCompleted() see the flag raised at the end of run, on success
     * or on failure.
     */
    private volatile boolean isCompleted=false;
    private String isGcDecider="true";
    private String gatheringServer = null;
    public boolean isFullSync = true;
   /**
    * Set by getPreInvokeDetails; getDistributionGroups reads its "DistributionGroups" entry on a
    * full sync, so the pre-invoke step must run first.
    */
   private Hashtable retVal;
   
    private native void getDistributionGroups(String gc, String domainName, Properties domainCredentials, ArrayList<String> attribs, NativeListener eListener, NativeException ne);
    
    /**
     * Leaves qf unset and does not start the thread.
     */
    public DistributionGroupsListener() {
	}
	public DistributionGroupsListener(String gc, Properties domainCredentials, long orgID) 
    {
		 qf=QueueFactory.getInstance();
		 this.gc = gc;
		 this.gatheringServer = gc;
		 this.orgId = orgID;
		 this.domainCredentials = domainCredentials;
		 // Reads GC_DECIDER from the same credentials map; a missing entry leaves isGcDecider
		 // null.
		 this.isGcDecider=(String)domainCredentials.get("GC_DECIDER");
		 // start() is the last step so the new thread sees every field above already assigned.
		 this.start();
		
    }
  
    /**
     * Takes a DistributionGroup built elsewhere, stamps the registration and org IDs on it and
     * queues it under this listener's registration.
     */
    public void updateData(Object distributionGroup)
    {
		DistributionGroup dg = (DistributionGroup)distributionGroup;
		dg.setRegistrationID(registrationID);
		dg.setOrgID(orgId);
		qf.updateData(registrationID, dg);
    }
    
    public void addRow(Properties properties)
    {	
    	// orgId goes into the properties before construction so the DistributionGroup is built
    	// with it; the registration ID is set afterwards on the object.
    	properties.put("orgId", orgId);
    	DistributionGroup dg=new DistributionGroup(properties);
    	dg.setRegistrationID(registrationID);   	
    	qf.updateData(registrationID, dg);
    }
    /**
     * Applies attribute changes to existing DistributionGroups rows. The map is keyed by group
     * GUID, and each value maps an attribute name to an ArrayList of values. Rows are fetched in
     * one IN query, changed in memory and written back by a single update after the loop, so an
     * exception on any row skips the write for the whole batch and is only printed.
     */
    public void updateRow(HashMap<String,Properties> hm)
    {
    	try
    	{
    		ArrayList<String> strList=new ArrayList<String>(hm.keySet());
    		
    		String[] guids=strList.toArray(new String[strList.size()]);
    		// 8 selects rows whose GUID is in the given array
    		Criteria criteria = new Criteria(Column.getColumn("DistributionGroups", "DIST_GUID"),guids,QueryConstants.IN);
    		
    		DataObject distDAO=CommonUtil.getPersistence().get("DistributionGroups",criteria);
    		Iterator rowIterator=distDAO.getRows("DistributionGroups");
    		while(rowIterator.hasNext()){
    			 Row row=(Row)rowIterator.next();
    			 
    			 Properties prop=hm.get(row.get("DIST_GUID"));
    			 
    			 String displayName=null;
    		 	
    	 		    // Single-valued attributes use only the first list element, and the column is
    	 		    // left unchanged when the attribute is absent.
    	 		    displayName = isValuePresent(prop,"displayName")?(String)((ArrayList)prop.get("displayName")).get(0):null;
    	 		    if(displayName != null) row.set("DISPLAY_NAME", displayName);
    		   
    		    
    		     String commonName=null;
     		  
     		   
    		     commonName = isValuePresent(prop,"name")?(String)((ArrayList)prop.get("name")).get(0):null;
     		    
     		     if(commonName != null) row.set("COMMON_NAME", commonName);
    		   
    		      
     	   		    String mail=null;
     	   		  
     	   		 
     	   		    mail = isValuePresent(prop,"mail")?(String)((ArrayList)prop.get("mail")).get(0):null;
     	   		     
     	   		    if(mail != null) row.set("DIST_EMAIL", mail);
     	   		
     	   	// Multi-valued attributes are trimmed and joined with ";;", so ["SMTP:a@x ",
     	   	// "smtp:b@x"] becomes "SMTP:a@x;;smtp:b@x". A present but empty list writes "", which
     	   	// clears the column.
     	   	boolean isPresent = isValuePresent(prop,"proxyAddresses");
   	 		if(isPresent)
   	 		{
   	 			 	List temp=((ArrayList)prop.get("proxyAddresses"));
   	 	   	 	String retVal="";
   	 	   	 	if(temp !=null)
   	 	   	 	{
   	 		   	 	for(int j=0;j<temp.size();j++)
   	 		   	 	{ 
   	 		   	 		if(j!=0){
   	 		   	 			retVal=retVal.concat(";;");
   	 		   	 		}
   	 			   	 String str=(String)temp.get(j);
   	 			   	 retVal=retVal.concat(str.trim());
   	 		   	 	}
   	 	   	 	}
   	 		  		row.set("DIST_EMAIL_PROXY", retVal);
   	 		}
   	 		 
   	 		     		
    		 	 String mailNickname=null;
    		 	
    		 	    mailNickname = isValuePresent(prop,"mailNickname")?(String)((ArrayList)prop.get("mailNickname")).get(0):null;
    		 	   if(mailNickname != null) row.set("MAIL_NICK_NAME", mailNickname);
    		 	  
    		 	   	
    		 	   	 String canonicalName=null;
    		  
    		   canonicalName=isValuePresent(prop,"canonicalName")?(String)((ArrayList)prop.get("canonicalName")).get(0):null;
    		     
    		    if(canonicalName != null) row.set("CANONICAL_NAME", canonicalName);
    		     
    		    isPresent = isValuePresent(prop,"msExchRequireAuthToSendTo");
   	 		if(isPresent)
   	 		{
   	 			
   	 			
   	 			
   	 			// Only a first value of "1", after trimming and ignoring case, gives true; any
   	 			// other value or an empty list writes false.
   	 			String tempstr = ((ArrayList)prop.get("msExchRequireAuthToSendTo")).size()==0?null:(String)((ArrayList)prop.get("msExchRequireAuthToSendTo")).get(0);
   	 			boolean requireAuthToSendTo;
   	 			if(tempstr!=null && tempstr.trim().equalsIgnoreCase("1")){
   	 				requireAuthToSendTo=true;
   	 			}else{
   	 				requireAuthToSendTo=false;
   	 			}
   	 		
   	 		  		row.set("AUTH_TO_SENDTO", requireAuthToSendTo);
   	 		}
   	 	   	 	
   	 		isPresent = isValuePresent(prop,"groupType");
   	 		int groupFlag = -1;
   	 		if(isPresent)
   	 		{
   	 			 // groupType arrives as a signed decimal string; "-2147483646" parses to
   	 			 // 0x80000002, which takes the security type key and the global scope key.
   	 			 groupFlag=Integer.parseInt((String)((ArrayList)prop.get("groupType")).get(0));
   	 				
   	 			// The high bit chooses the type key. The scope bits are then tested in the order
   	 			// 2, 4, 8 and the first match wins, so a value with none of them leaves
   	 			// GROUP_SCOPE unchanged.
   	 			if((groupFlag & 0x80000000) == 0x80000000)
   	 			{
   	 			
   	 				row.set("GROUP_TYPE",new String("erp.report.distributionLists.distList.type_security"));
   	 				
   	 			}
   	 			else
   	 			{
   	 				row.set("GROUP_TYPE",new String("erp.report.distributionLists.distList.type_distribution"));
   	 				
   	 			 
   	 			}
   	 			if((groupFlag & 2) == 2)	
   	 			{
   	 						
   	 		
   	 				row.set("GROUP_SCOPE",new String("erp.report.distributionLists.distList.scope_global"));
   	 				
   	 						
   	 			}
   	 			else if( (groupFlag & 4) == 4)	
   	 			{
   	 			
   	 				row.set("GROUP_SCOPE",new String("erp.report.distributionLists.distList.scope_domain_local"));
   	 			
   	 			
   	 			}
   	 			else if((groupFlag & 8) == 8)	
   	 			{
   	 			
   	 				row.set("GROUP_SCOPE",new String("erp.report.distributionLists.distList.scope_universal"));
   	 				
   	 					
   	 			}
   	 	   	 			
   	 		}	
   	 		isPresent = isValuePresent(prop,"authOrig");
   	 		if(isPresent)
   	 		{
   	 			List temp=((ArrayList)prop.get("authOrig"));
   	 		 	String retVal="";
   	 		 	if(temp !=null)
   	 		 	{
   	 			 	for(int j=0;j<temp.size();j++)
   	 			 	{ 
   	 				 	if(j!=0){
   	 				 		retVal=retVal.concat(";;");
   	 				 	}
   	 				 	String str=(String)temp.get(j);
   	 				 	retVal=retVal.concat(str.trim());
   	 			 	}
   	 		 	}
   	 			row.set("ACCEPT_FROM_USER", retVal);
   	 		}	
   	 		isPresent = isValuePresent(prop,"dLMemSubmitPerms");
   	 		if(isPresent)
   	 		{
   	 			List temp=((ArrayList)prop.get("dLMemSubmitPerms"));
   	 			String retVal="";
   	 			if(temp !=null)
   	 			{
   	 				for(int j=0;j<temp.size();j++)
   	 				{ 
   	 					if(j!=0){
   	 						retVal=retVal.concat(";;");
   	 					}
   	 					String str=(String)temp.get(j);
   	 					retVal=retVal.concat(str.trim());
   	 				}
   	 			}
   	 			row.set("ACCEPT_FROM_GROUP", retVal);
   	 		}
   	 		 
   	 			
   	 			isPresent = isValuePresent(prop,"unauthOrig");
   	 		if(isPresent)
   	 		{
   	 			List temp=((ArrayList)prop.get("unauthOrig"));
   	 				String retVal="";
   	 				if(temp !=null)
   	 				{
   	 					for(int j=0;j<temp.size();j++)
   	 					{ 
   	 						if(j!=0){
   	 							retVal=retVal.concat(";;");
   	 						}
   	 						String str=(String)temp.get(j);
   	 						retVal=retVal.concat(str.trim());
   	 					}
   	 				}
   	 		row.set("REJECT_FROM_USER", retVal);
   	 		}	
   	 		isPresent = isValuePresent(prop,"dLMemRejectPerms");
   	 		if(isPresent)
   	 		{
   	 			List temp=((ArrayList)prop.get("dLMemRejectPerms"));
   	 			String retVal="";
   	 			if(temp !=null)
   	 			{
   	 				for(int j=0;j<temp.size();j++)
   	 				{ 
   	 					if(j!=0){
   	 						retVal=retVal.concat(";;");
   	 					}
   	 					String str=(String)temp.get(j);
   	 					retVal=retVal.concat(str.trim());
   	 				}
   	 			}
   	 			row.set("REJECT_FROM_GROUP", retVal);
   	 		
   	 		}
   	 		// Unlike the lists above, delegates are joined with a single ";".
   	 		isPresent = isValuePresent(prop,"publicDelegates");
   	 		if(isPresent)
   	 		{
   	 			List temp = ((ArrayList)prop.get("publicDelegates"));
   	 		 	String retVal="";
   	 		 	if(temp !=null)
   	 		 	{
   	 		 		for(int j=0;j<temp.size();j++)
   	 		 		{ 
   	 		 			if(j!=0){
   	 		 				retVal=retVal.concat(";");
   	 		 			}
   	 		 			String str = (String)temp.get(j);
   	 		 			retVal=retVal.concat(str.trim());
   	 		 		}
   	 		 	}
   	 			row.set("PUBLIC_DELEGATES", retVal);
   	 		}
   	 		
   	 		isPresent = isValuePresent(prop,"managedBy");
   	 		if(isPresent)
   	 		{
  	 		 	// Only the first managedBy value is kept, so the list below holds at most one
  	 		 	// entry and the join adds no separator.
  	 		 	String groupManager=(String)((ArrayList)prop.get("managedBy")).get(0);
  	 		 	ArrayList<String>temp=new ArrayList<String>();
  	 		 	if(groupManager!=null)temp.add(groupManager);
  	 		 	String retVal="";
  	 		 	if(temp !=null)
  	 		 	{
  	 		 		for(int j=0;j<temp.size();j++)
  	 		 		{ 
  	 		 			if(j!=0){
  	 		 				retVal=retVal.concat(";");
  	 		 			}
  	 		 			String str=temp.get(j);
  	 		 			retVal=retVal.concat(str.trim());
  	 		 		}
  	 		 	}
  	 		 	row.set("GROUP_MANAGER", retVal);
   	 		}
  	 		 	
  	 		 	String groupOwner=null;
  	 			groupOwner=isValuePresent(prop,"groupOwner")?(String)((ArrayList)prop.get("groupOwner")).get(0):null;
  	 		 	if(groupOwner!=null)
  	 		 	{
  	 		 		row.set("GROUP_OWNER", groupOwner);
  	 		 	}
    		 	
  	 		 String msExchExpansionServerName=null;
    		   
    		   msExchExpansionServerName=isValuePresent(prop,"msExchExpansionServerName")?(String)((ArrayList)prop.get("msExchExpansionServerName")).get(0):null;
    		   if(msExchExpansionServerName != null) row.set("EXPANSION_SERVER_EXCH_DN", msExchExpansionServerName);
    		    // "-1" marks an absent distinguished name; when one is present, its OU part is
    		    // taken and resolved to an OU ID for this org.
    		    String temp1=isValuePresent(prop,"distinguishedName")?(String)((ArrayList)prop.get("distinguishedName")).get(0):"-1";
    		    
    		    if(temp1!="-1" ){ 
    		    	row.set("DISTINGUISHED_NAME", temp1);
    		    	String ouDistinguishedName =StringUtil.getOUName(temp1);
    		    	if(temp1 != null)
    		    	{
    		    		Long ouID=OUUtil.getInstance().getOrganizationalUnitID(ouDistinguishedName, orgId);
    		    		row.set("OU_ID", ouID);
    		    	}
    		    }
    		    
    		    // The same "-1" marker stands for an absent account name.
    		    String samAccountName=isValuePresent(prop,"samAccountName")?(String)((ArrayList)prop.get("samAccountName")).get(0):"-1";
    		    
    		    if(samAccountName!="-1") row.set("SAM_ACCOUNT_NAME", samAccountName);
    		  
    		    
    		    // Marks the changed row in the DataObject; nothing reaches the database until the
    		    // update after the loop.
    		    distDAO.updateRow(row);
    		}
    		CommonUtil.getPersistence().update(distDAO);
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * True when the key maps to a non-null value; an empty list still counts as present.
     */
    private boolean isValuePresent(Properties value,String columnName){
		if(value.get(columnName)==null){
			return false;
		}else{
			return true;
		}
	}
    public boolean isCompleted()
    {
    	return this.isCompleted;	
    }
   
    /**
     * Builds the queue's pre-invoke layout: a temp table keyed by DIST_GUID, the target table
     * DistributionGroups, the column list, and DIST_GUID as the update criterion with
     * insert-or-update enabled. The result is also kept in retVal for getDistributionGroups.
     */
    private Hashtable getPreInvokeDetails(){
		retVal = new Hashtable();
		Hashtable distributionGroups = new Hashtable();
		Hashtable tempTableDetails = new Hashtable();
		// The suffix adds the current time in milliseconds and a random integer as numbers before
		// concatenation; for example, 1000 + 5 gives "distributionGroups_temp_1005".
		tempTableDetails.put("TableName", "distributionGroups_temp_"+(System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
		tempTableDetails.put("PrimaryKey", new String[] {"DIST_GUID"});
		Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName","DistributionGroups");
		distributionGroups.put("TempTableDetails", tempTableDetails);
		Hashtable deleteHandler = new Hashtable();
		deleteHandler.put("DeleteHandlerType", "UpdateDeleteField");
		deleteHandler.put("TableName", "DistributionGroups");
		deleteHandler.put("TimeFieldName", "TIMESTAMP");
		deleteHandler.put("OrgID", orgId);
		deleteHandler.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
		distributionGroups.put("TargetTableDetails", targetTableDetails);
		String[] dg_columns = {"DIST_GUID", "COMMON_NAME", "MAIL_NICK_NAME", "DISPLAY_NAME", "DIST_SID", "DISTINGUISHED_NAME", "CANONICAL_NAME", "DIST_EMAIL", "DIST_EMAIL_PROXY", "LEGACY_EXCHANGE_DN", "GROUP_TYPE", "GROUP_SCOPE", "GROUP_MANAGER", "GROUP_OWNER", "ACCEPT_FROM_USER", "ACCEPT_FROM_GROUP", "REJECT_FROM_USER", "REJECT_FROM_GROUP", "EXPANSION_SERVER_EXCH_DN", "DOMAIN_ID", "DELETED", "TIMESTAMP", "ORG_ID", "CREATION_TIME", "AUTH_TO_SENDTO", "PUBLIC_DELEGATES", "SAM_ACCOUNT_NAME", "OU_ID", "DELIVERY_MANAGEMENT"};
		distributionGroups.put("Columns", Arrays.asList(dg_columns));
		distributionGroups.put("UpdateQueryCriteriaField", new String[] {"DIST_GUID"});
		distributionGroups.put("InsertOrUpdate", "TRUE");
		retVal.put("DistributionGroups", distributionGroups);
		
		return retVal;
	}
    public void run()
    {
    	try
    	{
		   	// Registration happens here rather than in the constructor, so registrationID stays
		   	// null until the thread runs.
		   	registrationID=qf.registerForUpdation("DistributionList");
		   	setName(this.getClass().getSimpleName()+"_"+orgId);
			EmpUtil.log(2,"DistributionGroupsListener:run DistributionList Queue Registered: Reg ID "+registrationID);
			
			// Pre-invoke must come before gathering, because it registers the table layout with
			// the queue and fills retVal, which full syncs read.
			qf.queuePreInvoke(getPreInvokeDetails(),registrationID);
			getDistributionGroups();
    		// Polls every 100 ms until the queue reports this registration complete; an
    		// interrupted sleep is printed and polling goes on.
    		while(true)
            {
            	if(qf.isCompleted(registrationID))
            	{
            	break;
            	}
            	try
            	{
            		Thread.sleep(100);
            	}	
            	catch(Exception ex)
            	{
            		ex.printStackTrace();
            	}
            }
            qf.queuePostInvoke(registrationID);
            
		    qf.deRegister(registrationID);	    
		    isCompleted=true;
		    EmpUtil.log(2,"DistributionGroupsListener:run Ends");
	    }
    	catch(NativeException ne)
    	{
			// A native failure still ends the queue session, with post-invoke called with true and
			// then deregistration.
			qf.queuePostInvoke(registrationID,true);
    		qf.deRegister(registrationID);
		    isCompleted=true;
		    ne.printStackTrace();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		try
    		{
    			// Registration itself may have failed and left registrationID null, in which case
    			// cleanup is skipped; isCompleted is still raised.
    			if(registrationID != null)
    			{
    				qf.queuePostInvoke(registrationID,true);
    				qf.deRegister(registrationID);
    			}
    		}
    		catch(Exception ex)
    		{
    			ex.printStackTrace();
    		}
    		isCompleted=true;
    	}
    
    	
    }
    
  
    /**
     * Runs one directory sync for each configured domain that belongs to orgId. ADSyncImple is
     * loaded by name and instantiated by reflection, and adsyncErp and imple are the same object.
     * For each domain, the FULL_REFRESHED_TIME in ADSAdSyncResults for its default naming context
     * and the adgroup type decides, through CommonUtil.isFullSync, whether the pass is full. A
     * full pass also registers the domain ID into the pre-invoke details.
     */
    public void getDistributionGroups() throws Exception
    {
	    NativeException ne = new NativeException();
	    String severity = null;
	    String className="com.calvodex.erp.server.datalisteners.ADSyncImple";
	    Class classToInvoke  = Class.forName(className.trim());
	    ADSyncImple adsyncErp = (ADSyncImple)classToInvoke.newInstance();
	    ADSyncImple imple = adsyncErp;
	    
    	DataObject domainList = DomainUtil.getConfiguredDomain();
	    Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL);
	    Iterator iterator = domainList.getRows("Domains", c);
	    while(iterator.hasNext()){
	    Row r = (Row)iterator.next();
	    Properties domainDetails = new Properties();
	    DomainUtil.getDomainDetails(((Long) r.get("DOMAIN_ID")), true, domainDetails);
	    DataObject SyncDAO = null;
	 Criteria criteria = new Criteria(Column.getColumn("ADSAdSyncResults","BASE_DN"), domainDetails.get("DEFAULT_NAMING_CONTEXT"), QueryConstants.EQUAL);
	 criteria = criteria.and(new Criteria(Column.getColumn("ADSAdSyncResults", "OBJECT_TYPE"), "adgroup", QueryConstants.EQUAL));
 	 SyncDAO = CommonUtil.getPersistence().get("ADSAdSyncResults", criteria);
 	 Row row = SyncDAO.getRow("ADSAdSyncResults");
 	 // With no prior sync row for this domain, a full sync is done for it.
 	 isFullSync = true;
 	 if(row != null){
 		long lastTime = ((Long)row.get("FULL_REFRESHED_TIME")).longValue();
 		// isFullSync is a public field reassigned for each domain, so after the loop it holds the
 		// last domain's choice.
 		isFullSync = CommonUtil.isFullSync(lastTime);
 	 }
 	 // Hands this listener and the full-sync choice to the implementation before synchronizeData
 	 // runs for the domain.
 	 adsyncErp.updateListener(this, isFullSync);
 	 if(isFullSync){
 		CommonUtil.updatePreInvokeDetails(((Long) r.get("DOMAIN_ID")).longValue(), (Hashtable)retVal.get("DistributionGroups"), "DistributionGroups");
 	 }
 	ADSyncHandler.synchronizeData(domainDetails, new String[]{"adgroup"}, false, isFullSync, false, (ADSyncInterface)imple, 0, null);
	    }
	    // Checked once after all domains; a SEVERE "GroupsGathering" level is thrown and lands in
	    // run's NativeException branch.
	    severity = ne.getSeverityLevel("GroupsGathering");
	    if(severity != null && severity.equals("SEVERE"))
		{
	    	throw ne;
		}
    }

    /**
     * Returns the 22 directory attribute names to request, as a new list on each call.
     */
    public ArrayList<String> getDLAttributes()
    {
	String attribs[] = {"objectGUID","cn","objectSid","displayName","mail","proxyAddresses","legacyExchangeDN","groupType","msExchExpansionServerName","msExchRequireAuthToSendTo","distinguishedName","authOrig","dLMemSubmitPerms","unauthOrig","dLMemRejectPerms", "canonicalName", "managedBy","msExchCoManagedByLink", "mailNickname", "whenCreated", "publicDelegates", "sAMAccountName"};
	
	    ArrayList<String> attributesList=new ArrayList<String>();
	    for(int i=0;i<attribs.length;i++){
	    
		    attributesList.add(attribs[i]);
	    }
	    return attributesList;
	    
    }
	@Override
	public String getDependencyType() {
		return null;
	}
   
  
}
