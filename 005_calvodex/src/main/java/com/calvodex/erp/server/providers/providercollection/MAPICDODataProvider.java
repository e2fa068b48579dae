/*
 * Gathers Exchange mailbox and public-folder data through native MAPI calls for the provider
 * registered as MAPICDO, and records how the MAPI dependency behaved. Each working method reads
 * credentials and IDs from the input Hashtable and resolves profile data (mailbox e-mail, server
 * name, server version, client access servers) through MapiUtil. It then hands either mailbox
 * legacy DNs or public-folder entry IDs to a native gatherer. Mailbox DNs are read from the
 * Mailbox table, either by server or from a comma-separated ID list, and cut into arrays of at
 * most 200 per native call. In the mailbox methods a retry loop reruns each batch while the native
 * error says the message store could not be opened, and each outcome is written as dependency
 * status "0" or "1". Many interface methods are stubs that return false.
 */
package com.calvodex.erp.server.providers.providercollection;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.PowerShellCommand;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.DependencyDBHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.gathering.mapi.MailboxContents;
import com.calvodex.erp.server.gathering.mapi.PublicFolderContents;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.ContentUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;
import com.calvodex.erp.server.util.MapiUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * Declares no fields: all working state lives in locals, the caller's Hashtable and shared
 * singletons such as EmpUtil, DependencyChecker and the persistence layer, so calls do not affect
 * one another through the instance.
 */
public class MAPICDODataProvider extends Provider implements IDataProvider
{
	/**
	 * Gathers native mailbox properties for the managed mailboxes on the server in SERVER_ID
	 * (Long), using SERVER_DN, DOMAIN_NAME, USER_NAME and PASSWORD. CALLBACK_OBJ is passed to the
	 * native gatherer, so gathered data reaches the caller through that listener, not through the
	 * return value. The result is true only if no batch set retVal to false and no exception
	 * reached the outer catch.
	 */
	public boolean getMailboxSize(Hashtable inputParams) 
	{
        boolean retVal = true;
        // Starts true and is only ever set to false, never back to true, so once one batch clears
        // it the profile is also kept after every later batch.
        boolean deleteProfile = true;   
        Long serverID= (Long)inputParams.get("SERVER_ID");
        String serverDN = (String)inputParams.get("SERVER_DN");
        String domainName = (String)inputParams.get("DOMAIN_NAME");
        String userName = (String) inputParams.get("USER_NAME");
        String password = (String) inputParams.get("PASSWORD");
        String profileName = null;
		try {
		    EmpUtil.log(Level.INFO, "MAPICDODataProvider.getMailboxSize method begins::"+serverDN);
            EmpUtil.log(Level.INFO, "MAPICDODataProvider.getMailboxSize method userName::"+userName);
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
            // Keys read from this map are mailboxEmail, serverName, serverVersion and
            // clientAccessServerList; serverVersion is a String parsed here, so a non-numeric
            // value throws NumberFormatException and the outer catch returns false before any
            // batch runs.
            Map<String, Object> mapiProfileData = MapiUtil.getMapiProfileData( domainName, userName, password);
            String mailboxEmail = (String)mapiProfileData.get("mailboxEmail");
            profileName = MapiUtil.getProfileName(mailboxEmail);
            Integer serverVersion = Integer.parseInt((String)mapiProfileData.get("serverVersion"));
            EmpUtil empUtil = EmpUtil.getInstance();            
            // Each element is a String[] of up to 200 legacy DNs; if the server has no matching
            // mailboxes the list is empty, the loop never runs and the method returns true.
            ArrayList dnBatch = getMailboxDNArray(serverID);
            Iterator batchIterator = dnBatch.iterator();
            int batchCount=0;
            while(batchIterator.hasNext()) 
            {
				batchCount++;
				try 
                {
	                String[] mailboxDN = (String[]) batchIterator.next();				
                    // The profile is created at the start of every batch and deleted in the
                    // finally block after it, so each batch works on a newly built profile under
                    // the same name.
                    MapiUtil.createProfile( (String)mapiProfileData.get("serverName"), mailboxEmail, profileName, domainName, userName, password, serverVersion, (List) mapiProfileData.get("clientAccessServerList"), empUtil.getNTServiceInstalledFlag());
                    // Allows up to 20 attempts; every store-open failure sleeps 5000 ms before the
                    // next one, so a batch can wait 20 × 5 s = 100 s before the loop ends with
                    // severity still SEVERE.
                    int retries=20;
                    NativeException ne = null;
                    String severity = null;
                    while(retries!=0)
                    {
                        // A fresh NativeException for each attempt means the severity read below
                        // reflects only this attempt and not an earlier one.
                        ne = new NativeException();
                        MapiUtil.gatherMailboxNativeProperties(serverDN, mailboxDN, (String)mapiProfileData.get("serverName"), mailboxEmail, profileName, domainName, userName, password, serverVersion, empUtil.getNTServiceInstalledFlag(), callBackObject, ne);
                        severity = ne.getSeverityLevel("MAPI");
                        // UNDEFINED is logged as a failure to form the pipe: retrying stops at
                        // once, the profile is kept and the method result becomes false.
                        if(severity!=null && severity.equals("UNDEFINED"))
                        {
                            EmpUtil.log(Level.INFO, "MAPICDODataProvider.getMailboxSize could not form pipe");
                            deleteProfile=false;
                            retVal=false;
                            break;
                        }
                        // Only the exact trio OpenProfileStore / OpenMsgStore / 8004011D, compared
                        // case-insensitively, counts as retryable; any other SEVERE error leaves
                        // the loop on the first attempt, and a null severity leaves it as a clean
                        // run.
                        if(severity!=null && severity.equals("SEVERE"))
                        {
                            Hashtable hash = ne.getCriticalError();
                            String moduleName = (String)hash.get("MODULE_NAME");
                            String apiName = (String)hash.get("API_NAME");
                            String errorCode = (String)hash.get("ERROR_CODE");
                            // the message store could not be opened yet; wait and retry
                            if(moduleName.equalsIgnoreCase("OpenProfileStore") && apiName.equalsIgnoreCase("OpenMsgStore") && errorCode.equalsIgnoreCase("8004011D"))
                            {
                                retries--;
                                Thread.sleep(5000l);
                            }
                            else
                                break;
                        }
                        else if(severity==null)
                            break;
                    }
                    // The organisation ID is looked up from the domain name for each batch and
                    // used as the orgId key in both status updates below.
                    Long orgId = OrgSettingsUtil.getOrgId(domainName);				
                    // Reaching this branch means either a non-retryable severe error or 20
                    // store-open failures in a row; both are recorded as status "1" with the
                    // module, API and error code from the critical error.
                    if(severity!=null && severity.equals("SEVERE"))
                    {
                        Hashtable hash = ne.getCriticalError();
                        String moduleName = (String)hash.get("MODULE_NAME");
                        String apiName = (String)hash.get("API_NAME");
                        String errorCode = (String)hash.get("ERROR_CODE");
                        HashMap<String, String> inputs = new HashMap<String, String>();
						inputs.put("orgId", orgId.toString());
						inputs.put("moduleName", moduleName);
						inputs.put("apiName", apiName);
						inputs.put("errorCode", errorCode);
						inputs.put("status", "1");
						inputs.put("userName", userName);
						inputs.put("domainName", domainName);
						DependencyChecker.getInstance().getHandler("MAPI").updateStatus(inputs);
                        retVal=false;
                    }
                    else 
                    {
                        // Any other outcome is reported as status "0" with the module, API and
                        // error-code entries set to null, through the same MAPI handler.
                        HashMap<String, String> inputs = new HashMap<String, String>();
                        inputs.put("orgId", orgId.toString());
                        inputs.put("moduleName", null);
                        inputs.put("apiName", null);
                        inputs.put("errorCode", null);
                        inputs.put("status", "0");
                        inputs.put("userName", userName);
                        inputs.put("domainName", domainName);
                        DependencyChecker.getInstance().getHandler("MAPI").updateStatus(inputs);
                    }
                    
					
                } 
                catch(NativeException ne) 
                {
                	// Covers a NativeException thrown by createProfile or the gatherer instead of
                	// being recorded in ne; it is still written as status "1" with the error
                	// details.
                	retVal=false;
					Hashtable hash = ne.getCriticalError();
                    String moduleName = (String)hash.get("MODULE_NAME");
                    String apiName = (String)hash.get("API_NAME");
                	String errorCode = (String)hash.get("ERROR_CODE");
                	Long orgId = OrgSettingsUtil.getOrgId(domainName);					
					HashMap<String, String> inputs = new HashMap<String, String>();
					inputs.put("orgId", orgId.toString());
					inputs.put("moduleName", moduleName);
					inputs.put("apiName", apiName);
					inputs.put("errorCode", errorCode);
					inputs.put("status", "1");
					inputs.put("userName", userName);
					inputs.put("domainName", domainName);
					DependencyChecker.getInstance().getHandler("MAPI").updateStatus(inputs);
                        
                    // When the failure came from MAPIInitialize in MAPI_Init or from
                    // MAPIAdminProfiles in CreateProfile, deleteProfile is cleared so the finally
                    // block does not try to delete the profile.
                    if(apiName.equalsIgnoreCase("MAPIInitialize") && moduleName.equalsIgnoreCase("MAPI_Init"))
                    {
                        deleteProfile=false;
                    }
                    if(apiName.equalsIgnoreCase("MAPIAdminProfiles") && moduleName.equalsIgnoreCase("CreateProfile"))
                    {
                        deleteProfile=false;
                    }
                }
                catch (DependencyException e) 
                {
                    // A DependencyException marks failure and keeps the profile, but writes no
                    // dependency status.
                    retVal=false;
                    deleteProfile=false;
                    e.printStackTrace();
                }
                catch (Exception ex)
                {
                    retVal=false;
                    ex.printStackTrace();
                }finally 
                {
                    // Runs after every batch, whatever happened in it; a failure while deleting is
                    // printed and swallowed, so it neither changes retVal nor stops the next
                    // batch.
                    if(deleteProfile)
                    {
                        if(profileName!=null)
                        {
                            try
                            {
                                MapiUtil.deleteProfile(profileName, domainName, userName, password);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Only a failure in the first batch stops the loop. Because retVal is never set
                // back to true, a failure in batch 2 lets batches 3 and later still run, and the
                // method still returns false.
                if(retVal==false && batchCount==1){
                	break;
                }
            }
			EmpUtil.log(Level.INFO, "MAPICDODataProvider.getMailboxSize method ends "+retVal);
		} 
		catch (Exception ex) 
		{
		    // Reached by failures before the loop, such as the profile-data lookup, profile-name
		    // lookup or the server-version parse.
		    retVal=false;
		    ex.printStackTrace();
		}
		return retVal;
	}
	/**
	 * Returns false for every input without reading it, the same value the working methods here
	 * use for an unsuccessful run.
	 */
	public boolean getArchiveMailboxSize(Hashtable data)
	{
		return false;
	}
	/**
	 * Also a constant false; the input Hashtable is not read.
	 */
	public boolean getOrphanMailboxesData(Hashtable inputParams)
	{
		return false;
	}
	/**
	 * Rewrites raw gathered values in place in the given Hashtable. Three independent conversions
	 * run, each only when its key is present: replica strings become server IDs, isIPM becomes a
	 * localised folder type, and a mailbox creation time becomes a formatted text.
	 */
	public void formatData(Hashtable data)
	{
        if(data.get("Replicas")!=null)
        {
            ArrayList<Long> replicaserverlist=new ArrayList<Long>();
            String replicaString = (String) data.get("Replicas");
            // Replicas is a ";"-separated String; each token is trimmed and upper-cased before
            // lookup, so the server DN map is searched with an upper-case key.
            StringTokenizer replicaTokens = new StringTokenizer(replicaString,";");
            Long orgID=(Long)data.get("ORG_ID");
            int count = replicaTokens.countTokens();
            int i=0;
            while(i<count) 
            {
                String replicaServer = replicaTokens.nextToken().trim().toUpperCase();
                // The null check never fails for a token from StringTokenizer, but the isEmpty
                // check skips a token made only of spaces.
                if(replicaServer!=null && !replicaServer.isEmpty())
                {
                    // Keeps the text before the public-store suffix, for example
                    // "/O=X/CN=SRV1/CN=MICROSOFT PUBLIC MDB" becomes "/O=X/CN=SRV1". A token
                    // without that suffix makes indexOf return -1, substring throws
                    // StringIndexOutOfBoundsException and the exception leaves this method.
                    replicaServer = replicaServer.substring(0, replicaServer.indexOf("/CN=MICROSOFT PUBLIC MDB"));
                    ExchangeObjMaps exchObjMap= EmpUtil.getInstance().getExchangeObjMaps(orgID);
                    // The map for ORG_ID is fetched again for every token; a DN that is not in the
                    // map gives null, and that null is still added, so the list has one entry per
                    // non-blank token.
                    Long serverID=(Long)exchObjMap.getServersDNIDMap().get(replicaServer);
                    replicaserverlist.add(serverID);
                }
                i++;
            }
            // Replaces the String value with a List<Long>, so anything reading Replicas after this
            // call gets a list and not the raw text.
            data.put("Replicas", replicaserverlist);
        }
        
        // isIPM must be a Boolean. true selects the IPM folder-type label and false the non-IPM
        // one, both read from the current resource bundle, and the label is stored under
        // folderType.
        if(data.get("isIPM")!=null)
        {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            String folderType = rb.getString("erp.taskScheduling.publicFolderProperties.ipm_folder_type");
            Boolean isIPM = (Boolean)data.get("isIPM");
            if(!isIPM)
                folderType = rb.getString("erp.taskScheduling.publicFolderProperties.non_ipm_folder_type");
            data.put("folderType", folderType); 
        }
        // The conversion runs only when the caller also sets formatData to "true", in any case;
        // msExchWhenMailboxCreated must then be a decimal String or Long.parseLong throws.
        if(data.containsKey("msExchWhenMailboxCreated") && data.get("formatData").toString().equalsIgnoreCase("true") )
        {
            Long creationTime = Long.parseLong((String)data.get("msExchWhenMailboxCreated"));
            // The formatter is pinned to a SimpleTimeZone with offset 0 named GMT, so the stored
            // text is in the form yyyy-MM-dd HH:mm:ss at UTC and not in server local time.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
            // TimeUtil turns the raw long into a Java millisecond time before formatting, and the
            // formatted String replaces the numeric value under the same key.
            Date crD = new Date(TimeUtil.getSystemTimeFromLong(creationTime));
            data.put("msExchWhenMailboxCreated", simpleDateFormat.format(crD));
        }
        
	}
	/**
	 * Gathers public-folder properties in a single pass, with no batching, retry loop or
	 * dependency-status write. A profile is created, the native gatherer reports through
	 * CALLBACK_OBJ, and the finally block removes the profile with deleteProfilePF, the
	 * public-folder variant of the mailbox methods' deleteProfile.
	 */
	public boolean getPublicFolderSize(Hashtable inputParams) 
	{
        boolean retVal = true;
        boolean deleteProfile = true;
        String domainName = (String)inputParams.get("DOMAIN_NAME");
        String userName = (String) inputParams.get("USER_NAME");
        String password = (String) inputParams.get("PASSWORD");
        String profileName=null;
        try 
        {                
            Map<String, Object> mapiProfileData = MapiUtil.getMapiProfileData( domainName, userName, password);
            profileName = MapiUtil.getProfileName((String) mapiProfileData.get("mailboxEmail"));
            Integer serverVersion = Integer.parseInt((String)mapiProfileData.get("serverVersion"));
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
            EmpUtil empUtil = EmpUtil.getInstance();
            MapiUtil.createProfile( (String)mapiProfileData.get("serverName"), (String)mapiProfileData.get("mailboxEmail"), profileName, domainName, userName, password, serverVersion, (List) mapiProfileData.get("clientAccessServerList"), empUtil.getNTServiceInstalledFlag());
            
            NativeException ne = new NativeException();
            MapiUtil.gatherPublicFolderProperties( (String)mapiProfileData.get("serverName"), (String)mapiProfileData.get("mailboxEmail"), profileName, domainName, userName, password, serverVersion, empUtil.getNTServiceInstalledFlag(), callBackObject, ne );
            // Only a SEVERE MAPI severity turns the result false; a null or any other level leaves
            // retVal true.
            if(ne!=null)
            {
                String severity = ne.getSeverityLevel("MAPI");
                if(severity!=null && severity.equals("SEVERE"))
                    retVal = false;
            }
        } 
        catch(NativeException ne) 
        {
        	// Same rule as the mailbox methods: a failure in MAPI initialisation or profile
        	// creation keeps the profile, while any other NativeException still allows deletion.
        	Hashtable hash = ne.getCriticalError();
            String moduleName = (String)hash.get("MODULE_NAME");
            String apiName = (String)hash.get("API_NAME");
        	String errorCode = (String)hash.get("ERROR_CODE");
            retVal = false;
            if(apiName.equalsIgnoreCase("MAPIInitialize") && moduleName.equalsIgnoreCase("MAPI_Init"))
            {
                deleteProfile=false;
            }
            if(apiName.equalsIgnoreCase("MAPIAdminProfiles") && moduleName.equalsIgnoreCase("CreateProfile"))
            {
                deleteProfile=false;
            }    
        }
        catch (DependencyException e) 
        {
            retVal=false;
            deleteProfile=false;
            e.printStackTrace();
        }
        catch (Exception ex)
        {
        	retVal = false;
            ex.printStackTrace();
        }
        finally 
        {
            try
            {
                // profileName stays null when getMapiProfileData or getProfileName failed before
                // it was assigned, and then nothing is deleted.
                if(deleteProfile && profileName!=null)
                    MapiUtil.deleteProfilePF(profileName, domainName,userName, password);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }            
        }
        return retVal;
	}
	/**
	 * Reads the legacy Exchange DNs of the mailboxes on one server and returns them as a list of
	 * String[] batches of at most 200, in the order the persistence layer returns the rows.
	 */
	private ArrayList getMailboxDNArray(Long serverID)
	{
		ArrayList retVal = new ArrayList();
		try {
			EmpUtil.log(Level.INFO, "MAPICDODataProvider.getMailboxDNArray method begins->"+serverID);

			SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
			sq.addSelectColumn(Column.getColumn("Mailbox","MAILBOX_ID"));
			sq.addSelectColumn(Column.getColumn("Mailbox","LEGACY_EXCHANGE_DN"));
			Criteria c = new Criteria(Column.getColumn("Mailbox","SERVER_ID"), serverID, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("Mailbox","MANAGED"), true, QueryConstants.EQUAL));
			// Keeps mailboxes on the given server with MANAGED true whose RECIPIENT_TYPE_DETAILS
			// differs from the given constant or is null. The explicit null test is needed because
			// in SQL a NOT_EQUAL comparison with NULL does not match the row, so those mailboxes
			// would be dropped without it.
			c = c.and(new Criteria(Column.getColumn("Mailbox","RECIPIENT_TYPE_DETAILS"), 549755813888L, QueryConstants.NOT_EQUAL).or(new Criteria(Column.getColumn("Mailbox","RECIPIENT_TYPE_DETAILS"), null, QueryConstants.EQUAL)));
			sq.setCriteria(c);
	  
			DataObject mailboxDO = CommonUtil.getPersistence().get(sq);
			ArrayList<String> mailboxDNArrayList = new ArrayList<String>();
			Iterator<Row> iterator = mailboxDO.getRows("Mailbox");
			while(iterator.hasNext()) 
            {
				Row row = iterator.next();
				mailboxDNArrayList.add((String)row.get("LEGACY_EXCHANGE_DN"));
				// Closes a batch whenever the running list reaches a multiple of 200: 450 rows
				// give batches of 200 and 200, and the last 50 are handled after the loop. The
				// size() != 0 test is always true right after an add.
				if(mailboxDNArrayList.size()!=0 && mailboxDNArrayList.size()%200==0){
					String[] temp = new String[mailboxDNArrayList.size()];
					mailboxDNArrayList.toArray(temp);
					retVal.add(temp);
					mailboxDNArrayList = new ArrayList<String>();
				}
			}   
			// Flushes the remainder; exactly 400 rows leave an empty list here, so no empty array
			// is added.
			if(mailboxDNArrayList.size()!=0){
				String[] temp = new String[mailboxDNArrayList.size()];
				mailboxDNArrayList.toArray(temp);
				retVal.add(temp);
			}
			EmpUtil.log(Level.INFO, "MAPICDODataProvider.getMailboxDNArray method ends ->"+retVal.size());
		} 
		catch (Exception ex) 
		{
			// On an exception the batches built so far are still returned, possibly none, so the
			// caller sees a shorter or empty list and not an error.
			ex.printStackTrace();
		}
		return retVal;
	}
	public Long getProviderID()
	{
		// 0 is returned both when no Providers row is named MAPICDO and when the lookup throws, so
		// callers cannot tell these cases apart.
		Long retVal=0l;
		try
		{
			Criteria c1=new Criteria(Column.getColumn("Providers","PROVIDER_NAME"),"MAPICDO",QueryConstants.EQUAL);
			DataObject dao=CommonUtil.getPersistence().get("Providers",c1);
			Row row=dao.getRow("Providers");
			if(row!=null)
				retVal=(Long)row.get("PROVIDER_ID");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}
	/**
	 * This name must equal the PROVIDER_NAME queried in getProviderID, or that method finds no row
	 * and returns 0.
	 */
	public String getProviderName()
	{
		return "MAPICDO";
	}
	/**
	 * "MAPI" is the same key this class passes to DependencyChecker.getHandler,
	 * DependencyDBHandler.updateStatus and getSeverityLevel.
	 */
	public String getDependencyType()
	{
		return "MAPI";
	}	
	
	/**
	 * Matches a Domains row on either DOMAIN_NETBIOS_NAME or DOMAIN_NAME and returns the NetBIOS
	 * name of the row found; when no row matches, or the lookup throws, the argument comes back
	 * unchanged.
	 */
	private String getNetBiosName(String domainName)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false);
			crit = crit.or(new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
			DataObject dao = CommonUtil.getPersistence().get("Domains", crit);
			Row rw = dao.getRow("Domains");
			if(rw != null)
			{
				domainName = (String) rw.get("DOMAIN_NETBIOS_NAME");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return domainName;
	}	
    /**
     * Constant false; creation times are not gathered by this provider here.
     */
    @Override
    public boolean getCreationTime(Hashtable inputParams)
    {
        return false;
    }
    
   /**
    * Constant false for every type value; neither argument is read.
    */
   public boolean getRoomDetails(Hashtable inputParams, int type)
    {
        return false;
    }    
   /**
    * Constant false; the input is not read.
    */
   @Override
	public boolean getPFAdminPermission(Hashtable inputParams)
	{
		return false;
	}
    @Override
    public boolean getPFClientPermission(Hashtable inputParams)
    {
    	return false;
    }
    /**
     * Constant false, like the other stubs.
     */
    @Override
    public boolean getRoomUsage(Hashtable inputParams) {
        return false;
    }
    @Override
    public boolean getInboxRuleData(Hashtable inputParams) {
        return false;
    }
    /**
     * Gathers unread-mail data with the same per-batch profile, retry, status and cleanup steps as
     * getMailboxSize, but the mailboxes come from the dataSources ID list, and ORG_ID (a Long that
     * must not be null) is passed as text to the native gatherer. Status goes through the static
     * DependencyDBHandler.updateStatus with null as its last argument, and no UNDEFINED case is
     * checked here.
     */
    @Override
    public boolean getUnreadMails(Hashtable inputParams) 
    {
        boolean retVal = true;
        boolean deleteProfile = true;        
        Long orgID= (Long)inputParams.get("ORG_ID");
        String domainName = (String)inputParams.get("DOMAIN_NAME");
        String userName = (String) inputParams.get("USER_NAME");
        String password = (String) inputParams.get("PASSWORD");
        Long serverID = (Long) inputParams.get("SERVER_ID");
        String serverDN = (String) inputParams.get("SERVER_DN");
        String profileName = null; 
        try 
        {
            EmpUtil.log(Level.INFO, "MAPICDODataProvider::getUnreadMails() method Begins...");
            EmpUtil.log(Level.INFO, "MAPICDODataProvider::getUnreadMails() method UserName::"+userName);
            EmpUtil.log(Level.INFO, "MAPICDODataProvider::getUnreadMails() method serverID::"+serverID);
            EmpUtil.log(Level.INFO, "MAPICDODataProvider::getUnreadMails() method serverDN::"+serverDN);
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
            
            Map<String, Object> mapiProfileData = MapiUtil.getMapiProfileData(domainName, userName, password);
            String mailboxEmail = (String)mapiProfileData.get("mailboxEmail");
            profileName = MapiUtil.getProfileName(mailboxEmail);            
            Integer serverVersion = Integer.parseInt((String)mapiProfileData.get("serverVersion"));
            EmpUtil empUtil = EmpUtil.getInstance();
            
            ArrayList<String> mailboxDNArrayList = new ArrayList<String>();
            // dataSources is a comma-separated list of MAILBOX_ID values; it is turned into legacy
            // DNs and then into arrays of at most 200, so an ID list of 250 mailboxes gives two
            // native calls.
            mailboxDNArrayList = getMbxDNfromID((String)inputParams.get("dataSources"));            
            ArrayList mbxArrayListBatch =  getMbxDNBatchArrayFromMap(mailboxDNArrayList);
            Iterator batchIterator = mbxArrayListBatch.iterator();
            int batchCount=0;
            while(batchIterator.hasNext()) 
            {
				batchCount++;
				try 
                {
	                String[] mailboxDN = (String[]) batchIterator.next();				
                    MapiUtil.createProfile( (String)mapiProfileData.get("serverName"), mailboxEmail, profileName, domainName, userName, password, serverVersion, (List) mapiProfileData.get("clientAccessServerList"), empUtil.getNTServiceInstalledFlag());
                    int retries=20;
                    NativeException ne = null;
                    String severity = null;
                    while(retries!=0)
                    {
                        ne = new NativeException();
                        MapiUtil.gatherUnreadMailsNative(serverDN, mailboxDN, (String)mapiProfileData.get("serverName"), mailboxEmail, profileName, domainName, userName, password, serverVersion, empUtil.getNTServiceInstalledFlag(), callBackObject, ne,orgID.toString());
                        severity = ne.getSeverityLevel("MAPI");
                        if(severity!=null && severity.equals("SEVERE"))
                        {
                            Hashtable hash = ne.getCriticalError();
                            String moduleName = (String)hash.get("MODULE_NAME");
                            String apiName = (String)hash.get("API_NAME");
                            String errorCode = (String)hash.get("ERROR_CODE");
                            // Retried with the same rule as getMailboxSize: 20 attempts, a 5000 ms
                            // sleep after each store-open failure, and an immediate exit on any
                            // other severe error or a null severity.
                            if(moduleName.equalsIgnoreCase("OpenProfileStore") && apiName.equalsIgnoreCase("OpenMsgStore") && errorCode.equalsIgnoreCase("8004011D"))
                            {
                                retries--;
                                Thread.sleep(5000l);
                            }
                            else
                                break;
                        }
                        else if(severity==null)
                            break;
                    }
                    if(severity!=null && severity.equals("SEVERE"))
                    {
                        Hashtable hash = ne.getCriticalError();
                        // The critical-error fields are passed positionally: module, API and error
                        // code, then status "1", user and domain.
                        DependencyDBHandler.updateStatus("MAPI",orgID.toString(), (String)hash.get("MODULE_NAME"), (String)hash.get("API_NAME"), (String)hash.get("ERROR_CODE"), "1", userName, domainName, null);
                        retVal=false;
                    }
                    else 
                    {
                        DependencyDBHandler.updateStatus("MAPI",orgID.toString(), null, null, null, "0", userName, domainName, null);
                    }
                } 
                catch(NativeException ne) 
                {
                    retVal=false;
                    Hashtable hash = ne.getCriticalError();
                    String moduleName = (String)hash.get("MODULE_NAME");
                    String apiName = (String)hash.get("API_NAME");
                    DependencyDBHandler.updateStatus("MAPI",orgID.toString(), (String)hash.get("MODULE_NAME"), (String)hash.get("API_NAME"), (String)hash.get("ERROR_CODE"), "1", userName, domainName, null);
                    // Unlike getMailboxSize this is an else-if, but both tests still clear
                    // deleteProfile, so the outcome is the same for each of the two failure
                    // sources.
                    if(apiName.equalsIgnoreCase("MAPIInitialize") && moduleName.equalsIgnoreCase("MAPI_Init"))
                    {
                        deleteProfile=false;
                    }
                    else if(apiName.equalsIgnoreCase("MAPIAdminProfiles") && moduleName.equalsIgnoreCase("CreateProfile"))
                    {
                        deleteProfile=false;
                    }
                }
                catch (DependencyException e) 
                {
                    retVal=false;
                    deleteProfile=false;
                    e.printStackTrace();
                }
                catch (Exception ex)
                {
                    retVal=false;
                    ex.printStackTrace();
                }finally 
                {
                    // The profile built for this batch is removed here unless an earlier failure
                    // cleared deleteProfile; a failed deletion is only printed.
                    if(deleteProfile)
                    {
                        if(profileName!=null)
                        {
                            try
                            {
                                MapiUtil.deleteProfile(profileName, domainName, userName, password);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // As in getMailboxSize, only a failure in the first batch ends the loop early.
                if(retVal==false && batchCount==1){
                	break;
                }
            } 
        	EmpUtil.log(Level.INFO, "MAPICDODataProvider::getUnreadMails() method Ends... "+retVal);
 		} 
 		catch (Exception ex) 
 		{
 		    retVal=false;
 		    ex.printStackTrace();
 		}
 		return retVal;
    }
    /**
     * Cuts a DN list into String[] chunks of at most 200 while keeping order; 201 DNs give one
     * array of 200 and one of 1. An empty list gives an empty result, and an exception, such as a
     * null argument, is printed and leaves whatever was built so far.
     */
    private ArrayList getMbxDNBatchArrayFromMap(ArrayList<String> mbxDNs){
		ArrayList retVal = new ArrayList();
		try{
			EmpUtil.log(Level.INFO,"MAPICDODataProvider::getMbxDNArrayFromMap() method Begins...");
 			ArrayList<String> mailboxDNArrayList = new ArrayList<String>();			
 			Iterator<String> mbxDNIterator = mbxDNs.iterator();
 			while(mbxDNIterator.hasNext()){
 				mailboxDNArrayList.add(mbxDNIterator.next());
				if(mailboxDNArrayList.size()!=0 && mailboxDNArrayList.size()%200==0){
					String[] temp = new String[mailboxDNArrayList.size()];
					mailboxDNArrayList.toArray(temp);
					retVal.add(temp);
					mailboxDNArrayList = new ArrayList<String>();
				}
 			}
 			if(mailboxDNArrayList.size()!=0){
 				String[] temp = new String[mailboxDNArrayList.size()];
 				mailboxDNArrayList.toArray(temp);
 				retVal.add(temp);
 			}
			EmpUtil.log(Level.INFO,"MAPICDODataProvider::getMbxDNArrayFromMap() method Ends -->"+retVal.size());
		} 
		catch (Exception e){
			e.printStackTrace();
		}
		return retVal; 
	}
	/**
	 * Gathers message content for the mailboxes listed in dataSources into a table whose name is
	 * built from CATEGORY_ID and REPORT_CONFIG_ID, applying the keyword filters stored for
	 * INPUT_DATA_ID. No profile is created here; server name, version and client access servers
	 * are handed to MailboxContents instead. ORG_ID, CATEGORY_ID, REPORT_CONFIG_ID and SERVER_ID
	 * must be present, since toString is called on them.
	 */
	@Override
       public boolean getMailboxContent(Hashtable inputParams) 
       {
        boolean retVal = true;
        String orgID= inputParams.get("ORG_ID").toString();
        String domainName = (String)inputParams.get("DOMAIN_NAME");
        String userName = (String) inputParams.get("USER_NAME");
        String password = (String) inputParams.get("PASSWORD");
        String serverDN = (String) inputParams.get("SERVER_DN");
        String catid = inputParams.get("CATEGORY_ID").toString();
        String repconid = inputParams.get("REPORT_CONFIG_ID").toString();
        // For example, CATEGORY_ID 3 and REPORT_CONFIG_ID 17 give the table name
        // "MailboxMessage317".
        String tableName = "MailboxMessage"+catid+repconid;
        Long inputdataid= (Long) inputParams.get("INPUT_DATA_ID");
        	try
        	{
        		EmpUtil.log(Level.INFO, "MAPICDODataProvider::getMailboxContent() method Begins...");
        		String dataSource = (String)inputParams.get("dataSources");       		
                ArrayList<String> mailboxDNArrayList = new ArrayList<String>();
                mailboxDNArrayList = getMbxDNfromID((String)inputParams.get("dataSources"));            
                ArrayList mbxArrayListBatch =  getMbxDNBatchArrayFromMap(mailboxDNArrayList);

        		// START_DATE, END_DATE and FOLDER_ARRAY are optional; a missing key passes null
        		// through unchanged, and FOLDER_ARRAY must be a String[] when present.
        		String startdate = inputParams.get("START_DATE")!=null?(String)inputParams.get("START_DATE"):null;
		        String enddate = inputParams.get("END_DATE")!=null?(String)inputParams.get("END_DATE"):null;
		        String folderArray[]= inputParams.get("FOLDER_ARRAY")!=null?(String[])inputParams.get("FOLDER_ARRAY"):null;

	            // Without ContentKeywords rows for this INPUT_DATA_ID, all five flags stay false,
	            // the keyword Strings stay null and the size limit stays 0.
	            Criteria cr_ck = new Criteria(Column.getColumn("ContentKeywords","INPUT_DATA_ID"),inputdataid,QueryConstants.EQUAL);
	            DataObject get_Filter = CommonUtil.getPersistence().get("ContentKeywords", cr_ck);

	        	String messageSubjectKeywords = null;
		        String messageBodyKeywords = null;
		        String attachmentFileNameKeywords = null;
		        String attachmentFileExtensionKeywords = null;
		        String attachmentFileSizeRelation = null;
		        long attachmentFileSizeKeyword = 0;
		        
	        	boolean messageSubjectKeywordsflag=false;
		        boolean messageBodyKeywordsflag=false;
		        boolean attachmentFileNameKeywordsflag=false;
		        boolean attachmentFileExtensionKeywordsflag=false;
		        boolean attachmentFileSizeKeywordsflag=false;

	            if(get_Filter.size("ContentKeywords") > 0){
		        	// Each filter counts as active only when getFilterKeys returns a non-empty
		        	// String. For subject and body every doubled backslash is collapsed to one
		        	// (the Java literal "\\\\" is two backslash characters); the attachment name
		        	// and extension values are left as they are.
		        	messageSubjectKeywords = ContentUtil.getFilterKeys(get_Filter,"Message Subject").replace("\\\\", "\\");
		        	if(!messageSubjectKeywords.equals("")){
		        		messageSubjectKeywordsflag=true;
		        	}
		        	messageBodyKeywords = ContentUtil.getFilterKeys(get_Filter,"Message Body").replace("\\\\", "\\");
		        	if(!messageBodyKeywords.equals("")){
		        		messageBodyKeywordsflag=true;
		        	}
		        	attachmentFileNameKeywords = ContentUtil.getFilterKeys(get_Filter,"Attachment File Name");
		        	if(!attachmentFileNameKeywords.equals("")){
		        		attachmentFileNameKeywordsflag=true;
		        	}
		        	attachmentFileExtensionKeywords = ContentUtil.getFilterKeys(get_Filter,"Attachment File Extension");
		        	if(!attachmentFileExtensionKeywords.equals("")){
		        		attachmentFileExtensionKeywordsflag=true;
		        	}
		        	Row r = get_Filter.getRow("ContentKeywords",new Criteria(Column.getColumn("ContentKeywords","FILTER_NAME"),"Attachment File Size",QueryConstants.EQUAL));		        	
		        	if(r!=null){
						attachmentFileSizeRelation = (String)r.get("FILTER_RELATION");
						// FILTER_VALUE is multiplied by 1024 × 1024, so "5" becomes 5242880 bytes.
						// A non-numeric value throws NumberFormatException and the outer catch
						// returns false before any mailbox is read.
						attachmentFileSizeKeyword = Long.parseLong((String)r.get("FILTER_VALUE"))*1024*1024;
						attachmentFileSizeKeywordsflag=true;
		        	}
		        }

                String serverName = "";
                String mailboxEmail = "";
                EmpUtil empUtil = EmpUtil.getInstance();
                boolean serviceInstalledFlag = empUtil.getNTServiceInstalledFlag();                
                Map<String, Object> mapiProfileData = MapiUtil.getMapiProfileData( domainName, userName, password);
                mailboxEmail = (String)mapiProfileData.get("mailboxEmail");
                serverName = (String)mapiProfileData.get("serverName");                
                int serverVersion = Integer.parseInt((String)mapiProfileData.get("serverVersion"));                
	            List<String> clientAccessServers = (List<String>) mapiProfileData.get("clientAccessServerList");
           
       	        NativeException ne = null;       	        
       	        String severity = null;      
       	        // Every batch runs; there is no early stop after a first-batch failure. retVal is
       	        // assigned in both status branches, so after batches that fail, then succeed, the
       	        // method returns true from the last one.
       	        Iterator batchIterator = mbxArrayListBatch.iterator();
       	        while(batchIterator.hasNext()){
	                String[] mailboxUserDNs = (String[])batchIterator.next();
	                int retries=20;
       	        	severity = null;
	                // Up to 20 attempts per batch with 5000 ms between store-open failures; any
	                // other severity ends the loop at once, because the else branch also covers
	                // null.
	                while(retries!=0) {
						ne = new NativeException();	 				
						// The two trailing booleans are false, false here; getAgeOfMessage passes
						// true, false and getMailRespTime passes false, true, so these two
						// arguments select the gathering mode. dataSource is also passed as the
						// raw ID text.
						MailboxContents.gatherMailboxContents(serverDN, mailboxUserDNs, serverName, mailboxEmail, domainName, userName, password, serverVersion, clientAccessServers, serviceInstalledFlag, messageSubjectKeywordsflag, messageSubjectKeywords, messageBodyKeywordsflag, messageBodyKeywords, attachmentFileNameKeywordsflag, attachmentFileNameKeywords, attachmentFileExtensionKeywordsflag, attachmentFileExtensionKeywords, attachmentFileSizeKeywordsflag, attachmentFileSizeRelation, attachmentFileSizeKeyword, orgID, tableName,startdate,enddate,folderArray,dataSource,false,false);					
						severity = ne.getSeverityLevel("MAPI");
						if(severity!=null && severity.equals("SEVERE")){
							Hashtable hash = ne.getCriticalError();
							String moduleName = (String)hash.get("MODULE_NAME");
							String apiName = (String)hash.get("API_NAME");
							String errorCode = (String)hash.get("ERROR_CODE");
							if(moduleName.equalsIgnoreCase("OpenProfileStore") && apiName.equalsIgnoreCase("OpenMsgStore") && errorCode.equalsIgnoreCase("8004011D")){
								retries--;
								Thread.sleep(5000l);
							}else{
								break;
							}
						}else{
							break;
						}
	                }
					// Status rows here carry SERVER_ID as text in the last argument, which the
					// getUnreadMails updates leave null.
					if(severity!=null && severity.equals("SEVERE")){
						Hashtable hash = ne.getCriticalError();
						DependencyDBHandler.updateStatus("MAPI", orgID, (String)hash.get("MODULE_NAME"), (String)hash.get("API_NAME"), (String)hash.get("ERROR_CODE"), "1", userName, domainName,inputParams.get("SERVER_ID").toString());
						retVal = false;
					}else{
						DependencyDBHandler.updateStatus("MAPI", orgID, null, null, null, "0", userName, domainName,inputParams.get("SERVER_ID").toString());
						retVal = true;
					}
		        }
				EmpUtil.log(Level.INFO, "MAPICDODataProvider::getMailboxContent() method Ends...");
			}catch(Exception ex)
			{
				ex.printStackTrace();
				retVal = false;
			}
		return retVal;
       }
	/**
	 * Same batch, retry and status steps as getMailboxContent, but without keyword filters, dates
	 * or a folder list, and the rows go to a table named "MailboxFolder" followed by CATEGORY_ID
	 * and REPORT_CONFIG_ID.
	 */
	@Override
     public boolean getMailboxFolder(Hashtable inputParams)
     {
      boolean retVal = true;
      String orgID= inputParams.get("ORG_ID").toString();
      String domainName = (String)inputParams.get("DOMAIN_NAME");
      String userName = (String) inputParams.get("USER_NAME");
      String password = (String) inputParams.get("PASSWORD");
      String serverDN = (String) inputParams.get("SERVER_DN");
      String catid = inputParams.get("CATEGORY_ID").toString();
      String repconid = inputParams.get("REPORT_CONFIG_ID").toString();
      String tableName = "MailboxFolder"+catid+repconid;
      	try
      	{
      		EmpUtil.log(Level.INFO, "MAPICDODataProvider::getMailboxFolder() method Begins...");
      		String dataSource = (String)inputParams.get("dataSources");     		
            ArrayList<String> mailboxDNArrayList = new ArrayList<String>();
            mailboxDNArrayList = getMbxDNfromID((String)inputParams.get("dataSources"));             
            ArrayList mbxArrayListBatch =  getMbxDNBatchArrayFromMap(mailboxDNArrayList);

              String serverName = "";
              String mailboxEmail = "";
              EmpUtil empUtil = EmpUtil.getInstance();
              boolean serviceInstalledFlag = empUtil.getNTServiceInstalledFlag();                
  
              Map<String, Object> mapiProfileData = MapiUtil.getMapiProfileData( domainName, userName, password);
              mailboxEmail = (String)mapiProfileData.get("mailboxEmail");
              serverName = (String)mapiProfileData.get("serverName");                
              int serverVersion = Integer.parseInt((String)mapiProfileData.get("serverVersion"));                
	          List<String> clientAccessServers = (List<String>) mapiProfileData.get("clientAccessServerList");
	      
	      		NativeException ne = null;
	      		String severity = null;      
	            Iterator batchIterator = mbxArrayListBatch.iterator();            
	            while(batchIterator.hasNext()){
	            	String[] mailboxUserDNs = (String[])batchIterator.next();
	            	int retries=20;
	            	severity = null;    		
	            		while(retries!=0) {
	             	    	ne = new NativeException();	 	
	             	    	// All five filter flags are false, with empty keyword Strings and a 0
	             	    	// size limit, so no content filtering is requested; dates and folders
	             	    	// are null.
	             	    	MailboxContents.gatherMailboxContents(serverDN, mailboxUserDNs, serverName, mailboxEmail, domainName, userName, password, serverVersion, clientAccessServers, serviceInstalledFlag, false, "" , false , "", false, "", false, "", false, "", 0l , orgID, tableName, null, null,null,dataSource,false,false);	      		
	             	    	severity = ne.getSeverityLevel("MAPI");
	            			if(severity!=null && severity.equals("SEVERE")){
	            				Hashtable hash = ne.getCriticalError();
	            				String moduleName = (String)hash.get("MODULE_NAME");
	            				String apiName = (String)hash.get("API_NAME");
	            				String errorCode = (String)hash.get("ERROR_CODE");
	            				if(moduleName.equalsIgnoreCase("OpenProfileStore") && apiName.equalsIgnoreCase("OpenMsgStore") && errorCode.equalsIgnoreCase("8004011D")){
	            					retries--;
	            					Thread.sleep(5000l);
	            				}
	            				else{
	            					break;
	            				}
	            			}
	            		else if(severity==null){
	            			break;
	            			}
	            	    }
	            	    // As in getMailboxContent, retVal is reassigned for every batch, so the
	            	    // returned value follows the last batch processed.
	            	    if(severity!=null && severity.equals("SEVERE")){
	            	    	Hashtable hash = ne.getCriticalError();
	            	    	DependencyDBHandler.updateStatus("MAPI", orgID, (String)hash.get("MODULE_NAME"), (String)hash.get("API_NAME"), (String)hash.get("ERROR_CODE"), "1", userName, domainName,inputParams.get("SERVER_ID").toString());
	            	    	retVal = false;
	            	    }else{
	            	    	DependencyDBHandler.updateStatus("MAPI", orgID, null, null, null, "0", userName, domainName,inputParams.get("SERVER_ID").toString());
	            	    	retVal = true;
	            	    	}
	            	}
	            	EmpUtil.log(Level.INFO, "MAPICDODataProvider::getMailboxFolder() method Ends...");
				}catch(Exception ex)
				{
					ex.printStackTrace();
			          retVal = false;
				}
		return retVal;
     }	
	/**
	 * Turns a comma-separated list of MAILBOX_ID values into their legacy Exchange DNs through a
	 * prepared statement. The result order follows the database, since the IN query has no ORDER
	 * BY, and the list holds only the DNs read before any failure.
	 */
	private ArrayList getMbxDNfromID(String mailboxIDs){
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		ArrayList<String> mbxDNs =  new ArrayList<String>();
		try{
			EmpUtil.log(Level.INFO, "MAPICDODataProvider::getMbxDNfromID() method Begins ...");
			// the comma-separated mailbox IDs are bound as numeric parameters instead of being concatenated into the query
			String[] ids = mailboxIDs.split(",");
			// Builds one placeholder per token: "12, 15,20" gives "?,?,?" and then binds 12, 15
			// and 20 after trimming.
			StringBuilder placeholders = new StringBuilder();
			for(int i=0;i<ids.length;i++){
				placeholders.append(i==0 ? "?" : ",?");
			}
	        conn = RelationalAPI.getInstance().getConnection();
	        stmt = conn.prepareStatement("SELECT LEGACY_EXCHANGE_DN FROM Mailbox WHERE MAILBOX_ID IN("+ placeholders+ ")");
	        for(int i=0;i<ids.length;i++){
	        	// A blank or non-numeric token, such as one from a trailing comma, throws
	        	// NumberFormatException before the query runs, so the catch leaves the list empty;
	        	// a null argument fails on split the same way.
	        	stmt.setLong(i+1, Long.parseLong(ids[i].trim()));
	        }
	        rs = stmt.executeQuery();	        
	        while(rs.next()){
	        	mbxDNs.add(rs.getString(1));
	        }
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
				// Runs on both paths and receives whichever of the result set, statement and
				// connection were opened, so some may still be null.
				DBUtil.safeClose(rs, stmt, conn);
			   }
		return mbxDNs;
	}
	/**
	 * Gathers message content from the public folders whose entry IDs are in ENTRY_ID_LIST, an
	 * ArrayList<String>, into a table named "PublicFolderMessage" followed by CATEGORY_ID and
	 * REPORT_CONFIG_ID. Keyword filters are built as in getMailboxContent; there is no retry loop
	 * or dependency status, and the result is true unless an exception is thrown.
	 */
	@Override
     public boolean getPublicFolderContent(Hashtable inputParams)
     {
     	String domainName = (String)inputParams.get("DOMAIN_NAME");
         String userName = (String) inputParams.get("USER_NAME");
         String password = (String) inputParams.get("PASSWORD");
         String catid = inputParams.get("CATEGORY_ID").toString();
         String repconid = inputParams.get("REPORT_CONFIG_ID").toString();
         String tableName = "PublicFolderMessage"+catid+repconid;
         Long inputdataid= (Long) inputParams.get("INPUT_DATA_ID");
         	try
         	{
         		EmpUtil.log(Level.INFO, "MAPICDODataProvider::getPublicFolderContent() method Begins...");         		
         		ArrayList<String> pfarraylist = (ArrayList<String>)inputParams.get("ENTRY_ID_LIST");
                // The list is copied into a String[] because the native gatherer takes an array; a
                // missing key makes this line throw and the method return false.
                String pfList[]= pfarraylist.toArray(new String[pfarraylist.size()]);  
                String startdate = inputParams.get("START_DATE")!=null?(String)inputParams.get("START_DATE"):null;
            	String enddate = inputParams.get("END_DATE")!=null?(String)inputParams.get("END_DATE"):null;    
         		
	             Criteria cr_ck = new Criteria(Column.getColumn("ContentKeywords","INPUT_DATA_ID"),inputdataid,QueryConstants.EQUAL);
	             DataObject get_Filter = CommonUtil.getPersistence().get("ContentKeywords", cr_ck);

	         	String messageSubjectKeywords = null;
	 	        String messageBodyKeywords = null;
	 	        String attachmentFileNameKeywords = null;
	 	        String attachmentFileExtensionKeywords = null;
	 	        String attachmentFileSizeRelation = null;
	 	        long attachmentFileSizeKeyword = 0;
		        
	         	boolean messageSubjectKeywordsflag=false;
	 	        boolean messageBodyKeywordsflag=false;
	 	        boolean attachmentFileNameKeywordsflag=false;
	 	        boolean attachmentFileExtensionKeywordsflag=false;
	 	        boolean attachmentFileSizeKeywordsflag=false;

	             if(get_Filter.size("ContentKeywords") > 0){
		        	messageSubjectKeywords = ContentUtil.getFilterKeys(get_Filter,"Message Subject").replace("\\\\", "\\");
		        	if(!messageSubjectKeywords.equals("")){
		        		messageSubjectKeywordsflag=true;
		        	}
		        	messageBodyKeywords = ContentUtil.getFilterKeys(get_Filter,"Message Body").replace("\\\\", "\\");
		        	if(!messageBodyKeywords.equals("")){
		        		messageBodyKeywordsflag=true;
		        	}
		        	attachmentFileNameKeywords = ContentUtil.getFilterKeys(get_Filter,"Attachment File Name");
		        	if(!attachmentFileNameKeywords.equals("")){
		        		attachmentFileNameKeywordsflag=true;
		        	}
		        	attachmentFileExtensionKeywords = ContentUtil.getFilterKeys(get_Filter,"Attachment File Extension");
		        	if(!attachmentFileExtensionKeywords.equals("")){
		        		attachmentFileExtensionKeywordsflag=true;
		        	}
		        	Row r = get_Filter.getRow("ContentKeywords",new Criteria(Column.getColumn("ContentKeywords","FILTER_NAME"),"Attachment File Size",QueryConstants.EQUAL));		        	
		        	if(r!=null){
						attachmentFileSizeRelation = (String)r.get("FILTER_RELATION");
						// Same megabyte-to-byte step as for mailboxes: "2" becomes 2 × 1024 × 1024
						// = 2097152.
						attachmentFileSizeKeyword = Long.parseLong((String)r.get("FILTER_VALUE"))*1024*1024;
						attachmentFileSizeKeywordsflag=true;
		        	}
		        }

	             String serverName = "";
	             String mailboxEmail = "";
	             EmpUtil empUtil = EmpUtil.getInstance();
	             boolean serviceInstalledFlag = empUtil.getNTServiceInstalledFlag();                
	 
	             Map<String, Object> mapiProfileData = MapiUtil.getMapiProfileData( domainName, userName, password);
	             mailboxEmail = (String)mapiProfileData.get("mailboxEmail");
	             serverName = (String)mapiProfileData.get("serverName");                
	             int serverVersion = Integer.parseInt((String)mapiProfileData.get("serverVersion"));                
		         List<String> clientAccessServers = (List<String>) mapiProfileData.get("clientAccessServerList");
		         
		         PublicFolderContents pfcontent =new PublicFolderContents();	         
		         // Runs once for all listed folders and takes no NativeException argument, so only
		         // a thrown exception can make this method return false.
		         pfcontent.gatherPublicFolderContents(pfList, serverName, mailboxEmail, domainName, userName, password, serverVersion, clientAccessServers, serviceInstalledFlag, messageSubjectKeywordsflag, messageSubjectKeywords, messageBodyKeywordsflag, messageBodyKeywords, attachmentFileNameKeywordsflag, attachmentFileNameKeywords, attachmentFileExtensionKeywordsflag, attachmentFileExtensionKeywords, attachmentFileSizeKeywordsflag, attachmentFileSizeRelation, attachmentFileSizeKeyword, tableName,startdate,enddate);
		         EmpUtil.log(Level.INFO, "MAPICDODataProvider::getPublicFolderContent() method Ends...");
				}catch(Exception ex)
				{
						ex.printStackTrace();
						return false;
				}
				return true;
     }   
	
	/**
	 * Constant false; auto-reply settings are not gathered here.
	 */
	@Override
	public boolean getMailboxAutoReply(Hashtable inputParams) 
	{
		return false;
	}
	/**
	 * Constant false; the input is not read.
	 */
	@Override
	public boolean getMailboxPermission(Hashtable inputParams) 
	{
		return false;
	}
	/**
	 * Gathers message-age data for the mailboxes in dataSources into a table named "AgeOfMessage"
	 * followed by CATEGORY_ID and REPORT_CONFIG_ID. START_DATE, END_DATE and FOLDER_ARRAY are
	 * passed through, and the same 20-attempt retry and per-batch status write as
	 * getMailboxContent are used.
	 */
	@Override
	public boolean getAgeOfMessage(Hashtable inputParams) 
	{
		boolean retVal = true;
		try
		{
			EmpUtil.log(Level.INFO, "MAPICDODataProvider::getAgeOfMessage() method Begins...");
			String orgID= inputParams.get("ORG_ID").toString();
			String domainName = (String)inputParams.get("DOMAIN_NAME");
			String userName = (String) inputParams.get("USER_NAME");
			String password = (String) inputParams.get("PASSWORD");
			String serverDN = (String) inputParams.get("SERVER_DN");
			String catid = inputParams.get("CATEGORY_ID").toString();
			String repconid = inputParams.get("REPORT_CONFIG_ID").toString();
			// Here the input keys are read inside the try, so a missing ORG_ID, CATEGORY_ID or
			// REPORT_CONFIG_ID returns false instead of throwing out of the method.
			String tableName = "AgeOfMessage"+catid+repconid;
        	String startdate = inputParams.get("START_DATE")!=null?(String)inputParams.get("START_DATE"):null;
        	String enddate = inputParams.get("END_DATE")!=null?(String)inputParams.get("END_DATE"):null;
        	String folderArray[]= inputParams.get("FOLDER_ARRAY")!=null?(String[])inputParams.get("FOLDER_ARRAY"):null;

        	String dataSources = (String)inputParams.get("dataSources");
            ArrayList<String> mailboxDNArrayList = new ArrayList<String>();
            mailboxDNArrayList = getMbxDNfromID(dataSources);            
            ArrayList mbxArrayListBatch =  getMbxDNBatchArrayFromMap(mailboxDNArrayList);

            String serverName = "";
            String mailboxEmail = "";
            EmpUtil empUtil = EmpUtil.getInstance();
            boolean serviceInstalledFlag = empUtil.getNTServiceInstalledFlag();                

            Map<String, Object> mapiProfileData = MapiUtil.getMapiProfileData( domainName, userName, password);
            mailboxEmail = (String)mapiProfileData.get("mailboxEmail");
            serverName = (String)mapiProfileData.get("serverName");                
            int serverVersion = Integer.parseInt((String)mapiProfileData.get("serverVersion"));                
    	    List<String> clientAccessServers = (List<String>) mapiProfileData.get("clientAccessServerList");
    	    
    	    NativeException ne = null;
    	    String severity = null;      
    	    int batchCount=0;
    	    Iterator batchIterator = mbxArrayListBatch.iterator();
    	    while(batchIterator.hasNext()){
    		    batchCount++;
    	    	String[] mailboxUserDNs = (String[])batchIterator.next();
    	    	int retries=20;
    	    	severity = null;
    	    	while(retries!=0) {
    	    		ne = new NativeException();
    	    		// Content filters are switched off with false flags and empty Strings; the
    	    		// trailing true, false pair selects the age-of-message mode.
    	    		MailboxContents.gatherMailboxContents(serverDN, mailboxUserDNs, serverName, mailboxEmail, domainName, userName, password, serverVersion, clientAccessServers, serviceInstalledFlag, false, "" , false , "", false, "", false, "", false, "", 0l , orgID, tableName, startdate, enddate,folderArray,dataSources,true,false);
    	    		severity = ne.getSeverityLevel("MAPI");
    	    		if(severity!=null && severity.equals("SEVERE")){
    	    			Hashtable hash = ne.getCriticalError();
    	    			String moduleName = (String)hash.get("MODULE_NAME");
    	    			String apiName = (String)hash.get("API_NAME");
    	    			String errorCode = (String)hash.get("ERROR_CODE");
    	    			if(moduleName.equalsIgnoreCase("OpenProfileStore") && apiName.equalsIgnoreCase("OpenMsgStore") && errorCode.equalsIgnoreCase("8004011D")){
    	    				retries--;
    	    				Thread.sleep(5000l);
    	    			}
    	    			else{
    	    				break;
    	    			}
    	    		}
    	    	    else if(severity==null){
    	    		    break;
    	    		}
    	    	} 
    	    	// batchCount is counted but does not stop the loop, so every batch is gathered and
    	    	// the last status branch sets retVal.
    	    	if(severity!=null && severity.equals("SEVERE")){
    	    		Hashtable hash = ne.getCriticalError();
    	    		DependencyDBHandler.updateStatus("MAPI", orgID, (String)hash.get("MODULE_NAME"), (String)hash.get("API_NAME"), (String)hash.get("ERROR_CODE"), "1", userName, domainName,inputParams.get("SERVER_ID").toString());
    	    		retVal = false;
    	    	}else{
    	    		DependencyDBHandler.updateStatus("MAPI", orgID, null, null, null, "0", userName, domainName,inputParams.get("SERVER_ID").toString());
    	    		retVal = true;
    	    	} 
    	    }
    		EmpUtil.log(Level.INFO, "MAPICDODataProvider::getAgeOfMessage() method Ends...");
		}
		catch(Exception ex)
		{
				ex.printStackTrace();
				return false;
		}
		return retVal;
	}
	/**
	 * Constant false; message volume is not gathered by this provider.
	 */
	@Override
	public boolean getVolume(Hashtable inputParams) 
	{
		return false;
	}
	/**
	 * Gathers mail response-time data for the mailboxes in dataSources into a table named
	 * "MailResponseTime" followed by CATEGORY_ID and REPORT_CONFIG_ID, with no dates, folders or
	 * keyword filters. The batching, 20-attempt retry and per-batch dependency status follow
	 * getMailboxFolder.
	 */
	@Override
	public boolean getMailRespTime(Hashtable inputParams) 
	{
		boolean retVal = true;
		String orgID= inputParams.get("ORG_ID").toString();
	    String domainName = (String)inputParams.get("DOMAIN_NAME");
	    String userName = (String) inputParams.get("USER_NAME");
	    String password = (String) inputParams.get("PASSWORD");
	    String serverDN = (String) inputParams.get("SERVER_DN");
	    String catid = inputParams.get("CATEGORY_ID").toString();
	    String repconid = inputParams.get("REPORT_CONFIG_ID").toString();
	    String tableName = "MailResponseTime"+catid+repconid;
	    Long inputdataid= (Long) inputParams.get("INPUT_DATA_ID");
	    	try
	    	{
	    		EmpUtil.log(Level.INFO, "MAPICDODataProvider::getMailRespTime() method Begins...");
	    		
	    		String dataSources = (String)inputParams.get("dataSources");
	            ArrayList<String> mailboxDNArrayList = new ArrayList<String>();
	            mailboxDNArrayList = getMbxDNfromID(dataSources);            
	            ArrayList mbxArrayListBatch =  getMbxDNBatchArrayFromMap(mailboxDNArrayList);

	          	String serverName = "";
	          	String mailboxEmail = "";
	          	EmpUtil empUtil = EmpUtil.getInstance();
	          	boolean serviceInstalledFlag = empUtil.getNTServiceInstalledFlag();                

	            Map<String, Object> mapiProfileData = MapiUtil.getMapiProfileData( domainName, userName, password);
	            mailboxEmail = (String)mapiProfileData.get("mailboxEmail");
	            serverName = (String)mapiProfileData.get("serverName");                
	            int serverVersion = Integer.parseInt((String)mapiProfileData.get("serverVersion"));                
    		    List<String> clientAccessServers = (List<String>) mapiProfileData.get("clientAccessServerList");
    		    // Always true; it fills the last parameter of gatherMailboxContents, which is the
    		    // one flag that differs from the getMailboxFolder call.
    		    boolean mailRespTimeFlag =true;
    		    NativeException ne = null;
	            String severity = null; 
	            Iterator batchIterator = mbxArrayListBatch.iterator();
	            while(batchIterator.hasNext()){
       	        	String[] mailboxUserDNs = (String[])batchIterator.next();
       	        	int retries=20;
       	        	severity = null;
       	        	while(retries!=0) {
       	        		ne = new NativeException();	 				
       	        		MailboxContents.gatherMailboxContents(serverDN, mailboxUserDNs, serverName, mailboxEmail, domainName, userName, password, serverVersion, clientAccessServers, serviceInstalledFlag, false, "" , false , "", false, "", false, "", false, "", 0l , orgID, tableName, null, null,null,dataSources,false,mailRespTimeFlag);					
       	        		severity = ne.getSeverityLevel("MAPI");
       	        		if(severity!=null && severity.equals("SEVERE")){
       	        			Hashtable hash = ne.getCriticalError();
       	        			String moduleName = (String)hash.get("MODULE_NAME");
       	        			String apiName = (String)hash.get("API_NAME");
       	        			String errorCode = (String)hash.get("ERROR_CODE");
       	        			// Retried only for the store-open failure; each retry costs 5000 ms,
       	        			// and after 20 the severity stays SEVERE and the batch is recorded as
       	        			// status "1".
       	        			if(moduleName.equalsIgnoreCase("OpenProfileStore") && apiName.equalsIgnoreCase("OpenMsgStore") && errorCode.equalsIgnoreCase("8004011D")){
       	        				retries--;
       	        				Thread.sleep(5000l);
       	        			}else{
       	        				break;
       	        			}
       	        		}else if(severity==null){
       	        				break;
       	        			}
       	        	}
       				// The status row includes SERVER_ID as text; an input without SERVER_ID throws
       				// here and the catch returns false.
       				if(severity!=null && severity.equals("SEVERE")){
       					Hashtable hash = ne.getCriticalError();
       					DependencyDBHandler.updateStatus("MAPI", orgID, (String)hash.get("MODULE_NAME"), (String)hash.get("API_NAME"), (String)hash.get("ERROR_CODE"), "1", userName, domainName, inputParams.get("SERVER_ID").toString());
       					retVal = false;
       				}else{
       					DependencyDBHandler.updateStatus("MAPI", orgID, null, null, null, "0", userName, domainName,inputParams.get("SERVER_ID").toString());
       					retVal = true;
       				}
       		    }
	            EmpUtil.log(Level.INFO, "MAPICDODataProvider::getMailRespTime() method Ends...");
			}catch(Exception ex)
			{
				ex.printStackTrace();
				return false;
			}
			return retVal;
	}
	/**
	 * Constant false; folder permissions are not gathered here.
	 */
	@Override
	public boolean getMailboxFolderPermission(Hashtable inputParams) 
	{
		return false;
	}
	/**
	 * Constant false; the PowerShell command argument is not used.
	 */
	@Override
	public boolean getCpuUsage(PowerShellCommand cmd) {
		return false;
	}
}
