/*
 * Turns "key: value" text output into a list of records, one map for each group of lines whose
 * prefixes match the requested keys. parsePowerShellFile reads the lines from a file, while
 * parsePowerShellString splits a string with a regex the caller supplies. Both pick each line's
 * key through getKey and group lines by the same rule.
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

public class PowerShellFileParser
{
    /**
     * A record is complete once keys.length matching lines have been collected. The count is of
     * lines, not distinct keys, so a repeated key overwrites its value but still counts. Matching
     * lines left over at the end of input are dropped. Example with keys {"User","Access"}: the
     * lines "User: a", "Access: Full", "User: b" yield one map {User=a, Access=Full}.
     */
    public static List<Map<String, String>> parsePowerShellFile(final String fileName,
            final String[] keys) throws Exception {
        Logger logger = Logger.getLogger("GatheringLogger");
        FileInputStream fileStream = null;
        InputStreamReader inputStream = null;
        BufferedReader reader = null;
        String key = null;
        int count = 0;
        List<Map<String, String>> permissionList = new ArrayList<Map<String, String>>();
        Map<String, String> permissionMap = null;
        try {
            fileStream = new FileInputStream(fileName);
            inputStream = new InputStreamReader(fileStream);
            reader = new BufferedReader(inputStream);
            String nextLine;
            while ((nextLine = reader.readLine()) != null) {
                final int index = nextLine.indexOf(":");
                // index > 0 skips lines with no colon and lines that start with one; the value is
                // everything after the first colon, trimmed.
                if (index > 0) {
                    key = getKey(keys, nextLine);
                    if (key == null) {
                        continue;
                    }
                    if (count == 0) {
                        permissionMap = new HashMap<String, String>();
                    }
                    permissionMap.put(key, nextLine.substring(index + 1, nextLine.length()).trim());
                    ++count;
                    if (count != keys.length) {
                        continue;
                    }
                    permissionList.add(permissionMap);
                    count = 0;
                }
            }
        }
        catch (Exception e) {
            // Any failure while opening or reading ends here and returns the records completed so
            // far.
            logger.log(Level.CONFIG, Thread.currentThread() + " File Not found in the location - " + fileName);
            return permissionList;
        }
        finally {
            if (fileStream != null) {
                fileStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (reader != null) {
                reader.close();
            }
            // Once the file has been opened, it is deleted after reading, whether parsing
            // succeeded or not.
            if (fileStream != null) {
                final File tmpFile = new File(fileName);
                tmpFile.delete();
            }
        }
        return permissionList;
    }
    
    /**
     * Returns the first key, in array order, that the line starts with, so a key that is a prefix
     * of a later key shadows it; returns null if none match.
     */
    public static String getKey(final String[] keys, final String nextLine) {
        for (int i = 0; i < keys.length; ++i) {
            if (nextLine.startsWith(keys[i])) {
                return keys[i];
            }
        }
        return null;
    }
    
    public static List<Map<String, String>> parsePowerShellString(final String result, final String[] keys, final String splitString) throws Exception {
        String key = null;
        int count = 0;
        final List<Map<String, String>> permissionList = new ArrayList<Map<String, String>>();
        Map<String, String> permissionMap = null;
        // splitString is treated as a regular expression, as String.split uses it; the grouping
        // below follows the same rules as parsePowerShellFile.
        final String[] temp = result.split(splitString);
        for (int i = 0; i < temp.length; ++i) {
            final int index = temp[i].indexOf(":");
            if (index > 0) {
                key = getKey(keys, temp[i]);
                if (key == null) {
                    continue;
                }
                if (count == 0) {
                    permissionMap = new HashMap<String, String>();
                }
                permissionMap.put(key, temp[i].substring(index + 1, temp[i].length()).trim());
                ++count;
                if (count != keys.length) {
                    continue;
                }
                permissionList.add(permissionMap);
                count = 0;
            }
        }
        return permissionList;
    }
}
