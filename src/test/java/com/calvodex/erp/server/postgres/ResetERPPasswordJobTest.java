/*
 * Exercises ResetERPPassword's commands in-process against a fresh PostgreSQL database per test.
 * The @Before method creates the database, writes a temp home whose database_params.conf points at
 * it, and sets SERVER_HOME to that home; the @After method clears the property and drops the
 * database. Tests create only the tables a command touches, run main with System.out captured, and
 * read rows back with query. The last two tests instead work on the program's own database through
 * DataAccess and put the admin password row back in finally, whatever the test did.
 */
package com.calvodex.erp.server.postgres;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mindrot.jbcrypt.BCrypt;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.o365.server.admin.ChangePasswordHandler;
import com.calvodex.testutil.WebConsole;

/** The ResetERPPassword CLI (ResetPassword, removeTask, DBInfo) against its own scratch database, and restorePassword. */
public class ResetERPPasswordJobTest {
	/**
	 * Base URL without a database name: postgres is appended for create and drop, and db for the
	 * scratch database.
	 */
	private static final String PG = "jdbc:postgresql://localhost:5432/";
	private String db;
	private File home;

	@Before
	public void scratchDatabase() throws Exception {
		// The nanoTime suffix gives each test its own database name, so a database left by an
		// earlier run does not clash.
		db = "t4_reset_" + System.nanoTime();
		try (Connection c = DriverManager.getConnection(PG + "postgres", "postgres", "postgres"); Statement s = c.createStatement()) {
			s.execute("CREATE DATABASE " + db);
		}
		home = Files.createTempDirectory("reset-home").toFile();
		new File(home, "conf").mkdirs();
		new File(home, "logs").mkdirs();
		Files.write(new File(home, "conf/database_params.conf").toPath(), ("url=" + PG + db + "\nusername=postgres\npassword=postgres\n"
				+ "drivername=org.postgresql.Driver\ndbadapter=com.adventnet.db.adapter.postgres.PostgresDBAdapter\n").getBytes());
		// The command finds its settings through SERVER_HOME, so it must be set before run; it is
		// JVM-wide, which is why @After clears it.
		System.setProperty("SERVER_HOME", home.getPath());
	}

	@After
	public void dropDatabase() throws Exception {
		System.clearProperty("SERVER_HOME");
		try (Connection c = DriverManager.getConnection(PG + "postgres", "postgres", "postgres"); Statement s = c.createStatement()) {
			// WITH (FORCE) ends sessions still connected to the database, which would otherwise
			// make the drop fail.
			s.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
		}
	}

	private void sql(String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection(PG + db, "postgres", "postgres"); Statement s = c.createStatement()) {
			for (String q : statements) s.execute(q);
		}
	}

	private String query(String q) throws Exception {
		try (Connection c = DriverManager.getConnection(PG + db, "postgres", "postgres"); Statement s = c.createStatement(); ResultSet r = s.executeQuery(q)) {
			StringBuilder sb = new StringBuilder();
			while (r.next()) {
				// Columns are joined with | and each row ends with a newline, e.g.
				// ('other','s2','MD5') becomes "other|s2|MD5\n", the form the assertions compare
				// against.
				for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) sb.append(i > 1 ? "|" : "").append(r.getString(i));
				sb.append('\n');
			}
			return sb.toString();
		}
	}

	private String run(String... args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush is on, and the finally block restores the old stream even when main throws;
		// the exception still reaches the test.
		System.setOut(new PrintStream(buf, true));
		try {
			ResetERPPassword.main(args);
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	@Test
	public void resetPasswordRestoresTheDefaultAdminPasswordOnly() throws Exception {
		// Two rows, so the test can show that only PASSWORD_ID 1 is rewritten and row 2 comes back
		// unchanged.
		sql("CREATE TABLE AaaPassword (PASSWORD TEXT, SALT TEXT, ALGORITHM TEXT, PASSWORD_ID BIGINT)",
				"INSERT INTO AaaPassword VALUES ('forgotten', 's1', 'MD5', 1), ('other', 's2', 'MD5', 2)");
		String out = run("ResetPassword");
		assertTrue(out, out.contains("Reset admin password - Successfully Executed"));
		String[] admin = query("SELECT ALGORITHM, PASSWORD FROM AaaPassword WHERE PASSWORD_ID=1").trim().split("\\|");
		assertEquals("bcrypt", admin[0]);
		// checkpw reads the salt from the stored bcrypt hash and verifies that it hashes the text
		// admin.
		assertTrue(BCrypt.checkpw("admin", admin[1]));
		assertEquals("other|s2|MD5\n", query("SELECT PASSWORD, SALT, ALGORITHM FROM AaaPassword WHERE PASSWORD_ID=2"));
	}

	@Test
	public void aFailedUpdateReportsTheErrorInsteadOfSuccess() throws Exception {
		String out = run("ResetPassword"); // no AaaPassword table in this database
		// The command must print the SQL error, which names the missing table, instead of its
		// success line.
		assertFalse(out, out.contains("Successfully"));
		assertTrue(out, out.toLowerCase().contains("aaapassword"));
	}

	@Test
	public void removeTaskUnmanagesOnlyTheContentTask() throws Exception {
		sql("CREATE TABLE GatheringTask (TASK_DISPLAY_NAME TEXT, MANAGED BOOLEAN)",
				"INSERT INTO GatheringTask VALUES ('erp.content_task_name', true), ('Mailbox Properties', true)");
		String out = run("removeTask");
		assertTrue(out, out.contains("Content Task removed from TaskList"));
		// Rows are ordered by name, and PostgreSQL prints booleans as t and f.
		assertEquals("Mailbox Properties|t\nerp.content_task_name|f\n", query("SELECT * FROM GatheringTask ORDER BY 1"));
	}

	@Test
	public void dbInfoAppendsCountsAndServersToTheLog() throws Exception {
		sql("CREATE TABLE Organizations (ORG_ID BIGINT)", "INSERT INTO Organizations VALUES (1), (2)",
				"CREATE TABLE Servers (SERVER_NAME TEXT, SERVER_VERSION TEXT, SERVER_ROLE TEXT, MAILBOX_COUNT INT, STATUS TEXT)",
				"INSERT INTO Servers VALUES ('EX01', '15.1', 'Mailbox', 7, 'OK')");
		String out = run("DBInfo");
		assertFalse(out, out.contains("Successfully")); // the Domains query of the server tables fails here
		// The log is written under SERVER_HOME's logs folder even though the command as a whole
		// fails.
		String log = new String(Files.readAllBytes(new File(home, "logs/dbinfo.log").toPath()));
		assertTrue(log, log.contains("Organizations       : 2"));
		assertTrue(log, log.contains("MailBox             : 0")); // a missing table counts as 0
		// Server fields in the log are separated by tabs, with double tabs after the version, role
		// and count.
		assertTrue(log, log.contains("EX01\t15.1\t\tMailbox\t\t7\t\tOK"));
	}

	/** After ResetPassword on the program's own database, admin/admin logs in through the console's login form,
	 *  changes the password on the console and logs in with the new one. */
	@Test
	public void adminLogsInThroughTheFormAfterTheReset() throws Exception {
		// Row 1 is read before anything runs so that finally can restore PASSWORD, SALT and
		// ALGORITHM.
		Criteria c = new Criteria(Column.getColumn("AaaPassword", "PASSWORD_ID"), 1L, QueryConstants.EQUAL);
		Row saved = DataAccess.get("AaaPassword", c).getFirstRow("AaaPassword");
		WebConsole console = new WebConsole();
		// Replacing the scratch settings with the running server's settings makes ResetPassword
		// act on the database the console uses.
		Files.copy(new File(System.getProperty("server.home"), "conf/database_params.conf").toPath(), new File(home, "conf/database_params.conf").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		try {
			assertTrue(run("ResetPassword").contains("Successfully Executed"));
			console.login("admin", "admin");
			assertEquals(200, console.get("/exchange/api/json/admin/getReportSettings").statusCode());
			// The change is made through the console's API with admin as the old password; a fresh
			// session then logs in with the new one to prove it was stored.
			String changed = console.post("/exchange/api/json/admin/changeUserPassword", "queryParams", "{\"OLD_PASSWORD\":\"admin\",\"NEW_PASSWORD\":\"n3w-Secret\"}").body();
			assertTrue(changed, changed.contains("Password Changed Successfully"));
			WebConsole again = new WebConsole();
			again.login("admin", "n3w-Secret");
			assertEquals(200, again.get("/exchange/api/json/admin/getReportSettings").statusCode());
		} finally {
			DataObject d = DataAccess.get("AaaPassword", c);
			Row r = d.getFirstRow("AaaPassword");
			// Only these three columns are put back; the rest of the row is left as it is.
			for (String col : new String[] {"PASSWORD", "SALT", "ALGORITHM"}) r.set(col, saved.get(col));
			d.updateRow(r);
			DataAccess.update(d);
		}
	}

	/** ChangePasswordHandler restorePassword rewrites the password of the product's own admin login; the row is put back. */
	@Test
	public void restorePasswordRewritesTheAdminPasswordRow() throws Exception {
		Criteria c = new Criteria(Column.getColumn("AaaPassword", "PASSWORD_ID"), 1L, QueryConstants.EQUAL);
		DataObject before = DataAccess.get("AaaPassword", c);
		Row saved = before.getFirstRow("AaaPassword");
		// Only PASSWORD and SALT are saved, since those are the two columns the test checks and
		// then restores.
		String password = (String) saved.get("PASSWORD"), salt = (String) saved.get("SALT");
		try {
			// The command runs in-process on the program's own database; its result is compared
			// with fixed PASSWORD and SALT values.
			ChangePasswordHandler.main(new String[] {"restorePassword"});
			Row now = DataAccess.get("AaaPassword", c).getFirstRow("AaaPassword");
			assertEquals("Ok9/TiU3MyTL9WXKngktTV==", now.get("PASSWORD"));
			assertEquals("12345678", now.get("SALT"));
		} finally {
			DataObject d = DataAccess.get("AaaPassword", c);
			Row r = d.getFirstRow("AaaPassword");
			r.set("PASSWORD", password);
			r.set("SALT", salt);
			d.updateRow(r);
			DataAccess.update(d);
		}
	}
}
