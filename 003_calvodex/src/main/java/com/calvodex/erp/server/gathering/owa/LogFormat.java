package com.calvodex.erp.server.gathering.owa;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Holds the parser rules for one log layout. parserRuleMap maps each group key to all rules
 * registered under it.
 */
public class LogFormat {
    //Header
    private Vector keyRules = new Vector(4);
    private Vector preParserRules = new Vector(4);
    private Vector parserRules = new Vector();
    private Hashtable parserRuleMap = new Hashtable();

    //dbFields contains the fields to be inserted in database
    private ArrayList dbFields = new ArrayList(10);

    private boolean keyRulePresent = false;
    private boolean containsLongReport = false;

    /**
     * A record spans one line unless set otherwise.
     */
    private int numLines = 1;

    public LogFormat(){

    }

    /**
     * @return the number of lines starting from this record
     */
    public int getNumLines() {
        return numLines;
    }

    /**
     * @param numLines the number of lines of this record
     */
    public void setNumLines(int numLines) {
        this.numLines = numLines;
    }

    /**
     * @return the dbFields
     */
    public ArrayList getDbFields() {
        return dbFields;
    }

    /**
     * @return the keyRules
     */
    public Vector getKeyRules() {
        return keyRules;
    }

    /**	 *
     * @param key - the group number as string of the parser rule in the
     *  format <header number:><group number>
     */
    public List getParserRule(String key){
        return (List)parserRuleMap.get(key);
    }

    /**
     * @return the parserRules
     */
    public Vector getParserRules() {
        return parserRules;
    }

    /**
     * @return the preParserRules
     */
    public Vector getPreParserRules() {
        return preParserRules;
    }

    /**
     * @return the containsLongReport
     */
    public boolean isContainsLongReport() {
        return containsLongReport;
    }

    /**
     * @return the keyRulePresent
     */
    public boolean isKeyRulePresent() {
        return keyRulePresent;
    }

    /**
     * @param key rule name part, checked for the form "start-end"
     */
    private boolean isNumericRange(String key){
        // Only digits on both sides count. "12-05" matches here and is dropped later as reversed;
        // any other text is used as a literal key.
        return  key.matches("\\d+-\\d+");
    }

    /**
     * @param dbFields the dbFields to set
     */
    public void setDbFields(ArrayList dbFields) {
        this.dbFields = dbFields;
    }

    /**
     * @param keyRulePresent the keyRulePresent to set
     */
    public void setKeyRulePresent(boolean keyRulePresent) {
        this.keyRulePresent = keyRulePresent;
    }

    /**
     * @param keyRules the keyRules to set
     */
    public void setKeyRules(Vector keyRules) {
        // Appends to the rules already held and does not replace them. The same applies to parser
        // and pre-parser rules.
        this.keyRules.addAll(keyRules);
    }

    /**
     * @param parserRules the parserRules to set
     */
    public void setParserRules(Vector parserRules) {
        // Each rule name may list several comma-separated keys. A rule listed under many keys is
        // added to each of their lists.
        this.parserRules.addAll(parserRules);
        Iterator iterator = parserRules.iterator();
        while (iterator.hasNext()) {
            ParserRule rule = (ParserRule)iterator.next();
            String[] keys = rule.getName().split(",");

            for ( int i = 0;i < keys.length;i++){
                String key  =keys[i];
                if (!isNumericRange(key)){
                    List list = (List)parserRuleMap.get(key);
                    if ( list == null ){
                        list = new ArrayList(4);
                        parserRuleMap.put(key,list);
                    }
                    list.add(rule);
                    continue;
                }
                String[] keyRange = key.split("-");
                int start = Integer.parseInt(keyRange[0]);
                int end = Integer.parseInt(keyRange[1]);
                // A reversed range such as "12-05" registers nothing.
                if (start > end) continue;
                int size1 = keyRange[0].length();
                int size2 = keyRange[1].length();
                NumberFormat format = NumberFormat.getInstance();
                // The digit limits come from the two written bounds. "01-12" yields "01".."12",
                // and "1-12" yields "1".."12", matching how the keys were written.
                format.setMaximumIntegerDigits(Math.max(size1,size2));
                format.setMinimumIntegerDigits(Math.min(size1, size2));
                for ( int j = start;j <= end;j++){
                    String rangeKey = format.format(new Integer(j));
                    List list = (List)parserRuleMap.get(rangeKey);
                    if ( list == null ){
                        list = new ArrayList(4);
                        parserRuleMap.put(rangeKey,list);
                    }
                    list.add(rule);
                }
            }
        }
    }

    /**
     * @param preParserRules the preParserRules to add
     */
    public void setPreParserRules(Vector preParserRules) {
        this.preParserRules.addAll(preParserRules);
    }
}
