/*
 * Reads a CSV file whose first record is a case-insensitive header and hands out rows one at a
 * time as maps from lowercased header names to escaped cell text. The constructor opens the file
 * and builds the header index. hasNext and getNextRow then walk the records, and releaseResources
 * closes the parser and can be called repeatedly. A userprincipalname column is also exposed as
 * identity when no identity column exists.
 */
package com.calvodex.o365.server.management.handler.input;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import com.calvodex.o365.server.management.handler.CmdletHandler;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class CSVProcessor {

    private Iterator<CSVRecord> records;
    /**
     * Maps each lowercased header to its column index in header order; the identity alias can
     * share an index.
     */
    private Map<String, Integer> headerMap = new LinkedHashMap<String, Integer>();
    private CSVParser csvParser;

    private boolean hasIdentity = false;
    private boolean hasUpn = false;

    public CSVProcessor(String path) throws Exception {

        Reader reader = new FileReader(path);
        // Cells and headers are trimmed, blank lines are skipped, and a cell reading exactly null
        // parses as a null value.
        CSVFormat format = CSVFormat.RFC4180.withFirstRecordAsHeader().withTrim().withIgnoreEmptyLines().withNullString("null").withIgnoreHeaderCase(true);
        try {
            csvParser = new CSVParser(reader, format);
        } catch (Exception e) {
            // The reader is closed here only when the parser cannot be built; otherwise closing
            // the parser closes it.
            reader.close();
            throw e;
        }

        Map<String, Integer> map = csvParser.getHeaderMap();
        Set<String> headers = map.keySet();

        for (String header : headers) {
            headerMap.put(header.toLowerCase(), map.get(header));
        }

        if (headerMap.containsKey("identity")) {
            hasIdentity = true;
        }

        if (headerMap.containsKey("userprincipalname")) {
            hasUpn = true;
        }

        // without an identity column, the userprincipalname column serves as identity
        if (hasUpn && !hasIdentity) {
            for (String header : headers) {
                if (header.equalsIgnoreCase("userprincipalname")) {
                    headerMap.put("identity", map.get(header));
                }
            }
        }


        records = csvParser.iterator();
    }

    public boolean hasNext() {
        // Running out of records closes the parser at once, so a loop that ends on false needs no
        // separate close.
        if (records.hasNext()) {
            return true;
        } else {
            releaseResources();
            return false;
        }
    }

    public boolean isVaildInput(ArrayList<String> mandatoryParms) {
        return headerMap.keySet().containsAll(mandatoryParms);
    }

    public HashMap<String, String> getNextRow(ArrayList<String> headers) {
        HashMap<String, String> nextRow = new HashMap<String, String>();
        if (records.hasNext()) {
            CSVRecord record = records.next();

            for (String header : headers) {
                Integer index = headerMap.get(header);
                // Every requested name becomes a key: a missing column or a cell accepted by the
                // null check maps to null.
                if (index == null) {
                    nextRow.put(header, null);
                } else {
                    String val = record.get(index);
                    if (CmdletHandler.isNullString(val)) {
                        nextRow.put(header, null);
                    } else {
                        // escape double quotes, backticks and dollar signs with a backtick
                        val = escapeForDoubleQuotedString(val);
                        nextRow.put(header, val);
                    }

                }
            }

        } else {
            // Reading past the last record throws instead of returning an empty map.
            throw new IllegalStateException("No input Available");
        }

        return nextRow;
    }

    /**
     * Prefixes each backtick, dollar sign, straight double quote and curly quote with a backtick;
     * for example, say "hi" $x becomes say `"hi`" `$x.
     */
    private static String escapeForDoubleQuotedString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '`' || c == '$' || c == '"' || c == '\u201C' || c == '\u201D' || c == '\u201E') {
                sb.append('`');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public void releaseResources() {
        try {
            // The closed check lets hasNext, callers and finally blocks all call this in turn
            // without error.
            if (!csvParser.isClosed()) {
                csvParser.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    List<String> getHeaders() {
        // headers ordered by their column index
        ListMultimap<Integer, String> multimap = MultimapBuilder.treeKeys().arrayListValues().build();

        for (Map.Entry<String, Integer> stringIntegerEntry : headerMap.entrySet()) {
            multimap.put(stringIntegerEntry.getValue(), stringIntegerEntry.getKey());
        }

        ArrayList<String> result = new ArrayList<>();
        for (Map.Entry<Integer, Collection<String>> attributes : multimap.asMap().entrySet()) {
            result.addAll(attributes.getValue());
        }
        return result;
    }

}
