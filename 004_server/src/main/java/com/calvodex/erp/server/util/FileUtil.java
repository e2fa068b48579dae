package com.calvodex.erp.server.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File and directory helpers for export and cleanup. Failures are logged, not thrown.
 */
public class FileUtil {

	private static Logger logger = Logger.getLogger("ERPLogger");

	/**
	 * Creates the directory and any missing parents.
	 */
	public static boolean makeDirectory(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * Deletes the file or directory at path, with everything under it.
	 */
	public static boolean deleteDirectory(String path) {
		return delete(new File(path));
	}

	/**
	 * Deletes the directory name under parent; an empty name deletes parent itself.
	 */
	public static boolean deleteDirectory(String parent, String name) {
		return delete(name == null || name.isEmpty() ? new File(parent) : new File(parent, name));
	}

	/**
	 * Deletes each file named in the list.
	 */
	public static void deleteFiles(List fileList) {
		for (Object fileName : fileList) {
			if (fileName != null) {
				delete(new File(fileName.toString()));
			}
		}
	}

	/**
	 * Replaces the first occurrence of target with replacement in the file. A file that already
	 * contains doneMarker was changed before and is left alone, as is a file without target.
	 */
	public static boolean replaceFileContent(File file, String target, String replacement, String doneMarker) {
		try {
			if (!file.isFile()) {
				return false;
			}
			String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			if ((doneMarker != null && content.contains(doneMarker)) || !content.contains(target)) {
				return false;
			}
			int index = content.indexOf(target);
			content = content.substring(0, index) + replacement + content.substring(index + target.length());
			Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (Exception e) {
			logger.log(Level.WARNING, "FileUtil: could not update " + file, e);
			return false;
		}
	}

	private static boolean delete(File file) {
		if (!file.exists()) {
			return true;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		boolean deleted = file.delete();
		if (!deleted) {
			logger.log(Level.WARNING, "FileUtil: could not delete " + file);
		}
		return deleted;
	}
}
