/*
 * Defines integer codes for comparison operators, logical connectors and data types used by
 * event-log rules, and pairs them with localized labels read from the server resource bundle. Each
 * operator code array has a label array in the same order. getRelationalOperaions walks those
 * pairs by index to build lists of id/name tables for each data type and input style, and
 * getLogicalOperaions does the same for AND and OR. getStringOperation turns a single code back
 * into its label, as Group does when it prints itself.
 */
package com.calvodex.erp.server.monitor.eventlog.configuration;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ResourceBundle;

public class ActionConstants {

    /**
     * Loaded once at class initialization. It must stay declared above the label arrays, because
     * static initializers run in textual order and those arrays call rb.getString while they are
     * built. A missing key raises MissingResourceException, which stops the whole class from
     * loading.
     */
    private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

    /**
     * Relational operator codes run from 0 to 14. INVALID (0) is also the operation a new Group
     * starts with, and getStringOperation maps it to the invalid-operator label.
     */
    public static final int INVALID = 0;
    public static final int EQUALS = 1;
    public static final int NOT_EQUALS = 2;
    public static final int LESS_THAN = 3;
    public static final int LESS_THAN_OR_EQUAL = 4;
    public static final int GREATER_THAN = 5;
    public static final int GREATER_THAN_OR_EQUAL = 6;
    public static final int STARTS_WITH = 7;
    public static final int ENDS_WITH = 8;
    public static final int NOT_STARTS_WITH = 9;
    public static final int NOT_ENDS_WITH = 10;
    public static final int LIKE = 11;
    public static final int NOTLIKE = 12;
    public static final int CONTAINS = 13;
    public static final int NOTCONTAINS = 14;


    /**
     * Logical connector codes start at 101, so they never collide with the relational codes 0 to
     * 14. Group.evaluate compares its operation against AND and OR.
     */
    public static final int AND = 101;
    public static final int OR = 102;
    public static final int NOT = 103;

    /**
     * Operators offered for free-text string input. Entry i must name the same operator as
     * STRING_REL_OPERATOR_STRINGS[i], so both arrays must keep the same length and order, 10
     * entries here.
     */
    public static final int STRING_REL_OPERATORS[] = {EQUALS, NOT_EQUALS, STARTS_WITH, ENDS_WITH, NOT_STARTS_WITH, NOT_ENDS_WITH, LIKE, NOTLIKE, CONTAINS, NOTCONTAINS};
    /**
     * Labels are fetched once at class load and stay fixed afterwards.
     */
    public static final String STRING_REL_OPERATOR_STRINGS[] = {rb.getString("erp.audit.ActionConstants.equals"),
                                                                rb.getString("erp.audit.ActionConstants.not_equals"),
                                                                rb.getString("erp.audit.ActionConstants.starts_with"),
                                                                rb.getString("erp.audit.ActionConstants.ends_with"),
                                                                rb.getString("erp.audit.ActionConstants.not_starts_with"),
                                                                rb.getString("erp.audit.ActionConstants.not_ends_with"),
                                                                rb.getString("erp.audit.ActionConstants.is_like"),
                                                                rb.getString("erp.audit.ActionConstants.is_not_like"),
                                                                rb.getString("erp.audit.ActionConstants.contains"),
                                                                rb.getString("erp.audit.ActionConstants.does_not_contains")
                                                                };

    /**
     * Six operators for numeric input, adding the ordering comparisons. They line up by index with
     * NUMERIC_REL_OPERATOR_STRINGS, so EQUALS at 0 pairs with the equals label and
     * GREATER_THAN_OR_EQUAL at 5 with greater_than_or_equals_to.
     */
    public static final int NUMERIC_REL_OPERATORS[] = {EQUALS, NOT_EQUALS, LESS_THAN, LESS_THAN_OR_EQUAL, GREATER_THAN, GREATER_THAN_OR_EQUAL};
    public static final String NUMERIC_REL_OPERATOR_STRINGS[] = {rb.getString("erp.audit.ActionConstants.equals"),
                                                                 rb.getString("erp.audit.ActionConstants.not_equals"),
                                                                 rb.getString("erp.audit.ActionConstants.less_than"),
                                                                 rb.getString("erp.audit.ActionConstants.less_than_or_equals_to"),
                                                                 rb.getString("erp.audit.ActionConstants.greater_than"),
                                                                 rb.getString("erp.audit.ActionConstants.greater_than_or_equals_to")
                                                                 };

    /**
     * Only equality and inequality, used for selection-style inputs and for boolean input. They
     * line up by index with SELECT_REL_OPERATOR_STRINGS.
     */
    public static final int SELECT_REL_OPERATORS[] = {EQUALS, NOT_EQUALS};
    public static final String SELECT_REL_OPERATOR_STRINGS[] = {rb.getString("erp.audit.ActionConstants.equals"),
                                                                rb.getString("erp.audit.ActionConstants.not_equals")
                                                                };

    public static final int LOGIC_OPERATORS[] = {AND, OR};
    /**
     * These are plain literals rather than bundle lookups, so they stay lowercase English whatever
     * the locale, unlike the AND and OR labels from getStringOperation.
     */
    public static final String LOGIC_OPERATOR_STRINGS[] = {"and", "or"};


    /**
     * Data type codes start at 1001, apart from both operator ranges. They form the first half of
     * the keys built by getRelationalOperaions, and CorrelationRule picks its comparison by them.
     */
    public static final int STRING_DATA = 1001;
    public static final int NUMERIC_DATA = 1002;
    public static final int BOOLEAN_DATA = 1003;
    public static final int TIME_DATA = 1004;
    public static final int HEXA_DATA = 1005;
    public static final int SIZE_DATA = 1006;


    public static String getStringOperation(int _iOperation, String key) {
        if (key.equalsIgnoreCase("relational")) {
            return null;
        } else if (key.equalsIgnoreCase("logical")) {
            return null;
        } else {
            return rb.getString("erp.audit.ActionConstants.invalid_operator");
        }
    }

    /**
     * A chain of code checks that returns the matching localized label. For example, 3 gives the
     * less_than label and 102 the or label. INVALID and any unlisted value, such as 50 or 1001,
     * end at the invalid-operator label.
     */
    public static String getStringOperation(int _iOperation) {
        if (_iOperation == EQUALS) {
            return rb.getString("erp.audit.ActionConstants.equals");
        } else if (_iOperation == NOT_EQUALS) {
            return rb.getString("erp.audit.ActionConstants.not_equals");
        } else if (_iOperation == LESS_THAN) {
            return rb.getString("erp.audit.ActionConstants.less_than");
        } else if (_iOperation == LESS_THAN_OR_EQUAL) {
            return rb.getString("erp.audit.ActionConstants.less_than_or_equals_to");
        } else if (_iOperation == GREATER_THAN) {
            return rb.getString("erp.audit.ActionConstants.greater_than");
        } else if (_iOperation == GREATER_THAN_OR_EQUAL) {
            return rb.getString("erp.audit.ActionConstants.greater_than_or_equals_to");
        } else if (_iOperation == STARTS_WITH) {
            return rb.getString("erp.audit.ActionConstants.starts_with");
        } else if (_iOperation == ENDS_WITH) {
            return rb.getString("erp.audit.ActionConstants.ends_with");
        } else if (_iOperation == NOT_STARTS_WITH) {
            return rb.getString("erp.audit.ActionConstants.not_starts_with");
        } else if (_iOperation == NOT_ENDS_WITH) {
            return rb.getString("erp.audit.ActionConstants.not_ends_with");
        } else if (_iOperation == LIKE) {
            return rb.getString("erp.audit.ActionConstants.is_like");
        } else if (_iOperation == NOTLIKE) {
            return rb.getString("erp.audit.ActionConstants.is_not_like");
        } else if (_iOperation == CONTAINS) {
            return rb.getString("erp.audit.ActionConstants.contains");
        } else if (_iOperation == NOTCONTAINS) {
            return rb.getString("erp.audit.ActionConstants.does_not_contains");
        } else if (_iOperation == AND) {
            return rb.getString("erp.audit.ActionConstants.and");
        } else if (_iOperation == OR) {
            return rb.getString("erp.audit.ActionConstants.or");
        } else if (_iOperation == NOT) {
            return rb.getString("erp.audit.ActionConstants.not");
        } else if (_iOperation == INVALID) {
            return rb.getString("erp.audit.ActionConstants.invalid_operator");
        }
        return rb.getString("erp.audit.ActionConstants.invalid_operator");

    }

    /**
     * Builds a fresh map on every call, keyed by "<data type code>,<input style>". Each value is a
     * list of Hashtables holding OPERATION_ID (the boxed code) and OPERATION_NAME (its label). For
     * example, "1001,INPUT" maps to 10 entries, "1002,INPUT" to 6, and each SINGLE_SELECT key to
     * 2. TIME_DATA and SIZE_DATA get no entry, so looking them up returns null.
     */
    public static HashMap getRelationalOperaions() {

        HashMap relationalOperators = new HashMap();
        ArrayList stringInputList = new ArrayList();
        // Walks by index, which relies on each operator array and its label array having the same
        // length.
        for (int i = 0; i < STRING_REL_OPERATORS.length; i++) {
            Hashtable h = new Hashtable();
            h.put("OPERATION_ID", STRING_REL_OPERATORS[i]);
            h.put("OPERATION_NAME", STRING_REL_OPERATOR_STRINGS[i]);
            stringInputList.add(h);
        }
        // String concatenation turns the int code into text, giving the key "1001,INPUT".
        relationalOperators.put(STRING_DATA + "," + "INPUT", stringInputList);

        ArrayList stringSelectList = new ArrayList();
        for (int i = 0; i < SELECT_REL_OPERATORS.length; i++) {
            Hashtable h = new Hashtable();
            h.put("OPERATION_ID", SELECT_REL_OPERATORS[i]);
            h.put("OPERATION_NAME", SELECT_REL_OPERATOR_STRINGS[i]);
            stringSelectList.add(h);
        }
        // Strings chosen from a fixed set are offered only equals and not equals.
        relationalOperators.put(STRING_DATA + "," + "SINGLE_SELECT", stringSelectList);

        ArrayList hexaSelectList = new ArrayList();
        for (int i = 0; i < SELECT_REL_OPERATORS.length; i++) {
            Hashtable h = new Hashtable();
            h.put("OPERATION_ID", SELECT_REL_OPERATORS[i]);
            h.put("OPERATION_NAME", SELECT_REL_OPERATOR_STRINGS[i]);
            hexaSelectList.add(h);
        }
        // Hex values also get only the two selection operators, and only under SINGLE_SELECT;
        // there is no "1005,INPUT" key.
        relationalOperators.put(HEXA_DATA + "," + "SINGLE_SELECT", hexaSelectList);
		
		ArrayList numericSelectList = new ArrayList();
        for (int i = 0; i < SELECT_REL_OPERATORS.length; i++) {
            Hashtable h = new Hashtable();
            h.put("OPERATION_ID", SELECT_REL_OPERATORS[i]);
            h.put("OPERATION_NAME", SELECT_REL_OPERATOR_STRINGS[i]);
            numericSelectList.add(h);
        }
        // Numeric data is the only type registered under both styles: 2 operators for selection
        // here and 6 for typed input below.
        relationalOperators.put(NUMERIC_DATA + "," + "SINGLE_SELECT", numericSelectList);

        ArrayList numericInputList = new ArrayList();
        for (int i = 0; i < NUMERIC_REL_OPERATORS.length; i++) {
            Hashtable h = new Hashtable();
            h.put("OPERATION_ID", NUMERIC_REL_OPERATORS[i]);
            h.put("OPERATION_NAME", NUMERIC_REL_OPERATOR_STRINGS[i]);
            numericInputList.add(h);
        }
        relationalOperators.put(NUMERIC_DATA + "," + "INPUT", numericInputList);
        
        ArrayList binaryInputList = new ArrayList();
        for (int i = 0; i < SELECT_REL_OPERATORS.length; i++) {
            Hashtable h = new Hashtable();
            h.put("OPERATION_ID", SELECT_REL_OPERATORS[i]);
            h.put("OPERATION_NAME", SELECT_REL_OPERATOR_STRINGS[i]);
            binaryInputList.add(h);
        }
        // Boolean data uses the selection operators but is keyed as INPUT, so a lookup of
        // "1003,SINGLE_SELECT" finds nothing.
        relationalOperators.put(BOOLEAN_DATA + "," + "INPUT", binaryInputList);

        return relationalOperators;
    }

    /**
     * Returns a new list of two id/name tables: AND (101) with "and" and OR (102) with "or". NOT
     * is not included.
     */
    public static ArrayList getLogicalOperaions() {
        ArrayList logicalOpList = new ArrayList();
        for (int i = 0; i < LOGIC_OPERATORS.length; i++) {
            Hashtable h = new Hashtable();
            h.put("OPERATION_ID", LOGIC_OPERATORS[i]);
            h.put("OPERATION_NAME", LOGIC_OPERATOR_STRINGS[i]);
            logicalOpList.add(h);
        }
        return logicalOpList;
    }

}
