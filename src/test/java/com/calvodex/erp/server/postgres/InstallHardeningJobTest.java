package com.calvodex.erp.server.postgres;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Job 56: the install-time CLIs DBUserPasswordHandler and ECTagGenerator, run as the installer runs them (their own JVM,
 * -Dserver.home); both end with System.exit. changeDBPassword.bat is replaced by a script that logs its arguments.
 */
public class InstallHardeningJobTest {

	private static String run(File home, Class<?> main) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		List<String> cmd = new ArrayList<>(Arrays.asList(java, "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + home, main.getName()));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	private static File home(String params) throws Exception {
		File home = Files.createTempDirectory("install-home").toFile();
		new File(home, "conf").mkdirs();
		new File(home, "bin").mkdirs();
		Files.write(new File(home, "conf/database_params.conf").toPath(), params.getBytes());
		File bat = new File(home, "bin/changeDBPassword.bat");
		Files.write(bat.toPath(), ("#!/bin/sh\necho \"$@\" >> " + home + "/calls.txt\n").getBytes());
		bat.setExecutable(true);
		return home;
	}

	@Test
	public void defaultDbPasswordsAreReplacedByRandomOnes() throws Exception {
		File home = home("url=jdbc:postgresql://localhost:5432/erpdb\nsuperuser_pass=postgres\n");
		String out = run(home, DBUserPasswordHandler.class);
		assertTrue(out, out.contains("postgres User Password Changed"));
		assertTrue(out, out.contains("exchangereporter User Password Changed"));
		List<String> calls = Files.readAllLines(new File(home, "calls.txt").toPath());
		assertEquals(2, calls.size());
		Matcher m1 = Pattern.compile("-U postgres -p <POSTGRES_DEFAULT_PASSWORD> -P (\\S+)").matcher(calls.get(0));
		Matcher m2 = Pattern.compile("-U exchangereporter -p <EXCHANGEREPORTER_DEFAULT_PASSWORD> -P (\\S+)").matcher(calls.get(1));
		assertTrue(calls.toString(), m1.matches() && m2.matches());
		assertNotEquals(m1.group(1), m2.group(1));
	}

	@Test
	public void passwordsAlreadyChangedAreLeftAlone() throws Exception {
		File home = home("url=jdbc:postgresql://localhost:5432/erpdb\n");
		String out = run(home, DBUserPasswordHandler.class);
		assertTrue(out, out.contains("Postgres User Password Already Updated"));
		assertFalse(new File(home, "calls.txt").exists());
	}

	@Test
	public void ecTagIsWrittenOnceIntoCustomerConfig() throws Exception {
		File home = home("");
		String out = run(home, ECTagGenerator.class);
		assertTrue(out, out.contains("Going to set Unique ECTag"));
		File conf = new File(home, "conf/customer-config.xml");
		String first = new String(Files.readAllBytes(conf.toPath()));
		assertTrue(first, Pattern.compile("name=\"ECTag\" value=\"M[A-Z0-9]{15}\"").matcher(first).find());
		out = run(home, ECTagGenerator.class);
		assertTrue(out, out.contains("customer-config.xml already exists"));
		assertEquals(first, new String(Files.readAllBytes(conf.toPath())));
	}
}
