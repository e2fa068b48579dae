package com.calvodex.start;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File checks and copies used while preparing the product's files on the host.
 */
public class FileUtil {

	private static Logger logger = Logger.getLogger("ERPLogger");

	/**
	 * True when the file exists, is a plain file, and can be read and written (so it may be
	 * renamed or replaced).
	 */
	public static boolean isEveryThingOk(File file) {
		return file != null && file.isFile() && file.canRead() && file.canWrite();
	}

	/**
	 * Copies from onto to, replacing it; creates the missing parent directories of to.
	 */
	public static boolean copy(String from, String to) {
		try {
			File target = new File(to);
			if (target.getParentFile() != null) {
				target.getParentFile().mkdirs();
			}
			Files.copy(new File(from).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			logger.log(Level.WARNING, "FileUtil: could not copy " + from + " to " + to, e);
			return false;
		}
	}
}
