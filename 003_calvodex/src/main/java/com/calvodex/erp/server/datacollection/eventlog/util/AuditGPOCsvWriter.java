/*
 * Reads and writes advanced audit policy data as CSV files through one shared instance.
 * writeToCsvFile takes a Hashtable of settings, asks AdvancedGpoHandler for a policy string, and
 * hands that string to writeCsv. writeCsv stores each line of the string as a record. readFromCsv
 * rebuilds a string of the same shape from the seven named columns. The two instance methods are
 * synchronized on the singleton, so calls made through getInstance run one at a time; the static
 * helpers take no lock when called directly.
 */
package com.calvodex.erp.server.datacollection.eventlog.util;

import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;
import com.calvodex.erp.server.datacollection.eventlog.configuration.AdvancedGpoHandler;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class AuditGPOCsvWriter {
    /**
     * volatile lets the unlocked null check in getInstance see a fully built instance that another
     * thread published.
     */
    private static volatile AuditGPOCsvWriter auditGPOCsvWriter = null;
    private static final String[] HEADERS = {"Machine Name","Policy Target","Subcategory","Subcategory GUID","Inclusion Setting","Exclusion Setting","Setting Value"};

    private AuditGPOCsvWriter() {

    }

    /**
     * Double-checked locking: the synchronized block is entered only while no instance exists, and
     * the second check stops two threads that raced past the first check from each creating one.
     */
    public static AuditGPOCsvWriter getInstance() {
        if (auditGPOCsvWriter == null) {
            synchronized (AuditGPOCsvWriter.class) {
                if (auditGPOCsvWriter == null) {
                    auditGPOCsvWriter = new AuditGPOCsvWriter();
                }
            }
        }
        return auditGPOCsvWriter;
    }

    public synchronized void writeToCsvFile(Object object) {
        HashMap queueMap = new HashMap();
        // The argument must be a Hashtable; any other type throws ClassCastException to the
        // caller, because nothing here catches it. Keys are copied by their toString form, so a
        // missing key simply reads back as null below.
        Hashtable hashtable = (Hashtable) object;
        Set hashtableSet = hashtable.keySet();
        Iterator iter = hashtableSet.iterator();
        while(iter.hasNext()) {
            String keyName = iter.next().toString();
            queueMap.put(keyName, hashtable.get(keyName));
        }
        String auditCsvFilePath = (String) queueMap.get("auditCsvPath");
        String auditingType = (String) queueMap.get("auditingType");
        String gpoGuid = (String) queueMap.get("auditgpoGuid");
        String domainName = (String) queueMap.get("domainName");
        writeCsv(auditCsvFilePath,AdvancedGpoHandler.getInstance().getAdvancedAuditPolicies(auditingType,auditCsvFilePath,domainName,gpoGuid));
    }

    /**
     * The argument is cast to String and used as the CSV file path; a non-String argument throws
     * ClassCastException.
     */
    public synchronized String readFromCsvFile(Object object) {
        return readFromCsv((String) object);
    }

    /**
     * A failure while opening or writing is printed and swallowed, so the caller gets no signal
     * that the file was not written.
     */
    public static void writeCsv(String filePath, String policyString) {
        CsvWriter csvWriter = null;
        try {
            csvWriter = new CsvWriter(new FileWriter(filePath, false), ',');
            String outputFileStr = filePath;
            boolean alreadyExists = new File(outputFileStr).exists();

            if (!alreadyExists) {
                //write csv headers
                for (int i = 0; i < HEADERS.length; i++) {
                    csvWriter.write(HEADERS[i]);
                }
                csvWriter.endRecord();
            }
            // Each line becomes one record and each comma-separated piece one cell: "a,b\nc,d"
            // gives two records of two cells each. A comma inside a value is split like any other
            // comma.
            String[] policyStringRow = policyString.split("\n");
            String[] cells;

            for (int i = 0; i < policyStringRow.length; i++) {
                cells = policyStringRow[i].split(",");
                for (int j = 0; j < cells.length; j++) {
                    csvWriter.write(cells[j]);
                }
                csvWriter.endRecord();
            }
            csvWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                csvWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The first row is read as the header so that cells can be looked up by the names in HEADERS.
     * On any read error the text built so far is returned, and nothing is returned if the file
     * cannot be opened.
     */
    public static String readFromCsv(String csvFilename) {
        String policyString = "";
        CsvReader csvReader = null;
        try {
            String[] row = null;
            csvReader = new CsvReader(new FileReader(csvFilename), ',');
            csvReader.readHeaders();
            while (csvReader.readRecord()) {
                for(int i=0;i<HEADERS.length;i++)
                {
                    // Index 6 is the last of the seven headers, so a record becomes
                    // "m,t,s,g,i,e,v" with no trailing comma before the newline added below.
                    policyString = policyString + csvReader.get(HEADERS[i]) + (i!=6 ? "," : "" );
                }
                policyString = policyString + "\n";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (csvReader != null) {
                csvReader.close();
            }
        }
        return policyString;
    }
}
