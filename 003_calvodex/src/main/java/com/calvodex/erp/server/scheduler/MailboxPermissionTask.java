/*
 * Runs one mailbox-permission gathering for the server tied to a task instance. executeTask stores
 * the schedule, task and instance IDs and may apply a new license. It looks up the server, rejects
 * one whose admin status is off, then calls startMailboxPermissionGathering. That method reads the
 * organization from ScheduleInfo and loads the server's mailbox arrays. It then drives a
 * permission listener and a send-as listener by polling until both finish, stores the collection
 * time and checks the dependency used. Any exception becomes the task's audit message and a
 * TaskExecutionException, and the finally block updates the instance status either way.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.datalisteners.MBXPermissionDataListener;
import com.calvodex.erp.server.datalisteners.MBXSendAsPermissionDataListener;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.DependencyHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.gathering.MailboxPermissionHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.o365.admin.O365LicenseUtil;
import com.calvodex.erp.server.scheduler.util.ScheduleDataSources;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.MBXLicenseUtil;
import com.calvodex.erp.server.util.MailboxPermUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailboxPermissionTask implements Task {

  private Persistence persistence;
  /**
   * These IDs are copied from the TaskContext at the start of executeTask, and
   * startMailboxPermissionGathering reads them from these fields, so it must only run after that.
   */
  private Long scheduleID;
  private Long taskID;
  private Long taskInstanceID;
  private String gatherStatus = null;
  private String gatheringServerName;
  /**
   * This is set only inside startMailboxPermissionGathering, from ScheduleInfo, so it is still
   * null in executeTask's finally block if a failure happens earlier.
   */
  private Long orgID;
  private Long serverID;
  private static Logger logger = Logger.getLogger("GatheringLogger");;
  private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
  /**
   * Six error keys, filled once by the static block when the class loads.
   */
  public static ArrayList errorList = null; 
 
  static{  
	  errorList = new ArrayList();
	  errorList.add("BIT_VERSION");
	  errorList.add("EMS");
	  errorList.add("ESM");
	  errorList.add("RemotePowerShell");
	  errorList.add("NoPrivileges");  
	  errorList.add("ExInfoStoreDown");
	  } 
	 
  /**
   * Holds the schedule's credentials plus an orgID entry; it is rebuilt each run and handed to
   * both listeners.
   */
  private Hashtable<String,String> credentialInputsMap=null;
  
//constructor

  public MailboxPermissionTask() throws Exception
  {
	 logger.log(Level.CONFIG, Thread.currentThread()+" Mailbox Permission Gathering Task - Constructor Begin..."  );
	 logger.log(Level.CONFIG, Thread.currentThread()+" Mailbox Permission Gathering Task - Constructor End..."  );
  }
  
  public void stopTask() throws TaskExecutionException 
  {
      logger.log(Level.CONFIG, Thread.currentThread()+" Mailbox Permission Gathering Task - Stopped" );
  }
  
  public String tostring() 
  {
      return new String("Mailbox Permission Gathering Task");
  }
  
  public void executeTask(TaskContext taskContext) throws TaskExecutionException 
  {
	logger.log(Level.INFO, Thread.currentThread()+" Mailbox Permission Gathering Task - executeTask Method Begin...");
    this.scheduleID=taskContext.getScheduleID();
    this.taskID = taskContext.getTaskID();
    this.taskInstanceID = taskContext.getID();
    
    logger.log(Level.CONFIG, Thread.currentThread()+" Mailbox Permission Gathering Task - The Schedule ID : " + scheduleID);
    logger.log(Level.CONFIG, Thread.currentThread()+" Mailbox Permission Gathering Task - The Task ID     : " + taskID);
    logger.log(Level.CONFIG, Thread.currentThread()+" Mailbox Permission Gathering Task - The Instance ID : " + taskInstanceID);
    try
    {
    	///check license scheduled task
    	if (!LicenseUtil.isLicenseValid() && ((MBXLicenseUtil.getManagedMailboxCount(null) + O365LicenseUtil.getManagedMailboxCount(null)) >25)) {
    		   logger.log(Level.CONFIG, Thread.currentThread()+" Mailbox Permission Gathering Task - License Expired,Managing 25 Free Mailbox");
    		MBXLicenseUtil.applyNewLicense();
    		logger.log(Level.CONFIG, Thread.currentThread()+" Mailbox Permission Gathering Task - License Expired,Managing 25 Free Mailbox end");
    	}
    	
    	persistence = CommonUtil.getPersistence();
        // The instance's GatheringServers row gives the server ID, and the first matching Servers
        // row supplies the name that prefixes audit messages.
        DataObject selectedServerDNDataObject = persistence.get("GatheringServers", new Criteria(Column.getColumn("GatheringServers", "INSTANCE_ID"), taskInstanceID ,0));
        Row tempRow = selectedServerDNDataObject.getFirstRow("GatheringServers");
        serverID = (Long)tempRow.get("SERVER_ID");
        DataObject serversDataObject = persistence.get("Servers", new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID ,0));
        Iterator<Row> serversRows = serversDataObject.getRows("Servers");
        if(serversRows.hasNext()){
        	tempRow =serversRows.next();
        	gatheringServerName = (String) tempRow.get("SERVER_NAME");
        	
        }
        
        Boolean isAdminEnabled = ScheduleUtil.checkServerAdminStatus(serverID);
        // A server with admin status disabled fails the run with a localized message, which the
        // catch below handles like any other error.
        if(!isAdminEnabled){
        		throw new Exception(rb.getString("erp.admin.scheduling.task_status.disable_servers_are_choosen"));
        }
    	
     startMailboxPermissionGathering();
    }
    catch( Exception e)
    {
     e.printStackTrace();
     String message = e.getMessage();
     // An exception without a message gets the generic localized failure text. In both branches
     // the server name prefixes the audit message, and then the exception is rethrown.
     if(message == null){
     	taskContext.setAuditStatusMessage(gatheringServerName +" -> "+ rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
     	}else{
     		taskContext.setAuditStatusMessage(gatheringServerName +" -> "+ e.getMessage());
     	}
  	 throw new TaskExecutionException(e.getMessage());
    }
    finally
    {
     //Setting instance for not completed task
     ScheduleUtil.updateInstantTaskStatus(this.orgID,this.taskInstanceID,"Mailbox Permission");
    }
   
    logger.log(Level.INFO, Thread.currentThread()+" Mailbox Permission Gathering Task - executeTask Method End..."  );
  } 
 
  public void startMailboxPermissionGathering() throws Exception
  {
    logger.log(Level.INFO, Thread.currentThread()+" Mailbox Permission Gathering Task - startMailboxPermissionGathering Method Begin..."  );
     
    // orgID comes from the schedule's first ScheduleInfo row and is used for the credentials, the
    // collected time and the dependency check.
    DataObject dataObject=DataAccess.get("ScheduleInfo", new Criteria(new Column("ScheduleInfo", "SCHEDULE_ID"), scheduleID, 0));
    Row r=(Row)dataObject.getFirstRow("ScheduleInfo");
    this.orgID=(Long)r.get("ORG_ID");

    HashMap taskInstanceServerInfo = ScheduledDetails.getTaskInstanceServerInfo(this.taskInstanceID);
    Long gatheringServerID = (Long)taskInstanceServerInfo.get("SERVER_ID");
    
    dataObject = DataAccess.get("Servers", new Criteria(new Column("Servers", "SERVER_ID"), gatheringServerID ,0));
    Row serverRow=(Row)dataObject.getFirstRow("Servers");
    String serverVersion = (String)serverRow.get("SERVER_VERSION");
   
    //get the credential inputs
    credentialInputsMap = ScheduleDataSources.getCredentialsMap(this.scheduleID);
    // The org ID is added to the credential map so that both listeners receive it.
    credentialInputsMap.put("orgID", this.orgID.toString());
    
    HashMap<String, Object> inputs = new HashMap<String, Object>();
    inputs.put("orgId", this.orgID.toString());
    
    Hashtable<String,String[]> mailboxPermissiondata = MailboxPermissionHandler.getMailboxPermissionData(gatheringServerID);
    // Without a mailbox ID array there is nothing to scan, so the server's stored permissions are
    // deleted. The run then ends with no listeners, collected time or dependency check.
    if(mailboxPermissiondata.get("Mailbox_Id_Array") == null){
    	MailboxPermUtil.deleteMailboxPermission(gatheringServerID);
    	return ;
    }
    
    String[] mailboxEmailArray =mailboxPermissiondata.get("Mailbox_Email_Array");
    String[] mbxIdArray = mailboxPermissiondata.get("Mailbox_Id_Array");
    String[] mbxDnArray = mailboxPermissiondata.get("Mailbox_Dn_Array");
    String tabName = "Reports";
    
    
  //Collect the mailbox permissions
    
    MBXPermissionDataListener mbxPermListener 
    = new MBXPermissionDataListener(mailboxEmailArray,  mbxIdArray, gatheringServerID, credentialInputsMap,tabName);
    
    //For sendAs
    MBXSendAsPermissionDataListener sendAsPermListener = new MBXSendAsPermissionDataListener(mbxDnArray, mbxIdArray, gatheringServerID, credentialInputsMap);
          
    // Start the send-as collection once the permission listener reports a source other than Esm
    while(!mbxPermListener.isCompleted()){
      // Polls every 100 ms. Once the permission listener reports a source other than Esm (ignoring
      // case), send-as collection starts. If the permission listener completes first, the loop
      // ends without start() being called.
      if(mbxPermListener.getDataCollectingFrom() != null && !mbxPermListener.getDataCollectingFrom().equalsIgnoreCase("Esm")){
    	  sendAsPermListener.start();
    	  break;
      }else{
    	  Thread.sleep(100);
      }
    	
    }
    
    // Wait until both listeners have completed
    while (!(mbxPermListener.isCompleted() && sendAsPermListener.isCompleted())) {
      try {
        Thread.sleep(100);
      } catch (Exception e) {
    	  e.printStackTrace();
      }
    }
    
    //set the collected time
    Date today = new Date();
    Calendar cal = Calendar.getInstance();
    // The zone offset plus the DST offset, in milliseconds, is subtracted so that the Timestamp,
    // read in the local zone, shows UTC wall-clock time. At UTC+05:30 with no DST the offset is
    // 19,800,000, so 12:00 local is stored as 06:30.
    int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
    Timestamp currentTime = new Timestamp((today.getTime() - (long) offset));
    // Sub-second precision is dropped before the time is stored under Mailbox Permission.
    currentTime.setNanos(0);
    CommonUtil.setTaskCollectedTime("Mailbox Permission",this.orgID,currentTime);

    
         try{
        	  
                 String usedDependencyType = mbxPermListener.getDependencyType();
                
                 // When the listener gives no dependency type, the code falls back to POWERSHELL,
                 // as the log line describes.
                 if (usedDependencyType == null || usedDependencyType.isEmpty()) {
                	 logger.log(Level.INFO, Thread.currentThread()+" we are here because organization is pure 2003 and this is 64-bit ERP");
                	 usedDependencyType = "POWERSHELL";
                 }

                 DependencyHandler handler = DependencyChecker.getInstance().getHandler(usedDependencyType);

                 HashMap inputMap = new HashMap();
                 inputMap.put("SERVER_ID", gatheringServerID);

                 // The status is checked for the organization and gathering server. A
                 // DependencyException propagates unchanged to executeTask, which turns it into
                 // the audit message and a TaskExecutionException.
                 handler.checkStatus(orgID, inputMap);
             } catch (DependencyException de) {
                 throw de;
             }


	logger.log(Level.INFO, Thread.currentThread()+" Mailbox Permission Gathering Task - startMailboxPermissionGathering Method End..."  );
    
  }
		
}
