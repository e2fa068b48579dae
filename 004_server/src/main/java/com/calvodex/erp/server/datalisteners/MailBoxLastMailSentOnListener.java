package com.calvodex.erp.server.datalisteners;

import com.calvodex.erp.server.gathering.Mailbox;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * Updates LAST_MAIL_SENT_ON of the Mailbox rows, matched by MAILBOX_EMAIL, from the message
 * tracking totals. Not a thread: the constructor registers and pre-invokes; callers push mailboxes
 * (mail address and last sent time set) through updateData and then call doCompletionAction to
 * wait for the queue, merge and de-register.
 */
public class MailBoxLastMailSentOnListener
{
	private Long registrationID;
	private QueueFactory qf = null;

	public MailBoxLastMailSentOnListener()
	{
		this.qf = QueueFactory.getInstance();
		registrationID = qf.registerForUpdation("Mailbox");
		qf.queuePreInvoke(getPreInvokeDetails(), registrationID);
	}

	public void updateData(Object mailbox)
	{
		Mailbox mb = (Mailbox) mailbox;
		mb.setRegistrationID(registrationID);
		qf.updateData(registrationID, mb);
	}

	private Hashtable getPreInvokeDetails()
	{
		Hashtable retVal = new Hashtable();
		Hashtable advancefiledump_mailboxes = new Hashtable();

		Hashtable tempTableDetails = new Hashtable();
		tempTableDetails.put("TableName", "mailbox_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
		tempTableDetails.put("PrimaryKey", new String[]{"MAILBOX_EMAIL"});

		Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName", "Mailbox");

		advancefiledump_mailboxes.put("TempTableDetails", tempTableDetails);
		advancefiledump_mailboxes.put("TargetTableDetails", targetTableDetails);

		String mb_columns[] = {"MAILBOX_EMAIL", "LAST_MAIL_SENT_ON"};
		advancefiledump_mailboxes.put("Columns", Arrays.asList(mb_columns));
		advancefiledump_mailboxes.put("UpdateQueryCriteriaField", new String[]{"MAILBOX_EMAIL"});

		retVal.put("AdvanceFileDump", advancefiledump_mailboxes);
		return retVal;
	}

	public void doCompletionAction()
	{
		try
		{
			EmpUtil.log(2, "MailBoxLastMailSentOnListener:doCompletionAction starts");
			while (!qf.isCompleted(registrationID))
			{
				Thread.sleep(100);
			}
			qf.queuePostInvoke(registrationID);
			EmpUtil.log(2, "MailBoxLastMailSentOnListener:doCompletionAction ends");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			qf.deRegister(registrationID);
		}
	}
}
