package com.adventnet.persistence;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.After;

import com.adventnet.tools.update.installer.UpdateManager;

import org.junit.Test;

/**
 * The update tool's DB-params pre-processor (DBParamsPreProcessor, first commit) on a product home of its own:
 * it acts only on a bundled PostgreSQL whose params file lacks a password, and it fails when the server does not trust
 * the postgres login. And the program's patch hooks, run by the update manager's tool in its order on an installed home.
 */
public class PatchUpgradeHooksJobTest {

	@After
	public void clearUpdateFlag() {
		System.clearProperty("UpdateOperation");
	}

	private static int install(String dbParams, String dbName, boolean startDBServer, File[] homeOut) throws Exception {
		File home = Files.createTempDirectory("patch-home").toFile();
		new File(home, "conf/Persistence").mkdirs();
		Files.write(new File(home, "conf/database_params.conf").toPath(), dbParams.getBytes());
		Files.write(new File(home, "conf/Persistence/persistence-configurations.xml").toPath(),
				("<persistence-configurations><configuration name=\"DBName\" value=\"" + dbName + "\"/>"
						+ "<configuration name=\"StartDBServer\" value=\"" + startDBServer + "\"/></persistence-configurations>").getBytes());
		homeOut[0] = home;
		Properties exec = new Properties();
		exec.setProperty("home", home.getPath());
		return new DBParamsPreProcessor().install(exec);
	}

	@Test
	public void anExternalDatabaseIsLeftAlone() throws Exception {
		File[] home = new File[1];
		String params = "url=jdbc:postgresql://localhost:5432/erpdb\nusername=postgres\n";
		assertEquals(1, install(params, "postgres", false, home));
		assertEquals(params, new String(Files.readAllBytes(new File(home[0], "conf/database_params.conf").toPath())));
		assertEquals("1", System.getProperty("UpdateOperation"));
	}

	@Test
	public void aStoredPasswordIsKept() throws Exception {
		File[] home = new File[1];
		String params = "url=jdbc:postgresql://localhost:5432/erpdb\nusername=postgres\npassword=postgres\n";
		assertEquals(1, install(params, "postgres", true, home));
		assertEquals(params, new String(Files.readAllBytes(new File(home[0], "conf/database_params.conf").toPath())));
	}

	@Test
	public void aMissingPasswordFailsWhenTheServerDoesNotTrustPostgres() throws Exception {
		File[] home = new File[1];
		String params = "url=jdbc:postgresql://127.0.0.1:5432/erpdb\nusername=postgres\npassword=\n";
		assertEquals(9, install(params, "postgres", true, home));
		assertEquals(params, new String(Files.readAllBytes(new File(home[0], "conf/database_params.conf").toPath())));
	}

	/** An installed home at build 5700 (a copy of the server home on a database of its own) takes the 5802 patch through
	 *  the update manager's tool (a patch folder of two data files): every hook runs, the new role's generated id is
	 *  recorded in UVHValues so that the DO-XML listener's build-5711 step keeps the content actions from that role, a
	 *  column the patch's rows name is added through the DD listener, and the home says build 5802. */
	@Test
	public void theHooksRunOnAnInstalledHome() throws Exception {
		String db = "t4_patch_" + System.nanoTime();
		File home = Files.createTempDirectory("patch-home").toFile();
		FileUtils.copyDirectory(new File(System.getProperty("server.home"), "conf"), new File(home, "conf"));
		Files.write(new File(home, "conf/database_params.conf").toPath(), ("url=jdbc:postgresql://localhost:5432/" + db
				+ "\nusername=postgres\npassword=postgres\ndrivername=org.postgresql.Driver\n").getBytes());
		File product = new File(home, "conf/product.conf");
		Files.write(product.toPath(), new String(Files.readAllBytes(product.toPath())).replaceAll("build_number=\\d+", "build_number=5700").getBytes());
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		int port; // the install's web port (its server.xml), stopped (free)
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		File serverXml = new File(home, "conf/server.xml");
		Files.write(serverXml.toPath(), new String(Files.readAllBytes(serverXml.toPath())).replace("port=\"8080\"", "port=\"" + port + "\"").getBytes());
		try {
			File patch = Files.createTempDirectory("patch").toFile();
			new File(patch, "conf/adsf/delegation").mkdirs();
			Files.write(new File(patch, "patch.properties").toPath(), "patchversion=5802\ncontext=CalvoDex_Exchange_Reporter_Plus\n".getBytes());
			Files.write(new File(patch, "conf/adsf/delegation/ADSDefaultRoles.xml").toPath(), ("<data><ADSRoles ROLE_ID=\"3\" ROLE_NAME=\"Learning\" NOTE=\"default\"/>"
					+ "<ADSActions ACTION_ID=\"MAIL_CONTENT\" ACTION_NAME=\"MAIL_CONTENT\"/></data>").getBytes());
			Files.write(new File(patch, "conf/adsf/delegation/ADSRoleVsActions.xml").toPath(), ("<data><ADSRoleVsActions ROLE_ID=\"3\" ACTION_ID=\"MAIL_CONTENT\"/>"
					+ "<ADSRoleVsActions ROLE_ID=\"1\" ACTION_ID=\"MAIL_CONTENT\"/></data>").getBytes());
			Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + home, "-Dserver.dir=" + home,
					UpdateManager.class.getName(), patch.getPath()).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			assertEquals(out, 0, p.waitFor());
			for (String step : new String[] {"UMPreInvoke 1", "DBParamsPreProcessor 1", "allowProductUpgrade true", "DO-XML conf/adsf/delegation/ADSRoleVsActions.xml rows 1"})
				assertTrue(out, out.contains(step));
			assertTrue(new File(home, "conf/adsf/delegation/ADSRoleVsActions.xml").exists());
			try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + db, "postgres", "postgres"); Statement s = c.createStatement();
					ResultSet rs = s.executeQuery("SELECT r.NOTE, (SELECT count(*) FROM ADSRoleVsActions v WHERE v.ROLE_ID = r.ROLE_ID), "
							+ "(SELECT count(*) FROM ADSRoleVsActions v JOIN ADSActions a ON a.ACTION_ID = v.ACTION_ID WHERE v.ROLE_ID = 1 AND a.ACTION_NAME = 'MAIL_CONTENT') "
							+ "FROM ADSRoles r JOIN UVHValues u ON u.GENVALUES = r.ROLE_ID AND u.PATTERN = 'ADSRoles:ROLE_ID:3'")) {
				assertTrue(out, rs.next());
				assertEquals("default", rs.getString(1));
				assertEquals(0, rs.getInt(2));
				assertEquals(1, rs.getInt(3));
			}
			Properties conf = new Properties();
			try (FileInputStream in = new FileInputStream(product)) {
				conf.load(in);
			}
			assertEquals("5802", conf.getProperty("product.build_number"));
		} finally {
			try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", "postgres"); Statement s = c.createStatement()) {
				s.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
			}
		}
	}

	/** A MySQL install (its custom settings allow the upgrade) with the patch's report configurations laid in conf/erp: each
	 *  file takes its MySQL copy and its PostgreSQL copy is kept aside under the _postgres name. */
	@Test
	public void aMysqlHomeTakesTheMysqlReportConfigurations() throws Exception {
		String db = "t4_patchmy_" + System.nanoTime();
		File home = Files.createTempDirectory("patch-home").toFile();
		FileUtils.copyDirectory(new File(System.getProperty("server.home"), "conf"), new File(home, "conf"));
		Files.write(new File(home, "conf/database_params.conf").toPath(), ("url=jdbc:postgresql://localhost:5432/" + db
				+ "\nusername=postgres\npassword=postgres\ndrivername=org.postgresql.Driver\n").getBytes());
		File pers = new File(home, "conf/Persistence/persistence-configurations.xml");
		Files.write(pers.toPath(), new String(Files.readAllBytes(pers.toPath())).replace("\"DBName\" value=\"postgres\"", "\"DBName\" value=\"mysql\"").getBytes());
		Files.write(new File(home, "conf/custom_props.properties").toPath(), "ERP.ALLOW_MYSQL_UPGRADE=true\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
		String[] names = {"column-configuration", "cv-config", "element", "schedule-element", "aggregation-table", "column-report-navigation-map"};
		for (String n : names) {
			Files.write(new File(home, "conf/erp/" + n + ".xml").toPath(), ("<postgres name=\"" + n + "\"/>").getBytes());
			Files.write(new File(home, "conf/erp/" + n + "_mysql.xml").toPath(), ("<mysql name=\"" + n + "\"/>").getBytes());
		}
		File patch = Files.createTempDirectory("patch").toFile();
		Files.write(new File(patch, "patch.properties").toPath(), "patchversion=5802\ncontext=CalvoDex_Exchange_Reporter_Plus\n".getBytes());
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		try {
			Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + home, "-Dserver.dir=" + home,
					UpdateManager.class.getName(), patch.getPath()).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			assertEquals(out, 0, p.waitFor());
			for (String n : names) {
				assertEquals(out, "<mysql name=\"" + n + "\"/>", new String(Files.readAllBytes(new File(home, "conf/erp/" + n + ".xml").toPath())));
				assertEquals(out, "<postgres name=\"" + n + "\"/>", new String(Files.readAllBytes(new File(home, "conf/erp/" + n + "_postgres.xml").toPath())));
			}
		} finally {
			try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", "postgres"); Statement s = c.createStatement()) {
				s.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
			}
		}
	}

	/** An installed home started on a port of the user's choice (-Dhttp.port, as the README's start takes it): while it
	 *  runs, the update manager's tool on that home refuses the patch (the validator's warning dialog cannot show here, so the
	 *  program's pre-processor, which checks again, stops it). */
	@Test
	public void aRunningServerStopsThePatch() throws Exception {
		String db = "t4_patchrun_" + System.nanoTime();
		File home = Files.createTempDirectory("patch-home").toFile();
		for (String dir : new String[] {"conf", "webapps", "bin"}) FileUtils.copyDirectory(new File(System.getProperty("server.home"), dir), new File(home, dir));
		Files.write(new File(home, "conf/database_params.conf").toPath(), ("url=jdbc:postgresql://localhost:5432/" + db
				+ "\nusername=postgres\npassword=postgres\ndrivername=org.postgresql.Driver\n").getBytes());
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		int port;
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		nativehost.AzureHost.start(); // this JVM keeps the sign-in stand-in's port 443, as the other tests need it; the started server leaves it
		Process server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Dserver.home=" + home, "-Dhttp.port=" + port, com.adventnet.mfw.Starter.class.getName()).directory(new File(home, "bin")).redirectErrorStream(true).start();
		try {
			BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
			for (String line = log.readLine(); line != null && !line.contains("Web layer on"); line = log.readLine()) { }
			new Thread(() -> { try { log.transferTo(Writer.nullWriter()); } catch (Exception e) { } }).start();
			File patch = Files.createTempDirectory("patch").toFile();
			Files.write(new File(patch, "patch.properties").toPath(), "patchversion=5802\ncontext=CalvoDex_Exchange_Reporter_Plus\n".getBytes());
			Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + home, "-Dserver.dir=" + home,
					UpdateManager.class.getName(), patch.getPath()).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			assertNotEquals(out, 0, p.waitFor());
			assertTrue(out, out.contains("Please shutdown/stop the server before applying the patch") && !out.contains("DO-XML"));
		} finally {
			server.destroy();
			server.waitFor();
			try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", "postgres"); Statement s = c.createStatement()) {
				s.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
			}
		}
	}

	@Test
	public void aMissingParamsFileStopsThePatch() throws Exception {
		File home = Files.createTempDirectory("patch-home").toFile();
		Properties exec = new Properties();
		exec.setProperty("home", home.getPath());
		assertEquals(9, new DBParamsPreProcessor().install(exec));
	}
}
