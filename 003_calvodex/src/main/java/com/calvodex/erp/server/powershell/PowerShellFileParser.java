/*
 * Turns PowerShell text output, given either as a file or as a string, into a list of maps keyed
 * by a caller-supplied key list. Both parse methods scan lines of the form key: value. They use
 * getKey to decide which key a line begins with, and they close a record once as many matching
 * lines have been seen as there are keys. The file variant also deletes the file after opening it,
 * so a given output file can be parsed only once.
 */
package com.calvodex.erp.server.powershell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PowerShellFileParser {

	/**
	 * parsePowerShellFile method to parse the powershell scripts outcome
	 * @param fileName
	 * @param keys
	 * @return List
	 * @throws Exception
	 */
	public static List<Map<String, String>> parsePowerShellFile(String fileName, String[] keys) throws Exception {
		Logger logger = Logger.getLogger("GatheringLogger");
		FileInputStream fStream = null;
		InputStreamReader in = null;
		BufferedReader br = null;
		String key = null;
		// count is the number of keyed lines already put into the current map. It drops back to 0
		// after each full record, so a trailing partial record is never added to the list.
		int count = 0;
		List<Map<String, String>> permissionList = new ArrayList<Map<String, String>>();
		Map<String, String> permissionMap = null;
		try {
			fStream = new FileInputStream(fileName);
			in = new InputStreamReader(fStream);
			br = new BufferedReader(in);
			String nextLine;
			while ((nextLine = br.readLine()) != null) {
				int index = nextLine.indexOf(":");
				// index > 0 skips lines without a colon and lines that begin with one. Only the
				// first colon splits the line, so the value keeps any later colons.
				if(index >0) {
					key= getKey(keys, nextLine);
					if(key !=null) {
						if(count ==0){
							permissionMap = new HashMap<String, String>();
						}
						permissionMap.put(key, (nextLine.substring(index + 1, nextLine.length())).trim());
						count++;
						// With keys {"User","AccessRights"}, the lines "User : a1" and
						// "AccessRights : {FullAccess}" give one map {User=a1,
						// AccessRights={FullAccess}}. A repeated key before the record is full
						// overwrites its value but still counts, so that record closes early.
						if (count == keys.length) {
							permissionList.add(permissionMap);
							count = 0;
						}
					}
				}
			}

		} catch (Exception e) {
			// Any failure while opening or reading lands here, not just a missing file. It returns
			// the complete records gathered so far instead of throwing.
			logger.log(Level.CONFIG, Thread.currentThread() + " File Not found in the location - " + fileName);
			return permissionList;
		} finally {
			if(fStream != null) {
				fStream.close();
			}
			if(in != null) {
				in.close();
			}
			if(br != null) {
				br.close();
			}
			// fStream is null only when opening failed, so a file that could not be opened is left
			// in place and one that was read is deleted.
			if (fStream != null) {
				File tmpFile = new File(fileName);
				tmpFile.delete();
			}
		}
		return permissionList;
	}

	/**
	 * method to get key from string array 
	 * @param keys
	 * @param nextLine
	 * @return String
	 */
	public static String getKey(String[] keys, String nextLine){
		// Keys are tried in array order with a prefix match, so if one key is a prefix of another,
		// such as Access before AccessRights, the earlier one wins. Returns null when no key
		// matches.
		for(int i=0;i<keys.length;i++) {
			if(nextLine.startsWith(keys[i])){
				return keys[i];
			}
		}
		return  null;
	}

	/**
	 * parsePowerShellString method will parse the given powershell input data
	 * @param result
	 * @param keys
	 * @return List
	 * @throws Exception
	 */
	public static List<Map<String, String>> parsePowerShellString(String result, String[] keys) throws Exception {
		String key = null;
		int count = 0;
		List<Map<String, String>> permissionList = new ArrayList<Map<String, String>>();
		Map<String, String> permissionMap = null;
		// Splitting on \n alone leaves any \r at line ends, and the trim on each value removes it.
		// Otherwise the logic matches parsePowerShellFile without the file handling.
		String[] temp = result.split("\n");
		for(int i=0; i< temp.length;i++) {
			int index = temp[i].indexOf(":");
			if(index > 0){
				key= getKey(keys, temp[i]);
				if(key !=null) {
					if(count == 0) {
						permissionMap = new HashMap<String, String>();
					}
					permissionMap.put(key, (temp[i].substring(index + 1, temp[i].length())).trim());
					count++;
					if (count == keys.length) {
						permissionList.add(permissionMap);
						count = 0;
					}
				}
			}
		}
		return permissionList;
	}
}
