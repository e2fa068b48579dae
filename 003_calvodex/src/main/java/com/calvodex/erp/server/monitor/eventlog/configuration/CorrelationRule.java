/*
 * Compares one named variable across two event tables, using a comparison chosen by a data type
 * code from ActionConstants. getValue reads the variable from an event table, falling back to its
 * nested "Message" table, and evaluate routes the two values to a string, numeric, hex or boolean
 * comparator. Each comparator catches its own exceptions, prints them and reports false, so a bad
 * or missing value counts as not matching.
 */
package com.calvodex.erp.server.monitor.eventlog.configuration;

import java.util.Hashtable;

public class CorrelationRule {
    private long iCorrelationRuleId=0;
    private String ruleVariable;
    private int dataType = 0;


    /**
     * iRuleId is unboxed on assignment, so passing null throws NullPointerException.
     */
    public CorrelationRule(Long iRuleId, String _ruleVariable,int dataType) {
        iCorrelationRuleId = iRuleId;
        ruleVariable = _ruleVariable;
        this.dataType = dataType;
    }

    /**
     * Returns the dataType of the Rule
     */
    public int getDataType() {
        return dataType;
    }

    /**
     * Sets the dataType of the Rule
     */
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public long getId() {
        return iCorrelationRuleId;
    }

    public void setId(long _iCorrelationRuleId) {
       iCorrelationRuleId = _iCorrelationRuleId;
    }

    public String getRuleVariable()
    {
        return this.ruleVariable;
    }

    public void setRuleVariable(String _ruleVariable)
    {
        this.ruleVariable = _ruleVariable;
    }



    /**
     * Checks the top level first. Only when that yields null does it read the Hashtable stored
     * under "Message", which must then be present or the call throws NullPointerException.
     */
    private Object getValue(Hashtable _eventTable) {
        Object obj = _eventTable.get(ruleVariable);
        if(obj == null ){
             Hashtable _messageTable = (Hashtable) _eventTable.get("Message");
             obj = _messageTable.get(ruleVariable);
        }
        return obj;
    }

    /**
     * Method to evaluate the correlation Rules
     * @param _evetTable1
     * @param _evetTable2
     */
    private boolean evaluate(Hashtable _evetTable1,Hashtable _evetTable2) {
        // Data types without a branch here, such as TIME_DATA or SIZE_DATA, leave the result
        // false.
        boolean isSatisfied = false;


            if (this.dataType == ActionConstants.STRING_DATA) {
               isSatisfied = compareStringValues(getValue(_evetTable1), getValue(_evetTable2));
            } else if( this.dataType == ActionConstants.NUMERIC_DATA ) {
               isSatisfied = compareNumericValues(getValue(_evetTable1), getValue(_evetTable2));
            } else if (this.dataType == ActionConstants.HEXA_DATA) {
               // HEXA_DATA values are decoded, so a value like 0x1F
               // is read in hex notation.
               isSatisfied = compareHexaValues(getValue(_evetTable1), getValue(_evetTable2));
            } else if (this.dataType == ActionConstants.BOOLEAN_DATA) {
               isSatisfied = compareBooleanValues(getValue(_evetTable1), getValue(_evetTable2));
            }

        return isSatisfied;
    }


    /**
     * Lowercases both sides first, so "Admin" and "ADMIN" match. A null value throws inside the
     * try and yields false.
     */
    private boolean compareStringValues(Object obj1, Object obj2) {
        boolean isSatisfied = false;

        try {
            String string1 = obj1.toString().toLowerCase();
            String string2 = obj2.toString().toLowerCase();
            isSatisfied = string1.equals(string2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isSatisfied;

    }

    /**
     * Values are parsed as base-10 longs, so "12" and "012" match. A value like "1.5", or one
     * beyond the long range, fails to parse and yields false.
     */
    private boolean compareNumericValues(Object obj1, Object obj2) {
        boolean isSatisfied = false;
        try {
            long longValue1 = Long.parseLong(obj1.toString());
            long longValue2 = Long.parseLong(obj2.toString());
            isSatisfied = (longValue1 == longValue2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isSatisfied;

    }

    /**
     * Boolean.valueOf treats anything other than "true", ignoring case, as false, so "yes" and
     * "no" both become false and compare as equal.
     */
    private boolean compareBooleanValues(Object obj1, Object obj2) {
         boolean isSatisfied = false;
        try {
            boolean booleanValue1 = Boolean.valueOf(obj1.toString());
            boolean booleanValue2 = Boolean.valueOf(obj2.toString());
            isSatisfied = (booleanValue1 == booleanValue2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isSatisfied;
    }

    /**
     * Long.decode accepts 0x, # and leading-zero octal forms. The test passes when every bit set
     * in the second value is also set in the first: 0x1F & 0x05 is 0x05, so true, while 0x04 &
     * 0x05 is 0x04, so false. Swapping the arguments can therefore change the answer.
     */
    private boolean compareHexaValues(Object obj1, Object obj2) {
        boolean isSatisfied = false;
        try {
            long longValue1 = Long.decode(obj1.toString()).longValue();
            long longValue2 = Long.decode(obj2.toString()).longValue();
            isSatisfied = ((longValue1 & longValue2) == longValue2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isSatisfied;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Correlation Rule :");
        builder.append(" -> ");
        builder.append(". ");
        builder.append("Rule Variable is -->");
        builder.append(ruleVariable);
        return builder.toString();
    }

}
