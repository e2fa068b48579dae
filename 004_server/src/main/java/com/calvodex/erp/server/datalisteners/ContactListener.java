/*
 * Gathers mail-enabled contacts for one organisation on a thread that the constructor starts. run
 * registers a "Contact" queue and describes its staging table. For each configured domain of the
 * organisation, it picks a full or incremental sync from the stored contact sync result and runs
 * ADSyncHandler with an ADSyncImple that has been handed this listener. Records come back through
 * addRow and updateData, which queue Contact objects, or through updateRow, which edits existing
 * Contacts rows directly. getMailEnabledContacts is a separate path that drives a native
 * collection, either against the given GC or against one valid DC per domain.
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
import com.calvodex.erp.server.gathering.Contact;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DataCollectionUtil;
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
import java.util.Properties;

public class ContactListener extends Thread implements NativeListener
{
	private QueueFactory qf = null;
	private String gc = null;
	private Long registrationID = null;
	private Properties domainCredentials = null;
	private volatile boolean isCompleted = false;
	
	private String isGcDecider = "true";
	private Long orgId;
	private boolean isFullSync = true;
	private Hashtable retVal;

    /**
     * GC_DECIDER from the credentials replaces the "true" default and chooses the collection path
     * in getMailEnabledContacts.
     */
    public ContactListener(String gc, Properties domainCredentials, long orgID)
	{
		qf = QueueFactory.getInstance();
		this.gc = gc;
		this.orgId = orgID;
		this.domainCredentials = domainCredentials;
		isGcDecider = (String)domainCredentials.get("GC_DECIDER");
		start();
    }	 
	
	/**
	 * The orgId is written into the caller's own Properties before the Contact is built. Failures
	 * are printed, not rethrown, so one bad record does not stop the sync.
	 */
	public void addRow(Properties properties)
	{
		try
		{	    		
			properties.put("orgId",orgId);
			Contact ct = new Contact(properties);
			ct.setRegistrationID(registrationID);
			qf.updateData(registrationID,ct);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Stamps each incoming Contact with this listener's organisation and registration before
	 * queuing it.
	 */
	public void updateData(Object data) 
	{
		Contact ct  = (Contact) data;
		ct.setOrgID(orgId);
		ct.setRegistrationID(registrationID);
		qf.updateData(registrationID,ct);
	}
	
	
	/**
	 * Only null counts as absent, so an empty list counts as present and would fail later at
	 * get(0).
	 */
	private boolean isValuePresent(Properties value, String columnName)
	{
		if(value.get(columnName) == null)
		 {
			 return false;
		 }
		 return true;
	}
	
	/**
	 * The map keys are contact GUIDs. Only GUIDs that already exist in Contacts are updated, and
	 * the rest are ignored. Each attribute is a list, and its first element is used. All changed
	 * rows are written in a single update after the loop.
	 */
	public void updateRow(HashMap<String,Properties> hm)
	{
	    try
	    {
	        ArrayList<String> strList = new ArrayList<String>(hm.keySet());
	        String[] contactGuids =strList.toArray(new String[strList.size()]);
	        Criteria criteria = new Criteria(Column.getColumn("Contacts","CONTACT_GUID"),contactGuids,QueryConstants.IN);
	        DataObject contactsDAO = CommonUtil.getPersistence().get("Contacts",criteria);

	        Iterator rowIterator = contactsDAO.getRows("Contacts");
	        while(rowIterator.hasNext())
	        {
	            Row row = (Row)rowIterator.next();
	            Properties prop = hm.get(row.get("CONTACT_GUID"));


	            String contact_display_name = isValuePresent(prop,"displayName") ? (String)((ArrayList)prop.get("displayName")).get(0) : null;
	            if(contact_display_name != null)
	            {
	                row.set("CONTACT_DISPLAY_NAME", contact_display_name);
	            }


	            // "-1" marks a missing distinguishedName. When a DN is present, OU_ID is also set
	            // if an OU name can be taken from it.
	            String temp = isValuePresent(prop,"distinguishedName") ? (String)((ArrayList)prop.get("distinguishedName")).get(0) : "-1";
	            if(temp!="-1")
	            {
	                row.set("DISTINGUISHED_NAME",temp);
	                String ouDistinguishedName = StringUtil.getOUName(temp);
	                if(ouDistinguishedName != null)
	                {
	                    Long ouID = OUUtil.getInstance().getOrganizationalUnitID(ouDistinguishedName, orgId);
	                    row.set("OU_ID", ouID);
	                }
	            }


	            String contact_email = isValuePresent(prop,"mail") ? (String)((ArrayList)prop.get("mail")).get(0) : null;
	            if(contact_email != null)
	            {
	                row.set("CONTACT_EMAIL", contact_email);
	            }
	            
	            String target_address = isValuePresent(prop,"targetAddress") ? (String)((ArrayList)prop.get("targetAddress")).get(0) : null;

				if(target_address != null)
				{
					int index = target_address.indexOf(":");
					target_address = target_address.substring(++index);
					row.set("TARGET_ADDRESS",target_address);
				}

	            contactsDAO.updateRow(row);
	        }
	        CommonUtil.getPersistence().update(contactsDAO);
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	    }
	}

	public boolean isCompleted()
	{
		return isCompleted;
	}
	
	/**
	 * The result is also kept in retVal, whose "Contacts" entry run later edits for each fully
	 * synced domain. For that reason this must run before the domain loop. Rows are keyed and
	 * matched on CONTACT_GUID, and InsertOrUpdate is set.
	 */
	public Hashtable getPreInvokeDetails()
	{
		retVal = new Hashtable();
		Hashtable contactPreInvokeDetails = new Hashtable();
		Hashtable tempTableDetails = new Hashtable();
		tempTableDetails.put("TableName","Contacts_temp_"+(System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
		tempTableDetails.put("PrimaryKey",new String[]{"CONTACT_GUID"});
		contactPreInvokeDetails.put("TempTableDetails",tempTableDetails);
		Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName","Contacts");
		Hashtable deleteHandler = new Hashtable();
		deleteHandler.put("DeleteHandlerType","UpdateDeleteField");
		deleteHandler.put("TableName","Contacts");
		deleteHandler.put("TimeFieldName","TIMESTAMP");
		deleteHandler.put("CurrentDateTime",TimeUtil.getCurrentDateTime());
		deleteHandler.put("OrgID",orgId);
		contactPreInvokeDetails.put("TargetTableDetails",targetTableDetails);
		contactPreInvokeDetails.put("UpdateQueryCriteriaField",new String[]{"CONTACT_GUID"});
		contactPreInvokeDetails.put("InsertOrUpdate",true);
		String[] contact_columns = new String[]{"CONTACT_GUID","CONTACT_DISPLAY_NAME","CONTACT_EMAIL","TARGET_ADDRESS","LEGACY_EXCHANGE_DN","DOMAIN_ID","DELETED","TIMESTAMP","ORG_ID","CREATION_TIME","DISTINGUISHED_NAME","OU_ID"};
		contactPreInvokeDetails.put("Columns",Arrays.asList(contact_columns));
		retVal.put("Contacts",contactPreInvokeDetails);
		return retVal;
				
	}
	
	public void run()
	{
		try
		{
			registrationID = qf.registerForUpdation("Contact");
			setName(getClass().getSimpleName()+"_"+orgId);
			EmpUtil.log(2,"ContactListener:run Contact Queue Registered: Reg ID " + registrationID);
			qf.queuePreInvoke(getPreInvokeDetails(),registrationID);
			
			String className = "com.calvodex.erp.server.datalisteners.ADSyncImple";
			   // Created by reflection, which needs ADSyncImple to have an accessible no-argument
			   // constructor.
			   Class classToInvoke = Class.forName(className.trim());
				ADSyncImple adsyncErp = (ADSyncImple)classToInvoke.newInstance();
		         ADSyncImple imple = adsyncErp;
		  
		    DataObject domainList = DomainUtil.getConfiguredDomain();
	        Criteria c = new Criteria(Column.getColumn("Domains","ORG_ID"),orgId,QueryConstants.EQUAL);
	        Iterator iterator = domainList.getRows("Domains",c);
	        while(iterator.hasNext()){
	            Row r = (Row)iterator.next();
	            
	            Properties domainDetails = new Properties();
	            DomainUtil.getDomainDetails(Long.valueOf(((Long)r.get("DOMAIN_ID")).longValue()),true,domainDetails);

	            DataObject SyncDAO =null;
	   	         // Looks up the stored contact sync result for this domain's default naming
	   	         // context. getRow yields null when none exists.
	   	         Criteria criteria = new Criteria(Column.getColumn("ADSAdSyncResults","BASE_DN"),domainDetails.get("DEFAULT_NAMING_CONTEXT"),QueryConstants.EQUAL);
	   	         criteria = criteria.and(new Criteria(Column.getColumn("ADSAdSyncResults","OBJECT_TYPE"),"contact",QueryConstants.EQUAL));
	   	         SyncDAO = CommonUtil.getPersistence().get("ADSAdSyncResults", criteria);
	   	         Row row = SyncDAO.getRow("ADSAdSyncResults");
	   	         isFullSync = true;
	   	 
	        if(row != null)
			{
	            long lastTime = ((Long)row.get("FULL_REFRESHED_TIME")).longValue();
				// isFullSync is a field, reset above, so a domain with no stored result gets a full sync.
				isFullSync = CommonUtil.isFullSync(lastTime);
			}
			// The listener is attached before synchronizeData so that the sync can call back into
			// this object.
			adsyncErp.updateListener(this,isFullSync);
			if(isFullSync)
			{
				CommonUtil.updatePreInvokeDetails(((Long)r.get("DOMAIN_ID")).longValue(),(Hashtable)this.retVal.get("Contacts"), "Contacts");
			}
			
			
			ADSyncHandler.synchronizeData(domainDetails, new String[]{"contact"},false,isFullSync,false,(ADSyncInterface)imple,0,null);
	            

	        }
		    
		    
   // Polls every 100 ms with no timeout. An exception during sleep is printed and the wait
   // continues.
   while(!qf.isCompleted(registrationID))
     {
     try
    	 {
      
    	 Thread.sleep(100);
     }
   catch(Exception e)
	{
  	
  	 e.printStackTrace();
   }
   }
   qf.queuePostInvoke(registrationID);
   qf.deRegister(registrationID);
   isCompleted = true;
	
		    EmpUtil.log(2,"ContactListener:run Ends");
		}
		
		catch(NativeException ne)
		{
			// A NativeException marks the queue as failed and deregisters it. The generic catch
			// below does the same, but only when registration succeeded.
			qf.queuePostInvoke(registrationID,true);
		    qf.deRegister(registrationID);
		    isCompleted = true;
			ne.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			try
			{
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
			isCompleted = true;
		}
	}
	
	private native void getMailEnabledContacts(String gcName,Properties credentials,NativeListener listener,NativeException exception) ;
	
	/**
	 * On the GC path there is one native call for the whole organisation. Otherwise each domain
	 * uses its valid DC and is skipped when none is found. A SEVERE result for one domain is
	 * logged and replaced by a fresh exception so the next domain still runs. The final check
	 * throws only when the last exception used holds a SEVERE level.
	 */
	public void getMailEnabledContacts() throws Exception
	{
	    NativeException ne = new NativeException();
	    String severity = null;
	    if(isGcDecider.equalsIgnoreCase("true"))
		{
		    EmpUtil.log(2,"ContactListener:run Contact GCBased Collection");
			getMailEnabledContacts(gc,domainCredentials,this,ne);			
		}
		else
		{
		    EmpUtil.log(2,"ContactListener:run Contact Domain Based Collection");
    		DataObject domainList = DomainUtil.getConfiguredDomain();
    		Criteria c = new Criteria(Column.getColumn("Domains","ORG_ID"),orgId,QueryConstants.EQUAL);
    		Iterator iterator = domainList.getRows("Domains",c);
    		while(iterator.hasNext())
    		{
    			Row r = (Row)iterator.next();
    			gc = DataCollectionUtil.getValidDCName((Long)r.get("DOMAIN_ID"));
                if(gc == null) {
                    EmpUtil.log(2,"ContactListener:Domain Based Collection Error - valid DC not found : "+r.get("DOMAIN_ID"));
                    continue;
                }
		        getMailEnabledContacts(gc,domainCredentials,this,ne);
		        severity = ne.getSeverityLevel("ContactGathering");
		    	
		        if(severity !=null && severity.equals("SEVERE"))
			    {
			      EmpUtil.log(2,"ContactListener:Domain Based Collection Error - "+r.get("DOMAIN_ID")+":"+ne);
			      ne = new NativeException();
			    }
    		}
		}
		severity = ne.getSeverityLevel("ContactGathering");
		
		if(severity !=null && severity.equals("SEVERE"))
	    {
		    throw ne;
	    }
	}

	/**
	 * Always returns null, so this listener reports no dependency type.
	 */
	public String getDependencyType() {
		return null;
	}
}
