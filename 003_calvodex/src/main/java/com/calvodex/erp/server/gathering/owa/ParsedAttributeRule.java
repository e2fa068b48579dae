package com.calvodex.erp.server.gathering.owa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * A regex with its attributes and fixed open attributes. The regex is always compiled
 * case-insensitively.
 */
public class ParsedAttributeRule {
    private String key = null;
    private String regex = null;
    private Pattern pattern = null;
    private ArrayList attributes = new ArrayList();

    private Hashtable openAttributes = new Hashtable(4);

    public ParsedAttributeRule(){

    }

    /**
     * @return the attributes
     */
    public ArrayList getAttributes() {
        return attributes;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @param key the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @return the regex
     */
    public String getRegex() {
        return regex;
    }

    /**
     * @param regex the regex to set
     */
    public void setRegex(String regex) {
        this.regex = regex;
        // compile is static, so this call does not use the current pattern field, which may still
        // be null.
        pattern = pattern.compile(regex,Pattern.CASE_INSENSITIVE);
    }

    /**
     * @param attribute the attribute to add
     */
    public void addAttribute(Attribute attribute){
        attributes.add(attribute);
    }

    /**
     * @return the pattern
     */
    public Pattern getPattern() {
        return pattern;
    }

    /**
     * @param pattern the pattern to set
     */
    public void setPattern(Pattern pattern) {
        // Bypasses setRegex, so getRegex may no longer describe the pattern.
        this.pattern = pattern;
    }

    /**
     * @return the openAttributes
     */
    public Hashtable getOpenAttributes() {
        return openAttributes;
    }

    public void addOpenAttribute( String key, String value )
    {
        // Hashtable throws NullPointerException on a null key or value.
        openAttributes.put( key, value );
    }
}
