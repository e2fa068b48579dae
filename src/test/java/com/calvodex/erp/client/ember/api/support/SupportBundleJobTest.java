/*
 * Exercises the support bundle: the thread dump and the automatic log zip through the REST API,
 * the CompressLogFiles command line, and the console's upload run in a child JVM. Each test gets a
 * temp product home with bin and logs folders and one seeded server log. call points user.dir at
 * bin and server.dir at the home for one request, then puts user.dir back, while restore resets
 * user.dir, server.dir and the upload URL afterwards. The upload URL property points at a local
 * HTTP server that accepts, at a port just closed, or at the host SupportUploadHost starts.
 */
package com.calvodex.erp.client.ember.api.support;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.client.support.CompressLogFiles;
import com.calvodex.erp.client.support.SendSupportAction;
import com.calvodex.testutil.O365Call;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.FileUtils;
import supporthost.SupportUploadHost;

/**
 * The support bundle. REST /support/createThreadDump and /support/autoLogCreation through RestAPIHandler (the
 * product home is a temp folder: server.dir for the logs, user.dir its bin folder), and the CompressLogFiles CLI.
 */
public class SupportBundleJobTest {
	private File home;
	/**
	 * oldUploadUrl is read when the instance is built, before any test sets the property, so
	 * restore can bring back the outer value.
	 */
	private String oldUserDir, oldServerDir, oldUploadUrl = System.getProperty("o365.support.upload.url");

	@Before
	public void productHome() throws Exception {
		home = Files.createTempDirectory("support-home").toFile();
		new File(home, "bin").mkdirs();
		new File(home, "logs").mkdirs();
		Files.write(new File(home, "logs/serverout0.txt").toPath(), "server started\n".getBytes());
		oldUserDir = System.getProperty("user.dir");
		oldServerDir = System.getProperty("server.dir");
	}

	@After
	public void restore() {
		System.setProperty("user.dir", oldUserDir);
		if (oldServerDir == null) System.clearProperty("server.dir");
		else System.setProperty("server.dir", oldServerDir);
		if (oldUploadUrl == null) System.clearProperty("o365.support.upload.url");
		else System.setProperty("o365.support.upload.url", oldUploadUrl);
	}

	private ApiSession.Reply call(String path) throws Exception {
		ApiSession api = new ApiSession();
		// server.dir stays set after the call until restore runs, while user.dir is put back in
		// finally.
		System.setProperty("user.dir", new File(home, "bin").getPath());
		System.setProperty("server.dir", home.getPath());
		try {
			return api.call(path, ApiSession.params());
		} finally {
			System.setProperty("user.dir", oldUserDir);
		}
	}

	@Test
	public void threadDumpIsWrittenToTheLogsFolder() throws Exception {
		ApiSession.Reply r = call("/support/createThreadDump");
		assertEquals(200, r.code);
		// The logs folder is fresh for each test, so only a dump written by this call can match
		// the prefix and suffix.
		File[] dumps = new File(home, "logs").listFiles((d, n) -> n.startsWith("Thread_Dump_") && n.endsWith(".txt"));
		assertEquals(1, dumps.length);
		String dump = new String(Files.readAllBytes(dumps[0].toPath()));
		assertTrue(dump.startsWith("$ Log is generated at "));
		// The dump must list the test's own thread, so it covers the threads of this JVM.
		assertTrue(dump.contains("Thread Name:\"" + Thread.currentThread().getName() + "\""));
		assertTrue(r.body, new JSONObject(r.body).getString("status").contains("success"));
	}

	@Test
	public void autoLogCreationZipsTheLogsAndReportsUploadAccess() throws Exception {
		// Port 0 takes any free port, and no handler is registered, so the host only has to accept
		// connections.
		HttpServer upload = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		upload.start();
		try {
			System.setProperty("o365.support.upload.url", "http://127.0.0.1:" + upload.getAddress().getPort() + "/upload");
			ApiSession.Reply r = call("/support/autoLogCreation");
			JSONObject resp = new JSONObject(r.body);
			assertTrue(r.body, resp.getBoolean("uploaded"));
			File zip = new File(resp.getString("supportFile"));
			// The zip must land in logs/archive under the temp home; canonical paths let symlinked
			// temp folders compare equal.
			assertEquals(new File(home, "logs/archive").getCanonicalPath(), zip.getParentFile().getCanonicalPath());
			try (ZipFile z = new ZipFile(zip)) {
				assertNotNull(z.getEntry("logs/serverout0.txt"));
				// The zip also holds a thread dump taken while the bundle was built.
				assertTrue(z.stream().anyMatch(e -> e.getName().startsWith("logs/Thread_Dump_")));
			}
		} finally {
			upload.stop(0);
		}
	}

	/** The bundle of the program's own home (as the host runs it) holds the server's log, which the program's classes write. */
	@Test
	public void theBundleHoldsTheServersLog() throws Exception {
		// Building an ApiSession brings the host up, so the program's classes have written their
		// log under server.home.
		new ApiSession(); // the host is up
		// Zips server.home, not the temp home, so the log holds real output from com.calvodex.erp
		// classes.
		CompressLogFiles.main(new String[] {System.getProperty("server.home")});
		try (ZipFile z = new ZipFile(new File(System.getProperty("server.home"), "logs/support/ExchangeReporterPlus_Logs.zip"))) {
			java.util.zip.ZipEntry log = z.stream().filter(e -> e.getName().endsWith("serverout0.txt")).findFirst().get();
			assertTrue(new String(z.getInputStream(log).readAllBytes()).contains("com.calvodex.erp."));
		}
	}

	@Test
	public void autoLogCreationFailsWhenTheUploadHostRefuses() throws Exception {
		int closed;
		// The socket is closed when the try ends, leaving a port with nothing listening on it.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closed = s.getLocalPort();
		}
		System.setProperty("o365.support.upload.url", "http://127.0.0.1:" + closed + "/upload");
		ApiSession.Reply r = call("/support/autoLogCreation");
		// On refusal the reply must not name a support file but must still have a body.
		assertFalse(r.body, r.body.contains("supportFile"));
		assertTrue(r.body, r.body.length() > 0);
	}

	/** The console's upload (/SendSupport.do uploadSupportFile) of the file the CLI made, by the program running from its
	 *  bin folder (as the host runs it) in a process of its own: the file arrives at the vendor's upload service's stand-in. */
	@Test
	public void supportFileUploadArrivesAtTheUploadService() throws Exception {
		// Makes the zip in the temp home's logs/support first; it is the file the child uploads.
		CompressLogFiles.main(new String[] {home.getPath()});
		// The child runs with the temp home as server.home and needs the conf folder the real home
		// holds.
		FileUtils.copyDirectory(new File(System.getProperty("server.home"), "conf"), new File(home, "conf"));
		SupportUploadHost.start();
		String url = System.getProperty("o365.support.upload.url");
		// Runs this class's main with the same classpath and upload URL, and the temp home's bin
		// folder as working directory.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + home,
				"-Do365.support.upload.url=" + url, getClass().getName()).directory(new File(home, "bin")).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from stalling on a full pipe; stderr
		// is merged so failures show it.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		// The upload host keeps arrivals under java.io.tmpdir in a folder named by its port.
		File arrived = new File(System.getProperty("java.io.tmpdir"), "support-uploads-" + new java.net.URL(url).getPort() + "/ExchangeReporterPlus_Logs.zip");
		assertArrayEquals(out, Files.readAllBytes(new File(home, "logs/support/ExchangeReporterPlus_Logs.zip").toPath()), Files.readAllBytes(arrived.toPath()));
	}

	public static void main(String[] args) throws Exception {
		// Calls the action's uploadSupportFile with name/value pairs; System.exit(0) gives the
		// parent the code it expects even if non-daemon threads remain.
		O365Call.call(new SendSupportAction(), "uploadSupportFile", "supportfile", "ExchangeReporterPlus_Logs.zip", "fromAddress", "admin@example.com", "userMessage", "logs");
		System.exit(0);
	}

	/** The CLI zips the logs folder into logs/support; the Windows DBInfo.bat that it also runs is not there on this host. */
	@Test
	public void compressLogFilesCliZipsTheLogs() throws Exception {
		// The batch step is absent on this host, and the zip must still be made.
		CompressLogFiles.main(new String[] {home.getPath()});
		File zip = new File(home, "logs/support/ExchangeReporterPlus_Logs.zip");
		assertTrue(zip.isFile());
		try (ZipFile z = new ZipFile(zip)) {
			assertTrue(z.stream().map(e -> e.getName()).collect(java.util.stream.Collectors.toList()).toString(),
					z.stream().anyMatch(e -> e.getName().endsWith("serverout0.txt")));
		}
	}
}
