/*
 * Tests AutoBackupAction by calling its Struts methods directly, with request parameters from a
 * map and the response text caught from a mocked writer. Each test gets a fresh temp folder as the
 * backup location, and the audit rows for that folder are deleted afterwards. The parameter named
 * by the product's TAG_NAME picks whether this product is backed up. Tests cover a scheduled daily
 * backup, an immediate backup, and an immediate backup with this product left out.
 */
package com.calvodex.ads.fw.db.backup;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FwDb;

/** "Back up now" from the backup settings page (AutoBackupAction.backupNow, a Struts DispatchAction). */
public class DatabaseBackupJobTest {
	private File location;

	@Before
	public void folder() throws Exception {
		// The folder name has a space, so URL-encoding the path changes it.
		location = Files.createTempDirectory("erp backup").toFile();
	}

	@After
	public void cleanAudit() throws Exception {
		FwDb.update("DELETE FROM ADSBackupDBAudit WHERE BACKUP_LOCATION = ?", location.getPath());
	}

	private String backupNow(Map<String, String> params) throws Exception {
		return call("backupNow", params);
	}

	private String call(String method, Map<String, String> params) throws Exception {
		HttpServletRequest req = mock(HttpServletRequest.class);
		// Names missing from the map give null, as an absent request parameter would.
		when(req.getParameter(anyString())).thenAnswer(i -> params.get(i.getArgument(0)));
		when(req.getParameterNames()).thenAnswer(i -> Collections.enumeration(params.keySet()));
		when(req.getLocale()).thenReturn(java.util.Locale.US);
		HttpServletResponse resp = mock(HttpServletResponse.class);
		StringWriter out = new StringWriter();
		when(resp.getWriter()).thenReturn(new PrintWriter(out, true));
		// Finds the action method by name, so one helper serves backupNow, saveSchedulerSettings
		// and getBackupSettings; the form is passed as null.
		AutoBackupAction.class.getMethod(method, ActionMapping.class, org.apache.struts.action.ActionForm.class, HttpServletRequest.class, HttpServletResponse.class)
			.invoke(new AutoBackupAction(), mock(ActionMapping.class), null, req, resp);
		return out.toString();
	}

	/** A daily backup saved on the settings page is read back and runs at its time (the next minute), writing a dump. */
	@Test
	public void scheduledBackupRunsAtItsTime() throws Exception {
		// If the save started at 12:00:55, the next minute could pass before it is stored;
		// sleeping 10 seconds gives 12:01:05, and the backup is then set for 12:02.
		if (java.time.LocalTime.now().getSecond() > 50) Thread.sleep(10000); // the save must not run past the chosen minute
		java.time.LocalTime at = java.time.LocalTime.now().plusMinutes(1);
		Map<String, String> p = new HashMap<>();
		p.put("ENABLE_BACKUP", "true");
		p.put("LOCATION", location.getPath());
		p.put("DAYS_TO_OVERWRITE", "7");
		p.put("REPEAT_FREQUENCY", "Daily");
		p.put("HOURS", String.valueOf(at.getHour()));
		p.put("MINUTES", String.valueOf(at.getMinute()));
		p.put("DAY_OF_WEEK", "-1");
		p.put("DATE_OF_MONTH", "-1");
		p.put(ownTag(), "true");
		try {
			call("saveSchedulerSettings", p);
			// Reads the saved settings back, so the stored location, retention days and minute are
			// checked as well as the run.
			JSONObject settings = new JSONObject(call("getBackupSettings", new HashMap<>()));
			assertEquals(location.getPath(), settings.getJSONObject("SCHEDULER_SETTINGS").getString("LOCATION"));
			assertEquals(7, settings.getJSONObject("SCHEDULER_SETTINGS").getInt("DAYS_TO_OVERWRITE"));
			assertEquals(at.getMinute(), settings.getJSONObject("CALENDAR_SETTINGS").getInt("MINUTES"));
			// The chosen minute starts within about 60 seconds of the save, so 130 seconds leaves
			// time for the dump to be written.
			long end = System.currentTimeMillis() + 130000;
			while (location.listFiles((d, n) -> n.endsWith(".dump")).length == 0 && System.currentTimeMillis() < end) Thread.sleep(500);
			assertEquals(1, location.listFiles((d, n) -> n.endsWith(".dump")).length);
		} finally {
			// Turns the schedule off even when an assertion fails, so no daily backup stays active
			// after the test.
			p.put("ENABLE_BACKUP", "false");
			call("saveSchedulerSettings", p);
		}
	}

	private String ownTag() throws Exception {
		CommonUtil.getProductId();
		// The returned tag is used as a parameter name whose value says whether this product is
		// included.
		return (String) FwDb.scalar("SELECT TAG_NAME FROM ADSProducts WHERE PRODUCT_NAME = ?", CommonUtil.getProductName());
	}

	@Test
	public void backupNowDumpsTheDatabaseIntoTheChosenFolder() throws Exception {
		Map<String, String> p = new HashMap<>();
		p.put("IS_EMBER", "true");
		// The location is sent URL-encoded here, while the audit is looked up by the plain path.
		p.put("LOCATION", URLEncoder.encode(location.getPath(), "UTF-8"));
		p.put("DAYS_TO_OVERWRITE", "5");
		p.put(ownTag(), "true");
		String resp = backupNow(p);
		assertTrue(resp, new JSONObject(resp).has("sSTATUS"));
		File[] dumps = location.listFiles((d, n) -> n.endsWith(".dump"));
		assertEquals(1, dumps.length);
		assertTrue(dumps[0].length() > 0);
		List<JSONObject> audit = FwDb.query("SELECT STATUS, FILE_SIZE FROM ADSBackupDBAudit WHERE BACKUP_LOCATION = ?", location.getPath());
		assertEquals(1, audit.size());
		// Expects one audit row with STATUS 1 whose FILE_SIZE equals the dump's size on disk.
		assertEquals(1, audit.get(0).getInt("STATUS"));
		assertEquals(dumps[0].length(), audit.get(0).getLong("FILE_SIZE"));
	}

	@Test
	public void backupNowWithoutTheOwnProductSelectedBacksUpNothing() throws Exception {
		Map<String, String> p = new HashMap<>();
		p.put("LOCATION", location.getPath());
		p.put("DAYS_TO_OVERWRITE", "5");
		// With this product's flag false, neither a file nor an audit row may appear.
		p.put(ownTag(), "false");
		backupNow(p);
		assertEquals(0, location.list().length);
		assertTrue(FwDb.query("SELECT * FROM ADSBackupDBAudit WHERE BACKUP_LOCATION = ?", location.getPath()).isEmpty());
	}
}
