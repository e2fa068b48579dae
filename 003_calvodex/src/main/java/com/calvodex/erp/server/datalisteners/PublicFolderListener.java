package com.calvodex.erp.server.datalisteners;

import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.PublicFolder;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Thread that starts itself on construction. The native method walks the public folders and passes
 * each one to updateData.
 */
public class PublicFolderListener extends Thread implements NativeListener{
	
	private Long registrationID;
	private Long orgId;
	private QueueFactory qf = null;
	private String gc = null;
	private Properties domainCredentials = null;
	private boolean isCompleted = false; 
	
	private native void getPublicFoldersInfo(String gc, Properties domainCredentials, NativeListener callback, NativeException nativeException);

	public PublicFolderListener(String gc, Properties domainCredentials, long orgID){
		qf = QueueFactory.getInstance();
		this.gc = gc;
		this.orgId = orgID;
		this.domainCredentials = domainCredentials;
		this.start();
	}

	@Override
	public void updateData(Object data) {
		// data must be a PublicFolder. Org and registration are set on it before it is queued.
		PublicFolder pf = (PublicFolder)data;
		pf.setOrgID(orgId);
		pf.setRegistrationID(registrationID);
		qf.updateData(registrationID, pf);
	}

	@Override
	public boolean isCompleted() {
		return isCompleted;
	}

	public Hashtable getPreInvokeDetails(){
		Hashtable retVal = new Hashtable();
		Hashtable pfPreInvokeDetails = new Hashtable();
		Hashtable tempTableDetails = new Hashtable();
		// The name suffix is the sum of time and random number: 1000 plus 7 gives
		// "PublicFolders_temp_1007".
		tempTableDetails.put("TableName", "PublicFolders_temp_"+(System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
		tempTableDetails.put("PrimaryKey", new String[] {"PUB_FOLDER_GUID"});
		pfPreInvokeDetails.put("TempTableDetails", tempTableDetails);
		Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName","PublicFolders");
		Hashtable deleteHandler = new Hashtable();
		deleteHandler.put("DeleteHandlerType","UpdateDeleteField");
		deleteHandler.put("TableName","PublicFolders");
		deleteHandler.put("TimeFieldName","TIMESTAMP");
		deleteHandler.put("OrgID", orgId);
		deleteHandler.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
		targetTableDetails.put("DeleteHandler", deleteHandler);
		pfPreInvokeDetails.put("TargetTableDetails",targetTableDetails);
		// Existing rows are matched on the folder GUID alone.
		pfPreInvokeDetails.put("UpdateQueryCriteriaField", new String[] {"PUB_FOLDER_GUID"});
		String[] pf_columns = new String[] {"PUB_FOLDER_ID", "PUB_FOLDER_GUID", "PUB_FOLDER_DISPLAY_NAME", "PUB_FOLDER_EMAIL", "LEGACY_EXCHANGE_DN", "PUB_FOLDER_HOMEMDB", "DELETED", "TIMESTAMP", "ORG_ID"};
		pfPreInvokeDetails.put("InsertOrUpdate", true);
		pfPreInvokeDetails.put("Columns", Arrays.asList(pf_columns));
		retVal.put("PublicFolders",pfPreInvokeDetails);
		return retVal;
	}

	@Override
	public void run() {
		try{
			registrationID = qf.registerForUpdation("PublicFolder");
			EmpUtil.log(2,"PublicFolderListener:run PublicFolder Queue Registered: Reg ID "+registrationID);
			// Pre-invoke has to run before gathering, because updateData queues rows under this
			// registration.
			qf.queuePreInvoke(getPreInvokeDetails(), registrationID);
			getPublicFoldersInfo();
			// Waits until the queue has handled every folder passed to updateData.
			while (!qf.isCompleted(registrationID)) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			qf.queuePostInvoke(registrationID);
			qf.deRegister(registrationID);
			isCompleted = true;
			EmpUtil.log(2,"PublicFolderListener:run ends");
		}catch(NativeException ne){
			// A severe native error still post-invokes, with the flag, and deregisters.
			qf.queuePostInvoke(registrationID, true);
			qf.deRegister(registrationID);
			isCompleted = true;
			ne.printStackTrace();
		}catch(Exception e){
			if (registrationID != null) {
				qf.queuePostInvoke(registrationID, true);
				qf.deRegister(registrationID);
			}
			isCompleted = true;
			e.printStackTrace();
		}
	}


	/**
	 * Only a SEVERE level for "PublicFolderGathering" aborts the run. Any other level, or none,
	 * lets run() go on to a normal post-invoke.
	 */
	public void getPublicFoldersInfo() throws Exception{
		NativeException ne = new NativeException();
		this.getPublicFoldersInfo(gc, domainCredentials, this, ne);
		String severity = ne.getSeverityLevel("PublicFolderGathering");
		if (severity != null && severity.equals("SEVERE")) {
			throw ne;
		}
	}

	@Override
	public String getDependencyType() {
		return null;
	}


}
