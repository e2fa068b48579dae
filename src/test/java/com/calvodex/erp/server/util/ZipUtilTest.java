/*
 * Writes one CSV file into a new temporary folder and has ZipUtil.addToZip archive that folder as
 * report.zip beside it. It then checks that the archive holds an entry ending in report.csv, so an
 * entry path with a folder prefix still passes.
 */
package com.calvodex.erp.server.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;

public class ZipUtilTest {

	/** A scheduled report's export folder is zipped into one archive beside the exported files. */
	@Test
	public void zipsTheExportFolder() throws Exception {
		File dir = Files.createTempDirectory("erp-export").toFile();
		Files.write(new File(dir, "report.csv").toPath(), "Mailbox,Size\nadmin,42\n".getBytes("UTF-8"));
		ZipUtil.addToZip(7L, dir.getAbsolutePath(), "report", "csv", "");
		File zip = new File(dir, "report.zip");
		assertTrue(zip.isFile());
		List<String> names = new ArrayList<>();
		try (ZipFile z = new ZipFile(zip)) {
			for (java.util.zip.ZipEntry e : Collections.list(z.entries())) {
				names.add(e.getName());
			}
		}
		assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith("report.csv")));
	}
}
