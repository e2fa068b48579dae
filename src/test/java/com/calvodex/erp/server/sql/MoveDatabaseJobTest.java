package com.calvodex.erp.server.sql;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Test;

import com.zoho.framework.utils.crypto.EnDecryptImpl;

/**
 * Job 54: moving the database. The GUI (ChangeDBServerGUI) needs a display; these tests drive the ChangeDBServer
 * logic it calls: the server probe, creating the target database, and rewriting the product's database settings.
 */
public class MoveDatabaseJobTest {

	@Test
	public void probeAnswersYesOrExplainsTheFailure() throws Exception {
		assertEquals("yes", ChangeDBServer.isDBServerRunning("postgres", "127.0.0.1", "5432", false, null, "postgres", "postgres", null, false));
		String badPassword = ChangeDBServer.isDBServerRunning("postgres", "127.0.0.1", "5432", false, null, "postgres", "wrong", null, false);
		assertNotEquals("yes", badPassword);
		assertTrue(badPassword, badPassword.contains("password authentication failed"));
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
			DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "postgres", "postgres").close();
			String again = ChangeDBServer.createDB("postgres", "127.0.0.1", "5432", db, false, null, "postgres", "postgres", null, false);
			assertTrue(again, again.contains("already exists"));
		} finally {
			try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres"); Statement s = c.createStatement()) {
				s.execute("DROP DATABASE IF EXISTS " + db);
			}
		}
	}

	/** Runs updateDBConfigFile in the tool's own JVM, whose product home is a temp folder. */
	public static void main(String[] args) throws Exception {
		new ChangeDBServer().updateDBConfigFile("postgres", "dbhost", "5433", "erpnew", false, null, "erpuser", "s3cret", System.getProperty("SERVER_HOME"), "", false);
	}

	@Test
	public void settingsAreRewrittenForTheNewServer() throws Exception {
		File home = Files.createTempDirectory("movedb-home").toFile();
		new File(home, "conf").mkdirs();
		Files.write(new File(home, "conf/database_params.conf").toPath(), "url=jdbc:postgresql://localhost:5432/erpdb\nold_key=1\n".getBytes());
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-DSERVER_HOME=" + home, "-Dserver.home=" + home,
				MoveDatabaseJobTest.class.getName()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		Properties conf = new Properties();
		try (FileInputStream in = new FileInputStream(new File(home, "conf/database_params.conf"))) {
			conf.load(in);
		}
		assertEquals("jdbc:postgresql://dbhost:5433/erpnew", conf.getProperty("url"));
		assertEquals("erpuser", conf.getProperty("username"));
		assertNotEquals("s3cret", conf.getProperty("password"));
		assertEquals("s3cret", new EnDecryptImpl().decrypt(conf.getProperty("password")));
		assertEquals("org.postgresql.Driver", conf.getProperty("drivername"));
		assertEquals("com.adventnet.db.adapter.postgres.PostgresDBAdapter", conf.getProperty("dbadapter"));
		assertNull(conf.getProperty("old_key"));
		String xml = new String(Files.readAllBytes(new File(home, "conf/customer-config.xml").toPath()));
		assertTrue(xml, xml.contains("name=\"DBName\" value=\"postgres\""));
		assertTrue(xml, xml.contains("name=\"StartDBServer\" value=\"false\""));
	}
}
