/*
 * Normalizes CPU and memory events into a copy of the input table. CpuUsage is rounded to a whole
 * number, and a comma decimal separator is accepted. OBJECT_ID is copied to ServerId. When both
 * memory fields are present, it derives a used-memory percentage and rescales used, free and total
 * memory by 1024. When both CPU and memory data are present, Utilization ends up holding the
 * memory percentage.
 */
package com.calvodex.erp.server.monitor.monitoring.parser;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 *
 * Description
 * -----------
 * Parse the data for the CPU and Mem monitor
 */
public class CpuAndMemoryParser implements CategoryParser {

    private static Logger logger = Logger.getLogger("EventLogger");

    /**
     * Description:
     * Parse the data sent for the particular category
     *
     * Parameters:
     * categoryId - Catagory ID
     * eventData - NV pair of keys and values of each event
     *
     * Output:
     * Returns the NV pairs of parsed data (parsedEventData)
     *
     */
    @Override
    public Hashtable parseEvent(Long categoryId, Hashtable eventData) throws Exception {
        // Working on a copy leaves the caller's eventData mappings unchanged.
        Hashtable parsedEvent = new Hashtable(eventData);
        logger.log(Level.CONFIG, "CpuAndMemoryParser:: Before parsedEvent->" + parsedEvent);
        if (parsedEvent.get("CpuUsage") != null) {
            String cpuUsage = parsedEvent.get("CpuUsage").toString();
            if (cpuUsage.indexOf(",") != -1) {
                // Converts a comma decimal such as "12,7" to "12.7", which then rounds to 13.
                cpuUsage = cpuUsage.replaceAll(",", ".");
            }
            parsedEvent.put("CpuUsage", Math.round(Double.parseDouble(cpuUsage)));
            parsedEvent.put("Utilization", Math.round(Double.parseDouble(cpuUsage)));
        }
        if (parsedEvent.get("OBJECT_ID") != null) {
            parsedEvent.put("ServerId", parsedEvent.get("OBJECT_ID"));
        }
        if (parsedEvent.get("FreePhysicalMemory") != null && parsedEvent.get("TotalVisibleMemorySize") != null) {
            double avlMemory = Double.parseDouble(parsedEvent.get("FreePhysicalMemory").toString());
            double totalMemory = Double.parseDouble(parsedEvent.get("TotalVisibleMemorySize").toString());
            double usedMemory = totalMemory - avlMemory;
            // For example, total 8,388,608 and free 2,097,152 give used 6,291,456, which is 75
            // percent.
            long memoryUtilization = Math.round((usedMemory * 100) / totalMemory);
            parsedEvent.put("MemoryUsage", memoryUtilization);
            parsedEvent.put("Utilization", memoryUtilization);
            // Values are divided by 1024 and rounded, so a used value of 6,291,456 becomes 6144.
            parsedEvent.put("UsedMemory", Math.round(usedMemory / 1024));
            parsedEvent.put("FreePhysicalMemory", Math.round(avlMemory / 1024));
            parsedEvent.put("TotalVisibleMemorySize", Math.round(totalMemory / 1024));
        }
        logger.log(Level.CONFIG, "CpuAndMemoryParser:: After parsedEvent->" + parsedEvent);
        return parsedEvent;
    }
}
