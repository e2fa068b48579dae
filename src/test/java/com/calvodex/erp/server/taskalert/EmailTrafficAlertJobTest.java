/*
 * Builds one schedule of the Message Tracking Logs task by hand, with a sent-count threshold of
 * one mail on the INTEXT filter and a mail template. A new mailbox is linked to it through three
 * mapping rows, and a raw sent table is filled with two mails from that mailbox. An
 * EmailTrafficAlerter thread then gets the table name, its highest id and the organization
 * details, and the test expects exactly one alert mail at an SmtpSink plus removal of the run's
 * temporary tables. Every row is keyed by the schedule id, the mailbox id or -mark, and the
 * finally block deletes them and puts back the saved mail settings.
 */
package com.calvodex.erp.server.taskalert;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.FwDb;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.MailServerUtil;
import com.calvodex.testutil.SmtpSink;

/**
 * After message-tracking gathering the alerter checks the new raw sent rows of the selected mailboxes against the
 * schedule's sent-count limit and mails an alert. A raw sent table is made the way MsgLogAggregator makes it.
 */
public class EmailTrafficAlertJobTest {

	@Test
	public void sentCountAboveLimitMailsAnAlert() throws Exception {
		// mark stays below 1,000,000,000, so it fits an int wherever it serves as org and server
		// id; for example, a nanoTime of 123456789012345 gives 789012345.
		long mark = System.nanoTime() % 1000000000L;
		String user = "t12-sender-" + mark + "@example.test", raw = "RawSentTraft12_" + mark;
		Long taskId = SchedulerImpl.lng(SchedulerImpl.one("SELECT task_id FROM taskengine_task WHERE task_name = 'Message Tracking Logs'"));
		JSONObject savedMail = MailHandler.getMailSettings();
		Long sched = SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO schedule (schedule_name) VALUES (?) RETURNING schedule_id", "t12-mtl-" + mark));
		// the sent-count action and its filters are the program's own rows, offered for a new schedule
		JSONArray offered = TaskAlertUtil.getMetaThresoldValues("Message Tracking Logs");
		// The metadata must offer exactly six thresholds; the array's text is the failure message.
		assertEquals(offered.toString(), 6, offered.length());
		Long action = SchedulerImpl.lng(SchedulerImpl.one("SELECT action_id FROM taskalertaction WHERE action_name = 'MAIL_SENT_COUNT' AND task_id = ?", taskId));
		// The mailbox's org_id and server_id are both mark, the same values passed to
		// setOrgDetails below.
		Long mbx = SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO mailbox (mailbox_email, managed, deleted, org_id, server_id) VALUES (?, true, false, ?, ?) RETURNING mailbox_id", user, mark, mark));
		try (SmtpSink smtp = new SmtpSink()) {
			MailHandler.setMailSettings(new JSONObject().put("SERVER_NAME", "127.0.0.1").put("PORT", smtp.port())
					.put("FROM_MAIL_ID", "erp@example.test").put("CONNECTION_SECURITY_ID", 0));
			for (String f : Arrays.asList("INTEXT", "INTERNAL", "EXTERNAL")) {
				Long fid = SchedulerImpl.lng(SchedulerImpl.one("SELECT filter_id FROM taskalertfilters WHERE task_id = ? AND filter_name = ?", taskId, f));
				// Only INTEXT is switched on; all three filters get COUNT 1 and a window of 0
				// hours and 10 minutes.
				boolean on = f.equals("INTEXT");
				// Thirteen parameters bind in order: schedule, action, filter and the enabled flag
				// for the IS_ENABLED row, then schedule, action and filter for each of the other
				// three rows.
				SchedulerImpl.exec("INSERT INTO taskalertthresoldparams (schedule_id, action_id, filter_id, param_name, param_value) VALUES"
						+ " (?, ?, ?, 'IS_ENABLED', ?), (?, ?, ?, 'COUNT', '1'), (?, ?, ?, 'HOURS', '0'), (?, ?, ?, 'MINS', '10')",
						sched, action, fid, String.valueOf(on), sched, action, fid, sched, action, fid, sched, action, fid);
			}
			// With a limit of one and the two mails inserted below, the template's %USER% and
			// %COUNT% are expected to become the sender and 2.
			SchedulerImpl.exec("INSERT INTO taskalertmailmessage (schedule_id, action_id, mail_message, recipient_address) VALUES (?, ?, 'Alert: %USER% sent %COUNT% mails', 'watch@example.test')", sched, action);
			// The same negative value -mark joins the chain from schedule to input, from input to
			// input data, and from input data to the mailbox.
			SchedulerImpl.exec("INSERT INTO taskalertinputdatamap (schedule_id, input_id) VALUES (?, ?)", sched, -mark);
			SchedulerImpl.exec("INSERT INTO inputdatacomponentmap (input_id, input_component_id, input_data_id) VALUES (?, 1, ?)", -mark, -mark);
			SchedulerImpl.exec("INSERT INTO mailboxinputs (mailbox_id, input_data_id) VALUES (?, ?)", mbx, -mark);

			// the raw sent table of one gathered log, as MsgLogAggregator.createTables makes it
			SchedulerImpl.exec(QueryGeneratorFactory.getInstance().getQueryGenerator().getCreateTrafTable("RawSentTraf").replaceAll("(?i)RawSentTraf", raw));
			QueryGeneratorFactory.getInstance().getQueryGenerator().dropAndAddPrimaryColumn(raw, "RAW_SENT_TRAF_ID");
			Timestamp t = Timestamp.valueOf("2026-03-02 10:15:05");
			for (String msg : Arrays.asList("m1", "m2")) {
				SchedulerImpl.exec("INSERT INTO " + raw + " (source_server_id, destination_server_id, message_id, recipient_address, sender_address, message_size, date, event_id, internal, type)"
						+ " VALUES (1, 1, ?, 'x@example.test', ?, 100, ?, 1019, 1, 1)", msg + mark, user, t);
			}
			// This is the highest id after both inserts; the alerter gets it below as the first
			// element of the table's entry.
			Long maxId = SchedulerImpl.lng(SchedulerImpl.one("SELECT max(raw_sent_traf_id) FROM " + raw));

			// This runs after the sink settings are saved, so a queue rebuilt on next use sends to
			// the sink.
			resetMailQueueIfStartedUnconfigured();
			EmailTrafficAlerter alerter = new EmailTrafficAlerter();
			alerter.setTableNameList(new ArrayList<>(), new ArrayList<>(Arrays.asList(raw)), new ArrayList<>());
			Hashtable<String, ArrayList<Long>> sentIds = new Hashtable<>();
			// Keyed by the same table name given to setTableNameList, the list holds the highest
			// id read above and then 0.
			sentIds.put(raw, new ArrayList<>(Arrays.asList(maxId, 0L)));
			alerter.setTrafTablesMaxIdDetails(new Hashtable<>(), sentIds, new Hashtable<>());
			alerter.setOrgDetails(sched, mark, mark, mark);
			alerter.setNdrTrafDetails("NdrTraf", new ArrayList<>(Arrays.asList(0L, 0L)));
			// join waits at most 30 seconds and does not fail on timeout; the poll below waits up
			// to 15 seconds more for the mail.
			alerter.startThread();
			alerter.join(30000);

			long end = System.currentTimeMillis() + 15000;
			while (smtp.mails.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(100);
			assertEquals(smtp.mails.toString(), 1, smtp.mails.size());
			String mail = smtp.mails.get(0);
			assertTrue(mail, mail.contains("To: watch@example.test"));
			assertTrue(mail, mail.contains("Alert: " + user + " sent 2 mails"));
			// the run's temporary tables are gone
			assertNull(SchedulerImpl.one("SELECT 1 FROM information_schema.tables WHERE table_name ILIKE ?", "%" + mark + "\\_" + mark + mark + "%"));
		} finally {
			SchedulerImpl.exec("DROP TABLE IF EXISTS " + raw);
			SchedulerImpl.exec("DELETE FROM erp_metatable WHERE lookup_table_name ILIKE ?", raw);
			SchedulerImpl.exec("DELETE FROM taskalertthresoldparams WHERE schedule_id = ?", sched);
			SchedulerImpl.exec("DELETE FROM taskalertmailmessage WHERE schedule_id = ?", sched);
			SchedulerImpl.exec("DELETE FROM taskalertinputdatamap WHERE schedule_id = ?", sched);
			SchedulerImpl.exec("DELETE FROM inputdatacomponentmap WHERE input_id = ?", -mark);
			SchedulerImpl.exec("DELETE FROM mailboxinputs WHERE input_data_id = ?", -mark);
			SchedulerImpl.exec("DELETE FROM mailbox WHERE mailbox_id = ?", mbx);
			SchedulerImpl.exec("DELETE FROM schedule WHERE schedule_id = ?", sched);
			// All mail settings are deleted, and the saved ones are written back only if they held
			// a SERVER_NAME, so a system with none configured ends with none.
			FwDb.update("DELETE FROM ADSMailSettings");
			if (savedMail.has("SERVER_NAME")) MailHandler.setMailSettings(savedMail);
		}
	}

	/** The mail queue starts its sender only if mail was configured when first used (as at server start); start it afresh. */
	private static void resetMailQueueIfStartedUnconfigured() throws Exception {
		// Reads the private static msu singleton and its datalist field by reflection. If no
		// singleton exists yet, or its datalist is already set, nothing changes.
		Field msu = MailServerUtil.class.getDeclaredField("msu"), list = MailServerUtil.class.getDeclaredField("datalist");
		msu.setAccessible(true);
		list.setAccessible(true);
		if (msu.get(null) != null && list.get(msu.get(null)) == null) msu.set(null, null);
	}
}
