/*
 * Collects last-mail-received timestamps into the Mailbox table through one queue stream. The
 * constructor registers the stream and declares its layout at once. updateData tags and enqueues
 * each Mailbox it is given. doCompletionAction, called after feeding ends, waits for the queue to
 * drain, post-invokes and deregisters the stream.
 */
package com.calvodex.erp.server.datalisteners;

import com.calvodex.erp.server.gathering.Mailbox;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.util.Arrays;
import java.util.Hashtable;

public class MbxLastMailReceivedOnListener
{
	private Long registrationID;
	private QueueFactory qf = null;

	public MbxLastMailReceivedOnListener()
	{
		this.qf = QueueFactory.getInstance();

		registrationID = qf.registerForUpdation("Mailbox");
		qf.queuePreInvoke(getPreInvokeDetails(),registrationID);
	}
	public void updateData(Object mailbox)
	{
		// Only gathering.Mailbox objects are accepted; the cast throws ClassCastException for
		// anything else.
		Mailbox  mb = (Mailbox)mailbox;
		mb.setRegistrationID(registrationID);
		qf.updateData(registrationID,mb);
	}
	private Hashtable getPreInvokeDetails()
	{
		Hashtable retVal = new Hashtable();

		//	txn details for last mail received on

		Hashtable advancefiledump_mailboxes = new Hashtable();

		Hashtable tempTableDetails = new Hashtable();
		tempTableDetails.put("TableName", "mailbox_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
		// Rows are keyed and matched on MAILBOX_EMAIL, and only LAST_MAIL_RECEIVED_ON is written
		// to Mailbox.
		tempTableDetails.put("PrimaryKey",new String[]{"MAILBOX_EMAIL"});

		Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName","Mailbox");


		advancefiledump_mailboxes.put("TempTableDetails",tempTableDetails);

		advancefiledump_mailboxes.put("TargetTableDetails",targetTableDetails);

		String mb_columns[] = {
				"MAILBOX_EMAIL",
				"LAST_MAIL_RECEIVED_ON",
		};

		advancefiledump_mailboxes.put("Columns",Arrays.asList(mb_columns));

		advancefiledump_mailboxes.put("UpdateQueryCriteriaField",new String[]{"MAILBOX_EMAIL"});
		
		retVal.put("AdvanceFileDump",advancefiledump_mailboxes);
		
		return retVal;
	}
	public void doCompletionAction(){
		try
		{
			EmpUtil.log(2, "MbxLastMailReceivedOnListener:doCompletionAction starts");
			while (!qf.isCompleted(registrationID))
			{
				Thread.sleep(100);
			}

			qf.queuePostInvoke(registrationID);

			EmpUtil.log(2, "MbxLastMailReceivedOnListener:doCompletionAction ends");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// Deregistration sits in finally, so the stream is released even when waiting or
			// post-invoke throws.
			qf.deRegister(registrationID);
		}
	}
}
