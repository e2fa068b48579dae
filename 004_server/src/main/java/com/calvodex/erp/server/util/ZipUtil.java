/*
 * Packs report output from a directory into a ZIP file in that same directory, optionally
 * protected with a password. A static addToZip overload fills the path fields of a new instance
 * and calls zip(). zip() writes a java.util.zip archive at maximum compression, taking either the
 * whole directory tree or only the requested report file. When an export password is set,
 * makeZip() then reopens that archive with zip4j and adds the report file with AES-256 encryption.
 * The instance fields carry state between these steps, so each instance serves a single call.
 */
package com.calvodex.erp.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class ZipUtil {
	ZipOutputStream cpZipOutputStream = null;
	String strSource = "";
	String strTarget = "";
	/**
	 * Holds strSource when the source is a directory and is empty otherwise. Only its emptiness
	 * matters: it decides whether entry names are paths relative to the source or bare file names.
	 */
	String strSubstring = "";
	String filename = "";
	String path = "";
	String zipname = "";
	String exportPassword = "";
	/**
	 * Set only by makeZip, so it stays null when no export password was given.
	 */
	public ZipFile zipFiles;
	public String responseFile;

	public static void addToZip(Long schedule_id, String dir) throws Exception {

		addToZip(schedule_id,dir,"erp-reports");
				
	}
	/**
	 * For example, dir "/r" and fileName "erp-reports" give the archive "/r/erp-reports.zip" and
	 * the report "/r/erp-reports.HTML". exportPassword stays empty here, so no encrypted pass
	 * runs.
	 */
	public static void addToZip(Long schedule_id, String dir,String fileName) throws Exception {
		ZipUtil udZipUtil = new ZipUtil();
		udZipUtil.strSource = dir;
		udZipUtil.strTarget = dir + File.separator + fileName+".zip"; // New Zip
		udZipUtil.filename = dir + File.separator + fileName+".HTML"; // Files to be zipped
		udZipUtil.zipname = dir + File.separator + fileName + "tmp.zip";
		udZipUtil.zip();
	}
	
	//export with encrypt
	public static void addToZip(Long schedule_id, String dir,String fileName,String reportType, String exportPassword) throws Exception {
		ZipUtil udZipUtil = new ZipUtil();
		udZipUtil.strSource = dir;
		udZipUtil.strTarget = dir + File.separator + fileName+".zip"; // New Zip
		// The extension comes from reportType, so a report type of "pdf" selects "/r/name.pdf".
		udZipUtil.filename = dir + File.separator + fileName+"."+reportType; // Files to be zipped
		udZipUtil.zipname = dir + File.separator + fileName + "tmp.zip";
		udZipUtil.exportPassword = exportPassword;
		udZipUtil.zip();
	}

	private void zip() throws Exception {
		try {
			final File cpFile = new File(strSource);
			// A path that does not exist returns here before any archive is created, and no error
			// is raised.
			if (!cpFile.isFile() && !cpFile.isDirectory()) {
				return;
			}
			if (cpFile.isDirectory()) {
				strSubstring = strSource;
			} else {
				strSubstring = "";
			}

			this.cpZipOutputStream = new ZipOutputStream(new FileOutputStream(this.strTarget));
			// Level 9 is the deflater's best-compression setting.
			this.cpZipOutputStream.setLevel(9);

			// export targets only get the requested file, others get the whole directory
			if (!this.strTarget.contains("Log360Exports")) {
				this.zipFiles(cpFile);
			} else {
				this.zipFile(cpFile);
			}

			// The stream must be finished and closed before makeZip reopens the same file through
			// zip4j.
			this.cpZipOutputStream.finish();
			this.cpZipOutputStream.close();
			if(!exportPassword.equalsIgnoreCase("")) {
			makeZip();
			}

		} catch (Exception e) {
			e.printStackTrace();
			// On failure the partly written archive stream is still closed. Any close error is
			// attached to the original exception, which is then rethrown.
			if (this.cpZipOutputStream != null) {
				try {
					this.cpZipOutputStream.close();
				} catch (Exception closeEx) {
					e.addSuppressed(closeEx);
				}
			}
			throw e;
		}
	}

	public void makeZip() throws Exception {

		try {

			path = strTarget;
			ZipFile zipFile = new ZipFile(path);
			ZipParameters zp = new ZipParameters();
			File resultfile = new File(filename);
			String password = exportPassword;
			// FASTEST applies only to entries added here. It does not change the level-9 entries
			// already written by zip().
			zp.setCompressionMethod(CompressionMethod.DEFLATE);
			zp.setCompressionLevel(CompressionLevel.FASTEST);
			// A non-blank password turns on AES encryption with a 256-bit key for the report file.
			if (!"".equals(password.trim()) && password != null) {
				zp.setEncryptFiles(true);
				zp.setEncryptionMethod(EncryptionMethod.AES); // set the encryption method to AES
				zp.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256); // set the AES Key strength
				zipFile.setPassword(password.toCharArray());
				zipFile.addFile(resultfile, zp);
			}
			zipFiles = zipFile;
			zipFile.addFile(resultfile, zp);
			responseFile = strTarget;

		} catch (Exception zipEx) {
			throw zipEx;
		}

	}

	private void zipFiles(final File cpFile) throws Exception {

		FileInputStream cpFileInputStream = null;

		if (cpFile.isDirectory()) {
			final File[] fList = cpFile.listFiles();
			for (int i = 0; i < fList.length; i++) {
				this.zipFiles(fList[i]);
			}
		} else { // pass the file.
			try {
				final String strAbsPath = cpFile.getAbsolutePath();
				String strZipEntryName = "";

				// entry name is the path relative to the source directory
				if (!this.strSubstring.equals("")) {
					// Skips the source prefix plus the separator, so with source "/r", the file
					// "/r/sub/a.html" becomes the entry "sub/a.html".
					strZipEntryName = strAbsPath.substring(strSource
							.length() + 1, strAbsPath.length());
				} else
					strZipEntryName = cpFile.getName();

				// The archive being written sits inside the directory being scanned, so this check
				// also keeps it out of its own contents.
				if (strZipEntryName.endsWith(".zip")) {
					return; // do not zip files that already has zip extension;
				}
				// The whole file is read into one buffer whose size is its length cast to int.
				final byte[] b = new byte[(int) cpFile.length()];
				cpFileInputStream = new FileInputStream(cpFile);
				cpFileInputStream.read(b, 0, (int) cpFile.length());
				final ZipEntry cpZipEntry = new ZipEntry(strZipEntryName);
				this.cpZipOutputStream.putNextEntry(cpZipEntry);
				this.cpZipOutputStream.write(b, 0, (int) cpFile.length());
				this.cpZipOutputStream.closeEntry();
			} catch (Exception ex) {
				ex.printStackTrace();
				throw ex;
			} finally {
				if (cpFileInputStream != null)
					cpFileInputStream.close();
			}
		}
	}

	private void zipFile(final File cpFile) throws Exception {
		FileInputStream cpFileInputStream = null;
		if (cpFile.isDirectory()) {
			final File[] fList = cpFile.listFiles();

			for (int i = 0; i < fList.length; i++) {
				// Only the child whose absolute path matches filename, ignoring case, is handed to
				// zipFiles. If nothing matches, the archive has no entries.
				if (fList[i].getAbsolutePath().equalsIgnoreCase(filename)) {
					this.zipFiles(fList[i]);
				}
			}
		} else { // pass the file.
			try {
				final String strAbsPath = cpFile.getAbsolutePath();
				String strZipEntryName = "";

				// entry name is the path relative to the source directory
				if (!this.strSubstring.equals("")) {
					strZipEntryName = strAbsPath.substring(this.strSource
							.length() + 1, strAbsPath.length());
				} else
					strZipEntryName = cpFile.getName();

				if (strZipEntryName.endsWith(".zip")) {
					return; // do not zip files that already has zip extension;
				}
				final byte[] b = new byte[(int) cpFile.length()];
				cpFileInputStream = new FileInputStream(cpFile);
				cpFileInputStream.read(b, 0, (int) cpFile.length());
				final ZipEntry cpZipEntry = new ZipEntry(strZipEntryName);
				cpZipOutputStream.putNextEntry(cpZipEntry);
				cpZipOutputStream.write(b, 0, (int) cpFile.length());
				cpZipOutputStream.closeEntry();
			} catch (Exception ex) {
				ex.printStackTrace();
				throw ex;
			} finally {
				if (cpFileInputStream != null)
					cpFileInputStream.close();
			}
		}
	}
}
