// Stand-in for the maker's security library (com.zoho.security.api.wrapper.PatternMatcherWrapper): a whole-string
// regex match bounded in time (ms) and in characters read; over either bound it throws with the message
// PATTERN_MATCHER_TIMEDOUT or PATTERN_MATCHER_ITERATION_LIMIT_EXCEEDED.
package com.zoho.security.api.wrapper;

import java.util.regex.Pattern;

public class PatternMatcherWrapper {
    private final Pattern pattern;
    private final long timeoutMillis, iterationLimit;
    private boolean sensitive;

    public PatternMatcherWrapper(String regex, long timeoutMillis, long iterationLimit) {
        this.pattern = Pattern.compile(regex);
        this.timeoutMillis = timeoutMillis;
        this.iterationLimit = iterationLimit;
    }

    /** A sensitive value is kept out of the exception messages. */
    public void sensitiveValue(boolean sensitive) { this.sensitive = sensitive; }

    public boolean matches(String value) {
        final long deadline = System.currentTimeMillis() + timeoutMillis;
        CharSequence guarded = new CharSequence() {
            long reads;
            public char charAt(int i) {
                if (++reads > iterationLimit) throw new IllegalStateException("PATTERN_MATCHER_ITERATION_LIMIT_EXCEEDED" + (sensitive ? "" : " for " + pattern));
                if ((reads & 0xFFF) == 0 && System.currentTimeMillis() > deadline) throw new IllegalStateException("PATTERN_MATCHER_TIMEDOUT" + (sensitive ? "" : " for " + pattern));
                return value.charAt(i);
            }
            public int length() { return value.length(); }
            public CharSequence subSequence(int s, int e) { return value.subSequence(s, e); }
            public String toString() { return value; }
        };
        return pattern.matcher(guarded).matches();
    }
}
