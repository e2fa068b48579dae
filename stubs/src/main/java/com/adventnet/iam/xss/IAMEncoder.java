// Stand-in for the maker's security filter library (com.adventnet.iam.xss.IAMEncoder): HTML escaping.
package com.adventnet.iam.xss;

/**
 * Entity-escapes ampersand, angle brackets, both quotes and slash; null gives null.
 */
public class IAMEncoder {
    public static String encodeHTML(String s) {
        if (s == null) return null;
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#x27;"); break;
                case '/': b.append("&#x2F;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
