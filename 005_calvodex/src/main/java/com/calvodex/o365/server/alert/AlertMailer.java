package com.calvodex.o365.server.alert;

import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sends alert mails on its own thread, in the order they were queued. A mail holds TO_ADDRESSES,
 * SUBJECT, MESSAGE_BODY, HTML_FORMAT and MAIL_PRIORITY. The mail server settings are read once
 * and again after updateSession. A mail that cannot be sent is logged and dropped.
 */
public class AlertMailer extends Thread {

	private static Logger logger = Logger.getLogger("O365Logger");
	private static final LinkedBlockingQueue<JSONObject> QUEUE = new LinkedBlockingQueue<JSONObject>();
	private static volatile JSONObject mailSettings = null;
	private static volatile boolean stopped = false;

	public AlertMailer() {
		super("O365AlertMailer");
		setDaemon(true);
	}

	public static void addToQueue(List<JSONObject> mails) {
		QUEUE.addAll(mails);
	}

	/**
	 * Re-reads the mail server settings, for example after they were changed.
	 */
	public static void updateSession() {
		mailSettings = MailHandler.getMailSettings();
	}

	public static void stopMailer() {
		stopped = true;
	}

	@Override
	public void run() {
		stopped = false;
		if (mailSettings == null) {
			updateSession();
		}
		while (!stopped) {
			try {
				JSONObject mail = QUEUE.poll(1, TimeUnit.SECONDS);
				if (mail != null) {
					JSONObject message = new JSONObject();
					message.put("TO_ADDRESSES", mail.optString("TO_ADDRESSES"));
					message.put("SUBJECT", mail.optString("SUBJECT"));
					message.put("MESSAGE", mail.optString("MESSAGE_BODY"));
					message.put("ENABLE_HTML_FORMAT", mail.optBoolean("HTML_FORMAT", true));
					message.putOpt("MAIL_PRIORITY", mail.opt("MAIL_PRIORITY"));
					MailAction.sendMail(message, mailSettings);
				}
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				logger.log(Level.WARNING, "Alert mail not sent: " + e.getMessage());
			}
		}
	}
}
