/*
 * Parses delimited log lines by column position, taking the column names from a header line first.
 */
package com.calvodex.erp.server.gathering.owa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Pattern;

public class DynSeparatorParser extends Parser {

    private static DynSeparatorParser instance = null;
    /**
     * Set by the latest HEADER row and shared by every caller of the singleton, so a header must
     * be parsed before its data rows.
     */
    private String[] keys = null;

    public static synchronized DynSeparatorParser get_instance() {
        if (instance == null) {
            instance = new DynSeparatorParser();
        }

        return instance;
    }

    @Override
    public boolean getParams(String data, ParserRule rule, Hashtable paramMap) {
        Pattern p = rule.getPattern();
        String[] params = p.split(data);
        if (rule.getName().equals("HEADER")) {
            ArrayList headerList = new ArrayList();
            for (int i = 0; i < params.length; i++) {
                String param = params[i];
                if (param.length() > 0) {
                    // Symbols become underscores, e.g. cs-uri-stem becomes cs_uri_stem. Empty
                    // tokens are dropped from the header only.
                    headerList.add(param.replaceAll("-|\\+|\\/|\\*", "_"));
                }
            }
            keys = new String[headerList.size()];
            keys = (String[]) headerList.toArray(keys);
            // A header row yields no parameters, hence false.
            return false;
        } else if (keys != null && keys.length != params.length) {
            // fall back to a pipe-separated split with quotes removed
            data = data.replaceAll("\"", "");
            params = data.split("\\|");
            // For example, with three keys, "a"|"b"|"c" gives a, b and c. Any other count rejects
            // the line.
            if (keys.length != params.length) {
                return false;
            }
        }

        // If no header has been seen yet, nothing is added, but the line still returns true.
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                paramMap.put(keys[i], params[i]);
            }
            paramMap.putAll(rule.getOpenAttributes());
            super.addDerivedParams(paramMap, rule);
        }

        return true;
    }

}
