/*
 * Runs as a thread that turns one batch of mailbox permission changes into database updates. The
 * constructor first loads, for one organisation, the global catalog, credentials, managed
 * mailboxes for the batch DNs, matching AD users and distribution groups for the delegate DNs, and
 * all domains. It then starts the thread. run converts each recorded full-access or
 * public-delegate change through MailboxPermissionHandler and queues the result under a
 * QueueFactory registration. It then calls the native getMailboxPermission for the send-as DNs
 * with itself as listener, so that updateData queues each reported permission. Finally it waits
 * for the queue to drain, writes back the mailbox data and deregisters.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.MailboxPermissionHandler;
import com.calvodex.erp.server.gathering.MailboxUserPermission;
import com.calvodex.erp.server.powershell.model.PowerShellNativeListener;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import jcifs.smb.ACE;
import jcifs.smb.SecurityDescriptor;

public class MailboxPermissionListener extends Thread implements PowerShellNativeListener
{
	/**
	 * sendAsDnList drives the native call; sendOnBehalfDnArray only filters the ADUsers and
	 * DistributionGroups queries.
	 */
	private String[] sendAsDnList = null;
	private String[] sendOnBehalfDnArray = null;
	
	private Long orgID = 0l;
	boolean isCompleted = false;
	private Long registrationID;
	private QueueFactory qf = null;
	private boolean isFullSync = false;
	
	private static Logger logger = Logger.getLogger("GatheringLogger");
	/**
	 * Loaded once in the constructor and read by both run and updateData; mailboxDo is written
	 * back at the end of run.
	 */
	private DataObject mailboxDo = null;
	private DataObject adUsersDo = null;
	private DataObject distgroupDo = null;
	private DataObject domainDataObject = null;
	private String gc = null;
	private Properties credential = null;
	private HashMap<String,HashMap<String, Object>> permissionChanges;
		
	/**
	 * Native method given the credentials, the identities to read and this listener; results are
	 * meant to reach updateData.
	 */
	public native void getMailboxPermission(Properties prop, String[] identityList, NativeException ne, PowerShellNativeListener listener);

	/**
	 * Each lookup has its own try block, so a failed query leaves its DataObject null while the
	 * rest still load. start comes last, so run sees loaded data.
	 */
	public MailboxPermissionListener(String sendAsDnList[], String sendOnBehalfDnArray[], Long orgID, Boolean isFullSync, HashMap<String,HashMap<String, Object>> permissionChanges)
	{
		this.sendAsDnList = sendAsDnList;
		this.sendOnBehalfDnArray = sendOnBehalfDnArray;
		// Reports complete until run begins and sets it false.
		this.isCompleted = true;
		this.orgID = orgID;
		qf = QueueFactory.getInstance();
		this.isFullSync = isFullSync;
		this.permissionChanges = permissionChanges;
		// Identifies this batch's queue work; released in run's finally block.
		registrationID = qf.registerForUpdation("MailboxAdPermission");
		
		try
		{
			// Merges send-as DNs with changed DNs, so a DN in both lists appears once in the IN
			// filter.
			HashSet<String> dn = new HashSet<>();
			dn.addAll(Arrays.asList(sendAsDnList));
			dn.addAll(permissionChanges.keySet());

			SelectQuery sq1 = new SelectQueryImpl(Table.getTable("Organizations"));
			Column col3 = new Column("Organizations", "ORG_ID");
			Column col4 = new Column("Organizations", "GLOBAL_CATALOG");
			
			ArrayList<Column> colList = new ArrayList<Column>();
			colList.add(col3);
			colList.add(col4);
			sq1.addSelectColumns(colList);
			
			sq1.setCriteria(new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgID, QueryConstants.EQUAL));
			DataObject dao = CommonUtil.getPersistence().get(sq1);
			Row row = dao.getFirstRow("Organizations");
			gc = (String) row.get("GLOBAL_CATALOG");
			
			credential = new Properties();
			CredentialUtil.getOrganisationCredential(orgID, credential);
			
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
			Column col = Column.getColumn("Mailbox", "*");
			Column col1 = Column.getColumn("MailboxProperties", "*");
			
			List<Column> colsList = new ArrayList<Column>();
			colsList.add(col);
			colsList.add(col1);

			sq.addSelectColumns(colsList);
			Criteria c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), Column.getColumn("MailboxProperties", "MAILBOX_ID"), QueryConstants.EQUAL);
			Criteria crit = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgID, QueryConstants.EQUAL);
			// Excludes mailboxes whose UPN is "-1", deleted ones and unmanaged ones.
			Criteria crit1 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_UPN"), "-1", QueryConstants.NOT_EQUAL);
			Criteria crit2 = new Criteria(Column.getColumn("Mailbox", "DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL);
			Criteria crit3 = new Criteria(Column.getColumn("Mailbox", "MANAGED"), Boolean.valueOf(true), QueryConstants.EQUAL);
			crit = crit.and(crit1);
			crit = crit.and(crit2);
			crit = crit.and(crit3);
			Criteria crit4 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DN"), dn.toArray(), QueryConstants.IN);
			crit = crit.and(crit4);
			
			// The filters sit in the join condition, so only mailboxes with a properties row that
			// pass every filter are returned.
			Join join1 = new Join("Mailbox", "MailboxProperties", c.and(crit), Join.INNER_JOIN);
			sq.addJoin(join1);
			
			mailboxDo = CommonUtil.getPersistence().get(sq);
			EmpUtil.log(1, "Mailbox = "+mailboxDo.size("Mailbox"));
			EmpUtil.log(1, "MailboxProperties = "+mailboxDo.size("MailboxProperties"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			SelectQuery sq1 = new SelectQueryImpl(Table.getTable("ADUsers"));
			Criteria cri = new Criteria(Column.getColumn("ADUsers", "ORG_ID"), orgID, QueryConstants.EQUAL);
			Criteria cri1 = new Criteria(Column.getColumn("ADUsers", "DISTINGUISHED_NAME"), sendOnBehalfDnArray, QueryConstants.IN);
			cri = cri.and(cri1);
			sq1.setCriteria(cri);
			sq1.addSelectColumn(Column.getColumn("ADUsers", "*"));
			adUsersDo = CommonUtil.getPersistence().get(sq1);
			EmpUtil.log(1, "ADUsers = "+adUsersDo.size("ADUsers"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			SelectQuery sq2 = new SelectQueryImpl(Table.getTable("DistributionGroups"));						
			Criteria cri1 = new Criteria(Column.getColumn("DistributionGroups", "ORG_ID"), orgID, QueryConstants.EQUAL);
			Criteria cri2 = new Criteria(Column.getColumn("DistributionGroups", "DISTINGUISHED_NAME"), sendOnBehalfDnArray, QueryConstants.IN);
			cri1 = cri1.and(cri2);
			sq2.setCriteria(cri1);
			sq2.addSelectColumn(Column.getColumn("DistributionGroups", "*"));
			distgroupDo = CommonUtil.getPersistence().get(sq2);
			EmpUtil.log(1, "DistributionGroups = "+distgroupDo.size("DistributionGroups"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Getting Domains
		try
		{
			Criteria domainCrit = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgID, QueryConstants.EQUAL);
			domainDataObject = DataAccess.get("Domains", domainCrit);
			EmpUtil.log(1, "Domains = "+domainDataObject.size("Domains"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		start();	
	}
	
	/**
	 * Converts one reported MailboxUserPermission into database strings and queues them under this
	 * batch's registration.
	 */
	public void updateData(Object mailboxId, Object data, Object serverID) 
	{
		try
		{
			MailboxUserPermission mu = (MailboxUserPermission) data;
			ArrayList dbStringList = MailboxPermissionHandler.populateMailboxUserRights(mu, orgID, mailboxDo, adUsersDo, distgroupDo, domainDataObject, credential, gc);
			qf.updateData(registrationID, dbStringList);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public void run()
	{
		isCompleted = false;
		try
		{
	    setName(getClass().getSimpleName());
		EmpUtil.log(2, "MailboxPermissionListener:run Starts...");
	    EmpUtil.log(2, "MailboxPermissionListener:run MailboxPermissionListener Queue Registered: Reg ID "+ registrationID);
	    NativeException ne = null;
		ne = new NativeException();

		ArrayList<String> dbStringList = new ArrayList<>();

		// One MailboxUserPermission is built per changed DN, carrying only the kinds of change
		// that were recorded for it.
		for (Map.Entry<String,HashMap<String, Object>> entry : this.permissionChanges.entrySet()) {
			MailboxUserPermission mu = new MailboxUserPermission();
			String user = entry.getKey();
			mu.setDistinguishedName(user);
			HashMap<String, Object> changes = entry.getValue();
			if(changes.containsKey("fullAccessChange")){
				String str = changes.get("fullAccessChange").toString();
				// Drops the first and last characters, then reads two hex digits per byte; for
				// example "[0A1F]" becomes "0A1F", then bytes 0x0A and 0x1F. An odd trailing digit
				// is ignored, because the length is halved with integer division.
				str = str.substring(1,str.length()-1);
				byte[] val = new byte[str.length() / 2]; // hex string decoded into bytes
				for (int i = 0; i < val.length; i++)
				{
				   int index = i * 2;
				   int j = Integer.parseInt(str.substring(index, index + 2), 16);
				   val[i] = (byte) j;
				}
				// Each ACE becomes "User:<sid>,IsInherited:<bool>,Deny:<bool>,", where Deny is the
				// negation of isAllow.
				SecurityDescriptor descriptor = new SecurityDescriptor(val, 0, val.length);
				StringBuilder data = new StringBuilder();
				for(ACE ace: descriptor.aces)
				{
					data.append("User:")
						.append(ace.getSID())
						.append(",IsInherited:")
						.append(ace.isInherited())
						.append(",Deny:")
						.append(!ace.isAllow())
						.append(",");
				}
				mu.setFullAccess(data.toString());
			}
			if(changes.containsKey("publicDelChange")){
				ArrayList<String> data = (ArrayList<String>) changes.get("publicDelChange");
				mu.setPublicDelegates(data);
			}
			dbStringList.addAll(MailboxPermissionHandler.populateMailboxUserRights(mu, orgID, mailboxDo, adUsersDo, distgroupDo, domainDataObject, credential, gc));
		}
		// All change rows go to the queue in one call, before the native call adds send-as
		// results.
		qf.updateData(registrationID, dbStringList);

		getMailboxPermission(this.credential, this.sendAsDnList, ne, this);		

		// Polls every 100 ms until the queue reports this registration complete, so the write-back
		// follows the queued work.
		while(!qf.isCompleted(registrationID))
			try
		  {
			Thread.sleep(100);
	      }catch(Exception e) {
	    	  e.printStackTrace();
	      }  

		DataAccess.update(mailboxDo);
	    logger.log(Level.INFO, Thread.currentThread() + " Mailbox SendAs Permission Gathering Task - MBXSendAsPermissionDataListener " +
		        "Method End...");

		}
		catch(NativeException e)
		{
			e.printStackTrace();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally
		{
			// Runs even after an exception, so the registration is always released and a thread
			// joined by MailboxPermissionChangeListener always finishes.
			qf.deRegister(registrationID);
			isCompleted=true;
		}
	}

	public boolean isCompleted()
	{
		return isCompleted;
	}

	public String getDependencyType() 
	{
		return null;
	}
}
