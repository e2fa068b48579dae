/*
 * Tests report export along three paths. The /report/exportReport route is exercised for PDF and
 * zipped HTML of the Mailboxes report, and for CSV and PDF of an audit report filled by real-time
 * collection. AdvanceExporter.processExport is called directly with an export descriptor JSON, a
 * header map and row lists. XlsExporter is driven step by step, with each call returning the row
 * index the next one starts from. Output is read back with PdfTextExtractor, ZipInputStream and
 * POI, and direct exports go to a fresh temporary directory per test.
 */
package com.calvodex.erp.server.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.server.datacollection.eventlog.RealTimeEventCollector;
import com.calvodex.erp.server.datacollection.eventlog.RealTimeEventJobTest;
import com.calvodex.erp.server.scheduler.GatheringTestSupport;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * Exporting a report through /report/exportReport (PDF with its served font and logo, HTML from the export
 * design), an audit report's collected rows to CSV and PDF, and an in-memory report's rows to CSV and XLS files (AdvanceExporter, as ExportUtil runs it).
 */
public class ExportReportJobTest {
	/**
	 * A new temporary directory is created before every test, so file-existence checks never see
	 * another test's output.
	 */
	private File dir;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("erp-export-job").toFile();
	}

	/** The Mailboxes report (1) of an organization with two mailboxes, exported as a console user asks for it. */
	@Test
	public void exportRouteWritesPdfAndHtmlWithTheRows() throws Exception {
		long org = 700000000L + System.nanoTime() % 100000000L;
		SchedulerImpl.exec("INSERT INTO Organizations (ORG_ID, ORG_NAME, DISPLAY_NAME, IS_DEFAULT) VALUES (?, 'exp', 'exp', false)", org);
		// Both mailboxes are inserted in one statement, so the org id is bound once per row.
		SchedulerImpl.exec("INSERT INTO Mailbox (ORG_ID, DELETED, MAILBOX_DISPLAY_NAME, MAILBOX_EMAIL, MAILBOX_ALIAS_NAME) VALUES (?, false, 'Ann Lee', 'ann@x.test', 'ann'), (?, false, 'Bob Roe', 'bob@x.test', 'bob')", org, org);
		try {
			ApiSession s = new ApiSession();
			// The rows are sorted by display name ascending, with times rendered in GMT; the PDF
			// and HTML requests share these parameters.
			JSONObject tab = new JSONObject().put("reportId", 1).put("orgId", org).put("cvId", 1).put("fromIndex", 1).put("range", 25)
					.put("sortColumn", "MAILBOX_DISPLAY_NAME").put("sortOrder", "ASC").put("filterInputs", new JSONObject())
					.put("inputValues", new JSONObject().put("orgId", org).put("timeZone", "GMT"));
			String params = new JSONObject().put("tabInputParams", tab).toString();
			ApiSession.Reply pdf = s.call("/report/exportReport", ApiSession.params("reportType", "pdf", "params", params));
			// Only page 1 is read; both rows are expected to fit on it.
			String text = new PdfTextExtractor(new PdfReader(pdf.bytes)).getTextFromPage(1);
			assertTrue(text, text.contains("Ann Lee") && text.contains("bob@x.test"));
			ApiSession.Reply html = s.call("/report/exportReport", ApiSession.params("reportType", "html", "params", params));
			// The HTML export arrives as a zip whose first entry must be the .html page;
			// readAllBytes reads just that entry.
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(html.bytes))) {
				assertTrue(zip.getNextEntry().getName().endsWith(".html"));
				String page = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(page, page.contains("Ann Lee") && page.contains("bob@x.test"));
			}
		} finally {
			SchedulerImpl.exec("DELETE FROM Mailbox WHERE ORG_ID = ?", org);
			SchedulerImpl.exec("DELETE FROM Organizations WHERE ORG_ID = ?", org);
		}
	}

	/**
	 * The Directory Object Changes report of an audited organization whose domain controller logged a directory change, exported
	 * as the console asks for it: the report's view and inputs (audit/getReportInputParams) with the view's sort (audit/getCustomView).
	 */
	@Test
	public void auditReportExportsItsRows() throws Exception {
		String id = "t41a" + System.nanoTime();
		Long orgId = GatheringTestSupport.addAuditedOrg(id);
		// A real-time collector watches the domain controller and is stopped in finally through
		// setTerminate.
		RealTimeEventCollector collector = RealTimeEventJobTest.watchDomainController(orgId);
		try {
			RealTimeEventJobTest.describeDirectoryChange(id);
			ApiSession s = new ApiSession();
			Object reportId = SchedulerImpl.one("SELECT report_id FROM audreportconfig WHERE org_id = ? AND category_id = 2", orgId);
			// The view id and input values come from the same route the console uses, so the
			// export runs with the console's inputs.
			JSONObject in = new JSONObject(s.call("/audit/getReportInputParams", ApiSession.params("JSONString", new JSONObject().put("reportId", reportId).toString())).body);
			JSONObject tab = new JSONObject().put("reportId", reportId).put("orgId", orgId).put("fromIndex", 1).put("range", 25).put("filterInputs", new JSONObject())
					.put("cvId", in.getJSONObject("inputParams").getJSONObject("cvIdObj").get("cvID")).put("inputValues", in.getJSONObject("inputValues"));
			// The sort column and order come from the first cvConfig entry's tableViewConfig.
			JSONObject view = new JSONObject(s.call("/audit/getCustomView", ApiSession.params("JSONString", tab.toString())).body).getJSONArray("cvConfig").getJSONObject(0).getJSONObject("tableViewConfig");
			// put returns the same tab object, so tab itself gains the sort fields before it is
			// wrapped.
			String params = new JSONObject().put("tabInputParams", tab.put("sortColumn", view.get("sortColumn")).put("sortOrder", view.get("sortOrder"))).toString();
			String csv = "";
			// The change reaches the report only after collection, so the CSV export is retried
			// every 500 ms, up to 60 times.
			for (int i = 0; i < 60 && !csv.contains("CN=Sales"); i++) {
				Thread.sleep(500);
				csv = new String(s.call("/report/exportReport", ApiSession.params("reportType", "csv", "params", params)).bytes, StandardCharsets.UTF_8);
			}
			// The DN contains commas and so must be quoted in the CSV row; the header fixes the
			// column order.
			assertTrue(csv, csv.startsWith("Time,Changed by,Object,Domain controller") && csv.contains(",ann,\"CN=Sales,CN=Users,DC=" + id + ",DC=local\",DC1"));
			String pdf = new PdfTextExtractor(new PdfReader(s.call("/report/exportReport", ApiSession.params("reportType", "pdf", "params", params)).bytes)).getTextFromPage(1);
			assertTrue(pdf, pdf.contains("Directory Object Changes") && pdf.contains("ann CN=Sales"));
		} finally {
			collector.setTerminate(true);
			SchedulerImpl.exec("DELETE FROM eventlogserver WHERE org_id = ?", orgId);
			GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	/**
	 * Each column entry uses the COLUMNNAME/DISPLAYNAME keys; the display names become the CSV
	 * heading.
	 */
	private static HashMap<String, Object> column(String name, String display) {
		HashMap<String, Object> c = new HashMap<>();
		c.put("COLUMNNAME", name);
		c.put("DISPLAYNAME", display);
		return c;
	}

	private JSONObject exportObject(String type, String name) throws Exception {
		JSONObject o = new JSONObject();
		// Output is expected under dir/out, a subdirectory that does not exist before the export.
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
		// "bob, jr" contains a comma, which exercises CSV quoting; the sizes are Integers.
		rows.add(Arrays.asList("bob, jr", 7));
		return rows;
	}

	/** CSV: a heading line and one line per row (values with commas quoted), file named after the report (characters unsafe in paths become "_"). */
	@Test
	public void exportsRowsToCsvFile() throws Exception {
		// The space and the slash in this name both turn into "_", giving Mailbox_Size_Report.csv.
		JSONObject o = exportObject("csv", "Mailbox Size/Report");
		new AdvanceExporter().processExport(o, header(), rows());
		File csv = new File(dir, "out/Mailbox_Size_Report.csv");
		assertTrue(csv.isFile());
		List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
		assertEquals(Arrays.asList("Mailbox,Size", "alice,42", "\"bob, jr\",7"), lines);
		// processExport records the written file names on the descriptor under exportedFiles.
		assertEquals("Mailbox_Size_Report.csv", o.getJSONArray("exportedFiles").getString(0));
	}

	/** XLS (as ExportContent writes it): title block, the heading row and one row per report row. */
	@Test
	public void exportsRowsToXlsFile() throws Exception {
		File xls = new File(dir, "Mailbox_Sizes.xls");
		java.util.ResourceBundle rb = com.calvodex.erp.server.i18n.ResourceBundleMgr.getInstance().getBundle();
		XlsExporter x = new XlsExporter(2, rb);
		// Each call returns the next free row, which is threaded into the following call: title,
		// then heading, then data.
		int row = x.exportReportTitle(header(), xls.getAbsolutePath());
		row = x.exportReportHead(Arrays.asList("Mailbox", "Size"), row);
		x.exportReportData(rows(), row, Arrays.asList("Mailbox", "Size"), null);
		// The workbook must be closed before the file is opened again for reading.
		x.closeWorkbook();
		try (org.apache.poi.hssf.usermodel.HSSFWorkbook wb = new org.apache.poi.hssf.usermodel.HSSFWorkbook(new java.io.FileInputStream(xls))) {
			org.apache.poi.ss.usermodel.Sheet sheet = wb.getSheetAt(0);
			StringBuilder all = new StringBuilder();
			for (org.apache.poi.ss.usermodel.Row r : sheet) {
				// DataFormatter renders each cell as displayed, so 42 reads as "42"; cells are
				// joined with '|' and rows end with a newline.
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
			// An empty row list must throw IllegalArgumentException; reaching fail() means it did
			// not.
			new AdvanceExporter().processExport(exportObject("csv", "Empty"), header(), new ArrayList<>());
			fail("an empty export must be refused");
		} catch (IllegalArgumentException expected) {
		}
		// The refused export must not leave a partial file behind.
		assertTrue(!new File(dir, "out/Empty.csv").exists());
	}
}
