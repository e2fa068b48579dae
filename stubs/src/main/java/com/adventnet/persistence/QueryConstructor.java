// Stand-in for the maker's persistence framework (com.adventnet.persistence): builds a select over several tables,
// each joined to one already joined (in list order where it can) through a foreign key (either way) or, failing that,
// shared primary key columns.
package com.adventnet.persistence;

import com.adventnet.ds.query.*;
import java.util.List;

public class QueryConstructor {
    public static SelectQuery get(List tableNames, Criteria criteria) throws DataAccessException { return get(tableNames, new boolean[tableNames.size()], criteria); }

    public static SelectQuery get(List tableNames, boolean[] leftJoins, Criteria criteria) throws DataAccessException {
        String base = (String) tableNames.get(0);
        SelectQuery q = new SelectQueryImpl(Table.getTable(base));
        q.addSelectColumn(Column.getColumn(base, "*"));
        List<Integer> joined = new java.util.ArrayList<>(List.of(0)), pending = new java.util.ArrayList<>();
        for (int i = 1; i < tableNames.size(); i++) pending.add(i);
        // each next table is the first pending one that relates to a table already joined
        while (!pending.isEmpty()) {
            Join join = null;
            int i = -1;
            for (int p = 0; p < pending.size() && join == null; p++) {
                i = pending.get(p);
                String t = (String) tableNames.get(i);
                for (int j = 0; j < joined.size() && join == null; j++) {
                    String e = (String) tableNames.get(joined.get(j));
                    List<String[]> link = DataObject.link(e, t);
                    if (link.isEmpty()) continue;
                    String[] ec = new String[link.size()], tc = new String[link.size()];
                    for (int k = 0; k < ec.length; k++) { ec[k] = link.get(k)[0]; tc[k] = link.get(k)[1]; }
                    join = new Join(e, t, ec, tc, leftJoins != null && i < leftJoins.length && leftJoins[i] ? QueryConstants.LEFT_JOIN : QueryConstants.INNER_JOIN);
                }
            }
            if (join == null) throw new DataAccessException("No relation between " + tableNames.get(pending.get(0)) + " and the other tables in " + tableNames);
            pending.remove(Integer.valueOf(i));
            joined.add(i);
            q.addJoin(join);
            q.addSelectColumn(Column.getColumn((String) tableNames.get(i), "*"));
        }
        q.setCriteria(criteria);
        return q;
    }
}
