package com.calvodex.erp.server.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 41: exporting an in-memory report's rows to CSV and XLS files (AdvanceExporter, as ExportUtil runs it). */
public class ExportReportJobTest {
	private String oldServerDir;
	private File dir;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("erp-export-job").toFile();
		oldServerDir = System.getProperty("server.dir");
		System.setProperty("server.dir", dir.getAbsolutePath());
	}

	@After
	public void tearDown() {
		if (oldServerDir == null) System.clearProperty("server.dir"); else System.setProperty("server.dir", oldServerDir);
	}

	private static HashMap<String, Object> column(String name, String display) {
		HashMap<String, Object> c = new HashMap<>();
		c.put("COLUMNNAME", name);
		c.put("DISPLAYNAME", display);
		return c;
	}

	private JSONObject exportObject(String type, String name) throws Exception {
		JSONObject o = new JSONObject();
		o.put("storagePath", new File(dir, "out").getAbsolutePath());
		o.put("reportName", name);
		o.put("exportType", type);
		List<Map<String, Object>> columns = new ArrayList<>();
		columns.add(column("MAILBOX_NAME", "Mailbox"));
		columns.add(column("SIZE_MB", "Size"));
		o.put("columnList", columns); // as ExportContent puts it
		return o;
	}

	private static Map<String, Object> header() {
		Map<String, Object> m = new HashMap<>();
		m.put("report_title", "Mailbox Size Report");
		m.put("organization", "contoso");
		return m;
	}

	private static List<List<Object>> rows() {
		List<List<Object>> rows = new ArrayList<>();
		rows.add(Arrays.asList("alice", 42));
		rows.add(Arrays.asList("bob, jr", 7));
		return rows;
	}

	/** CSV: a heading line and one line per row (values with commas quoted), file named after the report (characters unsafe in paths become "_"). */
	@Test
	public void exportsRowsToCsvFile() throws Exception {
		JSONObject o = exportObject("csv", "Mailbox Size/Report");
		new AdvanceExporter().processExport(o, header(), rows());
		File csv = new File(dir, "out/Mailbox_Size_Report.csv");
		assertTrue(csv.isFile());
		List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
		assertEquals(Arrays.asList("Mailbox,Size", "alice,42", "\"bob, jr\",7"), lines);
		assertEquals("Mailbox_Size_Report.csv", o.getJSONArray("exportedFiles").getString(0));
	}

	/** XLS (as ExportContent writes it): title block, the heading row and one row per report row. */
	@Test
	public void exportsRowsToXlsFile() throws Exception {
		File xls = new File(dir, "Mailbox_Sizes.xls");
		java.util.ResourceBundle rb = com.calvodex.erp.server.i18n.ResourceBundleMgr.getInstance().getBundle();
		XlsExporter x = new XlsExporter(2, rb);
		int row = x.exportReportTitle(header(), xls.getAbsolutePath());
		row = x.exportReportHead(Arrays.asList("Mailbox", "Size"), row);
		x.exportReportData(rows(), row, Arrays.asList("Mailbox", "Size"), null);
		x.closeWorkbook();
		try (org.apache.poi.hssf.usermodel.HSSFWorkbook wb = new org.apache.poi.hssf.usermodel.HSSFWorkbook(new java.io.FileInputStream(xls))) {
			org.apache.poi.ss.usermodel.Sheet sheet = wb.getSheetAt(0);
			StringBuilder all = new StringBuilder();
			for (org.apache.poi.ss.usermodel.Row r : sheet) {
				for (org.apache.poi.ss.usermodel.Cell c : r) all.append(new org.apache.poi.ss.usermodel.DataFormatter().formatCellValue(c)).append('|');
				all.append('\n');
			}
			String text = all.toString();
			assertTrue(text, text.contains("Mailbox Size Report"));
			assertTrue(text, text.contains("Mailbox|Size|"));
			assertTrue(text, text.contains("alice|42|"));
			assertTrue(text, text.contains("bob, jr|7|"));
		}
	}

	/** No rows: no file, and the caller is told there is no data. */
	@Test
	public void emptyReportExportsNothing() throws Exception {
		try {
			new AdvanceExporter().processExport(exportObject("csv", "Empty"), header(), new ArrayList<>());
			fail("an empty export must be refused");
		} catch (IllegalArgumentException expected) {
		}
		assertTrue(!new File(dir, "out/Empty.csv").exists());
	}
}
