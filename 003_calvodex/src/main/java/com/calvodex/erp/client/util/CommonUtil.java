/*
 * Static string helpers for output: escaping text for a quoted script string, shortening column
 * labels, and flagging script or markup patterns.
 */
package com.calvodex.erp.client.util;

public class CommonUtil {
    /**
     * Backslashes are doubled first, so the backslashes later added before quotes are not doubled
     * again. Newlines are removed, not escaped. Example: a"b\c becomes a\"b\\c.
     */
    public static String scriptEscape(String str) {
        if(str == null) return null;
        
        String[] chars = new String[] {"\\", "\"", "\'", "\n"};
        String ret = str;
        for (String s : chars) {
            if(ret.contains(s)) {
                if(s.equalsIgnoreCase("\\")) {
                    // The pattern matches one backslash and the replacement writes two, because
                    // both regex syntax and replacement syntax treat backslash specially.
                    ret = ret.replaceAll("\\\\","\\\\\\\\");
                }
                else if(s.equalsIgnoreCase("\n")){
                    ret = ret.replaceAll(s,"");
                }
                else {
                    // In the replacement, the escaped pair yields one literal backslash, placed
                    // before the quote.
                    ret = ret.replaceAll(s,"\\\\"+s);
                }
            }
        }
        return ret;
    }
    /**
     * Null, empty strings and strings of at most 25 characters come back unchanged; longer ones
     * become the first 22 characters plus "...", 25 characters in all.
     */
    public static String trimColumnDisplayString(String str) {
        if(str != null && !(str.equalsIgnoreCase(""))) {
            if(str.length() <= 25) {
                return str;
            }
            else {
                str = str.substring(0,22)+"...";
                return str;
            }
        }
        return str;
    }

    private static final java.util.regex.Pattern[] XSS_PATTERNS = {
        java.util.regex.Pattern.compile("<\\s*/?\\s*script", java.util.regex.Pattern.CASE_INSENSITIVE),
        java.util.regex.Pattern.compile("<\\s*iframe", java.util.regex.Pattern.CASE_INSENSITIVE),
        java.util.regex.Pattern.compile("(java|vb)script\\s*:", java.util.regex.Pattern.CASE_INSENSITIVE),
        java.util.regex.Pattern.compile("\\bon(load|error|click|dblclick|mouse[a-z]+|focus|blur|change|submit|key[a-z]+)\\s*=", java.util.regex.Pattern.CASE_INSENSITIVE),
        java.util.regex.Pattern.compile("\\b(eval|expression)\\s*\\(", java.util.regex.Pattern.CASE_INSENSITIVE),
        java.util.regex.Pattern.compile("\\bsrc\\s*=\\s*['\"]", java.util.regex.Pattern.CASE_INSENSITIVE)
    };

    /**
     * True when the value holds a script or markup pattern (script/iframe tags, javascript: or
     * vbscript: URLs, on<event>= handlers, eval( or expression(, quoted src=); false for null.
     */
    public static boolean stripXSS(String value) {
        if (value == null) return false;
        // find() matches anywhere in the value, and the first pattern that hits ends the loop.
        for (java.util.regex.Pattern p : XSS_PATTERNS) {
            if (p.matcher(value).find()) return true;
        }
        return false;
    }
}
