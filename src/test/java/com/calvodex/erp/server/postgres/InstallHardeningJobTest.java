/*
 * Runs the two install-time command-line programs in child JVMs against throwaway server homes,
 * then checks their console output and the files they leave. home builds a temp home holding
 * conf/database_params.conf and a copy of bin/changeDBPassword.bat taken from the test JVM's
 * server.home. run launches a main class with that home and requires exit code 0. sql prepares and
 * drops the exchangereporter role as the postgres superuser. Each test builds its own home, so the
 * tests share no files.
 */
package com.calvodex.erp.server.postgres;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The install-time CLIs DBUserPasswordHandler and ECTagGenerator, run as the installer runs them (their own JVM,
 * -Dserver.home); both end with System.exit. The home holds the install's bin/changeDBPassword.bat.
 */
public class InstallHardeningJobTest {
	/**
	 * Local PostgreSQL maintenance database, used both in the settings written for the program and
	 * for the test's own superuser connections.
	 */
	private static final String PG = "jdbc:postgresql://localhost:5432/postgres";

	private static String run(File home, Class<?> main) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The child gets the test's own classpath, so it runs the same classes, and server.home
		// set to the temp home; a separate JVM is needed because the programs end with
		// System.exit, which would stop the test runner.
		List<String> cmd = new ArrayList<>(Arrays.asList(java, "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + home, main.getName()));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// stderr is merged into this stream, so error traces end up in the assertion message when
		// the exit code is not 0.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	private static File home(String params) throws Exception {
		File home = Files.createTempDirectory("install-home").toFile();
		new File(home, "conf").mkdirs();
		new File(home, "bin").mkdirs();
		Files.write(new File(home, "conf/database_params.conf").toPath(), params.getBytes());
		// COPY_ATTRIBUTES keeps the script's file attributes on the copy.
		Files.copy(new File(System.getProperty("server.home"), "bin/changeDBPassword.bat").toPath(), new File(home, "bin/changeDBPassword.bat").toPath(),
				StandardCopyOption.COPY_ATTRIBUTES);
		return home;
	}

	private static void sql(String statement) throws Exception {
		try (Connection c = DriverManager.getConnection(PG, "postgres", "postgres"); Statement s = c.createStatement()) {
			s.execute(statement);
		}
	}

	/** The program's database user still has its default password: the install's script gives it a random one, which
	 *  the settings then hold. The superuser's password here is not the default one, so it is refused and kept. */
	@Test
	public void defaultDbPasswordIsReplacedByARandomOne() throws Exception {
		// superuser_pass holds postgres, the password the test itself connects with, so the
		// program must refuse to change it and keep that value in the file.
		File home = home("url=" + PG + "\nusername=exchangereporter\npassword=<EXCHANGEREPORTER_DEFAULT_PASSWORD>\nsuperuser_pass=postgres\n");
		// Dropping first means the role always starts with the default password, even if an
		// earlier run left it behind.
		sql("DROP ROLE IF EXISTS exchangereporter");
		sql("CREATE ROLE exchangereporter LOGIN PASSWORD '<EXCHANGEREPORTER_DEFAULT_PASSWORD>'");
		try {
			String out = run(home, DBUserPasswordHandler.class);
			assertTrue(out, out.contains("postgres User Password Not Changed"));
			assertTrue(out, out.contains("exchangereporter User Password Changed"));
			Properties conf = new Properties();
			try (FileInputStream in = new FileInputStream(new File(home, "conf/database_params.conf"))) {
				conf.load(in);
			}
			assertEquals("postgres", conf.getProperty("superuser_pass"));
			assertNotEquals("<EXCHANGEREPORTER_DEFAULT_PASSWORD>", conf.getProperty("password"));
			// Logging in with the value now in the file proves that PostgreSQL holds the new
			// password, not only the settings file.
			DriverManager.getConnection(PG, "exchangereporter", conf.getProperty("password")).close();
		} finally {
			sql("DROP ROLE IF EXISTS exchangereporter");
		}
	}

	@Test
	public void passwordsAlreadyChangedAreLeftAlone() throws Exception {
		// With no password entries in the settings, the program must take its already-updated path
		// and change nothing.
		File home = home("url=jdbc:postgresql://localhost:5432/erpdb\n");
		String out = run(home, DBUserPasswordHandler.class);
		assertTrue(out, out.contains("Postgres User Password Already Updated"));
	}

	@Test
	public void ecTagIsWrittenOnceIntoCustomerConfig() throws Exception {
		File home = home("");
		String out = run(home, ECTagGenerator.class);
		assertTrue(out, out.contains("Going to set Unique ECTag"));
		File conf = new File(home, "conf/customer-config.xml");
		String first = new String(Files.readAllBytes(conf.toPath()));
		// The tag must be M followed by 15 upper-case letters or digits, 16 characters in all.
		assertTrue(first, Pattern.compile("name=\"ECTag\" value=\"M[A-Z0-9]{15}\"").matcher(first).find());
		// A second run on the same home must keep the file byte for byte, so the tag is written
		// only once.
		out = run(home, ECTagGenerator.class);
		assertTrue(out, out.contains("customer-config.xml already exists"));
		assertEquals(first, new String(Files.readAllBytes(conf.toPath())));
	}
}
