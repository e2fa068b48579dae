// Stand-in for the maker's persistence framework (com.adventnet.ds.query): an SQL function over columns and values, made by Column.createFunction.
package com.adventnet.ds.query;

public class Function extends Column {
    /** A parameter written into the SQL as it is (a unit, a type name, a number). */
    public static class ReservedParameter implements java.io.Serializable {
        final String text;
        public ReservedParameter(String text) { this.text = text; }
        public String getParamValue() { return text; }
        public String toString() { return text; }
    }

    final String name;
    final Object[] args;

    public Function(String name, Object[] args) { super(null, name); this.name = name; this.args = args == null ? new Object[0] : args; }
    public String getFunctionName() { return name; }
    public Object[] getFunctionArguments() { return args; }
}
