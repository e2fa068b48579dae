/*
 * Static helpers over the persistence layer for PowerShell-based collection from Exchange servers.
 * They read and update PowerShellServer rows (schedule, org, status, error code, admin flag,
 * configured flag), Mailbox and ADUsers rows, and the single PSDependency row that caches
 * PowerShell and .NET probe results. Some paths reach beyond the database. enable/disable by
 * server id also edit the input lists of in-memory monitors through changeInputValues.
 * configureBypassAuditing first applies the bypass flag in the directory through updateBoolean and
 * then writes it back only for the names the directory call returns. Many methods catch every
 * exception, print it and return a default such as null, "", 0, false or an empty JSON object, so
 * callers cannot tell a failure from no data. Overloads taking gatheringType repeat their twins
 * but log through EmpUtil.logging and pass the type on to the probes.
 */
package com.calvodex.erp.server.datacollection.powershell.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.Category;
import com.calvodex.erp.server.datacollection.eventlog.configuration.Configurator;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.monitor.NewMonitor;
import com.calvodex.erp.server.monitor.monitoring.MonitoringManager;
import com.calvodex.erp.server.powershell.PowerShellUtil;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class PowerShellServerDBHandler {
	    
	    
	     /**
	      * Returns the PowerShellServer rows whose SERVER_ID matches; an unknown id gives an empty
	      * DataObject, which getScheduleID and getPowerShellServerOrgID test with isEmpty.
	      * Persistence exceptions propagate to the caller.
	      */
	     public static DataObject getPSServerDAO(Long serverID) throws Exception {
	         DataObject auditServerDAO = null;
	         Criteria serverIDCriteria = new Criteria(Column.getColumn("PowerShellServer", "SERVER_ID"),serverID,QueryConstants.EQUAL);
	         auditServerDAO = CommonUtil.getPersistence().get("PowerShellServer", serverIDCriteria);
	        return auditServerDAO;
	     }
	     
	     //retrieves PowerShell server's dataObject based on scheduleId
	         
		 public static DataObject getAuditServerDAO(Long scheduleId) throws Exception {
        	   // Same lookup as getPSServerDAO but keyed on SCHEDULE_ID, the reverse of
        	   // getScheduleID; exceptions propagate.
        	   DataObject auditServerDAO = null;
        	   Criteria scheduleIDCriteria = new Criteria(Column.getColumn("PowerShellServer", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
        	   auditServerDAO = CommonUtil.getPersistence().get("PowerShellServer", scheduleIDCriteria);
        	  return auditServerDAO;
           }
	         
	         /**
	          * Returns null when the server has no PowerShellServer row; if several rows share the
	          * id, only the first one's SCHEDULE_ID is used.
	          */
	         public static Long getScheduleID(Long serverID) throws Exception{
	         DataObject dataObj=getPSServerDAO(serverID);
		      Long retVal=null;
		      if(!dataObj.isEmpty()){
		           Row serverRow = dataObj.getFirstRow("PowerShellServer");
		           retVal=(Long) serverRow.get("SCHEDULE_ID");
		      }
		      return retVal;
	         }
	         
	      /**
	       * Only non-deleted mailboxes of the server are loaded. A failed query returns null
	       * rather than an empty DataObject, so callers must handle both.
	       */
	      public static DataObject getMailboxDO(Long serverId){
		          DataObject mbxDAO=null;
			  try{
				    Criteria serverIDCriteria = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"),serverId,QueryConstants.EQUAL);
				    serverIDCriteria = serverIDCriteria.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false,QueryConstants.EQUAL));				    				
				    mbxDAO = CommonUtil.getPersistence().get("Mailbox", serverIDCriteria);	    
			  }catch(Exception e){e.printStackTrace();}
			  return mbxDAO;
		}
	        
		  /**
		   * Resets STATUS to null on every PowerShellServer row that is exactly "Processing"; rows
		   * with a null or any other status are left alone.
		   */
		  public static void updateProcessingStatusAsNULL(){
		     try{
			  EmpUtil.log(Level.FINE,"Powershell updateProcessingStatusAsNULL method starts");
			  // A null criteria loads every PowerShellServer row, across all orgs.
			  DataObject eventLogServer = CommonUtil.getPersistence().get("PowerShellServer",(Criteria)null);
			  Iterator<Row> iterator = eventLogServer.getRows("PowerShellServer");
			  while(iterator.hasNext()){
				Row row = iterator.next();
               Object status = row.get("STATUS");
				 if(status != null){
				    // The comparison is exact and case-sensitive, so "processing" would not be
				    // cleared.
				    if(!status.toString().equals("Processing")){
				       continue;
				     }
                  EmpUtil.log(Level.FINE,"updateProcessingStatusAsNULL method" + status);
                  row.set("STATUS",null);
				  // updateRow only marks the row as changed in the DataObject; nothing reaches the
				  // database until the single update call after the loop.
				  eventLogServer.updateRow(row);
				}else
				 continue;
			  }
			  // One update writes all rows marked inside the loop; if the loop throws first, none
			  // of the earlier changes are saved.
			  CommonUtil.getPersistence().update(eventLogServer);
			  EmpUtil.log(Level.FINE,"PowerSHell updateProcessingStatusAsNULL method ends");
	      }  catch(Exception ex){
		    ex.printStackTrace();
		  }
	    }
                
		  
		 /**
		  * Starts from true, so a failed lookup reports the org as already configured; only a
		  * query that succeeds and returns no rows gives false.
		  */
		 public static boolean isAlreadyConfigured(Long orgID){
		      boolean retVal = true;
		      try{
		        Criteria orgIDCri = new Criteria(Column.getColumn("PowerShellServer", "ORG_ID"), orgID, QueryConstants.EQUAL);
			    DataObject elsDataObject = CommonUtil.getPersistence().get("PowerShellServer",orgIDCri);	   
			    if(elsDataObject.isEmpty()){
			         retVal = false;
			   }
			}catch(Exception ex){
			 ex.printStackTrace();
		     }
		   return retVal;
	    }
		  
	  /**
	   * Joins Mailbox to PowerShellMailbox with an inner join, so mailboxes without a
	   * PowerShellMailbox row are dropped. The caller's criteria is then ANDed with DELETED=false,
	   * AUDIT_LOGGING_STATUS=true and MANAGED=true. A null criteria makes the first and() throw a
	   * NullPointerException, which is caught, and the method returns null.
	   */
	  public static DataObject getMailboxInformation(Criteria criteria){
       DataObject dao=null;
       try{
        Table table = Table.getTable("Mailbox"); 
        SelectQuery sq = new SelectQueryImpl(table);
        sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
        sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"));
        sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_UPN"));
        sq.addSelectColumn(Column.getColumn("PowerShellMailbox", "MAILBOX_ID"));
        sq.addSelectColumn(Column.getColumn("PowerShellMailbox", "COLLECTION_TIME"));
		sq.addSelectColumn(Column.getColumn("PowerShellMailbox", "LAST_IDENTITY"));
        sq.addSelectColumn(Column.getColumn("PowerShellMailbox", "ORG_ID"));

        Criteria c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"),Column.getColumn("PowerShellMailbox", "MAILBOX_ID"),QueryConstants.EQUAL);
        Join join1 = new Join("Mailbox", "PowerShellMailbox",c, Join.INNER_JOIN);
        sq.addJoin(join1);
        criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "DELETED"),false,QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "AUDIT_LOGGING_STATUS"),true,QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"),true,QueryConstants.EQUAL));
        sq.setCriteria(criteria);
        dao = CommonUtil.getPersistence().get(sq);
         }catch(Exception e){e.printStackTrace();}
      return dao;}
		
			  
			    /**
			     * Unlike getScheduleID, a missing server yields 0L rather than null, so callers
			     * test for 0.
			     */
			    public static Long getPowerShellServerOrgID(Long serverID) throws Exception{
			       Long retVal = 0L;
			       DataObject auditServerDAO=getPSServerDAO(serverID);
			       if(!auditServerDAO.isEmpty()){
			       Row eLServerRow = auditServerDAO.getFirstRow("PowerShellServer");
			       retVal = (Long)eLServerRow.get("ORG_ID");        
			      }
			    return retVal;
		      }
             
			 
		/**
		 * Sets ADMIN_STATUS true for one server and then adds it back to the matching monitors'
		 * inputs. The database update comes first, so if it throws, the monitors are not touched.
		 */
		public static void enable(Long serverID){
			try{
			  EmpUtil.log(Level.INFO,"PowerShellServerDBHandler.enable serverID= "+ serverID);
			  UpdateQuery updateQuery = new UpdateQueryImpl("PowerShellServer");
	          updateQuery.setUpdateColumn("ADMIN_STATUS", true);
	          updateQuery.setCriteria(new Criteria(Column.getColumn("PowerShellServer", "SERVER_ID"), serverID,QueryConstants.EQUAL)); 
	          CommonUtil.getPersistence().update(updateQuery);
        	  changeInputValues(serverID,true);
        	  EmpUtil.log(Level.INFO,"PowerShellServerDBHandler.enable ends..");
        }catch(Exception ex){
        ex.printStackTrace();
       }
       
  }
    
      /**
       * With a null crit no criteria is set, so ADMIN_STATUS becomes true on every
       * PowerShellServer row. Unlike the id overload, monitor inputs are not changed.
       */
      public static void enable(Criteria crit){
	     try{
		   EmpUtil.log(Level.INFO,"PowerShellServerDBHandler.disable starts");
		   UpdateQuery updateQuery = new UpdateQueryImpl("PowerShellServer");
		   updateQuery.setUpdateColumn("ADMIN_STATUS", true);
		   if ( crit != null )   {
			updateQuery.setCriteria(crit);
	         }

		CommonUtil.getPersistence().update(updateQuery);
        EmpUtil.log(Level.INFO,"PowerShellServerDBHandler.disable ends..");
       
	  }catch(Exception ex){
	   ex.printStackTrace();
	 }
	   
   }
   
    
		    /**
		     * Mirror of enable(Long): clears ADMIN_STATUS, then removes the server and its private
		     * stores from the matching monitors' inputs.
		     */
		    public static void disable(Long serverID){
	     try{
		   EmpUtil.log(Level.INFO,"PowerShellServerDBHandler.disable starts");
		   UpdateQuery updateQuery = new UpdateQueryImpl("PowerShellServer");
		   updateQuery.setUpdateColumn("ADMIN_STATUS", false);
		   updateQuery.setCriteria(new Criteria(Column.getColumn("PowerShellServer", "SERVER_ID"), serverID,QueryConstants.EQUAL)); 
		   CommonUtil.getPersistence().update(updateQuery);
		   changeInputValues(serverID, false);
        EmpUtil.log(Level.INFO,"PowerShellServerDBHandler.disable ends..");
       
	  }catch(Exception ex){
	   ex.printStackTrace();
	 }
	   
   }
   
    

      /**
       * A null crit updates every PowerShellServer row to ADMIN_STATUS false; monitor inputs are
       * not changed here.
       */
      public static void disable(Criteria crit){
	     try{
		   EmpUtil.log(Level.INFO,"PowerShellServerDBHandler.disable starts");
		   UpdateQuery updateQuery = new UpdateQueryImpl("PowerShellServer");
		   updateQuery.setUpdateColumn("ADMIN_STATUS", false);
		   if ( crit != null )   {
			updateQuery.setCriteria(crit);
	         }

		CommonUtil.getPersistence().update(updateQuery);
        EmpUtil.log(Level.INFO,"PowerShellServerDBHandler.disable ends..");
       
	  }catch(Exception ex){
	   ex.printStackTrace();
	 }
	   
   }
      
      
    /**
     * Starts from PowerShellServer and left-joins Servers, but the WHERE clause tests
     * Servers.ORG_ID, DELETED and ADMIN_ENABLED. Under SQL null comparison, a PowerShellServer row
     * with no matching Servers row fails those tests and is not returned. Selecting "*" brings
     * back columns of both tables.
     */
    public static DataObject getExchangeServers(Long orgID) throws Exception{
                 EmpUtil.log(Level.INFO,"getExchangeServers begins...");
                 Criteria orgIDCriteria = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID,QueryConstants.EQUAL);
                 Criteria serversJoinCriteria = new Criteria(Column.getColumn("Servers","SERVER_ID"),Column.getColumn("PowerShellServer", "SERVER_ID"),QueryConstants.EQUAL);
                 Join serversJoin = new Join("PowerShellServer","Servers",serversJoinCriteria,Join.LEFT_JOIN);
                 SelectQuery auditServerSQ = new SelectQueryImpl(Table.getTable("PowerShellServer"));
			     auditServerSQ.addJoin(serversJoin);
			     auditServerSQ.addSelectColumn(Column.getColumn(null, "*"));
			     orgIDCriteria = orgIDCriteria.and(new Criteria(Column.getColumn("Servers", "DELETED"),false,QueryConstants.EQUAL));
			     orgIDCriteria = orgIDCriteria.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"),true,QueryConstants.EQUAL));
			     auditServerSQ.setCriteria(orgIDCriteria);
	         DataObject eventLogServerDAO = CommonUtil.getPersistence().get(auditServerSQ);
	        
	         
	    return eventLogServerDAO;
     }
      
      
      
   
    
	/**
	 * Lists the org's non-deleted Servers rows that have no PowerShellServer row yet, whose
	 * version is above 14.0 and which have the Mailbox role. The result is a JSON object mapping
	 * SERVER_ID to SERVER_NAME.
	 */
	public static JSONObject getNewExchangeServer(Long orgID){
		Map<String,String> newServers = new HashMap<String,String>();
		try{
			EmpUtil.log(Level.INFO,"PowerShellServerDBHandler.getNewExchangeServer method starts..." + orgID);
			// Every PowerShellServer row, from any org, is collected, so a server configured
			// anywhere is excluded by the NOT_IN below.
			DataObject evtServer = CommonUtil.getPersistence().get("PowerShellServer",(Criteria)null);
			Iterator<Row> evtServerIterator = evtServer.getRows("PowerShellServer");
			ArrayList<String> serverIDList = new ArrayList<String>();
			while(evtServerIterator.hasNext()){
				Row serverRow = evtServerIterator.next();
				serverIDList.add(serverRow.get("SERVER_ID").toString());
			}
			Criteria serverIDcri = new Criteria(Column.getColumn("Servers", "SERVER_ID"),serverIDList.toArray(),QueryConstants.NOT_IN);
			Criteria orgIDCri = new Criteria(Column.getColumn("Servers", "ORG_ID"),orgID,QueryConstants.EQUAL);
			Criteria deletedCri = new Criteria(Column.getColumn("Servers", "DELETED"),false,QueryConstants.EQUAL);
			DataObject server = CommonUtil.getPersistence().get("Servers",serverIDcri.and(orgIDCri).and(deletedCri));
			Iterator<Row> serversIterator = server.getRows("Servers");
			while(serversIterator.hasNext()){
				Row serverRow = serversIterator.next();
				Integer serverRole = (Integer)serverRow.get("SERVER_ROLE");
				String serverVersion = (String)serverRow.get("SERVER_VERSION");
				// SERVER_VERSION is parsed as a float: "15.1" passes the test below and "14.0"
				// does not. A non-numeric or null version throws here; the catch ends the loop,
				// and the servers already collected are still returned.
				float serverVerNumb = new Float(serverVersion);
				if(serverVerNumb > 14.0){
			            // No gatheringType is passed to the role check from this overload.
			            if ( ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox , serverVersion, null) )	{
				           newServers.put(serverRow.get("SERVER_ID").toString(), serverRow.get("SERVER_NAME").toString());
					}
				}
			}
			EmpUtil.log(Level.INFO,"PowerShellServerDBHandler.getNewExchangeServer method ends..."+newServers.size());
		}catch(Exception ex){
			ex.printStackTrace();
		}
		JSONObject retVal = new JSONObject(newServers);
		return retVal;
	}

	  /**
	   * Returns "" when the server has no row, when ERROR_CODE is null, or when the query fails,
	   * so an empty string does not distinguish these cases.
	   */
	  public static String getErrorCode(Long serverId){
		  String retVal="";
		 try{
			EmpUtil.log(Level.INFO,"PowerShellServerDBHandler.getErrorCode begins....");
			Criteria getErrorCodeCrit = new Criteria(Column.getColumn("PowerShellServer", "SERVER_ID"),serverId,QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("PowerShellServer",getErrorCodeCrit);
			Row row = dobj.getRow("PowerShellServer");
			if(row!=null){
			String value = (String) row.get("ERROR_CODE");
			if(value!=null){
				retVal = value;
			      }
		    }
		EmpUtil.log(Level.INFO,"PowerShellServerDBHandler.getErrorCode ends. retVal = " + retVal);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		return retVal;
	    }

	    
	    /**
	     * Also returns false when getCount fails. The <=0 test treats a negative count as not
	     * configured too.
	     */
	    public static boolean isConfigured(Long serverID){
	        try{
	              if(CommonUtil.getCount("PowerShellServer", (new Criteria(Column.getColumn("PowerShellServer", "SERVER_ID"), serverID, QueryConstants.EQUAL)))<=0){
	                     return false;
	                    }else{
	                     return true;
	                    }
	                }catch(Exception exception){
	                  exception.printStackTrace();
	                   }
	                return false;
	                }
	    
	    
	    /**
	     * True only when the org has at least one PowerShellServer row; zero rows or an exception
	     * give false.
	     */
	    public static Boolean show2K13Tab(Long orgID)
	  	{
	  		try 
	  		{
	  			int count = CommonUtil.getCount("PowerShellServer", new Criteria(Column.getColumn("PowerShellServer", "ORG_ID"), orgID, QueryConstants.EQUAL));
	  			if(count > 0)
	  			{
	  				return true;
	  			}
	  		}
	  		catch (Exception exception) 
	  		{
	  			exception.printStackTrace();
	  		}
	  		return false;
	  	}

	  /**
	   * Filters on DELETED, SERVER_ID and AUDIT_LOGGING_STATUS only; MANAGED is not part of the
	   * criteria. selectedIDs and selectedValues are filled in step, so index i of each refers to
	   * the same mailbox. On failure the returned object may lack both keys.
	   */
	  public static JSONObject getManagedMailboxs(Long serverID){
    	JSONObject json = new JSONObject();
    	JSONArray selectedIDs = new JSONArray();
    	JSONArray selectedValues = new JSONArray();
    	try{
           Criteria mbxCriteria = new Criteria(Column.getColumn("Mailbox", "DELETED"),false,QueryConstants.EQUAL);
        	mbxCriteria = mbxCriteria.and(new Criteria(Column.getColumn("Mailbox", "SERVER_ID"),serverID,QueryConstants.EQUAL));
        	mbxCriteria = mbxCriteria.and(new Criteria(Column.getColumn("Mailbox", "AUDIT_LOGGING_STATUS"),true,QueryConstants.EQUAL));
        	DataObject mailboxDO=CommonUtil.getPersistence().get("Mailbox", mbxCriteria);
        	Iterator<Row> itr=mailboxDO.getRows("Mailbox");
        	while(itr.hasNext()){
        		Row mailboxRow=itr.next();
        		selectedIDs.put(mailboxRow.get("MAILBOX_ID"));
        		selectedValues.put(mailboxRow.get("MAILBOX_DISPLAY_NAME"));
        	}
        	json.put("selectedIDs",selectedIDs);
        	json.put("selectedValues",selectedValues);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return json;
	}
	    
    
    /**
     * No ORG_ID filter, so bypassed users of every org are listed. The Long overload below behaves
     * the same when passed null.
     */
    public static JSONObject getBypassConfiguredUsers(){
    	JSONObject json = new JSONObject();
    	JSONArray selectedIDs = new JSONArray();
    	JSONArray selectedValues = new JSONArray();
    	try{
        	Criteria userCriteria = new Criteria(Column.getColumn("ADUsers", "DELETED"),false,QueryConstants.EQUAL);
        	userCriteria = userCriteria.and(new Criteria(Column.getColumn("ADUsers", "BYPASS_AUDITING"),true,QueryConstants.EQUAL));
        	DataObject userDO=CommonUtil.getPersistence().get("ADUsers", userCriteria);
        	Iterator<Row> itr=userDO.getRows("ADUsers");
        	while(itr.hasNext()){
        		Row userRow=itr.next();
        		selectedIDs.put(userRow.get("ADUSER_ID"));
        		selectedValues.put(userRow.get("NAME"));
        	}
        	json.put("selectedIDs",selectedIDs);
        	json.put("selectedValues",selectedValues);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return json;
	}

    
    /**
     * Converts the interval to whole minutes; for example 2 hours and 15 minutes gives 2*60+15 =
     * 135, saved with UNIT_OF_TIME "Minutes" on the server's schedule. getEventFetchInterval
     * splits 135 back into 2 and 15. A null hours or minutes throws on unboxing and is caught.
     * With no server row nothing is changed.
     */
    public static void saveTime(Long hours,Long minutes,Long serverID){
		try {
			Criteria serveridCriteria = new Criteria(Column.getColumn("PowerShellServer", "SERVER_ID"),serverID,QueryConstants.EQUAL);
			DataObject elsDAO = CommonUtil.getPersistence().get("PowerShellServer", serveridCriteria);
			Row row = elsDAO.getRow("PowerShellServer");
			Long timePeriod=(hours*60)+minutes;
			if(row!=null)
			{
				HashMap schedulerPropsMap=new HashMap();
				schedulerPropsMap.put("SCHEDULE_ID",(Long)row.get("SCHEDULE_ID"));
				schedulerPropsMap.put("TIME_PERIOD",timePeriod);
				schedulerPropsMap.put("UNIT_OF_TIME","Minutes");
				ScheduleUtil.updatePeriodicScheduler(schedulerPropsMap);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
    
    
       /**
        * Uses the same filters as configuredMailboxCount in getConfiguredExchangeServers.
        * Exceptions from getCount are not caught here.
        */
       public static int getConfiguredMailboxCount(Long serverId){
        Criteria mbxCriteria = new Criteria(Column.getColumn("Mailbox", "DELETED"),false,QueryConstants.EQUAL);
        mbxCriteria = mbxCriteria.and(new Criteria(Column.getColumn("Mailbox", "SERVER_ID"),serverId,QueryConstants.EQUAL));
        mbxCriteria = mbxCriteria.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, QueryConstants.EQUAL));
        mbxCriteria = mbxCriteria.and(new Criteria(Column.getColumn("Mailbox","AUDIT_LOGGING_STATUS"), true, QueryConstants.EQUAL));
        return CommonUtil.getCount("Mailbox", mbxCriteria);
	}
    
    
    /**
     * params is a JSON object whose keys are the ADUSER_IDs that should bypass auditing; the
     * values are ignored. Example: keys {"5","7"} while users 3 and 5 are bypassed. User 3 is
     * cleared, user 7 is set, and user 5 is left alone, so only changed users go to the directory.
     * A null or empty params clears the flag for every bypassed user of the org.
     */
    public static JSONObject configureBypassAuditing(String params,Long orgID){
		JSONObject json = new JSONObject();
		Criteria c = new Criteria(Column.getColumn("ADUsers", "DELETED"),false,QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("ADUsers", "ORG_ID"),orgID,QueryConstants.EQUAL));
		try{
			if(params!=null && !"".equals(params))
			{
				json = new JSONObject(params);
				String[] mailboxId = new String[json.length()];
				int i=0;
				Iterator it = json.keys();		
				while(it.hasNext()){
					// The array is sized from json.length(), so it holds exactly the key count;
					// the values are user ids despite the variable's name.
					mailboxId[i++]=(String) it.next();
				}
				Criteria unSelectedListCrit = new Criteria(Column.getColumn("ADUsers", "BYPASS_AUDITING"),true,QueryConstants.EQUAL);
				unSelectedListCrit = unSelectedListCrit.and(new Criteria(Column.getColumn("ADUsers", "ADUSER_ID"),mailboxId,QueryConstants.NOT_IN));
				Criteria selectedListCrit = new Criteria(Column.getColumn("ADUsers", "BYPASS_AUDITING"),false,QueryConstants.EQUAL);
				selectedListCrit = selectedListCrit.and(new Criteria(Column.getColumn("ADUsers", "ADUSER_ID"),mailboxId,QueryConstants.IN));
				DataObject elsDAO = CommonUtil.getPersistence().get("ADUsers", c.and(unSelectedListCrit));
				// updateBoolean catches its own exceptions, so a failure while clearing does not
				// stop the set step below, and "status":"Success" is still added.
				updateBoolean(elsDAO,false,"BYPASS_AUDITING","ADUsers",orgID);

				elsDAO = CommonUtil.getPersistence().get("ADUsers", c.and(selectedListCrit));
				updateBoolean(elsDAO,true,"BYPASS_AUDITING","ADUsers",orgID);
				
				// The returned object is the parsed params plus "status"; on the empty-params path
				// an empty object is returned with no status key.
				json.put("status", "Success");
			}
			else{
				Criteria emptyListCrit = new Criteria(Column.getColumn("ADUsers", "BYPASS_AUDITING"),true,QueryConstants.EQUAL);
				DataObject elsDAO = CommonUtil.getPersistence().get("ADUsers", c.and(emptyListCrit));
				updateBoolean(elsDAO,false,"BYPASS_AUDITING","ADUsers",orgID);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return json;		
	}
    
    /**
     * Collects DISTINGUISHED_NAME from the given rows and does nothing when there are none. It
     * reads the org's global catalog and credentials, and asks setUsersLogging to apply flag to
     * those names. Only the names that call returns get columnName set to flag in tableName, so a
     * name the directory call leaves out keeps its old value. The update criteria matches on
     * DISTINGUISHED_NAME alone.
     */
    public static void updateBoolean(DataObject dobj,Boolean flag,String columnName,String tableName,Long orgID){
		try{	
			Iterator<Row> rows=dobj.getRows(tableName);
			ArrayList<String>  dnArray = new ArrayList<String>();
			while(rows.hasNext()){
				Row row=rows.next();
				dnArray.add((String)row.get("DISTINGUISHED_NAME"));
			}
			if(dnArray.size()!=0){
				NativeException ne = new NativeException();
				Criteria crit = new Criteria(Column.getColumn("Organizations", "ORG_ID"),orgID,QueryConstants.EQUAL);
				DataObject obj = CommonUtil.getPersistence().get("Organizations", crit);
				Row orgRow = obj.getRow("Organizations");
				// Only the first Organizations row for orgID is used; a missing org throws on
				// orgRow and is caught, leaving the table unchanged.
				String gc = (String)orgRow.get("GLOBAL_CATALOG");
		
				Properties domainCred = DefaultGatheringUtil.getDomainCredentials((Long)orgRow.get("CREDENTIAL_ID"));
		
				String[] mbxSend = dnArray.toArray(new String[dnArray.size()]);
				ArrayList<String> dnArr = DefaultGatheringUtil.setUsersLogging(gc,domainCred,mbxSend,flag,ne);				
				String[] mbxRcvd = dnArr.toArray(new String[dnArr.size()]);
				UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
				Criteria updCrit = new Criteria(Column.getColumn(tableName,"DISTINGUISHED_NAME"),mbxRcvd,QueryConstants.IN);
				updateQuery.setCriteria(updCrit);
				updateQuery.setUpdateColumn(columnName,flag);
				CommonUtil.getPersistence().update(updateQuery);
			}
		}catch(Exception e){e.printStackTrace();}
	
	}   
    
    
    /**
     * PSDependency holds one row that caches the result. Once the flag is stored, it is
     * returned without probing again. Only updatePowerShellInstalled probes again.
     */
    public static boolean isPowerShellInstalled(){
    	boolean isPwrInstalled = false;
    	 try{					  
        	  DataObject obj = CommonUtil.getPersistence().get("PSDependency", (Criteria)null);
        	  Row depRow = obj.getRow("PSDependency");
        	  if(depRow!=null){
        	   // A stored null means the flag was never set, so the version is probed now.
        	   Boolean value = (Boolean) depRow.get("IS_PS_INSTALLED");
        	   if(value==null){
        	    // The probed value is returned but not written to the row, so while
        	    // IS_PS_INSTALLED stays null, every call probes again.
        	    value = PowerShellUtil.getPowerShellVersion().floatValue()>=2.0;
        	   }
        	   isPwrInstalled=value;
        	  }else{
        	   // The new row sets IS_PS_INSTALLED only when the version is 2.0 or higher; below
        	   // that the column stays unset rather than false. IS_DOTNET_INSTALLED is also unset
        	   // in this row.
        	   depRow = new Row("PSDependency");
        	   if(PowerShellUtil.getPowerShellVersion().floatValue()>=2.0){
        	    depRow.set("IS_PS_INSTALLED", true);
        	    isPwrInstalled=true;
        	   }
        	   obj.addRow(depRow);
        	   CommonUtil.getPersistence().add(obj);
        	  }
        	  EmpUtil.log(Level.INFO,"Powershell Inatlled : " + isPwrInstalled);
        }catch(Exception e){e.printStackTrace();}
      return isPwrInstalled;
    }
    
    
    /**
     * Overwrites IS_PS_INSTALLED with a fresh probe, true or false. When no PSDependency row
     * exists it inserts nothing and returns false, so an is...Installed call must have created the
     * row first.
     */
    public static boolean updatePowerShellInstalled(){
    	 boolean retVal = false;
    	 try{					  
        	  DataObject obj = CommonUtil.getPersistence().get("PSDependency", (Criteria)null);
        	  Row depRow = obj.getRow("PSDependency");
        	  if(depRow!=null){
                if(PowerShellUtil.getPowerShellVersion().floatValue()>=2.0){
                depRow.set("IS_PS_INSTALLED", true);
                retVal = true;
                }
                else{
                 depRow.set("IS_PS_INSTALLED", false);
                }
        	    obj.updateRow(depRow);
        	    CommonUtil.getPersistence().update(obj);
        	 }
        	EmpUtil.log(Level.FINE,"Powershell Installed updated : ");
        }catch(Exception e){e.printStackTrace();}
      return retVal;
    }
    
    /**
     * Same caching pattern as isPowerShellInstalled, on IS_DOTNET_INSTALLED and using
     * Configurator.isDotNetInstalled as the probe. A null column is probed on each call without
     * being stored. A missing row is inserted with the flag set only when the probe says true.
     */
    public static boolean isDotNetInstalled(){
    	boolean isnetInstalled = false;
    	 try{					  
        	  DataObject obj = CommonUtil.getPersistence().get("PSDependency", (Criteria)null);
        	  Row depRow = obj.getRow("PSDependency");
        	  if(depRow!=null){
        	   Boolean value = (Boolean) depRow.get("IS_DOTNET_INSTALLED");
        	   if(value==null){
        	    value = Configurator.isDotNetInstalled();
        	   }
        	   isnetInstalled=value;
        	  }else{
        	   depRow = new Row("PSDependency");
        	   if(Configurator.isDotNetInstalled()){
        	    depRow.set("IS_DOTNET_INSTALLED", true);
        	    isnetInstalled=true;
        	   }
        	   obj.addRow(depRow);
        	   CommonUtil.getPersistence().add(obj);
        	  }
        	  EmpUtil.log(Level.INFO,"DotNet Inatlled : " + isnetInstalled);
        }catch(Exception e){e.printStackTrace();}
      return isnetInstalled;
    }
    
    
    
    /**
     * Re-probes .NET and stores true or false. It only updates an existing PSDependency row and
     * never inserts one, so with no row it returns false.
     */
    public static boolean updateDotNetInstalled(){
    	 boolean retVal = false;
    	 try{					  
        	  DataObject obj = CommonUtil.getPersistence().get("PSDependency", (Criteria)null);
        	  Row depRow = obj.getRow("PSDependency");
        	  if(depRow!=null){
                if(Configurator.isDotNetInstalled()){
                depRow.set("IS_DOTNET_INSTALLED", true);
                retVal = true;
                }
                else{
                 depRow.set("IS_DOTNET_INSTALLED", false);
                }
        	    obj.updateRow(depRow);
        	    CommonUtil.getPersistence().update(obj);
        	 }
        	EmpUtil.log(Level.INFO,"DotNet Inatlled updated: ");
        }catch(Exception e){e.printStackTrace();}
      return retVal;
    }
    

	 /**
	  * Counts the org's non-deleted users flagged BYPASS_AUDITING; getUsersCount drops the flag
	  * filter, so the pair gives bypassed against total users.
	  */
	 public static int getBypassUsersCount(Long orgId){
		Criteria crit = new Criteria(Column.getColumn("ADUsers", "BYPASS_AUDITING"), true, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("ADUsers","ORG_ID"),orgId,QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("ADUsers", "DELETED"), false, QueryConstants.EQUAL));
		return CommonUtil.getCount("ADUsers", crit);
	}
	 
	public static int getUsersCount(Long orgId){
		Criteria crit = new Criteria(Column.getColumn("ADUsers","ORG_ID"),orgId,QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("ADUsers", "DELETED"), false, QueryConstants.EQUAL));
		return CommonUtil.getCount("ADUsers", crit);
 	}
	
	/**
	 * The DataObject argument is not read; the name comes from EmpUtil's id-to-name map for the
	 * org. An id missing from that map yields null, and a non-Long serverID throws
	 * ClassCastException.
	 */
	private static String getServerName(DataObject exchangeServerDAO,Object serverID,Long orgID) throws DataAccessException{
        Map<Long,String> serverIDNameMap = EmpUtil.getInstance().getExchangeObjMaps(orgID).getServersIDNameMap();
		return((String)serverIDNameMap.get((Long)serverID));
    }
	
	/**
	 * Adds EVENT_FETCH_INTERVAL_TEXT, _HOURS and _MINUTES from the Periodic row of the schedule. A
	 * null scheduleId or a missing Periodic row leaves the table unchanged.
	 */
	public static void getEventFetchInterval(Hashtable<String, Object> esHashTable,Object scheduleId)throws DataAccessException{ 
	  if(scheduleId==null){
		 return;
	   }
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		Criteria periodicCri = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
		DataObject periodicDAO = CommonUtil.getPersistence().get("Periodic", periodicCri);
		Row periodicRow = periodicDAO.getFirstRow("Periodic"); 
		if(periodicRow != null)
		{
			Long timePeriod = (Long)periodicRow.get("TIME_PERIOD");
			// TIME_PERIOD is treated as minutes, as saveTime stores it. For example 135 gives
			// hours 2 and minutes 15, and 45 gives hours 0 and minutes 45.
			Long hours = timePeriod/60;
			Long minutes = timePeriod%60;
			StringBuilder eventFetchIntervalText = new StringBuilder(rb.getString("erp.audit.serverconfiguration.tab.domaincontroller_eventfetchinterval_every_text"));
			eventFetchIntervalText.append(" ");
			// The hours part is left out when zero, so 45 renders as the "every" text, 45 and the
			// minutes text. Minutes are always appended, even when zero: 120 renders as 2 hours 0
			// minutes.
			if(hours != 0L)
			{
				eventFetchIntervalText.append(hours);
				eventFetchIntervalText.append(" ");
				eventFetchIntervalText.append(rb.getString("erp.audit.serverconfiguration.tab.domaincontroller_eventfetchinterval_hours_text"));
				eventFetchIntervalText.append(" ");
			}
			eventFetchIntervalText.append(minutes);
			eventFetchIntervalText.append(" ");
			eventFetchIntervalText.append(rb.getString("erp.audit.serverconfiguration.tab.domaincontroller_eventfetchinterval_min_text"));
			esHashTable.put("EVENT_FETCH_INTERVAL_TEXT",eventFetchIntervalText.toString());
			esHashTable.put("EVENT_FETCH_INTERVAL_HOURS",hours);
			esHashTable.put("EVENT_FETCH_INTERVAL_MINUTES",minutes);
		}
	}
	
		 
	/**
	 * Builds one Hashtable per server returned by getExchangeServers. Each holds its name, mailbox
	 * counts, admin status, fetch interval and optional status fields. It then keeps the rows that
	 * match filterColumn/filterValue. An exception anywhere ends the loop and returns the rows
	 * added so far.
	 */
	public static ArrayList<Hashtable<String,Object>> getConfiguredExchangeServers(Long orgID ,String filterColumn, String filterValue){
		ArrayList<Hashtable<String,Object>> retVal = new ArrayList<Hashtable<String,Object>>();
		try{
			EmpUtil.log(Level.INFO,"PS::getConfiguredExchangeServers begins...");
			DataObject eventLogServerDAO = getExchangeServers(orgID);
			Iterator<Row> eventLogServerIterator = eventLogServerDAO.getRows("PowerShellServer");
			while(eventLogServerIterator.hasNext()){
				Hashtable<String,Object> esHashTable = new Hashtable<String,Object>();
				Row esRow = eventLogServerIterator.next();
				esHashTable.put("SERVER_ID",esRow.get("SERVER_ID"));
				esHashTable.put("SERVER_NAME",getServerName(eventLogServerDAO,esRow.get("SERVER_ID"),orgID));
				Criteria c = new Criteria(Column.getColumn("Mailbox","DELETED"),false,QueryConstants.EQUAL);
				c = c.and(new Criteria(Column.getColumn("Mailbox","SERVER_ID"),esHashTable.get("SERVER_ID"),QueryConstants.EQUAL));
				c = c.and(new Criteria(Column.getColumn("Mailbox","MANAGED"),true,QueryConstants.EQUAL));
				// mailboxCount counts non-deleted managed mailboxes on the server.
				esHashTable.put("mailboxCount", CommonUtil.getCount("Mailbox", c));
				// c is extended rather than rebuilt, so configuredMailboxCount is the subset of
				// mailboxCount that also has audit logging on.
				c = c.and(new Criteria(Column.getColumn("Mailbox","AUDIT_LOGGING_STATUS"),true,QueryConstants.EQUAL));
				int configuredMailboxCount = CommonUtil.getCount("Mailbox",c);
				// A count of -1 is shown as 0.
				if(configuredMailboxCount == -1){
				     esHashTable.put("configuredMailboxCount", 0);	
					}
					else
					esHashTable.put("configuredMailboxCount", configuredMailboxCount);
					esHashTable.put("ADMIN_STATUS",esRow.get("ADMIN_STATUS"));
					getEventFetchInterval(esHashTable,esRow.get("SCHEDULE_ID"));
				// Hashtable rejects null values, so STATUS, ERROR_CODE and LAST_READ_TIME are only
				// added when the column is non-null.
				if(esRow.get("STATUS")!=null){
					esHashTable.put("STATUS",esRow.get("STATUS"));
				}
					if(esRow.get("ERROR_CODE")!=null){
					esHashTable.put("ERROR_CODE",esRow.get("ERROR_CODE"));
				}

                if(esRow.get("LAST_READ_TIME")!=null){
                  esHashTable.put("LAST_READ_TIME", esRow.get("LAST_READ_TIME"));	
                 }

				// A null filterColumn keeps every server.
				if(filterColumn == null){
					retVal.add(esHashTable);
					continue;
				}
				// SERVER_NAME filtering is a case-sensitive substring match, so "EX" matches
				// "EX01" but "ex" does not.
				if(filterColumn.equalsIgnoreCase("SERVER_NAME"))
				{
                     String value = (String) esHashTable.get("SERVER_NAME");
                      if (value.contains(filterValue)) 
                        { 
	                    retVal.add(esHashTable); 
                        }
                       continue; }
                 // ADMIN_STATUS is compared through its string form, ignoring case, so a
                 // filterValue of "TRUE" matches true. A filterColumn other than the two handled
                 // names matches no row, so the result is empty.
                 if(filterColumn.equalsIgnoreCase("ADMIN_STATUS"))
                   { 
                   String value = esHashTable.get("ADMIN_STATUS").toString(); 
                   if (value.equalsIgnoreCase(filterValue)) 
                   { 
	              retVal.add(esHashTable);		 
				  } } }
	        
			EmpUtil.log(Level.INFO,"PS::getConfiguredExchangeServers ends...");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}


	/**
	 * Returns the IS_CONFIGURED value of the first matching row. It returns 0 when the server has
	 * no row or the read fails.
	 */
	public static int getIsServerConfigured(Long serverID){
	   int retVal = 0;
       try{
          Criteria cri = new Criteria(Column.getColumn("PowerShellServer","SERVER_ID"),serverID,QueryConstants.EQUAL);
          DataObject dao = CommonUtil.getPersistence().get("PowerShellServer",cri);
          if(dao != null && !dao.isEmpty()){
		      Row row = dao.getFirstRow("PowerShellServer");
              retVal = (Integer)row.get("IS_CONFIGURED");
          }
      }catch(Exception ex){
          ex.printStackTrace();
      }
      return retVal;
   }

	/**
	 * ORs IS_CONFIGURED across all the org's servers, so a bit set on any server shows in the
	 * result. For example, values 1 and 2 give 3, and values 1 and 0 give 1. An org with no
	 * servers gives 0.
	 */
	public static int getIsServerConfiguredForOrg(Long orgID){
	   int retVal = 0;
       try{
          Criteria cri = new Criteria(Column.getColumn("PowerShellServer","ORG_ID"),orgID,QueryConstants.EQUAL);
          DataObject dao = CommonUtil.getPersistence().get("PowerShellServer",cri);
          if(dao != null && !dao.isEmpty()){
              Iterator iter = dao.getRows("PowerShellServer");
              while(iter.hasNext()){
				 Row row = (Row)iter.next();
                 int configVal = (Integer)row.get("IS_CONFIGURED");
                 retVal = retVal | configVal;
              }
          }
		}catch(Exception ex){
          ex.printStackTrace();
      }
      return retVal;
   }


	  /**
	   * Updates only the first row for the server; with no row nothing is written.
	   */
	  public static void setIsServerConfigured(Long serverID, int value){
		  try{
			          Criteria cri = new Criteria(Column.getColumn("PowerShellServer","SERVER_ID"),serverID,QueryConstants.EQUAL);
                      DataObject dao = CommonUtil.getPersistence().get("PowerShellServer",cri);
                      if(dao != null && !dao.isEmpty()){
                          Row row= dao.getFirstRow("PowerShellServer");
                          row.set("IS_CONFIGURED",value );
                          dao.updateRow(row);
                          CommonUtil.getPersistence().update(dao);
                      }
		         }catch(Exception ex){
				 ex.printStackTrace();
		      }
	}
	
	/**
	 * Keeps the monitors' input lists in step with a server's admin state. Monitors of another
	 * org, disabled monitors, and monitors with null inputs or an unknown category are skipped.
	 * Servers-type monitors gain or lose the server id, and Database-type monitors gain or lose
	 * each of the server's private store ids. The edits go into the lists returned by getInputs;
	 * this method writes nothing about them to the database.
	 */
	private static void changeInputValues(Long serverID,Boolean isServerEnabled){
		try{
			DataObject privateDataStore=CommonUtil.getPersistence().get("PrivateStores",new Criteria(Column.getColumn("PrivateStores","SERVER_ID"),serverID,QueryConstants.EQUAL));
			Iterator<Row> privateStoresIt=privateDataStore.getRows("PrivateStores");
			ArrayList<Long> privateStores=new ArrayList<Long>();
			while(privateStoresIt.hasNext()){
				Row privateStoreRow=privateStoresIt.next();
				privateStores.add((Long)privateStoreRow.get("PRIVATE_STORE_ID"));
			}
			HashMap monitorList=MonitoringManager.getInstance().getMonitors();
			Iterator monitorIterator = monitorList.keySet().iterator();
			// All Servers rows are loaded once, before the loop; the per-monitor getRow below
			// picks the server's row out of that DataObject.
			DataObject servers=CommonUtil.getPersistence().get("Servers",(Criteria)null);
			while(monitorIterator.hasNext()){
				Criteria crt=new Criteria(Column.getColumn("Servers","SERVER_ID"),serverID,QueryConstants.EQUAL);
				Row row=servers.getRow("Servers",crt);
				Long serverOrgId=(Long)row.get("ORG_ID");
				Long monitorID = (Long)monitorIterator.next();
				NewMonitor elm = (NewMonitor)monitorList.get(monitorID);
				Long monitorOrgId=elm.getOrgId();
				if(monitorOrgId.compareTo(serverOrgId)!=0){
					continue;
				}
				ArrayList<Long> inputs = elm.getInputs();
				boolean isEnabled = elm.getIsEnabled();
				if(inputs != null && isEnabled==true){
					Long categoryId = elm.getCategoryId();
					Category cat=AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
					if(cat!=null){
						String objType=cat.getObjectType();
						Long subCategoryId=cat.getSubCategoryId();
						// For sub-category id 81 on enable, the server is added only if its
						// Servers row has a DAG_ID. On disable this branch is skipped and the
						// plain Servers branch removes the id.
						if(subCategoryId.compareTo(new Long(81))==0 && isServerEnabled==true && objType.equals("Servers")){							
							if(row.get("DAG_ID")!=null){
								inputs.add(serverID);
							}
							continue;
						}
						else if(objType.equals("Servers")){
							if(isServerEnabled==true){
								inputs.add(serverID);
							}
							else{
								// serverID is a Long, so this resolves to List.remove(Object) and
								// removes one matching entry, not the element at an index.
								inputs.remove(serverID);
							}
						}
						else if(objType.equals("Database")){
							if(isServerEnabled==true){
								for(Long privateStore:privateStores){
									inputs.add(privateStore);
								}
							}
							else{
								for(Long privateStore:privateStores){
									inputs.remove(privateStore);
								}
							}
						}
					}
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

 

	 /**
	  * Same as the no-argument getBypassConfiguredUsers, but restricted to orgId when it is
	  * non-null; null lists bypassed users of every org.
	  */
	 public static JSONObject getBypassConfiguredUsers(Long orgId){
			JSONObject json= new JSONObject();
			JSONArray selectedIDs = new JSONArray();
			JSONArray selectedValues = new JSONArray();
			try{
				Criteria userCriteria = new Criteria(Column.getColumn("ADUsers", "DELETED"), Boolean.FALSE, QueryConstants.EQUAL);
				userCriteria = userCriteria.and(new Criteria(Column.getColumn("ADUsers", "BYPASS_AUDITING"), Boolean.TRUE, QueryConstants.EQUAL));
				if(orgId != null){
					userCriteria = userCriteria.and(new Criteria(Column.getColumn("ADUsers",  "ORG_ID"), orgId, QueryConstants.EQUAL));
				}
				DataObject userDO=CommonUtil.getPersistence().get("ADUsers",userCriteria);
				Iterator<Row> itr = userDO.getRows("ADUsers");
				while(itr.hasNext()){
					Row userRow = itr.next();
					selectedIDs.put(userRow.get("ADUSER_ID"));
					selectedValues.put(userRow.get("NAME"));
				}
				json.put("selectedIDs", selectedIDs);
				json.put("selectedValues", selectedValues);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			return json;
		}

	/**
	 * Same lookup as getErrorCode(Long); only the log calls carry gatheringType.
	 */
	public static String getErrorCode(Long serverId,String gatheringType){
		String retVal="";
		try{
			EmpUtil.logging(Level.INFO, "PowerShellServerDBHandler.getErrorCode begins....", gatheringType);
			Criteria getErrorCodeCrit = new Criteria(Column.getColumn("PowerShellServer", "SERVER_ID"), serverId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("PowerShellServer", getErrorCodeCrit);
			Row row = dobj.getRow("PowerShellServer");
			if(row != null){
				String value = (String) row.get("ERROR_CODE");
				if(value != null){
					retVal = value;
				}
			}
			EmpUtil.logging(Level.INFO, "PowerShellServerDBHandler.getErrorCode ends. retVal = "+retVal, gatheringType);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Same query as getExchangeServers(Long), including the left join whose Servers filters drop
	 * unmatched rows; only the logging differs.
	 */
	public static DataObject getExchangeServers(Long orgID, String gatheringType) throws Exception {
        EmpUtil.logging(Level.INFO, "getExchangeServers begins...",
                        gatheringType);
        Criteria orgIDCriteria = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL);
        Criteria serversJoinCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), Column.getColumn("PowerShellServer", "SERVER_ID"), QueryConstants.EQUAL);
        Join serversJoin=new Join("PowerShellServer","Servers",serversJoinCriteria,Join.LEFT_JOIN);
        SelectQuery auditServerSQ=new SelectQueryImpl(Table.getTable("PowerShellServer"));
        auditServerSQ.addJoin(serversJoin);
        auditServerSQ.addSelectColumn(Column.getColumn(null, "*"));
        orgIDCriteria = orgIDCriteria.and(new Criteria(Column.getColumn("Servers","DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        orgIDCriteria = orgIDCriteria.and(new Criteria(Column.getColumn("Servers","ADMIN_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
        auditServerSQ.setCriteria(orgIDCriteria);
        DataObject eventLogServerDAO=CommonUtil.getPersistence().get(auditServerSQ);
        return eventLogServerDAO;
	}

	/**
	 * Same caching as isDotNetInstalled(); gatheringType is passed to the Configurator probe. As
	 * there, a probe run for a null column is not stored.
	 */
	public static boolean isDotNetInstalled(String gatheringType){
		boolean isnetInstalled = false;
		try{
			DataObject obj = CommonUtil.getPersistence().get("PSDependency",(Criteria)null);
			Row depRow = obj.getRow("PSDependency");
			if(depRow != null){
				Boolean value = (Boolean) depRow.get("IS_DOTNET_INSTALLED");
				if(value == null){
					value = Configurator.isDotNetInstalled(gatheringType);
				}
				isnetInstalled = value;
			}else{
				depRow = new Row("PSDependency");
				if(Configurator.isDotNetInstalled(gatheringType)){
					depRow.set("IS_DOTNET_INSTALLED", true);
					isnetInstalled = true;	
				}
				obj.addRow(depRow);
				CommonUtil.getPersistence().add(obj);
			}
			EmpUtil.logging(Level.INFO,"DotNet Inatlled : "+isnetInstalled, gatheringType);
		}catch(Exception e){
			e.printStackTrace();
		}
		return isnetInstalled;
	}

	/**
	 * The result is cached in a single PSDependency row. The first call probes PowerShell (version
	 * 2 or higher counts) and inserts the row, and later calls read IS_PS_INSTALLED, probing
	 * again while it is unset. isDotNetInstalled uses the same row. Once either check has inserted it, the other only reads
	 * its column, until the matching update method re-probes.
	 */
	public static boolean isPowerShellInstalled(String gatheringType){
		boolean isPwrInstalled = false;
		try{
			DataObject obj = CommonUtil.getPersistence().get("PSDependency",(Criteria)null);
			Row depRow = obj.getRow("PSDependency");
			if(depRow != null){
				Boolean value = (Boolean) depRow.get("IS_PS_INSTALLED");
				if(value == null){
					value = PowerShellUtil.getPowerShellVersion() >= 2;
				}
				isPwrInstalled = value;
			}else{
				depRow = new Row("PSDependency");
				// A version below 2 leaves IS_PS_INSTALLED unset rather than false, so this call
				// returns false and the next call probes again.
				if(PowerShellUtil.getPowerShellVersion() >= 2){
					depRow.set("IS_PS_INSTALLED", true);
					isPwrInstalled = true;	
				}
				obj.addRow(depRow);
				CommonUtil.getPersistence().add(obj);
			}
			EmpUtil.logging(Level.INFO,"Powershell Inatlled : "+isPwrInstalled, gatheringType);
		}catch(Exception e){
			e.printStackTrace();
		}
		return isPwrInstalled;
	}

	/**
	 * Re-probes .NET with gatheringType and stores the result. It only updates an existing
	 * PSDependency row; with no row it writes nothing and returns false.
	 */
	public static boolean updateDotNetInstalled(String gatheringType){
		boolean retVal = false;
		try{
			DataObject obj = CommonUtil.getPersistence().get("PSDependency",(Criteria)null);
			Row depRow = obj.getRow("PSDependency");
			if(depRow != null){
				if(Configurator.isDotNetInstalled(gatheringType)){
					depRow.set("IS_DOTNET_INSTALLED", true);
					retVal = true;
				}else{
					depRow.set("IS_DOTNET_INSTALLED", false);
				}
				obj.updateRow(depRow);
				CommonUtil.getPersistence().update(obj);
			}
			EmpUtil.logging(Level.INFO,"DotNet Inatlled updated: ", gatheringType);
		}catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Re-probes PowerShell and stores true for version 2 or higher and false otherwise. It needs
	 * an existing PSDependency row; with none it returns false without inserting.
	 */
	public static boolean updatePowerShellInstalled(String gatheringType){
		boolean retVal = false;
		try{
			DataObject obj = CommonUtil.getPersistence().get("PSDependency",(Criteria)null);
			Row depRow = obj.getRow("PSDependency");
			if(depRow != null){
				if(PowerShellUtil.getPowerShellVersion() >= 2){
					depRow.set("IS_PS_INSTALLED", true);
					retVal = true;
				}else{
					depRow.set("IS_PS_INSTALLED", false);
				}
				obj.updateRow(depRow);
				CommonUtil.getPersistence().update(obj);
			}
			EmpUtil.logging(Level.FINE,"Powershell Installed updated : ", gatheringType);
		}catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Same selection as getNewExchangeServer(Long): unconfigured, non-deleted servers of the org
	 * above version 14 with the Mailbox role. Here gatheringType is passed to the role check, and
	 * the version and role tests sit in one condition. A version that fails to parse ends the
	 * loop, and the servers found so far are returned.
	 */
	public static JSONObject getNewExchangeServer(Long orgID, String gatheringType){
        Map<String, String> newServers = new HashMap<String, String>();
        try{
        	EmpUtil.logging(Level.INFO, "PowerShellServerDBHandler.getNewExchangeServer method starts..."+orgID, gatheringType);
			DataObject evtServer = CommonUtil.getPersistence().get("PowerShellServer", (Criteria)null);
            Iterator<Row> evtServerIterator = evtServer.getRows("PowerShellServer");
            ArrayList<String> serverIDList=new ArrayList<String>();
            while(evtServerIterator.hasNext()){
                    Row serverRow = evtServerIterator.next();
                    serverIDList.add(serverRow.get("SERVER_ID").toString());
            }
            Criteria serverIDcri = new Criteria(Column.getColumn("Servers", "SERVER_ID"),serverIDList.toArray(),QueryConstants.NOT_IN);
            Criteria orgIDCri = new Criteria(Column.getColumn("Servers","ORG_ID"),orgID,QueryConstants.EQUAL);
            Criteria deletedCri = new Criteria(Column.getColumn("Servers","DELETED"), Boolean.FALSE, QueryConstants.EQUAL);
            DataObject server = CommonUtil.getPersistence().get("Servers", serverIDcri.and(orgIDCri).and(deletedCri));
            Iterator<Row> serversIterator = server.getRows("Servers");
            while(serversIterator.hasNext()){
                    Row serverRow = serversIterator.next();
                    Integer serverRole= (Integer)serverRow.get("SERVER_ROLE");
                    String serverVersion= (String)serverRow.get("SERVER_VERSION");
                    float serverVerNumb =  new Float(serverVersion);
                    if(serverVerNumb > 14 && ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox, serverVersion, gatheringType)){
                            newServers.put(serverRow.get("SERVER_ID").toString(), serverRow.get("SERVER_NAME").toString());
                    }
            }
            EmpUtil.logging(Level.INFO, "PowerShellServerDBHandler.getNewExchangeServer method ends..."+newServers.size(), gatheringType);
        }catch(Exception ex){
                ex.printStackTrace();
        }
        JSONObject retVal = new JSONObject(newServers);
        return retVal;
}
}
