// Stand-in for the maker's support-file builder com.calvodex.ads.fw.util.CompressLogFiles: zips the
// files of <home>/logs (not its archive folder) into <zipDir>/<product>_logs_<time>.zip and answers
// the zip's path (null when there is nothing to zip).
package com.calvodex.ads.fw.util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressLogFiles {
    public static String compress(String homeDir, String zipDir) throws Exception {
        File[] logs = new File(homeDir, "logs").listFiles(File::isFile);
        if (logs == null || logs.length == 0) return null;
        new File(zipDir).mkdirs();
        File zip = new File(zipDir, CommonUtil.getProductName().replaceAll("\\W+", "_") + "_logs_" + System.currentTimeMillis() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File f : logs) {
                out.putNextEntry(new ZipEntry("logs/" + f.getName()));
                Files.copy(f.toPath(), out);
                out.closeEntry();
            }
        }
        return zip.getAbsolutePath();
    }
}
