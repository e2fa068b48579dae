// Stand-in for the maker's persistence framework (com.adventnet.ds.query): a join of a table (base, already in the query) to another (referenced) on columns or a criteria.
package com.adventnet.ds.query;

public class Join implements QueryConstants, Cloneable, java.io.Serializable {
    final Table baseTable, referencedTable;
    final String[] baseColumns, referencedColumns;
    Criteria criteria;
    final int joinType;

    public Join(Table base, Table ref, String[] baseCols, String[] refCols, int type) {
        baseTable = base; referencedTable = ref; baseColumns = baseCols; referencedColumns = refCols; joinType = type;
    }
    public Join(String base, String ref, String[] baseCols, String[] refCols, int type) { this(Table.getTable(base), Table.getTable(ref), baseCols, refCols, type); }
    public Join(String base, String ref, String[] baseCols, String[] refCols, String baseAlias, String refAlias, int type) {
        this(Table.getTable(base, baseAlias), Table.getTable(ref, refAlias), baseCols, refCols, type);
    }
    public Join(Table base, Table ref, Criteria criteria, int type) { this(base, ref, (String[]) null, null, type); this.criteria = criteria; }
    public Join(String base, String ref, Criteria criteria, int type) { this(Table.getTable(base), Table.getTable(ref), criteria, type); }
    public Join(String base, String ref, Criteria criteria, String baseAlias, String refAlias, int type) {
        this(Table.getTable(base, baseAlias), Table.getTable(ref, refAlias), criteria, type);
    }

    public Table getBaseTable() { return baseTable; }
    public Table getReferencedTable() { return referencedTable; }
    public String getBaseTableName() { return baseTable.getTableName(); }
    public String getReferencedTableName() { return referencedTable.getTableName(); }
    public String getBaseTableAlias() { return baseTable.getTableAlias(); }
    public String getReferencedTableAlias() { return referencedTable.getTableAlias(); }
    public String[] getBaseTableColumns() { return baseColumns; }
    public String[] getReferencedTableColumns() { return referencedColumns; }
    public int getJoinType() { return joinType; }
    public Criteria getCriteria() { return criteria; }
    public void setCriteria(Criteria criteria) { this.criteria = criteria; }
    public Object clone() { try { return super.clone(); } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); } }
    public String toString() { return com.adventnet.db.adapter.SQLGenerator.join(this); }
}
