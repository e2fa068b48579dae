/*
 * Runs PrivilegeCheck.main in this JVM and judges it only by the messages logged on the logger
 * named after its class, which logOf captures around each call. The described-directory test sets
 * the nativehost.org property to a new organization's description for the calls made while it is
 * set, and clears it afterwards. The down-time test switches the product's alarm on through
 * MailServerUtil and points mail at an SmtpSink. It restores the alarm and mail settings in its
 * finally block.
 */
package com.calvodex.erp.server.util;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.Test;

import com.calvodex.ads.fw.alarm.DownTimeAlarm;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FwDb;
import com.calvodex.testutil.SmtpSink;

/** The PrivilegeCheck CLI (the groups of the described directory) and the DownTimeAlarm mail to the admin. */
public class PrivilegeCheckJobTest {

	/**
	 * Adds a handler for the length of one run and removes it in finally, so later runs are not
	 * captured even if the runnable throws. The copy-on-write list accepts records published from
	 * another thread while it is being read.
	 */
	private static List<String> logOf(Runnable r) {
		List<String> lines = new CopyOnWriteArrayList<>();
		Logger l = Logger.getLogger(PrivilegeCheck.class.getName());
		Handler h = new Handler() {
			// getMessage gives the raw message before any parameters are filled in, so the tests
			// match these exact strings.
			public void publish(LogRecord rec) { lines.add(rec.getMessage()); }
			public void flush() { }
			public void close() { }
		};
		l.addHandler(h);
		try {
			r.run();
		} finally {
			l.removeHandler(h);
		}
		return lines;
	}

	@Test
	public void privilegeCheckSplitsDomainAndUserAndReportsTheGroups() {
		// The Java literal is CORP\adm, which is split at the backslash into domain CORP and user
		// adm.
		List<String> log = logOf(() -> PrivilegeCheck.main(new String[] {"dc01", "CORP\\adm", "pw"}));
		assertTrue(log.toString(), log.contains("UserName: adm"));
		assertTrue(log.toString(), log.contains("DomainName: CORP"));
		assertTrue(log.toString(), log.contains("This user is not a member of any group"));
	}

	@Test
	public void privilegeCheckReportsTheDescribedMemberships() throws Exception {
		// The nanoTime id makes the organization's domain components unique, and upper-cased it is
		// the domain part of each user name below.
		String id = "t" + System.nanoTime();
		String dc = "DC=" + id + ",DC=local";
		// Blank strings end each entry: Dan, with password secret, is a member of the Admins
		// group.
		System.setProperty("nativehost.org", com.calvodex.erp.server.scheduler.GatheringTestSupport.describeEwsOrg(id,
				"dn: CN=Dan,CN=Users," + dc, "objectClass: user", "sAMAccountName: dan", "userPassword: secret", "",
				"dn: CN=Admins,CN=Users," + dc, "objectClass: group", "cn: Admins", "member: CN=Dan,CN=Users," + dc, "").toString());
		try {
			List<String> log = logOf(() -> PrivilegeCheck.main(new String[] {"localhost", id.toUpperCase() + "\\bob", "pw"}));
			assertTrue(log.toString(), log.contains("The following are the list of groups in which the above user is a member:"));
			assertTrue(log.toString(), log.stream().anyMatch(s -> s.contains("Sales")));
			log = logOf(() -> PrivilegeCheck.main(new String[] {"localhost", id.toUpperCase() + "\\dan", "secret"}));
			assertTrue(log.toString(), log.stream().anyMatch(s -> s.contains("Admins")));
			// A wrong password for dan yields no group list at all, only the no-group message.
			log = logOf(() -> PrivilegeCheck.main(new String[] {"localhost", id.toUpperCase() + "\\dan", "wrong"}));
			assertFalse(log.toString(), log.stream().anyMatch(s -> s.contains("Admins") || s.contains("list of groups")));
			assertTrue(log.toString(), log.contains("This user is not a member of any group"));
			log = logOf(() -> PrivilegeCheck.main(new String[] {"localhost", id.toUpperCase() + "\\cara", "pw"}));
			assertTrue(log.toString(), log.contains("This user is not a member of any group"));
		} finally {
			// The property is cleared in finally so tests run afterwards do not see the described
			// directory.
			System.clearProperty("nativehost.org");
		}
	}

	@Test
	public void privilegeCheckRejectsAUserNameWithoutDomain() {
		List<String> log = logOf(() -> PrivilegeCheck.main(new String[] {"dc01", "adm", "pw"}));
		assertTrue(log.toString(), log.contains("Invalid UserName Format"));
		// The check stops before the user name is split, so no UserName line is logged.
		assertFalse(log.toString(), log.stream().anyMatch(s -> s.startsWith("UserName")));
	}

	@Test
	public void downTimeAlarmMailsTheAdministrator() throws Exception {
		JSONObject savedMail = MailHandler.getMailSettings();
		Long productId = CommonUtil.getProductId();
		try (SmtpSink smtp = new SmtpSink()) {
			// the product's down-time settings (a first row with its subject and text), switched on as the console does
			MailServerUtil.updateDownTimeAlarm(new JSONObject().put("IS_ENABLED", "true"));
			MailHandler.setMailSettings(new JSONObject().put("SERVER_NAME", "127.0.0.1").put("PORT", smtp.port())
					.put("FROM_MAIL_ID", "erp@example.test").put("ADMIN_MAIL_ID", "admin@example.test").put("ENABLE_HTML_FORMAT", true));
			// The mail count is checked right after main returns, so main has to hand the mail to
			// the server before returning.
			DownTimeAlarm.main(new String[0]);
			assertEquals(1, smtp.mails.size());
			String mail = smtp.mails.get(0);
			assertTrue(mail, mail.contains("To: admin@example.test"));
			// the subject and text as their message keys (the program's resource bundle is not shipped: texts show as keys)
			assertTrue(mail, mail.contains("ads.downtime.mail.subject"));
			assertTrue(mail, mail.contains("ads.downtime.mail.content"));

			// switched off: no mail
			MailServerUtil.updateDownTimeAlarm(new JSONObject().put("IS_ENABLED", "false"));
			DownTimeAlarm.main(new String[0]);
			// Still one mail, so the disabled alarm sent nothing.
			assertEquals(1, smtp.mails.size());
		} finally {
			// The alarm is left switched off for this product and all mail settings are removed.
			// The saved settings are restored only if they named a server.
			FwDb.update("UPDATE ADSDownTimeSettings SET IS_ENABLED = false WHERE PRODUCT_ID = ?", productId);
			FwDb.update("DELETE FROM ADSMailSettings");
			if (savedMail.has("SERVER_NAME")) MailHandler.setMailSettings(savedMail);
		}
	}
}
