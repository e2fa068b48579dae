/*
 * Drives the database-move logic of ChangeDBServer against a PostgreSQL server on the local host
 * that accepts postgres/postgres. The probe and creation tests run in the test JVM. The settings
 * rewrite and the full move run in a child JVM that runTool starts on this class's own main, with
 * a temporary product home passed as both SERVER_HOME and server.home. The child's arguments pick
 * the job: none rewrites the settings, a database name creates that database and migrates into it,
 * and --start starts the product. Every database a test creates carries a nanoTime suffix and is
 * dropped in a finally block.
 */
package com.calvodex.erp.server.sql;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

import org.junit.Test;

import com.adventnet.db.migration.util.DBMigrationUtil;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.framework.utils.crypto.EnDecryptImpl;

/**
 * Moving the database. The GUI (ChangeDBServerGUI) needs a display; these tests drive the ChangeDBServer
 * logic it calls: the server probe, creating the target database, and rewriting the product's database settings.
 */
public class MoveDatabaseJobTest {

	@Test
	public void probeAnswersYesOrExplainsTheFailure() throws Exception {
		// The probe answers the literal "yes" when it can log in; any other answer is the failure
		// text meant for the user.
		assertEquals("yes", ChangeDBServer.isDBServerRunning("postgres", "127.0.0.1", "5432", false, null, "postgres", "postgres", null, false));
		String badPassword = ChangeDBServer.isDBServerRunning("postgres", "127.0.0.1", "5432", false, null, "postgres", "wrong", null, false);
		assertNotEquals("yes", badPassword);
		assertTrue(badPassword, badPassword.contains("password authentication failed"));
		// Binding to port 0 lets the system choose a free port, and leaving the try block closes
		// the socket, so nothing listens on that port when the probe reaches it.
		int closed;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closed = s.getLocalPort();
		}
		String refused = ChangeDBServer.isDBServerRunning("postgres", "127.0.0.1", String.valueOf(closed), false, null, "postgres", "postgres", null, false);
		assertTrue(refused, refused.startsWith("Please verify the following") && refused.contains("PostgreSQL server is running"));
	}

	@Test
	public void targetDatabaseIsCreatedOnce() throws Exception {
		String db = "t4_move_" + System.nanoTime();
		try {
			assertEquals("Successfully Executed !!!", ChangeDBServer.createDB("postgres", "127.0.0.1", "5432", db, false, null, "postgres", "postgres", null, false));
			// Opening a connection to the new name proves the database exists; the connection is
			// closed at once.
			DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "postgres", "postgres").close();
			// A second creation of the same name does not throw; it returns the server's error
			// text.
			String again = ChangeDBServer.createDB("postgres", "127.0.0.1", "5432", db, false, null, "postgres", "postgres", null, false);
			assertTrue(again, again.contains("already exists"));
		} finally {
			// The drop runs from the postgres maintenance database, since PostgreSQL refuses to
			// drop the database a session is connected to.
			try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres"); Statement s = c.createStatement()) {
				s.execute("DROP DATABASE IF EXISTS " + db);
			}
		}
	}

	/** Runs in the tool's own JVM, whose product home is a temp folder: updateDBConfigFile; with a database name, the
	 *  GUI's Save for "PostgreSQL Server" with data migration (ChangeDBServerGUI.doSaveDBOperation's calls, in its order);
	 *  with --start, the product's start. */
	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			// These fixed values are the ones settingsAreRewrittenForTheNewServer reads back, and
			// the product home is the SERVER_HOME property that runTool sets.
			new ChangeDBServer().updateDBConfigFile("postgres", "dbhost", "5433", "erpnew", false, null, "erpuser", "s3cret", System.getProperty("SERVER_HOME"), "", false);
			return;
		}
		if (args[0].equals("--start")) { // the product starting on the settings the move wrote
			Starter.initialize();
			System.out.println("cold start " + PersistenceInitializer.isColdStart());
			System.exit(0);
		}
		Logger logger = Logger.getLogger("DBMigration");
		ChangeDBServer cdb = new ChangeDBServer();
		System.out.println(ChangeDBServer.createDB("postgres", "localhost", "5432", args[0], false, "", "postgres", "postgres", null, false));
		// The destination parameters are built before the product starts. Starter.initialize then
		// brings the product up on the home's current settings, which the parent pointed at the
		// source database.
		Properties destDBParams = ChangeDBServer.getUpdatedDBParams("postgres", "localhost", "5432", args[0], false, "postgres", "postgres", "", false);
		Starter.initialize();
		cdb.initializeDB("postgres", destDBParams, logger);
		cdb.cleanUpTask(logger);
		// Tables are copied only after initializeDB has prepared the destination and cleanUpTask
		// has run. The settings file is rewritten to the destination only after the copy and the
		// post-migration tasks, so a failure before then leaves the product on its source.
		DBMigrationUtil.migrateTables("postgres", destDBParams);
		cdb.stopDB(logger);
		boolean pmtStatus = cdb.postgresPostMigrationTasks(logger);
		cdb.updateDBConfigFile("postgres", "localhost", "5432", args[0], false, "", "postgres", "postgres", null, null, false);
		ChangeDBServer.renameXmlFiles("mssql", "postgres", logger);
		// The parent looks for this line and for the creation result printed above; System.exit(0)
		// then gives runTool the zero exit code it asserts.
		System.out.println("post-migration " + pmtStatus);
		System.exit(0);
	}

	private static String runTool(File home, String... args) throws Exception {
		// The child uses the same java binary and classpath as the test, so it sees the same
		// product libraries and test classes.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		List<String> cmd = new ArrayList<>(List.of(java, "-cp", System.getProperty("java.class.path"), "-DSERVER_HOME=" + home, "-Dserver.home=" + home,
				MoveDatabaseJobTest.class.getName()));
		cmd.addAll(List.of(args));
		// Standard error is merged into standard output and read to its end before waitFor. This
		// keeps the child from blocking on a full pipe and hands the parent all of its output as
		// the assertion message.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	/**
	 * Returns the count as text so counts from two databases compare with assertEquals; the table
	 * name goes into the SQL as given.
	 */
	private static String count(String db, String table) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + db, "postgres", "postgres"); Statement s = c.createStatement();
				ResultSet r = s.executeQuery("SELECT COUNT(*) FROM " + table)) {
			r.next();
			return r.getString(1);
		}
	}

	/** An installed product (its own database, created on its cold start) moves to a second PostgreSQL database. */
	@Test
	public void dataMovesToASecondPostgresDatabase() throws Exception {
		// The two prefixes differ, so the names cannot clash even if both nanoTime calls returned
		// the same value.
		String src = "t4_movesrc_" + System.nanoTime(), dst = "t4_movedst_" + System.nanoTime();
		File home = Files.createTempDirectory("movedb-home").toFile();
		// The real conf folder is copied so the child can start the product. database_params.conf
		// is then overwritten whole, pointing the product at a source database that does not exist
		// yet.
		FileUtils.copyDirectory(new File(System.getProperty("server.home"), "conf"), new File(home, "conf"));
		Files.write(new File(home, "conf/database_params.conf").toPath(), ("url=jdbc:postgresql://localhost:5432/" + src
				+ "\nusername=postgres\npassword=postgres\ndrivername=org.postgresql.Driver\n").getBytes());
		try {
			String out = runTool(home, dst);
			assertTrue(out, out.contains("Successfully Executed") && out.contains("post-migration true"));
			// Each table's row count in the source must equal its count in the destination.
			for (String table : new String[] {"ERPRestApiMapping", "AaaPassword", "Reports"}) assertEquals(table, count(src, table), count(dst, table));
			Properties conf = new Properties();
			try (FileInputStream in = new FileInputStream(new File(home, "conf/database_params.conf"))) {
				conf.load(in);
			}
			assertEquals("jdbc:postgresql://localhost:5432/" + dst, conf.getProperty("url"));
			// A second child starts the product on the rewritten settings, and it must report that
			// this is not a cold start even though it is the first start on the destination.
			out = runTool(home, "--start");
			assertTrue(out, out.contains("cold start false"));
		} finally {
			try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", "postgres"); Statement s = c.createStatement()) {
				// WITH (FORCE) ends any sessions still connected, on which a plain DROP DATABASE
				// would fail.
				s.execute("DROP DATABASE IF EXISTS " + src + " WITH (FORCE)");
				s.execute("DROP DATABASE IF EXISTS " + dst + " WITH (FORCE)");
			}
		}
	}

	@Test
	public void settingsAreRewrittenForTheNewServer() throws Exception {
		File home = Files.createTempDirectory("movedb-home").toFile();
		new File(home, "conf").mkdirs();
		// old_key lets the test tell whether the rewrite keeps unknown keys; no
		// customer-config.xml is created here.
		Files.write(new File(home, "conf/database_params.conf").toPath(), "url=jdbc:postgresql://localhost:5432/erpdb\nold_key=1\n".getBytes());
		runTool(home);
		Properties conf = new Properties();
		try (FileInputStream in = new FileInputStream(new File(home, "conf/database_params.conf"))) {
			conf.load(in);
		}
		assertEquals("jdbc:postgresql://dbhost:5433/erpnew", conf.getProperty("url"));
		assertEquals("erpuser", conf.getProperty("username"));
		// The password is stored encrypted: it differs from the plain text but decrypts back to
		// it.
		assertNotEquals("s3cret", conf.getProperty("password"));
		assertEquals("s3cret", new EnDecryptImpl().decrypt(conf.getProperty("password")));
		assertEquals("org.postgresql.Driver", conf.getProperty("drivername"));
		assertEquals("com.adventnet.db.adapter.postgres.PostgresDBAdapter", conf.getProperty("dbadapter"));
		// old_key is gone, so the file is written afresh rather than merged into.
		assertNull(conf.getProperty("old_key"));
		// customer-config.xml did not exist in this home before the tool ran, so the rewrite
		// created it.
		String xml = new String(Files.readAllBytes(new File(home, "conf/customer-config.xml").toPath()));
		assertTrue(xml, xml.contains("name=\"DBName\" value=\"postgres\""));
		assertTrue(xml, xml.contains("name=\"StartDBServer\" value=\"false\""));
	}
}
