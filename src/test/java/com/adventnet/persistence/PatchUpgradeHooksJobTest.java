package com.adventnet.persistence;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * Job 58: the update tool's DB-params pre-processor (DBParamsPreProcessor, first commit) on a product home of its own:
 * it acts only on a bundled PostgreSQL whose params file lacks a password, and it fails when the server does not trust
 * the postgres login.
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

	@Test
	public void aMissingParamsFileStopsThePatch() throws Exception {
		File home = Files.createTempDirectory("patch-home").toFile();
		Properties exec = new Properties();
		exec.setProperty("home", home.getPath());
		assertEquals(9, new DBParamsPreProcessor().install(exec));
	}
}
