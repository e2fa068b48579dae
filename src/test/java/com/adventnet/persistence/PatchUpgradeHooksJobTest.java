package com.adventnet.persistence;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.After;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.migration.XmlChangeNotifyObject;
import com.adventnet.tools.update.XmlData;
import com.calvodex.erp.patchupdate.ERPDefaultPatchValidator;
import com.calvodex.erp.patchupdate.ERPDefaultPostProcessor;
import com.calvodex.erp.patchupdate.ERPDefaultPreProcessor;
import com.calvodex.erp.patchupdate.ERPUMPreInvoke;
import com.calvodex.erp.updatemanager.ERPDOXMLChangeListener;
import org.junit.Test;

/**
 * Job 58: the update tool's DB-params pre-processor (DBParamsPreProcessor, first commit) on a product home of its own:
 * it acts only on a bundled PostgreSQL whose params file lacks a password, and it fails when the server does not trust
 * the postgres login. And the program's patch hooks, run in the update tool's order on an installed home.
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

	/** The update tool in its own JVM on an installed home (-Dserver.home): the patch hooks in the order it runs them. */
	public static void main(String[] args) throws Exception {
		Properties exec = new Properties();
		exec.setProperty("home", System.getProperty("server.home"));
		exec.setProperty("patchversion", "5802");
		exec.setProperty("context", "CalvoDex_Exchange_Reporter_Plus");
		System.out.println("UMPreInvoke " + new ERPUMPreInvoke().install(exec));
		System.out.println("DBParamsPreProcessor " + new DBParamsPreProcessor().install(exec));
		System.out.println("allowProductUpgrade " + new ERPDefaultPatchValidator().allowProductUpgrade(null, new XmlData()));
		new ERPDefaultPreProcessor().installPatch(exec);
		ERPDOXMLChangeListener listener = new ERPDOXMLChangeListener();
		String xml = "conf/adsf/delegation/ADSRoleVsActions.xml";
		WritableDataObject diff = new WritableDataObject();
		for (Object[] ids : new Object[][] {{1L, 9001L}, {2L, 9002L}}) {
			Row row = new Row("ADSRoleVsActions");
			row.set("ROLE_ID", ids[0]);
			row.set("ACTION_ID", ids[1]);
			diff.addRow(row);
		}
		XmlChangeNotifyObject change = new XmlChangeNotifyObject(DataAccess.get("ADSRoleVsActions", (Criteria) null), diff);
		if (!listener.skipXML(xml) && listener.preInvoke(xml, change)) {
			System.out.println("DO-XML rows " + change.getXMLDiffDO().size("ADSRoleVsActions"));
			listener.postInvoke(xml, change.getXMLDiffDO());
		}
		new ERPDefaultPostProcessor().installPatch(exec);
		System.exit(0);
	}

	/** An installed home at build 5800 (a copy of the server home on a database of its own) takes the 5802 patch: every
	 *  hook runs, the patch's role mappings for a role the install lacks are dropped, and the home says build 5802. */
	@Test
	public void theHooksRunOnAnInstalledHome() throws Exception {
		String db = "t4_patch_" + System.nanoTime();
		File home = Files.createTempDirectory("patch-home").toFile();
		FileUtils.copyDirectory(new File(System.getProperty("server.home"), "conf"), new File(home, "conf"));
		Files.write(new File(home, "conf/database_params.conf").toPath(), ("url=jdbc:postgresql://localhost:5432/" + db
				+ "\nusername=postgres\npassword=postgres\ndrivername=org.postgresql.Driver\n").getBytes());
		File product = new File(home, "conf/product.conf");
		Files.write(product.toPath(), new String(Files.readAllBytes(product.toPath())).replaceAll("build_number=\\d+", "build_number=5800").getBytes());
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		int port; // the install's web port, stopped (free)
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		try {
			Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + home, "-Dserver.dir=" + home, "-Dhttp.port=" + port,
					PatchUpgradeHooksJobTest.class.getName()).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			assertEquals(out, 0, p.waitFor());
			for (String step : new String[] {"UMPreInvoke 1", "DBParamsPreProcessor 1", "allowProductUpgrade true", "DO-XML rows 1"})
				assertTrue(out, out.contains(step));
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

	@Test
	public void aMissingParamsFileStopsThePatch() throws Exception {
		File home = Files.createTempDirectory("patch-home").toFile();
		Properties exec = new Properties();
		exec.setProperty("home", home.getPath());
		assertEquals(9, new DBParamsPreProcessor().install(exec));
	}
}
