// Stand-in for the maker's persistence framework (com.adventnet.ds.query): a WHERE condition: a leaf (column, value, comparator) or two criteria joined by AND / OR.
package com.adventnet.ds.query;

public class Criteria implements QueryConstants, Cloneable, java.io.Serializable {
    Column column;
    Object value;
    int comparator;
    boolean caseSensitive = true, negated;
    Criteria left, right;
    String operator;

    public Criteria() { }
    public Criteria(Column column, Object value, int comparator) { this(column, value, comparator, true); }
    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column; this.value = value; this.comparator = comparator; this.caseSensitive = caseSensitive;
    }

    private boolean isEmpty() { return column == null && left == null; }
    private Criteria join(String op, Criteria other) {
        if (other == null || other.isEmpty()) return (Criteria) clone();
        if (isEmpty()) return (Criteria) other.clone();
        Criteria c = new Criteria();
        c.left = (Criteria) clone(); c.right = (Criteria) other.clone(); c.operator = op;
        return c;
    }
    public Criteria and(Criteria other) { return join(" AND ", other); }
    public Criteria or(Criteria other) { return join(" OR ", other); }
    public Criteria and(Column c, Object v, int cmp) { return and(new Criteria(c, v, cmp)); }
    public Criteria and(Column c, Object v, int cmp, boolean cs) { return and(new Criteria(c, v, cmp, cs)); }
    public Criteria or(Column c, Object v, int cmp) { return or(new Criteria(c, v, cmp)); }
    public Criteria or(Column c, Object v, int cmp, boolean cs) { return or(new Criteria(c, v, cmp, cs)); }
    public Criteria negate() { Criteria c = (Criteria) clone(); c.negated = !negated; return c; }

    public Column getColumn() { return column; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
    public int getComparator() { return comparator; }
    public boolean isCaseSensitive() { return caseSensitive; }
    public boolean isNegate() { return negated; }
    /** " AND " or " OR " for a combined criteria, null for a leaf. */
    public String getOperator() { return operator; }
    public Criteria getLeftCriteria() { return left; }
    public Criteria getRightCriteria() { return right; }

    public Object clone() {
        try {
            Criteria c = (Criteria) super.clone();
            if (left != null) { c.left = (Criteria) left.clone(); c.right = (Criteria) right.clone(); }
            return c;
        } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
    }
    public boolean equals(Object o) { return o instanceof Criteria && toString().equals(o.toString()); }
    public int hashCode() { return toString().hashCode(); }
    public String toString() { return isEmpty() ? "" : com.adventnet.db.adapter.SQLGenerator.criteria(this); }
}
